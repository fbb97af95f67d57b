import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

/**
 * The display host of the menu and the leaderboard: a full-screen canvas that shows the labels of
 * the commands bound to its two soft keys, and the game loop. The level (Prefs.getLevel()) picks
 * the layer that is drawn and gets the keys: 0 the menu, 2 the leaderboard; 4 ends the MIDlet.
 */
public final class MenuController extends Canvas implements CommandListener, Runnable {
    /** The preference of the Options menu's Sound row: 0 on, 1 off. */
    private static final int SOUND = 1;
    /** The resource id of the menu music. */
    private static final int MUSIC = 0;

    private final GameMIDlet midlet;
    DisplayLayer menu;
    ScreenListener leaderboard;
    MidiPlayer music;
    /** The commands on the left and the right soft key. */
    final Command[] softKeys = new Command[2];
    private Thread loop;
    private boolean busy = true;
    private int level;
    /** The key pressed since the last tick, for the leaderboard; 0 when none. */
    private int pressedKey;
    private boolean soundOn;

    public MenuController(GameMIDlet midlet) {
        this.midlet = midlet;
        // Full-screen mode hides the system soft key bar, so paint draws the labels of softKeys
        // itself.
        setFullScreenMode(true);
        setCommandListener(this);
    }

    /**
     * Puts the command on its soft key: BACK, CANCEL, STOP and EXIT on the right, the rest on the
     * left. The soft key shows the command's label; every caller passes null for the second argument.
     */
    public void bindCommand(Command command, String label) {
        int type = command.getCommandType();
        // Index 0 is the left soft key (code -6), 1 the right (-7); a later command for the same
        // side replaces the earlier one.
        softKeys[type == Command.BACK || type == Command.CANCEL || type == Command.STOP || type == Command.EXIT ? 1
                : 0] = command;
    }

    public void removeCommand(Command command) {
        // The command also leaves its soft key slot, so its label no longer draws and the key does
        // nothing.
        super.removeCommand(command);
        for (int i = 0; i < 2; i++)
            if (softKeys[i] == command)
                softKeys[i] = null;
    }

    /** False while a request runs: the loop then ticks slower and leaves the processor to it. */
    public void setBusy(boolean value) {
        busy = value;
    }

    void start() {
        // False here makes the first tick compare with the Sound preference and start the music
        // when it is on, also after a pause.
        soundOn = false;
        loop = new Thread(this);
        loop.start();
    }

    void stop() {
        // The loop ends at its next check, once loop no longer names its thread; start makes a new
        // thread.
        loop = null;
    }

    public void run() {
        long last = System.currentTimeMillis();
        while (loop == Thread.currentThread()) {
            long now = System.currentTimeMillis();
            // The first tick gets about 0 ms, as last starts at the same time.
            tick((int) (now - last));
            last = now;
            repaint();
            try {
                // About 20 ticks a second normally, 5 while busy is false.
                Thread.sleep(busy ? 50 : 200);
            } catch (InterruptedException e) {
            }
        }
    }

    /**
     * Synchronized with paint and the key handlers, so a layer never gets a key, command or paint
     * in the middle of a tick.
     */
    synchronized void tick(int elapsed) {
        boolean on = Prefs.getValue(SOUND) == 0;
        if (on != soundOn) {
            soundOn = on;
            music.setEnabled(on);
            if (on)
                music.playSound(MUSIC, -1);
        }
        // resume runs once, on the tick where the level turns to 2, not on every tick at that
        // level.
        if (level != Prefs.getLevel()) {
            level = Prefs.getLevel();
            if (level == 2)
                leaderboard.resume();
        }
        if (level == 0) {
            menu.update(elapsed, elapsed);
            menu.applyPendingTransition();
        } else if (level == 2) {
            // One key per tick: a second press before the tick replaces the first.
            int key = pressedKey;
            pressedKey = 0;
            leaderboard.handleKey(key, action(key));
            leaderboard.releaseResources();
            // The menu keeps updating while the leaderboard is shown.
            menu.update(elapsed, elapsed);
        } else if (level == 4) {
            // destroyApp stops the loop, so this tick is the last one.
            menu.onExit();
            midlet.destroyApp(true);
            midlet.notifyDestroyed();
        }
    }

    private int action(int keyCode) {
        try {
            // Key code 0 means no key; a code with no game action gives 0 instead of the
            // exception.
            return keyCode == 0 ? 0 : getGameAction(keyCode);
        } catch (IllegalArgumentException e) {
            return 0;
        }
    }

    protected synchronized void paint(Graphics g) {
        if (level == 2)
            leaderboard.paint(g, false);
        else
            menu.paint(g, false);
        // The labels are drawn after the layer, on the bottom line that ListView leaves free.
        g.setColor(0xFFFFFF);
        if (softKeys[0] != null)
            g.drawString(softKeys[0].getLabel(), 2, getHeight(), Graphics.BOTTOM | Graphics.LEFT);
        if (softKeys[1] != null)
            g.drawString(softKeys[1].getLabel(), getWidth() - 2, getHeight(), Graphics.BOTTOM | Graphics.RIGHT);
    }

    protected synchronized void keyPressed(int keyCode) {
        // -6 and -7 are the left and right soft keys; they run the bound command at every level,
        // and a press of them never reaches a layer.
        if (keyCode == -6 || keyCode == -7) {
            Command command = softKeys[keyCode == -6 ? 0 : 1];
            if (command != null)
                commandAction(command, this);
        } else if (level == 2) {
            // At level 2 the key waits for the next tick instead of going to the leaderboard here.
            pressedKey = keyCode;
        } else {
            menu.onKeyPressed(keyCode, action(keyCode));
        }
    }

    protected void keyRepeated(int keyCode) {
        // At level 2 every repeat, soft keys too, goes to the leaderboard; otherwise a repeat of
        // any other key acts as a new press.
        if (level == 2)
            leaderboard.onKeyRepeat(keyCode, action(keyCode));
        else if (keyCode != -6 && keyCode != -7)
            keyPressed(keyCode);
    }

    protected synchronized void keyReleased(int keyCode) {
        if (level == 2)
            leaderboard.onKeyReleased(keyCode, action(keyCode));
        else
            menu.onKeyReleased(keyCode, action(keyCode));
    }

    public synchronized void commandAction(Command command, Displayable displayable) {
        // The level here is the one the last tick took from Prefs, not Prefs itself.
        if (level == 2)
            leaderboard.onCommand(command);
        else
            menu.onCommandSelected(command);
    }
}
