import static org.junit.Assert.*;

import org.junit.Test;

/**
 * Solves the fixed layout and waits for sound 11, then sets stateIndex to 0 so the next puzzle is
 * the fixed layout again. It solves that a second time and expects sound 11 to play once more.
 */
public class SolvedSoundTest {

    @Test
    public void theSolvedSoundPlaysAgainAfterItHasPlayedOnceToItsEnd() {
        GameScreen game = Host.start();
        Host.solveFixedLayout(game);
        Host.waitFor(() -> game.soundPlayer.isPlaying(11));
        // the next puzzle is the first one again
        game.stateIndex = 0;
        // Sound 11 must end first, so the second check sees a fresh play and not the first one
        // still running.
        Host.waitFor(() -> !game.soundPlayer.isPlaying(11));
        assertEquals(39, game.gameState.screen);
        Host.waitFor(() -> game.gameState.screen != 39 && game.soundPlayer.isPlaying(0));
        Host.solveFixedLayout(game);
        Host.waitFor(() -> game.gameState.screen == 39);
        Host.waitFor(() -> game.soundPlayer.isPlaying(11));
    }
}
