// Stand-in for the phone's DoJa runtime (not the real platform): an open file.
package com.nttdocomo.io;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public interface FileEntity {
	InputStream openInputStream() throws IOException;

	OutputStream openOutputStream() throws IOException;

	void close() throws IOException;
}
