package app.engine;

import java.util.Arrays;
import server.GameData;

/**
 * Made-up archives for the sound tests, held as the client holds an archive whose groups it has
 * been sent (FileLoader.writeBlock): the index parsed, each group kept in memory.
 */
final class SoundArchives {

   private SoundArchives() {
   }

   /** Archive index of data (built) with the given groups handed over. */
   static FileLoader archive(GameData data, int index, int... groups) {
      FileLoader archive = new FileLoader(null, null, new RangeStreamEncoder(), index, false, false, false, false);
      archive.parseIndex(data.container(255, index));
      for (int group : groups) {
         byte[] container = data.container(index, group);
         // Two spare bytes for the revision, as the update service's reader leaves them.
         archive.writeBlock(group, Arrays.copyOf(container, container.length + 2), false, true);
      }
      return archive;
   }
}
