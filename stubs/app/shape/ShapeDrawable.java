// Stand-in for the outside material-shapes library's shape drawable, made from a
// ShapeDrawableState by newDrawable(). It fills its bounds with the state's fill tint.
package app.shape;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;

public class ShapeDrawable extends Drawable {
  public ShapeDrawableState state;
  // Set once the drawable has its own copy of the state.
  public boolean mutated;
  private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

  public ShapeDrawable(ShapeDrawableState state) {
    this.state = state;
  }

  @Override
  public void draw(Canvas canvas) {
    if (state.fillTint == null) {
      return;
    }
    paint.setColor(state.fillTint.getColorForState(getState(), state.fillTint.getDefaultColor()));
    paint.setAlpha(paint.getAlpha() * state.alpha / 255);
    paint.setStyle(state.style);
    canvas.drawRect(getBounds(), paint);
  }

  @Override
  public void setAlpha(int alpha) {
    state.alpha = alpha;
    invalidateSelf();
  }

  @Override
  public void setColorFilter(ColorFilter colorFilter) {
    paint.setColorFilter(colorFilter);
    invalidateSelf();
  }

  @Override
  public int getOpacity() {
    return PixelFormat.TRANSLUCENT;
  }
}
