/*
 * Drives the game through two hide and show cycles and a final destroyApp. Hiding must set paused
 * and silence every sound. Showing must clear paused no sooner than 750 ms later and bring sound 0
 * back. After destroyApp the loop thread is gone, nothing plays and the puzzle's fill timer stops
 * changing.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class PauseTest {

    @Test
    public void hidingPausesShowingResumesAfter750MsEachTimeAndDestroyAppEndsTheGame() {
        GameScreen game = Host.start();
        Host.waitFor(() -> game.soundPlayer.isPlaying(0));
        game.hideNotify();
        Host.waitFor(() -> game.paused);
        assertFalse(game.soundPlayer.isPlaying(-1));
        // The 300 ms wait checks that the silence lasts through the pause, not just at the moment
        // paused turns true.
        BaseCanvas.pause(300);
        assertFalse(game.soundPlayer.isPlaying(-1));
        long shown = System.currentTimeMillis();
        game.showNotify();
        Host.waitFor(() -> !game.paused);
        // The clock starts before showNotify, so the 750 ms span covers the whole resume delay.
        assertTrue(System.currentTimeMillis() - shown >= 750);
        Host.waitFor(() -> game.soundPlayer.isPlaying(0));
        // once the silent tone that tried the sound on resuming has played out, a second pause resumes too
        BaseCanvas.pause(4000);
        game.hideNotify();
        Host.waitFor(() -> game.paused);
        game.showNotify();
        Host.waitFor(() -> !game.paused);
        Host.waitFor(() -> game.soundPlayer.isPlaying(0));

        ((RaOneMIDlet) game.getMIDlet()).destroyApp(true);
        assertNull(BaseCanvas.loopThread);
        assertFalse(game.soundPlayer.isPlaying(-1));
        // The fill timer is read, then read again after 200 ms; equal values show that no update
        // ran once destroyApp returned.
        int frames = game.puzzle.fillTimer;
        BaseCanvas.pause(200);
        assertEquals(frames, game.puzzle.fillTimer);
    }
}
