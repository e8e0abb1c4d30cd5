import static org.junit.Assert.*;

import java.io.DataInputStream;
import java.io.ByteArrayInputStream;

import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.junit.runner.RunWith;

/** Job 12: quit from the menu, saving first; a first start with an empty store keeps its first save. */
@RunWith(Host.Runner.class)
public class QuitTest {

    @Test
    public void rightSoftKeySavesAndEnds() throws Exception {
        Host.toMenu();
        // A first start writes record 1, and it is empty.
        assertEquals("a first start leaves an empty record", 0, RecordStore.openRecordStore("zzkaboing", false).getRecordSize(1));
        Settings.primary.bestScore = 55;
        // key instead of press: quitting ends the paint loop, so no frame would follow to wait
        // for. State 1 means the game has ended.
        Host.key(Host.SOFT_RIGHT);
        assertEquals(1, Host.canvasState());
        RecordStore store = RecordStore.openRecordStore("zzkaboing", false);
        // The best score is the first int of record 1, written before the quit.
        assertEquals(55, new DataInputStream(new ByteArrayInputStream(store.getRecord(1))).readInt());
    }
}
