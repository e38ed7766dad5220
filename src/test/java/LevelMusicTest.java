import static org.junit.Assert.*;

import org.junit.Test;

public class LevelMusicTest {

    @Test
    public void updateMenuLoadsTheLoopingPieceForALevel() {
        GameScreen game = Host.start();
        game.menu.clearMenu();
        // a sound list of the test's own, whose player the game loop then runs
        PipeMenu menu = new PipeMenu(game);
        menu.createMenu();
        menu.updateMenu(3);
        menu.addPlainItem(9);
        Host.waitFor(() -> game.engine.isPlaying(9));
        menu.updateMenu(6);
        assertFalse(game.engine.isPlaying(9));
        menu.addPlainItem(9);
        menu.addPlainItem(8);
        Host.waitFor(() -> game.engine.isPlaying(8));
    }
}
