/*
 * Decodes a packed set of indexed-colour pixel groups into shared static arrays and, as a
 * ParamSetReader, stores one int parameter on a ConfigDefinition. loadTiles reads a block at the
 * end of the data first: the group count, the dimensions and offsets, and then the palette just
 * before them. It then reads the pixel bytes from the start of the data. read fills width and
 * height from a buffer, and apply writes them into the definition's parameter map as a key and a
 * value.
 */
package app.engine;

public final class TileDecoder extends ParamSetReader {
   public int width;
   public int height;

   public static void loadTiles(byte[] data) {
      Reader buffer = new Reader(data);
      // The last two bytes hold the group count, which fixes where the header block starts.
      buffer.position = data.length - 2;
      int count = buffer.readUnsignedShort();
      DecodeTables.groupCount = count;
      DecodeTables.offsetsX = new int[count];
      DecodeTables.offsetsY = new int[count];
      DecodeTables.widths = new int[count];
      Tables.heights = new int[count];
      int i = DecodeTables.groupCount;
      CharsetTable.pixelData = new byte[i][];
      // the header sits at the end of the data
      buffer.position = data.length - 7 - i * 8;
      // The header block is 7 + 8 bytes per group: two shorts, the palette size byte, four shorts
      // per group and the final count short. For 3 groups in 100 bytes it starts at 100 - 7 - 24 =
      // 69.
      DecodeTables.originWidth = buffer.readUnsignedShort();
      TileSettings.baseSize = buffer.readUnsignedShort();
      int scaleCount = buffer.readUnsignedByte() & 255;
      i = 0;

      int limit;
      for(limit = DecodeTables.groupCount; i < limit; ++i) {
         DecodeTables.offsetsX[i] = buffer.readUnsignedShort();
      }

      for(i = 0; i < DecodeTables.groupCount; ++i) {
         DecodeTables.offsetsY[i] = buffer.readUnsignedShort();
      }

      for(i = 0; i < DecodeTables.groupCount; ++i) {
         DecodeTables.widths[i] = buffer.readUnsignedShort();
      }

      for(i = 0; i < DecodeTables.groupCount; ++i) {
         Tables.heights[i] = buffer.readUnsignedShort();
      }

      // The palette directly precedes the header, at 3 bytes per entry.
      buffer.position = data.length - 7 - DecodeTables.groupCount * 8 - scaleCount * 3;
      // Slot 0 stays 0 (transparent). Stored colours fill slots 1..scaleCount, and a stored 0
      // becomes 1.
      DecodeTables.palette = new int[scaleCount + 1];

      for(i = 1; i < scaleCount + 1; ++i) {
         DecodeTables.palette[i] = buffer.readMedium();
         if(DecodeTables.palette[i] == 0) {
            DecodeTables.palette[i] = 1;
         }
      }

      // Pixel data starts at offset 0: for each group, one encoding byte followed by width *
      // height palette indices.
      buffer.position = 0;

      for(i = 0; i < DecodeTables.groupCount; ++i) {
         int tileWidth = DecodeTables.widths[i];
         int tileHeight = Tables.heights[i];
         int size = tileWidth * tileHeight;
         byte[] pixels = new byte[size];
         CharsetTable.pixelData[i] = pixels;
         int encoding = buffer.readUnsignedByte();
         // An encoding other than 0 or 1 reads no pixel bytes and leaves that group's pixels all
         // 0. The next group's encoding byte is then read from where this group's pixels would
         // have started.
         if(encoding == 0) {
            // pixels stored row by row
            for(int p = 0; p < size; ++p) {
               pixels[p] = buffer.readByte();
            }
         } else if(encoding == 1) {
            // pixels stored column by column
            for(int x = 0; x < tileWidth; ++x) {
               for(int y = 0; y < tileHeight; ++y) {
                  // Column-major input is stored in the same row-major layout as encoding 0: input
                  // byte k goes to x = k / height, y = k % height.
                  pixels[tileWidth * y + x] = buffer.readByte();
               }
            }
         }
      }

   }

   @Override
   public final void apply(ConfigDefinition definition) {
      // width is used as the parameter key and height as its value.
      int key = this.width;
      int value = this.height;
      LongHashMap parameters = definition.parameters;
      if(parameters != null) {
         // If an IntNode already has this key, an equal value leaves it alone and a different
         // value is updated in place. A node of any other type is unlinked and replaced by a new
         // IntNode under the same key.
         LinkedNode node = parameters.get((long)key);
         if(node != null) {
            if(node instanceof IntNode) {
               IntNode intNode = (IntNode)node;
               if(value == intNode.value) {
                  return;
               }

               intNode.value = value;
               return;
            }

            node.unlink();
         }
      } else {
         // A missing map is created with size argument 4 before the put below.
         definition.parameters = new LongHashMap(4);
      }

      definition.parameters.put(new IntNode(value), (long)key);
   }

   @Override
   public final void read(Reader buffer) {
      // Reads the key and then the value, the two fields that apply uses.
      this.width = buffer.readInt();
      this.height = buffer.readInt();
   }
}
