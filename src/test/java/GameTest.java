import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStoreNotOpenException;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.app.Headless;

// The exit test runs last: destroyApp hands the display back to the host's launcher.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameTest {

	/**
	 * Starts the MIDlet in MicroEmulator, once for the whole run, and waits for the game's sheet.
	 */
	@BeforeClass
	public static void startHost() throws Exception {
		// The sprite sheet tests call this too; the check keeps one emulator for the whole run.
		if (cGameMIDlet.instance == null) {
			Headless.main(new String[] { "--usesystemclassloader", "cGameMIDlet" });
		}
		// Waits at most 200 × 50 ms, about 10 s, for run to finish loading.
		for (int i = 0; i < 200 && Game.state != 2; i++) {
			Thread.sleep(50);
		}
	}

	@Test
	public void a_startShowsTheGameAndDrawsTheSheetAtTheCentre() {
		assertTrue(Display.getDisplay(cGameMIDlet.instance).getCurrent() instanceof Game);
		assertEquals(2, Game.state);

		Game game = cGameMIDlet.game;
		int w = game.getWidth();
		int h = game.getHeight();
		Image screen = Image.createImage(w, h);
		game.paint(screen.getGraphics());
		int[] rgb = new int[w * h];
		screen.getRGB(rgb, 0, w, 0, 0, w, h);
		// The placeholder is 16x16 and opaque white, centred; the rest is cleared to black.
		int top = (h / 2 - 8) * w + w / 2 - 8;
		// The OR ignores the alpha byte, so only the colour must be black.
		assertEquals(0xFF000000, rgb[0] | 0xFF000000);
		assertEquals(0xFFFFFFFF, rgb[top]);
		assertEquals(0xFFFFFFFF, rgb[top + 15 * w + 15]);
		// One pixel past the bottom-right corner and, below, one before the top-left must stay
		// black.
		assertEquals(0xFF000000, rgb[top + 16 * w + 16] | 0xFF000000);
		assertEquals(0xFF000000, rgb[top - w - 1] | 0xFF000000);
	}

	@Test
	public void b_pauseAndResumeKeepOneGameThread() throws Exception {
		cGameMIDlet.instance.pauseApp();
		assertTrue(cGameMIDlet.paused);
		cGameMIDlet.instance.startApp();
		assertFalse(cGameMIDlet.paused);

		// Gives a second thread, were one started, time to enter run().
		Thread.sleep(200);
		int threads = 0;
		for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
			for (StackTraceElement e : stack) {
				// Counts threads with Game.run on their stack; a second started thread would make
				// this 2.
				if (e.getClassName().equals("Game") && e.getMethodName().equals("run")) {
					threads++;
				}
			}
		}
		assertEquals(1, threads);
	}

	@Test
	public void c_exitStoresTheCodeFromStateSubStateAndFlags() throws Exception {
		assertArrayEquals(new byte[] { 9 }, exit(2, 0, 0));
		assertArrayEquals(new byte[] { 5 }, exit(2, 0, 0x8));
		assertArrayEquals(new byte[] { 1 }, exit(2, 3, 0x8));
		assertArrayEquals(new byte[] { 1 }, exit(1, 0, 0));

		Game.state = 2;
		Game.subState = 0;
		Game.flags = 0;
		cGameMIDlet.instance.destroyApp(false);
		try {
			Game.recordStore.getNumRecords();
			fail("the record store is still open");
		} catch (RecordStoreNotOpenException ex) {
		}
	}

	/**
	 * Opens the store as the game does, destroys unconditionally in the given state, and returns
	 * the store's records.
	 */
	private static byte[] exit(int state, int subState, int flags) throws Exception {
		// onExit closes the store, so each call opens it anew before and after destroying.
		new Game();
		Game.state = state;
		Game.subState = subState;
		Game.flags = flags;
		cGameMIDlet.instance.destroyApp(true);
		new Game();
		// Repeated exits still leave one record, since onExit overwrites record 1.
		assertEquals(1, Game.recordStore.getNumRecords());
		byte[] records = Game.recordStore.getRecord(1);
		Game.recordStore.closeRecordStore();
		return records;
	}
}
