// Stand-in for the outside material-shapes library's corner/edge treatment base class: a
// treatment draws its part of a shape outline into a shape path.
package app.treatment;

import app.shape.ObjectCheck;

public abstract class EdgeTreatment {
  /**
   * Draws this treatment into path; scale is the interpolation (0 to 1) and size the corner size.
   */
  public abstract void drawEdge(ObjectCheck path, float scale, float size);
}
