import java.io.DataInputStream;

// Reads one entry of a resource pack
public class PackReader extends DataInputStream {
    public final int length;

    public PackReader(DataInputStream stream, int length) {
        super(stream);
        this.length = length;
    }

    // Decodes length bytes of modified UTF-8 into out, from index start of out on
    public static void decodeUtf8(byte[] data, int offset, int length, StringBuffer out, int start) {
        // anything past start is dropped first, so the decoded text replaces it rather than
        // following it
        out.setLength(start);
        int end = offset + length;
        while (offset < end) {
            int b = data[offset++] & 0xff;
            if (b < 0x80) {
                out.append((char) b);
            } else if (b < 0xe0) {
                // the bytes C3 A9 give (0x03 << 6) | 0x29 = 0xE9
                out.append((char) ((b & 0x1f) << 6 | data[offset++] & 0x3f));
            } else {
                out.append((char) ((b & 0x0f) << 12 | (data[offset++] & 0x3f) << 6 | data[offset++] & 0x3f));
            }
        }
    }
}
