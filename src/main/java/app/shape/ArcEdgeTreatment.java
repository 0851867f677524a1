/*
 * Draws an edge by resetting the path from size times scale with the values 180 and 90, then
 * adding one straight line.
 */
package app.shape;

import app.treatment.EdgeTreatment;

public final class ArcEdgeTreatment extends EdgeTreatment {
  @Override
  public final void drawEdge(ObjectCheck path, float scale, float size) {
    path.reset(size * scale, 180.0f, 90.0f);
    double edgeSize = size;
    double edgeScale = scale;
    double sine = Math.sin((double) Math.toRadians((double) 90.0F));
    // Since sin 90° is 1 and sin 0° is 0, the line ends at (size × scale, 0).
    float endX = (float)(sine * edgeSize * edgeScale);
    sine = Math.sin((double)Math.toRadians((double) 0.0F));
    path.lineTo(endX, (float)(sine * edgeSize * edgeScale));
  }
}
