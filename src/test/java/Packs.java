import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.awt.image.IndexColorModel;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

// Builds resource packs in ResourcePack.readIndex's format, and the entries the engine reads from them
public class Packs {

    // Loads the entries as the in-memory pack 0, where entry i has the id i and the flag byte i
    public static void load(byte[]... entries) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.write(1);
        out.writeChar(entries.length);
        // all lengths come before any body, then one flag byte per entry, then the total and the
        // bodies
        int total = 0;
        for (byte[] entry : entries) {
            out.writeInt(entry.length);
            total += entry.length;
        }
        for (int i = 0; i < entries.length; i++) {
            // write keeps the low 8 bits, so flags repeat past 256 entries
            out.write(i);
        }
        out.writeInt(total);
        for (byte[] entry : entries) {
            out.write(entry);
        }
        assertTrue(Resources.loadPack(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray()))));
    }

    // A PNG whose left half has one ARGB colour and whose right half the other
    public static byte[] png(int width, int height, int left, int right) throws IOException {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        for (int x = 0; x < width; x++) {
            for (int y = 0; y < height; y++) {
                // for an odd width the middle column takes the right colour: width 5 gives only
                // columns 0 and 1 the left
                image.setRGB(x, y, x < width / 2 ? left : right);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    // A one-colour PNG with a palette
    public static byte[] palettePng(int rgb) throws IOException {
        IndexColorModel palette = new IndexColorModel(1, 2, new byte[]{(byte) (rgb >> 16), 0},
                new byte[]{(byte) (rgb >> 8), 0}, new byte[]{(byte) rgb, 0});
        // a new image holds index 0 everywhere, so it is all the given colour
        BufferedImage image = new BufferedImage(2, 2, BufferedImage.TYPE_BYTE_BINARY, palette);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    // A frame set in Resources.parseFrames's format, every field two bytes: each frame holds anchorX, anchorY,
    // srcX, srcY, width, height, extraA, extraB, frameIndex, extraC
    public static byte[] frames(int imageEntry, int[]... frames) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeChar(imageEntry);
        out.write(0);
        // the bytes that follow: 4 of header plus 20 per frame, so 24 for one frame
        out.writeShort(frames.length * 20 + 4);
        out.writeChar(0);
        out.writeChar(frames.length);
        // field by field: every frame's anchorX, then every anchorY, and so on
        for (int field = 0; field < 10; field++) {
            for (int[] frame : frames) {
                out.writeShort(frame[field]);
            }
        }
        return bytes.toByteArray();
    }

    // A layer or sprite model in the format of BaseCanvas.loadLayer and SpriteModel.load. A sequence is
    // {loop, then for each key frame: type, piece, dx, dy}; a piece is {pieces, areas, then for each piece:
    // transform, frame, dx, dy, then for each area: x, y, width, height, meta}; tags are durations.
    public static byte[] model(int[][] sequences, int[][] pieces, int... tags) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(0);
        out.write(sequences.length >> 8);
        out.write(sequences.length);
        for (int[] s : sequences) {
            // key frames follow the loop value, four values each: a length of 9 gives 2
            unsigned(out, (s.length - 1) / 4);
        }
        for (int[] s : sequences) {
            signed(out, s[0]);
        }
        for (int field = 0; field < 4; field++) {
            for (int[] s : sequences) {
                for (int i = 1 + field; i < s.length; i += 4) {
                    if (field < 2) {
                        unsigned(out, s[i]);
                    } else {
                        signed(out, s[i]);
                    }
                }
            }
        }
        out.write(pieces.length >> 8);
        out.write(pieces.length);
        int bits = 0;
        int packed = 0;
        for (int[] p : pieces) {
            unsigned(out, p[0]);
        }
        // frames and offsets wait in rest so they follow every packed transform byte
        ByteArrayOutputStream rest = new ByteArrayOutputStream();
        for (int field = 0; field < 4; field++) {
            for (int[] p : pieces) {
                for (int i = 0; i < p[0]; i++) {
                    int value = p[2 + 4 * i + field];
                    if (field == 0) {
                        // four transforms per byte, the first in the top two bits; a transform
                        // above 3 spills into its neighbour's bits
                        packed |= value << (6 - bits);
                        bits += 2;
                        if (bits == 8) {
                            unsigned(out, packed);
                            bits = packed = 0;
                        }
                    } else if (field == 1) {
                        unsigned(rest, value);
                    } else {
                        signed(rest, value);
                    }
                }
            }
        }
        // a last partial byte goes out with its unused low bits zero
        if (bits > 0) {
            unsigned(out, packed);
        }
        out.write(rest.toByteArray(), 0, rest.size());
        for (int[] p : pieces) {
            unsigned(out, p[1]);
        }
        for (int field = 0; field < 5; field++) {
            for (int[] p : pieces) {
                for (int i = 0; i < p[1]; i++) {
                    int value = p[2 + 4 * p[0] + 5 * i + field];
                    if (field < 2) {
                        signed(out, value);
                    } else {
                        unsigned(out, value);
                    }
                }
            }
        }
        out.write(tags.length >> 8);
        out.write(tags.length);
        for (int tag : tags) {
            unsigned(out, tag);
        }
        return out.toByteArray();
    }

    /**
     * from 255 up: the escape 255, then the value in two bytes, so 300 is 255, 1, 44
     */
    private static void unsigned(ByteArrayOutputStream out, int value) {
        if (value >= 255) {
            out.write(255);
            out.write(value >> 8);
        }
        out.write(value);
    }

    /**
     * outside -127 to 127: the escape -128, then two bytes, so 200 is 0x80, 0, 0xC8
     */
    private static void signed(ByteArrayOutputStream out, int value) {
        if (value <= -128 || value > 127) {
            out.write(-128);
            out.write(value >> 8);
        }
        out.write(value);
    }

    // Packs (value, bit count) pairs most significant bit first, as BaseCanvas.readBits reads them
    public static byte[] bits(int... pairs) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int current = 0;
        int used = 0;
        for (int i = 0; i < pairs.length; i += 2) {
            // only the low count bits of each value are written; 5 in 3 bits then 1 in 1 bit gives
            // 0xB0
            for (int bit = pairs[i + 1] - 1; bit >= 0; bit--) {
                current = current << 1 | (pairs[i] >> bit & 1);
                if (++used == 8) {
                    out.write(current);
                    current = used = 0;
                }
            }
        }
        if (used > 0) {
            out.write(current << (8 - used));
        }
        return out.toByteArray();
    }
}
