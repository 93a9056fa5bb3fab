package unnamed;

import java.awt.Color;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.util.ArrayDeque;
import java.util.Random;

/**
 * The main class: the shared state of a match, the number and drawing helpers the scene and its
 * units call, the messages, and the start. Positions are 16.16 fixed point; angles are whole
 * degrees.
 */
public final class Game {
    /**
     * Everything that measures the screen reads these, including the HUD layout and the camera
     * centring in setGameState.
     */
    static int screenWidth = Display.SCREEN_WIDTH;
    static int screenHeight = Display.SCREEN_HEIGHT;
    /**
     * One frame of the game loop in milliseconds.
     */
    static final int FRAME_MS = 50;
    static int frameCount;
    /**
     * 7 while a match is played.
     */
    private static int state = 7;

    static int getState() {
        return state;
    }

    static Random random = new Random();
    static int[] vector = new int[2];

    /**
     * 0 to n - 1; 0 when n is not positive.
     */
    static int randomInt(int n) {
        // nextInt would throw on 0 or a negative bound, so those return 0 instead.
        return n <= 0 ? 0 : random.nextInt(n);
    }

    /**
     * From the lower bound up to, not including, the upper one, in either order.
     */
    static int randomBetween(int a, int b) {
        int lo = Math.min(a, b);
        int hi = Math.max(a, b);
        // The mask keeps nextLong non-negative, and the long subtraction keeps the span from
        // overflowing. randomBetween(5, 2) gives 2, 3 or 4, and equal bounds give the bound.
        return lo == hi ? lo : lo + (int) ((random.nextLong() & Long.MAX_VALUE) % ((long) hi - lo));
    }

    /**
     * 16.16 sine of any whole angle.
     */
    static int sin(int degrees) {
        // The result is 16.16: sin(90) is 65536 and sin(30) is 32768.
        return (int) Math.round(Math.sin(Math.toRadians(degrees)) * 65536);
    }

    static int cos(int degrees) {
        // Shifting by a quarter turn gives the cosine: cos(0) is sin(90), which is 65536.
        return sin(degrees + 90);
    }

    /**
     * Degrees from straight down (+y), signed by x: -180 to 180.
     */
    static int angleOf(int x, int y) {
        // x comes first in atan2, so 0 points along +y. (1, 0) gives 90, (-1, 0) gives -90 and (0,
        // -1) gives 180.
        return (int) Math.round(Math.toDegrees(Math.atan2(x, y)));
    }

    static long sqrt(long v) {
        // The double root can be one off for large values, so the two loops settle on the exact
        // floor: sqrt(10) is 3. Callers pass sums of squares, which are never negative.
        long r = (long) Math.sqrt(v);
        while (r * r > v) {
            r--;
        }
        while ((r + 1) * (r + 1) <= v) {
            r++;
        }
        return r;
    }

    /**
     * Length of (v[0], v[1]), both 16.16, in 16.16; v is left as the unit vector along it.
     */
    static int vectorLength(int[] v) {
        // The root of a sum of 16.16 squares is itself 16.16. (3.0, 4.0) gives 327680, which is
        // 5.0, and v becomes (39321, 52428), about 0.6 and 0.8. The length is 0 only for (0, 0),
        // which is left alone.
        int length = (int) sqrt((long) v[0] * v[0] + (long) v[1] * v[1]);
        if (length != 0) {
            v[0] = (int) (((long) v[0] << 16) / length);
            v[1] = (int) (((long) v[1] << 16) / length);
        }
        return length;
    }

    static int distance(int dx, int dy) {
        // Squares are taken in long: a dx of 50000 squared is past the int range.
        return (int) sqrt((long) dx * dx + (long) dy * dy);
    }

    static int mulFixed(int a, int b) {
        // 1.5 x 2.0 is 98304 x 131072 >> 16 = 196608, which is 3.0. The shift rounds a negative
        // product down.
        return (int) ((long) a * b >> 16);
    }

    static int fixedDiv(int a, int b) {
        // 1.0 / 2.0 is (65536 << 16) / 131072 = 32768. A b of 0 throws ArithmeticException.
        return (int) (((long) a << 16) / b);
    }

    static int[] clipRect = new int[4];
    /**
     * Left, top, right and bottom of the frame a sprite set last measured.
     */
    static int[] baseBounds = new int[4];

    /**
     * Both rectangles are x, y, width, height; touching edges do not overlap.
     */
    static boolean rectsIntersect(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2) {
        // The tests are strict, so touching edges do not overlap and a rectangle of zero width or
        // height overlaps nothing.
        return x1 < x2 + w2 && x2 < x1 + w1 && y1 < y2 + h2 && y2 < y1 + h1;
    }

    /**
     * The point with r pixels around it against the rectangle.
     */
    static boolean hitsRect(int x, int y, int w, int h, int px, int py, int r) {
        // The point becomes a square of side 2r, so an r of 0 never hits.
        return rectsIntersect(x, y, w, h, px - r, py - r, 2 * r, 2 * r);
    }

    static boolean pointInRect(int px, int py, int x, int y, int w, int h) {
        // The rectangle is half-open: x + w and y + h are outside.
        return px >= x && px < x + w && py >= y && py < y + h;
    }

    static int[] setRect(int[] r, int a, int b, int c, int d) {
        r[0] = a;
        r[1] = b;
        r[2] = c;
        r[3] = d;
        return r;
    }

    /**
     * Grows the left, top, right, bottom box to take in the x, y, width, height rectangle.
     */
    static void unionRect(int[] dst, int[] box, int[] rect) {
        int left = Math.min(box[0], rect[0]);
        int top = Math.min(box[1], rect[1]);
        // rect holds a width and a height, so its right and bottom are x + w and y + h.
        int right = Math.max(box[2], rect[0] + rect[2]);
        int bottom = Math.max(box[3], rect[1] + rect[3]);
        setRect(dst, left, top, right, bottom);
    }

    static void resetRect(int[] r) {
        // The inverted box has left above right, so the first unionRect takes each side from the
        // rectangle it is given.
        setRect(r, 1073741824, 1073741824, -1073741824, -1073741824);
    }

    static void fillInts(int[] a, int v) {
        java.util.Arrays.fill(a, v);
    }

    static void fillMap(byte[] a, byte v) {
        java.util.Arrays.fill(a, v);
    }

