/*
 * Tests terrain generation: landscape() runs GameScene's setup and fills the columns, then copies
 * each pixel into a 960 by 384 array. Each test checks that array for sky over ground, a solid
 * top, or repeatability by seed.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import org.junit.Test;

public class LandscapeTest {
    /**
     * The landscape as GameScene builds it: the outline from shape and seed, then the fill.
     */
    static int[] landscape(int shape, int seed) {
        GameScene.enter(true, 0, shape, seed);
        // All 15 columns are filled before terrainAt is read, and the copy is row-major, so pixel
        // (x, y) sits at index x + y * 960.
        for (int column = 0; column < 15; column++) {
            GameScene.fillTerrainColumn(column);
        }
        int[] pixels = new int[960 * 384];
        for (int y = 0; y < 384; y++) {
            for (int x = 0; x < 960; x++) {
                pixels[x + y * 960] = GameScene.terrainAt(x, y);
            }
        }
        return pixels;
    }

    @Test
    public void openShapeHasGroundUnderSky() {
        int[] pixels = landscape(0, 12345);
        // Samples every 60 pixels from 120 to 780, away from the edges, and each sampled column
        // needs sky at row 0 and ground at row 383.
        for (int x = 120; x < 840; x += 60) {
            assertEquals("sky at x " + x, 0, pixels[x]);
            assertTrue("ground at x " + x, pixels[x + 383 * 960] != 0);
            int y = 0;
            // This scan cannot run off the array, because row 383 was just asserted non-zero.
            while (pixels[x + y * 960] == 0) {
                y++;
            }
            assertEquals("surface band at x " + x, 2, pixels[x + y * 960]);
        }
    }

    @Test
    public void closedShapeIsSolidAtTheTop() {
        int[] pixels = landscape(4, 777);
        // Index 480 is the middle of row 0, so shape 4 must be solid there while still leaving
        // open pixels somewhere.
        assertTrue(pixels[480] != 0);
        assertTrue(Arrays.stream(pixels).anyMatch(p -> p == 0));
    }

    @Test
    public void sameSeedSameLandscape() {
        int[] first = landscape(1, 4242);
        assertArrayEquals(first, landscape(1, 4242));
        assertFalse(Arrays.equals(first, landscape(1, 4243)));
        // Without this check, two landscapes that were both empty would pass the equality test
        // above.
        assertNotEquals(0, Arrays.stream(first).filter(p -> p != 0).count());
    }
}
