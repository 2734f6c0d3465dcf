/*
 * Draws a label holding a String, in black with an optional font, or an Image, at a stored
 * position and anchor; drawLabel draws only when visible and its flag are both true.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TextLabel {

    private Object content;
    private int posX, posY, anchor = Graphics.TOP | Graphics.LEFT;
    public boolean visible = true;
    private static final Font boldSmallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
    /**
     * Cleared by every drawLabel call, whether or not anything was drawn.
     */
    private boolean dirty;
    private static final Font defaultFont = Font.getDefaultFont();
    private Font customFont;

    public TextLabel(Object content, int x, int y, boolean visible) {
        this.content = content;
        posX = x;
        posY = y;
        this.visible = visible;
    }


    /**
     * Keeps visible true; the other constructors keep the TOP | LEFT anchor.
     */
    public TextLabel(Object content, int x, int y, int anchor) {
        this.content = content;
        posX = x;
        posY = y;
        this.anchor = anchor;
    }


    /**
     * Delegates with visible true, then sets the font that drawLabel applies over the default.
     */
    public TextLabel(String text, int x, int y, Font font) {
        this(text, x, y, true);
        customFont = font;
    }


    protected final void drawLabel(Graphics g, boolean fullWidth) {
        if (visible && fullWidth) {
            if (content instanceof String) {
                g.setFont(defaultFont);
                if (customFont != null) g.setFont(customFont);
                g.setColor(0);
                g.drawString((String) content, posX, posY, anchor);
            } else if (content instanceof Image)
                g.drawImage((Image) content, posX, posY, anchor);
        }

        dirty = false;
    }


    /**
     * Accepts any object, but drawLabel draws only String and Image content.
     */
    public final void setContent(Object contentObject) {
        content = contentObject;
    }
}
