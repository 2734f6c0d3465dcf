/*
 * Drives the game's menus in a headless emulator through MidletHost. Each test feeds key codes or
 * pointer taps to the input canvas, then compares the labels the menu shows, which are read from
 * MenuItem by reflection. Settings are written to the BgSettings record store and read back by
 * startApp. Statistics are seeded through Statistics.recordResult before their screens are opened.
 * RalreTec_2's settings are static and shared by all tests, so start resets them first.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.Test;

import RalreTec.RalreTec_2;
import RalreTec.Statistics;

public class MenuTest {
	private InputCanvas canvas;

	@Before
	public void start() throws Exception {
		MidletHost.start();
		// Puts the settings back to known values so one test's changes do not reach the next, then
		// fires menu action 15, which leaves the main menu showing.
		RalreTec_2.vertical = RalreTec_2.tutor = false;
		RalreTec_2.animate = true;
		RalreTec_2.aiLevel = 2;
		RalreTec_2.menuAction(15, Canvas.FIRE);
		canvas = RalreTec_2.getCanvas();
	}

	/**
	 * Each press is followed by serviceRepaints, so the menu is updated before the next key
	 * arrives.
	 */
	private void keys(int... codes) throws Exception {
		for (int code : codes) {
			MidletHost.press(canvas, code);
		}
	}

	private static void assertMenu(String... labels) throws Exception {
		assertEquals(Arrays.asList(labels), MidletHost.menu());
	}

	@Test
	public void keysAndTapsMoveThroughTheMenu() throws Exception {
		assertMenu("Tek Kişilik", "İki Kişilik", "Ayarlar", "İstatistikler", "Çıkış", "Daha Fazlası");
		// up from the first entry wraps to the last, then up three more to Ayarlar
		keys(Canvas.KEY_NUM2, Canvas.KEY_NUM2, Canvas.KEY_NUM2, Canvas.KEY_NUM2, Canvas.KEY_NUM5);
		// The settings screen's first entry reflects vertical, which start set to false.
		assertEquals("Çevir: Hayır", MidletHost.menu().elementAt(0));
		// down past the last entry wraps to the first
		keys(Canvas.KEY_NUM8, Canvas.KEY_NUM8, Canvas.KEY_NUM8, Canvas.KEY_NUM8, Canvas.KEY_NUM8,
				Canvas.KEY_NUM8, Canvas.KEY_NUM5);
		assertEquals("Çevir: Evet", MidletHost.menu().elementAt(0));
		keys(Canvas.KEY_NUM5);
		// a tap on the last entry, Çıkış, saves and returns to the main menu
		int itemHeight = 10 + Font.getDefaultFont().getHeight();
		// Entries begin at y 50 and each is itemHeight tall, so adding 5 * itemHeight + 2 lands
		// just inside the sixth entry.
		canvas.pointerPressed(42, 50 + 5 * itemHeight + 2);
		canvas.serviceRepaints();
		assertMenu("Tek Kişilik", "İki Kişilik", "Ayarlar", "İstatistikler", "Çıkış", "Daha Fazlası");
	}

	@Test
	public void settingsAreSavedAndReadBackByTheStart() throws Exception {
		keys(Canvas.KEY_NUM8, Canvas.KEY_NUM8, Canvas.KEY_NUM5);
		// Fire toggles Çevir to Evet, then the cursor moves down to Maç puanı.
		keys(Canvas.KEY_NUM5, Canvas.KEY_NUM8);
		// Maç puanı: left lowers (1 wraps to 13), right raises (13 wraps to 1), always odd
		keys(Canvas.KEY_NUM4);
		assertEquals("Maç puanı: 13", MidletHost.menu().elementAt(1));
		// From 13, right wraps to 1, then goes on to 3 and 5.
		keys(Canvas.KEY_NUM6, Canvas.KEY_NUM6, Canvas.KEY_NUM6);
		assertEquals("Maç puanı: 5", MidletHost.menu().elementAt(1));
		keys(Canvas.KEY_NUM8, Canvas.KEY_NUM5, Canvas.KEY_NUM8, Canvas.KEY_NUM5, Canvas.KEY_NUM8, Canvas.KEY_NUM5);
		assertMenu("Çevir: Evet", "Maç puanı: 5", "Animasyon: Hayır", "Seviye: Kolay", "Özel Oyun: Evet", "Çıkış");
		keys(Canvas.KEY_NUM8, Canvas.KEY_NUM5);
		RecordStore store = RecordStore.openRecordStore("BgSettings", false);
		// The five bytes follow the menu order: Evet as 1, 5, Hayır as 0, Kolay as 0, Evet as 1.
		assertArrayEquals(new byte[]{1, 5, 0, 0, 1}, store.getRecord(1));
		store.closeRecordStore();

		// The defaults are set again, so the assertion can pass only if startApp reloads the saved
		// values.
		RalreTec_2.vertical = RalreTec_2.tutor = false;
		RalreTec_2.animate = true;
		RalreTec_2.aiLevel = 2;
		RalreTec_2.getInstance().startApp();
		assertTrue(RalreTec_2.vertical && RalreTec_2.tutor && !RalreTec_2.animate && RalreTec_2.aiLevel == 0);
		RalreTec_2.menuAction(4, Canvas.FIRE);
		assertEquals("Maç puanı: 5", MidletHost.menu().elementAt(1));
	}

	@Test
	public void statisticsShowTheRecordedResults() throws Exception {
		Statistics.wins = Statistics.losses = Statistics.pointsWon = Statistics.pointsLost = 0;
		// The counters are static and survive between tests, so they are zeroed here.
		Statistics.winStreak = Statistics.lossStreak = Statistics.longestWinStreak = Statistics.longestLossStreak = 0;
		Statistics.recordResult(true, false, 2, 0);
		Statistics.recordResult(true, false, 1, 0);
		Statistics.recordResult(false, true, 0, 3);
		keys(Canvas.KEY_NUM8, Canvas.KEY_NUM8, Canvas.KEY_NUM8, Canvas.KEY_NUM5);
		// Points won are 2 + 1 = 3 from the two wins, and points lost are 3 from the one loss.
		assertMenu("Kazanma Sayısı: 2", "Kaybetme Sayısı: 1", "Puanlar", "Kazanma: 3", "Kaybetme: 3", "Devamı");
		// a tap on a label chooses nothing: fire still goes on to Devamı
		canvas.pointerPressed(42, 50 + 2 * (10 + Font.getDefaultFont().getHeight()) + 2);
		keys(Canvas.KEY_NUM5);
		// The two wins in a row give a longest win streak of 2, and the final loss leaves a
		// current loss streak of 1.
		assertMenu("Mars Etme", "En Uzun: 2", "Mars Olma", "En Uzun: 1", "Geçerli: 1", "Çıkış");
		keys(Canvas.KEY_NUM5);
		assertMenu("Tek Kişilik", "İki Kişilik", "Ayarlar", "İstatistikler", "Çıkış", "Daha Fazlası");
	}
}
