// Stand-in for the outside font-table library's tables of records that TableIterator walks: the
// record count is at offset 2. As a character-map table, b(i) is the data of the i-th character map
// (8-byte records from offset 4, the map's 32-bit offset at +4). As a name table, c(i) is where the
// i-th 12-byte name record starts (records from offset 6, string data at the offset read at 4).
package font;

import java.io.IOException;

import j2.c_2;
import k2.g_2;

public class i_2 extends g_2 {
    public i_2(c_2 data) {
        super(data);
    }

    public c_2 b(int index) throws IOException {
        int record = 4 + index * 8;
        int offset = i_3.l(record + 4) << 16 | i_3.l(record + 6);
        if (offset < 0 || offset >= i_3.c) {
            throw new IOException("Character map offset out of bounds: " + Integer.toHexString(offset));
        }
        return i_3.slice(offset);
    }

    public static int c(int index) {
        return 6 + index * 12;
    }
}
