// Stand-in for the outside font-table library's font: the built tables by id and the value kept
// from the file header. LOG is the library's logger.
package fontfile;

import java.util.TreeMap;
import java.util.logging.Logger;

public class TableFile {
    public static final Logger LOG = Logger.getLogger("fontfile.TableFile");
    // The header value of a font made from scratch (version 1.0 as a 16.16 number).
    public static final int DEFAULT_OFFSET = 0x00010000;

    public final int start;
    public TreeMap tables;

    public TableFile(int start) {
        this.start = start;
    }
}
