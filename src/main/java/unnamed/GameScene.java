/*
 * Runs a battle scene from static state that every method shares: a 960×384 byte terrain map, its
 * rendering in 64-pixel chunks, the camera, a 350-slot actor pool, scripted events and the turn
 * timer. enter resets everything, then either carves a random outline or reads outline nodes from
 * a level file, and traces the outline into terrain. loadLevelGraphics sets the margins and
 * classifies chunks, loadChunk colors one chunk per load step, and populate places decorations,
 * players and objects or reads the paired object file. Each frame, tick moves the camera, cache,
 * actors and delayed actions, and render draws the background, actors and terrain.
 */
package unnamed;

public final class GameScene implements Display {
    /**
     * Number of 64-pixel chunk columns the cache keeps: the screen width rounded up to whole
     * chunks, plus two. A 240-pixel screen gives (240 + 63) / 64 = 4, so 6 columns. It is
     * evaluated once when the class loads, so it uses Game.screenWidth as it is at that moment.
     */
    private static int viewChunksWide = (Game.screenWidth + 64 - 1) / 64 + 2;
    /**
     * Rows in the chunk cache. Cache rows are indexed by the absolute chunk row (chunk /
     * mapChunksWide), not by a moving window.
     */
    private static int viewChunksHigh = 9;
    /**
     * Milliseconds that tick has added up since enter reset the value to zero.
     */
    static int elapsedMillis;
    private static long lastTickTime;
    /**
     * Opacity of the full-screen overlay that render draws while this is below 255. updateCamera
     * raises it by fadeStep each tick until it reaches 255, then sets fadeStep back to 40.
     */
    static int fadeAlpha = 255;
    static int fadeStep = 40;
    /**
     * Last variant chosen for each level index, so that enter can pick a different one next time.
     */
    private static int[] lastVariants = new int[24];
    /**
     * One 64×64 array of 16-bit colors per terrain chunk (90 = 15×6), indexed in the unpadded
     * 15-wide layout. loadChunk fills the non-empty chunks; stampSpriteFrame allocates the others
     * when it first draws into them.
     */
    private static short[][] tileSprites;
    static int bottomLimit;
    /**
     * Outline file chosen by enter for a loaded level, or 0 for generated maps.
     */
    private static int outlineFile;
    static boolean hideSprites;
    /**
     * When an action event sets this, blastCrater leaves the terrain untouched.
     */
    private static boolean skipAnimation;
    static boolean hideActors;
    static boolean hideMap;
    static boolean hideTimers;
    static boolean hideEvents;
    /**
     * Surface-band color for each terrain style, chosen by (currentLevel - 42) / 2. Levels 42–43,
     * 44–45 and 46–47 take entries 0, 1 and 2.
     */
    private static int[] tileColors = {16776603, 1625822, 1625822};
    public static int cameraX;
    public static int cameraY;
    /**
     * Camera modes: 0 keeps the cursor 80 pixels inside the view, 1 glides to a target, 2 centres
     * on the cursor, 3 follows an actor. setCameraMode runs the exit step of the mode being left.
     */
    private static int cameraMode;
    /**
     * Camera position that the glide in modes 1 and 3 heads toward.
     */
    private static int targetX;
    private static int targetY;
    public static boolean cameraAtTarget = false;
    /**
     * Pixels per tick along the longer axis. Modes 1 and 3 add 4 each tick up to cameraMaxSpeed;
     * the focus and move calls restart it at 8.
     */
    private static int cameraSpeed = 0;
    /**
     * When nonzero, stepCameraToTarget rescales each step against it; zero means no limit.
     */
    static int cameraSpeedLimit = 0;
    static int cameraMaxSpeed = 30;
    /**
     * Cursor offset from the camera, captured when a glide starts, so the cursor moves along with
     * the view during the glide.
     */
    private static int camDeltaX;
    private static int camDeltaY;
    /**
     * Cursor position in world pixels. The scroll keys move it, and in modes 0 and 2 the camera
     * follows it.
     */
    public static int cursorX = Display.SCREEN_WIDTH / 2;
    public static int cursorY = Display.SCREEN_HEIGHT / 2;
    private static int scrollSpeedX;
    private static int scrollSpeedY;
    /**
     * Slot of the actor that camera mode 3 follows, or -1. actorAt reads only its low 16 bits.
     */
    public static int focusedActorIndex = -1;
    public static boolean cursorLocked = false;
    private static boolean shakeActive = false;
    private static int shakeTicks = 0;
    /**
     * Number of ticks the shake lasts. updateCamera still applies one more offset on the tick that
     * ends it.
     */
    private static int shakeDuration = 0;
    private static int shakeRangeX;
    private static int shakeRangeY;
    /**
     * 0 draws the parallax background and chunked terrain. 1, set by loadTileMap, copies the
     * wrapping tile buffer to the screen.
     */
    private static int mapMode = 0;
    /**
     * One flag per map chunk: 8 when every terrain pixel is solid, 32 when none is, 16 when mixed.
     * Full chunks draw the plain tile texture, mixed ones draw through the chunk cache, and empty
     * ones are skipped. refreshChunk lowers 8 to 16, and renderChunkPixels sets 32 when nothing
     * shows.
     */
    private static byte[] chunkFlags;
    public static int currentLevel = -1;
    /**
     * Background sprite that loadLevelGraphics pairs with currentLevel.
     */
    private static int backgroundLevel = -1;
    private static int mapChunksWide;
    private static int mapChunksHigh;
    private static int chunkCount;
    /**
     * When true, the next updateTileScroll redraws the whole tile buffer around the camera and
     * then clears the flag. It is also set when a scroll step would be larger than the buffer.
     */
    static boolean isAtBorder;
    /**
     * Chunk columns of horizontal margin on both sides together: 2 × 192 / 64 = 6 for open maps, 0
     * for closed ones.
     */
    private static int marginChunks = 0;
    /**
     * Rendered ARGB pixels for the visible chunk columns, laid out as [row][ring slot][64×64]. Map
     * column c sits in slot (c - cacheFirstColumn + cacheColumnOffset) % viewChunksWide.
     */
    private static int[][][] chunkCache;
    /**
     * Leftmost map chunk column currently held in the cache.
     */
    private static int cacheFirstColumn;
    /**
     * Ring slot that holds cacheFirstColumn.
     */
    private static int cacheColumnOffset;
    /**
     * Decoded texture pixels for each tile index of the level sprite. loadChunk fills it lazily,
     * and every chunk that uses the same tile reuses the entry.
     */
    private static int[][] chunkData;
    /**
     * Shared output buffer of renderChunkPixels. Each caller copies it before the next call
     * overwrites it.
     */
    private static int[] scratchPixels = new int[4096];
    private static int mapPixelWidth;
    private static int mapPixelHeight;
    private static int tileCount;
    /**
     * Sprite frame for each tile number in tile-map mode; a negative frame is not drawn.
     */
    private static short[] tileFrames;
    /**
     * Two bytes per map chunk in tile-map mode: the tile number (255 for none) and a flag byte.
     */
    private static byte[] mapData;
    /**
     * Pending area, in world pixels, that flushDirtyRect redraws into the tile buffer. Entries 0–3
     * are left, top, right and bottom.
     */
    private static int[] dirtyRect = new int[5];
    /**
     * Cleared while flushDirtyRect runs and set again afterwards, so a nested call returns at
     * once.
     */
    private static boolean bStarted = true;
    /**
     * Map chunk column and row shown at the tile buffer's logical top-left in tile-map mode.
     */
    private static int tileOriginX;
    private static int tileOriginY;
    /**
     * Buffer column and row that hold tileOriginX and tileOriginY. Buffer column (tileScrollX + k)
     * mod tileBufferColumns holds map column tileOriginX + k, and rows work the same way.
     */
    private static int tileScrollX;
    private static int tileScrollY;
    private static int pathPointCount;
    /**
     * Control points of the generated outline in 16.16 pixels, set per shape by enter.
     */
    private static int[][] pathPoints = new int[16][2];
    private static int pathNodeCount;
    /**
     * Nodes of the outline spline in 16.16 pixels: either leaf points from carveCurve or points
     * read from a level file, plus repeated end nodes.
     */
    private static int[][] pathNodes = new int[4096][2];
    /**
     * True when the outline is a closed loop. Such maps get no side or top margins.
     */
    static boolean closedMap;
    /**
     * State of the linear congruential generator behind nextRandom, randomRange and the terrain
     * shape, so the same seed rebuilds the same map.
     */
    private static int randomSeed;
    private static int mapShape;
    /**
     * Taken from the level seed: 16.16 factors between 0.5 and 2.5 that carveCurve blends to set
     * the size of each midpoint bend.
     */
    private static int bendMin;
    private static int bendMax;
    /**
     * 16.16 scale factors for the sideways bend: from 1.0 up to 2.0 for x and from 1.0 up to 1.5
     * for y.
     */
    private static int bendScaleX;
    private static int bendScaleY;
    /**
     * Scrollable world size in pixels, margins included. loadLevelGraphics and loadTileMap set it.
     */
    static int mapWidth = 960;
    static int mapHeight = 384;
    /**
     * Size of the terrain byte map. A world coordinate reaches it after marginX or marginY is
     * subtracted.
     */
    private static int terrainWidth = 960;
    static int terrainHeight = 384;
    /**
     * Fixed pool of 350 actors allocated once. Slots are reused, never replaced.
     */
    static Unit[] sceneActors;
    /**
     * For each draw layer (0–6), the actors that sortVisibleActors found on or near the screen;
     * actorListSizes holds the counts.
     */
    static Unit[][] actorLists;
    static int[] actorListSizes;
    static Unit terrainActor;
    /**
     * 1 for a slot in use. Player slots (kind 1) keep 1 after removeActor, which hides them with
     * flags 0x18 instead, so the player range stays intact.
     */
    static byte[] actorActive;
    static int limitedSpawnCount = 0;
    /**
     * Players occupy the contiguous slots firstPlayerIndex to firstPlayerIndex + playerCount - 1,
     * and every player loop here walks that range.
     */
    static int firstPlayerIndex = -1;
    static int playerCount;
    static int firstKind15Index;
    static int kind15Count;
    static int firstKind16Index;
    static int kind16Count;
    static int kind29Count = 0;
    static boolean refreshFlag = true;
    static int refreshStamp = -1;
    /**
     * One past the highest active slot; loops over actors stop here.
     */
    static int actorCount;
    // one byte per terrain pixel, terrainWidth * terrainHeight
    private static byte[] terrain = new byte[368640];
    /**
     * Offset of the terrain map inside the world: 192 on the left and top of open maps, 0 for
     * closed maps. enter sets them to zero so that outline tracing writes raw terrain coordinates.
     */
    static int marginX = 0;
    static int marginY = 0;
    /**
     * Extra world rows below the terrain: 64 after loadLevelGraphics.
     */
    static int bottomMargin = 0;
    /**
     * Remaining turn time in milliseconds, recomputed by updateTimer.
     */
    public static long turnTimeLeft;
    private static long turnStartTime;
    /**
     * Turn length in milliseconds.
     */
    private static long turnDuration = 46000L;
    /**
     * While the timer runs, this is the total time spent paused. While it is paused, it is the
     * pause start minus that total, so the subtraction in resumeTimer yields the new total.
     */
    private static long pausedTime = 0L;
    /**
     * 0 stops updateTimer; any other value lets it count down.
     */
    public static int timerMode;
    public static long retreatStartTime;
    public static long retreatDuration;
    public static boolean timerFlag = false;
    private static int triggerCount;
    private static int actionCount;
    /**
     * Trigger events (kinds 60–69) read from the object file; the first triggerCount of the 250
     * are in use.
     */
    private static Event[] eventsA;
    /**
     * Action events (kinds 80–102). tick counts each active one down and runs it once.
     */
    private static Event[] eventsB;

    /**
     * Releases a scene: events, chunk caches and chunk sprites, actors, and the level sprites.
     * Level 41 (the tile map) and -1 (nothing loaded) are not unloaded. System.gc is called after
     * each group of releases.
     */
    static void reset() {
        actionCount = 0;
        triggerCount = 0;
        eventsA = null;
        eventsB = null;
        System.gc();
        chunkData = null;
        chunkCache = null;
        if (tileSprites != null) {
            for (int i = 0; i < 90; i++) {
                if (tileSprites[i] != null) {
                    tileSprites[i] = null;
                }
            }
        }
        cacheFirstColumn = 0;
        cacheColumnOffset = 0;
        cameraX = 0;
        cameraY = 0;
        System.gc();
        removeAllActors();
        Game.chunkDataSrc = null;
        Game.chunkDataAlt = null;
        if (currentLevel >= 0 && currentLevel != 41) {
            Game.unloadLevel(currentLevel);
            Game.unloadLevel(backgroundLevel);
        }
        Game.hasWater = false;
        System.gc();
    }

    /**
     * Drops the map and chunk arrays; loadLevelGraphics and loadChunk allocate new ones for the
     * next map.
     */
    static void clearCaches() {
        mapData = null;
        tileFrames = null;
        chunkFlags = null;
        tileSprites = null;
        System.gc();
    }

