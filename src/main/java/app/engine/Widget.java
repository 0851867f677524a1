/*
 * An abstract LinkedNode whose subclasses fill themselves from a Reader and render against an
 * ItemDefinition, with a static helper that builds a scaled Element.
 */
package app.engine;

public abstract class Widget extends LinkedNode {

    public static int count;

    // Builds a new element linked to source whose position and size are the given fractions of source's.
    public static Element scaledCopy(int kind, Element source, int fileId, float[] scales) {
        Element copy = new Element();
        copy.kind = kind;
        // mode takes the source's packed group and file id, the same form that ensureLoaded stores
        // in lastFrame.
        copy.mode = source.lastFrame;
        copy.currentFrame = fileId;
        copy.dirty = true;
        copy.rotation = 0;
        copy.alpha = 0;
        copy.scaleX = 0;
        copy.scaleY = 0;
        // Both paddings are reused: scales 0 and 2 apply to paddingTop, scales 1 and 3 to
        // paddingRight. The float casts truncate, so a paddingTop of 7 at 0.5 gives 3.
        copy.opacity = (int) ((float) source.paddingTop * scales[0]);
        copy.width = (int) ((float) source.paddingRight * scales[1]);
        copy.height = (int) ((float) source.paddingTop * scales[2]);
        copy.originX = (int) ((float) source.paddingRight * scales[3]);
        return copy;
    }

    public abstract void read(Reader buf2);

    public abstract void render(ItemDefinition itemDefinition);

}
