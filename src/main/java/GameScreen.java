import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

// The game's canvas: the pipe puzzle, and the cutscene that follows a solved puzzle
public class GameScreen extends BaseCanvas {
    public GameState gameState;
    public PipePuzzle puzzle;
    public PipeMenu sounds;
    public SpriteFrame[] tileFrames;
    public SpriteFrame[] cutsceneFrames;
    public SpriteModel cutsceneModel;
    public Animator cutscene;
    public int stateIndex;
    public int difficulty2;
    public boolean awaitingAuth;
    public boolean menuReady;
    // the sound switch
    public boolean soundOn = true;
    private final Random random = new Random();

    public GameScreen(MIDlet midlet) {
        super(midlet);
        this.gameState = new GameState(this);
        this.sounds = new PipeMenu(this);
        this.sounds.loadSounds();
        this.puzzle = new PipePuzzle(this);
        this.puzzle.reset();
    }

    // A random number from min to max, both included
    public int randomRange(int min, int max) {
        // The bound passed to nextInt must be positive, so max must not be below min.
        // randomRange(2, 4) gives 2, 3 or 4.
        return min + this.random.nextInt(max - min + 1);
    }

    public void update() {
        // the keys gathered since the last frame are taken first, so everything this update reads
        // sees them
        this.swapKeyState();
        if (this.gameState.screen == 39) {
            // the frame that solves the puzzle sets the cutscene up as it is drawn, which the loop may not wait for
            if (this.cutscene != null) {
                ++this.gameState.screenTimer;
                if (!this.cutscene.advance(this.getFrameDelay())) {
                    // the cutscene has played out: the next puzzle starts
                    this.gameState.screen = 0;
                    // cleared so render stops painting the finished scene
                    this.cutscene = null;
                    this.puzzle.reset();
                }
            }
        } else if (this.gameState.screen == 38) {
            // the flow ran into a bad tile: the puzzle starts again, once the frame that found it is drawn
            this.gameState.screen = 0;
            this.puzzle.reset();
        } else {
            // the music loops while a puzzle plays
            this.sounds.play(0);
            this.puzzle.update();
        }
    }

    public void render(Graphics g) {
        this.puzzle.render(g);
        // read once, so the check and the paint see the same scene even if update clears the field
        // in between
        Animator scene = this.cutscene;
        if (this.gameState.screen == 39 && scene != null) {
            scene.paint(g);
        }
    }
}
