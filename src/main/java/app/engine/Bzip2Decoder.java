/*
 * Decompresses bzip2 block data held in an ImageState. decodeBlock reads each block's header,
 * symbol map, selectors and code-length tables through readBits, and decodes symbols with
 * nextSymbol. It undoes the move-to-front and run coding into a shared int scratch array, then
 * inverts the Burrows–Wheeler transform into s.buffer. Input position is kept in s.offset, s.width
 * and s.originY, and output position and remaining space in s.length and s.bitPosition. Malformed
 * input ends decoding with the IllegalStateException thrown by require.
 */
package app.engine;

public abstract class Bzip2Decoder {
   /**
    * Preallocated state whose arrays are sized for the indexes decodeBlock uses; s.data, s.buffer
    * and the output fields still have to be set by the caller.
    */
   public static final ImageState STATE = new ImageState();

   static {
      // Sizes follow decodeBlock's use: up to 6 coding groups of at most 258 symbols (256 byte
      // values plus two run symbols), 257 cumulative counts for the inverse transform, and a
      // 4096-byte mask so the 256-entry move-to-front list can slide toward the front before being
      // repacked.
      STATE.offset = 0;
      STATE.length = 0;
      STATE.palette = new int[256];
      STATE.indexes = new int[257];
      STATE.flags = new boolean[256];
      STATE.opaque = new boolean[16];
      STATE.alpha = new byte[256];
      STATE.mask = new byte[4096];
      STATE.colors = new int[16];
      STATE.red = new byte[18002];
      STATE.green = new byte[18002];
      STATE.rows = new byte[6][258];
      STATE.tables = new int[6][258];
      STATE.weights = new int[6][258];
      STATE.mirror = new int[6][258];
      STATE.offsets = new int[6];
   }

