package unnamed;

/**
 * Positions and velocities are 16.16 fixed point: the high 16 bits are the tile, so 65536 is one
 * tile. The static path fields are shared by every Unit.
 */
public final class Unit implements Entity {

    int kind;
    int slot;

    private static int activeCount;
    static int inputFlags;

    int flags;
    private int attrFlags;
    byte[] attributes;
    short[] counters;
    int posX;
    int posY;
    int layer;
    int[] coords;
    int[] bounds = new int[4];

    byte kind2;
    byte kind3;
    int health;
    boolean attacking;
    boolean active;
    boolean marked;
    int cooldown2 = -1;

    private int animTimer;

    private static int turnCounter;
    private static short[][] collisionMap = null;

    private static int cursorX;

    private static short[][] pairs;

    private static int kills;
    private static int globalSpeed;
    private static int anchorX;
    private static int anchorY;
    private static int cameraX;
    private static int cameraY;
    private static int curX;
    private static int curY;
    private static int moveDir;
    private static int prevX;
    private static int prevY;

    private static int enemyCount;
    private static int attempts;
    private static boolean paused;
    private static boolean isBlocked;

    private static int lastShotTick;
    private static short[] effectTable;
    private static int effectCount;
    private static byte[] buffer;

    int velX;
    int velY;

    private int mixOne;
    private int cachedTarget;
    private int brakeScale;

    private int paletteB;

    boolean finished;


    /**
     * Only the tile parts (top 16 bits) are compared, against the first cursorX entries of pairs.
     */
    private static boolean hasPair(int i, int i2) {
        int iDiv = i >> 16;
        int iDiv2 = i2 >> 16;
        for (int i3 = 0; i3 < cursorX; i3++) {
            if (pairs[i3][0] == iDiv && pairs[i3][1] == iDiv2) {
                return true;
            }
        }
        return false;
    }

    /**
     * Rounds the 16.16 coordinates to the nearest tile: 98303 becomes 1 and 98304 becomes 2.
     */
    private static void addVertex(int i, int i2, int i3) {
        collisionMap[turnCounter][0] = (short) (i + 32768 >> 16);
        collisionMap[turnCounter][1] = (short) (i2 + 32768 >> 16);
        collisionMap[turnCounter][2] = (short) i3;
        turnCounter++;
    }

    // Stores the collected vertices as 5-byte records followed by a zero terminator.
    private static boolean addSegment(int waitFrames, int startDx) {
        if (lastShotTick >= 128) {
            return false;
        }
        effectTable[lastShotTick * 3] = (short) waitFrames;
        effectTable[lastShotTick * 3 + 1] = (short) startDx;
        int startIdx = effectCount * 5;
        for (int i = 0; i < turnCounter; i++) {
            if (effectCount >= 2048) {
                return false;
            }
            int off = effectCount * 5;
            buffer[off] = (byte) collisionMap[i][0];
            buffer[off + 1] = (byte) (collisionMap[i][0] >> 8);
            buffer[off + 2] = (byte) collisionMap[i][1];
            buffer[off + 3] = (byte) (collisionMap[i][1] >> 8);
            buffer[off + 4] = (byte) collisionMap[i][2];
            effectCount++;
        }
        int endIdx = effectCount * 5;
        buffer[endIdx] = 0;
        buffer[endIdx + 1] = 0;
        buffer[endIdx + 2] = 0;
        buffer[endIdx + 3] = 0;
        buffer[endIdx + 4] = 0;
        effectCount++;
        // lastShotTick advances only here, so a call that returns false leaves the entry
        // uncounted.
        effectTable[lastShotTick * 3 + 2] = (short) startIdx;
        lastShotTick++;
        return true;
    }

