package app.engine;

/**
 * A world map element placed by a loc whose form follows a varbit or varp (ObjectDefinition.morphIds).
 * MapSquare.addRect makes one for such a loc on its tile, and MapRegion2.drawTiles calls refresh
 * on the positioned elements now and then, so the element shown, its label and its size follow the
 * loc's current form. A form without a map element, or no form at all, hides it (slot -1).
 */
public final class MapLocElement extends Widget2 {

	/** The loc (ObjectDefinition id) as the map data places it. */
	public final int locId;
	/** The square the element lies in; its label fonts make the label. */
	public final MapSquare square;
	/** The map element (GameObject id) of the loc's current form, or -1. */
	public int element = -1;
	public Loader label;
	public int spriteWidth;
	public int spriteHeight;

	public MapLocElement(TilePosition minTile, TilePosition maxTile, int locId, MapSquare square) {
		super(minTile, maxTile);
		this.locId = locId;
		this.square = square;
		refresh();
	}

	/** Looks the loc's current form up again and takes its map element when it has changed. */
	public final void refresh() {
		ObjectDefinition definition = MapZone.loadDefinition(locId);
		if (definition.morphIds != null) {
			definition = definition.getOverrideDefinition();
		}
		int id = definition != null ? definition.width : -1;
		if (id == element) {
			return;
		}
		element = id;
		Pixmap sprite = id != -1 ? ItemLoader.lookup(id).getPixmap() : null;
		spriteWidth = sprite != null ? sprite.maxWidth : 0;
		spriteHeight = sprite != null ? sprite.maxHeight : 0;
		label = id != -1 ? square.makeLabel(id) : null;
	}

	@Override
	public final int getSlot() {
		return element;
	}

	@Override
	public final int getWidth() {
		return spriteWidth;
	}

	@Override
	public final int getHeight() {
		return spriteHeight;
	}

	@Override
	public final Loader getOverlay() {
		return label;
	}
}