    /**
     * Prepares a new scene. It resets timing, camera, counters, visibility flags and actors,
     * allocates 250 trigger and 250 action events, and sets the default 960×384 world with no
     * margins. It then builds the terrain outline: generated when generate is true, using shape
     * and seed unless they are -1, otherwise read from the file for levelIndex. Terrain is left
     * holding the parity marks written by traceOutline.
     */
    static void enter(boolean generate, int levelIndex, int shape, int seed) {
        int levelFile = 0;
        // Timing restarts here; tick adds the time since lastTickTime to elapsedMillis.
        lastTickTime = Clock.now();
        elapsedMillis = 0;
        resetCamera();
        limitedSpawnCount = 0;
        firstKind15Index = -1;
        kind15Count = 0;
        firstPlayerIndex = -1;
        playerCount = 0;
        firstKind16Index = -1;
        kind16Count = 0;
        kind29Count = 0;
        Game.hasWater = false;
        Game.ticksPerSecond = 4;
        Game.fillInts(Game.currentActorByTeam, 0);
        Game.fillInts(Game.teamAliveCount, 0);
        Game.fillInts(Game.teamTurns, 0);
        hideSprites = false;
        skipAnimation = false;
        hideActors = false;
        hideMap = false;
        hideTimers = false;
        hideEvents = false;
        initActors();
        actionCount = 0;
        triggerCount = 0;
        // Events are allocated here in advance, so loadMapFile only refills them.
        eventsA = new Event[250];
        eventsB = new Event[250];
        for (int i = 0; i < 250; i++) {
            eventsA[i] = new Event();
        }
        for (int i = 0; i < 250; i++) {
            eventsB[i] = new Event();
        }
        Game.turnNumber = 0;
        Game.turnCounter = 0;
        Game.damageTotal = 0;
        Game.suddenDeath = false;
        Game.bonusCount = 0;
        Game.cratesSpawned = 0;
        clearCaches();
        mapWidth = 960;
        marginX = 0;
        mapHeight = 384;
        marginY = 0;
        bottomMargin = 0;
        // With no margins yet, the lowest usable row is 384 - 64 = 320; loadLevelGraphics
        // recomputes it.
        bottomLimit = mapHeight - 64;
        mapMode = 0;
        Game.brightnessMin = 0;
        Game.brightnessMax = 32768;
        Game.overlayVisible = false;
        Game.healthChanged = false;
        Game.pendingMessage = null;
        Game.activeMessage = null;
        Game.inputLocked = false;
        Game.canvasBuffer.clear(0, 0, Game.bufferWidth, Game.bufferHeight);
        if (generate) {
            int levelSeed = seed;
            int levelShape = shape;
            // A value of -1 asks for a random shape or a random seed.
            if (shape == -1) {
                levelShape = Game.randomInt(7);
            }
            if (levelSeed == -1) {
                randomSeed = Game.random.nextInt();
                levelSeed = nextRandom();
            }
            marginX = 0;
            int lowBits;
            // The low 16 bits of the seed give two values from 0 to 100. For example, 12345 gives
            // bendMin 12345 % 101 = 23 and bendMax 122 % 101 = 21.
            bendMin = (lowBits = levelSeed & 0xffff) % 101;
            bendMax = lowBits / 101 % 101;
            // From here on the seed drives nextRandom, so the same seed rebuilds the same outline.
            randomSeed = levelSeed;
            mapShape = levelShape;
            // Shapes 0–3 are open outlines; shapes 4–7 are the closed ones, renumbered 0–3.
            if (levelShape <= 3) {
                closedMap = false;
            } else {
                mapShape -= 4;
                closedMap = true;
            }
            // Closed shape 3 falls back to closed shape 0.
            if (closedMap && mapShape == 3) {
                mapShape = 0;
            }
            // Scales each 0–100 value to the 16.16 factor 0.5 + v / 50. For 23: (23 << 16) / 50 +
            // 32768 = 30146 + 32768 = 62914, about 0.96.
            bendMin = (bendMin << 16) / 50 + 32768;
            bendMax = (bendMax << 16) / 50 + 32768;
            // Gives x a 16.16 scale in [1.0, 2.0) and y one in [1.0, 1.5).
            bendScaleX = 65536 + (nextRandom() & 0xffff);
            bendScaleY = 65536 + (nextRandom() & 0xffff) / 2;
            int shapeIndex = mapShape;
            // Control points lie on a 16×16 grid over the terrain: k × 960 / 16 = 60k pixels
            // across and k × 384 / 16 = 24k pixels down, shifted into 16.16. Open outlines start
            // and end on the bottom row, 383.
            if (!closedMap) {
                switch (shapeIndex) {
                    case 0:
                        pathPointCount = 4;
                        pathPoints[0][0] = 1 * terrainWidth / 16 << 16;
                        pathPoints[0][1] = 16 * terrainHeight / 16 - 1 << 16;
                        pathPoints[1][0] = 2 * terrainWidth / 16 << 16;
                        pathPoints[1][1] = 6 * terrainHeight / 16 << 16;
                        pathPoints[2][0] = 14 * terrainWidth / 16 << 16;
                        pathPoints[2][1] = 6 * terrainHeight / 16 << 16;
                        pathPoints[3][0] = 15 * terrainWidth / 16 << 16;
                        pathPoints[3][1] = 16 * terrainHeight / 16 - 1 << 16;
                        break;
                    case 1:
                        pathPointCount = 8;
                        pathPoints[0][0] = 1 * terrainWidth / 16 << 16;
                        pathPoints[0][1] = 16 * terrainHeight / 16 - 1 << 16;
                        pathPoints[1][0] = 2 * terrainWidth / 16 << 16;
                        pathPoints[1][1] = 6 * terrainHeight / 16 << 16;
                        pathPoints[2][0] = 5 * terrainWidth / 16 << 16;
                        pathPoints[2][1] = 6 * terrainHeight / 16 << 16;
                        pathPoints[3][0] = 6 * terrainWidth / 16 << 16;
                        pathPoints[3][1] = 16 * terrainHeight / 16 << 16;
                        pathPoints[4][0] = 10 * terrainWidth / 16 << 16;
                        pathPoints[4][1] = 16 * terrainHeight / 16 << 16;
                        pathPoints[5][0] = 11 * terrainWidth / 16 << 16;
                        pathPoints[5][1] = 6 * terrainHeight / 16 << 16;
                        pathPoints[6][0] = 14 * terrainWidth / 16 << 16;
                        pathPoints[6][1] = 6 * terrainHeight / 16 << 16;
                        pathPoints[7][0] = 15 * terrainWidth / 16 << 16;
                        pathPoints[7][1] = 16 * terrainHeight / 16 - 1 << 16;
                        break;
                    case 2:
                        pathPointCount = 4;
                        pathPoints[0][0] = 1 * terrainWidth / 16 << 16;
                        pathPoints[0][1] = 16 * terrainHeight / 16 - 1 << 16;
                        pathPoints[1][0] = 2 * terrainWidth / 16 << 16;
                        pathPoints[1][1] = 12 * terrainHeight / 16 << 16;
                        pathPoints[2][0] = 14 * terrainWidth / 16 << 16;
                        pathPoints[2][1] = 12 * terrainHeight / 16 << 16;
                        pathPoints[3][0] = 15 * terrainWidth / 16 << 16;
                        pathPoints[3][1] = 16 * terrainHeight / 16 - 1 << 16;
                        break;
                    case 3:
                        pathPointCount = 5;
                        pathPoints[0][0] = 1 * terrainWidth / 16 << 16;
                        pathPoints[0][1] = 16 * terrainHeight / 16 - 1 << 16;
                        pathPoints[1][0] = 2 * terrainWidth / 16 << 16;
                        pathPoints[1][1] = 4 * terrainHeight / 16 << 16;
                        pathPoints[2][0] = 8 * terrainWidth / 16 << 16;
                        pathPoints[2][1] = 16 * terrainHeight / 16 - 1 << 16;
                        pathPoints[3][0] = 14 * terrainWidth / 16 << 16;
                        pathPoints[3][1] = 4 * terrainHeight / 16 - 1 << 16;
                        pathPoints[4][0] = 15 * terrainWidth / 16 << 16;
                        pathPoints[4][1] = 16 * terrainHeight / 16 - 1 << 16;
                        break;
                    default:
                        break;
                }
            } else {
                // Closed outlines are loops. Some of their points lie outside the terrain, at
                // -1/16 or 17/16 of the width (-60 or 1020 pixels), so the loop runs off both
                // sides.
                switch (shapeIndex) {
                    case 0:
                        pathPointCount = 4;
                        pathPoints[0][0] = 1 * terrainWidth / 16 << 16;
                        pathPoints[0][1] = 1 * terrainHeight / 16 << 16;
                        pathPoints[1][0] = 15 * terrainWidth / 16 << 16;
                        pathPoints[1][1] = 1 * terrainHeight / 16 << 16;
                        pathPoints[2][0] = 15 * terrainWidth / 16 << 16;
                        pathPoints[2][1] = 13 * terrainHeight / 16 << 16;
                        pathPoints[3][0] = 1 * terrainWidth / 16 << 16;
                        pathPoints[3][1] = 13 * terrainHeight / 16 << 16;
                        break;
                    case 1:
                        pathPointCount = 8;
                        pathPoints[0][0] = -1 * terrainWidth / 16 << 16;
                        pathPoints[0][1] = 1 * terrainHeight / 16 << 16;
                        pathPoints[1][0] = 17 * terrainWidth / 16 << 16;
                        pathPoints[1][1] = 1 * terrainHeight / 16 << 16;
                        pathPoints[2][0] = 17 * terrainWidth / 16 << 16;
                        pathPoints[2][1] = 6 * terrainHeight / 16 << 16;
                        pathPoints[3][0] = -1 * terrainWidth / 16 << 16;
                        pathPoints[3][1] = 6 * terrainHeight / 16 << 16;
                        pathPoints[4][0] = -1 * terrainWidth / 16 << 16;
                        pathPoints[4][1] = 11 * terrainHeight / 16 << 16;
                        pathPoints[5][0] = 17 * terrainWidth / 16 << 16;
                        pathPoints[5][1] = 11 * terrainHeight / 16 << 16;
                        pathPoints[6][0] = 17 * terrainWidth / 16 << 16;
                        pathPoints[6][1] = 15 * terrainHeight / 16 << 16;
                        pathPoints[7][0] = -1 * terrainWidth / 16 << 16;
                        pathPoints[7][1] = 15 * terrainHeight / 16 << 16;
                        break;
                    case 2:
                        pathPointCount = 4;
                        pathPoints[0][0] = -1 * terrainWidth / 16 << 16;
                        pathPoints[0][1] = 1 * terrainHeight / 16 << 16;
                        pathPoints[1][0] = 17 * terrainWidth / 16 << 16;
                        pathPoints[1][1] = 1 * terrainHeight / 16 << 16;
                        pathPoints[2][0] = 17 * terrainWidth / 16 << 16;
                        pathPoints[2][1] = 15 * terrainHeight / 16 << 16;
                        pathPoints[3][0] = -1 * terrainWidth / 16 << 16;
                        pathPoints[3][1] = 15 * terrainHeight / 16 << 16;
                        break;
                    case 3:
                        pathPointCount = 4;
                        pathPoints[0][0] = 1 * terrainWidth / 16 << 16;
                        pathPoints[0][1] = 1 * terrainHeight / 16 << 16;
                        pathPoints[1][0] = 15 * terrainWidth / 16 << 16;
                        pathPoints[1][1] = 1 * terrainHeight / 16 << 16;
                        pathPoints[2][0] = 12 * terrainWidth / 16 << 16;
                        pathPoints[2][1] = 16 * terrainHeight / 16 << 16;
                        pathPoints[3][0] = 3 * terrainWidth / 16 << 16;
                        pathPoints[3][1] = 16 * terrainHeight / 16 << 16;
                        break;
                    default:
                        break;
                }
            }
            boolean closed = closedMap;
            pathNodeCount = 0;
            // The carving tests for solid terrain, so it starts from an empty map.
            Game.fillMap(terrain, (byte) 0);
            if (closed) {
                int previous = pathPointCount - 1;
                for (int i = 0; i < pathPointCount; i++) {
                    // Every edge is first drawn as a straight value-1 line, so that carveCurve's
                    // crossing test already sees the other edges before any edge is bent.
                    traceLine(pathPoints[previous][0], pathPoints[previous][1], pathPoints[i][0], pathPoints[i][1], true, 1);
                    previous = i;
                }
                previous = pathPointCount - 1;
                for (int i = 0; i < pathPointCount; i++) {
                    // Each edge gets its own seed. carveCurve erases the straight mark, bends the
                    // edge recursively and appends its leaf points to pathNodes.
                    carveCurve(pathPoints[previous][0], pathPoints[previous][1], pathPoints[i][0], pathPoints[i][1], 64, nextRandom());
                    previous = i;
                }
                // repeat the first nodes so the spline closes the loop
                for (int i = 0; i < 4; i++) {
                    pathNodes[pathNodeCount][0] = pathNodes[i][0];
                    pathNodes[pathNodeCount][1] = pathNodes[i][1];
                    pathNodeCount++;
                }
            } else {
                // Open outlines enter the first point three times so the B-spline starts exactly
                // there: with three equal nodes P, the point at t = 0 is (P + 4P + P) / 6 = P.
                for (int i = 0; i < 3; i++) {
                    pathNodes[pathNodeCount][0] = pathPoints[0][0];
                    pathNodes[pathNodeCount][1] = pathPoints[0][1];
                    pathNodeCount++;
                }
                int previous = 0;
                for (int i = 1; i < pathPointCount; i++) {
                    traceLine(pathPoints[previous][0], pathPoints[previous][1], pathPoints[i][0], pathPoints[i][1], true, 1);
                    previous = i;
                }
                previous = 0;
                for (int i = 1; i < pathPointCount; i++) {
                    carveCurve(pathPoints[previous][0], pathPoints[previous][1], pathPoints[i][0], pathPoints[i][1], 64, nextRandom());
                    previous = i;
                }
                // Four copies of the last point pull the spline's end onto that point.
                for (int i = 0; i < 4; i++) {
                    pathNodes[pathNodeCount][0] = pathPoints[pathPointCount - 1][0];
                    pathNodes[pathNodeCount][1] = pathPoints[pathPointCount - 1][1];
                    pathNodeCount++;
                }
            }
            // The carving marks are wiped and only pathNodes survive; traceOutline then writes the
            // spline as parity marks.
            Game.fillMap(terrain, (byte) 0);
            traceOutline(closed);
        } else {
            // Loaded level: whether the map is closed follows Game.mapStyle, and the outline comes
            // from a file.
            Game.gameMode = 0;
            if (Game.mapStyle >= 4) {
                closedMap = true;
            } else {
                closedMap = false;
            }
            int level = levelIndex;
            // Level files start at 136, with two files (outline and objects) per variant of each
            // level. Variant counts {2, 3} put level 1 at 136 + 4 = 140 and its variant 2 at 140 +
            // 4 = 144.
            int firstFile = 136;
            for (int i = 0; i < levelIndex; i++) {
                firstFile += Game.levelVariantCounts[i] << 1;
            }
            int variant;
            if (Game.levelVariantCounts[levelIndex] > 1) {
                // A level with several variants never repeats the one used last time: the choice
                // is offset 1 to count-1 from the stored variant.
                variant = (lastVariants[levelIndex] + 1 + Game.randomInt(Game.levelVariantCounts[levelIndex] - 1)) % Game.levelVariantCounts[levelIndex];
            } else {
                variant = 0;
            }
            int file = firstFile + (variant << 1);
            lastVariants[level] = variant;
            levelFile = file;
            pathNodeCount = 0;
            try {
                ByteReader reader = null;
                try {
                    reader = new ByteReader(file);
                    // The file is a series of blocks, each a little-endian 16-bit count followed
                    // by that many little-endian signed 16-bit x, y pairs. The pairs are stored as
                    // 16.16 nodes, and blocks are appended one after another.
                    while (reader.available() > 0) {
                        int count = (reader.read() & 0xff) + ((reader.read() & 0xff) << 8);
                        for (int i = 0; i < count; i++) {
                            pathNodes[pathNodeCount][0] = (short) ((reader.read() & 0xff) + ((reader.read() & 0xff) << 8)) << 16;
                            pathNodes[pathNodeCount][1] = (short) ((reader.read() & 0xff) + ((reader.read() & 0xff) << 8)) << 16;
                            pathNodeCount++;
                        }
                    }
                } catch (Exception e) {}
                // A read error ends the loop but keeps the nodes read so far; the reader is closed
                // afterwards.
                reader.close();
                ByteReader.clearBuffer();
                System.gc();
            } catch (Exception e) {}
            Game.fillMap(terrain, (byte) 0);
            // Loaded outlines are traced with closed set to false, whatever closedMap holds.
            traceOutline(false);
        }
        // The outline file number is kept so that populate can load the paired object file at
        // outlineFile + 1.
        outlineFile = levelFile;
    }

    /**
     * Stamps a decoration sprite at a random x in [minX, maxX). An embedded sprite picks a random
     * terrain row and needs solid terrain at that point and at four corners a quarter of the
     * sprite's larger side away; it then overwrites terrain. A surface sprite drops from the top
     * to the first solid pixel and only fills empty pixels. After seven tries the method gives up
     * silently.
     */
    private static void placeDecoration(int sprite, int minX, int maxX, boolean embedded) {
        Game.ensureSprite(sprite);
        int attempts = 0;
        boolean onlyEmpty = true;
        if (embedded) {
            onlyEmpty = false;
        }
        int[] bounds;
        int width = (bounds = Game.spriteTiles[sprite].render(0, 0, 0))[2] - bounds[0];
        int height = bounds[3] - bounds[1];
        // Uses a quarter of the larger side: a 40×24 sprite gives 40 × 50 / 200 = 10.
        int margin = (width > height ? width : height) * 50 / 200;
        while (true) {
            int x = randomRange(minX, maxX);
            int y = 0;
            if (embedded) {
                // Keeps y inside the 384 terrain rows.
                y = marginY + randomRange(0, 384);
                if (terrainAt(x, y) != 0 && terrainAt(x - margin, y - margin) != 0 && terrainAt(x + margin, y - margin) != 0
                        && terrainAt(x + margin, y + margin) != 0 && terrainAt(x - margin, y + margin) != 0) {
                    // The stamp goes 5 pixels lower than the point found.
                    stampSprite(x, y + 5, sprite, onlyEmpty);
                    return;
                }
            } else {
                // Walks down until the pixel below is solid or the world ends.
                for (; isOpenBelow(x, y) && y < mapHeight; y++) {}
                if (y > marginY && y < marginY + 384) {
                    stampSprite(x, y + 5, sprite, onlyEmpty);
                    return;
                }
            }
            // Tries are counted after each failure, so at most seven positions are tried.
            if (attempts > 5) {
                return;
            }
            attempts++;
        }
    }

    /**
     * Stamps frame 0 as terrain value 6, a value that renderChunkPixels draws as colored pixels.
     */
    private static void stampSprite(int x, int y, int sprite, boolean onlyEmpty) {
        stampSpriteFrame(x, y, sprite, 0, (byte) 6, onlyEmpty);
    }

    /**
     * Writes a sprite frame into both the terrain and the chunk colors. The frame's box is clamped
     * into the 960×384 terrain area and drawn to an ARGB buffer. Each chunk the box overlaps
     * receives the frame's opaque pixels (nonzero alpha byte): terrain takes value and tileSprites
     * takes the 16-bit color. With onlyEmpty, solid pixels are left alone. Each chunk touched is
     * then refreshed in the cache.
     */
    private static void stampSpriteFrame(int x, int y, int sprite, int frame, byte value, boolean onlyEmpty) {
        Game.ensureSprite(sprite);
        SpriteTile image;
        int[] bounds;
        int width = (bounds = (image = Game.spriteTiles[sprite]).render(frame, 0, 0))[2] - bounds[0];
        int height = bounds[3] - bounds[1];
        int left = x + bounds[0];
        int top = y + bounds[1];
        if (left < marginX) {
            left = marginX;
        }
        if (top < marginY) {
            top = marginY;
        }
        // Clamping keeps the whole box inside the terrain unless the sprite is larger than the
        // terrain.
        if (left + width >= 960 + marginX) {
            left = marginX + 960 - width;
        }
        if (top + height >= 384 + marginY) {
            top = 384 + marginY - height;
        }
        int[] pixels = new int[width * height];
        image.drawToBuffer(pixels, frame, width, height);
        int firstColumn = left / 64;
        int firstRow = top / 64;
        int lastColumn = (left + width) / 64;
        int lastRow = (top + height) / 64;
        for (int column = firstColumn; column <= lastColumn; column++) {
            for (int row = firstRow; row <= lastRow; row++) {
                int chunk = column + row * mapChunksWide;
                // Skips chunks to the left of or above the margins, and chunks in the bottom
                // margin rows.
                if (marginX / 64 <= column && column < mapChunksWide && marginY / 64 <= row && row < mapChunksHigh - bottomMargin / 64) {
                    int spriteChunk = chunk;
                    if (!closedMap) {
                        int shifted;
                        // Converts a padded map chunk to its index in the 15-wide tileSprites
                        // layout. With marginX / 64 = marginY / 64 = 3 and 21 columns, chunk 88
                        // (row 4, column 4) gives 88 - 63 = 25, then 25 - (1 + 2·1)·3 = 16, which
                        // is row 1, column 1.
                        spriteChunk = (shifted = chunk - marginY / 64 * mapChunksWide) - (1 + 2 * (shifted / mapChunksWide)) * (marginX / 64);
                    }
                    // A chunk with no sprite yet (it was empty) gets one now and becomes mixed, so
                    // it is drawn through the cache.
                    if (tileSprites != null && tileSprites[spriteChunk] == null) {
                        tileSprites[spriteChunk] = new short[4096];
                        chunkFlags[chunk] = 16;
                    }
                    int chunkLeft = chunk % mapChunksWide << 6;
                    int chunkTop = chunk / mapChunksWide << 6;
                    for (int px = 0; px < 64; px++) {
                        for (int py = 0; py < 64; py++) {
                            int sourceX = chunkLeft - left + px;
                            int sourceY = chunkTop - top + py;
                            int color;
                            // sourceY * width < pixels.length keeps the row inside the buffer, and
                            // the alpha test skips transparent pixels.
                            if (sourceX >= 0 && sourceX < width && sourceY >= 0 && sourceY * width < pixels.length
                                    && ((color = pixels[sourceX + sourceY * width]) & ~0xffffff) != 0
                                    && (!onlyEmpty || terrainAt(chunkLeft + px, chunkTop + py) == 0)) {
                                setTerrain(chunkLeft + px, chunkTop + py, value);
                                tileSprites[spriteChunk][px + (py << 6)] = Game.toColor16(color);
                            }
                        }
                    }
                    // Refreshes after the pixel loop so the cache shows the new stamp.
                    refreshChunk(chunk);
                }
            }
        }
    }

