/*
 * Holds the frame and object-clearing helpers that the other test classes reuse. Its own test
 * starts a match with a fixed seed, checks that every unit stands on ground, and lets the turn
 * timer expire to check that control passes to team 1.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MatchTest {
    /**
     * Barrels and mines out of the way, so that only what a test does happens.
     */
    static void clearObjects() {
        for (int i = 0; i < GameScene.actorCount; i++) {
            if (GameScene.sceneActors[i].kind == 15 || GameScene.sceneActors[i].kind == 16) {
                GameScene.removeActor(i);
            }
        }
    }

    static void frames(int n) {
        // Each call to Game.frame advances the whole game by one step, so n calls simulate n
        // frames.
        for (int i = 0; i < n; i++) {
            Game.frame();
        }
    }

    @Test
    public void matchStartsAndTheTurnPassesWhenTheTimerRunsOut() {
        // Seeding Game.random makes the match layout, and so these assertions, repeatable.
        Game.random = new java.util.Random(1);
        Game.startMatch(-1, 0, 2024);
        clearObjects();
        assertEquals(3, Game.teamAliveCount[0]);
        assertEquals(3, Game.teamAliveCount[1]);
        for (int i = GameScene.firstPlayerIndex; i < GameScene.firstPlayerIndex + GameScene.playerCount; i++) {
            Unit unit = GameScene.sceneActors[i];
            // posY + 65536 probes one pixel below the unit, so a hit means it rests on terrain.
            assertTrue("unit stands on ground", unit.hitsTerrain(unit.posX, unit.posY + 65536));
            assertEquals(0, unit.flags & 0x10);
        }
        Unit first = Game.currentActor;
        assertEquals(0, Game.currentTeam);
        frames(20);
        long left = GameScene.turnTimeLeft;
        assertTrue(left < 46000 && left > 40000);
        frames(20);
        // The next 20 frames take exactly 1000 off the time left, which is 50 per frame.
        assertEquals(left - 1000, GameScene.turnTimeLeft);
        // 50 * 20 frames remove 50000, more than the under 46000 left, so the timer must have run
        // out.
        frames(50 * 20);
        assertEquals(1, Game.currentTeam);
        assertNotSame(first, Game.currentActor);
        // The new actor's attributes[3] is 1, the same value as currentTeam.
        assertEquals(1, Game.currentActor.attributes[3]);
        assertFalse(Game.currentActor.isOutOfPlay());
    }
}
