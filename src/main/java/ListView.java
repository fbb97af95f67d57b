import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The one view that the menu and the leaderboard draw through: a list of rows or a text, under a
 * title, in a box. A width or height of -1 reaches the edge of the screen.
 */
public final class ListView {
    private static final Font FONT = Font.getDefaultFont();
    private static final int LINE = FONT.getHeight() + 2;

    /**
     * All state is static: there is one box on screen at a time, and each open or setTitle
     * replaces it.
     */
    private static int x, y, width, height;
    private static int frame = -1;
    private static int background;
    private static int[] colours;
    private static Image icon;
    static String title;
    /** The rows of a list, or null for a text. */
    static String[] rows;
    private static Image[] images;
    private static int[] states;
    /** The lines of a text. */
    static Vector lines = new Vector();
    /** The first row or line in view. */
    static int top;

    /** A text box with a frame and no title. */
    public static void setLayout(int left, int upper, int w, int h, int frameColour, int colour, int[] palette) {
        // setTitle resets the frame through clear, so the frame is set after it.
        setTitle(null, null, colour, left, upper, w, h, palette);
        frame = frameColour;
    }

    /** A list of count rows. */
    public static void open(int count, Image image, String text, int colour, int left, int upper, int w, int h,
            int[] palette) {
        setTitle(image, text, colour, left, upper, w, h, palette);
        // Each index below count should get a setRow; an unset row keeps its place but draws no
        // text.
        rows = new String[count];
        images = new Image[count];
        states = new int[count];
    }

    /** A text under a title. */
    public static void setTitle(Image image, String text, int colour, int left, int upper, int w, int h,
            int[] palette) {
        clear();
        icon = image;
        title = text;
        background = colour;
        colours = palette;
        x = left;
        y = upper;
        // Example: left 10 with a width of -1 on a 240-pixel screen gives a width of 230.
        width = w == -1 ? GameMIDlet.screenWidth - left : w;
        height = h == -1 ? GameMIDlet.screenHeight - upper : h;
    }

    /** A row whose state is not 0 is drawn inactive. */
    public static void setRow(int index, Image image, String text, int state) {
        rows[index] = text;
        images[index] = image;
        states[index] = state;
    }

    /** Breaks the text at each "\n" (backslash, n) and wraps it to the box. */
    public static void setText(String text) {
        // Each call starts a new text scrolled to the top; null leaves it empty.
        lines = new Vector();
        top = 0;
        if (text == null)
            return;
        int start = 0;
        // With <= a text ending in the marker still adds an empty last line, and an empty text
        // gives one empty line.
        while (start <= text.length()) {
            int end = text.indexOf("\\n", start);
            if (end == -1)
                end = text.length();
            wrap(text.substring(start, end));
            // Skips both characters of the marker.
            start = end + 2;
        }
    }

    private static void wrap(String paragraph) {
        do {
            int end = paragraph.length();
            // Shortens to the last space that fits the box less 8 pixels of margin; a word with no
            // earlier space is cut one character at a time. end stays at least 1, so every pass
            // takes a character and the loop ends.
            while (end > 1 && FONT.stringWidth(paragraph.substring(0, end)) > width - 8) {
                int space = paragraph.lastIndexOf(' ', end - 1);
                end = space > 0 ? space : end - 1;
            }
            lines.addElement(paragraph.substring(0, end));
            // The trim drops the space where the line broke and any leading spaces of the next
            // line.
            paragraph = paragraph.substring(end).trim();
        } while (paragraph.length() > 0);
    }

    /** A list keeps the cursor at Prefs.selected in sight; a text scrolls by delta lines. */
    public static void moveCursor(int delta) {
        int page = page();
        if (rows != null) {
            // The two checks scroll just far enough that the cursor becomes the first or the last
            // row in view.
            if (Prefs.selected < top)
                top = Prefs.selected;
            if (Prefs.selected >= top + page)
                top = Prefs.selected - page + 1;
        } else {
            // Clamped so the last page stays full: with 12 lines and a page of 5, top stays in
            // 0..7. A text shorter than a page keeps top at 0.
            top = Math.max(0, Math.min(top + delta, lines.size() - page));
        }
    }

    /** True when the last line of the text is in sight. */
    public static boolean hasSingleRow() {
        return top + page() >= lines.size();
    }

    public static void clear() {
        title = null;
        icon = null;
        rows = null;
        frame = -1;
        lines = new Vector();
        top = 0;
    }

    /** The rows or lines that fit under the title, above the soft key labels. */
    private static int page() {
        // The box ends at its own bottom or one LINE above the screen's bottom, where the soft key
        // labels go, whichever is higher.
        int bottom = Math.min(y + height, GameMIDlet.screenHeight - LINE);
        return Math.max(1, (bottom - y - 4) / LINE - (title == null ? 0 : 1));
    }

    private static int colour(int index, int fallback) {
        // Palette index 0 is the title, 1 the text, 2 the cursor bar; no palette or -1 takes the
        // fallback.
        return colours == null || colours[index] == -1 ? fallback : colours[index];
    }

    public static void paint(Graphics g) {
        g.setFont(FONT);
        g.setColor(0);
        // The whole screen is cleared to black first, so a smaller box leaves nothing of the last
        // frame around it.
        g.fillRect(0, 0, GameMIDlet.screenWidth, GameMIDlet.screenHeight);
        g.setColor(background);
        g.fillRect(x, y, width, height);
        if (frame != -1) {
            g.setColor(frame);
            g.drawRect(x, y, width - 1, height - 1);
        }
        int line = y + 2;
        if (title != null) {
            if (icon != null)
                g.drawImage(icon, x + 2, line, Graphics.TOP | Graphics.LEFT);
            g.setColor(colour(0, 0xFFFFFF));
            g.drawString(title, x + width / 2, line, Graphics.TOP | Graphics.HCENTER);
            line += LINE;
        }
        int page = page();
        int count = rows != null ? rows.length : lines.size();
        for (int i = top; i < count && i < top + page; i++, line += LINE) {
            int text = colour(1, 0xFFFFFF);
            if (rows == null) {
                g.setColor(text);
                g.drawString((String) lines.elementAt(i), x + 4, line, Graphics.TOP | Graphics.LEFT);
                continue;
            }
            if (i == Prefs.selected) {
                g.setColor(colour(2, 0x3060C0));
                // The bar starts 1 pixel above the row and is one LINE high, so it covers the 2
                // pixels of spacing in LINE.
                g.fillRect(x + 2, line - 1, width - 4, LINE);
            }
            int left = x + 4;
            if (images[i] != null) {
                g.drawImage(images[i], left, line, Graphics.TOP | Graphics.LEFT);
                left += images[i].getWidth() + 2;
            }
            // An inactive row is grey, whatever the palette.
            g.setColor(states[i] != 0 ? 0x808080 : text);
            if (rows[i] != null)
                g.drawString(rows[i], left, line, Graphics.TOP | Graphics.LEFT);
        }
    }
}
