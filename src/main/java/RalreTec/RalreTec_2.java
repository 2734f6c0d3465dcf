/*
 * Runs the application: startApp loads translations chosen by the device locale, shows a splash
 * canvas for three seconds, reads settings and statistics from record stores, then builds the
 * canvas with background, title, progress label and main menu. Every menu choice arrives in
 * menuAction as an integer id, which starts a Match, rebuilds the MenuItem list as a submenu,
 * changes a setting and relabels its item in place, or saves and returns to the main menu. All
 * shared state lives in static fields: the canvas, the current match, the settings and the lang
 * table, which getString consults before falling back to the key text.
 */
package RalreTec;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import unnamed.ComputerPlayer;
import unnamed.InputCanvas;
import unnamed.PositionEvaluator;
import unnamed.TextLabel;

/**
 * 
 * RalreTec_2 class to run for RalreTec J2ME application
 * 
 */
public class RalreTec_2 extends MIDlet { 

	/**
	 * 
	 * MIDlet Instance
	 * 
	 */	
	private static RalreTec_2 instance; 
	
	/**
	 * 
	 * Canvas for Drawing the application
	 * 
	 */
	private static InputCanvas canvas = new InputCanvas();
	
	/**
	 * 
	 * Game Instance for the application
	 * 
	 */
	private static Match game;
	
	/**
	 * 
	 * vertical: Display board in vertical dimension on application screen or not.
	 * 
	 */
	public static boolean vertical;
	
	/**
	 * 
	 * animate: should we animate pieces on application screen or not.
	 * 
	 */
	public static boolean animate = true;
	
	/**
	 * 
	 * matchLength: length of one match.
	 * 
	 */
	private static byte matchLength = 1;
	
	/**
	 * 
	 * aiLevel: level of AI (difficulty of Computer Player) 
	 * 
	 */
	public static byte aiLevel = 2;
	
	/**
	 * 
	 * display: Display for the Canvas of the MIDlet.
	 * 
	 */
	public static Display display;

	/**
	 * 
	 * soundPresent: Is sound support present.
	 * 
	 */
	public static boolean soundPresent;
	
	/**
	 * 
	 * sound: If Sounds will be played or not.
	 * 
	 */
	public static boolean sound;
	
	/**
	 * 
	 * tutor: Tutor mode enabled or not.
	 * 
	 */
	public static boolean tutor;
	
	/**
	 * 
	 * dicePlayer: What should generate the dices. 
	 * 
	 */
	public static Object dicePlayer;

	/**
	 * 
	 * repaintWorkaround: flag for a repainting workaround
	 * 
	 */	
	public static boolean repaintWorkaround;
	
