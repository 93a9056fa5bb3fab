/*
 * Tests of the computer-run team's turn in a seeded match: the helper sets gameMode 0, gives every
 * unit one item, hands the first turn on, then steps frames until an active actor of kind 2
 * exists. One test also holds key 8 the whole time and then sums damage over the units. Game
 * fields are static, so the @After resets the mode and key for later tests.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Random;
import org.junit.After;
import org.junit.Test;

public class ComputerTest {
    @After
    public void humansAgain() {
        Game.gameMode = 2;
        Clock.keyUp(8);
    }

    /**
     * The first team passes, and the computer's turn starts with every unit holding the item;
     * true once the computer has a shot in the air.
     */
    private static boolean computerShoots(int item) {
        // Mode 0 is set before startMatch so the match is built under it; the fixed seed makes
        // every run repeat the same frames.
        Game.gameMode = 0;
        Game.random = new Random(3);
        Game.startMatch(-1, 2, 7);
        MatchTest.clearObjects();
        // Units run from firstPlayerIndex over playerCount slots, both teams included, and each
        // gets the item in attribute 16.
        for (int i = GameScene.firstPlayerIndex; i < GameScene.firstPlayerIndex + GameScene.playerCount; i++) {
            GameScene.sceneActors[i].attributes[16] = (byte) item;
        }
        MatchTest.frames(1);
        // After one frame, useCount 1 ends the first team's turn; 20 frames later the current
        // actor must have attribute 12 at 0 and turnPhase must be 2.
        Game.useCount = 1;
        MatchTest.frames(20);
        assertEquals(0, Game.currentActor.attributes[12]);
        assertEquals(2, Game.turnPhase);
        // At most 600 frames are stepped, and the helper returns true on the first frame where any
        // active actor has kind 2.
        for (int frame = 0; frame < 600; frame++) {
            Game.frame();
            for (int i = 0; i < GameScene.actorCount; i++) {
                if (GameScene.actorActive[i] == 1 && GameScene.sceneActors[i].kind == 2) {
                    return true;
                }
            }
        }
        return false;
    }

    @Test
    public void computerTeamShootsAtAnEnemyWhateverKeysAreHeld() {
        Clock.keyDown(8);
        assertTrue(computerShoots(0));
        MatchTest.frames(100);
        int damage = 0;
        for (int i = GameScene.firstPlayerIndex; i < GameScene.firstPlayerIndex + GameScene.playerCount; i++) {
            Unit other = GameScene.sceneActors[i];
            // Units with attribute 3 at 0 add coords[9] + 100 - health; for example, coords[9] 20
            // and health 95 add 25.
            damage += other.attributes[3] == 0 ? other.coords[9] + 100 - other.health : 0;
        }
        assertTrue(damage > 0);
    }

    @Test
    public void computerTurnStartingOnATargetedItemKeepsItsPhase() {
        assertTrue(computerShoots(29));
    }
}
