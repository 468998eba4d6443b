/*
 * Drives a full MainCanvas on a background thread with simulated key presses, using slot files in
 * a temporary ext0 folder. It checks the slot files and romtitle.txt the canvas writes, the menus
 * it draws and the state file it saves. Screens are compared pixel for pixel with rows freshly
 * drawn by GFont. Every check polls, because the canvas runs on its own thread.
 */
package britera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.nttdocomo.ui.Canvas;
import com.nttdocomo.ui.Display;
import com.nttdocomo.ui.Graphics;

import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class MainCanvasTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private static final int SELECT = 1 << Display.KEY_SELECT, DOWN = 1 << Display.KEY_DOWN, CANCEL = 1;

	private static final String[] MENU = {">ROM LOAD", "　SCREEN SETTING", "　KEY SETTING", "　SOFT RESET", "　ETC", "　RETURN"};

	private MainCanvas start() {
		final MainCanvas c = new MainCanvas();
		Thread t = new Thread(new Runnable() {
			public void run() {
				c.run();
			}
		});
		// The thread is a daemon, so a canvas still looping after the test cannot keep the JVM
		// alive.
		t.setDaemon(true);
		t.start();
		return c;
	}

	private static void press(Canvas c, int key) throws Exception {
		c.setKeypadState(key);
		// The 150 ms press and 150 ms release give the running loop time to see both.
		Thread.sleep(150);
		c.setKeypadState(0);
		Thread.sleep(150);
	}

	/** Holds the key, as long as an emulated frame may take, until the condition holds. */
	private static void hold(Canvas c, int key, Callable<Boolean> done) throws Exception {
		c.setKeypadState(key);
		for (int i = 0; i < 100 && !done.call(); i++) Thread.sleep(50);
		c.setKeypadState(0);
		assertTrue(done.call());
		Thread.sleep(150);
	}

	private static int[] pixels(Canvas c) throws Exception {
		// Reads the canvas's private backing image by reflection so raw pixels can be compared.
		Method m = Canvas.class.getDeclaredMethod("image");
		m.setAccessible(true);
		BufferedImage img = (BufferedImage) m.invoke(c);
		return img.getRGB(0, 0, img.getWidth(), img.getHeight(), null, 0, img.getWidth());
	}

	/** Whether the canvas shows these rows as drawMessages draws them. */
	private static boolean shows(Canvas c, int x, String... rows) throws Exception {
		Canvas want = new Canvas() {
			public void paint(Graphics g) {
			}
		};
		want.setBackground(0);
		Graphics g = want.getGraphics();
		GFont font = new GFont();
		font.drawBackGround(g, want.getWidth(), want.getHeight());
		// y is raised before each draw, so the first row lands at 80 and rows are 16 apart.
		int y = 64;
		for (String r : rows) font.DrawString(g, r, x, y += 16);
		return Arrays.equals(pixels(want), pixels(c));
	}

	private static void assertShows(Canvas c, int x, String... rows) throws Exception {
		for (int i = 0; i < 50 && !shows(c, x, rows); i++) Thread.sleep(100);
		assertTrue(String.join("|", rows), shows(c, x, rows));
	}

	private List<String> titles(File sd, String firstOfLine2) throws Exception {
		File f = new File(sd, "romtitle.txt");
		for (int i = 0; i < 100; i++) {
			if (f.isFile()) {
				List<String> l = Files.readAllLines(f.toPath());
				if (l.size() == 100 && l.get(1).startsWith(firstOfLine2)) return l;
			}
			Thread.sleep(100);
		}
		throw new AssertionError("romtitle.txt not written");
	}

	@Test
	public void startsMenusAndSavesState() throws Exception {
		File sd = tmp.newFolder("sd");
		File pad = tmp.newFolder("pad");
		System.setProperty("doja.ext0", sd.getPath());
		System.setProperty("doja.scratchpad", pad.getPath());

		MainCanvas a = start();
		// The first run fills all 100 slots with 256-byte placeholders titled [EMPTY].
		List<String> l = titles(sd, "[EMPTY]\t");
		for (int i = 1; i <= 100; i++) {
			assertEquals(256, new File(sd, Util.formatNumber(i, 3) + ".PCE").length());
			assertTrue(l.get(i - 1).startsWith("[EMPTY]\t"));
		}
		assertShows(a, 48, MENU);
		press(a, DOWN);
		assertShows(a, 48, "　ROM LOAD", ">SCREEN SETTING", "　KEY SETTING", "　SOFT RESET", "　ETC", "　RETURN");
		press(a, 1 << Display.KEY_UP);
		// UP puts the cursor back on ROM LOAD, and the second SELECT picks slot 1, whose 256-byte
		// placeholder fails to load.
		press(a, SELECT);
		press(a, SELECT);
		assertShows(a, 48, "LOAD ERROR!　");
		// Cancelled out after the error, the start menu comes back: nothing was loaded.
		press(a, CANCEL);
		press(a, CANCEL);
		press(a, CANCEL);
		assertShows(a, 48, MENU);

		// A changed slot is hashed again; an unchanged one keeps its cached title.
		byte[] rom = new byte[8192];
		rom[0] = 0x4C;
		rom[2] = (byte) 0xE0;
		rom[0x1FFF] = (byte) 0xE0;
		File slot3 = new File(sd, "003.PCE");
		Files.write(slot3.toPath(), rom);
		// Slots 2 and 3 now differ in size and time from what the first run recorded. Slot 1 is
		// untouched, so its edited title must survive the second run.
		slot3.setLastModified(1000000000L);
		Files.write(new File(sd, "002.PCE").toPath(), new byte[9000]);
		new File(sd, "002.PCE").setLastModified(1000000000L);
		l.set(0, l.get(0).replace("[EMPTY]", "CACHED"));
		Files.write(new File(sd, "romtitle.txt").toPath(), l);

		MainCanvas b = start();
		l = titles(sd, "NO NAME\t");
		// Slot 1 keeps CACHED, while slots 2 and 3 were hashed again and came back as NO NAME.
		assertTrue(l.get(0).startsWith("CACHED\t"));
		assertTrue(l.get(2).startsWith("NO NAME\t"));
		assertTrue(l.get(3).startsWith("[EMPTY]\t"));

		// Load slot 3, leave the menus (after a LOAD ERROR too), then save and load the state.
		press(b, SELECT);
		press(b, DOWN);
		press(b, DOWN);
		press(b, SELECT);
		press(b, CANCEL);
		press(b, CANCEL);
		press(b, CANCEL);
		// The state file for KEY_7 is named 1 in the scratchpad, and the hold waits until at least
		// 16 bytes are written.
		File state = new File(pad, "1");
		hold(b, 1 << Display.KEY_7, () -> state.length() >= 16);
		byte[] saved = Files.readAllBytes(state.toPath());
		assertEquals('S', saved[1]);
		assertEquals('S', saved[3]);
		assertEquals("STATE SAVED", field(b, "message", String[].class)[0]);
		// Lets the STATE SAVED message run out before the load key is held.
		for (int i = 0; i < 100 && field(b, "messageCount", Integer.class) > 0; i++) Thread.sleep(100);
		hold(b, 1 << Display.KEY_9, () -> "STATE LOADED".equals(field(b, "message", String[].class)[0]));
		// The menu key reopens the menu, which also parks the thread for the tests after this one.
		hold(b, 1 << Display.KEY_SOFT1, () -> shows(b, 48, MENU));
	}

	/**
	 * Reads a private MainCanvas field by reflection and casts it to the given type.
	 */
	private static <T> T field(Object o, String name, Class<T> type) throws Exception {
		Field f = MainCanvas.class.getDeclaredField(name);
		f.setAccessible(true);
		return type.cast(f.get(o));
	}
}
