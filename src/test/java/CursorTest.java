/*
 * Drives the cursor with arrow and keypad keys through Host.press on the live game, then turns up
 * the corner tile and swaps it.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class CursorTest {

    @Test
    public void arrowsAndKeypadMoveTheCursorAndFireTurnsAndSwapsTiles() {
        GameScreen game = Host.start();
        PipePuzzle puzzle = game.puzzle;
        Host.press(game, game.getKeyCode(Canvas.RIGHT), () -> puzzle.cursorCol == 1);
        // Keypad 8 raises cursorRow as DOWN does later, and 2 lowers it as UP does.
        Host.press(game, '8', () -> puzzle.cursorRow == 1);
        Host.press(game, '2', () -> puzzle.cursorRow == 0);
        Host.press(game, '6', () -> puzzle.cursorCol == 2);
        Host.press(game, '4', () -> puzzle.cursorCol == 1);
        Host.press(game, game.getKeyCode(Canvas.DOWN), () -> puzzle.cursorRow == 1);
        Host.press(game, game.getKeyCode(Canvas.UP), () -> puzzle.cursorRow == 0);
        Host.press(game, game.getKeyCode(Canvas.LEFT), () -> puzzle.cursorCol == 0);
        // the face-down tile 5 turns up, then trades places with the held tile 2
        Host.press(game, '5', () -> PipePuzzle.board[0][0] == 5);
        // Fire at (0, 0) puts the held 2 on the board and picks up the 5.
        Host.fire(game, 0, 0);
        assertEquals(2, PipePuzzle.board[0][0]);
        assertEquals(5, PipePuzzle.heldTile);
    }
}
