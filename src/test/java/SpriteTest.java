/*
 * The constructor loads one pack and takes the model from it, with the frames as its parts: an
 * image with red and blue halves, two frames and a model. The tests paint, measure and collect
 * areas on the model, play its sequences on Animators and draw a TileLayer with children. row
 * turns one pixel line into 'r', 'b' or '.', so expected output reads as a string.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

public class SpriteTest {
    private final SpriteModel model;

    public SpriteTest() throws Exception {
        Host.start();
        // sequence 0 plays twice: piece 0 at (0, 0), piece 1 at (10, 0) moving on to piece 0 at (20, 4), 100 ms each;
        // sequence 1 shows piece 1 alone;
        // piece 0 is the red then the blue frame, piece 1 the blue frame mirrored, with two areas, one round
        Packs.load(Packs.png(4, 2, 0xffff0000, 0xff0000ff), Packs.frames(0, new int[]{0, 0, 0, 0, 2, 2, 0, 0, 2, 0},
                new int[]{0, 0, 2, 0, 2, 2, 0, 0, 2, 0}), Packs.model(new int[][]{{2, 0, 0, 0, 0, 0x100, 1, 10, 0, 0, 0, 20, 4},
                {1, 0, 1, 0, 0}},
                new int[][]{{2, 1, 0, 0, 0, 0, 0, 1, 2, 0, -1, -2, 6, 3, 5}, {1, 2, 2, 1, 0, 1, 0, 0, 4, 4, 33, 1, 1, 2, 2, 2}}, 100));
        // The model is entry 2 and its frames entry 1; setParts gives it the frames it paints
        // from.
        model = Resources.loadModel(2);
        model.setParts(Resources.loadFrames(1));
    }

    private static int[] row(Image image, int y) {
        int[] pixels = new int[image.getWidth()];
        image.getRGB(pixels, 0, pixels.length, 0, y, pixels.length, 1);
        for (int i = 0; i < pixels.length; i++) {
            // Any colour other than pure red or pure blue, white background included, becomes '.'.
            pixels[i] = (pixels[i] & 0xffffff) == 0xff0000 ? 'r' : (pixels[i] & 0xffffff) == 0xff ? 'b' : '.';
        }
        return pixels;
    }

    private static String text(int[] chars) {
        // Builds the string from the code points written by row.
        return new String(chars, 0, chars.length);
    }

    @Test
    public void aModelPaintsMeasuresAndCollectsItsPieces() {
        Image image = Image.createImage(12, 4);
        Graphics g = image.getGraphics();
        model.paintFrame(g, 0, 1, 0, 0);
        model.getPart(1).paintAt(g, 8, 0, 0);
        model.paintFrame(g, 0, 12, 2, 2);
        // Piece 0 at x 1 puts red at 1-2 and blue at 3-4. Part 1 painted at 8 lands at 6-7 because
        // its left is -2. The call at (12, 2) with last argument 2 draws mirrored, blue then red
        // ending at 12 on row 3.
        assertEquals(".rrbb.bb....", text(row(image, 1)));
        assertEquals("........bbrr", text(row(image, 3)));

        int[] bounds = new int[4];
        model.measurePieces(0, 2, bounds);
        assertArrayEquals(new int[]{-4, 0, 4, 2}, bounds);
        PartRef part = model.getPart(1);
        assertEquals(-2, part.left);
        assertEquals(1, part.top);
        assertEquals(0, part.getX(2));
        assertEquals(-3, part.getY(1));
        model.measureFrame(0, 0, bounds);
        // Bounds are x, y, width, height. Sequence 0 runs from piece 0 at x 0 to piece 0 at (20,
        // 4), 4 wide and 2 high, so 24 by 6. Mirroring moves x from 0 to -24.
        assertArrayEquals(new int[]{0, 0, 24, 6}, bounds);
        model.measureFrame(0, 2, bounds);
        assertArrayEquals(new int[]{-24, 0, 24, 6}, bounds);

        Area[] areas = {new Area(), new Area()};
        // The return value is how many areas were filled.
        assertEquals(2, model.collectPieces(1, 0, areas, -1));
        assertEquals("x,y:0,0, WxH:4,4 4 1 x,y:1,1, WxH:2,2 3 2", areas[0] + " " + areas[0].shape + " " + areas[0].extra
                + " " + areas[1] + " " + areas[1].shape + " " + areas[1].extra);
        // Mirrored, the second area's x of 1 with width 2 becomes -(1 + 2) = -3, and only that one
        // area is written.
        assertEquals(1, model.collectPieces(1, 2, areas, 2));
        assertEquals("x,y:-3,1, WxH:2,2", areas[0].toString());
        assertEquals(1, model.collectPieces(0, 5, areas, -1));
        assertEquals("x,y:-1,-1, WxH:3,6", areas[0].toString());
    }

    @Test
    public void anAnimatorPlaysASequenceWithLoopsInterpolationAndFlags() {
        Animator animator = new Animator();
        animator.setData(model);
        animator.setSequence(0);
        // The width matches measureFrame's 24 for sequence 0.
        assertEquals(24, animator.getWidth(0));
        assertTrue(animator.advance(50));
        assertEquals(50, animator.getElapsed());
        assertTrue(animator.advance(100));
        // half way from (10, 0) to (20, 4)
        assertEquals(1, animator.getFrameIndex());
        assertEquals(150, animator.getElapsed());
        assertEquals(15, animator.posX);
        assertEquals(2, animator.getDeltaY());
        // At 250 ms the second step has reached its end point (20, 4).
        assertTrue(animator.advance(100));
        assertEquals(20, animator.posX);
        assertEquals(4, animator.posY);
        // the second play goes on from where the first ended, then it stops on its last frame
        assertTrue(animator.advance(100));
        assertEquals(0, animator.getFrameIndex());
        // Once the sequence has ended, advance returns false. The second play added (20, 4) again,
        // giving (40, 8).
        assertFalse(animator.advance(300));
        assertEquals(2, animator.getFrameIndex());
        assertEquals(40, animator.posX);
        assertEquals(8, animator.posY);
        assertFalse(animator.advance(100));
        assertEquals(0, animator.getDeltaX());
        Image image = Image.createImage(50, 10);
        // Painting at -30 with posX 40 puts the piece at x 10. Row 9 is its second line, since
        // posY is 8, so red lands at 10-11 and blue at 12-13.
        animator.paintAt(image.getGraphics(), -30, 0, 0);
        assertEquals("..........rrbb....................................", text(row(image, 9)));

        Animator mirrored = new Animator();
        mirrored.setData(model);
        mirrored.setSequence(0);
        mirrored.setFlags(2);
        mirrored.advance(100);
        // Mirroring flips the motion as well: the first step's x of 10 becomes -10.
        assertEquals(-10, mirrored.posX);
        assertEquals(1, mirrored.getFrame());
        // the bounds follow a new sequence
        animator.setSequence(1);
        // Sequence 1 shows only the blue piece, 2 wide.
        assertEquals(2, animator.getWidth(0));
    }

    @Test
    public void aTileLayerDrawsTheTilesAndChildrenInView() {
        Image sheet = Image.createImage(32, 16);
        Graphics sheetGraphics = sheet.getGraphics();
        sheetGraphics.setColor(0xff0000);
        sheetGraphics.fillRect(0, 0, 16, 16);
        sheetGraphics.setColor(0x0000ff);
        sheetGraphics.fillRect(16, 0, 16, 16);
        TileLayer layer = TileLayer.create(30, 16);
        // Four 16 by 16 cells in one row from the sheet; value 1 draws the red half and 2 the blue
        // half, as the pixel checks show.
        layer.initTileMap(4, 1, sheet, 16, 16);
        layer.setTile(0, 0, 1);
        layer.setTile(1, 0, 2);
        layer.setTile(3, 0, 1);
        assertEquals(2, layer.getTile(1, 0));
        layer.beginChildren(4, false);
        layer.addChild(square(0x00ff00, 2), 20, 2, 0);
        layer.addChild(square(0xffff00, 4), 19, 1, 0);
        layer.addChild(square(0x000000, 4), 40, 1, 0);
        // With offset 8, cell 0 shows at -8 to 7, cell 1 at 8 to 23 and the empty cell 2 from 24.
        // Cell 3 at 40 lies past the layer's width of 30.
        layer.setOffset(8, 0);
        Image image = Image.createImage(40, 16);
        layer.draw(image.getGraphics());
        int[] pixels = new int[40];
        image.getRGB(pixels, 0, 40, 0, 2, 40, 1);
        // red up to 8, blue to 24 with the children over it, the later one on top, nothing past 24 nor past 30
        assertEquals(0xffff0000, pixels[7]);
        assertEquals(0xff0000ff, pixels[8]);
        // Children shift by the offset too: the yellow one at 19 covers 11 to 14 and hides the
        // green one at 12 to 13. The black one at 40 falls at 32, beyond 30, so column 33 stays
        // white.
        assertEquals(0xffffff00, pixels[12]);
        assertEquals(0xff0000ff, pixels[15]);
        assertEquals(0xffffffff, pixels[24]);
        assertEquals(0xffffffff, pixels[33]);
        // a child added after a draw is drawn too
        layer.addChild(square(0x00ffff, 2), 10, 8, 0);
        layer.draw(image.getGraphics());
        image.getRGB(pixels, 0, 40, 0, 8, 40, 1);
        // The child at (10, 8) is drawn at x 2 after the offset.
        assertEquals(0xff00ffff, pixels[2]);
    }

    /**
     * A filled, coloured Area of the given size at (0, 0).
     */
    private static Area square(int color, int size) {
        Area area = new Area();
        area.width = area.height = size;
        area.filled = area.hasColor = true;
        area.color = color;
        return area;
    }
}
