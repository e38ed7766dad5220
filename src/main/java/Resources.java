/*
 * Static entry point to one shared ResourcePack that adds sprite frame decoding and a byte swap
 * for images. parseFrames reads a sprite header and turns its two flag words into a width for each
 * field, kept in the static flags, bytes and shorts arrays. It then decodes ten values per frame
 * from column-wise page data and hands them to SpriteFrame.loadFields. swapData finds a chunk
 * inside PNG data and exchanges its bytes with a caller's array, so an image can be decoded with
 * substituted bytes and then restored.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;

public class Resources {
    private static final ResourcePack archive = new ResourcePack();
    /**
     * These scratch arrays are allocated once on first use and reused by every parse, so each
     * parse overwrites them.
     */
    public static boolean[] flags;
    public static byte[] bytes;
    public static short[] shorts;
    private static char imageId;
    private static int chunkOffset;

    private Resources() {
    }

    public static SpriteFrame[] loadFrames(int id) {
        return loadFramesWith(id, null);
    }

    public static SpriteFrame[] loadFramesWith(int id, byte[] fallbackData) {
        DataInputStream stream = openStream(id);
        return parseFrames(id, fallbackData, stream, null);
    }

    private static SpriteFrame[] parseFrames(int id, byte[] fallbackData,
                                             DataInputStream headerStream,
                                             DataInputStream imageStream) {
        SpriteFrame[] frames;
        try {
            // The image id keeps the pack bits of id, the top six of sixteen, so the image is
            // looked up in the same pack.
            imageId = (char) (headerStream.readChar() | id & 0xFC00);
            headerStream.readByte();
            // The stored length includes the two 2-byte flag words read next, which is why 4 is
            // subtracted to get the page size.
            int pageCount = headerStream.readShort() - 4;
            byte[] pageData = new byte[pageCount];
            char flags1 = headerStream.readChar();
            char flags2 = headerStream.readChar();
            headerStream.readFully(pageData);

            if (flags == null) {
                touch();
                flags = new boolean[20];
                bytes = new byte[10];
                shorts = new short[10];
            }
            int mask = 0x8000;
            // The top four bits of flags2 go to flags[16..19], most significant first; its low
            // twelve bits give the frame count.
            for (int i = 0; i < 4; i++) {
                flags[16 + i] = (flags2 & mask) != 0;
                mask >>= 1;
            }
            frames = null;
            int frameCount = flags2 & 0xFFF;
            for (int i = 0; i < 16; i++) {
                // A clear bit in flags1 sets the flag, so bit i = 0 makes flags[i] true.
                flags[i] = (flags1 >> i & 1) == 0;
            }
            int flagIndex = 5;
            int bufIndex = 0;
            // Sets the width of each of the ten fields: group 0 has two fields, and groups 1 and 2
            // have four each. A group whose flag is false gives width 0, meaning absent. Otherwise
            // each field takes the next flag from index 5 and gets 2 bytes when it is set and 1
            // when it is clear.
            for (int j = 0; j < 3; j++) {
                for (int k = 0; k < (j == 0 ? 2 : 4); k++) {
                    bytes[bufIndex++] = flags[j]
                            ? (flags[flagIndex++] ? (byte) 2 : 1)
                            : 0;
                }
            }
            int offset = 0;
            touch();
            frames = new SpriteFrame[frameCount];
            for (int idx = 0; idx < frameCount; idx++) {
                frames[idx] = new SpriteFrame();
            }
            // Images are attached before any per-frame values are decoded.
            SpriteFrame.loadImages(frames, imageId, fallbackData, imageStream);
            for (int idx = 0; idx < frameCount; idx++) {
                int pos = 0;
                for (int field = 0; field < shorts.length; field++) {
                    int value = 0;
                    int shift = bytes[field] - 1;
                    if (shift >= 0) {
                        // Page data is stored field by field, each field a column of frameCount
                        // values. at addresses this frame in the current column, and pos then
                        // jumps to the next column. With 3 frames and a 1-byte field, frame 1
                        // reads offset 1 and pos becomes 3; a following 2-byte field reads offset
                        // 5 and pos becomes 9.
                        int at = pos + (idx << shift);
                        if (shift == 0) {
                            value = pageData[at];
                            // Single-byte values stay signed for fields 0, 1, 6 and 7 and are
                            // unsigned for the rest; two-byte values are big-endian and cut to
                            // short, and absent fields read as 0.
                            if (field > 1 && field != 6 && field != 7) {
                                value &= 0xFF;
                            }
                        } else {
                            value = (pageData[at] & 0xFF) << 8 | pageData[at + 1] & 0xFF;
                        }
                        pos = at + (frameCount - idx << shift);
                    }
                    shorts[field] = (short) value;
                }
                frames[idx].loadFields(shorts);
            }
        } catch (Exception e) {
            // Any read or decode error yields null rather than a partly filled array.
            frames = null;
        }
        return frames;
    }

    public static Image createImage(byte[] d, int imgOffset, int imgLength) {
        Image image;
        touch();
        image = Image.createImage(d, imgOffset, imgLength);
        touch();
        return image;
    }

    public static Image getImage(int id) {
        return loadImage(id, null);
    }

    public static Image loadImage(int id, byte[] fallbackData) {
        return archive.loadImage(id, fallbackData);
    }

    public static void swapData(byte[] primary, int offset, byte[] secondary) {
        if (secondary != null) {
            // The stream runs from offset to the end of primary, so chunkOffset ends up relative
            // to offset.
            DataInputStream stream = newStream(primary, offset, primary.length - offset);
            try {
                int chunkSize = findChunk(stream);
                if (chunkSize != -1) {
                    int i = 0;
                    // The swap starts at the chunk's data, just after its length and type, and
                    // covers secondary.length bytes; swapping again restores both arrays. If no
                    // chunk is found nothing changes.
                    offset += chunkOffset;
                    while (i < secondary.length) {
                        byte temp = primary[offset];
                        primary[offset++] = secondary[i];
                        secondary[i++] = temp;
                    }
                }
            } catch (Exception ex) {
            }
        }
    }

    // Walks the PNG chunks looking for the palette chunk, stopping at the end chunk
    private static int findChunk(DataInputStream stream) throws IOException {
        // Skips the 8-byte PNG signature. Each loop reads a chunk's length and type, then skips
        // its data and the 4-byte CRC. It stops at the wanted chunk, returning its size, or at the
        // end chunk, returning -1.
        stream.skipBytes(8);
        chunkOffset = 8;
        int result = -1;
        while (true) {
            int chunkSize = stream.readInt();
            int chunkType = stream.readInt();
            chunkOffset += 8;
            if (1347179589 == chunkType) {
                result = chunkSize;
                break;
            }
            if (1229278788 == chunkType) {
                break;
            }
            stream.skipBytes(chunkSize + 4);
            chunkOffset += chunkSize + 4;
        }
        return result;
    }

    public static byte[] getBytes(int id) {
        return archive.loadBytes(id);
    }

    public static DataInputStream openStream(int id) {
        DataInputStream stream = archive.openStream(id);
        // Marks the start so callers can reset to it where the underlying stream supports marking.
        if (stream.markSupported()) {
            stream.mark(0);
        }
        return stream;
    }

    public static byte getFlag(int id) {
        return archive.getFlag(id);
    }

    public static int getLength(int id) {
        return archive.getSize(id);
    }

    public static boolean loadPack(DataInputStream stream) {
        // Always uses mode 0, so the whole blob is read into memory.
        return archive.load(stream, 0);
    }

    public static void reset() {
        archive.clear();
    }

    public static SpriteModel loadModel(int id) {
        return SpriteModel.load(id);
    }

    public static DataInputStream newStream(byte[] data, int offset, int length) {
        return new DataInputStream(new ByteArrayInputStream(data, offset, length));
    }

    public static PackReader getReader(int id) {
        // Pairs the entry's stream with its length from the pack index.
        DataInputStream stream = openStream(id);
        int length = getLength(id);
        return new PackReader(stream, length);
    }

    public static void touch() {
    }
}
