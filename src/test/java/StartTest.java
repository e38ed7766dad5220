/*
 * Starts the game and checks the 640 by 360 screen, stateIndex 0 and the fixed layout's board
 * cells and held tile.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class StartTest {

    @Test
    public void theMidletOpensTheFixedLayoutOnA640By360Screen() {
        GameScreen game = Host.start();
        assertEquals(640, game.getScreenWidth());
        assertEquals(360, game.getScreenHeight());
        assertEquals(0, game.stateIndex);
        assertEquals(1, PipePuzzle.board[3][0]);
        assertEquals(2005, PipePuzzle.board[0][0]);
        assertEquals(2, PipePuzzle.heldTile);
    }
}
