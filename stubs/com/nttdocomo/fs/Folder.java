// Stand-in for the phone's DoJa runtime (not the real platform): a folder of the host's file system.
package com.nttdocomo.fs;

import java.io.IOException;

public class Folder {
	private final java.io.File dir;

	public Folder(java.io.File dir) {
		this.dir = dir;
	}

	public void createFile(String name) throws IOException {
		if (!new java.io.File(dir, name).createNewFile()) throw new IOException(name + " exists");
	}

	public File getFile(String name) throws FileNotAccessibleException {
		java.io.File f = new java.io.File(dir, name);
		if (!f.isFile()) throw new FileNotAccessibleException(name);
		return new File(f);
	}

	public long getFreeSize() {
		return dir.getUsableSpace();
	}
}
