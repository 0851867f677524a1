package app.engine;

/**
 * An item stack lying on a tile, queued in GameState.tileQueues; it draws as its item's model for
 * that quantity.
 */
public final class GroundItem extends TransformNode {
	public int id;
	public int quantity;

	@Override
	public final AnimatedModel getChild() {
		return DefinitionLoader.decode(this.id).getModel(this.quantity);
	}
}
