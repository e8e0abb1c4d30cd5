/*
 * Keeps two independent sets of game state as static instances. active points at whichever
 * instance setSecondary last selected and stays null until setSecondary is first called. Most
 * fields are counters and flags for a running game. Only bestScore, score, levelIndex, level,
 * startLevel, highestLevel, sound and safeJumps of primary pass through the record store.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

/**
 * Game settings and the state of the game; part of the primary instance is saved to and loaded
 * from an RMS record store. The secondary instance runs the tutorial.
 */
public final class Settings {
    public static Settings primary = new Settings((byte) 1);
    public static Settings secondary = new Settings((byte) 2);
    public static volatile Settings active;
    public static boolean secondaryMode;

    /**
     * Updates both active and the flag that isSecondary reports.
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

    public boolean gameInProgress;
    public int bestScore;
    public int score;
    public int levelIndex;
    /**
     * Starting values, which loadRecord replaces for primary when a full record is present.
     */
    public short level = 1;
    public short highestLevel = 15;
    public short startLevel = 1;
    public byte sound;
    public boolean safeJumps = true;
    /**
     * Fixed room for 100 entities, with entityCount giving how many are in use.
     */
    public Entity[] entities = new Entity[100];
    public short entityCount;
    public short bonusCount;
    public byte lives = 3;
    public short movingInFront;
    public short movingBehind;
    public short gameState;
    public boolean extraLifeGiven;
    public int boardColor;
    public boolean lowTimeWarned;
    public int heroIdleTicks;
    public int countdown;
    public short lastMonsterSlot;
    public long lastClearTime;
    public long clearTime;
    public int clearInterval;
    public int bonusAnim;
    public int moveDelay;
    public boolean idleChecked;
    public int secondsAllowed;
    public int timeLeft;
    public String message;
    public boolean levelDone;
    public int monsterClock;
    public int tilesLeft;
    public byte drifterCount;
    public byte chaserCount;
    public byte waitDivisor;
    public byte nextEffect;
    public int[] monsterData;
    public int[] monsterTicks;
    public byte moveCount;
    public short[] monsterMoves;
    public byte monsterCount;
    public boolean heroCaught;
    public short heroMove;
    public boolean movesAllowed;
    public short combo;
    public byte kind;

    /**
     * Each monster array gets 10 slots; kind holds 1 for primary and 2 for secondary.
     */
    public Settings(byte type) {
        this.monsterData = new int[10];
        this.monsterTicks = new int[10];
        this.monsterMoves = new short[10];
        this.kind = type;
    }

    /**
     * Record layout is bestScore, score, levelIndex as ints, then level, startLevel, highestLevel
     * as shorts, then sound and safeJumps; loadRecord must read in exactly this order.
     */
    public static final void saveRecord(String storeName) {
        RecordStore recordStore = null;
        try {
            // Passing true creates the store when it does not exist.
            recordStore = RecordStore.openRecordStore(storeName, true);
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            DataOutputStream ds = new DataOutputStream(bos);
            ds.writeInt(primary.bestScore);
            ds.writeInt(primary.score);
            ds.writeInt(primary.levelIndex);
            ds.writeShort(primary.level);
            ds.writeShort(primary.startLevel);
            ds.writeShort(primary.highestLevel);
            ds.writeByte(primary.sound);
            ds.writeBoolean(primary.safeJumps);
            byte[] b = bos.toByteArray();
            // setRecord replaces record 1 and never adds one, so nothing is saved to a new store
            // until loadRecord has added its first record (which gets id 1 in a fresh store); the
            // failure is swallowed.
            recordStore.setRecord(1, b, 0, b.length);
        } catch (Exception e) {
        } finally {
            // The store is closed even when a write fails.
            if (recordStore != null) {
                try {
                    recordStore.closeRecordStore();
                } catch (Exception e) {
                }
            }
        }
    }

    public static final void loadRecord(String storeName) {
        RecordStore recordStore = null;
        RecordEnumeration re = null;
        byte[] rec = null;
        DataInputStream ds = null;
        try {
            recordStore = RecordStore.openRecordStore(storeName, true);
            re = recordStore.enumerateRecords(null, null, false);
            // Only the first record returned is read; the enumeration has no filter and no
            // ordering.
            if (re.hasNextElement()) {
                rec = re.nextRecord();
            } else {
                // An empty store gets a zero-length record so that saveRecord has a record 1 to
                // overwrite; rec stays null, so the defaults are kept.
                recordStore.addRecord(null, 0, 0);
            }
            if (rec != null) {
                // A record shorter than the layout throws EOFException partway through; fields
                // already read keep their new values and the rest keep their old ones.
                ds = new DataInputStream(new ByteArrayInputStream(rec));
                primary.bestScore = ds.readInt();
                primary.score = ds.readInt();
                primary.levelIndex = ds.readInt();
                primary.level = ds.readShort();
                primary.startLevel = ds.readShort();
                primary.highestLevel = ds.readShort();
                primary.sound = ds.readByte();
                primary.safeJumps = ds.readBoolean();
            }
        } catch (Exception e) {
        } finally {
            // The enumeration is released and the store closed whether reading succeeded or not.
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
