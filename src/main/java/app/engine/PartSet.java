/*
 * Resolves part links into loaded parts: resolveParts walks runs of set bits in a BitSet, fetches
 * each nonzero link's part from a SoundCache, adds newly fetched parts to list, stores the part at
 * each matched index of parts and zeroes that link. mask returns as many asterisks as its input
 * has characters.
 */
package app.engine;

import java.util.ArrayList;
import java.util.BitSet;

public final class PartSet extends LinkedNode {
	public short[] offsets;

	public ArrayList list;

	public int count;

	public InstrumentParams[] subParts;

	public byte[] extras;

	public byte[] sizes;

	public byte[] types;

	public int[] links;

	public AudioResetter[] parts;

	public static String mask(final String text) {
		int length = text.length();
		char[] buf = new char[length];
		for (int i = 0; i < length; i++) {
			buf[i] = '*';
		}
		return new String(buf);
	}

	/**
	 * Returns false if any fetched part had no loader; those links stay set so a later call can
	 * retry them.
	 */
	public final boolean resolveParts(final SoundCache bones, final BitSet matched) {
		AudioResetter cachedPart = new AudioResetter();
		int index = matched.nextSetBit(0);
		int lastPartID = 0;
		boolean success = true;
		while (index != -1) {
			int end = matched.nextClearBit(index);
			while (index < end) {
				if (matched.get(index)) {
					int partID = links[index];
					if (partID != 0) {
						// An index whose link equals the previous one reuses the last fetch, so
						// adjacent equal links fetch and list a part once.
						if (lastPartID != partID) {
							int partKey = partID - 1;
							// Links are stored plus one, 0 meaning none; bit 0 of the key picks
							// models from primary or sprites from secondary, and the bits from 2
							// up give the id: link 9 gives key 8, model 2.
							if ((partKey & 1) == 0) {
								int modelID = partKey >> 2;
								FileLoader modelArchive = (FileLoader)bones.primary;
								SoundResampler model;
								// A single-group archive holds ids as files of group 0; otherwise
								// each id is a group that must hold exactly one file, else a
								// RuntimeException is thrown.
								if (modelArchive.groupCount == 1) {
									model = bones.getModel(0, modelID);
								}
								else {
									if (modelArchive.getFileCount(modelID) != 1) {
										throw new RuntimeException();
									}
									model = bones.getModel(modelID, 0);
								}
								cachedPart = new AudioResetter(model);
							}
							else {
								int partIndex = partKey >> 2;

								FileLoader partArchive = (FileLoader)bones.secondary;
								if (partArchive.groupCount == 1) {
									cachedPart = bones.getSprite(0, partIndex);
								}
								else {
									if (partArchive.getFileCount(partIndex) != 1) {
										throw new RuntimeException();
									}
									cachedPart = bones.getSprite(partIndex, 0);
								}
							}

							if (cachedPart.loader == null) {
								success = false;
							}
							else {
								final ArrayList parts = list;
								parts.add(parts.size(), cachedPart);
							}
							lastPartID = partID;
						}
						if (cachedPart.loader != null) {
							parts[index] = cachedPart;
							links[index] = 0;
						}
					}
				}
				++index;
			}
			index = matched.nextSetBit(end);
		}
		return success;
	}

}
