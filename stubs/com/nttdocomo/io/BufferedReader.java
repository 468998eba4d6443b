// Stand-in for the phone's DoJa runtime (not the real platform): a reader of lines.
package com.nttdocomo.io;

import java.io.Reader;

public class BufferedReader extends java.io.BufferedReader {
	public BufferedReader(Reader in) {
		super(in);
	}
}
