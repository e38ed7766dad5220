/*
 * Feeds keys to a Probe by hand and swaps key state one frame at a time, checking the pressed,
 * held and released flags of each key slot.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class InputTest {

    @Test
    public void keysShowAsPressedHeldAndReleasedFromOneFrameToTheNext() {
        Probe probe = new Probe();
        // UP lands in slot 1 and * in slot 26, and getKeyMask sets one bit for each pressed slot.
        probe.keyPressed(probe.getKeyCode(Canvas.UP));
        probe.keyPressed('*');
        probe.swapKeyState();
        assertTrue(probe.wasKeyPressed((byte) 1));
        assertTrue(probe.wasKeyPressed((byte) 26));
        assertFalse(probe.wasKeyPressed((byte) 6));
        assertEquals(1 << 1 | 1 << 26, probe.getKeyMask());
        // held, then let go
        probe.swapKeyState();
        assertTrue(probe.wasKeyPressed((byte) 1));
        probe.keyReleased(probe.getKeyCode(Canvas.UP));
        probe.swapKeyState();
        assertFalse(probe.wasKeyPressed((byte) 1));
        assertTrue(probe.wasKeyReleased((byte) 1));
        probe.swapKeyState();
        assertFalse(probe.wasKeyReleased((byte) 1));
        // a press and release within one frame still counts; keys by slot, and a reset
        probe.keyPressed(-7);
        probe.keyReleased(-7);
        probe.pressKey((byte) -3);
        probe.swapKeyState();
        assertTrue(probe.wasKeyPressed((byte) 29) && probe.wasKeyReleased((byte) 29));
        assertTrue(probe.wasKeyPressed((byte) -3));
        probe.releaseKey((byte) -3);
        // The * key was never let go, so after the reset it reads as released.
        probe.resetKeyState();
        probe.swapKeyState();
        assertFalse(probe.wasKeyPressed((byte) -3) || probe.wasKeyPressed((byte) 26));
        assertTrue(probe.wasKeyReleased((byte) 26));
        assertEquals(0, probe.getKeyMask());
    }
}
