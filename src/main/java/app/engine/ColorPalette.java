package app.engine;

/**
 * The shared colour ramp a PaletteBuilder fills: 2000 colours by count, a blue-to-warm run for the
 * first 16 and then bands of one hue each, doubling in length, down to red.
 */
public final class ColorPalette {

   public static int[] colors;
}
