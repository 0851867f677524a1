package app.engine;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The output the game opens (AudioOutput.open, as GameState does): each update mixes until the
 * frames written and not yet played reach the amount it keeps ahead.
 */
@RunWith(RobolectricTestRunner.class)
public class SoundOutputTest {

   @Test
   public void anUpdateMixesWhatThePlayedTrackLacks() {
      AudioOutput output = AudioOutput.open(22050, false, 2048);
      // Holding the output keeps the pump's updates out.
      synchronized (output) {
         int played = output.audioTrack.getPlaybackHeadPosition();
         output.update();
         // Robolectric's track plays what it is given at once, so nothing was queued: the update
         // mixes the 2048 frames kept ahead, and no more.
         assertEquals(2048, output.audioTrack.getPlaybackHeadPosition() - played);
      }
   }
}
