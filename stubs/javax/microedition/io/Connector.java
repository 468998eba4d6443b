// Stand-in for the phone's DoJa runtime (not the real platform): "resource:///name" is the classpath resource
// /name; "scratchpad:///N;pos=P" is file N of the folder that the system property doja.scratchpad names
// (default "scratchpad"), from byte P.
package javax.microedition.io;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;

public class Connector {
	private static final String RESOURCE = "resource:///", SCRATCHPAD = "scratchpad:///";

	public static DataInputStream openDataInputStream(String name) throws IOException {
		if (name.startsWith(RESOURCE)) {
			InputStream in = Connector.class.getResourceAsStream("/" + name.substring(RESOURCE.length()));
			if (in == null) throw new IOException("no resource " + name);
			return new DataInputStream(in);
		}
		File file = scratchpad(name);
		byte[] data = new byte[0];
		if (file.isFile()) {
			try (RandomAccessFile raf = new RandomAccessFile(file, "r")) {
				long pos = position(name);
				data = new byte[(int) Math.max(0, raf.length() - pos)];
				raf.seek(pos);
				raf.readFully(data);
			}
		}
		return new DataInputStream(new ByteArrayInputStream(data));
	}

	public static DataOutputStream openDataOutputStream(String name) throws IOException {
		final RandomAccessFile raf = new RandomAccessFile(scratchpad(name), "rw");
		raf.seek(position(name));
		return new DataOutputStream(new OutputStream() {
			public void write(int b) throws IOException {
				raf.write(b);
			}

			public void write(byte[] b, int off, int len) throws IOException {
				raf.write(b, off, len);
			}

			public void close() throws IOException {
				raf.close();
			}
		});
	}

	private static File scratchpad(String name) throws IOException {
		// Any scheme other than resource or scratchpad gives an IOException here, while the real
		// Connector also opens other schemes such as http.
		if (!name.startsWith(SCRATCHPAD)) throw new IOException("unsupported " + name);
		String rest = name.substring(SCRATCHPAD.length());
		int semi = rest.indexOf(';');
		File dir = new File(System.getProperty("doja.scratchpad", "scratchpad"));
		dir.mkdirs();
		return new File(dir, semi < 0 ? rest : rest.substring(0, semi));
	}

	private static long position(String name) {
		int pos = name.indexOf(";pos=");
		return pos < 0 ? 0 : Long.parseLong(name.substring(pos + 5));
	}
}
