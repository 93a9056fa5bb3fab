package unnamed;

/**
 * One move a computer-run unit weighs: where it stands, the item and aim it would use, where the
 * shot lands, and what that is worth. Positions are 16.16.
 */
final class MoveCandidate {
    /**
     * 16.16 fixed point: 5 pixels is 5 << 16, that is 327680.
     */
    int posX;
    int posY;
    int direction;
    int type;
    int aim;
    int damage;
    int edgeDamage;
    int radius;
    int targetX;
    int targetY;
    int scaleFactor;
    int gain;
    int risk;
    int capacity;
}
