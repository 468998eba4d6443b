// Stand-in for the phone's DoJa runtime (not the real platform): the file is missing.
package com.nttdocomo.fs;

public class FileNotAccessibleException extends java.io.IOException {
	public FileNotAccessibleException(String name) {
		super(name);
	}
}
