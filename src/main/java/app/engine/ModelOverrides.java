package app.engine;

/**
 * An NPC's own head icons, replacing its definition's: replacements holds the icon archive ids
 * and priorities the sprite indexes, slot by slot (-1 for none).
 */
public final class ModelOverrides {
	public int[] replacements;
	public short[] priorities;

	/**
	 * Starts from copies of the definition's head icons, so changing a slot leaves the definition
	 * as it is.
	 */
	public ModelOverrides(ModelDefinition definition) {
		if (definition.headIconArchiveIds != null) {
			this.replacements = definition.headIconArchiveIds.clone();
			this.priorities = definition.headIconSpriteIds.clone();
		} else {
			this.replacements = new int[0];
			this.priorities = new short[0];
		}
	}
}
