import static org.junit.Assert.*;

import org.junit.Test;

public class SoundTest {
    private final GameScreen game = Host.start();

    @Test
    public void theMusicLoopsWhileThePuzzlePlays() {
        Host.waitFor(() -> game.engine.isPlaying(0));
        BaseCanvas.pause(1500);
        assertTrue(game.engine.isPlaying(0));
    }

    @Test
    public void theSoundSwitchStopsAndBlocksPlaying() {
        Host.waitFor(() -> game.engine.isPlaying(0));
        game.gameOver = false;
        game.engine.setEnabled(false);
        assertFalse(game.engine.isPlaying(-1));
        // the game keeps asking for its music, and gets none
        BaseCanvas.pause(300);
        assertFalse(game.engine.isPlaying(-1));
        game.gameOver = true;
        Host.waitFor(() -> game.engine.isPlaying(0));
    }
}
