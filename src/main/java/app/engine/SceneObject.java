/*
 * A timed scene object built from a graphic definition, expiring at a fixed tick; the constructor
 * decides once whether it is drawn from a sequence frame or as a fixed model.
 */
package app.engine;

public final class SceneObject extends TransformNode {

    public final int typeId;
    public final int tileX;
    public final int tileY;
    public final int plane;
    public final int orientation;
    public final int expiry;
    public boolean dynamic;
    public int frame;
    public int frameTick;
    public PathState sequence;


    /**
     * expiry is baseTick + duration. A definition with groupId -1 has no sequence and is marked
     * dynamic; otherwise its sequence is loaded and frame starts at 0.
     */
    public SceneObject(int typeId, int tileX, int tileY, int plane, int orientation, int baseTick, int duration) {
        this.dynamic = false;
        this.frame = 0;
        this.frameTick = 0;
        this.typeId = typeId;
        this.tileX = tileX;
        this.tileY = tileY;
        this.plane = plane;
        this.orientation = orientation;
        this.expiry = baseTick + duration;
        int groupId = GraphicDefinition.load(this.typeId).groupId;
        if (groupId != -1) {
            this.dynamic = false;
            this.sequence = SequenceNode.loadSequence(groupId);
        } else {
            this.dynamic = true;
        }
    }



    /**
     * A non-dynamic object builds the model for its current frame; a dynamic one always builds
     * with frame -1.
     */
    @Override
    public final AnimatedModel getChild() {
        GraphicDefinition definition = GraphicDefinition.load(this.typeId);
        return !this.dynamic ? definition.buildModel(this.frame) : definition.buildModel(-1);
    }


}
