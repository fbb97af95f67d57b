/*
 * Plays MIDI data from Strings through a MIDP Player that reports to playerUpdate as its listener,
 * which restarts the sound at each end of media until its loop count is used up and then closes
 * it; -1 repeats without end. Disabling closes the current player and blocks new sounds.
 */
import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public final class MidiPlayer implements PlayerListener {
    private Player player = null;
    private int loopsLeft = 0;
    private boolean enabled = true;

    private boolean playing = false;

    public final void setEnabled(boolean value) {
        enabled = value;
        if (!enabled)
            restart();
    }

    public final void playSound(int resId, int loopCount) {
        if (!enabled || resId == -1)
            return;

        // Any sound still marked as playing is closed before the new player replaces it.
        pause();
        playing = true;
        startMidi(resId, loopCount);
    }

    public final void resume() {
        if (player != null && !playing)
            release();
    }

    public final void pause() {
        if (player != null && playing)
            release();
        playing = false;
    }

    public final void restart() {
        pause();
        resume();
    }

    public final void playerUpdate(Player src, String event, Object eventData) {
        // Events from a player that has already been replaced are ignored.
        if (event == PlayerListener.END_OF_MEDIA && src == player) {
            if (loopsLeft == 0) {
                release();
                return;
            }
            if (loopsLeft != -1)
                loopsLeft--;
            try {
                player.start();
                return;
            } catch (Exception e) {
                return;
            }
        }
    }

    private void startMidi(int resId, int loopCount) {
        try {
            ByteArrayInputStream midiStream = new ByteArrayInputStream(Strings.getBytes(resId));
            player = Manager.createPlayer(midiStream, "audio/midi");
            player.addPlayerListener(this);
            player.start();

            // The first play uses up one loop; e.g. loopCount 2 leaves 1, so the first end of
            // media restarts the sound and the second closes it.
            loopsLeft = loopCount;
            if (loopsLeft != -1)
                loopsLeft--;
        } catch (Exception e) {
        }
    }

    private void release() {
        try {
            player.close();
            player = null;
        } catch (Exception e) {
        }
    }
}
