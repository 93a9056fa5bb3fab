/*
 * Loads level 0 through Game.startMatch and checks its units, objects and first actor. It then
 * walks that unit right until a trigger shows message #500, and follows the turn phases that come
 * after.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

public class LevelTest {
    /**
     * Restores the static Game.gameMode to 2 after each test, so that tests run later in the same
     * JVM see that value.
     */
    @After
    public void humansAgain() {
        Game.gameMode = 2;
    }

    @Test
    public void levelLoadsAndItsTriggerRunsTheScript() {
        Game.startMatch(0, -1, -1);
        assertEquals(4, GameScene.playerCount);
        assertEquals(2, Game.teamAliveCount[0]);
        assertEquals(2, Game.teamAliveCount[1]);
        assertEquals(1, GameScene.kind15Count);
        assertEquals(1, GameScene.kind16Count);
        Unit unit = Game.currentActor;
        assertEquals(1, unit.id);
        // Positions are fixed point with 16 fraction bits, so shifting by 16 gives whole pixels,
        // here offset by marginX.
        assertEquals(200 + GameScene.marginX, unit.posX >> 16);
        assertTrue(unit.hitsTerrain(unit.posX, unit.posY + 65536));
        assertEquals(0, GameScene.sceneActors[GameScene.firstPlayerIndex + 2].attributes[12]);
        MatchTest.frames(5);
        Clock.keyDown(8);
        // Key 8 is held until a message appears, capped at 100 frames so that a trigger that never
        // fires fails the assert instead of hanging.
        for (int i = 0; i < 100 && Game.activeMessage == null; i++) {
            Game.frame();
        }
        Clock.keyUp(8);
        assertEquals("#500", Game.activeMessage);
        assertTrue(unit.posX >> 16 >= 300 + GameScene.marginX);
        int cameraX = GameScene.cameraX;
        MatchTest.frames(20);
        assertEquals(11, Game.turnPhase);
        // After 20 more frames the camera has moved more than 100 pixels from where it was when
        // the message appeared.
        assertTrue(GameScene.cameraX > cameraX + 100);
        MatchTest.frames(40);
        assertEquals(3, Game.turnPhase);
    }
}
