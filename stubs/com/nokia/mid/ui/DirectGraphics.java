// Stand-in for the Nokia UI API's DirectGraphics, which no registry serves: fills a triangle in an ARGB colour
// through the MIDP Graphics it wraps, one drawRGB span a row, which MIDP blends by the colour's alpha.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;

/**
 * In the Nokia UI API, DirectGraphics is an interface obtained through DirectUtils; here it is a
 * class that wraps one Graphics.
 */
public class DirectGraphics {
    private final Graphics graphics;

    DirectGraphics(Graphics graphics) {
        this.graphics = graphics;
    }

    // Fills the pixels of the clip whose centres lie inside the triangle
    public void fillTriangle(int x1, int y1, int x2, int y2, int x3, int y3, int argb) {
        int left = Math.max(Math.min(x1, Math.min(x2, x3)), graphics.getClipX());
        int top = Math.max(Math.min(y1, Math.min(y2, y3)), graphics.getClipY());
        int right = Math.min(Math.max(x1, Math.max(x2, x3)) + 1, graphics.getClipX() + graphics.getClipWidth());
        int bottom = Math.min(Math.max(y1, Math.max(y2, y3)) + 1, graphics.getClipY() + graphics.getClipHeight());
        if (left >= right || (x2 - x1) * (y3 - y1) == (x3 - x1) * (y2 - y1)) {
            return;
        }
        int[] span = new int[right - left];
        for (int i = 0; i < span.length; i++) {
            span[i] = argb;
        }
        for (int y = top; y < bottom; y++) {
            int start = right;
            int end = left;
            for (int x = left; x < right; x++) {
                if (inside(x1, y1, x2, y2, x3, y3, 2 * x + 1, 2 * y + 1)) {
                    start = Math.min(start, x);
                    end = x + 1;
                }
            }
            if (start < end) {
                graphics.drawRGB(span, 0, span.length, start, y, end - start, 1, true);
            }
        }
    }

    // Whether the doubled point (px, py) lies inside the triangle or on its edges
    private static boolean inside(int x1, int y1, int x2, int y2, int x3, int y3, int px, int py) {
        long a = cross(x1, y1, x2, y2, px, py);
        long b = cross(x2, y2, x3, y3, px, py);
        long c = cross(x3, y3, x1, y1, px, py);
        return (a >= 0 && b >= 0 && c >= 0) || (a <= 0 && b <= 0 && c <= 0);
    }

    private static long cross(int ax, int ay, int bx, int by, int px, int py) {
        return (long) (bx - ax) * (py - 2 * ay) - (long) (by - ay) * (px - 2 * ax);
    }
}
