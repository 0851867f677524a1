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
   public static int firstCount = 0;
   public static int secondCount = 0;
   public static int thirdCount = 0;
   public static int fourthCount = 0;
   public static ArrayList pool;

}
