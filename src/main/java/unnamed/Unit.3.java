package unnamed;

/**
 * A scene actor driven by the state in kind2. Positions and velocities use 16.16 fixed point. The
 * static fields are shared by every unit.
 */
public final class Unit implements Drawable {
    int kind;
    int slot;
    int flags;
    private int waterLevel;
    int posX;
    int posY;
    int cooldown;
    long lastTime;
    byte[] attributes;
    short[] counters;
    int[] coords;
    private int attrFlags;
    int[] bounds = new int[4];
    byte kind2;
    byte kind3;
    int health;
    private int delay;
    boolean carrying;
    int cooldown2 = -1;
    static int spawnCount;
    static int cameraOriginY;
    static int baseY;
    static Unit selectedUnit;
    static Unit activeSprite;
    static Unit current;
    static boolean gameOver;
    private static int turnCounter;
    static int facing;
    static int inputFlags;
    static int deadCount;
    private static int cameraY;
    int cellIndex;
    int action;
    int frame;
    private Projectile attachment;
    private static int activeCount;
    private static short[][] collisionMap = null;
    private static int idleCount;
    private static boolean suspended;
    private static byte[] buffer;
    private static int buildProgress;
    private static int fadeLevel;
    int velX;
    int velY;
    private int lastSpriteIndex;
    private int savedState;
    private int brakeScale;
    private int paletteB;
    boolean finished;

