/*
 * Holds static buffers and lookup data, plus two static routines that feed the scene and the
 * player list. decodeLocs reads one player-list block from a BitStream. It makes four bit-packed
 * passes over the RegionData index lists, rebuilds those lists from GameState.players, and then
 * applies a masked sequence of fields to each Player recorded during the passes. placeObject loads
 * an object definition and adds it to a Region according to its type and rotation. It also raises
 * heights in DecodeTables.blocked, ORs bits into DecodeTables.flags and, when given, marks
 * collision on SharedState. Both routines read and write shared static tables, so they assume
 * single-threaded use; decodeLocs must consume exactly the byte count it is given.
 */
package app.engine;

import app.layout.ClientState;
import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Calendar;

/**
 * Declares only static members and is abstract, so its state is reached through the class rather
 * than through instances.
 */
public abstract class RegionLoader {
	public static int sizes[];
	public static short heights[][][];
    public static Element activeSlot;
    public static Element hoveredWidget;
    /**
     * Five counters whose count matches the first dimension of slotArrays.
     */
    public final static int counters[] = new int[5];
    /**
     * Built by reflection as a 5 by 5000 int matrix, the same shape new int[5][5000] gives, with
     * every cell starting at 0.
     */
    public final static int slotArrays[][];
	/**
	 * idBuffer and nameBuffer both have room for 1000 entries; bufferCount starts at 0 in the
	 * static block.
	 */
	public final static int idBuffer[];
	public final static String nameBuffer[];
	public static int bufferCount;
	/**
	 * Fixed 50-slot array; every slot is null until something assigns it.
	 */
	public final static ClientState entries[];
	/**
	 * Calendar.getInstance returns a calendar for the default time zone and locale, set to the
	 * current time when the class initialises.
	 */
	public final static Calendar calendar;
	/**
	 * Indexed 0 to 11, the same numbering Calendar.MONTH uses, so index 0 is "Jan" and 11 is
	 * "Dec".
	 */
	public final static String monthNames[];
	public static boolean sortingEnabled;
	public static boolean loaded;
	public final static ArrayList pendingList;
	public static int index;
	/**
	 * Natural log of 2 (about 0.6931); dividing Math.log(v) by it gives log base 2, e.g.
	 * Math.log(8) / ln2 = 3.
	 */
	public static final double ln2;

	static {
		slotArrays = (int[][]) Array.newInstance(int.class, 5, 5000);
		idBuffer = new int[1000];
		nameBuffer = new String[1000];
		bufferCount = 0;
		entries = new ClientState[50];
		calendar = Calendar.getInstance();
		monthNames = new String[]{"Jan", "Feb", "Mar", "Apr", "May", "Jun", "Jul", "Aug", "Sep", "Oct", "Nov", "Dec"};
		sortingEnabled = false;
		loaded = false;
		pendingList = new ArrayList();
		index = 0;
		ln2 = Math.log(2.0);
	}

