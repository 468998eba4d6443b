/*
 * Tests the static Config settings: values saved to a scratchpad redirected to a temporary folder
 * come back through load, unusable saved data leaves the defaults in place, and the horizontal
 * layout turns the directions a quarter. Each test starts from setupDefault, so fields changed by
 * one test do not carry into the next.
 */
package britera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.nttdocomo.ui.Display;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ConfigTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Before
	public void setUp() {
		// Must come before any save or load so the settings file lands in this test's own folder,
		// which starts empty.
		System.setProperty("doja.scratchpad", tmp.getRoot().getPath());
		Config.setupDefault();
	}

	@Test
	public void saveAndLoadRoundTrip() {
		Config.pad1A = 1 << Display.KEY_5;
		Config.keyStateLoad = 1 << Display.KEY_IAPP;
		Config.pad1BRapid = true;
		Config.frameSkip = 3;
		Config.sleepEnable = false;
		Config.dispFPSEnable = true;
		Config.save();
		// Resetting between save and load proves the values come from the file and not from the
		// fields set above. pad1ARapid and pad1B were never changed, so they must come back at
		// their defaults.
		Config.setupDefault();
		Config.load();
		assertEquals(1 << Display.KEY_5, Config.pad1A);
		assertEquals(1 << Display.KEY_IAPP, Config.keyStateLoad);
		assertTrue(Config.pad1BRapid);
		assertFalse(Config.pad1ARapid);
		assertEquals(3, Config.frameSkip);
		assertFalse(Config.sleepEnable);
		assertTrue(Config.dispFPSEnable);
		assertEquals(1 << Display.KEY_1, Config.pad1B);
	}

	@Test
	public void loadKeepsDefaultsWhenNothingValidSaved() throws Exception {
		Config.load();
		assertDefaults();
		// load must ignore this seven-byte file named 0 in the scratchpad and keep every default.
		Files.write(new File(tmp.getRoot(), "0").toPath(), new byte[] {0, 'C', 0, 'F', 0, 0, 0});
		Config.load();
		assertDefaults();
	}

	private void assertDefaults() {
		assertEquals(1 << Display.KEY_UP, Config.keyUp);
		assertEquals(1 << Display.KEY_0, Config.keyCancel);
		assertEquals(1 << Display.KEY_SOFT1, Config.keyMenu);
		assertEquals(1 << Display.KEY_SOFT2, Config.keyPadSetting);
		assertEquals(1 << Display.KEY_3, Config.pad1A);
		assertEquals(1 << Display.KEY_POUND, Config.pad1Start);
		assertEquals(1 << Display.KEY_7, Config.keyStateSave);
		assertTrue(Config.sleepEnable);
		assertFalse(Config.vSyncWaitEnable);
	}

	@Test
	public void horizontalLayoutTurnsDirectionsAQuarter() {
		Config.setupKeysHorizontial();
		assertEquals(1 << Display.KEY_RIGHT, Config.pad1Up);
		assertEquals(1 << Display.KEY_DOWN, Config.pad1Right);
		assertEquals(1 << Display.KEY_LEFT, Config.pad1Down);
		assertEquals(1 << Display.KEY_UP, Config.pad1Left);
		assertEquals(1 << Display.KEY_RIGHT, Config.keyUp);
		assertEquals(1 << Display.KEY_LEFT, Config.keyDown);
		assertEquals(1 << Display.KEY_3, Config.pad1A);
	}
}
