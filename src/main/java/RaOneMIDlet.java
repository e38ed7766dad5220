/*
 * On first start builds a GameScreen for this MIDlet and makes it current; later starts call
 * showNotify on it, pause calls hideNotify, and destroy passes 3 to onVisibilityChange.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class RaOneMIDlet extends MIDlet {
    private BaseCanvas canvas;

    public void startApp() {
        if (canvas == null) {
            canvas = new GameScreen(this);
            Display.getDisplay(this).setCurrent(canvas);
        } else {
            canvas.showNotify();
        }
    }

    public void destroyApp(boolean unconditional) {
        if (canvas != null) {
            canvas.onVisibilityChange(3);
        }
    }

    public void pauseApp() {
        canvas.hideNotify();
    }
}
