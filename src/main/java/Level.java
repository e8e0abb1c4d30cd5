/*
 * Reads one level description from the resource "/le" plus the level number into public static
 * fields that the rest of the game reads directly. The fields it fills are header bytes, two
 * length-prefixed tile blocks, and five-byte rows for drifters and chasers, which are indexed by
 * the column constants. load caches by currentLevel, so asking again for the level already held
 * does no reading. demoMoves is a fixed table of int sequences that load does not touch.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

public class Level {
    /**
     * Column indexes into each five-byte row of drifters and chasers; load fills the columns in
     * this order.
     */
    public static int RESPAWN = 0, SPEED = 1, START_CELL = 2, APPEAR_SECOND = 3, STEER_CHANCE = 4;
    public static byte[] tiles, crumblingTiles;

    /**
     * Rows read from the level file, five values each; the last column of chasers is always 100.
     */
    public static byte[][] drifters, chasers;
    public static int currentLevel = -1, seconds, heroStart, drifterCount, chaserCount;
    public static int[][] demoMoves = { { 2, 4, 32, 16, 2, 32, 4, 16 }, { 4, 2, 16, 32, 2, 32, 2, 32, 4, 16, 4, 16 },
            { 2, 16, 2, 16, 2, 16, 4, 32, 4, 32, 4, 32, 4, 32, 4, 32, 4, 32 },
            { 16, 16, 16, 2, 2, 4, 4, 32, 32, 32 }, { 4, 4, 4, 4 },
            { 2, 32, 4, 16 },
            { 32, 4, 2, 16 },
            { 4, 2, 32, 32, 4, 2, 16, 16, 2, 2, 16, 2, 16, 32 },
            { 32, 4, 4, 32, 32, 4, 4, 32, 16, 2, 2, 16, 16, 2, 2 },
            { 0 }
        };

    /**
     * Returns true without rereading when the level is already current; on any read failure
     * returns false, clears currentLevel so the next call reads again, and leaves whatever else
     * was already assigned.
     */
    public static final boolean load(int level) {
        if (currentLevel == level)
            return true;
        // For example level 3 reads the resource "/le3".
        String name = "/le" + level;
        DataInputStream ds = null;
        byte[] data = null;
        try {
            int length;
            data = GameCanvas.loadBytes(name);
            ds = new DataInputStream(new ByteArrayInputStream(data));
            // The stored number comes from the file's first byte, not from the argument, so later
            // calls skip reading only when the two agree.
            currentLevel = ds.readByte();
            seconds = ds.readByte();
            heroStart = ds.readByte();
            // Each block is an int length followed by that many bytes, as readBlock reads them.
            tiles = readBlock(ds);
            crumblingTiles = readBlock(ds);
            // Counts are signed bytes, so a count byte above 127 reads as negative and the array
            // allocation throws, which the catch below turns into false.
            drifterCount = ds.readByte();
            length = drifterCount;
            drifters = new byte[length][5];
            int i = 0;
            while (i < length) {
                drifters[i][RESPAWN] = ds.readByte();
                drifters[i][SPEED] = ds.readByte();
                drifters[i][START_CELL] = ds.readByte();
                drifters[i][APPEAR_SECOND] = ds.readByte();
                drifters[i][STEER_CHANCE] = ds.readByte();
                ++i;
            }
            chaserCount = ds.readByte();
            length = chaserCount;
            // Chaser rows take four bytes from the file, one fewer than drifter rows, so the two
            // loops must stay in step with the file layout.
            chasers = new byte[length][5];
            int i2 = 0;
            while (i2 < length) {
                chasers[i2][RESPAWN] = ds.readByte();
                chasers[i2][SPEED] = ds.readByte();
                chasers[i2][START_CELL] = ds.readByte();
                chasers[i2][APPEAR_SECOND] = ds.readByte();
                chasers[i2][STEER_CHANCE] = 100;
                ++i2;
            }
            return true;
        } catch (Exception e) {
            currentLevel = -1;
            return false;
        }
    }

    private static byte[] readBlock(DataInputStream ds) throws IOException {
        // readInt takes four big-endian bytes; zero gives an empty block, and a negative length
        // throws and ends the load with false.
        int length = ds.readInt();
        byte[] block = new byte[length];
        for (int i = 0; i < block.length; ++i) {
            block[i] = ds.readByte();
        }
        return block;
    }
}
