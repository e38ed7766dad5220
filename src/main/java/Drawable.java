import javax.microedition.lcdui.Graphics;

public abstract class Drawable
{
    public abstract void paintAt(Graphics g, int x, int y, int quality);

    public abstract int getX(int quality);

    public abstract int getY(int quality);

    public abstract int getWidth(int quality);

    public abstract int getHeight(int quality);
}
