package unnamed;

import java.io.IOException;

public final class Unit implements Entity {
    /**
     * Exclusive upper bound for setMode.
     */
    private static final int MAX_ACTIONS = 51;

    private static final int bbxL = 0;
    private static final int bbxT = 1;
    private static final int bbxR = 2;
    private static final int bbxB = 3;
    /**
     * In action, -1 means frame holds a sprite index directly rather than an entry of an action.
     */
    private static final int ATTACK_NONE = -1;

    // as markers for loadFromStream
    static final int UNIT_AVATAR = 0x1;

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
    short[] counters;
    int[] coords;
    private int lastSpriteIndex;
    int[] bounds = new int[4];
    byte kind2;
    byte kind3;
    int health;
    private int delay;
    boolean attacking;
    boolean blocked;
    boolean hidden;
    boolean carrying;
    int cooldown2 = -1;
    static int spawnCount;
    static int baseY;
    static int cameraOriginY;
    static Unit activeSprite;
    static Unit selectedUnit;
    static Unit current;
    static boolean paused;
    private static int activeCount;
    static int facing;
    static int inputFlags;
    private static long lastTime2;
    static int deadCount;
    private static int idleCount;
    int cellIndex;
    int action;
    int frame;
    private int animTimer;
    private Node node;
    private int moveTimer;
    private static int enemyCount;
    private static int turnCounter;
    private static short[][] shapeTable = null;
    private static int attempts;
    private static short[][] shapeBuffer;
    private static int attackPower;
    private static int attackRange;
    private static int lastShotTick;
    private static int curX;
    private static int curY;
    private static int moveDir;
    private static int prevX;
    private static int prevY;
    private static int buildCounter;
    private static int gridX;
    private static int gridY;
    private static int newLocation;
    private static int fadeTarget;
    private static boolean isBlocked;
    private static int buildProgress;
    private static int stepCount;
    private static boolean gameOver;
    private static int effectIndex;
    private static short[] effectTable;
    private static int effectCount;
    private static byte[] buffer;
    private static int bufferPos;
    private static int bufferLen;
    int velX;
    int velY;
    private int mixOne;
    private int cachedTarget;
    private int brakeScale;
    private int paletteB;
    boolean finished;

    public Unit(int slot) {
        reset();
        this.slot = slot;
    }

    private Unit(int x, int y) {
        // Kind 6 has no case in either switch. It gets only the default tuning, a cooldown of 6
        // and a refreshed frame.
        initFromSpawn(6, x, y);
    }

    /**
     * Fields not listed here keep their old values across a reset. These include kind2, kind3,
     * health, velX, velY, slot, bounds and the tuning values.
     */
    public final void reset() {
        kind = 0;
        flags = 0;
        attrFlags = 0;
        posX = 0;
        posY = 0;
        cooldown = 1;
        lastTime = 0;
        coords = null;
        counters = null;
        attributes = null;
        cellIndex = 0;
        action = ATTACK_NONE;
        frame = 0;
        animTimer = 0;
        lastSpriteIndex = -1;
        finished = true;
    }

    public final void initFromSpawn(int kind, int x, int y) {
        reset();
        // The cast keeps kind within -128..127; larger values wrap.
        this.kind = (byte) kind;

        posX = x;
        posY = y;
        configureByType();
    }

