package unnamed;

import java.awt.image.BufferedImage;

/**
 * Makes images from pixels, and keeps the canvas that Game.drawSprite draws on.
 */
final class SpriteFactory {
    static Canvas canvas;

    static void setCanvas(Canvas target) {
        canvas = target;
    }

    /**
     * The pixels are ARGB, w per row; alpha 0 is transparent. Every caller passes 256.
     */
    static SpriteFrame createFrame(int[] argb, int w, int h, int flags) {
        // BufferedImage rejects a zero width or height, so an empty frame becomes one transparent
        // pixel.
        BufferedImage image = new BufferedImage(Math.max(w, 1), Math.max(h, 1), BufferedImage.TYPE_INT_ARGB);
        if (w > 0 && h > 0) {
            // The stride is w, so argb must hold at least w * h ints.
            image.setRGB(0, 0, w, h, argb, 0, w);
        }
        return new SpriteFrame(image);
    }
}
