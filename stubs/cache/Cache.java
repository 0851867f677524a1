// Stand-in for the outside constraint solver's shared cache: the table of the solver's variables
// by id, which rows use to turn a stored id back into its variable.
package cache;

import solver.SolverVariable;

public class Cache {
    // Always a SolverVariable[]; grown by the linear system as ids are handed out.
    public Object[] indexedVariables = new SolverVariable[32];
}