    static short toColor16(int rgb) {
        // This keeps the top 5 bits of red, 6 of green and 5 of blue: 0xffffff becomes 0xffff.
        return (short) ((rgb >> 8 & 0xf800) | (rgb >> 5 & 0x7e0) | (rgb >> 3 & 0x1f));
    }

    static int toRgb(short c) {
        // The dropped low bits come back as zeros, so a round trip of white gives 0xf8fcf8.
        return (c & 0xf800) << 8 | (c & 0x7e0) << 5 | (c & 0x1f) << 3;
    }

    static short[] readShorts(ByteReader stream, int count, short[] dst, int off) throws IOException {
        if (dst == null) {
            // A new array is off + count long, so its first off entries stay 0.
            dst = new short[off + count];
        }
        for (int i = 0; i < count; i++) {
            dst[off + i] = stream.readValue();
        }
        return dst;
    }

    static byte[] readFully(ByteReader reader, int len, byte[] dst, int off) throws IOException {
        // If fewer than len bytes are left, this throws EOFException and dst is left untouched.
        reader.read(dst, off, len);
        return dst;
    }

    /**
     * Sprite set k comes from resources 11 + 2k and 12 + 2k; sets are loaded when first needed.
     */
    static SpriteTile[] spriteTiles = new SpriteTile[61];
    /**
     * Per sprite set, bit 0 asks for prebuilt frames; sets past the end always get them.
     */
    static byte[] kindFlags = new byte[0];
    static int loadStep;
    static int[] levelVariantCounts = {1};
    static int mapStyle;
    static Object chunkDataSrc;
    static Object chunkDataAlt;
    static Unit[] effectPool = new Unit[64];
    static int effectPoolSize;

    static {
        // This block must stay below the pool's declaration, since static initialisers run in
        // source order. startMatch only resets effectPoolSize, so these 64 objects are reused from
        // match to match.
        for (int i = 0; i < effectPool.length; i++) {
            effectPool[i] = new Unit(i);
        }
    }

    static void ensureSprite(int id) {
        // ensureSprite keeps a set that is already loaded. loadSprite below always replaces it.
        if (spriteTiles[id] == null) {
            spriteTiles[id] = new SpriteTile(id);
        }
    }

    static void loadSprite(int id) {
        spriteTiles[id] = new SpriteTile(id);
    }

    static void unloadLevel(int id) {
        spriteTiles[id] = null;
    }

    /**
     * Map objects of these kinds are timed ambient effects; they are kept apart from the scene.
     */
    static boolean isEffectKind(int kind) {
        return kind == 28 || kind == 30;
    }

    static int timestamp() {
        return frameCount;
    }

    /**
     * 0 a single match, 1 a campaign level, 2 a match of a series.
     */
    static int gameType;
    /**
     * The match variant: 0 the computer plays every team but team 0, 1 close-range hits kill, 2
     * every team has the special ammunition, 3 one hit kills, 4 no damage.
     */
    static int gameMode = 2;
    static int matchRound;
    static int round;
    static int[] teamSizes = {3, 3};
    /**
     * Per team, the group of its death animation.
     */
    static int[] teamTypes = {0, 1, 2, 3, 4};
    static int[] teamColors = new int[5];
    static int[] campaignColors = {0, 1, 2, 3, 4, 5};
    static int[][] missionTable = {{0, 0, 0, 1}};
    static int missionIndex = -1;
    static int retreatSeconds = 8;
    static int ticksPerSecond;
    static boolean hasWater;
    /**
     * 16.16; its sign is the direction.
     */
    static int wind;
    static boolean suddenDeath;

    /**
     * Only campaign levels keep their units hidden until the script shows them.
     */
    static boolean isOnline() {
        return gameType != 1;
    }

    static Unit currentActor;
    static int activeIndex = -1;
    static int currentTeam;
    static int[] currentActorByTeam = new int[5];
    static int[] teamTurns = new int[5];
    static int[] teamAliveCount = new int[5];
    static int[] teamHealth = new int[5];
    static int[] previousTeamHealth = new int[5];
    static int[] healthDrain = new int[5];
    static int maxTeamHealth;
    static boolean healthChanged;
    static long healthChangeTime;
    static Unit activeVehicle;
    static Unit trackedUnit;
    static int trackTimer;
    static int targetIndex = -1;
    static int targetX;
    static int targetY;
    static int selectedIndex = -1;
    static int skippedActorIndex = -1;
    static Unit leftCursor;
    static Unit rightCursor;
    static Unit hoverActor;
    static Unit pendingActor;
    static Object activeTarget;
    static Object pendingAction;
    static boolean cameraFollow;
    static boolean selecting;
    static boolean skipEvents;

    /**
     * Uses of the item this turn.
     */
    static int useCount;
    static int turnNumber;
    static int turnCounter;
    static int roundCount;
    static boolean turnLocked;
    static boolean retreatActive;
    static int retreatStartFrame;
    static boolean skipRetreat;
    static boolean busy;
    static int idleTicks;
    static int goalCount;
    static boolean statusApplied;
    static int stateParam;
    static int stateTimer;
    static int exitReason;
    static int viewMode;
    static int wave;
    /**
     * 3 a human plays the current unit (and aims at a target), 2 the computer does, 5 the unit's
     * action is over and the turn ends once all has settled, 11 a scripted camera move.
     */
    static int turnPhase;

    /**
     * An action over (5) leaves the unit under control while it retreats from its shot or has
     * uses of its item left this turn, as long as its turn time is not up and it still stands.
     */
    static void setGameState(int phase) {
        // Control stays while the unit retreats or has uses left, where this use counts as one:
        // with 2 uses a turn, useCount 0 gives 1 < 2. Time must also be left, the unit must stand,
        // and playerHit must be false.
        if (phase == 5 && currentActor != null && (retreatActive || useCount + 1 < currentActor.getUsesPerTurn())
                && GameScene.turnTimeLeft > 0 && !currentActor.isOutOfPlay() && !playerHit) {
            phase = controlPhase();
        }
        if (phase == 3 && currentActor != null) {
            // Aiming at a target: a computer-run unit keeps the phase it plays in.
            phase = controlPhase();
        }
        if (phase == 5) {
            // The turn is over: there is nothing left to retreat from.
            retreatActive = false;
        }
        // In phase 11, frame counts this timer up against stateParam, so each new phase starts it
        // from 0.
        stateTimer = 0;
        if (phase == 3 && Unit.choosingTarget && currentActor != null) {
            // Choosing a target: the camera goes to the unit, and the cursor with it.
            GameScene.moveCameraTo((currentActor.posX >> 16) - screenWidth / 2, (currentActor.posY >> 16) - screenHeight / 2);
        }
        turnPhase = phase;
    }

