package unnamed;

public final class Unit implements Entity {
    int kind;
    int slot;
    int flags;
    int posX;
    int posY;
    int cooldown;
    long lastTime;
    byte[] attributes;
    short[] counters;
    int[] data;
    int[] bounds = new int[4];
    byte kind2;
    byte kind3;
    int timer;
    boolean active;
    int targetIndex = -1;
    static Unit current;
    int auxValue;
    int action;
    int frame;
    private static short[][] primaryTable = null;
    private static short[][] secondaryTable;
    private static boolean tablesLoaded;
    private static int sharedCounter;
    int velX;
    int velY;

    // Actor actions / effect spawners.
    private void applyAction(int x, int y, int actionId) {
        if (Game.activeUnit != null && Game.activeUnit.attributes[9] == 1 && GameScene.resetPending) {
            Game.activeUnit.attributes[9] = 0;
        }
        int range = Game.actionTable[actionId][2];
        int duration = Game.actionTable[actionId][3];
        // Case 4 falls into 17, and 17 falls into 0. So 4 flashes, then also drops current, then
        // does everything case 0 does.
        switch (actionId) {
            case 4:
                Game.flashScreen(128);
                // fall through
            case 17:
                if (current != null) {
                    GameScene.removeActor(current.slot);
                    current = null;
                }
                // fall through
            case 0: {
                // The flag is read before release(true), so silence depends on the flags on entry.
                // A silent action returns without the shake, the damage, the effect and the
                // counter step below.
                boolean silent = (flags & 0x8000) != 0;
                release(true);
                spawnBurst(x, y, range);
                if (silent) {
                    return;
                }
                Game.shake(2);
                GameScene.registerAction(actionId);
                GameScene.idleTimer = 0;
                break;
            }
            case 1:
                spawnCross(x, y, range);
                GameScene.registerAction(1);
                break;
            case 2:
                spawnCross(x, y, range);
                GameScene.registerAction(2);
                GameScene.idleTimer = 0;
                break;
            case 3:
                spawnBurst(x, y, range);
                Game.shake(2);
                GameScene.registerAction(3);
                Game.flashScreen(80);
                GameScene.idleTimer = 0;
                break;
            case 5:
                GameScene.spawnEffect(5, duration, x << 16, y << 16);
                GameScene.idleTimer = 0;
                return;
            case 6:
                release(true);
                spawnBurst(x, y, range);
                Game.shake(2);
                if (Game.screenState == 6) {
                    Game.adjustCounter(-1);
                }
                Game.pendingAction = null;
                GameScene.registerAction(6);
                GameScene.idleTimer = 0;
                break;
            case 7: {
                int i = 0;
                while (i < 350) {
                    // This indexes 350 sceneActors and reads kind on each, so all 350 entries must
                    // be non-null.
                    if (GameScene.sceneActors[i].kind == 26) {
                        GameScene.removeActor(GameScene.sceneActors[i].slot);
                    }
                    i++;
                }
                spawnBurst(x, y, range);
                Game.shake(2);
                GameScene.registerAction(7);
                GameScene.idleTimer = 0;
                break;
            }
            case 8: {
                // Bit 64 is set before release(true) runs.
                flags |= 64;
                release(true);
                Unit newUnit = GameScene.acquireUnit(5);
                newUnit.initFromSpawn(5, x << 16, y << 16);
                newUnit.setMode(2);
                newUnit.setAnim(3);
                Unit newUnit2 = GameScene.acquireUnit(5);
                // "+" binds tighter than "<<", so this is (x + range) << 16, a pixel offset turned
                // into 16.16.
                newUnit2.initFromSpawn(5, x + range << 16, y << 16);
                newUnit2.setMode(3);
                newUnit2.setAnim(2);
                Unit newUnit3 = GameScene.acquireUnit(5);
                newUnit3.initFromSpawn(5, x << 16, y + range << 16);
                newUnit3.setMode(3);
                newUnit3.setAnim(2);
                Unit newUnit4 = GameScene.acquireUnit(5);
                newUnit4.initFromSpawn(5, x - range << 16, y << 16);
                newUnit4.setMode(3);
                newUnit4.setAnim(2);
                int i2 = 0;
                while (i2 < 3) {
                    // (r << 1) - 1 turns 0/1 into -1/+1, giving a signed offset below range*3/4.
                    // With range 40 the bound is 30.
                    int rx = ((Game.random(2) << 1) - 1) * Game.random(range * 3 / 4);
                    int ry = ((Game.random(2) << 1) - 1) * Game.random(range * 3 / 4);
                    Unit newUnit5 = GameScene.acquireUnit(5);
                    newUnit5.initFromSpawn(5, x + rx << 16, y + ry << 16);
                    newUnit5.setMode(3);
                    newUnit5.setAnim(4);
                    i2++;
                }
                Game.shake(2);
                Game.flashScreen(128);
                GameScene.idleTimer = 0;
                GameScene.pauseTimer = 10;
                break;
            }
            case 12:
                spawnBurst(x, y, range);
                Game.shake(2);
                Game.flashScreen(80);
                GameScene.idleTimer = 0;
                break;
            case 11:
                spawnBurst(x, y, range);
                Game.shake(2);
                break;
            case 14:
                spawnCross(x, y, range);
                Game.shake(2);
                break;
            case 18:
                spawnBurst(x, y, range);
                Game.shake(2);
                spawnSpray((byte) 19, x, y, 5);
                GameScene.registerAction(18);
                Game.flashScreen(128);
                GameScene.idleTimer = 0;
                break;
            case 19:
                GameScene.removeActor(slot);
                spawnCross(x, y, range);
                Game.shake(2);
                Game.flashScreen(32);
                GameScene.idleTimer = 0;
                break;
            case 20:
            case 21:
                spawnBurst(x, y, range);
                Game.shake(2);
                if (actionId == 20) {
                    spawnSpray((byte) 21, x, y, 5);
                    GameScene.registerAction(20);
                    Game.flashScreen(128);
                    GameScene.idleTimer = 0;
                } else {
                    Game.flashScreen(32);
                    // Action 21 removes this unit itself; action 20 leaves it in place.
                    GameScene.idleTimer = 0;
                    GameScene.removeActor(slot);
                }
                break;
            case 25:
            case 26:
                Game.flashScreen(128);
                spawnCross(x, y, range);
                break;
            case 28:
                spawnBurst(x, y, range);
                break;
            case 27:
                GameScene.spawnEffect(27, duration, x << 16, y << 16);
                return;
            default:
                break;
        }
        // Cases that break reach here; 5 and 27 return early and skip the damage and the counter.
        // Case 6 already took one from the counter, so an unlocked counter nets zero.
        GameScene.damageArea(x, y, range);
        if (actionId != 10) {
            if (actionId == 13 || actionId == 22) {
                // Integer division truncates toward zero. Table value 3 with attributes[5] == -1
                // shifts x by -1, not -2.
                x += (Game.actionTable[actionId][3] * attributes[5]) / 2;
            }
            GameScene.spawnEffect(actionId, duration, x << 16, y << 16);
        }
        if (actionId == 11) {
            int xx = x - range;
            while (xx < x + range) {
                int yy;
                // Each column in [x - range, x + range) gets a 1-in-8 chance. A fire is placed
                // only where the ground found lies no more than range below y.
                if (Game.random(8) == 0 && (yy = findGroundY(xx, y, false)) <= y + range) {
                    Unit fire = GameScene.acquireUnit(5);
                    fire.initFromSpawn(5, xx << 16, yy << 16);
                    fire.setMode(5);
                    fire.setAnim(18);
                    // Clears bit 64 (value -65 is ~64), the bit that case 8 and emitParticles set.
                    // The start frame is randomised so fires do not animate in step.
                    fire.flags &= -65;
                    fire.lastTime = Game.frameTime;
                    fire.frame = Game.random(Game.spriteSets[5].frameCount(18));
                }
                xx += 1;
            }
        }
        if (!Game.counterLocked) {
            Game.adjustCounter(1);
        }
    }

