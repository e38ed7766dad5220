// Stand-in for the Nokia UI API's DirectGraphics, which no registry serves: fills a triangle in an ARGB colour
// through the MIDP Graphics it wraps.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;

public class DirectGraphics {
    private final Graphics graphics;

    DirectGraphics(Graphics graphics) {
        this.graphics = graphics;
    }

    // Sets each pixel whose centre lies inside the triangle, blending the colour's alpha over what is there
    public void fillTriangle(int x1, int y1, int x2, int y2, int x3, int y3, int argb) {
        int left = Math.min(x1, Math.min(x2, x3));
        int top = Math.min(y1, Math.min(y2, y3));
        int width = Math.max(x1, Math.max(x2, x3)) - left + 1;
        int height = Math.max(y1, Math.max(y2, y3)) - top + 1;
        int area = (x2 - x1) * (y3 - y1) - (x3 - x1) * (y2 - y1);
        if (area == 0) {
            return;
        }
        int[] pixels = new int[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int px = 2 * (left + x) + 1;
                int py = 2 * (top + y) + 1;
                if (side(x1, y1, x2, y2, px, py, area) && side(x2, y2, x3, y3, px, py, area)
                        && side(x3, y3, x1, y1, px, py, area)) {
                    pixels[y * width + x] = argb;
                }
            }
        }
        graphics.drawRGB(pixels, 0, width, left, top, width, height, true);
    }

    // Whether the doubled point (px, py) lies on the inner side of the edge a-b
    private static boolean side(int ax, int ay, int bx, int by, int px, int py, int area) {
        long cross = (long) (2 * bx - 2 * ax) * (py - 2 * ay) - (long) (2 * by - 2 * ay) * (px - 2 * ax);
        return area > 0 ? cross >= 0 : cross <= 0;
    }
}
