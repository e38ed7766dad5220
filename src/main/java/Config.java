/**
 * Holds constant integer and byte tables as interface fields, so a class implementing Config can
 * read them by their bare names.
 */
public interface Config {
    public static final int[][] bounds = {
            {-8, 0, 0, 0, 320, 240, 180, 300, 320},
            {8, 0, 1, 0, 279, 240, 0, 300, 320}};
    public static final int[][] sizes = {
            {25, 25},
            {25, 25},
            {25, 25},
            {25, 25},
            {25, 25}};
    public static final byte[][] params = {
            {20, 0},
            {20, 0}};
}
