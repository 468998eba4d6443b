/*
 * Entry point: shows a MainCanvas, calls its run method directly on the start thread, then calls
 * end and terminates the application once run returns.
 */
package britera;

import com.nttdocomo.ui.Display;
import com.nttdocomo.ui.IApplication;

public class Main extends IApplication {
	public void start() {
		MainCanvas mainCanvas = new MainCanvas();
		Display.setCurrent(mainCanvas);
		mainCanvas.run();
		mainCanvas.end();
		terminate();
	}
}
