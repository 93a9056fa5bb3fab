package unnamed;

public final class Unit implements Entity {
    int kind;
    int slot;
    int boundY;
    int flags;
    private int attrFlags;
    int posX;
    int posY;
    int cooldown;
    long lastTime;
    byte[] attributes;
    int[] coords;
    private int auxState;
    int[] bounds = new int[4];
    byte kind2;
    byte kind3;
    int health;
    boolean attacking;
    boolean active;
    boolean marked;
    boolean carrying;
    int cooldown2 = -1;
    static int spawnCount;
    static int baseY;
    static int cameraOriginY;
    static Unit activeSprite;
    static Unit selectedUnit;
    static Unit current;
    static boolean gameOver;
    private static int activeCount;
    static int facing;
    static int inputFlags;
    private static long lastTime2;
    int cellIndex;
    int action;
    int frame;
    private int animTimer;
    private MoveCandidate attachment;
    private static int buildCounter;
    private static int sharedCounter;
    private static short[][] pairs;
    private static short[][] altPairs;
    private static int curY;
    private static int moveDir;
    private static int prevX;
    private static int prevY;
    private static int enemyCount;
    private static int lastTick;
    int velX;
    int velY;
    private int paletteB;

    final void updateFlags() {
        if (Game.inputLocked) return;
        // Bits 0 and 1 follow the key state and are cleared on release. Bits 6 and 7 are only ever
        // set here, never cleared.
        if (Clock.isKeyHeld(2052)) inputFlags |= 1;
        else inputFlags &= ~1;
        if (Clock.isKeyHeld(8200)) inputFlags |= 1 << 1;
        else inputFlags &= ~(1 << 1);
        if (Clock.isKeyHeld(513)) inputFlags |= 1 << 6;
        if (Clock.isKeyHeld(32770)) inputFlags |= 1 << 7;
        // Kinds 23 and 25 never receive bits 2 and 3.
        if (Clock.isKeyPressed(256) && kind2 != 23 && kind2 != 25) inputFlags |= 1 << 2;
        if (Clock.isKeyPressed(1024) && kind2 != 23 && kind2 != 25) inputFlags |= 1 << 3;
        if (Clock.isKeyPressed(4112) && !Game.inMenu && attributes[16] != -1 && Game.gameMode == 2) {
            // A dialog waiting to be shown takes the key as bit 9; otherwise kinds 24 and 25 get
            // bit 5 and all others bit 4.
            if ((Game.pendingDialog != null) && (!Game.dialogShown)) inputFlags |= 1 << 9;
            else if (kind2 != 24 && kind2 != 25) inputFlags |= 1 << 4;
            else inputFlags |= 1 << 5;
        }
        if (Clock.isKeyPressed(262144) && kind2 == 3 && Game.isLevelledItem(attributes[16])) {
            Game.itemLevel++;
            if (Game.player != null) Game.player.attributes[31] = 40;
            // Cycles the level 1..5; pressing at 5 wraps to 1.
            if (Game.itemLevel > 5) Game.itemLevel = 1;
        }
    }

    private void moveStep() {
        // 131072 is 2.0 in 16.16; attributes[5] acts as the facing sign, so the step is two cells
        // left or right.
        final int inc = 131072 * attributes[5];
        int res;
        // Kind 24 aiming at or past 90 degrees (coords[5] >= 32768) moves twice as far.
        if (kind2 == 24 && coords[5] >= 32768) res = searchPosition(inc << 1, posX, posY);
        else res = searchPosition(inc, posX, posY);
        if (res == -1) {
            if (kind2 == 24) {
                setState2((byte) 0);
                return;
            }
            if (attributes[14] == 0) setState2((byte) 7); else setState2((byte) 23);
        }
        if (res == 1) {
            if (kind2 != 2 && kind2 != 24) setState2((byte) 2);
            final Unit self = this;
            for (int i = 0; i < GameScene.actorCount; i++)
                if (GameScene.actorActive[i] == 1 && GameScene.sceneActors[i].kind == 10) {
                    if (self.canHit(GameScene.sceneActors[i], self.posX, self.posY)) self.applyHit(GameScene.sceneActors[i], 0);
                }
            if (frame == 0) Game.playSound(-1); else if (frame == 2) Game.playSound(-1);
        }
        else if (kind2 == 2 || kind2 == 3) setState2((byte) 0);
        // Always runs, whatever searchPosition returned. On 0, coords still hold the start
        // position, so the unit stays put. On -1, only coords[0] has advanced and y is unchanged.
        moveTo(coords[0], coords[1]);
    }

