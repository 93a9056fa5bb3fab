package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.EOFException;
import java.util.Random;
import org.junit.After;
import org.junit.Test;

public class RulesTest {
    @After
    public void humansAgain() {
        Game.gameMode = 2;
    }

    @Test
    public void anActionOverKeepsControlOnlyWhileTheUnitMayGoOn() {
        Game.random = new Random(4);
        Game.startMatch(-1, 0, 2024);
        MatchTest.clearObjects();
        MatchTest.frames(2);
        Unit unit = Game.currentActor;
        unit.changeAction((byte) 5);
        Game.setGameState(5);
        assertEquals("a second shot is left", 3, Game.turnPhase);
        Game.retreatActive = true;
        Game.useCount = 1;
        Game.setGameState(5);
        assertEquals("retreating", 3, Game.turnPhase);
        Game.playerHit = true;
        Game.setGameState(5);
        assertEquals("hit", 5, Game.turnPhase);
        assertFalse(Game.retreatActive);
    }

    @Test
    public void aPressIsSeenForOneFrame() {
        Clock.keyDown(16);
        Clock.frame(50);
        assertTrue(Clock.isKeyPressed(4112));
        Clock.frame(50);
        assertFalse(Clock.isKeyPressed(4112));
        assertTrue(Clock.isKeyHeld(4112));
        Clock.keyUp(16);
        assertFalse(Clock.isKeyHeld(4112));
    }

    @Test
    public void levelRecordsReadBigEndianAndEndInAnError() throws Exception {
        ByteReader reader = new ByteReader(137);
        assertEquals(1, reader.read());
        assertEquals(1, reader.readValue());
        reader.close();
        assertEquals(0, reader.available());
        try {
            reader.read();
            fail();
        } catch (EOFException e) {
            assertEquals(0, reader.available());
        }
    }

    @Test
    public void triggerZonesAndLinksFollowTheLevelScript() {
        Game.startMatch(0, -1, -1);
        Event trigger = GameScene.findEvent(100);
        Event action = GameScene.findEvent(101);
        assertEquals(60, trigger.type);
        assertTrue(trigger.contains(300 + GameScene.marginX, 100 + GameScene.marginY));
        assertFalse(trigger.contains(299 + GameScene.marginX, 100 + GameScene.marginY));
        assertFalse(action.active);
        trigger.fire();
        assertTrue(action.active);
        assertEquals(720 + GameScene.marginX, GameScene.findEvent(103).values[2]);
        action.reset();
        assertEquals(82, action.type);
    }
}
