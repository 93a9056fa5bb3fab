package unnamed;

public final class Unit implements Entity{

    int kind;
    int slot;
    int boundY;
    int flags;
    private int attrFlags;
    int posX;
    int posY;
    long lastTime;
    byte[] attributes;
    short[] counters;
    int[] coords;
    int[] bounds = new int[4];
    byte kind2;
    byte kind3;//move subtype

    int health;
    boolean active;
    boolean carrying;
    int cooldown2 = -1;
    static int spawnCount;
    static int baseY;
    static int cameraOriginY;
    static Unit current;
    private static int activeCount;
    static int facing;
    static int inputFlags;
    static int deadCount;
    int cellIndex;
    int action;
    int frame;
    private int animTimer;
    private MoveCandidate attachment;
    private int moveTimer;
    private static int buildCounter;

    private static short[][] collisionMap = null;
    private static short[][] pairs;
    private static int kills;
    private static int globalSpeed;
    private static int enemyCount;
    private static int attempts;
    private static boolean paused;
    private static int lastShotTick;
    private static short[] effectTable;
    private static byte[] buffer;
    private static int buildProgress;
    int velX;
    int velY;
    private int cachedTarget;

    final void spawnChild(int x, int y, int vx, int vy, byte childKind) {
        Unit child = Scene.allocUnit(2);
        child.kind3 = childKind;
        child.velX = vx;
        child.velY = vy;
        child.initFromSpawn(2, x, y);
        // Bit 32768 is inherited by the child.
        if ((flags & 32768) != 0) {
            child.flags |= 32768;
        }
        if (childKind == 7) {
            Scene.playEffect((short) child.slot, (byte) 0, (byte) 16, (byte) 1);
        }

    }

    final void handleEvent(int event, int amount) {
        switch (kind) {
            case 1:
                // Bits 8 or 16 of flags, or isInCombat, block the event entirely.
                if ((flags & 24) == 0 && !isInCombat()) {
                    applyStep(event, amount);
                    if (Game.focusIndex != -1) {
                        if (isEnemy(attributes[3], Scene.sceneActors[Game.focusIndex].attributes[3])) {
                            Game.missFlag = true;
                        } else {
                            if (Game.lastTarget != null && this != Game.lastTarget)
                            {
                                Game.bumpFlag = true;
                            }
                            attributes[26] += amount;
                        }

                        // The focused actor's attributes[23] grows whether or not it is an enemy.
                        Scene.sceneActors[Game.focusIndex].attributes[23] += amount;
                    }

                }
                return;
            case 10:
                health = 0;
                Scene.removeActor(slot);
                return;
            case 15:
                // Health is clamped at 0 and never left negative here.
                health -= amount;
                if (health <= 0) {
                    health = 0;
                    return;
                }
                break;
            case 16:
                return;
            case 18:
                health = 0;
                Scene.removeActor(slot);
                return;
            case 34:
                health = 0;
                Scene.deactivate(this);
                return;
            case 29:
                if ((flags & 24) != 0) {
                    return;
                }
                setMode(14);
                // Clearing action first keeps the next setAnim from being skipped as a repeat of
                // the current action.
                action = -1;
                setAnim(attributes[1]);
                refreshFrame();
                Scene.deactivate(this);
                health = 0;
                setMode(3);
                setAnim(11);
                flags |= 64;
                return;
        }

    }

    final int getThreatLevel() {
        // Rules are checked in order and the first match wins; 200 is returned when none applies.
        if (kind == 1 && Game.pressed && Game.focusIndex == slot && (kind2 == 7 || kind2 == 11 || kind2 == 25 || kind2 == 2 || kind2 == 12 || kind2 == 23 || kind2 == 10)) {
            return 1;
        }
        if (kind == 14 || kind == 31 || kind == 2 || kind == 19) {
            return 2;
        }
        if (kind == 1 && (kind2 == 7 || kind2 == 11 || kind2 == 12 || kind2 == 20 || kind2 == 13 || kind2 == 14 || kind2 == 10)) {
            return 3;
        }
        if (kind == 16 && (kind2 == 2 || kind2 == 1 || Math.abs(velX) > 0 || Math.abs(velY) > 0)) {
            return 4;
        }
        if (kind == 3 && activeCount == 0) {
            return 5;
        }
        if (Game.targetIndex != -1 && Game.targetIndex == slot && Scene.sceneActors[Game.targetIndex].kind == 1 && Scene.sceneActors[Game.targetIndex].coords[9] > 0) {
            return 6;
        }
        return 200;
    }

