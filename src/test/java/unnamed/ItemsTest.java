/*
 * Tests of the items: in a seeded match the current actor uses an item against sceneActors[4], and
 * each test checks the enemy's coords[9] or health, the terrain, the team's ammunition or the turn
 * state. The helpers choose the item with changeAction, hold key 16 for some frames, and for
 * targeted items set the cursor first.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Random;
import org.junit.Before;
import org.junit.Test;

public class ItemsTest {
    private Unit shooter;
    private Unit enemy;

    @Before
    public void start() {
        Game.random = new Random(7);
        Game.startMatch(-1, 0, 2024);
        shooter = Game.currentActor;
        enemy = GameScene.sceneActors[4];
        MatchTest.clearObjects();
        MatchTest.frames(3);
    }

    /**
     * Puts the enemy the given pixels in front of the shooter, at its height.
     */
    private void enemyAhead(int pixels) {
        // attributes[5] works as a sign here, so 40 pixels with -1 puts the enemy 40 << 16 to the
        // shooter's left.
        enemy.posX = shooter.posX + shooter.attributes[5] * (pixels << 16);
        enemy.posY = shooter.posY;
    }

    /**
     * Counts non-zero terrain pixels in a 2r by 2r square in pixel units; the far edges are
     * excluded.
     */
    private static int solidAround(int cx, int cy, int radius) {
        int n = 0;
        for (int x = cx - radius; x < cx + radius; x++) {
            for (int y = cy - radius; y < cy + radius; y++) {
                n += GameScene.terrainAt(x, y) != 0 ? 1 : 0;
            }
        }
        return n;
    }

    private void use(int item, int holdFrames) {
        assertTrue(shooter.changeAction((byte) item));
        Clock.keyDown(16);
        MatchTest.frames(holdFrames);
        Clock.keyUp(16);
    }

    /**
     * Chooses an item that takes a target, puts the cursor on (x, y) once the view is there, and
     * fires it.
     */
    private void useAt(int item, int x, int y, int holdFrames) {
        assertTrue(shooter.changeAction((byte) item));
        // Sixty frames pass before the cursor is set, since the cursor is placed once the view has
        // moved there; the cursor is in pixels, not 16.16.
        MatchTest.frames(60);
        GameScene.cursorX = x;
        GameScene.cursorY = y;
        Clock.keyDown(16);
        MatchTest.frames(holdFrames);
        Clock.keyUp(16);
        MatchTest.frames(1);
    }

    @Test
    public void powerShotFliesAndBlastsACrater() {
        enemyAhead(40);
        // The enemy is set on the ground found by searching down from 40 pixels above it,
        // converted back to 16.16.
        enemy.posY = enemy.findGroundY(enemy.posX >> 16, (enemy.posY >> 16) - 40, false) << 16;
        shooter.coords[5] = 32000;
        // The square centred on (672, 384) with half-side 480 is counted before the shot, and a
        // crater must lower the count.
        int ground = solidAround(480 + 192, 192 + 192, 480);
        use(0, 8);
        MatchTest.frames(40);
        assertTrue(enemy.coords[9] > 0);
        assertTrue(solidAround(480 + 192, 192 + 192, 480) < ground);
        // After this single use, slot 0 of team 0's ammunition reads -1.
        assertEquals(-1, Game.teamAmmo[0][0]);
    }

    @Test
    public void grenadeWaitsForItsFuse() {
        enemyAhead(40);
        use(1, 4);
        MatchTest.frames(40);
        // Forty frames after the throw the enemy is still unhurt, and only in the next 40 frames
        // does coords[9] rise.
        assertEquals(0, enemy.coords[9]);
        MatchTest.frames(40);
        assertTrue(enemy.coords[9] > 0);
    }

    @Test
    public void shotsTraceToTheFirstUnitAndKeepTheTurn() {
        enemyAhead(50);
        use(5, 1);
        MatchTest.frames(5);
        assertTrue(enemy.coords[9] > 0);
        // After the hit, turnPhase is 3 and useCount is 1.
        assertEquals(3, Game.turnPhase);
        assertEquals(1, Game.useCount);
    }

    @Test
    public void throwWithEveryUnitSlotTakenStillCountsTheUse() {
        // spawnSceneActor(9) is called until it returns null, so no actor slot is free when the
        // grenade is thrown.
        while (GameScene.spawnSceneActor(9) != null) {
        }
        use(1, 4);
        MatchTest.frames(2);
        assertEquals(1, Game.useCount);
    }

    @Test
    public void airStrikeFallsOnTheCursor() {
        useAt(19, enemy.posX >> 16, enemy.posY >> 16, 1);
        MatchTest.frames(200);
        assertTrue(enemy.coords[9] > 0 || enemy.health < 100);
        // Items 19, 16 and 15 each leave 4 in their slot after one use.
        assertEquals(4, Game.teamAmmo[0][19]);
    }

    @Test
    public void teleportedUnitPlaysItsNextTurn() {
        int x = (shooter.posX >> 16) - 40;
        // The target is 40 pixels behind the shooter and 20 pixels above the ground found from 100
        // pixels higher up.
        useAt(23, x, shooter.findGroundY(x, (shooter.posY >> 16) - 100, false) - 20, 1);
        MatchTest.frames(200);
        // At most 8 turns are ended early by useCount 1 with 100 frames each, stopping once the
        // shooter is current again.
        for (int turn = 0; turn < 8 && Game.currentActor != shooter; turn++) {
            Game.useCount = 1;
            MatchTest.frames(100);
        }
        MatchTest.frames(40);
        assertEquals(shooter, Game.currentActor);
        assertEquals(3, Game.turnPhase);
    }

    @Test
    public void missileHeadsForTheCursor() {
        int targetX = (shooter.posX >> 16) + shooter.attributes[5] * 100;
        int targetY = (shooter.posY >> 16) - 60;
        shooter.coords[5] = 60000;
        useAt(29, targetX, targetY, 8);
        // The focused actor after firing must be the missile with kind3 17.
        Unit missile = GameScene.sceneActors[GameScene.focusedActorIndex];
        assertEquals(17, missile.kind3);
        int x = 0;
        int y = 0;
        // The position is stored before each frame while the missile is active and of kind 2, so x
        // and y end up where it was on its last frame in flight; these must lie within 12 pixels
        // of the target.
        for (int frame = 0; frame < 100 && GameScene.actorActive[missile.slot] == 1 && missile.kind == 2; frame++) {
            x = missile.posX >> 16;
            y = missile.posY >> 16;
            Game.frame();
        }
        assertTrue(Math.abs(x - targetX) < 12 && Math.abs(y - targetY) < 12);
    }

    @Test
    public void placedMineGoesOffNearAUnit() {
        enemyAhead(30);
        use(16, 1);
        MatchTest.frames(160);
        assertEquals(4, Game.teamAmmo[0][16]);
        assertTrue(enemy.coords[9] > 0);
    }

    @Test
    public void tunnelDigsAlongTheAim() {
        int x = shooter.posX >> 16;
        int y = shooter.posY >> 16;
        int before = solidAround(x, y, 40);
        use(15, 1);
        MatchTest.frames(80);
        assertTrue(solidAround(x, y, 40) < before);
        assertEquals(4, Game.teamAmmo[0][15]);
    }

    @Test
    public void walkerGoesOffOnFire() {
        use(28, 1);
        MatchTest.frames(20);
        // Twenty frames after item 28 the active vehicle has kind 14, and one frame of key 16
        // clears it.
        Unit walker = Game.activeVehicle;
        assertEquals(14, walker.kind);
        Clock.keyDown(16);
        MatchTest.frames(1);
        Clock.keyUp(16);
        assertNull(Game.activeVehicle);
    }

    @Test
    public void upperCutKnocksTheUnitInFront() {
        enemyAhead(8);
        use(10, 1);
        MatchTest.frames(10);
        assertTrue(enemy.coords[9] > 0);
        // A negative velY means the enemy moves upward, since y grows downward here (the crate
        // test drops crates from a smaller posY).
        assertTrue(enemy.velY < 0);
    }
}
