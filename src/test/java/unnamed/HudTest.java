/*
 * Tests of the heads-up display: the scene is rendered into an ARGB image the size of the screen,
 * and pixels of fixed colours are counted to check the health bars, the timer corner and the wind
 * gauge.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.util.Random;
import org.junit.Test;

public class HudTest {
    private static BufferedImage render() {
        BufferedImage image = new BufferedImage(Game.screenWidth, Game.screenHeight, BufferedImage.TYPE_INT_ARGB);
        GameScene.render(new Canvas(image));
        return image;
    }

    private static int[] region(BufferedImage image, int x, int y, int w, int h) {
        return image.getRGB(x, y, w, h, null, 0, w);
    }

    /**
     * Pixels of the team's colour on its health bar's row.
     */
    private static int bar(BufferedImage image, int row, int color) {
        int n = 0;
        for (int x = 0; x < Game.screenWidth; x++) {
            // Row 0 is read 10 pixels above the bottom and each further row 9 pixels higher,
            // across the whole width.
            n += image.getRGB(x, Game.screenHeight - 10 - row * 9) == color ? 1 : 0;
        }
        return n;
    }

    @Test
    public void hudShowsTheTimerTeamHealthAndWind() {
        Game.random = new Random(9);
        Game.startMatch(-1, 0, 555);
        MatchTest.frames(40);
        BufferedImage before = render();
        assertEquals(80, bar(before, 0, 0xffff6060));
        assertEquals(80, bar(before, 1, 0xff6080ff));
        // One thousand clock frames plus updateTimer must change the 30 x 30 block at (0, 290).
        Clock.frame(1000);
        GameScene.updateTimer();
        // With team 1's health at 150, its bar shrinks from 80 to 40 pixels while bar 0 stays at
        // 80.
        Game.teamHealth[1] = 150;
        BufferedImage after = render();
        assertFalse(java.util.Arrays.equals(region(before, 0, 290, 30, 30), region(after, 0, 290, 30, 30)));
        assertEquals(80, bar(after, 0, 0xffff6060));
        assertEquals(40, bar(after, 1, 0xff6080ff));
        // For wind of -1.0 and +1.0 in 16.16, exactly 20 gauge pixels must lie in the last 48
        // columns of the row 8 above the bottom: left of width - 26 for negative wind, at or right
        // of it for positive wind.
        for (int wind : new int[] {-65536, 65536}) {
            Game.wind = wind;
            int[] row = region(render(), 0, Game.screenHeight - 8, Game.screenWidth, 1);
            int inside = 0;
            for (int x = 0; x < Game.screenWidth; x++) {
                if (row[x] == 0xff60a0ff) {
                    assertTrue(x >= Game.screenWidth - 48 && (wind < 0) == (x < Game.screenWidth - 26));
                    inside++;
                }
            }
            assertEquals(20, inside);
        }
    }
}
