/*
 * Represents a player actor: it decodes an appearance packet, builds the model drawn each frame,
 * answers cached yes/no lookups and plans movement on a 104 by 104 tile grid. decode fills
 * appearance, position and the animation ids, and it resets the three cached ValueType answers
 * that isVisible, isInCombat and canInteract compute lazily from position. getChild returns null
 * until decode has created appearance, then combines sequence frames, an optional companion model
 * and a timed tint. findPath runs a breadth-first search in shared GameState scratch buffers and
 * feeds turn points to addWaypoint, which pushes onto the slotIds/slotTimes/slotModels queue;
 * setPosition empties that queue and snaps to a tile.
 */
package app.engine;

import app.layout.ClientState;
import java.util.HashMap;

/**
 * Instance initializers below run before the constructor body, so lastTickA and lastTickB start at
 * -1 and chatLines holds three empty strings before any decode.
 */
public final class Player extends Actor
{

	public static CacheNode sharedNode;
	/**
	 * Returns null while appearance is unset or when appearance yields no model. The result is the
	 * appearance model, optionally combined and merged with the companion, and it is always marked
	 * locked and given a tint mode.
	 */
	@Override
	public final AnimatedModel getChild()
	{
		if (appearance == null) return null;
		PathState def1 = null;
		// The primary sequence is used only while lockTicks is zero.
		if (seqId != -1 && lockTicks == 0)
			def1 = SequenceNode.loadSequence(seqId);
		PathState def2 = null;
		// The secondary animation is dropped when hidden, or when it is just the idle animation
		// and a primary sequence is playing, so the sequence shows alone.
		if (animId != -1 && !isHidden && (animId != idleAnim || def1 == null))
			def2 = SequenceNode.loadSequence(animId);
		AnimatedModel mdl = appearance.getModel(def1, frameIndex, def2, animFrame);
		if (mdl == null) return null;
		mdl.calculateBounds();
		animSpeed = mdl.sceneValue;
		// Height is captured before combining and merging, so a tint later writes the player's own
		// model height into scaleY, not the merged height.
		int h = mdl.height;
		if (!isHidden) mdl = combineModel(mdl);
		if (!isHidden && companion != null)
		{
			// The companion is shown only for cycles in [freezeStart, freezeEnd) and is discarded
			// for good once freezeEnd is reached.
			if (GameState.cycle >= freezeEnd) companion = null;
			if (GameState.cycle >= freezeStart && GameState.cycle < freezeEnd)
			{
				final AnimatedModel m2 = companion;
				// m2 is the stored companion object, so it is moved into the player's local space
				// here and moved back after the merge; skipping the undo would shift it further on
				// every frame.
				m2.translate(anchorX - x, anchorY - originY, anchorZ - y);
				// Each orientation gets its complement in quarter turns here and the rest after
				// merging, four in total, which restores the stored model: 512 gives three turns
				// now and one later.
				if (frameCount == 512)
				{
					m2.rotate90();
					m2.rotate90();
					m2.rotate90();
				}
				else if (frameCount == 1024)
				{
					m2.rotate90();
					m2.rotate90();
				}
				else if (frameCount == 1536) m2.rotate90();
				final AnimatedModel[] models =
				{
					mdl, m2,
				};
				// The two parts are merged into a fresh model, so neither the player model nor the
				// companion is changed by the merge itself.
				mdl = new AnimatedModel();
				mdl.sizeX = 0;
				mdl.sizeY = 0;
				mdl.sizeZ = 0;
				mdl.priority = 0;
				mdl.isLocked = false;
				mdl.cache = new HashMap();
				mdl.sizeX = 0;
				mdl.sizeY = 0;
				mdl.sizeZ = 0;
				// Priority -1 marks "unset", so the loop below takes the priority of the first
				// non-null part.
				mdl.priority = -1;
				// Null parts are skipped. The sizes of the parts are summed, so a body of size 10
				// and a companion of size 4 give 14.
				for (int n = 0; n < 2; n++)
				{
					final AnimatedModel currentModel = models[n];
					if (currentModel != null)
					{
						mdl.sizeX += currentModel.sizeX;
						mdl.sizeY += currentModel.sizeY;
						mdl.sizeZ += currentModel.sizeZ;
						if (mdl.priority == -1) mdl.priority = currentModel.priority;
					}
				}
				// setSize gets the summed totals, and the counters are zeroed again before the
				// merge loop starts.
				mdl.setSize(mdl.sizeX, mdl.sizeY, mdl.sizeZ);
				mdl.sizeX = 0;
				mdl.sizeY = 0;
				mdl.sizeZ = 0;
				for (int n = 0; n < 2; n++)
				{
					mdl.merge(models[n]);
				}
				if (frameCount == 512) m2.rotate90();
				else if (frameCount == 1024)
				{
					m2.rotate90();
					m2.rotate90();
				}
				else if (frameCount == 1536)
				{
					m2.rotate90();
					m2.rotate90();
					m2.rotate90();
				}
				// Exact inverse of the earlier translate, which returns the companion to its
				// stored position.
				m2.translate(x - anchorX, originY - anchorY, y - anchorZ);
			}
		}
		// Applies whether or not a companion was merged.
		mdl.isLocked = true;
		// The tint applies only when spellLayer is non-zero and the tick lies in [tintStartTick,
		// tintEndTick). Otherwise tintMode is reset so an earlier tint does not carry over.
		if (tintAmount != 0 && GameState.cycle >= tintStartTick && GameState.cycle < tintEndTick)
		{
			mdl.tintA = tintHue;
			mdl.tintB = tintSaturation;
			mdl.tintC = tintLightness;
			mdl.tintMode = tintAmount;
			mdl.scaleY = (short) h;
		}
		else mdl.tintMode = 0;
		return mdl;
	}
	// Bits 0-6, 7-13 and 14-15 hold the three small values, bit 16 the flag, bits 17+ the last value
	public static long packState(final boolean flag, final int salmon, final int sage, final int moss, final int lime)
	{
		// Each value is masked to its width, so a salmon of 130 keeps only 2. lime is widened
		// without sign extension. Example: packState(true, 5, 2, 1, 3) gives 5 + 256 + 16384 +
		// 65536 + 393216 = 475397.
		long l = salmon & 127;
		l |= (sage & 127L) << 7;
		l |= (moss & 3L) << 14;
		l |= (lime & 0xffffffffL) << 17;
		return flag ? l | 65536L : l;
	}
	public static boolean isDigit(final char c)
	{
		// Only the ASCII digits '0' to '9' count.
		return c >= '0' && c <= '9';
	}
	public static int getIntValue(final LongHashMap table, final int key, final int defaultValue)
	{
		// A null table or a missing key both give defaultValue. A stored node that is not an
		// IntNode throws ClassCastException.
		if (table == null) return defaultValue;
		final IntNode node = (IntNode) table.get(key);
		return node != null ? node.value : defaultValue;
	}
	/**
	 * Built by decode from the name string. The three cached lookups use it as their key.
	 */
	public DisplayName position;
	/**
	 * Null until the first decode. getChild then returns null, isReady returns false and getSize
	 * returns 1.
	 */
	public PlayerAppearance appearance;
	@Override
	public final boolean isReady()
	{
		if (appearance == null) return false;
		return true;
	}
	/**
	 * Paired with anchorY in the companion's vertical offset.
	 */
	public int originY;
	/**
	 * World anchor of the companion: anchorX pairs with x, anchorY with originY and anchorZ with
	 * y.
	 */
	public int anchorX;
	public int anchorY;
	public int anchorZ;
	/**
	 * Drawn only inside the freezeStart to freezeEnd window, and nulled by getChild once that
	 * window has passed.
	 */
	public AnimatedModel companion;
	/**
	 * The companion's orientation: 512, 1024 or 1536 turn it by one to three quarters.
	 */
	public int frameCount;
	public int headingA;
	public int headingB;
	public int animFrameA;
	public int animFrameB;
	/**
	 * Selects which GameState collision map findPath reads.
	 */
	public int planeIndex;
	public int stepCount;
	public int moveSpeed;
	public int moveAccum;
	public int lastTickA;
	{
		// decode overwrites this with a signed byte.
		lastTickA = -1;
	}
	public int lastTickB;
	{
		lastTickB = -1;
	}
	/** The cycle the player was last put in the scene (CappedFile); lastTickA and lastTickB are its head icons. */
	public int sceneCycle;
	/**
	 * Always three entries, replaced by the three strings at the end of decode.
	 */
	public final String[] chatLines;
	{
		chatLines = new String[3];
		for (int i = 0; i < 3; i++)
		{
			chatLines[i] = "";
		}
	}
	public int combatLevel;
	public int healthPoints;
	public int freezeStart;
	public int freezeEnd;
	/**
	 * When set, getChild skips the secondary animation, combineModel and the companion.
	 */
	public boolean isHidden;
	/**
	 * Reset to zero by each decode and set from worn item definitions.
	 */
	public int pathSteps;
	public boolean isMuted;
	/**
	 * Each of these three caches starts UNKNOWN, is computed on first query, and is reset by
	 * decode.
	 */
	public ValueType inCombatState;
	public ValueType interactState;
	public ValueType visibleState;
	public boolean flagF;