    private void actionForType(int kind, int x, int y) {
        // Kinds other than 5..8 fall back to action 0.
        int actionId = 0;
        if (kind == 5) {
            actionId = 2;
        } else if (kind == 6) {
            actionId = 1;
        } else if (kind == 7) {
            actionId = 25;
        } else if (kind == 8) {
            actionId = 26;
        }
        applyAction(x, y, actionId);
    }

    private void resetVelocity() {
        velX = 0;
        velY = 0;
    }

    private static void spawnBurst(int x, int y, int range) {
        Unit center = GameScene.acquireUnit(5);
        center.initFromSpawn(5, x << 16, y << 16);
        center.setMode(3);
        center.setAnim(12);
        Unit right = GameScene.acquireUnit(5);
        right.initFromSpawn(5, x + range << 16, y << 16);
        right.setMode(3);
        right.setAnim(2);
        Unit up = GameScene.acquireUnit(5);
        up.initFromSpawn(5, x << 16, y + range << 16);
        up.setMode(3);
        up.setAnim(2);
        Unit left = GameScene.acquireUnit(5);
        left.initFromSpawn(5, x - range << 16, y << 16);
        left.setMode(3);
        left.setAnim(2);
        int rx = 0;
        while (rx < 3) {
            int excepx = ((Game.random(2) << 1) - 1) * Game.random(range * 3 / 4);
            int excepy = ((Game.random(2) << 1) - 1) * Game.random(range * 3 / 4);
            Unit side = GameScene.acquireUnit(5);
            side.initFromSpawn(5, x + excepx << 16, y + excepy << 16);
            side.setMode(3);
            side.setAnim(4);
            rx += 1;
        }
    }