    private void killNearby(int range) {
        // Half the range in 16.16; only x is tested and both bounds are exclusive, so range 90
        // hits units strictly within 45 pixels left or right at any height.
        int threshold = (int) (((long) (range / 2) << 16));

        for (int i = 0; i < Scene.actorCount; i++) {
            if (Scene.actorActive[i] == 1 && (attrFlags & getTypeFlag(Scene.sceneActors[i])) != 0 && Scene.sceneActors[i].posX < posX + threshold && Scene.sceneActors[i].posX > posX - threshold) {
                switch (Scene.sceneActors[i].kind) {
                    case 1:
                        Game.playSound(4);
                        Scene.sceneActors[i].setState2((byte) 31);
                        Scene.sceneActors[i].handleEvent(16, Game.eventTable[16][1]);
                        continue;
                    case 10:
                    case 15:
                    case 16:
                        Scene.sceneActors[i].applyAction(Scene.sceneActors[i].posX >> 16, Scene.sceneActors[i].posY >> 16, 12);
                        Scene.removeActor(Scene.sceneActors[i].slot);
                        continue;
                    default:
                        continue;
                }

            }
        }

    }

    private void updateSteering()
    {
        // A press counts only when more than 6 frames have passed since lastTick, so one press is
        // not handled twice.
        if (kind == 14 && Game.frameCount - Game.lastTick > 6 && Input.wasPressed(4112)) {
            if (this.attributes[1] == 0) {
                applyAction(posX >> 16, posY >> 16, 6);
                return;
            }
            if (this.attributes[1] == 1) {
                Unit spawned = Scene.allocUnit(31);
                // The replacement appears 1572864 (24 << 16) above this unit and takes over
                // selection and playerUnit before this one is removed.
                spawned.initFromSpawn(31, posX, posY - 1572864);
                Scene.resetSelection();
                Scene.setTarget(spawned.slot);
                Game.playSound(6);
                spawned.attributes[1] = 1;
                Scene.removeActor(slot);
                Game.playerUnit = spawned;
                Game.pressed = false;
                Game.lastTick = Game.frameCount;
                return;
            }
        }

        if (kind == 31 && this.attributes[1] == 1)
        {
            if (Input.wasPressed(4112) && Game.frameCount - Game.lastTick > 6) {
                this.attributes[1] = 2;
                velX = 0;
                velY = 0;
                frame = 92;
                Scene.flushCommands();
                return;
            }

            boolean leftHeld = Input.isHeld(2565);
            boolean rightHeld = Input.isHeld(40970);

            if (this.attributes[0] == 1) {
                if (leftHeld) {
                    coords[5] = coords[5] + 3640;
                }

                if (rightHeld) {
                    coords[5] = coords[5] - 3640;
                }

                // coords[5] stays within 0..65536 by reflecting past either end and flipping the
                // direction sign, so the heading turns back instead of wrapping; 67000 becomes
                // 64072 with attributes[0] negated.
                if (coords[5] > 65536) {
                    this.attributes[0] = -1;
                    coords[5] = 131072 - coords[5];
                }
                else if (coords[5] < 0) {
                    this.attributes[0] = -1;
                    coords[5] = -coords[5];
                }
            }
            else if (this.attributes[0] == -1){
                if (leftHeld) {
                    coords[5] = coords[5] - 3640;
                }

                if (rightHeld) {
                    coords[5] = coords[5] + 3640;
                }

                if (coords[5] > 65536) {
                    this.attributes[0] = 1;
                    coords[5] = 131072 - coords[5];
                }
                else if (coords[5] < 0) {
                    this.attributes[0] = 1;
                    coords[5] = -coords[5];
                }
            }
            // Maps 0..65536 onto 0..180, so one 3640 step moves the index by about ten (3640*180
            // >> 16 = 9).
            int angleIndex = coords[5] * 180 >> 16;
            int cosVal = Game.cosine(angleIndex);
            int sinVal = Game.sine(angleIndex);
            // Speed is 393216 (6 << 16) scaled by the cosine and sine; the horizontal sign comes
            // from attributes[0].
            velX = this.attributes[0] * (int)(393216L * cosVal >> 16);
            velY = (int)(393216L * sinVal >> 16);
            // Shift binds looser than the subtraction, so this is (4 - q) << 1 with q =
            // coords[5]*4/65536 in 0..4, giving base frames 174..182 plus 0 or 1 from frameCount
            // parity; coords[5] = 32768 gives q = 2 and frame 178 or 179.
            int newFrame = 174 + (4 - (coords[5] << 2) / 65536 << 1) + Game.frameCount % 2;
            if (this.attributes[0] == 1)
            {
                flags |= 1;
            }
            else
            {
                flags &= -2;
            }

            frame = newFrame;
        }
    }

