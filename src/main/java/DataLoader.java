/**
 * Rectangle test for the level triggers and the loader of number tables kept in the string
 * table.
 */
public class DataLoader {

    /**
     * Rectangles are {left, top, right, bottom}, right and bottom excluded. Returns true when
     * a and b overlap; an empty rectangle (all 0) overlaps nothing.
     */
    static boolean intersects(short[] a, short[] b) {
        return a[0] < b[2] && b[0] < a[2] && a[1] < b[3] && b[1] < a[3];
    }

    /**
     * Encoding: each string table entry holds one row, its numbers written in decimal and
     * separated by commas, for example "1,12,16,12,16". Rows may differ in length.
     * Row r of the result is entry start + r, for count rows.
     * The hint table: entry 185 = steps per hero (hintStride), rows from 186, the row of step s
     * of hero h being entry 186 + s + h * hintStride.
     */
    static short[][] loadShortTable(int start, int count) {
        short[][] table = new short[count][];
        for (int r = 0; r < count; r++) {
            String s = GameCanvas.stringTable[start + r];
            // Count the commas to size the row.
            int n = 1;
            for (int i = 0; i < s.length(); i++) {
                if (s.charAt(i) == ',') {
                    n++;
                }
            }
            short[] row = new short[n];
            int from = 0;
            for (int k = 0; k < n; k++) {
                int to = s.indexOf(',', from);
                if (to < 0) {
                    to = s.length();
                }
                row[k] = (short) Integer.parseInt(s.substring(from, to).trim());
                from = to + 1;
            }
            table[r] = row;
        }
        return table;
    }
}