	/**
	 * 
	 * Default application strings, also used as keys for translations
	 * 
	 */
	public static final String STRING_RALRETEC = "TAVLA II";
	/**
	 * Each default text is also the exact key a translation line must carry before its semicolon,
	 * so editing one of these strings stops any existing translation for it from matching.
	 */
	public static final String STRING_YES = "Evet";
	public static final String STRING_NO = "Hayır";
	public static final String STRING_RESUME = "Devam";
	public static final String STRING_ONE_PLAYER = "Tek Kişilik";
	public static final String STRING_TWO_PLAYER = "İki Kişilik";
	public static final String STRING_SETTINGS = "Ayarlar";
	public static final String STRING_STATISTICS = "İstatistikler";
	public static final String STRING_EXIT = "Çıkış";
	public static final String STRING_WINS = "Kazanma Sayısı: ";
	public static final String STRING_LOSES = "Kaybetme Sayısı: ";
	public static final String STRING_POINTS = "Puanlar";
	public static final String STRING_WON = "Kazanma: ";
	public static final String STRING_LOST = "Kaybetme: ";
	public static final String STRING_MORE = "Devamı";
	public static final String STRING_WINNING_STREAK = "Mars Etme";
	public static final String STRING_LONGEST = "En Uzun: ";
	public static final String STRING_CURRENT = "Geçerli: ";
	public static final String STRING_LOSING_STREAK = "Mars Olma";
	public static final String STRING_ROTATE = "Çevir: ";
	public static final String STRING_GAMELENGTH = "Maç puanı: ";
	public static final String STRING_ANIMATE = "Animasyon: ";
	public static final String STRING_LEVEL = "Seviye: ";
	public static final String STRING_EASY = "Kolay";
	public static final String STRING_MEDIUM = "Normal";
	public static final String STRING_HARD = "Zor";
	public static final String STRING_TUTOR = "Özel Oyun: ";
	public static final String STRING_LOADING_AI = "Yükleniyor ";
	public static final String STRING_DOUBLE_ACCEPTED = "Çift Kabul edildi";
	public static final String STRING_BLACK = "Siyah";
	public static final String STRING_WHITE = "Beyaz";
	public static final String STRING_WINS_THE = " kazanan ";
	public static final String STRING_MATCH = "Maç";
	public static final String STRING_ROUND = "Raund";
	public static final String STRING_WITH_BG = " Mars ile";
	public static final String STRING_WITH_GAMMON = " Normal şekilde";
	public static final String STRING_RESIGN_ACCEPTED = "Malubiyet kabul edildi";
	public static final String STRING_RESIGN_REJECTED = "Malubiyet kabul edilmedi";
	public static final String STRING_SCORE = "Skor ";
	public static final String STRING_CONFIRM = "Onayla";
	public static final String STRING_RESET = "Geri Al";
	public static final String STRING_DICE = "Zar";
	public static final String STRING_DOUBLE = "Double";
	public static final String STRING_RESIGN_NORMAL = "Normal Çekil";
	public static final String STRING_RESIGN_GAMMON = "Mars Olarak Çekil";
	public static final String STRING_RESIGN_BG = "Çekil ve Oyunu Kaybet";
	public static final String STRING_SHOW_MOVE = "Son Hamle";
	public static final String STRING_AUTO_BEAROFF = "Otomatik Toplama";
	public static final String STRING_ACCEPT = "Kabul";
	public static final String STRING_DROP = "Bırak";
	public static final String STRING_REJECT = "Reddet";
	public static final String STRING_END_GAME = "Çıkış";
	public static final String STRING_RETHINK = "!!";
	public static final String STRING_CONTINUE = "Devam";
	public static final String STRING_HINT = "İp Ucu";
	public static final String STRING_TUTOR_WARNING = "Özel Oyun?";
	public static final String STRING_PIPS = "Kalan Hamle";
    
	/**
	 * 
	 * Translations for the current locale, keyed by the default strings 
	 * 
	 */
	public static final Hashtable lang = new Hashtable();

	/**
	 * 
	 * progressLabel: label showing the loading progress
	 * 
	 */
	private static final TextLabel progressLabel = new TextLabel("", 40, 40, false);

	/**
	 * 
	 * @return canvas getter of the MIDlet
	 * 
	 */
	public static InputCanvas getCanvas() {
		return canvas;
	}

	/**
	 * 
	 * @return instance getter of the MIDlet
	 * 
	 */
	public static RalreTec_2 getInstance() {
		// Set only in startApp, so this is null before the MIDlet has been started.
		return instance;
	}

	/**
	 * 
	 * hasSavedGame: Checks existence of resumable game 
	 * 
	 * @return true if a previously saved game exists, false otherwise.
	 * 
	 */	
	private static boolean hasSavedGame() {
		try {
			// Opening with createIfNecessary false throws when the store does not exist, so
			// reaching the next line is the whole test; the contents are never read here.
			RecordStore rs = RecordStore.openRecordStore("BgResume", false);
			rs.closeRecordStore();
			return true;
		}
		catch (Exception e) {
			return false;
		}
	}
		
