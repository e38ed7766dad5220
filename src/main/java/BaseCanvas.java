/*
 * Provides the shared base of a full-screen game canvas. A loop thread started by the constructor
 * waits until the canvas is first shown, then runs once per frame: it applies screen-size changes,
 * handles hide and show requests, paces the frame, delivers queued download results, calls the
 * subclass's update, drives the sound player and asks for a repaint that ends in render. Key
 * events from the system thread are gathered into one 128-slot array and swapped into a readable
 * snapshot under keyLock. The rest is a toolkit: static big-endian read and write cursors over
 * shared byte buffers, record-store save and load, a string table, bit-packed map and sprite-layer
 * loaders, and an HTTP download thread that hands its result back to the loop.
 */
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * Subclasses supply render, called from paint on the system's paint thread, and update, called
 * once per frame on the loop thread; everything else is shared plumbing that both paths rely on.
 */
public abstract class BaseCanvas extends FullCanvas implements Runnable {
    /**
     * Created lazily by getTriangleFiller and shared by all instances.
     */
    private static FrameRenderer triangleFiller;

    /**
     * Set by the constructor and cleared by run when the loop ends after state reaches 4.
     */
    public static BaseCanvas instance;

    private long startTime;
    public static Thread loopThread;
    /**
     * Loop state: 0 from the constructor, 3 once run has finished its setup, 4 once destroyGame
     * has run, which ends the loop; onVisibilityChange only records hide and show requests in
     * state 3.
     */
    private static volatile byte state;
    /**
     * Set on the first showNotify; run polls it before starting any setup.
     */
    private static volatile boolean shown;
    private long lastTickTime;

    public MIDlet midlet;
    public SoundPlayer soundPlayer;
    private Vector pendingTasks;
    /**
     * Work handed from the download thread to the loop thread; the volatile flags let
     * processPending skip the lock when nothing is waiting.
     */
    private volatile boolean hasTasks;
    private volatile boolean hasPending;
    private volatile int pendingKind;
    private volatile byte[] pendingData;
    /**
     * Created on first use by getPendingLock.
     */
    private Object pendingLock;
    /**
     * Shared buffers and cursors for the static read and write helpers; callers set the buffer and
     * position first, and each call advances the matching cursor by the bytes it handled.
     */
    public static byte[] readBuffer;
    public static byte[] writeBuffer;
    public static int readPos;
    public static int writePos;
    /**
     * Holds enabled while the canvas is paused by a hide, and is copied back once the silent
     * player starts in updateRetryTimer.
     */
    public boolean savedEnabled;
    public boolean paused;
    private boolean initialized;
    public boolean enabled;
    private boolean keysDirty;
    private boolean boolValue;
    private boolean sizeDirty;
    /**
     * A loaded string table lives either as raw UTF-8 bytes plus a start-offset index or, after
     * buildStringCache, as decoded strings only.
     */
    private byte[] stringBytes;
    private char[] stringIdx;
    private String[] stringsArr;
    private TextRenderer textRenderer;
    private DataInputStream byteStream;
    /**
     * Bit reader state for loadMap: the byte being consumed and how many of its low bits are still
     * unread.
     */
    private int curByte;
    private int bitsInByte;
    /**
     * Per-layer tables filled by loadLayer; row n of every table belongs to layerIds[n].
     */
    private short[] layerIds;
    /**
     * Per frame run: offset << 16 | length, with a six-bit value ORed over bits 10 to 15.
     */
    private int[][] layerFrameRanges;
    private byte[][] layerPartTypes;
    private int[][] layerPartData;
    private char[][] layerPieceStart;
    /**
     * Per animation: step offset << 16 | step count, with a second length ORed in shifted by 8;
     * drawCell reads the offset and the low eight bits.
     */
    private int[][] layerPieceRanges;
    /**
     * Per step: sprite index in bits 22 to 31, signed x in bits 12 to 21, signed y in bits 2 to 11
     * and a two-bit transform in bits 0 and 1.
     */
    private int[][] layerPieceFlags;
    private int[][] layerPieceCoords;
    private char[][] layerPieceMeta;
    private char[][] layerTags;
    private DataInputStream layerStream;
    /**
     * Eight shorts per sprite slot, written by setSpriteState.
     */
    private short[] spriteStates;
    private int currentLayer;
    /**
     * Guards both key arrays, which the system's event thread writes and the loop thread swaps.
     */
    private Object keyLock = new Object();
    /**
     * Device key code for each key slot 1..63; initInput fills in the standard keys.
     */
    private static final int[] keyCodeMap = new int[64];
    /**
     * Snapshot the game reads; rebuilt by swapKeyState each frame.
     */
    private byte[] keyStates = new byte[128];
    /**
     * Key events write into this array; swapKeyState exchanges it with keyStates, so it gathers
     * the next frame's input.
     */
    private byte[] prevKeyStates = new byte[128];
    /**
     * Cached key masks; 1 marks a mask not yet computed, which works because computeKeyMask never
     * sets bit 0.
     */
    private int keyMaskA = 1;
    private int keyMaskB = 1;
    private int keyMaskC = 1;
    private boolean keysChanged;
    private boolean keysChangedPrev;
    private static int[] softKeys;
    private static byte maxKeyCount = 63;
    private final Object timerLock = new Object();
    private static int initFlag;
    /**
     * Frame pacing in milliseconds: frameDelay is the last measured frame length clamped to the
     * range minDelay to maxDelay.
     */
    private int frameDelay = 10;
    private int minDelay = 10;
    private int maxDelay = 100;
    private boolean resetTiming;
    /**
     * Running slack in milliseconds, clamped to plus or minus 500; positive means frames finished
     * faster than minDelay.
     */
    private int lagAccumulator;
    /**
     * Requested bounds; updateTimingBounds orders and clamps them into minDelay and maxDelay.
     */
    private int targetMin = minDelay;
    private int targetMax = maxDelay;
    private boolean lagReset;
    private boolean profiling;
    private int[] profileData;
    /**
     * Size of the game view and its top-left offset on screen, set by setViewSize; paint
     * translates by the offset.
     */
    private int clipWidth;
    private int clipHeight;
    private int offsetX;
    private int offsetY;
    private static int screenWidth;
    private static int screenHeight;
    /**
     * A value of -1 asks setViewSize for the full screen width or height.
     */
    private int requestedWidth = -1;
    private int requestedHeight = -1;
    /**
     * Hide (1) or show (2) request waiting for processVisibility; -1 when none.
     */
    private volatile int pendingState = -1;
    /**
     * Copied from dirty before each repaint; tells paint to black out the area outside the view.
     */
    private volatile boolean clearBorders;
    private volatile boolean dirty;
    /**
     * Set by the loop before repainting and cleared by paint after render, so the loop can tell
     * whether a paint happened.
     */
    private volatile boolean painting;
    /**
     * Resume handling: retrying starts the silent-player attempts, retryTimer counts frame time
     * between them and retryStart records when the last show request arrived.
     */
    private boolean retrying;
    private long retryTimer;
    private volatile long retryStart;
    /**
     * Last state applied by processVisibility, 1 after a pause and 2 after a resume; it starts at
     * 2 so the first hide pauses.
     */
    private int lastState = 2;
    /**
     * The active download; replacing or clearing it makes the old thread stop and drop its result.
     */
    public volatile DownloadThread downloader;

    static {
        // Preset device key codes for two key slots
        keyCodeMap[4] = -8;
        keyCodeMap[9] = -10;
        initFlag = 1;
    }

    public abstract void render(Graphics g);

    public abstract void update();

    /**
     * Returns the shared triangle filler, creating it on the first call.
     */
    public static FrameRenderer getTriangleFiller() {
        if (triangleFiller == null) {
            triangleFiller = new TriangleFiller();
        }
        return triangleFiller;
    }

    public final MIDlet getMIDlet() {
        return midlet;
    }

    /**
     * Creates the lock on first use.
     */
    private Object getPendingLock() {
        if (pendingLock == null) {
            pendingLock = new Object();
        }
        return pendingLock;
    }

    /**
     * Called on the download thread; stores one result, replacing any that processPending has not
     * yet taken. An empty array is stored as null, so onDownloadComplete sees null both for no
     * data and for zero bytes.
     */
    private void queuePending(int type, byte[] data) {
        synchronized(getPendingLock()) {
            hasPending = true;
            pendingKind = type;
            pendingData = data != null && data.length == 0 ? null : data;
        }
    }

    /**
     * Drops any undelivered result; called when a download is cancelled or replaced.
     */
    private void clearPending() {
        synchronized(getPendingLock()) {
            hasPending = false;
            pendingData = null;
        }
    }

    /**
     * Runs on the loop thread each frame. The volatile flags are read without the lock so an idle
     * frame costs no synchronization. The download result is delivered first, then queued tasks
     * run in first-in order, all while holding the pending lock, so a result cannot be replaced
     * mid-delivery.
     */
    public void processPending() {
        if (!hasPending && !hasTasks) {
            return;
        }
        synchronized(getPendingLock()) {
            Runnable callback;
            if (hasPending) {
                hasPending = false;
                onDownloadComplete(pendingKind, pendingData);
                pendingData = null;
            }
            if (hasTasks && pendingTasks != null) {
                while(!pendingTasks.isEmpty()) {
                    callback = (Runnable)pendingTasks.elementAt(0);
                    pendingTasks.removeElementAt(0);
                    callback.run();
                }
                hasTasks = false;
            }
        }
    }