    private static int controlPhase() {
        // attributes[12] of 1 is a human player. Any other value gives the computer's phase.
        return currentActor.attributes[12] == 1 ? 3 : 2;
    }

    static void setViewMode(int mode) {
        viewMode = mode;
    }

    static int score;
    static int damageDealt;
    static int damageTotal;
    static int hitCount;
    static int missCount;
    static int captureCount;
    static int bonusCaptures;
    static int killCount;
    static int killStreak;
    static int bonusCount;
    static int bonusCounter;
    static int healthPickups;
    static int itemPickups;
    static int totalPickups;
    static boolean statsDirty;
    static int[] trackedItems = new int[30];
    static int cratesSpawned;
    static boolean firstHitDone;
    static boolean playerHit;
    static boolean enemyHit;
    static boolean allyHit;
    private static int explosions;
    static boolean counterLocked;

    static void addScore(int points) {
        score += points;
    }

    static void addDamageScore(int hp) {
        damageTotal += hp;
        score += hp;
    }

    static void awardBonus(int points) {
        bonusCount++;
        score += points;
    }

    static void refreshScore() {
        statsDirty = true;
    }

    /**
     * Counts the explosions of a turn.
     */
    static void adjustCounter(int delta) {
        explosions += delta;
    }

    /**
     * Ammunition per team and item; -1 is unlimited.
     */
    static int[][] teamAmmo = new int[5][30];
    /**
     * These are indexed by item 0 to 29, and -1 is unlimited. An entry of 0 means the team has
     * none, so selectItem passes over that item.
     */
    static int[] defaultAmmo = {-1, -1, 3, 2, 1, -1, -1, 2, 2, 1, -1, 2, 2, 2, -1, 2, 2, 1, 0, 1, 2, 2, -1, 2, 0, 0, 0, 0, 1, 1};
    static int[] specialAmmo = {-1, -1, 5, 5, 5, -1, -1, 5, 5, 5, -1, 5, 5, 5, -1, 5, 5, 5, 0, 5, 5, 5, -1, 5, 0, 0, 0, 0, 5, 5};
    static int[] bonusAmmo = new int[30];
    /**
     * Per action (an item's effect or a projectile type): minimum and maximum damage, crater
     * radius, blast radius in pixels, and for projectiles the fall speed (16.16).
     */
    static int[][] weaponStats = {
        {10, 50, 20, 40, 65536}, {5, 25, 6, 15, 0}, {5, 20, 5, 12, 0}, {10, 45, 20, 40, 65536},
        {10, 30, 15, 30, 0}, {20, 40, 0, 15, 32768}, {15, 50, 30, 50, 65536}, {10, 40, 20, 40, 65536},
        {20, 60, 35, 60, 65536}, {0, 0, 0, 0, 65536}, {0, 0, 10, 0, 0}, {5, 15, 15, 30, 65536},
        {15, 50, 25, 45, 0}, {10, 30, 0, 20, 0}, {20, 40, 15, 30, 0}, {3, 6, 12, 13, 0},
        {0, 10, 0, 0, 65536}, {15, 45, 20, 40, 0}, {15, 45, 20, 40, 65536}, {5, 20, 10, 20, 65536},
        {10, 40, 20, 40, 65536}, {5, 20, 10, 20, 65536}, {5, 15, 0, 14, 0}, {5, 25, 0, 14, 0},
        {10, 10, 0, 0, 0}, {3, 10, 4, 10, 0}, {3, 10, 4, 10, 0}, {5, 20, 0, 20, 65536},
        {15, 45, 25, 45, 0}, {0, 0, 0, 0, 0},
    };
    /**
     * The items a crate may hold; the last is never drawn.
     */
    static int[] crateContents = {2, 3, 4, 7, 8, 9, 12, 13, 16, 17, 19, 20, 21, 23, 0};
    /**
     * The count includes the last entry.
     */
    static int crateTypeCount = crateContents.length;
    /**
     * Launch speed of each item at full power, 16.16 per frame; for shots, the trace step.
     */
    private static final int[] LAUNCH_SPEED = {786432, 655360, 655360, 655360, 655360, 262144, 262144, 262144,
        262144, 524288, 0, 0, 0, 655360, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 786432};
    /**
     * The fuse in seconds of the timed items.
     */
    static int itemLevel = 3;
    static boolean itemPending;
    static boolean itemQueued;
    static int lastAngle;
    static int lastX;
    static int lastY;
    static int lastVelX;
    static int lastVelY;
    static short[][] unitData = new short[32][25];
    static int dataIndex;
    static int unitMask;
    static int nextIndex;
    static int[][] collisionDeltas = {{0}, {0}, {0}, {0}};

    static int getLaunchSpeed(int item) {
        return LAUNCH_SPEED[item];
    }

    /**
     * Items whose power is charged while fire is held.
     */
    static boolean isScaledItem(int item) {
        return item >= 0 && item <= 4 || item == 13 || item == 29;
    }

    /**
     * Items aimed with up and down: the thrown and fired ones, and the tunneller's three steps.
     */
    static boolean hasAimControl(int item) {
        return Unit.isAimedItem(item) || item == 15;
    }

    /**
     * The timed items, whose fuse a key sets.
     */
    static boolean isLevelledItem(int item) {
        return item >= 1 && item <= 4;
    }

    /**
     * Items used with no aim at all.
     */
    static boolean isBlocking(int item) {
        return item == 10 || item == 22;
    }

    /**
     * The close-range actions, which kill outright in the variant that lets them.
     */
    static boolean isFullDamageAction(int action) {
        return action == 22 || action == 23;
    }

    static boolean isStanceAvailable(byte stance) {
        // stance is used as an item index into the team's ammunition, and an unlimited -1 counts
        // as available.
        return currentActor != null && teamAmmo[currentActor.attributes[3]][stance] != 0;
    }

    static boolean hasCompanion() {
        return Unit.selectedUnit != null;
    }

    static void onSlotReleased(Unit unit, int item) {
        hudDirty = true;
        hudChangeTime = Clock.now();
    }

    /**
     * A stored item used by itself: the unit's team has spent one.
     */
    static void startAction(Unit unit, int item) {
        onSlotReleased(unit, item);
    }