    /**
     * ±2 faces the sign's direction and ±3 the opposite one. Both set input flag 4 when negative
     * and 8 when positive. isBlocked makes the turn fire on one call only, and the next call
     * clears the speed.
     */
    private boolean advanceTurn() {
        switch (globalSpeed) {
            case -3:
            case 2:
            case -2:
            case 3:
                if (!isBlocked) {
                    int dir = globalSpeed > 0 ? 1 : -1;
                    if (Math.abs(globalSpeed) == 2) {
                        setFacing(dir);
                        if (dir < 0) {
                            inputFlags |= 4;
                        } else {
                            inputFlags |= 8;
                        }
                    } else {
                        setFacing(-dir);
                        if (dir < 0) {
                            inputFlags |= 4;
                        } else {
                            inputFlags |= 8;
                        }
                    }
                    isBlocked = true;
                } else {
                    globalSpeed = 0;
                }
                break;
            case -1:
            case 1:
                // ±1 sets input flag 1 or 2 on each call. It stops within one tile of (curX,
                // curY), or when more than 3 tiles from the record's point.
                if (globalSpeed == -1) {
                    inputFlags |= 1;
                } else {
                    inputFlags |= 2;
                }
                // This parses as (posX + 32768) & ~0xFFFF, which is the position rounded to the
                // nearest tile but still in 16.16, matching curX.
                if (Math.abs(curX - (posX + 32768 & ~0xFFFF)) <= 65536 && Math.abs(curY - (posY + 32768 & ~0xFFFF)) <= 65536) {
                    globalSpeed = 0;
                } else if (Math.abs(cameraX - (posX >> 16)) > 3 || Math.abs(cameraY - (posY >> 16)) > 3) {
                    globalSpeed = 0;
                }
                break;
            case 4:
                globalSpeed = 0;
                break;
        }
        if (globalSpeed == 0) {
            return false;
        }
        // Counts consecutive active calls with an unchanged position; checkAnchor resets it.
        if (posX == prevX && posY == prevY) {
            enemyCount++;
        }
        prevX = posX;
        prevY = posY;
        return true;
    }

    /**
     * Within one tile of the anchor this sets paused and returns false. With no speed pending, it
     * loads record kills at byte offset moveDir + kills * 5, and takes the next record's point as
     * the target.
     */
    private boolean checkAnchor() {
        if (Math.abs(anchorX - (posX + 32768 & ~0xFFFF)) <= 65536 && Math.abs(anchorY - (posY + 32768 & ~0xFFFF)) <= 65536) {
            paused = true;
            return false;
        }
        if (globalSpeed == 0) {
            // Byte 4 is read signed, so negative speeds survive. Coordinates are 16-bit
            // little-endian, low byte first, the layout addSegment writes.
            globalSpeed = buffer[moveDir + (kills * 5) + 4];
            cameraX = (buffer[moveDir + (kills * 5)] & 255) + ((buffer[moveDir + (kills * 5) + 1] & 255) << 8);
            cameraY = (buffer[moveDir + (kills * 5) + 2] & 255) + ((buffer[moveDir + (kills * 5) + 3] & 255) << 8);
            curX = ((buffer[moveDir + ((kills + 1) * 5)] & 255) + ((buffer[moveDir + ((kills + 1) * 5) + 1] & 255) << 8)) << 16;
            curY = ((buffer[moveDir + ((kills + 1) * 5) + 2] & 255) + ((buffer[moveDir + ((kills + 1) * 5) + 3] & 255) << 8)) << 16;
            // While attempts is below 3, a unit more than one tile from the record's point does
            // not start it. kills is not advanced, so the same record is read again on the next
            // call.
            if ((Math.abs(cameraX - (posX >> 16)) > 1 || Math.abs(cameraY - (posY >> 16)) > 1) && attempts < 3) {
                return false;
            }
            // A following record at (0, 0), such as the terminator, sends the target to the
            // anchor.
            if (curX == 0 && curY == 0) {
                curX = anchorX;
                curY = anchorY;
            }
            // Zero speed means the terminator was reached; kills stays on it.
            if (globalSpeed == 0) {
                return false;
            }
            kills++;
        }
        isBlocked = false;
        enemyCount = 0;
        return true;
    }

