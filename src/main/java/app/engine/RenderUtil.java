/*
 * Keeps the shared rasterizer setup: fixed-point lookup tables, a 65536-entry HSL palette and one
 * RenderState that both canvases are built on. bindTarget sets the pixel target, updateClip then
 * derives row offsets, center and clip bounds, and setCenter reads the first row offset, so it
 * needs updateClip first. renderPolygon and drawSprite pass through to activeCanvas.
 */
package app.engine;

public abstract class RenderUtil {

    public static final int[] palette;
    public static final int[] halfReciprocals;
    public static final int[] reciprocals;
    public static final int[] sinTable;
    public static final int[] cosTable;

    public static final RenderState state;
    public static final Canvas mainCanvas;
    public static final Canvas secondCanvas;
    public static Canvas activeCanvas;

    static {
        palette = new int[65536];
        halfReciprocals = new int[512];
        reciprocals = new int[2048];
        sinTable = new int[2048];
        cosTable = new int[2048];

        // halfReciprocals[i] is 32768 / i and reciprocals[i] is 65536 / i, so reciprocals[4] is
        // 16384; index 0 stays 0.
        for (int i = 1; i < 512; i++) {
            halfReciprocals[i] = 32768 / i;
        }

        for (int i = 1; i < 2048; i++) {
            reciprocals[i] = 65536 / i;
        }

        for (int i = 0; i < 2048; i++) {
            // 0.0030679615 times 2048 is about 2π, so the 2048 entries cover one full turn, scaled
            // by 65536; cosTable[0] is 65536.
            double angle = (double) i * 0.0030679615;
            sinTable[i] = (int) (65536.0 * Math.sin(angle));
            cosTable[i] = (int) (65536.0 * Math.cos(angle));
        }

        state = new RenderState();
        state.useDither = false;
        state.useAlpha = true;
        state.fogMode = 0;
        state.fogDepth = 512;
        // rowOffsets starts with 1024 rows, and updateClip grows it for a taller clip.
        state.rowOffsets = new int[1024];

        mainCanvas = new Canvas(state, 0);
        secondCanvas = new Canvas(state, 1);
        activeCanvas = mainCanvas;
    }

    public static int gammaCorrect(int rgb, double gamma) {
        // Each 8-bit channel is divided by 256, raised to gamma and scaled back; with gamma 1,
        // 0x804020 comes back unchanged.
        double r = Math.pow((double) (rgb >> 16) / 256.0, gamma);
        double g = Math.pow((double) (rgb >> 8 & 255) / 256.0, gamma);
        double b = Math.pow((double) (rgb & 255) / 256.0, gamma);
        int result = 0;
        result += (int) (r * 256.0) << 16;
        result += (int) (g * 256.0) << 8;
        result += (int) (b * 256.0);
        return result;
    }

    public static void buildPalette(double gamma) {
        int index = 0;

        // A palette index packs hue into its top 6 bits, saturation into the next 3 and lightness
        // into the low 7: 512 × 128 = 65536 entries.
        for (int i = 0; i < 512; i++) {
            // Adding half a step centers each value in its bucket: hue bucket 0 maps to 1/128,
            // saturation bucket 0 to 1/16.
            double hue = (double) (i >> 3) / 64.0 + 0.0078125;
            double saturation = (double) (i & 7) / 8.0 + 0.0625;

            for (int j = 0; j < 128; j++) {
                double lightness = (double) j / 128.0;
                double r = lightness;
                double g = lightness;
                double b = lightness;

                if (saturation != 0.0) {
                    double temp;
                    if (lightness < 0.5) {
                        temp = lightness * (1.0 + saturation);
                    } else {
                        temp = lightness + saturation - lightness * saturation;
                    }

                    // HSL to RGB: temp and i2 bound each channel, and red and blue use the hue
                    // shifted up and down by a third, wrapped into 0 to 1.
                    double i2 = 2.0 * lightness - temp;
                    double tr = hue + 0.3333333333333333;
                    if (tr > 1.0) {
                        --tr;
                    }

                    double tb = hue - 0.3333333333333333;
                    if (tb < 0.0) {
                        ++tb;
                    }

                    if (tr * 6.0 < 1.0) {
                        r = i2 + (temp - i2) * 6.0 * tr;
                    } else if (tr * 2.0 < 1.0) {
                        r = temp;
                    } else if (3.0 * tr < 2.0) {
                        r = i2 + (temp - i2) * (0.6666666666666666 - tr) * 6.0;
                    } else {
                        r = i2;
                    }

                    if (hue * 6.0 < 1.0) {
                        g = i2 + (temp - i2) * 6.0 * hue;
                    } else if (hue * 2.0 < 1.0) {
                        g = temp;
                    } else if (3.0 * hue < 2.0) {
                        g = i2 + (temp - i2) * (0.6666666666666666 - hue) * 6.0;
                    } else {
                        g = i2;
                    }

                    if (tb * 6.0 < 1.0) {
                        b = i2 + (temp - i2) * 6.0 * tb;
                    } else if (tb * 2.0 < 1.0) {
                        b = temp;
                    } else if (3.0 * tb < 2.0) {
                        b = i2 + (temp - i2) * (0.6666666666666666 - tb) * 6.0;
                    } else {
                        b = i2;
                    }
                }

                // A result of 0 becomes 1, so no palette entry is exactly 0.
                int rgb = gammaCorrect((int) (r * 256.0) << 16 | (int) (g * 256.0) << 8 | (int) (b * 256.0), gamma);
                if (rgb == 0) {
                    rgb = 1;
                }

                palette[index++] = rgb;
            }
        }
    }

