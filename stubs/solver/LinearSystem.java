// Stand-in for the outside constraint solver's linear system: it hands out the solver's variables
// (registering each in the shared cache under a fresh id) and notes when a row became simple.
// Only the members SolverRow uses.
package solver;

import cache.Cache;
import java.util.Arrays;

public class LinearSystem {
    public final Cache cache;
    public boolean hasSimpleRows;
    public int variablesId;

    public LinearSystem(Cache cache) {
        this.cache = cache;
    }

    /**
     * A new error variable of the given strength, registered under the next id.
     */
    public final SolverVariable variableFor(int strength) {
        variablesId++;
        SolverVariable variable = new SolverVariable(SolverVariable.ERROR, "e" + variablesId);
        variable.id = variablesId;
        variable.strength = strength;
        if (variablesId >= cache.indexedVariables.length) {
            cache.indexedVariables = Arrays.copyOf(cache.indexedVariables, cache.indexedVariables.length * 2);
        }
        cache.indexedVariables[variablesId] = variable;
        return variable;
    }
}
