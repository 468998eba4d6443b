// Stand-in for the phone's DoJa runtime (not the real platform): a file of the host's file system.
package com.nttdocomo.fs;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import com.nttdocomo.io.FileEntity;

public class File {
	private final java.io.File file;

	File(java.io.File file) {
		this.file = file;
	}

	/** Mode 0 reads; mode 1 writes from the start and cuts the file there. */
	public FileEntity open(final int mode) throws IOException {
		if (!file.isFile()) throw new FileNotAccessibleException(file.getName());
		return new FileEntity() {
			private java.io.Closeable stream;

			public InputStream openInputStream() throws IOException {
				InputStream in = new FileInputStream(file);
				stream = in;
				return in;
			}

			public OutputStream openOutputStream() throws IOException {
				OutputStream out = new FileOutputStream(file);
				stream = out;
				return out;
			}

			public void close() throws IOException {
				if (stream != null) stream.close();
			}
		};
	}

	public long getLength() {
		return file.length();
	}

	public long getLastModified() {
		return file.lastModified();
	}

	public void delete() throws IOException {
		if (!file.delete()) throw new IOException(file.getName());
	}
}