    /**
     * Runs one frame of scene logic in a fixed order: scroll keys move the cursor, the camera
     * follows, the chunk cache catches up with the camera, actors update, and then delayed actions
     * are counted and run. Each active action raises values[0] by one per tick until it reaches
     * values[1], then fires once and deactivates; values 0 and 10 fire on the eleventh tick. Any
     * exception ends the rest of the tick.
     */
    static void tick() {
        long now = Clock.now();
        elapsedMillis = (int) (elapsedMillis + (now - lastTickTime));
        lastTickTime = now;
        try {
            handleScrollKeys();
            updateCamera();
            updateChunkCache();
            updateActors();
            for (int i = 0; i < actionCount; i++) {
                Event event;
                if ((event = eventsB[i]).active) {
                    if (event.values[0] < event.values[1]) {
                        event.values[0]++;
                    } else {
                        event.active = false;
                        switch (event.type) {
                            // Brings the actor with id values[2] back into play.
                            case 80:
                                {
                                    Unit actor;
                                    if ((actor = findActorById(event.values[2])) != null) {
                                        activateActor(actor.slot);
                                    }
                                    break;
                                }
                            case 81:
                                {
                                    if (Game.currentActor != null && Game.currentActor.attributes[12] == 1) {
                                        Game.currentActor.setState2((byte) 0);
                                    }
                                    // Message duration is 358 unless the speaker in args[0] is 5,
                                    // which gets 257. args[2] > 0 makes the message blocking.
                                    int duration = 358;
                                    if (event.args[0] == 5) {
                                        duration = 257;
                                    }
                                    Game.showMessage(event.values[2], -1, event.args[1], duration);
                                    Game.setSpeaker(event.args[0]);
                                    if (event.args[2] > 0) {
                                        Game.messageBlocking = true;
                                    }
                                    break;
                                }
                            case 82:
                                // values[2] to values[8] name the events to enable; -1 marks an
                                // unused entry.
                                for (int j = 2; j <= 8; j++) {
                                    if (event.values[j] != -1) {
                                        findEvent(event.values[j]).active = true;
                                    }
                                }
                                break;
                            case 83:
                                // Disables the events named in values[2] to values[7].
                                for (int j = 2; j <= 7; j++) {
                                    if (event.values[j] != -1) {
                                        findEvent(event.values[j]).active = false;
                                    }
                                }
                                break;
                            case 84:
                                {
                                    Unit actor;
                                    // Shows a pointer actor (kind 5) at the actor named by
                                    // values[2], replacing any previous pointer; only one is kept,
                                    // in Unit.selectedUnit.
                                    if ((actor = findActorById(event.values[2])) != null) {
                                        if (Unit.selectedUnit != null) {
                                            removeActor(Unit.selectedUnit.slot);
                                            Unit.selectedUnit = null;
                                        }
                                        Unit pointer;
                                        (pointer = spawnActor(5, sceneActors)).initFromSpawn(5, actor.posX, actor.posY);
                                        pointer.setMode(5);
                                        pointer.attributes[0] = event.args[0];
                                        pointer.attributes[1] = event.args[1];
                                        // The second animation is used when the target has
                                        // attributes[5] == 1 and an alternative is given.
                                        if (pointer.attributes[1] != -1 && actor.attributes[5] == 1) {
                                            pointer.setAnim(pointer.attributes[1]);
                                        } else {
                                            pointer.setAnim(pointer.attributes[0]);
                                        }
                                        pointer.flags &= ~0x40;
                                        Unit.selectedUnit = pointer;
                                    }
                                    break;
                                }
                            case 85:
                                // Removes the pointer, but only while the named actor exists.
                                if (findActorById(event.values[2]) != null && Unit.selectedUnit != null) {
                                    removeActor(Unit.selectedUnit.slot);
                                    Unit.selectedUnit = null;
                                }
                                break;
                            case 86:
                                // Each arg above zero switches one thing off: sprites, crater
                                // carving (blastCrater), actors, map, timers and events. Turning
                                // the map back on requests a refresh.
                                hideSprites = event.args[0] > 0;
                                skipAnimation = event.args[1] > 0;
                                hideActors = event.args[2] > 0;
                                hideMap = event.args[3] > 0;
                                hideTimers = event.args[4] > 0;
                                hideEvents = event.args[5] > 0;
                                if (!hideMap) {
                                    refreshFlag = true;
                                    refreshStamp = Game.timestamp();
                                }
                                break;
                            case 87:
                                {
                                    Unit actor;
                                    // Puts the actor named by values[4] back into play at x
                                    // values[2] and the y that findGroundY returns for (values[2],
                                    // values[3]), with full health from attributes[11] and a fresh
                                    // animation state.
                                    if ((actor = findActorById(event.values[4])) != null) {
                                        short spawnX = event.values[2];
                                        short spawnY = event.values[3];
                                        activateActor(actor.slot);
                                        actor.cellIndex = 1;
                                        actor.kind2 = 0;
                                        actor.setFacing(-1);
                                        actor.coords[5] = 32768;
                                        actor.health = actor.attributes[11];
                                        actor.setAnim(7);
                                        actor.refreshFrame();
                                        actor.attributes[21] = 0;
                                        Unit.fallDamage = 0;
                                        actor.finished = false;
                                        actor.setState2((byte) 16);
                                        actor.attributes[10] = 0;
                                        actor.setAnim(57);
                                        actor.flags |= 0x40;
                                        actor.trySetPosition(spawnX << 16, actor.findGroundY(spawnX, spawnY, false) << 16);
                                        if (hideSprites) {
                                            Game.hintIndex = 0;
                                        }
                                    }
                                    break;
                                }
                            case 88:
                                {
                                    Unit actor;
                                    if ((actor = findActorById(event.values[2])) != null) {
                                        actor.attributes[16] = event.args[0];
                                    }
                                    break;
                                }
                            case 89:
                                {
                                    Unit actor;
                                    if ((actor = findActorById(event.values[2])) != null) {
                                        // args[0] == -1 empties the owning team's whole ammo row
                                        // (team in attributes[3]) and clears attributes[16].
                                        // Otherwise only that item is zeroed, and the selection is
                                        // cleared if the current actor holds that item.
                                        if (event.args[0] == -1) {
                                            Game.fillInts(Game.teamAmmo[actor.attributes[3]], 0);
                                            actor.attributes[16] = -1;
                                            actor.setState2((byte) 1);
                                            break;
                                        }
                                        Game.teamAmmo[actor.attributes[3]][event.args[0]] = 0;
                                        if (Game.currentActor != null && Game.currentActor == actor && Game.currentActor.attributes[16] == event.args[0]) {
                                            Game.currentActor.attributes[16] = -1;
                                            actor.setState2((byte) 1);
                                        }
                                    }
                                    break;
                                }
                            case 90:
                                // Centres the view on (values[2], values[3]) through a camera
                                // glide, then enters game state 11 with values[4] as its
                                // parameter.
                                moveCameraTo(event.values[2] - (Game.screenWidth >> 1), event.values[3] - (Game.screenHeight >> 1));
                                Game.setGameState(11);
                                Game.stateParam = event.values[4];
                                break;
                            case 91:
                                {
                                    Unit actor;
                                    if ((actor = findActorById(event.values[2])) != null) {
                                        // Hides the actor with the same 0x18 flags that
                                        // removeActor sets; a kind-29 actor also clears its bounds
                                        // from the terrain.
                                        actor.flags |= 0x18;
                                        if (actor.kind == 29) {
                                            clearActorBounds(actor);
                                        }
                                    }
                                    break;
                                }
                            case 92:
                                Game.stateTimer = 0;
                                Game.setGameState(12);
                                break;
                            case 93:
                                {
                                    Unit actor;
                                    if ((actor = findActorById(event.values[2])) != null) {
                                        // Sets the named actor's team ammo for item args[0] to
                                        // args[1].
                                        Game.teamAmmo[actor.attributes[3]][event.args[0]] = event.args[1];
                                    }
                                    break;
                                }
                            case 94:
                                {
                                    Unit actor;
                                    // Moves the named actor to (values[2], values[3]). A visible
                                    // player jumps there (args[0] == 1) or walks there. A visible
                                    // kind-29 actor gets the target in coords through mode 14 and
                                    // then returns to its mode. Anything else is placed at once.
                                    if ((actor = findActorById(event.values[4])) != null) {
                                        short moveX = event.values[2];
                                        short moveY = event.values[3];
                                        if (actor.kind == 1 && (actor.flags & 0x18) == 0) {
                                            if (event.args[0] == 1) {
                                                actor.jumpTo(moveX << 16, moveY << 16);
                                                break;
                                            }
                                            actor.walkTo(moveX << 16, moveY << 16);
                                            break;
                                        }
                                        if (actor.kind == 29 && (actor.flags & 0x18) == 0) {
                                            int savedMode = actor.cellIndex;
                                            actor.setMode(14);
                                            actor.action = -1;
                                            actor.setAnim(actor.attributes[1]);
                                            clearActorBounds(actor);
                                            actor.coords[0] = moveX << 16;
                                            actor.coords[1] = moveY << 16;
                                            actor.attributes[0] = 1;
                                            actor.setMode(savedMode);
                                            break;
                                        }
                                        actor.posX = moveX << 16;
                                        actor.posY = moveY << 16;
                                    }
                                    break;
                                }
                            case 95:
                                // Percentages become 15-bit values: 50 gives (50 << 15) / 100 =
                                // 16384.
                                Game.brightnessMin = (event.args[0] << 15) / 100;
                                Game.brightnessMax = (event.args[1] << 15) / 100;
                                if (event.args[2] > 0) {
                                    Game.playSound(187, -1, 0);
                                }
                                Game.applyBrightness();
                                break;
                            case 96:
                                setTimerMode(1);
                                hideTimers = false;
                                break;
                            case 97:
                                // Pops messages until messageCount drops below zero, then drops
                                // the active message.
                                while (Game.messageCount >= 0) {
                                    Game.popMessage(1);
                                }
                                Game.activeMessage = null;
                                break;
                            case 98:
                                {
                                    Unit actor;
                                    if ((actor = findActorById(event.values[2])) != null) {
                                        actor.setState((byte) event.values[3]);
                                    }
                                    break;
                                }
                            case 99:
                                {
                                    Unit actor;
                                    if ((actor = findActorById(event.values[2])) != null) {
                                        // A kind-13 label (style 2) appears above the actor, with
                                        // args[0] in its coords[0].
                                        spawnLabel((byte) 2, actor.posX >> 16, actor.posY >> 16).coords[0] = event.args[0];
                                    }
                                    break;
                                }
                            case 100:
                                // values[2] == 0 turns water off; any other value turns it on.
                                if (event.values[2] == 0) {
                                    Game.hasWater = false;
                                    break;
                                }
                                Game.hasWater = true;
                                break;
                            case 101:
                                {
                                    Unit actor;
                                    if ((actor = findActorById(event.values[2])) != null) {
                                        if (actor.kind == 1) {
                                            actor.setState2((byte) 11);
                                        }
                                        // Players switch to state 11 before being pushed by
                                        // (values[3], values[4]) pixels.
                                        actor.nudge(event.values[3] << 16, event.values[4] << 16);
                                    }
                                    break;
                                }
                            case 102:
                                // args[0] == 0 locks input; any other value unlocks it.
                                if (event.args[0] == 0) {
                                    Game.inputLocked = true;
                                    break;
                                }
                                Game.inputLocked = false;
                                break;
                            default:
                                break;
                        }
                    }
                }
            }
            // Random spawns of kinds 9 and 11 each tick; spawnActor refuses kind 11 once
            // limitedSpawnCount reaches 10.
            if (Game.randomInt(3) == 0) {
                spawnActor(9, sceneActors);
            }
            if (Game.randomInt(9) == 0) {
                spawnActor(11, sceneActors);
            }
            return;
        } catch (Exception e) {
            return;
        }
    }

    /**
     * Draws one frame. First the background: the parallax sprite or, in tile-map mode, the
     * wrapping tile buffer. Then the actors and terrain through sortVisibleActors and drawScene,
     * then the fade overlay. Any exception ends the frame quietly.
     */
    static void render(Canvas canvas) {
        try {
            canvas.clear(0, 0, Display.SCREEN_WIDTH, Display.SCREEN_HEIGHT);
            Canvas target = canvas;
            if (mapMode == 1) {
                // Screen position of the buffer's logical origin. The buffer holds map column
                // tileOriginX at buffer column tileScrollX, so its left edge shows map x
                // (tileOriginX - tileScrollX) × 64.
                int offsetX = cameraX - (tileOriginX - tileScrollX << 6);
                int offsetY = cameraY - (tileOriginY - tileScrollY << 6);
                int drawX = 0 - offsetX;
                int drawY = 0 - offsetY;
                int rightWidth;
                // When the wrapped buffer does not reach the right or bottom edge of the screen,
                // it is drawn again one buffer width or height further on, giving up to four
                // copies.
                if ((rightWidth = 0 + Game.screenWidth - Game.bufferWidth - drawX) > 0) {
                    int leftWidth = Game.bufferWidth + drawX;
                    int rightX = drawX + Game.bufferWidth;
                    int bottomHeight;
                    if ((bottomHeight = 0 + Game.screenHeight - Game.bufferHeight - drawY) > 0) {
                        int topHeight = Game.bufferHeight + drawY;
                        int bottomY = drawY + Game.bufferHeight;
                        target.clear(0, 0, leftWidth, topHeight);
                        target.draw(Game.bufferImage, drawX, drawY, 0);
                        target.clear(0, bottomY, leftWidth, bottomHeight);
                        target.draw(Game.bufferImage, drawX, bottomY, 0);
                        target.clear(rightX, 0, rightWidth, Game.screenHeight);
                        target.draw(Game.bufferImage, rightX, drawY, 0);
                        target.clear(rightX, bottomY, rightWidth, bottomHeight);
                        target.draw(Game.bufferImage, rightX, bottomY, 0);
                    } else {
                        target.clear(0, 0, leftWidth, Game.screenHeight);
                        target.draw(Game.bufferImage, drawX, drawY, 0);
                        target.clear(rightX, 0, rightWidth, Game.screenHeight);
                        target.draw(Game.bufferImage, rightX, drawY, 0);
                    }
                } else {
                    int bottomHeight;
                    if ((bottomHeight = 0 + Game.screenHeight - Game.bufferHeight - drawY) > 0) {
                        int topHeight = Game.bufferHeight + drawY;
                        int bottomY = drawY + Game.bufferHeight;
                        target.clear(0, 0, Game.screenWidth, topHeight);
                        target.draw(Game.bufferImage, drawX, drawY, 0);
                        target.clear(0, bottomY, Game.screenWidth, bottomHeight);
                        target.draw(Game.bufferImage, drawX, bottomY, 0);
                    } else {
                        target.clear(0, 0, Game.screenWidth, Game.screenHeight);
                        target.draw(Game.bufferImage, drawX, drawY, 0);
                    }
                }
                target.clear(0, 0, Game.screenWidth, Game.screenHeight);
            } else {
                SpriteTile.setCanvas(target);
                // The background scrolls at half camera speed and repeats every 372 pixels.
                // cameraX 1000 gives 500 % 372 = 128, so the copies start at x = -128, 244, and so
                // on.
                int scroll = cameraX / 2 % 372;
                for (int i = 0; i <= (Game.screenWidth - (372 - scroll)) / 372 + 1; i++) {
                    Game.spriteTiles[backgroundLevel].drawGroup(0, i * 372 - scroll, 0, 0);
                }
            }
            sortVisibleActors();
            drawScene(canvas);
            if (fadeAlpha < 255) {
                // Fills the screen with 0xFFFFFF carrying fadeAlpha as its top byte while the fade
                // runs.
                Game.fillRect(canvas, 16777215 + (fadeAlpha << 24), 0, 0, Game.screenWidth, Game.screenHeight);
            }
            return;
        } catch (Exception e) {
            return;
        }
    }

    /**
     * Builds the color sprite for terrain chunk Game.loadStep - 18 in the 15-wide layout; empty
     * chunks are skipped. Each solid pixel takes the color of the chunk's texture tile at that
     * spot, with tiles repeating in the 2×2 pattern from chunkTileIndex. Surface-band pixels
     * (value 2) take the level's tileColors entry instead. Relies on chunkFlags, margins and
     * currentLevel from loadLevelGraphics.
     */
    static void loadChunk() {
        int index;
        if ((index = Game.loadStep - 18) >= 0 && index <= 90) {
            int chunk = mapChunkIndex(index);
            if (chunkFlags[chunk] != 32) {
                int tile = chunkTileIndex(chunk);
                // Decoded tile pixels are cached per tile, so chunks that share a tile decode it
                // only once.
                if (chunkData == null) {
                    chunkData = new int[Game.spriteTiles[currentLevel].tileCount][];
                }
                if (chunkData[tile] == null) {
                    chunkData[tile] = new int[4096];
                    System.arraycopy(Game.spriteTiles[currentLevel].decodePixels(tile, 0, 0), 0, chunkData[tile], 0, 4096);
                }
                if (tileSprites == null) {
                    tileSprites = new short[90][];
                }
                tileSprites[index] = new short[4096];
                int column = chunk % mapChunksWide;
                int row = chunk / mapChunksWide;
                int left = column << 6;
                int top = row << 6;
                for (int px = 0; px < 64; px++) {
                    for (int py = 0; py < 64; py++) {
                        int value;
                        if ((value = terrainAt(left + px, top + py)) != 0) {
                            int offset = px + (py << 6);
                            int color = chunkData[tile][offset];
                            // Value 2 is the three-pixel band that fillTerrainColumn writes where
                            // solid terrain begins. After coloring it becomes -1, read back as 255
                            // like the rest of the solid terrain.
                            if (value == 2) {
                                setTerrain(left + px, top + py, (byte) -1);
                                color = tileColors[(currentLevel - 42) / 2];
                            }
                            tileSprites[index][offset] = Game.toColor16(color);
                        }
                    }
                }
            }
            return;
        }
    }

    /**
     * Recomputes each team's total player health and keeps the old totals in previousTeamHealth.
     * Losses of teams 0 and 1 go to the damage score. Each team's drain is its loss / 20, so a
     * drop from 300 to 240 gives 3, and any positive drain marks health as changed at this moment.
     * Nothing happens while hideSprites is on.
     */
    static void updateTeamHealth() {
        if (hideSprites) {
            return;
        }
        System.arraycopy(Game.teamHealth, 0, Game.previousTeamHealth, 0, 5);
        Game.fillInts(Game.teamHealth, 0);
        for (int i = firstPlayerIndex; i < firstPlayerIndex + playerCount; i++) {
            if (sceneActors[i].kind == 1 && !sceneActors[i].isOutOfPlay()) {
                Game.teamHealth[sceneActors[i].attributes[3]] += sceneActors[i].health;
            }
        }
        Game.addDamageScore(Game.previousTeamHealth[1] - Game.teamHealth[1] + (Game.previousTeamHealth[0] - Game.teamHealth[0]));
        for (int team = 0; team < 5; team++) {
            Game.healthDrain[team] = (Game.previousTeamHealth[team] - Game.teamHealth[team]) / 20;
            if (Game.healthDrain[team] > 0) {
                Game.healthChanged = true;
                Game.healthChangeTime = Clock.now();
            }
        }
    }

    /**
     * Sorts active actors into per-layer lists for drawScene. It keeps those whose bounds meet the
     * view enlarged by 100 pixels left and right and 80 pixels above and below; the current actor
     * is kept even off screen. Within a layer, order follows slot order.
     */
    static void sortVisibleActors() {
        Game.fillInts(actorListSizes, 0);
        for (int i = 0; i < actorCount; i++) {
            if (actorActive[i] == 1) {
                Unit actor;
                int layer = (actor = sceneActors[i]).layer;
                if (Game.rectsIntersect(cameraX - 100, cameraY - 80, Game.screenWidth + 100 + 100, Game.screenHeight + 80 + 80, (actor.posX >> 16) + actor.bounds[0],
                        (actor.posY >> 16) + actor.bounds[1], actor.bounds[2] - actor.bounds[0], actor.bounds[3] - actor.bounds[1]) || actor == Game.currentActor) {
                    actorLists[layer][actorListSizes[layer]] = sceneActors[i];
                    actorListSizes[layer]++;
                }
            }
        }
    }

    /**
     * Maps a terrain chunk index (15 per row) to a padded map chunk. Open maps add half the side
     * margin, the margin of each earlier row, and three top rows: with 21 columns, index 16 gives
     * 16 + 3 + 6 + 63 = 88, which is row 4, column 4. Closed maps have no margin, so the index is
     * unchanged.
     */
    private static int mapChunkIndex(int index) {
        int chunk = index;
        if (!closedMap) {
            chunk = index + marginChunks / 2 + index / 15 * marginChunks + marginY / 64 * mapChunksWide;
        }
        return chunk;
    }