    // Steps along the movement (16.16 fixed point) one tile at a time and stops at the
    // first actor hit; hitEdge[0] receives the side of the contact.
    private Unit findHit(int[] hitEdge) {
        int startX = posX;
        int startY = posY;
        int targetX = posX + velX;
        int targetY = posY + velY;
        int cx = startX;
        int cy = startY;
        // Start and target share a tile, so no boundary is crossed and no actor is tested.
        if ((cy & 0xFFFF0000) == (targetY & 0xFFFF0000) && (cx & 0xFFFF0000) == (targetX & 0xFFFF0000)) {
            trySetPosition(targetX, targetY);
            return null;
        }
        int prevX = cx;
        int prevY = cy;
        // This walks the longer axis. totalDist is never zero here, because equal start and target
        // return above.
        if (Math.abs(targetX - cx) >= Math.abs(targetY - cy)) {
            int jump = startX < targetX ? 65536 : -65536;
            int totalDist = Math.abs(targetX - startX);
            int stepY = startY;
            while (cx != targetX) {
                if (Math.abs(targetX - cx) >= 65536) {
                    // Each full step snaps to a tile boundary; the last, partial step lands
                    // exactly on the target.
                    cx += jump;
                    cx &= 0xFFFF0000;
                } else {
                    cx = targetX;
                }
                Unit hit;
                if ((hit = findTarget(cx, stepY)) != null) {
                    int side;
                    int newX = prevX;
                    // On contact the unit goes back to the edge of the last free tile: the tile's
                    // low edge when moving negative, tile + 65535 when moving positive, so it
                    // never enters the hit tile. Side codes: 0 negative X, 1 positive X, 2
                    // negative Y, 3 positive Y.
                    if (jump < 0) {
                        side = 0;
                        newX &= 0xFFFF0000;
                    } else {
                        side = 1;
                        newX = (newX & 0xFFFF0000) + 65536 - 1;
                    }
                    trySetPosition(newX, prevY);
                    hitEdge[0] = side;
                    return hit;
                }
                prevX = cx;
                // The minor-axis position comes from the share of the major axis covered so far,
                // in 16.16 fixed point and in long to avoid overflow. For x going 0 to 229376 (3.5
                // tiles) and y moving 131072 (2 tiles), at cx = 65536 the share is 18724 and stepY
                // = 37448, about 0.57 tile.
                stepY = startY + (int) ((((long) (targetY - startY))
                        * (int) (((((long) totalDist) - Math.abs(targetX - cx)) << 16) / totalDist)) >> 16);
                // The minor axis is tested only when it enters a new tile row.
                if ((stepY & 0xFFFF0000) != (prevY & 0xFFFF0000) && (hit = findTarget(cx, stepY)) != null) {
                    int side;
                    int newY = prevY;
                    if (targetY < startY) {
                        side = 2;
                        newY &= 0xFFFF0000;
                    } else {
                        side = 3;
                        newY = (newY & 0xFFFF0000) + 65536 - 1;
                    }
                    trySetPosition(prevX, newY);
                    hitEdge[0] = side;
                    return hit;
                }
                prevY = stepY;
            }
        } else {
            int jump = startY < targetY ? 65536 : -65536;
            int totalDist = Math.abs(targetY - startY);
            int stepX = startX;
            while (cy != targetY) {
                if (Math.abs(targetY - cy) >= 65536) {
                    cy += jump;
                    cy &= 0xFFFF0000;
                } else {
                    cy = targetY;
                }
                Unit hit;
                if ((hit = findTarget(stepX, cy)) != null) {
                    int side;
                    int newY;
                    int newX = prevX;
                    if (jump < 0) {
                        side = 2;
                        newY = prevY & 0xFFFF0000;
                    } else {
                        side = 3;
                        newY = (prevY & 0xFFFF0000) + 65536 - 1;
                    }
                    trySetPosition(newX, newY);
                    hitEdge[0] = side;
                    return hit;
                }
                prevY = cy;
                stepX = startX + (int) ((((long) (targetX - startX))
                        * (int) (((((long) totalDist) - Math.abs(targetY - cy)) << 16) / totalDist)) >> 16);
                if ((stepX & 0xFFFF0000) != (prevX & 0xFFFF0000) && (hit = findTarget(stepX, cy)) != null) {
                    int side;
                    int newX = prevX;
                    int newY;
                    if (targetX < startX) {
                        side = 0;
                        newX &= 0xFFFF0000;
                        newY = prevY;
                    } else {
                        side = 1;
                        newX = (newX & 0xFFFF0000) + 65536 - 1;
                        newY = prevY;
                    }
                    trySetPosition(newX, newY);
                    hitEdge[0] = side;
                    return hit;
                }
                prevX = stepX;
            }
        }
        trySetPosition(targetX, targetY);
        return null;
    }

    /**
     * Returns the first match in slot order, skipping inactive slots, this unit and kind 29 units
     * with flag 16.
     */
    private Unit findTarget(int px, int py) {
        for (int i = 0; i < World.actorCount; i++) {
            Unit other;
            if (World.actorActive[i] == 1
                    && !((other = World.sceneActors[i]).kind == 29 && (other.flags & 16) != 0)
                    && other != this && canHit(other, px, py)) {
                return other;
            }
        }
        return null;
    }


