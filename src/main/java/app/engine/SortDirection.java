package app.engine;

// Ordered constants with the indices 0 to 4.
public enum SortDirection implements Indexed {
    FIRST(0),
    SECOND(1),
    THIRD(2),
    FOURTH(3),
    FIFTH(4);

    public final int value;

    private SortDirection(int value) {
        this.value = value;
    }

    @Override
    public final int getIndex() {
        return value;
    }

    public static boolean debugEnabled = false;

    /**
     * Sorts ItemTable.commands from l to r inclusive, in place. The middle element is the pivot and
     * is moved to r. arrow1 and arrow2 reverse their keys. A sort2 of -1 means no secondary key.
     * Ties with the pivot go to the left part.
     */
    public static void quickSort(int l, int r, int sort1, boolean arrow1, int sort2, boolean arrow2) {
        int j, i = l;
        if (l < r) {
            j = (l + r) / 2;
            CommandHandler tmp = ItemTable.commands[j];
            ItemTable.commands[j] = ItemTable.commands[r];
            ItemTable.commands[r] = tmp;
            j = l;

            for (i = l; i < r; i++) {
                CommandHandler e1 = ItemTable.commands[i];
                int stat = Tier.compareEntries(e1, tmp, sort1, arrow1);
                if (arrow1) {
                    stat = -stat;
                }

                // Consider second-level sorting if this is a tie.
                if (stat == 0) {
                    stat = sort2 == -1 ? 0 : Tier.compareEntries(e1, tmp, sort2, arrow2);

                    if (arrow2) {
                        stat = -stat;
                    }
                }

                if (stat <= 0) {
                    CommandHandler t = ItemTable.commands[i];
                    ItemTable.commands[i] = ItemTable.commands[j];
                    ItemTable.commands[j] = t;
                    j++;
                }
            }

            // The pivot lands at j, its final place, and is excluded from both recursive calls.
            ItemTable.commands[r] = ItemTable.commands[j];
            ItemTable.commands[j] = tmp;
            quickSort(l, j - 1, sort1, arrow1, sort2, arrow2);
            quickSort(j + 1, r, sort1, arrow1, sort2, arrow2);
        }
    }
}