    /**
     * Fills the scene with actors once the terrain is ready. Generated maps get decorations, a
     * terrain actor, players at random ground spots, and three objects each of kinds 15 and 16.
     * Loaded maps read the object file outlineFile + 1 and fire the level-start triggers (type
     * 65). Then particles, chunk cache and camera are set up, and team health totals, ammo, team
     * colors and per-group order numbers are assigned.
     */
    public static void populate(boolean generate, int mode) {
        if (generate) {
            int style = (currentLevel - 42) / 2;
            for (int i = 0; i < 3; i++) {
                // Three embedded decorations, one in each of the first three quarters of the
                // terrain width. Each uses sprite 26 + 3 × style or the one after it, because
                // randomRange excludes its max.
                placeDecoration(randomRange(26 + style * 3, 26 + 3 * (style + 1) - 1), marginX + i * 960 / 4, marginX + ((i + 1) * 15 << 6) / 4, true);
            }
            for (int i = 0; i < 4; i++) {
                // Four surface decorations from sprites 18–24, one in each of the first four
                // fifths of the width.
                placeDecoration(randomRange(18, 25), marginX + i * 960 / 5, marginX + ((i + 1) * 15 << 6) / 5, false);
            }
            Game.refreshMinimap();
        }
        isAtBorder = true;
        int mapFile = 0;
        if (!generate) {
            mapFile = outlineFile;
        }
        // The terrain actor is spawned first, so in a cleared pool the players spawned next get
        // consecutive slots.
        terrainActor = spawnActor(8, sceneActors);
        if (generate) {
            int[] teamSizes = Game.teamSizes;
            firstPlayerIndex = -1;
            int placed = 0;
            for (int team = 0; team < teamSizes.length; team++) {
                for (int member = 0; member < teamSizes[team]; member++) {
                    int previous = placed;
                    int x = 0;
                    int y = 0;
                    // coords[6] starts as 382 plus the placement order; the group pass at the end
                    // may overwrite it.
                    Unit player;
                    (player = spawnActor(1, sceneActors)).coords[6] = previous + 382;
                    int found = 0;
                    while (found == 0) {
                        // x spans the terrain columns of an open map (192 to 1152), and the start
                        // y spans its rows. If the start point is inside solid terrain, the search
                        // uses findGroundY(.., true) and needs y above 24; otherwise it uses
                        // findGroundY(.., false). Both cases need y < bottomLimit.
                        x = randomRange(192, 1152);
                        int startY = randomRange(192, 576);
                        player.posX = x << 16;
                        player.posY = startY << 16;
                        if (player.hitsTerrain(x << 16, startY << 16)) {
                            if ((y = player.findGroundY(x, startY, true)) > 24 && y < bottomLimit) {
                                found = 1;
                            }
                        } else if ((y = player.findGroundY(x, startY, false)) < bottomLimit) {
                            found = 1;
                        }
                        // A spot within 30 pixels of an earlier player (the larger of |dx| and
                        // |dy| under 30) is rejected and the loop tries again; there is no limit
                        // on tries.
                        if (found != 0 && firstPlayerIndex != -1) {
                            for (int other = firstPlayerIndex; other < firstPlayerIndex + previous; other++) {
                                if ((Math.abs((sceneActors[other].posX >> 16) - x) > Math.abs((sceneActors[other].posY >> 16) - y)
                                        ? Math.abs((sceneActors[other].posX >> 16) - x) : Math.abs((sceneActors[other].posY >> 16) - y)) < 30) {
                                    found = 0;
                                    break;
                                }
                            }
                        }
                    }
                    player.trySetPosition(x << 16, y << 16);
                    // The first player placed fixes the start of the player range.
                    if (firstPlayerIndex == -1) {
                        firstPlayerIndex = player.slot;
                    }
                    placed++;
                    player.setType(team);
                    if (!Game.isOnline()) {
                        // In offline games every player gets flag 0x10.
                        player.flags |= 0x10;
                    }
                    Game.teamAliveCount[team]++;
                }
            }
            playerCount = placed;
            spawnObjects(3, 15);
            spawnObjects(3, 16);
        } else {
            loadMapFile(mapFile + 1);
            fireTriggers((short) 65, null);
            Game.refreshMinimap();
        }
        ByteReader.clearBuffer();
        System.gc();
        // Scatters 40 particles over the world width and the top 384 rows (25165824 = 384 << 16).
        spawnParticles(40, currentLevel, mapWidth << 16, 25165824);
        updateChunkCache();
        resetCamera();
        // maxTeamHealth becomes the largest starting team total.
        if (!hideSprites) {
            Game.fillInts(Game.teamHealth, 0);
            for (int i = firstPlayerIndex; i < firstPlayerIndex + playerCount; i++) {
                if (sceneActors[i].kind == 1 && !sceneActors[i].isOutOfPlay()) {
                    Game.teamHealth[sceneActors[i].attributes[3]] += sceneActors[i].health;
                }
            }
            Game.maxTeamHealth = Game.teamHealth[0];
            for (int i = 1; i < Game.teamHealth.length; i++) {
                if (Game.maxTeamHealth < Game.teamHealth[i]) {
                    Game.maxTeamHealth = Game.teamHealth[i];
                }
            }
        }
        refreshFlag = true;
        // gameType 0 and 2 reset every team's ammo, using specialAmmo in gameMode 2. gameType 1
        // gives team 0 the defaults plus the banked bonusAmmo, empties the bank, and clears
        // refreshFlag when online.
        if (Game.gameType != 0 && Game.gameType != 2) {
            if (Game.gameType == 1) {
                System.arraycopy(Game.defaultAmmo, 0, Game.teamAmmo[0], 0, 30);
                for (int i = 0; i < 30; i++) {
                    Game.teamAmmo[0][i] += Game.bonusAmmo[i];
                    Game.bonusAmmo[i] = 0;
                }
                if (Game.isOnline()) {
                    refreshFlag = false;
                }
            }
        } else {
            for (int team = 0; team < 5; team++) {
                if (Game.gameMode == 2) {
                    System.arraycopy(Game.specialAmmo, 0, Game.teamAmmo[team], 0, 30);
                } else {
                    System.arraycopy(Game.defaultAmmo, 0, Game.teamAmmo[team], 0, 30);
                }
            }
        }
        // Closed maps remove item 19 from every team.
        if (closedMap) {
            for (int team = 0; team < 5; team++) {
                Game.teamAmmo[team][19] = 0;
            }
        }
        Game.round = 1;
        // Three distinct colors from randomBetween(0, 10): gameType 0 also picks team 0's color,
        // while gameType 2 keeps it on its first round. Teams 1 and 2 are rerolled together until
        // all three differ. gameType 1 uses campaign colors instead.
        if (Game.gameType == 0 || Game.gameType == 2 && Game.matchRound == 0) {
            if (Game.gameType == 0) {
                Game.teamColors[0] = Game.randomBetween(0, 10);
            }
            Game.teamColors[1] = Game.teamColors[0];
            Game.teamColors[2] = Game.teamColors[0];
            while (Game.teamColors[0] == Game.teamColors[1] || Game.teamColors[1] == Game.teamColors[2] || Game.teamColors[0] == Game.teamColors[2]) {
                Game.teamColors[1] = Game.randomBetween(0, 10);
                Game.teamColors[2] = Game.randomBetween(0, 10);
            }
        } else if (Game.gameType == 1) {
            Game.teamColors[0] = Game.campaignColors[0];
            if (Game.missionIndex != -1 && Game.missionIndex != 0) {
                Game.teamColors[1] = Game.campaignColors[Game.missionTable[Game.missionIndex][3]];
            }
        }
        // In gameType 1, when the mission's column 3 is 4, every player not on team 4 takes
        // campaignColors for its own team. Otherwise team 0 takes campaignColors[0] and all other
        // players take the mission's color. Other game types use teamColors by team.
        for (int i = 0; i < actorCount; i++) {
            if (actorActive[i] == 1 && sceneActors[i].kind == 1) {
                if (Game.gameType == 1) {
                    if (Game.missionTable[Game.missionIndex][3] == 4) {
                        if (sceneActors[i].attributes[3] != 4) {
                            sceneActors[i].setDirection(Game.campaignColors[sceneActors[i].attributes[3]]);
                        }
                    } else {
                        int color = Game.campaignColors[Game.missionTable[Game.missionIndex][3]];
                        if (sceneActors[i].attributes[3] != 0) {
                            sceneActors[i].setDirection(color);
                        } else {
                            sceneActors[i].setDirection(Game.campaignColors[0]);
                        }
                    }
                } else {
                    sceneActors[i].setDirection(Game.teamColors[sceneActors[i].attributes[3]]);
                }
            }
        }
        int[] groupCounts;
        // Players with a group index from 0 to 9 get coords[6] = 382 + 4 × group + their rank in
        // the group, in slot order: the second member of group 2 gets 382 + 8 + 1 = 391.
        Game.fillInts(groupCounts = new int[10], 0);
        for (int i = 0; i < actorCount; i++) {
            int group;
            if (actorActive[i] == 1 && sceneActors[i].kind == 1 && (group = sceneActors[i].groupIndex) >= 0 && group < 10) {
                sceneActors[i].coords[6] = 382 + (group << 2) + groupCounts[group];
                groupCounts[group]++;
            }
        }
    }

    /**
     * Loads the terrain and background sprites and sizes the world. level -1 picks 46–47 for
     * closed maps and 42–45 for open ones. Open maps get 192-pixel margins left, right and top,
     * and closed maps none; both get 64 below. An open map is thus 21×10 chunks, 1344×640 pixels,
     * with bottomLimit 576; a closed one is 15×7, 960×448, with bottomLimit 384. Each terrain
     * chunk is then classified into chunkFlags.
     */
    static void loadLevelGraphics(int level) {
        int requested = level;
        if (level != -1) {
            currentLevel = requested;
        } else if (closedMap) {
            currentLevel = Game.randomInt(2) + 46;
        } else {
            currentLevel = Game.randomInt(4) + 42;
        }
        try {
            Game.loadSprite(currentLevel);
            int background;
            switch (currentLevel) {
                case 42:
                case 43:
                    background = 48;
                    break;
                case 44:
                case 45:
                    background = 49;
                    break;
                case 46:
                case 47:
                    background = 50;
                    break;
                default:
                    background = 48;
                    break;
            }
            backgroundLevel = background;
            Game.loadSprite(background);
        } catch (Exception e) {}
        if (closedMap) {
            marginX = 0;
            marginY = 0;
            bottomMargin = 64;
        } else {
            marginX = 192;
            marginY = 192;
            bottomMargin = 64;
        }
        marginChunks = 2 * marginX / 64;
        mapChunksWide = 15 + marginChunks;
        mapChunksHigh = 6 + (marginY + bottomMargin) / 64;
        mapWidth = 960 + 2 * marginX;
        bottomLimit = (mapHeight = 384 + marginY + bottomMargin) - 64;
        if (chunkFlags == null) {
            chunkFlags = new byte[mapChunksWide * mapChunksWide];
        }
        chunkCount = mapChunksWide * mapChunksHigh;
        // Margin chunks stay at 32 (empty); only the 90 terrain chunks are rewritten below.
        Game.fillMap(chunkFlags, (byte) 32);
        // classify every terrain chunk as full (8), empty (32) or mixed (16)
        for (int i = 0; i < 90; i++) {
            int column = i % 15;
            int row = i / 15;
            int filled = 0;
            for (int py = 0; py < 64; py++) {
                // Reads terrain directly in its unpadded 960-wide layout and counts the solid
                // pixels, whatever value they hold, so 4096 means full.
                int offset = (column << 6) + (py + (row << 6)) * 960;
                for (int px = 0; px < 64; px++) {
                    filled += terrain[offset + px] != 0 ? 1 : 0;
                }
            }
            int flag;
            if (filled == 4096) {
                flag = 8;
            } else if (filled == 0) {
                flag = 32;
            } else {
                flag = 16;
            }
            int chunk = mapChunkIndex(i);
            chunkFlags[chunk] = (byte) flag;
        }
    }

    /**
     * Puts the camera at the world origin with the cursor at screen centre and the default speeds;
     * cameraMode is left as it is.
     */
    public static void resetCamera() {
        cameraMaxSpeed = 30;
        cameraSpeed = 8;
        cameraSpeedLimit = 0;
        cameraAtTarget = false;
        cursorX = Display.SCREEN_WIDTH / 2;
        cursorY = Display.SCREEN_HEIGHT / 2;
        cameraX = 0;
        cameraY = 0;
    }

    /**
     * Before the camera takes up a new actor: it sets out slowly and with no speed limit, from
     * where it is.
     */
    static void resetFocus() {
        cameraSpeed = 8;
        cameraSpeedLimit = 0;
        cameraAtTarget = false;
    }

    /**
     * Starts a mode-1 glide to (x, y), clamped at 0 here; the far-edge clamp happens in
     * updateCamera. The cursor keeps its offset from the camera during the glide.
     */
    public static void moveCameraTo(int x, int y) {
        targetX = x < 0 ? 0 : x;
        targetY = y < 0 ? 0 : y;
        camDeltaX = cursorX - cameraX;
        camDeltaY = cursorY - cameraY;
        cameraSpeed = 8;
        setCameraMode(1);
    }

    /**
     * Strengths 1, 2 and 25 give a short, mostly horizontal shake; any other strength shakes for
     * 10 ticks with more vertical range.
     */
    public static void startShake(int strength) {
        shakeTicks = 0;
        shakeActive = true;
        switch (strength) {
            case 1:
            case 2:
            case 25:
                shakeDuration = 1;
                shakeRangeX = 10;
                shakeRangeY = 1;
                return;
            default:
                shakeDuration = 10;
                shakeRangeX = 10;
                shakeRangeY = 5;
                return;
        }
    }

    /**
     * Sets the slot that mode 3 follows; if the camera is already in mode 3, only the slot
     * changes.
     */
    public static void followActor(int index) {
        focusedActorIndex = index;
        cameraSpeed = 8;
        setCameraMode(3);
    }

    /**
     * Runs the exit step of the mode being left: leaving 0 turns off Game.cameraFollow, 2
     * re-centres the cursor on the view, 3 forgets the followed actor, and 4 unlocks the cursor.
     * Asking for the current mode does nothing.
     */
    static void setCameraMode(int mode) {
        if (cameraMode == mode) {
            return;
        }
        switch (cameraMode) {
            case 0:
                Game.cameraFollow = false;
                break;
            case 2:
                cursorX = cameraX + Display.SCREEN_WIDTH / 2;
                cursorY = cameraY + Display.SCREEN_HEIGHT / 2;
                break;
            case 3:
                focusedActorIndex = -1;
                break;
            case 4:
                cursorLocked = false;
                break;
            default:
                break;
        }
        cameraMode = mode;
    }

    /**
     * Moves the camera once per tick according to its mode, then advances the fade and applies any
     * shake. Shake offsets are added after the clamps, so the view can sit a few pixels outside
     * the world for a tick.
     */
    static void updateCamera() {
        switch (cameraMode) {
            case 0:
                // Mode 0 moves the view only when the cursor comes within 80 pixels of an edge,
                // clamped to the world.
                if (cameraX > cursorX - 80 && (cameraX = cursorX - 80) < 0) {
                    cameraX = 0;
                }
                if (cameraX < cursorX + 80 - Game.screenWidth && (cameraX = cursorX + 80 - Game.screenWidth) > mapWidth - Game.screenWidth) {
                    cameraX = mapWidth - Game.screenWidth;
                }
                if (cameraY > cursorY - 80 && (cameraY = cursorY - 80) < 0) {
                    cameraY = 0;
                }
                if (cameraY + Game.screenHeight < cursorY + 80 && (cameraY = cursorY + 80 - Game.screenHeight) > mapHeight - Game.screenHeight) {
                    cameraY = mapHeight - Game.screenHeight;
                }
                break;
            case 1:
                {
                    int arrived = 0;
                    // Speed grows by 4 per tick: after a restart at 8, successive ticks move 12,
                    // 16, 20 pixels and so on, up to cameraMaxSpeed.
                    if ((cameraSpeed += 4) > cameraMaxSpeed) {
                        cameraSpeed = cameraMaxSpeed;
                    }
                    // The glide ends when a clamp pulls the camera back into the world, or on the
                    // tick after it reaches the target, when stepCameraToTarget returns false;
                    // mode 2 then takes over.
                    if (stepCameraToTarget()) {
                        if (cameraX < 0) {
                            cameraX = 0;
                            arrived = 1;
                        }
                        if (cameraX > mapWidth - Game.screenWidth) {
                            cameraX = mapWidth - Game.screenWidth;
                            arrived = 1;
                        }
                        if (cameraY < 0) {
                            cameraY = 0;
                            arrived = 1;
                        }
                        if (cameraY > mapHeight - Game.screenHeight) {
                            cameraY = mapHeight - Game.screenHeight;
                            arrived = 1;
                        }
                    } else {
                        if (cameraX < 0) {
                            cameraX = 0;
                        }
                        if (cameraX > mapWidth - Game.screenWidth) {
                            cameraX = mapWidth - Game.screenWidth;
                        }
                        if (cameraY < 0) {
                            cameraY = 0;
                        }
                        if (cameraY > mapHeight - Game.screenHeight) {
                            cameraY = mapHeight - Game.screenHeight;
                        }
                        arrived = 1;
                    }
                    cursorX = cameraX + camDeltaX;
                    cursorY = cameraY + camDeltaY;
                    if (arrived != 0) {
                        setCameraMode(2);
                    }
                    break;
                }
            case 2:
                // Mode 2 centres on the cursor, clamped to the world.
                cameraX = cursorX - (Game.screenWidth >> 1);
                cameraY = cursorY - (Game.screenHeight >> 1);
                if (cameraX < 0) {
                    cameraX = 0;
                }
                if (cameraX > mapWidth - Game.screenWidth) {
                    cameraX = mapWidth - Game.screenWidth;
                }
                if (cameraY < 0) {
                    cameraY = 0;
                }
                if (cameraY > mapHeight - Game.screenHeight) {
                    cameraY = mapHeight - Game.screenHeight;
                }
                break;
            case 3:
                {
                    Unit actor;
                    if ((actor = actorAt(focusedActorIndex)) != null) {
                        if ((cameraSpeed += 4) > cameraMaxSpeed) {
                            cameraSpeed = cameraMaxSpeed;
                        }
                        // In state 7 with an active message while online, the view sits 40 pixels
                        // higher.
                        int lift = 0;
                        if (Game.getState() == 7 && Game.activeMessage != null && Game.isOnline()) {
                            lift = 40;
                        }
                        if (actor.kind == 1 && actor == Game.currentActor && !Game.retreatActive && Unit.isAimedItem(actor.attributes[16])) {
                            // An aimed weapon shifts the view AIM_OFFSET pixels toward the actor's
                            // facing (attributes[5] is its sign).
                            targetX = (actor.posX >> 16) - (Game.screenWidth >> 1) + actor.attributes[5] * Display.AIM_OFFSET;
                        } else {
                            targetX = (actor.posX >> 16) - (Game.screenWidth >> 1);
                        }
                        targetY = (actor.posY >> 16) - (Game.screenHeight >> 1) - lift;
                        // The cursor keeps its offset from the camera while the camera follows the
                        // actor.
                        camDeltaX = cursorX - cameraX;
                        camDeltaY = cursorY - cameraY;
                        if (targetX < 0) {
                            targetX = 0;
                        }
                        if (targetX > mapWidth - Game.screenWidth) {
                            targetX = mapWidth - Game.screenWidth;
                        }
                        if (targetY < 0) {
                            targetY = 0;
                        }
                        if (targetY > mapHeight - Game.screenHeight) {
                            targetY = mapHeight - Game.screenHeight;
                        }
                        stepCameraToTarget();
                        cursorX = cameraX + camDeltaX;
                        cursorY = cameraY + camDeltaY;
                    }
                    break;
                }
            default:
                break;
        }
        // Starting from 0 with step 40, fadeAlpha reaches 255 after 7 ticks (40 × 6 = 240, then
        // capped).
        if (fadeAlpha < 255) {
            if ((fadeAlpha += fadeStep) > 255) {
                fadeAlpha = 255;
            }
            if (fadeAlpha == 255) {
                fadeStep = 40;
            }
        }
        // The shake ends on the tick its count reaches shakeDuration, but that tick still applies
        // an offset, so a duration of 10 gives 11 offsets. Even counts push the camera one way and
        // odd counts the other.
        if (shakeActive) {
            if (shakeTicks >= shakeDuration) {
                shakeActive = false;
                shakeTicks = 0;
                shakeDuration = 0;
            }
            int offsetX = (Game.randomInt(shakeRangeX) + 2) * (shakeTicks % 2 == 1 ? 1 : -1);
            int offsetY = (Game.randomInt(shakeRangeY) + 2) * (shakeTicks % 2 == 1 ? 1 : -1);
            cameraX += offsetX;
            cameraY += offsetY;
            shakeTicks++;
        }
    }

    /**
     * Moves the camera one step toward the target: cameraSpeed pixels along the longer axis and
     * the other axis in proportion, using 6 fractional bits that are dropped after the move. It
     * returns false only when the camera already sits exactly on the target, and then sets
     * cameraAtTarget; a step that lands on the target returns true. For dx 100, dy 50 and speed
     * 12, stepX = (100 × 12 << 6) / 100 = 768 (12 pixels) and stepY = 384 (6 pixels).
     */
    private static boolean stepCameraToTarget() {
        int dx = targetX - cameraX;
        int dy = targetY - cameraY;
        int absX = Math.abs(dx);
        int absY = Math.abs(dy);
        int distance = absX + absY;
        cameraAtTarget = false;
        if (distance <= 0) {
            cameraX = targetX;
            cameraY = targetY;
            cameraAtTarget = true;
            return false;
        }
        if (distance <= cameraSpeed) {
            cameraX = targetX;
            cameraY = targetY;
            cameraAtTarget = false;
            return true;
        }
        int longest = absX > absY ? absX : absY;
        int stepX = (dx * cameraSpeed << 6) / longest;
        int stepY = (dy * cameraSpeed << 6) / longest;
        int stepLength;
        // With a limit, x and y keep their ratio while the step is rescaled by cameraSpeedLimit
        // over the step's current length.
        if (cameraSpeedLimit != 0 && (stepLength = Math.abs(stepX) + Math.abs(stepY)) > cameraSpeedLimit) {
            stepX = (stepX * cameraSpeedLimit << 6) / stepLength;
            stepY = (stepY * cameraSpeedLimit << 6) / stepLength;
        }
        cameraX = (cameraX << 6) + stepX >> 6;
        cameraY = (cameraY << 6) + stepY >> 6;
        return true;
    }

