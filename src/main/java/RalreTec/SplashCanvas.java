/*
 * Canvas that draws the splash image resource at the top-left corner; if the image fails to load,
 * it stays unpainted.
 */
package RalreTec;

import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class SplashCanvas extends Canvas {
	SplashCanvas(RalreTec_2 ralreTec) {
	}

	protected final void paint(Graphics g) {
		try {
			g.drawImage(Image.createImage("/media/splash.jpg"), 0, 0, 0);
		} catch (IOException e) {
		}
	}
}