    public static void setSource(Animation source) {
        state.textures = source;
    }

    public static void centerClip() {
        // Width 765 gives centerX 382, clipLeft -382 and clipRight 383.
        state.centerX = state.width / 2;
        state.centerY = state.height / 2;
        state.clipLeft = -state.centerX;
        state.clipRight = state.width - state.centerX;
        state.clipTop = -state.centerY;
        state.clipBottom = state.height - state.centerY;
    }

    public static void setCenter(int x, int y) {
        // rowOffsets[0] is the clip area's top-left pixel index; with Rasterizer.width 800 and
        // offset 8020 that is x 20, y 10, so setCenter(400, 300) gives centerX 380 and centerY
        // 290.
        int index = state.rowOffsets[0];
        int startY = index / Rasterizer.width;
        int startX = index - Rasterizer.width * startY;
        state.centerX = x - startX;
        state.centerY = y - startY;
        state.clipLeft = -state.centerX;
        state.clipRight = state.width - state.centerX;
        state.clipTop = -state.centerY;
        state.clipBottom = state.height - state.centerY;
    }

    public static void bindTarget(int[] target, int width, int height, float[] depth) {
        // A null depth buffer moves drawing from secondCanvas back to mainCanvas; a non-null one
        // keeps whichever canvas is active.
        if (depth == null && activeCanvas == secondCanvas) {
            activeCanvas = mainCanvas;
        }

        activeCanvas.getClass();
        Rasterizer.pixels = target;
        Rasterizer.width = width;
        Rasterizer.height = height;
        Rasterizer.depth = depth;
        // The clip is reset to cover the whole new target.
        Rasterizer.setClip(0, 0, width, height);
    }

    public static void renderPolygon(int x0, int y0, int x1, int y1, int x2, int y2, float z0, float z1, float z2,
                                     int c0, int c1, int c2, int i0, int i1, int i2, int i3, int i4, int i5, int i6,
                                     int i7, int i8, int i9) {
        activeCanvas.polygon(
                x0, y0, x1, y1, x2, y2,
                z0, z1, z2,
                c0, c1, c2,
                i0, i1, i2, i3, i4, i5, i6, i7, i8, i9
        );
    }

    public static void drawSprite(int x0, int y0, int x1, int y1, int x2, int y2, float z0, float z1, float z2,
                                  int c0, int c1, int c2) {
        activeCanvas.sprite(x0, y0, x1, y1, x2, y2, z0, z1, z2, c0, c1, c2);
    }

    public static void updateClip() {
        int left = Rasterizer.clipLeft;
        int top = Rasterizer.clipTop;
        int right = Rasterizer.clipRight;
        int bottom = Rasterizer.clipBottom;

        state.width = right - left;
        state.height = bottom - top;
        centerClip();

        // The array only grows, to ArrayUtil.nextCapacity of the height, so a shorter clip reuses
        // it.
        if (state.rowOffsets.length < state.height) {
            state.rowOffsets = new int[ArrayUtil.nextCapacity(state.height)];
        }

        // Each entry is the buffer index of that clip row's first pixel: width 800, top 10 and
        // left 20 give 8020, 8820, 9620 and so on.
        int offset = Rasterizer.width * top + left;

        for (int i = 0; i < state.height; i++) {
            state.rowOffsets[i] = offset;
            offset += Rasterizer.width;
        }
    }
}
