/*
 * Holds two 32 by 32 int grids, two int arrays whose length ArrayUtil.nextCapacity(256) returns, a
 * mask one less than that length, and two result coordinates. The static helpers pause a loader
 * thread and walk up an element's parents.
 */
package app.engine;

public final class Buffers {
    public final int[][] gridA;
    public final int[][] gridB;
    public int resultX;
    public int resultY;
    public final int[] valuesA;
    public final int[] valuesB;
    public final int mask;

    public Buffers(){
        gridA = new int[32][32];
        gridB = new int[32][32];
        int i = ArrayUtil.nextCapacity(256);
        valuesA = new int[i];
        valuesB = new int[i];
        mask = i - 1;
    }

    public static void pauseLoop() {
        Object lock = LoaderThread.monitor;
        synchronized(lock) {
            // Only a nonzero idleCount is set to 1 and a stop requested. The caller then waits on
            // the monitor until notified, and an interrupt just ends the wait.
            if(LoaderThread.idleCount != 0) {
                LoaderThread.idleCount = 1;
                LoaderThread.stopRequested = true;

                try {
                    lock.wait();
                } catch (InterruptedException e) {
                }

            }
        }
    }

    public static Element walkParents(Element element){
        int i = ItemTable.getDepth(element);
        // Bits 17 to 19 of the depth give 0 to 7 parent steps. A count of 0 returns null, and so
        // does a null parent along the way.
        int j = i >> 17 & 7;
        int k = j;
        if(k == 0){
            return null;
        }
        for(int l = 0; l < k; l++){
            element = SoundSystem.sceneManager.getElement(element.mode);
            if(element == null){
                return null;
            }
        }
        return element;
    }
}
