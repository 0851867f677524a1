package app.engine;

public final class ValueType implements Indexed {
	public static Archive pendingFile;

	/**
	 * For every constant the code equals the index.
	 */
	public static final ValueType INTEGER = new ValueType(0, 0, Integer.class, new TypeCodec(8));
	public static final ValueType LONG = new ValueType(1, 1, Long.class, new TypeCodec(9));
	public static final ValueType STRING = new ValueType(2, 2, String.class, new TypeCodec(10));

	public final int code;
	public final int index;
	public final Class<?> javaType;
	public final Codec codec;

	public ValueType(int code, int index, Class<?> javaType, Codec codec) {
		this.code = code;
		this.index = index;
		this.javaType = javaType;
		this.codec = codec;
	}

	public static final void notifyWidget(int id, int value) {
		if (SoundSystem.sceneManager.contains(id)) {
			ItemComparator.processEntities(SoundSystem.sceneManager.entries[id], value);
		}

	}

	public static final void projectToScreen(int x, int y, int height) {
		// Points outside 128..13056 on either axis get -1, -1 to mean off screen.
		if (x < 128 || y < 128 || x > 13056 || y > 13056) {
			GameState.screenX = -1;
			GameState.screenY = -1;
		} else {
			int z = ViewUtils.interpolateHeight(x, y, SceneNode.currentPlane) - height;
			x -= CharsetTable.originX;
			z -= SecureRandomLoader.counter;
			y -= MapRenderer.mapFlags;
			// The tables hold fixed-point values, so each product is shifted right by 16.
			int pitchSin = RenderUtil.sinTable[PersistentStore.version];
			int pitchCos = RenderUtil.cosTable[PersistentStore.version];
			int yawSin = RenderUtil.sinTable[Defaults.unusedCount];
			int yawCos = RenderUtil.cosTable[Defaults.unusedCount];
			// rotatedX must be computed before y is reassigned, because both lines read the
			// original y.
			int rotatedX = y * yawSin + x * yawCos >> 16;
			y = y * yawCos - x * yawSin >> 16;
			x = pitchCos * z - pitchSin * y >> 16;
			y = pitchCos * y + pitchSin * z >> 16;
			// Depth below 50 counts as behind the near plane and is not projected, which also
			// prevents dividing by zero.
			if (y >= 50) {
				GameState.screenX = GameState.viewWidth / 2 + rotatedX * GameState.projectionScale / y;
				GameState.screenY = GameState.viewHeight / 2 + x * GameState.projectionScale / y;
			} else {
				GameState.screenX = -1;
				GameState.screenY = -1;
			}

		}
	}

	@Override
	public final int getIndex() {
		return index;
	}
}
