package app.engine;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class PolynomialSolverTest {

   /** The keyframe curves solve x(t) = progress for t: one root on the unit interval. */
   @Test
   public void findsTheBezierParameterOfAMonotoneTiming() {
      // x(t) = t^3 + t - 1405/4096 has its only real root at t = 0.3125 (5/16).
      float[] coefficients = {-0.343017578125F, 1.0F, 0.0F, 1.0F};
      float[] roots = new float[5];
      assertEquals(1, PolynomialSolver.findRoots(coefficients, 3, true, true, roots));
      assertEquals(0.3125F, roots[0], 1.0E-4F);
   }

   @Test
   public void findsEveryRootInOrderAndNoneOutside() {
      // (t - 0.2)(t - 0.5)(t - 2): the root at 2 lies outside [0, 1].
      float[] coefficients = {-0.2F, 1.5F, -2.7F, 1.0F};
      float[] roots = new float[5];
      assertEquals(2, PolynomialSolver.findRoots(coefficients, 3, true, true, roots));
      assertEquals(0.2F, roots[0], 1.0E-4F);
      assertEquals(0.5F, roots[1], 1.0E-4F);
   }

   @Test
   public void rootsAtTheEndsCountOnlyWhenAsked() {
      // t^2 - t vanishes at 0 and at 1.
      float[] coefficients = {0.0F, -1.0F, 1.0F};
      float[] roots = new float[5];
      assertEquals(2, PolynomialSolver.findRoots(coefficients, 2, true, true, roots));
      assertEquals(0.0F, roots[0], 0.0F);
      assertEquals(1.0F, roots[1], 0.0F);
      assertEquals(0, PolynomialSolver.findRoots(coefficients, 2, false, false, roots));
   }

   @Test
   public void vanishingLeadingTermsLowerTheDegree() {
      // 0 t^3 + 2t - 1: a line through 0.5.
      float[] coefficients = {-1.0F, 2.0F, 0.0F, 0.0F};
      float[] roots = new float[5];
      assertEquals(1, PolynomialSolver.findRoots(coefficients, 3, true, true, roots));
      assertEquals(0.5F, roots[0], 1.0E-6F);
   }
}
