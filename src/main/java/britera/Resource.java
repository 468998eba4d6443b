package britera;

import java.util.Vector;

/** Shipped resources (skeleton: filled by issue 3). */
public class Resource {
	public Vector loadRomList() {
		return new Vector();
	}
}
