public interface TileOffsets {
    byte[][] offsets = initOffsets();

    static byte[][] initOffsets() {
        byte[][] table = new byte[12][];
        table[0] = new byte[]{-1, -1, 2, 3};
        byte[] row1 = new byte[4];
        row1[1] = 1;
        row1[2] = -1;
        row1[3] = -1;
        table[1] = row1;
        table[2] = new byte[]{3, -1, 1, -1};
        table[3] = new byte[]{2, -1, -1, 1};
        byte[] row4 = new byte[4];
        row4[0] = -1;
        row4[1] = 3;
        row4[3] = -1;
        table[4] = row4;
        byte[] row5 = new byte[4];
        row5[0] = -1;
        row5[1] = 2;
        row5[2] = -1;
        table[5] = row5;
        table[6] = new byte[]{-1, -1, 2, 3};
        byte[] row7 = new byte[4];
        row7[1] = 1;
        row7[2] = -1;
        row7[3] = -1;
        table[7] = row7;
        table[8] = new byte[]{-1, -1, 2, 3};
        byte[] row9 = new byte[4];
        row9[1] = 1;
        row9[2] = -1;
        row9[3] = -1;
        table[9] = row9;
        table[10] = new byte[]{-1, -1, -1, -1};
        table[11] = new byte[]{-1, -1, -1, -1};
        return table;
    }
}
