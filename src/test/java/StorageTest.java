import static org.junit.Assert.*;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class StorageTest {

    @Test
    public void saveRecordSplitsDataIntoRecordsThatLoadRecordJoins() throws Exception {
        GameScreen game = Host.start();
        byte[] data = new byte[10000];
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) (i * 7);
        }
        assertTrue(game.saveRecord(42, data));
        RecordStore store = RecordStore.openRecordStore("42", false);
        assertEquals(3, store.getNumRecords());
        assertEquals(4096, store.getRecordSize(1));
        store.closeRecordStore();
        assertArrayEquals(data, game.loadRecord(42));
        assertTrue(game.saveRecord(42, new byte[]{5}));
        assertArrayEquals(new byte[]{5}, game.loadRecord(42));
        assertTrue(game.saveRecord(42, null));
        assertNull(game.loadRecord(42));
        assertNull(game.loadRecord(43));
    }

    @Test
    public void theReadTwinsGiveBackWhatTheWritesPutInTheBuffer() {
        BaseCanvas.writeBuffer = new byte[64];
        BaseCanvas.writePos = 0;
        BaseCanvas.writeBool(true);
        BaseCanvas.writeByte((byte) -5);
        BaseCanvas.writeShort((short) -1234);
        BaseCanvas.writeChar('\u20ac');
        BaseCanvas.writeInt(-123456789);
        BaseCanvas.writeAsciiString("pipe");
        BaseCanvas.writeUtf8String("p\u00e9\u0000\u20ac");
        BaseCanvas.readBuffer = BaseCanvas.writeBuffer;
        BaseCanvas.readPos = 0;
        assertTrue(BaseCanvas.readBool());
        assertEquals(-5, BaseCanvas.readByte());
        assertEquals(-1234, BaseCanvas.readShort());
        assertEquals('\u20ac', BaseCanvas.readChar());
        assertEquals(-123456789, BaseCanvas.readInt());
        assertEquals("pipe", BaseCanvas.readAsciiString());
        assertEquals("p\u00e9\u0000\u20ac", BaseCanvas.readUtf8String());
        assertEquals(BaseCanvas.writePos, BaseCanvas.readPos);
    }
}
