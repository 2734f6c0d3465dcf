/*
 * Timer task that clears the board message and, when given a canvas, makes it current and repaints
 * it.
 */
package unnamed;

import RalreTec.RalreTec_2;

import java.util.TimerTask;

import javax.microedition.lcdui.Canvas;

public final class RepaintTask extends TimerTask {
	private Canvas target;

	public RepaintTask(Canvas canvas) {
		target = canvas;
	}

	public final void run() {
		BoardCanvas.setMessage(null);
		if (target != null) {
			RalreTec_2.display.setCurrent(target);
			target.repaint();
		}
	}
}
