/*
 * Checks the 12-bit fixed-point helpers against known values, and the terrain generator's height
 * and profile rules over twenty accepted terrains.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class MathTest {

    @Test
    public void fixedPointNumbersParseMultiplyDivideAndGiveRootsAndAngles() {
        // One is 4096, so 1.5 gives 6144, and 0.12345 gives 505 because 505.65 is cut down.
        assertEquals(6144, FixedMath.parseFixed("1.5"));
        assertEquals(-2048, FixedMath.parseFixed("-0.5"));
        assertEquals(12288, FixedMath.parseFixed("3"));
        assertEquals(505, FixedMath.parseFixed("0.12345"));
        // These are 2.25, -0.75 and 2.0 in the same scale. A zero divisor and a negative root both
        // give 0.
        assertEquals(9216, FixedMath.mul(6144, 6144));
        assertEquals(-3072, FixedMath.div(6144, -8192));
        assertEquals(0, FixedMath.div(4096, 0));
        assertEquals(8192, FixedMath.sqrt(16384));
        assertEquals(0, FixedMath.sqrt(-4096));
        // asin(0.5) = pi / 6 and atan(1) = pi / 4, to within 0.1 %
        assertEquals(2144, FixedMath.asinFixed(2048), 4);
        assertEquals(-2144, FixedMath.asinFixed(-2048), 4);
        // 5000 lies above 4096, outside the domain of asin, and gives 0.
        assertEquals(0, FixedMath.asinFixed(5000));
        assertEquals(3217, FixedMath.atanFixed(4096), 4);
    }

    @Test
    public void terrainHasAWalkingHeightAndCeilingAndFloorProfiles() {
        Host.start();
        TerrainGenerator terrain = new TerrainGenerator();
        assertEquals(640, terrain.buffer.getWidth());
        // checked counts only terrains that start at 360 or deeper, so generate runs until twenty
        // of those appear.
        for (int checked = 0; checked < 20; ) {
            terrain.generate();
            assertTrue(terrain.heights[0] >= 0 && terrain.heights[0] < 640);
            if (terrain.heights[0] < 360) {
                // a height that walks down to -1 would read as no profile
                continue;
            }
            checked++;
            // Each profile starts at its first set column from 1 on, equal to the height there. It
            // moves at most 1 per column and is -1 from its end up to 360.
            for (int[] profile : new int[][]{terrain.ceiling, terrain.floor}) {
                int start = 1;
                while (profile[start] == -1) {
                    start++;
                }
                assertEquals(terrain.heights[start], profile[start]);
                int end = start;
                while (end < 360 && profile[end] != -1) {
                    assertTrue(Math.abs(profile[end] - profile[end - 1]) <= 1 || end == start);
                    end++;
                }
                for (int q = end; q < 360; q++) {
                    assertEquals(-1, profile[q]);
                }
            }
            for (int q = 1; q < 360; q++) {
                assertEquals(1, Math.abs(terrain.heights[q] - terrain.heights[q - 1]));
            }
        }
    }
}