    private void clampPosition() {
        int nx = posX + velX;
        int ny = posY + velY;

        // outside the map: respawn at a random edge position
        if (nx >> 16 < 0 || nx >> 16 > Scene.mapWidth || ny >> 16 > Scene.bottomLimit) {
            if (Game.randomInt(1 + (Math.abs(Game.gameSpeed) * 10 >> 16)) <= 2) {
                nx = Game.randomInt(Scene.mapWidth << 16);
                ny = 0;
            } else {
                // Non-negative gameSpeed re-enters from x = 0 and negative from the right edge, at
                // a random height up to bottomLimit.
                if (Game.gameSpeed >= 0) {
                    nx = 0;

                } else {
                    nx = Scene.mapWidth << 16;
                }
                ny = Game.randomInt(Scene.bottomLimit << 16);
            }
        }

        trySetPosition(nx, ny);
    }

    private void updateApproach() {
        if (Scene.cameraY > 0 && (posX < 0 || posX > Scene.mapWidth << 16))
        {
            Scene.removeActor(slot);
            return;
        }

        int cosVal = Game.cosine(45);
        int sinVal = Game.sine(45);
        // Half-width in pixels: (cameraOriginY minus 7340032, which is 112 << 16) times the 16.16
        // ratio cos/sin at 45, shifted back to pixels, plus 60.
        int half = ((int)((long)((cameraOriginY << 16) - 7340032) * (int)(((long)cosVal << 16) / sinVal) >> 16) >> 16) + 60;

        if (facing == 1)
        {
            posX -= 786432;
            if (posX >> 16 > baseY + half)
            {
                Scene.setTarget(slot);
            }
            else if (activeCount < 5)
            {
                // Each spawned child moves the next spawn point 30 pixels further along;
                // activeCount is static, so the limit of 5 is shared by all units.
                int step = activeCount * 30;
                if (posX >> 16 <= baseY + half - step)
                {
                    spawnChild(posX, posY, -(int)(524288L * cosVal >> 16), (int)(524288L * sinVal >> 16), (byte)4);
                    activeCount++;
                }
            }

            if (posX < 0)
            {
                Scene.removeActor(slot);
            }
        }
        else
        {
            posX += 786432;
            if (posX >> 16 < baseY - half)
            {
                Scene.setTarget(slot);
            }
            else if (activeCount < 5)
            {
                int step = activeCount * 30;
                if (posX >> 16 >= baseY - half + step)
                {
                    spawnChild(posX, posY, (int)(524288L * cosVal >> 16), (int)(524288L * sinVal >> 16), (byte)4);
                    activeCount++;
                }
            }

            if (posX > Scene.mapWidth << 16)
            {
                Scene.removeActor(slot);
            }
        }
    }