    public final void configureByType() {
        // On the 16.16 scale used for positions, 65536 is 1.0, 43690 about 0.667, 52428 about 0.8,
        // 49152 is 0.75 and 16384 is 0.25.
        mixOne = 65536;
        cachedTarget = 32768;
        brakeScale = 43690;
        paletteB = 43690;

        switch (kind) {
            case 1:
                mixOne = 65536;
                flags |= 32;
                cachedTarget = 52428;
                // kind2 is read before the kind-1 branch below zeroes it, and reset leaves kind2
                // and kind3 alone. These flags therefore depend on values left from earlier use of
                // this unit.
                if (kind2 == 15 || kind2 == 14 || kind2 == 13) attrFlags |= 1;
                else attrFlags |= 1153;
                break;
            case 2:
                mixOne = 65536;
                flags |= 0x20;
                switch (kind3) {
                    case 5:
                        // Cases that assign attrFlags with = drop bits set earlier. 256 is added
                        // afterward for every kind-2 variant.
                        attrFlags = 1186;
                        break;
                    case 7:
                        brakeScale = 65536;
                        paletteB = 52428;
                        attrFlags |= 1443;
                        break;
                    case 16:
                        attrFlags = 226;
                        break;
                    case 20:
                    case 21:
                        brakeScale = 65536;
                        paletteB = 65536;
                        attrFlags = 1443;
                        break;
                    case 27:
                        mixOne = 196608;
                        brakeScale = 0;
                        paletteB = 0;
                        attrFlags = 1443;
                        break;
                    default:
                        attrFlags = 1443;
                        break;
                }
                attrFlags |= 256;
                break;
            case 8:
                flags |= 0x38;
                attrFlags |= 0x6fe;
                break;
            case 10:
                paletteB = 16384;
                flags |= 0x20;
                attrFlags = 1;
                break;
            case 14:
                mixOne = 65536;
                flags |= 0x20;
                brakeScale = 65536;
                paletteB = 49152;
                cachedTarget = 0;
                attrFlags |= 0x1;
                break;
            case 15:
                attrFlags = 3;
                break;
            case 16:
                attrFlags |= 1;
                break;
            case 18:
                flags |= 0x20;
                break;
            case 19:
                paletteB = 16384;
                flags |= 0x20;
                attrFlags |= 0x3;
                break;
            case 29:
                flags |= 0x20;
                attrFlags |= 7;
                break;
            case 31:
                mixOne = 65536;
                flags |= 0x20;
                attrFlags |= 1443;
                break;
        }


        // Kinds 10 and 29 return early. Kind 10 sets its own cooldown and skips refreshFrame; kind
        // 29 skips both.
        switch (kind) {
            case 1:
                attributes = new byte[32];
                counters = new short[1];
                coords = new int[10];

                cellIndex = 1;
                kind2 = 0;
                attributes[5] = -1;
                coords[5] = 0x8000;
                if (Game.mode == 3) health = 1;
                else health = 100;
                carrying = false;

                setType(-1);
                setAnim(7);
                refreshFrame();
                attributes[21] = 0;
                deadCount = 0;
                finished = false;
                turnCounter = 0;
                if (attributes[3] == 0) cooldown2 = 0;
                else cooldown2 = 1;

                for (int i = 23; i <= 26; i++)
                    attributes[i] = 0;

                if (attributes[3] == 0)
                    World.placeUnit(this, posX, posY);

                break;
            case 2:
                attributes = new byte[1];
                counters = new short[1];
                switch (kind3) {
                    case 5:
                        cellIndex = 5;
                        Game.focusUnit = this;
                        Game.targetX = posX;
                        Game.targetY = posY;
                        break;
                    case 16:
                        cellIndex = 5;
                        setAnim(1);
                        killNearby(8);
                        Game.playSound(243);
                        break;
                    default:
                        cellIndex = 2;
                        int frame;
                        // Only a velocity with a nonzero whole part on either axis picks a new
                        // frame. >>16 rounds toward minus infinity, so a velX of 0x8000 gives 0
                        // and is ignored, while -0x8000 gives -1 and counts.
                        if ((frame = computeFrame(velX, velY)) != -1 && ((velX >> 16) != 0 || (velY >> 16) != 0))
                            this.frame = frame;
                        Game.focusUnit = null;
                        Game.targetIndex = 0;
                        break;

                }
                counters[0] = 0;
                lastTime = Clock.now();
                break;
            case 5:
                attributes = new byte[2];
                flags |= 0x40;
                break;
            case 7:
                cellIndex = 15;
                int pieces = Game.randomInt(5);
                for (int i = 0; i < pieces; i++)
                    spawnPiece();
                break;
            case 9:
                posX = Game.randomInt(World.mapWidth) << 16;
                posY = (World.bottomLimit + 64) << 16;
                velY = -1 * ((Game.randomInt(2) + 1) << 16);
                // A sign of -1 or +1 times 0 or 1 whole units, so the horizontal speed is -1, 0 or
                // +1 unit.
                velX = ((Game.randomInt(2) << 1) - 1) * (Game.randomInt(2) << 16);
                cellIndex = 11;
                action = ATTACK_NONE;
                frame = 44 + Game.randomInt(2);
                break;
            case 10:
                this.coords = new int[2];
                cooldown = frameDelayFor(kind);
                return;
            case 11:
                World.wormCount++;
                attributes = new byte[1];
                // (r << 1) - 1 maps 0 to -1 and 1 to +1. +1 starts at the left edge moving right;
                // -1 starts at the right edge moving left.
                attributes[0] = (byte) ((Game.randomInt(2) << 1) - 1);
                int variant = Game.randomInt(3);
                if (attributes[0] == 1) {
                    posX = 0;
                    if (variant == 2) setAnim(5);
                    else {
                        action = ATTACK_NONE;
                        frame = variant + 22;
                        flags |= 1;
                    }
                } else {
                    posX = (World.mapWidth - 1) << 16;
                    if (variant == 2) setAnim(6);
                    else {
                        action = ATTACK_NONE;
                        frame = variant + 22;
                    }
                }
                // If randomInt(54) yields 0..53, y lands 10 to 63 units past World.bottomLimit.
                posY = (World.bottomLimit + 10 + Game.randomInt(54)) << 16;
                velY = 0;
                velX = ((1 + Game.randomInt(4)) << 16) * attributes[0];
                cellIndex = 11;
                break;
            case 13:
                attributes = new byte[1];
                coords = new int[1];
                lastTime = 0L;
                break;
            case 14:
                cellIndex = 2;
                action = ATTACK_NONE;
                attributes = new byte[32];
                coords = new int[10];
                // Copies the template's attributes[5], so Game.templateUnit must have at least 6
                // attributes.
                attributes[0] = Game.templateUnit.attributes[5];
                if (attributes[0] == 1)
                    frame = 95 + (Game.frameCounter % 3);
                else
                    frame = 92 + (Game.frameCounter % 3);

                // Multiplying before dividing keeps the sign. 327680 is 5 << 16, so +1 gives
                // 109226 and -1 gives -109226, about 5/3 of a unit per step.
                velX = attributes[0] * 327680 / 3;
                velY = 0;
                kind3 = 6;

                Game.needsRedraw = true;
                refreshFrame();
                lastTime = Clock.now();
                break;
            case 15:
                health = 1;
                flags |= 0x20;
                cellIndex = 12;
                setAnim(4);
                // Cleared after setAnim, so bit 64 ends clear whatever setAnim leaves.
                flags &= (~64);
                break;
            case 16:
                flags |= 0x20;
                cellIndex = 12;
                action = ATTACK_NONE;
                frame = 15;
                flags &= (~64);
                attributes = new byte[1];
                attributes[0] = 0;
                kind2 = 0;
                break;
            case 18:
                health = 1;
                flags |= 0x20;
                cellIndex = 6;
                break;
            case 19:
                counters = new short[1];
                cellIndex = 2;
                setAnim(2);
                flags &= ~64;
                velX = 0;
                velY = 0;
                kind3 = 8;
                refreshFrame();
                counters[0] = 0;
                lastTime = Clock.now();
                break;
            case 20:
                attributes = new byte[26];
                cellIndex = 0;
                break;
            case 21:
                cellIndex = 6;
                setAnim(2);
                // Skipped when no scene actor is selected. posY is 16.16 here, so the - 1 moves by
                // 1/65536 of a unit.
                if (Game.selectedIndex != ATTACK_NONE)
                    trySetPosition(World.sceneActors[Game.selectedIndex].posX, World.sceneActors[Game.selectedIndex].posY - 1);
                break;
            case 22:
                attributes = new byte[3];
                cellIndex = 1;
                break;
            case 24:
                cellIndex = 6;
                action = ATTACK_NONE;
                lastTime = 1;
                break;
            case 25:
                attributes = new byte[4];
                counters = new short[1];
                break;
            case 27:
                attributes = new byte[2];
                cellIndex = 0;
                break;
            case 28:
                attributes = new byte[1];
                counters = new short[3];
                break;
            case 29:
                flags |= 0x20;
                attributes = new byte[32];
                coords = new int[10];
                setMode(0x0E);
                return;
            case 30:
                attributes = new byte[1];
                counters = new short[3];
                cellIndex = 0;
                break;
            case 31:
                cellIndex = 2;
                action = ATTACK_NONE;
                attributes = new byte[32];
                coords = new int[10];
                coords[5] = 65536;
                attributes[0] = Game.templateUnit.attributes[5];
                kind3 = 6;
                refreshFrame();
                lastTime = Clock.now();
                // The created unit must have at least 4 attributes for this write.
                World.createUnit((short) slot, (byte) 0, (byte) 24, (byte) 1).attributes[3] = 1;
                break;
            case 32:
                attributes = new byte[1];
                break;
            case 33:
                attributes = new byte[1];
                counters = new short[2];
                break;
            case 34:
                flags |= 0x10;
                cellIndex = 2;
                health = 1;
                break;
        }
        // This must run after the switch, since frameDelayFor reads kind2, kind3, cellIndex and
        // action as set above.
        cooldown = frameDelayFor(kind);

        refreshFrame();
    }

