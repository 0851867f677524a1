package app.engine;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import org.junit.Test;

/**
 * Player.decode reads an appearance block's body colours as indices into the per-part palettes
 * (MoveMode.lookupTable); an index past its part's palette falls back to 0.
 */
public class PlayerDecodeTest {

   @Test
   public void aColourIndexPastItsPaletteFallsBackToTheFirstColour() {
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      out.write(0); // gender
      out.write(-1); // no head icons
      out.write(-1);
      for (int slot = 0; slot < 12; slot++) {
         if (slot == 4) {
            out.write(1); // kit 1 (256 + 1)
            out.write(1);
         } else {
            out.write(0);
         }
      }
      int[] colours = {1, 200, 2, MoveMode.lookupTable[3].length, 3};
      for (int colour : colours) {
         out.write(colour);
      }
      for (int i = 0; i < 14; i++) {
         out.write(0xff); // no sequences
      }
      out.write('A');
      out.write(0);
      out.write(new byte[10], 0, 10); // level, total, not muted, no recolours, three strings, tier
      Player player = new Player();
      player.decode(new Reader(out.toByteArray()));

      assertArrayEquals(new int[] {1, 0, 2, 0, 3}, player.appearance.wearIndices);
      assertEquals(257, player.appearance.colorsB[4]);
      assertEquals(-1, player.idleAnim);
   }
}