    // Leaves the current state, then enters the new one; some states redirect to another.
    final void setState2(byte newState)
    {
        // The loop repeats only when a case sets a new target and continues, as states 3 and 4 do.
        // Every other path returns. It stops at once if the unit is already in the target state,
        // or if it is in state 15, so state 15 can never be left through here.
        while (kind2 != newState && kind2 != 15)
        {
            Unit sprite = null;
            if (Game.activeIndex != -1)
            {
                sprite = GameScene.sceneActors[Game.activeIndex];
            }
            leaving: switch (kind2)
            {
            case 10:
                finished = false;
                break;

            case 12:
                paletteB = 43690;
                brakeScale = 43690;
                break;

            case 17:
                cooldown = 2;
                break;

            case 24:
                finishAction();
                changeAction((byte) 0);
                GameScene.resumeTimer();
                break;

            case 28:
                {
                    byte team = attributes[3];
                    for (int index = GameScene.firstActor; index < GameScene.firstActor + GameScene.actorCount; index++)
                    {
                        if (GameScene.actorActive[index] == 1 && GameScene.sceneActors[index].attributes[3] == team
                                && GameScene.sceneActors[index].slot != slot && GameScene.sceneActors[index].kind2 == 28)
                        {
                            // If another active actor on the same team is still in state 28, this
                            // skips the rest of the leaving switch. The team selection is cleared
                            // only when the last such actor leaves state 28.
                            break leaving;
                        }
                    }
                    setTypeSelected(team, false);
                    break;
                }

            default:
                break;
            }
            kind2 = newState;
            // attributes[2] is cleared on every entry. handleAction performs the stored action
            // only while it is 0.
            attributes[2] = 0;
            switch (kind2)
            {
            case 1:
                resetVelocity();
                if (Game.phase != 14)
                {
                    setAnimation(7);
                }
                if (this != Game.playerUnit)
                {
                    attributes[4] = 0;
                    counters[0] = (short) Game.randomIn(120, 400);
                    return;
                }
                checkActionLimits();
                return;

            case 2:
                if (GameScene.cursorLocked)
                {
                    GameScene.setTarget(Game.activeIndex);
                    return;
                }
                break;

            case 3:
                if (Game.turns >= getPriority() && (flags & 0x8000) == 0)
                {
                    // The redirect restarts the loop, so the leaving actions for state 3 run
                    // before state 0 is entered.
                    newState = 0;
                    continue;
                }
                attributes[9] = 0;
                spawnCount = 0;
                if (attributes[5] == 1)
                {
                    flags |= 1;
                }
                if (attributes[16] == 25 && attributes[12] == 1)
                {
                    // This is a nested transition. On return, the state-18 check below still runs
                    // against the current attributes.
                    setState2((byte) 27);
                }
                if (attributes[16] == 18)
                {
                    newState = 28;
                    continue;
                }
                break;

            case 5:
                {
                    int j = 8;
                    if (attributes[16] == 8)
                    {
                        j = 12;
                    }
                    // The result is (j + 1) * 5 - 1: 44 for j = 8 and 64 for j = 12. updateRepeat
                    // performs on each multiple of 5 above zero (40, 35, ... 5), so the action
                    // repeats exactly j times.
                    delay = (j + 1) * 5 - 1;
                }
                // falls through
            case 4:
                if (attributes[16] != 27)
                {
                    Game.playSound(226, -1);
                }
                // handleAction adds 5 << 16 per tick unless input bit 0x20 is set. Starting here
                // at 5 << 16, it reaches the 100 threshold after 19 additions.
                spawnCount = 5 << 16;
                attributes[9] = 0;
                if (Game.turns >= getPriority())
                {
                    // This nested transition runs before the rest of this case. The blocking check
                    // below still runs afterwards, even though kind2 may already be 0.
                    setState2((byte) 0);
                }
                if (Game.isBlocking(attributes[16]))
                {
                    Game.setScene(-1);
                    return;
                }
                break;

            case 7:
                attributes[8] = 0;
                // This probes 106 px below the unit, minus one pixel (6946816 = 106 << 16). If
                // that is clear, the start height is kept in cameraY for the drop computed on
                // entering state 8. A second probe from 106 to 146 px below sets attributes[8],
                // which state 8 reads.
                if (GameScene.findObstacle(posX, posY, posX, posY + 6946816 - 65536, false, 0) == 0)
                {
                    setAnimation(25);
                    cameraY = posY;
                    deadCount = 0;
                    if (GameScene.findObstacle(posX, posY + 6946816, posX, posY + 9568256, false, 0) == 0)
                    {
                        attributes[8] = 1;
                        return;
                    }
                    break;
                }
                setAnimation(23);
                return;

            case 8:
                if (action == 26)
                {
                    if (Math.abs(posY - cameraY) > 2621440)
                    {
                        int drop = posY - cameraY;
                        if (drop > 28835840)
                        {
                            drop = 28835840;
                        }
                        // The drop is capped at 440 px (28835840) and scaled to 0..30 in 16.16
                        // arithmetic. For example, a 220 px drop gives 14417920 * 30 << 16 /
                        // 28835840 = 15 << 16, which becomes 15. The int product is at most
                        // 865075200, so it fits before the widening cast. An upward move beyond 40
                        // px makes it negative, and the clamp below turns that into 1.
                        deadCount = (int) (((long) (drop * 30) << 16) / 28835840L) >> 16;
                        if (deadCount <= 0)
                        {
                            deadCount = 1;
                        }
                        if (deadCount > 30)
                        {
                            deadCount = 30;
                        }
                    }
                    else
                    {
                        deadCount = 0;
                    }
                    if (attributes[8] == 1)
                    {
                        setAnimation(40);
                        Game.setScene(13);
                        return;
                    }
                    setAnimation(27);
                    Game.setScene(14);
                    return;
                }
                setAnimation(24);
                return;

            case 9:
                if (GameScene.cursorLocked)
                {
                    GameScene.setTarget(Game.activeIndex);
                }
                coords[2] = posY;
                if (attributes[7] == 0)
                {
                    setAnimation(3);
                }
                else
                {
                    setAnimation(10);
                }
                Game.setScene(1);
                return;

            case 10:
                finished = true;
                return;

            case 11:
                setAnimation(12);
                return;

            case 12:
                paletteB = 21845;
                brakeScale = 13107;
                setAnimation(1);
                Game.setScene(12);
                coords[2] = posY;
                return;

            case 13:
                finished = true;
                if (sprite != null)
                {
                    if (isEnemy(attributes[3], sprite.attributes[3]))
                    {
                        Game.hitCount++;
                        if (sprite.attributes[12] == 1)
                        {
                            Game.captureCount++;
                        }
                        Game.addScore(2);
                    }
                    sprite.attributes[24]++;
                }
                else
                {
                    Game.missCount++;
                }
                if (Game.roundCount > 1)
                {
                    Game.showMessage(237);
                }
                setAnimation(9);
                Game.setScene(-1);
                return;

            case 14:
                if (Game.roundCount > 1)
                {
                    Game.showMessage(237);
                }
                else
                {
                    Game.showMessage(234);
                }
                finished = true;
                if (sprite != null)
                {
                    if (isEnemy(attributes[3], sprite.attributes[3]))
                    {
                        Game.hitCount++;
                        if (sprite.attributes[12] == 1)
                        {
                            Game.bonusCaptures++;
                            Game.captureCount++;
                            if (attributes[20] == 1)
                            {
                                Game.playCue(6);
                                Game.stopMusic();
                            }
                        }
                        Game.addScore(2);
                    }
                    sprite.attributes[24]++;
                }
                else
                {
                    Game.missCount++;
                }
                setAnimation(28);
                cooldown = 6;
                resetVelocity();
                // This is 2.0 in 16.16 after the velocity reset.
                velY = 131072;
                Game.roundCount++;
                Game.setScene(-1);
                return;

            case 15:
                {
                    Game.roundCount++;
                    finished = true;
                    cellIndex = 7;
                    flags &= ~0x40;
                    int i;
                    switch (Game.teamTypes[attributes[3]])
                    {
                    case 0:
                    case 6:
                    case 7:
                    case 8:
                        i = 4;
                        break;

                    case 1:
                        i = 6;
                        break;

                    case 2:
                        i = 8;
                        break;

                    case 3:
                    case 5:
                        i = 0;
                        break;

                    case 4:
                    case 9:
                        i = 2;
                        break;

                    default:
                        i = 0;
                        break;
                    }
                    setAnim(i);
                    cooldown = 2;
                    applyAction(posX >> 16, posY >> 16, 14);
                    carrying = false;
                    coords[9] = 0;
                    GameScene.spawnEffect((short) 63, this);
                    // The team count drops once per unit. The loop condition stops state 15 from
                    // being left or re-entered, so it can't drop twice here.
                    Game.unitCounts[attributes[3]]--;
                    GameScene.spawnEffect((short) 67, this);
                    return;
                }

            case 16:
                attributes[10] = 1;
                return;

            case 17:
                setAnimation(7);
                cooldown = 6;
                // Both cursors start 20 px (1310720) above the unit.
                Game.leftCursor = new Unit(posX, posY - 1310720);
                Game.leftCursor.cellIndex = 8;
                Game.leftCursor.setAnim(1);
                Game.leftCursor.flags |= 0x40;
                Game.rightCursor = new Unit(posX, posY - 1310720);
                Game.rightCursor.cellIndex = 8;
                Game.rightCursor.setAnim(0);
                Game.enterMode(3);
                return;

            case 18:
                Game.turns++;
                releaseSlot();
                setAnimation(21);
                Game.setScene(5);
                return;

            case 19:
                Game.wave = 3;
                Game.turns++;
                releaseSlot();
                setAnimation(51);
                Game.setScene(5);
                return;

            case 20:
                if (Game.playerUnit != null)
                {
                    setFacing(Game.playerUnit.attributes[5]);
                }
                setAnimation(14);
                // Multiplication binds before the shift, so facing ±1 gives ±12 px per tick in
                // 16.16.
                velX = attributes[5] * 12 << 16;
                velY = 0;
                GameScene.queueActorEvent((short) slot, (byte) 0, (byte) 24, (byte) 1);
                attributes[13] = 1;
                return;

            case 21:
                setAnimation(77);
                return;

            case 22:
                setAnimation(83);
                return;

            case 23:
                setAnimation(53);
                velY = 0;
                if (attributes[15] == 0)
                {
                    attributes[15] = 1;
                    if (Game.actionTable[attributes[3]][20] != -1)
                    {
                        Game.actionTable[attributes[3]][20]--;
                        Game.startAction(this, 20);
                        return;
                    }
                }
                break;

            case 24:
                Game.turns++;
                releaseSlot();
                lastTime = Clock.now();
                attributes[25]++;
                return;

            case 26:
                setAnimation(19);
                flags |= 0x40;
                return;

            case 27:
                setAnimation(58);
                return;

            case 28:
                setAnimation(84);
                return;

            case 29:
                setAnimation(48);
                flags |= 0x40;
                return;

            case 30:
                setAnimation(49);
                flags |= 0x40;
                return;

            case 31:
                setAnimation(55);
                flags &= ~0x40;
                break;

            default:
                break;
            }
            return;
        }
    }

