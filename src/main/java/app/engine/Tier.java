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
     * Compares two worlds of the world list. Type 1 orders by population, with −1 (offline) last
     * (as 2001) unless listedAbove. Type 2 orders by location. Type 3 orders by activity, with "-"
     * first when listedAbove and last otherwise. Types 4 to 7 treat all entries as equal, and any
     * other type orders by world id.
     */
    public static int compareEntries(CommandHandler a, CommandHandler b, int sortType, boolean listedAbove) {
        if(sortType == 1) {
            int idA = a.count;
            int idB = b.count;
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
            return a.location - b.location;
        } else if(sortType == 3) {
            if(a.description.equals("-")) {
                if(b.description.equals("-")) {
                    return 0;
                } else {
                    return listedAbove ? -1 : 1;
                }
            } else if(b.description.equals("-")) {
                return listedAbove ? 1 : -1;
            } else {
                return a.description.compareTo(b.description);
            }
        } else if(sortType == 4 || sortType == 5 || sortType == 6 || sortType == 7) {
            return 0;
        } else {
            return a.id - b.id;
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