    private static void spawnCross(int x, int y, int range) {
        Unit center = GameScene.acquireUnit(5);
        center.initFromSpawn(5, x << 16, y << 16);
        center.setMode(3);
        center.setAnim(4);
        Unit right = GameScene.acquireUnit(5);
        right.initFromSpawn(5, x + range << 16, y << 16);
        right.setMode(3);
        right.setAnim(1);
        Unit up = GameScene.acquireUnit(5);
        up.initFromSpawn(5, x << 16, y + range << 16);
        up.setMode(3);
        up.setAnim(1);
        Unit left = GameScene.acquireUnit(5);
        left.initFromSpawn(5, x - range << 16, y << 16);
        left.setMode(3);
        left.setAnim(1);
    }

    // Positions are 16.16 fixed point.
    static void drawTrail(int x, int y, int direction, int distance) {
        int step;
        int alpha;
        int dx;
        int posY;
        int posX = (x >> 16) - GameScene.cameraX;
        int posY2 = (y >> 16) - GameScene.cameraY;
        for (step = 2; step < 6; step++) {
            // step runs 2..5, so frames 4, 4, 5, 5 are drawn, each 6 px further along the trail.
            Game.spriteSets[5].drawFrame(step / 2 + 3, posX, posY2, 0);
            // 393216 is 6 << 16, a 6 px step along the angle. The two >> 16 shifts take the
            // product back to 16.16 and then to whole pixels.
            alpha = 393216;
            dx = (int) (((long) 393216 * Game.cos(distance)) >> 16);
            int dy2 = (int) (((long) alpha * Game.sin(distance)) >> 16);
            // When direction is 0, x stays put and only the vertical step applies.
            if (direction > 0) {
                posX -= dx >> 16;
                posY = dy2 >> 16;
            } else {
                if (direction < 0) {
                    posX += dx >> 16;
                }
                posY = dy2 >> 16;
            }
            posY2 -= posY;
        }
        int posX2 = (x >> 16) - GameScene.cameraX;
        int posY3 = (y >> 16) - GameScene.cameraY;
        // The head is drawn at the original position and cycles frames 42..45 with the tick.
        Game.spriteSets[5].drawFrame(42 + (Game.tick % 4), posX2, posY3, 0);
    }

    private static int getTypeFlag(Unit u) {
        switch (u.kind) {
            case 1:
                // Each kind maps to its own bit, except 14 and 31, which share 8. Kind 1 yields
                // 512 only when kind2 is 15. Unlisted kinds yield 0.
                return u.kind2 != 15 ? 2 : 512;
            case 2:
                return 4;
            case 8:
                return 1;
            case 10:
                return 128;
            case 14:
            case 31:
                return 8;
            case 15:
                return 32;
            case 16:
                return 64;
            case 18:
                return 256;
            case 19:
                return 16;
            case 29:
                return 1024;
            default:
                return 0;
        }
    }

    private static void spawnSpray(byte attack, int x, int y, int count) {
        int index = 0;
        while (index < 5) {
            // Indexes 0..1 fly left and 2..4 fly right. Horizontal speed is 2..4 px and vertical
            // is 3..6 px upward, in 16.16.
            int sign = index < 2 ? -1 : 1;
            int xVel = sign * Game.randomRange(131072, 262144);
            int yVel = -Game.randomRange(196608, 393216);
            Unit u = GameScene.acquireUnit(2);
            u.kind3 = attack;
            u.initFromSpawn(2, x << 16, y << 16);
            u.velX = xVel;
            u.velY = yVel;
            index++;
        }
    }

    private void setState3(byte kind3) {
        if (kind2 == kind3) {
            return;
        }
        kind2 = kind3;
    }

