package app.engine;

/**
 * objects and stepTimes are parallel five-entry buffers. Spawn position and direction are fixed
 * at construction, and direction starts equal to spawnDirection.
 */
public final class Tile extends LinkedNode {
        public SceneNode target;
       public SpriteSet wallDecoration;
    public int objectCount;
    public TileDecor path;
    public SceneRegion wall;
    public CacheSlot groundDecoration;
    public int timer;
    public boolean moving;
    public int health;
    public int maxHealth;
    public int direction;
    public boolean visible;
    public Tile leader;
    public boolean attacking;
    public    final GameObject2[] objects = new GameObject2[5];
    public       final int[] stepTimes = new int[5];
    public final int spawnX;
    public final int spawnY;
    public int posY;
    public final int spawnDirection;
    public int posX;
    public int stepIndex = 0;


    public Tile(int dir, int spawnX, int spawnY) {


        this.direction = dir;
        this.spawnDirection = dir;
        this.spawnX = spawnX;
        this.spawnY = spawnY;
    }
}
