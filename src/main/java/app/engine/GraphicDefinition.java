/*
 * Decodes spot-animation definitions from config group 13 and turns them into posed models. load
 * caches decoded definitions by id. getOrLoadModel builds and lights the base model once per
 * definition id, applying recolours and retextures, and keeps it in a second cache. buildModel
 * copies that base, poses it from the sequence for the given frame, then scales and rotates the
 * copy. monotonicMillis is a separate clock helper.
 */
package app.engine;

public final class GraphicDefinition extends BaseWidget {
	public static FileLoader modelLoader;

	public static FileLoader instanceLoader;

	public static FileLoader pendingLoader;

	public static final Cache.LruCache cache = new Cache.LruCache(64, 2);

	public static final Cache.LruCache modelCache = new Cache.LruCache(30, 2);

	public int fileId;

	public short[] recolorFrom;

	public short[] recolorTo;

	public short[] retextureFrom;

	public short[] retextureTo;

	public int scaleX;

	public int scaleY;

	public int sizeX;

	public int sizeY;

	public int rotation;

	public int groupId;

	public int modelKey;

	/**
	 * Returns a time that never goes backwards, because any backwards clock step is added to a
	 * shared offset. For example, with last 1000 and now 900, the offset grows by 100 and 1000 is
	 * returned again.
	 */
	public static final synchronized long monotonicMillis() {
		long now = System.currentTimeMillis();
		if (now < CharsetTable.lastMillis) {
			CharsetTable.clockOffset += CharsetTable.lastMillis - now;
		}

		CharsetTable.lastMillis = now;
		return CharsetTable.clockOffset + now;
	}

	/**
	 * Returns the cached spot-animation definition, or decodes it from entry id of config group
	 * 13. A missing entry keeps the defaults: no sequence, unit scale, no rotation. Opcodes: 1
	 * model, 2 sequence, 4 and 5 horizontal and vertical scale, 6 rotation, 7 ambient, 8 contrast,
	 * 40 recolours and 41 retextures (a count, then from/to pairs); 0 ends the record.
	 */
	public static GraphicDefinition load(int id) {
		GraphicDefinition definition = (GraphicDefinition) cache.get((long) id);
		if (definition != null) {
			return definition;
		}

		// fileId has no default and stays 0 when opcode 1 is absent.
		byte[] data = modelLoader.loadFile(13, id, null);
		definition = new GraphicDefinition();
		definition.modelKey = id;
		definition.groupId = -1;
		definition.scaleX = 128;
		definition.scaleY = 128;
		definition.rotation = 0;
		definition.sizeX = 0;
		definition.sizeY = 0;
		if (data != null) {
			Reader buffer = new Reader(data);

			while (true) {
				int opcode = buffer.readUnsignedByte();
				if (opcode == 0) {
					break;
				}

				if (opcode == 1) {
					definition.fileId = buffer.readUnsignedShort();
				} else if (opcode == 2) {
					definition.groupId = buffer.readUnsignedShort();
				} else if (opcode == 4) {
					definition.scaleX = buffer.readUnsignedShort();
				} else if (opcode == 5) {
					definition.scaleY = buffer.readUnsignedShort();
				} else if (opcode == 6) {
					definition.rotation = buffer.readUnsignedShort();
				} else if (opcode == 7) {
					definition.sizeX = buffer.readUnsignedByte();
				} else if (opcode == 8) {
					definition.sizeY = buffer.readUnsignedByte();
				} else if (opcode == 40) {
					int count = buffer.readUnsignedByte();
					definition.recolorFrom = new short[count];
					definition.recolorTo = new short[count];

					for (int i = 0; i < count; ++i) {
						definition.recolorFrom[i] = (short) buffer.readUnsignedShort();
						definition.recolorTo[i] = (short) buffer.readUnsignedShort();
					}
				} else if (opcode == 41) {
					int count = buffer.readUnsignedByte();
					definition.retextureFrom = new short[count];
					definition.retextureTo = new short[count];

					for (int i = 0; i < count; ++i) {
						definition.retextureFrom[i] = (short) buffer.readUnsignedShort();
						definition.retextureTo[i] = (short) buffer.readUnsignedShort();
					}
				}
			}
		}

		cache.put(definition, (long) id);
		return definition;
	}

	public final AnimatedModel buildModel(int frame) {
		AnimatedModel base = this.getOrLoadModel();
		if (base == null) {
			return null;
		}

		AnimatedModel model;
		// Posing happens only when there is both a sequence and a frame; otherwise an unposed copy
		// is returned.
		if (this.groupId != -1 && frame != -1) {
			PathState sequence = SequenceNode.loadSequence(this.groupId);
			if (!sequence.hasEntity()) {
				// Each frame code packs the frame set id in its high 16 bits and the frame index
				// in the low 16, so 0x00050003 means set 5, frame 3.
				int code = sequence.codes[frame];
				FrameSetLoader frames = FrameSetLoader.load(code >> 16);
				int frameIndex = code & '\uffff';
				if (frames == null) {
					// If the frame set is not available, an unposed copy is used.
					model = base.copy(true);
				} else {
					model = base.copy(!frames.isTransparent(frameIndex));
					model.applyFrame(frames, frameIndex);
				}
			} else {
				SceneLoader scene = Toggles.getCachedEntry(sequence.entityId);
				if (scene == null) {
					model = base.copy(true);
				} else {
					model = base.copy(!scene.ready);
					model.applySprite(scene, frame);
				}
			}
		} else {
			model = base.copy(true);
		}

		// 128 is unit scale: scaleX applies to both horizontal axes and scaleY to the vertical
		// one.
		if (this.scaleX != 128 || this.scaleY != 128) {
			model.scale(this.scaleX, this.scaleY, this.scaleX);
		}

		// Only 90, 180 and 270 turn the model, as one to three quarter turns; any other value
		// leaves it unrotated.
		if (this.rotation != 0) {
			if (this.rotation == 90) {
				model.rotate90();
			}

			if (this.rotation == 180) {
				model.rotate90();
				model.rotate90();
			}

			if (this.rotation == 270) {
				model.rotate90();
				model.rotate90();
				model.rotate90();
			}
		}

		return model;
	}

	public final AnimatedModel getOrLoadModel() {
		// The cache key is the definition id, so recolours and retextures are baked into the
		// cached model and are never reapplied.
		long key = (long) this.modelKey;
		Cache.LruCache models = modelCache;
		AnimatedModel model = (AnimatedModel) models.get(key);
		if (model == null) {
			FileLoader archive = instanceLoader;
			Mask base = Mask.load(this.fileId, archive);
			if (base == null) {
				return null;
			}

			int i;
			if (this.recolorFrom != null) {
				for (i = 0; i < this.recolorFrom.length; ++i) {
					base.recolor((short) this.recolorFrom[i], (short) this.recolorTo[i]);
				}
			}

			if (this.retextureFrom != null) {
				for (i = 0; i < this.retextureFrom.length; ++i) {
					base.retexture((short) this.retextureFrom[i], (short) this.retextureTo[i]);
				}
			}

			// The opcode 7 and 8 values are added to base lighting terms of 64 and 850, and the
			// remaining arguments are fixed at -30, -50, -30.
			model = base.light(this.sizeX + 64, this.sizeY + 850, -30, -50, -30);
			models.put(model, (long) this.modelKey);
		}

		return model;
	}
}
