// The screen the game is on; applyScreen carries out a change of screen
public class GameState {
    public int screen;
    public int screenTimer;
    private final GameScreen game;

    public GameState(GameScreen game) {
        this.game = game;
    }

    public void applyScreen() {
        // only screens 14 and 39 do anything here; any other screen leaves everything as it is
        switch (screen) {
            case 14:
                // the soft key that leaves ends the game
                game.sounds.stopSound();
                game.onVisibilityChange(3);
                break;
            case 39:
                // the puzzle is solved
                game.sounds.play(11);
                break;
        }
    }
}
