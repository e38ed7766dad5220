import static org.junit.Assert.*;

import org.junit.Test;

public class SolveTest {

    @Test
    public void leadingTheFlowOutAtTheEndPlaysTheCutsceneThenARandomPuzzle() {
        GameScreen game = Host.start();
        Host.solveFixedLayout(game);
        Host.waitFor(() -> game.gameState.screen == 39);
        assertEquals(1, game.stateIndex);
        Host.waitFor(() -> game.soundPlayer.isPlaying(11));
        // The puzzle music stops while sound 11 plays.
        assertFalse(game.soundPlayer.isPlaying(0));
        long start = System.currentTimeMillis();
        // the next puzzle has been set up once its music plays again (its countdown waits while the
        // start cell is face down, which a random puzzle's end tile makes it where the two share a corner)
        Host.waitFor(() -> game.gameState.screen != 39 && game.soundPlayer.isPlaying(0));
        // The next puzzle must not come before 1.5 s have passed.
        assertTrue(System.currentTimeMillis() - start > 1500);
        assertTrue(game.gameState.screenTimer > 0);
        // a random puzzle shows at most three tiles face up, the fixed layout five
        int faceUp = 0;
        for (int[] row : PipePuzzle.board) {
            for (int tile : row) {
                // Board values from 2000 up are face-down tiles.
                faceUp += tile < 2000 ? 1 : 0;
            }
        }
        assertTrue(faceUp <= 3);
    }
}
