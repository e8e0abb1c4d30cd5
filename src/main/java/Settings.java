import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

/**
 * Game settings; part of the primary instance is saved to and loaded from an RMS record store.
 */
public final class Settings {
    /**
     * Only the primary instance is persisted; secondary keeps its constructor defaults until
     * changed in memory.
     */
    public static Settings primary = new Settings((byte) 1);
    public static Settings secondary = new Settings((byte) 2);
    public static volatile Settings active;
    public static boolean secondaryMode;

    /**
     * Sets both active and secondaryMode, so isSecondary reports the mode rather than comparing
     * instances.
     */
    public static final void setSecondary(boolean state) {
        if (state) {
            active = secondary;
        } else {
            active = primary;
        }
        secondaryMode = state;
    }

    public static final boolean isSecondary() {
        return secondaryMode;
    }

    public boolean alternate;
    public int level;
    public int score;
    public int coins;
    public short cursorMin = 1;
    public short cursorMax = 15;
    public short cursor = 1;
    public byte sound;
    public boolean showValues = true;
    public J[] entries = new J[100];
    public short highScore;
    public short bonus;
    public byte lives = 3;
    public short gameSpeed;
    public short gameMode;
    public short gameState;
    public boolean paused;
    public int frame;
    public boolean dirty;
    public int ticks;
    public int timer;
    public short stage;
    public long startTime;
    public long endTime;
    public int moves;
    public int index;
    public int selectedIndex;
    public boolean ready;
    public int width;
    public int x;
    public String title;
    public boolean muted;
    public int sum;
    public int count;
    public byte type;
    public byte phase;
    public byte difficulty;
    public byte counter;
    public int[] scores;
    public int[] times;
    public byte pages;
    public short[] bonuses;
    public byte mood;
    public boolean locked;
    public short rank;
    public boolean visible;
    public short combo;
    public byte kind;

    public Settings(byte type) {
        this.scores = new int[10];
        this.times = new int[10];
        this.bonuses = new short[10];
        this.kind = type;
    }

    /**
     * Record layout is level, score, coins as ints, then cursorMin, cursor, cursorMax as shorts,
     * then sound and showValues; loadRecord must read in exactly this order.
     */
    public static final void saveRecord(String rs) {
        try {
            RecordStore recordStore = RecordStore.openRecordStore(rs, true);
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            DataOutputStream ds = new DataOutputStream(bos);
            ds.writeInt(Settings.primary.level);
            ds.writeInt(primary.score);
            ds.writeInt(primary.coins);
            ds.writeShort(primary.cursorMin);
            ds.writeShort(primary.cursor);
            ds.writeShort(primary.cursorMax);
            ds.writeByte(primary.sound);
            ds.writeBoolean(primary.showValues);
            byte[] b = bos.toByteArray();
            // Always overwrites record id 1, which exists only after loadRecord has added a record
            // to an empty store; otherwise setRecord throws and the save is silently dropped.
            recordStore.setRecord(1, b, 0, b.length);
            // The store is not closed when an exception is thrown before this line.
            recordStore.closeRecordStore();
        } catch (Exception e) {
        }
    }

    /**
     * On a fresh store, an empty record is added so a later saveRecord has a record 1 to
     * overwrite; the fields keep their defaults.
     */
    public static final void loadRecord(String rs) {
        RecordStore recordStore = null;
        RecordEnumeration re = null;
        byte[] rec = null;
        DataInputStream ds = null;
        try {
            recordStore = RecordStore.openRecordStore(rs, true);
            re = recordStore.enumerateRecords(null, null, false);
            // Only the first record in the enumeration is read; any others are ignored.
            if (re.hasNextElement()) {
                rec = re.nextRecord();
            } else {
                recordStore.addRecord(null, 0, 0);
            }
            if (rec != null) {
                ds = new DataInputStream(new ByteArrayInputStream(rec));
                primary.level = ds.readInt();
                primary.score = ds.readInt();
                primary.coins = ds.readInt();
                primary.cursorMin = ds.readShort();
                primary.cursor = ds.readShort();
                primary.cursorMax = ds.readShort();
                primary.sound = ds.readByte();
                // A short or truncated record throws partway, leaving the fields before the
                // failure updated and the rest unchanged.
                primary.showValues = ds.readBoolean();
            }
        } catch (Exception e) {
        } finally {
            // The enumeration and store are released even when reading fails.
            if (re != null) {
                re.destroy();
            }
            if (recordStore != null) {
                try {
                    recordStore.closeRecordStore();
                } catch (Exception e) {
                }
            }
        }
    }
}
