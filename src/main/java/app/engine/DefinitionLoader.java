/*
 * Builds item definitions from the bytes ImageCache.secondaryCache returns for (10, id), and hands
 * out pooled Quaternion objects. decode fills a new ItemType with defaults, overwrites fields from
 * an opcode stream, then copies look and identity fields from other items named by its
 * notedTemplate, templateId or ambientAlt2 links, each fetched by a recursive decode. On a world
 * where GameState.membersWorld is false, members items then lose their menus and params. The
 * finished object goes into ItemType.cache, so later calls for the same id share it. acquire pops
 * a spare Quaternion from the pool under a lock on the pool array.
 */
package app.engine;

import app.view.ViewUtils;

public final class DefinitionLoader {

	public DownloadResult model;
	public float[] matrix;

	// Load an item definition, using the cache when possible
	public static ItemType decode(int id) {
		ItemType definition = (ItemType) ItemType.cache.get(id);
		if (definition != null) return definition;
		// Null data is not an error: the item keeps every default below, named "null", with only
		// its id set.
		byte[] data = ImageCache.secondaryCache.loadFile(10, id, null);
		// Defaults come first because the stream only carries fields that differ; -1 marks an
		// absent model, head or link id and is what the later branches test.
		definition = new ItemType();
		definition.name = "null";
		definition.zoom2d = 2000;
		definition.xan2d = 0;
		definition.yan2d = 0;
		definition.zan2d = 0;
		definition.xOffset2d = 0;
		definition.yOffset2d = 0;
		definition.stackable = 0;
		definition.cost = 1;
		definition.maleModel = -1;
		definition.femaleModel = -1;
		definition.wearPos = -1;
		definition.members = false;
		// Fresh arrays per item, since opcodes 30 to 39 overwrite single slots in place; the
		// defaults are "Take" in ground slot 2 and "Drop" in inventory slot 4.
		definition.groundOptions = new String[] {null, null, "Take", null, null};
		definition.options = new String[] {null, null, null, null, "Drop"};
		definition.ambient = -2;
		definition.maleModel2 = -1;
		definition.maleModel3 = -1;
		definition.maleOffset = 0;
		definition.femaleModel2 = -1;
		definition.femaleModel3 = -1;
		definition.femaleOffset = 0;
		definition.maleModel4 = -1;
		definition.femaleModel4 = -1;
		definition.maleHead = -1;
		definition.maleHead2 = -1;
		definition.femaleHead = -1;
		definition.femaleHead2 = -1;
		definition.notedId = -1;
		definition.notedTemplate = -1;
		definition.shadeLight = 128;
		definition.shadeMedium = 128;
		definition.shadeDark = 128;
		definition.tintA = 0;
		definition.tintB = 0;
		definition.tintC = 0;
		definition.weight = 0;
		definition.noteable = false;
		definition.unnotedId = -1;
		definition.templateId = -1;
		definition.ambientAlt = -1;
		definition.ambientAlt2 = -1;
		definition.id = id;
		if (data != null) {
			Reader buffer = new Reader(data);
			// Each record is a one-byte opcode followed by its operands, and opcode 0 ends the
			// stream. An opcode not listed below consumes no operand bytes, so the next byte is
			// read as the next opcode.
			while (true) {
				int opcode = buffer.readUnsignedByte();
				if (opcode == 0) {
					break;
				}
				if (opcode == 1) {
					definition.modelId = buffer.readUnsignedShort();
				} else if (opcode == 2) {
					definition.name = buffer.readCString();
				} else if (opcode == 4) {
					definition.zoom2d = buffer.readUnsignedShort();
				} else if (opcode == 5) {
					definition.xan2d = buffer.readUnsignedShort();
				} else if (opcode == 6) {
					definition.yan2d = buffer.readUnsignedShort();
				} else if (opcode == 7) {
					// The unsigned 16-bit operand is turned into a signed one: 65535 becomes -1,
					// 32768 becomes -32768, and 100 stays 100.
					definition.xOffset2d = buffer.readUnsignedShort();
					if (definition.xOffset2d > 32767)
						definition.xOffset2d -= 65536;
				} else if (opcode == 8) {
					// Same conversion as the x offset.
					definition.yOffset2d = buffer.readUnsignedShort();
					if (definition.yOffset2d > 32767)
						definition.yOffset2d -= 65536;
				} else if (opcode == 9) {
					// The string is read only to move past it and is not kept.
					buffer.readCString();
				} else if (opcode == 11) {
					// Flag opcode with no operand; weight is cleared for stackable items after
					// parsing.
					definition.stackable = 1;
				} else if (opcode == 12) {
					definition.cost = buffer.readInt();
				} else if (opcode == 13) {
					definition.maleModel = buffer.readUnsignedByte();
				} else if (opcode == 14) {
					definition.femaleModel = buffer.readUnsignedByte();
				} else if (opcode == 16) {
					definition.members = true;
				} else if (opcode == 23) {
					definition.maleModel2 = buffer.readUnsignedShort();
					definition.maleOffset = buffer.readUnsignedByte();
				} else if (opcode == 24) {
					definition.maleModel3 = buffer.readUnsignedShort();
				} else if (opcode == 25) {
					definition.femaleModel2 = buffer.readUnsignedShort();
					definition.femaleOffset = buffer.readUnsignedByte();
				} else if (opcode == 26) {
					definition.femaleModel3 = buffer.readUnsignedShort();
				} else if (opcode == 27) {
					definition.wearPos = buffer.readUnsignedByte();
				} else if (opcode >= 30 && opcode < 35) {
					// Slot is opcode minus 30, so opcode 32 replaces the default "Take" in slot 2;
					// the text "Hidden", in any letter case, empties the slot instead.
					definition.groundOptions[opcode - 30] = buffer.readCString();
					if (definition.groundOptions[opcode - 30].equalsIgnoreCase("Hidden")) {
						definition.groundOptions[opcode - 30] = null;
					}
				} else if (opcode >= 35 && opcode < 40) {
					// Slot is opcode minus 35, so opcode 39 replaces the default "Drop"; there is
					// no "Hidden" check here.
					definition.options[opcode - 35] = buffer.readCString();
				} else if (opcode == 40) {
					// A count byte allows up to 255 pairs, and a count of 0 gives empty arrays
					// rather than null. Each value is cast to short, so 40000 is stored as -25536.
					int count = buffer.readUnsignedByte();
					definition.modelColorsFrom = new short[count];
					definition.modelColorsTo = new short[count];
					for (int index = 0; index < count; index++) {
						definition.modelColorsFrom[index] = (short) buffer.readUnsignedShort();
						definition.modelColorsTo[index] = (short) buffer.readUnsignedShort();
					}
				} else if (opcode == 41) {
					int count = buffer.readUnsignedByte();
					definition.textureFrom = new short[count];
					definition.textureTo = new short[count];
					for (int index = 0; index < count; index++) {
						definition.textureFrom[index] = (short) buffer.readUnsignedShort();
						definition.textureTo[index] = (short) buffer.readUnsignedShort();
					}
				} else if (opcode == 42) {
					definition.ambient = buffer.readByte();
				} else if (opcode == 65) {
					definition.noteable = true;
				} else if (opcode == 75) {
					// Signed short, so negative weights are possible.
					definition.weight = buffer.readSignedShort();
				} else if (opcode == 78) {
					definition.maleModel4 = buffer.readUnsignedShort();
				} else if (opcode == 79) {
					definition.femaleModel4 = buffer.readUnsignedShort();
				} else if (opcode == 90) {
					definition.maleHead = buffer.readUnsignedShort();
				} else if (opcode == 91) {
					definition.femaleHead = buffer.readUnsignedShort();
				} else if (opcode == 92) {
					definition.maleHead2 = buffer.readUnsignedShort();
				} else if (opcode == 93) {
					definition.femaleHead2 = buffer.readUnsignedShort();
				} else if (opcode == 94) {
					// Short read only to move past it.
					buffer.readUnsignedShort();
				} else if (opcode == 95) {
					definition.zan2d = buffer.readUnsignedShort();
				} else if (opcode == 97) {
					definition.notedId = buffer.readUnsignedShort();
				} else if (opcode == 98) {
					definition.notedTemplate = buffer.readUnsignedShort();
				} else if (opcode >= 100 && opcode < 110) {
					// The ten-slot arrays are created on the first opcode from 100 to 109; opcode
					// 103 writes slot 3 of both, and untouched slots stay 0.
					if (definition.countObj == null) {
						definition.countObj = new int[10];
						definition.countCo = new int[10];
					}
					definition.countObj[opcode - 100] = buffer.readUnsignedShort();
					definition.countCo[opcode - 100] = buffer.readUnsignedShort();
				} else if (opcode == 110) {
					definition.shadeLight = buffer.readUnsignedShort();
				} else if (opcode == 111) {
					definition.shadeMedium = buffer.readUnsignedShort();
				} else if (opcode == 112) {
					definition.shadeDark = buffer.readUnsignedShort();
				} else if (opcode == 113) {
					definition.tintA = buffer.readByte();
				} else if (opcode == 114) {
					// Stored value is the signed byte times five: -3 gives -15 and 20 gives 100.
					definition.tintB = buffer.readByte() * 5;
				} else if (opcode == 115) {
					definition.tintC = buffer.readUnsignedByte();
				} else if (opcode == 139) {
					definition.unnotedId = buffer.readUnsignedShort();
				} else if (opcode == 140) {
					definition.templateId = buffer.readUnsignedShort();
				} else if (opcode == 148) {
					definition.ambientAlt = buffer.readUnsignedShort();
				} else if (opcode == 149) {
					definition.ambientAlt2 = buffer.readUnsignedShort();
				} else if (opcode == 249) {
					// The current table, null at first, is passed in and the returned table
					// replaces it.
					definition.params = ParamSetReader.readParams(buffer, definition.params);
				}
			}
		}
		// Uses the parsed flag only; it runs before the branches below, which set stackable
		// themselves.
		if (definition.stackable == 1) {
			definition.weight = 0;
		}
		// Model, 2D view and recolours come from the notedTemplate item, and name, members and
		// cost from the notedId item. Both are decoded recursively through the cache, and the
		// arrays are shared by reference, not copied.
		if (definition.notedTemplate != -1) {
			ItemType noted = decode(definition.notedTemplate);
			ItemType notedBase = decode(definition.notedId);
			definition.modelId = noted.modelId;
			definition.zoom2d = noted.zoom2d;
			definition.xan2d = noted.xan2d;
			definition.yan2d = noted.yan2d;
			definition.zan2d = noted.zan2d;
			definition.xOffset2d = noted.xOffset2d;
			definition.yOffset2d = noted.yOffset2d;
			definition.modelColorsFrom = noted.modelColorsFrom;
			definition.modelColorsTo = noted.modelColorsTo;
			definition.textureFrom = noted.textureFrom;
			definition.textureTo = noted.textureTo;
			definition.name = notedBase.name;
			definition.members = notedBase.members;
			definition.cost = notedBase.cost;
			definition.stackable = 1;
		}
		// 2D view and model come from templateId, everything else, wear and head models and menus
		// included, from unnotedId.
		if (definition.templateId != -1) {
			ItemType def = decode(definition.templateId);
			ItemType template = decode(definition.unnotedId);

			definition.modelId = def.modelId;
			definition.zoom2d = def.zoom2d;
			definition.xan2d = def.xan2d;
			definition.yan2d = def.yan2d;
			definition.zan2d = def.zan2d;
			definition.xOffset2d = def.xOffset2d;
			definition.yOffset2d = def.yOffset2d;
			definition.modelColorsFrom = template.modelColorsFrom;
			definition.modelColorsTo = template.modelColorsTo;
			definition.textureFrom = template.textureFrom;
			definition.textureTo = template.textureTo;

			definition.name = template.name;
			definition.members = template.members;
			definition.stackable = template.stackable;

			definition.maleModel = template.maleModel;
			definition.femaleModel = template.femaleModel;
			definition.wearPos = template.wearPos;

			definition.maleModel2 = template.maleModel2;
			definition.maleModel3 = template.maleModel3;
			definition.maleModel4 = template.maleModel4;
			definition.femaleModel2 = template.femaleModel2;
			definition.femaleModel3 = template.femaleModel3;
			definition.femaleModel4 = template.femaleModel4;

			definition.maleHead = template.maleHead;
			definition.maleHead2 = template.maleHead2;
			definition.femaleHead = template.femaleHead;
			definition.femaleHead2 = template.femaleHead2;

			definition.tintC = template.tintC;
			definition.groundOptions = template.groundOptions;
			definition.weight = template.weight;

			// A new array is built so that writing slot 4 leaves the template's options untouched;
			// only slots 0 to 3 are copied.
			definition.options = new String[5];
			if (template.options != null) {
				for (int i = 0; i < 4; i++) {
					definition.options[i] = template.options[i];
				}
			}
			definition.options[4] = "Discard";
			definition.cost = 0;
		}
		// Model, view, recolours and stackable come from ambientAlt2 and the name from ambientAlt.
		// Forcing members to false means the members block below never runs for such an item.
		if (definition.ambientAlt2 != -1) {
			ItemType def = decode(definition.ambientAlt2);
			ItemType alt = decode(definition.ambientAlt);

			definition.modelId = def.modelId;
			definition.zoom2d = def.zoom2d;
			definition.xan2d = def.xan2d;
			definition.yan2d = def.yan2d;
			definition.zan2d = def.zan2d;
			definition.xOffset2d = def.xOffset2d;
			definition.yOffset2d = def.yOffset2d;
			definition.modelColorsFrom = def.modelColorsFrom;
			definition.modelColorsTo = def.modelColorsTo;
			definition.textureFrom = def.textureFrom;
			definition.textureTo = def.textureTo;
			definition.stackable = def.stackable;

			definition.name = alt.name;
			definition.cost = 0;
			definition.members = false;
			definition.noteable = false;
		}
		// The suffix goes only on items not built by the three branches above, whose names come
		// from a separately decoded item: a name "X" becomes "X (Members)".
		if (!GameState.membersWorld && definition.members) {
			if (definition.notedTemplate == -1 && definition.templateId == -1 && definition.ambientAlt2 == -1) {
				definition.name = ViewUtils.appendTwo(new StringBuilder(), definition.name, " (Members)");
			}
			definition.noteable = false;
			int i;
			// Every ground slot is cleared, while inventory slot 4 keeps its text, such as "Drop".
			for (i = 0; i < definition.groundOptions.length; i++) {
				definition.groundOptions[i] = null;
			}
			for (i = 0; i < definition.options.length; i++) {
				if (i != 4) {
					definition.options[i] = null;
				}
			}
			// ambient and tintC go back to their defaults.
			definition.ambient = -2;
			definition.tintC = 0;
			if (definition.params != null) {
				boolean removedAll = true;
				// Walk the param nodes, dropping those whose type is members-only
				for (LinkedNode name = definition.params.first(); name != null; name = definition.params.next()) {
					// A param stays only when the lookup for its key reports focused as false.
					// removedAll stays true only if every node was unlinked, an empty table
					// included, and the table is then set to null.
					if (FrameSetLoader.loadCharDefinition((int) name.key).focused) {
						name.unlink();
					} else {
						removedAll = false;
					}
				}
				if (removedAll) {
					definition.params = null;
				}
			}
		}
		// The put happens only here, after all derivation, so a cache hit returns a finished
		// definition.
		ItemType.cache.put(definition, id);
		return definition;
	}

	/**
	 * FriendList.size2 is used as the count of spare entries: with size2 at 3, pool[2] is returned
	 * and size2 becomes 2. The fields are reset because a pooled object keeps whatever values it
	 * last held.
	 */
	public static Quaternion acquire() {
		// The lock keeps two callers of acquire from taking the same slot or both changing the
		// count.
		synchronized (Quaternion.pool) {
			// If there is a spare instance available in the pool, return that one instead.
			if (FriendList.size2 != 0) {
				Quaternion mat = Quaternion.pool[(FriendList.size2 -= 1)];
				// Reset to the identity
				mat.z = 0.0F;
				mat.y = 0.0F;
				mat.x = 0.0F;
				mat.w = 1.0F;
				return mat;
			} else {
				// Otherwise, create a new instance
				return new Quaternion();
			}
		}
	}
}
