/*
 * Resets a large set of shared client state to starting values, finishes a pending targeted
 * action, and decodes a queued Vorbis-style compressed stream into 8-bit samples. resetState works
 * only on static fields of other classes, and it sends one packet with the window mode and size
 * when a session with a text source exists. decodeSamples keeps its decode state in the
 * CodecTables object held by the Listener in loader, walks the packets in order and caches the
 * finished SoundResampler on that Listener. Each block goes through these steps in turn: floor,
 * residue, inverse transform, windowing, then overlap-add with the block before it.
 */
package app.engine;

import app.bits.Layout;
import app.engine.Cache.LruCache;
import app.codec.VectorTable;
import app.layout.ClientState;
import app.sound.Listener;
import app.tls.TlsTransport;
import app.view.ViewUtils;
import java.util.Arrays;
import java.util.HashMap;
import runtime.ops.OpcodeTask;

/**
 * A linked node that carries one Listener; that Listener's sound field is where the decoded result
 * is cached.
 */
public final class AudioResetter extends LinkedNode {
	public static int counter;
	/**
	 * Set by the constructors; decodeSamples reads its decoder and writes its sound.
	 */
	public Listener loader;

	public AudioResetter() {
		loader = null;
	}

	/**
	 * Puts session, scene, widget, player and cache state back to empty, and marks everything for
	 * redraw. The outgoing queue is emptied before its byte and retry counters are zeroed.
	 * loadingGroup is unloaded before it is set to -1.
	 */
	public static void resetState() {
		GameState.lastTick = -1L;
		TrackEntry.sampler.count = 0;
		EntityPlacer.lastTarget = true;
		GameState.pendingReset = true;
		GameState.lastSaveTime = -1L;
		MapRenderer.loader = new LinkedNodeList();
		PacketSender connection = GameState.session;
		LinkedNodeList outgoing = connection.queue;
		// Drains the circular outgoing list by unlinking the node after the sentinel, until the
		// sentinel links back to itself.
		while(true) {
			LinkedNode sentinel = outgoing.sentinel;
			LinkedNode node = sentinel.next;
			if(node == sentinel) {
				break;
			}
			node.unlink();
		}
		connection.pendingBytes = 0;
		connection.chatState.position = 0;
		connection.inputState = null;
		connection.clickState = null;
		connection.hoverState = null;
		connection.focusState = null;
		connection.retryCount = 0;
		connection.frameCount = 0;
		GameState.incomingLength = 0;
		GameState.incomingOpcode = 0;
		GameState.incomingTimer = 0;
		GameState.entryCount = 0;
		GameState.dialogOpen = false;
		TileCounter.tileCount = 0;
		RenderCache.entries.clear();
		RenderCache.pool.clear();
		NodeList nodes = RenderCache.nodes;
		// The loop ends only once dispose leaves head.next pointing back at head; any widget that
		// stays linked would be disposed again.
		while(true) {
			BaseWidget head = (BaseWidget) nodes.head;
			BaseWidget next = head.next;
			if(next == head) {
				break;
			}
			next.dispose();
		}

		RenderCache.cacheCount=0;
		GameState.targetMode = false;
		GameState.dragCount = 0;
		GameState.clickCount = 0;
		Region.hoverCount = 0;
		Synthesizer.paletteBuilder = null;
		GameState.selectedIndex = 0;
		GameState.selectedSlot = -1;
		GameState.selectedX = 0;
		GameState.selectedY = 0;
		GameState.primaryAttackOption=GameState.secondaryAttackOption = AttackOption.AttackOption_hidden;
		GameState.activeCount = 0;
		RegionData.count=0;
		// Clears all 2048 region buffer slots and sets each path table back to Gait.NORMAL.
		for(int cx=0;cx<2048;++cx) {
			RegionData.buffers[cx]=null;
			RegionData.pathTables[cx]=Gait.NORMAL;
		}

		for(int cx=0;cx<2048;++cx) GameState.players[cx]=null;
		// All 65536 state slots are cleared, separately from the 2048 player slots above.
		for(int cx=0;cx<65536;++cx) GameState.states[cx]=null;
		GameState.lastPlane = -1;
		GameState.projectiles.clear();
		GameState.sceneObjects.clear();
		ScriptOpcodes.stopAll();
		// Ground items are indexed by plane, x and y over 4 × 104 × 104 cells.
		for(int cx=0;cx<4;++cx)for(int x=0;x<104;++x) for(int y=0;y<104;++y) GameState.groundItems[cx][x][y]=null;
		GameState.taskQueue = new NodeList2();
		SocialState cs=TlsSocket.clientState;
		cs.friends.clear();
		cs.nodeCache.clear();
		FileLoader rg = MinimapRegion.region;
		// For each level below MinimapRegion.level, lookupDefinition is called and that level's
		// queued x and y are set to zero.
		for(int level = 0;level<MinimapRegion.level;++level) {
			HslColor.lookupDefinition(level);
			BitTables.queueX[level]=0;
			BitTables.queueY[level]=0;
		}
		PersistentStore store=PersistentStore.current;
		int flagIndex;
		// Keeps a stored value only when its flag is true; the map key is the flag index boxed as
		// an Integer, so flag 3 false removes key 3.
		for(flagIndex=0;flagIndex<((boolean[]) store.flags).length;++flagIndex) {
			if(!((boolean[]) store.flags)[flagIndex]) ((HashMap) store.values).remove(Integer.valueOf(flagIndex));
		}
		for(flagIndex=0;flagIndex<((String[]) store.names).length;++flagIndex) {
			((String[]) store.names)[flagIndex]=null;
		}
		GameState.focusedWidget = -1;
		// The unload has to happen here, while loadingGroup still holds the old group; it is set
		// to -1 a few lines later.
		if(GameState.loadingGroup != -1) {
			SoundSystem.sceneManager.unload(GameState.loadingGroup);
		}

		// Every open interface in the old cache is released before the cache is replaced by an
		// empty LruCache(8, 3).
		for(IdSequence sequence=(IdSequence)GameState.openInterfaces.first();sequence != null;sequence = (IdSequence)GameState.openInterfaces.next()) {
			CharsetTable.release(sequence, true);
		}
		GameState.loadingGroup = -1;
		GameState.openInterfaces = new LruCache(8, 3);
		GameState.lastTarget = null;
		GameState.entryCount = 0;
		GameState.dialogOpen = false;
		// Resets the local appearance with a zeroed five-entry array.
		GameState.localAppearance.update(0, -1, null, null, new int[]{0, 0, 0, 0, 0});

		for(flagIndex = 0;flagIndex < 8;++flagIndex) {
			GameState.sceneSlots[flagIndex] = null;
			GameState.sceneFlags[flagIndex] = false;
		}
		SpriteCache.cache = new LruCache(32, 3);
		GameState.needsRedraw = true;
		// All 100 dirty flags are set, so every region counts as stale on the next draw.
		for(flagIndex = 0;flagIndex < 100;++flagIndex) {
			GameState.dirtyFlags[flagIndex] = true;
		}
		PacketSender sender = GameState.session;
		// The packet is built and enqueued only when both the session and its textSource are
		// non-null; otherwise nothing is sent.
		if(sender != null) {
			HuffmanTable preferences = sender.textSource;
			if(preferences != null) {
				ClickHandler request = RequestQueue.createBuffer(Opcode.OPCODE_0, preferences);
				// Writes 2 in the wide (resizable) mode, otherwise 1, followed by the width and height.
				request.packet.writeByte(GameState.wideMode ? 2 : 1);
				request.packet.writeShort(Language.count);
				request.packet.writeShort(Language.height);
				// Queued on the same sender that was null-checked, not read again from GameState.
				sender.enqueue(request);
			}
		}
		HttpResponse.EMPTY = null;
		ColorTables.paletteSource = null;
		GameState.spriteCache.clear();
		HeightTable.heights = null;
		Arrays.fill(GameState.modelCache, null);
		for(int i = 0;i < 8;++i) {
			// Each of the 8 frame slots gets a new FrameData(0) rather than being nulled.
			GameState.frames[i] = new FrameData(0);
		}
		ViewUtils.spriteSheet = null;
		GameState.worldActive = false;
	}

