/*
 * Simulates scene actors of many kinds in one class. The integer kind picks the branch in most
 * methods, kind2 holds a unit's state (changed through setState2) and kind3 a shot's subtype.
 * GameScene keeps the instances in sceneActors and calls update each frame: fly adds gravity
 * through advance and moves the actor cell by cell in findHit, which hands contacts to applyHit,
 * resolveContact and bounce; then a per-kind step runs, then tickAnim. Positions and velocities
 * are 16.16 fixed point, so 65536 is one unit. The unit whose turn it is gets keys into the static
 * inputFlags either from updateFlags or, under computer control, from think and plan, which search
 * reachable ground with walkPath, keep routes in shared static tables and replay the best one.
 * handleInput, handleAction and performAction turn those keys into states, shots and spawned
 * actors, and a shot's landing goes through applyAction.
 */
package unnamed;

import java.io.IOException;

/**
 * Implements Display, whose screen size, HUD offsets and DEFAULT_CODE constants the drawing code
 * reads.
 */
public final class Unit implements Display {
    /**
     * setMode ignores values of 51 or more and negative values, leaving cellIndex unchanged.
     */
    private static final int MAX_ACTIONS = 51;

    /**
     * Indexes into bounds: left, top, right and bottom offsets in whole units from the position.
     * canHit builds the box at (x + left, y + top), with width right − left and height bottom −
     * top.
     */
    private static final int bbxL = 0;
    private static final int bbxT = 1;
    private static final int bbxR = 2;
    private static final int bbxB = 3;
    /**
     * An action below 0 means no animation entry. frame is then drawn directly as a group index,
     * tickAnim does nothing and isIdle reports true.
     */
    private static final int ATTACK_NONE = -1;

    /**
     * The record type loadFromStream reads for a unit. The same value is stored into kind, so a
     * unit read this way has kind 1.
     */
    static final int UNIT_AVATAR = 0x1;

    /**
     * Chooses the branch in nearly every switch. initFromSpawn stores it through a byte cast, so
     * only values from −128 to 127 keep their value.
     */
    int kind;
    /**
     * Index of this actor in GameScene.sceneActors and actorActive. removeActor, spawnMarker and
     * the comparisons with Game.activeIndex all use it.
     */
    int slot;
    int id;
    /**
     * Bit field read throughout the class. Bits 0 to 2 are the draw orientation, with bit 0 set
     * when attributes[5] is 1. Bits 8 and 16 together stop update and make isOutOfPlay true, and
     * 16 alone hides the actor in draw. 0x20 makes it collidable, 0x40 holds an animation's last
     * frame and 0x80 marks that this frame was reached. 0x400 makes updateUnit recheck the ground.
     * 0x8000 is copied to spawned shots, makes hitsTerrain find nothing and skips the turn
     * bookkeeping.
     */
    int flags;
    /**
     * Mask of getTypeFlag bits this actor collides with; canHit and killNearby test it. A unit
     * normally gets 1153 = 1024 + 128 + 1: kind 29, crates (kind 10) and the terrain actor (kind
     * 8).
     */
    private int attrFlags;
    int posX;
    int posY;
    /**
     * Set by layerFor after configuration or loading. Values 0 to 6 appear, and kinds 27 and 28
     * keep the 0 their load sets.
     */
    int layer;
    /**
     * Reused by kind. It holds a Clock.now() start time for shots, vehicles and charges, and a
     * frame count for labels (kind 13) and particle sources (kind 25). Fires hold Game.turnNumber,
     * and state 1 of kind 16 stores a time in the future.
     */
    long lastTime;
    /**
     * Per-kind byte slots sized by configureByType. For kind 1, 0 and 1 hold the computer's state
     * and its argument, 3 the team and 5 the facing (1 or −1). 9 becomes 1 once performAction
     * fired, 12 is 1 for keyboard control and 16 holds the selected item (−1 for none). 23 to 26
     * hold hit tallies.
     */
    byte[] attributes;
    /**
     * Per-kind short slots. They hold a shot's age in frames, a unit's idle wait, the HUD numbers
     * of kind 33, or the range bounds and the random pick of kinds 28 and 30.
     */
    short[] counters;
    /**
     * For kind 1: 0 and 1 hold the spot searchPosition found, 2 the height a jump started at, 3
     * and 4 the teleport target, and 5 the aim, scaled so 65536 gives angle index 180. 6 is the
     * label drawHint shows, 7 the budget updateMovement spends, 8 the frame of the last coarse aim
     * step and 9 the damage taken this turn.
     */
    int[] coords;
    /**
     * Last frame refreshFrame rendered. A repeat skips the render and leaves bounds as they were;
     * reset sets −1 so the first refresh renders.
     */
    private int lastSpriteIndex;
    int[] bounds = new int[4];
    /**
     * The state of a unit of kind 1, changed through setState2. Kind 16 uses it for its trigger
     * steps through setState3, and getTypeFlag gives units in state 15 a separate bit.
     */
    byte kind2;
    /**
     * Subtype of a shot (kind 2). applyAction receives it as the action id when the shot lands,
     * and computeFrame picks the frame set from it.
     */
    byte kind3;
    int health;
    /**
     * Countdown of state 5 in updateRepeat; setState2 sets it to 44 or 64.
     */
    private int delay;
    boolean attacking;
    boolean blocked;
    boolean hidden;
    boolean active;
    boolean marked;
    /**
     * Set by the first hit of action 23 in applyStep, and cleared when a unit spawns or enters
     * state 15.
     */
    boolean carrying;
    /**
     * Passed by paint to SpriteTile.setSelectedIndex. A unit starts at 0 for team 0 and 1
     * otherwise, and setDirection sets it, capped at 11.
     */
    int cooldown2 = -1;
    int groupIndex = -1;
    /**
     * Charge of the shot being aimed, in 16.16, shared by all units. handleAction adds 5.0 per
     * frame and fires at 100, and performAction scales a scaled item's launch speed by it.
     */
    static int shotPower;
    /**
     * Target point of targeted items, mostly in whole units. findTarget fills it in 16.16 while
     * searching and shifts it down once it has a spot.
     */
    static int itemTargetX;
    static int itemTargetY;
    /**
     * When set, moveTo copies the current actor's position into it on every successful move.
     */
    static Unit activeSprite;
    /**
     * Companion whose animation handleInput switches when the facing changes: to its attributes[1]
     * when facing 1, otherwise to its attributes[0].
     */
    static Unit selectedUnit;
    /**
     * Target marker (kind 4) for items 19 and 23. Each place that spawns one removes the previous
     * one first, and removeFromScene and changeAction also remove it.
     */
    static Unit current;
    /**
     * Set by checkAnchor when the unit reaches its route's end. think then applies the planned
     * facing and aim and enters the state stored with the route.
     */
    static boolean paused;
    /**
     * Bombs updateApproach has dropped so far, at most 5; changeAction resets it for items 19 and
     * 29.
     */
    private static int activeCount;
    /**
     * Read by updateApproach, performAction for item 19, paint and computeFrame for subtype 4.
     */
    static int facing;
    /**
     * Key bits shared by the acting unit and the computer's route replay: 1 left, 2 right, 4 and 8
     * the two jump keys, 0x10 fire, 0x20 release or stop, 0x40 up, 0x80 down and 0x200 a dialog
     * request.
     */
    static int inputFlags;
    /**
     * Start time of the teleport phase updateTimed is measuring.
     */
    private static long lastTime2;
    /**
     * Damage of the last landing, from 0 to 30. Entering state 8 computes it, and updateUnit adds
     * it to coords[9] once the landing animation ends.
     */
    static int fallDamage;
    private static int idleCount;
    /**
     * posY when the fall began, compared on landing.
     */
    private static int fallStartY;
    /**
     * Index into Game.spriteTiles for drawing and for animation lengths.
     */
    int cellIndex;
    /**
     * Current animation entry of the sprite set, or −1.
     */
    int action;
    /**
     * Frame within the action, or a raw group index when action is negative.
     */
    int frame;
    /**
     * Ticks left on the current frame, taken from getEntryFlags; 0 means the frame does not
     * advance.
     */
    private int animTimer;
    /**
     * The MoveCandidate plan chose. checkLimit releases the charge at its capacity, and think
     * applies its facing and aim.
     */
    private MoveCandidate attachment;
    /**
     * State 32 sets it to −1, and findTarget only looks for a teleport spot while it is −1.
     */
    private int moveTimer;
    /**
     * Frames in which advanceTurn found the unit where it had been the frame before; checkAnchor
     * clears it.
     */
    private static int enemyCount;
    /**
     * Vertices in collisionMap. addVertex writes row turnCounter and increments it, walkPath stops
     * at 112 of the 128 rows, and the decrements after each branch drop the vertices the path
     * left.
     */
    private static int turnCounter;
    /**
     * The path being searched, as rows of x, y and a move code: ±1 a walk, ±2 the plain jump, ±3
     * the flip and 4 a drop. addRoute copies the rows into buffer.
     */
    private static short[][] collisionMap = null;
    /**
     * Plans made this turn. Entering state 33 counts them, think stops searching new ground after
     * the fourth, and checkAnchor demands the route's exact point only during the first two.
     */
    private static int attempts;
    /**
     * Entries used in pairs.
     */
    private static int cursorX;
    /**
     * Ground points walkPath has visited, as whole x and y, with room for 4096.
     */
    private static short[][] pairs;
    /**
     * Index of the record being replayed within the chosen route.
     */
    private static int kills;
    /**
     * Move code of the record being replayed. advanceTurn turns it into keys and sets it to 0 when
     * the move is over.
     */
    private static int globalSpeed;
    /**
     * End of the chosen route in 16.16; the replay stops within one unit of it.
     */
    private static int anchorX;
    private static int anchorY;
    /**
     * Start of the current record in whole units, decoded by checkAnchor and compared by
     * advanceTurn.
     */
    private static int cameraX;
    private static int cameraY;
    /**
     * walkPath tries the jumps from a point only when attackPower is set and attackRange, counted
     * up at each such point, reaches it. A failed drop or a crowded step sets 8 and a wall sets
     * 16.
     */
    private static int attackPower;
    private static int attackRange;
    /**
     * Number of routes in effectTable. Route 0 is the unit's own spot, so plan starts the count at
     * 1.
     */
    private static int lastShotTick;
    /**
     * The point the current record leads to, in 16.16; a walk record ends within one unit of it.
     */
    private static int curX;
    private static int curY;
    /**
     * Byte offset in buffer where the chosen route's records start.
     */
    private static int moveDir;
    /**
     * Position at the last advanceTurn, used to count frames without movement.
     */
    private static int prevX;
    private static int prevY;
    private static int gridX;
    private static int gridY;
    private static int newLocation;
    /**
     * Counts walkPath visits; every 16th stores a route ending at that point.
     */
    private static int fadeTarget;
    /**
     * Whether the jump key of the current record was already sent; the next frame then ends the
     * record.
     */
    private static boolean isBlocked;
    /**
     * Deepest drop, in units, walkPath looks for below an edge; state 33 sets 100.
     */
    private static int buildProgress;
    private static int stepCount;
    /**
     * True while an item waits for a target point. handleInput then leaves the arrows to the
     * cursor, and paint draws the target sprite.
     */
    static boolean choosingTarget;
    private static int effectIndex;
    /**
     * Three shorts per route: the end tile x, the tile y and the byte offset of its first record
     * in buffer.
     */
    private static short[] effectTable;
    /**
     * Records written into buffer, at most 2048.
     */
    private static int effectCount;
    /**
     * Route records of 5 bytes: x and y as 16-bit values, low byte first, and a signed move code.
     * Each route ends with an all-zero record.
     */
    private static byte[] buffer;
    private static int bufferPos;
    private static int bufferLen;
    /**
     * Velocity in 16.16 units per frame; positive y moves down.
     */
    int velX;
    int velY;
    /**
     * Mass in 16.16. nudge divides pushes by it, advance scales gravity by it and resolveContact
     * weighs speeds by it.
     */
    private int mixOne;
    /**
     * Fraction of the speed along a surface kept on contact, in 16.16; the default 32768 keeps
     * half.
     */
    private int cachedTarget;
    /**
     * Fraction of the speed kept and reversed on a side hit; 43690 is about two thirds.
     */
    private int brakeScale;
    /**
     * Fraction kept and reversed on a hit from above or below.
     */
    private int paletteB;
    /**
     * When true, bounce simply reflects. When false, a side hit first tries to step one unit over
     * the obstacle. Units start false, and states 10 and 13 to 15 set it.
     */
    boolean finished;

    /**
     * Builds an empty pooled actor for a slot. reset leaves slot alone, so it is assigned
     * afterwards.
     */
    public Unit(int slot) {
        reset();
        this.slot = slot;
    }

    /**
     * Used for the two aiming cursors of state 17; the caller sets their sprite set and animation
     * afterwards.
     */
    private Unit(int x, int y) {
        // Kind 6 has no case in either switch. It gets only the default tuning, a layer of 6
        // and a refreshed frame.
        initFromSpawn(6, x, y);
    }

