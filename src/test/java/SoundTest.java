/*
 * Checks the game's music against the MIDP Player states that MidiPlayer drives. The game starts
 * once for the class through Phone.start. Each test reads MidiPlayer's private player field to see
 * whether a Player exists and what state it is in: one test goes through the menu's sound row,
 * pauseApp and startApp, and the other feeds a MidiPlayer of its own end-of-media events.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import java.lang.reflect.Field;

import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

import org.junit.BeforeClass;
import org.junit.Test;

public class SoundTest extends Phone {
    @BeforeClass
    public static void startGame() throws Exception {
        start();
    }

    /**
     * A failed reflective read becomes an AssertionError, so the checked exception never has to
     * leave the BooleanSupplier lambda that is passed to until.
     */
    static Player player(MidiPlayer midi) {
        try {
            Field field = MidiPlayer.class.getDeclaredField("player");
            field.setAccessible(true);
            return (Player) field.get(midi);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void menuMusicPlaysAndTheSoundRowAndPauseStopAndStartIt() throws Exception {
        Player first = player(canvas.music);
        assertEquals(Player.STARTED, first.getState());
        // RIGHT on row 1 closes the playing Player and clears the field, and LEFT starts a new
        // one.
        select(1);
        press(RIGHT);
        assertNull(player(canvas.music));
        assertEquals(Player.CLOSED, first.getState());
        press(LEFT);
        assertEquals(Player.STARTED, player(canvas.music).getState());
        GameMIDlet.getInstance().pauseApp();
        assertNull(player(canvas.music));
        GameMIDlet.getInstance().startApp();
        until(() -> player(canvas.music) != null);
        canvas.stop();
        assertEquals(Player.STARTED, player(canvas.music).getState());
        press(RIGHT_SOFT);
    }

    /** Each end of the media is told to the player as a phone would tell it. */
    @Test
    public void loopCountPlaysThatManyTimesAndSoundOffClosesThePlayer() throws Exception {
        MidiPlayer midi = new MidiPlayer();
        // With a loop count of 3, the first two ends keep the Player started, and the third closes
        // it and clears the field.
        midi.playSound(0, 3);
        Player player = player(midi);
        midi.playerUpdate(player, PlayerListener.END_OF_MEDIA, null);
        midi.playerUpdate(player, PlayerListener.END_OF_MEDIA, null);
        assertEquals(Player.STARTED, player(midi).getState());
        midi.playerUpdate(player, PlayerListener.END_OF_MEDIA, null);
        assertNull(player(midi));
        assertEquals(Player.CLOSED, player.getState());

        // With a count of -1, ten ends leave the same Player in place until sound is disabled.
        midi.playSound(0, -1);
        player = player(midi);
        for (int i = 0; i < 10; i++)
            midi.playerUpdate(player, PlayerListener.END_OF_MEDIA, null);
        assertSame(player, player(midi));
        midi.setEnabled(false);
        assertNull(player(midi));
        assertEquals(Player.CLOSED, player.getState());
    }
}
