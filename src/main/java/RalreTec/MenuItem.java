package RalreTec;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import unnamed.InputCanvas;
import unnamed.InputListener;

/**
 * 
 * MenuItem class for the drawables in our canvas.
 * 
 */
public final class MenuItem implements InputListener { 
	/**
	 * 
	 * menuFont: font of the selected item
	 * 
	 */
        private static final Font menuFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
	/**
	 * 
	 * text: label of the item
	 * 
	 */	
	private String text;
	/**
	 * 
	 * selectable: whether the item can be selected
	 * 
	 */	
	private boolean selectable;
	/**
	 * 
	 * action: id passed to the menu action
	 * 
	 */
	private int action;
	/**
	 * 
	 * x position
	 * 
	 */	
	private int x;
	/**
	 * 
	 * emptyItem
	 * 
	 */	
	private static final MenuItem emptyItem = new MenuItem(null, false, 0, 0);

	/**
	 * 
	 * itemHeight: vertical distance between items
	 * 
	 */	
	private static final int itemHeight = 10 + Font.getDefaultFont().getHeight();
	/**
	 * 
	 * items vector
	 * 
	 */	
	private static Vector items = new Vector();
	/**
	 * 
	 * selected index among the selectable items
	 * 
	 */	
	private static int selectedIndex = 0;

	/**
	 * 
	 * Constructor for MenuItem class.
	 * 
	 * @param text Text content of the item.
	 * @param selectable whether the item can be selected or not.
	 * @param action action of the item.
	 * @param x x position of the item.
	 * 
	 */
	public MenuItem(String text, boolean selectable, int action, int x) {
		this.text = text;
		this.selectable = selectable;
		this.action = action;
		this.x = x;
	}

	/**
	 * 
	 * clear: Removes all items and resets the selection.
	 * 
	 */
	public static void clear() {
		items.removeAllElements();
		// A new menu always starts with focus on its first selectable entry.
		selectedIndex = 0;
	}

	/**
	 * 
	 * add: Adds the given @param MenuItem item to the items vector.
	 * 
	 * @param item Item to be added 
	 * 
	 */
	public static void add(MenuItem item) {
		items.addElement(item);
	}

	/**
	 * 
	 * paint: Draws all items, highlighting the selected one.
	 * 
	 * @param g Provides access to the Graphics object.
	 * 
	 */
	public static void paint(Graphics g) {
		int y = 50;
		// counts selectable entries in order to draw focus at the right position
		int sel = 0;
		int n = items.size();
		for (int i = 0; i < n; i++) {
			MenuItem entry = (MenuItem) items.elementAt(i);
			// selectedIndex counts only selectable entries, so focus goes to the sel-th selectable
			// one and plain labels never get it.
			if (sel == selectedIndex && entry.selectable) {
				g.setFont(menuFont);
				g.setColor(0xFFFF3C);
			} else {
				g.setFont(Font.getDefaultFont());
				g.setColor(0);
			}
			if (entry.selectable) ++sel;
			g.drawString(entry.text, entry.x, y, Graphics.TOP | Graphics.LEFT);
			// Every entry takes a row, selectable or not, so entry i sits at y = 50 + i *
			// itemHeight.
			y += itemHeight;
		}
		// register the empty entry with the canvas
		InputCanvas.setListener(emptyItem);
	}
	/**
	 * 
	 * countSelectable: Counts selectable entries on the items vector.
	 * 
	 * @return count number of selectable entries 
	 * 
	 */
	private static int countSelectable() {
		int count = 0;
		for (int i = 0; i < items.size(); i++) {
			if (((MenuItem) items.elementAt(i)).selectable) ++count;
		}
		return count;
	}

	/**
	 * 
	 * handleKey: Handles the pressed keys
	 * 
	 * @param key The key to be handled. 
	 * @param handledTo The Canvas in which te event was handled
	 * 
	 */
	public final void handleKey(int key, Canvas handledTo) {
		// Keys other than UP and DOWN all count as fire and are passed on, so menuAction can read
		// LEFT to step a setting backwards.
		if (key == Canvas.UP) { // up
			--selectedIndex;
			// Wraps from the first selectable entry to the last.
			if (selectedIndex < 0) selectedIndex = countSelectable() - 1;
		} else if (key == Canvas.DOWN) { // down
			++selectedIndex;
			if (selectedIndex == countSelectable()) selectedIndex = 0;
		} else { // fire
			try {
				int sel = 0;
				int n = items.size();
				for (int i = 0; i < n; i++) {
					if (((MenuItem) items.elementAt(i)).selectable) {
						if (sel == selectedIndex) {
							// Returns right after the action, so nothing is repainted here; the
							// action repaints what it changes.
							RalreTec_2.menuAction(((MenuItem) items.elementAt(i)).action, key);
							return;
						}
						++sel;
					}
				}
				// Reached when selectedIndex matches no selectable entry; the key is then dropped
				// without a repaint.
				throw new IllegalStateException("selected does not match any entry.");
			} catch (IllegalStateException e) {
				return;
			}
		} 
		handledTo.repaint();
	}

	/**
	 * 
	 *  handlePointer: Handles the pointer events on the canvas.
	 *  
	 * @param x Horizontal position of the event.
	 * @param y Vertical Position of the event.
	 * @param handledTo The Canvas in which te event was handled
	 * 
	 */
	public static void handlePointer(int x, int y, Canvas handledTo) {
		Font f = Font.getDefaultFont();
		int sel = 0;
		for (int i = 0; i < items.size(); i++) {
			MenuItem entry = (MenuItem) items.elementAt(i);
			if (entry.selectable
				&& x >= entry.x
				&& y >= 50 + i * itemHeight 
				&& x <= entry.x + f.stringWidth(entry.text) 
				&& y <= 50 + i * itemHeight + f.getHeight()) {
				selectedIndex = sel;
				handledTo.repaint();
				RalreTec_2.menuAction(entry.action, Canvas.FIRE);
				break;
			}
			if (entry.selectable) ++sel;
		}
	}

	/**
	 * 
	 * updateLabel: Updates the label of the given item
	 * 
	 * @param action Action of the item for which the label is to be updated.
	 * @param text Text to be set as Label
	 * @param handledTo Canvas to be repainted
	 * 
	 */
	public static void updateLabel(int action, String text, Canvas handledTo) {
		for (int i = 0; i < items.size(); i++) {
			// Only the first entry with this action is relabelled; if none matches, nothing is
			// repainted.
			if (((MenuItem) items.elementAt(i)).action == action) {
				((MenuItem) items.elementAt(i)).text = text;
				handledTo.repaint();
				break;
			}
		}
	}
}
