package unnamed;

/**
 * Screen and HUD constants shared by the scene, its actors and the sprite sets.
 */
interface Display {
    /**
     * Game sizes its tile buffer from these: 240 / 64 + 2 = 5 columns, and 320 / 64 + 2 = 7 rows.
     */
    int SCREEN_WIDTH = 240;
    int SCREEN_HEIGHT = 320;
    /**
     * Pixels the camera moves toward the facing side while an aimed item is held.
     */
    int AIM_OFFSET = 40;
    /**
     * The HUD panel of kind 33 sits at y 50 + hudOffset, its second counter at hudTop.
     */
    int hudOffset = 0;
    int hudTop = 70;
    /**
     * Height of a HUD counter box, as Game.drawNumberBox takes it.
     */
    int hudBoxHeight = 16;
    /**
     * Shown instead of a unit's health when health is hidden.
     */
    String DEFAULT_CODE = "?";
}
