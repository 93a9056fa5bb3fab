/*
 * Drives the current actor of a fixed-seed match with simulated keys. It checks walking both ways,
 * a jump that rises and lands, and a drop below the water line that takes the unit out of play and
 * ends the turn. start() clears barrels and mines first.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Random;
import org.junit.Before;
import org.junit.Test;

public class MotionTest {
    private Unit unit;

    @Before
    public void start() {
        Game.random = new Random(7);
        Game.startMatch(-1, 0, 2024);
        MatchTest.clearObjects();
        unit = Game.currentActor;
    }

    /**
     * Presses the key for the given number of frames, then releases it so that later frames see no
     * input.
     */
    private void hold(int key, int frames) {
        Clock.keyDown(key);
        MatchTest.frames(frames);
        Clock.keyUp(key);
    }

    @Test
    public void walksOnTheArrowKeys() {
        int x = unit.posX;
        hold(8, 6);
        assertEquals(1, unit.attributes[5]);
        // In six frames the unit must cover at least 8 pixels (8 << 16 in fixed point), and
        // attributes[5] takes the sign of the walk.
        assertTrue(unit.posX >= x + (8 << 16));
        x = unit.posX;
        hold(4, 6);
        assertEquals(-1, unit.attributes[5]);
        assertTrue(unit.posX <= x - (8 << 16));
    }

    @Test
    public void jumpsAndLands() {
        int x = unit.posX;
        int y = unit.posY;
        // A one-frame press of key 256 sets kind2 to 9, and after 8 more frames kind2 is 10 while
        // the unit is above its start.
        hold(256, 1);
        assertEquals(9, unit.kind2);
        MatchTest.frames(8);
        assertEquals(10, unit.kind2);
        assertTrue(unit.posY < y);
        MatchTest.frames(60);
        assertEquals(3, unit.kind2);
        assertTrue(unit.hitsTerrain(unit.posX, unit.posY + 65536));
        assertTrue(unit.posX < x - (20 << 16));
    }

    @Test
    public void drownsBelowTheWaterLine() {
        // Pixel (100, 300) lies below the water line, per the test's name, and state 7 is set
        // directly rather than by input.
        unit.posX = 100 << 16;
        unit.posY = 300 << 16;
        unit.setState2((byte) 7);
        MatchTest.frames(40);
        assertEquals(14, unit.kind2);
        MatchTest.frames(20);
        // Both bits of 0x18 must end up set, team 0 drops from three units to two, and the turn
        // goes to team 1.
        assertEquals(0x18, unit.flags & 0x18);
        assertEquals(2, Game.teamAliveCount[0]);
        assertEquals(1, Game.currentTeam);
    }
}
