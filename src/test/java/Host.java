import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;

import org.microemu.app.Headless;

// Starts the MIDlet in MicroEmulator without a window, in the test's own class loader, and plays the live game
public class Host {

    /**
     * one game for the whole run: start launches the MIDlet only the first time
     */
    private static GameScreen game;

    public static GameScreen start() {
        if (game == null) {
            // the shared class loader makes the statics the test reads the game's own
            Headless.main(new String[]{"--usesystemclassloader", "RaOneMIDlet"});
            // the first frames drawn show that the game loop runs and reads its keys
            waitFor(() -> BaseCanvas.instance != null && ((GameScreen) BaseCanvas.instance).puzzle.fillTimer > 1);
            game = (GameScreen) BaseCanvas.instance;
        }
        return game;
    }

    public static void waitFor(BooleanSupplier condition) {
        // a condition never met fails after 20 s instead of hanging the run
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            BaseCanvas.pause(5);
        }
    }

    // Presses and releases a key, then waits for the game to show its effect. The game clears the keys at the end
    // of each update, so a press that comes between its reading them and that end is lost: the key goes in while
    // the loop sleeps between frames, and holding the key lock keeps the next update from starting until it is in.
    public static void press(BaseCanvas game, int keyCode, BooleanSupplier effect) {
        Object keyLock = keyLock(game);
        waitFor(() -> {
            synchronized (keyLock) {
                if (BaseCanvas.loopThread.getState() != Thread.State.TIMED_WAITING) {
                    return false;
                }
                // press and release in one frame, which still counts as a press
                game.keyPressed(keyCode);
                game.keyReleased(keyCode);
                return true;
            }
        });
        waitFor(effect);
    }

    private static Object keyLock(BaseCanvas game) {
        try {
            // keyLock is private, so it is read by reflection
            Field field = BaseCanvas.class.getDeclaredField("keyLock");
            field.setAccessible(true);
            return field.get(game);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    public static void moveTo(GameScreen game, int row, int col) {
        PipePuzzle puzzle = game.puzzle;
        // rows first, then columns; a key that cannot move the cursor ends in the time-out
        while (puzzle.cursorRow != row) {
            int before = puzzle.cursorRow;
            press(game, game.getKeyCode(row > before ? Canvas.DOWN : Canvas.UP), () -> puzzle.cursorRow != before);
        }
        while (puzzle.cursorCol != col) {
            int before = puzzle.cursorCol;
            press(game, game.getKeyCode(col > before ? Canvas.RIGHT : Canvas.LEFT), () -> puzzle.cursorCol != before);
        }
    }

    public static void fire(GameScreen game, int row, int col) {
        // fire waits for the tile to change, so firing where nothing changes times out
        int before = PipePuzzle.board[row][col];
        press(game, game.getKeyCode(Canvas.FIRE), () -> PipePuzzle.board[row][col] != before);
    }

    // Waits out the countdown, then speeds the flow up with #
    public static void speedUp(GameScreen game) {
        // 300 is where the countdown ends
        waitFor(() -> game.puzzle.fillTimer >= 300);
        press(game, '#', () -> game.puzzle.speedUp == 1);
    }

    // Lays the first puzzle's path and speeds the flow along it
    public static void solveFixedLayout(GameScreen game) {
        moveTo(game, 5, 0);
        fire(game, 5, 0);     // take the straight 1, leave the held 2
        moveTo(game, 5, 2);
        fire(game, 5, 2);
        fire(game, 5, 2);     // put the 1 down
        moveTo(game, 4, 3);
        fire(game, 4, 3);
        fire(game, 4, 3);     // take the bend 4
        moveTo(game, 5, 1);
        fire(game, 5, 1);
        moveTo(game, 5, 3);
        fire(game, 5, 3);     // the bend 3 leads down and out
        speedUp(game);
    }
}
