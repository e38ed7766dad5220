/*
 * Presses the right soft key once the music plays, and checks that the game ends its loop and
 * stops its sound.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class LeaveTest {

    @Test
    public void theRightSoftKeyEndsTheGame() {
        GameScreen game = Host.start();
        Host.waitFor(() -> game.soundPlayer.isPlaying(0));
        Host.press(game, -7, () -> BaseCanvas.loopThread == null);
        assertEquals(14, game.gameState.screen);
        assertFalse(game.soundPlayer.isPlaying(-1));
    }
}