    // Steps horizontally by inc, then climbs up to 4 cells or drops up to 8 cells to find ground.
    // Returns 1 when a position was found, 0 when blocked, -1 when there is no ground below.
    private int searchPosition(int inc, int x, int y) {
        coords[0] = x;
        coords[1] = y;
        x = coords[0] + inc;
        y = coords[1];
        // One whole cell in 16.16 fixed point.
        final int inc2 = 1 << 16;
        if (!isPassable(x, y)) {
            for (int i = 0; i < 8; i++) {
                if (isPassable(x, y + inc2)) {
                    coords[0] = x;
                    coords[1] = y;
                    // attributes[6] becomes 0 when ground was found on the first drop, or when the
                    // cell two further down one step ahead also passes; otherwise it becomes -1.
                    if (i <= 0 || isPassable(x + inc, y + (inc2 << 1)))
                        attributes[6] = 0; else attributes[6] = -1;
                    return 1;
                }
                y += inc2;
            }
            coords[0] = x;
            return -1;
        }
        for (int i = 0; i < 4; i++) {
            y -= inc2;
            if (!isPassable(x, y)) {
                coords[0] = x;
                coords[1] = y;
                // A climb found on the first step leaves attributes[6] unchanged.
                if (i > 0) attributes[6] = 1;
                return 1;
            }
        }
        return 0;
    }

    final boolean isPassable(int px, int py) {
        // Flag 32768 makes every position fail, so such units never stand on anything.
        if ((flags & 32768) != 0) return false;
        if (canHit(GameScene.focusedActor, px, py)) return true;
        return false;
    }

    final boolean moveTo(int x, int y) {
        // Checks run in a fixed order: the death line wins over the bottom-limit check, and both
        // win over the horizontal bounds, so a unit below the death line dies even when it is also
        // out of bounds.
        if (y >= GameScene.deathLine << 16) {
            die();
            return true;
        }
        // 1572864 is 24 cells in 16.16. Without flag 32768 the unit is only put in state 14 and
        // still moves on.
        if (y >= (GameScene.bottomLimit << 16) + 1572864) {
            if ((flags & 32768) != 0) {
                GameScene.removeActor(slot);
                return true;
            }
            setState2((byte) 14);
        }
        if (x <= 0 || x >= GameScene.mapWidth << 16) {
            if ((flags & 32768) == 0) Game.playSound(8);
            die();
            return true;
        }
        // The move is refused and position is left unchanged; kinds 11 and 12 keep their velocity.
        if (isPassable(x, y)) {
            if (kind2 != 12 && kind2 != 11) resetVelocity();
            if (isInCombat()) setState2((byte) 15);
            return false;
        }
        final int xx = posX;
        final int _x = posY;
        posX = x;
        posY = y;
        // The old position is passed on only for units with attributes[3] == 0.
        if (attributes[3] == 0) {
            GameScene.onActorMoved(this, xx, _x);
        }
        if (activeSprite != null && this == Game.player) {
            activeSprite.posX = posX;
            activeSprite.posY = posY;
        }
        return true;
    }

    final boolean tryStartCharge(int x, int y) {
        if (isPassable(x, y)) return false;
        // Refused until levelTime / 1000 reaches 6.
        if ((int) (GameScene.levelTime / 1000L) < 6) return false;
        coords[3] = x;
        coords[4] = y;
        Game.setGameState(2);
        GameScene.setPhase(3);
        lastTime2 = Clock.now();
        setState2((byte) 16);
        return true;
    }

