import static org.junit.Assert.*;

import org.junit.Test;

public class LevelMusicTest {

    @Test
    public void loadLevelMusicLoadsTheLoopingPieceForALevel() {
        GameScreen game = Host.start();
        // the game's own music is stopped so only this list's sounds play
        game.sounds.stopSound();
        // a sound list of the test's own, whose player the game loop then runs
        PipeMenu sounds = new PipeMenu(game);
        sounds.loadSounds();
        sounds.loadLevelMusic(3);
        sounds.play(9);
        Host.waitFor(() -> game.soundPlayer.isPlaying(9));
        sounds.loadLevelMusic(6);
        // loading another level's music stops the piece at 9
        assertFalse(game.soundPlayer.isPlaying(9));
        sounds.play(9);
        sounds.play(8);
        Host.waitFor(() -> game.soundPlayer.isPlaying(8));
    }
}
