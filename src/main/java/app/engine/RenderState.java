package app.engine;

/**
 * The state the 3D canvases share (RenderUtil.state): the clip they draw into, measured from its
 * centre, the pixel index where each clip row starts, the texture loader, and the draw options.
 */
public final class RenderState {

    /** Clip size and the centre's place in it; the clip edges are measured from the centre. */
    public int width;
    public int height;
    public int centerX;
    public int centerY;
    public int clipLeft;
    public int clipRight;
    public int clipTop;
    public int clipBottom;

    /** Target pixel index of the first clip pixel of each clip row. */
    public int[] rowOffsets;

    /** Supplies texture pixels and each texture's average colour. */
    public Animation textures;

    public boolean useDither;

    /** When false, face alpha is ignored and every face is drawn opaque. */
    public boolean useAlpha;

    /** The opacity of the face being drawn, out of 256; set by the model before each face. */
    public int alpha = 256;

    public int fogMode;
    public int fogDepth;

    /** The farthest distance the scene draws, in scene units. */
    public int viewDistance;

    /** Off while an item icon is drawn, which is not part of the scene. */
    public boolean enabled = true;
}