	/**
	 * Does nothing unless targetMode is set. Otherwise it looks up the child at DecodeTables.key
	 * and targetSlot, and fires a ScriptEvent only when that child exists and has bitmaps. The
	 * target index and mode are cleared and refresh is called whether or not a child was found, so
	 * refresh may get null.
	 */
	public static void finishPendingLoad() {
		if(GameState.targetMode) {
			Element element = SoundSystem.sceneManager.getChild(DecodeTables.key, GameState.targetSlot);
			if(element != null && element.bitmaps != null) {
				ScriptEvent event = new ScriptEvent();
				event.script = element;
				event.args = element.bitmaps;
				OpcodeTask.renderTile(event, 500000, 475000);
			}

			// Cleared after the event runs, so the target state is still set while renderTile
			// executes.
			GameState.targetIndex = -1;
			GameState.targetMode = false;
			ViewRefresher.refresh(element);
		}

	}

	/**
	 * Decodes all queued packets into signed 8-bit samples on first use and caches the result.
	 * @return the decoded sound.
	 */
	public final SoundResampler decodeSamples() {
		Listener listener = this.loader;
		// Decoding runs only when no sound is cached; later calls skip straight to the return.
		if((SoundResampler) listener.sound == null) {
			CodecTables codec = (CodecTables) listener.decoder;
			// A null output means a fresh start, so the carry-over state is reset. If output
			// already exists, decoding continues from the stored packetIndex and outputPosition.
			if(codec.output == null) {
				codec.previousBlockSize = 0;
				codec.previousWindow = new float[CodecTables.largeBlockSize];
				codec.output = new byte[codec.sampleCount];
				codec.outputPosition = 0;
				codec.packetIndex = 0;
			}

			while(true) {
				int packet = codec.packetIndex;
				byte[][] packets = codec.packets;
				if(packet >= packets.length) {
					break;
				}
				Layout bits = new Layout();
				bits.data = packets[packet];
				bits.bytePosition = 0;
				bits.bitPosition = 0;
				// Each packet gets a new zeroed window, so leftovers from the last block cannot
				// leak in; the old block lives on in previousWindow.
				codec.window = new float[CodecTables.largeBlockSize];
				// The leading bit is read and discarded.
				bits.readBit();
				// The width of the mode field comes from NodeQueue.ilog of the highest mode index.
				int mode = bits.readBits(NodeQueue.ilog(CodecTables.modeMappings.length - 1));
				boolean longBlock = CodecTables.modeLongBlocks[mode];
				int blockSize;
				if(longBlock) {
					blockSize = CodecTables.largeBlockSize;
				} else {
					blockSize = CodecTables.smallBlockSize;
				}

				int previousLong;
				int nextLong;
				if(longBlock) {
					// Only long blocks carry these two flags; they say whether the neighbouring
					// blocks are long too.
					previousLong = bits.readBit() != 0 ? 1 : 0;
					nextLong = bits.readBit() != 0 ? 1 : 0;
				} else {
					previousLong = 0;
					nextLong = 0;
				}

				int halfBlock = blockSize >> 1;
				int leftWindowSize;
				int leftEnd;
				int leftStart;
				if(longBlock && previousLong == 0) {
					// A long block after a short one uses a narrow left slope centred on its first
					// quarter. Example: blockSize 2048 and small 256 give quarter 512 and
					// smallQuarter 64, so leftStart is 448, leftEnd is 576 and leftWindowSize is
					// 128.
					int quarter = blockSize >> 2;
					int small = CodecTables.smallBlockSize;
					int smallQuarter = small >> 2;
					leftStart = quarter - smallQuarter;
					leftEnd = smallQuarter + quarter;
					leftWindowSize = small >> 1;
				} else {
					leftStart = 0;
					leftWindowSize = halfBlock;
					leftEnd = leftWindowSize;
				}

				int rightStart;
				int rightWindowSize;
				int rightEnd;
				if(longBlock && nextLong == 0) {
					// The mirror case for the right edge, centred at three quarters. With the same
					// sizes, center is 1536, rightStart 1472, rightEnd 1600 and the size is 128.
					int center = blockSize - (blockSize >> 2);
					int small = CodecTables.smallBlockSize;
					int smallQuarter = small >> 2;
					rightStart = center - smallQuarter;
					rightWindowSize = small >> 1;
					rightEnd = smallQuarter + center;
				} else {
					rightEnd = blockSize;
					rightWindowSize = halfBlock;
					rightStart = rightWindowSize;
				}

				Mapping mapping = CodecTables.mappings[CodecTables.modeMappings[mode]];
				int submap = mapping.submapIndex;
				int[] submapFloors = (int[]) mapping.submapFloors;
				int floorIndex = submapFloors[submap];
				Codebook floor = CodecTables.floors[floorIndex];
				// A zero here means the floor is unused for this packet; the residue and the
				// transform are then skipped.
				int nonZero = bits.readBit();
				int[] ranges = Codebook.ranges;
				TlsTransport floorState;
				if(nonZero != 0) {
					floorState = new TlsTransport(floor, true);
					int[] xList = floor.xList;
					int length = xList.length;
					floorState.peer = new int[length];
					floorState.readState = new int[length];
					floorState.writeState = new boolean[length];

					// A per-packet copy of the x positions, so nothing done to floorState.peer
					// touches floor.xList.
					for(int k = 0; k < length; ++k) {
						((int[]) floorState.peer)[k] = xList[k];
					}

					// The two endpoint y values take a bit width set by the range entry chosen by
					// the floor multiplier.
					int rangeBits = NodeQueue.ilog(ranges[floor.multiplier - 1] - 1);
					((int[]) floorState.readState)[0] = bits.readBits(rangeBits);
					((int[]) floorState.readState)[1] = bits.readBits(rangeBits);
					int offset = 2;
					int partition = 0;

					while(true) {
						int[] partitionClasses = floor.partitionClasses;
						if(partition >= partitionClasses.length) {
							break;
						}

						int classIndex = partitionClasses[partition];
						int dimensions = floor.classDimensions[classIndex];
						int subclassBits = floor.classSubclassBits[classIndex];
						// Low bits of classValue choose the subclass book for each dimension.
						// Example: subclassBits 2 gives mask 3, and classValue is shifted right by
						// 2 after each dimension.
						int subclassMask = (1 << subclassBits) - 1;
						int classValue;
						if(subclassBits > 0) {
							classValue = CodecTables.codebooks[floor.classMasterbooks[classIndex]].decode(bits);
						} else {
							classValue = 0;
						}

						int dimension = 0;
						while(dimension < dimensions) {
							int book = floor.subclassBooks[classIndex][classValue & subclassMask];
							classValue >>>= subclassBits;
							int[] ys = (int[]) floorState.readState;
							int next = offset + 1;
							// A negative book index means no codebook, so that y is 0.
							ys[offset] = book >= 0 ? CodecTables.codebooks[book].decode(bits) : 0;
							++dimension;
							offset = next;
						}

						++partition;
					}
				} else {
					floorState = new TlsTransport(floor, false);
				}

				int residueIndex = 0;
				boolean floorUsed;
				while(true) {
					int submapCount = mapping.submapCount;
					// Read before the exit test, so floorUsed holds a value after the loop even
					// when submapCount is 0.
					floorUsed = floorState.encrypted;
					if(residueIndex >= submapCount) {
						break;
					}

					CodecEntry residue = CodecTables.residues[((int[]) mapping.submapResidues)[residueIndex]];
					float[] window = codec.window;
					// Only the first half is zeroed, since spectral data fills only halfBlock
					// entries.
					for(int k = 0; k < halfBlock; ++k) {
						window[k] = 0.0F;
					}

					if(floorUsed) {
						VectorTable[] codebooks = CodecTables.codebooks;
						int classBook = residue.classBook;
						int classDimensions = codebooks[classBook].dimensions;
						int end = residue.end;
						int begin = residue.begin;
						int partitionSize = residue.partitionSize;
						// Integer division, so a tail shorter than partitionSize is never decoded.
						int partitionCount = (end - begin) / partitionSize;
						int[] classifications = new int[partitionCount];

						for(int pass = 0; pass < 8; ++pass) {
							int partition = 0;
							while(partition < partitionCount) {
								if(pass == 0) {
									int value = CodecTables.codebooks[classBook].decode(bits);

									// One classbook value packs classDimensions classifications,
									// and the last partition gets the lowest digit. Example: 4
									// classes, 2 dimensions and value 9 give partition+1 the class
									// 1 and partition the class 2.
									for(int k = classDimensions - 1; k >= 0; --k) {
										int target = partition + k;
										int classes = residue.classificationCount;
										if(target < partitionCount) {
											classifications[target] = value % classes;
										}

										value /= classes;
									}
								}

								for(int k = 0; k < classDimensions; ++k) {
									// Books are laid out eight per classification, one for each
									// pass.
									int bookIndex = classifications[partition] * 8 + pass;
									int book = residue.books[bookIndex];
									if(book >= 0) {
										int offset = partition * partitionSize + begin;
										VectorTable table = CodecTables.codebooks[book];
										if(residue.type == 0) {
											// Type 0 interleaves, so component d of each vector
											// goes step places apart. Example: partitionSize 8 and
											// 2 dimensions give step 4, and vector s writes
											// offset+s and offset+4+s.
											int step = partitionSize / table.dimensions;

											for(int s = 0; s < step; ++s) {
												float[] vector = ((float[][]) table.vectors)[table.decode(bits)];

												for(int d = 0; d < table.dimensions; ++d) {
													window[d * step + (offset + s)] += vector[d];
												}
											}
										} else {
											// Other types write each vector's components into
											// consecutive positions.
											int position = 0;
											while(position < partitionSize) {
												float[] vector = ((float[][]) table.vectors)[table.decode(bits)];

												for(int d = 0; d < table.dimensions; ++d) {
													window[offset + position] += vector[d];
													++position;
												}
											}
										}
									}

									// The partition advances inside the dimension loop, so one
									// classification value covers classDimensions partitions.
									if(++partition >= partitionCount) {
										break;
									}
								}
							}
						}
					}

					++residueIndex;
				}

				if(floorUsed) {
					int floorId = submapFloors[mapping.submapIndex];
					float[] window = codec.window;
					Codebook floorConfig = (Codebook) floorState.transport;
					int length = floorConfig.xList.length;
					int multiplier = floorConfig.multiplier;
					int range = ranges[multiplier - 1];
					boolean[] used = (boolean[]) floorState.writeState;
					// The two endpoints always count as used.
					used[1] = true;
					used[0] = true;

					// predict each point from its nearest lower and higher neighbours
					for(int k = 2; k < length; ++k) {
						int[] xs = (int[]) floorState.peer;
						int x = xs[k];
						int high = -1;
						int lowX = Integer.MIN_VALUE;
						int low = -1;

						// Only points decoded before k are searched, so each prediction uses
						// earlier neighbours only.
						for(int m = 0; m < k; ++m) {
							int candidate = xs[m];
							if(candidate < x && candidate > lowX) {
								low = m;
								lowX = candidate;
							}
						}

						int[] xs2 = (int[]) floorState.peer;
						int x2 = xs2[k];
						int highX = Integer.MAX_VALUE;

						for(int m = 0; m < k; ++m) {
							int candidate = xs2[m];
							if(candidate > x2 && candidate < highX) {
								high = m;
								highX = candidate;
							}
						}

						int[] xs3 = (int[]) floorState.peer;
						int x0 = xs3[low];
						int[] ys = (int[]) floorState.readState;
						int y0 = ys[low];
						int x1 = xs3[high];
						int y1 = ys[high];
						int xk = xs3[k];
						int dy = y1 - y0;
						// Linear interpolation in integers, truncated. Example: x0 0, y0 10, x1
						// 100, y1 30 and xk 25 give offset 25·20/100 = 5, so predicted is 15.
						int offset = (xk - x0) * (dy < 0 ? -dy : dy) / (x1 - x0);
						int predicted;
						if(dy < 0) {
							predicted = y0 - offset;
						} else {
							predicted = y0 + offset;
						}

						int value = ys[k];
						int headroom = range - predicted;
						// Twice the distance to the nearer bound. Example: range 256 and predicted
						// 15 give headroom 241 and room 30.
						int room = (headroom < predicted ? headroom : predicted) << 1;
						if(value != 0) {
							boolean[] flags = (boolean[]) floorState.writeState;
							flags[high] = true;
							flags[low] = true;
							flags[k] = true;
							if(value >= room) {
								ys[k] = headroom > predicted ? value - predicted + predicted : predicted - value + headroom - 1;
							} else {
								int adjusted;
								// Odd values go below the prediction and even ones above it. With
								// predicted 15, value 7 becomes 8 and gives 11; value 6 gives 18.
								if((value & 1) != 0) {
									++value;
									adjusted = predicted - value / 2;
								} else {
									adjusted = predicted + value / 2;
								}

								ys[k] = adjusted;
							}
						} else {
							((boolean[]) floorState.writeState)[k] = false;
							// A zero residual keeps the predicted y and marks the point unused, so
							// the curve is drawn straight past it.
							ys[k] = predicted;
						}
					}

					floorState.sortByKey(0, length - 1);
					// Drawing starts at the first point's y scaled by the multiplier.
					int y = ((int[]) floorState.readState)[0] * multiplier;
					int startX = 0;
					int index = 1;

					// render the floor curve as line segments over the spectrum
					while(true) {
						float[] table = Codebook.inverseDbTable;
						if(index < length) {
							if(((boolean[]) floorState.writeState)[index]) {
								int endX = ((int[]) floorState.peer)[index];
								int endY = ((int[]) floorState.readState)[index] * multiplier;
								int dy = endY - y;
								int adx = endX - startX;
								int ady = dy < 0 ? -dy : dy;
								// Integer line stepping. Example: from (0,10) to (4,16), dy is 6
								// and adx is 4, so base is 1, step is 2 and error is 2. For x = 1,
								// 2 and 3, y becomes 11, 13 and 14.
								int base = dy / adx;
								int step = dy < 0 ? base - 1 : base + 1;
								int error = ady - (base < 0 ? -base : base) * adx;
								window[startX] *= table[y];
								// The curve never writes past halfBlock, even when a point lies
								// beyond it.
								int limit = endX > halfBlock ? halfBlock : endX;
								++startX;
								int accumulated = 0;

								for(; startX < limit; ++startX) {
									accumulated += error;
									if(accumulated >= adx) {
										accumulated -= adx;
										y += step;
									} else {
										y += base;
									}

									window[startX] *= table[y];
								}

								if(endX >= halfBlock) {
									break;
								}

								startX = endX;
								y = endY;
							}

							// Unused points are skipped, so the segment runs from the last used
							// point to the next used one.
							++index;
							continue;
						}

						// After the last point, the rest of the spectrum is scaled by the final
						// level.
						float last = table[y];
						for(; startX < halfBlock; ++startX) {
							window[startX] *= last;
						}
						break;
					}
				}

				if(!floorUsed) {
					// Without a floor the block stays all zero; it is still swapped in below so
					// that overlap timing is kept.
					for(int k = halfBlock; k < blockSize; ++k) {
						codec.window[k] = 0.0F;
					}
				} else {
					// inverse MDCT
					int quarterBlock = blockSize >> 2;
					int eighthBlock = blockSize >> 3;
					float[] window = codec.window;

					for(int k = 0; k < halfBlock; ++k) {
						window[k] *= 0.5F;
					}

					// Fills the second half with the negated mirror of the first half before the
					// butterflies run.
					for(int k = halfBlock; k < blockSize; ++k) {
						window[k] = -window[blockSize - k - 1];
					}

					float[] trigA;
					if(longBlock) {
						trigA = CodecTables.longTrigA;
					} else {
						trigA = CodecTables.shortTrigA;
					}

					float[] trigB;
					if(longBlock) {
						trigB = CodecTables.longTrigB;
					} else {
						trigB = CodecTables.shortTrigB;
					}

					float[] trigC;
					if(longBlock) {
						trigC = CodecTables.longTrigC;
					} else {
						trigC = CodecTables.shortTrigC;
					}

					// Long and short blocks each use their own trig and bit-reverse tables,
					// matched to the block size.
					int[] bitReverse = longBlock ? CodecTables.longBitReverse : CodecTables.shortBitReverse;

					for(int k = 0; k < quarterBlock; ++k) {
						int k4 = k * 4;
						float first = window[k4];
						int mirror = blockSize - k4;
						int upper = mirror - 1;
						float diff0 = first - window[upper];
						float third = window[k4 + 2];
						int lower = mirror - 3;
						float diff1 = third - window[lower];
						int k2 = k * 2;
						float cos = trigA[k2];
						float sin = trigA[k2 + 1];
						window[upper] = diff0 * cos - diff1 * sin;
						window[lower] = diff1 * cos + diff0 * sin;
					}

					for(int k = 0; k < eighthBlock; ++k) {
						int k4 = k * 4;
						int base = halfBlock + k4;
						int highA = base + 3;
						float valueA = window[highA];
						int highB = base + 1;
						float valueB = window[highB];
						int lowA = k4 + 3;
						float valueC = window[lowA];
						int lowB = k4 + 1;
						float valueD = window[lowB];
						window[highA] = valueA + valueC;
						window[highB] = valueB + valueD;
						float cos = trigA[halfBlock - 4 - k4];
						float sin = trigA[halfBlock - 3 - k4];
						float diffA = valueA - valueC;
						float diffB = valueB - valueD;
						window[lowA] = diffA * cos - diffB * sin;
						window[lowB] = diffA * sin + diffB * cos;
					}

					int lastIndex = blockSize - 1;
					int log = NodeQueue.ilog(lastIndex);

					// Butterfly stages; each one halves the span and doubles the trig step, and it
					// stops three stages before the ilog of blockSize - 1.
					for(int stage = 0; stage < log - 3; ++stage) {
						int span = blockSize >> stage + 2;
						int trigStep = 8 << stage;

						for(int group = 0; group < 2 << stage; ++group) {
							int groupA = blockSize - span * group * 2;
							int groupB = blockSize - (group * 2 + 1) * span;

							for(int r = 0; r < blockSize >> stage + 4; ++r) {
								int r4 = r * 4;
								int upperA = groupA - 1 - r4;
								float valueUpperA = window[upperA];
								int lowerA = groupA - 3 - r4;
								float valueLowerA = window[lowerA];
								int upperB = groupB - 1 - r4;
								float valueUpperB = window[upperB];
								int lowerB = groupB - 3 - r4;
								float valueLowerB = window[lowerB];
								window[upperA] = valueUpperA + valueUpperB;
								window[lowerA] = valueLowerA + valueLowerB;
								int trig = r * trigStep;
								float cos = trigA[trig];
								float sin = trigA[trig + 1];
								float diffUpper = valueUpperA - valueUpperB;
								float diffLower = valueLowerA - valueLowerB;
								window[upperB] = diffUpper * cos - diffLower * sin;
								window[lowerB] = diffUpper * sin + diffLower * cos;
							}
						}
					}

					for(int k = 1; k < eighthBlock - 1; ++k) {
						int reversed = bitReverse[k];
						// Swapping only when k < reversed exchanges each pair once rather than
						// twice.
						if(k < reversed) {
							int from = k * 8;
							int to = reversed * 8;
							int from1 = from + 1;
							float temp1 = window[from1];
							int to1 = to + 1;
							window[from1] = window[to1];
							window[to1] = temp1;
							int from3 = from + 3;
							float temp3 = window[from3];
							int to3 = to + 3;
							window[from3] = window[to3];
							window[to3] = temp3;
							int from5 = from + 5;
							float temp5 = window[from5];
							int to5 = to + 5;
							window[from5] = window[to5];
							window[to5] = temp5;
							int from7 = from + 7;
							float temp7 = window[from7];
							int to7 = to + 7;
							window[from7] = window[to7];
							window[to7] = temp7;
						}
					}

					// Compacts the odd-indexed results into the first half.
					for(int k = 0; k < halfBlock; ++k) {
						window[k] = window[k * 2 + 1];
					}

					for(int k = 0; k < eighthBlock; ++k) {
						int k2 = k * 2;
						int k4 = k * 4;
						window[lastIndex - k2] = window[k4];
						window[blockSize - 2 - k2] = window[k4 + 1];
						int threeQuarters = blockSize - quarterBlock;
						window[threeQuarters - 1 - k2] = window[k4 + 2];
						window[threeQuarters - 2 - k2] = window[k4 + 3];
					}

					// Uses trigC to rotate pairs taken from the two ends of the second half.
					for(int k = 0; k < eighthBlock; ++k) {
						int k2 = k * 2;
						float cos = trigC[k2];
						float sin = trigC[k2 + 1];
						int front = halfBlock + k2;
						float valueFront = window[front];
						int frontNext = front + 1;
						float valueFrontNext = window[frontNext];
						int back = blockSize - 2 - k2;
						float valueBack = window[back];
						int backNext = lastIndex - k2;
						float valueBackNext = window[backNext];
						float diff = valueFront - valueBack;
						float sum = valueFrontNext + valueBackNext;
						float rotated = cos * sum + sin * diff;
						float total = valueFront + valueBack;
						window[front] = (total + rotated) * 0.5F;
						window[back] = (total - rotated) * 0.5F;
						float crossed = sin * sum - cos * diff;
						window[frontNext] = (valueFrontNext - valueBackNext + crossed) * 0.5F;
						window[backNext] = (-valueFrontNext + valueBackNext + crossed) * 0.5F;
					}

					// Uses trigB to write the first half from both ends, ready for the
					// quarter-block rearranging below.
					for(int k = 0; k < quarterBlock; ++k) {
						int k2 = k * 2;
						int front = halfBlock + k2;
						float product = window[front] * trigB[k2];
						int frontNext = front + 1;
						float valueFrontNext = window[frontNext];
						int k2Next = k2 + 1;
						window[k] = valueFrontNext * trigB[k2Next] + product;
						window[halfBlock - 1 - k] = window[front] * trigB[k2Next] - window[frontNext] * trigB[k2];
					}

					for(int k = 0; k < quarterBlock; ++k) {
						window[blockSize - quarterBlock + k] = -window[k];
					}

					for(int k = 0; k < quarterBlock; ++k) {
						window[k] = window[quarterBlock + k];
					}

					for(int k = 0; k < quarterBlock; ++k) {
						window[quarterBlock + k] = -window[quarterBlock - k - 1];
					}

					for(int k = 0; k < quarterBlock; ++k) {
						window[halfBlock + k] = window[blockSize - k - 1];
					}

					// shape the left and right window slopes
					for(int k = leftStart; k < leftEnd; ++k) {
						// A power-sine slope, sin(π/2 · sin²(…)); the left slope rises across
						// leftStart to leftEnd.
						float slope = (float) Math.sin((k - leftStart + 0.5) / leftWindowSize * 0.5 * 3.141592653589793);
						float[] current = codec.window;
						float sample = current[k];
						double slopeValue = slope;
						current[k] = sample * (float) Math.sin(1.5707963267948966 * slopeValue * slopeValue);
					}

					for(int k = rightStart; k < rightEnd; ++k) {
						// The +π/2 phase makes the right slope fall from 1 towards 0 across
						// rightStart to rightEnd.
						float slope = (float) Math.sin((k - rightStart + 0.5) / rightWindowSize * 0.5 * 3.141592653589793 + 1.5707963267948966);
						float[] current = codec.window;
						float sample = current[k];
						double slopeValue = slope;
						current[k] = sample * (float) Math.sin(slopeValue * 1.5707963267948966 * slopeValue);
					}
				}

				// overlap-add with the previous block
				int previousSize = codec.previousBlockSize;
				float[] samples;
				if(previousSize > 0) {
					// The shift applies to the sum. Example: a previous block of 256 and a current
					// one of 2048 give (256 + 2048) >> 2 = 576 samples.
					int count = previousSize + blockSize >> 2;
					samples = new float[count];
					// A previous block with no floor adds nothing; its tail is silence.
					if(!codec.previousSkipped) {
						for(int k = 0; k < codec.previousOverlap; ++k) {
							// The tail of the previous block starts at its halfway point.
							int source = (codec.previousBlockSize >> 1) + k;
							samples[k] += codec.previousWindow[source];
						}
					}

					if(floorUsed) {
						for(; leftStart < halfBlock; ++leftStart) {
							// This block's first half is aligned to the end of samples; leftStart
							// is used up by the loop.
							samples[count - halfBlock + leftStart] += codec.window[leftStart];
						}
					}
				} else {
					samples = null;
				}

				// Swaps the buffers so the old previousWindow is reused, not freed.
				float[] previous = codec.previousWindow;
				codec.previousWindow = codec.window;
				codec.window = previous;
				codec.previousBlockSize = blockSize;
				// Example: when the next block is not narrowed, rightEnd is blockSize, so the
				// overlap is halfBlock.
				codec.previousOverlap = rightEnd - halfBlock;
				codec.previousSkipped = !floorUsed;
				if(samples != null) {
					int position = codec.outputPosition;
					int length = samples.length;
					// Output is cut off at sampleCount; any extra decoded samples are dropped.
					int remaining = codec.sampleCount - position;
					if(length > remaining) {
						length = remaining;
					}

					int k = 0;
					while(k < length) {
						// Maps the range -1..1 to 0..256 before the range check.
						int value = (int) (samples[k] * 128.0F + 128.0F);
						if((value & ~0xff) != 0) {
							// Out-of-range values clamp. A negative value becomes 0 and then -128.
							// A value above 255 becomes -1, then -129, and the byte cast makes
							// that 127.
							value = ~value >> 31;
						}

						byte[] output = codec.output;
						value -= 128;
						output[position] = (byte) value;
						++k;
						++position;
					}

					codec.outputPosition = position;
				}

				++codec.packetIndex;
			}

			// Once every packet is read, the working buffers are dropped and the finished bytes
			// move into the new sound.
			codec.previousWindow = null;
			byte[] output = codec.output;
			codec.output = null;
			int sampleRate = codec.sampleRate;
			int loopStart = codec.loopStart;
			int loopEnd = codec.loopEnd;
			boolean looping = codec.looping;
			SoundResampler sound = new SoundResampler();
			sound.outputLength = sampleRate;
			sound.samples = output;
			sound.loopStart = loopStart;
			sound.loopEnd = loopEnd;
			sound.looping = looping;
			listener.sound = sound;
			// Clearing decoder along with setting sound means every later call returns the cached
			// sound without decoding again.
			listener.decoder = null;
		}

		return (SoundResampler) listener.sound;
	}

	public AudioResetter(SoundResampler sound) {
		// Starts with a ready sound, so decodeSamples returns it without decoding, as long as the
		// sound is non-null.
		this.loader = new Listener(null, sound);
	}

	public AudioResetter(int value) {
	}
}
