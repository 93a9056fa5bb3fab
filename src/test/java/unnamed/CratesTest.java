/*
 * Tests of crate pickups: each drops a crate beside the current unit of a seeded match, lets it
 * land, holds key 8 for 15 frames to walk in, and then checks health or team ammunition.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Random;
import org.junit.Before;
import org.junit.Test;

public class CratesTest {
    private Unit unit;

    @Before
    public void start() {
        Game.random = new Random(5);
        Game.startMatch(-1, 2, 99);
        MatchTest.clearObjects();
        unit = Game.currentActor;
        MatchTest.frames(2);
    }

    /**
     * Drops a crate of the given content 20 pixels to the unit's right and walks the unit into
     * it once it has landed.
     */
    private Unit dropAndWalkInto(int content) {
        Unit crate = GameScene.spawnCrate();
        crate.coords[0] = content;
        // The offsets are 16.16: the crate starts 20 pixels right of the unit and 40 pixels above
        // it.
        crate.posX = unit.posX + (20 << 16);
        crate.posY = unit.posY - (40 << 16);
        MatchTest.frames(40);
        // After 40 frames the crate must have stopped, with terrain one pixel (65536) below it.
        assertEquals(0, crate.velY);
        assertTrue(crate.hitsTerrain(crate.posX, crate.posY + 65536));
        Clock.keyDown(8);
        MatchTest.frames(15);
        Clock.keyUp(8);
        return crate;
    }

    @Test
    public void healthCrateHeals() {
        int pickups = Game.healthPickups;
        // Content -1 is the health crate and any other value is an item id; here 12 indexes
        // teamAmmo[0].
        dropAndWalkInto(-1);
        assertEquals(125, unit.health);
        assertEquals(pickups + 1, Game.healthPickups);
    }

    @Test
    public void itemCrateAddsAmmunition() {
        int ammo = Game.teamAmmo[0][12];
        dropAndWalkInto(12);
        assertEquals(ammo + 1, Game.teamAmmo[0][12]);
    }
}
