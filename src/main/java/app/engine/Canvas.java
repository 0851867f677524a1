package app.engine;

/**
 * The 3D triangle rasteriser. Points are in clip pixels (0 to state.width across, 0 to
 * state.height down; the view centre is at state.centerX, state.centerY) and z is the distance
 * from the eye. A pixel's index in Rasterizer.pixels is state.rowOffsets[y] + x.
 *
 * Mode 0 draws every pixel a triangle covers, so faces must come far to near. Mode 1 also keeps a
 * depth per pixel in Rasterizer.depth and draws only what is nearer than what is there: the depth
 * stored is 0 at the near plane (75) and 1 at the far one (10000), growing with distance, and 0 in
 * an untouched pixel.
 */
public final class Canvas {

    /** Screen x = centerX + x * ZOOM / z, and the same for y. */
    public static final int ZOOM = 512;

    public final RenderState state;
    public final int mode;

    public Canvas(RenderState state, int mode) {
        this.state = state;
        this.mode = mode;
    }

    /** The stored depth for a distance z, 0 at z 75 and 1 at z 10000. */
    static float depthOf(float z) {
        if (z < 1.0F) {
            z = 1.0F;
        }
        return (10000.0F - 750000.0F / z) / 9925.0F;
    }

    /**
     * A textured triangle. c0 to c2 are the light levels (0 to 127) at the corners. The texture
     * lies in the face's plane: (px, py, pz) is where its top left corner falls in view space, m
     * where its top right and n where its bottom left fall. A texture that is not loaded yet is
     * drawn in its average colour instead.
     */
    public void polygon(int x0, int y0, int x1, int y1, int x2, int y2, float z0, float z1, float z2,
                        int c0, int c1, int c2, int px, int py, int pz, int mx, int my, int mz,
                        int nx, int ny, int nz, int texture) {
        Animation textures = state.textures;
        int[] texels = textures != null ? textures.decodeFrame(texture) : null;
        if (texels == null) {
            int average = textures != null ? textures.colourOf(texture) : 0;
            int hue = average & 0xff80;
            sprite(x0, y0, x1, y1, x2, y2, z0, z1, z2, hue | clampLight(c0), hue | clampLight(c1),
                    hue | clampLight(c2));
            return;
        }
        int size = textures.size;
        // The texture's u axis runs from p to m and its v axis from p to n. For the eye ray
        // through screen point (sx, sy) in the direction r = (sx, sy, ZOOM): u = r.(b x p) / r.(a x b)
        // and v = r.(p x a) / r.(a x b), where a = m - p and b = n - p.
        double ax = mx - px, ay = my - py, az = mz - pz;
        double bx = nx - px, by = ny - py, bz = nz - pz;
        double[] ku = cross(bx, by, bz, px, py, pz);
        double[] kv = cross(px, py, pz, ax, ay, az);
        double[] kd = cross(ax, ay, az, bx, by, bz);
        fill(x0, y0, x1, y1, x2, y2, z0, z1, z2, c0, c1, c2, texels, size, ku, kv, kd);
    }

    /**
     * A plain triangle in palette colours (HSL indices into RenderUtil.palette): shaded from
     * corner to corner, or flat in c0 when c2 is -1.
     */
    public void sprite(int x0, int y0, int x1, int y1, int x2, int y2, float z0, float z1, float z2,
                       int c0, int c1, int c2) {
        int[] palette = RenderUtil.palette;
        int rgb0 = palette[c0 & 0xffff];
        int rgb1 = c2 == -1 ? rgb0 : palette[c1 & 0xffff];
        int rgb2 = c2 == -1 ? rgb0 : palette[c2 & 0xffff];
        fill(x0, y0, x1, y1, x2, y2, z0, z1, z2, rgb0, rgb1, rgb2, null, 0, null, null, null);
    }

    private static int clampLight(int light) {
        return light < 0 ? 0 : (light > 127 ? 127 : light);
    }

    private static double[] cross(double ax, double ay, double az, double bx, double by, double bz) {
        return new double[]{ay * bz - az * by, az * bx - ax * bz, ax * by - ay * bx};
    }