    final void refreshFrame() {
        switch (kind) {
            // These kinds use a fixed box and return before any sprite lookup, so lastSpriteIndex
            // is not updated for them.
            case 1:
                bounds[bbxL] = -3;
                bounds[bbxR] = 3;
                bounds[bbxT] = -17;
                bounds[bbxB] = -5;
                return;
            case 2:
                switch (kind3) {
                    case 3:
                    case 18:
                    case 7:
                        bounds[bbxL] = -4;
                        bounds[bbxR] = 4;
                        bounds[bbxT] = -4;
                        bounds[bbxB] = 4;
                        return;
                }
                break;
            case 14:
            case 19:
                bounds[bbxL] = -3;
                bounds[bbxR] = 3;
                bounds[bbxT] = -17;
                bounds[bbxB] = -5;
                return;
        }
        final SpriteTile atile = Game.spriteTiles[cellIndex];
        int frame;
        // With an action, the frame field indexes into that action's entries; with ATTACK_NONE it
        // is the sprite index itself.
        if (action >= 0) frame = atile.getEntryColor(action, this.frame);
        else frame = this.frame;
        // A repeat of the last rendered index, or -1, leaves bounds as they were. reset puts
        // lastSpriteIndex at -1, so the first valid frame after a reset is always rendered.
        if (frame == lastSpriteIndex || frame == -1) return;
        lastSpriteIndex = frame;
        atile.render(frame, 0, flags);
        // Bounds come from Game.baseBounds as it stands after render.
        for (int i = 0; i < 4; i++)
            bounds[i] = Game.baseBounds[i];
        if (kind == 10) {
            bounds[bbxL] += 2;
            bounds[bbxR] -= 4;
            bounds[bbxT] += 2;
            bounds[bbxB] -= 4;
        } else if (kind == 34) {
            bounds[bbxL] += 3;
            bounds[bbxR] -= 6;
            bounds[bbxT] += 3;
            bounds[bbxB] -= 6;
        }
    }