    /**
     * Keeps the turn from ending for the given milliseconds.
     */
    static void setCooldown(int millis) {
        // frame copies this into busy at its end, so a cooldown holds the turn-end check from the
        // next frame on.
        busyUntil = Clock.now() + millis;
    }

    private static long busyUntil;

    static void notifyEvent(int id) {
        statsDirty = true;
    }

    static void triggerEffect(int id) {
        statsDirty = true;
    }

    static boolean pressed;
    static boolean inputLocked;
    static boolean menuOpen;
    static int lastTick;
    static Object pendingDialog;
    static boolean dialogShown;
    static Object popupText;
    static Object popupData;

    static Object activeMessage;
    static Object pendingMessage;
    static int messageCount = -1;
    static boolean messageBlocking;
    static boolean messagePending;
    static int hintIndex;
    static int languageId;
    static int labelMode;
    static int showLabels;
    static int[][] iconTable = {{0, 0, 0, 0}};
    static int iconSet;
    static TextRenderer gfx = new TextRenderer();
    static TextRenderer numberText = new TextRenderer();
    static Object font = Color.WHITE;
    static Object highlightFont = Color.YELLOW;
    static Object labelStyle0 = new Color(0xff8080);
    static Object labelStyle1 = new Color(0x80a0ff);
    static Object labelStyle2 = new Color(0x80ff80);
    private static final ArrayDeque<String> messages = new ArrayDeque<>();
    private static int messageUntil;
    private static int speaker = -1;

    static String getText(int id) {
        return TextRenderer.getString(id, languageId);
    }

    static void showMessage(int textId) {
        showMessage(getText(textId));
    }

    static void showMessage(String text) {
        messages.add(text);
        // This is -1 when the queue is empty.
        messageCount = messages.size() - 1;
    }

    /**
     * Shows a text at once for the given frames, with a second text and a number after it when
     * given.
     */
    static void showMessage(int textId, int paramId, int n, int frames) {
        activeMessage = compose(textId, paramId, n);
        // This skips the queue: the text replaces the shown message at once and has its own
        // timeout.
        messageUntil = frameCount + frames;
    }

    static void queueText(int textId, int paramId, int n) {
        showMessage(compose(textId, paramId, n));
    }

    private static String compose(int textId, int paramId, int n) {
        String text = getText(textId);
        if (paramId >= 0) {
            text += " " + getText(paramId);
        }
        // An n of 0 or less adds no number.
        return n > 0 ? text + " " + n : text;
    }

    static void queueMessage(int textId) {
        showMessage(textId);
    }

    static void popMessage(int n) {
        for (int i = 0; i < n && !messages.isEmpty(); i++) {
            messages.poll();
        }
        messageCount = messages.size() - 1;
    }

    static void clearMessage() {
        activeMessage = null;
        messageBlocking = false;
    }

    static void setSpeaker(int who) {
        speaker = who;
    }

    /**
     * Once a frame: the shown message times out and the next queued one comes up.
     */
    private static void updateMessages() {
        // A blocking message stays past its time until clearMessage lets it go, so the
        // end-of-match text stays up.
        if (activeMessage != null && frameCount >= messageUntil && !messageBlocking) {
            activeMessage = null;
            speaker = -1;
        }
        if (activeMessage == null && !messages.isEmpty()) {
            activeMessage = messages.poll();
            messageCount = messages.size() - 1;
            // Queued messages show for 60 frames, which is 3 seconds at 50 ms a frame.
            messageUntil = frameCount + 60;
        }
    }

    static boolean isTextHidden() {
        return GameScene.hideActors;
    }

    static String formatValue(int v) {
        return String.valueOf(v);
    }

    // A stand-in: there is no sound data and no device here. It keeps the state its callers read.

    static int soundFlags;
    private static int loopingSound = -1;
    static int lastSound = -1;

    static void playSound(int id) {
        // Negative ids are ignored, so lastSound keeps the last real sound.
        if (id >= 0) {
            lastSound = id;
        }
    }

    static void playSound(int id, int loops) {
        playSound(id);
        // A negative loop count marks the sound as the looping one.
        if (loops < 0) {
            loopingSound = id;
        }
    }

    static void playSound(int id, int loops, int channel) {
        playSound(id, loops);
    }

    /**
     * Stops the first sound and plays the second.
     */
    static void playSounds(int stop, int play) {
        // The looping sound stops only if it is the one named.
        if (loopingSound == stop) {
            loopingSound = -1;
        }
        playSound(play);
    }

    static void playSample(int id) {
        playSound(id);
    }

    static void playCue(int id) {
        playSound(id);
    }

    static void stopMusic() {
        loopingSound = -1;
    }

    /**
     * The time warning; it is played once a turn.
     */
    static void playWarning(int n) {
        // startTurn clears soundFlags, so its bits show which warnings have already played this
        // turn.
        soundFlags |= n;
        playSound(n);
    }

    static void alert() {
        playSound(243);
    }

    /**
     * A unit's voice for what it does: 1 jump, 5 use of an item, 12 tumble, 13 and 14 landings,
     * 19 a refused item; -1 silences it.
     */
    static void setScene(int cue) {
        if (cue < 0) {
            lastSound = -1;
        } else {
            playSound(cue);
        }
    }

    static Canvas canvasBuffer;
    static SpriteFrame bufferImage;
    /**
     * 240 / 64 + 2 = 5 columns and 320 / 64 + 2 = 7 rows, so the buffer is 320 x 448 pixels.
     */
    static int tileBufferColumns = Display.SCREEN_WIDTH / 64 + 2;
    static int tileBufferRows = Display.SCREEN_HEIGHT / 64 + 2;
    static int bufferWidth = tileBufferColumns * 64;
    static int bufferHeight = tileBufferRows * 64;
    static Unit aimActor;
    static int aimColor = 0xffffff;
    static int aimPower;
    static int shotAngle;
    static int counterColor = 0xffffff;
    static int secondCounterColor = 0xffff80;
    static int brightnessMin;
    static int brightnessMax = 32768;
    static boolean overlayVisible;
    static boolean hudDirty;
    static long hudChangeTime;
    static boolean needsRedraw;
    static int minimapTop = 16;
    static int[] minimapPixels = new int[182 * 64];

    static {
        // Static initialisers run in source order, so this must stay below bufferWidth and
        // bufferHeight. Above them it would see sizes of 0, and BufferedImage rejects those.
        bufferImage = new SpriteFrame(new BufferedImage(bufferWidth, bufferHeight, BufferedImage.TYPE_INT_ARGB));
        canvasBuffer = new Canvas(bufferImage.image);
    }

