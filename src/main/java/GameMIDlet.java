import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: starts the menu, the leaderboard and the music on one canvas.
 */
public final class GameMIDlet extends MIDlet {
    /** The canvas size. */
    public static int screenWidth;
    public static int screenHeight;

    private static GameMIDlet instance;

    /** The leaderboard, whose token the more-games address carries. */
    public TokenHolder tokenHolder;

    private MenuController controller;

    public static GameMIDlet getInstance() {
        return instance;
    }

    protected void startApp() {
        // startApp runs again after every pauseApp; the objects are built on the first start only,
        // and later starts just show the canvas and restart the loop.
        if (controller == null) {
            instance = this;
            controller = new MenuController(this);
            // Read once from the full-screen canvas; ListView turns a width or height of -1 into
            // the rest of the screen from these.
            screenWidth = controller.getWidth();
            screenHeight = controller.getHeight();
            ScreenManager manager = new ScreenManager(controller);
            LeaderboardScreen leaderboard = new LeaderboardScreen();
            leaderboard.init(this, manager, controller);
            tokenHolder = leaderboard;
            controller.menu = manager;
            controller.leaderboard = leaderboard;
            controller.music = new MidiPlayer();
        }
        Display.getDisplay(this).setCurrent(controller);
        controller.start();
    }

    protected void pauseApp() {
        controller.stop();
        controller.music.pause();
    }

    protected void destroyApp(boolean unconditional) {
        // Stops the loop and pauses the music, the same as a pause.
        pauseApp();
    }

    /**
     * Per leaderboard, its title text id, then one text id per score column.
     */
    public int[][] getEntries() {
        // Both boards share the column text ids 134 and 135; only the title id differs, 132 or
        // 133.
        return new int[][] { { 132, 134, 135 }, { 133, 134, 135 } };
    }

    /**
     * Every column shows the plain number, whatever the board or column.
     */
    public String formatScore(int board, int column, int value) {
        return String.valueOf(value);
    }
}
