package app.engine;

import java.util.Arrays;
import java.util.Map;
import java.util.TreeMap;
import server.GameData;

/**
 * Made-up definition files for the config archive (index 2), handed to the client as it takes a
 * group it was sent (FileLoader.writeBlock), and the archive set where RegionData2.openArchives
 * sets it for the definition decoders.
 */
final class ConfigFiles {

   static final int LOCS = 6;
   static final int NPCS = 9;
   static final int ITEMS = 10;
   static final int SEQUENCES = 12;

   private final Map<Integer, byte[][]> groups = new TreeMap<>();

   /** The files of a group; definition id n is file n. */
   ConfigFiles group(int group, byte[]... files) {
      groups.put(group, files);
      return this;
   }

   /** Builds the archive and sets it as the config archive of every decoder the tests use. */
   FileLoader install() {
      GameData data = new GameData();
      for (Map.Entry<Integer, byte[][]> group : groups.entrySet()) {
         data.addFiles(2, group.getKey(), "", group.getValue());
      }
      data.build();
      FileLoader config = new FileLoader(null, null, new RangeStreamEncoder(), 2, false, false, false, false);
      config.parseIndex(data.container(255, 2));
      for (int group : groups.keySet()) {
         byte[] container = data.container(2, group);
         // Two spare bytes for the revision, as the update service's reader leaves them.
         config.writeBlock(group, Arrays.copyOf(container, container.length + 2), false, true);
      }
      ObjectDefinition.sequenceStore = config;
      ModelDefinition.archive = config;
      ImageCache.secondaryCache = config;
      TileSettings.defaultSettings = config;
      return config;
   }

   /** A file written through the client's own buffer: ints are bytes unless wrapped. */
   static byte[] file(Object... parts) {
      Reader out = new Reader(new byte[256]);
      for (Object part : parts) {
         if (part instanceof String) {
            out.writeCString((String) part);
         } else if (part instanceof Short) {
            out.writeShort((Short) part);
         } else if (part instanceof Long) {
            out.writeInt((int) (long) (Long) part);
         } else {
            out.writeByte((Integer) part);
         }
      }
      return Arrays.copyOf(out.data, out.position);
   }

   static Short u16(int value) {
      return (short) value;
   }

   static Long u32(int value) {
      return (long) value;
   }
}
