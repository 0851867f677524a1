package app.engine;

import java.util.ArrayList;
import java.util.LinkedList;

public abstract class ResourceRegistry {
   public static final LinkedList freeQueue = new LinkedList();
   public static final ArrayList firstList = new ArrayList(3);
   public static final ArrayList secondList = new ArrayList(3);
   public static final ArrayList thirdList = new ArrayList();
   public static final ArrayList fourthList = new ArrayList();
   public static FileLoader primaryLoader;
   public static FileLoader secondaryLoader;
   // The music patches, read by PartSetLoader; primaryLoader holds the synthesized samples and
   // secondaryLoader the Vorbis ones.
   public static FileLoader patchLoader;
   public static int firstCount = 0;
   public static int secondCount = 0;
   public static int thirdCount = 0;
   public static int fourthCount = 0;
   public static ArrayList pool;
   // Ticks of the song change under way: I and J are the fade-out delay and length of the songs
   // that stop, K and L the delay and length of the fade-in.
   public static int counterI;
   public static int counterJ;
   public static int counterK;
   public static int counterL;
   // The timings of the last song request, so that the songs in secondList can be restarted alike.
   public static int firstTiming;
   public static int secondTiming;
   public static int thirdTiming;
   public static int fourthTiming;

}
