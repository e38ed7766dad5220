/*
 * Keeps an axis-aligned box that can act as a rectangle or as a circle in hit tests, and can be
 * drawn as a rectangle or an ellipse. overlaps runs a rectangle test when both shapes are 3 and
 * the circle-rectangle helper when exactly one of them is. Otherwise it runs a circle-circle test,
 * so any shape other than 3 counts as a circle whose diameter is width. paint draws an ellipse
 * only for shape 4 and a rectangle for every other shape. It can switch the Graphics color and
 * restores it afterwards.
 */
import javax.microedition.lcdui.Graphics;

public class Area extends Drawable {
    public int x;
    public int y;
    public int width;
    public int height;
    public int shape = 3;
    public int extra;
    public boolean filled;
    public boolean hasColor;
    public int color;
    /**
     * One shared instance; every field is public and mutable, so whatever one caller leaves in it
     * is seen by the next.
     */
    public static final Area SHARED = new Area();

    public boolean overlaps(Area other) {
        if (shape == 3) {
            if (other.shape == 3) {
                // Edges that only touch do not count: with x=0, width=10 and other.x=10, x + width
                // <= other.x holds and the result is false. A box with zero or negative width or
                // height never overlaps.
                if (other.width + other.x <= x
                        || other.height + other.y <= y
                        || x + width <= other.x
                        || y + height <= other.y
                        || other.width <= 0
                        || other.height <= 0
                        || width <= 0
                        || height <= 0) {
                    return false;
                }
                return true;
            }
            // The other area is read as a circle centered at its top-left corner plus half its
            // width; its height is ignored.
            int otherRadius = other.width >> 1;
            return circleOverlapsRect(other.x + otherRadius, other.y + otherRadius, otherRadius, this);
        }
        if (other.shape == 3) {
            int radius = width >> 1;
            return circleOverlapsRect(x + radius, y + radius, radius, other);
        }
        int radius = width >> 1;
        int centerX = x + radius;
        int centerY = y + radius;
        int otherRadius = other.width >> 1;
        int otherCenterX = other.x + otherRadius;
        int otherCenterY = other.y + otherRadius;
        return circlesOverlap(centerX, centerY, radius, otherCenterX, otherCenterY, otherRadius);
    }

    public String toString() {
        return (new StringBuffer("x,y:")).append(x).append(",").append(y).append(", WxH:").append(width).append(",").append(height)
                .toString();
    }

    /**
     * Shifts the position by (dx,dy) only for this paint and then restores it, so the stored
     * coordinates end unchanged; param is not used.
     */
    public void paintAt(Graphics g, int dx, int dy, int param) {
        x += dx;
        y += dy;
        paint(g);
        x -= dx;
        y -= dy;
    }

    public void paint(Graphics g) {
        if (width <= 0 || height <= 0) {
            return;
        }
        int previousColor = 0;
        if (hasColor) {
            previousColor = g.getColor();
            g.setColor(color);
        }
        if (shape == 4) {
            if (filled) {
                g.fillArc(x, y, width - 1, height - 1, 0, 360);
            } else {
                g.drawArc(x, y, width - 1, height - 1, 0,
                        360);
            }
        } else if (filled) {
            g.fillRect(x, y, width, height);
        } else {
            // MIDP drawRect outlines width+1 by height+1 pixels, hence the minus one so the
            // outline covers the same pixels as the fill.
            g.drawRect(x, y, width - 1, height - 1);
        }
        if (hasColor) {
            g.setColor(previousColor);
        }
    }

    /**
     * All four accessors ignore the transform and return the stored box.
     */
    public int getX(int transform) {
        return this.x;
    }

    public int getY(int transform) {
        return this.y;
    }

    public int getWidth(int transform) {
        return this.width;
    }

    public int getHeight(int transform) {
        return this.height;
    }

    public static boolean circlesOverlap(int c1x, int c1y, int r1, int c2x, int c2y,
                                         int r2) {
        int dx = c1x - c2x;
        int dy = c1y - c2y;
        // Compares squared values to avoid a square root; touching circles count as overlapping,
        // e.g. centers (0,0) and (6,8) with radii 5 and 5 give 100 <= 100.
        int distance = (dx * dx) + (dy * dy);
        int rdist = r1 + r2;

        return (distance <= (rdist * rdist));
    }

    public static boolean circleOverlapsRect(int circleX, int circleY, int radius, Area area) {
        // Half extents come from a shift, so odd sizes round down: width 7 gives a half extent of
        // 3, and the center sits at x+3.
        int xRadius = area.width >> 1;
        int yRadius = area.height >> 1;
        int xDist = circleX;
        int yDist = circleY;
        xDist -= area.x + xRadius;
        yDist -= area.y + yRadius;
        xDist = Math.abs(xDist);
        yDist = Math.abs(yDist);
        if (xDist > (xRadius + radius)) {
            return false;
        }
        if (yDist > (yRadius + radius)) {
            return false;
        }
        // Both axis rejections have passed, so a center inside the box's span on either axis must
        // overlap.
        if (xDist <= xRadius || yDist <= yRadius) {
            return true;
        }
        // Otherwise only the nearest corner can touch: half extents 5, radius 5 and center offsets
        // 8,9 leave 3 and 4, and 9+16 <= 25 is true.
        xDist -= xRadius;
        yDist -= yRadius;

        return ((xDist * xDist) + (yDist * yDist)) <= radius * radius;
    }
}
