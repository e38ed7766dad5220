/*
 * Lets the flow run through the first puzzle's fixed layout until it fails, then checks that the
 * reset clears the cells and restores the board.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class FlowTest {

    @Test
    public void theFlowFillsThePipeAndABadConnectionRestartsThePuzzle() {
        GameScreen game = Host.start();
        PipePuzzle puzzle = game.puzzle;
        Host.speedUp(game);
        // the fixed layout leads the flow round to (5, 0) and out of the board on the left
        Host.waitFor(() -> PipePuzzle.cellStates[5][1] == 2);
        assertEquals(2, PipePuzzle.cellStates[3][0]);
        assertEquals(2, PipePuzzle.cellStates[4][1]);
        Host.waitFor(() -> puzzle.failed == 1);
        assertEquals(-1, puzzle.pipeCol);
        // A fillTimer below 300 again shows that the countdown restarted after the reset.
        Host.waitFor(() -> puzzle.fillTimer > 0 && puzzle.fillTimer < 300);
        assertEquals(0, PipePuzzle.cellStates[3][0]);
        assertEquals(0, puzzle.pipeCol);
        assertEquals(0, game.stateIndex);
        assertEquals(1, PipePuzzle.board[5][0]);
    }
}
