package unnamed;

import java.awt.Color;

/**
 * Text: the strings by id, the current canvas and font for Game's text drawing, and the scratch
 * text that is built up and drawn. A font is the colour the text is drawn in. The text resource
 * does not exist, so a string is a placeholder made from its id.
 */
final class TextRenderer {
    static Canvas canvas;
    static Color font = Color.WHITE;
    private final StringBuilder text = new StringBuilder();

    static void bindCanvas(Canvas target) {
        canvas = target;
    }

    static void setFont(Object f) {
        // Anything that is not a Color throws ClassCastException here.
        font = (Color) f;
    }

    static String getString(int id, int languageId) {
        // languageId is ignored, and id 12 gives "#12".
        return "#" + id;
    }

    void clear() {
        // Resetting the length keeps the buffer, so the scratch text can be reused between draws.
        text.setLength(0);
    }

    void append(String s) {
        text.append(s);
    }

    void append(int n) {
        text.append(n);
    }

    public String toString() {
        return text.toString();
    }
}