    private void updateAction()
    {
        // Removal waits until the current animation is idle; eventCount is decremented once here.
        if (health == 0 && isIdle()) {
            Scene.playEffect((short) 63, this);
            Scene.removeActor(slot);
            Scene.eventCount--;
            Scene.playEffect((short) 68, this);
            return;
        }
        if (attributes[0] == 1) {
            if (action == attributes[1]) {
                setMode(3);
                setAnim(11);
                flags |= 64;
                return;
            } else if (action == 11 && isIdle()) {
                setMode(14);
                // Clearing action first keeps the next setAnim from being skipped as a repeat of
                // the current action.
                action = -1;
                setAnim(attributes[1]);
                attributes[0] = 0;
                // Returns to the position stored in coords[0] and coords[1]; flags is then
                // replaced outright, dropping every other bit.
                posX = coords[0];
                posY = coords[1];
                setMode(3);
                setAnim(13);
                flags = 64;
                return;
            }
        }
        else if (action == 13 && isIdle())
        {
            setMode(14);
            setAnim(attributes[1]);
            flags &= -65;
            Scene.setActorState(this, (byte)3);
        }
    }

    private void updateWander()
    {
        // Wandering units live below bottomLimit and no deeper than mapHeight; leaving that band
        // or the map width removes them and decrements lostCount.
        if (posX < 0 || posX >> 16 > Scene.mapWidth || posY >> 16 <= Scene.bottomLimit || posY >> 16 > Scene.mapHeight)
        {
            Scene.removeActor(slot);
            Scene.lostCount--;
            return;
        }

        if (action == 3 && isIdle())
        {
            setAnim(5);
            flags &= -65;
            return;
        }

        if (action == 4 && isIdle())
        {
            setAnim(6);
            flags &= -65;
            return;
        }

        // A turn reverses direction and skips movement for this update; while animating it plays
        // held turn animation 3 or 4, and once that is idle the checks above switch to 5 or 6 and
        // release the hold.
        if (Game.randomInt(150) == 0)
        {
            attributes[0] = (byte)-attributes[0];
            velX = -velX;

            if (action == -1)
            {
                if (attributes[0] == 1)
                {
                    flags |= 1;
                }
                else
                {
                    flags &= -2;
                }
            }
            else
            {
                if (attributes[0] == 1)
                {
                    setAnim(3);
                    flags |= 64;
                }
                else
                {
                    setAnim(4);
                    flags |= 64;
                }
            }
        }
        else
        {
            trySetPosition(posX + velX, posY + velY);
        }
    }



