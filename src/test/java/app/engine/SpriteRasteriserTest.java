package app.engine;

import static org.junit.Assert.assertArrayEquals;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import org.junit.Test;

import render.GameFrame;

/** A palette sprite decoded as the loaders decode one (TileDecoder.loadTiles, then the reader). */
public class SpriteRasteriserTest {

   private static final int B = 0x0000ff;
   private static final int R = 0xff0000;
   private static final int G = 0x00ff00;

   @Test
   public void transparentIndexLeavesTheBackground() throws IOException {
      // One 3 by 2 sprite, stored row by row, at offset (1, 0) in a 5 by 2 frame; index 0 is
      // transparent, 1 red, 2 green.
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream(bytes);
      out.write(new byte[] {0, 1, 0, 2, 0, 1, 1});
      out.write(new byte[] {(byte) 0xff, 0, 0, 0, (byte) 0xff, 0});
      out.writeShort(5);
      out.writeShort(2);
      out.writeByte(2);
      out.writeShort(1);
      out.writeShort(0);
      out.writeShort(3);
      out.writeShort(2);
      out.writeShort(1);
      SpriteRasteriser sprite = CharsetTable.loadSprite(archiveOf("sprite", bytes.toByteArray()), "sprite");

      GameFrame frame = new GameFrame(6, 3, null, false);
      Rasterizer.fillRect(0, 0, 6, 3, B);
      sprite.drawClipped(1, 1);
      assertArrayEquals(new int[] {
         B, B, B, B, B, B,
         B, B, R, B, G, B,
         B, B, B, R, R, B,
         0}, frame.pixels);
   }

   /** An archive of one group, name, holding one file, "". */
   static ArchiveStore archiveOf(String name, byte[] file) {
      ArchiveStore archive = new ArchiveStore() {
         @Override
         public void requestGroup(int group) {
         }
      };
      archive.groupIndex = new IntHashTable(new int[] {TextOption.hashString(name)}, 0);
      archive.fileIndexes = new IntHashTable[] {new IntHashTable(new int[] {TextOption.hashString("")}, 0)};
      archive.fileData = new Object[][] {{file}};
      return archive;
   }
}
