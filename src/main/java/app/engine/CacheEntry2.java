package app.engine;

/**
 * An entry held in an {@link EntryCache}, indexed by a primary key and an optional secondary key.
 * Entries are ordered by their primary key.
 */
public abstract class CacheEntry2 implements Comparable {
   public DisplayName primaryKey;
   public DisplayName secondaryKey;


   /**
    * Counts the names in {@link DataDirectory} whose files are ready.
    *
    * @param source loader checked against {@link DataDirectory#primaryNames}
    * @param other  loader checked against {@link DataDirectory#secondaryNames} and {@link DataDirectory#tertiaryNames}
    * @return number of ready files
    */
   public static int countMatches(FileLoader source, FileLoader other) {
      int numMatches = 0;

      for (String primaryName : DataDirectory.primaryNames) {
         if (source.isFileReadyByName(primaryName, "")) {
            ++numMatches;
         }
      }

      for (String secondaryName : DataDirectory.secondaryNames) {
         if (other.isFileReadyByName(secondaryName, "")) {
            ++numMatches;
         }
      }

      for (String tertiaryName : DataDirectory.tertiaryNames) {
         if (other.findGroup(tertiaryName) != -1 && other.isFileReadyByName(tertiaryName, "")) {
            ++numMatches;
         }
      }

      return numMatches;
   }

   @Override
   public int compareTo(Object o) {
      return this.compareKey((CacheEntry2) o);
   }

   public int compareKey(CacheEntry2 other) {
      return this.primaryKey.compareNormalized(other.primaryKey);
   }
}