	/**
	 * 
	 * reinit: reinitializes the InputCanvas, then loads setup 
	 * 
	 */
	public void reinit() {
		// Clearing game makes a later startApp do a full start instead of only showing the board,
		// and a fresh canvas starts without the drawables that the previous setup added.
		game = null;
		canvas = new InputCanvas();
		setup();
		canvas.repaint();
	}
	
	/**
	 * 
	 * showMainMenu: Sets the main menu for the application to be shown
	 * 
	 */
	private static void showMainMenu()
	{
		// Hides the loading label that setProgress shows; MenuItem.clear also moves the selection
		// back to the first selectable entry.
		progressLabel.visible = false;
		MenuItem.clear();
		// Action ids, not positions, drive menuAction, so the Resume entry can be present or
		// absent without breaking dispatch; without it, the one-player entry becomes the first
		// focused item.
		if (hasSavedGame())
		{
			MenuItem.add(new MenuItem(getString(STRING_RESUME), true, 0, 40));
		}
		MenuItem.add(new MenuItem(getString(STRING_ONE_PLAYER), true, 1, 40));
		MenuItem.add(new MenuItem(getString(STRING_TWO_PLAYER), true, 2, 40));
		MenuItem.add(new MenuItem(getString(STRING_SETTINGS), true, 4, 40));
		MenuItem.add(new MenuItem(getString(STRING_STATISTICS), true, 5, 40));
		MenuItem.add(new MenuItem(getString(STRING_EXIT), true, 6, 40));
		// This label has no STRING_ constant, so its translation key is the literal text itself.
		MenuItem.add(new MenuItem(getString("Daha Fazlası"), true, 16, 40));
		
		canvas.repaint();
	}
	
