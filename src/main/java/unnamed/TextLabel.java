package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TextLabel {

    private Object content;
    private int posX, posY, anchor = 20;
    public boolean visible = true;
    private static final Font boldSmallFont = Font.getFont(0, 1, 0);
    private boolean dirty;
    private static final Font defaultFont = Font.getDefaultFont();
    private Font customFont;

    public TextLabel(Object content, int index, int layer, boolean damping) {
        this.content = content;
        posX = index;
        posY = layer;
        visible = damping;
    }


    public TextLabel(Object content, int anchorPoint, int index, int damping) {
        this.content = content;
        posX = 0;
        posY = index;
        anchor = Graphics.BOTTOM | Graphics.LEFT;
    }


    public TextLabel(String initialText, int damping, int x, Font custom) {
        this(initialText, 30, 5, true);
        customFont = custom;
    }


    protected final void drawLabel(Graphics g, boolean layer) {
        if (visible && layer) {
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


    public final void setContent(Object contentObject) {
        content = contentObject;
    }
}