    /**
     * Clears what a new spawn depends on and frees the per-kind arrays. kind2, kind3, velocity,
     * health, bounds and slot keep their values, so spawnChild and spawnSpray can set kind3 and
     * velocity before initFromSpawn.
     */
    public final void reset() {
        kind = 0;
        flags = 0;
        attrFlags = 0;
        posX = 0;
        posY = 0;
        layer = 1;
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

    /**
     * Reinitializes a pooled actor as kind at (x, y) in 16.16. The order matters: reset first,
     * then the position, then configureByType, which reads kind, kind2, kind3 and the velocity.
     */
    public final void initFromSpawn(int kind, int x, int y) {
        reset();
        this.kind = (byte) kind;

        posX = x;
        posY = y;
        configureByType();
    }

    /**
     * Runs two passes. The first sets the physics factors, flags and collision mask; the second
     * allocates the per-kind arrays and sets the starting animation. The defaults are mass 1.0,
     * surface factor 0.5 and both restitutions about two thirds.
     */
    public final void configureByType() {
        mixOne = 65536;
        cachedTarget = 32768;
        brakeScale = 43690;
        paletteB = 43690;

        switch (kind) {
            case 1:
                mixOne = 65536;
                flags |= 32;
                cachedTarget = 52428;
                // Units in states 13 to 15 only meet terrain (1). Others also meet crates and kind
                // 29 (1153).
                if (kind2 == 15 || kind2 == 14 || kind2 == 13) attrFlags |= 1;
                else attrFlags |= 1153;
                break;
            case 2:
                mixOne = 65536;
                flags |= 0x20;
                switch (kind3) {
                    case 5:
                        // Shot masks are sums of getTypeFlag bits. 1186 = 1024 + 128 + 32 + 2
                        // covers kind 29, crates, barrels and units, and 1443 adds terrain (1) and
                        // kind 18 (256).
                        attrFlags = 1186;
                        break;
                    case 7:
                        brakeScale = 65536;
                        paletteB = 52428;
                        attrFlags |= 1443;
                        break;
                    case 16:
                        // 226 = 128 + 64 + 32 + 2: crates, kind 16, barrels and units, with no
                        // terrain bit.
                        attrFlags = 226;
                        break;
                    case 20:
                    case 21:
                        brakeScale = 65536;
                        paletteB = 65536;
                        attrFlags = 1443;
                        break;
                    case 27:
                        // Mass 3.0 triples the fall advance applies, and zero restitution stops
                        // the shot on contact.
                        mixOne = 196608;
                        brakeScale = 0;
                        paletteB = 0;
                        attrFlags = 1443;
                        break;
                    default:
                        attrFlags = 1443;
                        break;
                }
                // Every shot subtype also meets kind 18, whatever its mask above.
                attrFlags |= 256;
                break;
            case 8:
                // 0x38 sets 8 and 16 (out of play, not drawn) plus 0x20 (collidable). The mask
                // 0x6fe has every type bit but terrain (1) and kind 18 (256).
                flags |= 0x38;
                attrFlags |= 0x6fe;
                break;
            case 10:
                // Crates bounce back a quarter of their vertical speed and meet only terrain.
                paletteB = 16384;
                flags |= 0x20;
                attrFlags = 1;
                break;
            case 14:
                mixOne = 65536;
                flags |= 0x20;
                brakeScale = 65536;
                paletteB = 49152;
                // Walkers keep nothing of their speed along a surface on contact.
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


        // Kinds 10 and 29 return early. Kind 10 sets its own layer and skips refreshFrame; kind
        // 29 skips both.
        switch (kind) {
            case 1:
                // Units get 32 attribute bytes and 10 coords, the slots listed on the fields.
                attributes = new byte[32];
                counters = new short[1];
                coords = new int[10];

                cellIndex = 1;
                kind2 = 0;
                // Starts facing −1, with the aim at 0x8000, the middle of its 0..65536 range.
                attributes[5] = -1;
                coords[5] = 0x8000;
                // Game mode 3 gives a single health point; other modes give 100.
                if (Game.gameMode == 3) health = 1;
                else health = 100;
                carrying = false;

                // setType(−1) takes the team from slot parity; animation 7 is the one updateIdle
                // waits in.
                setType(-1);
                setAnim(7);
                refreshFrame();
                attributes[21] = 0;
                fallDamage = 0;
                finished = false;
                turnCounter = 0;
                // cooldown2 starts at 0 for team 0 and at 1 otherwise; paint passes it on.
                if (attributes[3] == 0) cooldown2 = 0;
                else cooldown2 = 1;

                for (int i = 23; i <= 26; i++)
                    attributes[i] = 0;

                // Only team 0 units check zone triggers, here and in moveTo.
                if (attributes[3] == 0)
                    GameScene.checkZoneTriggers(this, posX, posY);

                break;
            case 2:
                attributes = new byte[1];
                counters = new short[1];
                switch (kind3) {
                    // Subtype 5 registers as Game.trackedUnit, with its start as the target point.
                    case 5:
                        cellIndex = 5;
                        Game.trackedUnit = this;
                        Game.targetX = posX;
                        Game.targetY = posY;
                        break;
                    // Subtype 16 hits everything in range 8 (4 units each side) as it appears.
                    case 16:
                        cellIndex = 5;
                        setAnim(1);
                        killNearby(8);
                        Game.playSound(243);
                        break;
                    // Other shots take the frame for their flight direction at once, when their
                    // whole velocity is not zero.
                    default:
                        cellIndex = 2;
                        int frame;
                        if ((frame = computeFrame(velX, velY)) != -1 && ((velX >> 16) != 0 || (velY >> 16) != 0))
                            this.frame = frame;
                        Game.trackedUnit = null;
                        Game.targetIndex = 0;
                        break;

                }
                // counters[0] counts the shot's frames. canHit ignores the current actor while it
                // is 0, so a shot does not hit its thrower as it appears.
                counters[0] = 0;
                lastTime = Clock.now();
                break;
            case 5:
                // Kind 5 effects hold their last frame (0x40), and update removes them once idle.
                attributes = new byte[2];
                flags |= 0x40;
                break;
            case 7:
                cellIndex = 15;
                // Each spawnPiece call adds drift to this particle's own velocity. If randomInt(5)
                // yields 0..4, there are up to four calls.
                int pieces = Game.randomInt(5);
                for (int i = 0; i < pieces; i++)
                    spawnPiece();
                break;
            case 9:
                // Starts at a random column 64 units below the water line. If randomInt(2) yields
                // 0 or 1, it rises 1 or 2 units a frame and drifts up to one unit sideways.
                posX = Game.randomInt(GameScene.mapWidth) << 16;
                posY = (GameScene.bottomLimit + 64) << 16;
                velY = -1 * ((Game.randomInt(2) + 1) << 16);
                velX = ((Game.randomInt(2) << 1) - 1) * (Game.randomInt(2) << 16);
                cellIndex = 11;
                action = ATTACK_NONE;
                frame = 44 + Game.randomInt(2);
                break;
            case 10:
                // A reused slot keeps its velocity through reset; a crate drops straight.
                velX = 0;
                velY = 0;
                this.coords = new int[2];
                layer = layerFor(kind);
                return;
            case 11:
                GameScene.limitedSpawnCount++;
                attributes = new byte[1];
                // attributes[0] is the walking direction, −1 or +1. With +1 the wanderer starts at
                // the left edge, otherwise at the right edge.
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
                    posX = (GameScene.mapWidth - 1) << 16;
                    if (variant == 2) setAnim(6);
                    else {
                        action = ATTACK_NONE;
                        frame = variant + 22;
                    }
                }
                // If randomInt(54) yields 0..53, y lands 10 to 63 units past GameScene.bottomLimit.
                posY = (GameScene.bottomLimit + 10 + Game.randomInt(54)) << 16;
                velY = 0;
                // Speed is 1 to 4 units a frame along the direction, under the same assumption on
                // randomInt.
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
                // Copies the template's attributes[5], so Game.currentActor must have at least 6
                // attributes.
                attributes[0] = Game.currentActor.attributes[5];
                // Frames 95 to 97 for direction 1 and 92 to 94 otherwise, cycling with frameCount.
                if (attributes[0] == 1)
                    frame = 95 + (Game.frameCount % 3);
                else
                    frame = 92 + (Game.frameCount % 3);

                // 327680 / 3 = 109226, about 1.67 units a frame, signed by the direction.
                velX = attributes[0] * 327680 / 3;
                velY = 0;
                // computeFrame returns 56 for subtype 6.
                kind3 = 6;

                Game.needsRedraw = true;
                refreshFrame();
                lastTime = Clock.now();
                break;
            case 15:
                // A barrel has one health point; update blows it up once health reaches 0.
                health = 1;
                flags |= 0x20;
                cellIndex = 12;
                setAnim(4);
                // Clearing 0x40 lets the animation loop.
                flags &= (~64);
                break;
            case 16:
                flags |= 0x20;
                cellIndex = 12;
                action = ATTACK_NONE;
                // Kind 16 starts with no animation on group 15, in the watch step (kind2 0) of
                // updateState.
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
                // The charge gets kind3 8, the action update applies when five seconds have
                // passed.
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
                // Placed on the selected actor, one 1/65536 step above it.
                if (Game.selectedIndex != ATTACK_NONE)
                    trySetPosition(GameScene.sceneActors[Game.selectedIndex].posX, GameScene.sceneActors[Game.selectedIndex].posY - 1);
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
                // Sprite set 14; the early return skips layerFor and refreshFrame.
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
                // The flier starts with its heading at 65536, the top of the range updateSteering
                // keeps, and takes its side from the current actor's facing.
                coords[5] = 65536;
                attributes[0] = Game.currentActor.attributes[5];
                kind3 = 6;
                refreshFrame();
                lastTime = Clock.now();
                GameScene.spawnMarker((short) slot, (byte) 0, (byte) 24, (byte) 1).attributes[3] = 1;
                break;
            case 32:
                attributes = new byte[1];
                break;
            case 33:
                attributes = new byte[1];
                counters = new short[2];
                break;
            case 34:
                // Kind 34 is hidden (bit 16) with one health point; any hit clears its bounds in
                // handleEvent.
                flags |= 0x10;
                cellIndex = 2;
                health = 1;
                break;
        }
        // This must run after the switch, since layerFor reads kind2, kind3, cellIndex and
        // action as set above.
        layer = layerFor(kind);

        refreshFrame();
    }

    /**
     * Updates the collision box for the current frame. Units, walkers, charges and some shot
     * subtypes use fixed boxes. The rest render the resolved frame and copy Game.baseBounds, but
     * only when that frame differs from lastSpriteIndex.
     */
    final void refreshFrame() {
        switch (kind) {
            case 1:
                // A unit's box is 6 wide and 12 tall, from 17 to 5 units above the position, so
                // the position lies below it.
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
                        // Subtypes 3, 7 and 18 get an 8 by 8 box centred on the position.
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
        // With an action, the SpriteTile maps action and frame to a group; −1 means there is
        // nothing to render.
        if (action >= 0) frame = atile.getEntryGroup(action, this.frame);
        else frame = this.frame;
        if (frame == lastSpriteIndex || frame == -1) return;
        lastSpriteIndex = frame;
        atile.render(frame, 0, flags);
        for (int i = 0; i < 4; i++)
            bounds[i] = Game.baseBounds[i];
        // The crate's box loses 2 on the left and top and 4 on the right and bottom, so a 20-wide
        // box becomes 14. Kind 34 loses 3 and 6.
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


    /**
     * Debug label with the slot for three kinds; other kinds give an empty string.
     */
    public final String toString() {
        switch (kind) {
            case 1: return new StringBuffer().append("Worm ").append(slot).toString();
            case 15: return new StringBuffer().append("Barrel ").append(slot).toString();
            case 29: return new StringBuffer().append("Shaolin ").append(slot).toString();
            default: return "";
        }
    }

    /**
     * Reads one level record of the given type into an actor already configured as that kind,
     * since several cases write into arrays configureByType allocated. Most coordinates are offset
     * by GameScene.marginX and marginY and shifted to 16.16. The layer is recomputed at the end.
     */
    public final void loadFromStream(ByteReader dr, int type) throws IOException {
        id = dr.readValue();
        switch (type) {
            case UNIT_AVATAR:
                // A first byte of 0 puts the unit out of play and hides it (bits 8 and 16).
                if ((dr.read() & 0xFF) == 0)
                    flags |= 24;
                int useFloor = dr.read() & 0xFF;
                // Byte order: floor placement, health, team and facing, then x and y values.
                attributes[11] = (byte) dr.read();
                byte type1 = (byte) dr.read();
                int begin_facing = dr.read() & 0xFF;
                int xx = dr.readValue() + GameScene.marginX;
                int yy = dr.readValue() + GameScene.marginY;
                // With useFloor set, the unit drops onto the ground below the given point.
                if (useFloor != 0) yy = findGroundY(xx, yy, false);
                trySetPosition(xx << 16, yy << 16);
                attributes[3] = type1;
                // The team byte indexes Game.teamAliveCount, so it must be a valid team.
                Game.teamAliveCount[attributes[3]]++;

                if (begin_facing == 1) setFacing(1);
                else setFacing(-1);
                // Team 0 stays keyboard controlled; other teams pass to the computer and get the
                // planning tables.
                if (attributes[3] != 0) {
                    attributes[12] = 0;
                    initTables();
                } else attributes[12] = 1;
                this.health = attributes[11];
                this.kind = type;
                break;
            case 5:
                if ((dr.read() & 0xFF) == 0)
                    flags |= 24;
                int entry = dr.read() & 0xFF;
                // The sprite set is chosen before setAnim so the animation length comes from set
                // 5.
                setMode(5);
                setAnim(entry);
                flags &= ~64;
                int xxx = dr.readValue() + GameScene.marginX;
                xxx <<= 16;
                posX = xxx;
                int yyy = dr.readValue() + GameScene.marginY;
                yyy <<= 16;
                posY = yyy;
                break;
            case 15:
                // Barrels are counted and the first one's slot is kept; then the shared body of
                // case 16 runs too.
                GameScene.kind15Count++;
                if (GameScene.firstKind15Index == -1) GameScene.firstKind15Index = slot;
            case 16:
                // kind must equal type before refreshFrame and findGroundY run, since both switch
                // on it.
                this.kind = dr.read() & 0xFF;
                int x = dr.readValue() + GameScene.marginX;
                int y = dr.readValue() + GameScene.marginY;
                this.kind = type;
                refreshFrame();
                // Props are dropped onto the ground below the given point.
                trySetPosition(x << 16, findGroundY(x, y, false) << 16);
                if (type == 16) {
                    if (GameScene.firstKind16Index == -1) GameScene.firstKind16Index = slot;
                    GameScene.kind16Count++;
                } else if (type == 15) GameScene.fillActorBounds(this, (byte) 1);
                break;
            case 18:
                int bitcode = dr.read() & 0xFF;
                this.health = (byte) bitcode;
                int ax = dr.readValue() + GameScene.marginX;
                int ay = dr.readValue() + GameScene.marginY;
                refreshFrame();
                trySetPosition(ax << 16, ay << 16);
                break;
            case 20:
                // Each record takes the next row of Game.unitData, and attributes[25] keeps the
                // row for draw.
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
                // A slot whose bit is set in Game.unitMask starts with entry 4 at 0.
                if ((Game.unitMask & (1 << this.slot)) != 0)
                    Game.unitData[dataIndex][4] = 0;

                int ox = dr.readValue();
                int oy = dr.readValue();
                Game.dataIndex++;
                setAnim(0 + Game.unitData[dataIndex][4]);
                flags &= ~64;
                // Like cases 22, 27 and 30, these coordinates are not offset by marginX and marginY.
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
                int x2 = dr.readValue() + GameScene.marginX;

                trySetPosition(x2 << 16, findGroundY(x2, dr.readValue() + GameScene.marginY, false) << 16);
                refreshFrame();
                if (cur_z != 0) GameScene.fillActorBounds(this, (byte) 3);
                this.health = attributes[11];
                this.kind = type;
                attributes[3] = type2;
                Game.teamAliveCount[attributes[3]]++;
                break;
            case 27:
                attributes[0] = (byte) dr.read();
                attributes[1] = (byte) dr.read();
                int x11 = dr.readValue();
                int y11 = dr.readValue();
                trySetPosition(x11 << 16, y11 << 16);
                layer = 0;
                break;
            case 33:
                counters[0] = dr.readValue();
                counters[1] = dr.readValue();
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
                // Placed relative to the screen centre in pixels. draw adds the camera back, so
                // the sprite stays fixed on screen.
                int el_x = (Display.SCREEN_WIDTH / 2) + dr.readValue();
                int el_y = (Display.SCREEN_HEIGHT / 2) + dr.readValue();
                posX = el_x << 16;
                posY = el_y << 16;
                // Kinds 32 and 33 both store Game.nextIndex; kind 33 increments it first.
                attributes[0] = (byte) Game.nextIndex;
                break;
            case 30:
                cellIndex = 0;
                attributes[0] = (byte) dr.read();
                short start = (short) dr.readValue();
                short end = (short) dr.readValue();
                // Orders the range so counters[0] holds the larger bound: 3 and 9 become 9 and 3,
                // and equal bounds 7 and 7 become 7 and 8. counters[2] is a pick between them.
                if (end > start) {
                    short swap = end;
                    end = start;
                    start = swap;
                } else if (start == end) end = (short) (start + 1);
                counters[0] = start;
                counters[1] = end;
                counters[2] = (short) Game.randomBetween(counters[0], counters[1]);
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

                // Same ordering as case 30: 2 and 6 become 6 and 2.
                if (b > a) {
                    short swap = b;
                    b = a;
                    a = swap;
                } else if (a == b) b = (short) (a + 1);

                counters[0] = a;
                counters[1] = b;
                counters[2] = (short) Game.randomBetween(counters[0], counters[1]);
                int xxxx = dr.readValue() + GameScene.marginX;
                int yyyy = dr.readValue() + GameScene.marginY;
                trySetPosition(xxxx << 16, yyyy << 16);
                cellIndex = 5;
                layer = 0;

                setAnim(attributes[0]);
                flags |= 64;
                // use_y 1 mirrors the sprite through bit 0.
                if (use_y == 1) flags |= 1;
                break;
        }
        // Kinds 27 and 28 keep the layer 0 their cases set.
        if (type != 27 && type != 28) layer = layerFor(kind);
    }

    /**
     * Units (kind 1) move through moveTo, which applies the map edges, the water and terrain.
     * Other kinds are placed as given. Returns false only when moveTo refused a spot in terrain.
     */
    public final boolean trySetPosition(int x, int y) {
        if (kind == 1) return moveTo(x, y);

        posX = x;
        posY = y;
        return true;
    }


    public final void setMode(int num) {
        if (num >= MAX_ACTIONS || num < 0) return;
        cellIndex = num;
    }

    /**
     * x and y are whole units; hitsTerrain takes them shifted to 16.16. The upward search stops at
     * y 24 for kind 1 and at y 0 otherwise. The downward search stops at GameScene.mapHeight.
     */
    public final int findGroundY(int x, int y, boolean upwards) {
        int dy = 0;
        if (upwards) {
            switch (kind) {
                case 1:
                    while (hitsTerrain(x << 16, ((y + dy) << 16)) && (y + dy) > 24) dy--;
                    break;
                default:
                    while (!GameScene.isOpenBelow(x, y + dy) && (y + dy) > 0) dy--;
                    break;
            }
            // Upward, the result is the first row found open, or the cap.
            return y + dy;
        } else {
            switch (kind) {
                case 1:
                    while (!hitsTerrain(x << 16, (y + dy) << 16) && (y + dy) < GameScene.mapHeight) dy++;
                    break;
                default:
                    while (GameScene.isOpenBelow(x, y + dy) && (y + dy) < GameScene.mapHeight) dy++;
                    break;
            }
            // Downward, the result is the row above the first blocked one. With open rows 10 to 14
            // and ground at 15, dy stops at 5 and 14 is returned.
            return (y + dy) - 1;
        }
    }

    /**
     * The layer for a kind in its current state. It reads kind2, kind3, cellIndex and action, so
     * callers run it after setting those.
     */
    private int layerFor(int kind) {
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
                // Effect actions 6 to 17, 23 and 24 of sprite set 5 go to layer 1 instead of 5.
                return ((cellIndex == 5 && ((action >= 6 && action <= 17) || action == 23 || action == 24)) ? 1 : 5);
        }
        return 1;
    }

    /**
     * Column 0 of Game.collisionDeltas for the direction.
     */
    private static int getCollisionDelta(int direction) {
        return Game.collisionDeltas[direction][0];
    }

    /**
     * drawAura draws the aim pointer only for these items, and changeAction resets the aim to the
     * middle for all others.
     */
    static boolean isAimedItem(int item) {
        // Items 0 to 9, 13 and 29 return true; all others return false.
        switch (item) {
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

    /**
     * Launches a shot of subtype childKind from (x, y) with velocity (vx, vy), all in 16.16. kind3
     * and the velocity go in before initFromSpawn because configureByType reads them. When
     * spawnSceneActor returns null, no shot is made.
     */
    final void spawnChild(int x, int y, int vx, int vy, byte childKind) {
        Unit child = GameScene.spawnSceneActor(2);
        if (child == null) return;
        child.kind3 = childKind;
        child.velX = vx;
        child.velY = vy;
        child.initFromSpawn(2, x, y);
        // Shots of a 0x8000 unit carry the bit, so they ignore terrain and leave the turn alone
        // when removed.
        if ((flags & 32768) != 0) {
            child.flags |= 32768;
        }
        // Subtype 7 gets a marker at launch, as it does in applyHit after a rebound.
        if (childKind == 7) {
            GameScene.spawnMarker((short) child.slot, (byte) 0, (byte) 16, (byte) 1);
        }

    }

    /**
     * Applies a hit with event id event and damage amount, by kind. Units collect the damage in
     * coords[9] through applyStep and record who hit whom. Crates, kind 18 and kind 34 are
     * destroyed at once, barrels lose health, and kind 16 ignores hits.
     */
    final void handleEvent(int event, int amount) {
        switch (kind) {
            case 1:
                // Bits 8 or 16 of flags, or isOutOfPlay, block the event entirely.
                if ((flags & 24) == 0 && !isOutOfPlay()) {
                    applyStep(event, amount);
                    // Game.activeIndex is the acting unit. A hit on an enemy of it sets enemyHit;
                    // otherwise allyHit is set (unless this is the current actor) and this unit's
                    // attributes[26] adds up friendly damage. The attacker's attributes[23] adds
                    // up all the damage it dealt.
                    if (Game.activeIndex != -1) {
                        if (isEnemy(attributes[3], GameScene.sceneActors[Game.activeIndex].attributes[3])) {
                            Game.enemyHit = true;
                        } else {
                            if (Game.currentActor != null && this != Game.currentActor)
                            {
                                Game.allyHit = true;
                            }
                            attributes[26] += amount;
                        }

                        GameScene.sceneActors[Game.activeIndex].attributes[23] += amount;
                    }

                }
                return;
            case 10:
                health = 0;
                GameScene.removeActor(slot);
                return;
            // At zero health the barrel stays; update blows it up on its next frame.
            case 15:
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
                GameScene.removeActor(slot);
                return;
            case 34:
                health = 0;
                GameScene.clearActorBounds(this);
                return;
            // Kind 29 is knocked down. Its own sprite set and animation are restored first so its
            // box is current, its bounds leave the scene, and it plays held animation 11 of set 3.
            // updateAction removes it when that ends.
            case 29:
                if ((flags & 24) != 0) {
                    return;
                }
                setMode(14);
                action = -1;
                setAnim(attributes[1]);
                refreshFrame();
                GameScene.clearActorBounds(this);
                health = 0;
                setMode(3);
                setAnim(11);
                flags |= 64;
                return;
        }

    }

    /**
     * Ranks this actor by the first test that matches: 1 for the acting unit in one of the listed
     * states during a press, 2 for live shots and vehicles, 3 for units in the second list of
     * states, 4 for a moving or triggered kind 16, 5 for kind 3 before its first bomb, 6 for a
     * targeted unit with damage pending, and 200 otherwise.
     */
    final int getThreatLevel() {
        if (kind == 1 && Game.pressed && Game.activeIndex == slot && (kind2 == 7 || kind2 == 11 || kind2 == 25 || kind2 == 2 || kind2 == 12 || kind2 == 23 || kind2 == 10)) {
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
        if (Game.targetIndex != -1 && Game.targetIndex == slot && GameScene.sceneActors[Game.targetIndex].kind == 1 && GameScene.sceneActors[Game.targetIndex].coords[9] > 0) {
            return 6;
        }
        return 200;
    }

    /**
     * Hits actors whose type bit is in attrFlags and whose x lies within range/2 on either side; y
     * is not checked.
     */
    private void killNearby(int range) {
        // range/2 whole units in 16.16: range 8 gives 4 << 16 = 262144.
        int threshold = (int) (((long) (range / 2) << 16));

        for (int i = 0; i < GameScene.actorCount; i++) {
            if (GameScene.actorActive[i] == 1 && (attrFlags & getTypeFlag(GameScene.sceneActors[i])) != 0 && GameScene.sceneActors[i].posX < posX + threshold && GameScene.sceneActors[i].posX > posX - threshold) {
                // Units get state 31 and event 16 with its damage from weaponStats. Crates,
                // barrels and kind 16 explode with action 12 and are removed.
                switch (GameScene.sceneActors[i].kind) {
                    case 1:
                        Game.playSound(4);
                        GameScene.sceneActors[i].setState2((byte) 31);
                        GameScene.sceneActors[i].handleEvent(16, Game.weaponStats[16][1]);
                        continue;
                    case 10:
                    case 15:
                    case 16:
                        GameScene.sceneActors[i].applyAction(GameScene.sceneActors[i].posX >> 16, GameScene.sceneActors[i].posY >> 16, 12);
                        GameScene.removeActor(GameScene.sceneActors[i].slot);
                        continue;
                    default:
                        continue;
                }

            }
        }

    }

    /**
     * Player control of the two vehicle kinds, reading keys directly from Clock.
     */
    private void updateSteering()
    {
        // A walker reacts to key 4112 only more than 6 frames after Game.lastTick, the frame it
        // was launched. Mode 0 explodes it with action 6. Mode 1 replaces it with a flier (kind
        // 31) 24 units higher (1572864 = 24 << 16), which GameScene then follows.
        if (kind == 14 && Game.frameCount - Game.lastTick > 6 && Clock.isKeyPressed(4112)) {
            if (this.attributes[1] == 0) {
                applyAction(posX >> 16, posY >> 16, 6);
                return;
            }
            if (this.attributes[1] == 1) {
                Unit spawned = GameScene.spawnSceneActor(31);
                spawned.initFromSpawn(31, posX, posY - 1572864);
                GameScene.resetFocus();
                GameScene.followActor(spawned.slot);
                Game.playSound(6);
                spawned.attributes[1] = 1;
                GameScene.removeActor(slot);
                Game.activeVehicle = spawned;
                Game.pressed = false;
                Game.lastTick = Game.frameCount;
                return;
            }
        }

        if (kind == 31 && this.attributes[1] == 1)
        {
            if (Clock.isKeyPressed(4112) && Game.frameCount - Game.lastTick > 6) {
                // The key pressed again in flight ends the steering: the flier stops on frame 92
                // and the markers go.
                this.attributes[1] = 2;
                velX = 0;
                velY = 0;
                frame = 92;
                GameScene.removeMarkers();
                return;
            }

            boolean leftHeld = Clock.isKeyHeld(2565);
            boolean rightHeld = Clock.isKeyHeld(40970);

            // The heading stays within 0..65536, and attributes[0] holds the side. Passing either
            // end mirrors the angle and flips the side. With side 1 and heading 64000, a left
            // press gives 67640, which becomes 131072 − 67640 = 63432 with side −1.
            if (this.attributes[0] == 1) {
                if (leftHeld) {
                    // 3640 is about 10 of the 180 angle steps (3640 × 180 / 65536 ≈ 10) per held
                    // frame.
                    coords[5] = coords[5] + 3640;
                }

                if (rightHeld) {
                    coords[5] = coords[5] - 3640;
                }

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
            // Flies at 6 units a frame (393216 = 6 << 16) along the heading, with x signed by the
            // side.
            int angleIndex = coords[5] * 180 >> 16;
            int cosVal = Game.sin(angleIndex);
            int sinVal = Game.cos(angleIndex);
            velX = this.attributes[0] * (int)(393216L * cosVal >> 16);
            velY = (int)(393216L * sinVal >> 16);
            // Heading 32768 gives 174 + ((4 − 2) << 1) = 178, alternating with 179 on odd frames.
            // Heading 0 gives 182 and 65536 gives 174.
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

    /**
     * Moves a weather particle (kind 7) by its velocity and brings it back into the map when it
     * leaves.
     */
    private void clampPosition() {
        int nx = posX + velX;
        int ny = posY + velY;

        // outside the map: respawn at a random edge position
        if (nx >> 16 < 0 || nx >> 16 > GameScene.mapWidth || ny >> 16 > GameScene.bottomLimit) {
            // With no wind the roll is randomInt(1), so the particle re-enters at the top.
            // Stronger wind widens the roll, so it more often re-enters from a side at a random
            // height. If randomInt(n) yields 0..n−1, wind 1.0 gives 3 chances in 11 for the top.
            if (Game.randomInt(1 + (Math.abs(Game.wind) * 10 >> 16)) <= 2) {
                nx = Game.randomInt(GameScene.mapWidth << 16);
                ny = 0;
            } else {
                // The side is the left edge for wind of 0 or more, the right edge otherwise.
                if (Game.wind >= 0) {
                    nx = 0;

                } else {
                    nx = GameScene.mapWidth << 16;
                }
                ny = Game.randomInt(GameScene.bottomLimit << 16);
            }
        }

        trySetPosition(nx, ny);
    }

    /**
     * Kind 3 crosses the map at 12 units a frame (786432 = 12 << 16), to the left when facing is
     * 1. It drops up to five bombs of subtype 4 near itemTargetX, 30 units apart, and is removed
     * past the far edge.
     */
    private void updateApproach() {
        if (GameScene.cameraY > 0 && (posX < 0 || posX > GameScene.mapWidth << 16))
        {
            GameScene.removeActor(slot);
            return;
        }

        // Bombs leave at angle index 45 with speed 8 (524288 = 8 << 16).
        int cosVal = Game.sin(45);
        int sinVal = Game.cos(45);
        // Half-width in pixels: (itemTargetY minus 7340032, which is 112 << 16) times the 16.16
        // ratio cos/sin at 45, shifted back to pixels, plus 60.
        int half = ((int)((long)((itemTargetY << 16) - 7340032) * (int)(((long)cosVal << 16) / sinVal) >> 16) >> 16) + 60;

        if (facing == 1)
        {
            posX -= 786432;
            // Before reaching the drop zone it is followed. The drops then come at itemTargetX +
            // half, + half − 30 and so on: with half 100, the first at target + 100 and the second
            // at target + 70.
            if (posX >> 16 > itemTargetX + half)
            {
                GameScene.followActor(slot);
            }
            else if (activeCount < 5)
            {
                int step = activeCount * 30;
                if (posX >> 16 <= itemTargetX + half - step)
                {
                    spawnChild(posX, posY, -(int)(524288L * cosVal >> 16), (int)(524288L * sinVal >> 16), (byte)4);
                    activeCount++;
                }
            }

            if (posX < 0)
            {
                GameScene.removeActor(slot);
            }
        }
        else
        {
            posX += 786432;
            if (posX >> 16 < itemTargetX - half)
            {
                GameScene.followActor(slot);
            }
            else if (activeCount < 5)
            {
                int step = activeCount * 30;
                if (posX >> 16 >= itemTargetX - half + step)
                {
                    spawnChild(posX, posY, (int)(524288L * cosVal >> 16), (int)(524288L * sinVal >> 16), (byte)4);
                    activeCount++;
                }
            }

            if (posX > GameScene.mapWidth << 16)
            {
                GameScene.removeActor(slot);
            }
        }
    }

    /**
     * Per-frame logic of kind 29. At zero health, once its animation is done, it is removed
     * between triggers 63 and 68 and kind29Count drops.
     */
    private void updateAction()
    {
        if (health == 0 && isIdle()) {
            GameScene.fireTriggers((short) 63, this);
            GameScene.removeActor(slot);
            GameScene.kind29Count--;
            GameScene.fireTriggers((short) 68, this);
            return;
        }
        // With attributes[0] 1 it plays a sequence. Reaching action attributes[1] switches to held
        // animation 11 of set 3. When 11 ends, it returns to its saved spot coords[0..1] and plays
        // held animation 13.
        if (attributes[0] == 1) {
            if (action == attributes[1]) {
                setMode(3);
                setAnim(11);
                flags |= 64;
                return;
            } else if (action == 11 && isIdle()) {
                setMode(14);
                action = -1;
                setAnim(attributes[1]);
                attributes[0] = 0;
                posX = coords[0];
                posY = coords[1];
                setMode(3);
                setAnim(13);
                // Assigning 64 replaces the whole field, clearing orientation and collision bits
                // along with setting the hold bit.
                flags = 64;
                return;
            }
        }
        else if (action == 13 && isIdle())
        {
            // After animation 13 it takes its own set 14 and looping animation again and re-enters
            // its bounds with 3.
            setMode(14);
            setAnim(attributes[1]);
            flags &= -65;
            GameScene.fillActorBounds(this, (byte)3);
        }
    }

    private void updateWander()
    {
        // Wanderers live only below the water line. Leaving either side, rising to the line or
        // sinking below the map removes them and frees their place in limitedSpawnCount.
        if (posX < 0 || posX >> 16 > GameScene.mapWidth || posY >> 16 <= GameScene.bottomLimit || posY >> 16 > GameScene.mapHeight)
        {
            GameScene.removeActor(slot);
            GameScene.limitedSpawnCount--;
            return;
        }

        // Actions 3 and 4 are turns; when one ends, the walk resumes with looping 5 or 6.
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

        // If randomInt(150) yields 0..149, one frame in 150 reverses it. A plain-frame wanderer
        // only flips its mirror bit; an animated one plays a held turn.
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



    /**
     * Per-frame logic of shots (kind 2), after fly has moved them.
     */
    private void updateHunt()
    {
        // Subtype 5 is also lost above the top of the map.
        if (posX < 0 || posX >> 16 > GameScene.mapWidth || posY >> 16 > GameScene.mapHeight || (posY >> 16 < 0 && kind3 == 5))
        {
            // The sound plays only when the turn has not hit an enemy.
            if (!Game.enemyHit)
            {
                Game.playSound(1);
            }

            removeFromScene(false);
            return;
        }

        // In the water a shot sinks straight down at 2 units a frame.
        if (posY >> 16 > GameScene.bottomLimit)
        {
            velX = 0;
            velY = 131072;
            return;
        }

        // Counting frames here also ends canHit's exception for the current actor.
        counters[0]++;
        int frameIdx = computeFrame(velX, velY);

        if (frameIdx != -1 && (velX >> 16 != 0 || velY >> 16 != 0))
        {
            frame = frameIdx;
        }

        refreshFrame();

        if (kind3 == 3 || kind3 == 18 || kind3 == 20 || kind3 == 7)
        {
            // Timed kinds release after itemLevel*20 updates counted in counters[0], then apply
            // their own kind3 as the action at the current pixel.
            if (counters[0] >= Game.itemLevel * 20)
            {
                removeFromScene(true);
                applyAction(posX >> 16, posY >> 16, kind3);
                return;
            }
            return;
        }

        if (kind3 == 17)
        {
            // The missile turns toward the target point chosen for it and goes off there.
            Game.vector[0] = (itemTargetX << 16) - posX;
            Game.vector[1] = (itemTargetY << 16) - posY;
            int speed = Game.distance(velX, velY);
            // The missile lands once the target is within one frame's travel.
            if (Game.vectorLength(Game.vector) <= speed)
            {
                removeFromScene(true);
                applyAction(posX >> 16, posY >> 16, kind3);
                return;
            }
            // Each frame the velocity moves a quarter of the way toward mulFixed(vector, speed),
            // so the missile turns gradually.
            velX += (Game.mulFixed(Game.vector[0], speed) - velX) / 4;
            velY += (Game.mulFixed(Game.vector[1], speed) - velY) / 4;
        }

        if (kind3 == 0 || kind3 == 17)
        {
            int dist = Game.distance(velX >> 16, velY >> 16);
            int angle = Game.angleOf(velX >> 16, velY >> 16);
            if (angle < 0)
            {
                angle = 360 - Math.abs(angle);
            }

            // One trail puff per 3 whole units of speed: speed 9 gives 3 puffs, speed 2 none. The
            // first sits 9 steps behind along the angle.
            int count = dist / 3;

            // trail particles behind the projectile
            int x = posX - 9 * Game.sin(angle);
            int y = posY - 9 * Game.cos(angle);

            for (int i = 0; i < count; i++)
            {
                Unit child = GameScene.spawnSceneActor(5);

                // Stops the trail when spawnSceneActor returns null; particles already made are kept.
                if (child == null)
                {
                    return;
                }

                child.initFromSpawn(5, x, y);
                child.setMode(3);
                // Every third puff (i of 0, 3, ...) uses animation 2, the rest animation 3, each
                // at a random start frame.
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

                // Each puff is moved 3·i steps further back than the previous one.
                x -= i * 3 * Game.sin(angle);
                y -= i * 3 * Game.cos(angle);
            }

            return;
        }

        if (kind3 == 16)
        {
            // Sets the cooldown to the length of animations 2 and 3 of this shot's set, in
            // milliseconds.
            Game.setCooldown((Game.spriteTiles[this.cellIndex].getFrameSize(2) + Game.spriteTiles[this.cellIndex].getFrameSize(3)) * Game.FRAME_MS);

            // Order matters: above counters[0] 60 an action of 2 or 1 still takes these kill branches
            // first.
            if (counters[0] > 20 && action == 2)
            {
                setAnim(3);
                killNearby(90);
                return;
            }

            if (counters[0] > 10 && action == 1)
            {
                setAnim(2);
                killNearby(14);
                return;
            }

            // After 60 frames it ends. Units in state 31 are thrown up 10 units a frame (655360 =
            // 10 << 16) and 10 to 20 sideways, and a 30-wide column is cut from the ground at the
            // shot's x.
            if (counters[0] > 60)
            {
                GameScene.removeActor(slot);

                for (int cellIdx = GameScene.firstPlayerIndex; cellIdx < GameScene.firstPlayerIndex + GameScene.playerCount; cellIdx++)
                {
                    if (GameScene.sceneActors[cellIdx].kind2 == 31 && GameScene.actorActive[cellIdx] == 1)
                    {
                        // ((randomInt(2) << 1) − 1) is −1 or +1 if randomInt(2) yields 0 or 1.
                        int offset = ((Game.randomInt(2) << 1) - 1) * Game.randomBetween(10, 20) << 16;
                        GameScene.sceneActors[cellIdx].nudge(offset, -655360);
                        GameScene.sceneActors[cellIdx].setState2((byte)11);
                    }
                }

                // The mask is 31 columns by mapHeight + 1 rows, filled with 1 before it is
                // applied.
                byte[] mask = new byte[31 * (GameScene.mapHeight + 1)];

                Game.fillMap(mask, (byte)1);
                GameScene.applyCraterMask(mask, (this.posX >> 16) - 15, 0, 30, GameScene.mapHeight);

                return;
            }
        }
    }

    /**
     * Draws the actor at its position minus the camera. Kind 0 and actors with bit 16 draw
     * nothing, and units and kind 22 go through paint. Labels, HUD counters and several props use
     * fixed groups. The default draws the animation entry, or the raw frame group when action is
     * negative.
     */
    final void draw(Canvas canvas)
    {
        int sx = (posX >> 16) - GameScene.cameraX;
        int sy = (posY >> 16) - GameScene.cameraY;

        if (kind != 0 && (flags & 16) == 0)
        {
            TextRenderer.bindCanvas(canvas);
            SpriteTile.setCanvas(canvas);

            SpriteTile tile = Game.spriteTiles[cellIndex];
            int dir = flags & 7;
            switch (kind)
            {
                case 1:
                case 22:
                    paint(canvas);
                    return;
                case 13:
                    TextRenderer.setFont(Game.font);

                    // Label variants: 0 shows "+ 25" with a text, 1 shows "−" with the amount in
                    // coords[0], and 2 shows an item's number and icon for items 0 to 29.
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

                    // attributes[25] is the unitData row from loadFromStream. Entry 4 equal to 4
                    // hides the upper sprite. Entries 4 and 21 both nonzero show an icon that
                    // alternates between 69 (frameCount % 9 at most 4) and 68.
                    byte typeIdx = attributes[25];
                    if (Game.unitData[typeIdx][4] != 4)
                    {
                        tile.drawEntry(action, frame, sx, sy - 30, dir);
                    }

                    if (Game.unitData[typeIdx][4] != 0 && Game.unitData[typeIdx][21] != 0)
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
                    // Kind 27 is drawn only while at least one of its two linked rows has entry 4
                    // at 0.
                    if (Game.unitData[attributes[0]][4] != 0 && Game.unitData[attributes[1]][4] != 0)
                    {
                        break;
                    }
                    tile.drawGroup(42, sx, sy, 0);
                    return;
                case 29:
                    int ox = (posX >> 16) - GameScene.cameraX;
                    int oy = (posY >> 16) - GameScene.cameraY;
                    int dirIdx = flags & 7;
                    Game.spriteTiles[cellIndex].drawEntry(action, frame, ox, oy, dirIdx);
                    return;
                case 32:
                    // Kind 32 holds screen coordinates, so adding the camera back cancels the
                    // subtraction above.
                    ox = sx + GameScene.cameraX;
                    oy = sy + GameScene.cameraY;
                    tile.drawGroup(frame, ox, oy, dir);
                    return;
                case 33:
                    // HUD panel: a counter of −1 is not shown, and outside turn phase 11 the first
                    // box shows 7.
                    Game.spriteTiles[16].drawGroup(24, Display.SCREEN_WIDTH >> 1, 50 + Display.hudOffset, 0);

                    if (counters[0] != -1)
                    {
                        Game.spriteTiles[16].drawGroup(51, Display.SCREEN_WIDTH >> 1, 30, 0);
                        if (Game.turnPhase == 11)
                        {
                            Game.drawNumberBox(counters[0], Display.SCREEN_WIDTH >> 1, 30, Display.hudBoxHeight, 3, Game.counterColor);
                        }
                        else
                        {

                            Game.drawNumberBox(7, Display.SCREEN_WIDTH >> 1, 30, Display.hudBoxHeight, 3, Game.counterColor);
                        }
                    }

                    if (counters[1] != -1)
                    {
                        Game.drawNumberBox(counters[1], Display.SCREEN_WIDTH >> 1, Display.hudTop, Display.hudBoxHeight, 33, Game.secondCounterColor);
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

    /**
     * Picks a shot's frame from its velocity (x, y in 16.16) and may set the mirror bit. Subtypes
     * 5, 6 and 8 use 56 and subtype 4 uses 67. The rest use one of 11 frames by angle, offset by
     * the subtype's base.
     */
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

            // When angleOf gives 90, (180 − 90) / 17 = 5; 0 gives 10 and ±180 give 0.
            int frameIdx = (180 - Math.abs(angle)) / 17;

            // A zero whole length with nonzero y returns −1, so callers keep the old frame.
            if (Game.distance(x >> 16, y >> 16) == 0 && y >> 16 != 0)
            {
                return -1;
            }

            switch (kind3)
            {
                case 0:
                case 4:
                    frameIdx += 56;

                    // Subtypes 0 and 17 mirror by the angle's sign.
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

    /**
     * Starts animation newAction at frame 0. The running action is not restarted unless its held
     * last frame was reached (0x80), so calling this every frame does not restart it. The timer
     * comes from the first frame, and the box refreshes at once.
     */
    public final void setAnim(int newAction)
    {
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

    /**
     * Advances the animation one tick. When the frame's timer runs out the next frame starts. Past
     * the last frame, a held animation (0x40) stays on its last frame and sets 0x80, and a looping
     * one restarts at 0. Frames with no timer, and finished held animations, only refresh the box.
     */
    private void tickAnim() {
        if (action < 0)
            return;

        if (animTimer != 0 && (flags & 192) != 192) {
            flags &= -129;

            if (--animTimer <= 0) {
                SpriteTile tile = Game.spriteTiles[cellIndex];
                if (++frame >= tile.getFrameSize(action)) {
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
     * True with no animation, with a held one at its end, or on a frame with no timer. A looping
     * animation with timed frames is never idle.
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

    /**
     * Allocates the planning tables once, shared by all computer units: 128 path vertices, 4096
     * visited points, 128 routes of 3 shorts and 2048 five-byte records.
     */
    private static void initTables()
    {
        if (collisionMap == null)
        {
            collisionMap = new short[128][3];
            pairs = new short[4096][2];
            effectTable = new short[384];
            buffer = new byte[10240];
        }
    }

    /**
     * Enters a computer state with no argument.
     */
    final void setState(byte state)
    {
        enterState(state, (byte)-1);
    }

    /**
     * Sets the computer's state in attributes[0] and its argument in attributes[1], then runs the
     * entry step. The loop lets one state pass on to another, as 32 does to 33, without recursion.
     */
    private void enterState(byte state, byte arg)
    {
        while (true)
        {
            attributes[0] = state;
            attributes[1] = arg;

            switch (attributes[0])
            {
                // State 38 starts replaying a route from its first record, then falls into the
                // default return and leaves the rest to think.
                case 38:
                    paused = false;
                    kills = 0;
                    globalSpeed = 0;
                    enemyCount = 0;
                default:
                    return;
                case 39:
                    // State 39 uses item 23 at the spot findTarget chose.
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
                    // State 33 readies a new plan: the route buffer and the chosen plan are
                    // cleared, and think runs plan on the next grounded frame.
                    attempts++;
                    effectCount = 0;
                    attachment = null;
                    buildProgress = 100;
                    return;
                case 36:
                    setState2((byte)4);
                    return;
                case 37:
                    setState2((byte)27);
                    attributes[16] = 25;
                    lastTime = Clock.now();
                    return;
            }
        }
    }

    // Leaves the current state, then enters the new one; some states redirect to another.
    final void setState2(byte newState)
    {
        // Loops so an entry step can redirect by changing newState and continuing. State 15 is
        // final: nothing leaves it.
        while (kind2 != newState && kind2 != 15)
        {
            Unit sprite = null;
            if (Game.activeIndex != -1)
            {
                sprite = GameScene.sceneActors[Game.activeIndex];
            }
            // Exit steps for the state being left.
            leaving: switch (kind2)
            {
            case 10:
                finished = false;
                break;

            // Leaving 12 restores both restitutions to their default of about two thirds.
            case 12:
                paletteB = 43690;
                brakeScale = 43690;
                break;

            case 17:
                layer = 2;
                break;

            case 24:
                updateAction2();
                changeAction((byte) 0);
                GameScene.resumeTimer();
                break;

            case 28:
                {
                    // The team's selection is cleared only when no other living teammate is still
                    // in state 28.
                    byte team = attributes[3];
                    for (int index = GameScene.firstPlayerIndex; index < GameScene.firstPlayerIndex + GameScene.playerCount; index++)
                    {
                        if (GameScene.actorActive[index] == 1 && GameScene.sceneActors[index].attributes[3] == team
                                && GameScene.sceneActors[index].slot != slot && GameScene.sceneActors[index].kind2 == 28)
                        {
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
            // attributes[2] resets on every change; handleAction waits for it to be 0 for some
            // items.
            attributes[2] = 0;
            switch (kind2)
            {
            case 1:
                resetVelocity();
                if (Game.turnPhase != 14)
                {
                    setAnimation(7);
                }
                // Other units get a random wait of 120 to 400 frames before updateIdle plays one
                // of animations 65 to 70.
                if (this != Game.currentActor)
                {
                    attributes[4] = 0;
                    counters[0] = (short) Game.randomBetween(120, 400);
                    return;
                }
                checkActionLimits();
                return;

            case 2:
                if (GameScene.cursorLocked)
                {
                    GameScene.followActor(Game.activeIndex);
                    return;
                }
                break;

            case 3:
                // With no uses left this turn, state 0 is entered instead; 0x8000 units are
                // exempt.
                if (Game.useCount >= getUsesPerTurn() && (flags & 0x8000) == 0)
                {
                    newState = 0;
                    continue;
                }
                attributes[9] = 0;
                shotPower = 0;
                if (attributes[5] == 1)
                {
                    flags |= 1;
                }
                // Keyboard units holding item 25 go on to 27; item 18 redirects to 28 without
                // staying in 3.
                if (attributes[16] == 25 && attributes[12] == 1)
                {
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
                    // j is the number of shots updateRepeat fires, one each fifth tick. Delay 44
                    // fires at 40, 35, ..., 5, which is 8 shots, and item 8's 64 fires 12.
                    delay = (j + 1) * 5 - 1;
                }
                // falls through
            case 4:
                if (attributes[16] != 27)
                {
                    Game.playSound(226, -1);
                }
                // Charged items start at 5.0.
                shotPower = 5 << 16;
                attributes[9] = 0;
                if (Game.useCount >= getUsesPerTurn())
                {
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
                // Traces 105 units straight down (6946816 = 106 << 16, less one unit). When
                // traceLine returns 0, the unit starts falling from fallStartY. attributes[8]
                // marks that the next 40 units, down to 146 (9568256 = 146 << 16), also returned
                // 0.
                if (GameScene.traceLine(posX, posY, posX, posY + 6946816 - 65536, false, 0) == 0)
                {
                    setAnimation(25);
                    fallStartY = posY;
                    fallDamage = 0;
                    if (GameScene.traceLine(posX, posY + 6946816, posX, posY + 9568256, false, 0) == 0)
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
                    // Only a drop of more than 40 units hurts (2621440 = 40 << 16). The drop is
                    // capped at 440 units and scaled to 0..30: 220 units give 220 × 30 / 440 = 15.
                    if (Math.abs(posY - fallStartY) > 2621440)
                    {
                        int drop = posY - fallStartY;
                        if (drop > 28835840)
                        {
                            drop = 28835840;
                        }
                        fallDamage = (int) (((long) (drop * 30) << 16) / 28835840L) >> 16;
                        if (fallDamage <= 0)
                        {
                            fallDamage = 1;
                        }
                        if (fallDamage > 30)
                        {
                            fallDamage = 30;
                        }
                    }
                    else
                    {
                        fallDamage = 0;
                    }
                    // A marked long fall lands with animation 40 and scene 13, others with 27 and
                    // 14. updateUnit adds fallDamage for both once the animation ends.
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
                    GameScene.followActor(Game.activeIndex);
                }
                // coords[2] keeps the height the jump started from.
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
                // In state 12 the unit bounces less: 21845 keeps a third on hits from above or
                // below, 13107 a fifth on side hits.
                paletteB = 21845;
                brakeScale = 13107;
                setAnimation(1);
                Game.setScene(12);
                coords[2] = posY;
                return;

            case 13:
                finished = true;
                // sprite is the acting unit. Killing one of its enemies counts a hit and score,
                // and a keyboard-controlled attacker also counts a capture.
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
                // Sinks with held animation 28 on layer 6, falling 2 units a frame.
                setAnimation(28);
                layer = 6;
                resetVelocity();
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
                    // The team's type picks the animation of set 7; the unit then explodes with
                    // action 14 where it lies.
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
                    layer = 2;
                    applyAction(posX >> 16, posY >> 16, 14);
                    carrying = false;
                    coords[9] = 0;
                    // Triggers 63 and 67 bracket the drop in the team's alive count, as in die.
                    GameScene.fireTriggers((short) 63, this);
                    Game.teamAliveCount[attributes[3]]--;
                    GameScene.fireTriggers((short) 67, this);
                    return;
                }

            case 16:
                attributes[10] = 1;
                return;

            case 17:
                setAnimation(7);
                layer = 6;
                // Two cursors 20 units above the unit (1310720 = 20 << 16). paint draws and shifts
                // them, and updateUnit ticks their animations.
                Game.leftCursor = new Unit(posX, posY - 1310720);
                Game.leftCursor.cellIndex = 8;
                Game.leftCursor.setAnim(1);
                Game.leftCursor.flags |= 0x40;
                Game.rightCursor = new Unit(posX, posY - 1310720);
                Game.rightCursor.cellIndex = 8;
                Game.rightCursor.setAnim(0);
                Game.setGameState(3);
                return;

            case 18:
                Game.useCount++;
                releaseSlot();
                setAnimation(21);
                Game.setScene(5);
                return;

            case 19:
                Game.wave = 3;
                Game.useCount++;
                releaseSlot();
                setAnimation(51);
                Game.setScene(5);
                return;

            case 20:
                if (Game.currentActor != null)
                {
                    setFacing(Game.currentActor.attributes[5]);
                }
                setAnimation(14);
                // Thrown along the current actor's facing at 12 units a frame.
                velX = attributes[5] * 12 << 16;
                velY = 0;
                GameScene.spawnMarker((short) slot, (byte) 0, (byte) 24, (byte) 1);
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
                // On the first entry only, item 20 from the team's ammo starts at once when the
                // count is not −1, a count releaseSlot also leaves alone.
                if (attributes[15] == 0)
                {
                    attributes[15] = 1;
                    if (Game.teamAmmo[attributes[3]][20] != -1)
                    {
                        Game.teamAmmo[attributes[3]][20]--;
                        Game.startAction(this, 20);
                        return;
                    }
                }
                break;

            case 24:
                Game.useCount++;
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

    /**
     * Draws a unit (kind 1 or 22) and its overlays: health and name labels, the aim pointer or
     * charge bar from drawAura, the target cursor of targeted items and the blinking mark.
     */
    final void paint(Canvas g)
    {
        int screenX = 0 + (posX >> 16) - GameScene.cameraX;
        int screenY = 0 + (posY >> 16) - GameScene.cameraY;
        int orient = flags & 7;
        SpriteTile tileSet = Game.spriteTiles[cellIndex];
        if (action < 0)
        {
            return;
        }
        // cooldown2 is passed to setSelectedIndex for other units, 0x8000 units and directions 10
        // and 11, and reset to −1 after drawing.
        if ((this != Game.currentActor || (flags & 0x8000) != 0 || cooldown2 == 10 || cooldown2 == 11) && (kind == 1 || kind == 22))
        {
            SpriteTile.setSelectedIndex(cooldown2);
        }
        SpriteTile.targetId = -1;
        if (kind == 1)
        {
            SpriteTile.targetId = attributes[16];
        }
        // attributes[14], set by item 20, adds group 162 in states 1, 2, 3, 9 and 10.
        if (kind == 1 && attributes[14] == 1 &&
                (kind2 == 1 || kind2 == 2 || kind2 == 10 || kind2 == 3 || kind2 == 9))
        {
            Game.spriteTiles[2].drawGroup(162, screenX, screenY, orient);
        }
        tileSet.drawEntry(action, frame, screenX, screenY, orient);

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
            // Labels of other units hide while the acting unit has damage pending in turn phase 9.
            // Labels also hide in phase 4 and on the unit being selected.
            if (Game.turnPhase != 9 || slot == Game.activeIndex || Game.skipEvents || Game.activeIndex == -1 || GameScene.sceneActors[Game.activeIndex].kind != 1 || GameScene.sceneActors[Game.activeIndex].coords[9] <= 0)
            {
                if (Game.turnPhase != 4 && (!Game.selecting || GameScene.sceneActors[GameScene.focusedActorIndex] != this))
                {
                    // Mode 4 shows 1000, which drawNumber prints as Display.DEFAULT_CODE.
                    if (Game.gameMode != 4)
                    {
                        drawHint(screenX, screenY);
                        drawNumber(health, screenX, screenY - 34, false);
                    }
                    else
                    {
                        drawHint(screenX, screenY);
                        drawNumber(1000, screenX, screenY - 34, false);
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
                if (choosingTarget)
                {
                    // The cursor mirrors with the static facing, and item 19 adds bit 2 to its
                    // orientation.
                    int mirrored = facing != -1 ? 0 : 1;
                    Game.spriteTiles[6].drawGroup(1, GameScene.cursorX - GameScene.cameraX, GameScene.cursorY - GameScene.cameraY, mirrored | 2);
                }
                break;

            case 24:
                if (choosingTarget)
                {
                    Game.spriteTiles[6].drawGroup(4, (itemTargetY >> 16) - GameScene.cameraX, (itemTargetX >> 16) - GameScene.cameraY, 0);
                }
                break;

            case 22:
                break;

            case 29:
                if (choosingTarget)
                {
                    int mirrored = facing != -1 ? 0 : 1;
                    Game.spriteTiles[6].drawGroup(1, GameScene.cursorX - GameScene.cameraX, GameScene.cursorY - GameScene.cameraY, mirrored);
                }
                else if (kind2 == 3 || kind2 == 35)
                {
                    drawAura(screenX, screenY);
                }
                break;

            case 23:
                if (choosingTarget)
                {
                    int mirrored = facing != -1 ? 0 : 1;
                    int group = 1;
                    // For item 23 the cursor switches to group 4 on terrain, where
                    // tryStartTeleport refuses.
                    if (hitsTerrain(GameScene.cursorX << 16, GameScene.cursorY << 16))
                    {
                        group = 4;
                    }
                    Game.spriteTiles[6].drawGroup(group, GameScene.cursorX - GameScene.cameraX, GameScene.cursorY - GameScene.cameraY, mirrored);
                }
                break;
            }
            break;

        case 17:
            {
                int shiftX = 0;
                int shiftY = 0;
                Game.leftCursor.draw(g);
                if (Game.leftCursor.action != 2)
                {
                    // Within 15 units on both axes of the cursor a sprite shows above the unit.
                    // Otherwise, when the left cursor is idle, the right cursor is drawn 5 units
                    // toward the cursor and then put back.
                    int dx = GameScene.cursorX - GameScene.cameraX - screenX;
                    int dy = GameScene.cursorY - GameScene.cameraY - screenY;
                    if (Math.abs(dx) < 15 && Math.abs(dy) < 15)
                    {
                        Game.spriteTiles[8].drawGroup(5, screenX, screenY - 20, 0);
                    }
                    else if (Game.leftCursor.isIdle())
                    {
                        if (Math.abs(dx) > 15)
                        {
                            shiftX = 5 * (dx / Math.abs(dx)) << 16;
                        }
                        if (Math.abs(dy) > 15)
                        {
                            shiftY = 5 * (dy / Math.abs(dy)) << 16;
                        }
                        Game.rightCursor.posX += shiftX;
                        Game.rightCursor.posY += shiftY;
                        Game.rightCursor.draw(g);
                        Game.rightCursor.posX -= shiftX;
                        Game.rightCursor.posY -= shiftY;
                    }
                    int focusX = GameScene.cursorX - GameScene.cameraX;
                    int focusY = GameScene.cursorY - GameScene.cameraY;
                    Game.spriteTiles[8].drawGroup(6, focusX, focusY, 0);
                }
                break;
            }

        case 25:
            // Shows the remaining budget in whole units, blinking.
            drawNumber(coords[7] >> 16, screenX, screenY - 40, true);
            break;
        }
        if (kind == 1 || kind == 22)
        {
            SpriteTile.setSelectedIndex(-1);
        }
        // The blinking mark shows on even frames for a marked unit (attributes[22]), unless it is
        // the one being selected, or while attributes[28] is above 0.
        if (((!Game.selecting || GameScene.sceneActors[GameScene.focusedActorIndex] != this) &&
                kind == 1 && attributes[22] == 1 ||
                kind == 1 && attributes[28] > 0) && (Game.frameCount & 1) == 0)
        {
            int icon = 68;
            if (Game.frameCount % 9 <= 4)
            {
                icon = 69;
            }
            Game.spriteTiles[9].drawGroup(icon, screenX, screenY - 65, 0);
            if (Game.showLabels == 1 && attributes[28] <= 0)
            {
                Game.drawLabel(143 + Game.iconTable[Game.iconSet][3], screenX, screenY - 50, 33, getSprite());
            }
        }
    }

    /**
     * State 5 fires the item on every fifth tick of delay, in the aim pose from setWaitTimer. When
     * delay is spent it pays the ammo, counts the use and returns to state 1.
     */
    private void updateRepeat()
    {
        if (Game.menuOpen)
        {
            return;
        }
        setWaitTimer();
        if (delay <= 0)
        {
            // Ammo is paid on the first use of a turn, or every time while sprites are hidden.
            if (attributes[16] != -1 && Game.teamAmmo[attributes[3]][attributes[16]] != -1 && (Game.useCount == 0 || GameScene.hideSprites))
            {
                releaseSlot();
            }
            Game.useCount++;
            setState2((byte) 1);
            updateAction2();
            return;
        }
        // repeat the action every fifth tick of the delay
        if (delay % 5 == 0)
        {
            attributes[9] = 0;
            performAction((int) attributes[16]);
        }
        delay--;
    }

    /**
     * State 4, once per frame: charges and fires, or fires at once, by the item in attributes[16].
     * attributes[9] 1 means it has fired, and the second block waits for attributes[27], which
     * performAction sets to 10.
     */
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
                // Charged items gain 5.0 a frame unless release (0x20) is set. They fire at 100,
                // after 20 frames from 0, or on release.
                boolean flag = (inputFlags & 0x20) != 0;
                if (!flag)
                {
                    shotPower += 0x50000;
                }
                if (shotPower >> 16 >= 100 || flag)
                {
                    Game.clearMessage();
                    performAction((int) attributes[16]);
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
                // Items that act at once fire only while attributes[2] is 0.
                if (attributes[2] == 0)
                {
                    performAction((int) attributes[16]);
                    // Item 23 goes on to choose its target, in turn phase 3 with camera mode 2.
                    if (attributes[16] == 23 && kind2 != 16)
                    {
                        setState2((byte) 3);
                        Game.turnPhase = 3;
                        GameScene.setCameraMode(2);
                        choosingTarget = true;
                        return;
                    }
                    if (attributes[12] == 1 && kind2 != 16)
                    {
                        if (Game.useCount >= getUsesPerTurn())
                        {
                            setState2((byte) 1);
                        }
                        else
                        {
                            setState2((byte) 3);
                        }
                    }
                    // Items 19, 23 and 24 clear the selection after use.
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
            // When attributes[27] reaches 0, about ten frames after a shot of item 5 or 6, the
            // unit aims again while uses remain. A computer unit instead stands and starts a new
            // plan (state 33).
            if (attributes[27] == 0)
            {
                switch (attributes[16])
                {
                case 5:
                case 6:
                    if (Game.useCount < getUsesPerTurn())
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

    /**
     * Removes this shot and ends its part of the turn. The target marker goes, and the tracked
     * unit or vehicle is released. The current actor returns to state 1 unless another shot is
     * live, and the game moves to state 5 with exit reason 0 for success or 2 for a loss.
     */
    private void removeFromScene(boolean success)
    {
        GameScene.removeActor(slot);
        if (current != null)
        {
            if (Game.currentActor != null)
            {
                Game.currentActor.attributes[16] = -1;
            }
            GameScene.removeActor(current.slot);
            current = null;
        }
        // 0x8000 shots stop here and leave the turn alone.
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
        if (Game.currentActor != null && !holdsTurn())
        {
            Game.currentActor.setState2((byte) 1);
        }
        Game.setGameState(5);
        if (success)
        {
            Game.exitReason = 0;
        }
        else
        {
            Game.exitReason = 2;
        }
        GameScene.setCameraMode(4);
    }

    /**
     * Turns inputFlags into moves for the unit whose turn it is. It acts for a keyboard unit in
     * turn phase 3, or for the focused unit in phase 2 (or any active unit in phase 5 with sprites
     * hidden).
     */
    private void handleInput()
    {
        if (slot == Game.activeIndex && (flags & 0x8000) == 0)
        {
            boolean leaderTurn = false;
            boolean actorTurn = false;
            if (attributes[12] == 1 && Game.turnPhase == 3)
            {
                leaderTurn = true;
            }
            else if (this == GameScene.actorAt(GameScene.focusedActorIndex) && Game.turnPhase == 2 || Game.turnPhase == 5 && GameScene.hideSprites)
            {
                attributes[9] = 0;
                actorTurn = true;
            }
            // When both or neither case holds, the keys are dropped, except for a keyboard unit
            // while the menu is open.
            if (leaderTurn == actorTurn && (!Game.menuOpen || attributes[12] != 1))
            {
                inputFlags = 0;
                return;
            }
            // With no keys, a walking unit stops (state 2 to 0), and idle frames are counted in
            // states 1 and 3.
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
            // Fire starts the item: state 5 for the repeating items 7 and 8, state 4 for the rest.
            // Items 18, 20 and 25 and states 27 and 28 handle the key themselves.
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
                                // A press that turns the unit only turns it; walking starts on the
                                // next one.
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
                                // While an item takes a target, the arrows move the cursor.
                                if (actorTurn || !choosingTarget)
                                {
                                    moveStep();
                                }
                                break;
                            }

                        // State 23 steers in the air, adding a quarter unit (16384) a frame,
                        // capped at 4 units (262144) either way.
                        case 23:
                            if (left)
                            {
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
                            moveStep();
                            break;

                        default:
                            break;
                        }
                    }
                }
                else
                {
                    // The jump key pointing behind the facing gives the flip (attributes[7] 1);
                    // the one ahead gives the plain jump.
                    if (attributes[5] == 1 && jumpLeft || attributes[5] == -1 && jumpRight)
                    {
                        attributes[7] = 1;
                    }
                    else if (attributes[5] == 1 && jumpRight || attributes[5] == -1 && jumpLeft)
                    {
                        attributes[7] = 0;
                    }
                    setState2((byte) 9);
                    inputFlags &= ~1;
                    inputFlags &= ~2;
                }
            }
            else if (attributes[16] != 29 || !choosingTarget)
            {
                switch (kind2)
                {
                case 1:
                case 3:
                case 5:
                case 24:
                    if (!Game.menuOpen && Game.hasAimControl(attributes[16]))
                    {
                        // Item 15 aims in coarse steps of 16384 between 16384 and 65536, at most
                        // one every 8 frames.
                        if (attributes[16] == 15)
                        {
                            if (up && coords[5] < 49152 && Game.frameCount - coords[8] > 8)
                            {
                                coords[5] += 16384;
                                coords[8] = Game.frameCount;
                            }
                            if (down && coords[5] > 16384 && Game.frameCount - coords[8] > 8)
                            {
                                coords[5] -= 16384;
                                coords[8] = Game.frameCount;
                            }
                            break;
                        }
                        // Other aimed items move 1092 a frame, about 3 angle steps (1092 × 180 /
                        // 65536 ≈ 3), clamped to 0..65536.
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

    /**
     * Maps this frame's keys into inputFlags for a keyboard unit. Left and right are rebuilt each
     * frame; up, down, the jump keys and fire are only set here and cleared elsewhere. Key 4112
     * becomes fire (0x10), or release (0x20) in states 24 and 25, or a dialog request when one is
     * pending and not shown.
     */
    final void updateFlags() {
        if (Game.inputLocked) return;
        if (Clock.isKeyHeld(2052)) inputFlags |= 1;
        else inputFlags &= ~1;
        if (Clock.isKeyHeld(8200)) inputFlags |= 1 << 1;
        else inputFlags &= ~(1 << 1);
        if (Clock.isKeyHeld(513)) inputFlags |= 1 << 6;
        if (Clock.isKeyHeld(32770)) inputFlags |= 1 << 7;
        if (Clock.isKeyPressed(256) && kind2 != 23 && kind2 != 25) inputFlags |= 1 << 2;
        if (Clock.isKeyPressed(1024) && kind2 != 23 && kind2 != 25) inputFlags |= 1 << 3;
        if (Clock.isKeyPressed(4112) && !Game.menuOpen && attributes[16] != -1 && GameScene.timerMode == 2) {
            if ((Game.pendingDialog != null) && (!Game.dialogShown)) inputFlags |= 1 << 9;
            else if (kind2 != 24 && kind2 != 25) inputFlags |= 1 << 4;
            else inputFlags |= 1 << 5;
        }
        // Key 262144 in state 3 steps a levelled item through levels 1 to 5 and sets the current
        // actor's attributes[31] to 40.
        if (Clock.isKeyPressed(262144) && kind2 == 3 && Game.isLevelledItem(attributes[16])) {
            Game.itemLevel++;
            if (Game.currentActor != null) Game.currentActor.attributes[31] = 40;
            if (Game.itemLevel > 5) Game.itemLevel = 1;
        }
    }

    /**
     * Takes one walking step of 2 units (131072) along the facing, or 4 in state 24 with the aim
     * at the middle or above. With no ground ahead the unit falls (state 7, or 23 with
     * attributes[14]). A good step walks (state 2) and picks up crates it touches. The unit then
     * moves to the spot left in coords.
     */
    private void moveStep() {
        final int inc = 131072 * attributes[5];
        int res;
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
        // When blocked, coords still hold the start, so the unit stays. With no ground, coords[0]
        // holds the new x at the old height.
        moveTo(coords[0], coords[1]);
    }

    // Steps horizontally by inc, then climbs up to 4 cells or drops up to 8 cells to find ground.
    // Returns 1 when a position was found, 0 when blocked, -1 when there is no ground below.
    private int searchPosition(int inc, int x, int y) {
        coords[0] = x;
        coords[1] = y;
        x = coords[0] + inc;
        y = coords[1];
        final int inc2 = 1 << 16;
        // Open at the new x: look down up to 8 units for something to stand on.
        if (!hitsTerrain(x, y)) {
            for (int i = 0; i < 8; i++) {
                if (hitsTerrain(x, y + inc2)) {
                    coords[0] = x;
                    coords[1] = y;
                    // attributes[6] is −1 when the step went down and ground is missing two units
                    // below the next step, else 0; climbing sets it to 1.
                    if (i <= 0 || hitsTerrain(x + inc, y + (inc2 << 1)))
                        attributes[6] = 0; else attributes[6] = -1;
                    return 1;
                }
                y += inc2;
            }
            coords[0] = x;
            return -1;
        }
        // Blocked at the new x: climb up to 4 units to an open spot.
        for (int i = 0; i < 4; i++) {
            y -= inc2;
            if (!hitsTerrain(x, y)) {
                coords[0] = x;
                coords[1] = y;
                if (i > 0) attributes[6] = 1;
                return 1;
            }
        }
        return 0;
    }

    /**
     * Whether this actor's box at (px, py) in 16.16 meets the terrain actor; 0x8000 actors never
     * do.
     */
    final boolean hitsTerrain(int px, int py) {
        if ((flags & 32768) != 0) return false;
        if (canHit(GameScene.terrainActor, px, py)) return true;
        return false;
    }

    /**
     * Places a unit at (x, y) in 16.16 under its rules. At or below the map bottom it dies. 24
     * units below the water line (1572864) it sinks, or a 0x8000 unit is removed. At or past
     * either side it dies. In terrain it stays, loses its speed except in states 11 and 12, and
     * goes to state 15 if already out of play. Returns false only in that last case.
     */
    final boolean moveTo(int x, int y) {
        if (y >= GameScene.mapHeight << 16) {
            die();
            return true;
        }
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
        if (hitsTerrain(x, y)) {
            if (kind2 != 12 && kind2 != 11) resetVelocity();
            if (isOutOfPlay()) setState2((byte) 15);
            return false;
        }
        final int xx = posX;
        final int _x = posY;
        posX = x;
        posY = y;
        // Team 0 checks zone triggers with the position it left.
        if (attributes[3] == 0) {
            GameScene.checkZoneTriggers(this, xx, _x);
        }
        if (activeSprite != null && this == Game.currentActor) {
            activeSprite.posX = posX;
            activeSprite.posY = posY;
        }
        return true;
    }

    /**
     * Starts a teleport to an open (x, y) in 16.16, with the target in coords[3] and coords[4].
     * State 16 then waits for the camera, and updateTimed finishes the move.
     */
    final boolean tryStartTeleport(int x, int y) {
        if (hitsTerrain(x, y)) return false;
        // Refused when less than 6 seconds of the turn are left.
        if ((int) (GameScene.turnTimeLeft / 1000L) < 6) return false;
        coords[3] = x;
        coords[4] = y;
        Game.setGameState(2);
        GameScene.setCameraMode(3);
        lastTime2 = Clock.now();
        setState2((byte) 16);
        return true;
    }

    /**
     * Uses item itemCode. The angle comes from coords[5] (0..65536 maps to 0..180), and the start
     * is 12 units above the position plus the item's radius along the aim. Scaled items scale the
     * launch speed by shotPower. It spawns the shot or effect, then counts the use, pays the ammo
     * and clears the item from teammates when the count reaches 0.
     */
    final void performAction(final int itemCode) {
        int offsetX, offsetY, velX, velY;
        Unit p;
        // While sprites are hidden, a unit that has fired does not fire again.
        if (attributes[9] == 1 && GameScene.hideSprites) return;
        attributes[27] = 10;
        attributes[9] = 1;
        Game.itemPending = false;
        Game.itemQueued = false;
        int an = coords[5] * 180 >> 16;
        // Items 7 and 8 spread by up to 20 angle steps either way.
        if (itemCode == 7 || itemCode == 8)
            an += Game.randomBetween(-20, 20 );
        int dist = Game.getLaunchSpeed(itemCode);
        if (Game.isScaledItem(itemCode)) {
            // shotPower is 16.16 and the result is divided by 100. Example: shotPower 327680
            // (5.0) and dist 2000 give 2000*5/100 = 100.
            dist = (int)((long)dist * (long)shotPower >> 16) / 100;
        }
        // Game.sin gives the x part and Game.cos the y part, as elsewhere in this class.
        final int cos = Game.sin(an);
        final int sin = Game.cos(an);
        final int range = Unit.getRadius(itemCode);
        // The facing in attributes[5] signs the x parts only.
        offsetX = attributes[5] * (int)((long)range * cos >> 16);
        offsetY = (int)((long)range * sin >> 16);
        velX = attributes[5] * (int)((long)dist * cos >> 16);
        velY = (int)((long)dist * sin >> 16);
        final int offsetYChar = posY - 786432;
        int startX = posX + offsetX;
        int startY = offsetYChar + offsetY;
        switch (itemCode) {
            case 0:
                (p = GameScene.spawnSceneActor(5)).initFromSpawn(5, startX, startY);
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
                // Items 5 to 8 are traced at once instead of spawning a shot; a zero velocity
                // fires nothing.
                if (velX == 0 && velY == 0) break;
                if (itemCode != 7 && itemCode != 8)
                    Game.playSound(3);
                // The flash sits 25 units out along the aim (800 × 2 × 1024 = 1638400 = 25 << 16).
                int paramX = attributes[5] * (int)((800 * 2 * 1024) * (long)Game.sin(an) >> 16);
                int paramY = (int)((800 * 2 * 1024) * (long)Game.cos(an) >> 16);
                p = GameScene.spawnSceneActor(5);
                (p).initFromSpawn(5, posX + paramX, offsetYChar + paramY);
                (p).setMode(3);
                (p).setAnim(0);
                // Trace the shot until it leaves the map, hits a wall or hits a unit.
                trace:
                for(;;) {
                    startX += velX;
                    startY += velY;
                    final int tx = startX >> 16;
                    final int ty = startY >> 16;
                    // Leaving the sides or the top, or reaching the water line, ends the trace
                    // with no effect.
                    if (tx < 0 || tx > GameScene.mapWidth || ty < 0 || ty > GameScene.bottomLimit) break;
                    if (GameScene.isBlockedAround(tx, ty, 2, 2, false)) {
                        actionForType(itemCode, tx, ty);
                        break;
                    }
                    // The first other living unit whose box hitsRect finds at the point takes the
                    // hit; units with attributes[30] set are passed through.
                    for (int u = GameScene.firstPlayerIndex; u < GameScene.firstPlayerIndex + GameScene.playerCount; u++)
                        if (GameScene.actorActive[u] == 1) {
                            Unit unit = GameScene.sceneActors[u];
                            if (unit != this && unit.kind == 1 && unit.attributes[30] == 0 && unit.isOutOfPlay() == false)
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
                // Item 9 keeps its launch angle, point and velocity in Game.
                Game.lastAngle = an;
                Game.lastX = startX;
                Game.lastY = startY;
                Game.lastVelX = velX;
                Game.lastVelY = velY;
                Game.playSound(4);
                break;
            case 11:
                applyAction((startX >> 16) + (attributes[5] << 2), startY >> 16, 23);
                break;
            case 12:
                // Item 12 places a charge one frame's velocity plus 12 units along the facing
                // ahead, rounded down to whole units.
                GameScene.spawnSceneActor(19).initFromSpawn(19, ((startX + velX + attributes[5] * 786432) >> 16) << 16, ((startY + velY) >> 16) << 16);
                break;
            case 13:
                spawnChild(startX, startY, velX, velY, (byte)27);
                Game.playSample(246);
                break;
            case 14:
                applyAction((startX >> 16) + (attributes[5] << 2), startY >> 16, 22);
                break;
            // Item 16 places kind 16 the same way, at rest. attributes[0] 1 lengthens its fuse by
            // 4 seconds in updateState.
            case 16:
                (p = GameScene.spawnSceneActor(16)).initFromSpawn(16, ((startX + velX + attributes[5] * 786432) >> 16) << 16, ((startY + velY) >> 16) << 16);
                p.velX = 0;
                p.velY = 0;
                p.paletteB = 16384;
                p.lastTime = Clock.now();
                p.attributes[0] = 1;
                break;
            case 17:
                // lastTick makes updateSteering ignore the key for 6 frames. Item 17's walker
                // turns into a flier on the key; item 28's explodes.
                Game.lastTick = Game.frameCount;
                (p = GameScene.spawnSceneActor(14)).initFromSpawn(14, ((startX + velX) >> 16) << 16, ((startY + velY) >> 16) << 16);
                GameScene.resetFocus();
                GameScene.followActor(p.slot);
                Game.setViewMode(6);
                p.attributes[1] = 1;
                Game.activeVehicle = p;
                break;
            // Item 19 marks the target point and sends kind 3 in at height 112 (7340032 = 112 <<
            // 16).
            case 19:
                GameScene.pauseTimer();
                if (current != null) {
                    GameScene.removeActor(current.slot);
                    current = null;
                }
                (current = GameScene.spawnSceneActor(4)).initFromSpawn(4, itemTargetX << 16, itemTargetY << 16);
                current.setMode(6);
                current.setAnim(1);
                current.flags &= ~64;
                choosingTarget = false;
                (p = GameScene.spawnSceneActor(3)).cellIndex = 2;
                // It enters from the right edge when facing is 1, otherwise from the left.
                if (facing == 1) {
                    p.posX = GameScene.mapWidth << 16;
                    p.flags |= 1;
                } else {
                    p.posX = 0;
                    p.flags &= ~1;
                }
                p.posY = 7340032;
                p.setAnim(0);
                break;
            case 22:
                drawHitEffect((posX >> 16) + (attributes[5] << 1), posY >> 16);
                break;
            case 23:
                // When the teleport is refused, item 23 returns with no use counted.
                if (tryStartTeleport(itemTargetX << 16, itemTargetY << 16) == false) return;
                choosingTarget = false;
                current = GameScene.spawnSceneActor(4);
                current.initFromSpawn(4, itemTargetX << 16, itemTargetY << 16);
                current.setMode(6);
                current.setAnim(1);
                current.flags &= ~64;
                GameScene.spawnMarker((short) slot, (byte) 1, (byte) 20, (byte) 1);
                break;
            case 28:
                Game.lastTick = Game.frameCount;
                (p = GameScene.spawnSceneActor(14)).initFromSpawn(14, ((startX + velX) >> 16) << 16, ((startY + velY) >> 16) << 16);
                GameScene.resetFocus();
                GameScene.followActor(p.slot);
                Game.setViewMode(6);
                p.attributes[1] = 0;
                Game.activeVehicle = p;
                break;
            case 29:
                (p = GameScene.spawnSceneActor(5)).initFromSpawn(5, startX, startY);
                p.setMode(3);
                p.setAnim(2);
                spawnChild(startX, startY, velX, velY, (byte)17);
                choosingTarget = false;
                break;
            default:
                break;
        }
        // 0x8000 units stop here.
        if ((flags & 32768) != 0) return;
        if (itemCode != 7 && itemCode != 8) updateAction2();
        // Ammo is paid on the first use of a turn or while sprites are hidden; items 7 and 8 are
        // paid by updateRepeat.
        if ((attributes[3] != -1) && (attributes[16] != -1) && itemCode != 7 && itemCode != 8)
            if (Game.teamAmmo[attributes[3]][attributes[16]] != -1)
                if (Game.useCount == 0 || GameScene.hideSprites)
                    releaseSlot();
        if (itemCode != 7 && itemCode != 8) Game.useCount++;
        // When the team's count is 0, every living teammate holding the item drops it, and so does
        // this unit.
        if (attributes[3] != -1 && attributes[16] != -1 && Game.teamAmmo[attributes[3]][attributes[16]] == 0) {
            for (int ii = GameScene.firstPlayerIndex; ii < GameScene.firstPlayerIndex + GameScene.playerCount; ii++) {
                if (GameScene.actorActive[ii] == 1) {
                    final Unit pp = GameScene.sceneActors[ii];
                    if (pp != null && pp.kind == 1 && pp.isOutOfPlay() == false)
                        if (pp.attributes[3] == attributes[3] && pp.attributes[16] == attributes[16])
                            pp.attributes[16] = -1;
                }

            }
            attributes[16] = -1;
        }

    }
    /**
     * Item 22's blow is a 14 by 25 box in front of the unit, rising from its position. It hits
     * units, barrels, kind 16 and crates with event 24.
     */
    private void drawHitEffect(int x, int y) {
        Game.playSample(240);
        int x1 = x;
        final int y1 = y - 25;
        final int w = 14;
        final int h = 25;
        if (attributes[5] == -1) x1 = x - 14;
        for (int i = 0; i < GameScene.actorCount; i++) {
            if (GameScene.actorActive[i] == 1) {
                final Unit p = GameScene.sceneActors[i];
                if (p != this) {
                    if (p.kind != 1 && p.kind != 15 && p.kind != 16 && p.kind != 10) continue;
                    if (Game.rectsIntersect(x1, y1, w, h, (p.posX >> 16) + p.bounds[0], (p.posY >> 16) + p.bounds[1], p.bounds[2] - p.bounds[0], p.bounds[3] - p.bounds[1])) p.handleEvent(24, Game.weaponStats[24][0]);
                }
            }
        }
    }

    /**
     * Starts an animation and sets whether it loops: the listed ones loop (0x40 cleared), and all
     * others hold their last frame so isIdle reports their end.
     */
    final void setAnimation(int anim) {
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
                flags &= ~64;
                break;
            default:
                flags |= 64;
        }
    }

    /**
     * Draws value at (x, y) in the team's style. With blink, it uses the highlight font on
     * alternate runs of 5 frames.
     */
    private void drawNumber(int value, int x, int y, boolean blink) {
        if (Game.isTextHidden()) return;
        Game.numberText.clear();
        if (value == 1000) Game.numberText.append(Display.DEFAULT_CODE); else Game.numberText.append(value);
        if (blink) if (Game.frameCount / 5 % 2 != 0) {
            Game.drawText(Game.numberText, x, y, 33, Game.highlightFont);
            return;
        }
        Game.drawText(Game.numberText, x, y, 33, getSprite());
    }

    /**
     * Books damage hp for an action. It adds to coords[9], and damage to enemies by a keyboard
     * unit adds to Game.damageDealt. A hit on the acting unit ends its turn.
     */
    private void applyStep(int action, int hp) {
        // Action 23 deals half the health. The first such hit in the game sets carrying and
        // direction 11 when the current actor faces −1, else 10.
        if (action == 23) {
            hp = health / 2;
            if (!Game.firstHitDone) {
                Game.firstHitDone = true;
                carrying = true;
                if (Game.currentActor != null && Game.currentActor.attributes[5] == -1)
                    setDirection(11);
                else setDirection(10);
            }
        }
        if (action == 24) {
            setState2((byte) 20);
        }
        // Game modes override the amount: mode 3 always takes the whole health, mode 1 does so for
        // full-damage actions, and mode 4 deals nothing.
        if (Game.gameMode == 3) {
            hp = health;
        } else if (Game.gameMode == 1) {
            if (Game.isFullDamageAction(action)) hp = health;
        } else if (Game.gameMode == 4) hp = 0;
        coords[9] += hp;
        if (Game.currentActor != null && Game.currentActor.attributes[12] == 1)
            if (isEnemy(attributes[3], Game.currentActor.attributes[3]))
                Game.damageDealt += hp;
        // When the acting unit is hit, its uses are spent and the timer pauses, unless the menu is
        // open.
        if (Game.currentActor != null && Game.currentActor.slot == slot) if (!GameScene.hideSprites) {
            Game.useCount = getUsesPerTurn();
            Game.playerHit = true;
            if (!Game.menuOpen) {
                Game.setGameState(5);
                GameScene.pauseTimer();
            }
        }
    }

    /**
     * Draws the charge bar and aim pointer at screen (x, y). Nothing is drawn for a 0x8000 unit,
     * or once a scaled item has fired.
     */
    private void drawAura(final int x, final int y) {
        if (this.attributes[9] == 1 && Game.isScaledItem(this.attributes[16]) || (flags & 32768) != 0) return;
        final int an = coords[5] * 180 >> 16;
        final int cos = Game.sin(an);
        final int sin = Game.cos(an);
        // The pointer sits 75 units out along the aim (4915200 = 75 << 16), 12 units above the
        // position.
        final int dx = this.attributes[5] * (int)(4915200L * cos >> 16) >> 16;
        final int dy = (int)(4915200L * sin >> 16) >> 16;
        int RR = 0;
        if ((this.attributes[9] == 0)) if (kind2 == 4 || kind2 == 36) {
            // Ceiling of the integer shot power over 15. Example: shotPower 327680 (5) gives (5
            // + 14) / 15 = 1 segment.
            final int count = ((shotPower >> 16) + 15 - 1) / 15;
            for (int i = 0; i < count; i++) {
                Game.spriteTiles[3].render(i + 63, 0, 0);
                // Each segment is rendered first to learn its width. Segments start 15 units out
                // (960 × 1024 = 983040 = 15 << 16), each three quarters of a width beyond the
                // previous one.
                final int rh = Game.baseBounds[2] - Game.baseBounds[0];
                final int _x = x + (this.attributes[5] * (int)((long)(RR + 960 * 1024) * cos >> 16) >> 16);
                final int _y = y - 12 + ((int)((long)(RR + 960 * 1024) * sin >> 16) >> 16);
                Game.spriteTiles[3].drawGroup(i + 63, _x, _y,  0);
                RR += ((rh * 3) << 16) >> 2;
            }
        }
        if (isAimedItem(this.attributes[16])) {
            Game.spriteTiles[6].drawGroup(0, x + dx, y - 12 + dy, 0);
        }
    }

    /**
     * Kinds 11 to 14 inclusive.
     */
    static boolean isRangedKind(int kind) {
        return kind >= 11 && kind <= 14;
    }

    /**
     * Directions of 12 or more are stored as 11.
     */
    final void setDirection(int direction) {
        if (direction >= 12) direction = 11;
        cooldown2 = direction;
    }

    static boolean isDirectionValid(int direction) {
        return direction >= 0 && direction <= 10;
    }

    /**
     * Maps a direction 0..10 and an action to a frame. Most actions use action × 11 + direction,
     * some a base plus direction, some a fixed frame, and the listed ones −1. Action 5 with
     * direction 3 gives 25; action 30 with direction 2 gives 332.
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
                return 92 + (Game.frameCount % 3);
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
        return action * 11 + direction;
    }

    /**
     * Uses per turn of the item held: 2 for item 5, 3 for item 6, 1 otherwise.
     */
    final int getUsesPerTurn() {
        // 10000 keeps useCount below the limit while sprites are hidden.
        if (GameScene.hideSprites) return 10000;
        switch (attributes[16]) {
            case 5:
                return 2;
            case 6:
                return 3;
        }
        return 1;
    }

    /**
     * Selects item for this unit and fails when the team has none of it. Otherwise it sets up the
     * item's targeting or state, clears popups, marks the HUD and refreshes the pose. Items 26 and
     * 27 are one-off actions that keep the previous item selected.
     */
    final boolean changeAction(byte item) {
        final byte oa = attributes[16];
        if (Game.isLevelledItem(item)) Game.itemLevel = 3;
        if (current != null) {
            GameScene.removeActor(current.slot);
            current = null;
        }
        if (Game.teamAmmo[attributes[3]][item] == 0) {
            return false;
        }
        attributes[16] = item;
        // Selecting any item but 24 in states 17 or 27 returns the unit to standing.
        if ((kind2 == 17 || kind2 == 27) && item != 24) kind2 = 1;
        switch (attributes[16]) {
            case 0:
            case 1:
            case 2:
            case 4:
                choosingTarget = false;
                break;
            case 29:
            case 19:
                // Items 19 and 29 start targeting from the unit's own spot and remove any kind 3
                // still in the scene.
                itemTargetX = posX >> 16;
                itemTargetY = posY >> 16;
                activeCount = 0;
                choosingTarget = true;
                if (current != null) {
                    GameScene.removeActor(current.slot);
                    current = null;
                }
                for(int i = 0; i < GameScene.actorCount; i++)
                    if (GameScene.sceneActors[i].kind == 3) GameScene.removeActor(i);

                Game.setGameState(3);
                break;
            case 23:
                choosingTarget = true;
                coords[3] = posX >> 16;
                coords[4] = posY >> 16;
                Game.setGameState(3);
                GameScene.setCameraMode(1);
                break;
            case 24:
                if (current != null) {
                    GameScene.removeActor(current.slot);
                    current = null;
                }
                choosingTarget = true;
                setState2((byte) 3);
                Game.setGameState(13);
                break;
            case 26:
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
                choosingTarget = false;
                break;
        }
        if (item != 27) if (Game.popupText != null) {
            Game.popupText = null;
            Game.popupData = null;
        }
        // Items without an aim pointer reset the aim to the middle.
        if (isAimedItem(attributes[16]) == false) coords[5] = 32768;

        GameScene.fireTriggers((short)66, this);
        Game.hudDirty = true;
        Game.hudChangeTime = Clock.now();
        Game.setViewMode(-1);
        checkActionLimits();
        return true;
    }

    /**
     * Shows the ready pose of close-range items while uses remain. Item 15 always shows its pose,
     * and item 21 only while budget is left.
     */
    private void checkActionLimits() {
        if (attributes[16] == 14) {
            if (Game.useCount < getUsesPerTurn()) {
                setAnimation(76);
                return;
            }
        } else if (attributes[16] == 11) {
            if (Game.useCount < getUsesPerTurn()) {
                setAnimation(82);
                return;
            }
        } else if (attributes[16] == 15) {
                setAnimation(42);
                return;
        } else if (attributes[16] == 22) {
            if (Game.useCount < getUsesPerTurn()) {
                setAnimation(50);
                return;
            }
        } else if (attributes[16] == 21) {
            if (coords[7] > 0) setAnimation(87);
        }
    }

    /**
     * Selects a stance if Game allows it. Stances 0 to 4 and 13 also reset the aim to the middle.
     */
    final boolean setStance(byte stance) {
        if (!Game.isStanceAvailable(stance)) return false;
        switch (stance) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
            case 13:
                coords[5] = 32768;
                // Resets the shot power to 5.0 in 16.16 along with the aim.
                shotPower = 327680;
                break;
        }
        attributes[17] = stance;
        return true;
    }

    /**
     * Out of play with bits 8 and 16 both set, or in states 13 to 15.
     */
    final boolean isOutOfPlay() {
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

    /**
     * Whether the whole position lies strictly inside the screen rectangle at the camera.
     */
    final boolean isInView() {

        int level = 0;
        int x = level + (posX >> 16);
        int y = level + (posY >> 16);

        int dx = x - GameScene.cameraX;
        int dy = y - GameScene.cameraY;

        if(dx > 0 && dx < Game.screenWidth && dy > 0 && dy < Game.screenHeight) return true;
        else return false;
    }

    /**
     * The position 12 units up (786432 = 12 << 16), the height performAction launches from.
     */
    final int getScreenY() {

        return posY - 786432;
    }

    /**
     * True only while both velocity parts are nonzero; walkPath does not search then.
     */
    private boolean hasTarget() {
        return velX != 0 && velY != 0;
    }

    /**
     * Sets attributes[5] and keeps bit 0 in step: facing 1 sets it, anything else clears it.
     */
    final void setFacing(int facing) {
        attributes[5] = (byte)facing;
        if(attributes[5] == 1) flags |= 1;
        else flags &= ~1;
    }

    private void updateAction2() {

        scheduleAction(attributes[16]);
    }

    /**
     * After an item is used, starts the retreat by item. Most get 6 s, items 1 to 4 and 12 get
     * Game.retreatSeconds, 17 gets 25 s, 28 gets 10 s, and 23 returns early. The other paths end
     * in game state 5, which is also set at once while sprites are hidden or in phase 4.
     */
    private void scheduleAction(int code) {

        if(GameScene.hideSprites || Game.turnPhase == 4) {
            Game.setGameState(5);
            return;
        }

        switch(code) {

            case 0, 7, 8, 9, 10, 11, 13, 14, 16, 21, 22, 24, 29 -> {
                GameScene.startRetreat();
                GameScene.retreatDuration = 6000L;
            }

            case 1, 2, 3, 4 -> {
                GameScene.startRetreat();
                GameScene.retreatDuration = Game.retreatSeconds * 1000;
            }

            case 5, 6 -> {
                // Items 5 and 6 retreat only on their last use, with no damage pending and the
                // turn not locked.
                if(Game.useCount >= getUsesPerTurn() - 1 && coords[9] == 0 && !Game.turnLocked) {
                    GameScene.startRetreat();
                    GameScene.retreatDuration = 6000L;
                }
            }

            case 12 -> {
                GameScene.startRetreat();
                GameScene.retreatDuration = Game.retreatSeconds * 1000;
            }

            case 15 -> {
                GameScene.startTimer();
                GameScene.startRetreat();
                GameScene.retreatDuration = 6000L;
            }

            case 17 -> {
                GameScene.startRetreat();
                GameScene.retreatDuration = 25000L;
            }

            case 23 -> {
                return;
            }

            case 28 -> {
                GameScene.startRetreat();
                GameScene.retreatDuration = 10000L;
            }
        }

        Game.setGameState(5);
    }

    /**
     * In mode 375 any two different teams are enemies. Otherwise team 0 opposes all others, and
     * teams other than 0 are allied.
     */
    static boolean isEnemy(int typeA, int typeB) {

        if(Game.gameMode == 375) {
            if(typeA != typeB) return true;
            else return false;

        } else {
            if(typeA == 0 && typeB != 0) return true;
            if(typeA != 0 && typeB == 0) return true;
            return false;
        }
    }

    /**
     * A value from randomBetween(65, 70), the range updateIdle uses for its idle animations.
     */
    static int randomDelay() {
        return Game.randomBetween(65, 70);
    }

    /**
     * Label style by team; teams other than 1 and 2 use style 0.
     */
    private Object getSprite() {

        return switch(attributes[3]) {
            case 1 -> Game.labelStyle1;
            case 2 -> Game.labelStyle2;
            case 0 -> Game.labelStyle0;
            default -> Game.labelStyle0;
        };
    }

    /**
     * Marks or unmarks every living unit of the team in attributes[29]. Marking shows text 436 for
     * each; unmarking refreshes the scene's selection.
     */
    private static void setTypeSelected(int type, boolean selected) {

        for(int index = GameScene.firstPlayerIndex; index < GameScene.firstPlayerIndex + GameScene.playerCount; ++index) {

            if(GameScene.actorActive[index] == 1 && GameScene.sceneActors[index].attributes[3] == type) {

                if(selected) {

                    GameScene.sceneActors[index].attributes[29] = 1;
                    Game.showMessage(Game.getText(436));

                    if(Game.currentActor.groupIndex < 10) Game.queueText(436, 422 + Game.currentActor.groupIndex, 1);

                } else {
                    GameScene.sceneActors[index].attributes[29] = 0;
                    GameScene.refreshSelection();
                }
            }
        }
    }

    /**
     * Aim pose for the repeating items: 29 plus the aim scaled to 0..11, at most 39. Aim 32768
     * gives 29 + 5 = 34.
     */
    private void setWaitTimer() {

        int value;

        value = 29 + (11 * coords[5] >> 16);
        if(value > 39) value = 39;
        setAnimation(value);
    }

    /**
     * Pays one of the held item from the team's ammo unless the count is −1. Once the count
     * reaches 0, every living teammate holding the item drops it.
     */
    final void releaseSlot() {

        if(attributes[16] != -1 && Game.teamAmmo[attributes[3]][attributes[16]] != -1) {
            Game.teamAmmo[attributes[3]][attributes[16]]--;
            Game.onSlotReleased(this, attributes[16]);
        }

        if(attributes[16] != -1 && Game.teamAmmo[attributes[3]][attributes[16]] == 0) {

            byte target = attributes[16];

            for(int index = GameScene.firstPlayerIndex; index < GameScene.firstPlayerIndex + GameScene.playerCount; ++index) {

                Unit other;

                if(GameScene.actorActive[index] == 1 && (other = GameScene.sceneActors[index]) != null && other.kind == 1 && !other.isOutOfPlay() && other.attributes[3] == attributes[3] && other.attributes[16] == target)
                    other.attributes[16] = -1;
            }
        }
    }

    /**
     * Distance from the launch point at which the shot appears: 10 units (655360) for items 0 to
     * 4, 13 and 29, and 0 otherwise.
     */
    private static int getRadius(int type) {

        int radius = 0;

        if(type == 0 || type == 1 || type == 13 || type == 2 || type == 4 || type == 3 || type == 29) radius = 655360;

        return radius;
    }

    /**
     * Sets the mark paint blinks above the unit; drawHint then hides the name when labelMode is 1.
     */
    final void markDirty() {
        attributes[22] = 1;
    }

    /**
     * Sets the team; −1 takes it from slot parity. Units are keyboard controlled (attributes[12]
     * 1) except teams other than 0 in game mode 0, which go to the computer and get the planning
     * tables.
     */
    final void setType(int type) {

        if(type == -1) attributes[3] = (byte)(slot % 2);
        else attributes[3] = (byte)type;

        attributes[12] = 1;

        if(attributes[3] != 0 && Game.gameMode == 0) {
            attributes[12] = 0;
            initTables();
        }
    }

    /**
     * Kills a unit when neither bit 8 nor bit 16 is set. A 0x8000 or already-dead unit is only
     * removed. Otherwise kills and bonuses count for a keyboard current actor that is an enemy.
     * The turn ends if the current actor itself died, and the alive count drops between triggers
     * 63 and 67 before removal.
     */
    private void die() {

        if((flags & 0x18) == 0) {

            if((flags & 0x8000) != 0 || kind2 == 15) {
                GameScene.removeActor(slot);
                return;
            }

            if(Game.killStreak > 1) Game.playSound(237);
            Game.triggerEffect(16);

            if(Game.currentActor != null && Game.currentActor.attributes[12] == 1 && isEnemy(attributes[3], Game.currentActor.attributes[3])) {

                ++Game.killStreak;
                ++Game.killCount;

                if(attributes[20] == 1) {
                    Game.awardBonus(6);
                    Game.refreshScore();
                }
            }

            if(Game.currentActor != null && slot == Game.currentActor.slot) {
                Game.cameraFollow = false;
                Game.setGameState(5);
            }

            GameScene.fireTriggers((short)63, this);
            --Game.teamAliveCount[attributes[3]];
            GameScene.fireTriggers((short)67, this);

            if(Game.activeIndex != -1) ++GameScene.sceneActors[Game.activeIndex].attributes[24];

            GameScene.removeActor(slot);
        }
    }

    /**
     * Draws the name label 50 units up. The current actor hides it while the menu is open, and a
     * marked unit hides it in labelMode 1.
     */
    private void drawHint(int x, int y) {

        if(Game.menuOpen && Game.currentActor != null && Game.currentActor == this) return;
        if(attributes[22] == 1 && Game.labelMode == 1) return;

        Game.drawLabel(coords[6], x, y - 50, 33, getSprite());
    }

    /**
     * State 1. A current actor that just teleported (attributes[21]) stands and hands the turn on.
     * Otherwise it starts aiming while it has uses, an item and a free camera. Other units count
     * attributes[4] up each frame, compared unsigned, and play an idle animation once it passes
     * their wait, then stand with a new wait of 120 to 200.
     */
    private void updateIdle() {

        if(this == Game.currentActor) {

            if(attributes[21] == 1 && !GameScene.hideSprites) {
                setAnimation(7);
                attributes[21] = 0;
                Game.cameraFollow = false;
                Game.setGameState(5);
                return;
            }

            if(this == Game.currentActor && !Game.cameraFollow && Game.useCount < getUsesPerTurn() && attributes[16] != -1)
                setState2((byte)3);

        } else {

            if(action == 7) {
                if((attributes[4] & 0xff) > counters[0]) setAnimation(Game.randomBetween(65, 70));

            } else if(isIdle()) {

                setAnimation(7);
                attributes[4] = 0;
                counters[0] = (short)Game.randomBetween(120, 200);
            }

            ++attributes[4];
        }
    }

    /**
     * Teleport in steps. The unit waits for the camera and plays animation 56. When idle, it moves
     * to coords[3..4] after 2.5 s and plays 57 after 3.5 s. When 57 is idle it falls (state 7) and
     * the marker goes.
     */
    private void updateTimed() {

        long elapsed;

        if(attributes[10] == 1) {

            if(GameScene.cameraAtTarget) {
                setAnimation(56);
                attributes[10] = 0;
            }

        } else if(isIdle()) {

            elapsed = Clock.now() - lastTime2;

            switch(action) {

                case 56 -> {

                    if(elapsed > 3500L) {
                        setAnim(57);
                        GameScene.spawnMarker((short)slot, (byte)1, (byte)20, (byte)1);
                        lastTime2 = Clock.now();
                    }

                    if(elapsed > 2500L) moveTo(coords[3], coords[4]);
                }

                case 57 -> {

                    if(!GameScene.hideSprites) {
                        setState2((byte)7);
                        attributes[21] = 1;
                        GameScene.removeActor(current.slot);

                    } else setState2((byte)0);
                }
            }
        }
    }

    /**
     * State 24 digs forward each frame until 3 s pass or release is pressed. It holds the walk key
     * toward the facing and picks a pose by aim.
     */
    private void attack() {

        if(Clock.now() - lastTime >= 3000L || (inputFlags & 0x20) != 0) {
            ++Game.useCount;
            setState2((byte)0);
            updateAction2();
            return;
        }

        if(attributes[5] == 1) inputFlags |= 2;
        else inputFlags |= 1;

        if(coords[5] > 32768) setAnimation(43);
        else if(coords[5] < 32768) setAnimation(45);
        else setAnimation(44);

        int offset = -4;
        int step;
        int centerX;
        int centerY;

        // Above the middle aim the dig rises by Game.sin(22) / Game.cos(22) times 11 units, below
        // the middle it sinks by the same, and level aims reach 23 units ahead with a third
        // crater.
        if(coords[5] > 32768) {

            step = attributes[5] == 1 ? 11 : -11;

            offset = -4 - ((int)((long)(int)(((long)Game.sin(22) << 16) / Game.cos(22)) * (Math.abs(step) << 16) >> 16) >> 16);

        } else if(coords[5] < 32768) {

            step = attributes[5] == 1 ? 11 : -11;
            offset = -4 + ((int)((long)(int)(((long)Game.sin(22) << 16) / Game.cos(22)) * (Math.abs(step) << 16) >> 16) >> 16);

        } else {
            step = attributes[5] == 1 ? 23 : -23;
        }

        centerX = (posX >> 16) + step / 2;
        centerY = (posY - 786432 >> 16) + offset;

        GameScene.blastCrater(posX >> 16, centerY, 12);
        GameScene.blastCrater(centerX, centerY, 12);

        if(offset == -4) GameScene.blastCrater(centerX + step / 2, centerY, 12);

        // Then the explosion at the dig's centre, and a step forward through moveStep.
        GameScene.applyExplosion(15, 13, centerX << 16, centerY << 16);
        moveStep();
    }

    /**
     * State 25 spends the budget in coords[7] while moving. Up pushes one unit and the sides a
     * quarter unit. Each moving frame costs half a unit (32768), so the 100 units from
     * changeAction last 200 moving frames. An empty budget or release ends it.
     */
    private void updateMovement() {

        if(coords[7] <= 0) {
            setState2((byte)0);
            attributes[16] = -1;
            Game.playSounds(226, 227);
            return;
        }

        attributes[19] = 0;

        if((inputFlags & 0x40) != 0) {
            nudge(0, -65536);
            attributes[19] = 1;
        }

        if((inputFlags & 1) != 0) {
            nudge(-16384, 0);
            attributes[19] = 1;
            setFacing(-1);

        } else {
            if((inputFlags & 2) != 0) {
                nudge(16384, 0);
                attributes[19] = 1;
                setFacing(1);
            }
        }

        if((inputFlags & 0x20) != 0) {
            setState2((byte)0);
            attributes[16] = -1;
            Game.playSounds(226, 227);
        }

        setAnimation(41);

        if(attributes[19] == 1) {
            coords[7] -= 32768;
            if(coords[7] < 0) coords[7] = 0;
        } else setAnimation(87);
    }

    /**
     * Drops a crate (kind 10) at this unit's place on frame 44 of set 4. coords[0] 11 is the item
     * applyHit gives when it is picked up.
     */
    private void spawnChild() {

        Unit child = GameScene.spawnSceneActor(10);
        if (child == null) return;
        child.posX = posX;
        child.posY = posY;
        child.cellIndex = 4;
        child.flags |= 64;
        child.flags |= 32;
        child.coords[0] = 11;
        child.action = -1;
        child.frame = 44;
    }

    private void checkLimit() {

        // Compares whole parts only, then clamps shotPower to the capacity.
        if(shotPower >> 16 >= attachment.capacity >> 16) {
            // Bit 0x20 makes handleAction fire on this frame.
            inputFlags |= 32;
            shotPower = attachment.capacity;
        }
    }

    /**
     * Looks for a teleport spot near a living team 0 unit, when the team holds item 23 and
     * moveTimer is −1. It tries up to four random spots within 30 units across (1966080) and 10 to
     * 40 units above, taking the first open one whose ground lies above the water. On success,
     * state 39 uses the item.
     */
    private boolean findTarget() {

        int attempts;
        boolean targetFound = false;

        Unit current;

        if(Game.teamAmmo[attributes[3]][23] != 0 && moveTimer == -1) {

            for(int index = GameScene.firstPlayerIndex; index < GameScene.firstPlayerIndex + GameScene.playerCount; ++index) {

                if(GameScene.actorActive[index] != 1) continue;

                current = GameScene.sceneActors[index];

                if(current != null && current.kind == 1 && !current.isOutOfPlay() && current.attributes[3] == 0) {

                    for(attempts = 0; ; ++attempts) {

                        itemTargetX = current.posX + Game.randomBetween(-1966080, 1966080);
                        itemTargetY = current.posY - Game.randomBetween(655360, 2621440);
                        targetFound = true;

                        if(hitsTerrain(itemTargetX, itemTargetY)) targetFound = false;
                        if(findGroundY(itemTargetX >> 16, itemTargetY >> 16, false) >= GameScene.bottomLimit) targetFound = false;
                        if(attempts >= 4 || targetFound) break;
                    }

                    if(attempts < 4) {

                        // From here both are in whole units.
                        itemTargetX >>= 16;
                        itemTargetY >>= 16;

                        enterState((byte)39, (byte)-1);
                        return true;
                    }
                }
            }
        }

        return false;
    }

    /**
     * Route 0, standing still, enters state dir at once. Another route loads its start offset and
     * end point from effectTable and replays it in state 38, with dir as the state to enter at its
     * end.
     */
    private void setPath(int index, byte dir) {

        if(index == 0) {
            enterState(dir, (byte)-1);
            return;
        }

        moveDir = effectTable[index * 3 + 2];
        anchorX = effectTable[index * 3] << 16;
        anchorY = effectTable[index * 3 + 1] << 16;
        curX = anchorX;
        curY = anchorY;

        enterState((byte)38, dir);
    }

    /**
     * Weighs a blow or straight item by the units its area covers. candidate.gain gets the damage
     * to this unit's enemies and candidate.risk five times the damage to its friends.
     */
    private void scoreTargets(MoveCandidate candidate, boolean something) {

        int x = candidate.posX >> 16;
        int y = candidate.posY >> 16;
        int width = 0;
        int height = 0;
        int weight = 0;

        Unit other;

        switch(candidate.type) {

            // Item 10 covers a box that rises by scale2, the height a launch at 6 units would
            // reach, and is as wide as weaponStats[13][3] along the facing.
            case 10 -> {

                int scale = -(int)((long)393216L * Game.sin(90) >> 16);
                int scale2 = (int)((long)scale * (scale + 65536) >> 16) / 2;

                y = (candidate.posY - scale2) >> 16;
                width = candidate.direction * Game.weaponStats[13][3];
                height = scale2 >> 16;
            }

            // Items 14 and 11 use a circle of the stat radius around a point 4 units ahead,
            // measured to the unit 12 units above its position.
            case 14 -> {

                x = (candidate.posX >> 16) + (candidate.direction << 2);
                if(candidate.direction == -1) x -= Game.weaponStats[22][3];
                width = Game.weaponStats[22][3];
                height = Game.weaponStats[22][3];
                candidate.scaleFactor = 36044;
            }

            case 11 -> {

                x = (candidate.posX >> 16) + (candidate.direction << 2);
                if(candidate.direction == -1) x -= Game.weaponStats[23][3];

                width = Game.weaponStats[23][3];
                height = Game.weaponStats[23][3];
                candidate.scaleFactor = 32768;
            }

            case 22 -> {

                x = (candidate.posX >> 16) + (candidate.direction << 1);
                y = (candidate.posY >> 16) - 25;
                if(candidate.direction == -1) x -= 14;
                width = 14;
                height = 25;
            }
        }

        // A negative width (facing −1) becomes a box to the left of x.
        if(width < 0) {
            x = x + width;
            width = -width;
        }

        int enemyWeight = 0;
        int alliedWeight = 0;
        weight = candidate.damage;

        for(int index = GameScene.firstPlayerIndex; index < GameScene.firstPlayerIndex + GameScene.playerCount; ++index) {

            boolean match;

            if(GameScene.actorActive[index] == 1 && (other = GameScene.sceneActors[index]) != null && other.kind == 1 && !other.isOutOfPlay() && other != this) {

                match = false;

                if(candidate.type != 14 && candidate.type != 11) {

                    if(Game.rectsIntersect(x, y, width, height, (other.posX >> 16) + other.bounds[0], (other.posY >> 16) + other.bounds[1], other.bounds[2] - other.bounds[0], other.bounds[3] - other.bounds[1]))
                        match = true;

                } else {

                    Game.vector[0] = other.posX - candidate.posX;
                    Game.vector[1] = other.posY - 786432 - candidate.posY;
                    if((Game.vectorLength(Game.vector) >> 16) < width) match = true;
                }

                if(match) {

                    if(!isEnemy(attributes[3], other.attributes[3])) enemyWeight = enemyWeight + weight * 5;
                    else alliedWeight += weight;
                }
            }
        }

        candidate.gain = alliedWeight;
        candidate.risk = enemyWeight;
    }

    /**
     * Weighs a shot landing at the candidate's target. Each living unit within radius takes damage
     * falling linearly from candidate.damage at the centre to edgeDamage at the edge. Radius 50,
     * damage 40, edge 10 and distance 25 give 10 + 30 × 0.5 = 25. Friends, including this unit,
     * weigh three times into risk, and enemies, doubled when keyboard controlled, go into gain.
     */
    private void computeInfluence(MoveCandidate candidate, boolean something) {

        int targetX = candidate.targetX;
        int targetY = candidate.targetY;
        int nearWeight = candidate.edgeDamage;
        int farWeight = candidate.damage;
        int alliedWeight = 0;
        int enemyWeight = 0;
        int distance = 0;
        int score = 0;

        if(candidate.radius == 0) return;

        for(int index = GameScene.firstPlayerIndex; index < GameScene.firstPlayerIndex + GameScene.playerCount; ++index) {

            Unit other;

            if(GameScene.actorActive[index] != 1) continue;

            other = GameScene.sceneActors[index];

            if(other.kind != 1 || other.isOutOfPlay()) continue;

            int ox = other.posX;
            int oy = other.posY;

            Game.vector[0] = ox - targetX;
            Game.vector[1] = oy - targetY;

            if((distance = Game.vectorLength(Game.vector)) > candidate.radius) continue;

            score = nearWeight << 16;
            score += (int)((long)(farWeight - nearWeight << 16) * (int)(((long)candidate.radius - distance << 16) / candidate.radius) >> 16);

            if(score >> 16 <= 0) continue;

            long shifted = (long)score << 16;
            // Divides by 1 + 2 * (100 - d) / 100, where d is the vertical distance to bottomLimit up
            // to 100. A unit on the limit keeps a third of its score; one 100 units away or more
            // keeps all of it.
            score = (int)(shifted / (Game.mulFixed((6553600 - Math.min(6553600, Math.abs((GameScene.bottomLimit << 16) - oy))) / 100, 131072) + 65536));

            int penalty = 0;

            if(!isEnemy(attributes[3], other.attributes[3])) penalty += 2;

            if(penalty == 0) {

                if(other.attributes[12] == 1)
                    score <<= 1;

                alliedWeight += score;

            } else {

                enemyWeight += score * (penalty + 1);
            }
        }

        candidate.gain = alliedWeight;
        candidate.risk = enemyWeight;
    }

    /**
     * walkPath with the point recorded in pairs.
     */
    private void advance(int x, int y, int distance, int limit) {

        walkPath(x, y, distance, limit, true);
    }

    // Searches the ground reachable from (x, y) in the given direction; with record set,
    // the start point is stored in pairs.
    private void walkPath(int x, int y, int distance, int limit, boolean record) {

        // walkPath stops for a zero distance, while the unit moves, when buffer is full, or when
        // the point has no ground below.
        int penalty;

        if(distance == 0) return;

        if(hasTarget()) return;

        if(effectCount >= 2048) return;

        // (x, y) must stand on ground one unit down.
        if(!hitsTerrain(x, y + 65536)) return;

        // cursorX bounds the writes into pairs, and hasPair below stops the search from revisiting a
        // point.
        if(cursorX >= 4080 || turnCounter >= 112) return;

        if(hasPair(x, y)) return;

        // Every 16th visited point becomes a route end, together with the vertices leading to it.
        if(++fadeTarget >= 16) {
            fadeTarget = 0;
            addRoute(x >> 16, y >> 16);
        }

        if(record) {
            pairs[cursorX][0] = (short)(x >> 16);
            pairs[cursorX][1] = (short)(y >> 16);
            ++cursorX;
        }

        // Vertex with the walk code ±1.
        addVertex(x, y, distance);

        // searchPosition gives 1 for a step, −1 for an edge with no ground, and 0 for a wall.
        switch(searchPosition(distance * 131072, x, y)) {

            case -1: {

                int scale = 0;

                // Searches up to buildProgress units downward for a row that hits terrain. A row
                // whose penalty exceeds the limit ends the search.
                while(scale < buildProgress) {

                    if(hitsTerrain(x, y + (scale + 1 << 16))) break;

                    if(getCrowdPenalty(x, y + (++scale << 16)) > limit) scale = buildProgress;
                }

                // A drop deeper than buildProgress, or too crowded, or onto a visited point is
                // abandoned.
                if(scale >= buildProgress || hasPair(x, y + (scale << 16))) {
                    attackPower = 8;
                    break;
                }

                // A drop gets code 4, then the search goes on both ways from the landing point.
                addVertex(x, y, 4);

                attackPower = 0;

                advance(x, y + (scale << 16), distance, limit);

                attackPower = 0;

                advance(x, y + (scale << 16), -distance, limit);

                attackPower = 0;

                --turnCounter;

            } break;

            case 0: {

                attackPower = 16;
            } break;

            case 1: {

                x = coords[0];
                y = coords[1];

                attackPower = 0;

                // The step's penalty becomes the next limit, so the walk goes on only while the
                // cost does not rise.
                if((penalty = getCrowdPenalty(x, y)) <= limit) advance(x, y, distance, penalty);
                else attackPower = 8;
            } break;
        }

        --turnCounter;

        // The jumps are tried only after attackPower such dead ends.
        if(attackPower > 0 && ++attackRange >= attackPower) {

            attackPower = 0;
            attackRange = 0;
        } else return;

        // The four jumps in turn: code ±2 with sweepLeft and ±3 with sweepRight, each way. Each
        // vertex is dropped again once its branch returns.
        addVertex(x, y, distance << 1);

        sweepLeft(x, y, distance, limit);

        --turnCounter;

        attackPower = 0;
        attackRange = 0;

        addVertex(x, y, distance * 3);

        sweepRight(x, y, distance, limit);

        --turnCounter;

        attackPower = 0;
        attackRange = 0;

        addVertex(x, y, distance * -2);

        sweepLeft(x, y, -distance, limit);

        --turnCounter;

        attackPower = 0;
        attackRange = 0;

        addVertex(x, y, distance * -3);

        sweepRight(x, y, -distance, limit);

        --turnCounter;

        attackPower = 0;
        attackRange = 0;
    }

    /**
     * Tries the plain jump: 6 units at angle index 65, the launch state 9 uses with attributes[7]
     * 0.
     */
    private void sweepLeft(int x, int y, int distance, int limit) {

        slideAlong(x, y,

                (int)((long)393216L * Game.cos(65) >> 16) * distance,
                -(int)((long)393216L * Game.sin(65) >> 16),

                distance,

                limit
        );
        return;
    }

    /**
     * Tries the flip: 9 units (589824 = 9 << 16) at angle index 85, as state 9 launches with
     * attributes[7] 1.
     */
    private void sweepRight(int x, int y, int distance, int limit) {

        slideAlong(x, y,

                (int)((long)589824L * Game.cos(85) >> 16) * distance,
                -(int)((long)589824L * Game.sin(85) >> 16),

                distance,

                limit
        );
    }

    // Traces a falling arc from (x, y) with start velocity (dx, dy); where the arc meets the
    // ground steeply and the spot below holds, the path search goes on both ways from there.
    private void slideAlong(int x, int y, int dx, int dy, int distance, int limit) {

        boolean flag;
        int scale = 65536;

        int startX = x >> 16;
        int startY = y >> 16;
        int prevY = y;

        int scale2, nextX, nextY, stepY, speedY;
        int direction;

        // Follows the arc for up to 64 frames (4194304 = 64 << 16).
        while(scale < 4194304) {

            // scale is the frame count t in 16.16. The fall is the 0.5-a-frame gravity advance
            // gives a unit of mass 1, summed over t frames: t(t + 1) / 4, so 5 units at t = 4.
            scale2 = (int)((long)(scale + 65536) * scale >> 16);

            nextX = x + (int)((long)dx * scale >> 16);
            nextY = y + (int)((long)dy * scale >> 16) + (int)((long)32768 * scale2 >> 16) / 2;

            stepY = nextY - prevY;
            prevY = nextY;

            // Lands on the first step that falls at least one whole unit onto a point where
            // hitsTerrain holds.
            if(stepY >= 65536 && hitsTerrain(nextX, nextY)) {

                // Landing on the start is no new place.
                if(startX == nextX >> 16 && startY == nextY >> 16) return;

                speedY = dy + scale + 65536;

                // The landing direction is 0 or 1 when mostly sideways and 2 or 3 when mostly
                // vertical; only vertical landings go on.
                if(Math.abs(dx) >= Math.abs(speedY)) {
                    direction = 1;
                    if(dx < 0) direction = 0;
                } else {
                    direction = 2;
                    if(speedY > 0) direction = 3;
                }

                if(direction != 0 && direction != 1) {

                    int targetX = nextX - dx;
                    int targetY = nextY - speedY;

                    int count = 1;

                    // From one frame before the impact, scan down for the ground.
                    while(!hitsTerrain(targetX, targetY) && count != 0) {

                        targetY += 65536;

                        // The downward scan stops at the first point that hits terrain or when it
                        // leaves rows 0 to mapHeight + bottomMargin.
                        if(targetY >> 16 >= 0 && targetY >> 16 < GameScene.mapHeight + GameScene.bottomMargin) count = 1;
                        else count = 0;
                    }

                    if(hasPair(targetX, targetY)) return;

                    Unit current = this;

                    final int offsets = 3;

                    int offset = 0;
                    int stateValue = 65536;

                    int ox = targetX;
                    int oy = targetY;

                    flag = true;

                    // The landing must allow three steps each way. Only then does the search go on
                    // from it in both directions, without recording it.
                    while(offset < offsets) {

                        if(current.searchPosition(-stateValue, ox, oy) != 1) {
                            flag = false;
                            break;
                        }

                        if(Math.abs(0) > 262144) {
                            flag = false;
                            break;
                        }

                        ++offset;
                    }

                    if(flag) {

                        offset = 0;

                        while(offset < offsets) {

                            if(current.searchPosition(stateValue, ox, oy) != 1) {
                                flag = false;
                                break;
                            }

                            if(Math.abs(0) > 262144) {
                                flag = false;
                                break;
                            }

                            ++offset;
                        }

                        if(flag) {

                            walkPath(targetX, targetY, distance, limit, false);
                            walkPath(targetX, targetY, -distance, limit, false);
                        }
                    }

                    return;
                }

                return;
            }

            scale = scale + 65536;
        }
        return;
    }

    // Cost of standing at (x, y): closeness to props of kind 16 and depth below the bottom limit.
    private int getCrowdPenalty(int x, int y) {

        int y2 = y >> 16;

        int penalty = 0;
        final int threshold = 28;

        for(int index = GameScene.firstKind16Index; index < GameScene.firstKind16Index + GameScene.kind16Count; index++) {

            Unit other = GameScene.sceneActors[index];

            if(GameScene.actorActive[index] != 1 || other == null || other.kind != 16) continue;

            int ox = other.posX;
            int oy = other.posY;

            int dx = Math.abs(x - ox >> 16);
            int dy = Math.abs(y - oy >> 16);

            int dist;
            // Each kind 16 within 28 units (|dx| + |dy|) adds 28 minus the distance; one 10 units
            // away adds 18.
            if((dist = dx + dy) < threshold) penalty += threshold - dist;
        }

        int row = y2;

        int margin = GameScene.bottomLimit - 8;

        // Rows below bottomLimit − 8 add 10 each, so a point on bottomLimit adds 80.
        if(row <= margin) return penalty;
        else return penalty += (row - margin) * 10;
    }


    /**
     * Whether whole point (x, y), given in 16.16, is already in pairs.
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
     * Appends a vertex at row turnCounter with coordinates rounded to whole units; callers keep
     * turnCounter under 128.
     */
    private static void addVertex(int i, int i2, int i3) {
        collisionMap[turnCounter][0] = (short) (i + 32768 >> 16);
        collisionMap[turnCounter][1] = (short) (i2 + 32768 >> 16);
        collisionMap[turnCounter][2] = (short) i3;
        turnCounter++;
    }

    // Stores the collected vertices as 5-byte records followed by a zero terminator.
    private static boolean addRoute(int tileX, int tileY) {
        // Route slots run out at 128.
        if (lastShotTick >= 128) {
            return false;
        }
        effectTable[lastShotTick * 3] = (short) tileX;
        effectTable[lastShotTick * 3 + 1] = (short) tileY;
        // startIdx is the byte offset of the route's first record (record number × 5).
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
        if (effectCount >= 2048) {
            return false;
        }
        int endIdx = effectCount * 5;
        buffer[endIdx] = 0;
        buffer[endIdx + 1] = 0;
        buffer[endIdx + 2] = 0;
        buffer[endIdx + 3] = 0;
        buffer[endIdx + 4] = 0;
        effectCount++;
        effectTable[lastShotTick * 3 + 2] = (short) startIdx;
        lastShotTick++;
        return true;
    }

    /**
     * Replays one frame of the current record by setting keys. Codes ±2 and ±3 press a jump key
     * once, facing the move's way for 2 and away for 3, and end on the next frame. ±1 holds left
     * or right until within a unit of curX/curY or more than 3 units from the record's start. 4
     * ends at once. Returns whether the record still runs, counting frames without movement.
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
                if (globalSpeed == -1) {
                    inputFlags |= 1;
                } else {
                    inputFlags |= 2;
                }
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
        if (posX == prevX && posY == prevY) {
            enemyCount++;
        }
        prevX = posX;
        prevY = posY;
        return true;
    }

    /**
     * Reaching the route's end sets paused. Otherwise, with no record running, it reads record
     * kills and the next one's point, which is where this one leads, and advances kills.
     */
    private boolean checkAnchor() {
        if (Math.abs(anchorX - (posX + 32768 & ~0xFFFF)) <= 65536 && Math.abs(anchorY - (posY + 32768 & ~0xFFFF)) <= 65536) {
            paused = true;
            return false;
        }
        if (globalSpeed == 0) {
            // Byte 4 is read signed, so negative speeds survive. Coordinates are 16-bit
            // little-endian, low byte first, the layout addRoute writes.
            globalSpeed = buffer[moveDir + (kills * 5) + 4];
            cameraX = (buffer[moveDir + (kills * 5)] & 255) + ((buffer[moveDir + (kills * 5) + 1] & 255) << 8);
            cameraY = (buffer[moveDir + (kills * 5) + 2] & 255) + ((buffer[moveDir + (kills * 5) + 3] & 255) << 8);
            curX = ((buffer[moveDir + ((kills + 1) * 5)] & 255) + ((buffer[moveDir + ((kills + 1) * 5) + 1] & 255) << 8)) << 16;
            curY = ((buffer[moveDir + ((kills + 1) * 5) + 2] & 255) + ((buffer[moveDir + ((kills + 1) * 5) + 3] & 255) << 8)) << 16;
            // While attempts is below 3, a unit more than one tile from the record's point does
            // not start it at once. kills is not advanced, but the speed stays set, so the next
            // call starts the move from where the unit stands, and the same record is read again
            // once that move ends.
            if ((Math.abs(cameraX - (posX >> 16)) > 1 || Math.abs(cameraY - (posY >> 16)) > 1) && attempts < 3) {
                return false;
            }
            // The terminator decodes as point (0, 0), so the last record leads to the route's end
            // point.
            if (curX == 0 && curY == 0) {
                curX = anchorX;
                curY = anchorY;
            }
            // Code 0 (the terminator) has nothing to run.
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
        // A move within one whole-unit cell needs no stepping.
        if ((cy & 0xFFFF0000) == (targetY & 0xFFFF0000) && (cx & 0xFFFF0000) == (targetX & 0xFFFF0000)) {
            trySetPosition(targetX, targetY);
            return null;
        }
        int prevX = cx;
        int prevY = cy;
        // Steps one whole unit along the longer axis and interpolates the other. A hit puts the
        // actor at the edge of the last free cell, with side 0 for left, 1 right, 2 top, 3 bottom.
        if (Math.abs(targetX - cx) >= Math.abs(targetY - cy)) {
            int jump = startX < targetX ? 65536 : -65536;
            int totalDist = Math.abs(targetX - startX);
            int stepY = startY;
            while (cx != targetX) {
                if (Math.abs(targetX - cx) >= 65536) {
                    cx += jump;
                    cx &= 0xFFFF0000;
                } else {
                    cx = targetX;
                }
                Unit hit;
                if ((hit = findTarget(cx, stepY)) != null) {
                    int side;
                    int newX = prevX;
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
                // For a move of 4 units across and 2 down, one unit across gives stepY = startY +
                // 0.5.
                stepY = startY + (int) ((((long) (targetY - startY))
                        * (int) (((((long) totalDist) - Math.abs(targetX - cx)) << 16) / totalDist)) >> 16);
                // When the minor axis enters a new cell, that cell is tested too.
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
     * The first active actor this actor's box at (px, py) would hit, skipping itself and hidden
     * kind 29.
     */
    private Unit findTarget(int px, int py) {
        for (int i = 0; i < GameScene.actorCount; i++) {
            Unit other;
            if (GameScene.actorActive[i] == 1
                    && !((other = GameScene.sceneActors[i]).kind == 29 && (other.flags & 16) != 0)
                    && other != this && canHit(other, px, py)) {
                return other;
            }
        }
        return null;
    }


    /**
     * Whether this actor's box at (px, py) in 16.16 meets other. Both must be collidable (0x20),
     * and other's type bit must be in attrFlags. Units in state 20 hit nothing, and a shot ignores
     * the current actor on its first frame. The terrain actor is tested against the terrain map,
     * and subtypes 5 and 27 pass through units and barrels flagged attacking or active.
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
        if (Game.currentActor != null && Game.currentActor == other && kind == 2 && counters[0] < 1) {
            return false;
        }
        int boxX = (px >> 16) + bounds[0];
        int boxY = (py >> 16) + bounds[1];
        int boxW = bounds[2] - bounds[0];
        int boxH = bounds[3] - bounds[1];
        if (other.kind == 8) {
            boolean isProjectile = kind == 2 && (kind3 == 5 || kind3 == 27);
            return GameScene.isBlocked(boxX, boxY, boxW, boxH, isProjectile);
        }
        if (kind == 2 && kind3 == 5 && (other.kind == 1 || other.kind == 15) && other.attacking) {
            return false;
        }
        if (kind == 2 && kind3 == 27 && (other.kind == 1 || other.kind == 15) && other.active) {
            return false;
        }
        return Game.rectsIntersect((other.posX >> 16) + other.bounds[0],
                (other.posY >> 16) + other.bounds[1],
                other.bounds[2] - other.bounds[0],
                other.bounds[3] - other.bounds[1],
                boxX, boxY, boxW, boxH);
    }


    /**
     * Resolves a contact findHit reported, with side 0 left, 1 right, 2 top or 3 bottom.
     */
    private void applyHit(Unit abstractActor, int side) {
        boolean useProj;
        switch (kind) {
            case 1:
                Unit player = this;
                Unit enemy = abstractActor;
                useProj = true;
                // The current actor takes crates without bouncing, except in states 6, 11 and 12.
                if (enemy.kind == 10 && this == Game.currentActor && this.kind2 != 12 && this.kind2 != 6 && this.kind2 != 11) {
                    useProj = false;
                }
                if (useProj) {
                    switch (player.kind2) {
                        case 7:
                        case 10:
                        case 23:
                            // In states 7, 10 and 23, a hit from above stops the unit. Otherwise
                            // it tries one unit lower: if that is blocked it lands (state 8), else
                            // it stays one unit lower and the contact goes on.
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
                    if (!enemy.resolveContact(player, side)) {
                        player.bounce(enemy, side);
                    }
                }
                // States 6, 11 and 12 switch to 12 on any contact but from above.
                if ((player.kind2 == 11 || player.kind2 == 6 || player.kind2 == 12) && side != 2) {
                    player.setState2((byte) 12);
                }
                if (enemy.kind == 10 && this == Game.currentActor && this.kind2 != 12 && this.kind2 != 6 && !this.isOutOfPlay()) {
                    // A crate's coords[0] below 0 gives 25 health. Otherwise it gives one of item
                    // coords[0] (below 30), counted for keyboard units, and shows a label.
                    if (enemy.coords[0] < 0) {
                        player.health += 25;
                        if (player.attributes[12] == 1) {
                            Game.statsDirty = true;
                            Game.healthPickups++;
                            Game.totalPickups++;
                        }
                        GameScene.spawnLabel((byte) 0, player.posX >> 16, player.posY >> 16);
                    } else {
                        if (enemy.coords[0] >= 30) {
                            return;
                        }
                        Game.teamAmmo[player.attributes[3]][enemy.coords[0]]++;
                        if (player.attributes[12] == 1) {
                            Game.trackedItems[enemy.coords[0]]++;
                        }
                        GameScene.spawnLabel((byte) 2, player.posX >> 16, player.posY >> 16).coords[0] = enemy.coords[0];
                        if (player.attributes[12] == 1) {
                            Game.itemPickups++;
                            Game.totalPickups++;
                        }
                    }
                    Game.notifyEvent(11);
                    GameScene.removeActor(enemy.slot);
                    return;
                }
                return;
            case 2:
                Unit proj = this;

                switch (kind3) {
                    case 4:
                        // Subtype 4 bombs pass through each other.
                        if (abstractActor.kind == 2 && abstractActor.kind3 == 4) {
                            return;
                        }
                        break;
                    // Bouncing subtypes rebound off what they hit; the rest settle and land with
                    // their subtype as the action.
                    case 3:
                    case 7:
                    case 18:
                    case 20:
                        if (!abstractActor.resolveContact(proj, side)) {
                            proj.bounce(abstractActor, side);
                            if (proj.kind3 == 7) {
                                GameScene.spawnMarker((short) proj.slot, (byte) 0, (byte) 16, (byte) 1);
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
     * Lets the struck actor take a contact. Returning false makes the mover bounce. Units, crates,
     * barrels, kind 16 and kind 29 never take one, walkers and charges always do, and terrain
     * takes only walkers. Other kinds exchange speed.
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
                // Speeds along the contact are weighed by mass, and the mover's cross speed loses
                // the surface factor, stopping under 0.6 (39321). With mover 4.0 and struck 0.0,
                // both mass 1, half the difference goes over: the struck actor gets 2.0 and the
                // mover keeps 2.0.
                int otherSpeed = (int) (((long) entityB.velX * (long) entityB.mixOne) >> 16);
                int ownSpeed = (int) (((long) entityA.velX * (long) entityA.mixOne) >> 16);
                entityB.velY = (int) (((long) entityB.velY * (long) entityB.cachedTarget) >> 16);
                if (Math.abs(entityB.velY) < 39321) {
                    entityB.velY = 0;
                }
                // A push happens only when the two move opposite ways or the mover is faster;
                // otherwise the contact is taken with no change.
                if ((otherSpeed > 0 ? 1 : -1) != (ownSpeed > 0 ? 1 : -1)
                        || Math.abs(entityB.velX) > Math.abs(entityA.velX)) {
                    if (Math.abs(otherSpeed - ownSpeed) >= 39321) {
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
     * Reflects this actor's velocity off a contact. A side hit reverses x scaled by brakeScale and
     * scales y by cachedTarget, and a hit from above or below the other way round. velX 3.0 into a
     * wall with 43690 becomes −2.0. Speeds under 0.6 stop.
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
                        // Stepping over keeps 30/32 of the surface factor: 0.5 becomes 0.46875, so
                        // 4.0 becomes 1.875.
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
     * Adds a push divided by the mass: 2.0 on mass 3.0 adds about 0.67.
     */
    final void nudge(int velX, int velY) {
        this.velX += (int) (((long) velX << 16) / (long) mixOne);
        this.velY += (int) (((long) velY << 16) / (long) mixOne);
    }


    /**
     * Adds one frame of gravity: half the speed factor times the mass, which is 0.5 for a unit of
     * mass 1 and about 0.05 in state 23. Shots use weaponStats[kind3][4]. In state 20 the same
     * amount slows x instead. Returns false when there is no force.
     */
    private boolean advance() {
        int speed = 65536;
        if (kind == 1 && kind2 == 23) {
            speed = 6553;
        }
        if (kind == 2) {
            speed = Game.weaponStats[kind3][4];
        }

        speed = (int) (32768L * speed >> 16);

        int massDrag = (int) (((long) mixOne * (long) (speed)) >> 16);

        if (massDrag == 0) {
            return false;
        }

        if (kind == 1 && kind2 == 20) {
            velX -= (velX > 0 ? 1 : -1) * massDrag;
        } else {
            velY += massDrag;
        }

        return true;
    }

    /**
     * Shots and fliers go off at the given point with kind3 as the action; other kinds just stop.
     */
    private void settle(int nextX, int nextY) {
        if (kind == 2 || kind == 31) {
            applyAction(nextX >> 16, nextY >> 16, kind3);
        } else {
            resetVelocity();
        }
    }


    // Actor actions / effect spawners.
    private void applyAction(int x, int y, int actionId) {
        // A unit that fired while sprites were hidden may fire again.
        if (Game.currentActor != null && Game.currentActor.attributes[9] == 1 && GameScene.hideSprites) {
            Game.currentActor.attributes[9] = 0;
        }
        // Each case spawns its sprites, shakes and flashes. Then blastCrater cuts range from
        // weaponStats[actionId][2], and applyExplosion gets the action and duration [3]. Cases 5,
        // 27 and a silent shot return earlier.
        int range = Game.weaponStats[actionId][2];
        int duration = Game.weaponStats[actionId][3];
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
                // The flag is read before removeFromScene(true), so silence depends on the flags on entry.
                // A silent action returns without the shake, the damage, the effect and the
                // counter step below.
                boolean silent = (flags & 0x8000) != 0;
                removeFromScene(true);
                spawnBurst(x, y, range);
                if (silent) {
                    return;
                }
                Game.shake(2);
                GameScene.startShake(actionId);
                GameScene.elapsedMillis = 0;
                break;
            }
            case 1:
                spawnCross(x, y, range);
                GameScene.startShake(1);
                break;
            case 2:
                spawnCross(x, y, range);
                GameScene.startShake(2);
                GameScene.elapsedMillis = 0;
                break;
            case 3:
                spawnBurst(x, y, range);
                Game.shake(2);
                GameScene.startShake(3);
                Game.flashScreen(80);
                GameScene.elapsedMillis = 0;
                break;
            case 5:
                // These shots do their damage and are spent, leaving the ground as it is.
                removeFromScene(true);
                GameScene.applyExplosion(5, duration, x << 16, y << 16);
                GameScene.elapsedMillis = 0;
                return;
            case 6:
                removeFromScene(true);
                spawnBurst(x, y, range);
                Game.shake(2);
                if (Game.viewMode == 6) {
                    Game.adjustCounter(-1);
                }
                Game.pendingAction = null;
                GameScene.startShake(6);
                GameScene.elapsedMillis = 0;
                break;
            case 7: {
                int i = 0;
                // Action 7 removes every kind 26 among the first 350 scene slots.
                while (i < 350) {
                    if (GameScene.sceneActors[i].kind == 26) {
                        GameScene.removeActor(GameScene.sceneActors[i].slot);
                    }
                    i++;
                }
                spawnBurst(x, y, range);
                Game.shake(2);
                GameScene.startShake(7);
                GameScene.elapsedMillis = 0;
                break;
            }
            case 8: {
                // Bit 64 is set before removeFromScene(true) runs.
                flags |= 64;
                removeFromScene(true);
                Unit newUnit = GameScene.spawnSceneActor(5);
                newUnit.initFromSpawn(5, x << 16, y << 16);
                newUnit.setMode(2);
                newUnit.setAnim(3);
                Unit newUnit2 = GameScene.spawnSceneActor(5);
                newUnit2.initFromSpawn(5, x + range << 16, y << 16);
                newUnit2.setMode(3);
                newUnit2.setAnim(2);
                Unit newUnit3 = GameScene.spawnSceneActor(5);
                newUnit3.initFromSpawn(5, x << 16, y + range << 16);
                newUnit3.setMode(3);
                newUnit3.setAnim(2);
                Unit newUnit4 = GameScene.spawnSceneActor(5);
                newUnit4.initFromSpawn(5, x - range << 16, y << 16);
                newUnit4.setMode(3);
                newUnit4.setAnim(2);
                int i2 = 0;
                while (i2 < 3) {
                    int rx = ((Game.randomInt(2) << 1) - 1) * Game.randomInt(range * 3 / 4);
                    int ry = ((Game.randomInt(2) << 1) - 1) * Game.randomInt(range * 3 / 4);
                    Unit newUnit5 = GameScene.spawnSceneActor(5);
                    newUnit5.initFromSpawn(5, x + rx << 16, y + ry << 16);
                    newUnit5.setMode(3);
                    newUnit5.setAnim(4);
                    i2++;
                }
                Game.shake(2);
                Game.flashScreen(128);
                GameScene.elapsedMillis = 0;
                GameScene.fadeStep = 10;
                break;
            }
            case 12:
                spawnBurst(x, y, range);
                Game.shake(2);
                Game.flashScreen(80);
                GameScene.elapsedMillis = 0;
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
                GameScene.startShake(18);
                Game.flashScreen(128);
                GameScene.elapsedMillis = 0;
                break;
            case 19:
                GameScene.removeActor(slot);
                spawnCross(x, y, range);
                Game.shake(2);
                Game.flashScreen(32);
                GameScene.elapsedMillis = 0;
                break;
            case 20:
            case 21:
                spawnBurst(x, y, range);
                Game.shake(2);
                if (actionId == 20) {
                    spawnSpray((byte) 21, x, y, 5);
                    GameScene.startShake(20);
                    Game.flashScreen(128);
                    GameScene.elapsedMillis = 0;
                } else {
                    Game.flashScreen(32);
                    GameScene.elapsedMillis = 0;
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
                removeFromScene(true);
                GameScene.applyExplosion(27, duration, x << 16, y << 16);
                return;
            default:
                break;
        }
        // Every case that reaches here cuts a crater of range.
        GameScene.blastCrater(x, y, range);
        if (actionId != 10) {
            // Actions 13 and 22 place the explosion half the duration stat ahead along the facing.
            if (actionId == 13 || actionId == 22) {
                x += (Game.weaponStats[actionId][3] * attributes[5]) / 2;
            }
            GameScene.applyExplosion(actionId, duration, x << 16, y << 16);
        }
        // Action 11 leaves fires. At each x within range there is one chance in 8, if randomInt(8)
        // yields 0..7, to start a looping fire where the ground lies within range below.
        if (actionId == 11) {
            int xx = x - range;
            while (xx < x + range) {
                int yy;
                if (Game.randomInt(8) == 0 && (yy = findGroundY(xx, y, false)) <= y + range) {
                    Unit fire = GameScene.spawnSceneActor(5);
                    fire.initFromSpawn(5, xx << 16, yy << 16);
                    fire.setMode(5);
                    fire.setAnim(18);
                    fire.flags &= -65;
                    fire.lastTime = Game.turnNumber;
                    fire.frame = Game.randomInt(Game.spriteTiles[5].getFrameSize(18));
                }
                xx += 1;
            }
        }
        if (!Game.counterLocked) {
            Game.adjustCounter(1);
        }
    }

    /**
     * Action for items 5 to 8 traced in performAction: 2, 1, 25 and 26; any other kind gives 0.
     */
    private void actionForType(int kind, int x, int y) {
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

    /**
     * Explosion sprites: a centre of animation 12, three of animation 2 at range to the right, at
     * y + range and to the left, and three sparks at random offsets within three quarters of
     * range.
     */
    private static void spawnBurst(int x, int y, int range) {
        Unit center = GameScene.spawnSceneActor(5);
        center.initFromSpawn(5, x << 16, y << 16);
        center.setMode(3);
        center.setAnim(12);
        Unit right = GameScene.spawnSceneActor(5);
        right.initFromSpawn(5, x + range << 16, y << 16);
        right.setMode(3);
        right.setAnim(2);
        Unit up = GameScene.spawnSceneActor(5);
        up.initFromSpawn(5, x << 16, y + range << 16);
        up.setMode(3);
        up.setAnim(2);
        Unit left = GameScene.spawnSceneActor(5);
        left.initFromSpawn(5, x - range << 16, y << 16);
        left.setMode(3);
        left.setAnim(2);
        int rx = 0;
        while (rx < 3) {
            int excepx = ((Game.randomInt(2) << 1) - 1) * Game.randomInt(range * 3 / 4);
            int excepy = ((Game.randomInt(2) << 1) - 1) * Game.randomInt(range * 3 / 4);
            Unit side = GameScene.spawnSceneActor(5);
            side.initFromSpawn(5, x + excepx << 16, y + excepy << 16);
            side.setMode(3);
            side.setAnim(4);
            rx += 1;
        }
    }

    /**
     * Four sprites: a centre of animation 4 and three of animation 1 at range to the right, at y +
     * range and to the left.
     */
    private static void spawnCross(int x, int y, int range) {
        Unit center = GameScene.spawnSceneActor(5);
        center.initFromSpawn(5, x << 16, y << 16);
        center.setMode(3);
        center.setAnim(4);
        Unit right = GameScene.spawnSceneActor(5);
        right.initFromSpawn(5, x + range << 16, y << 16);
        right.setMode(3);
        right.setAnim(1);
        Unit up = GameScene.spawnSceneActor(5);
        up.initFromSpawn(5, x << 16, y + range << 16);
        up.setMode(3);
        up.setAnim(1);
        Unit left = GameScene.spawnSceneActor(5);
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
        // Four puffs of groups 4, 4, 5 and 5, each 6 units further back along angle distance
        // against direction, then the head cycling through 42 to 45 at the start point.
        for (step = 2; step < 6; step++) {
            Game.spriteTiles[5].drawGroup(step / 2 + 3, posX, posY2, 0);
            alpha = 393216;
            dx = (int) (((long) 393216 * Game.cos(distance)) >> 16);
            int dy2 = (int) (((long) alpha * Game.sin(distance)) >> 16);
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
        Game.spriteTiles[5].drawGroup(42 + (Game.frameCount % 4), posX2, posY3, 0);
    }

    /**
     * Type bit matched against attrFlags: terrain 1, units 2 (state 15 uses 512), shots 4,
     * vehicles 8, charges 16, barrels 32, kind 16 64, crates 128, kind 18 256, kind 29 1024. Other
     * kinds give 0 and are never hit.
     */
    private static int getTypeFlag(Unit u) {
        switch (u.kind) {
            case 1:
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

    /**
     * Throws five shots of subtype attack from (x, y), two to the left and three to the right, at
     * 2 to 4 units across and 3 to 6 up. kind3 is set before initFromSpawn so configureByType sees
     * it.
     */
    private static void spawnSpray(byte attack, int x, int y, int count) {
        int index = 0;
        while (index < 5) {
            int sign = index < 2 ? -1 : 1;
            int xVel = sign * Game.randomBetween(131072, 262144);
            int yVel = -Game.randomBetween(196608, 393216);
            Unit u = GameScene.spawnSceneActor(2);
            u.kind3 = attack;
            u.initFromSpawn(2, x << 16, y << 16);
            u.velX = xVel;
            u.velY = yVel;
            index++;
        }
    }

    /**
     * Sets kind2 directly, without the exit and entry steps of setState2.
     */
    private void setState3(byte kind3) {
        if (kind2 == kind3) {
            return;
        }
        kind2 = kind3;
    }

    /**
     * Kind 16 watches for a unit near its box (state 0), then alerts and shakes (state 1), and
     * explodes with action 12 three seconds later, or seven with attributes[0] 1 (state 2). It is
     * removed once it leaves the map or sinks.
     */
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
                lastTime = Clock.now() + n;
                setAnim(7);
                Game.alert();
                Game.shake(20);
                setState3((byte) 2);
                break;
            case 2:
                if (Game.frameCount % 4 == 0) {
                    Game.shake(-1);
                }
                if (Clock.now() - lastTime >= 3000) {
                    applyAction(posX >> 16, posY >> 16, 12);
                    GameScene.removeActor(slot);
                }
                break;
        }
        if (posX < 0 || (posX >> 16) > GameScene.mapWidth || (posY >> 16) > GameScene.bottomLimit) {
            GameScene.removeActor(slot);
        }
    }

    /**
     * Whether a living unit's box meets this actor's box grown by 15 units on each side.
     */
    final boolean collidesWithTarget() {
        for (int actorIndex = GameScene.firstPlayerIndex; actorIndex < GameScene.firstPlayerIndex + GameScene.playerCount; actorIndex++) {
            if (GameScene.actorActive[actorIndex] == 1) {
                Unit target = GameScene.sceneActors[actorIndex];
                if (target.kind == 1 && !target.isOutOfPlay() && Game.rectsIntersect((posX >> 16) + bounds[0] - 15, (posY >> 16) + bounds[1] - 15, (bounds[2] - bounds[0]) + 30, (bounds[3] - bounds[1]) + 30, (target.posX >> 16) + target.bounds[0], (target.posY >> 16) + target.bounds[1], target.bounds[2] - target.bounds[0], target.bounds[3] - target.bounds[1])) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Kind 25 emits one particle (kind 26) at the actor in counters[0] every attributes[2] frames,
     * while attributes[1] has any left or attributes[3] is 1. It stops when the source is out of
     * play, removing itself only when attributes[3] is 0.
     */
    private void emitParticles() {
        lastTime += 1;
        if (lastTime % attributes[2] != 0) {
            return;
        }
        Unit source = GameScene.sceneActors[counters[0]];
        if ((attributes[1] <= 0 && attributes[3] != 1) || (source.flags & 24) != 0) {
            if (attributes[3] == 0) {
                GameScene.removeActor(slot);
            }
            return;
        }
        attributes[1] = (byte) (attributes[1] - 1);
        byte variant = attributes[0];
        Unit unit = this;
        Unit p = GameScene.spawnSceneActor(26);
        if (p != null) {
            p.setMode(5);
            Unit owner = GameScene.sceneActors[unit.counters[0]];
            p.posX = owner.posX;
            p.posY = owner.posY;
            p.flags |= 64;
            switch (variant) {
                case 0:
                    p.setAnim(20);
                    p.velX = Game.randomInt(65536);
                    // 4294967296 is 65536 squared, so the velocity has length 1.0 in a random
                    // direction.
                    p.velY = (int) Game.sqrt(4294967296L - (p.velX * ((long) p.velX)));
                    p.velX *= (Game.randomInt(2) << 1) - 1;
                    p.velY *= (Game.randomInt(2) << 1) - 1;
                    p.layer = 0;
                    break;
                case 1:
                    p.setAnim(21);
                    p.posY -= Game.randomInt(1310720);
                    p.posX += Game.randomInt(1310720) * ((Game.randomInt(2) << 1) - 1);
                    p.velX = 0;
                    p.velY = -65536;
                    break;
            }
        }
    }

    /**
     * Kind 26 particles move by their velocity and go once idle. Animation 21 rises one unit a
     * frame faster each frame.
     */
    private void move() {
        if (isIdle()) {
            GameScene.removeActor(slot);
        }
        posX += velX;
        posY += velY;
        if (action == 21) {
            velY += -65536;
        }
    }

    /**
     * One frame: for collidable units, gravity and the move with its collision, then the unit's
     * own step by kind, then the animation. Units moved by their own step (walkers and steered
     * ones) move after it. Removed units do nothing.
     */
    final void update() {
        // Steered kinds run fly after their own step; the rest before it.
        boolean steered = kind == 1 || kind == 14 || kind == 31;
        if (!steered) {
            fly();
        }
        if ((flags & 0x18) == 0x18) {
            return;
        }
        switch (kind) {
            case 1:
                updateUnit();
                break;
            case 2:
                updateHunt();
                break;
            case 3:
                updateApproach();
                break;
            case 5:
                // Held effects go once played; looping ones (fires, the pointer) stay.
                if ((flags & 0x40) != 0 && isIdle()) {
                    GameScene.removeActor(slot);
                }
                break;
            case 7:
                clampPosition();
                break;
            case 9:
                // Rises through the water and is gone at its surface.
                trySetPosition(posX + velX, posY + velY);
                if (posY >> 16 <= GameScene.bottomLimit) {
                    GameScene.removeActor(slot);
                }
                break;
            case 11:
                updateWander();
                break;
            case 13:
                // A label floats up and goes after two seconds; lastTime counts its frames.
                posY -= 32768;
                if (++lastTime > 40) {
                    GameScene.removeActor(slot);
                }
                break;
            case 14:
            case 31:
                updateSteering();
                // A vehicle that exploded while steering stops here.
                if ((flags & 0x18) == 0x18) {
                    return;
                }
                if (Clock.now() - lastTime >= 20000L || posY >> 16 > GameScene.bottomLimit) {
                    // A vehicle goes off after twenty seconds, or in the water.
                    applyAction(posX >> 16, posY >> 16, 6);
                    return;
                }
                if (kind == 14 && hitsTerrain(posX, posY + 65536)) {
                    // On the ground the walker steps along it and turns back at walls.
                    if (searchPosition(velX, posX, posY) == 0) {
                        velX = -velX;
                        attributes[0] = (byte) -attributes[0];
                        flags ^= 1;
                    }
                    trySetPosition(coords[0], coords[1]);
                    velY = 0;
                    tickAnim();
                    return;
                }
                break;
            case 10:
            case 15:
                if (kind == 15 && health <= 0) {
                    applyAction(posX >> 16, (posY >> 16) - 8, 12);
                    GameScene.removeActor(slot);
                } else if (posY >> 16 > GameScene.bottomLimit + 24) {
                    // Crates and barrels sink in the water.
                    GameScene.removeActor(slot);
                }
                break;
            case 16:
                updateState();
                break;
            case 19:
                // A placed charge burns for five seconds.
                if (Clock.now() - lastTime >= 5000L) {
                    applyAction(posX >> 16, posY >> 16, kind3);
                    return;
                }
                break;
            case 25:
                emitParticles();
                break;
            case 26:
                move();
                break;
            case 29:
                updateAction();
                break;
        }
        if (steered) {
            fly();
        }
        if ((flags & 0x18) != 0x18) {
            tickAnim();
        }
    }

    /**
     * Gravity or drag, then the move along the velocity and what it runs into. Objects at rest on
     * the ground stay put.
     */
    private void fly() {
        // Only collidable actors in play move. Units move only in the airborne states; other kinds
        // move unless at rest on terrain.
        if ((flags & 0x18) != 0x18 && (flags & 0x20) != 0 && (kind != 1 || isAirborne())
                && (kind == 1 || velX != 0 || velY != 0 || !hitsTerrain(posX, posY + 65536))) {
            advance();
            // A one-slot array receives the side from findHit.
            int[] side = new int[1];
            Unit hit = findHit(side);
            if (hit != null) {
                applyHit(hit, side[0]);
            }
        }
    }

    /**
     * States in which fly moves a unit.
     */
    private boolean isAirborne() {
        switch (kind2) {
            case 6:
            case 7:
            case 10:
            case 11:
            case 12:
            case 20:
            case 23:
            case 25:
                return true;
        }
        return false;
    }

    /**
     * A unit's frame: its keys (or, when the computer plays it, its route), then its state.
     */
    private void updateUnit() {
        // Keyboard units read keys and computer units get them from think; both then go through
        // handleInput.
        if (attributes[12] == 1 && slot == Game.activeIndex) {
            updateFlags();
        } else if (slot == Game.activeIndex) {
            think();
        }
        handleInput();
        if ((flags & 0x400) != 0) {
            // The ground may have been blasted away under a standing unit.
            flags &= ~0x400;
            if (kind2 <= 3 && !hitsTerrain(posX, posY + 65536)) {
                setState2((byte) 7);
            }
        }
        // A scripted walk takes over in states 0 to 2 until within 2 units (131072).
        if (walkTargetX != Integer.MIN_VALUE && kind2 <= 2) {
            if (Math.abs(walkTargetX - posX) < 131072) {
                walkTargetX = Integer.MIN_VALUE;
                setState2((byte) 1);
            } else {
                setFacing(walkTargetX < posX ? -1 : 1);
                moveStep();
            }
        }
        switch (kind2) {
            case 0:
                // After an action the unit stands again, or falls where nothing holds it.
                setState2((byte) (hitsTerrain(posX, posY + 65536) ? 1 : 7));
                break;
            case 1:
                updateIdle();
                break;
            case 4:
                if (attachment != null) {
                    checkLimit();
                }
                handleAction();
                break;
            case 5:
                updateRepeat();
                break;
            case 7:
                if (action == 25 && isIdle()) {
                    setAnimation(26);
                }
                break;
            case 8:
                if (isIdle()) {
                    // A long fall (landing as 27 or 40) hurts: fallDamage is the drop scaled to
                    // 0..30.
                    if (action == 27 || action == 40) {
                        coords[9] += fallDamage;
                    }
                    fallDamage = 0;
                    setState2((byte) 1);
                }
                break;
            case 9:
                if (isIdle()) {
                    // The same launch the computer's route search assumes: a jump along the
                    // facing, or a high flip toward the other side.
                    if (attributes[7] == 0) {
                        velX = attributes[5] * (int) (393216L * Game.cos(65) >> 16);
                        velY = -(int) (393216L * Game.sin(65) >> 16);
                    } else {
                        velX = -attributes[5] * (int) (589824L * Game.cos(85) >> 16);
                        velY = -(int) (589824L * Game.sin(85) >> 16);
                    }
                    setState2((byte) 10);
                }
                break;
            case 12:
                if (velX == 0 && velY == 0) {
                    setState2((byte) 8);
                }
                break;
            case 14:
                // Sinking: moveTo ends it at the bottom of the map.
                trySetPosition(posX, posY + velY);
                break;
            case 16:
                updateTimed();
                break;
            case 17:
                Game.leftCursor.tickAnim();
                Game.rightCursor.tickAnim();
                break;
            case 18:
                // The upper cut lands when its swing is over, hitting in front at body height.
                if (isIdle()) {
                    applyAction(posX >> 16, (posY >> 16) - 12, 13);
                    updateAction2();
                    setState2((byte) 1);
                }
                break;
            case 19:
            case 21:
            case 22:
                // Close-range items strike when their swing is over.
                if (isIdle()) {
                    performAction(attributes[16]);
                    setState2((byte) 1);
                }
                break;
            case 20:
                if (Math.abs(velX) < 65536) {
                    resetVelocity();
                    setState2((byte) 7);
                }
                break;
            case 24:
                attack();
                break;
            case 25:
                updateMovement();
                break;
        }
    }

    /**
     * Integer.MIN_VALUE means no scripted walk.
     */
    private int walkTargetX = Integer.MIN_VALUE;

    /**
     * A scripted walk to x (16.16); the unit stops within two pixels of it.
     */
    final void walkTo(int x, int y) {
        walkTargetX = x;
        setState2((byte) 2);
    }

    /**
     * A scripted jump toward x (16.16).
     */
    final void jumpTo(int x, int y) {
        setFacing(x < posX ? -1 : 1);
        attributes[7] = 0;
        setState2((byte) 9);
    }

    /**
     * At or below the water line bottomLimit.
     */
    final boolean isInWater() {
        return posY >> 16 >= GameScene.bottomLimit;
    }

    /**
     * One piece of drift for a weather particle, so particles do not all move alike.
     */
    private void spawnPiece() {
        // Adds up to ±0.5 sideways and up to 0.5 downward.
        velX += Game.randomBetween(-32768, 32768);
        velY += Game.randomInt(32768);
    }

    /**
     * True while another shot of the turn is still live, so removing this one does not yet
     * hand control back.
     */
    private boolean holdsTurn() {
        for (int i = 0; i < GameScene.actorCount; i++) {
            Unit other = GameScene.sceneActors[i];
            if (other != this && GameScene.actorActive[i] == 1 && (other.kind == 2 || other.kind == 14 || other.kind == 19 || other.kind == 31)) {
                return true;
            }
        }
        return false;
    }

    /**
     * For each item the computer weighs: the action of its shot or blow, and how it is weighed
     * (0 a thrown or fired shot, 1 a straight shot, 2 a blow in front of the unit).
     */
    private static final int[][] WEIGHED_ITEMS = {{0, 0, 0}, {1, 3, 0}, {2, 18, 0}, {3, 7, 0}, {4, 20, 0}, {5, 2, 1}, {6, 1, 1},
        {10, 13, 2}, {11, 23, 2}, {13, 27, 0}, {14, 22, 2}, {22, 24, 2}, {29, 17, 0}};
    /**
     * Frames think has spent off any record; more than 20 starts a new plan.
     */
    private int planFrames;

    /**
     * The computer's keys on its turn: it plans (AI state 33), follows the route it chose (38)
     * and there takes aim and uses its item (the state the route ends in).
     */
    private void think() {
        if (attributes[0] == 33 && kind2 <= 3 && hitsTerrain(posX, posY + 65536)) {
            // After a few routes that led nowhere it plans from where it stands.
            plan(attempts <= 4);
        } else if (attributes[0] == 38) {
            // At the route's end the plan's facing and aim are applied and the stored state
            // entered: 36 to use the item, 33 to plan again.
            if (paused) {
                if (attachment != null) {
                    setFacing(attachment.direction);
                    coords[5] = attachment.aim;
                }
                enterState(attributes[1], (byte) -1);
            } else if (globalSpeed != 0) {
                advanceTurn();
            } else if (checkAnchor()) {
                planFrames = 0;
                advanceTurn();
            } else if (++planFrames > 20) {
                // Stuck off the route: a new plan from here, less strict about the route.
                enterState((byte) 33, (byte) -1);
            }
        }
    }

    /**
     * Searches the ground the unit can walk and jump to (when search is set), weighs each place it
     * reaches with each item its team has at a spread of aims and powers, and sets out for the
     * best. With nothing worth a shot in reach it teleports near an enemy if it can, else walks to
     * the place nearest one and plans again there, or passes.
     */
    private void plan(boolean search) {
        // Route 0 is the spot the unit stands on.
        lastShotTick = 1;
        // The start's crowd penalty bounds where the walk may go.
        int limit = getCrowdPenalty(posX, posY);
        // Searches left, then right, with fresh path tables; routes from both stay.
        for (int direction = -1; search && direction <= 1; direction += 2) {
            cursorX = 0;
            turnCounter = 0;
            fadeTarget = 0;
            attackPower = 0;
            attackRange = 0;
            walkPath(posX, posY, direction, limit, true);
        }
        MoveCandidate best = null;
        int bestRoute = 0;
        for (int route = 0; route < lastShotTick; route++) {
            int x = route == 0 ? posX : effectTable[route * 3] << 16;
            int y = route == 0 ? posY : effectTable[route * 3 + 1] << 16;
            for (int[] item : WEIGHED_ITEMS) {
                if (Game.teamAmmo[attributes[3]][item[0]] == 0) {
                    continue;
                }
                for (int direction = -1; direction <= 1; direction += 2) {
                    // Blows are weighed once (step 65537 ends the loop after 0). Others are
                    // weighed at 9 aims 8192 apart. Scaled items try powers 40, 60, 80 and 100,
                    // others 40 only.
                    for (int aim = 0; aim <= 65536; aim += item[2] == 2 ? 65537 : 8192) {
                        for (int power = 40; power <= 100; power += Game.isScaledItem(item[0]) ? 20 : 100) {
                            MoveCandidate candidate = weigh(x, y, direction, item, aim, power);
                            // A candidate counts only when it gains more than it risks; the
                            // largest margin wins, and ties keep the first.
                            if (candidate != null && candidate.gain > candidate.risk && (best == null || candidate.gain - candidate.risk > best.gain - best.risk)) {
                                best = candidate;
                                bestRoute = route;
                            }
                        }
                    }
                }
            }
        }
        planFrames = 0;
        if (best == null) {
            if (!findTarget()) {
                int nearest = nearestRoute();
                if (nearest > 0) {
                    setPath(nearest, (byte) 33);
                } else {
                    // Passing: the uses are spent and the computer returns to state 0.
                    Game.useCount = getUsesPerTurn();
                    enterState((byte) 0, (byte) -1);
                }
            }
            return;
        }
        changeAction((byte) best.type);
        // The missile heads for where the weighed shot lands.
        itemTargetX = best.targetX >> 16;
        itemTargetY = best.targetY >> 16;
        attachment = best;
        // Standing on the chosen spot, the aim applies now; otherwise think applies it at the
        // route's end.
        if (bestRoute == 0) {
            setFacing(best.direction);
            coords[5] = best.aim;
        }
        setPath(bestRoute, (byte) 36);
    }

    /**
     * The route that ends nearer a living enemy than the unit stands, the nearest of them; 0 when
     * none does.
     */
    private int nearestRoute() {
        int nearest = 0;
        int shortest = enemyDistance(posX, posY);
        for (int route = 1; route < lastShotTick; route++) {
            int distance = enemyDistance(effectTable[route * 3] << 16, effectTable[route * 3 + 1] << 16);
            if (distance < shortest) {
                nearest = route;
                shortest = distance;
            }
        }
        return nearest;
    }

    /**
     * Shortest whole distance from (x, y) to a living enemy; Integer.MAX_VALUE with none.
     */
    private int enemyDistance(int x, int y) {
        int shortest = Integer.MAX_VALUE;
        for (int i = GameScene.firstPlayerIndex; i < GameScene.firstPlayerIndex + GameScene.playerCount; i++) {
            Unit other = GameScene.sceneActors[i];
            if (GameScene.actorActive[i] == 1 && other.kind == 1 && !other.isOutOfPlay() && isEnemy(attributes[3], other.attributes[3])) {
                shortest = Math.min(shortest, Game.distance(other.posX - x >> 16, other.posY - y >> 16));
            }
        }
        return shortest;
    }

    /**
     * One candidate: the item used from (x, y) facing direction at the aim and power, with what it
     * would do to friends and foes; null when the shot leaves the map.
     */
    private MoveCandidate weigh(int x, int y, int direction, int[] item, int aim, int power) {
        MoveCandidate candidate = new MoveCandidate();
        candidate.posX = x;
        candidate.posY = y;
        candidate.direction = direction;
        candidate.type = item[0];
        candidate.aim = aim;
        // capacity is the power in 16.16. checkLimit releases the charge there, so power 60 fires
        // at 60.
        candidate.capacity = power << 16;
        candidate.damage = Game.weaponStats[item[1]][1];
        candidate.edgeDamage = Game.weaponStats[item[1]][0];
        // Blows are weighed by the area they cover, not by a flight.
        if (item[2] == 2) {
            scoreTargets(candidate, false);
            return candidate;
        }
        // The flight performAction starts, with the fall advance gives the shot.
        int an = aim * 180 >> 16;
        int dist = Game.getLaunchSpeed(item[0]);
        if (Game.isScaledItem(item[0])) {
            dist = (int) ((long) dist * (power << 16) >> 16) / 100;
        }
        int cos = Game.sin(an);
        int sin = Game.cos(an);
        int shotX = x + direction * (int) ((long) getRadius(item[0]) * cos >> 16);
        int shotY = y - 786432 + (int) ((long) getRadius(item[0]) * sin >> 16);
        int velX = direction * (int) ((long) dist * cos >> 16);
        int velY = (int) ((long) dist * sin >> 16);
        // Straight shots fly without falling. Thrown ones fall by half the subtype's factor each
        // frame, tripled for subtype 27 as its mass 3.0 does in advance.
        int fall = item[2] == 1 ? 0 : (int) ((item[1] == 27 ? 196608L : 65536L) * (32768L * Game.weaponStats[item[1]][4] >> 16) >> 16);
        // Up to 300 frames; a shot still flying after that is dropped.
        for (int step = 0; step < 300; step++) {
            velY += fall;
            shotX += velX;
            shotY += velY;
            int px = shotX >> 16;
            int py = shotY >> 16;
            if (px < 0 || px >= GameScene.mapWidth || py >= GameScene.bottomLimit) {
                return null;
            }
            boolean hit = GameScene.terrainAt(px, py) != 0;
            // Units count only from the third frame, using the unit box refreshFrame sets (−3..3
            // across, 17 to 5 above).
            for (int i = GameScene.firstPlayerIndex; !hit && step > 1 && i < GameScene.firstPlayerIndex + GameScene.playerCount; i++) {
                Unit other = GameScene.sceneActors[i];
                hit = other != this && other.kind == 1 && !other.isOutOfPlay() && Math.abs(px - (other.posX >> 16)) <= 3
                        && py >= (other.posY >> 16) - 17 && py <= (other.posY >> 16) - 5;
            }
            if (hit) {
                candidate.targetX = shotX;
                candidate.targetY = shotY;
                candidate.radius = Game.weaponStats[item[1]][3] << 16;
                computeInfluence(candidate, false);
                return candidate;
            }
        }
        return null;
    }
}