	/**
	 * 
	 * setup: Main application setup for the MIDlet after initialization 
	 * 
	 */
	public void setup() {
		try
		{
			// The background is anchored at its bottom-left corner to the canvas height; any
			// exception in these steps is swallowed, and the drawables after the failing step are
			// not added.
			canvas.addDrawable(new TextLabel(Image.createImage("/media/bg.png"), 0, canvas.getHeight(), Graphics.LEFT | Graphics.BOTTOM));
			canvas.addDrawable(new TextLabel(
				getString(STRING_RALRETEC), 30, 5, Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE)));
			canvas.addDrawable(progressLabel);
			showMainMenu();
		}
		catch (Exception e)	{
		}
	}

	/**
	 * 
	 * startApp: Start the MIDlet
	 * 
	 */
	public void startApp() {
		// startApp also runs when the MIDlet resumes after a pause; with a match in progress only
		// the board is shown again, and translations and settings are not reloaded.
		if (game != null)
		{ // resume
			Match.showBoard();
			return;
		}
		
		// load the strings
		String locale = System.getProperty("microedition.locale");
		if (locale != null) {
			if (locale.length() > 2) {
				// A locale such as "en-US" becomes "en" and loads the resource "/lang/en"; a
				// locale of two characters or fewer is used unchanged.
				locale = locale.substring(0, 2).toLowerCase();
			}
			InputStream inp = new Object().getClass().getResourceAsStream("/lang/" + locale);
			if (inp != null) {
				try {
					// Each pass reads one line ending at CR, LF or end of stream, skipping the LF
					// left over from a CRLF pair; every byte becomes one char with no charset
					// decoding.
					while (inp.available() > 0) {
						StringBuffer sb = new StringBuffer();
						int ch = inp.read();
						if (ch == 10) {
							// ignore the line break
							ch = inp.read();
						}
						while (ch != 13 && ch != 10 && ch != -1) {
							sb.append((char) ch);
							ch = inp.read();
						}
						int pos = sb.toString().indexOf(';');
						// The line is split at its first semicolon, so "Zar;X" stores key "Zar"
						// with value "X"; lines without a semicolon are ignored, and a repeated
						// key keeps its last value.
						if (pos >= 0) lang.put(sb.toString().substring(0, pos), sb.toString().substring(pos + 1));
					}
				} catch (Exception e) {
				}
				try {
					inp.close();
				} catch (Exception e) {
				}
			}
		}

		// instance must be set before any menu action runs, because exit and the platform request
		// go through it.
		instance = this;
		display = Display.getDisplay(this);
		Canvas splashCanvas = new SplashCanvas(this);
		splashCanvas.setFullScreenMode(true);
		display.setCurrent(splashCanvas);

		try {
			Thread.sleep(3000);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}

		// LOAD SETTINGS
		boolean v11compat = true;
		RecordStore rs = null;
		try {
			// A missing store throws and a record that is not exactly five bytes is skipped; both
			// leave v11compat true, so save then writes the current in-memory values, creating the
			// store if needed.
			rs = RecordStore.openRecordStore("BgSettings", false);
			if (rs != null) {
				byte[] r;
				if ((r = rs.getRecord(1)) != null && r.length == 5) {
					// Byte order is vertical, matchLength, animate, aiLevel, tutor, with booleans
					// stored as 1 or 0, matching the array built in save.
					vertical = (r[0] == 1);
					matchLength = r[1];
					animate = (r[2] == 1);
					aiLevel = r[3];
					tutor = (r[4] == 1);
					v11compat = false;
				}
				rs.closeRecordStore();
			}
		} catch (Exception e) {
			if (rs != null) {
				try {
					rs.closeRecordStore();
				} catch (Exception ee) {
				}
			}
		}
		if (v11compat) {
			save();
		}

		setup();
		display.setCurrent(canvas);
		canvas.repaint();

		// LOAD STATISTICS
		try
		{
			// The record must hold eight ints in the order Statistics.recordResult writes them; if
			// reading stops early, the fields read up to that point keep their loaded values and
			// the rest keep their current ones.
			rs = RecordStore.openRecordStore("BgStats", false);
			byte[] r = rs.getRecord(1);
			DataInputStream dis = new DataInputStream(new ByteArrayInputStream(r));
			Statistics.wins = dis.readInt();
			Statistics.losses = dis.readInt();
			Statistics.pointsWon = dis.readInt();
			Statistics.pointsLost = dis.readInt();
			Statistics.longestWinStreak = dis.readInt();
			Statistics.longestLossStreak = dis.readInt();
			Statistics.winStreak = dis.readInt();
			Statistics.lossStreak = dis.readInt();
			dis.close();
			rs.closeRecordStore();
		}
		catch (Exception e) {
		}

		// The first flush paints the menu; the two 1x1 repaints then queue new regions so that the
		// second flush triggers another paint call after the first has finished.
		canvas.serviceRepaints();

		// repaint two single pixels, then flush again
		canvas.repaint(2, 2, 1, 1); 
		canvas.repaint(5, 5, 1, 1);

		canvas.serviceRepaints();
	}

	/**
	 * 
	 * pauseApp: Pause the MIDlet. 
	 * 
	 */
	protected void pauseApp() {
	}

	/**
	 * 
	 * destroyApp: Destroy the MIDlet.
	 * 
	 */
	protected void destroyApp(boolean unconditional) {
	}

	/**
	 * 
	 * @param percents Progress indicator for the loading of the AI.
	 * 
	 */
	public static void setProgress(byte percents) {
		// A value of zero starts loading: it clears the menu, so no item can take focus, and shows
		// the label. A value of 40 then yields the loading prefix followed by "40 %".
		if (percents == 0)
		{
			MenuItem.clear();
			progressLabel.visible = true;
		}
		progressLabel.setContent(getString(STRING_LOADING_AI) + percents + " %");
		canvas.repaint();
		// serviceRepaints paints the new text right away instead of waiting for the caller to
		// return.
		canvas.serviceRepaints();
	}

	/**
	 * 
	 * save: Save the current settings
	 * 
	 */
	public static void save() {
		RecordStore rs = null;
		try {
			rs = RecordStore.openRecordStore("BgSettings", true);
			// Same five-byte layout that startApp reads back; record IDs start at 1, so the first
			// addRecord creates the record that setRecord(1, ...) overwrites later.
			byte[] r = new byte[] { (byte) (vertical ? 1 : 0), matchLength, (byte) (animate ? 1 : 0), aiLevel, (byte) (tutor ? 1 : 0)};
			if (rs.getNumRecords() > 0) {
				rs.setRecord(1, r, 0, r.length);
			} else {
				rs.addRecord(r, 0, r.length);
			}
			rs.closeRecordStore();
		} catch (Exception e) {
			if (rs != null) {
				try {
					rs.closeRecordStore();
				} catch (Exception ee) {
				}
			}
		}
	}

	/**
	 * 
	 * @param id MenuItem ID for which the action will be taken.
	 * @param key The key for which the menuItems will be displayed.
	 * 
	 */
	public static void menuAction(int id, int key) {
		// Ids 3 and 10 have no case and do nothing. The key comes from MenuItem: the pressed key
		// for key input and FIRE for pointer input. Cases 8 and 11 step down on LEFT and up on any
		// other key.
		switch (id) {
			case 0: // resume
				// The no-argument Match is the one built for the Resume entry, which the main menu
				// offers only when the "BgResume" store exists.
				game = new Match();
				game.beginTurn();
				break;
			case 1: // new game vs. computer
				// Clears the menu and shows the loading label before the Match with a computer
				// player and an evaluator is built.
				setProgress((byte) 0);
				game = new Match(new ComputerPlayer(), new PositionEvaluator(), matchLength);
				game.beginTurn();
				break;
			case 2: // new game vs. human
				game = new Match(new ComputerPlayer(), new ComputerPlayer(), matchLength);
				game.beginTurn();
				break;
			case 4: // settings
				MenuItem.clear();
				// Each label joins a prefix with the current value; the ids 7 to 13 given here are
				// the ones updateLabel searches for when a setting changes, so they must stay
				// unique within this list.
				MenuItem.add(new MenuItem(getString(STRING_ROTATE) + getStringYesOrNo(vertical), true, 7, 40));
				MenuItem.add(new MenuItem(getString(STRING_GAMELENGTH) + matchLength, true, 8, 40));
				MenuItem.add(new MenuItem(getString(STRING_ANIMATE) + getStringYesOrNo(animate), true, 9, 40));
				MenuItem.add(new MenuItem(getString(STRING_LEVEL) 
						+ ((aiLevel == 0) ? getString(STRING_EASY) : ((aiLevel == 1) ? getString(STRING_MEDIUM) : getString(STRING_HARD)))
						, true, 11, 40));
				MenuItem.add(new MenuItem(getString(STRING_TUTOR) + getStringYesOrNo(tutor), true, 12, 40));
				MenuItem.add(new MenuItem(getString(STRING_EXIT), true, 13, 40));
				canvas.repaint();
				break;
			case 5: // statistics
				MenuItem.clear();
				// Statistic lines are not selectable and use action -1, so the only focusable
				// entry is the one that leads to the streak page.
				MenuItem.add(new MenuItem(getString(STRING_WINS) + Statistics.wins, false, -1, 40));
				MenuItem.add(new MenuItem(getString(STRING_LOSES) + Statistics.losses, false, -1, 40));
				MenuItem.add(new MenuItem(getString(STRING_POINTS), false, -1, 40));
				MenuItem.add(new MenuItem(getString(STRING_WON) + Statistics.pointsWon, false, -1, 40));
				MenuItem.add(new MenuItem(getString(STRING_LOST) + Statistics.pointsLost, false, -1, 40));
				MenuItem.add(new MenuItem(getString(STRING_MORE), true, 14, 40));
				canvas.repaint();			
				break;
			case 6: // exit
				instance.notifyDestroyed();
				break;
			case 7: // rotatation
				vertical = !vertical;
				MenuItem.updateLabel(7, getString(STRING_ROTATE) + getStringYesOrNo(vertical), canvas);
				break;
			case 8: // match length
				// Steps by two and wraps, so an odd length stays within 1, 3, ..., 13: from 13, a
				// step up gives 15, which wraps to 1; from 1, LEFT gives -1, which wraps to 13.
				matchLength += (key == Canvas.LEFT ? -2 : 2);
				if (matchLength < 0) matchLength = 13;
				else if (matchLength > 13) matchLength = 1;
				MenuItem.updateLabel(8, getString(STRING_GAMELENGTH) + matchLength, canvas);
				break;
			case 9: // animation
				animate = !animate;
				MenuItem.updateLabel(9, getString(STRING_ANIMATE) + getStringYesOrNo(animate), canvas);
				break;
			case 11: // ai level
				// Cycles 0 to 2: from 2, a step up gives 3, which wraps to 0; from 0, LEFT gives
				// -1, which wraps to 2. The label shows 0 as easy, 1 as medium and any other value
				// as hard.
				aiLevel += (key == Canvas.LEFT ? -1 : 1);
				if (aiLevel < 0) aiLevel = 2;
				else if (aiLevel > 2) aiLevel = 0;
				MenuItem.updateLabel(11, getString(STRING_LEVEL) 
					+ ((aiLevel == 0) ? getString(STRING_EASY) : ((aiLevel == 1) ? getString(STRING_MEDIUM) : getString(STRING_HARD)))
					, canvas);
				break;
			case 12: // tutor mode
				tutor = !tutor;
				MenuItem.updateLabel(12, getString(STRING_TUTOR) + getStringYesOrNo(tutor), canvas);
				break;
			case 13: // save settings
				// Changes from ids 7 to 12 exist only in memory until this entry writes them to
				// the store.
				save();
				showMainMenu();
				break;
			case 14:
				MenuItem.clear();
				MenuItem.add(new MenuItem(getString(STRING_WINNING_STREAK), false, -1, 40));
				MenuItem.add(new MenuItem(getString(STRING_LONGEST) + Statistics.longestWinStreak, false, -1, 40));
				// A current streak is listed only when it is positive; recordResult resets the
				// opposite streak on every win or loss, so at most one of them grows at a time.
				if (Statistics.winStreak > 0) MenuItem.add(new MenuItem(getString(STRING_CURRENT) + Statistics.winStreak, false, -1, 40));
				MenuItem.add(new MenuItem(getString(STRING_LOSING_STREAK), false, -1, 40));
				MenuItem.add(new MenuItem(getString(STRING_LONGEST) + Statistics.longestLossStreak, false, -1, 40));
				if (Statistics.lossStreak > 0) MenuItem.add(new MenuItem(getString(STRING_CURRENT) + Statistics.lossStreak, false, -1, 40));
				MenuItem.add(new MenuItem(getString(STRING_EXIT), true, 15, 40));
				canvas.repaint();
				break;
			case 15: // back
				showMainMenu();
				break;
			case 16:
				try {
					// Asks the device platform to open the address; a ConnectionNotFoundException
					// is only printed, and the menu stays as it is.
					getInstance().platformRequest("http://games.example");
				} catch (ConnectionNotFoundException e) {
					e.printStackTrace();
				}
				break;
		}
	}

	/**
	 * Falls back to the key itself, so any text missing from the translation file is shown in its
	 * default wording.
	 */
	public static String getString(String key)
	{
		if (lang.containsKey(key))
			return (String)lang.get(key);
		else
			return key;
	}

	public static String getStringYesOrNo(boolean yes)
	{
		if (yes)
			return getString(STRING_YES);
		else
			return getString(STRING_NO);
	}
}