    final void paint(Command g)
    {
        // Positions are 16.16 fixed point. The shift gives whole pixels before the camera offset
        // is taken off.
        int screenX = 0 + (posX >> 16) - GameScene.cameraX;
        int screenY = 0 + (posY >> 16) - GameScene.cameraY;
        int orient = flags & 7;
        SpriteTile tileSet = Game.spriteTiles[cellIndex];
        // A negative action draws nothing. Static SpriteTile state is left untouched.
        if (action < 0)
        {
            return;
        }
        // The variant is set only under this condition, but it is reset to -1 for every kind 1 or
        // 22 unit at the end of paint. That keeps the static setting from affecting later draws.
        if ((this != Game.playerUnit || (flags & 0x8000) != 0 || cooldown2 == 10 || cooldown2 == 11) && (kind == 1 || kind == 22))
        {
            SpriteTile.setVariant(cooldown2);
        }
        // targetId is static, so it is reset on every paint. Only kind 1 units then set it.
        SpriteTile.targetId = -1;
        if (kind == 1)
        {
            SpriteTile.targetId = attributes[16];
        }
        if (kind == 1 && attributes[14] == 1 &&
                (kind2 == 1 || kind2 == 2 || kind2 == 10 || kind2 == 3 || kind2 == 9))
        {
            Game.spriteTiles[2].drawGroup(162, screenX, screenY, orient);
        }
        tileSet.drawFrame(action, frame, screenX, screenY, orient);

        switch (kind2)
        {
        default:
            break;

        case 4:
        case 5:
            switch (attributes[16])
            {
            default:
                drawAura(screenX, screenY);
                break;
            case 20:
            case 24:
            case 19:
            case 23:
                break;
            case -1:
                break;
            }
            break;

        case 1:
        case 3:
        case 35:
            if (Game.phase != 9 || slot == Game.focusIndex || Game.skipEvents || Game.focusIndex == -1 || GameScene.sceneActors[Game.focusIndex].kind != 1 || GameScene.sceneActors[Game.focusIndex].coords[9] <= 0)
            {
                if (Game.currentMode() != 4 && (!Game.selecting || GameScene.sceneActors[GameScene.selectedActor] != this))
                {
                    if (Game.speed != 4)
                    {
                        drawHint(screenX, screenY);
                        sendMessage(health, screenX, screenY - 34, false);
                    }
                    else
                    {
                        drawHint(screenX, screenY);
                        sendMessage(1000, screenX, screenY - 34, false);
                    }
                }
            }
            switch (attributes[16])
            {
            default:
                if (kind2 == 3 || kind2 == 35 || kind2 == 5)
                {
                    drawAura(screenX, screenY);
                }
                break;

            case 19:
                if (gameOver)
                {
                    int mirrored = facing != -1 ? 0 : 1;
                    Game.spriteTiles[6].drawGroup(1, GameScene.cameraFocusX - GameScene.cameraX, GameScene.cameraFocusY - GameScene.cameraY, mirrored | 2);
                }
                break;

            case 24:
                if (gameOver)
                {
                    Game.spriteTiles[6].drawGroup(4, (cameraOriginY >> 16) - GameScene.cameraX, (baseY >> 16) - GameScene.cameraY, 0);
                }
                break;

            case 22:
                break;

            case 29:
                if (gameOver)
                {
                    int mirrored = facing != -1 ? 0 : 1;
                    Game.spriteTiles[6].drawGroup(1, GameScene.cameraFocusX - GameScene.cameraX, GameScene.cameraFocusY - GameScene.cameraY, mirrored);
                }
                else if (kind2 == 3 || kind2 == 35)
                {
                    drawAura(screenX, screenY);
                }
                break;

            case 23:
                if (gameOver)
                {
                    int mirrored = facing != -1 ? 0 : 1;
                    int group = 1;
                    if (isPassable(GameScene.cameraFocusX << 16, GameScene.cameraFocusY << 16))
                    {
                        group = 4;
                    }
                    Game.spriteTiles[6].drawGroup(group, GameScene.cameraFocusX - GameScene.cameraX, GameScene.cameraFocusY - GameScene.cameraY, mirrored);
                }
                break;
            }
            break;

        case 17:
            {
                int shiftX = 0;
                int shiftY = 0;
                Game.leftCursor.render(g);
                if (Game.leftCursor.action != 2)
                {
                    int dx = GameScene.cameraFocusX - GameScene.cameraX - screenX;
                    int dy = GameScene.cameraFocusY - GameScene.cameraY - screenY;
                    if (Math.abs(dx) < 15 && Math.abs(dy) < 15)
                    {
                        Game.spriteTiles[8].drawGroup(5, screenX, screenY - 20, 0);
                    }
                    else if (Game.leftCursor.isIdle())
                    {
                        if (Math.abs(dx) > 15)
                        {
                            // dx / |dx| is ±1, so the shift is 5 px (in 16.16) toward the focus
                            // point on each axis more than 15 px away.
                            shiftX = 5 * (dx / Math.abs(dx)) << 16;
                        }
                        if (Math.abs(dy) > 15)
                        {
                            shiftY = 5 * (dy / Math.abs(dy)) << 16;
                        }
                        // The offset is temporary. It is undone right after rendering, so the
                        // cursor's stored position doesn't drift by 5 px every frame.
                        Game.rightCursor.posX += shiftX;
                        Game.rightCursor.posY += shiftY;
                        Game.rightCursor.render(g);
                        Game.rightCursor.posX -= shiftX;
                        Game.rightCursor.posY -= shiftY;
                    }
                    int focusX = GameScene.cameraFocusX - GameScene.cameraX;
                    int focusY = GameScene.cameraFocusY - GameScene.cameraY;
                    Game.spriteTiles[8].drawGroup(6, focusX, focusY, 0);
                }
                break;
            }

        case 25:
            sendMessage(coords[7] >> 16, screenX, screenY - 40, true);
            break;
        }
        if (kind == 1 || kind == 22)
        {
            SpriteTile.setVariant(-1);
        }
        // The first two && groups are alternatives. Either unselected with attributes[22] set, or
        // attributes[28] positive, qualifies. Both alternatives require kind 1, and the icon shows
        // only on even blinkCounter values.
        if (((!Game.selecting || GameScene.sceneActors[GameScene.selectedActor] != this) &&
                kind == 1 && attributes[22] == 1 ||
                kind == 1 && attributes[28] > 0) && (Game.blinkCounter & 1) == 0)
        {
            int icon = 68;
            // Icon 69 is used for 5 of every 9 ticks (remainders 0..4), and 68 for the other 4.
            if (Game.tickCount % 9 <= 4)
            {
                icon = 69;
            }
            Game.spriteTiles[9].drawGroup(icon, screenX, screenY - 65, 0);
            if (Game.showLabels == 1 && attributes[28] <= 0)
            {
                Game.spawnText(143 + Game.iconTable[Game.iconSet][3], screenX, screenY - 50, 33, getSprite());
            }
        }
    }