    final void performAction(final int itemCode) {
        int offsetX, offsetY, velX, velY;
        Unit p;
        if (attributes[9] == 1 && GameScene.hideSprites) return;
        attributes[27] = 10;
        attributes[9] = 1;
        Game.itemPending = false;
        Game.itemQueued = false;
        // coords[5] is a 16.16 fraction of 180 degrees. Example: 32768 (0.5) gives an = 90.
        int an = coords[5] * 180 >> 16;
        if (itemCode == 7 || itemCode == 8)
            an += Game.random(-20, 20 );
        int dist = Game.getItemRange(itemCode);
        if (Game.isScaledItem(itemCode)) {
            // spawnCount is 16.16 and the result is divided by 100. Example: spawnCount 327680
            // (5.0) and dist 2000 give 2000*5/100 = 100.
            dist = (int)((long)dist * (long)spawnCount >> 16) / 100;
        }
        final int cos = Game.cos(an);
        final int sin = Game.sin(an);
        final int range = Unit.getRadius(itemCode);
        offsetX = attributes[5] * (int)((long)range * cos >> 16);
        offsetY = (int)((long)range * sin >> 16);
        velX = attributes[5] * (int)((long)dist * cos >> 16);
        velY = (int)((long)dist * sin >> 16);
        // 786432 is 12 cells in 16.16, so shots start 12 cells above the unit's position.
        final int offsetYChar = posY - 786432;
        int startX = posX + offsetX;
        int startY = offsetYChar + offsetY;
        switch (itemCode) {
            case 0:
                (p = GameScene.createActor(5)).initFromSpawn(5, startX, startY);
                p.setMode(3);
                p.setAnim(2);
                spawnChild(startX, startY, velX, velY, (byte)0);
                break;
            case 1:
                spawnChild(startX, startY, velX, velY, (byte)3);
                break;
            case 2:
                spawnChild(startX, startY, velX, velY, (byte)18);
                break;
            case 3:
                spawnChild(startX, startY, velX, velY, (byte)7);
                break;
            case 4:
                spawnChild(startX, startY, velX, velY, (byte)20);
                break;
            case 5:
            case 6:
            case 7:
            case 8: {
                // Without this guard the trace loop below would never advance and would never
                // leave.
                if (velX == 0 && velY == 0) break;
                if (itemCode != 7 && itemCode != 8)
                    Game.playSound(3);
                // 800*2*1024 = 1638400, which is 25.0 in 16.16: the muzzle effect sits 25 units
                // along the aim.
                int paramX = attributes[5] * (int)((800 * 2 * 1024) * (long)Game.cos(an) >> 16);
                int paramY = (int)((800 * 2 * 1024) * (long)Game.sin(an) >> 16);
                p = GameScene.createActor(5);
                (p).initFromSpawn(5, posX + paramX, posY - 12 + paramY);
                (p).setMode(3);
                (p).setAnim(0);
                // Trace the shot until it leaves the map, hits a wall or hits a unit.
                trace:
                for(;;) {
                    startX += velX;
                    startY += velY;
                    final int tx = startX >> 16;
                    final int ty = startY >> 16;
                    if (tx < 0 || tx > GameScene.mapWidth || ty < 0 || ty > GameScene.bottomLimit) break;
                    if (GameScene.isSolid(tx, ty, 2, 2, false)) {
                        actionForType(itemCode, tx, ty);
                        break;
                    }
                    for (int u = GameScene.unitStart; u < GameScene.unitStart + GameScene.unitCount; u++)
                        if (GameScene.actorActive[u] == 1) {
                            Unit unit = GameScene.sceneActors[u];
                            // Only other kind 1 units with attributes[30] == 0 that are not in
                            // combat stop the shot; anything else is passed through.
                            if (unit != this && unit.kind == 1 && unit.attributes[30] == 0 && unit.isInCombat() == false)
                                if (Game.hitsRect((unit.posX >> 16) + unit.bounds[0], (unit.posY >> 16) + unit.bounds[1], unit.bounds[2] - unit.bounds[0], unit.bounds[3] - unit.bounds[1], tx, ty, 3)) {
                                    actionForType(itemCode, tx, ty);
                                    break trace;
                                }
                        }
                }
                break;
            }
            case 9:
                spawnChild(startX, startY, velX, velY, (byte)5);
                Game.lastAngle = an;
                Game.lastX = startX;
                Game.lastY = startY;
                Game.lastVelX = velX;
                Game.lastVelY = velY;
                Game.playSound(4);
                break;
            case 11:
                spawnAt((startX >> 16) + (attributes[5] << 2), startY >> 16, 23);
                break;
            case 12:
                // Shifting right then left by 16 snaps to a whole cell. 786432 puts the spawn 12
                // cells ahead in the facing direction.
                GameScene.createActor(19).initFromSpawn(19, ((startX + velX + attributes[5] * 786432) >> 16) << 16, ((startY + velY) >> 16) << 16);
                break;
            case 13:
                spawnChild(startX, startY, velX, velY, (byte)27);
                Game.playSample(246);
                break;
            case 14:
                spawnAt((startX + (attributes[5] << 2)) >> 16, startY >> 16, 22);
                break;
            case 16:
                (p = GameScene.createActor(16)).initFromSpawn(16, ((startX + velX + attributes[5] * 786432) >> 16) << 16, ((startY + velY) >> 16) << 16);
                p.velX = 0;
                p.velY = 0;
                p.paletteB = 16384;
                p.lastTime = Clock.now();
                p.attributes[0] = 1;
                break;
            case 17:
                Game.markTick = Game.tick;
                (p = GameScene.createActor(14)).initFromSpawn(14, ((startX + velX) >> 16) << 16, ((startY + velY) >> 16) << 16);
                GameScene.resetFocus();
                GameScene.focusOn(p.slot);
                Game.setViewMode(6);
                p.attributes[1] = 1;
                Game.cameraTarget = p;
                break;
            case 19:
                GameScene.pauseTimer();
                if (current != null) {
                    GameScene.removeActor(current.slot);
                    current = null;
                }
                (current = GameScene.createActor(4)).initFromSpawn(4, baseY << 16, cameraOriginY << 16);
                current.setMode(6);
                current.setAnim(1);
                current.flags &= ~64;
                gameOver = false;
                (p = GameScene.createActor(3)).cellIndex = 2;
                if (facing == 1) {
                    p.posX = GameScene.mapWidth << 16;
                    p.flags |= 1;
                } else {
                    p.posX = 0;
                    p.flags &= ~1;
                }
                // 7340032 is 112.0 in 16.16.
                p.posY = 7340032;
                p.setAnim(0);
                break;
            case 22:
                drawHitEffect((posX >> 16) + (attributes[5] << 1), posY >> 16);
                break;
            case 23:
                // On failure this returns before the use accounting after the switch, so no use is
                // counted and no slot is released.
                if (tryStartCharge(baseY << 16, cameraOriginY << 16) == false) return;
                gameOver = false;
                current = GameScene.createActor(4);
                current.initFromSpawn(4, baseY << 16, cameraOriginY << 16);
                current.setMode(6);
                current.setAnim(1);
                current.flags &= ~64;
                GameScene.queueEvent((short) slot, (byte) 1, (byte) 20, (byte) 1);
                break;
            case 28:
                Game.markTick = Game.tick;
                (p = GameScene.createActor(14)).initFromSpawn(14, ((startX + velX) >> 16) << 16, ((startY + velY) >> 16) << 16);
                GameScene.resetFocus();
                GameScene.focusOn(p.slot);
                Game.setViewMode(6);
                p.attributes[1] = 0;
                Game.cameraTarget = p;
                break;
            case 29:
                (p = GameScene.createActor(5)).initFromSpawn(5, startX, startY);
                p.setMode(3);
                p.setAnim(2);
                spawnChild(startX, startY, velX, velY, (byte)17);
                break;
            default:
                break;
        }
        // Units with flag 32768 skip all use accounting and never lose their item.
        if ((flags & 32768) != 0) return;
        // Items 7 and 8 never count as a use, never call updateAction2 and never release the slot.
        if (itemCode != 7 && itemCode != 8) updateAction2();
        // useCount is tested before the increment below, so only the first use (or any use while
        // sprites are hidden) releases the slot.
        if ((attributes[3] != -1) && (attributes[16] != -1) && itemCode != 7 && itemCode != 8)
            if (Game.itemCounts[attributes[3]][attributes[16]] != -1)
                if (Game.useCount == 0 || GameScene.hideSprites)
                    releaseSlot();
        if (itemCode != 7 && itemCode != 8) Game.useCount++;
        // When the team's count for this item reaches zero, every non-combat kind 1 unit on the
        // same team (attributes[3]) drops the item too.
        if (attributes[16] != -1 && Game.itemCounts[attributes[3]][attributes[16]] == 0) {
            for (int ii = GameScene.unitStart; ii < GameScene.unitStart + GameScene.unitCount; ii++) {
                if (GameScene.actorActive[ii] == 1) {
                    final Unit pp = GameScene.sceneActors[ii];
                    if (pp != null && pp.kind == 1 && pp.isInCombat() == false)
                        if (pp.attributes[3] == attributes[3] && pp.attributes[16] == attributes[16])
                            pp.attributes[16] = -1;
                }

            }
            attributes[16] = -1;
        }

    }
    private void drawHitEffect(int x, int y) {
        Game.playSample(240);
        int x1 = x;
        final int y1 = y - 25;
        final int w = 14;
        final int h = 25;
        // The 14 by 25 hit box sits above the point and extends behind the unit when it faces -1.
        if (attributes[5] == -1) x1 = x - 14;
        for (int i = 0; i < GameScene.actorCount; i++) {
            if (GameScene.actorActive[i] == 1) {
                final Unit p = GameScene.sceneActors[i];
                if (p != this) {
                    // Only kinds 1, 10, 15 and 16 receive event 24.
                    if (p.kind != 1 && p.kind != 15 && p.kind != 16 && p.kind != 10) continue;
                    if (Game.rectsOverlap(x1, y1, w, h, (p.posX >> 16) + p.bounds[0], (p.posY >> 16) + p.bounds[1], p.bounds[2] - p.bounds[0], p.bounds[3] - p.bounds[1])) p.handleEvent(24, Game.eventParams[24][0]);
                }
            }
        }
    }