    /**
     * Sleeps for millis milliseconds, yielding first when the wait is 50 ms or more; zero or
     * negative returns at once, and an interrupt just ends the sleep early.
     */
    public static void pause(int millis) {
        if (millis > 0) {
            if (millis >= 50) {
                Thread.yield();
            }
            try {
                Thread.sleep(millis);
            } catch (InterruptedException e) {
            }
        }
    }

    /**
     * Writes 1 for true and 0 for false.
     */
    public static void writeBool(boolean value) {
        writeByte((byte)(value ? 1 : 0));
    }

    /**
     * The write helpers store big-endian at writePos and advance it by the bytes written;
     * writeBuffer must have room for them.
     */
    public static void writeByte(byte value) {
        writeBuffer[writePos] = value;
        ++writePos;
    }

    /**
     * Example: 0x1234 writes 0x12 then 0x34.
     */
    public static void writeShort(short value) {
        writeBuffer[writePos] = (byte)(value >> 8);
        ++writePos;
        writeBuffer[writePos] = (byte)value;
        ++writePos;
    }

    public static void writeChar(char value) {
        writeShort((short)value);
    }

    /**
     * Most significant byte first; -1 writes four 0xFF bytes.
     */
    public static void writeInt(int value) {
        writeBuffer[writePos] = (byte)(value >> 24);
        ++writePos;
        writeBuffer[writePos] = (byte)(value >> 16);
        ++writePos;
        writeBuffer[writePos] = (byte)(value >> 8);
        ++writePos;
        writeBuffer[writePos] = (byte)value;
        ++writePos;
    }

    /**
     * Writes a 16-bit length, then one byte per char keeping only each char's low eight bits, so
     * text above U+00FF does not survive; pair it with readAsciiString.
     */
    public static void writeAsciiString(String str) {
        int len = str.length();
        writeChar((char)len);

        for(int i = 0; i < len; ++i) {
            writeBuffer[writePos] = (byte)str.charAt(i);
            ++writePos;
        }
    }

    // Writes a length-prefixed modified UTF-8 string
    public static void writeUtf8String(String str) {
        int strLen = str.length();
        int utfLen = 0;

        char ch;
        // The first pass sizes the encoding: chars 1..127 take one byte, chars above 2047 take
        // three, and the rest, including char 0, take two; for "aé" that is 1 + 2 = 3.
        for(int i = 0; i < strLen; ++i) {
            ch = str.charAt(i);
            if (ch >= 1 && ch <= 127) {
                ++utfLen;
            } else if (ch > 2047) {
                utfLen += 3;
            } else {
                utfLen += 2;
            }
        }

        // The prefix holds the byte count, not the char count, which readUtf8String uses to know
        // how far to advance.
        writeChar((char)utfLen);

        int j;
        // The fast path copies leading one-byte chars until the first one that needs a longer
        // form.
        for(j = 0; j < strLen; ++j) {
            ch = str.charAt(j);
            if (ch < 1 || ch > 127) {
                break;
            }

            writeBuffer[writePos++] = (byte)ch;
        }

        // Example: é (0xE9) becomes 0xC3 0xA9, and char 0 becomes 0xC0 0x80, so the output never
        // holds a zero byte.
        for(; j < strLen; ++j) {
            ch = str.charAt(j);
            if (ch >= 1 && ch <= 127) {
                writeBuffer[writePos++] = (byte)ch;
            } else if (ch > 2047) {
                writeBuffer[writePos++] = (byte)(0xe0 | ch >> 12 & 0xf);
                writeBuffer[writePos++] = (byte)(0x80 | ch >> 6 & 0x3f);
                writeBuffer[writePos++] = (byte)(0x80 | ch >> 0 & 0x3f);
            } else {
                writeBuffer[writePos++] = (byte)(0xc0 | ch >> 6 & 0x1f);
                writeBuffer[writePos++] = (byte)(0x80 | ch >> 0 & 0x3f);
            }
        }

    }

    /**
     * Any nonzero byte reads as true.
     */
    public static boolean readBool() {
        byte value = readByte();
        if (value != 0) {
            return true;
        } else {
            return false;
        }
    }

    public static byte readByte() {
        return readBuffer[readPos++];
    }

    /**
     * The high byte keeps its sign and the low byte is masked to 0..255; bytes 0xFF 0x80 give
     * -128.
     */
    public static short readShort() {
        return (short)(readBuffer[readPos++] << 8 | readBuffer[readPos++] & 0xff);
    }

    /**
     * Reinterprets the 16 bits as unsigned, so 0xFF 0xFF gives 65535.
     */
    public static char readChar() {
        return (char)readShort();
    }

    /**
     * Java evaluates the operands left to right, so readPos advances in byte order.
     */
    public static int readInt() {
        return readBuffer[readPos++] << 24 | (readBuffer[readPos++] & 0xff) << 16 | (readBuffer[readPos++] & 0xff) << 8 | readBuffer[readPos++] & 0xff;
    }

    /**
     * Each byte maps to the char with the same value 0..255; the 16-bit prefix gives the byte
     * count.
     */
    public static String readAsciiString() {
        char len = readChar();
        char[] chars = new char[len];

        for(int i = 0; i < len; ++i) {
            chars[i] = (char)(readBuffer[readPos + i] & 0xff);
        }

        readPos += len;
        return new String(chars);
    }

    /**
     * The prefix counts bytes, so readPos moves by the encoded length rather than the string's
     * char count; the decoding itself is done by PackReader.decodeUtf8.
     */
    public static String readUtf8String() {
        char len = readChar();
        StringBuffer buffer = new StringBuffer();
        PackReader.decodeUtf8(readBuffer, readPos, len, buffer, 0);
        readPos += len;
        return buffer.toString();
    }

    /**
     * Base-10 form of parseIntWithRadix.
     */
    public static int parseInt(String str, int defaultValue) {
        return parseIntWithRadix(str, defaultValue, 10);
    }

    /**
     * Returns defaultValue when parsing throws for any reason, such as null, empty or out-of-range
     * text.
     */
    public static int parseIntWithRadix(String str, int defaultValue, int radix) {
        try {
            defaultValue = Integer.parseInt(str, radix);
        } catch (Exception e) {
        }
        return defaultValue;
    }

    // Comb sort of the first n values, gap shrink factor about 1.3
    public static void combSort(int[] arr, int n) {
        // Works in place on arr[0..n-1]; an n of 0 or 1 leaves the array unchanged.
        int gap = n;
        n--;
        boolean swapped;

        do {
            if (gap != 1) {
                // 197/256 is about 0.77, so a gap of 10 shrinks to 7, then 5, 3, 2 and 1, where it
                // stays until a pass makes no swap.
                gap = gap * 197 >> 8;
            }

            swapped = false;
            int low = n - gap;

            // Compares each pair that lies gap apart, walking from the top of the range down.
            for(int high = n; low >= 0; --low) {
                if (arr[low] > arr[high]) {
                    int tmp = arr[low];
                    arr[low] = arr[high];
                    arr[high] = tmp;
                    swapped = true;
                }

                --high;
            }
        } while (swapped || gap > 1);

    }

    /**
     * Looks up the IMEI in system properties, trying each key with its last segment upper-cased
     * and then lower-cased, such as phone.IMEI then phone.imei; returns the first non-blank
     * trimmed value, or null when none is set.
     */
    public static String findImei() {
        String result = null;
        String[] keys = new String[]{"com.nokia.mid.imei", "com.nokia.IMEI", "phone.imei"};

        for(int i = 0; i < keys.length; ++i) {
            String key = keys[i];
            int split = key.lastIndexOf('.') + 1;
            String prefix = key.substring(0, split);
            String name = key.substring(split);
            String upper = System.getProperty(new StringBuffer(String.valueOf(prefix)).append(name.toUpperCase()).toString());
            if (upper != null) {
                String trimmed = upper.trim();
                if (trimmed.length() != 0) {
                    return trimmed;
                }
            }

            String lower = System.getProperty(new StringBuffer(String.valueOf(prefix)).append(name.toLowerCase()).toString());
            if (lower != null) {
                String trimmed = lower.trim();
                if (trimmed.length() != 0) {
                    return trimmed;
                }
            }
        }

        return result;
    }

    /**
     * Appends the decimal value with no padding.
     */
    public static void appendInt(StringBuffer buffer, int value) {
        appendIntPadded(buffer, value, 0);
    }

    /**
     * Appends value with leading zeros up to padding digits; 7 with padding 3 gives 007.
     */
    public static void appendIntPadded(StringBuffer buffer, int value, int padding) {
        insertIntAt(buffer, value, padding, buffer.length());
    }

    /**
     * Inserts the decimal form at index, sign first. Digits are inserted at the same index
     * starting from the last one, so each new digit lands before the previous ones.
     */
    public static void insertIntAt(StringBuffer buffer, int value, int padding, int index) {
        if (value < 0) {
            value = -value;
            buffer.insert(index, '-');
            index++;
        }

        // Fast path for magnitudes below 65536; larger values fall back to StringBuffer.insert.
        if (value < 65536) {
            // value * 52429 >>> 19 divides by 10 for this range
            do {
                int quotient = value * 52429 >>> 19;
                // The remainder is value minus quotient times 10, with the multiply done as
                // shifts; for 123 the quotient is 12 and the digit 3.
                buffer.insert(index, (char)('0' + (value - ((quotient << 3) + (quotient << 1)))));
                --padding;
                value = quotient;
            } while(value != 0);

            // Leading zeros end up between the sign and the digits because they are inserted at
            // the same index.
            while(padding > 0) {
                --padding;
                buffer.insert(index, '0');
            }
            return;
        }

        // Here value is at least 65536, so the padding count uses the length of its decimal
        // string.
        buffer.insert(index, value);
        for(padding -= String.valueOf(value).length(); padding > 0; --padding) {
            buffer.insert(index, '0');
        }
    }

