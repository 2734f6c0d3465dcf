/*
 * Full-screen canvas that paints a solid background, its TextLabel elements and then the MenuItem
 * overlay. It forwards input to one listener shared by every instance. Number keys 2, 4, 6, 8 and
 * 5 become UP, LEFT, RIGHT, DOWN and FIRE, other keys go through getGameAction, and pointer
 * presses go to MenuItem.handlePointer. While no listener is set, keys and pointer presses are
 * ignored.
 */
package unnamed;

import RalreTec.MenuItem;
import RalreTec.RalreTec_2;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public class InputCanvas extends Canvas {
	private static InputListener listener;
	private Vector drawables = new Vector();

	public InputCanvas() {
		setFullScreenMode(true);
	}

	public static void setListener(InputListener l) {
		listener = l;
	}

	protected void keyPressed(int keyCode) {
		if (listener != null) {
			int keyEvent;
			switch (keyCode) {
			case KEY_NUM2:
				keyEvent = UP;
				break;
			case KEY_NUM4:
				keyEvent = LEFT;
				break;
			case KEY_NUM6:
				keyEvent = RIGHT;
				break;
			case KEY_NUM8:
				keyEvent = DOWN;
				break;
			case KEY_NUM5:
				keyEvent = FIRE;
				break;
			default:
				keyEvent = getGameAction(keyCode);
			}
			listener.handleKey(keyEvent, this);
		}
	}

	public final void addDrawable(TextLabel element) {
		if (element != null) {
			drawables.addElement(element);
		}
	}

	protected void paint(Graphics g) {
		if (g.getClipX() == 2 && g.getClipWidth() == 1) {
			RalreTec_2.repaintWorkaround = true;
		}
		g.setColor(2197016);
		g.fillRect(0, 0, getWidth(), getHeight());
		Enumeration iterator = drawables.elements();
		while (iterator.hasMoreElements()) {
			((TextLabel) iterator.nextElement()).drawLabel(g,
					g.getClipWidth() == getWidth());
		}
		MenuItem.paint(g);
	}

	protected void pointerPressed(int x, int y) {
		if (listener != null) {
			MenuItem.handlePointer(x, y, this);
		}
	}
}