    /**
     * Both units need flag 32, and attrFlags must share a bit with other's type flag. bounds holds
     * left, top, right and bottom offsets in tiles.
     */
    final boolean canHit(Unit other, int px, int py) {
        if ((flags & 32) == 0) {
            return false;
        }
        if (other == null) {
            return false;
        }
        if ((other.flags & 32) == 0) {
            return false;
        }
        if ((attrFlags & getTypeFlag(other)) == 0) {
            return false;
        }
        if (kind == 1 && kind2 == 20) {
            return false;
        }
        if (Game.player != null && Game.player == other && kind == 2 && counters[0] < 1) {
            return false;
        }
        int boxX = (px >> 16) + bounds[0];
        int boxY = (py >> 16) + bounds[1];
        int boxW = bounds[2] - bounds[0];
        int boxH = bounds[3] - bounds[1];
        // Kind 8 is tested against terrain instead of its own box.
        if (other.kind == 8) {
            boolean isProjectile = kind == 2 && (kind3 == 5 || kind3 == 27);
            return World.hitsTerrain(boxX, boxY, boxW, boxH, isProjectile);
        }
        if (kind == 2 && kind3 == 5 && (other.kind == 1 || other.kind == 15) && other.attacking) {
            return false;
        }
        if (kind == 2 && kind3 == 27 && (other.kind == 1 || other.kind == 15) && other.active) {
            return false;
        }
        return Game.rectsOverlap((other.posX >> 16) + other.bounds[0],
                (other.posY >> 16) + other.bounds[1],
                other.bounds[2] - other.bounds[0],
                other.bounds[3] - other.bounds[1],
                boxX, boxY, boxW, boxH);
    }


    private void applyHit(Unit abstractActor, int side) {
        boolean useProj;
        switch (kind) {
            case 1:
                Unit player = this;
                Unit enemy = abstractActor;
                useProj = true;
                if (enemy.kind == 10 && this == Game.player && this.kind2 != 12 && this.kind2 != 6 && this.kind2 != 11) {
                    useProj = false;
                }
                if (useProj) {
                    switch (player.kind2) {
                        case 7:
                        case 10:
                        case 23:
                            if (side == 2) {
                                player.resetVelocity();
                                return;
                            } else if (side == 3) {
                                if (!player.trySetPosition(player.posX, player.posY + 65536)) {
                                    player.setState2((byte) 8);
                                    player.resetVelocity();
                                    return;
                                } else {
                                    player.trySetPosition(player.posX, player.posY);
                                }
                            } else {
                                if (player.velY > -65536) {
                                    if (!player.trySetPosition(player.posX, player.posY + 65536)) {
                                        player.setState2((byte) 8);
                                        return;
                                    } else {
                                        player.trySetPosition(player.posX, player.posY);
                                    }
                                }
                            }
                            break;
                    }
                    // When resolveContact handles the contact, no bounce follows.
                    if (!enemy.resolveContact(player, side)) {
                        player.bounce(enemy, side);
                    }
                }
                if ((player.kind2 == 11 || player.kind2 == 6 || player.kind2 == 12) && side != 2) {
                    player.setState2((byte) 12);
                }
                if (enemy.kind == 10 && this == Game.player && this.kind2 != 12 && this.kind2 != 6 && !this.isInCombat()) {
                    // A negative coords[0] grants 25 health. Values of 30 and up return before
                    // anything is counted or removed.
                    if (enemy.coords[0] < 0) {
                        player.health += 25;
                        // attributes[12] == 1 gates the statistics counters.
                        if (player.attributes[12] == 1) {
                            Game.statsDirty = true;
                            Game.healthPickups++;
                            Game.totalPickups++;
                        }
                        World.spawnActor((byte) 0, player.posX >> 16, player.posY >> 16);
                    } else {
                        if (enemy.coords[0] >= 30) {
                            return;
                        }
                        Game.itemCounts[player.attributes[3]][enemy.coords[0]]++;
                        if (player.attributes[12] == 1) {
                            Game.trackedItems[enemy.coords[0]]++;
                        }
                        World.spawnActor((byte) 2, player.posX >> 16, player.posY >> 16).coords[0] = enemy.coords[0];
                        if (player.attributes[12] == 1) {
                            Game.itemPickups++;
                            Game.totalPickups++;
                        }
                    }
                    Game.notifyEvent(11);
                    World.removeActor(enemy.slot);
                    return;
                }
                return;
            case 2:
                Unit proj = this;

                switch (kind3) {
                    case 4:
                        if (abstractActor.kind == 2 && abstractActor.kind3 == 4) {
                            return;
                        }
                        break;
                    case 3:
                    case 7:
                    case 18:
                    case 20:
                        if (!abstractActor.resolveContact(proj, side)) {
                            proj.bounce(abstractActor, side);
                            if (proj.kind3 == 7) {
                                World.notifyActor((short) proj.slot, (byte) 0, (byte) 16, (byte) 1);
                                return;
                            }
                        }
                        return;
                }
                proj.settle(proj.posX, proj.posY);
                return;
            case 14:
                return;
            case 31:
                proj = this;
                proj.settle(proj.posX, proj.posY);
                return;
            default:
                proj = this;
                enemy = abstractActor;
                if (!enemy.resolveContact(proj, side)) {
                    proj.bounce(enemy, side);
                }
                break;
        }
    }


