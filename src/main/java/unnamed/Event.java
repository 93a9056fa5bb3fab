package unnamed;

import java.io.IOException;

/**
 * A scripted trigger (types 60-69) or action (types 80-102) of a level. A record after its type
 * byte: s16 id, u8 active, 9 x s16 values, 6 x s8 args, the zone as 4 x s16 (x, y, width,
 * height), s16 the id of the event that fire starts. Zone and map positions are level pixels; the
 * scene margins are added on reading.
 */
final class Event {
    byte type;
    int id;
    boolean active;
    short[] values = new short[9];
    byte[] args = new byte[6];
    private int zoneX;
    private int zoneY;
    private int zoneWidth;
    private int zoneHeight;
    private int next;

    /**
     * Clears all but the type.
     */
    void reset() {
        id = 0;
        active = false;
        java.util.Arrays.fill(values, (short) 0);
        java.util.Arrays.fill(args, (byte) 0);
        zoneX = zoneY = zoneWidth = zoneHeight = 0;
        next = -1;
    }

    void read(ByteReader reader) throws IOException {
        // Fields are read in record order, and every 16-bit value is signed.
        id = reader.readValue();
        // Any nonzero byte makes the event active.
        active = reader.read() != 0;
        for (int i = 0; i < values.length; i++) {
            values[i] = reader.readValue();
        }
        for (int i = 0; i < args.length; i++) {
            args[i] = (byte) reader.read();
        }
        zoneX = reader.readValue() + GameScene.marginX;
        zoneY = reader.readValue() + GameScene.marginY;
        // Width and height are sizes, so no margin is added to them.
        zoneWidth = reader.readValue();
        zoneHeight = reader.readValue();
        next = reader.readValue();
        // Respawn, camera and move actions name a map position in values[2] and values[3].
        if (type == 87 || type == 90 || type == 94) {
            // The compound assignment casts back to short, so a sum past 32767 wraps.
            values[2] += GameScene.marginX;
            values[3] += GameScene.marginY;
        }
    }

    boolean contains(int x, int y) {
        // The zone is half-open: its right and bottom edges lie outside, and a zone of zero width
        // or height holds no point.
        return x >= zoneX && x < zoneX + zoneWidth && y >= zoneY && y < zoneY + zoneHeight;
    }

    /**
     * Starts the event it names: an action then runs after its delay.
     */
    void fire() {
        Event action = GameScene.findEvent(next);
        if (action != null) {
            action.active = true;
            // This runs even for an action that ran before, so it starts over from 0.
            action.values[0] = 0;
        }
    }
}