	/**
	 * Reads one block of length bytes. It makes four passes, each bracketed by endByteAlign before
	 * and beginByteAlign after. Each pass walks a list in order and reads one bit per entry unless
	 * a run is being skipped. A 0 bit starts a skip run and a 1 bit hands the entry to a reader.
	 * Any entry that is skipped gets flag value 2. After the passes, flags shift right one bit,
	 * both index lists are rebuilt, and the update masks for the recorded ids are read.
	 */
	public final static void decodeLocs(BitStream stream, int length) {
	      // Saved before any reads so the final check can compare the bytes consumed against
	      // length.
	      int startPosition = stream.position;
	      // Reset before the passes; the mask loop later walks updateIds up to whatever count the
	      // pass readers leave.
	      RegionData.updateCount = 0;
	      stream.endByteAlign();
	      // number of following players that are skipped without an update
	      int skipCount = 0;

	      int i;
	      int playerIndex;
	      int mask;
	      // Pass 1 covers only entries in indices whose flag bit 1 is clear; pass 2 revisits the
	      // same list for entries with bit 1 set.
	      for(i = 0; i < RegionData.count; ++i) {
	         playerIndex = RegionData.indices[i];
	         mask = RegionData.flags[playerIndex];
	         if ((mask & 1) == 0) {
	            // While a run is active, entries are marked without reading a bit. For example, if
	            // readRunLength returns 2, the current entry and the next two matching entries all
	            // get flag 2, and skipCount ends at 0.
	            if (skipCount > 0) {
	               --skipCount;
	               RegionData.flags[playerIndex] = (byte)(mask | 2);
	            } else if (stream.readBits(1) == 0) {
	               // The entry whose 0 bit starts the run is itself marked skipped, so a run
	               // length of 0 skips just that one entry.
	               skipCount = GameState.readRunLength(stream);
	               RegionData.flags[playerIndex] |= 2;
	            } else {
	               HttpMethod.readPlayerUpdate(stream, playerIndex);
	            }
	         }
	      }

	      stream.beginByteAlign();
	      // A run that reaches past the last matching entry of the pass leaves skipCount above 0,
	      // and the block is rejected with a RuntimeException.
	      if (skipCount != 0) {
	         throw new RuntimeException();
	      } else {
	         stream.endByteAlign();

	         // Same list and order as pass 1, but only for entries whose flag bit 1 is set, so
	         // each entry in indices is visited in exactly one of the two passes.
	         for(i = 0; i < RegionData.count; ++i) {
	            playerIndex = RegionData.indices[i];
	            mask = RegionData.flags[playerIndex];
	            if ((mask & 1) != 0) {
	               if (skipCount > 0) {
	                  --skipCount;
	                  RegionData.flags[playerIndex] = (byte)(mask | 2);
	               } else if (stream.readBits(1) == 0) {
	                  skipCount = GameState.readRunLength(stream);
	                  RegionData.flags[playerIndex] |= 2;
	               } else {
	                  HttpMethod.readPlayerUpdate(stream, playerIndex);
	               }
	            }
	         }

	         stream.beginByteAlign();
	         if (skipCount != 0) {
	            throw new RuntimeException();
	         } else {
	            stream.endByteAlign();

	            // Pass 3 walks hiddenIds with flag bit 1 set, using EntitySync.readEntityUpdate.
	            // That reader's true result also marks the entry with flag 2, as a skip does.
	            for(i = 0; i < RegionData.hiddenCount; ++i) {
	               playerIndex = RegionData.hiddenIds[i];
	               mask = RegionData.flags[playerIndex];
	               if ((mask & 1) != 0) {
	                  if (skipCount > 0) {
	                     --skipCount;
	                     RegionData.flags[playerIndex] = (byte)(mask | 2);
	                  } else if (stream.readBits(1) == 0) {
	                     skipCount = GameState.readRunLength(stream);
	                     RegionData.flags[playerIndex] |= 2;
	                  } else if (EntitySync.readEntityUpdate(stream, playerIndex)) {
	                     RegionData.flags[playerIndex] |= 2;
	                  }
	               }
	            }

	            stream.beginByteAlign();
	            if (skipCount != 0) {
	               throw new RuntimeException();
	            } else {
	               stream.endByteAlign();

	               // Pass 4 covers the hiddenIds entries with bit 1 clear, which completes the
	               // split of hiddenIds between passes 3 and 4.
	               for(i = 0; i < RegionData.hiddenCount; ++i) {
	                  playerIndex = RegionData.hiddenIds[i];
	                  mask = RegionData.flags[playerIndex];
	                  if ((mask & 1) == 0) {
	                     if (skipCount > 0) {
	                        --skipCount;
	                        RegionData.flags[playerIndex] = (byte)(mask | 2);
	                     } else if (stream.readBits(1) == 0) {
	                        skipCount = GameState.readRunLength(stream);
	                        RegionData.flags[playerIndex] |= 2;
	                     } else if (EntitySync.readEntityUpdate(stream, playerIndex)) {
	                        RegionData.flags[playerIndex] |= 2;
	                     }
	                  }
	               }

	               stream.beginByteAlign();
	               if (skipCount != 0) {
	                  throw new RuntimeException();
	               } else {
	                  // Both lists are rebuilt from scratch below, so their old contents are
	                  // discarded here.
	                  RegionData.count = 0;
	                  RegionData.hiddenCount = 0;

	                  // Index 0 is never placed in either list. Every index from 1 to 2047 goes
	                  // into indices if a player exists there, otherwise into hiddenIds.
	                  for(i = 1; i < 2048; ++i) {
	                     // Shifting right turns this call's value 2 into next call's bit 1 and
	                     // drops the old bit 1. For example, flag 3 becomes 1, 2 becomes 1, and 1
	                     // becomes 0.
	                     RegionData.flags[i] = (byte)(RegionData.flags[i] >> 1);
	                     if (GameState.players[i] != null) {
	                        RegionData.indices[RegionData.count++] = i;
	                     } else {
	                        RegionData.hiddenIds[RegionData.hiddenCount++] = i;
	                     }
	                  }

	                  // Each recorded id's fields are read in a fixed block order. The stream is
	                  // sequential, so reordering any mask test below would misread every later
	                  // field.
	                  for(i = 0; i < RegionData.updateCount; ++i) {
	                     playerIndex = RegionData.updateIds[i];
	                     Player player = GameState.players[playerIndex];
	                     // update mask, extended by further bytes when 0x80 / 0x4000 are set
	                     mask = stream.readUnsignedByte();
	                     // The 0x4000 bit can only come from the second byte, so that byte must be
	                     // read before testing 16384. For example, bytes 0x85 then 0x40 give mask
	                     // 0x4085, which then pulls a third byte.
	                     if ((mask & 128) != 0) {
	                        mask += stream.readUnsignedByte() << 8;
	                     }

	                     if ((mask & 16384) != 0) {
	                        mask += stream.readUnsignedByte() << 16;
	                     }

	                     byte gaitId;
	                     // Stays -1 when absent; the movement step at the end treats 127 as a
	                     // direct placement and any other value as a gait id.
	                     if ((mask & 512) != 0) {
	                        gaitId = stream.readByteC();
	                     } else {
	                        gaitId = -1;
	                     }

	                     if ((mask & 1024) != 0) {
	                        // Stores a per-player gait chosen by id from the four listed values;
	                        // the final movement step falls back to it when no gaitId was sent.
	                        RegionData.pathTables[playerIndex] = (Gait)TlsSocket.findById(new Gait[]{Gait.NORMAL, Gait.NONE, Gait.SLOW, Gait.FAST}, stream.readByteNeg());
	                     }

	                     int value;
	                     int secondary;
	                     // faceYaw is kept pending while a path remains; the branch below applies
	                     // it immediately only when pathLength is 0.
	                     if ((mask & 4) != 0) {
	                        player.faceYaw = stream.readUnsignedShort();
	                        // With no path left, the facing applies at once and the pending face
	                        // requests are cleared.
	                        if (player.pathLength == 0) {
	                           player.targetFacing = player.faceYaw;
	                           player.pendingFace = false;
	                           player.faceYaw = -1;
	                           player.targetTileX = -1;
	                           player.targetTileY = -1;
	                        }
	                     }

	                     if ((mask & 4096) != 0) {
	                        player.startX = stream.readByteNeg();
	                        player.startY = stream.readByteNeg();
	                        player.endX = stream.readByte();
	                        player.endY = stream.readByteNeg();
	                        // Ticks arrive relative to the current cycle. For example, cycle 1000
	                        // with a sent value of 30 gives tick 1030.
	                        player.startTick = stream.readUnsignedShort()+ GameState.cycle;
	                        player.endTick = stream.readUnsignedShort()+ GameState.cycle;
	                        player.moveDirection = stream.readUnsignedShort();
	                        // Both points and offsets are shifted by the same base:
	                        // moveSpeed/moveAccum when flagF is set, otherwise the first path
	                        // entries. pathLength records which was used.
	                        if (player.flagF) {
	                           player.startX += player.moveSpeed;
	                           player.startY += player.moveAccum;
	                           player.endX += player.moveSpeed;
	                           player.endY += player.moveAccum;
	                           player.pathLength = 0;
	                        } else {
	                           player.startX += player.slotIds[0];
	                           player.startY += player.slotTimes[0];
	                           player.endX += player.slotIds[0];
	                           player.endY += player.slotTimes[0];
	                           player.pathLength = 1;
	                        }

	                        // Cleared whenever a new start/end movement is received.
	                        player.blockedTicks = 0;
	                     }

	                     if ((mask & 8192) != 0) {
	                        // Exactly three strings are read, filling chatLines slots 0 to 2.
	                        for(value = 0; value < 3; ++value) {
	                           player.chatLines[value] = stream.readCString();
	                        }
	                     }

	                     if ((mask & 2048) != 0) {
	                        // The high byte of the short becomes the text colour and the low byte
	                        // the text effect. A colour of 13 to 20 also means 1 to 8 trailing
	                        // bytes, so colour 15 gives extraLength 3.
	                        value = stream.readUnsignedShortLEA();
	                        secondary = value >> 8;
	                        int extraLength;
	                        if (secondary >= 13 && secondary <= 20) {
	                           extraLength = secondary - 12;
	                        } else {
	                           extraLength = 0;
	                        }

	                        ChatOptions chatOptions = (ChatOptions)TlsSocket.findById(PlayerTypeTable.allPlayerTypes(), stream.readUnsignedByteA());
	                        boolean bold;
	                        if (stream.readUnsignedByte() == 1) {
	                           bold = true;
	                        } else {
	                           bold = false;
	                        }

	                        // textLength bytes follow. Saving startOffset lets the position be set
	                        // past the text and extra bytes even when the message is ignored
	                        // below.
	                        int textLength = stream.readUnsignedByte();
	                        int startOffset = stream.position;
	                        DisplayName name = player.position;
	                        // The text is applied only for a named player with appearance data,
	                        // not blocked by a filtered chat type, while lockState is 0 and the
	                        // player is not muted. Otherwise the bytes are skipped by the position
	                        // reset after the block.
	                        if (name != null && player.appearance != null && (!chatOptions.isFiltered || !TlsSocket.clientState.isBlockedName(name)) && GameState.lockState == 0 && !player.isMuted) {
	                           Reader chatBuffer = RegionData.buffer;
	                           // RegionData.buffer is reused for every message, so its position is
	                           // reset before filling and again before reading the string.
	                           chatBuffer.position = 0;
	                           byte[] chatData = chatBuffer.data;

	                           for(int j = 0; j < textLength; ++j) {
	                              // Each byte is copied with 128 subtracted, reading straight from
	                              // stream.data and advancing stream.position by hand.
	                              chatData[j] = (byte)(stream.data[stream.position++] - 128);
	                           }

	                           chatBuffer.position = 0;
	                           String message = Font.decode(HttpResponse.capitalize(Skeleton.readString(chatBuffer)));
	                           player.text = message.trim();
	                           player.textColor = secondary;
	                           player.textEffect = value & 255;
	                           // Every applied chat line starts with a duration of 150.
	                           player.textDuration = 150;
	                           byte[] effectBytes = null;
	                           int[] effectCodes = null;
	                           // Trailing bytes are read only inside the accepted branch; when the
	                           // message is ignored, the position reset still steps over them
	                           // through extraLength.
	                           if (extraLength > 0 && extraLength <= 8) {
	                              effectBytes = new byte[extraLength];

	                              for(int j = 0; j < extraLength; ++j) {
	                                 effectBytes[j] = stream.readByte();
	                              }
	                           }

	                           if (effectBytes != null && effectBytes.length != 0 && effectBytes.length <= 8) {
	                              effectCodes = new int[effectBytes.length];

	                              for(int j = 0; j < effectBytes.length; ++j) {
	                                 byte code = effectBytes[j];
	                                 // A single code outside 0 to 36 drops the whole set to null;
	                                 // otherwise each code is mapped through CharTable2.chars.
	                                 if (code < 0 || code > 36) {
	                                    effectCodes = null;
	                                    break;
	                                 }

	                                 effectCodes[j] = CharTable2.chars[code];
	                              }
	                           }

	                           player.textWords = effectCodes;
	                           player.textBold = bold;
	                           // The text is hidden only for a player other than lastEvent, on a
	                           // filtered type, while a search filter is set that the lower-cased
	                           // message does not contain.
	                           player.textHidden = player != SharedState.lastEvent && chatOptions.isFiltered && !GameState.searchFilter.isEmpty() && message.toLowerCase().indexOf(GameState.searchFilter) == -1;
	                           int chatType;
	                           // Private and bold gives 91, private alone 1, public bold 90, and
	                           // public plain 2.
	                           if (chatOptions.isPrivate) {
	                              if (bold) {
	                                 chatType = 91;
	                              } else {
	                                 chatType = 1;
	                              }
	                           } else if (bold) {
	                              chatType = 90;
	                           } else {
	                              chatType = 2;
	                           }

	                           // An icon tag is prefixed to the name only when the type has an
	                           // icon id other than -1.
	                           if (chatOptions.iconId != -1) {
	                              ColorCache.addCacheEntry(chatType, PolynomialRoots.imgTag(chatOptions.iconId) + name.rawName, message, (String)null);
	                           } else {
	                              ColorCache.addCacheEntry(chatType, name.rawName, message, (String)null);
	                           }
	                        }

	                        // Runs whether or not the message was applied. For example,
	                        // startOffset 200 with textLength 10 and extraLength 3 leaves the
	                        // position at 213.
	                        stream.position = startOffset + textLength + extraLength;
	                     }

	                     // 65536 lies in the third mask byte, so this block can only be present
	                     // when the 0x4000 extension was read.
	                     if ((65536 & mask) != 0) {
	                        value = stream.readUnsignedByteC();

	                        for(secondary = 0; secondary < value; ++secondary) {
	                           int markerType = stream.readUnsignedByteNeg();
	                           int markerValue = stream.readUnsignedShort();
	                           // The packed int splits into a high 16-bit and a low 16-bit
	                           // argument; 0x00050010 gives 5 and 16.
	                           int packedMarker = stream.readIntME();
	                           player.setSpotAnim(markerType, markerValue, packedMarker >> 16, packedMarker & '\uffff');
	                        }
	                     }

	                     if ((mask & 32) != 0) {
	                        player.text = stream.readCString();
	                        // A leading '~' is stripped and the line is always logged as type 2;
	                        // without it, the line is logged only for SharedState.lastEvent.
	                        if (player.text.charAt(0) == '~') {
	                           player.text = player.text.substring(1);
	                           ColorCache.addCacheEntry(2, player.position.rawName, player.text, (String)null);
	                        } else if (player == SharedState.lastEvent) {
	                           ColorCache.addCacheEntry(2, player.position.rawName, player.text, (String)null);
	                        }

	                        // Plain overhead text resets style to colour 0, effect 0, not bold,
	                        // with the usual duration of 150.
	                        player.textBold = false;
	                        player.textColor = 0;
	                        player.textEffect = 0;
	                        player.textDuration = 150;
	                     }

	                     if ((mask & 16) != 0) {
	                        // The first count gives hitsplats; a count of 0 reads nothing more for
	                        // this list.
	                        value = stream.readUnsignedByteA();
	                        int k;
	                        if (value > 0) {
	                           for(k = 0; k < value; ++k) {
	                              int secondValue = -1;
	                              int secondType = -1;
	                              int hitsplatValue = -1;
	                              secondary = stream.readSmart();
	                              // 32767 marks a double hitsplat, 32766 an empty one
	                              if (secondary == 32767) {
	                                 secondary = stream.readSmart();
	                                 hitsplatValue = stream.readSmart();
	                                 secondType = stream.readSmart();
	                                 secondValue = stream.readSmart();
	                              } else if (secondary == 32766) {
	                                 // For an empty hitsplat, the type becomes -1 and
	                                 // hitsplatValue stays -1.
	                                 secondary = -1;
	                              } else {
	                                 hitsplatValue = stream.readSmart();
	                              }

	                              int hitsplatDelay = stream.readSmart();
	                              // The delay is read for every form, and each hitsplat is stamped
	                              // with the current cycle.
	                              player.addHitsplat(secondary, hitsplatValue, secondType, secondValue, GameState.cycle, hitsplatDelay);
	                           }
	                        }

	                        // A second count gives effect entries; each one either removes an
	                        // entry or adds one.
	                        value = stream.readUnsignedByte();
	                        if (value > 0) {
	                           for(k = 0; k < value; ++k) {
	                              int effectId = stream.readSmart();
	                              int effectState = stream.readSmart();
	                              // State 32767 removes the first queued node whose sound matches
	                              // the loaded type, and stops after that single removal.
	                              if (effectState == 32767) {
	                                 SoundSystem effectType = ValueType.loadTileFlags(effectId);
	                                 LinkedNodeList effects = player.effectQueue;
	                                 EventQueue2 node = (EventQueue2)effects.removeFirst();

	                                 while(node != null) {
	                                    if (effectType == node.sound) {
	                                       node.unlink();
	                                       break;
	                                    }

	                                    node = (EventQueue2)effects.nextNode();
	                                 }
	                              } else {
	                                 int effectParam = stream.readSmart();
	                                 secondary = stream.readUnsignedByteA();
	                                 // A separate limit byte follows only when effectState is
	                                 // above 0; otherwise the limit equals the value just read.
	                                 int effectLimit = effectState > 0 ? stream.readUnsignedByteC() : secondary;
	                                 player.addEffect(effectId, GameState.cycle, effectState, effectParam, secondary, effectLimit);
	                              }
	                           }
	                        }
	                     }

	                     if ((mask & 2) != 0) {
	                        int size = stream.readUnsignedByteA();
	                        // The buffer is sized by the length byte, so appearance data can be at
	                        // most 255 bytes.
	                        byte[] bytes = new byte[size];
	                        Reader appearance = new Reader(bytes);

	                        // appearance data is sent in reverse order
	                        for(int k = size - 1; k >= 0; --k) {
	                           bytes[k] = stream.data[stream.position++];
	                        }

	                        // The filled Reader is kept per player in RegionData.buffers and then
	                        // decoded into the player.
	                        RegionData.buffers[playerIndex] = appearance;
	                        player.decode(appearance);
	                     }

	                     if ((mask & 1) != 0) {
	                        value = stream.readUnsignedShortLEA();
	                        // 65535 is turned into -1 before being passed on.
	                        if (value == 65535) {
	                           value = -1;
	                        }

	                        secondary = stream.readUnsignedByteNeg();
	                        Opcode.updateTargetState(player, value, secondary);
	                     }

	                     if ((mask & 64) != 0) {
	                        // For example, short 0x1234 plus byte 0x05 shifted by 16 gives
	                        // 0x051234.
	                        player.targetId = stream.readUnsignedShort();
	                        player.targetId += stream.readUnsignedByteC() << 16;
	                        // The target is a 24-bit value from a short plus a byte shifted by 16.
	                        // All bits set, 0xFFFFFF, means -1.
	                        if (16777215 == player.targetId) {
	                           player.targetId = -1;
	                        }
	                     }

	                     // A second chat form with the same acceptance rules as the 2048 block,
	                     // but without trailing effect bytes; textWords is always cleared.
	                     if ((mask & 8) != 0) {
	                        value = stream.readUnsignedShortLE();
	                        ChatOptions chatOptions = (ChatOptions)TlsSocket.findById(PlayerTypeTable.allPlayerTypes(), stream.readUnsignedByteNeg());
	                        boolean bold;
	                        if (stream.readUnsignedByteA() == 1) {
	                           bold = true;
	                        } else {
	                           bold = false;
	                        }

	                        int textLength = stream.readUnsignedByte();
	                        int startOffset = stream.position;
	                        DisplayName name = player.position;
	                        if (name != null && player.appearance != null && (!chatOptions.isFiltered || !TlsSocket.clientState.isBlockedName(name)) && GameState.lockState == 0 && !player.isMuted) {
	                           Reader chatBuffer = RegionData.buffer;
	                           chatBuffer.position = 0;
	                           // Unlike the 2048 block, the bytes go through readBytes with no 128
	                           // adjustment here.
	                           stream.readBytes(textLength, chatBuffer.data);
	                           chatBuffer.position = 0;
	                           String message = Font.decode(HttpResponse.capitalize(Skeleton.readString(chatBuffer)));
	                           player.text = message.trim();
	                           player.textColor = value >> 8;
	                           player.textEffect = value & 255;
	                           player.textDuration = 150;
	                           player.textWords = null;
	                           player.textBold = bold;
	                           player.textHidden = player != SharedState.lastEvent && chatOptions.isFiltered && !GameState.searchFilter.isEmpty() && message.toLowerCase().indexOf(GameState.searchFilter) == -1;
	                           int chatType;
	                           if (chatOptions.isPrivate) {
	                              if (bold) {
	                                 chatType = 91;
	                              } else {
	                                 chatType = 1;
	                              }
	                           } else if (bold) {
	                              chatType = 90;
	                           } else {
	                              chatType = 2;
	                           }

	                           if (chatOptions.iconId != -1) {
	                              ColorCache.addCacheEntry(chatType, PolynomialRoots.imgTag(chatOptions.iconId) + name.rawName, message, (String)null);
	                           } else {
	                              ColorCache.addCacheEntry(chatType, name.rawName, message, (String)null);
	                           }
	                        }

	                        // Skips the text whether or not it was applied, since this form has no
	                        // extra bytes.
	                        stream.position = textLength + startOffset;
	                     }

	                     if ((mask & 256) != 0) {
	                        value = GameState.cycle;
	                        // Start and end ticks are offsets from the current cycle, read in the
	                        // same order as the fields they set.
	                        player.tintStartTick = value + stream.readUnsignedShortLE();
	                        secondary = GameState.cycle;
	                        player.tintEndTick = secondary + stream.readUnsignedShortLEA();
	                        player.tintHue = stream.readByteA();
	                        player.tintSaturation = stream.readByteNeg();
	                        player.tintLightness = stream.readByteC();
	                        player.tintAmount = (byte)stream.readUnsignedByteC();
	                     }

	                     // Movement is applied after all blocks are read. With flagF set, gait id
	                     // 127 places the player directly, and any other id walks a path. The path
	                     // uses the sent gait, or the stored pathTables gait when none was sent.
	                     if (player.flagF) {
	                        if (gaitId == 127) {
	                           player.setPosition(player.moveSpeed, player.moveAccum);
	                        } else {
	                           Gait gait;
	                           if (gaitId != -1) {
	                              gait = (Gait)TlsSocket.findById(new Gait[]{Gait.NORMAL, Gait.NONE, Gait.SLOW, Gait.FAST}, gaitId);
	                           } else {
	                              gait = RegionData.pathTables[playerIndex];
	                           }

	                           player.findPath(player.moveSpeed, player.moveAccum, gait);
	                        }
	                     }
	                  }

	                  // Every block must account for exactly length bytes; the exception text
	                  // carries the consumed count and the expected length.
	                  if (stream.position - startPosition != length) {
	                     throw new RuntimeException(stream.position - startPosition + " " + length);
	                  }
	               }
	            }
	         }
	      }
	   }


