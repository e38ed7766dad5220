/*
 * Abstract base for anything that paints itself at an offset with a transform argument and reports
 * its bounds for a given transform.
 */
import javax.microedition.lcdui.Graphics;

public abstract class Drawable
{
    public abstract void paintAt(Graphics g, int x, int y, int transform);

    public abstract int getX(int transform);

    public abstract int getY(int transform);

    public abstract int getWidth(int transform);

    public abstract int getHeight(int transform);
}
