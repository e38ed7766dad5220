import static org.junit.Assert.*;

import org.junit.Test;

public class BuffersTest {

    @Test
    public void readUtf8StringGivesBackWhatWriteUtf8StringWrote() {
        String text = "pipe \u00e9\u0000\u20ac!";
        BaseCanvas.writeBuffer = new byte[32];
        BaseCanvas.writePos = 0;
        BaseCanvas.writeUtf8String(text);
        BaseCanvas.readBuffer = BaseCanvas.writeBuffer;
        BaseCanvas.readPos = 0;
        assertEquals(text, BaseCanvas.readUtf8String());
        assertEquals(BaseCanvas.writePos, BaseCanvas.readPos);
    }
}
