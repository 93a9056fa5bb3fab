package unnamed;

/**
 * The game clock and the keys. Time is in milliseconds and moves on by one frame each time the
 * game loop calls frame, so a match runs the same at any speed. Keys are bit masks: an action
 * bit and a phone digit bit per key, so a test with any bit of a mask matches.
 */
final class Clock {
    private static long time;
    private static int held;
    private static int pressed;
    private static int pending;

    static long now() {
        return time;
    }

    static boolean isKeyHeld(int mask) {
        return (held & mask) != 0;
    }

    /**
     * True only in the frame after the key went down.
     */
    static boolean isKeyPressed(int mask) {
        return (pressed & mask) != 0;
    }

    static void keyDown(int bits) {
        // Key repeat sends keyDown again while the key is held. Only the first one counts as a
        // press.
        if ((held & bits) == 0) {
            pending |= bits;
        }
        held |= bits;
    }

    static void keyUp(int bits) {
        held &= ~bits;
    }

    /**
     * Starts a frame of the given length: presses since the last frame become this frame's.
     */
    static void frame(int millis) {
        time += millis;
        // A key pressed and let go between two frames still counts as pressed for one frame.
        pressed = pending;
        pending = 0;
    }
}
