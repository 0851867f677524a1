package app.engine;

/**
 * Shared values of the keyframe curve evaluation (IndexedPriorityQueue.evaluateCurve): the
 * tolerance of its handle clamping and of the root search, and the scratch arrays it hands to
 * PolynomialSolver.findRoots for the timing cubic.
 */
public final class CurveMath {

   public static final float epsilon = 1.0E-5F;

   /** Coefficients of the timing cubic, the constant term first. */
   public static final float[] coefficients = new float[4];

   /** The roots the solver finds, ascending. */
   public static final float[] roots = new float[5];
}
