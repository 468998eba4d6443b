// Stand-in for the phone's DoJa runtime (not the real platform): media that a presenter holds.
package com.nttdocomo.ui;

public interface MediaResource {
	void dispose();
}
