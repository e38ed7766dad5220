/*
 * Wraps one indexed frame of a SpriteModel as a Drawable with a fixed box, read from bounds as
 * left, top, width, height and narrowed to short; offsets mirror with the flags and painting goes
 * to the model.
 */
import javax.microedition.lcdui.Graphics;

public class PartRef extends Drawable {
    private final SpriteModel model;
    private final short index;
    public final short left;
    public final short top;
    public final short width;
    public final short height;

    public PartRef(SpriteModel model, int index, int[] bounds) {
        this.model = model;
        this.index = (short) index;
        this.left = (short) bounds[0];
        this.top = (short) bounds[1];
        this.width = (short) bounds[2];
        this.height = (short) bounds[3];
    }

    public int getX(int flags) {
        // Flag bit 2 mirrors horizontally: left 3, width 10 gives x offset -13.
        return (flags & 2) == 0 ? left : -(left + width);
    }

    public int getY(int flags) {
        // Flag bit 1 mirrors vertically the same way.
        return (flags & 1) == 0 ? top : -(top + height);
    }

    public int getWidth(int flags) {
        return width;
    }

    public int getHeight(int flags) {
        return height;
    }

    public void paintAt(Graphics g, int x, int y, int flags) {
        model.paintFrame(g, index, x, y, flags);
    }
}
