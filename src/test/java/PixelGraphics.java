/*
 * Holds ARGB pixels row-major, with width as the stride, for tests to read back through at.
 * drawRGB is the one drawing call it overrides. The clip it reports is always the whole array, so
 * callers such as a triangle filler clip against the full surface.
 */
import javax.microedition.lcdui.Graphics;

// A MIDP Graphics over pixels of its own that blends drawRGB's pixels by their alpha, as MIDP describes it
// (the host writes them unblended)
public class PixelGraphics extends Graphics {
    public final int width;
    public final int[] pixels;
    private int color;

    public PixelGraphics(int width, int height, int background) {
        this.width = width;
        // Height is not stored; getClipHeight derives it as pixels.length / width.
        this.pixels = new int[width * height];
        java.util.Arrays.fill(pixels, background);
    }

    public int at(int x, int y) {
        return pixels[y * width + x];
    }

    public void drawRGB(int[] rgb, int offset, int scanlength, int x, int y, int w, int h, boolean processAlpha) {
        for (int row = 0; row < h; row++) {
            for (int col = 0; col < w; col++) {
                int source = rgb[offset + row * scanlength + col];
                // With processAlpha false the source counts as opaque and simply replaces the
                // pixel.
                int alpha = processAlpha ? source >>> 24 : 255;
                int at = (y + row) * width + x + col;
                // The result is always opaque; the loop below mixes only the three colour bytes,
                // at shifts 0, 8 and 16.
                int blended = 0xff000000;
                for (int shift = 0; shift < 24; shift += 8) {
                    // Each channel is (source * alpha + old * (255 - alpha)) / 255, truncated. For
                    // example, 0x80ff0000 over white gives red (255*128 + 255*127) / 255 = 255 and
                    // green (0*128 + 255*127) / 255 = 127, so 0xffff7f7f.
                    int mixed = ((source >> shift & 255) * alpha + (pixels[at] >> shift & 255) * (255 - alpha)) / 255;
                    blended |= mixed << shift;
                }
                pixels[at] = blended;
            }
        }
    }

    public void setColor(int rgb) {
        // The alpha byte is dropped, so getColor returns only RGB.
        color = rgb & 0xffffff;
    }

    public int getColor() {
        return color;
    }

    public int getClipX() {
        return 0;
    }

    public int getClipY() {
        return 0;
    }

    public int getClipWidth() {
        return width;
    }

    public int getClipHeight() {
        return pixels.length / width;
    }
}
