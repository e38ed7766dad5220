/*
 * Checks the running game's frame timing and view settings, then the static number, IMEI and
 * platform helpers, all on the one game instance that Host starts.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class CanvasTest {
    private final GameScreen game = Host.start();

    @Test
    public void theFrameDelayKeepsWithinItsBoundsAndTheViewSizeCentresTheView() {
        // The minimum is set above the maximum here, and after a second the delay sits between 50
        // and 60. A 500 ms wait then allows at most 12 countdown frames: about ten at 50 ms each,
        // plus slack.
        game.setMinDelay(60);
        game.setMaxDelay(50);
        BaseCanvas.pause(1000);
        // the loop has slowed down to about a frame in 50 ms, which the countdown counts
        int frames = game.puzzle.fillTimer;
        BaseCanvas.pause(500);
        assertTrue(game.getFrameDelay() >= 50 && game.getFrameDelay() <= 60);
        assertTrue(game.puzzle.fillTimer - frames <= 12);
        game.setMinDelay(0);
        game.setMaxDelay(5);
        BaseCanvas.pause(200);
        assertTrue(game.getFrameDelay() <= 5);

        // A view of 320 by 201 becomes the clip, and a later size change keeps the 640-wide screen
        // and that clip. The view (0, -1) restores the full 640 by 360.
        game.setViewSize(320, 201);
        assertEquals(320, game.getClipWidth());
        assertEquals(201, game.getClipHeight());
        game.sizeChanged(100, 100);
        BaseCanvas.pause(100);
        assertEquals(640, game.getScreenWidth());
        assertEquals(201, game.getClipHeight());
        game.setViewSize(0, -1);
        assertEquals(640, game.getClipWidth());
        assertEquals(360, game.getClipHeight());
    }

    @Test
    public void helpersFormatAndParseNumbersFindTheImeiAndRequestThePlatform() {
        StringBuffer buffer = new StringBuffer("t=");
        // Traced: "t=" gains "007", then "-0042" with the sign outside the width, then 65536 goes
        // in right after "t=", then "0" is added, then "-00123456".
        BaseCanvas.appendIntPadded(buffer, 7, 3);
        BaseCanvas.appendIntPadded(buffer, -42, 4);
        BaseCanvas.insertIntAt(buffer, 65536, 0, 2);
        BaseCanvas.appendInt(buffer, 0);
        BaseCanvas.appendIntPadded(buffer, -123456, 8);
        assertEquals("t=65536007-00420-00123456", buffer.toString());
        assertEquals(12, BaseCanvas.parseInt(" 12".trim(), -1));
        assertEquals(-1, BaseCanvas.parseInt("1x", -1));
        assertEquals(255, BaseCanvas.parseIntWithRadix("ff", 0, 16));
        assertNull(BaseCanvas.findImei());
        System.setProperty("com.nokia.IMEI", " 356938035643809 ");
        assertEquals("356938035643809", BaseCanvas.findImei());
        assertTrue(game.platformRequest("tel:5550100"));
        assertNotNull(BaseCanvas.loopThread);
    }
}
