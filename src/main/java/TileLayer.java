/*
 * Draws a layer of width by height pixels scrolled by an offset: a grid of tiles cut from one tile
 * sheet, then a set of Drawable children, clipped to both the layer and the Graphics clip.
 * drawClipped intersects the clip with the layer, and drawLayer sets that clip and paints
 * backdrop, tiles and children in that order, later ones on top. The caller's clip is restored
 * afterwards. Children carry a sort key on one axis, so each frame only those near the view are
 * tested. initTileMap must run before tiles are set, and beginChildren before addChild.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class TileLayer {
    /**
     * When set, draw paints nothing; create always builds uncached layers.
     */
    private final boolean cached;
    private final int width;
    private final int height;
    private final boolean backdrop;
    /**
     * When set, sheet regions are not built and drawTiles paints nothing.
     */
    private final boolean lazy;
    private int offsetX;
    private int offsetY;

    private Image cacheImage;
    private Graphics cacheGraphics;

    private int columns;
    private int rows;
    /**
     * Row-major tile ids, 1-based in the low 12 bits, with 0 meaning empty.
     */
    private short[] tiles;
    private char[] emptyChars;

    private Image tileSheet;
    private char[] regionX;
    private char[] regionY;
    private int tileWidth;
    private int tileHeight;

    private int childCount;
    private Drawable[] children;
    private short[] childLeft;
    private short[] childTop;
    private short[] childWidth;
    private short[] childHeight;
    private short[] childX;
    private short[] childY;
    private byte[] childFlip;
    private int[] sortKeys;
    /**
     * Largest child size along the sort axis, used to move the visible search start back.
     */
    private int maxExtent;
    private boolean sortDirty;
    private boolean sortVertical;
    private int[] visibleChildren;
    private boolean hidden;

    public static TileLayer create(int width, int height) {
        return new TileLayer(false, false, false, width, height);
    }

    private TileLayer(boolean cached, boolean lazy, boolean backdrop, int width, int height) {
        this.cached = cached;
        this.width = width;
        this.height = height;
        // cacheImage is always null in the constructor, so every cached layer gets an image. A
        // backdrop is honoured only for cached layers.
        if (cached && cacheImage == null) {
            cacheImage = BaseCanvas.instance.createImage(width, height, backdrop, 0);
            cacheGraphics = cacheImage.getGraphics();
        }
        this.backdrop = cached && backdrop;
        this.lazy = lazy;
    }

    public void setOffset(int offsetX, int offsetY) {
        this.offsetX = offsetX;
        this.offsetY = offsetY;
    }

    public void draw(Graphics g) {
        if (!cached) {
            drawClipped(g);
        }
    }

    /**
     * Intersects the layer rectangle at (0, 0) with the clip and moves the origin by the
     * clipped-off amount. Width 240 with clip x 10 and clip width 100 gives originX offsetX+10,
     * and drawWidth 100 once the overflow of 130 is removed.
     */
    private void drawClipped(Graphics g) {
        int originX = this.offsetX;
        int originY = this.offsetY;
        int skipX = 0;
        int skipY = 0;
        int drawWidth = this.width;
        int drawHeight = this.height;

        int clipX = g.getClipX();
        if (clipX > 0) {
            originX += clipX;
            drawWidth -= clipX;
            skipX = clipX;
        }
        int overflowX = skipX + drawWidth - (clipX + g.getClipWidth());
        if (overflowX > 0) {
            drawWidth -= overflowX;
        }

        int clipY = g.getClipY();
        if (clipY > 0) {
            originY += clipY;
            drawHeight -= clipY;
            skipY = clipY;
        }
        int overflowY = skipY + drawHeight - (clipY + g.getClipHeight());
        if (overflowY > 0) {
            drawHeight -= overflowY;
        }

        if (drawWidth > 0 && drawHeight > 0) {
            // The clip is saved because drawLayer replaces it with the visible rectangle.
            int savedClipX = g.getClipX();
            int savedClipY = g.getClipY();
            int savedClipWidth = g.getClipWidth();
            int savedClipHeight = g.getClipHeight();
            drawLayer(g, originX, originY, skipX, skipY, drawWidth, drawHeight);
            g.setClip(savedClipX, savedClipY, savedClipWidth, savedClipHeight);
        }
    }

    private void drawLayer(Graphics g, int offsetX, int offsetY, int skipX, int skipY, int drawWidth, int drawHeight) {
        g.setClip(skipX, skipY, drawWidth, drawHeight);
        if (!hidden) {
            if (backdrop) {
                drawBackdrop(g, skipX, skipY, drawWidth, drawHeight);
            }
            if (tiles != null) {
                drawTiles(g, offsetX, offsetY, skipX, skipY, drawWidth, drawHeight);
            }
            if (childCount > 0) {
                drawChildren(offsetX, offsetY, skipX, skipY, drawWidth, drawHeight, g);
            }
        }
    }

    private void drawBackdrop(Graphics g, int x, int y, int w, int h) {}

    /**
     * Walks the visible tiles from the bottom-right cell back to the top-left and trims the first
     * and last column and row to the view. tileWidth 16, offsetX 20 and drawWidth 40 give columns
     * 1 to 3, with 4 pixels cut from each side.
     */
    private void drawTiles(Graphics g, int offsetX, int offsetY, int skipX, int skipY, int drawWidth, int drawHeight) {
        int lastCol = (offsetX + drawWidth - 1) / tileWidth;
        int colSpan = lastCol - offsetX / tileWidth;
        int lastRow = (offsetY + drawHeight - 1) / tileHeight;
        int index = lastCol + lastRow * columns;
        int rowSpan = lastRow - offsetY / tileHeight;
        int phaseX = offsetX % tileWidth;
        int phaseY = offsetY % tileHeight;
        int firstOffsetX = phaseX;
        int firstOffsetY = phaseY;
        // Pixels of the last tile that lie past the view's edge; the % result is negative or 0, so
        // tileWidth is added back when it is negative.
        int endOffsetX = -(phaseX + drawWidth) % tileWidth;
        if (endOffsetX < 0) {
            endOffsetX += tileWidth;
        }
        int endOffsetY = -(phaseY + drawHeight) % tileHeight;
        if (endOffsetY < 0) {
            endOffsetY += tileHeight;
        }
        // Screen x of the rightmost visible tile; it steps left by tileWidth per column.
        int destX = skipX - phaseX + tileWidth * colSpan;
        int destY = skipY - phaseY + tileHeight * rowSpan;

        for (int row = rowSpan; row >= 0; row--) {
            for (int col = colSpan; col >= 0; col--) {
                // Stored ids are 1-based in the low 12 bits, so 0 skips the cell and the rest
                // index regions after the decrement.
                int tile = tiles[index--] & 4095;
                if (tile > 0) {
                    tile--;
                    int cutX = 0;
                    int cutY = 0;
                    int trimRight = 0;
                    int trimBottom = 0;
                    if (col == 0) {
                        cutX = firstOffsetX;
                    }
                    if (col == colSpan) {
                        trimRight = endOffsetX;
                    }
                    if (row == 0) {
                        cutY = firstOffsetY;
                    }
                    if (row == rowSpan) {
                        trimBottom = endOffsetY;
                    }

                    if (!lazy) {
                        g.drawRegion(tileSheet,
                                regionX[tile] + cutX,
                                regionY[tile] + cutY,
                                tileWidth - cutX - trimRight,
                                tileHeight - cutY - trimBottom,
                                Sprite.TRANS_NONE,
                                destX + cutX,
                                destY + cutY,
                                Graphics.TOP | Graphics.LEFT);
                    }
                }
                destX -= tileWidth;
            }
            // The inner loop moved index back colSpan+1 cells; this moves it to the last visible
            // column of the row above.
            index += 1 + colSpan - columns;
            destX += tileWidth * (colSpan + 1);
            destY -= tileHeight;
        }
    }

    /**
     * Replaces the grid with an empty columns by rows map and numbers the sheet's tiles row by
     * row. A 64 by 32 sheet of 16 by 16 tiles gives 8 regions, with region 5 at (16, 16).
     */
    public void initTileMap(int columns, int rows, Image tileSheet, int tileWidth, int tileHeight) {
        int baseX = 0;
        int baseY = 0;
        int imageWidth = tileSheet.getWidth();
        int imageHeight = tileSheet.getHeight();
        clearTiles();
        this.columns = columns;
        this.rows = rows;
        tiles = new short[columns * rows];
        emptyChars = new char[0];
        this.tileWidth = tileWidth;
        this.tileHeight = tileHeight;
        int tileCount = imageWidth / this.tileWidth * (imageHeight / this.tileHeight);
        int maxX = imageWidth - this.tileWidth;
        int maxY = imageHeight - this.tileHeight;
        if (!lazy) {
            this.tileSheet = tileSheet;
            regionX = new char[tileCount];
            regionY = new char[tileCount];
            int index = 0;
            for (int y = 0; y <= maxY; y += this.tileHeight) {
                for (int x = 0; x <= maxX; x += this.tileWidth) {
                    regionX[index] = (char) (baseX + x);
                    regionY[index] = (char) (baseY + y);
                    index++;
                }
            }
        }
    }

    public void clearTiles() {
        tiles = null;
        if (!lazy) {
            tileSheet = null;
            regionX = null;
            regionY = null;
        }
    }

    /**
     * The value is stored as a short, and drawing reads only its low 12 bits.
     */
    public void setTile(int x, int y, int tile) {
        tiles[y * columns + x] = (short) tile;
    }

    public int getTile(int x, int y) {
        return tiles[y * columns + x];
    }

    /**
     * Drops all children and allocates room for count of them; addChild may then be called at most
     * count times.
     */
    public void beginChildren(int count, boolean vertical) {
        childCount = 0;
        children = null;
        childLeft = null;
        childTop = null;
        childWidth = null;
        childHeight = null;
        childX = null;
        childY = null;
        childFlip = null;
        sortKeys = null;
        maxExtent = 0;
        sortDirty = true;
        visibleChildren = null;
        if (count > 0) {
            this.sortVertical = vertical;
            children = new Drawable[count];
            childLeft = new short[count];
            childTop = new short[count];
            childWidth = new short[count];
            childHeight = new short[count];
            childX = new short[count];
            childY = new short[count];
            childFlip = new byte[count];
            sortKeys = new int[count];
            visibleChildren = new int[count];
        }
    }

    /**
     * Stores the child's box as reported by its own getX/getY/getWidth/getHeight for these flags,
     * shifted to (x, y). Only the low two flip bits are kept.
     */
    public void addChild(Drawable child, int x, int y, int flags) {
        int localX = child.getX(flags);
        int localY = child.getY(flags);
        int w = child.getWidth(flags);
        int h = child.getHeight(flags);
        int absX = x + localX;
        int absY = y + localY;
        children[childCount] = child;
        childLeft[childCount] = (short) localX;
        childTop[childCount] = (short) localY;
        childWidth[childCount] = (short) w;
        childHeight[childCount] = (short) h;
        childX[childCount] = (short) absX;
        childY[childCount] = (short) absY;
        childFlip[childCount] = (byte) (flags & 3);
        // Position goes in the high 16 bits and child index in the low 16, so sorting orders by
        // position and then by insertion. Indices stay distinct only up to 65536 children.
        sortKeys[childCount] = (sortVertical ? absY : absX) << 16 | childCount;
        maxExtent = Math.max(maxExtent, sortVertical ? h : w);
        childCount++;
        sortDirty = true;
    }

    /**
     * Sorts the keys only after additions, then scans from the first key that could still reach
     * the view and stops at the first key past its far edge.
     */
    private void drawChildren(int offsetX, int offsetY, int skipX, int skipY, int drawWidth, int drawHeight, Graphics g) {
        if (sortDirty) {
            BaseCanvas.combSort(sortKeys, childCount);
            sortDirty = false;
        }
        int limit;
        int start;
        int right = drawWidth + offsetX;
        int bottom = drawHeight + offsetY;
        if (sortVertical) {
            limit = bottom;
        } else {
            limit = right;
        }
        int count = 0;
        if (sortVertical) {
            start = offsetY;
        } else {
            start = offsetX;
        }
        // A child that starts up to maxExtent before the view's edge can still overlap it, so the
        // search begins there: start 100 with maxExtent 30 looks from position 70.
        int startKey = (start - maxExtent) << 16;
        int pos = BaseCanvas.findIndex(sortKeys, childCount - 1, startKey);
        while (pos < childCount) {
            int entry = sortKeys[pos];
            if (entry >> 16 >= limit) {
                break;
            }
            int child = entry & 65535;
            int sx = childX[child];
            int sy = childY[child];
            // The key bounds only one axis; this full rectangle test keeps only children that
            // actually overlap the view.
            if (sx < right && sy < bottom && offsetX < sx + childWidth[child] && offsetY < sy + childHeight[child]) {
                visibleChildren[count++] = child;
            }
            pos++;
        }
        // The collected indices are sorted, so children paint in the order they were added, with
        // later ones on top.
        BaseCanvas.combSort(visibleChildren, count);
        // Converts layer coordinates to the clipped screen: offsetX 100 with skipX 10 moves a
        // child at layer x 150 to screen x 60.
        int shiftX = offsetX - skipX;
        int shiftY = offsetY - skipY;
        for (int i = 0; i < count; i++) {
            int idx = visibleChildren[i];
            // childX minus childLeft recovers the x that was passed to addChild.
            children[idx].paintAt(g, childX[idx] - childLeft[idx] - shiftX, childY[idx] - childTop[idx] - shiftY, childFlip[idx]);
        }
    }
}