    private void updateHunt()
    {
        if (posX < 0 || posX >> 16 > Scene.mapWidth || posY >> 16 > Scene.mapHeight || (posY >> 16 < 0 && kind3 == 5))
        {
            if (!Game.missFlag)
            {
                Game.playSound(1);
            }

            release(false);
            return;
        }

        // Below bottomLimit the velocity becomes (0, 131072), which is 2 << 16 straight down, and
        // the rest of the update is skipped.
        if (posY >> 16 > Scene.bottomLimit)
        {
            velX = 0;
            velY = 131072;
            return;
        }

        counters[0]++;
        int frameIdx = computeFrame(velX, velY);

        if (frameIdx != -1 && (velX >> 16 != 0 || velY >> 16 != 0))
        {
            frame = frameIdx;
        }

        refreshFrame();

        if (kind3 == 3 || kind3 == 18 || kind3 == 20 || kind3 == 7)
        {
            // Timed kinds release after spawnRate*20 updates counted in counters[0], then apply
            // their own kind3 as the action at the current pixel.
            if (counters[0] >= Game.spawnRate * 20)
            {
                release(true);
                applyAction(posX >> 16, posY >> 16, kind3);
                return;
            }
            return;
        }

        if (kind3 == 0 || kind3 == 17)
        {
            int dist = Game.distance(velX >> 16, velY >> 16);
            int angle = Game.angleOf(velX >> 16, velY >> 16);
            // Turns negative angles into 0..359 before the trig lookups.
            if (angle < 0)
            {
                angle = 360 - Math.abs(angle);
            }

            // One trail particle per 3 units of speed.
            int count = dist / 3;

            // trail particles behind the projectile
            int x = posX - 9 * Game.cosine(angle);
            int y = posY - 9 * Game.sine(angle);

            for (int i = 0; i < count; i++)
            {
                Unit child = Scene.allocUnit(5);

                // Stops the trail when allocUnit returns null; particles already made are kept.
                if (child == null)
                {
                    return;
                }

                child.initFromSpawn(5, x, y);
                child.setMode(3);
                if (i % 3 == 0)
                {
                    child.setAnim(2);
                    child.frame = Game.randomInt(4);
                }
                else
                {
                    child.setAnim(3);
                    child.frame = Game.randomInt(14);
                }

                // Spacing grows with i, so particles sit 9, 9, 12, 18, 27 and so on times the
                // cosine and sine steps behind the head.
                x -= i * 3 * Game.cosine(angle);
                y -= i * 3 * Game.sine(angle);
            }

            return;
        }

        if (kind3 == 16)
        {
            // Frame counts of entries 2 and 3 times 50 (1000/20); 6 + 4 frames give 500.
            Game.setCooldown((Game.spriteTiles[this.cellIndex].getFrameSize(2) + Game.spriteTiles[this.cellIndex].getFrameSize(3)) * 1000 / 20);

            // Order matters: above level 60 an action of 2 or 1 still takes these kill branches
            // first.
            if (Game.level > 20 && action == 2)
            {
                setAnim(3);
                killNearby(90);
                return;
            }

            if (Game.level > 10 && action == 1)
            {
                setAnim(2);
                killNearby(14);
                return;
            }

            if (Game.level > 60)
            {
                Scene.removeActor(slot);

                for (int cellIdx = Scene.firstActor; cellIdx < Scene.firstActor + Scene.spanCount; cellIdx++)
                {
                    if (Scene.sceneActors[cellIdx].kind2 == 31 && Scene.actorActive[cellIdx] == 1)
                    {
                        // Turns a 0 or 1 into -1 or +1, times 10..20 pixels in 16.16, with an
                        // upward push of 655360 (10 << 16).
                        int offset = ((Game.randomInt(2) << 1) - 1) * Game.randomBetween(10, 20) << 16;
                        Scene.sceneActors[cellIdx].nudge(offset, -655360);
                        Scene.sceneActors[cellIdx].setState2((byte)11);
                    }
                }

                // One column wider than the 30-wide blit area and mapHeight + 1 rows; the blit
                // starts 15 pixels left of this unit.
                byte[] mask = new byte[31 * (Scene.mapHeight + 1)];

                Game.fillMask(mask, (byte)1);
                Scene.blitMask(mask, (this.posX >> 16) - 15, 0, 30, Scene.mapHeight);

                return;
            }
        }
    }