    /**
     * Key-driven cursor scrolling, only in camera modes 0 and 2, and not in game state 7 during
     * turn phases 4, 7 and 11. Holding a direction gives 13, then 26 pixels per tick; reversing
     * first drops the speed to zero, and releasing stops at once. x stays at least 15 pixels from
     * the world sides. y stops at bottomLimit - 10 (310 in state 12) and at a top of 117, or 0 in
     * state 12, or 25 when the current actor's attributes[16] is 23 or 29.
     */
    public static void handleScrollKeys() {
        if (Game.getState() == 7 && (Game.turnPhase == 11 || Game.turnPhase == 4 || Game.turnPhase == 7)) {
            return;
        }
        if (cameraMode != 2 && cameraMode != 0) {
            return;
        }
        // Key 2052 moves the cursor toward smaller x and 8200 toward larger x; keys 513 and 32770
        // do the same for y.
        if (Clock.isKeyHeld(2052)) {
            if (scrollSpeedX > 0) {
                scrollSpeedX = 0;
            }
            if ((scrollSpeedX -= 13) < -26) {
                scrollSpeedX = -26;
            }
        } else if (Clock.isKeyHeld(8200)) {
            if (scrollSpeedX < 0) {
                scrollSpeedX = 0;
            }
            if ((scrollSpeedX += 13) > 26) {
                scrollSpeedX = 26;
            }
        } else {
            scrollSpeedX = 0;
        }
        if (Clock.isKeyHeld(513)) {
            if (scrollSpeedY > 0) {
                scrollSpeedY = 0;
            }
            if ((scrollSpeedY -= 13) < -26) {
                scrollSpeedY = -26;
            }
        } else if (Clock.isKeyHeld(32770)) {
            if (scrollSpeedY < 0) {
                scrollSpeedY = 0;
            }
            if ((scrollSpeedY += 13) > 26) {
                scrollSpeedY = 26;
            }
        } else {
            scrollSpeedY = 0;
        }
        if (scrollSpeedX > 0) {
            if ((cursorX += scrollSpeedX) > mapWidth - 15) {
                cursorX = mapWidth - 15;
            }
        } else if (scrollSpeedX < 0 && (cursorX += scrollSpeedX) < 15) {
            cursorX = 15;
        }
        if (scrollSpeedY > 0) {
            cursorY += scrollSpeedY;
            if (Game.getState() == 12) {
                if (cursorY > 310) {
                    cursorY = 310;
                    return;
                }
            } else if (cursorY > bottomLimit - 10) {
                cursorY = bottomLimit - 10;
                return;
            }
        } else if (scrollSpeedY < 0) {
            cursorY += scrollSpeedY;
            int top = 117;
            if (Game.getState() == 12) {
                top = 0;
            } else if (Game.getState() == 7 && (Game.currentActor.attributes[16] == 23 || Game.currentActor.attributes[16] == 29)) {
                top = 25;
            }
            if (cursorY < top) {
                cursorY = top;
            }
        }
    }

    /**
     * Keeps chunkCache matching the chunk columns starting at cameraX / 64, capped so the window
     * ends at the map's right edge. A one-column move renders only the column that comes into
     * view; a larger move or a missing cache rebuilds all viewChunksHigh × viewChunksWide chunks.
     */
    private static void updateChunkCache() {
        int column;
        if ((column = cameraX / 64) > mapChunksWide - viewChunksWide) {
            column = mapChunksWide - viewChunksWide;
        }
        // A jump of more than one column (a camera reset or a shake) refills the whole cache.
        if (Math.abs(column - cacheFirstColumn) > 1) {
            chunkCache = null;
        }
        if (chunkCache == null) {
            chunkCache = new int[viewChunksHigh][viewChunksWide][4096];
            for (int row = 0; row < viewChunksHigh; row++) {
                for (int i = 0; i < viewChunksWide; i++) {
                    System.arraycopy(renderChunkPixels(column + row * mapChunksWide + i), 0, chunkCache[row][i], 0, 4096);
                }
            }
            cacheFirstColumn = column;
            cacheColumnOffset = 0;
        }
        if (column == cacheFirstColumn) {
            return;
        }
        // the cache is a ring buffer of columns; only the newly visible column is rebuilt
        if (column < cacheFirstColumn) {
            // Moving left: the ring slot steps back (wrapping) and the new leftmost column is
            // rendered into it.
            if (--cacheColumnOffset < 0) {
                cacheColumnOffset = viewChunksWide - 1;
            }
            for (int row = 0; row < viewChunksHigh; row++) {
                System.arraycopy(renderChunkPixels(column + row * mapChunksWide), 0, chunkCache[row][cacheColumnOffset], 0, 4096);
            }
        } else {
            // Moving right: the slot of the column that left is reused for the new rightmost
            // column, column + viewChunksWide - 1, and the ring start moves one slot on. With 6
            // slots and offset 5, the new column goes to slot 5 and the offset becomes 6, which
            // the modulo reads as 0.
            if (cacheColumnOffset >= viewChunksWide) {
                cacheColumnOffset = 0;
            }
            cacheColumnOffset++;
            for (int row = 0; row < viewChunksHigh; row++) {
                System.arraycopy(renderChunkPixels(column + viewChunksWide + row * mapChunksWide - 1), 0, chunkCache[row][cacheColumnOffset - 1], 0, 4096);
            }
        }
        cacheFirstColumn = column;
    }

    /**
     * Called after a chunk's terrain has changed. A full chunk becomes mixed, since its pixels may
     * no longer all be solid, and if the chunk's column is cached its pixels are rendered again
     * into its ring slot.
     */
    private static void refreshChunk(int chunk) {
        if (chunk >= 0 && chunk <= chunkCount) {
            if (chunkFlags[chunk] == 8) {
                chunkFlags[chunk] = 16;
            }
            int column;
            if (chunkCache != null && (column = chunk % mapChunksWide) >= cacheFirstColumn && column < cacheFirstColumn + viewChunksWide) {
                System.arraycopy(renderChunkPixels(chunk), 0, chunkCache[chunk / mapChunksWide][(chunk % mapChunksWide - cacheFirstColumn + cacheColumnOffset) % viewChunksWide], 0, 4096);
            }
            return;
        }
    }

    /**
     * Renders one map chunk into scratchPixels. Terrain values 4 and 6 and above become opaque
     * colors with an 0xFF alpha byte; values 0–3 and 5 become transparent 0. Open-map chunks
     * outside the 15×6 terrain block and chunks flagged empty come back blank, and a chunk that
     * shows no pixel is flagged empty. The result is shared, so callers must copy it at once.
     */
    private static int[] renderChunkPixels(int chunk) {
        Game.fillInts(scratchPixels, 0);
        int spriteChunk = chunk;
        int column = chunk % mapChunksWide;
        int row = chunk / mapChunksWide;
        if (!closedMap) {
            if (column < marginChunks / 2 || column >= 15 + marginChunks / 2) {
                return scratchPixels;
            }
            if (row < marginY / 64 || row >= 6 + marginY / 64) {
                return scratchPixels;
            }
            // Converts a padded map position to the 15-wide tileSprites index: row 4, column 4
            // gives (4 - 3) × 15 + (4 - 3) = 16.
            spriteChunk = (row - marginY / 64) * 15 + (column - marginChunks / 2);
        }
        if (chunkFlags[chunk] == 32) {
            return scratchPixels;
        }
        int visible = 0;
        int left = chunk % mapChunksWide << 6;
        int top = chunk / mapChunksWide << 6;
        for (int px = 0; px < 64; px++) {
            for (int py = 0; py < 64; py++) {
                int value = terrainAt(left + px, top + py);
                int offset = px + (py << 6);
                if (value < 6 && value != 4) {
                    scratchPixels[offset] = 0;
                } else {
                    scratchPixels[offset] = 0xff000000 | Game.toRgb(tileSprites[spriteChunk][offset]) & 0xffffff;
                    visible++;
                }
            }
        }
        if (visible == 0) {
            chunkFlags[chunk] = 32;
        }
        return scratchPixels;
    }

    /**
     * Picks tile 0–3 of a 2×2 texture pattern: column parity plus twice the row parity, so column
     * 5, row 2 gives 1 + 0 = 1.
     */
    private static int chunkTileIndex(int chunk) {
        return chunk % mapChunksWide % 2 + (chunk / mapChunksWide % 2 << 1);
    }

    /**
     * Copies the pending world rectangle into the wrapping tile buffer. The rectangle is clipped
     * to the world window the buffer covers (origin tileOriginX/Y × 64, buffer size), moved into
     * buffer coordinates by tileScroll × 64, and split where it crosses the buffer's right and
     * bottom edges. Up to four parts are drawn, the wrapped parts starting at buffer x or y 0. The
     * rectangle is then reset.
     */
    static void flushDirtyRect() {
        if (bStarted) {
            bStarted = false;
            int left = dirtyRect[0];
            int top = dirtyRect[1];
            int width = dirtyRect[2] - dirtyRect[0];
            int height = dirtyRect[3] - dirtyRect[1];
            int clipLeft = left;
            int clipTop = top;
            int right = left + width;
            int bottom = top + height;
            int originX = tileOriginX << 6;
            int originY = tileOriginY << 6;
            int scrollX = tileScrollX << 6;
            int scrollY = tileScrollY << 6;
            int bufferWidth = Game.bufferWidth;
            int bufferHeight = Game.bufferHeight;
            if (left < originX) {
                clipLeft = originX;
            }
            if (right > originX + bufferWidth) {
                right = originX + bufferWidth;
            }
            if (right - clipLeft > 0) {
                if (top < originY) {
                    clipTop = originY;
                }
                if (bottom > originY + bufferHeight) {
                    bottom = originY + bufferHeight;
                }
                if (bottom - clipTop > 0) {
                    int destX;
                    int wrappedX;
                    if ((wrappedX = (destX = clipLeft + scrollX - originX) - bufferWidth) < 0) {
                        wrappedX = 0;
                    }
                    int spanX = right - clipLeft;
                    int firstWidth;
                    // Width drawn before the buffer's right edge; the rest wraps to x 0. With a
                    // 320-pixel buffer, destX 300 and a 50-pixel span, 20 pixels go at x 300 and
                    // 30 at x 0.
                    if ((firstWidth = bufferWidth - destX) > spanX) {
                        firstWidth = spanX;
                    }
                    int secondWidth;
                    if ((secondWidth = spanX - firstWidth) > spanX) {
                        secondWidth = spanX;
                    }
                    int secondLeft = clipLeft + spanX - secondWidth;
                    int destY;
                    int wrappedY;
                    if ((wrappedY = (destY = clipTop + scrollY - originY) - bufferHeight) < 0) {
                        wrappedY = 0;
                    }
                    int spanY = bottom - clipTop;
                    int firstHeight;
                    if ((firstHeight = bufferHeight - destY) > spanY) {
                        firstHeight = spanY;
                    }
                    int secondHeight;
                    if ((secondHeight = spanY - firstHeight) > spanY) {
                        secondHeight = spanY;
                    }
                    int secondTop = clipTop + spanY - secondHeight;
                    if (firstWidth > 0) {
                        if (firstHeight > 0) {
                            drawTileArea(destX, destY, firstWidth, firstHeight, clipLeft, clipTop, false);
                        }
                        if (secondHeight > 0) {
                            drawTileArea(destX, wrappedY, firstWidth, secondHeight, clipLeft, secondTop, false);
                        }
                    }
                    if (secondWidth > 0) {
                        if (firstHeight > 0) {
                            drawTileArea(wrappedX, destY, secondWidth, firstHeight, secondLeft, clipTop, false);
                        }
                        if (secondHeight > 0) {
                            drawTileArea(wrappedX, wrappedY, secondWidth, secondHeight, secondLeft, secondTop, false);
                        }
                    }
                }
            }
            Game.resetRect(dirtyRect);
            bStarted = true;
        }
    }

    /**
     * Switches to tile-map mode and reads file 135: one skipped byte, the tile count, one frame
     * per tile, the width and height in chunks, then two bytes per chunk into mapData. The world
     * size becomes the map size, and currentLevel 41 marks this mode for reset. A read error ends
     * loading quietly.
     */
    static void loadTileMap(int mapIndex) {
        mapMode = 1;
        try {
            ByteReader reader;
            (reader = new ByteReader(135)).read();
            currentLevel = 41;
            tileFrames = new short[tileCount = reader.read() & 0xff];
            for (int i = 0; i < tileCount; i++) {
                tileFrames[i] = reader.readValue();
            }
            mapChunksWide = reader.read() & 0xff;
            mapChunksHigh = reader.read() & 0xff;
            chunkCount = mapChunksWide * mapChunksHigh;
            mapPixelWidth = mapChunksWide << 6;
            mapPixelHeight = mapChunksHigh << 6;
            mapWidth = mapPixelWidth;
            mapHeight = mapPixelHeight;
            mapData = Game.readFully(reader, chunkCount << 1, new byte[chunkCount << 1], 0);
            reader.close();
            System.gc();
            return;
        } catch (Exception e) {
            return;
        }
    }

    /**
     * Keeps the wrapping tile buffer covering the camera. When the camera passes left of the
     * buffer's window, the ring origin moves back by the needed columns and only those columns are
     * drawn, split if they wrap past buffer column 0. Past the right edge the origin moves forward
     * in the same way, and rows work alike. A move of a whole buffer or more, or isAtBorder,
     * redraws everything around the camera.
     */
    static void updateTileScroll() {
        if (!isAtBorder) {
            int offset;
            if ((offset = cameraX - (tileOriginX << 6)) < 0) {
                int shift;
                // Columns needed to cover a negative offset, rounded up: -10 gives 73 / 64 = 1 and
                // -70 gives 2.
                if ((shift = (63 - offset) / 64) >= Game.tileBufferColumns) {
                    isAtBorder = true;
                } else {
                    tileScrollX -= shift;
                    tileOriginX -= shift;
                    if (tileScrollX < 0) {
                        int wrapped;
                        if ((wrapped = shift + tileScrollX) != 0) {
                            drawColumns(0, wrapped, tileOriginX - tileScrollX);
                        }
                        drawColumns(tileScrollX += Game.tileBufferColumns, shift - wrapped, tileOriginX);
                    } else {
                        drawColumns(tileScrollX, shift, tileOriginX);
                    }
                }
            } else if (offset > Game.bufferWidth - Game.screenWidth) {
                int shift;
                // Columns the camera has gone past the window's right slack, rounded up: 10 pixels
                // over gives 1.
                if ((shift = (offset - (Game.bufferWidth - Game.screenWidth) + 63) / 64) >= Game.tileBufferColumns) {
                    isAtBorder = true;
                } else {
                    int overflow;
                    // New columns go into buffer columns from tileScrollX on. When they run past
                    // the last buffer column, the remainder goes to column 0 and tileScrollX ends
                    // at that remainder.
                    if ((overflow = tileScrollX + shift - Game.tileBufferColumns) >= 0) {
                        drawColumns(tileScrollX, Game.tileBufferColumns - tileScrollX, tileOriginX + Game.tileBufferColumns);
                        if (overflow != 0) {
                            drawColumns(0, overflow, tileOriginX + Game.tileBufferColumns + Game.tileBufferColumns - tileScrollX);
                        }
                        tileScrollX = overflow;
                    } else {
                        drawColumns(tileScrollX, shift, tileOriginX + Game.tileBufferColumns);
                        tileScrollX += shift;
                    }
                    tileOriginX += shift;
                }
            }
        }
        if (!isAtBorder) {
            int offset;
            if ((offset = cameraY - (tileOriginY << 6)) < 0) {
                int shift;
                if ((shift = (63 - offset) / 64) >= Game.tileBufferRows) {
                    isAtBorder = true;
                } else {
                    tileScrollY -= shift;
                    tileOriginY -= shift;
                    if (tileScrollY < 0) {
                        int wrapped;
                        if ((wrapped = shift + tileScrollY) != 0) {
                            drawRows(0, wrapped, tileOriginY - tileScrollY);
                        }
                        drawRows(tileScrollY += Game.tileBufferRows, shift - wrapped, tileOriginY);
                    } else {
                        drawRows(tileScrollY, shift, tileOriginY);
                    }
                }
            } else if (offset > Game.bufferHeight - Game.screenHeight) {
                int shift;
                if ((shift = (offset - (Game.bufferHeight - Game.screenHeight) + 63) / 64) >= Game.tileBufferRows) {
                    isAtBorder = true;
                } else {
                    int overflow;
                    if ((overflow = tileScrollY + shift - Game.tileBufferRows) >= 0) {
                        drawRows(tileScrollY, Game.tileBufferRows - tileScrollY, tileOriginY + Game.tileBufferRows);
                        if (overflow != 0) {
                            drawRows(0, overflow, tileOriginY + Game.tileBufferRows + Game.tileBufferRows - tileScrollY);
                        }
                        tileScrollY = overflow;
                    } else {
                        drawRows(tileScrollY, shift, tileOriginY + Game.tileBufferRows);
                        tileScrollY += shift;
                    }
                    tileOriginY += shift;
                }
            }
        }
        if (isAtBorder) {
            isAtBorder = false;
            // Full redraw: the origin becomes the camera's chunk, capped so the buffer stays
            // inside the map, and the ring starts unrotated.
            if ((tileOriginX = cameraX / 64) > mapChunksWide - Game.tileBufferColumns) {
                tileOriginX = mapChunksWide - Game.tileBufferColumns;
            }
            if ((tileOriginY = cameraY / 64) > mapChunksHigh - Game.tileBufferRows) {
                tileOriginY = mapChunksHigh - Game.tileBufferRows;
            }
            tileScrollX = 0;
            tileScrollY = 0;
            drawTileRegion(0, 0, Game.tileBufferColumns, Game.tileBufferRows, tileOriginX, tileOriginY);
        }
    }

    /**
     * Draws count buffer columns starting at buffer column column, taken from map column
     * mapColumn. When rows are rotated by tileScrollY, buffer rows 0 to tileScrollY - 1 hold the
     * last map rows of the window, so each column is drawn in those two pieces.
     */
    private static void drawColumns(int column, int count, int mapColumn) {
        if (tileScrollY > 0) {
            drawTileRegion(column, 0, count, tileScrollY, mapColumn, tileOriginY + Game.tileBufferRows - tileScrollY);
            drawTileRegion(column, tileScrollY, count, Game.tileBufferRows - tileScrollY, mapColumn, tileOriginY);
            return;
        }
        drawTileRegion(column, 0, count, Game.tileBufferRows, mapColumn, tileOriginY);
    }

    /**
     * Row counterpart of drawColumns: when columns are rotated, buffer columns 0 to tileScrollX -
     * 1 get the window's last map columns.
     */
    private static void drawRows(int row, int count, int mapRow) {
        if (tileScrollX > 0) {
            drawTileRegion(0, row, tileScrollX, count, tileOriginX + Game.tileBufferColumns - tileScrollX, mapRow);
            drawTileRegion(tileScrollX, row, Game.tileBufferColumns - tileScrollX, count, tileOriginX, mapRow);
            return;
        }
        drawTileRegion(0, row, Game.tileBufferColumns, count, tileOriginX, mapRow);
    }

    /**
     * Clears a block of buffer tiles and draws map tiles into it, starting at (mapColumn, mapRow);
     * one-column and one-row blocks take shorter loops.
     */
    private static void drawTileRegion(int column, int row, int columns, int rows, int mapColumn, int mapRow) {
        int left = column << 6;
        int top = row << 6;
        int width = columns << 6;
        int height = rows << 6;
        Game.canvasBuffer.clear(left, top, width, height);
        SpriteTile.setCanvas(Game.canvasBuffer);
        if (columns == 1) {
            int bottom = top + height;
            int chunk = mapColumn + mapRow * mapChunksWide;
            int y = top;
            while (y < bottom) {
                drawTile(chunk, left, y);
                y += 64;
                chunk += mapChunksWide;
            }
            return;
        }
        if (rows == 1) {
            int right = left + width;
            int chunk = mapColumn + mapRow * mapChunksWide;
            int x = left;
            while (x < right) {
                drawTile(chunk, x, top);
                x += 64;
                chunk++;
            }
            return;
        }
        int right = left + width;
        int bottom = top + height;
        int chunk = mapColumn + mapRow * mapChunksWide;
        while (top < bottom) {
            int rowChunk = chunk;
            int x = left;
            while (x < right) {
                drawTile(rowChunk, x, top);
                x += 64;
                rowChunk++;
            }
            top += 64;
            chunk += mapChunksWide;
        }
    }

