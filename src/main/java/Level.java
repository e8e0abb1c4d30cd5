import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

/**
 * Holds one level decoded from a "/le" + number resource; every field is static, so only one level
 * is loaded at a time.
 */
public class Level {
    public static int COLUMN_0 = 0, COLUMN_1 = 1, COLUMN_2 = 2, COLUMN_3 = 3, COLUMN_4 = 4;
    public static byte[] blockOne, blockTwo;

    /**
     * Rows read from the level file, five values each; the last column of rowsA is always 100.
     */
    public static byte[][] rowsS, rowsA;
    public static int currentLevel = -1, paramA, paramB, countS, countA;
    public static int[][] tables = { { 2, 4, 32, 16, 2, 32, 4, 16 }, { 4, 2, 16, 32, 2, 32, 2, 32, 4, 16, 4, 16 },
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
        String rs = "/le" + level;
        DataInputStream ds = null;
        byte[] rc = null;
        try {
            int length;
            rc = GameCanvas.loadBytes(rs);
            ds = new DataInputStream(new ByteArrayInputStream(rc));
            // The level number stored in the file becomes currentLevel, so a file whose first byte
            // differs from the requested number is reloaded on every call.
            currentLevel = ds.readByte();
            paramA = ds.readByte();
            paramB = ds.readByte();
            blockOne = readBlock(ds);
            blockTwo = readBlock(ds);
            // Counts are read as signed bytes, so a count over 127 comes back negative and the
            // array allocation throws, making load return false.
            countS = ds.readByte();
            length = countS;
            rowsS = new byte[length][5];
            int i = 0;
            while (i < length) {
                rowsS[i][COLUMN_0] = ds.readByte();
                rowsS[i][COLUMN_1] = ds.readByte();
                rowsS[i][COLUMN_2] = ds.readByte();
                rowsS[i][COLUMN_3] = ds.readByte();
                rowsS[i][COLUMN_4] = ds.readByte();
                ++i;
            }
            countA = ds.readByte();
            length = countA;
            rowsA = new byte[length][5];
            int i2 = 0;
            // Only four bytes per row are read from the file here; the fifth column is filled in
            // rather than read.
            while (i2 < length) {
                rowsA[i2][COLUMN_0] = ds.readByte();
                rowsA[i2][COLUMN_1] = ds.readByte();
                rowsA[i2][COLUMN_2] = ds.readByte();
                rowsA[i2][COLUMN_3] = ds.readByte();
                rowsA[i2][COLUMN_4] = 100;
                ++i2;
            }
            return true;
        } catch (Exception e) {
            currentLevel = -1;
            return false;
        }
    }

    /**
     * Reads a four-byte big-endian length and then that many bytes; a negative length throws and
     * fails the whole load.
     */
    private static byte[] readBlock(DataInputStream ds) throws IOException {
        int length = ds.readInt();
        byte[] block = new byte[length];
        for (int i = 0; i < block.length; ++i) {
            block[i] = ds.readByte();
        }
        return block;
    }
}
