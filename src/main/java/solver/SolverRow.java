/*
 * Represents one linear row: an optional subject variable equals the constant plus the weighted
 * terms held in this row's ArrayLinkedVariables. Builder methods fill the terms,
 * pickPivotCandidate chooses a variable to solve for, and setPivot rewrites the row around it.
 * removeVariable and substituteRow fold known values or another row's expression into this row.
 * When a fold leaves no terms, the row and the system's hasSimpleRows are flagged.
 */
package solver;

import cache.Cache;
import java.util.ArrayList;
import client.cache.Interp;

public class SolverRow {
    public SolverVariable variable;
    public float constant;
    public final ArrayLinkedVariables variables;
    public boolean isSimple;
    public final ArrayList extraVariables;

    public SolverRow(Cache cache) {
        variable = null;
        constant = 0.0f;
        extraVariables = new ArrayList();
        isSimple = false;
        variables = new ArrayLinkedVariables(this, cache);
    }

    public final void addSingleEquality(LinearSystem linearSystem, int value) {
        variables.put(linearSystem.variableFor(value), 1.0f);
        variables.put(linearSystem.variableFor(value), -1.0f);
    }

    public final void addGreaterThan(SolverVariable sv1, SolverVariable sv2, SolverVariable sv3, int value) {
        // A negative value is stored as its magnitude with every sign flipped, so constant never
        // goes negative; for value -5 the row gets constant 5 and coefficients +1, -1, -1. A zero
        // value leaves constant unchanged.
        boolean swapSigns = false;
        if (value != 0) {
            if (value < 0) {
                value *= -1;
                swapSigns = true;
            }
            constant = value;
        }
        if (!swapSigns) {
            variables.put(sv1, -1.0f);
            variables.put(sv2, 1.0f);
            variables.put(sv3, 1.0f);
        } else {
            variables.put(sv1, 1.0f);
            variables.put(sv2, -1.0f);
            variables.put(sv3, -1.0f);
        }
    }

    /**
     * Uses the same sign handling as addGreaterThan, except that sv3 takes the sign of sv1 instead
     * of sv2.
     */
    public final void addLessThan(SolverVariable sv1, SolverVariable sv2, SolverVariable sv3, int value) {
        boolean swapSigns = false;
        if (value != 0) {
            if (value < 0) {
                value *= -1;
                swapSigns = true;
            }
            constant = value;
        }
        if (!swapSigns) {
            variables.put(sv1, -1.0f);
            variables.put(sv2, 1.0f);
            variables.put(sv3, -1.0f);
        } else {
            variables.put(sv1, 1.0f);
            variables.put(sv2, -1.0f);
            variables.put(sv3, 1.0f);
        }
    }

    public SolverVariable pickPivot(boolean[] excludedSlackZere) {
        return pickPivotCandidate(excludedSlackZere, null);
    }

    public boolean isEmpty() {
        return variable == null && constant == 0.0f && variables.getSize() == 0;
    }

    /**
     * Picks the most negative coefficient among type 3 or 4 variables that are neither flagged by
     * id nor forcedPivot. Ties keep the earlier term because the comparison is strict, and null
     * means that no term qualifies.
     */
    public final SolverVariable pickPivotCandidate(boolean[] candidateFlags, SolverVariable forcedPivot) {
        SolverVariable bestCandidate = null;
        float bestValue = 0.0f;
        int valueSize = variables.getSize();
        for (int i = 0; i < valueSize; i++) {
            float value = variables.getValueAt(i);
            if (value < 0.0f) {
                SolverVariable candidate = variables.getVariable(i);
                if ((candidateFlags == null || !candidateFlags[candidate.id]) && candidate != forcedPivot) {
                    int type = candidate.type;
                    if ((type == 3 || type == 4) && value < bestValue) {
                        bestValue = value;
                        bestCandidate = candidate;
                    }
                }
            }
        }
        return bestCandidate;
    }