    final void setAnimation(int anim) {
        // Returning early on the same action keeps flag 64 untouched.
        if (action == anim) return;
        setAnim(anim);
        switch (anim) {
            case 1:
            case 4:
            case 8:
            case 12:
            case 20:
            case 22:
            case 23:
            case 26:
            case 28:
            case 29:
            case 30:
            case 31:
            case 32:
            case 33:
            case 34:
            case 35:
            case 36:
            case 37:
            case 38:
            case 39:
            case 41:
            case 43:
            case 44:
            case 45:
            case 54:
            case 58:
            case 62:
            case 63:
            case 64:
            case 84:
            case 86:
            case 87:
                // The listed animations clear flag 64; every other animation sets it.
                flags &= ~64;
                break;
            default:
                flags |= 64;
        }
    }

    private void sendMessage(int code, int frame, int msg, boolean selected) {
        if (Game.isTextHidden()) return;
        Game.numberText.reset();
        // Code 1000 shows DEFAULT_CODE instead of the number.
        if (code == 1000) Game.numberText.append(Entity.DEFAULT_CODE); else Game.numberText.append(code);
        // Blinks: the highlight font is used when tick / 5 is odd, e.g. ticks 5–9 and 15–19.
        if (selected) if (Game.tick / 5 % 2 != 0) {
            Game.drawText(Game.numberText, frame, msg, 33, Game.highlightFont);
            return;
        }
        Game.drawText(Game.numberText, frame, msg, 33, getSprite());
    }

