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
     * Plays the first team's turn out and gives the computer its turn with the item it holds.
     */
    private static Unit computerTurn(int item) {
        Game.gameMode = 0;
        Game.random = new Random(3);
        Game.startMatch(-1, 2, 7);
        MatchTest.clearObjects();
        for (int i = GameScene.firstPlayerIndex; i < GameScene.firstPlayerIndex + GameScene.playerCount; i++) {
            GameScene.sceneActors[i].attributes[16] = (byte) item;
        }
        MatchTest.frames(1);
        Game.useCount = 1;
        MatchTest.frames(20);
        assertEquals(1, Game.currentTeam);
        assertEquals(0, Game.currentActor.attributes[12]);
        return Game.currentActor;
    }

    private static boolean shoots(int frames) {
        for (int frame = 0; frame < frames; frame++) {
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
        Unit unit = computerTurn(0);
        int x = unit.posX;
        assertTrue(shoots(600));
        assertTrue(unit.posX != x);
        MatchTest.frames(100);
        int damage = 0;
        for (int i = GameScene.firstPlayerIndex; i < GameScene.firstPlayerIndex + GameScene.playerCount; i++) {
            Unit other = GameScene.sceneActors[i];
            damage += other.attributes[3] == 0 ? other.coords[9] + 100 - other.health : 0;
        }
        assertTrue(damage > 0);
        assertEquals(0, unit.coords[9]);
    }

    @Test
    public void computerTurnStartingOnATargetedItemKeepsItsPhase() {
        computerTurn(29);
        assertEquals(2, Game.turnPhase);
        assertTrue(shoots(600));
    }
}
