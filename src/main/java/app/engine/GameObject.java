package app.engine;

import app.engine.Cache.LruCache;

/**
 * A world map element definition: what an element of the map (an InterpolatedTile) shows and
 * offers. ItemLoader.lookup hands out the loaded definition of an id, or a blank one. The element
 * is drawn as the sprite modelId, placed against its anchor by the two alignments, with name as
 * its menu target and actions as its menu options (null for none). objectId is its own id, by
 * which the map hides or flashes it (MapRegion2.drawTiles); groupId, its group, and typeId pick
 * the scripts its events run (OpcodeTask); type is read by script op 6696.
 */
public final class GameObject {

	/** The loaded definitions by id. */
	public static GameObject[] cache = new GameObject[0];

	/** The elements' sprites, by sprite id. */
	public static final LruCache objectCache = new LruCache(256, 2);

	/** The archive the element sprites are read from. */
	public static FileLoader archive;

	public final int objectId;
	public String name;
	public String[] actions = new String[5];
	public int modelId = -1;
	public int groupId = -1;
	public int typeId = -1;
	public int type = -1;
	public Alignment2 horizontalAlignment = Alignment2.HorizontalAlignment_centered;
	public Alignment verticalAlignment = Alignment.VerticalAlignment_centered;

	public GameObject(int objectId) {
		this.objectId = objectId;
	}

	/** The config archive's group of the map element definitions, file n the definition of id n. */
	public static final int GROUP = 35;

	/**
	 * Decodes every map element definition of the config archive into cache, by id; an empty file
	 * leaves its slot null (lookup hands out a blank definition). The loading state does this once
	 * the config archive is in, as ItemLoader.lookup and the scans over cache (script ops) read it.
	 */
	public static void load(FileLoader config) {
		GameObject[] definitions = new GameObject[config.getFileCount(GROUP)];
		for (int id = 0; id < definitions.length; ++id) {
			byte[] data = config.loadFile(GROUP, id, null);
			if (data != null) {
				definitions[id] = decode(id, new Reader(data));
			}
		}
		cache = definitions;
	}

	/**
	 * A definition as the stand-in's data set writes it, opcodes ending at 0, the readers' fields
	 * only: 1 the sprite (modelId, a short), 2 the name, 30 to 34 the menu options, as the loc and
	 * NPC definitions number theirs.
	 */
	static GameObject decode(int id, Reader buffer) {
		GameObject definition = new GameObject(id);
		for (int opcode = buffer.readUnsignedByte(); opcode != 0; opcode = buffer.readUnsignedByte()) {
			if (opcode == 1) {
				definition.modelId = buffer.readUnsignedShort();
			} else if (opcode == 2) {
				definition.name = buffer.readCString();
			} else if (opcode >= 30 && opcode < 35) {
				definition.actions[opcode - 30] = buffer.readCString();
			}
		}
		return definition;
	}

	/**
	 * The element's sprite, or null when it has none or it is not at hand yet. Loaded sprites are
	 * kept in objectCache; a failed load is tried again on the next call.
	 */
	public final Pixmap getPixmap() {
		if (modelId < 0) {
			return null;
		}
		Pixmap pixmap = (Pixmap) objectCache.get(modelId);
		if (pixmap != null) {
			return pixmap;
		}
		if (archive == null) {
			return null;
		}
		pixmap = FriendList.loadTable(modelId, archive);
		if (pixmap != null) {
			objectCache.put(pixmap, modelId);
		}
		return pixmap;
	}
}