	/**
	 * Adds one object to region at tile (x, y) on plane. The definition's two sizes are swapped
	 * for rotations 1 and 3. Light intensity is averaged from the light table around the centre,
	 * and a key and data word are packed. The object is then dispatched by type to a ground,
	 * object, wall or decor slot, and clipped and enabled definitions update the DecodeTables
	 * arrays.
	 */
	public final static void placeObject(int plane, int x, int y, int objectId, int rotation, int type, Region region, SharedState shared) {
	      int tick = GameState.cycle;
	      // MapTables.scale only ever moves down here, keeping the lowest plane passed in.
	      if (plane < MapTables.scale) {
	         MapTables.scale = plane;
	      }
	      ObjectDefinition definition = MapZone.loadDefinition(objectId);
	      int sizeX;
	      int sizeY;
	      // For example, a 2 by 3 definition placed with rotation 1 occupies 3 by 2.
	      if (rotation == 1 || rotation == 3) {
	         sizeX = definition.heightOffset;
	         sizeY = definition.sizeXZ;
	      } else {
	         sizeX = definition.sizeXZ;
	         sizeY = definition.heightOffset;
	      }

	      int attrX;
	      int attrX2;
	      // The two sample columns straddle the centre. For example, x 10 with sizeX 3 gives attrX
	      // 11 and attrX2 12. An object reaching past column 104 samples x and x+1 instead.
	      if(x + sizeX <= 104) {
	         attrX = (sizeX >> 1) + x;
	         attrX2 = (sizeX + 1 >> 1) + x;
	      } else {
	         attrX2 = x + 1;
	         attrX = x;
	      }

	      int attrY;
	      int attrY2;
	      if(y + sizeY <= 104) {
	         attrY = (sizeY >> 1) + y;
	         attrY2 = (sizeY + 1 >> 1) + y;
	      } else {
	         attrY2 = y + 1;
	         attrY = y;
	      }

	      int[][] scene = MapTables.lightTable[plane];
	      // average of the four corner values around the object's centre
	      int attrIntensity = scene[attrX2][attrY2] + scene[attrX][attrY] + scene[attrX2][attrY] + scene[attrX][attrY2] >> 2;
	      // Tile coordinates times 128 plus size times 64 give the object's centre in finer units;
	      // x 10 with sizeX 3 gives 1280 + 192 = 1472.
	      int attrSizeX = (sizeX << 6) + (x << 7);
	      int attrSizeY = (y << 7) + (sizeY << 6);
	      long attrKey = Player.packState(definition.lightIntensity == 0, x, y, 2, objectId);
	      // The rotation sits at bit 6 and up, and the type in the low 6 bits; lightMode 1 adds
	      // 256. For example, rotation 2 and type 10 give 138, or 394 with lightMode 1.
	      int attrData = (rotation << 6) + type;
	      if(definition.lightMode == 1) {
	         attrData += 256;
	      }

	      if (definition.hasOverrideModels()) {
	    	RequestQueue.addEntity(plane, x, y, definition, rotation);
	      }
	      
	      TransformNode node;
	      // Every branch makes the same choice: a SequenceNode when the definition animates or has
	      // morph ids, otherwise a renderable built from the light table and centre values.
	      if (type == 22) {
	         if (definition.maxAnimation != -1 || definition.morphIds != null) {
	        	 node = new SequenceNode(objectId, 22, rotation, plane, x, y, definition.maxAnimation, definition.interactive, null);
	         } else {
	        	 node = definition.buildRenderable(22, rotation, scene, attrSizeX, attrIntensity, attrSizeY);
	         }

	         region.addLoc(plane, x, y, attrIntensity, node, attrKey, attrData);
	         // Sets bit 262144 on the tile in the shared int grid, only when a SharedState is
	         // passed.
	         if (definition.minimumHeight == 1 && shared != null) {
	            ((int[][]) shared.data)[x][y] |= 262144;
	         }
	      } else if (type == 10 || type == 11) {
	         if (definition.maxAnimation != -1 || definition.morphIds != null) {
	        	 node = new SequenceNode(objectId, 10, rotation, plane, x, y, definition.maxAnimation, definition.interactive, null);
	         } else {
	            node = definition.buildRenderable(10, rotation, scene, attrSizeX, attrIntensity, attrSizeY);
	         }

	         if (node != null) {
	        	// Heights are raised only when addObjectLoc reports success and the definition is
	        	// clipped.
	        	if(region.addObjectLoc(plane, x, y, attrIntensity, sizeX, sizeY, node, type == 11 ? 256 : 0, attrKey, attrData) && definition.clipped) {
	            	int height;
	               if (node instanceof AnimatedModel) {
	                  AnimatedModel model = (AnimatedModel)node;
	                  model.calculateBounds();
	                  // A quarter of the model's scene value, capped at 30. For example, 100 gives
	                  // 25 and 200 gives 30; any node that is not an AnimatedModel uses 15.
	                  height = model.sceneValue / 4;
	                  if (height > 30) {
	                     height = 30;
	                  }
	               } else {
	                  height = 15;
	               }

	               // The bounds are inclusive, covering sizeX+1 by sizeY+1 corners, and the attrX2
	               // and attrY2 locals are reused as counters. Values are only ever raised, never
	               // lowered.
	               for(attrX2 = 0; attrX2 <= sizeX; ++attrX2) {
	                  for(attrY2 = 0; attrY2 <= sizeY; ++attrY2) {
	                     if (height > DecodeTables.blocked[plane][x + attrX2][y + attrY2]) {
	                        DecodeTables.blocked[plane][x + attrX2][y + attrY2] = (byte)height;
	                     }
	                  }
	               }
	            }
	         }

	         if (definition.minimumHeight != 0 && shared != null) {
	            shared.markBlockedArea(definition.castsShadow, x, y, sizeX, sizeY);
	         }
	      } else if (type >= 12) {
	         if (definition.maxAnimation != -1 || definition.morphIds != null) {
	 		   node = new SequenceNode(objectId, type, rotation, plane, x, y, definition.maxAnimation,  definition.interactive, null);
	         } else {
	        	 node = definition.buildRenderable(type, rotation, scene, attrSizeX, attrIntensity, attrSizeY);
	         }

	         region.addObjectLoc(plane, x, y, attrIntensity, 1, 1, node, 0, attrKey, attrData);
	         // Types 12, 14, 15, 16 and 17 on planes above 0 OR 2340 into the tile flags; type 13
	         // and plane 0 never do.
	         if (type >= 12 && type <= 17 && type != 13 && plane > 0) {
	            DecodeTables.flags[plane][x][y] |= 2340;
	         }

	         if (definition.minimumHeight != 0 && shared != null) {
	            shared.markBlockedArea(definition.castsShadow, x, y, sizeX, sizeY);
	         }
	      } else if (type == 0) {
	         if (definition.maxAnimation != -1 || definition.morphIds != null) {
	 			node = new SequenceNode(objectId, 0, rotation, plane, x, y, definition.maxAnimation, definition.interactive, null);
	         } else {
	            node = definition.buildRenderable(0, rotation, scene, attrSizeX, attrIntensity, attrSizeY);
	         }

	         region.addWallLoc(plane, x, y, attrIntensity, node, (TransformNode)null, MapTables.bits[rotation], 0, attrKey, attrData);
	         // The rotation picks which tile edge gets height 50 when clipped and which flag
	         // value, 585 or 1170, is ORed when enabled.
	         if (rotation == 0) {
	            if (definition.clipped) {
	               DecodeTables.blocked[plane][x][y] = 50;
	               DecodeTables.blocked[plane][x][y + 1] = 50;
	            }

	            if (definition.enabled) {
	               DecodeTables.flags[plane][x][y] |= 585;
	            }
	         } else if (rotation == 1) {
	            if (definition.clipped) {
	               DecodeTables.blocked[plane][x][y + 1] = 50;
	               DecodeTables.blocked[plane][x + 1][y + 1] = 50;
	            }

	            if (definition.enabled) {
	               DecodeTables.flags[plane][x][y + 1] |= 1170;
	            }
	         } else if (rotation == 2) {
	            if (definition.clipped) {
	               DecodeTables.blocked[plane][x + 1][y] = 50;
	               DecodeTables.blocked[plane][x + 1][y + 1] = 50;
	            }

	            if (definition.enabled) {
	               DecodeTables.flags[plane][x + 1][y] |= 585;
	            }
	         } else if (rotation == 3) {
	            if (definition.clipped) {
	               DecodeTables.blocked[plane][x][y] = 50;
	               DecodeTables.blocked[plane][x + 1][y] = 50;
	            }

	            if (definition.enabled) {
	               DecodeTables.flags[plane][x][y] |= 1170;
	            }
	         }

	         if (definition.minimumHeight != 0 && shared != null) {
	            shared.markWallFlags(definition.castsShadow, x, y, type, rotation);
	         }

	         // 16 is treated as the default offset, so only other values are stored on the tile.
	         if (definition.offsetX != 16) {
	            region.setTileOffset(plane, x, y, definition.offsetX);
	         }
	      } else if (type == 1) {
	         if (definition.maxAnimation != -1 || definition.morphIds != null) {
	 			node = new SequenceNode(objectId, 1, rotation, plane, x, y, definition.maxAnimation, definition.interactive, null);
	         } else {
	            node = definition.buildRenderable(1, rotation, scene, attrSizeX, attrIntensity, attrSizeY);
	         }

	         // Uses bitsHigh instead of bits, and a clipped definition marks one corner tile per
	         // rotation rather than a pair.
	         region.addWallLoc(plane, x, y, attrIntensity, node, (TransformNode)null, MapTables.bitsHigh[rotation], 0, attrKey, attrData);
	         if (definition.clipped) {
	            if (rotation == 0) {
	               DecodeTables.blocked[plane][x][y + 1] = 50;
	            } else if (rotation == 1) {
	               DecodeTables.blocked[plane][x + 1][y + 1] = 50;
	            } else if (rotation == 2) {
	               DecodeTables.blocked[plane][x + 1][y] = 50;
	            } else if (rotation == 3) {
	               DecodeTables.blocked[plane][x][y] = 50;
	            }
	         }

	         if (definition.minimumHeight != 0 && shared != null) {
	            shared.markWallFlags(definition.castsShadow, x, y, type, rotation);
	         }
	      } else {
	         TransformNode primaryNode;
	         if (type == 2) {
	            // The second node uses the next rotation, wrapping 3 to 0; the first node is built
	            // with rotation + 4.
	            int nextRotation = rotation + 1 & 3;
	            if (definition.maxAnimation != -1 || definition.morphIds != null) {
	 			primaryNode = new SequenceNode(objectId, 2, rotation + 4, plane, x, y, definition.maxAnimation, definition.interactive, null);
	  		   node = new SequenceNode(objectId, 2, nextRotation, plane, x, y, definition.maxAnimation, definition.interactive, null);
	            } else {
	            	primaryNode = definition.buildRenderable(2, rotation + 4, scene, attrSizeX, attrIntensity, attrSizeY);
	            	node = definition.buildRenderable(2, nextRotation, scene, attrSizeX, attrIntensity, attrSizeY);
	            }

	            region.addWallLoc(plane, x, y, attrIntensity, primaryNode, node, MapTables.bits[rotation], MapTables.bits[nextRotation], attrKey, attrData);
	            if (definition.enabled) {
	               if (rotation == 0) {
	                  DecodeTables.flags[plane][x][y] |= 585;
	                  DecodeTables.flags[plane][x][y + 1] |= 1170;
	               } else if (rotation == 1) {
	                  DecodeTables.flags[plane][x][y + 1] |= 1170;
	                  DecodeTables.flags[plane][x + 1][y] |= 585;
	               } else if (rotation == 2) {
	                  DecodeTables.flags[plane][x + 1][y] |= 585;
	                  DecodeTables.flags[plane][x][y] |= 1170;
	               } else if (rotation == 3) {
	                  DecodeTables.flags[plane][x][y] |= 1170;
	                  DecodeTables.flags[plane][x][y] |= 1755;
	               }
	            }

	            if (definition.minimumHeight != 0 && shared != null) {
	               shared.markWallFlags(definition.castsShadow, x, y, type, rotation);
	            }

	            if (definition.offsetX != 16) {
	               region.setTileOffset(plane, x, y, definition.offsetX);
	            }
	         } else if (type == 3) {
	            if (definition.maxAnimation != -1 || definition.morphIds != null) {
	 			primaryNode = new SequenceNode(objectId, 3, rotation, plane, x, y, definition.maxAnimation, definition.interactive, null);
	            } else {
	               primaryNode = definition.buildRenderable(3, rotation, scene, attrSizeX, attrIntensity, attrSizeY);
	            }

	            // Shares the single-corner blocking of type 1, and likewise sets no
	            // DecodeTables.flags bits.
	            region.addWallLoc(plane, x, y, attrIntensity, primaryNode, (TransformNode)null, MapTables.bitsHigh[rotation], 0, attrKey, attrData);
	            if (definition.clipped) {
	               if (rotation == 0) {
	                  DecodeTables.blocked[plane][x][y + 1] = 50;
	               } else if (rotation == 1) {
	                  DecodeTables.blocked[plane][x + 1][y + 1] = 50;
	               } else if (rotation == 2) {
	                  DecodeTables.blocked[plane][x + 1][y] = 50;
	               } else if (rotation == 3) {
	                  DecodeTables.blocked[plane][x][y] = 50;
	               }
	            }

	            if (definition.minimumHeight != 0 && shared != null) {
	               shared.markWallFlags(definition.castsShadow, x, y, type, rotation);
	            }
	         } else if (type == 9) {
	            if (definition.maxAnimation != -1 || definition.morphIds != null) {
	 			primaryNode = new SequenceNode(objectId, type, rotation, plane, x, y, definition.maxAnimation, definition.interactive, null);
	            } else {
	               primaryNode = definition.buildRenderable(type, rotation, scene, attrSizeX, attrIntensity, attrSizeY);
	            }

	            // Added as a 1 by 1 object, while markBlockedArea still receives the full rotated
	            // size.
	            region.addObjectLoc(plane, x, y, attrIntensity, 1, 1, primaryNode, 0, attrKey, attrData);
	            if (definition.minimumHeight != 0 && shared != null) {
	               shared.markBlockedArea(definition.castsShadow, x, y, sizeX, sizeY);
	            }

	            if (definition.offsetX != 16) {
	               region.setTileOffset(plane, x, y, definition.offsetX);
	            }
	         } else if (type == 4) {
	            if (definition.maxAnimation != -1 || definition.morphIds != null) {
	 			primaryNode = new SequenceNode(objectId, 4, rotation, plane, x, y, definition.maxAnimation, definition.interactive, null);
	            } else {
	               primaryNode = definition.buildRenderable(4, rotation, scene, attrSizeX, attrIntensity, attrSizeY);
	            }

	            // Plain decoration with no displacement: both offset arguments are 0.
	            region.addDecorLoc(plane, x, y, attrIntensity, primaryNode, (TransformNode)null, MapTables.bits[rotation], 0, 0, 0, attrKey, attrData);
	         } else {
	            long objectKey;
	            if (type == 5) {
	               attrX2 = 16;
	     
	               // The offset defaults to 16 but is replaced by the offsetX of the definition
	               // found through a nonzero base key on the tile. It is then scaled by the
	               // per-rotation dx and dy tables.
	               objectKey = region.getBaseFlags(plane, x, y);
	               if (0L != objectKey) {
	                  attrX2 = MapZone.loadDefinition(CharsetTable.decodeIndex(objectKey)).offsetX;
	               }

	               if (definition.maxAnimation != -1 || definition.morphIds != null) {
	 				primaryNode = new SequenceNode(objectId, 4, rotation, plane, x, y, definition.maxAnimation, definition.interactive, null);
	               } else {
	                  primaryNode = definition.buildRenderable(4, rotation, scene, attrSizeX, attrIntensity, attrSizeY);
	               }

	               region.addDecorLoc(plane, x, y, attrIntensity, primaryNode, (TransformNode)null, MapTables.bits[rotation], 0, attrX2 * MapTables.dx[rotation], attrX2 * MapTables.dy[rotation], attrKey, attrData);
	            } else {
	               if (type == 6) {
	                  // Uses half the offset that type 5 would use, defaulting to 8, scaled by the
	                  // diagonal tables and built with rotation + 4.
	                  attrX2 = 8;
	                  objectKey = region.getBaseFlags(plane, x, y);
	                  if (0L != objectKey) {
	                     int offset = MapZone.loadDefinition(CharsetTable.decodeIndex(objectKey)).offsetX;
	                     attrX2 = offset / 2;
	                  }

	                  if (definition.maxAnimation != -1 || definition.morphIds != null) {
	 					primaryNode = new SequenceNode(objectId, 4, rotation + 4, plane, x, y, definition.maxAnimation, definition.interactive, null);
	                  } else {
	                     primaryNode = definition.buildRenderable(4, rotation + 4, scene, attrSizeX, attrIntensity, attrSizeY);
	                  }

	                  region.addDecorLoc(plane, x, y, attrIntensity, primaryNode, (TransformNode)null, 256, rotation, attrX2 * MapTables.diagDx[rotation], attrX2 * MapTables.diagDy[rotation], attrKey, attrData);
	               } else if (type == 7) {
	                  // Faces the opposite rotation, so rotation 1 gives 3, with no displacement.
	                  attrX2 = rotation + 2 & 3;
	                  if (definition.maxAnimation != -1 || definition.morphIds != null) {
	 					primaryNode = new SequenceNode(objectId, 4, attrX2 + 4, plane, x, y, definition.maxAnimation, definition.interactive, null);
	                  } else {
	                     primaryNode = definition.buildRenderable(4, attrX2 + 4, scene, attrSizeX, attrIntensity, attrSizeY);
	                  }

	                  region.addDecorLoc(plane, x, y, attrIntensity, primaryNode, (TransformNode)null, 256, attrX2, 0, 0, attrKey, attrData);
	               } else if (type == 8) {
	                  attrX2 = 8;
	                  objectKey = region.getBaseFlags(plane, x, y);
	                  if (0L != objectKey) {
	                     int keyedId = CharsetTable.decodeIndex(objectKey);
	                     attrX2 = MapZone.loadDefinition(keyedId).offsetX / 2;
	                  }

	                  // Builds two nodes, one at rotation + 4 and one at the opposite rotation +
	                  // 4, sharing the same halved diagonal offset as type 6.
	                  attrY2 = rotation + 2 & 3;
	                  if (definition.maxAnimation != -1 || definition.morphIds != null) {
	 					primaryNode = new SequenceNode(objectId, 4, rotation + 4, plane, x, y, definition.maxAnimation, definition.interactive, null);
	                     node = new SequenceNode(objectId, 4, attrY2 + 4, plane, x, y, definition.maxAnimation, definition.interactive, null);
	                  } else {
	                     primaryNode = definition.buildRenderable(4, rotation + 4, scene, attrSizeX, attrIntensity, attrSizeY);
	                     node = definition.buildRenderable(4, attrY2 + 4, scene, attrSizeX, attrIntensity, attrSizeY);
	                  }

	                  region.addDecorLoc(plane, x, y, attrIntensity, primaryNode, node, 256, rotation, attrX2 * MapTables.diagDx[rotation], attrX2 * MapTables.diagDy[rotation], attrKey, attrData);
	               }
	            }
	         }
	      }
	}
}
