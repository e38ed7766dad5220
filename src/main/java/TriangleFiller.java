/*
 * Fills a triangle with the current Graphics colour at a given transparency, using the Nokia
 * DirectGraphics extension that accepts ARGB colours.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Graphics;

public class TriangleFiller implements FrameRenderer {
    public void render(Graphics graphics, int x1, int y1, int x2, int y2, int x3, int y3, int alpha) {
        DirectGraphics g = DirectUtils.getDirectGraphics(graphics);
        // The alpha goes into the top byte and the current colour supplies RGB, e.g. alpha 128
        // with 0xFF0000 gives 0x80FF0000.
        g.fillTriangle(x1, y1, x2, y2, x3, y3, (alpha << 24) | (graphics.getColor() & 0xFFFFFF));
    }
}
