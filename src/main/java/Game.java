import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

/**
 * The game screen. It loads the sheet on its own thread, then repaints about every 50 ms while
 * the MIDlet is not paused.
 */
public class Game extends Canvas implements Runnable {

	public static RecordStore recordStore;

	public static int state;
	public static int subState;
	public static int flags;

	private SpriteSheet sheet;
	private Thread thread;

	public Game() {
		try {
			recordStore = RecordStore.openRecordStore("game", true);
		} catch (Exception ex) {
		}
	}

	public final void start() {
		cGameMIDlet.paused = false;
		Display.getDisplay(cGameMIDlet.instance).setCurrent(this);
		// Resuming calls start again; this check keeps a single loop thread.
		if (this.thread == null) {
			this.thread = new Thread(this);
			this.thread.start();
		}
	}

	public final void pause() {
		cGameMIDlet.paused = true;
	}

	public final void run() {
		this.sheet = new SpriteSheet("/game");
		this.sheet.createImages();
		// Set only after the images exist, so paint draws the sheet only once it is ready.
		state = 2;
		while (true) {
			if (!cGameMIDlet.paused) {
				repaint();
				serviceRepaints();
			}
			try {
				Thread.sleep(50);
			} catch (Exception ex) {
			}
		}
	}

	public final void paint(Graphics g) {
		g.setColor(0);
		g.fillRect(0, 0, getWidth(), getHeight());
		if (state == 2) {
			this.sheet.drawFrameSprite(g, 0, 0, getWidth() >> 1, getHeight() >> 1, 0, 0, 0);
		}
	}

	/**
	 * Keeps the exit code as the record store's first record, then closes the store.
	 */
	public static void onExit(byte code) {
		try {
			byte[] data = { code };
			if (recordStore.getNumRecords() == 0) {
				recordStore.addRecord(data, 0, 1);
			} else {
				// Record IDs start at 1, so this overwrites the one record addRecord made instead
				// of adding more.
				recordStore.setRecord(1, data, 0, 1);
			}
			recordStore.closeRecordStore();
		} catch (Exception ex) {
		}
	}
}
