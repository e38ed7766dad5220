/*
 * Draws onto a Graphics from three coordinate pairs and an alpha value.
 */
import javax.microedition.lcdui.Graphics;

public interface FrameRenderer {

	public void render(Graphics g, int x1, int y1, int x2, int y2, int x3, int y3, int alpha);
}