    public final String toString() {
        switch (kind) {
            // Only kinds 1, 15 and 29 have a label; all others give an empty string.
            case 1: return new StringBuffer().append("Worm ").append(slot).toString();
            case 15: return new StringBuffer().append("Barrel ").append(slot).toString();
            case 29: return new StringBuffer().append("Shaolin ").append(slot).toString();
            default: return "";
        }
    }

    public final void loadFromStream(DataReader dr, int type) throws IOException {
        // This is read for every type. The fields after it must follow the order read in each case
        // below.
        boundY = dr.readValue();
        switch (type) {
            // Needs attributes allocated with at least 13 entries, as configureByType does for
            // kind 1.
            case UNIT_AVATAR:
                if ((dr.read() & 0xFF) == 0)
                    flags |= 24;
                int useFloor = dr.read() & 0xFF;
                attributes[11] = (byte) dr.read();
                byte type1 = (byte) dr.read();
                int begin_facing = dr.read() & 0xFF;
                // Stream coordinates are whole units relative to the scroll position. They become
                // 16.16 only at trySetPosition.
                int xx = dr.readValue() + World.scrollX;
                int yy = dr.readValue() + World.scrollY;
                // kind is still the previous value here and is set to type only below, so
                // findGroundY and trySetPosition (which calls moveTo only for kind 1) act by the
                // kind the unit had before loading.
                if (useFloor != 0) yy = findGroundY(xx, yy, false);
                trySetPosition(xx << 16, yy << 16);
                attributes[3] = type1;
                // attributes[3] is a signed byte, so a stream value above 127 gives a negative
                // index here.
                Game.typeCounts[attributes[3]]++;

                if (begin_facing == 1) setFacing(1);
                else setFacing(-1);
                if (attributes[3] != 0) {
                    attributes[12] = 0;
                    initTables();
                } else attributes[12] = 1;
                // health is taken from a signed byte, so a stream value of 200 becomes -56.
                this.health = attributes[11];
                this.kind = type;
                break;
            case 5:
                if ((dr.read() & 0xFF) == 0)
                    flags |= 24;
                int entry = dr.read() & 0xFF;
                setMode(5);
                setAnim(entry);
                flags &= ~64;
                int xxx = dr.readValue() + World.scrollX;
                xxx <<= 16;
                posX = xxx;
                int yyy = dr.readValue() + World.scrollY;
                yyy <<= 16;
                posY = yyy;
                break;
            // Falls through into case 16 after counting. firstBarrel keeps the slot of the first
            // barrel loaded.
            case 15:
                World.barrels++;
                if (World.firstBarrel == -1) World.firstBarrel = slot;
            case 16:
                // This byte is consumed only to advance the stream. kind is replaced by type
                // before refreshFrame and findGroundY use it.
                this.kind = dr.read() & 0xFF;
                int x = dr.readValue() + World.scrollX;
                int y = dr.readValue() + World.scrollY;
                this.kind = type;
                refreshFrame();
                trySetPosition(x << 16, findGroundY(x, y, false) << 16);
                if (type == 16) {
                    if (World.firstWorm == -1) World.firstWorm = slot;
                    World.wormsFreed++;
                } else if (type == 15) World.onUnitEvent(this, (byte) 1);
                break;
            case 18:
                int bitcode = dr.read() & 0xFF;
                this.health = (byte) bitcode;
                int ax = dr.readValue() + World.scrollX;
                int ay = dr.readValue() + World.scrollY;
                refreshFrame();
                trySetPosition(ax << 16, ay << 16);
                break;
            case 20:
                int dataIndex = Game.dataIndex;
                attributes[25] = (byte) dataIndex;

                Game.unitData[dataIndex][0] = (byte) dr.read();
                attributes[1] = (byte) dr.read();
                Game.unitData[dataIndex][2] = (byte) dr.read();
                Game.unitData[dataIndex][19] = dr.readValue();
                Game.unitData[dataIndex][20] = dr.readValue();
                Game.unitData[dataIndex][3] = (byte) dr.read();
                Game.unitData[dataIndex][4] = Game.unitData[dataIndex][3];
                Game.unitData[dataIndex][5] = (byte) dr.read();
                Game.unitData[dataIndex][6] = (byte) dr.read();
                Game.unitData[dataIndex][7] = (byte) dr.read();
                Game.unitData[dataIndex][8] = (byte) dr.read();
                Game.unitData[dataIndex][9] = (byte) dr.read();
                Game.unitData[dataIndex][10] = (byte) dr.read();
                Game.unitData[dataIndex][11] = (byte) dr.read();
                Game.unitData[dataIndex][12] = (byte) dr.read();
                Game.unitData[dataIndex][13] = (byte) dr.read();
                Game.unitData[dataIndex][14] = (byte) dr.read();
                Game.unitData[dataIndex][15] = (byte) dr.read();
                Game.unitData[dataIndex][16] = (byte) dr.read();
                Game.unitData[dataIndex][17] = (byte) dr.read();
                Game.unitData[dataIndex][18] = (byte) dr.read();
                Game.unitData[dataIndex][22] = (byte) dr.read();
                Game.unitData[dataIndex][23] = (byte) dr.read();
                Game.unitData[dataIndex][24] = (byte) dr.read();
                Game.unitData[dataIndex][21] = 0;
                // Java uses only the low 5 bits of the shift count, so slot 33 tests the same mask
                // bit as slot 1.
                if ((Game.unitMask & (1 << this.slot)) != 0)
                    Game.unitData[dataIndex][4] = 0;

                int ox = dr.readValue();
                int oy = dr.readValue();
                // Only the shared counter advances. The local dataIndex still names the row just
                // filled, so setAnim below reads that row's index 4.
                Game.dataIndex++;
                setAnim(0 + Game.unitData[dataIndex][4]);
                flags &= ~64;
                // Like cases 22, 27 and 30, these coordinates are not offset by World.scroll.
                trySetPosition(ox << 16, oy << 16);
                break;
            case 22:
                attributes[0] = (byte) dr.read();
                attributes[1] = (byte) dr.read();
                attributes[2] = (byte) dr.read();
                int x1 = dr.readValue();
                int y1 = dr.readValue();
                cellIndex = 1;
                setAnim(7);
                flags |= 64;
                if (attributes[2] == 1) flags |= 1;
                trySetPosition(x1 << 16, y1 << 16);
                break;
            case 29:
                int cur_z = dr.read() & 0xFF;
                attributes[1] = (byte) dr.read();
                setMode(14);
                if (cur_z == 0)
                    flags |= 24;
                else {
                    setAnim(attributes[1]);
                    flags &= ~64;
                }
                attributes[11] = (byte) dr.read();
                if ((dr.read() & 0xff) == 1) flags |= 1;
                byte type2 = (byte) dr.read();
                int x2 = dr.readValue() + World.scrollX;

                trySetPosition(x2 << 16, findGroundY(x2, dr.readValue() + World.scrollY, false) << 16);
                refreshFrame();
                if (cur_z != 0) World.onUnitEvent(this, (byte) 3);
                this.health = attributes[11];
                this.kind = type;
                attributes[3] = type2;
                Game.typeCounts[attributes[3]]++;
                break;
            case 27:
                attributes[0] = (byte) dr.read();
                attributes[1] = (byte) dr.read();
                int x11 = dr.readValue();
                int y11 = dr.readValue();
                trySetPosition(x11 << 16, y11 << 16);
                cooldown = 0;
                break;
            case 33:
                counters[0] = dr.readValue();
                counters[1] = dr.readValue();
                // Incremented before storing. The byte cast wraps after 127.
                Game.nextIndex++;
                attributes[0] = (byte) Game.nextIndex;
                break;
            case 32:
                int CellIndex = dr.read() & 0xff;
                // this byte is read but not used
                dr.read();
                short frame = dr.readValue();
                int flags1 = dr.read();

                cellIndex = CellIndex;
                action = ATTACK_NONE;
                this.frame = frame;
                flags |= flags1;
                // Placed relative to the screen centre, not the scrolled world.
                int el_x = (Entity.screenWidth / 2) + dr.readValue();
                int el_y = (Entity.screenHeight / 2) + dr.readValue();
                posX = el_x << 16;
                posY = el_y << 16;
                // Unlike case 33, this does not advance Game.nextIndex, so it shares the index of
                // the latest case-33 record.
                attributes[0] = (byte) Game.nextIndex;
                break;
            case 30:
                cellIndex = 0;
                attributes[0] = (byte) dr.read();
                short start = (short) dr.readValue();
                short end = (short) dr.readValue();
                // This leaves the larger value in counters[0]. Equal inputs become start and start
                // + 1, so 5 and 5 give {5, 6} and counters[1] is then the larger one. A start of
                // 32767 wraps end to -32768.
                if (end > start) {
                    short swap = end;
                    end = start;
                    start = swap;
                } else if (start == end) end = (short) (start + 1);
                counters[0] = start;
                counters[1] = end;
                counters[2] = (short) Game.randomRange(counters[0], counters[1]);
                int x12 = dr.readValue();
                int y12 = dr.readValue();
                trySetPosition(x12 << 16, y12 << 16);
                setAnim(attributes[0]);
                flags |= 64;
                break;
            case 28:
                byte use_y = (byte) dr.read();
                attributes[0] = (byte) dr.read();
                short a = (short) dr.readValue();
                short b = (short) dr.readValue();

                if (b > a) {
                    short swap = b;
                    b = a;
                    a = swap;
                } else if (a == b) b = (short) (a + 1);

                counters[0] = a;
                counters[1] = b;
                counters[2] = (short) Game.randomRange(counters[0], counters[1]);
                int xxxx = dr.readValue() + World.scrollX;
                int yyyy = dr.readValue() + World.scrollY;
                trySetPosition(xxxx << 16, yyyy << 16);
                cellIndex = 5;
                cooldown = 0;

                setAnim(attributes[0]);
                flags |= 64;
                if (use_y == 1) flags |= 1;
                break;
        }
        cooldown = frameDelayFor(kind);
    }

