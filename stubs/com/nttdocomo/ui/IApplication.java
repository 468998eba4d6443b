// Stand-in for the phone's DoJa runtime (not the real platform): starts the i-appli named on the command line.
package com.nttdocomo.ui;

public abstract class IApplication {
	public abstract void start();

	public void terminate() {
		System.exit(0);
	}

	/** args[0]: the IApplication subclass to create and start. */
	public static void main(String[] args) throws Exception {
		IApplication app = (IApplication) Class.forName(args[0]).getDeclaredConstructor().newInstance();
		app.start();
	}
}