    /**
     * Reads the store named by the decimal id and joins all its records in ID order 1..n, the
     * layout saveRecord writes. Any failure, including a missing store, returns null, and the
     * store is closed either way.
     */
    public byte[] loadRecord(int id) {
        RecordStore recordStore = null;
        byte[] data = null;

        byte[] result;
        try {
            recordStore = RecordStore.openRecordStore(String.valueOf(id), false);
            if (recordStore != null) {
                int recordCount = recordStore.getNumRecords();
                int totalSize = 0;

                int recordId;
                int size;
                // The first pass sizes one array for every record so the second pass can copy
                // straight into it.
                for(recordId = 1; recordId <= recordCount; ++recordId) {
                    size = recordStore.getRecordSize(recordId);
                    totalSize += size;
                }

                data = new byte[totalSize];
                int dataOffset = 0;

                for(recordId = 1; recordId <= recordCount; ++recordId) {
                    size = recordStore.getRecord(recordId, data, dataOffset);
                    dataOffset += size;
                }
            }

            result = data;
        } catch (Throwable e) {
            result = null;
        }

        if (recordStore != null) {
            try {
                recordStore.closeRecordStore();
            } catch (Throwable e) {
            }
        }

        return result;
    }

    // Replaces the store with the data split into 4096-byte records; null just deletes it
    public boolean saveRecord(int id, byte[] data) {
        boolean success = true;
        String recordStoreName = String.valueOf(id);
        RecordStore recordStore = null;

        try {
            // Deleting first means records from an earlier, larger save never remain.
            String[] storeNames = RecordStore.listRecordStores();
            if (storeNames != null) {
                for(int nameIndex = 0; nameIndex < storeNames.length; ++nameIndex) {
                    if (recordStoreName.equals(storeNames[nameIndex])) {
                        RecordStore.deleteRecordStore(recordStoreName);
                        break;
                    }
                }
            }

            if (data != null) {
                recordStore = RecordStore.openRecordStore(recordStoreName, true);
                int maxRecordSize = 4096;
                // Rounds up: 10000 bytes make 3 records of 4096, 4096 and 1808 bytes, and an empty
                // array leaves an empty store.
                int recordCount = (data.length + maxRecordSize - 1) / maxRecordSize;
                int offset = 0;

                for(int index = 1; index <= recordCount; ++index) {
                    int chunkSize = data.length - offset;
                    if (chunkSize > maxRecordSize) {
                        chunkSize = maxRecordSize;
                    }

                    recordStore.addRecord(data, offset, chunkSize);
                    offset += chunkSize;
                }
            }
        } catch (Throwable e) {
            // Any failure returns false; the old store may already have been deleted by then.
            success = false;
        }

        if (recordStore != null) {
            try {
                recordStore.closeRecordStore();
            } catch (Throwable e) {
            }
        }

        return success;
    }

    /**
     * Only the first call sets the flags; later calls leave them as they are.
     */
    public synchronized void enableAll(boolean enableStorage) {
        if (!initialized) {
            initialized = true;
            enabled = true;
            keysDirty = true;
            boolValue = true;
        }

    }

    private void prepareStart() {
    }

    private void prepareFrame() {
    }

    /**
     * Delegates to Resources.
     */
    public final byte[] loadResource(int id) {
        return Resources.getBytes(id);
    }

    public void releaseResources() {
        Resources.reset();
    }

    /**
     * After buildStringCache has run this is a plain array lookup; otherwise it decodes the UTF-8
     * bytes between entry index and entry index + 1, returning null if decoding throws.
     */
    public final String getString(int index) {
        if (stringsArr != null) {
            return stringsArr[index];
        } else {
            char start = stringIdx[index];
            int length = stringIdx[index + 1] - start;
            if (stringIdx[0] != 0) {
                length -= 2;
            }

            String str = null;

            try {
                str = new String(stringBytes, start, length, "UTF-8");
            } catch (Exception e) {
            }

            return str;
        }
    }

    /**
     * Replaces the current table. The resource holds a 16-bit count, then for each string a 16-bit
     * length and its bytes, so the byte array is the resource length minus two bytes per prefix:
     * count 2 with lengths 3 and 4 gives 13 - 6 = 7 bytes. An id of -1 just clears the table.
     */
    public final void loadStringTable(int id) {
        this.stringsArr = null;
        this.stringBytes = null;
        this.stringIdx = null;
        Resources.touch();
        if (id != -1) {
            try {
                DataInputStream stream = Resources.openStream(id);
                stringIdx = new char[stream.readShort() + 1];
                stringBytes = new byte[Resources.getLength(id) - (stringIdx.length << 1)];
                char offset = 0;

                int i;
                for(i = 0; i < stringIdx.length - 1; ++i) {
                    // Each entry records where its string starts, and the extra final entry holds
                    // the end, so entry i + 1 minus entry i is string i's length.
                    stringIdx[i] = offset;
                    short len = stream.readShort();
                    if (len > 0) {
                        stream.readFully(stringBytes, offset, len);
                    }

                    offset += len;
                }

                stringIdx[i] = offset;
            } catch (Exception e) {
            }

            // Errors during reading are swallowed, and whatever was loaded is then decoded.
            this.buildStringCache();
        }
    }

    /**
     * Decodes every string once and drops the raw bytes and the index, so afterwards getString
     * only reads stringsArr.
     */
    private void buildStringCache() {
        this.stringsArr = null;
        if (stringBytes != null) {
            String[] strings = new String[this.stringIdx.length - 1];

            for (int i = 0; i < strings.length; ++i) {
                strings[i] = this.getString(i);
            }

            this.stringsArr = strings;
            this.stringBytes = null;
            this.stringIdx = null;
        }

    }

    public void fillTriangle(Graphics g, int x1, int y1, int x2, int y2, int x3, int y3, int alpha) {
        getTriangleFiller().render(g, x1, y1, x2, y2, x3, y3, alpha);
    }

    /**
     * Thin wrapper over Graphics.drawRGB.
     */
    public static void drawPixels(Graphics g, int[] pixels, int offset, int stride, int x, int y, int width, int height, boolean processAlpha) {
        g.drawRGB(pixels, offset, stride, x, y, width, height, processAlpha);
    }

    /**
     * Created on first use and reused by the text helpers below.
     */
    public TextRenderer getFont() {
        if (this.textRenderer == null) {
            this.textRenderer = new TextRenderer();
        }

        return this.textRenderer;
    }

    public void setSprites(SpriteFrame[] sprites) {
        this.getFont().setGlyphs(sprites);
    }

    public int getFontHeight() {
        return this.getFont().getHeight();
    }

    public int getCharWidth(char ch) {
        return this.getFont().charWidth(ch);
    }

    public void drawString(Graphics g, String str, int x, int y, int anchor) {
        this.getFont().drawString(g, str, x, y, anchor);
    }

    public void drawChar(Graphics g, char ch, int x, int y, int anchor) {
        this.getFont().drawChar(g, ch, x, y, anchor);
    }

    /**
     * For an opaque image the alpha byte is forced to 0xFF; a transparent one keeps the caller's
     * alpha, so 0x00FF0000 gives a fully transparent fill.
     */
    public Image createImage(int width, int height, boolean transparent, int baseColor) {
        if (!transparent) {
            baseColor |= 0xff000000;
        }

        return DirectUtils.createImage(width, height, baseColor);
    }

    // Reads pixels and clears those matching the 0xF000F0 color key
    public static void readImageAlpha(Image image, int[] output, int off, int scanlen, int x, int y, int width, int height) {
        // The compare uses only the high four bits of each colour channel and ignores alpha, so
        // 0xF305F7 also matches and is cleared.
        image.getRGB(output, off, scanlen, x, y, width, height);

        for(int i = 0; i < height; ++i) {
            for(int j = 0; j < width; ++j) {
                if ((output[off + j] & 0xf0f0f0) == 0xf000f0) {
                    output[off + j] = 0;
                }
            }

            // off moves by scanlen each row, so the rows need not be packed.
            off += scanlen;
        }

    }