    public final boolean trySetPosition(int x, int y) {
        // Only kind 1 can refuse a position, through moveTo. Other kinds always take it and return
        // true. Positions are 16.16 fixed point.
        if (kind == 1) return moveTo(x, y);

        posX = x;
        posY = y;
        return true;
    }


    public final void setMode(int num) {
        // Values outside 0..50 are ignored and leave cellIndex unchanged.
        if (num >= MAX_ACTIONS || num < 0) return;
        cellIndex = num;
    }

    /**
     * x and y are whole units; isPassable takes them shifted to 16.16. The upward search stops at
     * y 24 for kind 1 and at y 0 otherwise. The downward search stops at World.mapHeight.
     */
    public final int findGroundY(int x, int y, boolean upwards) {
        int dy = 0;
        if (upwards) {
            switch (kind) {
                case 1:
                    while (isPassable(x << 16, ((y + dy) << 16)) && (y + dy) > 24) dy--;
                    break;
                default:
                    while (!World.isOpenBelow(x, y + dy) && (y + dy) > 0) dy--;
                    break;
            }
            return y + dy;
        } else {
            switch (kind) {
                case 1:
                    while (!isPassable(x << 16, (y + dy) << 16) && (y + dy) < World.mapHeight) dy++;
                    break;
                default:
                    while (World.isOpenBelow(x, y + dy) && (y + dy) < World.mapHeight) dy++;
                    break;
            }
            // Returns the row above the first stop row, so a start already on that row yields y -
            // 1.
            return (y + dy) - 1;
        }
    }

    private int frameDelayFor(int kind) {
        switch (kind) {
            case 1:
                if (kind2 == 14 || kind2 == 17) return 6;
                return 2;
            case 9:
            case 11:
            case 6:
                return 6;
            case 16:
                return 4;
            case 2:
                if (kind3 == 16) return 1;
                return 5;
            case 5:
                // Depends on cellIndex and action, so call this only after they are set.
                return ((cellIndex == 5 && ((action >= 6 && action <= 17) || action == 23 || action == 24)) ? 1 : 5);
        }
        return 1;
    }

    private static int getCollisionDelta(int direction) {
        // direction must be a valid row of Game.collisionDeltas. Only column 0 is used.
        return Game.collisionDeltas[direction][0];
    }

    static boolean isFlyingType(int cursor) {
        // Kinds 0 to 9, 13 and 29 return true; all others return false.
        switch (cursor) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
            case 13:
            case 29:
                return true;
        }
        return false;
    }
}