    static void fillRect(Canvas canvas, int argb, int x, int y, int w, int h) {
        canvas.fillRect(argb, x, y, w, h);
    }

    /**
     * Draws text built up in buf with the font TextRenderer was given, centred above the point.
     */
    static void drawCanvas(TextRenderer buf, int x, int y) {
        TextRenderer.canvas.drawText(buf.toString(), x, y, 33, TextRenderer.font);
    }

    /**
     * The same in a box of the given width, left-aligned when align is 1 and centred otherwise.
     */
    static void drawCanvas(TextRenderer buf, int x, int y, int width, int align) {
        // 36 is left and bottom, 33 is centre and bottom.
        TextRenderer.canvas.drawText(buf.toString(), align == 1 ? x : x + width / 2, y, align == 1 ? 36 : 33, TextRenderer.font);
    }

    static void drawText(TextRenderer buf, int x, int y, int anchor, Object font) {
        TextRenderer.canvas.drawText(buf.toString(), x, y, anchor, (Color) font);
    }

    static void drawLabel(int textId, int x, int y, int anchor, Object font) {
        TextRenderer.canvas.drawText(getText(textId), x, y, anchor, (Color) font);
    }

    /**
     * A number in a box of the given height.
     */
    static void drawNumberBox(int value, int x, int y, int height, int anchor, int color) {
        String text = String.valueOf(value);
        // Each digit takes 7 pixels plus 6 of padding: "123" gives a box 27 wide.
        int width = text.length() * 7 + 6;
        int left = (anchor & 1) != 0 ? x - width / 2 : x;
        // With 32 the bottom of the box is at y, with 2 its middle, and otherwise its top.
        int top = (anchor & 32) != 0 ? y - height : (anchor & 2) != 0 ? y - height / 2 : y;
        TextRenderer.canvas.fillRect(0xa0000000, left, top, width, height);
        TextRenderer.canvas.drawText(text, left + width / 2, top + height / 2, 3, new Color(color));
    }

    /**
     * Sprites from 328 on are animated: animation id - 328 of sprite set 16 at the current frame,
     * on the canvas SpriteFactory was given.
     */
    static void drawSprite(int id, int x, int y, int flags) {
        SpriteTile set = spriteTiles[16];
        SpriteTile.setCanvas(SpriteFactory.canvas);
        // The frame index wraps with frameCount, so the animation loops. Id 330 plays animation 2.
        set.drawEntry(id - 328, frameCount % set.getFrameSize(id - 328), x, y, flags);
    }

    /**
     * White flash: strength is how opaque it starts, out of 255.
     */
    static void flashScreen(int strength) {
        // A strength of 255 gives a fadeAlpha of 0.
        GameScene.fadeAlpha = 255 - strength;
    }

    static void shake(int strength) {
        GameScene.startShake(strength);
    }

    /**
     * Dims the view to brightnessMax after a scripted change; drawn over the terrain.
     */
    static void applyBrightness() {
        overlayVisible = brightnessMax < 32768;
    }

    /**
     * Rebuilds the 182 x 64 minimap from the terrain; the map takes rows minimapTop to 63.
     */
    static void refreshMinimap() {
        fillInts(minimapPixels, 0);
        int width = GameScene.mapWidth - 2 * GameScene.marginX;
        int height = GameScene.mapHeight - GameScene.marginY - GameScene.bottomMargin;
        for (int my = minimapTop; my < 64; my++) {
            for (int mx = 0; mx < 182; mx++) {
                int x = GameScene.marginX + mx * width / 182;
                // With minimapTop 16 the map is squeezed into the lower 48 rows. A map 1820 pixels
                // wide is sampled every 10 pixels across.
                int y = GameScene.marginY + (my - minimapTop) * height / (64 - minimapTop);
                if (GameScene.terrainAt(x, y) != 0) {
                    minimapPixels[my * 182 + mx] = 0xff40a040;
                }
            }
        }
    }

    /**
     * The tracked shot's line from where it was fired.
     */
    static void drawAim(Canvas canvas, int color) {
        int x = (aimActor.posX >> 16) - GameScene.cameraX;
        int y = (aimActor.posY >> 16) - GameScene.cameraY;
        int fromX = (targetX >> 16) - GameScene.cameraX;
        int fromY = (targetY >> 16) - GameScene.cameraY;
        // There is one dot per 6 pixels along the longer axis. A line shorter than 6 draws
        // nothing, and the dots stop one step short of the shot.
        int steps = Math.max(Math.abs(x - fromX), Math.abs(y - fromY)) / 6;
        for (int i = 0; i < steps; i++) {
            canvas.fillRect(0xff000000 | color, fromX + (x - fromX) * i / steps, fromY + (y - fromY) * i / steps, 2, 2);
        }
    }

    /**
     * Above a unit aiming a timed item: the item and its fuse.
     */
    static void drawWeaponIcon(Canvas canvas, int item, int x, int y) {
        SpriteTile.setCanvas(canvas);
        spriteTiles[10].drawGroup(item, x, y, 0);
        if (isLevelledItem(item)) {
            canvas.drawText(itemLevel + "s", x, y - 2, 33, Color.WHITE);
        }
    }