    /**
     * Draws the map tiles covering a world-pixel area into the buffer at (destX, destY). Areas
     * over 81920 pixels are halved along their longer side: a recursive call draws the first half
     * and the loop goes on with the rest, so 400×300 (120000) becomes two 200×300 halves. Drawing
     * starts at the chunk holding (worldX, worldY), shifted back by the part of that chunk lying
     * before the area.
     */
    private static void drawTileArea(int destX, int destY, int width, int height, int worldX, int worldY, boolean flag) {
        // split large areas so each draw stays small
        while (width * height > 81920) {
            if (width > height) {
                drawTileArea(destX, destY, width >> 1, height, worldX, worldY, flag);
                int nextX = destX + (width >> 1);
                worldX += width >> 1;
                width -= width >> 1;
                destX = nextX;
                continue;
            }
            drawTileArea(destX, destY, width, height >> 1, worldX, worldY, flag);
            int nextY = destY + (height >> 1);
            worldY += height >> 1;
            height -= height >> 1;
            destY = nextY;
        }
        SpriteTile.drawMode = 0;
        SpriteTile.setCanvas(Game.canvasBuffer);
        int column = worldX / 64;
        int row = worldY / 64;
        int chunk = column + row * mapChunksWide;
        int startX = (column << 6) - worldX;
        int y = (row << 6) - worldY;
        while (y < height) {
            int rowChunk = chunk;
            int x = startX;
            while (x < width) {
                drawTile(rowChunk, destX + x, destY + y);
                x += 64;
                rowChunk++;
            }
            y += 64;
            chunk += mapChunksWide;
        }
        int savedX = cameraX;
        int savedY = cameraY;
        cameraX = worldX;
        cameraY = worldY;
        cameraX = savedX;
        cameraY = savedY;
        SpriteTile.drawMode = 0;
    }

    /**
     * Draws a map chunk's tile at (x, y) in the buffer. Chunks outside mapData, tile 255 and
     * negative frames draw nothing. The flag byte goes to drawGroup and also moves the anchor by
     * one tile: with flag 4 set, flag 1 chooses y (set) or x (clear); without flag 4, flag 1 moves
     * x and flag 2 moves y.
     */
    private static void drawTile(int chunk, int x, int y) {
        int offset;
        if ((offset = chunk << 1) >= 0 && offset < mapData.length) {
            int tile;
            short frame;
            if ((tile = mapData[offset] & 0xff) != 255 && (frame = tileFrames[tile]) >= 0) {
                int flags;
                if (((flags = mapData[offset + 1] & 0xff) & 4) != 0) {
                    if ((flags & 1) != 0) {
                        y += 64;
                    }
                    if ((flags & 1) == 0) {
                        x += 64;
                    }
                } else {
                    if ((flags & 1) != 0) {
                        x += 64;
                    }
                    if ((flags & 2) != 0) {
                        y += 64;
                    }
                }
                Game.spriteTiles[currentLevel].drawGroup(frame, x, y, flags);
            }
            return;
        }
    }

    // uniform cubic B-spline through four consecutive path nodes, t in 16.16
    private static int[] splinePoint(int t, int node) {
        // The weights are the cubic B-spline basis times 6, in 16.16. They sum to 6 for any t, so
        // dividing by 6 gives a weighted average; at t = 0 the point is (P0 + 4 P1 + P2) / 6.
        int[] weights = new int[4];
        // t² and t³ in 16.16, computed through long products so that t × t does not overflow.
        int t2 = (int) ((long) t * t >> 16);
        int t3 = (int) ((long) t * t2 >> 16);
        weights[0] = -t3 + t2 * 3 - t * 3 + 65536;
        weights[1] = t3 * 3 - t2 * 6 + 262144;
        weights[2] = t3 * -3 + t2 * 3 + t * 3 + 65536;
        weights[3] = t3;
        int[] point = new int[2];
        for (int axis = 0; axis < 2; axis++) {
            point[axis] = ((int) ((long) weights[0] * pathNodes[node][axis] >> 16) + (int) ((long) weights[1] * pathNodes[node + 1][axis] >> 16)
                    + (int) ((long) weights[2] * pathNodes[node + 2][axis] >> 16) + (int) ((long) weights[3] * pathNodes[node + 3][axis] >> 16)) / 6;
        }
        return point;
    }

    /**
     * Turns pathNodes into parity marks in the terrain. For each spline span it samples t at 0,
     * 13107, ... up to 65535 (six samples), converts each sample to 24.8, and toggles one pixel
     * per column between consecutive samples. The very first sample only sets the start point. A
     * closed outline is finished with a span from the last sample back to the first.
     */
    private static void traceOutline(boolean closed) {
        int lastX = 0;
        int lastY = 0;
        int firstX = 0;
        int firstY = 0;
        boolean first = true;
        for (int node = 0; node < pathNodeCount - 4; node++) {
            for (int t = 0; t < 65536; t += 13107) {
                int[] point;
                if (first) {
                    first = false;
                    firstX = (point = splinePoint(t, node))[0];
                    firstY = point[1];
                } else {
                    point = splinePoint(t, node);
                    toggleSpan(lastX >> 8, lastY >> 8, point[0] >> 8, point[1] >> 8);
                }
                lastX = point[0];
                lastY = point[1];
            }
        }
        if (closed) {
            toggleSpan(lastX >> 8, lastY >> 8, firstX >> 8, firstY >> 8);
        }
    }

    /**
     * Fills the 64 pixel columns of one chunk column from the parity marks. Walking down each
     * column, every mark pixel flips inside and outside, starting inside on closed maps. Inside
     * pixels become solid -1 (read back as 255), except the entry pixel and the two after it,
     * which get 2: entering at y 100 writes 2 at rows 100–102 and -1 from row 103. On closed maps
     * the top rows are solid without a band, and outside pixels are not written.
     */
    static void fillTerrainColumn(int column) {
        int start = closedMap ? 1 : 0;
        byte edgeRun = 0;
        for (int x = column << 6; x < column + 1 << 6; x++) {
            byte inside = (byte) start;
            byte previous = (byte) start;
            for (int y = 0; y < terrainHeight; y++) {
                if ((inside ^= terrainAt(x, y)) == 0 && previous == 1) {
                    for (int i = 0; 0 - i * terrainWidth > 0 && i < 3; i++) {
                        terrain[0 - i * terrainWidth] = 2;
                    }
                }
                if (inside != 0) {
                    int value;
                    if (previous != inside) {
                        value = 2;
                        edgeRun = 3;
                    } else {
                        value = -1;
                    }
                    if (edgeRun > 0) {
                        edgeRun--;
                        value = 2;
                    }
                    setTerrain(x, y, (byte) value);
                }
                previous = inside;
            }
        }
    }

    /**
     * Flips one terrain pixel in each pixel column whose centre lies from x1 up to but not
     * including x2 (24.8 coordinates), at the row interpolated there; rows below 0 become 0.
     * Parity filling needs exactly one flip per column however steep the span is, and the
     * half-open range keeps a point shared by two spans from being flipped twice. A span within
     * one column flips nothing.
     */
    private static void toggleSpan(int x1, int y1, int x2, int y2) {
        if (x1 > x2) {
            int swapX = x1;
            x1 = x2;
            x2 = swapX;
            int swapY = y1;
            y1 = y2;
            y2 = swapY;
        }
        int startX = x1;
        int endX = x2;
        int firstColumn = startX + 128 - 1 >> 8;
        int lastColumn = endX + 128 - 1 >> 8;
        if (firstColumn == lastColumn) {
            return;
        }
        int fromY = y1 << 8;
        int toY = y2 << 8;
        int slope = (toY - fromY) / (endX - startX);
        int startValue = fromY + slope * ((firstColumn << 8) + 128 - startX);
        int endValue = toY + slope * ((lastColumn << 8) + 128 - endX);
        int current = startValue + 32768;
        int steps = lastColumn - firstColumn;
        int step = (endValue - current) / steps;
        while (steps-- > 0) {
            int row = current >> 16;
            int x = firstColumn++;
            if (row < 0) {
                row = 0;
            }
            setTerrain(x, row, (byte) (terrainAt(x, row) ^ 1));
            current += step;
        }
    }

    /**
     * One linear congruential step (multiplier 1664525, increment 1013904223, wrapping at 32 bits)
     * that updates and returns randomSeed.
     */
    private static int nextRandom() {
        return randomSeed = randomSeed * 1664525 + 1013904223;
    }

    /**
     * Picks a value from min up to max - 1 using the remainder of the next seed value's magnitude.
     * For min 10, max 13 and a seed value of -7: 10 + 7 % 3 = 11. max must exceed min.
     */
    private static int randomRange(int min, int max) {
        return min + Math.abs(nextRandom()) % (max - min);
    }

    /**
     * Walks a line between two 16.16 points one pixel at a time along its longer axis, over pixel
     * centres from the start up to but not including the end, with the other coordinate
     * interpolated in 16.16 and rounded. With draw set it writes value into each pixel and returns
     * 0. Otherwise it returns how many visited pixels are non-empty, also checking the
     * neighbouring pixel when the minor coordinate crosses into the next row or column. A line
     * that starts and ends in the same pixel does nothing.
     */
    static int traceLine(int x1, int y1, int x2, int y2, boolean draw, int value) {
        int startX = x1 >> 8;
        int endX = x2 >> 8;
        int startY = y1 >> 8;
        int endY = y2 >> 8;
        int result;
        if (Math.abs(endX - startX) >= Math.abs(endY - startY)) {
            int from = startX;
            int to = endX;
            int column = from + 128 - 1 >> 8;
            int lastColumn = to + 128 - 1 >> 8;
            int count;
            if (column == lastColumn) {
                count = 0;
            } else {
                int fromY = startY << 8;
                int toY = endY << 8;
                int slope = (toY - fromY) / (to - from);
                int startValue = fromY + slope * ((column << 8) + 128 - from);
                int endValue = toY + slope * ((lastColumn << 8) + 128 - to);
                int steps = lastColumn - column;
                int delta = endValue - startValue;
                int remaining = Math.abs(steps);
                int direction = steps < 0 ? -1 : 1;
                int current = startValue + 32768;
                int step = delta / remaining;
                if (draw) {
                    while (remaining-- > 0) {
                        setTerrain(column, current >> 16, (byte) value);
                        column += direction;
                        current += step;
                    }
                    count = 0;
                } else {
                    int hits = 0;
                    while (remaining-- > 0) {
                        int row = current >> 16;
                        hits += terrainAt(column, row) == 0 ? 0 : 1;
                        if ((current += step) >> 16 != row) {
                            hits += terrainAt(column, current >> 16) == 0 ? 0 : 1;
                        }
                        column += direction;
                    }
                    count = hits;
                }
            }
            result = count;
        } else {
            int from = startY;
            int to = endY;
            int row = from + 128 - 1 >> 8;
            int lastRow = to + 128 - 1 >> 8;
            int count;
            if (row == lastRow) {
                count = 0;
            } else {
                int fromX = startX << 8;
                int toX = endX << 8;
                int slope = (toX - fromX) / (to - from);
                int startValue = fromX + slope * ((row << 8) + 128 - from);
                int delta = toX + slope * ((lastRow << 8) + 128 - to) - startValue;
                int steps;
                int remaining = Math.abs(steps = lastRow - row);
                int direction = steps < 0 ? -1 : 1;
                int current = startValue + 32768;
                int step = delta / remaining;
                if (draw) {
                    while (remaining-- > 0) {
                        setTerrain(current >> 16, row, (byte) value);
                        row += direction;
                        current += step;
                    }
                    count = 0;
                } else {
                    int hits = 0;
                    while (remaining-- > 0) {
                        int column = current >> 16;
                        hits += terrainAt(column, row) == 0 ? 0 : 1;
                        if ((current += step) >> 16 != column) {
                            hits += terrainAt(current >> 16, row) == 0 ? 0 : 1;
                        }
                        row += direction;
                    }
                    count = hits;
                }
            }
            result = count;
        }
        return result;
    }

    // recursive midpoint displacement between two 16.16 points; leaf points become path nodes
    private static void carveCurve(int x1, int y1, int x2, int y2, int minLength, int seed) {
        // A segment shorter than minLength pixels stops splitting, and its start becomes the next
        // path node, so nodes come out in order along the path. Otherwise the straight mark is
        // erased, a midpoint is bent sideways, and both halves are marked with value 1. The first
        // half recurses with one seed step, and the loop continues on the second half with
        // another.
        while (true) {
            Game.vector[0] = x2 - x1;
            Game.vector[1] = y2 - y1;
            int length;
            if ((length = Game.vectorLength(Game.vector)) >> 16 < minLength) {
                break;
            }
            traceLine(x1, y1, x2, y2, true, 0);
            int midX = x1 + x2 >> 1;
            int midY = y1 + y2 >> 1;
            // Midpoints within 16 pixels of the terrain border are not bent.
            if (midX >> 16 >= 16 && midY >> 16 >= 16 && midX >> 16 < terrainWidth - 16 && midY >> 16 < terrainHeight - 16) {
                int ratio = Game.fixedDiv(length / terrainWidth, 65536);
                // The bend blends bendMin toward bendMax by the segment's share of the terrain
                // width, then scales by the segment's length.
                int bend = (int) ((long) (bendMin + (int) ((long) (bendMax - bendMin) * ratio >> 16)) * length >> 16);
                int dx = Game.vector[0];
                int dy = Game.vector[1];
                // The seed's low 16 bits give a signed fraction in [-0.5, 0.5) of the bend. The
                // point moves along the perpendicular (-dy, dx), stretched by bendScaleX and
                // bendScaleY.
                int offset = (int) ((long) ((seed & 0xffff) - 32768) * bend >> 16);
                midX -= (int) ((long) (int) ((long) dy * offset >> 16) * bendScaleX >> 16);
                midY += (int) ((long) (int) ((long) dx * offset >> 16) * bendScaleY >> 16);
                // A bent midpoint too near the border, or one whose halves would cross marked
                // terrain, falls back to the straight midpoint.
                if (midX >> 16 < 16 || midY >> 16 < 16 || midX >> 16 >= terrainWidth - 16 || midY >> 16 >= terrainHeight - 16
                        || traceLine(x1, y1, midX, midY, false, 0) != 0 || traceLine(midX, midY, x2, y2, false, 0) != 0) {
                    midX = x1 + x2 >> 1;
                    midY = y1 + y2 >> 1;
                }
            }
            traceLine(x1, y1, midX, midY, true, 1);
            traceLine(midX, midY, x2, y2, true, 1);
            carveCurve(x1, y1, midX, midY, minLength, (int) (seed * 1664525 + 1013904223L));
            seed = (int) (seed * 1164525 + 1013904223L + 2000000000L);
            y1 = midY;
            x1 = midX;
        }
        pathNodes[pathNodeCount][0] = x1;
        pathNodes[pathNodeCount][1] = y1;
        pathNodeCount++;
    }

    /**
     * Clears a disc of the given radius around (centerX, centerY) from the terrain. A midpoint
     * circle fills a (2r+1)-square byte mask row by row, four spans per step for the octant
     * symmetry, plus the middle row and the four extreme points. applyCraterMask then erases the
     * masked pixels, and every active player gets flag 0x400. Nothing happens while skipAnimation
     * is set.
     */
    static void blastCrater(int centerX, int centerY, int radius) {
        if (skipAnimation) {
            return;
        }
        // 4(r+1)² bytes hold the (2r+1)² mask: r = 10 needs 441 of the 484 bytes.
        byte[] mask = new byte[4 * (radius + 1) * (radius + 1)];
        // midpoint circle, filled row by row
        int error = 1 - radius;
        int stepX = 1;
        int stepY = radius * -2;
        int dx = 0;
        int dy = radius;
        int stride = (radius << 1) + 1;
        mask[radius + (radius + radius) * stride] = 1;
        mask[radius] = 1;
        mask[radius + radius + radius * stride] = 1;
        mask[0 + radius * stride] = 1;
        int middle = radius * stride;
        for (int i = 0; i <= radius + radius; i++) {
            mask[i + middle] = 1;
        }
        while (dx < dy) {
            if (error >= 0) {
                dy--;
                stepY += 2;
                error += stepY;
            }
            dx++;
            stepX += 2;
            error += stepX;
            int rowStart = (radius + dy) * stride;
            for (int i = radius - dx; i <= radius + dx; i++) {
                mask[i + rowStart] = 1;
            }
            rowStart = (radius - dy) * stride;
            for (int i = radius - dx; i <= radius + dx; i++) {
                mask[i + rowStart] = 1;
            }
            rowStart = (radius + dx) * stride;
            for (int i = radius - dy; i <= radius + dy; i++) {
                mask[i + rowStart] = 1;
            }
            rowStart = (radius - dx) * stride;
            for (int i = radius - dy; i <= radius + dy; i++) {
                mask[i + rowStart] = 1;
            }
        }
        applyCraterMask(mask, centerX - radius, centerY - radius, radius << 1, radius << 1);
        for (int i = firstPlayerIndex; i < firstPlayerIndex + playerCount; i++) {
            if (actorActive[i] == 1 && sceneActors[i].kind == 1) {
                sceneActors[i].flags |= 0x400;
            }
        }
    }

    /**
     * Erases every masked pixel (mask rows are width + 1 bytes apart) and its minimap pixel. A
     * pixel of value 4, written by spawnDebris, first sends event 0 to each live kind-34 actor
     * whose bounds contain it. The chunks the area touches above the bottom margin are then
     * refreshed.
     */
    static void applyCraterMask(byte[] mask, int left, int top, int width, int height) {
        for (int px = 0; px < width; px++) {
            for (int py = 0; py < height; py++) {
                if (mask[px + py * (width + 1)] != 0) {
                    if (terrainAt(left + px, top + py) == 4) {
                        int hitY = top + py;
                        int hitX = left + px;
                        for (int i = 0; i < actorCount; i++) {
                            if (actorActive[i] == 1 && sceneActors[i].kind == 34 && sceneActors[i].health > 0 && Game.pointInRect(hitX, hitY,
                                    (sceneActors[i].posX >> 16) + sceneActors[i].bounds[0], (sceneActors[i].posY >> 16) + sceneActors[i].bounds[1],
                                    sceneActors[i].bounds[2] - sceneActors[i].bounds[0], sceneActors[i].bounds[3] - sceneActors[i].bounds[1])) {
                                sceneActors[i].handleEvent(0, 0);
                            }
                        }
                    }
                    setTerrain(left + px, top + py, (byte) 0);
                    // World to minimap: x is scaled over the 182-pixel width, and y over rows
                    // minimapTop to 63. The middle of an open map's terrain, x = 192 + 480, maps
                    // to 480 × 182 / 960 = 91.
                    int minimapX = (left + px - marginX) * 182 / (mapWidth - 2 * marginX);
                    int minimapY = (top + py - marginY) * (64 - Game.minimapTop) / (mapHeight - marginY - bottomMargin) + Game.minimapTop;
                    if (minimapX >= 0 && minimapX < 182 && minimapY >= 0 + Game.minimapTop && minimapY < 64) {
                        Game.minimapPixels[minimapY * 182 + minimapX] = 0;
                    }
                }
            }
        }
        int firstX = left / 64 << 6;
        int firstY = top / 64 << 6;
        for (int x = firstX; x < left + width; x += 64) {
            for (int y = firstY; y < top + height; y += 64) {
                int chunk;
                if ((chunk = x / 64 + y / 64 * mapChunksWide) >= 0 && chunk < mapChunksWide * (mapChunksHigh - bottomMargin / 64)) {
                    refreshChunk(chunk);
                }
            }
        }
    }

