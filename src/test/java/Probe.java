/*
 * Starts the game through Host, makes itself the current displayable and blocks until update has
 * run at least twice. Tests therefore get it with frames already going. Each map callback appends
 * its name and arguments to calls, space-separated and ended by ';', so a test can compare the
 * whole sequence as one string. onDownloadComplete records the result and whether it ran on
 * BaseCanvas.loopThread.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

// A canvas of the tests' own, shown in the game's place, that writes down what BaseCanvas reports to a subclass
public class Probe extends BaseCanvas {
    public final StringBuffer calls = new StringBuffer();
    /**
     * Volatile because update bumps it on whichever thread drives the canvas while the constructor
     * polls it from the test thread.
     */
    public volatile int frames;
    public volatile String download;
    /**
     * The download fields are volatile for the same reason: the callback may run on another thread
     * than the test reading them.
     */
    public volatile boolean downloadOnLoop;

    public Probe() {
        super(Host.start().getMIDlet());
        Display.getDisplay(getMIDlet()).setCurrent(this);
        Host.waitFor(() -> frames > 1);
    }

    public void update() {
        ++frames;
    }

    public void render(Graphics g) {
    }

    public void onMapHeader(int flags) {
        calls.append("header ").append(flags).append(';');
    }

    public void onLayerInit(int tileWidth, int tileHeight, int palette, int offset, int stride, int baseZ, int count) {
        calls.append("layer ").append(tileWidth).append(' ').append(tileHeight).append(' ').append(palette).append(' ')
                .append(offset).append(' ').append(stride).append(' ').append(baseZ).append(' ').append(count).append(';');
    }

    public void onCellTile(int type, int frame) {
        calls.append("tile ").append(type).append(' ').append(frame).append(';');
    }

    public void onMapSize(int width, int height) {
        calls.append("size ").append(width).append(' ').append(height).append(';');
    }

    public void onCellSet(int x, int y, int value) {
        calls.append("cell ").append(x).append(' ').append(y).append(' ').append(value).append(';');
    }

    public void onSpriteTile(int tint, int count) {
        calls.append("sprites ").append(tint).append(' ').append(count).append(';');
    }

    public void onCellDraw(int frame, int x, int y) {
        calls.append("draw ").append(frame).append(' ').append(x).append(' ').append(y).append(';');
    }

    public void onDownloadComplete(int result, byte[] data) {
        downloadOnLoop = Thread.currentThread() == BaseCanvas.loopThread;
        // A null data array gives the text "result null"; otherwise the bytes are decoded with the
        // platform default charset.
        download = result + " " + (data == null ? null : new String(data));
    }
}
