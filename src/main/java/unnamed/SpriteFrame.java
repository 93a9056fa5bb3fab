package unnamed;

import java.awt.image.BufferedImage;

/**
 * An ARGB image: a whole sprite sheet or one prebuilt tile.
 */
final class SpriteFrame {
    final BufferedImage image;

    SpriteFrame(BufferedImage image) {
        this.image = image;
    }

    int getWidth() {
        return image.getWidth();
    }

    /**
     * Copies the w x h region at (srcX, srcY) into dst, scan ints per row.
     */
    void copyPixels(int[] dst, int scan, int srcX, int srcY, int w, int h) {
        // Rows in dst are scan ints apart, not w, so a tile can land inside a wider buffer.
        image.getRGB(srcX, srcY, w, h, dst, 0, scan);
    }
}