    private void updateState() {
        switch (kind2) {
            case 0:
                if (collidesWithTarget()) {
                    setState3((byte) 1);
                }
                break;
            case 1:
                int n = 0;
                if (attributes[0] == 1) {
                    n = 4000;
                }
                // A one-shot state: with attributes[0] == 1 the deadline moves 4000 later. State 2
                // then fires after 3000 past lastTime, so 3000 or 7000 Clock units in all.
                lastTime = Clock.now() + n;
                setAnim(7);
                Game.alert();
                Game.shake(20);
                setState3((byte) 2);
                break;
            case 2:
                if (Game.tick % 4 == 0) {
                    Game.shake(-1);
                }
                if (Clock.now() - lastTime >= 3000) {
                    applyAction(posX >> 16, posY >> 16, 12);
                    GameScene.removeActor(slot);
                }
                break;
        }
        // Runs in every state. Leaving the left, right or bottom edge removes the unit even
        // mid-countdown.
        if (posX < 0 || (posX >> 16) > GameScene.rightLimit || (posY >> 16) > GameScene.bottomLimit) {
            GameScene.removeActor(slot);
        }
    }

    final boolean collidesWithTarget() {
        for (int actorIndex = GameScene.activeStart; actorIndex < GameScene.activeStart + GameScene.activeCount; actorIndex++) {
            if (GameScene.actorActive[actorIndex] == 1) {
                Unit target = GameScene.sceneActors[actorIndex];
                // The own box is grown by 15 px on every side, so width and height grow by 30.
                // Only active kind-1 actors not in combat count.
                if (target.kind == 1 && !target.isInCombat() && Game.rectsIntersect((posX >> 16) + bounds[0] - 15, (posY >> 16) + bounds[1] - 15, (bounds[2] - bounds[0]) + 30, (bounds[3] - bounds[1]) + 30, (target.posX >> 16) + target.bounds[0], (target.posY >> 16) + target.bounds[1], target.bounds[2] - target.bounds[0], target.bounds[3] - target.bounds[1])) {
                    return true;
                }
            }
        }
        return false;
    }

    private void emitParticles() {
        lastTime += 1;
        // Here lastTime counts calls rather than holding a timestamp, so a particle is emitted
        // once every attributes[2] calls. A zero in attributes[2] would throw ArithmeticException.
        if (lastTime % attributes[2] != 0) {
            return;
        }
        Unit source = GameScene.sceneActors[counters[0]];
        // Stops when the attributes[1] budget is used up, unless attributes[3] is 1. It also stops
        // when the source has bit 8 or 16 set. Only attributes[3] == 0 removes this emitter; any
        // other value keeps it idle.
        if ((attributes[1] <= 0 && attributes[3] != 1) || (source.flags & 24) != 0) {
            if (attributes[3] == 0) {
                GameScene.removeActor(slot);
            }
            return;
        }
        // The byte decrement wraps from -128 to 127 when attributes[3] is 1 keeps emitting past
        // zero.
        attributes[1] = (byte) (attributes[1] - 1);
        byte variant = attributes[0];
        Unit unit = this;
        Unit p = GameScene.acquireUnit(26);
        if (p != null) {
            p.setMode(5);
            Unit owner = GameScene.sceneActors[unit.counters[0]];
            p.posX = owner.posX;
            p.posY = owner.posY;
            p.flags |= 64;
            switch (variant) {
                case 0:
                    p.setAnim(20);
                    p.velX = Game.random(65536);
                    // 4294967296 is 65536 squared, so with velX below 1.0 this makes (velX, velY)
                    // a unit vector in 16.16. For example, velX 39322 (0.6) gives velY about 52429
                    // (0.8), and velX 0 gives exactly 65536.
                    p.velY = (int) Game.sqrt(4294967296L - (p.velX * ((long) p.velX)));
                    p.velX *= (Game.random(2) << 1) - 1;
                    p.velY *= (Game.random(2) << 1) - 1;
                    p.cooldown = 0;
                    break;
                case 1:
                    p.setAnim(21);
                    // 1310720 is 20 << 16: up to 20 px above and ±20 px across the owner, rising 1
                    // px per tick.
                    p.posY -= Game.random(1310720);
                    p.posX += Game.random(1310720) * ((Game.random(2) << 1) - 1);
                    p.velX = 0;
                    p.velY = -65536;
                    break;
            }
        }
    }

    private void move() {
        if (isIdle()) {
            GameScene.removeActor(slot);
        }
        posX += velX;
        posY += velY;
        if (action == 21) {
            // While action is 21, velY drops by 1.0 on every call.
            velY += -65536;
        }
    }
}
