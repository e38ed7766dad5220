/*
 * Builds three random-walk profiles indexed by row. heights moves one step per row from a random
 * start below width. ceiling and floor branch off it at random rows, walk with a bias toward their
 * last direction, and are cut off after a random length. Cells outside a profile hold -1. init
 * must size the arrays before generate, as the constructor does.
 */
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class TerrainGenerator {
    public int width = 640;
    public int height = 360;
    /**
     * width and height are declared first, so they are set before the buffer is created from them.
     */
    public Image buffer = Image.createImage(width, height);
    public Graphics bufferGraphics = buffer.getGraphics();
    public static Random random = new Random();
    public boolean enabled = true;
    public int phase;
    public int centerX = width >> 1;
    public int centerY = height >> 1;
    public int scroll;

    public int[] heights;
    public int[] ceiling;
    public int[] floor;


    public TerrainGenerator() {
        phase = 0;
        scroll = 0;
        init();
    }

    public void generate() {
        heights[0] = Math.abs(random.nextInt() % width);
        ceiling[0] = heights[0];
        floor[0] = heights[0];
        // Starts are at least 2, so the first walk step reads a cell that the reset loop set to
        // -1.
        int ceilingStart = Math.abs(random.nextInt() % (height - 2)) + 2;
        int floorStart = Math.abs(random.nextInt() % (height - 2)) + 2;
        int ceilingEnd = ceilingStart + (Math.abs(random.nextInt() % height) >> 1) + 1;
        int floorEnd = floorStart + (Math.abs(random.nextInt() % height) >> 1) + 1;

        for (int q = 1; q < height; q++) {
            // Each row moves +1 in 4 of 10 cases (remainders 6-9) and -1 otherwise.
            heights[q] = heights[q - 1] + (Math.abs(random.nextInt() % 10) > 5 ? 1 : -1);
            ceiling[q] = -1;
            floor[q] = -1;
        }
        ceiling[ceilingStart] = heights[ceilingStart];
        int q = ceilingStart + 1;
        while (q < height) {
            // After a downward step the next step is -1 or 0; otherwise it is 0 or +1. The walk
            // therefore never goes straight from falling to rising or back.
            if (ceiling[q - 2] > ceiling[q - 1]) {
                ceiling[q] = ceiling[q - 1] + (Math.abs(random.nextInt() % 10) > 5 ? -1 : 0);
            } else {
                ceiling[q] = ceiling[q - 1] + (Math.abs(random.nextInt() % 10) > 5 ? 0 : 1);
            }
            q++;
        }

        floor[floorStart] = heights[floorStart];
        q = floorStart + 1;
        while (q < height) {
            if (floor[q - 2] > floor[q - 1]) {
                floor[q] = floor[q - 1] + (Math.abs(random.nextInt() % 10) > 5 ? -1 : 0);
            } else {
                floor[q] = floor[q - 1] + (Math.abs(random.nextInt() % 10) > 5 ? 0 : 1);
            }
            q++;
        }
        for (q = ceilingEnd; q < height; q++) {
            ceiling[q] = -1;
        }
        for (q = floorEnd; q < height; q++) {
            floor[q] = -1;
        }
    }

    public void init() {
        heights = new int[height];
        ceiling = new int[height];
        floor = new int[height];
    }
}
