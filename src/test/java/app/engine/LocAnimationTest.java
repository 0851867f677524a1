package app.engine;

import static app.engine.ConfigFiles.file;
import static app.engine.ConfigFiles.u16;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * A loc that animates (a SequenceNode the scene build makes for a loc with an animation): each
 * time the scene asks for its model (getChild) its frame catches up with the game cycle by the
 * frame lengths of its sequence, and past the end goes back as many frames as the sequence says.
 */
public class LocAnimationTest {

   @BeforeClass
   public static void archive() {
      // Loc 0 plays sequence 0: three frames of 1, 2 and 1 ticks, going back 3 frames past the end.
      new ConfigFiles()
            .group(ConfigFiles.LOCS, file(24, u16(0), 0))
            .group(ConfigFiles.SEQUENCES,
                  file(1, u16(3), u16(1), u16(2), u16(1), u16(0), u16(1), u16(2), u16(0), u16(0), u16(0), 2, u16(3), 0))
            .install();
   }

   @Test
   public void theFrameCatchesUpWithTheCycleAndLoops() {
      GameState.cycle = 1000;
      ObjectDefinition loc = MapZone.loadDefinition(0);
      SequenceNode node = new SequenceNode(0, 10, 0, 0, 10, 10, loc.maxAnimation, false, null);
      int[] frames = new int[6];
      for (int i = 0; i < frames.length; i++) {
         // The loc has no model: the frame still moves on.
         assertNull(node.getChild());
         frames[i] = node.frameIndex;
         GameState.cycle++;
      }
      assertArrayEquals(new int[] {0, 1, 1, 2, 0, 1}, frames);

      // Asked again 7 cycles later, it takes them all at once: two loops' worth, back on frame 0.
      GameState.cycle += 6;
      node.getChild();
      assertEquals(0, node.frameIndex);
   }
}
