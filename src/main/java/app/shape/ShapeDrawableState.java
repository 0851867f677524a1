/*
 * Holds the state that drawables created from it share: shape appearance, shadow, tints, tint
 * mode, elevation, scale, alpha, translation, shadow radius and alpha, paint style and bounds. The
 * copy constructor duplicates that state, and newDrawable builds a ShapeDrawable over it.
 */
package app.shape;

import android.content.res.ColorStateList;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

public class ShapeDrawableState extends Drawable.ConstantState {
  public ArchiveStore shapeAppearance;
  public shadows.ShadowSpec shadow;
  public ColorStateList fillTint = null;
  public ColorStateList strokeTint = null;
  public PorterDuff.Mode tintMode = PorterDuff.Mode.SRC_IN;
  public ColorStateList tint = null;
  public float elevation;
  public float scaleX = 1.0F;
  public float scaleY = 1.0F;
  public int alpha = 255;
  public float translationX = 0.0F;
  public float translationY = 0.0F;
  public int shadowRadius = 0;
  public int shadowAlpha = 0;
  public Paint.Style style = Paint.Style.FILL_AND_STROKE;
  public Rect bounds = null;

  public ShapeDrawableState(ArchiveStore shapeAppearance) {
    this.shapeAppearance = shapeAppearance;
    this.shadow = null;
  }

  /**
   * Copies every field by reference except bounds, which gets a new Rect. Changing the copy's
   * bounds rectangle therefore leaves the original's untouched, while tint lists, shadow and
   * appearance stay shared.
   */
  public ShapeDrawableState(ShapeDrawableState orig) {
    this.shapeAppearance = orig.shapeAppearance;
    this.shadow = orig.shadow;
    this.elevation = orig.elevation;
    this.fillTint = orig.fillTint;
    this.strokeTint = orig.strokeTint;
    this.tintMode = orig.tintMode;
    this.tint = orig.tint;
    this.alpha = orig.alpha;
    this.scaleX = orig.scaleX;
    this.shadowAlpha = orig.shadowAlpha;
    this.scaleY = orig.scaleY;
    this.translationX = orig.translationX;
    this.translationY = orig.translationY;
    this.shadowRadius = orig.shadowRadius;
    this.style = orig.style;
    if (orig.bounds != null) {
      this.bounds = new Rect(orig.bounds);
    }
  }

  @Override
  public Drawable newDrawable() {
    ShapeDrawable shapeDrawable = new ShapeDrawable(this);
    // Every drawable created from this state starts with mutated set to true.
    shapeDrawable.mutated= true;
    return shapeDrawable;
  }

  @Override
  public final int getChangingConfigurations() {
    // Always returns 0, so this state reports no configuration changes.
    return 0;
  }
}
