package unnamed;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

/**
 * A drawing surface on an off-screen image. clear sets the clip rectangle that later drawing keeps
 * to. Anchors follow the usual phone bits: 1 centre, 2 middle, 4 left, 8 right, 16 top, 32
 * bottom, with 0 as top left.
 */
final class Canvas {
    private static final Font TEXT = new Font(Font.SANS_SERIF, Font.BOLD, 10);
    final BufferedImage image;
    private final Graphics2D g;

    Canvas(BufferedImage image) {
        this.image = image;
        g = image.createGraphics();
        g.setFont(TEXT);
    }

    void clear(int x, int y, int w, int h) {
        // This replaces any earlier clip rather than narrowing it.
        g.setClip(x, y, w, h);
    }

    void draw(SpriteFrame img, int x, int y, int anchor) {
        g.drawImage(img.image, x, y, null);
    }

    /**
     * Draws w x h ARGB pixels, scan per row, honouring their alpha.
     */
    void drawRgb(int[] argb, int scan, int x, int y, int w, int h) {
        if (w <= 0 || h <= 0) {
            return;
        }
        BufferedImage part = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        // scan is the row length of argb, so rows wider than w can be passed.
        part.setRGB(0, 0, w, h, argb, 0, scan);
        g.drawImage(part, x, y, null);
    }

    /**
     * Draws the w x h region at (sx, sy) of src turned by a transform code: 0 none, 1 flipped
     * top to bottom, 2 mirrored, 3 half turn, 4 transposed, 5 quarter turn clockwise, 6 quarter turn
     * back, 7 the other diagonal. The turned region's top left lands on (dx, dy).
     */
    void drawRegion(SpriteFrame src, int sx, int sy, int w, int h, int transform, int dx, int dy, int anchor) {
        int[] in = new int[w * h];
        src.copyPixels(in, w, sx, sy, w, h);
        // Codes 4 to 7 swap width and height: a 3 x 2 region comes out 2 wide and 3 tall.
        boolean turned = transform >= 4;
        int ow = turned ? h : w;
        int[] out = new int[w * h];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int tx;
                int ty;
                switch (transform) {
                    case 1: tx = x; ty = h - 1 - y; break;
                    case 2: tx = w - 1 - x; ty = y; break;
                    case 3: tx = w - 1 - x; ty = h - 1 - y; break;
                    case 4: tx = y; ty = x; break;
                    // With w 3 and h 2, source (0, 0) lands at (1, 0), the top right, as a
                    // clockwise quarter turn puts it.
                    case 5: tx = h - 1 - y; ty = x; break;
                    case 6: tx = y; ty = w - 1 - x; break;
                    case 7: tx = h - 1 - y; ty = w - 1 - x; break;
                    default: tx = x; ty = y; break;
                }
                // ow is the output row length. out has w * h entries whichever way the region is
                // turned.
                out[tx + ty * ow] = in[x + y * w];
            }
        }
        drawRgb(out, ow, dx, dy, ow, turned ? w : h);
    }

    /**
     * Fills with an ARGB colour, blending by its alpha.
     */
    void fillRect(int argb, int x, int y, int w, int h) {
        g.setComposite(AlphaComposite.SrcOver);
        // The alpha comes from the top byte of argb: 0xa0000000 darkens what lies under it, and an
        // alpha of 0 leaves it as it was.
        g.setColor(new Color(argb, true));
        g.fillRect(x, y, w, h);
    }

    void drawText(String text, int x, int y, int anchor, Color color) {
        int width = g.getFontMetrics().stringWidth(text);
        int height = g.getFontMetrics().getAscent();
        // Across, 1 centres, 8 right-aligns and anything else starts at x. Down, 2 puts the
        // baseline half an ascent below y, 32 keeps y as the baseline, and otherwise the top of
        // the text is at y. So 33 is centred above the point.
        if ((anchor & 1) != 0) {
            x -= width / 2;
        } else if ((anchor & 8) != 0) {
            x -= width;
        }
        if ((anchor & 2) != 0) {
            y += height / 2;
        } else if ((anchor & 32) == 0) {
            y += height;
        }
        g.setColor(color);
        g.drawString(text, x, y);
    }
}