    /**
     * The play view's overlay: team health bars, the turn timer, the wind, the current item with
     * its ammunition, the message line and the minimap.
     */
    static void drawHud(Canvas canvas) {
        if (overlayVisible) {
            // The shift binds looser than * and /, so the alpha is worked out first: a
            // brightnessMax of 16384 gives 127 << 24, a half-dark black.
            canvas.fillRect((32768 - brightnessMax) * 255 / 32768 << 24, 0, 0, screenWidth, screenHeight);
        }
        if (hasWater) {
            // The water surface lies 8 pixels below bottomLimit, in screen coordinates.
            int surface = GameScene.bottomLimit + 8 - GameScene.cameraY;
            canvas.fillRect(0xa02060c0, 0, surface, screenWidth, screenHeight - surface);
        }
        TextRenderer.bindCanvas(canvas);
        for (int team = 0, bar = 0; team < teamHealth.length; team++) {
            // A team with no health now or before gets no bar. The bars stack upward from the
            // bottom, 9 pixels apart.
            if (teamHealth[team] <= 0 && previousTeamHealth[team] <= 0) {
                continue;
            }
            // A full bar is 80 pixels at maxTeamHealth: 150 of 300 gives 40.
            int width = maxTeamHealth > 0 ? teamHealth[team] * 80 / maxTeamHealth : 0;
            int y = screenHeight - 12 - bar++ * 9;
            canvas.fillRect(0xc0000000, screenWidth / 2 - 42, y - 1, 84, 8);
            canvas.fillRect(0xff000000 | TEAM_COLORS[team], screenWidth / 2 - 40, y, width, 6);
            canvas.drawText(String.valueOf(teamHealth[team]), screenWidth / 2 + 44, y - 2, 4, Color.WHITE);
        }
        if (!GameScene.hideTimers && GameScene.timerMode != 0) {
            // Seconds round up, so 1 ms shows 1 and 1001 ms shows 2, and a negative time shows 0.
            // Under 6 seconds the box turns red.
            int seconds = (int) Math.max(0, (GameScene.turnTimeLeft + 999) / 1000);
            drawNumberBox(seconds, 4, screenHeight - 4, Display.hudBoxHeight, 36, seconds < 6 ? 0xff4040 : 0xffffff);
        }
        // The wind is clamped to 40 pixels and drawn at half length from the centre mark, to the
        // left when negative: a wind of 65536 gives 20 pixels to the right.
        int windWidth = Math.max(-40, Math.min(40, wind * 40 / 65536));
        canvas.fillRect(0xc0000000, screenWidth - 48, screenHeight - 10, 44, 6);
        canvas.fillRect(0xff60a0ff, windWidth < 0 ? screenWidth - 26 + windWidth / 2 : screenWidth - 26, screenHeight - 9, Math.abs(windWidth) / 2, 4);
        if (currentActor != null && currentActor.attributes[16] >= 0) {
            int item = currentActor.attributes[16];
            int ammo = teamAmmo[currentActor.attributes[3]][item];
            SpriteTile.setCanvas(canvas);
            spriteTiles[10].drawGroup(item, screenWidth - 40, 10, 0);
            // 24 is right and top.
            canvas.drawText(formatValue(item) + (ammo < 0 ? "" : " x" + ammo), screenWidth - 4, 4, 24, Color.WHITE);
        }
        if (!GameScene.hideMap) {
            int left = (screenWidth - 182) / 2;
            canvas.drawRgb(minimapPixels, 182, left, 0, 182, 64);
            // The i >= 0 test stops the loop at once when firstPlayerIndex is -1.
            for (int i = GameScene.firstPlayerIndex; i >= 0 && i < GameScene.firstPlayerIndex + GameScene.playerCount; i++) {
                Unit unit = GameScene.sceneActors[i];
                if (GameScene.actorActive[i] == 1 && !unit.isOutOfPlay()) {
                    // The scale is the same as in refreshMinimap, so a dot falls on the terrain
                    // under it.
                    int x = ((unit.posX >> 16) - GameScene.marginX) * 182 / (GameScene.mapWidth - 2 * GameScene.marginX);
                    int y = minimapTop + ((unit.posY >> 16) - GameScene.marginY) * (64 - minimapTop) / (GameScene.mapHeight - GameScene.marginY - GameScene.bottomMargin);
                    canvas.fillRect(0xff000000 | TEAM_COLORS[unit.attributes[3]], left + x - 1, y - 1, 3, 3);
                }
            }
        }
        if (activeMessage != null && !GameScene.hideEvents) {
            canvas.fillRect(0xc0000000, 0, 66, screenWidth, 16);
            canvas.drawText((speaker >= 0 ? getText(speaker) + ": " : "") + activeMessage, screenWidth / 2, 74, 3, Color.WHITE);
        }
    }

    /**
     * These are RGB only. Callers OR in 0xff000000 to make them opaque.
     */
    private static final int[] TEAM_COLORS = {0xff6060, 0x6080ff, 0x60ff60, 0xffff60, 0xff60ff};

    /**
     * The team that won, once one team is left; -1 while the match goes on, -2 for a draw.
     */
    static int winner = -1;

    /**
     * Sets up a match the way GameScene expects: the level's outline and fill, its graphics and
     * chunks, its objects, then the first turn. A level of -1 is a landscape generated from
     * shape and seed (each -1 for a random one).
     */
    static void startMatch(int level, int shape, int seed) {
        boolean generate = level < 0;
        GameScene.reset();
        // Sets 10 and 16 are among these; drawWeaponIcon, drawHud and drawSprite read them without
        // loading them.
        for (int k = 0; k <= 16; k++) {
            ensureSprite(k);
        }
        state = 7;
        winner = -1;
        effectPoolSize = 0;
        dataIndex = 0;
        nextIndex = 0;
        missionIndex = -1;
        currentActor = null;
        activeIndex = -1;
        // This is cleared before any phase is set, so setGameState and followAction do not treat
        // the new match as choosing a target.
        Unit.choosingTarget = false;
        GameScene.enter(generate, Math.max(level, 0), shape, seed);
        // A generated landscape lies in the sea; a level's script turns its water on.
        hasWater = generate;
        for (int column = 0; column < 15; column++) {
            GameScene.fillTerrainColumn(column);
        }
        GameScene.loadLevelGraphics(-1);
        // The loop drives the field loadStep from 18 up to 107.
        for (loadStep = 18; loadStep < 108; loadStep++) {
            GameScene.loadChunk();
        }
        GameScene.populate(generate, 0);
        changeWind();
        // This is -1 so that the first step of startTurn lands on team 0, or on the first team
        // that has units.
        currentTeam = -1;
        startTurn();
    }

    /**
     * The next team that still has units takes its turn with its next unit.
     */
    static void startTurn() {
        // At least one team must have units, or this loop never ends.
        do {
            currentTeam = (currentTeam + 1) % teamAliveCount.length;
        } while (teamAliveCount[currentTeam] == 0);
        int index = GameScene.nextActorIndex();
        currentActorByTeam[currentTeam] = index;
        teamTurns[currentTeam]++;
        currentActor = GameScene.sceneActors[index];
        activeIndex = index;
        // A teleport's landing that the last turn ended on is not this turn's.
        currentActor.attributes[21] = 0;
        useCount = 0;
        crateDrawn = false;
        killStreak = 0;
        enemyHit = false;
        playerHit = false;
        soundFlags = 0;
        statusApplied = false;
        retreatActive = false;
        cameraFollow = false;
        turnPhase = controlPhase();
        // The unit takes up its item again, or the next its team has.
        int item = currentActor.attributes[16];
        // If the unit cannot take up its item again, selectItem moves on to the next one the team
        // has.
        if (item < 0 || !currentActor.changeAction((byte) item)) {
            selectItem(1);
        }
        GameScene.followActor(index);
        GameScene.startTimer();
        if (currentActor.attributes[12] == 0) {
            currentActor.setState((byte) 32);
        }
    }

