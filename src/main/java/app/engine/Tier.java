package app.engine;

/**
 * Fixed tiers, each with a code and the priority returned as its ordering index.
 */
public enum Tier implements Indexed {
    TIER_0(0, -1),
    TIER_1(1, 1),
    TIER_2(2, 7),
    TIER_3(3, 8),
    TIER_4(4, 9);

    public static ActionKind handler;

    public final int code;
    public final int priority;

    private Tier(int code, int priority) {
        this.code = code;
        this.priority = priority;
    }

    /**
     * Returns fontName only when flag bits 11–16 are non-zero and the name is not blank; otherwise
     * returns null.
     */
    public static String getLabel(Element element) {
        int flags = ItemTable.getDepth(element);
        int labelBits = flags >> 11 & 63;
        String label = null;
        if(labelBits != 0 && element.fontName != null && element.fontName.trim().length() != 0) {
            label = element.fontName;
        }

        return label;
    }

    /**
     * Type 1 orders by group, with −1 last (as 2001) unless listedAbove. Type 2 orders by rank.
     * Type 3 orders by label, with "-" first when listedAbove and last otherwise. Types 4 to 7
     * treat all entries as equal, and any other type orders by position.
     */
    public static int compareEntries(CommandHandler a, CommandHandler b, int sortType, boolean listedAbove) {
        if(sortType == 1) {
            int idA = a.group;
            int idB = b.group;
            if(!listedAbove) {
                if(idA == -1) {
                    idA = 2001;
                }

                if(idB == -1) {
                    idB = 2001;
                }
            }
            return idA - idB;
        } else if(sortType == 2) {
            return a.rank - b.rank;
        } else if(sortType == 3) {
            if(a.label.equals("-")) {
                if(b.label.equals("-")) {
                    return 0;
                } else {
                    return listedAbove ? -1 : 1;
                }
            } else if(b.label.equals("-")) {
                return listedAbove ? 1 : -1;
            } else {
                return a.label.compareTo(b.label);
            }
        } else if(sortType == 4 || sortType == 5 || sortType == 6 || sortType == 7) {
            return 0;
        } else {
            return a.position - b.position;
        }
    }

    /**
     * Entries are ordered by priority, not by code.
     */
    @Override
    public final int getIndex() {
        return this.priority;
    }
}
