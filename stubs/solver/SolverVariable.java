// Stand-in for the outside constraint solver's variable: an id into the cache table, a type
// code, the rows that use it, and its value once it is fixed. Only the members SolverRow and
// ArrayLinkedVariables use.
package solver;

import java.util.ArrayList;

public class SolverVariable {
    // Type codes: 1 unrestricted, 2 constant, 3 slack, 4 error, 5 unknown.
    public static final int UNRESTRICTED = 1;
    public static final int CONSTANT = 2;
    public static final int SLACK = 3;
    public static final int ERROR = 4;
    public static final int UNKNOWN = 5;

    public final String name;
    public int id = -1;
    public int type;
    public int strength;
    // Id of the row that defines this variable, -1 when none does.
    public int definitionId = -1;
    public float computedValue;
    public boolean isFinalValue;
    // How many rows hold a coefficient for this variable.
    public int usageCount;
    public final ArrayList<SolverRow> rows = new ArrayList<>();

    public SolverVariable(int type, String name) {
        this.type = type;
        this.name = name;
    }

    /**
     * Records row as a user of this variable, once.
     */
    public final void addToRow(SolverRow row) {
        if (!rows.contains(row)) {
            rows.add(row);
        }
    }

    public final void removeFromRow(SolverRow row) {
        rows.remove(row);
    }

    @Override
    public String toString() {
        return name != null ? name : "" + id;
    }
}