    /**
     * Parses a bit-packed map resource, most significant bit first, and reports it through the
     * callbacks below in stream order. After a header byte come three optional sections, each
     * present only when its flag bit is 1: a 10-bit header value, the tile layer with its cell
     * grid, and groups of placed tiles.
     */
    public final void loadMap(int id) {
        this.byteStream = Resources.openStream(id);
        this.curByte = 0;
        this.bitsInByte = 0;
        // True when the first byte's top bit is set; in that case six padding bits follow each
        // section, and skipBits consumes them.
        boolean padded = this.readBits(8) << 24 < 0;
        if (this.readFlag()) {
            this.onMapHeader(this.readBits(10));
            if (padded) {
                this.skipBits();
            }
        }

        if (this.readFlag()) {
            int tileWidth = this.readBits(8);
            int tileHeight = this.readBits(12);
            int palette = this.readSignedBits(17);
            int offset = this.readBits(10);
            int stride = this.readBits(10);
            int baseZ = this.readFlag() ? this.readBits(10) : -1;
            int count = this.readBits(12);
            this.onLayerInit(tileWidth, tileHeight, palette, offset, stride, baseZ, count);
            // Slot 0 stays zero, so a cell index of 0 maps to 0.
            char[] tiles = new char[count + 1];
            int indexBits = this.readBits(4);

            int i = 0;
            while(i < count) {
                int value = this.readBits(indexBits) - 1;
                i++;
                // Packs the one-based index read: value % tileHeight + 1 goes in the low bits and
                // value / tileHeight from bit 12 up; with tileHeight 8, a read of 11 gives 3 | 1
                // << 12 = 4099.
                tiles[i] = (char)(value % tileHeight + 1 | value / tileHeight << 12);
            }

            i = 0;
            while(i < count) {
                i++;
                this.onCellTile(baseZ, tiles[i]);
            }

            if (padded) {
                this.skipBits();
            }

            int width = this.readBits(12);
            int height = this.readBits(12);
            this.onMapSize(width, height);

            // Bits per cell index are the bit length of count: count 5 (binary 101) gives 3 bits,
            // enough for indexes 0..5.
            int cellBits = 0;
            for(int n = count; n > 0; n >>= 1) {
                cellBits++;
            }

            for(int y = 0; y < height; ++y) {
                for(int x = 0; x < width; ++x) {
                    this.onCellSet(x, y, tiles[this.readBits(cellBits)]);
                }
            }
        }

        if (this.readFlag()) {
            int rowStride = this.readBits(16);
            int baseX = this.readBits(10);
            int baseY = this.readBits(10);
            int groupCount = this.readBits(10);
            int deltaBits = this.readBits(5);

            for(int group = 0; group < groupCount; ++group) {
                int tile = this.readBits(10);
                int cellCount = this.readBits(12);
                this.onSpriteTile(tile, cellCount);
                int[] positions = new int[cellCount];
                int position = 0;

                int i;
                for(i = 0; i < cellCount; ++i) {
                    // Positions are stored as deltas from the previous one, then split into column
                    // and row by rowStride; with a stride of 20, position 45 lands at x = baseX +
                    // 5, y = baseY + 2.
                    positions[i] = position += this.readBits(deltaBits);
                }

                for(i = 0; i < cellCount; ++i) {
                    this.onCellDraw(tile, baseX + positions[i] % rowStride, baseY + positions[i] / rowStride);
                }

                if (padded) {
                    this.skipBits();
                }
            }
        }

        this.byteStream = null;
    }

    /**
     * Consumes the six padding bits after a section in padded maps.
     */
    private void skipBits() {
        this.readBits(6);
    }

    // Reads count bits, most significant first
    public final int readBits(int count) {
        int result = 0;
        int shift = count;

        // Example: reading 3 bits and then 5 from the byte 0xB4 gives 101 = 5 and 10100 = 20.
        while(shift > 0) {
            if (this.bitsInByte == 0) {
                try {
                    this.curByte = this.byteStream.read();
                } catch (Exception e) {
                }

                this.bitsInByte = 8;
            }

            int take = Math.min(shift, this.bitsInByte);
            bitsInByte -= take;
            shift -= take;
            // Takes the next take bits below the unread boundary and shifts them into place above
            // the bits still to come.
            result |= (curByte >> bitsInByte & ~(-1 << take)) << shift;
        }

        return result;
    }

    /**
     * Sign-extends the low bits, so 17 bits of all ones read as -1.
     */
    public final int readSignedBits(int bits) {
        return this.readBits(bits) << 32 - bits >> 32 - bits;
    }

    public final boolean readFlag() {
        if (this.readBits(1) == 1) {
            return true;
        }
        return false;
    }

    /**
     * Hooks called by loadMap; they are empty here so subclasses override only what they need.
     */
    public void onMapHeader(int flags) {
    }

    public void onLayerInit(int tileWidth, int tileHeight, int palette, int offset, int stride, int baseZ, int count) {
    }

    public void onCellTile(int type, int frame) {
    }

    public void onMapSize(int width, int height) {
    }

    public void onCellSet(int x, int y, int value) {
    }

    public void onSpriteTile(int tile, int count) {
    }

    public void onCellDraw(int frame, int x, int y) {
    }

    // Binary search in values[0..count]; returns the insertion point when not found
    public static int findIndex(int[] values, int count, int target) {
        // count is the last valid index, not the length; searching {2, 5, 9} with count 2 returns
        // 2 for 6 and 1 for 5.
        int low = 0;

        while(low <= count) {
            int mid = low + count >> 1;
            int value = values[mid];
            if (value < target) {
                low = mid + 1;
                continue;
            }

            if (value <= target) {
                return mid;
            }

            count = mid - 1;
        }

        return count + 1;
    }

    /**
     * Loads a layer resource once; ids already present, compared on their low 15 bits, return at
     * once. The new layer gets the next row index in every per-layer table, and each section of
     * the stream fills one table in order.
     */
    public void loadLayer(int id) {
        if (this.layerIds != null) {
            for(int i = 0; i < this.layerIds.length; ++i) {
                if (id == (this.layerIds[i] & 0x7fff)) {
                    return;
                }
            }
        }

        this.layerIds = this.appendShort(this.layerIds, (short)id);
        int layer = this.layerIds.length - 1;

        try {
            this.layerStream = Resources.openStream(id);
            // The first byte is skipped.
            this.layerStream.read();
            int frameCount = this.layerStream.readChar();
            this.layerFrameRanges = this.appendIntRow(this.layerFrameRanges, frameCount);
            int[] frames = this.layerFrameRanges[layer];
            // Frame runs come first as lengths, and their sum is the number of parts.
            int partCount = this.readRunLengths(frames);

            int i;
            for(i = 0; i < frameCount; ++i) {
                // Keeps six bits of each signed value at bits 10 to 15; setSpriteState reads them
                // back sign-extended.
                frames[i] |= (0x3f & this.readSignedVar()) << 10;
            }

            this.layerPartTypes = this.appendByteRow(this.layerPartTypes, partCount);
            byte[] partBytes = this.layerPartTypes[layer];
            this.layerPartData = this.appendIntRow(this.layerPartData, partCount);
            int[] parts = this.layerPartData[layer];

            int value = 0;
            // Each value's low byte is the part type, and its high byte stays as the low bits of
            // the part data below the fields readBitFields adds.
            for(i = 0; i < partCount; ++i) {
                value = this.readUnsignedVar();
                partBytes[i] = (byte)value;
                parts[i] = value >> 8;
            }

            this.readBitFields(parts);
            char animCount = this.layerStream.readChar();
            this.layerPieceStart = this.appendCharRow(this.layerPieceStart, animCount);
            this.layerPieceRanges = this.appendIntRow(this.layerPieceRanges, animCount);
            int stepCount = this.readRunLengths(this.layerPieceRanges[layer]);
            this.layerPieceFlags = this.appendIntRow(this.layerPieceFlags, stepCount);
            int[] steps = this.layerPieceFlags[layer];

            // Two-bit transform flags packed four to a byte
            int bitsLeft = 0;
            for(i = 0; i < stepCount; ++i) {
                if (bitsLeft == 0) {
                    value = this.readUnsignedVar();
                    bitsLeft = 8;
                }

                bitsLeft -= 2;
                // Each byte yields four flags from the top pair down: 0xB4 gives 2, 3, 1, 0.
                steps[i] = 3 & value >> bitsLeft;
            }

            this.readBitFields(steps);
            int total = 0;

            // The second lengths per animation set where each animation's pieces start, so pieces
            // are laid out back to back and total is their combined count.
            for(i = 0; i < animCount; ++i) {
                int len = this.readUnsignedVar();
                this.layerPieceRanges[layer][i] |= len << 8;
                this.layerPieceStart[layer][i] = (char)total;
                total += len;
            }

            this.layerPieceCoords = this.appendIntRow(this.layerPieceCoords, total);
            this.layerPieceMeta = this.appendCharRow(this.layerPieceMeta, total);
            int[] cells = this.layerPieceCoords[layer];
            char[] info = this.layerPieceMeta[layer];

            // Three passes fill each piece word: a signed value in bits 21 to 31, a second signed
            // 11-bit value in bits 10 to 20, and an unsigned value ORed into the low bits.
            for(i = 0; i < total; ++i) {
                cells[i] = this.readSignedVar() << 21;
            }

            for(i = 0; i < total; ++i) {
                cells[i] |= this.readSignedVar() << 21 >>> 11;
            }

            for(i = 0; i < total; ++i) {
                cells[i] |= this.readUnsignedVar();
            }

            // Meta is the first value shifted left by 6 with the second ORed in.
            for(i = 0; i < total; ++i) {
                info[i] = (char)(this.readUnsignedVar() << 6);
            }

            for(i = 0; i < total; ++i) {
                info[i] |= (char)this.readUnsignedVar();
            }

            char extraCount = this.layerStream.readChar();
            this.layerTags = this.appendCharRow(this.layerTags, extraCount);

            for(i = 0; i < extraCount; ++i) {
                this.layerTags[layer][i] = (char)this.readUnsignedVar();
            }
        } catch (Exception e) {
        }

        // Any read error is caught above, leaving the tables filled only as far as reading got.
        this.layerStream = null;
    }

    // Stores (running offset << 16 | length) per entry and returns the total length
    private int readRunLengths(int[] table) throws Exception {
        int offset = 0;
        int idx = 0;

        // Example: lengths 3 and 5 store 3 and 3 << 16 | 5, and the method returns 8.
        while(idx < table.length) {
            int len = this.readUnsignedVar();
            table[idx++] = offset << 16 | len;
            offset += len;
        }

        return offset;
    }

