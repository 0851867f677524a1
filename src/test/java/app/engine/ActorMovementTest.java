package app.engine;

import static app.engine.ConfigFiles.file;
import static app.engine.ConfigFiles.u16;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * An actor on the client cycle's per-tick step (Gait.updateMovement): walking the path the NPC
 * info queues (pushHistory), and playing its idle animation from a sequence definition decoded
 * by SequenceNode.loadSequence; and the path a player's walk is searched along (Player.findPath).
 */
public class ActorMovementTest {

   @BeforeClass
   public static void archive() {
      // Sequence 0: three frames of 1, 2 and 1 ticks; past the end it goes back 1 frame (opcode
      // 2), at most 2 times (opcode 8), then starts over.
      new ConfigFiles()
            .group(ConfigFiles.SEQUENCES,
                  file(1, u16(3), u16(1), u16(2), u16(1), u16(0), u16(1), u16(2), u16(0), u16(0), u16(0), 2, u16(1), 8, 2, 0))
            .install();
   }

   private static QueryState npcAt(int tileX, int tileY) {
      QueryState npc = new QueryState();
      npc.target = new ModelDefinition();
      npc.slotIds[0] = tileX;
      npc.slotTimes[0] = tileY;
      npc.x = tileX * 128 + 64;
      npc.y = tileY * 128 + 64;
      return npc;
   }

   private static void tick(Actor actor) {
      GameState.cycle++;
      Gait.updateMovement(actor);
   }

   @Test
   public void anNpcWalksItsPathStepByStep() {
      GameState.cycle = 100;
      QueryState npc = npcAt(50, 50);
      npc.pushHistory(4, Gait.NORMAL);
      npc.pushHistory(1, Gait.NORMAL);
      assertEquals(2, npc.pathLength);

      // East first, 6 units a tick while two steps are queued, turning toward the east.
      tick(npc);
      assertEquals(50 * 128 + 64 + 6, npc.x);
      assertEquals(50 * 128 + 64, npc.y);
      assertEquals(1536, npc.targetFacing);
      assertEquals(2048 - 32, npc.yaw);
      for (int i = 1; i < 22; i++) {
         tick(npc);
      }
      assertEquals(51 * 128 + 64, npc.x);
      assertEquals(1, npc.pathLength);

      // Then north, 4 units a tick for the last step, 32 ticks to the tile's centre.
      tick(npc);
      assertEquals(50 * 128 + 64 + 4, npc.y);
      assertEquals(1024, npc.targetFacing);
      for (int i = 1; i < 32; i++) {
         tick(npc);
      }
      assertEquals(51 * 128 + 64, npc.x);
      assertEquals(51 * 128 + 64, npc.y);
      assertEquals(0, npc.pathLength);
   }

   @Test
   public void aPlayersWalkGoesRoundABlockedTile() {
      // What the player info does with a walk (HttpMethod): the path search over the plane's
      // collision flags queues the turn points, then the target.
      GameState.collisionMaps[0] = new SharedState(new int[104][104]);
      ((int[][]) GameState.collisionMaps[0].data)[51][50] = 0x100;
      Player player = new Player();
      player.setPosition(50, 50);
      player.findPath(52, 50, Gait.NORMAL);
      assertEquals(3, player.pathLength);
      assertArrayEquals(new int[] {52, 52, 50, 50}, java.util.Arrays.copyOf(player.slotIds, 4));
      assertArrayEquals(new int[] {50, 49, 49, 50}, java.util.Arrays.copyOf(player.slotTimes, 4));
   }

   @Test
   public void anIdleAnimationAdvancesByItsFrameLengthsAndLoopsAsDefined() {
      QueryState npc = npcAt(40, 40);
      npc.idleAnim = 0;
      int[] frames = new int[8];
      for (int i = 0; i < frames.length; i++) {
         tick(npc);
         frames[i] = npc.animFrame;
      }
      // Frame 1 lasts two ticks; the end goes back one frame, and the second time starts over.
      assertArrayEquals(new int[] {0, 1, 1, 2, 2, 0, 0, 1}, frames);
      assertEquals(0, npc.animId);
   }
}
