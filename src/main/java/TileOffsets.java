/**
 * Exposes one constant table of twelve rows of four bytes, built once when the interface
 * initializes. Rows 0, 6 and 8 are equal, as are rows 1, 7 and 9, and rows 10 and 11 hold only -1.
 */
public interface TileOffsets {
    byte[][] offsets = initOffsets();

    /**
     * Builds a new table on each call; the offsets field keeps the one made at initialization.
     */
    static byte[][] initOffsets() {
        byte[][] table = new byte[12][];
        table[0] = new byte[]{-1, -1, 2, 3};
        table[1] = new byte[]{0, 1, -1, -1};
        table[2] = new byte[]{3, -1, 1, -1};
        table[3] = new byte[]{2, -1, -1, 1};
        table[4] = new byte[]{-1, 3, 0, -1};
        table[5] = new byte[]{-1, 2, -1, 0};
        table[6] = new byte[]{-1, -1, 2, 3};
        table[7] = new byte[]{0, 1, -1, -1};
        table[8] = new byte[]{-1, -1, 2, 3};
        table[9] = new byte[]{0, 1, -1, -1};
        table[10] = new byte[]{-1, -1, -1, -1};
        table[11] = new byte[]{-1, -1, -1, -1};
        return table;
    }
}