    /**
     * ORs three fields into each entry in three passes: an unsigned value into bits 22 to 31, then
     * a signed 10-bit value into bits 12 to 21 and another into bits 2 to 11; drawCell takes them
     * apart again.
     */
    private void readBitFields(int[] array) throws Exception {
        int totalCount = array.length;

        int v;
        for(v = 0; v < totalCount; ++v) {
            array[v] |= this.readUnsignedVar() << 22;
        }

        for(v = 0; v < totalCount; ++v) {
            array[v] |= this.readSignedVar() << 22 >>> 10;
        }

        for(v = 0; v < totalCount; ++v) {
            array[v] |= this.readSignedVar() << 22 >>> 20;
        }

    }

    // A byte value of 255 escapes to a following 16-bit value
    private int readUnsignedVar() throws Exception {
        int data = this.layerStream.read();
        if (data == 255) {
            return this.layerStream.readChar();
        }
        return data;
    }

    // A byte value of -128 escapes to a following 16-bit value
    private int readSignedVar() throws Exception {
        byte data = this.layerStream.readByte();
        if (data == -128) {
            return this.layerStream.readShort();
        }
        return data;
    }

    /**
     * Returns a new array one element longer with val at the end; null counts as empty.
     */
    private short[] appendShort(short[] arr, short val) {
        if (arr == null) {
            arr = new short[0];
        }

        short[] newArr = new short[arr.length + 1];
        System.arraycopy(arr, 0, newArr, 0, arr.length);
        newArr[arr.length] = val;
        return newArr;
    }

    /**
     * Adds a zeroed row of cols entries; existing rows are shared, not copied.
     */
    private int[][] appendIntRow(int[][] arr, int cols) {
        if (arr == null) {
            arr = new int[0][];
        }

        int[][] newArr = new int[arr.length + 1][];
        System.arraycopy(arr, 0, newArr, 0, arr.length);
        newArr[arr.length] = new int[cols];
        return newArr;
    }

    private byte[][] appendByteRow(byte[][] arr, int cols) {
        if (arr == null) {
            arr = new byte[0][];
        }

        byte[][] newArr = new byte[arr.length + 1][];
        System.arraycopy(arr, 0, newArr, 0, arr.length);
        newArr[arr.length] = new byte[cols];
        return newArr;
    }

    private char[][] appendCharRow(char[][] arr, int cols) {
        if (arr == null) {
            arr = new char[0][];
        }

        char[][] newArr = new char[arr.length + 1][];
        System.arraycopy(arr, 0, newArr, 0, arr.length);
        newArr[arr.length] = new char[cols];
        return newArr;
    }

    /**
     * Grows to exactly minCap, keeping existing values, and never shrinks.
     */
    private short[] ensureShortCapacity(short[] arr, int minCap) {
        if (arr == null) {
            arr = new short[0];
        }

        if (minCap > arr.length) {
            short[] newArr = new short[minCap];
            System.arraycopy(arr, 0, newArr, 0, arr.length);
            arr = newArr;
        }

        return arr;
    }

    /**
     * Resets the sprite slot to entry col of layerId. The layer must already be loaded, as the
     * search stops only on a match. Field 3 is the six-bit value at bits 10 to 15 of that frame
     * run, sign-extended, so 0x3f reads as -1; the remaining fields start at 0.
     */
    public void setSpriteState(int slot, int layerId, int col) {
        int layer;
        for(layer = 0; layerId != (this.layerIds[layer] & 0x7fff); ++layer) {
        }

        int base = slot * 8;
        spriteStates = this.ensureShortCapacity(spriteStates, base + 8);
        spriteStates[base + 0] = (short)layer;
        spriteStates[base + 1] = (short)col;
        spriteStates[base + 2] = 0;
        spriteStates[base + 3] = (short)(this.layerFrameRanges[layer][col] << 16 >> 26);
        spriteStates[base + 4] = 0;
        spriteStates[base + 5] = 0;
        spriteStates[base + 6] = 0;
        spriteStates[base + 7] = 0;
    }

    /**
     * Returns -1 when the layer is not loaded.
     */
    private int indexOfLayer(int layerId) {
        int result = -1;

        for(int i = 0; i < this.layerIds.length; ++i) {
            if (layerId == (this.layerIds[i] & 0x7fff)) {
                result = i;
                break;
            }
        }

        return result;
    }

    /**
     * Remembers the layer for drawCell and draws one animation entry at x, y.
     */
    public void drawLayer(Graphics g, SpriteFrame[] sprites, int layerId, int entry, int x, int y, int direction) {
        this.currentLayer = this.indexOfLayer(layerId);
        this.drawCell(g, sprites, entry, x, y, direction);
    }

    /**
     * Draws every step of the entry in order. Each sprite's anchor is moved by the step's offset
     * only for the paint call and restored afterward, so the shared SpriteFrame objects keep their
     * anchors.
     */
    private void drawCell(Graphics g, SpriteFrame[] sprites, int entry, int offsetX, int offsetY, int direction) {
        int entryData = this.layerPieceRanges[this.currentLayer][entry];
        int dataOffset = entryData >>> 16;
        int[] cellData = this.layerPieceFlags[this.currentLayer];
        int dataEnd = dataOffset + (entryData & 0xff);

        while(dataOffset < dataEnd) {
            // Sprite index in the top 10 bits, then signed x and y offsets, then the transform
            int packedData = cellData[dataOffset++];
            int deltaX = packedData << 10 >> 22;
            int deltaY = packedData << 20 >> 22;
            SpriteFrame currentSprite = sprites[packedData >>> 22];
            currentSprite.anchorX += deltaX;
            currentSprite.anchorY += deltaY;
            // The step's transform bits are XORed with direction.
            currentSprite.paintAt(g, offsetX, offsetY, packedData & 3 ^ direction);
            currentSprite.anchorX -= deltaX;
            currentSprite.anchorY -= deltaY;
        }

    }

    /**
     * Called once per frame by the game. Swapping turns the gathered events into the readable
     * snapshot. The new gathering array starts with only the snapshot's held bits, and any slot
     * with presses is marked held in the snapshot, so a press and release within one frame reads
     * as both pressed and released. The cached masks are cleared.
     */
    public void swapKeyState() {
        synchronized(this.keyLock) {
            this.beforeKeyUpdate();
            byte[] tmp = this.keyStates;
            this.keyStates = this.prevKeyStates;
            this.prevKeyStates = tmp;

            for(int i = 0; i < 128; ++i) {
                this.prevKeyStates[i] = (byte)(this.keyStates[i] & 0x40);
                if ((this.keyStates[i] & 0x3f) != 0) {
                    this.keyStates[i] |= 0x40;
                }
            }

            this.keysChangedPrev = this.keysChanged;
            this.keysChanged = false;
            this.keyMaskA = 1;
            this.keyMaskB = 1;
            this.keyMaskC = 1;
            this.afterKeyUpdate();
        }
    }

    /**
     * Clears the snapshot; keys that were held are recorded as released in the gathering array, so
     * the next swap reports their release. Slot 0 is left alone.
     */
    public void resetKeyState() {
        synchronized(this.keyLock) {
            for(int i = 1; i < 128; ++i) {
                if ((this.keyStates[i] & 0x40) != 0) {
                    this.prevKeyStates[i] = -128;
                } else {
                    this.prevKeyStates[i] = 0;
                }

                this.keyStates[i] = 0;
            }

            this.keysChanged = false;
            this.keysChangedPrev = false;
            this.keyMaskA = 1;
            this.keyMaskB = 1;
            this.keyMaskC = 1;
        }
    }

    /**
     * True while the snapshot marks the key held or pressed this frame.
     */
    public boolean wasKeyPressed(byte keyCode) {
        return this.hasKeyFlag(keyCode, (byte)64);
    }

    public boolean wasKeyReleased(byte keyCode) {
        return this.hasKeyFlag(keyCode, (byte)-128);
    }

    /**
     * Lets code press a key slot directly, bypassing keyCodeMap; invalid ids are ignored.
     */
    public void pressKey(byte keyIndex) {
        int index = this.keyIndex(keyIndex);
        if (index > 0) {
            this.setKeyDown(index, true);
        }

    }

    public void releaseKey(byte keyIndex) {
        int index = this.keyIndex(keyIndex);
        if (index > 0) {
            this.setKeyDown(index, false);
        }

    }

    // Maps key ids -64..63 to slots; negative ids go to slots above 63
    private int keyIndex(int id) {
        // Example: 5 stays 5, -3 becomes 66, and 0, 64 or -65 give -1.
        if (id != 0 && id < 64 && id >= -64) {
            if (id < 0) {
                id = 63 - id;
            }
        } else {
            id = -1;
        }

        return id;
    }

    private boolean hasKeyFlag(byte keyIndex, byte flag) {
        if ((this.getKeyState(keyIndex) & flag) != 0) {
            return true;
        } else {
            return false;
        }
    }

    private byte getKeyState(byte keyIndex) {
        byte result = 0;
        int index = this.keyIndex(keyIndex);
        if (index >= 0) {
            result = this.keyStates[index];
        }

        return result;
    }

    /**
     * System key events are mapped to slots in handleKey; mapKeyCode passes the code through
     * unchanged.
     */
    public void keyPressed(int keyCode) {
        this.handleKey(this.mapKeyCode(keyCode), true);
    }

    public void keyReleased(int keyCode) {
        this.handleKey(this.mapKeyCode(keyCode), false);
    }

    /**
     * Repeats are ignored, so holding a key counts as one press.
     */
    public void keyRepeated(int keyCode) {
    }