    /**
     * Covers the triangle pixel by pixel. Without texels, v0 to v2 are RGB colours blended across
     * it; with texels they are light levels that scale the texture's colour.
     */
    private void fill(int x0, int y0, int x1, int y1, int x2, int y2, float z0, float z1, float z2,
                      int v0, int v1, int v2, int[] texels, int size, double[] ku, double[] kv,
                      double[] kd) {
        long area = (long) (x1 - x0) * (y2 - y0) - (long) (x2 - x0) * (y1 - y0);
        if (area == 0) {
            return;
        }
        if (area < 0) {
            // Turn the corners round so the edge tests below all come out positive inside.
            int t = x1; x1 = x2; x2 = t;
            t = y1; y1 = y2; y2 = t;
            float tz = z1; z1 = z2; z2 = tz;
            t = v1; v1 = v2; v2 = t;
            area = -area;
        }
        int minX = Math.max(Math.min(x0, Math.min(x1, x2)), 0);
        int maxX = Math.min(Math.max(x0, Math.max(x1, x2)), state.width - 1);
        int minY = Math.max(Math.min(y0, Math.min(y1, y2)), 0);
        int maxY = Math.min(Math.max(y0, Math.max(y1, y2)), state.height - 1);
        if (minX > maxX || minY > maxY) {
            return;
        }
        float d0 = depthOf(z0);
        float d1 = depthOf(z1);
        float d2 = depthOf(z2);
        int[] pixels = Rasterizer.pixels;
        float[] depth = mode == 1 ? Rasterizer.depth : null;
        int alpha = state.useAlpha ? state.alpha : 256;
        // Pixels exactly on an edge belong to the triangle only when it is a top or left edge,
        // so two triangles sharing an edge never both draw it.
        int bias0 = topLeft(x1, y1, x2, y2) ? 0 : -1;
        int bias1 = topLeft(x2, y2, x0, y0) ? 0 : -1;
        int bias2 = topLeft(x0, y0, x1, y1) ? 0 : -1;
        double inverseArea = 1.0D / area;
        int[] rowOffsets = state.rowOffsets;
        for (int y = minY; y <= maxY; y++) {
            int rowStart = rowOffsets[y];
            for (int x = minX; x <= maxX; x++) {
                long w0 = (long) (x2 - x1) * (y - y1) - (long) (y2 - y1) * (x - x1);
                long w1 = (long) (x0 - x2) * (y - y2) - (long) (y0 - y2) * (x - x2);
                long w2 = (long) (x1 - x0) * (y - y0) - (long) (y1 - y0) * (x - x0);
                if (w0 + bias0 < 0 || w1 + bias1 < 0 || w2 + bias2 < 0) {
                    continue;
                }
                double b0 = w0 * inverseArea;
                double b1 = w1 * inverseArea;
                double b2 = w2 * inverseArea;
                int index = rowStart + x;
                float d = (float) (d0 * b0 + d1 * b1 + d2 * b2);
                if (depth != null) {
                    float stored = depth[index];
                    if (stored != 0.0F && d >= stored) {
                        continue;
                    }
                }
                int colour;
                if (texels == null) {
                    colour = mix(v0, v1, v2, b0, b1, b2);
                } else {
                    int sx = x - state.centerX;
                    int sy = y - state.centerY;
                    double den = kd[0] * sx + kd[1] * sy + kd[2] * Canvas.ZOOM;
                    if (den == 0.0D) {
                        continue;
                    }
                    int u = (int) Math.floor((ku[0] * sx + ku[1] * sy + ku[2] * Canvas.ZOOM) / den * size);
                    int v = (int) Math.floor((kv[0] * sx + kv[1] * sy + kv[2] * Canvas.ZOOM) / den * size);
                    int texel = texels[Math.floorMod(u, size) + Math.floorMod(v, size) * size];
                    if (texel == 0) {
                        // Texel 0 is a hole in the texture.
                        continue;
                    }
                    int light = (int) (v0 * b0 + v1 * b1 + v2 * b2);
                    light = clampLight(light) + 1;
                    colour = ((texel & 0xff00ff) * light >> 7 & 0xff00ff) | ((texel & 0xff00) * light >> 7 & 0xff00);
                }
                if (alpha < 256) {
                    pixels[index] = Rasterizer.blend(pixels[index], colour, alpha);
                } else {
                    pixels[index] = colour;
                    if (depth != null) {
                        depth[index] = d;
                    }
                }
            }
        }
    }

    /** With the corners turned clockwise on screen (y down), a top edge runs level to the right and a left edge upwards. */
    private static boolean topLeft(int ax, int ay, int bx, int by) {
        return ay == by && bx > ax || by < ay;
    }

    private static int mix(int c0, int c1, int c2, double b0, double b1, double b2) {
        if (c0 == c1 && c1 == c2) {
            return c0;
        }
        int r = (int) ((c0 >> 16 & 255) * b0 + (c1 >> 16 & 255) * b1 + (c2 >> 16 & 255) * b2);
        int g = (int) ((c0 >> 8 & 255) * b0 + (c1 >> 8 & 255) * b1 + (c2 >> 8 & 255) * b2);
        int b = (int) ((c0 & 255) * b0 + (c1 & 255) * b1 + (c2 & 255) * b2);
        return (r > 255 ? 255 : r) << 16 | (g > 255 ? 255 : g) << 8 | (b > 255 ? 255 : b);
    }
}
