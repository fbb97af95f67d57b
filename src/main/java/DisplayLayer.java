import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;

/**
 * A layer that MenuController drives while the level is 0: the menu.
 */
public interface DisplayLayer {
    /**
     * MenuController passes the same elapsed milliseconds as both arguments.
     */
    void update(int deltaGlobal, int deltaTime);

    /**
     * Called on every menu tick, right after update.
     */
    void applyPendingTransition();

    void paint(Graphics g, boolean popupFlag);

    void onKeyPressed(int keyCode, int gameKey);

    void onKeyReleased(int keyCode, int gameKey);

    void onCommandSelected(Command cmd);

    void onExit();
}