    /**
     * Runs on the event thread. Any press that is not a listed soft key sets keysChanged. A press
     * updates every slot whose code matches, but only if that slot is not already held, so a
     * repeated down event is not counted again; a release always goes through.
     */
    private void handleKey(int keyCode, boolean pressed) {
        if (keyCode != 0) {
            synchronized(this.keyLock) {
                if (pressed) {
                    boolean isSoftKey = false;
                    if (softKeys != null) {
                        for(int i = softKeys.length - 1; i >= 0; --i) {
                            if (keyCode == softKeys[i]) {
                                isSoftKey = true;
                                break;
                            }
                        }
                    }

                    if (!isSoftKey) {
                        this.keysChanged = true;
                    }
                }

                for(int i = 1; i < 64; ++i) {
                    if (keyCodeMap[i] == keyCode && (!pressed || (this.prevKeyStates[i] & 0x40) == 0)) {
                        this.setKeyDown(i, pressed);
                    }
                }
            }

        }
    }

    // Low six bits count presses, 0x40 marks held, 0x80 marks released
    private void setKeyDown(int keyIndex, boolean down) {
        synchronized(this.keyLock) {
            // The count saturates at 63 so it never reaches the flag bits. A release of a key that
            // is not held does nothing; a held key with two presses, 0x42, becomes 0x82.
            byte count = (byte) (this.prevKeyStates[keyIndex] & 0x3f);
            if (down) {
                if (count < 63) {
                    ++count;
                }

                prevKeyStates[keyIndex] = (byte)(0x40 | count);
                this.keysChanged = true;
            } else if ((this.prevKeyStates[keyIndex] & 0x40) != 0) {
                this.prevKeyStates[keyIndex] = (byte)(0x80 | count);
            }
        }

    }

    private int mapKeyCode(int keyCode) {
        return keyCode;
    }

    private void beforeKeyUpdate() {
    }

    private void afterKeyUpdate() {
    }

    /**
     * Bitmask of slots 1..31 that are held or pressed in the snapshot, computed once per frame.
     */
    public int getKeyMask() {
        if (this.keyMaskB == 1) {
            this.keyMaskB = this.computeKeyMask((byte)64);
        }

        return this.keyMaskB;
    }

    private int computeKeyMask(byte flag) {
        int mask = 0;

        for(int i = 1; i < 32; ++i) {
            if ((this.keyStates[i] & flag) != 0) {
                mask |= 1 << i;
            }
        }

        return mask;
    }

    private void initScreen() {
    }

    /**
     * Uses the game action constants themselves as slot numbers, so each action's slot holds the
     * device key code for that action; digits fill slots 16..25, and star and pound fill 26 and
     * 27.
     */
    private void initInput() {
        int[] actions = new int[]{UP, LEFT, RIGHT, DOWN, FIRE};

        for(int i = 0; i < actions.length; ++i) {
            keyCodeMap[actions[i]] = this.getKeyCode(actions[i]);
        }

        for(int digit = 0; digit < 10; ++digit) {
            keyCodeMap[16 + digit] = KEY_NUM0 + digit;
        }

        keyCodeMap[26] = KEY_STAR;
        keyCodeMap[27] = KEY_POUND;
        keyCodeMap[28] = -6;
        keyCodeMap[29] = -7;
    }

    private void initView() {
    }

    /**
     * Pointer events go to the handlers below before the superclass.
     */
    public void pointerPressed(int x, int y) {
        this.handlePointerDown(x, y, 0, 0L);
        super.pointerPressed(x, y);
    }

    public void pointerReleased(int x, int y) {
        this.handlePointerUp(x, y, 0, 0L);
        super.pointerReleased(x, y);
    }

    public void pointerDragged(int x, int y) {
        this.handlePointerDrag(x, y, 0, 0L);
        super.pointerDragged(x, y);
    }

    public final void handlePointerDown(int x, int y, int pointerId, long time) {
    }

    public final void handlePointerUp(int x, int y, int pointerId, long time) {
    }

    public final void handlePointerDrag(int x, int y, int pointerId, long time) {
    }

    private void clearInput() {
    }

    /**
     * Both setters reorder and clamp the bounds at once, so they can be set in any order.
     */
    public void setMaxDelay(int delay) {
        this.targetMax = delay;
        this.updateTimingBounds();
    }

    public void setMinDelay(int delay) {
        this.targetMin = delay;
        this.updateTimingBounds();
    }

    public int getFrameDelay() {
        return frameDelay;
    }

    /**
     * Example: targetMin 30 and targetMax 20 give minDelay 20 and maxDelay 30; minDelay is at
     * least 0 and maxDelay at least 1.
     */
    private void updateTimingBounds() {
        minDelay = Math.min(this.targetMin, this.targetMax);
        minDelay = Math.max(minDelay, 0);
        maxDelay = Math.max(this.targetMin, this.targetMax);
        maxDelay = Math.max(maxDelay, 1);
    }

    private long now() {
        return System.currentTimeMillis();
    }

    // Sleeps off accumulated slack so frames keep at least the minimum delay
    private void updateFrameTiming() {
        long currentTime = this.now();
        // After a reset, such as a state change or a hidden frame, the next frame starts from
        // minDelay with no slack.
        if (this.resetTiming) {
            this.resetTiming = false;
            frameDelay = minDelay;
            lagAccumulator = 0;
            if (this.profiling) {
                this.lagReset = true;
            }
        } else {
            int elapsed = (int)(currentTime - lastTickTime);
            int delay = elapsed;
            if (delay < this.minDelay) {
                delay = this.minDelay;
            }

            if (this.profiling) {
                this.profileData[1] = elapsed;
            }

            if (elapsed < 0) {
                elapsed = 0;
            }

            // Slack added this frame: with minDelay 10 and a 4 ms frame the diff is 6. It is
            // clamped to plus or minus 250 per frame and plus or minus 500 overall.
            int diff = delay - elapsed;
            if (diff > 250) {
                diff = 250;
            } else if (diff < -250) {
                diff = -250;
            }

            this.lagAccumulator += diff;
            if (this.lagAccumulator > 500) {
                this.lagAccumulator = 500;
            } else if (this.lagAccumulator < -500) {
                this.lagAccumulator = -500;
            }

            // Once slack passes 40 ms, the elapsed time is added back, an eighth of the total is
            // slept, and the full time since the last tick is then subtracted, so the accumulator
            // drains as time is spent. Example: slack 44 after a 4 ms frame becomes 48, the loop
            // sleeps 6 ms, and a measured 10 ms leaves 38.
            if (this.lagAccumulator > 40) {
                this.lagAccumulator -= -elapsed;
                pause(this.lagAccumulator / 8);
                currentTime = this.now();
                int timeDelta = Math.max((int)(currentTime - lastTickTime), 0);

                // Profiling splits the measured time into the expected sleep and any over- or
                // under-run.
                if (this.profiling) {
                    int sleepTime = this.lagAccumulator / 8;
                    int expectedDelta = this.profileData[1] + sleepTime;
                    if (timeDelta >= expectedDelta) {
                        this.profileData[4] = timeDelta - expectedDelta;
                        this.profileData[3] = 0;
                    } else {
                        this.profileData[4] = 0;
                        this.profileData[3] = expectedDelta - timeDelta;
                        sleepTime -= expectedDelta - timeDelta;
                    }

                    this.profileData[2] = sleepTime;
                }

                this.lagAccumulator += -timeDelta;
            } else if (this.profiling) {
                this.profileData[2] = 0;
                this.profileData[4] = 0;
                this.profileData[3] = 0;
            }

            // frameDelay is at least minDelay and capped at maxDelay; updateRetryTimer adds it as
            // the frame time.
            if (delay > this.maxDelay) {
                this.frameDelay = this.maxDelay;
            } else {
                this.frameDelay = delay;
            }

            if (this.profiling) {
                this.profileData[5] = this.frameDelay;
            }
        }

        // Every call, reset or not, stamps the tick time for the next measurement.
        this.lastTickTime = currentTime;
    }

    private final void prepareRender() {
    }

    private void initTiming() {
    }

    private void updateEffects() {
    }

    private void initPlatform() {
    }

    /**
     * Called on the system paint thread. It draws only while the loop's painting flag is set, so
     * repaints the system makes on its own are skipped; when hidden or without a Graphics it only
     * marks the view dirty. Clearing painting after render is what lets the loop's wait end.
     */
    public final void paint(Graphics g) {
        if (this.isShown() && g != null) {
            if (!this.painting) {
                return;
            }
            this.getScreenWidth();
            this.getScreenHeight();
            // Translation and borders are needed only when the view differs in size from the
            // screen.
            if (screenWidth != this.clipWidth || screenHeight != this.clipHeight) {
                if (this.clearBorders) {
                    // Black out the borders around the centered view
                    int border = screenHeight - this.clipHeight + 1 >>> 1;
                    g.setColor(0xff000000);
                    if (border > 0) {
                        if (this.offsetY > 0) {
                            g.fillRect(0, 0, screenWidth, this.offsetY);
                        }

                        g.fillRect(0, screenHeight - border, screenWidth, border);
                    }

                    border = screenWidth - this.clipWidth + 1 >>> 1;
                    if (border > 0) {
                        if (this.offsetX > 0) {
                            g.fillRect(0, this.offsetY, this.offsetX, this.clipHeight);
                        }

                        g.fillRect(screenWidth - border, this.offsetY, border, this.clipHeight);
                    }
                }

                g.translate(this.offsetX, this.offsetY);
            }

            // The clip is set after the translation so it covers the view in view coordinates.
            this.setClipRegion(g);
            this.render(g);
            this.painting = false;
        } else {
            this.dirty = true;
        }
    }