    /**
     * Creates the 350-slot pool and the seven layer lists on first use, then clears every slot.
     */
    static void initActors() {
        if (sceneActors == null) {
            sceneActors = new Unit[350];
            actorActive = new byte[350];
            for (int i = 0; i < 350; i++) {
                sceneActors[i] = new Unit(i);
            }
            actorLists = new Unit[7][350];
            actorListSizes = new int[7];
        }
        clearActorSlots();
    }

    /**
     * Resets every slot, marks it free, and forgets the actors held elsewhere (pending, hover,
     * terrain actor).
     */
    static void clearActorSlots() {
        for (int i = 0; i < 350; i++) {
            if (sceneActors[i] != null) {
                sceneActors[i].reset();
                actorActive[i] = 0;
            }
        }
        actorCount = 0;
        Game.pendingActor = null;
        Game.hoverActor = null;
        terrainActor = null;
    }

    /**
     * Draws in this order: layer 0, the terrain (state 7 only), the aim line and trail, layers
     * 1–5, the HUD (state 7), layer 6, and a weapon icon 35 pixels above the current actor when
     * its kind2 is 3 and its attributes[16] is 1–4 or 12.
     */
    static void drawScene(Canvas canvas) {
        SpriteTile.setCanvas(canvas);
        for (int i = 0; i < actorListSizes[0]; i++) {
            actorLists[0][i].draw(canvas);
        }
        if (Game.getState() == 7) {
            int viewWidth = Game.screenWidth;
            int viewHeight = Game.screenHeight;
            int scrollX = cameraX;
            int scrollY = cameraY;
            int column = scrollX / 64;
            int row = scrollY / 64;
            int chunk = column + row * mapChunksWide;
            int startX = (column << 6) - scrollX;
            int y = (row << 6) - scrollY;
            while (y < viewHeight) {
                int rowChunk = chunk;
                int x = startX;
                while (x < viewWidth) {
                    int tile;
                    // Only non-empty chunks with a valid tile are drawn. Full chunks draw the
                    // texture tile as it is; mixed chunks pass their cached pixels as
                    // overlayPixels with drawMode 2.
                    if (rowChunk >= 0 && rowChunk < chunkCount && (chunkFlags[rowChunk] & 0x20) == 0 && (tile = chunkTileIndex(rowChunk)) >= 0
                            && tile < Game.spriteTiles[currentLevel].tileCount) {
                        if ((chunkFlags[rowChunk] & 8) != 0) {
                            SpriteTile.drawMode = 0;
                            Game.spriteTiles[currentLevel].drawGroup(tile, x, y, 0);
                        } else if ((chunkFlags[rowChunk] & 0x20) == 0) {
                            SpriteTile.drawMode = 2;
                            // Ring slot of the chunk column in the cache; the cache row is the
                            // absolute chunk row.
                            int cacheColumn = (rowChunk % mapChunksWide - cacheFirstColumn + cacheColumnOffset) % viewChunksWide;
                            int cacheRow = rowChunk / mapChunksWide;
                            SpriteTile.overlayPixels = chunkCache[cacheRow][cacheColumn];
                            Game.spriteTiles[currentLevel].drawGroup(tile, x, y, 0);
                        }
                    }
                    x += 64;
                    rowChunk++;
                }
                y += 64;
                chunk += mapChunksWide;
            }
            SpriteTile.drawMode = 0;
        }
        // The clip goes back to the whole screen for the aim line and what follows.
        canvas.clear(0, 0, Display.SCREEN_WIDTH, Display.SCREEN_HEIGHT);
        if (Game.aimActor != null && (Game.aimActor.flags & 0x18) == 0) {
            Game.drawAim(canvas, Game.aimColor);
            // Unit.drawTrail runs only once aimPower reaches 12.
            if (Game.aimPower >= 12) {
                Unit.drawTrail(Game.aimActor.posX, Game.aimActor.posY, Game.aimActor.velX, Game.shotAngle);
            }
        }
        for (int layer = 1; layer < 6; layer++) {
            for (int i = 0; i < actorListSizes[layer]; i++) {
                actorLists[layer][i].draw(canvas);
            }
        }
        if (Game.getState() == 7) {
            Game.drawHud(canvas);
        }
        for (int i = 0; i < actorListSizes[6]; i++) {
            actorLists[6][i].draw(canvas);
        }
        if (Game.currentActor != null && Game.currentActor.kind2 == 3 && (Game.currentActor.attributes[16] == 1 || Game.currentActor.attributes[16] == 2
                || Game.currentActor.attributes[16] == 3 || Game.currentActor.attributes[16] == 4 || Game.currentActor.attributes[16] == 12)) {
            int iconX = (Game.currentActor.posX >> 16) - cameraX;
            int iconY = (Game.currentActor.posY >> 16) - cameraY;
            Game.drawWeaponIcon(canvas, Game.currentActor.attributes[16], iconX, iconY - 35);
        }
    }

    /**
     * Updates the active slots below actorCount in slot order.
     */
    static void updateActors() {
        for (int i = 0; i < actorCount; i++) {
            if (actorActive[i] == 1) {
                sceneActors[i].update();
            }
        }
    }

    /**
     * Reads an object file as a stream of records, each led by a kind byte. Kinds 60–69 become
     * trigger events and 80–102 action events (at most 250 of each; Event.read parses the rest).
     * Kind 0 stamps a terrain sprite, and any other kind spawns an actor that reads its own data.
     * A read error stops loading but keeps what was already read.
     */
    static void loadMapFile(int file) {
        try {
            ByteReader reader = null;
            try {
                reader = new ByteReader(file);
                while (reader.available() > 0) {
                    int kind;
                    if ((kind = reader.read() & 0xff) >= 60 && kind <= 69) {
                        Event event;
                        if (triggerCount >= 250) {
                            event = null;
                        } else {
                            Event slot;
                            (slot = eventsA[triggerCount++]).type = (byte) kind;
                            slot.reset();
                            event = slot;
                        }
                        event.read(reader);
                        continue;
                    }
                    if (kind >= 80 && kind <= 102) {
                        Event event;
                        if (actionCount >= 250) {
                            event = null;
                        } else {
                            Event slot;
                            (slot = eventsB[actionCount++]).type = (byte) kind;
                            slot.reset();
                            event = slot;
                        }
                        event.read(reader);
                        continue;
                    }
                    if (kind != 0) {
                        Unit actor;
                        if (Game.isEffectKind(kind)) {
                            actor = spawnActor(kind, Game.effectPool);
                        } else {
                            actor = spawnActor(kind, sceneActors);
                        }
                        actor.loadFromStream(reader, kind);
                        // Players counted here form the player range, so their slots must follow
                        // one another.
                        if (kind == 1) {
                            if (firstPlayerIndex == -1) {
                                firstPlayerIndex = actor.slot;
                            }
                            playerCount++;
                            if (!Game.isOnline()) {
                                actor.flags |= 0x10;
                            }
                        }
                        // The first kind-20 actor's slot becomes missionIndex if none is set yet.
                        if (kind == 20 && Game.missionIndex == -1) {
                            Game.missionIndex = actor.slot;
                        }
                        continue;
                    }
                    // kind 0: a terrain sprite stamped at a map position
                    reader.readValue();
                    // Record layout after the kind byte: a 16-bit value and a byte that are
                    // skipped, the sprite number, the onlyEmpty flag, then x and y relative to the
                    // terrain's top-left.
                    int sprite = reader.read() & 0xff;
                    reader.read();
                    int onlyEmpty = reader.read() & 0xff;
                    short spriteX = reader.readValue();
                    short spriteY = reader.readValue();
                    stampSprite(spriteX + marginX, spriteY + marginY, sprite, onlyEmpty != 0);
                }
            } catch (Exception e) {}
            reader.close();
            ByteReader.clearBuffer();
            System.gc();
            return;
        } catch (Exception e) {
            return;
        }
    }

    /**
     * Linear search over the slots below actorCount, including inactive ones; returns null if none
     * has the id.
     */
    private static Unit findActorById(int id) {
        for (int i = 0; i < actorCount; i++) {
            if (sceneActors[i].id == id) {
                return sceneActors[i];
            }
        }
        return null;
    }

    /**
     * Returns the active actor in the slot given by the low 16 bits of index, or null for negative
     * indexes and free slots.
     */
    static Unit actorAt(int index) {
        if (index < 0) {
            return null;
        }
        int slot = index & 0xffff;
        if (actorActive[slot] == 1) {
            return sceneActors[slot];
        }
        return null;
    }

    /**
     * Takes an actor out of play. Kinds 1, 10 and 15, and kind 29 in mode 14, first erase their
     * bounds from the terrain. Non-players free their slot while players keep it, kind 29 loses
     * flag 0x20, flags 0x18 mark the actor hidden, and actorCount shrinks to one past the highest
     * active slot.
     */
    static void removeActor(int index) {
        Unit actor;
        if ((actor = sceneActors[index]).kind == 15 || actor.kind == 10 || actor.kind == 1) {
            clearActorBounds(actor);
        }
        if (actor.kind == 29 && actor.cellIndex == 14) {
            clearActorBounds(actor);
        }
        if (actor.kind != 1) {
            actorActive[index] = 0;
        }
        if (actor.kind == 29) {
            actor.flags &= ~0x20;
        }
        int last;
        for (last = actorCount - 1; last >= 0 && actorActive[last] != 1; last--) {}
        actorCount = last + 1;
        actor.flags |= 0x18;
    }

    /**
     * Reverses removeActor's hiding; a kind-29 actor is also set up again through mode 14, then
     * mode 3 with animation 13.
     */
    private static void activateActor(int index) {
        actorActive[index] = 1;
        sceneActors[index].flags &= ~0x18;
        if (sceneActors[index].kind == 29) {
            sceneActors[index].setMode(14);
            sceneActors[index].action = -1;
            sceneActors[index].setAnim(sceneActors[index].attributes[1]);
            sceneActors[index].refreshFrame();
            sceneActors[index].setMode(3);
            sceneActors[index].setAnim(13);
            sceneActors[index].flags |= 0x40;
        }
    }

    static Unit spawnSceneActor(int kind) {
        return spawnActor(kind, sceneActors);
    }

    /**
     * Takes a fresh actor either from sceneActors (first free slot, marked active, actorCount
     * grown to cover it) or from the next entry of Game.effectPool, then resets it and configures
     * it for kind. Returns null when the scene pool is full, or for kind 11 once limitedSpawnCount
     * has reached 10. Effect-pool actors keep slot 0.
     */
    private static Unit spawnActor(int kind, Unit[] pool) {
        if (kind == 11 && limitedSpawnCount >= 10) {
            return null;
        }
        int slot = 0;
        Unit actor;
        if (pool == sceneActors) {
            int i = 0;
            int free;
            while (true) {
                if (i >= 350) {
                    free = -1;
                    break;
                }
                if (actorActive[i] == 0) {
                    free = i;
                    break;
                }
                i++;
            }
            slot = free;
            if (free < 0) {
                return null;
            }
            actor = sceneActors[slot];
            actorActive[slot] = 1;
            if (kind == 29) {
                kind29Count++;
            }
            if (slot >= actorCount) {
                actorCount = slot + 1;
            }
        } else {
            actor = Game.effectPool[Game.effectPoolSize++];
        }
        actor.reset();
        actor.kind = kind;
        actor.slot = slot;
        actor.configureByType();
        return actor;
    }

    /**
     * Scatters count kind-7 particles at random 16.16 positions below maxX and maxY. Level 44 uses
     * frames 2–3 and other levels 0–1, and randomInt(101) < 50 sends a particle to layer 0.
     */
    static void spawnParticles(int count, int level, int maxX, int maxY) {
        for (int i = 0; i < count; i++) {
            Unit particle;
            (particle = spawnActor(7, sceneActors)).posX = Game.randomInt(maxX);
            particle.posY = Game.randomInt(maxY);
            int frame;
            switch (level) {
                case 44:
                    frame = 2;
                    break;
                default:
                    frame = 0;
                    break;
            }
            if (Game.randomInt(101) < 50) {
                particle.layer = 0;
            }
            if (Game.randomInt(2) == 1) {
                frame++;
            }
            particle.setAnim(frame);
        }
    }

    /**
     * Spawns a kind-25 marker with the id in counters[0] and the first two bytes in attributes;
     * returns null when the pool is full.
     */
    static Unit spawnMarker(short id, byte first, byte second, byte third) {
        Unit marker;
        if ((marker = spawnActor(25, sceneActors)) == null) {
            return null;
        }
        marker.counters[0] = id;
        marker.attributes[0] = first;
        marker.attributes[1] = second;
        marker.attributes[2] = 1;
        marker.lastTime = 0L;
        return marker;
    }

    /**
     * Sets every particle's velocity from Game.wind. x is wind × 14 in the wind's direction, plus
     * a random extra in that direction when the base is nonzero; wind 3 gives a base of 3 × 917504
     * >> 16 = 42. y is fixed at 98304, which is 1.5 in 16.16.
     */
    static void applyWind() {
        int force = (Game.wind >= 0 ? 1 : -1) * (0 + (int) (Math.abs(Game.wind) * 917504L >> 16));
        for (int i = 0; i < actorCount; i++) {
            if (actorActive[i] == 1 && sceneActors[i].kind == 7) {
                int jitter = 0;
                if (force != 0) {
                    jitter = Game.randomInt(196608);
                }
                sceneActors[i].velX = force + (force >= 0 ? 1 : -1) * jitter;
                sceneActors[i].velY = 98304;
            }
        }
    }

    /**
     * Drops a kind-10 crate at a random x in terrain columns 192–1152 and lets findGroundY settle
     * it, retrying until the ground lies above bottomLimit. On closed maps it first looks for a
     * spot not touching the terrain actor, starting at y 50 (3276800 = 50 << 16). The camera then
     * follows the crate. When gameMode is neither 3 nor 4, randomInt(100) < 25 gives contents -1
     * with animation 0; otherwise the contents come from crateContents with animation 2.
     */
    static Unit spawnCrate() {
        Unit crate;
        (crate = spawnActor(10, sceneActors)).posY = 0;
        int x = Game.randomBetween(207, 1137);
        int y = 0;
        crate.cellIndex = 12;
        crate.setAnim(3);
        crate.refreshFrame();
        crate.flags |= 0x40;
        crate.flags |= 0x20;
        crate.posX = x << 16;
        int placed = 0;
        while (placed == 0) {
            if (closedMap) {
                crate.posX = Game.randomBetween(192, 1152) << 16;
                crate.posY = 3276800;
                while (crate.canHit(terrainActor, crate.posX, crate.posY)) {
                    crate.posY = Game.randomBetween(50, 384) << 16;
                    crate.posX = Game.randomBetween(192, 1152) << 16;
                }
            } else {
                x = Game.randomBetween(192, 1152);
                y = 50;
            }
            if (!closedMap) {
                crate.posX = x << 16;
            } else {
                y = crate.posY >> 16;
                x = crate.posX >> 16;
            }
            if (closedMap) {
                y = crate.findGroundY(x, y, false);
                crate.posY = y << 16;
            } else {
                y = crate.findGroundY(x, y, false);
            }
            if (y < bottomLimit) {
                placed = 1;
            }
        }
        Game.cratesSpawned++;
        followActor(crate.slot);
        crate.cellIndex = 12;
        crate.flags |= 0x40;
        crate.flags |= 0x20;
        if (Game.gameMode != 4 && Game.gameMode != 3 && Game.randomInt(100) < 25) {
            crate.coords[0] = -1;
            crate.setAnim(0);
        } else {
            int lastType = Game.crateTypeCount - 1;
            crate.coords[0] = Game.crateContents[Game.randomInt(lastType)];
            crate.setAnim(2);
        }
        if (!Game.isOnline()) {
            Game.playSound(135, -1, 1);
        }
        return crate;
    }

    /**
     * Places three objects of kind, each with up to 40 random tries inside the terrain area. A
     * free spot drops to the ground below it; an overlapping spot rejects kinds 15 and 16, while
     * other kinds search with findGroundY(.., true). A spot then needs ground above bottomLimit
     * and 30 pixels from others of its kind. Kind 16 also needs no water and 6 pixels from kind
     * 15s; kind 15 needs no live player touching it. Objects that never fit are removed, and kind
     * 15 writes its bounds as terrain value 1.
     */
    private static void spawnObjects(int count, int kind) {
        for (int n = 0; n < 3; n++) {
            Unit object;
            (object = spawnActor(kind, sceneActors)).refreshFrame();
            boolean placed = false;
            int attempts = 0;
            while (!placed && attempts < 40) {
                int x = Game.randomBetween(marginX, 960 + marginX);
                int y = Game.randomBetween(marginY, 384 + marginY);
                object.posX = x << 16;
                object.posY = y << 16;
                int ground;
                if (!object.canHit(terrainActor, x << 16, y << 16)) {
                    if ((ground = object.findGroundY(x, y, false)) < bottomLimit) {
                        placed = true;
                    }
                } else {
                    if (kind == 16 || kind == 15) {
                        placed = false;
                        continue;
                    }
                    if ((ground = object.findGroundY(x, y, true)) > 1572864 && ground < bottomLimit) {
                        placed = true;
                    }
                }
                object.trySetPosition(x << 16, ground << 16);
                if (placed && kind == 16 && object.isInWater()) {
                    placed = false;
                }
                if (placed) {
                    int from = -1;
                    int to = -1;
                    if (kind == 15 && firstKind15Index != -1) {
                        from = firstKind15Index;
                        to = firstKind15Index + kind15Count;
                    } else if (kind == 16 && firstKind16Index != -1) {
                        from = firstKind16Index;
                        to = firstKind16Index + kind16Count;
                    }
                    if (from != -1) {
                        placed = isFarFrom(object, from, to, 30);
                    }
                    if (kind == 16 && placed && firstKind15Index != -1) {
                        placed = isFarFrom(object, firstKind15Index, firstKind15Index + kind15Count, 6);
                    }
                }
                if (placed && kind == 15) {
                    for (int i = firstPlayerIndex; i < firstPlayerIndex + playerCount; i++) {
                        if (actorActive[i] == 1 && sceneActors[i].kind == 1 && !sceneActors[i].isOutOfPlay() && object.canHit(sceneActors[i], object.posX, object.posY)) {
                            placed = false;
                            break;
                        }
                    }
                }
                attempts++;
            }
            if (!placed) {
                kind15Count--;
                if (firstKind15Index == object.slot) {
                    firstKind15Index = -1;
                }
                removeActor(object.slot);
            } else {
                if (kind == 15) {
                    fillActorBounds(object, (byte) 1);
                    if (firstKind15Index == -1) {
                        firstKind15Index = object.slot;
                    }
                    kind15Count++;
                }
                if (kind == 16) {
                    if (firstKind16Index == -1) {
                        firstKind16Index = object.slot;
                    }
                    kind16Count++;
                }
            }
        }
    }

    /**
     * True when every slot in [from, to) is at least distance pixels from actor on the larger
     * axis; a negative from starts at 0. An offset of 10 across and 35 down counts as 35.
     */
    private static boolean isFarFrom(Unit actor, int from, int to, int distance) {
        if (from < 0) {
            from = 0;
        }
        for (; from < to; from++) {
            if ((Math.abs((sceneActors[from].posX >> 16) - (actor.posX >> 16)) > Math.abs((sceneActors[from].posY >> 16) - (actor.posY >> 16))
                    ? Math.abs((sceneActors[from].posX >> 16) - (actor.posX >> 16)) : Math.abs((sceneActors[from].posY >> 16) - (actor.posY >> 16))) < distance) {
                return false;
            }
        }
        return true;
    }

    /**
     * Spawns a kind-13 label placed 25 pixels right of and 34 pixels above (x, y).
     */
    static Unit spawnLabel(byte style, int x, int y) {
        Unit label;
        (label = spawnActor(13, sceneActors)).initFromSpawn(13, x + 25 << 16, y - 34 << 16);
        label.attributes[0] = style;
        return label;
    }

