/*
 * Exercises end-of-turn handling in a fixed-seed match, using the three team-1 units gathered in
 * start(). One test applies pending damage and checks the kill and the team totals. Another ends
 * control with a retreat and holds the next turn until a crate lands. The last checks that the
 * match ends when one team is left.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Random;
import org.junit.Before;
import org.junit.Test;

public class TurnTest {
    /**
     * Filled in start() with the units of kind 1 whose attributes[3] is 1, in actor order.
     */
    private Unit[] enemies = new Unit[3];

    @Before
    public void start() {
        Game.random = new Random(3);
        Game.startMatch(-1, 2, 99);
        MatchTest.clearObjects();
        for (int i = 0, n = 0; i < GameScene.actorCount; i++) {
            Unit unit = GameScene.sceneActors[i];
            if (unit.kind == 1 && unit.attributes[3] == 1) {
                enemies[n++] = unit;
            }
        }
        MatchTest.frames(2);
    }

    private void endTurn() {
        // Sets useCount to 1, then runs 150 frames so the turn can close.
        Game.useCount = 1;
        MatchTest.frames(150);
    }

    @Test
    public void damageComesOffAtTheEndOfTheTurnAndKills() {
        // coords[9] holds damage that is applied at turn end: 30 leaves 70 of 100, and 150 brings
        // the unit to 0 and kills it. The team total is then 70 + 0 + 100 = 170.
        enemies[0].coords[9] = 30;
        enemies[1].coords[9] = 150;
        endTurn();
        assertEquals(70, enemies[0].health);
        assertEquals(0, enemies[1].health);
        assertEquals(15, enemies[1].kind2);
        assertEquals(2, Game.teamAliveCount[1]);
        assertEquals(170, Game.teamHealth[1]);
        assertEquals(1, Game.currentTeam);
        assertTrue(Game.currentActor != enemies[1]);
    }

    @Test
    public void controlEndsWithTheRetreatAndTheNextTurnWaitsForACrateToLand() {
        Unit unit = Game.currentActor;
        // changeAction(10) must be accepted before key 16 is tapped.
        assertTrue(unit.changeAction((byte) 10));
        Clock.keyDown(16);
        MatchTest.frames(1);
        Clock.keyUp(16);
        MatchTest.frames(100);
        Unit crate = GameScene.spawnCrate();
        Clock.keyDown(4);
        for (int frame = 0; frame < 200 && Game.retreatActive; frame++) {
            Game.frame();
        }
        int x = unit.posX;
        // While team 0 still holds the turn, the unit's x must not change even with key 4 held, so
        // control has ended. The loop exits once the crate lands and team 1 starts.
        for (int frame = 0; frame < 400 && Game.currentTeam == 0; frame++) {
            Game.frame();
            assertEquals(x, unit.posX);
        }
        Clock.keyUp(4);
        assertEquals(1, Game.currentTeam);
        assertTrue(crate.hitsTerrain(crate.posX, crate.posY + 65536));
    }

    @Test
    public void matchEndsWithOneTeamLeft() {
        for (Unit enemy : enemies) {
            enemy.coords[9] = 100;
        }
        endTurn();
        // A winner index of 0 is shown as "Team 1 wins".
        assertEquals(0, Game.winner);
        assertEquals("Team 1 wins", Game.activeMessage);
        // A further 1000 frames leave the current team and the message unchanged.
        MatchTest.frames(1000);
        assertEquals(0, Game.currentTeam);
        assertEquals("Team 1 wins", Game.activeMessage);
    }
}
