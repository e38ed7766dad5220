/*
 * Loads a packed sprite description from a resource stream and answers geometry and painting
 * queries on it. load decodes frames that list parts with offsets, piece ranges that list
 * SpriteFrame pieces with 2-bit flips and offsets, per-range collision areas, and tags, all packed
 * into int and char fields. Bounds of a range or frame are measured on demand and cached as
 * PartRef objects, and measureFrame builds on getPart. The flag bits used throughout are 1 to
 * mirror y, 2 to mirror x and 4 to swap the axes. setParts must supply the SpriteFrame array
 * before pieces are measured or painted.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

public class SpriteModel {
    public int id;

    public SpriteFrame[] parts;

    /**
     * Per frame: start index into partData in bits 16 and up, a 6-bit value in bits 10-15, and the
     * entry count in bits 0-9.
     */
    public int[] frameRanges;
    public int[] frameFlags;

    public byte[] partTypes;
    /**
     * Per part entry: id in bits 22-31, signed x offset in bits 12-21 and signed y offset in bits
     * 2-11, decoded with shifts in measureFrame.
     */
    public int[] partData;

    /**
     * Per range: index of its first collision area in pieceCoords and pieceMeta.
     */
    public char[] pieceStart;
    /**
     * Per range: first piece index in bits 16 and up, collision area count in bits 8-15, piece
     * count in bits 0-7.
     */
    public int[] pieceRanges;
    /**
     * Per piece: SpriteFrame index in bits 22-31, x and y offsets laid out as in partData, and a
     * 2-bit flip in bits 0-1.
     */
    public int[] pieceFlags;
    /**
     * Per area: signed x in bits 21-31, signed y in bits 10-20, width in bits 0-9.
     */
    public int[] pieceCoords;
    /**
     * Per area: height from bit 6 up, kind in bits 0-4, and bit 5 as the mirrored marker.
     */
    public char[] pieceMeta;

    public char[] tags;

    private PartRef[] partCache;
    private PartRef[] mirroredPartCache;
    /**
     * Shared bounds buffer for building cached parts; it is static, so every model reuses it.
     */
    private static int[] scratch = new int[4];
    /**
     * Used by load and its read helpers; because it is static, only one load can run at a time.
     */
    private static DataInputStream stream;

    /**
     * Cached per frame index and sized by the frame count; the PartRef gets the frame's unflipped
     * bounds and the negated index.
     */
    public PartRef getMirroredPart(int index) {
        if (mirroredPartCache == null)
            mirroredPartCache = new PartRef[getFrameCount()];
        PartRef part = mirroredPartCache[index];
        if (part == null) {
            measureFrame(index, 0, scratch);
            part = new PartRef(this, -index, scratch);
            mirroredPartCache[index] = part;
        }
        return part;
    }

    /**
     * Cached per piece range; bounds are measured with no flip the first time, and the same
     * PartRef is returned afterwards.
     */
    public PartRef getPart(int index) {
        if (partCache == null)
            partCache = new PartRef[getPieceRangeCount()];
        PartRef part = partCache[index];
        if (part == null) {
            measurePieces(index, 0, scratch);
            part = new PartRef(this, index, scratch);
            partCache[index] = part;
        }
        return part;
    }

    /**
     * Unions the boxes of the frame's parts, each placed at the part's own origin for these flags
     * plus its stored offset. Writes minX, minY, width and height into bounds.
     */
    public void measureFrame(int frame, int flags, int[] bounds) {
        int length = getFrameLength(frame);
        int minX = Integer.MAX_VALUE;
        int minY = Integer.MAX_VALUE;
        int maxX = Integer.MIN_VALUE;
        int maxY = Integer.MIN_VALUE;
        int start = frameRanges[frame] >>> 16;
        for (int k = 0; k < length; k++) {
            int packed = partData[start + k];
            int partId = packed >>> 22;
            int dx = packed << 10 >> 22;
            int dy = packed << 20 >> 22;
            // getPart may overwrite scratch. That is harmless here because bounds is written only
            // after the loop, even when bounds is scratch itself.
            PartRef part = getPart(partId);
            int baseX = part.getX(flags);
            int baseY = part.getY(flags);
            int x;
            int y;
            if (flags != 0) {
                // Zero width and height flip the offset as a point, so flags 2 turns dx 5 into -5.
                x = baseX + flipX(dx, dy, 0, 0, flags);
                y = baseY + flipY(dx, dy, 0, 0, flags);
            } else {
                x = baseX + dx;
                y = baseY + dy;
            }
            minX = Math.min(minX, x);
            minY = Math.min(minY, y);
            maxX = Math.max(maxX, x + part.getWidth(flags));
            maxY = Math.max(maxY, y + part.getHeight(flags));
        }
        bounds[0] = minX;
        bounds[1] = minY;
        // An empty frame leaves the extremes untouched, which gives size 0 with the min fields at
        // Integer.MAX_VALUE.
        bounds[2] = (minX == Integer.MAX_VALUE && maxX == Integer.MIN_VALUE) ? 0 : maxX - minX;
        bounds[3] = (minY == Integer.MAX_VALUE && maxY == Integer.MIN_VALUE) ? 0 : maxY - minY;
    }

    /**
     * Each piece's flip is its stored 2 bits XORed with flags, so a flipped piece in a flipped
     * range ends up unflipped.
     */
    public void measurePieces(int index, int flags, int[] bounds) {
        int range = pieceRanges[index];
        int start = range >>> 16;
        int end = start + (range & 0xFF);
        int minX = Integer.MAX_VALUE;
        int minY = Integer.MAX_VALUE;
        int maxX = Integer.MIN_VALUE;
        int maxY = Integer.MIN_VALUE;
        while (start < end) {
            int packed = pieceFlags[start++];
            int pieceFlip = (packed & 3) ^ flags;
            SpriteFrame piece = parts[packed >>> 22];
            int x = piece.anchorX + (packed << 10 >> 22);
            int y = piece.anchorY + (packed << 20 >> 22);
            if ((pieceFlip & 2) != 0) {
                // Mirroring reflects the whole box about 0: x 5 with width 10 covers 5..15 and
                // becomes -15, covering -15..-5.
                x = -(x + piece.width);
            }
            if ((pieceFlip & 1) != 0) {
                y = -(y + piece.height);
            }
            minX = Math.min(minX, x);
            minY = Math.min(minY, y);
            maxX = Math.max(maxX, x + piece.width);
            maxY = Math.max(maxY, y + piece.height);
        }
        bounds[0] = minX;
        bounds[1] = minY;
        bounds[2] = (minX == Integer.MAX_VALUE && maxX == Integer.MIN_VALUE) ? 0 : maxX - minX;
        bounds[3] = (minY == Integer.MAX_VALUE && maxY == Integer.MIN_VALUE) ? 0 : maxY - minY;
    }

    /**
     * Copies a range's collision areas into the caller's Area objects and keeps only those whose
     * kind equals filter, unless filter is negative. Stops when areas is full and returns the
     * number written.
     */
    public int collectPieces(int index, int flags, Area[] areas, int filter) {
        int start = pieceStart[index];
        int end = start + (pieceRanges[index] >> 8 & 0xFF);
        int count = 0;
        while (start < end && count < areas.length) {
            int coords = pieceCoords[start];
            int x = coords >> 21;
            int y = coords << 11 >> 21;
            int w = coords & 1023;
            char meta = pieceMeta[start++];
            int h = meta >> 6;
            int kind = meta & 31;
            int mirrored = (meta & 32) != 0 ? 1 : 0;
            if (filter < 0 || kind == filter) {
                Area area = areas[count];
                if (flags != 0) {
                    // With the axis-swap bit the position comes from flipX/flipY using the
                    // unswapped size; only after that are width and height exchanged.
                    if ((flags & 4) != 0) {
                        area.x = flipX(x, y, w, h, flags);
                        area.y = flipY(x, y, w, h, flags);
                        int swap = w;
                        w = h;
                        h = swap;
                    } else {
                        area.x = (flags & 2) == 0 ? x : -(x + w);
                        area.y = (flags & 1) == 0 ? y : -(y + h);
                    }
                } else {
                    area.x = x;
                    area.y = y;
                }
                area.width = w;
                area.height = h;
                area.extra = kind;
                area.shape = mirrored != 0 ? 4 : 3;
                count++;
            }
        }
        return count;
    }

    public int getFrameCount() {
        return frameRanges.length;
    }

    public int getPieceRangeCount() {
        return pieceRanges.length;
    }

    /**
     * Low 10 bits of the frame entry; bits 10-15 hold the separate 6-bit value.
     */
    public int getFrameLength(int frame) {
        return frameRanges[frame] & 1023;
    }

    /**
     * Paints every piece of a range at (x, y). Each piece's anchor is shifted by its stored offset
     * only for the paint call and then restored, since the same SpriteFrame can be referenced by
     * many pieces.
     */
    public void paintFrame(Graphics g, int index, int x, int y, int flags) {
        int packedRange = pieceRanges[index];
        int start = packedRange >>> 16;
        int end = start + (packedRange & 0xFF);
        while (start < end) {
            int packed = pieceFlags[start++];
            int dx = packed << 10 >> 22;
            int dy = packed << 20 >> 22;
            SpriteFrame piece = parts[packed >>> 22];
            piece.anchorX += dx;
            piece.anchorY += dy;
            piece.paintAt(g, x, y, (packed & 3) ^ flags);
            piece.anchorX -= dx;
            piece.anchorY -= dy;
        }
    }

    public void setParts(SpriteFrame[] parts) {
        this.parts = parts;
    }

    /**
     * Decodes a model from resource id. On any read error it stops without reporting and returns
     * the partly filled model, with the later arrays left null.
     */
    public static SpriteModel load(int id) {
        SpriteModel model = new SpriteModel();
        try {
            stream = Resources.openStream(id);
            model.id = id;
            // The first byte is read and discarded.
            stream.read();
            int frameCount = stream.readChar();
            model.frameRanges = new int[frameCount];
            model.frameFlags = new int[frameCount];
            int partCount = readOffsets(model.frameRanges);
            for (int frame = 0; frame < frameCount; ) {
                // Places a signed value, masked to 6 bits, above the 10-bit length.
                model.frameRanges[frame++] |= (63 & readSignedValue()) << 10;
            }
            model.partTypes = new byte[partCount];
            model.partData = new int[partCount];
            int value = 0;
            // Each varint's low byte becomes the part type, and its higher bits go into the low
            // bits of partData before readPacked ORs in the id and offsets.
            for (int part = 0; part < partCount; ) {
                value = readVarint();
                model.partTypes[part] = (byte) value;
                model.partData[part++] = value >> 8;
            }
            readPacked(model.partData);
            char rangeCount = stream.readChar();
            model.pieceStart = new char[rangeCount];
            model.pieceRanges = new int[rangeCount];
            int totalPieces = readOffsets(model.pieceRanges);
            model.pieceFlags = new int[totalPieces];
            int bitsLeft = 0;
            // Flips are packed four per byte, high pair first, so byte 0xE4 gives 3, 2, 1, 0.
            for (int idx = 0; idx < totalPieces; ) {
                if (bitsLeft == 0) {
                    value = readVarint();
                    bitsLeft = 8;
                }
                bitsLeft -= 2;
                model.pieceFlags[idx++] = 3 & value >> bitsLeft;
            }
            readPacked(model.pieceFlags);
            int offset = 0;
            // Each range's area count goes into bits 8-15 and its first-area index into
            // pieceStart; offset ends as the total area count.
            for (int range = 0; range < rangeCount; ) {
                int size = readVarint();
                model.pieceRanges[range++] |= size << 8;
                model.pieceStart[range - 1] = (char) offset;
                offset += size;
            }
            model.pieceCoords = new int[offset];
            model.pieceMeta = new char[offset];
            int coord = 0;
            // Areas are stored field by field in this order: all x values, then all y values,
            // widths, heights, and the kind bytes.
            while (coord < offset) {
                model.pieceCoords[coord++] = readSignedValue() << 21;
            }
            int coordHi = 0;
            while (coordHi < offset) {
                model.pieceCoords[coordHi++] |= readSignedValue() << 21 >>> 11;
            }
            int coordLo = 0;
            while (coordLo < offset) {
                model.pieceCoords[coordLo++] |= readVarint();
            }
            int metaIdx = 0;
            while (metaIdx < offset) {
                model.pieceMeta[metaIdx++] = (char) (readVarint() << 6);
            }
            int metaLo = 0;
            while (metaLo < offset) {
                model.pieceMeta[metaLo++] |= readVarint();
            }
            char tagCount = stream.readChar();
            model.tags = new char[tagCount];
            for (int tag = 0; tag < tagCount; ) {
                model.tags[tag++] = (char) readVarint();
            }
        } catch (Exception e) {
        }
        // The stream is closed and cleared whether or not decoding finished.
        try {
            stream.close();
        } catch (Exception e) {
        }
        stream = null;
        return model;
    }

    /**
     * Reads one unsigned byte, but 255 escapes to a following unsigned 16-bit value: byte 12 gives
     * 12, and bytes 255, 1, 0 give 256.
     */
    private static int readVarint() throws Exception {
        int value = stream.read();
        if (value == 255) {
            return stream.readChar();
        }
        return value;
    }

    /**
     * Reads one signed byte, but -128 escapes to a following signed 16-bit value.
     */
    private static int readSignedValue() throws Exception {
        byte value = stream.readByte();
        if (value == -128) {
            return stream.readShort();
        }
        return value;
    }

    /**
     * Fills each entry with the running start in the high 16 bits and the count read in the low
     * bits, and returns the sum. Counts 3 and 2 give 0x00000003, 0x00030002 and a total of 5.
     */
    private static int readOffsets(int[] offsets) throws Exception {
        int total = 0;
        int idx = 0;
        while (idx < offsets.length) {
            int count = readVarint();
            offsets[idx++] = total << 16 | count;
            total += count;
        }
        return total;
    }

    // Packs an id into bits 22-31 and x/y offsets into bits 12-21 and 2-11 of each value.
    private static void readPacked(int[] values) throws Exception {
        // Makes three passes, one per field, matching the resource's column order; offsets keep
        // only 10 bits, so values outside -512..511 wrap.
        int length = values.length;
        int idx = 0;
        while (idx < length) {
            values[idx++] |= readVarint() << 22;
        }
        idx = 0;
        while (idx < length) {
            values[idx++] |= readSignedValue() << 22 >>> 10;
        }
        idx = 0;
        while (idx < length) {
            values[idx++] |= readSignedValue() << 22 >>> 20;
        }
    }

    /**
     * Returns the x of a w by h box after the flags: with bit 4 it takes y, mirrored by bit 1;
     * otherwise it takes x, mirrored by bit 2. flipX(3, 7, 2, 4, 5) is -(7+4) = -11.
     */
    public static int flipX(int x, int y, int w, int h, int flags) {
        int result;
        if ((flags & 4) != 0) {
            result = (flags & 1) == 0 ? y : -(y + h);
        } else {
            result = (flags & 2) == 0 ? x : -(x + w);
        }
        return result;
    }

    /**
     * Counterpart of flipX: with bit 4 it takes x, mirrored by bit 2; otherwise it takes y,
     * mirrored by bit 1.
     */
    public static int flipY(int x, int y, int w, int h, int flags) {
        int result;
        if ((flags & 4) != 0) {
            result = (flags & 2) == 0 ? x : -(x + w);
        } else {
            result = (flags & 1) == 0 ? y : -(y + h);
        }
        return result;
    }
}