    private void applyStep(int action, int hp) {
        if (action == 23) {
            // Action 23 replaces the passed hp with half of health. The global first-hit flag
            // makes the carry and direction setup happen once per game.
            hp = health / 2;
            if (!Game.firstHitDone) {
                Game.firstHitDone = true;
                carrying = true;
                if (Game.player != null && Game.player.attributes[5] == -1)
                    setDirection(11);
                else setDirection(10);
            }
        }
        if (action == 24) {
            setState2((byte) 20);
        }
        // Damage modes are applied after the action 23 halving, so they override it: mode 3 deals
        // full health, mode 1 does so for full-damage actions, mode 4 deals nothing.
        if (Game.damageMode == 3) {
            hp = health;
        } else if (Game.damageMode == 1) {
            if (Game.isFullDamageAction(action)) hp = health;
        } else if (Game.damageMode == 4) hp = 0;
        // coords[9] accumulates all damage taken.
        coords[9] += hp;
        if (Game.player != null && Game.player.attributes[12] == 1)
            if (isEnemy(attributes[3], Game.player.attributes[3]))
                Game.damageDealt += hp;
        if (Game.player.slot == slot) if (!GameScene.hideSprites) {
            Game.useCount = getPriority();
            Game.playerHit = true;
            if (!Game.inMenu) {
                Game.setGameState(5);
                GameScene.pauseTimer();
            }
        }
    }