    private void updateRepeat()
    {
        if (Game.menuOpen)
        {
            return;
        }
        advanceRepeat();
        // This check runs before the modulo test, so a delay of 0 ends the repeat without one more
        // perform.
        if (delay <= 0)
        {
            // The slot is released only for a valid action with a table entry, and only on the
            // first turn or under autoPlay. The turn count rises either way.
            if (attributes[16] != -1 && Game.actionTable[attributes[3]][attributes[16]] != -1 && (Game.turns == 0 || GameScene.autoPlay))
            {
                releaseSlot();
            }
            Game.turns++;
            setState2((byte) 1);
            finishAction();
            return;
        }
        // repeat the action every fifth tick of the delay
        if (delay % 5 == 0)
        {
            attributes[9] = 0;
            perform((int) attributes[16]);
        }
        delay--;
    }

    private void handleAction()
    {
        if (Game.menuOpen)
        {
            return;
        }
        if (attributes[9] == 0)
        {
            switch (attributes[16])
            {
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
            case 13:
            case 29:
                boolean flag = (inputFlags & 0x20) != 0;
                if (!flag)
                {
                    // When bit 0x20 is set the counter doesn't grow, but the action fires at once.
                    spawnCount += 0x50000;
                }
                if (spawnCount >> 16 >= 100 || flag)
                {
                    Game.clearMessage();
                    perform((int) attributes[16]);
                    setState2((byte) 0);
                }
                break;

            case 5:
            case 6:
            case 9:
            case 12:
            case 16:
            case 17:
            case 19:
            case 23:
            case 24:
            case 28:
                if (attributes[2] == 0)
                {
                    perform((int) attributes[16]);
                    // Action 23 returns before the reset below, so attributes[16] goes back to -1
                    // for it only when the unit is in state 16.
                    if (attributes[16] == 23 && kind2 != 16)
                    {
                        setState2((byte) 3);
                        Game.phase = 3;
                        GameScene.setPhase(2);
                        gameOver = true;
                        return;
                    }
                    if (attributes[12] == 1 && kind2 != 16)
                    {
                        if (Game.turns >= getPriority())
                        {
                            setState2((byte) 1);
                        }
                        else
                        {
                            setState2((byte) 3);
                        }
                    }
                    // These three actions are cleared after one perform, so they don't fire again
                    // on the next tick.
                    if (attributes[16] == 19 || attributes[16] == 24 || attributes[16] == 23)
                    {
                        attributes[16] = -1;
                    }
                }
                break;

            case 10:
                setState2((byte) 18);
                break;

            case 11:
                setState2((byte) 22);
                break;

            case 14:
                setState2((byte) 21);
                break;

            case 15:
                GameScene.pauseTimer();
                setState2((byte) 24);
                break;

            case 21:
                setState2((byte) 25);
                coords[7] = 100 << 16;
                setAnimation(87);
                releaseSlot();
                break;

            case 22:
                setState2((byte) 19);
                break;

            default:
                break;
            }
        }
        if (attributes[9] == 1)
        {
            // The transition happens only on the tick attributes[27] reads 0. It keeps counting
            // down after that.
            if (attributes[27] == 0)
            {
                switch (attributes[16])
                {
                case 5:
                case 6:
                    if (Game.turns < getPriority())
                    {
                        if (attributes[12] == 1)
                        {
                            setState2((byte) 3);
                        }
                        else
                        {
                            setState2((byte) 1);
                            enterState((byte) 33, (byte) -1);
                        }
                    }
                    else
                    {
                        setState2((byte) 1);
                    }
                    break;

                default:
                    break;
                }
            }
            attributes[27]--;
        }
    }