    final void draw(Canvas canvas)
    {
        int sx = 0 + (posX >> 16) - Scene.cameraX;
        int sy = 0 + (posY >> 16) - Scene.cameraY;

        // Bit 16 hides the unit, and kind 0 draws nothing.
        if (kind != 0 && (flags & 16) == 0)
        {
            TextRenderer.bindCanvas(canvas);
            SpriteTile.setCanvas(canvas);

            SpriteTile tile = Game.spriteTiles[cellIndex];
            // The low three bits of flags give the draw orientation.
            int dir = flags & 7;
            switch (kind)
            {
                case 1:
                case 22:
                    paint(canvas);
                    return;
                case 13:
                    TextRenderer.setFont(Game.font);

                    switch (attributes[0])
                    {
                        case 0:
                            Game.gfx.clear();
                            Game.gfx.append("+ ");
                            Game.gfx.append(25);
                            Game.gfx.append(" ");
                            Game.gfx.append(TextRenderer.getString(434, Game.languageId));
                            Game.drawCanvas(Game.gfx, sx, sy - 34);
                            return;
                        case 1:
                            Game.gfx.clear();
                            Game.gfx.append("- ");
                            Game.gfx.append(coords[0]);
                            Game.gfx.append(" ");
                            Game.gfx.append(TextRenderer.getString(434, Game.languageId));
                            Game.drawCanvas(Game.gfx, sx, sy - 34);
                            break;
                        case 2:
                            if (coords[0] < 30 && coords[0] >= 0)
                            {
                                Game.gfx.clear();
                                Game.gfx.append("+ 1X|");
                                Game.gfx.append(Game.formatValue(coords[0]));
                                Game.drawCanvas(Game.gfx, sx, sy, 100, 1);
                                Game.spriteTiles[10].drawGroup(coords[0], sx + 50, sy + 10, 0);
                            }
                            break;
                    }
                    return;
                case 8:
                    return;
                case 18:
                    tile.drawGroup(4, sx, sy, dir);
                    return;
                case 14:
                case 31:
                    tile.drawGroup(frame, sx, sy, dir);
                    return;
                case 24:
                    tile.drawGroup(6, sx, sy, dir);
                    return;
                case 19:
                    if (action >= 0)
                    {
                        tile.drawEntry(action, frame, sx, sy, dir);
                        return;
                    }
                    break;
                case 20:
                    tile.drawGroup(attributes[1], sx, sy, 0);

                    byte typeIdx = attributes[25];
                    if (Game.typeTable[typeIdx][4] != 4)
                    {
                        tile.drawEntry(action, frame, sx, sy - 30, dir);
                    }

                    if (Game.typeTable[typeIdx][4] != 0 && Game.typeTable[typeIdx][21] != 0)
                    {
                        int iconId = 68;
                        if (Game.frameCount % 9 <= 4)
                        {
                            iconId = 69;
                        }

                        Game.spriteTiles[9].drawGroup(iconId, sx, sy - 50, 0);
                    }
                    return;
                case 27:
                    if (Game.typeTable[attributes[0]][4] != 0 && Game.typeTable[attributes[1]][4] != 0)
                    {
                        break;
                    }
                    tile.drawGroup(42, sx, sy, 0);
                    return;
                case 29:
                    int ox = 0 + (posX >> 16) - Scene.cameraX;
                    int oy = 0 + (posY >> 16) - Scene.cameraY;
                    int dirIdx = flags & 7;
                    Game.spriteTiles[cellIndex].drawEntry(action, frame, ox, oy, dirIdx);
                    return;
                case 32:
                    // Adds the camera back, so kind 32 draws at world rather than screen
                    // coordinates.
                    ox = sx + Scene.cameraX;
                    oy = sy + Scene.cameraY;
                    tile.drawGroup(frame, ox, oy, dir);
                    return;
                case 33:
                    Game.spriteTiles[16].drawGroup(24, Entity.screenWidth >> 1, 50 + Entity.hudOffset, 0);

                    if (counters[0] != -1)
                    {
                        Game.spriteTiles[16].drawGroup(51, Entity.screenWidth >> 1, 30, 0);
                        if (Game.getMode() == 11)
                        {
                            Game.drawIcon(counters[0], Entity.screenWidth >> 1, 30, Entity.hudY, 3, Game.colorA);
                        }
                        else
                        {

                            Game.drawIcon(7, Entity.screenWidth >> 1, 30, Entity.hudY, 3, Game.colorA);
                        }
                    }

                    if (counters[1] != -1)
                    {
                        Game.drawIcon(counters[1], Entity.screenWidth >> 1, Entity.hudTop, Entity.hudY, 33, Game.colorB);
                    }
                    return;
                default:
                    if (action >= 0)
                    {
                        tile.drawEntry(action, frame, sx, sy, dir);
                        return;
                    }

                    tile.drawGroup(frame, sx, sy, dir);
                    break;
            }
            return;
        }

    }