    /**
     * Centres a width by height view on the logical screen, where zero or negative asks for the
     * full size. Negative offsets are bumped by one before halving so the shift rounds toward
     * zero: a width 3 larger than the screen gives -1, not -2.
     */
    public void setViewSize(int width, int height) {
        this.dirty = true;
        this.requestedWidth = width;
        this.requestedHeight = height;
        int renderWidth = this.getScreenWidth();
        int renderHeight = this.getScreenHeight();
        if (width <= 0) {
            width = renderWidth;
        }

        if (height <= 0) {
            height = renderHeight;
        }

        this.clipWidth = width;
        this.clipHeight = height;
        this.offsetX = renderWidth - width;
        this.offsetY = renderHeight - height;
        if (this.offsetX < 0) {
            ++this.offsetX;
        }

        if (this.offsetY < 0) {
            ++this.offsetY;
        }

        this.offsetX >>= 1;
        this.offsetY >>= 1;
        this.initView();
    }

    public void setClipRegion(Graphics g) {
        g.setClip(0, 0, this.clipWidth, this.clipHeight);
    }

    public int getScreenWidth() {
        return screenWidth;
    }

    public int getScreenHeight() {
        return screenHeight;
    }

    public int getClipWidth() {
        return this.clipWidth;
    }

    public int getClipHeight() {
        return this.clipHeight;
    }

    public void markDirty() {
        this.dirty = true;
    }

    /**
     * Called by the system; the new size is picked up on the loop thread by checkSizeChange.
     */
    public void sizeChanged(int width, int height) {
        this.markDirty();
        this.sizeDirty = true;
    }

    /**
     * Applies a pending size change on the loop thread, between frames.
     */
    private void checkSizeChange() {
        if (this.sizeDirty) {
            if (this.applyScreenSize()) {
                this.changeState(4);
            }

            this.sizeDirty = false;
        }

    }

    // The logical screen is always 640x360
    private boolean applyScreenSize() {
        // Returns true only while the stored size is not yet 640x360, which in this class is the
        // first call; that call also lays out the view with the requested size.
        boolean changed;
        if (this.getWidth() == 640 && this.getHeight() == 360) {
            changed = screenWidth != 640 || screenHeight != 360;
            if (changed) {
                screenWidth = 640;
                screenHeight = 360;
            }
        } else {
            changed = screenWidth != 640 || screenHeight != 360;
            if (changed) {
                screenWidth = 640;
                screenHeight = 360;
            }
        }

        if (changed) {
            this.setViewSize(this.requestedWidth, this.requestedHeight);
        }

        return changed;
    }

    /**
     * A value of 3 destroys the game and ends the MIDlet unless it is already destroyed; 0, 1 and
     * 2 restart pacing and clear the key state so nothing carries over; other values change
     * nothing here.
     */
    public void changeState(int newState) {
        if (newState == 3) {
            if (state == 4) {
                return;
            }

            this.destroyGame();
            this.midlet.notifyDestroyed();
        }

        if (newState == 0 || newState == 1 || newState == 2) {
            this.dirty = true;
            this.resetTiming = true;
            this.resetKeyState();
            this.clearInput();
        }

    }

    /**
     * Setting state to 4 ends the loop in run, and clearing loopThread stops processVisibility
     * from waiting on it.
     */
    private void destroyGame() {
        state = 4;
        loopThread = null;
        Resources.reset();
        if (this.soundPlayer != null) {
            this.soundPlayer.shutdown();
        }

    }

    /**
     * Hide and show arrive on the system thread and become requests 1 and 2; the first show also
     * releases run's startup wait.
     */
    public final void hideNotify() {
        this.onVisibilityChange(1);
    }

    public final void showNotify() {
        this.onVisibilityChange(2);
        shown = true;
    }

    /**
     * Requests 1 and 2 are only queued while the loop is running (state 3), under the loop
     * thread's monitor, which processVisibility also uses; a show restarts the 750 ms wait.
     * Request 3 and other values go straight to changeState, and after destruction everything is
     * ignored.
     */
    public void onVisibilityChange(int visState) {
        if (state == 4) {
            return;
        }

        if (visState == 3) {
            this.changeState(visState);
            return;
        }

        if (visState == 1 || visState == 2) {
            if (state == 3) {
                if (loopThread == null) {
                    this.pendingState = visState;
                    this.retryStart = System.currentTimeMillis();
                } else {
                    synchronized(loopThread) {
                        this.pendingState = visState;
                        this.retryStart = System.currentTimeMillis();
                    }
                }
            }

        } else {
            this.changeState(visState);
        }
    }

    // Pauses on hide; resumes once the canvas has been shown for 750 ms
    private void processVisibility() {
        // Runs on the loop thread. The first pass for any request pauses if not already paused:
        // sound stops, enabled is saved and cleared, and state 1 is applied.
        while(this.pendingState != -1) {
            if (this.lastState != 1) {
                if (this.soundPlayer != null) {
                    this.soundPlayer.stopCurrent(-1);
                }

                if (!this.paused) {
                    this.paused = true;
                    // enableAll runs first so a canvas never enabled before is initialised and its
                    // enabled flag saved as true.
                    this.enableAll(false);
                    this.savedEnabled = this.enabled;
                    this.enabled = false;
                }

                this.changeState(1);
                this.lastState = 1;
            }

            Thread lock = loopThread;
            if (lock == null) {
                break;
            }

            synchronized(lock) {
                if (this.pendingState == 1) {
                    this.pendingState = -1;
                }
            }

            // A show request waits here until the canvas is really visible, then until 750 ms have
            // passed since the latest show request, rechecked under the lock so a hide arriving
            // meanwhile wins.
            while(this.pendingState == 2 && !this.isShown()) {
                pause(50);
            }

            while(this.pendingState == 2 && this.isShown()) {
                if ((int)(System.currentTimeMillis() - this.retryStart) < 750) {
                    pause(250);
                } else {
                    synchronized(lock) {
                        if (this.pendingState != 2) {
                            continue;
                        }

                        this.pendingState = -1;
                    }

                    // Sound is restored later by updateRetryTimer; retryTimer starts at 500 so the
                    // first attempt comes on the next frame.
                    this.retrying = true;
                    this.retryTimer = 500L;
                    if (this.soundPlayer != null) {
                        this.soundPlayer.stopCurrent(-1);
                    }

                    this.changeState(2);
                    this.lastState = 2;
                }
            }
        }

    }

    public boolean platformRequest(String url) {
        return this.requestPlatform(url);
    }

    /**
     * Stops sound first; when the platform reports that the MIDlet must exit before the request is
     * handled, it goes through the destroy path. Returns false only if the request throws.
     */
    public boolean requestPlatform(String url) {
        boolean success = true;
        if (this.soundPlayer != null) {
            this.soundPlayer.stopCurrent(-1);
        }

        try {
            if (this.getMIDlet().platformRequest(url)) {
                this.onVisibilityChange(3);
            }
        } catch (Throwable e) {
            success = false;
        }

        return success;
    }

    private final void prepareInput() {
    }

    /**
     * While retrying, tries to start the silent player every 500 ms of frame time; on success,
     * sound and enabled are restored and state 5 is applied.
     */
    private final void updateRetryTimer() {
        if (this.retrying && this.soundPlayer != null) {
            this.retryTimer += this.frameDelay;
            if (this.retryTimer >= 500L) {
                this.retryTimer = 0L;
                if (this.soundPlayer.startSilentPlayer()) {
                    this.retrying = false;
                    this.paused = false;
                    this.soundPlayer.stopCurrent(-1);
                    this.enabled = this.savedEnabled;
                    this.changeState(5);
                }
            }

        }
    }

    /**
     * Starts a GET download; the result comes back through onDownloadComplete on the loop thread.
     */
    public void download(String url, String headers) {
        this.downloadWithBody(url, headers, null);
    }

    // headers holds "name: value" lines separated by newlines
    public synchronized void downloadWithBody(String url, String headers, byte[] body) {
        // Cancelling first drops any undelivered result and detaches the old thread, which then
        // stops at its next ownership check and discards its result.
        this.cancelDownload();
        this.downloader = new DownloadThread();
        this.downloader.owner = this;
        this.downloader.url = url;
        this.downloader.headers = headers;
        this.downloader.requestBody = body;
        this.downloader.start();
    }

    /**
     * Bytes read so far, -1 after a failure, and 0 with no download.
     */
    public synchronized int getDownloadedBytes() {
        if (this.downloader == null) {
            return 0;
        }
        return this.downloader.received;
    }

    public synchronized void cancelDownload() {
        this.clearPending();
        this.downloader = null;
    }

    /**
     * Hook called on the loop thread. result is the HTTP response code on success or, on failure,
     * the stage reached: -9 while connecting, -11 while sending headers, -13 while sending the
     * body, -12 while reading a 200 response; a non-200 code is kept through a failed read. data
     * is null on failure or when empty.
     */
    public void onDownloadComplete(int result, byte[] data) {
    }

