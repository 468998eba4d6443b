package britera;

import com.nttdocomo.io.BufferedReader;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Vector;

import javax.microedition.io.Connector;

public class Resource {
	/**
	 * Reads the shipped title list, one ROM a line: its MD5 in 32 upper-case hex digits, a tab,
	 * its title. The file must be sorted by hash. Lines without a tab are skipped; a missing
	 * list gives an empty Vector.
	 */
	public Vector loadRomList() {
		Vector list = new Vector();
		InputStream is = null;
		try {
			is = Connector.openDataInputStream("resource:///romlist.txt");
			BufferedReader br = new BufferedReader(new InputStreamReader(is));
			String line;
			while ((line = br.readLine()) != null) {
				// Only the first tab splits the line, so a title may itself contain tabs.
				int index = line.indexOf('\t');
				if (index != -1) {
					list.addElement(new RomTitle(line.substring(0, index), line.substring(index + 1)));
				}
			}
		} catch (Exception e) {
		} finally {
			// If opening failed, is is still null; the exception from close is swallowed here and
			// the empty list is returned.
			try { is.close(); } catch (Exception e) {}
		}
		return list;
	}
}
