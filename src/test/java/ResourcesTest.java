/*
 * Each test loads a pack through Packs.load, whose entries are numbered by their argument
 * position, and reads it back through Resources, the game's string table or a Probe. Pixel checks
 * go through pixel, which drops alpha so only RGB is compared. The pack tests also check which
 * pack Resources switches to, through ResourcePack.currentPack.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.zip.CRC32;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

public class ResourcesTest {
    /**
     * JUnit makes a fresh instance for each test method, so the game is started before every test.
     */
    private final GameScreen game = Host.start();

    private static int pixel(Image image, int x, int y) {
        int[] argb = new int[1];
        // Reads a single pixel, with scanlength 1.
        image.getRGB(argb, 0, 1, x, y, 1, 1);
        return argb[0] & 0xffffff;
    }

    @Test
    public void aPackGivesItsEntriesAsBytesStreamsImagesFramesModelsAndReaders() throws Exception {
        byte[] text = "pipe".getBytes();
        byte[] green = Packs.palettePng(0x00ff00);
        // Entry 0 is raw text, 1 a 4 by 2 image whose checks below find red on the left and blue
        // on the right, 2 one frame, 3 a model and 4 a palette PNG in green.
        Packs.load(text, Packs.png(4, 2, 0xffff0000, 0xff0000ff), Packs.frames(1, new int[]{-1, -2, 2, 0, 2, 2, 0, 0, 3, 0}),
                Packs.model(new int[][]{{0, 0, 0, 0, 0}}, new int[][]{{0, 0}}, 100), green);
        assertArrayEquals(text, Resources.getBytes(0));
        assertEquals(4, Resources.getLength(0));
        assertEquals(2, Resources.getFlag(2));
        DataInputStream stream = Resources.openStream(0);
        assertEquals('p', stream.read());
        // One of the four bytes has been read, so three remain.
        assertEquals(3, stream.available());
        PackReader reader = Resources.getReader(0);
        assertEquals(4, reader.length);
        assertEquals('p', reader.readByte());

        Image image = Resources.getImage(1);
        assertEquals(4, image.getWidth());
        assertEquals(0xff0000, pixel(image, 1, 1));
        assertEquals(0x0000ff, pixel(image, 2, 0));
        SpriteFrame[] frames = Resources.loadFrames(2);
        assertEquals(1, frames.length);
        assertEquals(-1, frames[0].anchorX);
        assertEquals(2, frames[0].srcX);
        assertEquals(3, frames[0].frameIndex);
        // The frame's srcX of 2 falls in the image's blue half.
        assertEquals(0x0000ff, pixel(frames[0].image, frames[0].srcX, 0));
        SpriteModel model = Resources.loadModel(3);
        // The model's id is the entry index it was loaded from.
        assertEquals(3, model.id);
        assertEquals(1, model.getFrameCount());
        assertEquals(100, model.tags[0]);

        // the fallback data takes the palette's place, with its checksum, for one image
        byte[] red = new byte[10];
        red[0] = (byte) 255;
        CRC32 crc = new CRC32();
        crc.update("PLTE".getBytes());
        crc.update(red, 0, 6);
        // Stores the CRC most significant byte first in bytes 6 to 9: shift 24 for i 0 down to 0
        // for i 3, the byte cast keeping the low eight bits.
        for (int i = 0; i < 4; i++) {
            red[6 + i] = (byte) (crc.getValue() >> (24 - 8 * i));
        }
        assertEquals(0xff0000, pixel(Resources.loadImage(4, red), 0, 0));
        // loadImage with fallback data leaves the stored entry alone: getImage and getBytes still
        // give the pack's green PNG.
        assertEquals(0x00ff00, pixel(Resources.getImage(4), 0, 0));
        assertArrayEquals(green, Resources.getBytes(4));

        Resources.reset();
        assertEquals(-1, ResourcePack.currentPack);
        // After reset no pack is current; asking for entry 13315 loads pack 13, and its length and
        // bytes agree.
        assertEquals(Resources.getLength(13315), Resources.getBytes(13315).length);
        assertEquals(13, ResourcePack.currentPack);
    }

    @Test
    public void aStringTableGivesItsStrings() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream table = new DataOutputStream(bytes);
        // The table is a count followed by writeUTF strings, each a two-byte length and modified
        // UTF-8, so the empty string and non-ASCII text test both edge cases.
        table.writeShort(3);
        table.writeUTF("flow");
        table.writeUTF("");
        table.writeUTF("tuy\u00e1u \u20ac");
        // The table sits at entry 1; entry 0 is a single zero byte that only fills the slot.
        Packs.load(new byte[1], bytes.toByteArray());
        game.loadStringTable(1);
        assertEquals("flow", game.getString(0));
        assertEquals("", game.getString(1));
        assertEquals("tuy\u00e1u \u20ac", game.getString(2));
    }

    @Test
    public void loadMapReportsTheMapToTheSubclass() throws Exception {
        // Probe takes the game's place on the display and records each callback loadMap makes.
        Probe probe = new Probe();
        Packs.load(Packs.bits(1, 1, 0, 7, 1, 1, 5, 10, 0, 6,
                1, 1, 16, 8, 4, 12, -3, 17, 7, 10, 9, 10, 1, 1, 2, 10, 2, 12, 3, 4, 1, 3, 6, 3, 0, 6,
                2, 12, 1, 12, 1, 2, 2, 2,
                1, 1, 10, 16, 3, 10, 4, 10, 1, 10, 4, 5, 7, 10, 2, 12, 3, 4, 11, 4, 0, 6));
        probe.loadMap(0);
        // The expected string fixes both the values and the order: header, layer, tiles, map size,
        // cells, then sprites and their draws.
        assertEquals("header 5;layer 16 4 -3 7 9 2 2;tile 2 1;tile 2 4098;size 2 1;cell 0 0 1;cell 1 0 4098;"
                + "sprites 7 2;draw 7 6 4;draw 7 7 5;", probe.calls.toString());
    }

    @Test
    public void aLayerLoadsOnceAndDrawsItsEntriesFromTheFrames() throws Exception {
        Probe probe = new Probe();
        probe.loadLayer(13312);
        Packs.load(Packs.png(4, 2, 0xffff0000, 0xff0000ff), Packs.frames(0, new int[]{0, 0, 0, 0, 2, 2, 0, 0, 2, 0},
                new int[]{0, 0, 2, 0, 2, 2, 0, 0, 2, 0}), Packs.model(new int[][]{{0, 0, 0, 0, 0}},
                new int[][]{{2, 0, 0, 0, 0, 0, 0, 1, 2, 0}, {1, 0, 0, 1, 0, 0}}, 100));
        // Loading the same layer again after Packs.load leaves currentPack at 0, so this second
        // call does not switch packs.
        probe.loadLayer(13312);
        assertEquals(0, ResourcePack.currentPack);
        probe.loadLayer(2);
        probe.setSpriteState(0, 2, 0);
        SpriteFrame[] frames = Resources.loadFrames(1);
        Image image = Image.createImage(12, 2);
        Graphics g = image.getGraphics();
        // entry 0 draws red then blue to the right of x, mirrored blue then red to its left; entry 1 blue
        probe.drawLayer(g, frames, 2, 0, 0, 0, 0);
        probe.drawLayer(g, frames, 2, 0, 12, 0, 2);
        probe.drawLayer(g, frames, 2, 1, 5, 0, 0);
        // Columns 0 to 3 come from entry 0 at x 0, 8 to 11 from its mirror ending at x 12, and 6
        // from entry 1 at x 5; column 7 of row 0 stays white.
        assertEquals(0xff0000, pixel(image, 1, 1));
        assertEquals(0x0000ff, pixel(image, 3, 0));
        assertEquals(0x0000ff, pixel(image, 6, 1));
        assertEquals(0xffffff, pixel(image, 7, 0));
        assertEquals(0x0000ff, pixel(image, 9, 1));
        assertEquals(0xff0000, pixel(image, 11, 0));
    }
}
