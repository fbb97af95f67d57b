/**
 * The state that the menu and the leaderboard share while the game runs, kept in memory.
 */
public final class Prefs {
    /** The selected row of the list on screen. */
    public static int selected;
    /** The remembered row per menu screen, indexed by screen id minus 1. */
    public static int[] rowValues;
    /** Colours of the leaderboard's lists: title, rows and cursor; -1 takes the default. */
    public static int[] labels = new int[] { 0xFFFF00, -1, -1 };

    /**
     * Sixteen slots each; an index outside 0..15 throws ArrayIndexOutOfBoundsException.
     */
    private static int[] values = new int[16];
    private static String[] strings = new String[16];
    /**
     * Written by the layers; MenuController acts on a change at its next tick.
     */
    private static int level;
    private static int screenId;

    public static int getValue(int index) {
        return values[index];
    }

    public static void setValue(int index, int value) {
        values[index] = value;
    }

    public static String getString(int slot) {
        return strings[slot];
    }

    public static void setString(int slot, String text) {
        strings[slot] = text;
    }

    /** 0 the menu, 2 the leaderboard, 4 the end of the program. */
    public static int getLevel() {
        return level;
    }

    public static void setLevel(int value) {
        level = value;
    }

    public static void save(int record) {
        // Keeps only the number in memory, the id that getScreenId returns.
        screenId = record;
    }

    public static int getScreenId() {
        return screenId;
    }

    /** An item's state: 0 shown, 1 hidden, any other value shown inactive. */
    public static int lookup(int itemId) {
        // Reads the same array as getValue, so an item id and a value index share one slot.
        return values[itemId];
    }
}