   // Decodes bzip2 blocks from s.data into s.buffer until the end of the stream or until the output space runs out.
   public static void decodeBlock(ImageState s) {
      // One scratch array is kept in ImageState.sharedScratch and reused by every call; each entry
      // holds a decoded byte in its low 8 bits and later a transform link above them.
      int[] scratch = ImageState.sharedScratch;
      if (scratch == null) {
         scratch = ImageState.sharedScratch = new int[100000];
      }

      // a block header byte of 23 marks the end of the stream
      while((byte)readBits(8, s) != 23) {
         // rest of the block magic and the block CRC, then the randomised flag
         readBits(8, s);
         readBits(8, s);
         readBits(8, s);
         readBits(8, s);
         readBits(8, s);
         readBits(8, s);
         readBits(8, s);
         readBits(8, s);
         readBits(8, s);
         readBits(1, s);
         // 24-bit origin pointer, used after decoding to find the first output byte of the inverse
         // transform.
         s.height = 0;
         s.height = s.height << 8 | (byte)readBits(8, s) & 255;
         s.height = s.height << 8 | (byte)readBits(8, s) & 255;
         s.height = s.height << 8 | (byte)readBits(8, s) & 255;

         // Each set bit marks a 16-value range whose own 16-bit map follows.
         for(int j = 0; j < 16; ++j) {
            byte bit = (byte)readBits(1, s);
            if (bit == 1) {
               s.opaque[j] = true;
            } else {
               s.opaque[j] = false;
            }
         }

         // Cleared per block because the same state arrays are reused across blocks and calls.
         for(int j = 0; j < 256; ++j) {
            s.flags[j] = false;
         }

         for(int j = 0; j < 16; ++j) {
            if (s.opaque[j]) {
               for(int l = 0; l < 16; ++l) {
                  byte bit = (byte)readBits(1, s);
                  if (bit == 1) {
                     s.flags[j * 16 + l] = true;
                  }
               }
            }
         }

         s.count = 0;

         // alpha lists the byte values in use in ascending order, so move-to-front positions are
         // translated through it, and count ends as the number of values used.
         for(int j = 0; j < 256; ++j) {
            if (s.flags[j]) {
               int used = s.count;
               s.alpha[used] = (byte)j;
               s.count = used + 1;
            }
         }

         // Two run symbols, count-1 move-to-front positions and the end-of-block symbol; with 3
         // byte values in use, symbols run 0..4 and end-of-block is 4.
         int alphaSize = s.count + 2;
         int groupCount = readBits(3, s);
         int selectorCount = readBits(15, s);
         require(groupCount >= 2 && groupCount <= 6 && selectorCount >= 1 && selectorCount <= s.red.length);

         // Each selector is written in unary as the number of 1 bits before a 0, and must stay
         // below groupCount.
         for(int j = 0; j < selectorCount; ++j) {
            int run = 0;

            while((byte)readBits(1, s) != 0) {
               ++run;
               require(run < groupCount);
            }

            s.green[j] = (byte)run;
         }

         // undo the move-to-front coding of the selectors
         byte[] pos = new byte[6];

         for(byte b = 0; b < groupCount; ++b) {
            pos[b] = b;
         }

         // Example: with pos [0,1,2] a coded 2 gives group 2 and pos becomes [2,0,1]; a following
         // coded 0 gives 2 again.
         for(int j = 0; j < selectorCount; ++j) {
            byte index = s.green[j];
            byte value = pos[index];

            for(; index > 0; --index) {
               pos[index] = pos[index - 1];
            }

            pos[0] = value;
            s.red[j] = value;
         }

         // delta-coded code lengths of each table
         for(int group = 0; group < groupCount; ++group) {
            // Each length starts from a 5-bit value and is adjusted by 2-bit steps, 10 adding one
            // and 11 subtracting one, until a 0 bit ends that symbol.
            int length = readBits(5, s);

            for(int symbol = 0; symbol < alphaSize; ++symbol) {
               while((byte)readBits(1, s) != 0) {
                  if ((byte)readBits(1, s) == 0) {
                     ++length;
                  } else {
                     --length;
                  }
               }

               require(length >= 1 && length <= 20);
               s.rows[group][symbol] = (byte)length;
            }
         }

         // Builds canonical Huffman tables per group: perm holds symbols ordered by code length
         // then symbol number, limit holds the largest code of each length, and base turns a code
         // into a perm index.
         for(int group = 0; group < groupCount; ++group) {
            byte maxLength = 0;
            byte minLength = 32;

            for(int symbol = 0; symbol < alphaSize; ++symbol) {
               byte length = s.rows[group][symbol];
               if (length > maxLength) {
                  maxLength = length;
               }

               if (length < minLength) {
                  minLength = length;
               }
            }

            int[] limit = s.tables[group];
            int[] base = s.weights[group];
            int[] perm = s.mirror[group];
            byte[] row = s.rows[group];
            int permIndex = 0;

            for(int length = minLength; length <= maxLength; ++length) {
               for(int symbol = 0; symbol < alphaSize; ++symbol) {
                  if (length == row[symbol]) {
                     perm[permIndex] = symbol;
                     ++permIndex;
                  }
               }
            }

            for(int j = 0; j < 23; ++j) {
               base[j] = 0;
            }

            // After these counts and the prefix sum, base[n] is the number of symbols whose code
            // is shorter than n.
            for(int j = 0; j < alphaSize; ++j) {
               base[row[j] + 1] += 1;
            }

            for(int j = 1; j < 23; ++j) {
               base[j] += base[j - 1];
            }

            for(int j = 0; j < 23; ++j) {
               limit[j] = 0;
            }

            int vec = 0;

            // vec walks the code space: it is advanced by the number of codes of this length and
            // doubled before the next length.
            for(int length = minLength; length <= maxLength; ++length) {
               vec += base[length + 1] - base[length];
               limit[length] = vec - 1;
               vec <<= 1;
            }

            for(int length = minLength + 1; length <= maxLength; ++length) {
               // Example: lengths 1, 2, 2 give perm [0,1,2], limit[1]=0, limit[2]=3 and
               // base[2]=2-1=1, so code 10 (2) maps to perm[1] and code 11 (3) to perm[2];
               // base[minLength] stays 0.
               base[length] = ((limit[length - 1] + 1) << 1) - base[length];
            }

            // nextSymbol starts by reading this many bits for the group.
            s.offsets[group] = minLength;
         }

         int endOfBlock = s.count + 1;

         // palette counts how often each byte value occurs in the block, for the inverse
         // transform.
         for(int j = 0; j <= 255; ++j) {
            s.palette[j] = 0;
         }

         // move-to-front list, kept as 16 rows of 16 entries at the end of the mask buffer
         int maskPos = 4095;

         for(int row = 15; row >= 0; --row) {
            for(int column = 15; column >= 0; --column) {
               s.mask[maskPos] = (byte)(row * 16 + column);
               --maskPos;
            }

            // colors[row] is the mask index where that row's 16 entries begin.
            s.colors[row] = maskPos + 1;
         }

         int groupIndex = 0;
         byte group = s.red[groupIndex];
         int minLength = s.offsets[group];
         int[] table = s.tables[group];
         int[] perm = s.mirror[group];
         int[] base = s.weights[group];
         int targetLen = nextSymbol(minLength, table, perm, base, alphaSize, s);
         // The symbol just read used one of the 50 symbols each selector covers, so 49 remain for
         // the first group.
         int selIdx = 49;
         int countOut = 0;

         while(targetLen != endOfBlock) {
            // Symbols other than the two run symbols are move-to-front positions offset by one.
            if (targetLen != 0 && targetLen != 1) {
               --targetLen;
               byte rawBlock;
               int currentOffset;
               // Positions in the first row are moved within that row by shifting the earlier
               // entries up one slot, four at a time and then singly.
               if (targetLen < 16) {
                  int tableStart = s.colors[0];
                  rawBlock = s.mask[tableStart + targetLen];

                  for(; targetLen > 3; targetLen -= 4) {
                     currentOffset = tableStart + targetLen;
                     s.mask[currentOffset] = s.mask[currentOffset - 1];
                     s.mask[currentOffset - 1] = s.mask[currentOffset - 2];
                     s.mask[currentOffset - 2] = s.mask[currentOffset - 3];
                     s.mask[currentOffset - 3] = s.mask[currentOffset - 4];
                  }

                  for(; targetLen > 0; --targetLen) {
                     s.mask[tableStart + targetLen] = s.mask[tableStart + targetLen - 1];
                  }

                  s.mask[tableStart] = rawBlock;
               } else {
                  // For later rows the entry is taken out of its row, and each earlier row hands
                  // its last entry to the front of the next row, so the front row grows one slot
                  // toward lower indexes and every row keeps 16 entries.
                  currentOffset = targetLen / 16;
                  int offsetInRow = targetLen % 16;
                  int bufferPtr = s.colors[currentOffset] + offsetInRow;
                  rawBlock = s.mask[bufferPtr];

                  while(bufferPtr > s.colors[currentOffset]) {
                     s.mask[bufferPtr] = s.mask[bufferPtr - 1];
                     --bufferPtr;
                  }

                  ++s.colors[currentOffset];

                  while(currentOffset > 0) {
                     --s.colors[currentOffset];
                     s.mask[s.colors[currentOffset]] = s.mask[s.colors[currentOffset - 1] + 15];
                     --currentOffset;
                  }

                  --s.colors[0];
                  s.mask[s.colors[0]] = rawBlock;
                  // Repacking puts row 15 at indexes 4080..4095 and row 0 at 3840 again, giving
                  // room for further moves.
                  if (s.colors[0] == 0) {
                     // the list reached the start of the buffer; pack it back to the end
                     int packPos = 4095;

                     for(int row = 15; row >= 0; --row) {
                        for(int column = 15; column >= 0; --column) {
                           s.mask[packPos] = s.mask[s.colors[row] + column];
                           --packPos;
                        }

                        s.colors[row] = packPos + 1;
                     }
                  }
               }

               // Maps the list entry back to a real byte value before counting and storing it.
               int symbol = s.alpha[rawBlock & 255] & 255;
               s.palette[symbol]++;
               require(countOut < scratch.length);
               scratch[countOut] = symbol;
               ++countOut;
               // After the covered symbols are used, the next selector picks the group's tables;
               // running past selectorCount is malformed input.
               if (selIdx == 0) {
                  ++groupIndex;
                  require(groupIndex < selectorCount);
                  group = s.red[groupIndex];
                  minLength = s.offsets[group];
                  table = s.tables[group];
                  perm = s.mirror[group];
                  base = s.weights[group];
                  selIdx = 50;
               }

               --selIdx;
               targetLen = nextSymbol(minLength, table, perm, base, alphaSize, s);
            } else {
               // run of the front symbol, its length written in bijective base 2
               int mul = -1;
               // Example: run symbols 0 then 1 give -1+1=0, then 0+2*2=4, and the final increment
               // makes a run of 5.
               int dec = 1;

               do {
                  if (targetLen == 0) {
                     mul += dec;
                  } else if (targetLen == 1) {
                     mul = dec * 2 + mul;
                  }

                  require(mul < scratch.length);
                  dec *= 2;
                  if (selIdx == 0) {
                     ++groupIndex;
                     require(groupIndex < selectorCount);
                     group = s.red[groupIndex];
                     minLength = s.offsets[group];
                     table = s.tables[group];
                     perm = s.mirror[group];
                     base = s.weights[group];
                     selIdx = 50;
                  }

                  --selIdx;
                  targetLen = nextSymbol(minLength, table, perm, base, alphaSize, s);
               } while(targetLen == 0 || targetLen == 1);

               ++mul;
               require(mul <= scratch.length - countOut);
               // A run repeats the byte at the front of the move-to-front list, which the run does
               // not move.
               int symbol = s.alpha[s.mask[s.colors[0]] & 255] & 255;
               s.palette[symbol] += mul;

               while(mul > 0) {
                  scratch[countOut] = symbol;
                  ++countOut;
                  --mul;
               }
            }
         }

         s.originX = 0;
         s.bitCount = 0;
         s.indexes[0] = 0;

         // Shifting the counts by one and summing them makes indexes[v] the number of bytes
         // smaller than v, the first sorted slot for value v.
         for(int j = 1; j <= 256; ++j) {
            s.indexes[j] = s.palette[j - 1];
         }

         for(int j = 1; j <= 256; ++j) {
            s.indexes[j] += s.indexes[j - 1];
         }

         // inverse BWT links are kept in the upper bits of the scratch entries
         for(int j = 0; j < countOut; ++j) {
            int value = (byte)(scratch[j] & 255) & 255;
            // OR is enough because every entry below countOut was written with only its low 8 bits
            // set.
            scratch[s.indexes[value]] |= j << 8;
            s.indexes[value]++;
         }

         // The origin pointer must name a position inside the block just decoded.
         require(s.height >= 0 && s.height < countOut);
         int start = scratch[scratch[s.height] >> 8];
         byte currentByte = (byte)(start & 255);
         int nextIndex = start >> 8;
         // countOut is raised by one so produced can count up to the block size plus one as the
         // stop value.
         s.limit = countOut;
         byte lastByte = s.bitCount;
         int runLeft = s.originX;
         byte[] buffer = s.buffer;
         int outPos = s.length;
         int outLeft = s.bitPosition;
         ++countOut;
         int produced = 1;

         output:
         while(true) {
            pending: {
               // Writes the pending repeats of lastByte, stopping with the rest left in runLeft if
               // the output space is used up.
               if (runLeft > 0) {
                  while(true) {
                     if (outLeft == 0) {
                        break output;
                     }

                     if (runLeft == 1) {
                        if (outLeft == 0) {
                           break pending;
                        }

                        buffer[outPos] = lastByte;
                        ++outPos;
                        --outLeft;
                        break;
                     }

                     buffer[outPos] = lastByte;
                     --runLeft;
                     ++outPos;
                     --outLeft;
                  }
               }

               while(true) {
                  // Follows the links one byte at a time; runs of 2 or 3 equal bytes become
                  // runLeft repeats, and the pending write loop emits them.
                  if (produced != countOut) {
                     lastByte = currentByte;
                     int entry = scratch[nextIndex];
                     byte nextByte = (byte)entry;
                     nextIndex = entry >> 8;
                     int step1 = produced + 1;
                     if (nextByte != currentByte) {
                        if (outLeft == 0) {
                           produced = step1;
                           break;
                        }

                        buffer[outPos] = lastByte;
                        ++outPos;
                        --outLeft;
                        currentByte = nextByte;
                     } else {
                        if (step1 != countOut) {
                           int entry2 = scratch[nextIndex];
                           byte byte2 = (byte)entry2;
                           nextIndex = entry2 >> 8;
                           int step2 = produced + 2;
                           if (step2 != countOut) {
                              if (byte2 == currentByte) {
                                 int entry3 = scratch[nextIndex];
                                 byte byte3 = (byte)entry3;
                                 nextIndex = entry3 >> 8;
                                 int step3 = produced + 3;
                                 if (step3 != countOut) {
                                    if (byte3 == currentByte) {
                                       // four equal bytes are followed by a repeat count
                                       int entry4 = scratch[nextIndex];
                                       int entry5 = scratch[entry4 >> 8];
                                       nextIndex = entry5 >> 8;
                                       produced += 5;
                                       // The byte after four equal bytes adds 0..255 repeats, so a
                                       // count byte of 3 gives 7 copies in all.
                                       runLeft = ((byte)entry4 & 255) + 4;
                                       currentByte = (byte)entry5;
                                       continue output;
                                    }

                                    currentByte = byte3;
                                 }

                                 produced = step3;
                                 runLeft = 3;
                                 continue output;
                              }

                              currentByte = byte2;
                           }

                           produced = step2;
                           runLeft = 2;
                           continue output;
                        }

                        if (outLeft == 0) {
                           produced = step1;
                           break;
                        }

                        buffer[outPos] = lastByte;
                        ++outPos;
                        --outLeft;
                     }

                     produced = step1;
                     continue;
                  }

                  // The whole block has been followed, so nothing stays pending.
                  runLeft = 0;
                  break output;
               }
            }

            // The output space ran out with lastByte not yet written, recorded as one pending
            // repeat.
            runLeft = 1;
            break;
         }

         s.bitCount = lastByte;
         s.originX = runLeft;
         ImageState.sharedScratch = scratch;
         s.buffer = buffer;
         s.length = outPos;
         s.bitPosition = outLeft;
         // Decoding goes on to the next block only when this block was fully written; otherwise
         // the saved fields describe where output stopped.
         if (s.limit + 1 != produced || runLeft != 0) {
            return;
         }
      }
   }