    /**
     * Runs on loopThread. It waits for the first show, sets up input and the screen, marks the
     * loop running with state 3 and applies state 0, then loops once per frame until state becomes
     * 4.
     */
    public final void run() {
        while(!shown) {
            pause(50);
        }

        this.prepareStart();
        this.initInput();
        this.initPlatform();
        this.initScreen();
        this.sizeDirty = false;
        this.applyScreenSize();
        state = 3;
        this.changeState(0);

        while(state != 4) {
            this.checkSizeChange();
            this.prepareFrame();
            this.prepareInput();
            this.processVisibility();
            // While hidden, the loop only idles 100 ms per pass and asks for a timing reset, so
            // hidden time is not counted as slack.
            if (this.isShown()) {
                this.updateFrameTiming();
                this.updateRetryTimer();
                this.updateEffects();
                this.processPending();
                this.update();
                // update may destroy the game, so the loop returns at once and nothing runs after
                // that.
                if (state == 4) {
                    return;
                }

                if (this.soundPlayer != null && this.isShown()) {
                    this.prepareRender();
                    this.soundPlayer.run();
                }

                if (state == 4) {
                    return;
                }

                if (this.isShown()) {
                    // dirty is consumed here: a dirty frame also clears the borders in paint.
                    this.clearBorders = this.dirty;
                    this.dirty = false;
                    this.painting = true;
                    long repaintStart = System.currentTimeMillis();

                    // Repaints until paint clears painting; if it has not done so after 250 ms or
                    // the canvas hides, the frame is abandoned and the next one is marked dirty.
                    do {
                        this.repaint();
                        this.serviceRepaints();
                        if (this.painting) {
                            // Give up on this frame after 250 ms
                            if ((int) (System.currentTimeMillis() - repaintStart) > 250 || !this.isShown()) {
                                this.dirty = true;
                                break;
                            }

                            Thread.yield();
                            if (!this.painting) {
                                break;
                            }

                            pause(20);
                        }
                    } while (this.painting);

                    this.painting = false;
                }
            } else {
                pause(100);
                this.resetTiming = true;
            }

            Thread.yield();
        }

        // The loop ended through destruction, so the static reference is released.
        if (state == 4) {
            instance = null;
        }

    }

    /**
     * Starts the loop thread at once; run waits until the canvas is shown before doing any setup.
     */
    public BaseCanvas(MIDlet src) {
        this.startTime = System.currentTimeMillis();
        instance = this;
        this.midlet = src;
        // The static loop state is reset for each new canvas.
        state = 0;
        shown = false;
        loopThread = new Thread(this);
        loopThread.start();

        updateTimingBounds();
        this.initTiming();
        this.applyScreenSize();
    }

    /**
     * Called from the download thread to queue its result for processPending.
     */
    public static void deliverDownload(BaseCanvas instance, int resultType, byte[] data) {
        instance.queuePending(resultType, data);
    }

    /**
     * Performs one HTTP request on its own thread. It checks that it is still the owner's
     * downloader before starting, before sending a body, before reading and on every read, so a
     * cancelled or replaced download stops and its result is never delivered.
     */
    private class DownloadThread extends Thread {
        public BaseCanvas owner;
        public String url;
        public String headers;
        public volatile byte[] requestBody;
        public volatile int contentLength = -1;
        public volatile int received;
        public volatile HttpConnection connection;
        public volatile InputStream inputStream;
        public volatile OutputStream outputStream;

        public void run() {
            int result = -9;
            byte[] data = null;

            try {
                if (this.owner.downloader != this) {
                    throw new Exception();
                }

                // A body switches the connection to read-write and the method to POST.
                int mode = this.requestBody == null ? Connector.READ : Connector.READ_WRITE;
                this.connection = (HttpConnection)Connector.open(this.url, mode, true);
                this.connection.setRequestMethod(this.requestBody == null ? "GET" : "POST");
                result = -11;
                if (this.requestBody != null) {
                    this.connection.setRequestProperty("Content-Type", "application/octet-stream");
                }

                // Parses headers one line at a time from pos: the name runs to the next colon and
                // the value to the next newline, so lines A: 1 and B: 2 set A to 1 and B to 2.
                // Parsing stops when no colon remains.
                if (headers != null) {
                    int lineEnd;
                    for(int pos = 0; pos < this.headers.length(); pos = lineEnd + 1) {
                        int colon = this.headers.indexOf(':', pos);
                        if (colon < 0) {
                            break;
                        }

                        lineEnd = this.headers.indexOf('\n', colon);
                        if (lineEnd < 0) {
                            lineEnd = this.headers.length();
                        }

                        String key = this.headers.substring(pos, colon).trim();
                        String value = this.headers.substring(colon + 1, lineEnd).trim();
                        this.connection.setRequestProperty(key, value);
                    }
                }

                if (this.requestBody != null) {
                    if (this.owner.downloader != this) {
                        throw new Exception();
                    }

                    result = -13;
                    this.connection.setRequestProperty("Content-Length", Integer.toString(this.requestBody.length));
                    this.outputStream = this.connection.openOutputStream();
                    this.outputStream.write(this.requestBody);

                    try {
                        this.outputStream.close();
                    } catch (Throwable e) {
                    }

                    this.outputStream = null;
                    this.requestBody = null;
                }

                int responseCode;
                try {
                    // A failing response-code query is treated as 200 so the body is still read.
                    responseCode = this.connection.getResponseCode();
                } catch (Exception e) {
                    responseCode = 200;
                }

                result = responseCode != 200 ? responseCode : -12;
                this.inputStream = this.connection.openInputStream();
                this.contentLength = -1;
                // When any content encoding is set, the length is left unknown and the body is
                // read until end of stream.
                boolean encoded = false;

                try {
                    String encoding = this.connection.getEncoding();
                    if (encoding != null) {
                        encoded = encoding.trim().length() != 0;
                    }
                } catch (Throwable e) {
                }

                // The length is only trusted for unencoded responses
                if (!encoded) {
                    try {
                        // Tries in turn the integer header, the named header, a case-insensitive
                        // scan of the first 50 header keys, and finally getLength; a parse failure
                        // leaves the length unknown.
                        this.contentLength = this.connection.getHeaderFieldInt("Content-Length", -1);
                    } catch (Throwable e) {
                    }

                    if (this.contentLength < 0) {
                        String headerField = this.connection.getHeaderField("Content-Length");

                        try {
                            if (headerField == null) {
                                String name = "Content-Length".toLowerCase();

                                for(int i = 0; i < 50; ++i) {
                                    try {
                                        String key = this.connection.getHeaderFieldKey(i);
                                        if (key != null && name.equals(key.toLowerCase())) {
                                            headerField = this.connection.getHeaderField(i);
                                            if (headerField != null) {
                                                i = 50;
                                            }
                                        }
                                    } catch (Throwable e) {
                                    }
                                }
                            }

                            if (headerField != null) {
                                this.contentLength = Integer.parseInt(headerField.trim());
                            }
                        } catch (Throwable e) {
                        }
                    }

                    if (this.contentLength < 0) {
                        try {
                            this.contentLength = (int)this.connection.getLength();
                        } catch (Throwable e) {
                        }
                    }
                }

                if (this.owner.downloader != this) {
                    throw new Exception();
                }

                // A known length is read in chunks of at most 1024 bytes, never past the length,
                // pausing 25 ms between reads; an early end of stream fails the download.
                if (this.contentLength > 0) {
                    BaseCanvas.pause(25);
                    ByteArrayOutputStream collected = new ByteArrayOutputStream(1024);
                    byte[] chunkBuffer = new byte[1024];

                    while(this.owner.downloader == this && this.received < this.contentLength) {
                        int read = this.inputStream.read(chunkBuffer, 0, Math.min(chunkBuffer.length, this.readChunkSize()));
                        if (read == -1) {
                            throw new Exception();
                        }

                        collected.write(chunkBuffer, 0, read);
                        this.received += read;
                        BaseCanvas.pause(25);
                    }

                    data = collected.toByteArray();
                } else {
                    // With an unknown length, ReadAheadInputStream drains into the buffer until it
                    // reports -1, and received is set to the final size afterwards.
                    this.received = 0;
                    ReadAheadInputStream reader = new ReadAheadInputStream(this.inputStream);
                    ByteArrayOutputStream buffer = new ByteArrayOutputStream(1024);

                    int chunk;
                    while(this.owner.downloader == this && (chunk = reader.drainTo(buffer)) != -1) {
                        this.received += chunk;
                        BaseCanvas.pause(25);
                    }

                    this.received = buffer.size();
                    data = buffer.toByteArray();
                }

                result = responseCode;
            } catch (Throwable e) {
                // A received value of -1 tells getDownloadedBytes that the download failed.
                this.received = -1;
            }

            try {
                // The result is delivered only if this thread is still the current download.
                if (this.owner.downloader == this) {
                    BaseCanvas.deliverDownload(this.owner, result, data);
                }
            } catch (Throwable e) {
            }

            this.close();
        }

        /**
         * Uses the available byte count as the chunk hint, or 1024 when none are reported, never
         * more than remain; 3000 remaining with 500 available gives 500.
         */
        private int readChunkSize() {
            int available;
            try {
                available = this.inputStream.available();
            } catch (Exception e) {
                available = 0;
            }

            if (available <= 0) {
                available = 1024;
            }

            return Math.min(available, this.contentLength - this.received);
        }

        /**
         * Closes output, input and connection in that order, each in its own try so one failure
         * does not stop the others; it is synchronized so two callers cannot close at once.
         */
        public synchronized void close() {
            try {
                if (this.outputStream != null) {
                    this.outputStream.close();
                    this.outputStream = null;
                }
            } catch (Throwable e) {
            }

            try {
                if (this.inputStream != null) {
                    this.inputStream.close();
                    this.inputStream = null;
                }
            } catch (Throwable e) {
            }

            try {
                if (this.connection != null) {
                    this.connection.close();
                    this.connection = null;
                }
            } catch (Throwable e) {
            }

        }
    }
}