    /**
     * Moves the current unit's item on to the next one its team has, forward or back.
     */
    static void selectItem(int step) {
        int item = currentActor.attributes[16];
        for (int i = 0; i < 30; i++) {
            // floorMod makes stepping back from 0 give 29. Each of the 30 items is tried once, the
            // current one last. If none is taken, the item stays as it was.
            item = Math.floorMod(item + step, 30);
            if (teamAmmo[currentActor.attributes[3]][item] != 0 && currentActor.changeAction((byte) item)) {
                return;
            }
        }
    }

    /**
     * Nothing is flying, falling or burning down.
     */
    static boolean settled() {
        for (int i = 0; i < GameScene.actorCount; i++) {
            if (GameScene.actorActive[i] == 1 && !settled(GameScene.sceneActors[i])) {
                return false;
            }
        }
        return true;
    }

    /**
     * The unit is not flying, falling or burning down; a crate rests on the ground.
     */
    private static boolean settled(Unit unit) {
        // A unit with both bits 0x08 and 0x10 set never holds the turn.
        if ((unit.flags & 0x18) == 0x18) {
            return true;
        }
        switch (unit.kind) {
            case 1:
                return unit.kind2 == 0 || unit.kind2 == 1 || unit.kind2 == 2 || unit.kind2 == 3 || unit.kind2 == 15 || unit.kind2 == 28;
            case 2:
            case 3:
            case 14:
            case 19:
            case 31:
                return false;
            case 10:
                // A crate has settled when it stands still with terrain one pixel (65536) under
                // it.
                return unit.velX == 0 && unit.velY == 0 && unit.hitsTerrain(unit.posX, unit.posY + 65536);
            case 15:
                return unit.health > 0;
            case 16:
                return unit.kind2 == 0;
        }
        return true;
    }

    /**
     * The end of a turn: each unit's damage of the turn comes off its health, units at 0 die, and
     * when their deaths are over the next team plays, or the match ends with one team left.
     */
    static void endTurn() {
        boolean died = false;
        for (int i = GameScene.firstPlayerIndex; i >= 0 && i < GameScene.firstPlayerIndex + GameScene.playerCount; i++) {
            Unit unit = GameScene.sceneActors[i];
            // coords[9] holds the damage a unit took this turn. It is cleared here, so it comes
            // off only once.
            if (unit.kind != 1 || unit.isOutOfPlay() || unit.coords[9] == 0) {
                continue;
            }
            int damage = unit.coords[9];
            unit.coords[9] = 0;
            // Health stops at 0, and only a unit at exactly 0 dies.
            unit.health = Math.max(0, unit.health - damage);
            GameScene.spawnLabel((byte) 1, unit.posX >> 16, unit.posY >> 16).coords[0] = damage;
            if (unit.health == 0) {
                unit.setState2((byte) 15);
                died = true;
            }
        }
        GameScene.updateTeamHealth();
        // frame calls endTurn again once the deaths have settled. By then the damage is cleared,
        // so the winner check and the next turn run then.
        if (died) {
            return;
        }
        int teams = 0;
        // If no team has units left, winner stays -2, a draw.
        int last = -2;
        for (int team = 0; team < teamAliveCount.length; team++) {
            if (teamAliveCount[team] > 0) {
                teams++;
                last = team;
            }
        }
        if (teams <= 1) {
            winner = last;
            GameScene.stopTimer();
            activeMessage = winner >= 0 ? "Team " + (winner + 1) + " wins" : "Draw";
            messageBlocking = true;
            turnPhase = 0;
            return;
        }
        // There is at most one chance a turn, 1 in 3. After a crate drops, the next settled frame
        // comes back here and goes on with the turn.
        if (!crateDrawn) {
            // Now and then a crate drops before the next turn; the turn waits for it to land.
            crateDrawn = true;
            if (randomInt(3) == 0) {
                GameScene.spawnCrate();
                return;
            }
        }
        turnNumber++;
        GameScene.removeFinishedEffects();
        changeWind();
        startTurn();
    }

    /**
     * A new wind, up to one pixel a frame either way, for the particles it blows.
     */
    private static void changeWind() {
        // The upper bound is excluded, so the wind runs from -65536 to 65536 inclusive.
        wind = randomBetween(-65536, 65537);
        GameScene.applyWind();
    }

    private static boolean crateDrawn;

    /**
     * The camera goes to what matters most: while the current unit is under control, the unit or
     * its shot in flight; after its action, shots, then units flying or falling, then mines going
     * off. What the scene asked the camera to follow keeps it until that has settled.
     */
    private static void followAction() {
        if (currentActor == null || Unit.choosingTarget || winner != -1 || turnPhase == 11) {
            return;
        }
        int asked = GameScene.focusedActorIndex;
        // A follow that the scene asked for, rather than one made here, keeps the camera until
        // that unit has settled.
        if (asked >= 0 && asked != followed && GameScene.actorActive[asked] == 1 && !settled(GameScene.sceneActors[asked])) {
            return;
        }
        // Lower threat levels matter more. A level of 200 or more never takes the camera.
        int best = 200;
        int index = activeIndex;
        for (int i = 0; i < GameScene.actorCount; i++) {
            int level;
            // Only units with neither bit 0x08 nor 0x10 set are considered.
            if (GameScene.actorActive[i] == 1 && (GameScene.sceneActors[i].flags & 0x18) == 0 && (level = GameScene.sceneActors[i].getThreatLevel()) < best) {
                best = level;
                index = i;
            }
        }
        // Under control, only levels 0 to 2 take the camera from the unit. After its action,
        // levels up to 5 do.
        if (turnPhase == 2 || turnPhase == 3 ? best > 2 : best > 5) {
            // A unit under control has the camera, but for its own shots; when all is still, it
            // has it back.
            if ((currentActor.flags & 0x18) == 0x18) {
                return;
            }
            index = activeIndex;
        }
        if (index != GameScene.focusedActorIndex) {
            GameScene.followActor(index);
        }
        followed = index;
    }

    private static int followed = -1;

