/*
 * Models a projectile flying from a start point toward a target. The constructor fixes the launch
 * parameters and loads the graphic's sequence. setTarget recomputes per-cycle velocity and the
 * vertical curve whenever the target changes, and getChild builds the graphic's model rotated in
 * the x-z plane by the angle at index frame. While initialized is false, setTarget also places the
 * projectile a distance arc along its heading and derives the climb rate from pitch. The static
 * applySetting is separate from the flight logic: it refreshes queued scripts and then applies one
 * stored client setting.
 */
package app.engine;

import app.layout.TextRun;

public final class Projectile extends TransformNode {

	/** The alternate camera's eye x and z (PlayerAppearance.renderScene). */
	public static int altCameraX;
	public static int altCameraZ;
	public double velocityX;
	public double velocityY;
	public double horizontalSpeed;
	public double verticalOffset;
	public double gravity;
	public int rotation;
	public int frame;
	public int targetX;
	public int targetY;
	public int targetZ;
	public double currentX;
	public double currentY;
	public double currentZ;
	public int sequence;
	public int tick;
	public final int sourceId;
	public final int level;
	public int startX;
	public int startY;
	public final int startHeight;
	public final int startCycle;
	public final int endCycle;
	public final int pitch;
	public final int arc;
	public final int yaw;
	public final int speed;
	public boolean initialized;
	public final PathState spotAnimation;
	public int variant;

	public Projectile(int sourceId, int level, int startX, int startY, int startHeight, int startCycle, int endCycle, int pitch, int arc, int yaw, int speed) {
		this.sequence = 0;
		this.tick = 0;
		this.sourceId = sourceId;
		this.level = level;
		this.startX = startX;
		this.startY = startY;
		this.startHeight = startHeight;
		this.startCycle = startCycle;
		this.endCycle = endCycle;
		this.pitch = pitch;
		this.arc = arc;
		this.yaw = yaw;
		this.speed = speed;
		this.initialized = false;
		// A group id of -1 means the graphic has no sequence, which leaves spotAnimation null.
		int sequenceId = GraphicDefinition.load(this.sourceId).groupId;
		if (sequenceId != -1) {
			this.spotAnimation = SequenceNode.loadSequence(sequenceId);
		} else {
			this.spotAnimation = null;
		}
	}

	/**
	 * Walks the script list from popLast through nextNode and refreshes each script that has a
	 * widget stream. When the list runs out, it applies setting settingId according to its type
	 * and stored value, and then returns. Type 0 does nothing.
	 */
	public static final void applySetting(int settingId) {
		LinkedNode node = ScriptOpcodes.lock.popLast();

		while (true) {
			ScriptOpcodes script = (ScriptOpcodes)node;
			if (script == null) {
				// the setting type decides which client option the stored value controls
				int settingType = HslColor.lookupDefinition(settingId).extraA;
				if (settingType != 0) {
					int value = BitTables.queueY[settingId];
					// Brightness: values 1 to 4 map to 0.9 down to 0.6, rebuilding the palette,
					// resetting textures, clearing the item sprite cache and saving state. Any
					// other value changes nothing.
					if (settingType == 1) {
						if (value == 1) {
							RenderUtil.buildPalette(0.9D);
							Animation animation = RenderUtil.state.textures;
							animation.gamma = 0.9D;
							animation.reset();
							ItemType.spriteCache.clear();
							AudioSettings.settings.brightness = 0.9D;
							Animation.saveState();
						}

						if (value == 2) {
							RenderUtil.buildPalette(0.8D);
							Animation animation = RenderUtil.state.textures;
							animation.gamma = 0.8D;
							animation.reset();
							ItemType.spriteCache.clear();
							AudioSettings.settings.brightness = 0.8D;
							Animation.saveState();
						}

						if (value == 3) {
							RenderUtil.buildPalette(0.7D);
							Animation animation = RenderUtil.state.textures;
							animation.gamma = 0.7D;
							animation.reset();
							ItemType.spriteCache.clear();
							AudioSettings.settings.brightness = 0.7D;
							Animation.saveState();
						}

						if (value == 4) {
							RenderUtil.buildPalette(0.6D);
							Animation animation = RenderUtil.state.textures;
							animation.gamma = 0.6D;
							animation.reset();
							ItemType.spriteCache.clear();
							AudioSettings.settings.brightness = 0.6D;
							Animation.saveState();
						}
					}

					// Values 0 to 4 map to volumes 255, 192, 128, 64 and 0. Types 4 and 10 do the
					// same on the scale 127, 96, 64, 32 and 0, and other values are ignored.
					if (settingType == 3) {
						if (value == 0) {
							TextRun.setVolume(255);
						}

						if (value == 1) {
							TextRun.setVolume(192);
						}

						if (value == 2) {
							TextRun.setVolume(128);
						}

						if (value == 3) {
							TextRun.setVolume(64);
						}

						if (value == 4) {
							TextRun.setVolume(0);
						}
					}

					if (settingType == 4) {
						if (value == 0) {
							UiController.setVolume(127);
						}

						if (value == 1) {
							UiController.setVolume(96);
						}

						if (value == 2) {
							UiController.setVolume(64);
						}

						if (value == 3) {
							UiController.setVolume(32);
						}

						if (value == 4) {
							UiController.setVolume(0);
						}
					}

					if (settingType == 5) {
						GameState.toggleSetting = value == 1;
					}

					if (settingType == 6) {
						GameState.modeSetting = value;
					}

					if (settingType == 10) {
						if (value == 0) {
							DataDirectory.setVolume(127);
						}

						if (value == 1) {
							DataDirectory.setVolume(96);
						}

						if (value == 2) {
							DataDirectory.setVolume(64);
						}

						if (value == 3) {
							DataDirectory.setVolume(32);
						}

						if (value == 4) {
							DataDirectory.setVolume(0);
						}
					}

					if (settingType == 17) {
						// Keeps only the low 16 bits, so 65537 becomes 1.
						GameState.shortSetting = '\uffff' & value;
					}

					AttackOption alwaysLeftClick = AttackOption.AttackOption_alwaysLeftClick;
					AttackOption dependsOnCombatLevels = AttackOption.AttackOption_dependsOnCombatLevels;
					AttackOption hidden = AttackOption.AttackOption_hidden;
					AttackOption alwaysRightClick = AttackOption.AttackOption_alwaysRightClick;
					AttackOption defaultOption = AttackOption.AttackOption_default;
					AttackOption[] options = new AttackOption[]{defaultOption, alwaysRightClick, hidden, dependsOnCombatLevels, alwaysLeftClick};
					// An id that findById does not match falls back to dependsOnCombatLevels; type
					// 22 does the same for the secondary option.
					if (settingType == 18) {
						GameState.primaryAttackOption = (AttackOption)TlsSocket.findById(options, value);
						if (GameState.primaryAttackOption == null) {
							GameState.primaryAttackOption = dependsOnCombatLevels;
						}
					}

					if (settingType == 19) {
						if (value == -1) {
							GameState.indexSetting = -1;
						} else {
							// Masks to 11 bits, so 2050 becomes 2; -1 is kept to mean unset.
							GameState.indexSetting = value & 2047;
						}
					}

					if (settingType == 22) {
						options = new AttackOption[]{defaultOption, alwaysRightClick, hidden, dependsOnCombatLevels, alwaysLeftClick};
						GameState.secondaryAttackOption = (AttackOption)TlsSocket.findById(options, value);
						if (GameState.secondaryAttackOption == null) {
							GameState.secondaryAttackOption = dependsOnCombatLevels;
						}
					}

					return;
				}

				return;
			}

			if (script.widgetStream != null) {
				script.refreshCurrentWidget();
			}

			node = ScriptOpcodes.lock.nextNode();
		}
	}

