// Stand-in for the outside material-shapes library's shape path (a recorded outline of line
// segments with the shadow angles at its ends). Only the members ArcEdgeTreatment calls.
package app.shape;

import java.util.ArrayList;
import java.util.List;

public class ObjectCheck {
  public float startX;
  public float startY;
  public float endX;
  public float endY;
  public float startShadowAngle;
  public float endShadowAngle;
  // Line end points in the order they were added, as x, y pairs.
  public final List<float[]> lines = new ArrayList<>();

  /**
   * Starts a new outline at (0, startY), dropping the recorded lines.
   */
  public void reset(float startY, float startShadowAngle, float endShadowAngle) {
    this.startX = 0.0f;
    this.startY = startY;
    this.endX = 0.0f;
    this.endY = startY;
    this.startShadowAngle = startShadowAngle;
    this.endShadowAngle = endShadowAngle;
    lines.clear();
  }

  /**
   * Adds a straight line from the current end point to (x, y).
   */
  public void lineTo(float x, float y) {
    lines.add(new float[] {x, y});
    endX = x;
    endY = y;
  }
}
