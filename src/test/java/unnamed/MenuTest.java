package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.Test;

import RalreTec.RalreTec_2;
import RalreTec.Statistics;

public class MenuTest {
	@Before
	public void start() throws Exception {
		MidletHost.start();
	}

	@Test
	public void keysMoveThroughTheMenuAndChoose() throws Exception {
		InputCanvas canvas = RalreTec_2.getCanvas();
		System.out.println("MENU " + MidletHost.menu());
		MidletHost.press(canvas, Canvas.KEY_NUM8);
		MidletHost.press(canvas, Canvas.KEY_NUM8);
		MidletHost.press(canvas, Canvas.KEY_NUM8);
		MidletHost.press(canvas, Canvas.KEY_NUM5);
		System.out.println("MENU " + MidletHost.menu());
	}
}
