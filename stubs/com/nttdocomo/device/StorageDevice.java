// Stand-in for the phone's DoJa runtime (not the real platform): the SD card "/ext0" is the folder that the
// system property doja.ext0 names (default "sd").
package com.nttdocomo.device;

import com.nttdocomo.fs.AccessToken;
import com.nttdocomo.fs.Folder;

public class StorageDevice {
	private final java.io.File dir;

	private StorageDevice(java.io.File dir) {
		this.dir = dir;
	}

	public static StorageDevice getInstance(String name) {
		java.io.File dir = new java.io.File(System.getProperty("doja.ext0", "sd"));
		dir.mkdirs();
		return new StorageDevice(dir);
	}

	public Folder getFolder(AccessToken token) {
		return new Folder(dir);
	}
}
