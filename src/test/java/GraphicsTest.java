/*
 * Draws text, glyphs, alpha sprites, areas and triangles on off-screen images, and checks the
 * results through ink's bounds and darkest colour or through single pixels.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

public class GraphicsTest {
    private final GameScreen game = Host.start();

    // The left, right, top and bottom edges of what the drawing put on a white image, and its deepest colour
    private interface Drawing {
        void draw(Graphics g);
    }

    /**
     * Scans a 60 by 40 mutable image, which starts white, and masks off alpha so that only the
     * colour decides what counts as ink.
     */
    private static int[] ink(Drawing drawing) {
        Image image = Image.createImage(60, 40);
        drawing.draw(image.getGraphics());
        int[] pixels = new int[60 * 40];
        image.getRGB(pixels, 0, 60, 0, 0, 60, 40);
        // The starting values lie outside the image, so a drawing that leaves no ink returns {60,
        // -1, 40, -1, 0xffffff}.
        int[] bounds = {60, -1, 40, -1, 0xffffff};
        for (int i = 0; i < pixels.length; i++) {
            if ((pixels[i] & 0xffffff) != 0xffffff) {
                bounds[0] = Math.min(bounds[0], i % 60);
                bounds[1] = Math.max(bounds[1], i % 60);
                bounds[2] = Math.min(bounds[2], i / 60);
                bounds[3] = Math.max(bounds[3], i / 60);
                if (brightness(pixels[i]) < brightness(bounds[4])) {
                    bounds[4] = pixels[i] & 0xffffff;
                }
            }
        }
        return bounds;
    }

    private static int brightness(int rgb) {
        return (rgb >> 16 & 255) + (rgb >> 8 & 255) + (rgb & 255);
    }

    @Test
    public void theSystemFontMeasuresAndAnchorsText() {
        TextRenderer text = TextRenderer.create(4, 0x0000ff);
        Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
        assertEquals(font.charWidth('W'), text.charWidth('W'));
        assertEquals(font.getHeight(), text.getHeight());
        int width = font.stringWidth("WiW");
        int[] plain = ink(g -> text.drawString(g, "WiW", 30, 20, Graphics.LEFT | Graphics.TOP));
        assertEquals(0x0000ff, plain[4]);
        // Measured against the LEFT|TOP ink: HCENTER moves it left by half the string width and
        // RIGHT by the whole width. BASELINE moves it up by the baseline position and BOTTOM by
        // the font height.
        assertEquals(plain[0] - width / 2, ink(g -> text.drawString(g, "WiW", 30, 20, Graphics.HCENTER | Graphics.TOP))[0]);
        assertEquals(plain[0] - width, ink(g -> text.drawString(g, "WiW", 30, 20, Graphics.RIGHT | Graphics.TOP))[0]);
        assertEquals(plain[2] - font.getBaselinePosition(),
                ink(g -> text.drawString(g, "WiW", 30, 20, Graphics.LEFT | Graphics.BASELINE))[2]);
        assertEquals(plain[2] - font.getHeight(), ink(g -> text.drawString(g, "WiW", 30, 20, Graphics.LEFT | Graphics.BOTTOM))[2]);
    }

    @Test
    public void aGlyphSetDrawsItsCharactersWithTheirWidthsAndKerning() throws Exception {
        int[][] glyphs = new int[7][];
        for (int i = 0; i < 7; i++) {
            // the anchors hold the step from the previous glyph's character, extraA and extraB the anchors
            glyphs[i] = new int[]{0, i == 0 ? 'A' : 1, 0, 0, 2, 2, i == 1 ? 1 : -1, 0, 3, new int[]{9, 7, 5, 255, 0, 0, 0}[i]};
        }
        // Entry 0 is a 2 by 2 red PNG and entry 1 holds the seven glyph frames on it, lettered A
        // to G, so frames[2] is C.
        Packs.load(Packs.png(2, 2, 0xffff0000, 0xffff0000), Packs.frames(0, glyphs));
        SpriteFrame[] frames = Resources.loadFrames(1);
        game.setSprites(frames);
        assertSame(frames[2], game.getFont().findGlyph('C'));
        assertNull(game.getFont().findGlyph('Z'));
        // an empty glyph cache finds nothing
        assertNull(new IntMap().get('Z'));
        // C advances 3, and a character without a glyph, such as Z, advances 5.
        assertEquals(3, game.getCharWidth('C'));
        assertEquals(5, game.getCharWidth('Z'));
        assertEquals(9, game.getFontHeight());
        // Traced: A is drawn one column left of x, at 9 and 10. Its 3 and Z's 5 bring B to 18, and
        // B's offset of 1 puts its columns at 19 and 20.
        assertArrayEquals(new int[]{9, 20, 20, 21, 0xff0000}, ink(g -> game.drawString(g, "AZB", 10, 20, Graphics.TOP)));
        // to the right of x by the ink's width, which counts the first glyph's kerning
        assertArrayEquals(new int[]{7, 18, 13, 14, 0xff0000}, ink(g -> game.drawString(g, "AZB", 20, 20, Graphics.RIGHT | Graphics.BASELINE)));
        // Setting frame 6's extraC to 1 moves the right-anchored ink's left edge from 7 to 8.
        frames[6].extraC = 1;
        assertEquals(8, ink(g -> game.drawString(g, "AZB", 20, 20, Graphics.RIGHT | Graphics.BASELINE))[0]);
    }

    @Test
    public void anAlphaCopyOfAFrameDrawsWithItsAlphaAndTransform() throws Exception {
        // Entry 0 is 4 by 2, red on the left and blue on the right, and frame 0 covers all of it.
        Packs.load(Packs.png(4, 2, 0xffff0000, 0xff0000ff), Packs.frames(0, new int[]{0, 0, 0, 0, 4, 2, 0, 0, 4, 0}));
        SpriteFrame frame = Resources.loadFrames(1)[0];
        SpriteFrame half = frame.copyAt(128);
        assertTrue(half instanceof AlphaSprite);
        assertEquals(128, half.getMaxAlpha());
        PixelGraphics g = new PixelGraphics(6, 3, 0xffffffff);
        half.paintAt(g, 1, 1, 0);
        // At alpha 128 each channel moves about halfway from white: red stays 0xff and the others
        // fall to 0x7f. Column 5 lies past the 4-wide frame.
        assertEquals(0xffff7f7f, g.at(1, 1));
        assertEquals(0xff7f7fff, g.at(4, 2));
        assertEquals(0xffffffff, g.at(5, 1));
        PixelGraphics mirrored = new PixelGraphics(6, 3, 0xffffffff);
        // With transform 2 and x at 5, the frame covers columns 1 to 4 with its halves swapped.
        half.paintAt(mirrored, 5, 1, 2);
        assertEquals(0xff7f7fff, mirrored.at(1, 1));
        assertEquals(0xffff7f7f, mirrored.at(4, 2));
    }

    @Test
    public void areasOverlapAsRectanglesAndCirclesAndPaintThemselves() {
        Area rect = area(0, 0, 10, 10, 3);
        // Rectangles overlap only when they share a pixel: edges that meet at 10 do not, and a
        // zero width does not.
        assertTrue(rect.overlaps(area(9, 9, 5, 5, 3)));
        assertFalse(rect.overlaps(area(10, 0, 5, 5, 3)));
        assertFalse(rect.overlaps(area(2, 2, 0, 5, 3)));
        // a circle of radius 3 centred at (13, 13) misses the corner (10, 10), one at (12, 12) reaches it
        assertFalse(rect.overlaps(area(10, 10, 6, 6, 4)));
        assertTrue(area(9, 9, 6, 6, 4).overlaps(rect));
        assertTrue(rect.overlaps(area(9, 2, 6, 6, 4)));
        // Centres (5, 5) and (11, 5) are 6 apart against radii of 5 plus 3, while (16, 8) is about
        // 11.4 away.
        assertTrue(area(0, 0, 10, 10, 4).overlaps(area(8, 2, 6, 6, 4)));
        assertFalse(area(0, 0, 10, 10, 4).overlaps(area(13, 5, 6, 6, 4)));

        Area filled = area(5, 6, 4, 3, 3);
        filled.filled = true;
        filled.hasColor = true;
        filled.color = 0x00ff00;
        // Painted at (10, 10), the 4 by 3 box at (5, 6) fills columns 15 to 18 and rows 16 to 18
        // in its own green.
        assertArrayEquals(new int[]{15, 18, 16, 18, 0x00ff00}, ink(g -> filled.paintAt(g, 10, 10, 0)));
        Area circle = area(0, 0, 9, 9, 4);
        // The 9 by 9 circle spans columns and rows 0 to 8, in the black set on g.
        assertArrayEquals(new int[]{0, 8, 0, 8, 0}, ink(g -> {
            g.setColor(0);
            circle.paint(g);
        }));
    }

    private static Area area(int x, int y, int width, int height, int shape) {
        Area area = new Area();
        area.x = x;
        area.y = y;
        area.width = width;
        area.height = height;
        area.shape = shape;
        return area;
    }

    @Test
    public void fillTriangleFillsATriangleWithAlphaAndCreateImageFillsAnImage() {
        PixelGraphics g = new PixelGraphics(10, 10, 0xffffffff);
        g.setColor(0xff0000);
        game.fillTriangle(g, 1, 1, 8, 1, 1, 8, 128);
        // Points inside the right-angled triangle from (1, 1) take half-strength red. (7, 7) lies
        // beyond its long side, and (0, 0) lies outside it.
        assertEquals(0xffff7f7f, g.at(2, 2));
        assertEquals(0xffff7f7f, g.at(1, 6));
        assertEquals(0xffffffff, g.at(7, 7));
        assertEquals(0xffffffff, g.at(0, 0));
        Image image = game.createImage(4, 3, false, 0x00ff00);
        assertEquals(3, image.getHeight());
        int[] pixel = new int[1];
        image.getRGB(pixel, 0, 1, 3, 2, 1, 1);
        assertEquals(0xff00ff00, pixel[0]);
    }
}