    /**
     * Returning true means the contact is handled and the caller skips bounce. For unlisted kinds,
     * velocities along the contact axis, weighted by mixOne, are exchanged.
     */
    private boolean resolveContact(Unit other, int side) {
        switch (kind) {
            case 1:
                return false;
            case 8:
                if (other.kind == 14) {
                    return true;
                }
                return false;
            case 10:
            case 15:
            case 16:
            case 29:
                return false;
            case 14:
            case 19:
                return true;
        }
        Unit me = this;
        Unit otherActor = other;
        Unit entityA = me;
        Unit entityB = otherActor;
        int xForce = 0;
        int yForce = 0;
        switch (side) {
            case 0:
            case 1:
                int otherSpeed = (int) (((long) entityB.velX * (long) entityB.mixOne) >> 16);
                int ownSpeed = (int) (((long) entityA.velX * (long) entityA.mixOne) >> 16);
                // The other unit's velocity across the axis is scaled by cachedTarget and zeroed
                // below 0.6.
                entityB.velY = (int) (((long) entityB.velY * (long) entityB.cachedTarget) >> 16);
                if (Math.abs(entityB.velY) < 39321) {
                    entityB.velY = 0;
                }
                // If both move the same way and the other is no faster, there is nothing to
                // exchange.
                if ((otherSpeed > 0 ? 1 : -1) != (ownSpeed > 0 ? 1 : -1)
                        || Math.abs(entityB.velX) > Math.abs(entityA.velX)) {
                    if (Math.abs(otherSpeed - ownSpeed) >= 39321) {
                        // Differences of 0.6 (39321) or more are halved, since (d << 15) >> 16 is
                        // d / 2: 131072 becomes 65536.
                        xForce = (int) (((long) (otherSpeed - ownSpeed) << 15) >> 16);
                        break;
                    } else {
                        xForce = otherSpeed - ownSpeed;
                        break;
                    }
                } else {
                    return true;
                }
            case 2:
            case 3:
                otherSpeed = (int) (((long) entityB.velY * (long) entityB.mixOne) >> 16);
                ownSpeed = (int) (((long) entityA.velY * (long) entityA.mixOne) >> 16);
                entityB.velX = (int) (((long) entityB.velX * (long) entityB.cachedTarget) >> 16);
                if (Math.abs(entityB.velX) < 39321) {
                    entityB.velX = 0;
                }
                if ((otherSpeed > 0 ? 1 : -1) != (ownSpeed > 0 ? 1 : -1)
                        || Math.abs(entityB.velY) > Math.abs(entityA.velY)) {
                    if (Math.abs(otherSpeed - ownSpeed) >= 39321) {
                        yForce = (int) (((long) (otherSpeed - ownSpeed) << 15) >> 16);
                        break;
                    } else {
                        yForce = otherSpeed - ownSpeed;
                        break;
                    }
                } else {
                    return true;
                }
        }
        // The amounts are equal and opposite; nudge divides each by the receiver's mixOne.
        entityA.nudge(xForce, yForce);
        entityB.nudge(-xForce, -yForce);
        if (Math.abs(entityB.velX) + Math.abs(entityB.velY) < 39321) {
            entityB.resetVelocity();
        }
        if (Math.abs(entityA.velX) + Math.abs(entityA.velY) < 39321) {
            entityA.resetVelocity();
        }
        return true;
    }


