package app.engine;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * A player's hit in the player info (RegionLoader.decodeLocs, mask 16): the hitsplat and the
 * health bar's change are timed from the current cycle (GameState.cycle), as the NPC info's are,
 * so they show for their time from now.
 */
public class PlayerHitTest {

   @Test
   public void aPlayersHitIsTimedFromTheCurrentCycle() {
      FileLoader config = new ConfigFiles().group(32, new byte[] {0}).group(33, new byte[] {0}).install();
      Base37.mainStore = config;
      SoundSystem.fileLoader = config;
      Player player = new Player();
      GameState.players[5] = player;
      RegionData.count = 1;
      RegionData.indices[0] = 5;
      RegionData.flags[5] = 0;
      RegionData.hiddenCount = 0;
      GameState.cycle = 500;

      // The first pass: player 5 updated, its block follows, no move (bits 1, 1, 00); then the
      // block: mask 16, one hit (count + 128: hitsplat 0, damage 6, delay 3), one bar change
      // (bar 0, duration 0, delay 2, health 20 + 128).
      byte[] payload = {(byte) 0xc0, 16, (byte) 129, 0, 6, 3, 1, 0, 0, 2, (byte) (20 + 128)};
      BitStream stream = new BitStream(payload.length);
      System.arraycopy(payload, 0, stream.data, 0, payload.length);
      RegionLoader.decodeLocs(stream, payload.length);
      GameState.players[5] = null;

      // The hitsplat ends its definition's 70 cycles after its delay; the bar's change starts
      // after its own.
      assertEquals(6, player.channelDurations[0]);
      assertEquals(500 + 3 + 70, player.channelPriorities[0]);
      HitSplat change = (HitSplat) ((EventQueue2) player.effectQueue.sentinel.next).list.sentinel.next;
      assertEquals(500 + 2, change.startTick);
      assertEquals(20, change.value);
   }
}
