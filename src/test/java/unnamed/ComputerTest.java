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
    }

    @Test
    public void computerTeamShootsAtAnEnemy() {
        Game.gameMode = 0;
        Game.random = new Random(3);
        Game.startMatch(-1, 2, 7);
        MatchTest.clearObjects();
        MatchTest.frames(1);
        Game.useCount = 1;
        MatchTest.frames(20);
        Unit unit = Game.currentActor;
        assertEquals(1, Game.currentTeam);
        assertEquals(0, unit.attributes[12]);
        int x = unit.posX;
        int shot = -1;
        for (int frame = 0; frame < 600 && shot < 0; frame++) {
            Game.frame();
            for (int i = 0; i < GameScene.actorCount; i++) {
                if (GameScene.actorActive[i] == 1 && GameScene.sceneActors[i].kind == 2) {
                    shot = i;
                }
            }
        }
        assertTrue(shot >= 0);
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
}
