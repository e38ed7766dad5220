/*
 * Loads entries from numbered resource packs, each addressed by an id whose bits above the lowest
 * ten select the pack and whose lowest ten bits select the entry. ensurePack reads a pack's index
 * into the arrays: entry sizes, one flag byte per entry and, when keepData is set, the whole data
 * blob. It records the pack in the static currentPack, which all instances share. When inMemory is
 * set, an entry's bytes sit in data at the sum of the preceding sizes; otherwise each entry is
 * read from its own part file. clear drops this state, so the next id with a positive pack number
 * reloads.
 */
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

public class ResourcePack {
    /**
     * -1 means nothing is loaded; 0 means the index came from a stream passed to load rather than
     * from a numbered pack.
     */
    public static int currentPack = -1;
    public boolean keepData;
    public boolean inMemory;
    public int[] sizes;
    public byte[] data;
    public byte[] flags;
    private static StringBuffer pathBuf = new StringBuffer(8);

    public Image loadImage(int id, byte[] fallbackData) {
        ensurePack(id);
        // offsetOf and getData receive the masked index, whose pack bits are 0, so their
        // ensurePack calls never switch packs.
        int index = id & 0x3ff;
        byte[] imgData = getData(index);
        int imgOffset = offsetOf(index);
        // swapData exchanges fallbackData with bytes inside the image, and the second call swaps
        // them back, so both arrays are restored once the image is decoded.
        Resources.swapData(imgData, imgOffset, fallbackData);
        Image image = Resources.createImage(imgData, imgOffset, sizes[index]);
        Resources.swapData(imgData, imgOffset, fallbackData);
        return image;
    }

    public byte[] loadBytes(int id) {
        ensurePack(id);
        int index = id & 0x3ff;
        Resources.touch();
        byte[] bytes = new byte[sizes[index]];
        // In memory the entry is copied out of the shared blob; otherwise it is read from a
        // separate part file of exactly sizes[index] bytes.
        if (inMemory) {
            System.arraycopy(data, offsetOf(index), bytes, 0, bytes.length);
        } else {
            readInto(index, bytes);
        }
        return bytes;
    }

    public void readInto(int index, byte[] dest) {
        DataInputStream stream = openResource(resourcePath(currentPack, index));
        try {
            stream.readFully(dest, 0, dest.length);
        } catch (Exception e) {
            // Read failures, including a file that is too short, surface as an unchecked exception
            // carrying the original message.
            throw new RuntimeException(e.toString());
        } finally {
            try {
                stream.close();
            } catch (Exception ignored) {
            }
        }
    }

    public DataInputStream openStream(int id) {
        ensurePack(id);
        int index = id & 0x3ff;
        return Resources.newStream(getData(index), offsetOf(index), sizes[index]);
    }

    public int offsetOf(int id) {
        ensurePack(id);
        int index = id & 0x3ff;
        int offset = 0;
        if (inMemory) {
            // Offsets are the running sum of earlier sizes: sizes {10, 20, 30} put entry 2 at 30.
            // Outside memory each entry is its own file and starts at 0.
            while (--index >= 0) {
                offset += sizes[index];
            }
        }
        return offset;
    }

    public byte getFlag(int id) {
        ensurePack(id);
        return flags[id & 0x3ff];
    }

    public int getSize(int id) {
        ensurePack(id);
        return sizes[id & 0x3ff];
    }

    public byte[] getData(int id) {
        ensurePack(id);
        return inMemory ? data : loadBytes(id);
    }

    public void ensurePack(int id) {
        int packId = id >> 10;
        // Pack 0 and the pack already loaded skip reloading; negative pack numbers only clear.
        if (packId != 0 && packId != currentPack) {
            clear();
            if (packId > 0) {
                // Failures while opening or reading the index are swallowed, leaving the pack
                // cleared from the clear call above.
                try {
                    Resources.touch();
                    DataInputStream stream = openPack(packId);
                    if (stream != null) {
                        if (readIndex(stream)) {
                            currentPack = packId;
                        }
                        stream.close();
                    }
                    Resources.touch();
                    Resources.touch();
                } catch (Exception ignored) {
                }
            }
        }
    }

    public void onReset() {
    }

    public final boolean load(DataInputStream stream, int mode) {
        if (stream == null) {
            clear();
            return false;
        }
        // Mode 0 forces the blob to be read and kept in memory; any other mode keeps the current
        // inMemory and keepData settings.
        if (mode == 0) {
            inMemory = true;
            keepData = true;
        }
        return readIndex(stream);
    }

    public boolean readIndex(DataInputStream stream) {
        clear();
        currentPack = 0;
        boolean success;
        try {
            int i = 0;

            // The low bit of the first byte sets the width of each size entry: 0 gives 2 bytes, 1
            // gives 4.
            int stride = (1 + (stream.read() & 1)) << 1;
            int entryCount = stream.readChar();
            byte[] index = new byte[entryCount * stride];
            stream.readFully(index);

            sizes = new int[entryCount];
            i = 0;
            int j = 0;
            while (i < sizes.length) {
                // Sizes are big-endian: with stride 2 the bytes 0x01, 0x20 give 288.
                for (int b = stride - 1; b >= 0; b--) {
                    sizes[i] |= (0xFF & index[j++]) << (b << 3);
                }
                i++;
            }

            flags = new byte[entryCount];
            stream.readFully(flags);
            if (keepData) {
                // The blob is preceded by its own int length and is read only when keepData is
                // set.
                data = new byte[stream.readInt()];
                stream.readFully(data);
            }
            success = true;
        } catch (Exception e) {
            clear();
            success = false;
        }
        return success;
    }

    public void clear() {
        sizes = null;
        flags = null;
        data = null;
        currentPack = -1;
        // onReset is a hook for subclasses that runs after the arrays are dropped; it does nothing
        // here.
        onReset();
        Resources.touch();
    }

    public DataInputStream openResource(String name) {
        InputStream in = getClass().getResourceAsStream(name);
        return in != null ? new DataInputStream(in) : null;
    }

    /**
     * Opening a numbered pack always switches to in-memory mode with the blob kept.
     */
    public DataInputStream openPack(int id) {
        inMemory = true;
        keepData = true;
        return openResource(resourcePath(id, -1));
    }

    public String resourcePath(int id, int index) {
        return buildPath(id, index, null);
    }

    public String buildPath(int id, int index, String extension) {
        // pathBuf is static and reused by every call, so only the returned String lasts.
        pathBuf.setLength(0);
        pathBuf.append('/');
        pathBuf.append("RP");
        BaseCanvas.appendInt(pathBuf, id);
        // Index -1 names the pack file itself; any other index adds part and the entry number,
        // naming the per-entry files that readInto opens.
        if (index != -1) {
            pathBuf.append("part");
            BaseCanvas.appendInt(pathBuf, index);
        }
        pathBuf.append('.');
        if (extension == null) {
            extension = "rp";
        }
        pathBuf.append(extension);
        return pathBuf.toString();
    }
}