    private void drawAura(final int x, final int y) {
        if (this.attributes[9] == 1 && Game.isScaledItem(this.attributes[16]) || (flags & 32768) != 0) return;
        final int an = coords[5] * 180 >> 16;
        final int cos = Game.cos(an);
        final int sin = Game.sin(an);
        // 4915200 is 75.0 in 16.16; the extra shift gives whole pixels, so the marker sits 75
        // pixels along the aim.
        final int dx = this.attributes[5] * (int)(4915200L * cos >> 16) >> 16;
        final int dy = (int)(4915200L * sin >> 16) >> 16;
        int RR = 0;
        if ((this.attributes[9] == 0)) if (kind2 == 4 || kind2 == 36) {
            // Ceiling of the integer spawn count over 15. Example: spawnCount 327680 (5) gives (5
            // + 14) / 15 = 1 segment.
            final int count = ((spawnCount >> 16) + 15 - 1) / 15;
            for (int i = 0; i < count; i++) {
                Game.spriteSheets[3].measureFrame(i + 63, 0, 0);
                final int rh = Game.frameBounds[2] - Game.frameBounds[0];
                // 960*1024 = 983040, a 15-pixel starting offset in 16.16.
                final int _x = x + (this.attributes[5] * (int)((long)(RR + 960 * 1024) * cos >> 16) >> 16);
                final int _y = y - 12 + ((int)((long)(RR + 960 * 1024) * sin >> 16) >> 16);
                Game.spriteSheets[3].drawFrame(i + 63, _x, _y,  0);
                // Each segment moves out by three quarters of its frame height, kept in 16.16.
                RR += ((rh * 3) << 16) >> 2;
            }
        }
        if (Game.isAimedItem(this.attributes[16])) {
            Game.spriteSheets[6].drawFrame(0, x + dx, y - 12 + dy, 0);
        }
    }

    static boolean isRangedKind(int kind) {
        return kind >= 11 && kind <= 14;
    }

    final void setDirection(int direction) {
        // Values of 12 and above clamp to 11. 11 is stored, but isDirectionValid rejects it, so
        // getFrameIndex returns -1 for it.
        if (direction >= 12) direction = 11;
        cooldown2 = direction;
    }

    static boolean isDirectionValid(int direction) {
        return direction >= 0 && direction <= 10;
    }

    /**
     * Returns -1 for an invalid direction or a non-drawn action.
     */
    static int getFrameIndex(int direction, int action) {
        if (!isDirectionValid(direction)) return -1;
        switch (action) {
            case 1:
                return 81 + direction;
            case 2:
                return 151 + direction;

            case 3:
                return 0x6D;

            case 4:
                return 98 + direction;

            case 5:
                return 22 + direction;
            case 6:
                return 11 + direction;
            case 7:
                return 128 + direction;
            case 8:
                return 163 + direction;
            case 9:
                return 70 + direction;
            case 12:
                return 0x79;
            case 13:
                return 195 + direction;
            case 17:
            case 28:
                // Cycles through three frames regardless of direction.
                return 92 + (Game.tick % 3);
            case 16:
                return 0xce;
            case 29:
                return direction;
            case -1:
            case 10:
            case 11:
            case 14:
            case 15:
            case 18:
            case 19:
            case 20:
            case 21:
            case 22:
            case 23:
            case 24:
            case 25:
                return -1;
        }
        // Eleven frames per action in the default layout. Example: action 6 would be 66 +
        // direction, but it is handled above as 11 + direction.
        return action * 11 + direction;
    }

    final int getPriority() {
        // 10000 keeps useCount below the priority while sprites are hidden.
        if (GameScene.hideSprites) return 10000;
        switch (attributes[16]) {
            case 5:
                return 2;
            case 6:
                return 3;
        }
        return 1;
    }

