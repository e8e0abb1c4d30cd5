import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

/**
 * Game settings; part of the primary instance is saved to and loaded from an RMS record store.
 */
public final class C {
    /**
     * Only the primary instance is persisted; secondary keeps its constructor defaults until
     * changed in memory.
     */
    public static C I = new C((byte) 1);
    public static C secondary = new C((byte) 2);
    public static volatile C Z;
    public static boolean secondaryMode;

    /**
     * Sets both active and secondaryMode, so isSecondary reports the mode rather than comparing
     * instances.
     */
    public static final void I(boolean state) {
        if (state) {
            Z = secondary;
        } else {
            Z = I;
        }
        secondaryMode = state;
    }

    public static final boolean I() {
        return secondaryMode;
    }

    public boolean C;
    public int B;
    public int D;
    public int b;
    public short F = 1;
    public short J = 15;
    public short S = 1;
    public byte sound;
    public boolean E = true;
    public J[] G = new J[100];
    public short H;
    public short O;
    public byte L = 3;
    public short M;
    public short N;
    public short e;
    public boolean P;
    public int Q;
    public boolean R;
    public int z;
    public int u;
    public short V;
    public long X;
    public long W;
    public int Y;
    public int i;
    public int U;
    public boolean c;
    public int d;
    public int s;
    public String f;
    public boolean j;
    public int a;
    public int K;
    public byte g;
    public byte h;
    public byte T;
    public byte k;
    public int[] l;
    public int[] m;
    public byte p;
    public short[] o;
    public byte n;
    public boolean q;
    public short r;
    public boolean t;
    public short combo;
    public byte kind;

    public C(byte type) {
        this.l = new int[10];
        this.m = new int[10];
        this.o = new short[10];
        this.kind = type;
    }

    /**
     * Record layout is level, score, coins as ints, then cursorMin, cursor, cursorMax as shorts,
     * then sound and showValues; loadRecord must read in exactly this order.
     */
    public static final void I(String rs) {
        RecordStore recordStore = null;
        try {
            recordStore = RecordStore.openRecordStore(rs, true);
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            DataOutputStream ds = new DataOutputStream(bos);
            ds.writeInt(I.B);
            ds.writeInt(I.D);
            ds.writeInt(I.b);
            ds.writeShort(I.F);
            ds.writeShort(I.S);
            ds.writeShort(I.J);
            ds.writeByte(I.sound);
            ds.writeBoolean(I.E);
            byte[] b = bos.toByteArray();
            // Always overwrites record id 1, which exists only after loadRecord has added a record
            // to an empty store; otherwise setRecord throws and the save is silently dropped.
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

    /**
     * On a fresh store, an empty record is added so a later saveRecord has a record 1 to
     * overwrite; the fields keep their defaults.
     */
    public static final void Z(String rs) {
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
                I.B = ds.readInt();
                I.D = ds.readInt();
                I.b = ds.readInt();
                I.F = ds.readShort();
                I.S = ds.readShort();
                I.J = ds.readShort();
                I.sound = ds.readByte();
                // A short or truncated record throws partway, leaving the fields before the
                // failure updated and the rest unchanged.
                I.E = ds.readBoolean();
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
