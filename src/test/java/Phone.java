import static org.junit.Assert.assertTrue;

import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;

import org.microemu.app.Headless;

/**
 * Starts the real GameMIDlet in this JVM through MicroEmulator's Headless, stops its loop and
 * then runs the loop's ticks itself, so that each key lands on a known screen.
 */
class Phone {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;
    static MenuController canvas;

    static void start() throws Exception {
        // The instance from before the start is kept so that the wait below holds out for a new
        // one rather than one left over.
        GameMIDlet before = GameMIDlet.getInstance();
        Headless.main(new String[] { "--usesystemclassloader", "--propertiesjad",
                "target/classes/META-INF/MANIFEST.MF", "GameMIDlet" });
        // This waits for the new instance and the first list, at most 200 rounds of 50 ms, about
        // ten seconds.
        for (int i = 0; GameMIDlet.getInstance() == before || ListView.rows == null; i++) {
            assertTrue("the first screen never showed", i < 200);
            Thread.sleep(50);
        }
        canvas = (MenuController) Display.getDisplay(GameMIDlet.getInstance()).getCurrent();
        // The canvas's own loop is stopped, and the pause lets its thread end, so that from here
        // on only the test's ticks move the game.
        canvas.stop();
        Thread.sleep(200);
    }

    /** Presses and releases each key (a character stands for its key code), then runs two ticks. */
    static void press(int... keys) {
        for (int key : keys) {
            canvas.keyPressed(key);
            canvas.keyReleased(key);
            // Two ticks after each key let the screen react before the next key arrives.
            canvas.tick(50);
            canvas.tick(50);
        }
    }

    /**
     * Each character goes in as its char code, so "12" sends 49 and then 50.
     */
    static void keys(String digits) {
        for (int i = 0; i < digits.length(); i++)
            press(digits.charAt(i));
    }

    /** Moves the cursor to the row, then selects it. */
    static void select(int row) {
        // Five UPs come first, so row is counted from where they leave the cursor, not from where
        // it was.
        press(UP, UP, UP, UP, UP);
        for (int i = 0; i < row; i++)
            press(DOWN);
        press(FIRE);
    }

    /** Runs ticks until the condition holds, for at most ten seconds. */
    static void until(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; !condition.getAsBoolean(); i++) {
            // 500 rounds of at least 20 ms each give the ten seconds.
            assertTrue("timed out", i < 500);
            canvas.tick(20);
            Thread.sleep(20);
        }
    }

    /** The text on screen, its lines joined with line breaks. */
    static String text() {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < ListView.lines.size(); i++)
            sb.append(i == 0 ? "" : "\n").append(ListView.lines.elementAt(i));
        return sb.toString();
    }

    /** The address that the more-games screen's OK last opened. */
    static Object moreGamesUrl() throws Exception {
        // The field is read by name through reflection, so renaming it in ScreenManager fails only
        // when this runs.
        java.lang.reflect.Field url = ScreenManager.class.getDeclaredField("moreGamesUrl");
        url.setAccessible(true);
        return url.get(canvas.menu);
    }

    static String softKey(int side) {
        // This gives null when that side has no soft key.
        return canvas.softKeys[side] == null ? null : canvas.softKeys[side].getLabel();
    }
}