    final boolean changeAction(byte item) {
        final byte oa = attributes[16];
        // The level is reset to 3 before the availability check, so a refused change still resets
        // it.
        if (Game.isLevelledItem(item)) Game.itemLevel = 3;
        // current is removed even when the change is refused below.
        if (current != null) {
            GameScene.removeActor(current.slot);
            current = null;
        }
        // A refused change leaves attributes[16] untouched.
        if (Game.itemCounts[attributes[3]][item] == 0) {
            return false;
        }
        attributes[16] = item;
        // Kinds 17 and 27 fall back to kind 1 unless the new item is 24.
        if ((kind2 == 17 || kind2 == 27) && item != 24) kind2 = 1;
        switch (attributes[16]) {
            case 0:
            case 1:
            case 2:
            case 4:
                gameOver = false;
                break;
            case 29:
            case 19:
                baseY = posX >> 16;
                cameraOriginY = posY >> 16;
                activeCount = 0;
                gameOver = true;
                if (current != null) {
                    GameScene.removeActor(current.slot);
                    current = null;
                }
                for(int i = 0; i < GameScene.actorCount; i++)
                    if (GameScene.sceneActors[i].kind == 3) GameScene.removeActor(i);

                Game.setGameState(3);
                break;
            case 23:
                gameOver = true;
                coords[3] = posX >> 16;
                coords[4] = posY >> 16;
                Game.setGameState(3);
                GameScene.setPhase(1);
                break;
            case 24:
                if (current != null) {
                    GameScene.removeActor(current.slot);
                    current = null;
                }
                gameOver = true;
                setState2((byte) 3);
                Game.setGameState(13);
                break;
            case 26:
                // Items 26 and 27 act once and restore the previous item.
                attributes[16] = oa;
                Game.messagePending = true;
                break;
            case 27:
                attributes[16] = oa;
                setState2((byte)17);
                break;
            case 15:
                coords[5] = 32768;
                setAnimation(42);
                break;
            case 21:
                attributes[18] = 0;
                attributes[19] = 0;
                break;
            case 20:
                attributes[14] = 1;
                attributes[15] = 0;
                break;
            case 25:
                setState2((byte) 27);
                break;
            case 18:
                setState2((byte) 28);
                break;
            default:
                gameOver = false;
                break;
        }
        if (item != 27) if (Game.popupText != null) {
            Game.popupText = null;
            Game.popupData = null;
        }
        // Non-aimed items reset the aim to 90 degrees (32768).
        if (Game.isAimedItem(attributes[16]) == false) coords[5] = 32768;

        GameScene.notifyActor((short)66, this);
        Game.hudDirty = true;
        Game.hudChangeTime = Clock.now();
        Game.setViewMode(-1);
        checkActionLimits();
        return true;
    }

    private void checkActionLimits() {
        if (attributes[16] == 14) {
            if (Game.useCount < getPriority()) {
                setAnimation(76);
                return;
            }
        } else if (attributes[16] == 11) {
            if (Game.useCount < getPriority()) {
                setAnimation(82);
                return;
            }
        } else if (attributes[16] == 15) {
                // Item 15 always sets animation 42, with no use check.
                setAnimation(42);
                return;
        } else if (attributes[16] == 22) {
            if (Game.useCount < getPriority()) {
                setAnimation(50);
                return;
            }
        } else if (attributes[16] == 21) {
            if (coords[7] > 0) setAnimation(87);
        }
    }

    final boolean setStance(byte stance) {
        // Unavailable stances are refused without changing anything.
        if (!Game.isStanceAvailable(stance)) return false;
        switch (stance) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
            case 13:
                coords[5] = 32768;
                // Resets the spawn count to 5.0 in 16.16 along with the aim.
                spawnCount = 327680;
                break;
        }
        attributes[17] = stance;
        return true;
    }

    final boolean isInCombat() {
        // Both flag bits 8 and 16 must be set.
        if ((flags & 24) == 24) return true;
        switch (kind2) {
            case 13:
            case 14:
            case 15:
                return true;
            default:
                return false;
        }
    }
}
