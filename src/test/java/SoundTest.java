import static org.junit.Assert.*;

import org.junit.Test;

/**
 * Each test starts the game through the field initializer and waits for the music, sound 0. One
 * checks that it still plays 1.5 s later. The other checks that disabling stops all sound and that
 * setting soundOn back alone brings the music back.
 */
public class SoundTest {
    private final GameScreen game = Host.start();

    @Test
    public void theMusicLoopsWhileThePuzzlePlays() {
        Host.waitFor(() -> game.soundPlayer.isPlaying(0));
        BaseCanvas.pause(1500);
        assertTrue(game.soundPlayer.isPlaying(0));
    }

    @Test
    public void theSoundSwitchStopsAndBlocksPlaying() {
        Host.waitFor(() -> game.soundPlayer.isPlaying(0));
        game.soundOn = false;
        game.soundPlayer.setEnabled(false);
        assertFalse(game.soundPlayer.isPlaying(-1));
        // the game keeps asking for its music, and gets none
        BaseCanvas.pause(300);
        assertFalse(game.soundPlayer.isPlaying(-1));
        game.soundOn = true;
        Host.waitFor(() -> game.soundPlayer.isPlaying(0));
    }
}