   /**
    * Reads bits most significant first: whole input bytes are shifted into s.originY until s.width
    * bits are buffered, then the top numbits of those are returned; with 3 bits buffered, a
    * request for 8 loads one byte and leaves 3 buffered.
    */
   public static int readBits(int numbits, ImageState s) {
      while(s.width < numbits) {
         s.originY = s.originY << 8 | s.data[s.offset] & 255;
         s.width += 8;
         ++s.offset;
      }

      int bits = s.originY >> s.width - numbits & (1 << numbits) - 1;
      s.width -= numbits;
      return bits;
   }

   /**
    * Reads minLength bits and adds one bit at a time while the code is above that length's limit;
    * with the example lengths above, bits 11 give code 3 at length 2 and perm[3-1], symbol 2.
    */
   private static int nextSymbol(int minLength, int[] table, int[] perm, int[] base, int alphaSize, ImageState s) {
      int code = readBits(minLength, s);
      int length = minLength;
      while (code > table[length]) {
         ++length;
         require(length <= 20);
         code = code << 1 | (byte)readBits(1, s);
      }

      int index = code - base[length];
      require(index >= 0 && index < alphaSize);
      return perm[index];
   }

   /**
    * Every format check funnels through here, so any invalid count, length or index stops decoding
    * with an unchecked exception.
    */
   private static void require(boolean valid) {
      if (!valid) {
         throw new IllegalStateException();
      }
   }
}
