/*
 * Creates one Game when the MIDlet is built, keeps static references to both, and passes start and
 * pause on to it.
 */
import javax.microedition.midlet.MIDlet;

public class cGameMIDlet extends MIDlet {

	public static cGameMIDlet instance;

	public static Game game = null;
	public static boolean paused = false;

	public cGameMIDlet() {
		instance = this;
		game = new Game();
	}

	public final void startApp() {
		game.start();
	}

	public final void pauseApp() {
		game.pause();
	}

	/**
	 * A non-forced exit only closes the record store; a forced one while Game.state is 2 calls
	 * Game.onExit with a code chosen from subState and bit 3 of flags.
	 */
	public final void destroyApp(boolean unconditional) {
		if (!unconditional) {

			try {
				Game.recordStore.closeRecordStore();
			} catch (Exception ex) {
			}
		} else if (Game.state == 2) {
			if (Game.subState == 0) {
				if ((Game.flags & 0x8) != 0)
					Game.onExit((byte) 5);
				else
					Game.onExit((byte) 9);
			} else {
				Game.onExit((byte) 1);
			}
		}
		notifyDestroyed();
	}
}