    /**
     * If finished is set, the unit reflects without trying a step. The reflected axis is scaled by
     * brakeScale (X) or paletteB (Y), and the other axis by cachedTarget.
     */
    private void bounce(Unit abstractActor, int side) {
        Unit me;
        Unit otherActor;

        int side2;
        if (finished) {
            side2 = side;
            me = this;
            switch (side2) {
                case 0:
                case 1:
                    me.velX = -(int) (((long) me.velX * (long) me.brakeScale) >> 16);
                    me.velY = (int) (((long) me.velY * (long) me.cachedTarget) >> 16);
                    break;
                case 2:
                case 3:
                    me.velX = (int) (((long) me.velX * (long) me.cachedTarget) >> 16);
                    me.velY = -(int) (((long) me.velY * (long) me.paletteB) >> 16);
                    break;
            }
        } else {
            side2 = side;
            me = this;
            otherActor = abstractActor;
            int pushAmount = 65536;

            switch (side2) {
                case 0:
                case 1:
                    int stepX = me.velX < 0 ? -65536 : 65536;
                    // Try to slide over a one-tile step above or below before reflecting.
                    if (me.trySetPosition(me.posX + stepX, me.posY - pushAmount)) {
                        // A successful step keeps the direction and scales velX by cachedTarget *
                        // 30 / 32; 65536 gives 61440.
                        me.velX = (int) (((long) me.velX * ((long) (me.cachedTarget * 30) / 32)) >> 16);
                    } else if (me.trySetPosition(me.posX + stepX, me.posY + pushAmount)) {
                        me.velX = (int) (((long) me.velX * ((long) (me.cachedTarget * 30) / 32)) >> 16);
                    } else {
                        me.velX = -(int) (((long) me.velX * (long) me.brakeScale) >> 16);
                        me.velY = (int) (((long) me.velY * (long) me.cachedTarget) >> 16);
                    }
                    break;
                case 2:
                case 3:
                    me.velX = (int) (((long) me.velX * (long) me.cachedTarget) >> 16);
                    me.velY = -(int) (((long) me.velY * (long) me.paletteB) >> 16);
                    break;
            }

            if (Math.abs(me.velX) + Math.abs(me.velY) < 39321) {
                me.resetVelocity();
            }

            if (Math.abs(otherActor.velX) + Math.abs(otherActor.velY) < 39321) {
                otherActor.resetVelocity();
            }
        }

        if (Math.abs(velX) + Math.abs(velY) < 39321) {
            resetVelocity();
        }

        if (Math.abs(abstractActor.velX) + Math.abs(abstractActor.velY) < 39321) {
            abstractActor.resetVelocity();
        }

    }

    /**
     * mixOne must be non-zero, or the long division throws ArithmeticException. A mixOne of 131072
     * halves the change.
     */
    final void nudge(int velX, int velY) {
        this.velX += (int) (((long) velX << 16) / (long) mixOne);
        this.velY += (int) (((long) velY << 16) / (long) mixOne);
    }


    private boolean advance() {
        // The speed is halved before use: 65536 becomes 32768 and 6553 becomes 3276. A massDrag of
        // zero returns false with nothing changed.
        int speed = 65536;
        if (kind == 1 && kind2 == 23) {
            speed = 6553;
        }
        if (kind == 2) {
            speed = Game.projectileStats[kind3][4];
        }

        speed = (int) (32768L * speed >> 16);

        int massDrag = (int) (((long) mixOne * (long) (speed)) >> 16);

        if (massDrag == 0) {
            return false;
        }

        if (kind == 1 && kind2 == 20) {
            // A zero velX counts as negative here, so it gains massDrag.
            velX -= (velX > 0 ? 1 : -1) * massDrag;
        } else {
            velY += massDrag;
        }

        return true;
    }

    /**
     * Kinds 2 and 31 apply kind3's action at the tile coordinates; all others stop.
     */
    private void settle(int nextX, int nextY) {
        if (kind == 2 || kind == 31) {
            applyAction(nextX >> 16, nextY >> 16, kind3);
        } else {
            resetVelocity();
        }
    }

}