	public Player()
	{
		combatLevel = 0;
		healthPoints = 0;
		freezeStart = 0;
		freezeEnd = 0;
		isHidden = false;
		pathSteps = 0;
		isMuted = false;
		inCombatState = ValueType.UNKNOWN;
		interactState = ValueType.UNKNOWN;
		visibleState = ValueType.UNKNOWN;
		flagF = false;
	}
	public final void clearInteraction()
	{
		// Forces canInteract to recompute on its next call.
		interactState = ValueType.UNKNOWN;
	}
	public final boolean isVisible()
	{
		// Checks configs 0 to 3 for the name. A match in 0, 1 or 3 gives YES, while a match only
		// in config 2 does not count and ends as NO at the last index. When any config is present,
		// position must already be set by decode.
		if (visibleState == ValueType.UNKNOWN)
		{
			for (int n = 0; n < 4; n++)
			{
				final ConfigDefinition widgetPtr = GameState.configs[n];
				if (widgetPtr != null && widgetPtr.findIndex(position.rawName) != -1)
				{
					if (n != 2)
					{
						visibleState = ValueType.YES;
						break;
					}
				}
				if (n == 3) visibleState = ValueType.NO;
			}
		}
		return visibleState == ValueType.YES;
	}
	public final boolean isInCombat()
	{
		if (inCombatState == ValueType.UNKNOWN)
		{
			// Looks the name up in the friend list and falls back to secondaryIndex only for a
			// valid name. A contact with status above zero gives YES.
			final SocialState state = TlsSocket.clientState;
			final DisplayName name = position;
			final FriendList list = state.friends;
			final CacheEntry2 entry = list.find(name);
			final PriorityNode contact = (PriorityNode) (entry == null
						? !name.isValid() ? null : (CacheEntry2) list.secondaryIndex.get(name)
						: entry);
			inCombatState = contact != null && contact.status > 0 ? ValueType.YES : ValueType.NO;
		}
		return inCombatState == ValueType.YES;
	}
	public final boolean canInteract()
	{
		if (interactState == ValueType.UNKNOWN)
		{
			// A null list or a name not contained in it gives NO.
			final BaseMenuItem members = HttpResponse.EMPTY;
			interactState = members != null && members.contains(position) ? ValueType.YES : ValueType.NO;
		}
		return interactState == ValueType.YES;
	}
	public final void decode(final Reader packet)
	{
		// Parsing always starts at offset 0, whatever earlier reads did. Fields are read strictly
		// in order: look type, two signed bytes, part slots, optional extra slots, styles,
		// animations, name, stats, recolours, strings and tier. Any change to one read shifts
		// every later field.
		packet.position = 0;
		int lookType = packet.readUnsignedByte();
		int overrideId = -1;
		int extraIds[] = null;
		int styleIds[] = null;
		boolean dirty = false;
		ShortTable palettes[] = null;
		lastTickA = packet.readByte();
		lastTickB = packet.readByte();
		pathSteps = 0;
		int partIds[] = new int[12];
		// A zero byte marks an empty slot and uses one byte. Otherwise a second byte follows and
		// the id is high * 256 + low, so bytes 2 and 10 give 522.
		for (int slot = 0; slot < 12; slot++)
		{
			final int high = packet.readUnsignedByte();
			if (high == 0) partIds[slot] = 0;
			else
			{
				final int low = packet.readUnsignedByte();
				partIds[slot] = (high << 8) + low;
				// A first slot of 65535 means an override id follows. The loop stops there, and
				// slots 1 to 11 stay 0 with no bytes of their own.
				if (slot == 0 && partIds[0] == 65535)
				{
					overrideId = packet.readUnsignedShort();
					break;
				}
				// Ids from 512 up name an item definition at id - 512. The last such slot with a
				// non-zero team (tintC) sets pathSteps.
				if (partIds[slot] >= 512)
				{
					final int mdlId = partIds[slot] - 512;
					final ItemType mdlEnt = DefinitionLoader.decode(mdlId);
					if (mdlEnt.tintC != 0) pathSteps = mdlEnt.tintC;
				}
			}
		}
		if (GameState.revision >= 213)
		{
			// Present only from revision 213 on. It uses the same empty-byte rule and two-byte id
			// as the part slots.
			extraIds = new int[12];
			for (int slot = 0; slot < 12; slot++)
			{
				final int ilo = packet.readUnsignedByte();
				if (ilo == 0) extraIds[slot] = 0;
				else
				{
					final int ihi = packet.readUnsignedByte();
					extraIds[slot] = (ilo << 8) + ihi;
				}
			}
		}
		styleIds = new int[5];
		for (int n = 0; n < 5; n++)
		{
			int styleId = packet.readUnsignedByte();
			// A style id outside its lookupTable row becomes 0, so with a row of length 10 the
			// byte 12 gives 0.
			if (styleId < 0 || styleId >= MoveMode.lookupTable[n].length) styleId = 0;
			styleIds[n] = styleId;
		}
		idleAnim = packet.readUnsignedShort();
		// 65535 means no animation and is stored as -1, the value getChild tests against.
		if (idleAnim == 65535) idleAnim = -1;
		turnLeftAnim = packet.readUnsignedShort();
		if (turnLeftAnim == 65535) turnLeftAnim = -1;
		// The packet carries a single turn animation, which is used for both directions.
		turnRightAnim = turnLeftAnim;
		walkAnim = packet.readUnsignedShort();
		if (walkAnim == 65535) walkAnim = -1;
		walkBackAnim = packet.readUnsignedShort();
		if (walkBackAnim == 65535) walkBackAnim = -1;
		walkLeftAnim = packet.readUnsignedShort();
		if (walkLeftAnim == 65535) walkLeftAnim = -1;
		walkRightAnim = packet.readUnsignedShort();
		if (walkRightAnim == 65535) walkRightAnim = -1;
		runAnim = packet.readUnsignedShort();
		if (runAnim == 65535) runAnim = -1;
		final String name = packet.readCString();
		position = new DisplayName(name, Tier.handler);
		// The name may have changed, so all three lookups must be recomputed.
		inCombatState = ValueType.UNKNOWN;
		interactState = ValueType.UNKNOWN;
		visibleState = ValueType.UNKNOWN;
		// When this player is SharedState.lastEvent, its name is copied to
		// GameSession.lastMessage.
		if (this == SharedState.lastEvent) GameSession.lastMessage = name;
		combatLevel = packet.readUnsignedByte();
		healthPoints = packet.readUnsignedShort();
		isMuted = packet.readUnsignedByte() == 1;
		// The byte is always read first, which keeps the stream aligned even when the value is
		// then overridden.
		if (GameState.loginMode == 0 && GameState.protocolVersion >= 2) isMuted = false;
		// Bit 15 sets dirty, and slot s is recoloured when bit 12 - s is set. So 0x1000 selects
		// slot 0 and 0x0002 selects slot 11. A mask of 32768 alone sets only dirty and leaves
		// palettes null.
		final int recolorMask = packet.readUnsignedShort();
		dirty = (recolorMask >> 15 & 1) == 1;
		if (recolorMask > 0 && recolorMask != 32768)
		{
			palettes = new ShortTable[12];
			for (int slot = 0; slot < 12; slot++)
			{
				if ((recolorMask >> 12 - slot & 1) != 1) continue;
				final int defId = partIds[slot] - 512;
				final int flags = packet.readUnsignedByte();
				final boolean hasKeys = (flags & 1) != 0;
				final boolean hasValues = (flags & 2) != 0;
				final ShortTable rec = new ShortTable();
				final ItemType mdlDef = DefinitionLoader.decode(defId);
				// The definition's colour arrays are copied into new arrays, so later edits to rec
				// leave the definition untouched.
				if (mdlDef.modelColorsTo != null)
				{
					rec.keys = new short[mdlDef.modelColorsTo.length];
					System.arraycopy(mdlDef.modelColorsTo, 0, rec.keys, 0, mdlDef.modelColorsTo.length);
				}
				if (mdlDef.textureTo != null)
				{
					rec.values = new short[mdlDef.textureTo.length];
					System.arraycopy(mdlDef.textureTo, 0, rec.values, 0, mdlDef.textureTo.length);
				}
				if (hasKeys)
				{
					// One byte holds two 4-bit indices, low nibble first. The index 15 means that
					// no short follows. For example 0xF1 reads one short into index 1.
					final int indices[] = new int[2];
					final int packed = packet.readUnsignedByte();
					indices[0] = packed & 0xf;
					indices[1] = packed >> 4 & 0xf;
					// Edits are kept only when the definition has exactly two colours. The shorts
					// are still read, so the stream stays aligned.
					final boolean fits = rec.keys != null && 2 == rec.keys.length;
					for (int n = 0; n < 2; n++)
					{
						if (indices[n] != 15)
						{
							final short color = (short) packet.readUnsignedShort();
							if (fits == true) rec.keys[indices[n]] = color;
						}
					}
				}
				if (hasValues)
				{
					final int indices[] = new int[2];
					final int packed = packet.readUnsignedByte();
					indices[0] = packed & 0xf;
					indices[1] = packed >> 4 & 0xf;
					final boolean fits = rec.values != null && 2 == rec.values.length;
					for (int n = 0; n < 2; n++)
					{
						if (indices[n] != 15)
						{
							final short color = (short) packet.readUnsignedShort();
							if (fits == true) rec.values[indices[n]] = color;
						}
					}
				}
				palettes[slot] = rec;
			}
		}
		for (int n = 0; n < 3; n++)
		{
			final String s = packet.readCString();
			chatLines[n] = s;
		}
		final int tier = packet.readUnsignedByte();
		// appearance is created once and reused. The recolours, dirty flag and tier are assigned
		// before update receives the ids.
		if (appearance == null) appearance = new PlayerAppearance();
		PlayerAppearance apr = appearance;
		apr.recolors = palettes;
		apr.dirty = dirty;
		apr.animStage = tier;
		apr.update(lookType, overrideId, extraIds, partIds, styleIds);
	}
	public final void findPath(final int targetX, final int targetY, final Gait gait)
	{
		// A running sequence whose posY is 1 is cancelled by any move.
		if (seqId != -1 && SequenceNode.loadSequence(seqId).posY == 1)
			seqId = -1;
		pendingFace = false;
		faceYaw = -1;
		targetTileX = -1;
		targetTileY = -1;
		// Targets outside the 104-tile area cause a teleport instead of a walk.
		if (targetX < 0 || targetX >= 104 || targetY < 0 || targetY >= 104)
		{
			setPosition(targetX, targetY);
			return;
		}
		if (slotIds[0] < 0 || slotIds[0] >= 104 || slotTimes[0] < 0
					|| slotTimes[0] >= 104)
		{
			setPosition(targetX, targetY);
			return;
		}
		// Only NORMAL gait searches. Any other gait, and any search that is skipped, queues the
		// target directly at the end.
		if (gait == Gait.NORMAL)
		{
			int size = getSize();
			// The whole footprint must stay inside the area. With size 2, a start or target at 102
			// or above skips the search.
			if (slotIds[0] < size || slotIds[0] >= 104 - size
						|| slotTimes[0] < size || slotTimes[0] >= 104 - size
						|| targetX < size || targetX >= 104 - size || targetY < size
						|| targetY >= 104 - size)
			{
				addWaypoint(targetX, targetY, gait);
				return;
			}
			int x = slotIds[0];
			int y = slotTimes[0];
			SharedState pf = GameState.sharedState;
			int dim = getSize();
			// A shared rectangle, reused as a 1 by 1 target.
			Rect2 dst = GameState.settings;
			dst.x = targetX;
			dst.y = targetY;
			dst.width = 1;
			dst.height = 1;
			SharedState pfb = GameState.collisionMaps[planeIndex];
			int dirX[] = GameState.tileX;
			int dirY[] = GameState.tileY;
			// Scratch grids are shared and cleared on every call. A direction of 0 means unvisited
			// and 99999999 means no distance.
			Buffers sc = ((Buffers[]) pf.data)[0];
			int directions[][] = sc.gridA;
			int distances[][] = sc.gridB;
			for (int i = 0; i < directions.length; i++)
			{
				for (int j = 0; j < directions[i].length; j++)
				{
					directions[i][j] = 0;
					distances[i][j] = 99999999;
				}
			}
			int gridWidth = directions.length;
			int gridHeight = directions[0].length;
			int mask = sc.mask;
			int queueX[] = sc.valuesA;
			int queueY[] = sc.valuesB;
			// Breadth-first search on a grid centred on the start tile; the queue is a ring buffer
			int centerX = gridWidth >> 1;
			int centerY = gridHeight >> 1;
			int baseX = x - centerX;
			int baseY = y - centerY;
			directions[centerX][centerY] = 99;
			distances[centerX][centerY] = 0;
			queueX[0] = x;
			queueY[0] = y;
			int flags[][] = (int[][]) pfb.data;
			int curX = x;
			int curY = y;
			int head = 0;
			int tail = 1;
			boolean reached = false;
			while (head != tail)
			{
				curX = queueX[head];
				curY = queueY[head];
				// The wrap relies on mask being one less than a power-of-two queue length.
				head = head + 1 & mask;
				int localX = curX - baseX;
				int localY = curY - baseY;
				if (curX == dst.x && curY == dst.y)
				{
					reached = true;
					break;
				}
				// Every neighbour queued from this tile gets the same cost, one more than here.
				int nextCost = distances[localX][localY] + 1;
				// A one-tile actor checks each neighbour's flags against a mask for that
				// direction. A diagonal also needs both side tiles clear, so it cannot cut a
				// corner. Codes record the arrival direction: 2 and 8 on x, 1 and 4 on y, and
				// diagonals combine them, for example 3 = 2 | 1.
				if (dim == 1)
				{
					if (localX > 0 && directions[localX - 1][localY] == 0
								&& (flags[curX - 1][curY] & 0x1240108) == 0)
					{
						queueX[tail] = curX - 1;
						queueY[tail] = curY;
						tail = tail + 1 & mask;
						directions[localX - 1][localY] = 2;
						distances[localX - 1][localY] = nextCost;
					}
					if (localX < gridWidth - 1 && directions[localX + 1][localY] == 0
								&& (flags[curX + 1][curY] & 0x1240180) == 0)
					{
						queueX[tail] = curX + 1;
						queueY[tail] = curY;
						tail = tail + 1 & mask;
						directions[localX + 1][localY] = 8;
						distances[localX + 1][localY] = nextCost;
					}
					if (localY > 0 && directions[localX][localY - 1] == 0
								&& (flags[curX][curY - 1] & 0x1240102) == 0)
					{
						queueX[tail] = curX;
						queueY[tail] = curY - 1;
						tail = tail + 1 & mask;
						directions[localX][localY - 1] = 1;
						distances[localX][localY - 1] = nextCost;
					}
					if (localY < gridHeight - 1 && directions[localX][localY + 1] == 0
								&& (flags[curX][curY + 1] & 0x1240120) == 0)
					{
						queueX[tail] = curX;
						queueY[tail] = curY + 1;
						tail = tail + 1 & mask;
						directions[localX][localY + 1] = 4;
						distances[localX][localY + 1] = nextCost;
					}
					if (localX > 0 && localY > 0 && directions[localX - 1][localY - 1] == 0
								&& (flags[curX - 1][curY - 1] & 0x124010e) == 0
								&& (flags[curX - 1][curY] & 0x1240108) == 0
								&& (flags[curX][curY - 1] & 0x1240102) == 0)
					{
						queueX[tail] = curX - 1;
						queueY[tail] = curY - 1;
						tail = tail + 1 & mask;
						directions[localX - 1][localY - 1] = 3;
						distances[localX - 1][localY - 1] = nextCost;
					}
					if (localX < gridWidth - 1 && localY > 0 && directions[localX + 1][localY - 1] == 0
								&& (flags[curX + 1][curY - 1] & 0x1240183) == 0
								&& (flags[curX + 1][curY] & 0x1240180) == 0
								&& (flags[curX][curY - 1] & 0x1240102) == 0)
					{
						queueX[tail] = curX + 1;
						queueY[tail] = curY - 1;
						tail = tail + 1 & mask;
						directions[localX + 1][localY - 1] = 9;
						distances[localX + 1][localY - 1] = nextCost;
					}
					if (localX > 0 && localY < gridHeight - 1 && directions[localX - 1][localY + 1] == 0
								&& (flags[curX - 1][curY + 1] & 0x1240138) == 0
								&& (flags[curX - 1][curY] & 0x1240108) == 0
								&& (flags[curX][curY + 1] & 0x1240120) == 0)
					{
						queueX[tail] = curX - 1;
						queueY[tail] = curY + 1;
						tail = tail + 1 & mask;
						directions[localX - 1][localY + 1] = 6;
						distances[localX - 1][localY + 1] = nextCost;
					}
					if (localX < gridWidth - 1 && localY < gridHeight - 1
								&& directions[localX + 1][localY + 1] == 0
								&& (flags[curX + 1][curY + 1] & 0x12401e0) == 0
								&& (flags[curX + 1][curY] & 0x1240180) == 0
								&& (flags[curX][curY + 1] & 0x1240120) == 0)
					{
						queueX[tail] = curX + 1;
						queueY[tail] = curY + 1;
						tail = tail + 1 & mask;
						directions[localX + 1][localY + 1] = 12;
						distances[localX + 1][localY + 1] = nextCost;
					}
				}
				else if (dim == 2)
				{
					if (localX > 0 && directions[localX - 1][localY] == 0
								&& (flags[curX - 1][curY] & 0x124010e) == 0
								&& (flags[curX - 1][curY + 1] & 0x1240138) == 0)
					{
						queueX[tail] = curX - 1;
						queueY[tail] = curY;
						tail = tail + 1 & mask;
						directions[localX - 1][localY] = 2;
						distances[localX - 1][localY] = nextCost;
					}
					if (localX < gridWidth - 2 && directions[localX + 1][localY] == 0
								&& (flags[curX + 2][curY] & 0x1240183) == 0
								&& (flags[curX + 2][curY + 1] & 0x12401e0) == 0)
					{
						queueX[tail] = curX + 1;
						queueY[tail] = curY;
						tail = tail + 1 & mask;
						directions[localX + 1][localY] = 8;
						distances[localX + 1][localY] = nextCost;
					}
					if (localY > 0 && directions[localX][localY - 1] == 0
								&& (flags[curX][curY - 1] & 0x124010e) == 0
								&& (flags[curX + 1][curY - 1] & 0x1240183) == 0)
					{
						queueX[tail] = curX;
						queueY[tail] = curY - 1;
						tail = tail + 1 & mask;
						directions[localX][localY - 1] = 1;
						distances[localX][localY - 1] = nextCost;
					}
					if (localY < gridHeight - 2 && directions[localX][localY + 1] == 0
								&& (flags[curX][curY + 2] & 0x1240138) == 0
								&& (flags[curX + 1][curY + 2] & 0x12401e0) == 0)
					{
						queueX[tail] = curX;
						queueY[tail] = curY + 1;
						tail = tail + 1 & mask;
						directions[localX][localY + 1] = 4;
						distances[localX][localY + 1] = nextCost;
					}
					if (localX > 0 && localY > 0 && directions[localX - 1][localY - 1] == 0
								&& (flags[curX - 1][curY] & 0x124013e) == 0
								&& (flags[curX - 1][curY - 1] & 0x124010e) == 0
								&& (flags[curX][curY - 1] & 0x124018f) == 0)
					{
						queueX[tail] = curX - 1;
						queueY[tail] = curY - 1;
						tail = tail + 1 & mask;
						directions[localX - 1][localY - 1] = 3;
						distances[localX - 1][localY - 1] = nextCost;
					}
					if (localX < gridWidth - 2 && localY > 0 && directions[localX + 1][localY - 1] == 0
								&& (flags[curX + 1][curY - 1] & 0x124018f) == 0
								&& (flags[curX + 2][curY - 1] & 0x1240183) == 0
								&& (flags[curX + 2][curY] & 0x12401e3) == 0)
					{
						queueX[tail] = curX + 1;
						queueY[tail] = curY - 1;
						tail = tail + 1 & mask;
						directions[localX + 1][localY - 1] = 9;
						distances[localX + 1][localY - 1] = nextCost;
					}
					if (localX > 0 && localY < gridHeight - 2 && directions[localX - 1][localY + 1] == 0
								&& (flags[curX - 1][curY + 1] & 0x124013e) == 0
								&& (flags[curX - 1][curY + 2] & 0x1240138) == 0
								&& (flags[curX][curY + 2] & 0x12401f8) == 0)
					{
						queueX[tail] = curX - 1;
						queueY[tail] = curY + 1;
						tail = tail + 1 & mask;
						directions[localX - 1][localY + 1] = 6;
						distances[localX - 1][localY + 1] = nextCost;
					}
					if (localX < gridWidth - 2 && localY < gridHeight - 2
								&& directions[localX + 1][localY + 1] == 0
								&& (flags[curX + 1][curY + 2] & 0x12401f8) == 0
								&& (flags[curX + 2][curY + 2] & 0x12401e0) == 0
								&& (flags[curX + 2][curY + 1] & 0x12401e3) == 0)
					{
						queueX[tail] = curX + 1;
						queueY[tail] = curY + 1;
						tail = tail + 1 & mask;
						directions[localX + 1][localY + 1] = 12;
						distances[localX + 1][localY + 1] = nextCost;
					}
				}
				else
				{
					if (localX > 0 && directions[localX - 1][localY] == 0
								&& (flags[curX - 1][curY] & 0x124010e) == 0
								&& (flags[curX - 1][curY + dim - 1] & 0x1240138) == 0)
					{
						boolean clear = true;
						for (int k = 1; k < dim - 1; k++)
						{
							if ((flags[curX - 1][curY + k] & 0x124013e) != 0)
							{
								clear = false;
								break;
							}
						}
						if (clear)
						{
							queueX[tail] = curX - 1;
							queueY[tail] = curY;
							tail = tail + 1 & mask;
							directions[localX - 1][localY] = 2;
							distances[localX - 1][localY] = nextCost;
						}
					}
					if (localX < gridWidth - dim && directions[localX + 1][localY] == 0
								&& (flags[curX + dim][curY] & 0x1240183) == 0
								&& (flags[curX + dim][curY + dim - 1] & 0x12401e0) == 0)
					{
						boolean clear = true;
						for (int k = 1; k < dim - 1; k++)
						{
							if ((flags[curX + dim][curY + k] & 0x12401e3) != 0)
							{
								clear = false;
								break;
							}
						}
						if (clear)
						{
							queueX[tail] = curX + 1;
							queueY[tail] = curY;
							tail = tail + 1 & mask;
							directions[localX + 1][localY] = 8;
							distances[localX + 1][localY] = nextCost;
						}
					}
					if (localY > 0 && directions[localX][localY - 1] == 0
								&& (flags[curX][curY - 1] & 0x124010e) == 0
								&& (flags[curX + dim - 1][curY - 1] & 0x1240183) == 0)
					{
						boolean clear = true;
						for (int k = 1; k < dim - 1; k++)
						{
							if ((flags[curX + k][curY - 1] & 0x124018f) != 0)
							{
								clear = false;
								break;
							}
						}
						if (clear)
						{
							queueX[tail] = curX;
							queueY[tail] = curY - 1;
							tail = tail + 1 & mask;
							directions[localX][localY - 1] = 1;
							distances[localX][localY - 1] = nextCost;
						}
					}
					if (localY < gridHeight - dim && directions[localX][localY + 1] == 0
								&& (flags[curX][curY + dim] & 0x1240138) == 0
								&& (flags[curX + dim - 1][curY + dim] & 0x12401e0) == 0)
					{
						boolean clear = true;
						for (int k = 1; k < dim - 1; k++)
						{
							if ((flags[curX + k][curY + dim] & 0x12401f8) != 0)
							{
								clear = false;
								break;
							}
						}
						if (clear)
						{
							queueX[tail] = curX;
							queueY[tail] = curY + 1;
							tail = tail + 1 & mask;
							directions[localX][localY + 1] = 4;
							distances[localX][localY + 1] = nextCost;
						}
					}
					if (localX > 0 && localY > 0 && directions[localX - 1][localY - 1] == 0
								&& (flags[curX - 1][curY - 1] & 0x124010e) == 0)
					{
						boolean clear = true;
						for (int k = 1; k < dim; k++)
						{
							if ((flags[curX - 1][curY - 1 + k] & 0x124013e) != 0
										|| (flags[curX - 1 + k][curY - 1] & 0x124018f) != 0)
							{
								clear = false;
								break;
							}
						}
						if (clear)
						{
							queueX[tail] = curX - 1;
							queueY[tail] = curY - 1;
							tail = tail + 1 & mask;
							directions[localX - 1][localY - 1] = 3;
							distances[localX - 1][localY - 1] = nextCost;
						}
					}
					if (localX < gridWidth - dim && localY > 0 && directions[localX + 1][localY - 1] == 0
								&& (flags[curX + dim][curY - 1] & 0x1240183) == 0)
					{
						boolean clear = true;
						for (int k = 1; k < dim; k++)
						{
							if ((flags[curX + dim][curY - 1 + k] & 0x12401e3) != 0
										|| (flags[curX + k][curY - 1] & 0x124018f) != 0)
							{
								clear = false;
								break;
							}
						}
						if (clear)
						{
							queueX[tail] = curX + 1;
							queueY[tail] = curY - 1;
							tail = tail + 1 & mask;
							directions[localX + 1][localY - 1] = 9;
							distances[localX + 1][localY - 1] = nextCost;
						}
					}
					if (localX > 0 && localY < gridHeight - dim && directions[localX - 1][localY + 1] == 0
								&& (flags[curX - 1][curY + dim] & 0x1240138) == 0)
					{
						boolean clear = true;
						for (int k = 1; k < dim; k++)
						{
							if ((flags[curX - 1][curY + k] & 0x124013e) != 0
										|| (flags[curX - 1 + k][curY + dim] & 0x12401f8) != 0)
							{
								clear = false;
								break;
							}
						}
						if (clear)
						{
							queueX[tail] = curX - 1;
							queueY[tail] = curY + 1;
							tail = tail + 1 & mask;
							directions[localX - 1][localY + 1] = 6;
							distances[localX - 1][localY + 1] = nextCost;
						}
					}
					if (localX < gridWidth - dim && localY < gridHeight - dim
								&& directions[localX + 1][localY + 1] == 0
								&& (flags[curX + dim][curY + dim] & 0x12401e0) == 0)
					{
						boolean clear = true;
						for (int k = 1; k < dim; k++)
						{
							if ((flags[curX + k][curY + dim] & 0x12401f8) != 0
										|| (flags[curX + dim][curY + k] & 0x12401e3) != 0)
							{
								clear = false;
								break;
							}
						}
						if (clear)
						{
							queueX[tail] = curX + 1;
							queueY[tail] = curY + 1;
							tail = tail + 1 & mask;
							directions[localX + 1][localY + 1] = 12;
							distances[localX + 1][localY + 1] = nextCost;
						}
					}
				}
			}
			// The last tile taken from the queue, which is the target when reached is true.
			sc.resultX = curX;
			sc.resultY = curY;
			int endX = sc.resultX;
			int endY = sc.resultY;
			int pathLength;
			boolean unreachable = false;
			if (!reached)
			{
				// Target not reached: pick the nearest reachable tile within 10 tiles of it
				int areaX = dst.x;
				int areaY = dst.y;
				int areaWidth = dst.width;
				int areaHeight = dst.height;
				int bestDistance = Integer.MAX_VALUE;
				int bestCost = Integer.MAX_VALUE;
				for (int candX = areaX - 10; candX <= areaX + 10; candX++)
				{
					for (int candY = areaY - 10; candY <= areaY + 10; candY++)
					{
						int localX = candX - baseX;
						int localY = candY - baseY;
						if (localX >= 0 && localY >= 0 && localX < gridWidth && localY < gridHeight)
						{
							int cost = distances[localX][localY];
							if (cost < 100)
							{
								int dx;
								if (candX < areaX) dx = areaX - candX;
								else if (candX > areaX + areaWidth - 1) dx = candX - (areaX + areaWidth - 1);
								else dx = 0;
								int dy;
								if (candY < areaY) dy = areaY - candY;
								else if (candY > areaY + areaHeight - 1) dy = candY - (areaY + areaHeight - 1);
								else dy = 0;
								int distance = dy * dy + dx * dx;
								if (distance < bestDistance || distance == bestDistance && cost < bestCost)
								{
									bestDistance = distance;
									bestCost = cost;
									endX = candX;
									endY = candY;
								}
							}
						}
					}
				}
				// No visited tile nearby gives pathLength -1, so no intermediate waypoints are
				// added, but the target is still queued below.
				if (bestDistance == Integer.MAX_VALUE) unreachable = true;
			}
			if (unreachable) pathLength = -1;
			else if (endX != x || endY != y)
			{
				// Walk back from the end to the start, recording a point at every turn
				queueX[0] = endX;
				queueY[0] = endY;
				int direction = directions[endX - baseX][endY - baseY];
				int lastDirection = direction;
				int count = 1;
				while (endX != x || endY != y)
				{
					if (direction != lastDirection)
					{
						queueX[count] = endX;
						queueY[count] = endY;
						count++;
						lastDirection = direction;
					}
					// Stepping against the recorded arrival direction walks back one tile: bit 2
					// increments x, bit 8 decrements it, and bits 1 and 4 do the same for y.
					if ((direction & 2) != 0) endX++;
					else if ((direction & 8) != 0) endX--;
					if ((direction & 1) != 0) endY++;
					else if ((direction & 4) != 0) endY--;
					direction = directions[endX - baseX][endY - baseY];
				}
				// This local pathLength shadows the field of the same name that addWaypoint
				// updates.
				pathLength = 0;
				while (count > 0)
				{
					count--;
					dirX[pathLength] = queueX[count];
					dirY[pathLength] = queueY[count];
					pathLength++;
					if (pathLength >= dirX.length) break;
				}
			}
			else
			{
				// Start equals end, so there are no intermediate waypoints.
				dirX[0] = endX;
				dirY[0] = endY;
				pathLength = 0;
			}
			// Every turn point except the final tile is queued. The requested target is then
			// always added as the last waypoint.
			if (pathLength >= 1)
			{
				for (int i = 0; i < pathLength - 1; i++)
					addWaypoint(GameState.tileX[i], GameState.tileY[i], Gait.NORMAL);
			}
		}
		addWaypoint(targetX, targetY, gait);
	}
	public final void addWaypoint(int x, int y, Gait speed)
	{
		// The count is capped at 9, so the arrays need at least ten entries. At the cap, entry 9
		// is overwritten and the oldest point is lost. The newest point always goes to index 0.
		if (pathLength < 9) pathLength++;
		for (int i = pathLength; i > 0; i--)
		{
			slotIds[i] = slotIds[i - 1];
			slotTimes[i] = slotTimes[i - 1];
			slotModels[i] = slotModels[i - 1];
		}
		slotIds[0] = x;
		slotTimes[0] = y;
		slotModels[0] = speed;
	}
	public final void setPosition(int x, int y)
	{
		// Empties the waypoint queue and clears both tick counters.
		pathLength = 0;
		blockedTicks = 0;
		pauseTicks = 0;
		slotIds[0] = x;
		slotTimes[0] = y;
		int dim = getSize();
		// Tile * 128 + size * 64 is the footprint centre: tile 10 gives 1344 with size 1 and 1408
		// with size 2.
		this.x = slotIds[0] * 128 + dim * 64;
		this.y = slotTimes[0] * 128 + dim * 64;
	}
	public final int getSize()
	{
		// An override id takes the size from its definition. Otherwise the size is one tile.
		return appearance != null && appearance.overrideId != -1 ? Alignment
					.loadDefinition(appearance.overrideId).size : 1;
	}
}
