/*
 * Immutable width and height pair with two static helpers. One turns an alignment word into a 0, 1
 * or 2 code. The other copies layout fields from a QueryState's target definition onto the state
 * itself.
 */
package app.engine;

public final class Dimensions {
    public final int width;

    public final int height;

    public Dimensions(final int width, final int height) {
        this.width = width;
        this.height = height;
    }

    /**
     * "centre" gives 1, "bottom" or "right" gives 2, and any other string gives 0. A null argument
     * throws NullPointerException from equals.
     */
    static public int parseAlignment(final String linkAlign) {
        return linkAlign.equals("centre") ? 1 : (!linkAlign.equals("bottom") && !linkAlign.equals("right") ? 0 : 2);
    }

    /**
     * Copies the size, turn speed and the fifteen animations from queryState.target into
     * queryState itself, so target must be set.
     */
    static public void copyLayout(final QueryState queryState) {
        QueryState dst = queryState;
        ModelDefinition src = queryState.target;

        // dst and queryState are the same object. walkSpeed takes the target's rotation field.
        queryState.size = src.size;
        dst.walkSpeed = src.rotation;
        dst.idleAnim = src.idleAnimation;
        dst.turnLeftAnim = src.turnLeftAnimation;
        dst.turnRightAnim = src.turnRightAnimation;

        dst.walkAnim = src.walkAnimation;

        dst.walkBackAnim = src.walkBackAnimation;
        dst.walkLeftAnim = src.walkLeftAnimation;
        dst.walkRightAnim = src.walkRightAnimation;
        dst.runAnim = src.runAnimation;
        dst.runBackAnim = src.runBackAnimation;
        dst.runLeftAnim = src.runLeftAnimation;
        dst.runRightAnim = src.runRightAnimation;
        dst.crawlAnim = src.crawlAnimation;
        dst.crawlBackAnim = src.crawlBackAnimation;
        dst.crawlLeftAnim = src.crawlLeftAnimation;
        dst.crawlRightAnim = src.crawlRightAnimation;
    }
}