    /**
     * Moves any current subject back into the terms with coefficient -1, then removes the pivot's
     * coefficient c and divides the constant and every term by -c. Example: 0 = 6 + 2x - 3y
     * pivoted on y has c = -3, giving y = 2 + 0.6667x. The pivot is expected to be a term of the
     * row, because its coefficient is the divisor.
     */
    public final void setPivot(SolverVariable pivotCandidate) {
        SolverVariable sv = variable;
        if (sv != null) {
            variables.put(sv, -1.0f);
            variable.definitionId = -1;
            variable = null;
        }
        float scale = variables.remove(pivotCandidate, true) * -1.0f;
        variable = pivotCandidate;
        // A coefficient of -1 already gives the pivot unit weight, so no division is needed.
        if (scale == 1.0f) {
            return;
        }
        constant /= scale;
        ArrayLinkedVariables arrayLinkedVariables = variables;
        int current = arrayLinkedVariables.head;
        int i = 0;
        while (current != -1 && i < arrayLinkedVariables.size) {
            arrayLinkedVariables.values[current] = arrayLinkedVariables.values[current] / scale;
            current = arrayLinkedVariables.nextIndices[current];
            i++;
        }
    }

    public final void removeVariable(LinearSystem system, SolverVariable sv, boolean isMutable) {
        // Only variables with a final value are folded: coefficient times computedValue moves into
        // the constant, so coefficient 2 and value 10 add 20.
        if (sv != null && sv.isFinalValue) {
            float value = variables.getValue(sv);
            constant += sv.computedValue * value;
            variables.remove(sv, isMutable);
            if (isMutable) {
                sv.removeFromRow(this);
            }
            if (variables.getSize() == 0) {
                isSimple = true;
                system.hasSimpleRows = true;
            }
        }
    }

    /**
     * Replaces row.variable with that row's expression: its coefficient k is removed here, and
     * each of row's terms is added times k through add, which merges or cancels matching terms.
     * Example: a = 1 + 2x with x = 3 + 4y gives a = 7 + 8y.
     */
    public void substituteRow(LinearSystem system, SolverRow row, boolean isMutable) {
        ArrayLinkedVariables arrayLinkedVariables = variables;
        float value = arrayLinkedVariables.getValue(row.variable);
        arrayLinkedVariables.remove(row.variable, isMutable);
        ArrayLinkedVariables arrayLinkedVariables2 = row.variables;
        int size = arrayLinkedVariables2.getSize();
        for (int i = 0; i < size; i++) {
            SolverVariable variable = arrayLinkedVariables2.getVariable(i);
            arrayLinkedVariables.add(variable, arrayLinkedVariables2.getValue(variable) * value, isMutable);
        }
        constant += row.constant * value;
        if (isMutable) {
            row.variable.removeFromRow(this);
        }
        // The row is marked simple only when it has a subject and no terms remain.
        if (variable == null || variables.getSize() != 0) {
            return;
        }
        isSimple = true;
        system.hasSimpleRows = true;
    }

    /**
     * Prints "subject = constant" followed by signed terms, leaving out coefficients of 1, for
     * example "y = 2.0 + 0.5 x". A missing subject prints as 0, and 0.0 is appended when nothing
     * follows the equals sign.
     */
    @Override
    public String toString() {
        String result = Interp.concat(variable == null ? "0" : "" + variable, " = ");
        boolean ignore = false;
        if (constant != 0.0f) {
            result = Hasher.newBuilder(result).append(constant).toString();
            ignore = true;
        }
        int count = variables.getSize();
        for (int i = 0; i < count; i++) {
            SolverVariable sv = variables.getVariable(i);
            if (sv != null) {
                float value = variables.getValueAt(i);
                if (value != 0.0f) {
                    String strName = sv.toString();
                    if (!ignore) {
                        if (value < 0.0f) {
                            result = Interp.concat(result, "- ");
                            value *= -1.0f;
                        }
                    } else if (value > 0.0f) {
                        result = Interp.concat(result, " + ");
                    } else {
                        result = Interp.concat(result, " - ");
                        value *= -1.0f;
                    }
                    if (value == 1.0f) {
                        result = Interp.concat(result, strName);
                    } else {
                        result = result + value + " " + strName;
                    }
                    ignore = true;
                }
            }
        }
        return !ignore ? Interp.concat(result, "0.0") : result;
    }
}