	@Override
	public final AnimatedModel getChild() {
		AnimatedModel model = GraphicDefinition.load(this.sourceId).buildModel(this.sequence);
		if (model == null) {
			return null;
		}

		// Both tables are read at index frame, so frame must be a valid index into them.
		int[] sineTable = RenderUtil.sinTable;
		int sineIndex = this.frame;
		int sin = sineTable[sineIndex];
		int[] cosineTable = RenderUtil.cosTable;
		int cosineIndex = this.frame;
		int cos = cosineTable[cosineIndex];

		for(int vertex = 0; vertex < model.vertexCount; ++vertex) {
			int[] verticesX = model.verticesX;
			int[] verticesZ = model.verticesZ;
			int x = verticesX[vertex];
			int z = verticesZ[vertex];
			// Rotates each vertex using the old x and z held in locals. The products are shifted
			// right 16 bits, so the table entries act as fixed-point values with 16 fraction bits.
			verticesZ[vertex] = z * cos + x * sin >> 16;
			verticesX[vertex] = cos * x - z * sin >> 16;
		}

		model.invalidate();
		return model;
	}

	public final void setTarget(int targetX, int targetY, int targetZ, int cycle) {
		this.targetX = targetX;
		this.targetY = targetY;
		this.targetZ = targetZ;
		if (!this.initialized) {
			// For example, start (0, 0) and target (300, 400) give a distance of 500; with arc 50
			// the projectile begins at (30, 40).
			double deltaX = (double)(targetX - this.startX);
			double deltaY = (double)(targetY - this.startY);
			double distance = Math.sqrt(deltaX * deltaX + deltaY * deltaY);
			this.currentX = deltaX * (double)this.arc / distance + (double)this.startX;
			this.currentY = deltaY * (double)this.arc / distance + (double)this.startY;
			this.currentZ = (double)this.startHeight;
		}

		// Counts the cycles left, including the end cycle: endCycle 20 at cycle 10 gives 11. The
		// velocity then covers the remaining gap in equal steps.
		double remaining = (double)(this.endCycle + 1 - cycle);
		this.velocityX = ((double)this.targetX - this.currentX) / remaining;
		this.velocityY = ((double)this.targetY - this.currentY) / remaining;
		this.horizontalSpeed = Math.sqrt(this.velocityX * this.velocityX + this.velocityY * this.velocityY);
		if (!this.initialized) {
			// The climb per cycle is the negated horizontal speed times the tangent of pitch
			// scaled to radians, and it is set only before initialization.
			this.verticalOffset = -this.horizontalSpeed * Math.tan(0.02454369D * (double)this.pitch);
		}

		// Picks gravity so that currentZ + verticalOffset*t + gravity*t*t/2 equals targetZ when t
		// equals remaining.
		this.gravity = 2.0D * ((double)this.targetZ - this.currentZ - this.verticalOffset * remaining) / (remaining * remaining);
	}

	/**
	 * Runs the main constructor, then records variant.
	 */
	public Projectile(int sourceId, int level, int startX, int startY, int startHeight, int startCycle, int endCycle, int pitch, int arc, int variant, int yaw, int speed) {
		this(sourceId, level, startX, startY, startHeight, startCycle, endCycle, pitch, arc, yaw, speed);
		this.variant = variant;
	}
}