    final int computeFrame(int x, int y)
    {
        if (kind3 == 5 || kind3 == 6 || kind3 == 8)
        {
            return 56;
        }
        else if (kind3 == 4)
        {
            if (facing == 1)
            {
                flags |= 1;
            }
            else
            {
                flags &= -2;
            }

            return 67;
        }
        else
        {
            int angle = Game.angleOf(x >> 16, y >> 16);

            // For angles in -180..180 this gives 0..10: angle 0 gives 10, plus or minus 90 gives
            // 5, plus or minus 180 gives 0; each case below adds its own base frame.
            int frameIdx = (180 - Math.abs(angle)) / 17;

            // -1 tells the caller to keep its current frame.
            if (Game.distance(x >> 16, y >> 16) == 0 && y >> 16 != 0)
            {
                return -1;
            }

            switch (kind3)
            {
                case 0:
                case 4:
                    frameIdx += 56;

                    // Non-negative angles set facing bit 1 and negative ones clear it.
                    if (angle > -1)
                    {
                        flags |= 1;
                    }
                    else
                    {
                        flags &= -2;
                    }
                    break;
                case 3:
                    frameIdx += 33;
                    break;
                case 7:
                    frameIdx += 109;
                    break;
                case 17:
                    frameIdx += 45;

                    if (angle > -1)
                    {
                        flags |= 1;
                    }
                    else
                    {
                        flags &= -2;
                    }
                    break;
                case 18:
                    frameIdx = frameIdx + 140;
                    break;
                case 19:
                    frameIdx = 139;
                    break;
                case 20:
                case 21:
                    frameIdx += 98;
                    break;
                case 27:
                    frameIdx = 184 + frameIdx;
                    break;
            }
            return frameIdx;
        }
    }

    public final void setAnim(int newAction)
    {
        // A repeat request for the current action is ignored unless it has finished (0x80), which
        // lets a held animation be restarted.
        if (newAction == action && (flags & 0x80) == 0)
        {
            return;
        }

        action = newAction;
        frame = 0;
        animTimer = Game.spriteTiles[cellIndex].getEntryFlags(action, frame);
        flags &= -129;
        refreshFrame();
    }

    private void tickAnim() {
        if (action < 0)
            return;

        // Advancing stops only when both the hold bit 64 and the finished bit 0x80 are set; a zero
        // timer means a still frame that is only refreshed.
        if (animTimer != 0 && (flags & 192) != 192) {
            flags &= -129;

            if (--animTimer <= 0) {
                SpriteTile tile = Game.spriteTiles[cellIndex];
                if (++frame >= tile.getFrameSize(action)) {
                    // With bit 64 the animation stays on its last frame and sets 0x80 so isIdle
                    // reports it done; without it the animation loops from frame 0.
                    if ((flags & 64) != 0) {
                        frame--;
                        flags |= 0x80;
                    } else {
                        frame = 0;
                    }
                }
                refreshFrame();
                animTimer = tile.getEntryFlags(action, frame);
            }
        } else {
            refreshFrame();
        }
    }

    /**
     * True when there is no action, the current frame has no timer, or a held animation has
     * finished.
     */
    public final boolean isIdle()
    {
        if (action < 0)
        {
            return true;
        }
        else if (animTimer != 0 && (flags & 0x80) == 0)
        {
            return false;
        }
        else
        {
            return true;
        }
    }

    private static void initTables()
    {
        // The tables are allocated only once and shared by all units.
        if (collisionMap == null)
        {
            collisionMap = new short[128][3];
            pairs = new short[4096][2];
            effectTable = new short[384];
            buffer = new byte[10240];
        }
    }

    final void setState(byte state)
    {
        enterState(state, (byte)-1);
    }

    /**
     * The loop lets one state chain into another: 32 resets its counters, then goes round again as
     * 33 with arg -1, so attempts grows once per entry to 32.
     */
    private void enterState(byte state, byte arg)
    {
        while (true)
        {
            attributes[0] = state;
            attributes[1] = arg;

            switch (attributes[0])
            {
                // Falls through into default and returns; these resets touch static fields shared
                // by all units.
                case 38:
                    paused = false;
                    kills = 0;
                    globalSpeed = 0;
                    enemyCount = 0;
                default:
                    return;
                case 39:
                    attributes[16] = 23;
                    performAction(23);
                    return;
                case 32:
                    moveTimer = -1;
                    attempts = 0;
                    arg = -1;
                    state = 33;
                    break;
                case 33:
                    attempts++;
                    buildCounter = 0;
                    attachment = null;
                    buildProgress = 100;
                    return;
                case 36:
                    setState2((byte)4);
                    return;
                case 37:
                    setState2((byte)27);
                    attributes[16] = 25;
                    lastTime = Input.now();
                    return;
            }
        }
    }

}