    /**
     * One frame of play: the keys, the scene, the turn timer, the messages and the turn.
     */
    static void frame() {
        Clock.frame(FRAME_MS);
        frameCount++;
        Unit.clearInput();
        Unit unit = currentActor;
        if (unit != null && unit.attributes[12] == 1 && winner == -1) {
            // 4112 is 16 | 4096: fire or digit 5.
            if (unit.kind2 == 4 && !Clock.isKeyHeld(4112)) {
                // Letting go of fire ends the charge.
                Unit.inputFlags |= 0x20;
            }
            if (turnPhase == 3 && unit.kind2 <= 3) {
                // 1 << 14 is digit 7 and 1 << 16 is digit 9.
                if (Clock.isKeyPressed(1 << 14)) {
                    selectItem(-1);
                } else if (Clock.isKeyPressed(1 << 16)) {
                    selectItem(1);
                }
            }
            if (Unit.choosingTarget) {
                // While an item takes a target, the target is the cursor, and a strike comes
                // from the side the unit faces.
                Unit.itemTargetX = GameScene.cursorX;
                Unit.itemTargetY = GameScene.cursorY;
                Unit.facing = unit.attributes[5];
            }
        }
        if (turnPhase == 11 && ++stateTimer > stateParam) {
            // A scripted camera move holds the turn for the frames it asks.
            turnPhase = controlPhase();
        }
        pressed = Clock.isKeyHeld(4112);
        aimActor = trackedUnit;
        if (trackedUnit != null) {
            // The tracked shot draws its line from where it left, and its trail once under way.
            aimPower = ++trackTimer;
            // The angle uses |velX|, so it is the same whichever way the shot flies: -90 to 90
            // degrees.
            shotAngle = (int) Math.toDegrees(Math.atan2(trackedUnit.velY, Math.abs(trackedUnit.velX)));
        }
        GameScene.tick();
        GameScene.updateTimer();
        updateMessages();
        followAction();
        // The turn ends only once nothing is left to wait for: no retreat, no cooldown and nothing
        // moving.
        if (winner == -1 && (turnPhase == 5 || currentActor != null && useCount >= currentActor.getUsesPerTurn()) && !retreatActive && !busy
                && settled()) {
            endTurn();
        }
        busy = Clock.now() < busyUntil;
    }

    /**
     * The key bits a key press stands for: the arrows and fire are bits 0 to 4, and digit n is
     * bit 7 + n, with * and # after them.
     */
    static int keyBits(KeyEvent e) {
        switch (e.getKeyCode()) {
            case KeyEvent.VK_UP:
                return 1;
            case KeyEvent.VK_DOWN:
                return 2;
            case KeyEvent.VK_LEFT:
                return 4;
            case KeyEvent.VK_RIGHT:
                return 8;
            case KeyEvent.VK_ENTER:
            case KeyEvent.VK_SPACE:
                return 16;
        }
        char c = e.getKeyChar();
        if (c >= '0' && c <= '9') {
            // Shift binds looser than +, so this is 1 << (7 + digit): '5' gives 4096.
            return 1 << 7 + c - '0';
        }
        // '*' gives 1 << 17, '#' gives 1 << 18, and any other key gives 0, which keyDown ignores.
        return c == '*' ? 1 << 17 : c == '#' ? 1 << 18 : 0;
    }

    /**
     * Arguments: the landscape's shape and seed, both random when left out; --computer lets the
     * computer play every team but the first; --level N plays level N instead of a landscape. An
     * argument it cannot use ends it with a line that names what it takes.
     */
    public static void main(String[] args) throws InterruptedException {
        int[] numbers = {-1, -1};
        int level = -1;
        try {
            for (int i = 0, n = 0; i < args.length; i++) {
                if (args[i].equals("--computer")) {
                    gameMode = 0;
                } else if (args[i].equals("--level")) {
                    // A missing or non-numeric number throws a RuntimeException, which lands in
                    // the usage message below. Only levels below levelVariantCounts.length are
                    // taken.
                    level = Integer.parseInt(args[++i]);
                    if (level < 0 || level >= levelVariantCounts.length) {
                        throw new IllegalArgumentException();
                    }
                } else if (n < 2) {
                    numbers[n] = Integer.parseInt(args[i]);
                    if (n++ == 0 && (numbers[0] < 0 || numbers[0] > 6)) {
                        throw new IllegalArgumentException();
                    }
                }
            }
        } catch (RuntimeException e) {
            int last = levelVariantCounts.length - 1;
            System.err.println("unnamed.Game takes [--computer] [--level " + (last > 0 ? "0 to " + last : "0")
                    + "] [shape 0 to 6 [seed, a whole number]]");
            System.exit(2);
        }
        startMatch(level, numbers[0], numbers[1]);
        BufferedImage screen = new BufferedImage(screenWidth, screenHeight, BufferedImage.TYPE_INT_ARGB);
        Canvas canvas = new Canvas(screen);
        Frame window = new Frame("unnamed") {
            public void paint(Graphics g) {
                g.drawImage(screen, getInsets().left, getInsets().top, null);
            }

            // update would otherwise clear the window to its background before paint, so each
            // frame would flash.
            public void update(Graphics g) {
                paint(g);
            }
        };
        // A key lets go of the bits it pressed: its character may differ on release.
        java.util.Map<Integer, Integer> down = new java.util.HashMap<>();
        window.addKeyListener(new KeyAdapter() {
            public void keyPressed(KeyEvent e) {
                // putIfAbsent keeps the bits of the first press through key repeat.
                down.putIfAbsent(e.getKeyCode(), keyBits(e));
                Clock.keyDown(down.get(e.getKeyCode()));
            }

            public void keyReleased(KeyEvent e) {
                Integer bits = down.remove(e.getKeyCode());
                // Releasing a key that was never recorded clears nothing.
                Clock.keyUp(bits == null ? 0 : bits);
            }
        });
        window.addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent e) {
                System.exit(0);
            }
        });
        window.setResizable(false);
        window.setVisible(true);
        // Insets are known only once the window is shown, so the size is set after setVisible.
        window.setSize(screenWidth + window.getInsets().left + window.getInsets().right,
                screenHeight + window.getInsets().top + window.getInsets().bottom);
        while (true) {
            // The deadline is taken before the frame's work, so frames aim to be 50 ms apart. The
            // sleep is at least 1 ms even when a frame runs late, and game time still moves on by
            // FRAME_MS.
            long next = System.currentTimeMillis() + FRAME_MS;
            frame();
            GameScene.render(canvas);
            window.repaint();
            Thread.sleep(Math.max(1, next - System.currentTimeMillis()));
        }
    }
}