    /**
     * Returns the next player slot of Game.currentTeam after the team's stored one, wrapping
     * within the player range and skipping non-players and actors that are out of play or hidden
     * (0x18). The team needs at least one such player for the loop to end.
     */
    public static int nextActorIndex() {
        int index = Game.currentActorByTeam[Game.currentTeam];
        do {
            index++;
            if (index < firstPlayerIndex) {
                index = firstPlayerIndex;
            }
            if (index > firstPlayerIndex + playerCount - 1) {
                index = firstPlayerIndex;
            }
        } while (sceneActors[index].kind != 1 || sceneActors[index].isOutOfPlay() || sceneActors[index].attributes[3] != Game.currentTeam || (sceneActors[index].flags & 0x18) != 0);
        return index;
    }

    /**
     * Hits each active actor of kinds 1, 10, 15, 16, 18 and 29 within radius pixels of (centerX,
     * centerY), both in 16.16, measuring to getScreenY. Damage falls linearly from maxDamage at
     * the centre to minDamage at the edge: min 10, max 50, radius 40 and distance 10 give 10 + 40
     * × 30 / 40 = 40. Actors whose damage rounds to 0 are skipped. Weapons 13, 15, 22, 23 and 24
     * have their own exclusions or pushes.
     */
    static void applyExplosion(int weapon, int radius, int centerX, int centerY) {
        int reach = radius << 16;
        int minDamage = Game.weaponStats[weapon][0];
        int maxDamage = Game.weaponStats[weapon][1];
        int countBonus = 0;
        if (Game.currentActor != null && Game.currentActor.attributes[12] == 1 && weapon == 12) {
            countBonus = 1;
        }
        for (int i = 0; i < actorCount; i++) {
            Unit actor;
            if (actorActive[i] == 1 && ((actor = sceneActors[i]).kind == 1 || actor.kind == 15 || actor.kind == 16 || actor.kind == 10
                    || actor.kind == 18 || actor.kind == 29) && reach != 0
                    && (weapon != 24 || actor.kind != 1 || actor.kind2 != 20 && actor != Game.currentActor)
                    && (weapon != 22 && weapon != 23 || actor.kind != 1 || actor != Game.currentActor) && (weapon != 15 || actor.kind != 1 || actor.kind2 != 24)
                    && (weapon != 24 || actor.kind != 1 || actor.attributes[13] != 1)) {
                Game.vector[0] = actor.posX - centerX;
                Game.vector[1] = actor.getScreenY() - centerY;
                int distance;
                int damage;
                if ((distance = Game.vectorLength(Game.vector)) <= reach && (damage = (minDamage << 16)
                        + (int) ((long) (maxDamage - minDamage << 16) * (int) (((long) reach - distance << 16) / reach) >> 16)) >> 16 != 0) {
                    if (weapon == 13 && actor.kind == 1) {
                        if (actor.kind2 == 18 || actor.active) {
                            continue;
                        }
                        actor.active = true;
                    }
                    // The push is the offset vector scaled by the damage and divided by 3.
                    int pushX = (int) ((long) Game.vector[0] * damage >> 16) / 3;
                    int pushY = (int) ((long) Game.vector[1] * damage >> 16) / 3;
                    if (weapon == 22 && actor.kind == 1) {
                        int angle;
                        int sine = Game.sin(angle = Game.currentActor.coords[5] * 180 >> 16);
                        int cosine = Game.cos(angle);
                        pushX = Game.currentActor.attributes[5] * (int) (983040L * sine >> 16);
                        pushY = (int) (983040L * cosine >> 16);
                        actor.attributes[20] = 1;
                    }
                    if (weapon == 23) {
                        pushX = 0;
                        pushY = 0;
                    }
                    if (weapon == 13) {
                        pushX = 131072 * (Game.vector[0] > 0 ? 1 : -1);
                        pushY = -786432;
                    }
                    actor.nudge((int) ((long) pushX << 16 >> 16), (int) ((long) pushY << 16 >> 16));
                    if (actor.kind == 1) {
                        actor.setState2((byte) 11);
                    }
                    // attributes[29] == 1 on the current actor adds half again, so 40 becomes 60.
                    if (Game.currentActor.attributes[29] == 1) {
                        damage += damage * 50 / 100;
                    }
                    actor.handleEvent(weapon, damage >> 16);
                }
            }
        }
        // Weapon 12, fired by a current actor with attributes[12] == 1, adds one to bonusCounter
        // when that actor's coords[9] is 0.
        if (countBonus != 0 && Game.currentActor.coords[9] == 0) {
            Game.bonusCounter++;
        }
    }

    /**
     * Returns the slot of the active player closest to (x, y) by |dx| + |dy| on 16.16 positions,
     * the first one found on ties, or -1 when there is none.
     */
    static int nearestPlayer(int x, int y, int unused) {
        boolean found = false;
        int best = 0;
        int bestIndex = -1;
        for (int i = 0; i < actorCount; i++) {
            if (actorActive[i] == 1 && sceneActors[i].kind == 1) {
                int distance = Math.abs(sceneActors[i].posX - x) + Math.abs(sceneActors[i].posY - y);
                if (!found || distance < best) {
                    best = distance;
                    found = true;
                    bestIndex = i;
                }
            }
        }
        return bestIndex;
    }

    /**
     * Removes kind-5 actors with cellIndex 5 and action 18 whose lastTime is exactly two turns
     * before Game.turnNumber.
     */
    static void removeFinishedEffects() {
        for (int i = 0; i < actorCount; i++) {
            if (sceneActors[i].kind == 5 && sceneActors[i].cellIndex == 5 && sceneActors[i].action == 18 && Game.turnNumber - sceneActors[i].lastTime == 2L) {
                removeActor(i);
            }
        }
    }

    /**
     * Removes every kind-25 marker below actorCount.
     */
    static void removeMarkers() {
        for (int i = 0; i < actorCount; i++) {
            if (sceneActors[i].kind == 25) {
                removeActor(i);
            }
        }
    }

    /**
     * Runs removeActor on all 350 slots, then forgets the pointer actor.
     */
    static void removeAllActors() {
        if (sceneActors == null) {
            return;
        }
        for (int i = 0; i < 350; i++) {
            removeActor(i);
        }
        Unit.selectedUnit = null;
    }

    /**
     * Returns the nearest other live player to the right of Unit.activeSprite (direction 0) or to
     * its left, judged by x only and skipping Game.skippedActorIndex. Only players closer than
     * 1000 pixels can be chosen, because the search starts at 65536000 = 1000 << 16; returns null
     * when none qualifies.
     */
    static Unit nextTargetActor(int direction) {
        int best = 65536000;
        int bestIndex = -1;
        for (int i = firstPlayerIndex; i < firstPlayerIndex + playerCount; i++) {
            if (i != Unit.activeSprite.slot && actorActive[i] == 1 && sceneActors[i].kind == 1 && sceneActors[i].slot != Game.skippedActorIndex && !sceneActors[i].isOutOfPlay()) {
                int dx = sceneActors[i].posX - Unit.activeSprite.posX;
                if (direction == 0) {
                    if (dx > 0 && dx < best) {
                        best = dx;
                        bestIndex = i;
                    }
                } else if (dx < 0 && Math.abs(dx) < Math.abs(best)) {
                    best = dx;
                    bestIndex = i;
                }
            }
        }
        if (bestIndex == -1) {
            return null;
        }
        return sceneActors[bestIndex];
    }

    /**
     * Adds weaponStats[23][0] to coords[9] of each marked player, once: statusApplied then blocks
     * further calls. gameMode 4 skips it.
     */
    static void applyStatusBonus() {
        if (Game.gameMode != 4 && !Game.statusApplied) {
            for (int i = firstPlayerIndex; i < firstPlayerIndex + playerCount; i++) {
                if (actorActive[i] == 1 && sceneActors[i].marked && sceneActors[i].kind == 1) {
                    sceneActors[i].coords[9] += Game.weaponStats[23][0];
                }
            }
            Game.statusApplied = true;
            return;
        }
    }

    /**
     * Leaves a kind-34 actor at source's position with a frame picked from its velocity, and
     * stamps that frame of sprite 2 into the terrain as value 4, over solid pixels too.
     * applyCraterMask later links value-4 pixels back to kind-34 actors.
     */
    static void spawnDebris(Unit source) {
        if (source == null) {
            return;
        }
        Unit debris;
        (debris = spawnActor(34, sceneActors)).frame = source.computeFrame(source.velX, source.velY);
        debris.posX = source.posX;
        debris.posY = source.posY;
        debris.flags |= 0x20;
        debris.refreshFrame();
        debris.flags &= ~0x20;
        stampSpriteFrame(debris.posX >> 16, debris.posY >> 16, 2, debris.frame, (byte) 4, false);
    }

    /**
     * Writes a terrain byte at world (x, y) after subtracting the margins; points outside the
     * 960×384 terrain are ignored.
     */
    private static void setTerrain(int x, int y, byte value) {
        if (x < terrainWidth + marginX && y < terrainHeight + marginY && x >= marginX && y >= marginY) {
            int offset = x - marginX + (y - marginY) * terrainWidth;
            terrain[offset] = value;
            return;
        }
    }

    /**
     * Reads the terrain byte at world (x, y) as 0–255, so a stored -1 reads as 255. Outside the
     * terrain it reads 0, which means empty.
     */
    public static int terrainAt(int x, int y) {
        if (x < terrainWidth + marginX && y < terrainHeight + marginY && x >= marginX && y >= marginY) {
            int offset = x - marginX + (y - marginY) * terrainWidth;
            return terrain[offset] & 0xff;
        }
        return 0;
    }

    /**
     * Checks the pixel one row lower, so placeDecoration stops with y on the last open pixel above
     * the surface.
     */
    static boolean isOpenBelow(int x, int y) {
        if (0 == terrainAt(x, y + 1)) {
            return true;
        }
        return false;
    }

    /**
     * Writes value 5 over the bounds of each live player; isBlocked with ignoreMarks treats those
     * pixels as free.
     */
    static void markPlayers() {
        for (int i = firstPlayerIndex; i < firstPlayerIndex + playerCount; i++) {
            if (actorActive[i] == 1 && sceneActors[i].kind == 1 && !sceneActors[i].isOutOfPlay()) {
                fillActorBounds(sceneActors[i], (byte) 5);
            }
        }
    }

    /**
     * Sets the terrain under each live player's bounds to empty, removing markPlayers' value 5 and
     * anything else there.
     */
    static void clearPlayers() {
        for (int i = firstPlayerIndex; i < firstPlayerIndex + playerCount; i++) {
            if (actorActive[i] == 1 && sceneActors[i].kind == 1 && !sceneActors[i].isOutOfPlay()) {
                clearActorBounds(sceneActors[i]);
            }
        }
    }

    /**
     * Fills the actor's bounds box with value; bounds holds left, top, right and bottom relative
     * to the actor's pixel position, with the right and bottom edges excluded.
     */
    static void fillActorBounds(Unit actor, byte value) {
        int left = (actor.posX >> 16) + actor.bounds[0];
        int top = (actor.posY >> 16) + actor.bounds[1];
        int width = actor.bounds[2] - actor.bounds[0];
        int height = actor.bounds[3] - actor.bounds[1];
        for (int x = left; x < left + width; x++) {
            for (int y = top; y < top + height; y++) {
                setTerrain(x, y, value);
            }
        }
    }

    /**
     * Sets the same box as fillActorBounds to empty.
     */
    static void clearActorBounds(Unit actor) {
        int left = (actor.posX >> 16) + actor.bounds[0];
        int top = (actor.posY >> 16) + actor.bounds[1];
        int width = actor.bounds[2] - actor.bounds[0];
        int height = actor.bounds[3] - actor.bounds[1];
        for (int x = left; x < left + width; x++) {
            for (int y = top; y < top + height; y++) {
                setTerrain(x, y, (byte) 0);
            }
        }
    }

    /**
     * Tests five points of a width×height box at (x, y): the four corners and the centre. Values
     * up to the limit count as free: 0 normally, or 5 with ignoreMarks, so player marks (value 5)
     * and lower values pass.
     */
    static boolean isBlocked(int x, int y, int width, int height, boolean ignoreMarks) {
        int limit = 0;
        if (ignoreMarks) {
            limit = 5;
        }
        if (terrainAt(x, y) <= limit && terrainAt(x + width, y) <= limit && terrainAt(x, y + height) <= limit
                && terrainAt(x + width / 2, y + height / 2) <= limit && terrainAt(x + width, y + height) <= limit) {
            return false;
        }
        return true;
    }

    /**
     * Like isBlocked, but around a centre point: it tests the centre and the four corners at
     * ±halfWidth, ±halfHeight. ignoreOutline lets value 1 pass.
     */
    static boolean isBlockedAround(int x, int y, int halfWidth, int halfHeight, boolean ignoreOutline) {
        int limit = 0;
        if (ignoreOutline) {
            limit = 1;
        }
        if (terrainAt(x - halfWidth, y - halfHeight) <= limit && terrainAt(x + halfWidth, y - halfHeight) <= limit && terrainAt(x, y) <= limit
                && terrainAt(x - halfWidth, y + halfHeight) <= limit && terrainAt(x + halfWidth, y + halfHeight) <= limit) {
            return false;
        }
        return true;
    }

    static void setTimerMode(int mode) {
        if (timerMode == mode) {
            return;
        }
        timerMode = mode;
    }

    /**
     * Per-tick timer check. During a retreat it ends the retreat (state 5, timer stopped) when the
     * retreat time runs out, when skipRetreat is set, or when key 4112 is pressed at least 6
     * frames in while every live player has kind2 1, 2 or 28 and no kind-16 actor has kind2 1 or
     * 2; it never does so while Game.busy. Otherwise it recomputes turnTimeLeft, warns under 6
     * seconds, and ends the turn at zero during phases 2, 3 and 4.
     */
    static void updateTimer() {
        if (timerMode == 0) {
            return;
        }
        if (Game.retreatActive && !hideSprites) {
            boolean finished = false;
            if (Game.currentActor != null && Clock.isKeyPressed(4112) && Game.frameCount - Game.retreatStartFrame >= 6) {
                finished = true;
                for (int i = firstPlayerIndex; i < firstPlayerIndex + playerCount; i++) {
                    if (sceneActors[i].kind2 != 1 && sceneActors[i].kind2 != 2 && sceneActors[i].kind2 != 28 && !sceneActors[i].isOutOfPlay()) {
                        finished = false;
                    }
                }
                for (int i = 0; i < actorCount; i++) {
                    if (actorActive[i] == 1 && sceneActors[i].kind == 16 && (sceneActors[i].kind2 == 2 || sceneActors[i].kind2 == 1)) {
                        finished = false;
                    }
                }
            }
            if ((finished || Clock.now() - retreatStartTime > retreatDuration || Game.skipRetreat) && !Game.busy) {
                Game.retreatActive = false;
                setTimerMode(0);
                Game.setGameState(5);
            }
            return;
        }
        if (hideSprites) {
            return;
        }
        // Example: start 0, duration 46000, a 3000 ms pause and now 20000 leave 46000 - 20000 +
        // 3000 = 29000 ms.
        if ((turnTimeLeft = turnStartTime + turnDuration - Clock.now() + pausedTime) < 6000L && (Game.soundFlags & 1) == 0) {
            Game.playWarning(1);
        }
        if (turnTimeLeft <= 0L && (Game.turnPhase == 2 || Game.turnPhase == 4 || Game.turnPhase == 3)) {
            Game.setGameState(5);
            if (Game.currentActor != null && Game.currentActor.kind2 == 2) {
                Game.currentActor.setState2((byte) 1);
            }
        }
    }

    /**
     * Starts a fresh turn countdown with no pause time.
     */
    static void startTimer() {
        pausedTime = 0L;
        turnStartTime = Clock.now();
        turnTimeLeft = turnDuration;
        setTimerMode(2);
    }

    /**
     * Clears the pause total and sets timer mode 1.
     */
    static void resetPause() {
        pausedTime = 0L;
        setTimerMode(1);
    }

    /**
     * A current actor with attributes[12] == 1 starts the retreat phase and its clock, and offline
     * a message is queued if none is showing. A current actor with attributes[12] == 0 stops the
     * timer instead.
     */
    static void startRetreat() {
        if (Game.currentActor != null && Game.currentActor.attributes[12] == 1) {
            Game.retreatActive = true;
            retreatStartTime = Clock.now();
            Game.retreatStartFrame = Game.frameCount;
            if (!Game.isOnline() && Game.activeMessage == null) {
                Game.queueMessage(249);
            }
        }
        if (Game.currentActor.attributes[12] == 0) {
            setTimerMode(0);
        }
    }

    static void stopTimer() {
        setTimerMode(0);
    }

    static void enableTimer() {
        setTimerMode(2);
    }

    /**
     * Turns the stored pause total into the pause start minus that total; see pausedTime.
     */
    static void pauseTimer() {
        pausedTime = Clock.now() - pausedTime;
        setTimerMode(0);
    }

    /**
     * Works only on a stopped timer: now minus the stored value gives the new pause total. A first
     * pause from 10000 to 13000 stores 10000, then 3000; a second pause from 20000 to 21000 stores
     * 17000, then 4000.
     */
    static void resumeTimer() {
        if (timerMode != 0) {
            return;
        }
        pausedTime = Clock.now() - pausedTime;
        setTimerMode(1);
    }

    /**
     * For each active zone trigger (type 60) that matches this actor, or any actor when values[5]
     * == -1, counts entries into its area, meaning moves from a point outside to a point inside.
     * The trigger fires when the count reaches args[1], and counting then starts again from zero.
     */
    static void checkZoneTriggers(Unit actor, int oldX, int oldY) {
        for (int i = 0; i < triggerCount; i++) {
            if (eventsA[i].type == 60) {
                Event event = eventsA[i];
                int previousY = oldY >> 16;
                int previousX = oldX >> 16;
                if (event.active && (event.values[5] == -1 || actor.id == event.values[5])) {
                    if (event.contains(actor.posX >> 16, actor.posY >> 16) && !event.contains(previousX, previousY)) {
                        event.args[2]++;
                    }
                    if (event.args[2] >= event.args[1]) {
                        event.fire();
                        event.args[2] = 0;
                    }
                }
            }
        }
    }

    /**
     * Fires active triggers of the given type when their condition holds: 63 when the actor with
     * id values[5] is inside the area, 65 always, 66 when the actor's attributes[16] equals
     * args[1], 67 when team args[1]'s alive count is 0, 68 when kind29Count equals args[1], 69
     * when Game.goalCount equals values[1]. Types 63 and 66 need a non-null actor.
     */
    static void fireTriggers(short type, Unit actor) {
        for (int i = 0; i < triggerCount; i++) {
            if (eventsA[i].type == type) {
                Event event = eventsA[i];
                if (event.active) {
                    switch (event.type) {
                        case 63:
                            if (actor.id == event.values[5] && event.contains(actor.posX >> 16, actor.posY >> 16)) {
                                event.fire();
                            }
                            break;
                        case 65:
                            event.fire();
                            break;
                        case 66:
                            if (actor.attributes[16] == event.args[1]) {
                                event.fire();
                            }
                            break;
                        case 67:
                            if (Game.teamAliveCount[event.args[1]] == 0) {
                                event.fire();
                            }
                            break;
                        case 68:
                            if (kind29Count == event.args[1]) {
                                event.fire();
                            }
                            break;
                        case 69:
                            if (Game.goalCount == event.values[1]) {
                                event.fire();
                            }
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * A team's selection changed: the HUD shows it anew.
     */
    static void refreshSelection() {
        Game.hudDirty = true;
        Game.hudChangeTime = Clock.now();
    }

    /**
     * Looks up an event by id, first among triggers and then among actions; returns null when no
     * event has that id.
     */
    static Event findEvent(int id) {
        for (int i = 0; i < triggerCount; i++) {
            if (eventsA[i].id == id) {
                return eventsA[i];
            }
        }
        for (int i = 0; i < actionCount; i++) {
            if (eventsB[i].id == id) {
                return eventsB[i];
            }
        }
        return null;
    }
}
