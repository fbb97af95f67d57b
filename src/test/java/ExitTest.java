/*
 * Ends the MIDlet twice, once through the main menu's Exit row and once through the right soft
 * key; either way the next tick at level 4 destroys it.
 */
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitTest extends Phone {
    @Test
    public void exitRowAndExitCommandEndTheMidlet() throws Exception {
        start();
        select(4);
        press();
        canvas.tick(50);
        assertNull(MIDletBridge.getMIDletContext(GameMIDlet.getInstance()));
        // Started again, as a new VM would start it.
        Prefs.setLevel(0);
        start();
        press(RIGHT_SOFT);
        canvas.tick(50);
        assertNull(MIDletBridge.getMIDletContext(GameMIDlet.getInstance()));
    }
}
