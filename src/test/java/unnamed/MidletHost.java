package unnamed;

import java.lang.reflect.Field;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

import org.microemu.MIDletBridge;

import org.microemu.app.Headless;

import RalreTec.MenuItem;
import RalreTec.RalreTec_2;

/**
 * 
 * MidletHost: starts the MIDlet once per JVM in MicroEmulator, headless, as the host does,
 * waits for its screens, reads what the menu shows, and sets up boards for the tests.
 * 
 */
public final class MidletHost {
	private static boolean started;

	public static synchronized void start() throws Exception {
		// The MIDlet starts once per JVM; the later tests only wait for the main canvas.
		if (!started) {
			started = true;
			// With the system class loader the MIDlet's statics are the ones the tests read and
			// set.
			Headless.main(new String[]{"--usesystemclassloader", "RalreTec.RalreTec_2"});
		}
		waitFor(RalreTec_2.getCanvas());
	}

	/**
	 * 
	 * waitFor: waits until the given screen is shown and painted.
	 * 
	 */
	public static void waitFor(Displayable screen) throws Exception {
		// Up to 200 waits of 50 ms, 10 seconds; the wait ends without failing if the screen never
		// comes.
		for (int i = 0; i < 200 && (RalreTec_2.display == null || RalreTec_2.display.getCurrent() != screen); ++i) {
			Thread.sleep(50);
		}
		// A forced paint, so the screen's state is drawn before the test goes on.
		if (screen instanceof Canvas) {
			((Canvas) screen).repaint();
			((Canvas) screen).serviceRepaints();
		}
	}

	/**
	 * 
	 * @return the labels of the menu's items, in order
	 * 
	 */
	public static Vector menu() throws Exception {
		Field itemsField = MenuItem.class.getDeclaredField("items");
		Field textField = MenuItem.class.getDeclaredField("text");
		itemsField.setAccessible(true);
		textField.setAccessible(true);
		Vector items = (Vector) itemsField.get(null);
		Vector texts = new Vector();
		for (int i = 0; i < items.size(); ++i) {
			texts.addElement(textField.get(items.elementAt(i)));
		}
		return texts;
	}

	public static void press(InputCanvas canvas, int keyCode) throws Exception {
		canvas.keyPressed(keyCode);
		canvas.serviceRepaints();
	}

	/**
	 * 
	 * choose: waits for a List that offers the label and chooses it, as the host does.
	 * 
	 */
	public static void choose(String label) throws Exception {
		for (int i = 0; i < 200; ++i) {
			Displayable current = RalreTec_2.display.getCurrent();
			if (current instanceof List) {
				List list = (List) current;
				for (int item = 0; item < list.size(); ++item) {
					if (list.getString(item).equals(label)) {
						list.setSelectedIndex(item, true);
						// Sent on the calling thread, as a selection by the host would be.
						MIDletBridge.getMIDletAccess().getDisplayAccess().commandAction(List.SELECT_COMMAND, list);
						return;
					}
				}
			}
			Thread.sleep(50);
		}
		// Reached only after about 10 seconds without the label.
		throw new AssertionError("no choice " + label);
	}

	/**
	 * 
	 * settle: waits until the board has no action pending and no ActionThread runs.
	 * 
	 */
	public static void settle() throws Exception {
		until(() -> {
			for (Thread thread : Thread.getAllStackTraces().keySet()) {
				if (thread instanceof ActionThread) {
					return false;
				}
			}
			// Also no pending board action.
			return BoardCanvas.getInstance().pendingAction == 0;
		});
	}

	/**
	 * 
	 * until: waits up to ten seconds for a condition that another thread brings about.
	 * 
	 */
	public static boolean until(Condition condition) throws Exception {
		for (int i = 0; i < 200 && !condition.holds(); ++i) {
			Thread.sleep(50);
		}
		// Checked once more, so a condition that came true on the last wait still counts.
		return condition.holds();
	}

	public interface Condition {
		boolean holds() throws Exception;
	}

	// the starting position with the given points changed, in (point, count) pairs
	public static Board startingPosition(int turn, int... pointAndCount) {
		Board board = new Board();
		for (int i = 0; i < pointAndCount.length; i += 2) {
			board.getPoints()[pointAndCount[i]] = (byte) pointAndCount[i + 1];
		}
		board.setTurn((byte) turn);
		return board;
	}

	// a board with the given checkers, in (point, count) pairs: positive counts the first player's
	public static Board board(int turn, int... pointAndCount) {
		// 26 slots: the indexes 0 to 25.
		byte[] points = new byte[26];
		for (int i = 0; i < pointAndCount.length; i += 2) {
			points[pointAndCount[i]] = (byte) pointAndCount[i + 1];
		}
		Board board = new Board(points);
		board.setTurn((byte) turn);
		return board;
	}

	public static String describe(Move move) {
		StringBuffer text = new StringBuffer();
		for (int step = 0; step < move.getCount(); ++step) {
			// Each step as from/to, such as 8/5.
			text.append(step == 0 ? "" : " ").append(move.getPairs()[step << 1]).append('/').append(move.getPairs()[(step << 1) + 1]);
		}
		return text.toString();
	}
}