    private void removeFromScene(boolean success)
    {
        GameScene.removeActor(slot);
        if (current != null)
        {
            if (Game.playerUnit != null)
            {
                Game.playerUnit.attributes[16] = -1;
            }
            // current is shared across all units. Clearing it here means a second removal doesn't
            // remove that actor again.
            GameScene.removeActor(current.slot);
            current = null;
        }
        // Both actors are already removed by now. Units with flag 0x8000 skip only the game-wide
        // bookkeeping below.
        if ((flags & 0x8000) != 0)
        {
            return;
        }
        if (kind3 == 5)
        {
            Game.trackedUnit = null;
            Game.trackTimer = 0;
        }
        if (kind == 14 || kind == 31)
        {
            Game.activeVehicle = null;
            if (Game.menuOpen)
            {
                Game.menuOpen = false;
            }
        }
        if (Game.playerUnit != null && !holdsTurn())
        {
            Game.playerUnit.setState2((byte) 1);
        }
        Game.enterMode(5);
        if (success)
        {
            Game.exitReason = 0;
        }
        else
        {
            Game.exitReason = 2;
        }
        GameScene.setPhase(4);
    }

    private void handleInput()
    {
        if (slot == Game.activeIndex && (flags & 0x8000) == 0)
        {
            boolean leaderTurn = false;
            boolean actorTurn = false;
            if (attributes[12] == 1 && Game.phase == 3)
            {
                leaderTurn = true;
            }
            else if (this == GameScene.getActor(GameScene.selectedActor) && Game.phase == 2 || Game.phase == 5 && GameScene.autoPlay)
            {
                attributes[9] = 0;
                actorTurn = true;
            }
            // The two flags come from an if / else-if, so they can't both be true. Equality here
            // means neither applies. The input is then dropped, unless the menu is open for a unit
            // whose attributes[12] is 1.
            if (leaderTurn == actorTurn && (!Game.menuOpen || attributes[12] != 1))
            {
                inputFlags = 0;
                return;
            }
            if (inputFlags == 0)
            {
                if (kind2 == 2)
                {
                    setState2((byte) 0);
                    return;
                }
                if (kind2 == 1 || kind2 == 3)
                {
                    Game.idleTicks++;
                }
                return;
            }
            attributes[28] = 0;
            Game.idleTicks = 0;
            boolean left = (inputFlags & 1) != 0;
            boolean right = (inputFlags & 2) != 0;
            boolean up = (inputFlags & 0x40) != 0;
            boolean down = (inputFlags & 0x80) != 0;
            boolean jumpLeft = (inputFlags & 4) != 0;
            boolean jumpRight = (inputFlags & 8) != 0;
            // opposite keys held together cancel the input
            if (left && right || jumpLeft && jumpRight || up && down)
            {
                return;
            }
            if (!Game.menuOpen && (inputFlags & 0x10) != 0 && attributes[16] != 20 && attributes[16] != 25 && attributes[16] != 18 && kind2 != 27 && kind2 != 28)
            {
                inputFlags = 0;
                if (Game.isBlocking(attributes[16]))
                {
                    Game.clearMessage();
                    Game.setScene(19);
                }
                if (attributes[16] != 7 && attributes[16] != 8)
                {
                    setState2((byte) 4);
                    return;
                }
                setState2((byte) 5);
                return;
            }
            if (!up && !down)
            {
                if (!jumpLeft && !jumpRight)
                {
                    if (left || right)
                    {
                        // Walking clears both jump bits, so a stale jump bit can't start a jump on
                        // a later tick.
                        inputFlags &= ~4;
                        inputFlags &= ~8;
                        switch (kind2)
                        {
                        case 1:
                        case 2:
                        case 3:
                            {
                                byte oldFacing = attributes[5];
                                setFacing(left ? -1 : 1);
                                // A press that changes facing only turns the unit. Walking starts
                                // on a later tick.
                                if (oldFacing != attributes[5])
                                {
                                    if (Game.hasCompanion() && selectedUnit != null && selectedUnit.attributes[1] != -1)
                                    {
                                        if (attributes[5] == 1)
                                        {
                                            selectedUnit.setAnim(selectedUnit.attributes[1]);
                                            return;
                                        }
                                        selectedUnit.setAnim(selectedUnit.attributes[0]);
                                    }
                                    return;
                                }
                                walk();
                                break;
                            }

                        case 23:
                            if (left)
                            {
                                // Each tick adds ±0.25 px (16384) in 16.16, capped at ±4 px
                                // (262144).
                                velX -= 16384;
                                attributes[5] = -1;
                                flags &= ~1;
                                if (velX < -262144)
                                {
                                    velX = -262144;
                                }
                                break;
                            }
                            if (right)
                            {
                                attributes[5] = 1;
                                flags |= 1;
                                velX += 16384;
                                if (velX > 262144)
                                {
                                    velX = 262144;
                                }
                            }
                            break;

                        case 27:
                        case 28:
                            walk();
                            break;

                        default:
                            break;
                        }
                    }
                }
                else
                {
                    // Jumping against the current facing sets attributes[7] to 1, and jumping
                    // along it sets 0. State 9 picks animation 10 or 3 from it.
                    if (attributes[5] == 1 && jumpLeft || attributes[5] == -1 && jumpRight)
                    {
                        attributes[7] = 1;
                    }
                    else if (attributes[5] == 1 && jumpRight || attributes[5] == -1 && jumpLeft)
                    {
                        attributes[7] = 0;
                    }
                    setState2((byte) 9);
                    // After a jump starts, the horizontal bits are cleared so the same press
                    // doesn't also walk.
                    inputFlags &= ~1;
                    inputFlags &= ~2;
                }
            }
            else if (attributes[16] != 29 || !gameOver)
            {
                switch (kind2)
                {
                case 1:
                case 3:
                case 5:
                case 24:
                    if (!Game.menuOpen && Game.hasAimControl(attributes[16]))
                    {
                        if (attributes[16] == 15)
                        {
                            // Action 15 moves in steps of 16384, limited to 16384, 32768 and
                            // 49152. Steps need more than 8 clock ticks between them, and
                            // coords[8] holds the time of the last step.
                            if (up && coords[5] < 49152 && Game.clock - coords[8] > 8)
                            {
                                coords[5] += 16384;
                                coords[8] = Game.clock;
                            }
                            if (down && coords[5] > 16384 && Game.clock - coords[8] > 8)
                            {
                                coords[5] -= 16384;
                                coords[8] = Game.clock;
                            }
                            break;
                        }
                        // Other actions move 1092 per tick over 0..65536, about 60 steps. 1092
                        // doesn't divide 65536 (60 * 1092 = 65520), so the next step overshoots
                        // and the clamps below are needed.
                        if (up && coords[5] < 65536)
                        {
                            coords[5] += 1092;
                        }
                        if (down && coords[5] > 0)
                        {
                            coords[5] -= 1092;
                        }
                        if (coords[5] > 65536)
                        {
                            coords[5] = 65536;
                        }
                        if (coords[5] < 0)
                        {
                            coords[5] = 0;
                        }
                    }
                    break;

                default:
                    break;
                }
            }
            Game.idleTicks = 0;
            return;
        }
    }

    static void clearInput()
    {
        inputFlags = 0;
    }
}
