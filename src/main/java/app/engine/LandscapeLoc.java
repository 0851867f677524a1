/*
 * Builds a rendered landscape from per-plane tile tables, and also acts as a widget that reads a
 * label, a flag value and a level from a Reader and adds them to an ItemDefinition as a config
 * entry. buildScene works through each plane in turn. It marks flagged tiles in shared state,
 * drifts two colour jitter values at random, shades tiles from height gradients and blocked
 * values, averages underlay colours over a moving window, places every tile into the Region, and
 * then nulls that plane's input tables. After that it lights models and merges neighbouring ones,
 * moves columns flagged on plane 1 down one plane, and merges runs of flagged tiles into larger
 * faces through Region.addFace. Nearly all the inputs are static tables owned by other classes, so
 * they must be filled before buildScene runs.
 */
package app.engine;

public final class LandscapeLoc extends Widget {

	/**
	 * label, flags and level are filled by read and copied unchanged into the ConfigEntry that
	 * render builds.
	 */
	public String label;
	public int flags;
	public byte level;

	public static final void buildScene(Region region, SharedState[] states) {

		for (int plane = 0; plane < 4; plane++) {
			for (int x = 0; x < 104; x++) {
				for (int z = 0; z < 104; z++) {
					// Tiles with bit 0x01 mark their plane's shared state; when plane 1 has bit
					// 0x02 in that column the mark goes one plane lower, and on plane 0 that gives
					// -1, which is skipped.
					if ((MapTables.tileFlags[plane][x][z] & 0x01) == 1) {
						int boost = plane;
						if ((MapTables.tileFlags[1][x][z] & 0x02) == 2)
							boost--;
						if (boost >= 0) {
							SharedState state = states[boost];

							int[][] data = (int[][]) state.data;

							data[x][z] |= 0x200000;
						}
					}
				}
			}
		}

		// (int)(random*5) is 0..4, so each call moves jitterX by -2..2, clamped to [-8, 8];
		// jitterY moves the same way but is clamped to [-16, 16].
		MapTables.jitterX += (int) (Math.random() * 5.0D) - 2;

		if (MapTables.jitterX < -8)
			MapTables.jitterX = -8;
		if (MapTables.jitterX > 8)
			MapTables.jitterX = 8;

		MapTables.jitterY += (int) (Math.random() * 5.0D) - 2;

		if (MapTables.jitterY < -16)
			MapTables.jitterY = -16;
		if (MapTables.jitterY > 16)
			MapTables.jitterY = 16;

		for (int plane = 0; plane < 4; plane++) {
			byte array[][] = DecodeTables.blocked[plane];

			// sqrt(5100) truncates to 71, so dFlatShading is 768*71 >> 8 = 213.
			int flatShading = (int) Math.sqrt(5100D);

			int dFactor = 768;

			int dFlatShading = dFactor * flatShading >> 8;
			for (int z = 1; z < 103; z++) {
				for (int x = 1; x < 103; x++) {
					int dx = MapTables.lightTable[plane][x + 1][z]
							- MapTables.lightTable[plane][x - 1][z];
					int dz = MapTables.lightTable[plane][x][z + 1]
							- MapTables.lightTable[plane][x][z - 1];
					// bFactor is the length of (dx, 256, dz). For flat ground dx = dz = 0, so
					// bFactor = 256, dzr = 256 * -10 = -2560, and dx2 = -2560/213 + 96 = -12 + 96
					// = 84.
					int bFactor = (int) Math.sqrt(dx * dx + dz * dz + 65536);
					int dxr = (dx << 8) / bFactor;
					int dzr = (65536 / bFactor * -10);

					int dz2 = (dz << 8) / bFactor;
					int dx2 = (dzr + (dz2 * -50 + dxr * -50)) / dFlatShading + 96;
					// The blocked values are blended as half the centre, a quarter each of the x-1
					// and z-1 neighbours, and an eighth each of the x+1 and z+1 neighbours, then
					// subtracted from the light.
					int aFactor = (array[x - 1][z] >> 2) + (array[x][z - 1] >> 2)
							+ (array[x + 1][z] >> 3) + (array[x][z + 1] >> 3) + (array[x][z] >> 1);

					MapTables.rows[x][z] = dx2 - aFactor;
				}
			}

			// The five column accumulators are reset for each plane, because they carry running
			// sums across rows.
			for (int i = 0; i < 104; i++) {
				CharsetTable.heightColumns[i] = 0;
				MapTables.flatData[i] = 0;
				HeightTable.heights[i] = 0;
				Slot.columns[i] = 0;
				Opcode.intBuffer[i] = 0;
			}

			// underlay colours are averaged over a sliding window five tiles wide on each side
			for (int z = -5; z < 109; z++) {
				for (int x = 0; x < 104; x++) {

					int id;
					// At step z, row z+5 is added and row z-5 removed, so each column sum covers
					// rows z-4 through z+5. Masking with 2^15-1 keeps the low 15 bits as the id; 0
					// means no underlay, and any other id loads definition id-1.
					if (z + 5 < 104 && z + 5 >= 0) {
						id = RsaKeys.table[plane][z + 5][x]
								& (int) ((long) Math.pow(2, 15) - 1L);

						if (id > 0) {
							PolynomialRoots obj = PolynomialRoots.load(id - 1);

							CharsetTable.heightColumns[x] += obj.slotH;
							MapTables.flatData[x] += obj.slotI;
							HeightTable.heights[x] += obj.slotJ;
							Slot.columns[x] += obj.slotK;
							Opcode.intBuffer[x]++;
						}
					}

					if (z - 5 >= 0 && z - 5 < 104) {
						id = RsaKeys.table[plane][z - 5][x]
								& (int) ((long) Math.pow(2, 15) - 1L);

						if (id > 0) {
							PolynomialRoots obj = PolynomialRoots.load(id - 1);

							CharsetTable.heightColumns[x] -= obj.slotH;
							MapTables.flatData[x] -= obj.slotI;
							HeightTable.heights[x] -= obj.slotJ;
							Slot.columns[x] -= obj.slotK;
							Opcode.intBuffer[x]--;
						}
					}
				}

				// Only rows 1..102 are placed, because each tile reads height and light at z+1 and
				// x+1.
				if (z >= 1 && z < 103) {
					int sum1 = 0;
					int sum2 = 0;
					int sum3 = 0;
					int sum4 = 0;
					int counter = 0;
					for (int x = -5; x < 109; x++) {
						if (x + 5 < 104 && x + 5 >= 0) {
							sum1 += CharsetTable.heightColumns[x + 5];
							sum2 += MapTables.flatData[x + 5];
							sum3 += HeightTable.heights[x + 5];
							sum4 += Slot.columns[x + 5];
							counter += Opcode.intBuffer[x + 5];
						}
						if (x - 5 >= 0 && x - 5 < 104) {
							sum1 -= CharsetTable.heightColumns[x - 5];
							sum2 -= MapTables.flatData[x - 5];
							sum3 -= HeightTable.heights[x - 5];
							sum4 -= Slot.columns[x - 5];
							counter -= Opcode.intBuffer[x - 5];
						}
						if (x < 1 || x >= 103) {
							continue;
						}

						int delta = GameState.counter;

						// scale ends up holding the lowest plane number seen.
						if (plane < MapTables.scale) {
							MapTables.scale = plane;
						}

						// In this loop z is the first array index and x the second, the reverse of
						// the lighting pass that filled rows[x][z].
						int id = RsaKeys.table[plane][z][x]
								& (int) (Math.pow(2, 15) - 1L);
						int idu = RegionLoader.heights[plane][z][x]
								& (int) (Math.pow(2, 15) - 1L);

						// Tiles with neither an underlay nor an overlay id are not placed.
						if (id > 0 || idu > 0) {
							int nw = MapTables.lightTable[plane][z][x];
							int ne = MapTables.lightTable[plane][z + 1][x];
							int se = MapTables.lightTable[plane][z + 1][x + 1];
							int sw = MapTables.lightTable[plane][z][x + 1];
							int col1 = MapTables.rows[z][x];
							int col2 = MapTables.rows[z + 1][x];
							int col3 = MapTables.rows[z + 1][x + 1];
							int col4 = MapTables.rows[z][x + 1];
							int color = -1;
							int colorMask = -1;
							if (id > 0) {
								// Hue is sum1*256/sum4; saturation and lightness are averages over
								// the counter definitions in the window. For example, sum1 = 100
								// with sum4 = 200 gives hue 128.
								int hsl = sum1 * 256 / sum4;
								int sat = sum2 / counter;
								int lum = sum3 / counter;
								color = RenderCache.packIndex(hsl, sat, lum);

								// The jittered hue wraps with & 0xff (250 + 8 = 258 becomes 2),
								// while the jittered lightness is clamped to 0..255.
								int val1 = (hsl + MapTables.jitterX) & 0xff;

								int val2 = lum + MapTables.jitterY;
								if (val2 < 0) {
									val2 = 0;
								} else if (val2 > 255) {
									val2 = 255;
								}
								colorMask = RenderCache.packIndex(val1, sat, val2);
							}

							// On upper planes, a tile with four equal corner heights gets 0x924 =
							// 4 + 32 + 256 + 2048, which is the plane3 mask for each of the four
							// planes that the face-merging pass reads. The flag stays off if there
							// is no underlay but an overlay type is set, or if the overlay's
							// extraC is false.
							if (plane > 0) {
								boolean flag = true;
								if (id == 0 && CharsetTable.overlayTypes[plane][z][x] != 0)
									flag = false;
								if (idu > 0
										&& !OverlayDefinition.load(idu - 1).extraC)
									flag = false;
								if (flag && nw == ne && ne == se && ne == sw)
									DecodeTables.flags[plane][z][x] |= 0x924;
							}
							// col5 stays 0 when there is no underlay; otherwise it is the palette
							// entry for the jittered colour adjusted by 96.
							int col5 = 0;
							if (colorMask != -1)
								col5 = RenderUtil.palette[ItemDefinition.adjustColour(colorMask, 96)];
							// With no overlay, the tile is placed with overlay type 0, flags 0,
							// texture -1 and zero overlay corner colours.
							if (idu == 0) {
								region.placeTile(plane, z, x, 0, 0, -1, nw, ne, se,
										sw,

										ItemDefinition.adjustColour(color, col1),
										ItemDefinition.adjustColour(color, col2),
										ItemDefinition.adjustColour(color, col3),
										ItemDefinition.adjustColour(color, col4),

										0, 0, 0, 0,

										col5, 0);
							} else {
								// The stored overlay type is passed on plus one.
								int texture0 = CharsetTable.overlayTypes[plane][z][x] + 1;

								byte flags0 = TileSettings.tileFlags[plane][z][x];
								OverlayDefinition overlay = OverlayDefinition.load(idu - 1);

								int texture = overlay.extraB;
								int rgbPacked, rgbPackedAlt;
								// There are three cases. A texture index of 0 or more takes its
								// colour from the texture and sets the alt colour to -1. An extraA
								// equal to the constant sets both colours to -2 and the texture to
								// -1. Otherwise the alt colour is the plain packed HSL and
								// rgbPacked is the jittered one.
								if (texture >= 0) {
									rgbPacked = RenderUtil.state.textures.colourOf(texture);
									rgbPackedAlt = -1;
								} else if (overlay.extraA == 16711935) {
									rgbPackedAlt = -2;
									rgbPacked = -2;
									texture = -1;
								} else {

									rgbPackedAlt = RenderCache.packIndex(overlay.hue,
											overlay.saturation,
											overlay.lightness);

									int val1 = (overlay.hue + MapTables.jitterX) & 0xff;

									int sat = overlay.lightness + MapTables.jitterY;
									if (sat < 0) {
										sat = 0;
									} else if (sat > 255) {
										sat = 255;
									}

									rgbPacked = RenderCache.packIndex(val1,
											overlay.saturation, sat);
								}

								int overlayRgb = 0;

								// A colour of -2 leaves overlayRgb at 0.
								if (rgbPacked != -2)
									overlayRgb = RenderUtil.palette[com.google.android.gms.internal.measurement.W1_2.a(rgbPacked, 96)];
								// When extraD is not -1, overlayRgb is replaced by a jittered
								// colour built from extraE, extraF and extraG, with the same
								// wrap-and-clamp rule as above.
								if (overlay.extraD != -1) {
									int hue = (overlay.extraE + MapTables.jitterX) & 0xff;
									int sat = overlay.extraG + MapTables.jitterY;
									if (sat < 0)
										sat = 0;
									else if (sat > 255) {
										sat = 255;
									}
									rgbPacked = RenderCache.packIndex(hue,
											overlay.extraF, sat);
									overlayRgb = RenderUtil.palette[com.google.android.gms.internal.measurement.W1_2.a(rgbPacked, 96)];
								}

								// Underlay corners shade color, and overlay corners shade
								// rgbPackedAlt, each with the corner values col1..col4 that follow
								// the nw, ne, se, sw order.
								region.placeTile(plane, z, x, texture0, flags0,
										texture, nw, ne, se, sw,

										ItemDefinition.adjustColour(color, col1),
										ItemDefinition.adjustColour(color, col2),
										ItemDefinition.adjustColour(color, col3),
										ItemDefinition.adjustColour(color, col4),

										com.google.android.gms.internal.measurement.W1_2.a(rgbPackedAlt, col1),
										com.google.android.gms.internal.measurement.W1_2.a(rgbPackedAlt, col2),
										com.google.android.gms.internal.measurement.W1_2.a(rgbPackedAlt, col3),
										com.google.android.gms.internal.measurement.W1_2.a(rgbPackedAlt, col4),

										col5, overlayRgb);

							}
						}
					}
				}
			}

			// Each tile's timer gets a plane value: 0 if bit 0x08 is set, plane-1 if plane 1 has
			// bit 0x02 in that column, and otherwise the tile's own plane.
			for (int z = 1; z < 103; z++) {
				for (int x = 1; x < 103; x++) {
					int boost;
					if ((MapTables.tileFlags[plane][x][z] & 0x08) != 0) {
						boost = 0;
					} else if (plane > 0
							&& (MapTables.tileFlags[1][x][z] & 0x02) != 0) {
						boost = plane - 1;
					} else {
						boost = plane;
					}

					Tile tile = region.tiles[plane][x][z];

					if (tile != null) {
						tile.timer = boost;
					}
				}

			}
			// The plane's input tables are nulled here, so they must be filled again before
			// buildScene can run another time.
			RsaKeys.table[plane] = null;
			RegionLoader.heights[plane] = null;
			CharsetTable.overlayTypes[plane] = null;
			TileSettings.tileFlags[plane] = null;
			DecodeTables.blocked[plane] = null;
		}

		// Each model is placed with placeModel before light is called with (-50, -10, -50), so the
		// placing step happens on the model before it is lit.
		for (int plane = 0; plane < region.all; plane++) {
			for (int x = 0; x < 104; x++) {
				for (int z = 0; z < 104; z++) {
					Tile tile = region.tiles[plane][x][z];
					if (tile != null) {
						SceneRegion gameEntity = tile.wall;

						if (gameEntity != null) {
							TransformNode entity = gameEntity.head;
							if (entity instanceof Mask) {
								Mask model = (Mask) entity;
								region.placeModel(model, plane, x, z, 1, 1);

								// When both wall parts are models, the second is placed and
								// combined with the first, and then each part is lit and stored
								// back.
								entity = gameEntity.tail;
								if (entity instanceof Mask) {
									Mask model2 = (Mask) entity;
									region.placeModel(model2, plane, x, z, 1, 1);
									Mask.combine(model, model2, 0, 0, 0, false);
									gameEntity.tail = model2.light(
											model2.offsetZ, model2.lightZ, -50,
											-10, -50);
								}
								gameEntity.head = model.light(model.offsetZ,
										model.lightZ, -50, -10, -50);
							}
						}

						for (int n = 0; n < tile.objectCount; n++) {
							GameObject2 o = tile.objects[n];

							if (o != null) {
								TransformNode entity = o.renderable;
								if (entity instanceof Mask) {
									Mask model = (Mask) entity;
									// The footprint is endX-startX+1 by endZ-startZ+1 tiles; an
									// object spanning x 2..3 counts as 2 wide.
									region.placeModel(model, plane, x, z, o.endX
											- o.startX + 1, o.endZ - o.startZ + 1);
									o.renderable = model.light(model.offsetZ,
											model.lightZ, -50, -10, -50);
								}

							}
						}

						CacheSlot s = tile.groundDecoration;
						if (s != null) {
							TransformNode entity = s.link;
							if (entity instanceof Mask) {
								Mask model = (Mask) entity;

								// combine with neighbouring tiles further along x or z
								int w = 1;
								int l = w;
								int r = w;
								// With w = 1 the skip test leaves the neighbours (x, z+1), (x+1,
								// z-1), (x+1, z) and (x+1, z+1). Each one is combined at an offset
								// of 128 per tile, plus the difference between the two tiles'
								// heights.
								for (int x1 = x; x1 <= x + w; x1++) {
									for (int z1 = z - l; z1 <= z + r; z1++) {
										if (x1 < 0 || x1 >= 104 || z1 < 0 || z1 >= 104 || (x1 < x + w && z1 < z + w)) {
											continue;
										}
										Tile tile1 = region.tiles[plane][x1][z1];

										if (tile1 != null) {
											CacheSlot s2 = tile1.groundDecoration;
											if (s2 != null) {
												TransformNode ent = s2.link;
												if (ent instanceof Mask) {
													Mask r1 = (Mask) ent;

													Mask.combine(model,
															r1,
															(x1 - x) * 128,
															region.heightAt(
																	plane, x1,
																	z1)
																	- region.heightAt(
																			plane,
																			x, z),
															(z1 - z) * 128,
															true);
												}
											}
										}
									}

								}

								s.link = model.light(model.offsetZ,
										model.lightZ, -50, -10, -50);
							}

						}
					}
				}
			}
		}

		// For columns with bit 0x02 on plane 1, every tile moves down one plane and has its
		// direction decremented. Two-bit type 2 objects anchored at this column get refCount
		// decremented. The old plane-0 tile becomes the leader of the new plane-0 tile, and plane
		// 3 is emptied.
		for (int x = 0; x < 104; x++) {
			for (int z = 0; z < 104; z++) {
				if ((MapTables.tileFlags[1][x][z] & 0x02) == 2) {
					Tile tile = region.tiles[0][x][z];

					for (int plane = 0; plane < 3; plane++) {
						region.tiles[plane][x][z] = region.tiles[plane + 1][x][z];

						if (region.tiles[plane][x][z] != null) {
							region.tiles[plane][x][z].direction--;
							for (int id = 0; id < region.tiles[plane][x][z].objectCount; id++) {

								GameObject2 o = region.tiles[plane][x][z].objects[id];
								if ((int) (o.packed >>> 14 & 3) == 2
										&& o.startX == x && z == o.startZ)
									o.refCount--;
							}

						}
					}
					if (region.tiles[0][x][z] == null) {
						region.tiles[0][x][z] = new Tile(0, x, z);
					}
					region.tiles[0][x][z].leader = tile;
					region.tiles[3][x][z] = null;
				}
			}

		}

		// merge runs of flagged tiles into larger faces
		int plane1 = 1;
		// The masks start at 1, 2 and 4 and shift left by 3 per plane, so on plane 2 they are 64,
		// 128 and 256.
		int plane2 = 2;
		int plane3 = 4;
		for (int plane = 0; plane < 4; plane++) {
			if (plane > 0) {
				plane1 <<= 3;
				plane2 <<= 3;
				plane3 <<= 3;
			}
			// Face merging for a given plane looks at planes 0 through that plane.
			for (int p = 0; p <= plane; p++) {
				for (int z = 0; z <= 104; z++) {
					for (int x = 0; x <= 104; x++) {
						// A type-1 run first grows along z, then extends down and up across planes
						// while every tile in the z-range has the bit. It needs an area of at
						// least 8, for example 4 tiles by 2 planes. The top height minus 240 and
						// the bottom height give the face's vertical span.
						if ((DecodeTables.flags[p][x][z] & plane1) != 0) {
							int startZ = z;
							int endZ = z;
							int startP = p;
							int endP = p;
							for (; startZ > 0 && (DecodeTables.flags[p][x][startZ - 1] & plane1) != 0; startZ--)
								;
							// Both the loops and this growth reach index 104, so
							// DecodeTables.flags must have at least 105 entries on each tile axis.
							for (; endZ < 104 && (DecodeTables.flags[p][x][endZ + 1] & plane1) != 0; endZ++)
								;
							startLoop: for (; startP > 0; startP--) {
								for (int z1 = startZ; z1 <= endZ; z1++) {
									if ((DecodeTables.flags[startP - 1][x][z1] & plane1) == 0) {
										break startLoop;
									}
								}

							}
							endLoop: for (; endP < plane; endP++) {
								for (int z1 = startZ; z1 <= endZ; z1++) {
									if ((DecodeTables.flags[endP + 1][x][z1] & plane1) == 0) {
										break endLoop;
									}
								}

							}
							if ((endZ - startZ + 1) * (endP - startP + 1) >= 8) {
								int y1 = MapTables.lightTable[endP][x][startZ] - 240;

								int y2 = MapTables.lightTable[startP][x][startZ];

								int type = 1;
								int startX = x * 128;
								int endX = x * 128;
								int startZ2 = startZ * 128;
								int endZ2 = endZ * 128 + 128;
								Region.addFace(plane, type, startX, endX, startZ2, endZ2, y1, y2);
								for (int p1 = startP; p1 <= endP; p1++) {
									for (int z1 = startZ; z1 <= endZ; z1++) {
										// Bits are cleared once merged, so no tile is counted in
										// two faces of the same type.
										DecodeTables.flags[p1][x][z1] &= ~plane1;
									}

								}

							}
						}
						// Type 2 works like type 1, but the run grows along x instead of z.
						if ((DecodeTables.flags[p][x][z] & plane2) != 0) {
							int startX = x;
							int endX = x;
							int startP = p;
							int endP = p;
							for (; startX > 0 && (DecodeTables.flags[p][startX - 1][z] & plane2) != 0; startX--)
								;
							for (; endX < 104 && (DecodeTables.flags[p][endX + 1][z] & plane2) != 0; endX++)
								;
							startLoop: for (; startP > 0; startP--) {
								for (int x1 = startX; x1 <= endX; x1++) {
									if ((DecodeTables.flags[startP - 1][x1][z] & plane2) == 0) {
										break startLoop;
									}
								}

							}
							endLoop: for (; endP < plane; endP++) {
								for (int x1 = startX; x1 <= endX; x1++) {
									if ((DecodeTables.flags[endP + 1][x1][z] & plane2) == 0) {
										break endLoop;
									}
								}

							}
							if ((endP - startP + 1) * (endX - startX + 1) >= 8) {
								int y1 = MapTables.lightTable[endP][startX][z] - 240;

								int y2 = MapTables.lightTable[startP][startX][z];

								int type = 2;
								int startX2 = startX * 128;
								int endX2 = endX * 128 + 128;
								int startZ = z * 128;
								int endZ = z * 128;
								Region.addFace(plane, type, startX2, endX2, startZ, endZ, y1, y2);
								for (int p1 = startP; p1 <= endP; p1++) {
									for (int x1 = startX; x1 <= endX; x1++) {
										DecodeTables.flags[p1][x1][z] &= ~plane2;
									}

								}

							}
						}
						// Type 4 stays on plane p and grows in both z and x. It needs an area of
						// at least 4, and the face uses the single height at its start corner for
						// both heights.
						if ((DecodeTables.flags[p][x][z] & plane3) != 0) {
							int startX = x;
							int endX = x;
							int startZ = z;
							int endZ = z;
							for (; startZ > 0 && (DecodeTables.flags[p][x][startZ - 1] & plane3) != 0; startZ--)
								;
							for (; endZ < 104 && (DecodeTables.flags[p][x][endZ + 1] & plane3) != 0; endZ++)
								;
							startLoop: for (; startX > 0; startX--) {
								for (int z1 = startZ; z1 <= endZ; z1++) {
									if ((DecodeTables.flags[p][startX - 1][z1] & plane3) == 0) {
										break startLoop;
									}
								}

							}
							endLoop: for (; endX < 104; endX++) {
								for (int z1 = startZ; z1 <= endZ; z1++) {
									if ((DecodeTables.flags[p][endX + 1][z1] & plane3) == 0) {
										break endLoop;
									}
								}

							}
							if ((endZ - startZ + 1) * (endX - startX + 1) >= 4) {
								int y1 = MapTables.lightTable[p][startX][startZ];

								int type = 4;
								int startX2 = startX * 128;
								int endX2 = endX * 128 + 128;
								int startZ2 = startZ * 128;
								int endZ2 = endZ * 128 + 128;
								Region.addFace(plane, type, startX2, endX2, startZ2, endZ2, y1, y1);
								for (int x1 = startX; x1 <= endX; x1++) {
									for (int z1 = startZ; z1 <= endZ; z1++) {
										DecodeTables.flags[p][x1][z1] &= ~plane3;
									}

								}

							}
						}
					}

				}

			}

		}

	}

	@Override
	public final void read(Reader pb) {
		// A first byte other than 255 is pushed back and read as part of a long. The label, an
		// unsigned short, a byte and a trailing long are then read in that fixed order.
		int marker = pb.readUnsignedByte();
		if (marker != 255) {
			pb.position--;
			pb.readLong();
		}
		label = pb.readNullableCString();
		flags = pb.readUnsignedShort();
		level = pb.readByte();
		pb.readLong();
	}

	@Override
	public final void render(ItemDefinition def) {
    	ConfigEntry entry =new ConfigEntry();
		entry.label = new DisplayName(label);
		entry.value = flags;
		entry.kind = level;
		def.entries.add(entry);
		// sortedOrder is cleared after the entry is added, so any earlier ordering no longer
		// stands.
		def.sortedOrder = null;
	}
}
