import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;

/**
 * A screen that MenuController drives while the level is 2: the leaderboard.
 */
public interface ScreenListener {
    void init(GameMIDlet midlet, ScreenManager manager, MenuController menu);

    void resume();

    /**
     * Called once per tick with the last pressed key, or with 0 and 0 when none was pressed.
     */
    void handleKey(int keyCode, int keyAction);

    void releaseResources();

    void paint(Graphics g, boolean repaint);

    void onCommand(Command command);

    void onKeyReleased(int keyCode, int keyAction);

    void onKeyRepeat(int keyCode, int keyAction);
}
