package app.engine;

/**
 * Real roots of a polynomial on the unit interval, as the keyframe curves need them to turn a
 * time into the parameter of a Bezier segment.
 */
public final class PolynomialSolver {

   /**
    * Finds the real roots in [0, 1] of the polynomial of the given degree whose coefficients are
    * given constant term first, and writes them ascending into roots. includeLow and includeHigh
    * say whether a root exactly at 0 or at 1 counts. Returns the number of roots written. The
    * interval is cut at the roots of the derivative, so the polynomial is monotone on each piece
    * and a piece holds a root only where its ends differ in sign; that root is found by bisection.
    */
   public static int findRoots(float[] coefficients, int degree, boolean includeLow, boolean includeHigh, float[] roots) {
      // Leading terms that vanish lower the degree.
      while (degree > 0 && Math.abs(coefficients[degree]) < CurveMath.epsilon) {
         --degree;
      }

      if (degree <= 0) {
         return 0;
      }

      if (degree == 1) {
         float root = -coefficients[0] / coefficients[1];
         if (root > 0.0F && root < 1.0F || includeLow && root == 0.0F || includeHigh && root == 1.0F) {
            roots[0] = root;
            return 1;
         }
         return 0;
      }

      float[] derivative = new float[degree];
      for (int power = 1; power <= degree; ++power) {
         derivative[power - 1] = coefficients[power] * power;
      }

      float[] turns = new float[degree];
      int turnCount = findRoots(derivative, degree - 1, false, false, turns);
      int count = 0;
      double low = 0.0;
      double valueLow = evaluate(coefficients, degree, low);
      if (includeLow && Math.abs(valueLow) < CurveMath.epsilon) {
         roots[count++] = 0.0F;
      }

      for (int piece = 0; piece <= turnCount; ++piece) {
         double high = piece < turnCount ? turns[piece] : 1.0;
         double valueHigh = evaluate(coefficients, degree, high);
         if (Math.abs(valueLow) >= CurveMath.epsilon && Math.abs(valueHigh) >= CurveMath.epsilon && valueLow < 0.0 != valueHigh < 0.0) {
            roots[count++] = (float) bisect(coefficients, degree, low, high, valueLow < 0.0);
         }

         boolean end = piece == turnCount;
         if (Math.abs(valueHigh) < CurveMath.epsilon && (!end || includeHigh)) {
            roots[count++] = (float) high;
         }

         low = high;
         valueLow = valueHigh;
      }

      return count;
   }

   static double evaluate(float[] coefficients, int degree, double x) {
      double value = coefficients[degree];
      for (int power = degree - 1; power >= 0; --power) {
         value = value * x + coefficients[power];
      }

      return value;
   }

   /**
    * Narrows [low, high], on which the polynomial runs from one sign to the other, down to its
    * root. rising is true when the value at low is the negative one.
    */
   static double bisect(float[] coefficients, int degree, double low, double high, boolean rising) {
      for (int step = 0; step < 64 && high - low > 1.0E-9; ++step) {
         double middle = (low + high) * 0.5;
         if (evaluate(coefficients, degree, middle) < 0.0 == rising) {
            low = middle;
         } else {
            high = middle;
         }
      }

      return (low + high) * 0.5;
   }
}
