import javax.microedition.lcdui.Graphics;

public interface FrameRenderer {

	public void render(Graphics g, int index, int x, int y, int width, int height, int transform, int anchor);
}
