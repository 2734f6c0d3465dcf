package unnamed;

import javax.microedition.lcdui.Canvas;

/**
 * 
 * InputListener: receives the game actions of the InputCanvas keys.
 * 
 */
public interface InputListener {
	public void handleKey(int key, Canvas handledTo);
}
