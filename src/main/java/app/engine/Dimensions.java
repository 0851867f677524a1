package app.engine;

public final class Dimensions {
    public final int width;

    public final int height;

    public Dimensions(final int width, final int height) {
        this.width = width;
        this.height = height;
    }

    /**
     * "centre" gives 1, "bottom" or "right" give 2, and any other string gives 0. A null argument
     * throws.
     */
    static public int parseAlignment(final String linkAlign) {
        return linkAlign.equals("centre") ? 1 : (!linkAlign.equals("bottom") && !linkAlign.equals("right") ? 0 : 2);
    }

    /**
     * Copies the layout fields from queryState.target into queryState itself, so target must be
     * set.
     */
    static public void copyLayout(final QueryState queryState) {
        QueryState dst = queryState;
        ModelDefinition src = queryState.target;

        queryState.modelId = src.modelId;
        dst.category = src.category;
        dst.scaleX = src.scaleX;
        dst.scaleY = src.scaleY;
        dst.scaleZ = src.scaleZ;

        dst.ambient = src.ambient;

        dst.offsetX = src.offsetX;
        dst.offsetY = src.offsetY;
        dst.offsetZ = src.offsetZ;
        dst.contrast = src.contrast;
        dst.lightX = src.lightX;
        dst.lightY = src.lightY;
        dst.lightZ = src.lightZ;
        dst.tint = src.tint;
        dst.widthScale = src.widthScale;
        dst.heightScale = src.heightScale;
        dst.depthScale = src.depthScale;
    }
}
