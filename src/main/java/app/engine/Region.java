package app.engine;

/**
 * The scene graph of the loaded map: per plane and tile, the ground (Tile.path), a floor
 * decoration (Tile.groundDecoration: link is the model, key the tag, flags the config, size the
 * height), a wall (Tile.wall: head and tail are its models, tileX and tileY the fine position,
 * offset the height, width and height the orientation bits, tag and size the tag and config), a
 * wall decoration (Tile.wallDecoration) and up to five objects (Tile.objects), which may span
 * several tiles. Entities that move are added for one frame as temporary objects.
 *
 * Fine coordinates are 128 to a tile, x east, z north, and heights grow downwards. draw paints
 * the planes up to the camera's from the farthest tile to the nearest, so nearer models cover
 * farther ones; with a depth buffer bound the depth test settles the rest.
 */
public final class Region {

   /** Set when the scene was clicked; pending holds a click on the ground not yet matched to a tile. */
   public static boolean dirty;
   public static boolean pending;
   /** Cleared when the activity starts (VallafenActivity); nothing else reads or writes it. */
   public static boolean active;
   public static int pendingPlane;
   public static int pendingX;
   public static int pendingY;
   /** The tile the pending click landed on, -1 until a draw finds it. */
   public static int resolvedX = -1;
   public static int resolvedY = -1;

   /**
    * Picking: while the mouse is over the 3D view (at viewportMouseX, viewportMouseY in clip
    * pixels), each tagged model drawn under it adds its tag to hovered, in drawing order.
    */
   public static boolean mouseInViewport;
   public static int viewportMouseX;
   public static int viewportMouseY;
   public static int hoverCount;
   public static final long[] hovered = new long[1000];

   /** Notes a tagged model under the mouse; a tag is kept once even if drawn in parts. */
   static void hover(long tag) {
      if (hoverCount > 0 && hovered[hoverCount - 1] == tag) {
         return;
      }
      if (hoverCount < hovered.length) {
         hovered[hoverCount++] = tag;
      }
   }

   /**
    * Each plane's large wall and floor faces, as the map builder finds them (see addFace): the
    * faces of plane p are made of the walls and floors of planes 0 to p. draw skips a tile whose
    * contents lie wholly behind one of the drawn plane's faces, as seen from the camera.
    */
   static final int[] faceCount = new int[4];
   static final int[][][] faces = new int[4][500][7];

   public final int all;
   public final int width;
   public final int length;
   public final Tile[][][] tiles;
   /** Ground height at each tile corner, [plane][x][z]. */
   public final int[][][] heights;
   public GameObject2[] tempObjects = new GameObject2[5000];
   public int tempCount;
   private int frame;
   /** The tiles in drawing order for the camera's tile (orderX, orderZ). */
   private Integer[] order;
   private int orderX;
   private int orderZ;

   public Region(int planes, int width, int length, int[][][] heights) {
      this.all = planes;
      this.width = width;
      this.length = length;
      this.tiles = new Tile[planes][width][length];
      this.heights = heights;
      this.reset();
   }

   /** Empties every tile and the occluding faces, ready for a new map. */
   public void reset() {
      for (int plane = 0; plane < this.all; ++plane) {
         for (int x = 0; x < this.width; ++x) {
            for (int z = 0; z < this.length; ++z) {
               this.tiles[plane][x][z] = null;
            }
         }
         faceCount[plane] = 0;
      }
      this.clearCache();
   }

   /** Drops this frame's temporary objects. */
   public void clearCache() {
      for (int i = 0; i < this.tempCount; ++i) {
         this.removeObject(this.tempObjects[i]);
         this.tempObjects[i] = null;
      }
      this.tempCount = 0;
   }

   /**
    * Records a wall face at least 8 tiles large (type 1 runs along z, 2 along x, 4 is level) from
    * startX, startZ to endX, endZ in fine units, and heights top to bottom.
    */
   public static void addFace(int plane, int type, int startX, int endX, int startZ, int endZ, int top, int bottom) {
      if (faceCount[plane] < faces[plane].length) {
         int[] face = faces[plane][faceCount[plane]++];
         face[0] = type;
         face[1] = startX;
         face[2] = endX;
         face[3] = startZ;
         face[4] = endZ;
         face[5] = top;
         face[6] = bottom;
      }
   }

   private Tile tile(int plane, int x, int z) {
      Tile tile = this.tiles[plane][x][z];
      if (tile == null) {
         tile = this.tiles[plane][x][z] = new Tile(plane, x, z);
      }
      return tile;
   }

   /** The ground height at the fine point x, z, blended between the tile's corners. */
   public int heightAt(int plane, int x, int z) {
      int tileX = x >> 7;
      int tileZ = z >> 7;
      if (tileX < 0 || tileZ < 0 || tileX >= this.width || tileZ >= this.length) {
         return 0;
      }
      int[][] h = this.heights[plane];
      int fracX = x & 127;
      int fracZ = z & 127;
      int south = h[tileX][tileZ] * (128 - fracX) + h[tileX + 1][tileZ] * fracX >> 7;
      int north = h[tileX][tileZ + 1] * (128 - fracX) + h[tileX + 1][tileZ + 1] * fracX >> 7;
      return south * (128 - fracZ) + north * fracZ >> 7;
   }

   /**
    * Sets the ground of a tile. Heights and colours run south-west, south-east, north-east,
    * north-west; colours are HSL, overlay colours all 0 for no overlay, and the minimap colours
    * are RGB. Shape is the map's overlay shape plus one (0 with no overlay) and rotation its
    * quarter turns: drawGround splits a shaped tile between overlay and underlay by its mask.
    */
   public void placeTile(int plane, int x, int z, int shape, int rotation, int texture, int heightSW, int heightSE, int heightNE,
                         int heightNW, int colourSW, int colourSE, int colourNE, int colourNW, int overlaySW, int overlaySE,
                         int overlayNE, int overlayNW, int minimapUnderlay, int minimapOverlay) {
      TileDecor ground = new TileDecor();
      ground.shape = shape;
      ground.rotation = rotation;
      ground.texture = texture;
      ground.heights[0] = heightSW;
      ground.heights[1] = heightSE;
      ground.heights[2] = heightNE;
      ground.heights[3] = heightNW;
      ground.colours[0] = colourSW;
      ground.colours[1] = colourSE;
      ground.colours[2] = colourNE;
      ground.colours[3] = colourNW;
      ground.overlay[0] = overlaySW;
      ground.overlay[1] = overlaySE;
      ground.overlay[2] = overlayNE;
      ground.overlay[3] = overlayNW;
      ground.minimapUnderlay = minimapUnderlay;
      ground.minimapOverlay = minimapOverlay;
      for (int p = plane; p >= 0; --p) {
         this.tile(p, x, z);
      }
      this.tile(plane, x, z).path = ground;
   }

   /** A floor decoration at the middle of the tile. */
   public void addLoc(int plane, int x, int z, int height, TransformNode node, long tag, int config) {
      if (node != null) {
         CacheSlot decoration = new CacheSlot();
         decoration.link = node;
         decoration.key = tag;
         decoration.flags = config;
         decoration.size = height;
         this.tile(plane, x, z).groundDecoration = decoration;
      }
   }

   /** A wall on the tile; head and tail are its two models, with their orientation bits. */
   public void addWallLoc(int plane, int x, int z, int height, TransformNode head, TransformNode tail, int headBits, int tailBits,
                          long tag, int config) {
      if (head != null || tail != null) {
         SceneRegion wall = new SceneRegion();
         wall.tag = tag;
         wall.size = config;
         wall.tileX = x * 128 + 64;
         wall.tileY = z * 128 + 64;
         wall.offset = height;
         wall.head = head;
         wall.tail = tail;
         wall.width = headBits;
         wall.height = tailBits;
         for (int p = plane; p >= 0; --p) {
            this.tile(p, x, z);
         }
         this.tile(plane, x, z).wall = wall;
      }
   }

   /**
    * A decoration on the tile's wall, moved offsetX, offsetZ fine units from the middle of the
    * tile; bits are the wall sides it is on and rotation its turn in quarter turns.
    */
   public void addDecorLoc(int plane, int x, int z, int height, TransformNode head, TransformNode tail, int bits, int rotation,
                           int offsetX, int offsetZ, long tag, int config) {
      if (head != null) {
         SpriteSet decoration = new SpriteSet();
         decoration.tag = tag;
         decoration.config = config;
         decoration.x = x * 128 + 64 + offsetX;
         decoration.z = z * 128 + 64 + offsetZ;
         decoration.height = height;
         decoration.head = head;
         decoration.tail = tail;
         decoration.sides = bits;
         decoration.rotation = rotation;
         for (int p = plane; p >= 0; --p) {
            this.tile(p, x, z);
         }
         this.tile(plane, x, z).wallDecoration = decoration;
      }
   }

   /**
    * A loc covering sizeX by sizeZ tiles from x, z. Returns false when the node is missing or a
    * covered tile already holds five objects.
    */
   public boolean addObjectLoc(int plane, int x, int z, int height, int sizeX, int sizeZ, TransformNode node, int flags, long tag,
                               int config) {
      if (node == null) {
         return true;
      }
      int centerX = x * 128 + sizeX * 64;
      int centerZ = z * 128 + sizeZ * 64;
      // The model is already turned to the loc's rotation, so it is drawn unturned.
      return this.add(plane, x, z, sizeX, sizeZ, centerX, centerZ, height, node, 0, flags, tag, config, false);
   }

   /**
    * An entity for this frame only, at fine x, z, standing on its tile(s) within size of its
    * centre. Returns false when a covered tile is full.
    */
   public boolean addEntity(int plane, int x, int z, int height, int size, TransformNode node, int orientation, long tag, boolean wide) {
      if (node == null) {
         return true;
      }
      int startX = x - size >> 7;
      int startZ = z - size >> 7;
      int endX = x + size >> 7;
      int endZ = z + size >> 7;
      return this.add(plane, startX, startZ, endX - startX + 1, endZ - startZ + 1, x, z, height, node, orientation, 0, tag, 0, true);
   }

   /**
    * An entity standing over a given tile area (minX, minZ, sizeX by sizeZ tiles), as a player
    * merged with a loc is placed, drawn at fine x, z. Returns false when a covered tile is full.
    */
   public boolean addEntity(int plane, int minX, int minZ, int sizeX, int sizeZ, int x, int z, int height, TransformNode node,
                            int orientation, boolean temporary, long tag, int flags) {
      if (node == null) {
         return true;
      }
      return this.add(plane, minX, minZ, sizeX, sizeZ, x, z, height, node, orientation, flags, tag, 0, temporary);
   }

   private boolean add(int plane, int x, int z, int sizeX, int sizeZ, int centerX, int centerZ, int height, TransformNode node,
                       int orientation, int flags, long tag, int config, boolean temporary) {
      for (int tx = x; tx < x + sizeX; ++tx) {
         for (int tz = z; tz < z + sizeZ; ++tz) {
            if (tx < 0 || tz < 0 || tx >= this.width || tz >= this.length) {
               return false;
            }
            Tile tile = this.tiles[plane][tx][tz];
            if (tile != null && tile.objectCount >= 5) {
               return false;
            }
         }
      }
      GameObject2 object = new GameObject2();
      object.plane = plane;
      object.packed = tag;
      object.flags = flags;
      object.config = config;
      object.centerX = centerX;
      object.centerZ = centerZ;
      object.height = height;
      object.renderable = node;
      object.orientation = orientation;
      object.startX = x;
      object.startZ = z;
      object.endX = x + sizeX - 1;
      object.endZ = z + sizeZ - 1;
      for (int tx = x; tx < x + sizeX; ++tx) {
         for (int tz = z; tz < z + sizeZ; ++tz) {
            for (int p = plane; p >= 0; --p) {
               this.tile(p, tx, tz);
            }
            Tile tile = this.tile(plane, tx, tz);
            tile.objects[tile.objectCount++] = object;
         }
      }
      if (temporary && this.tempCount < this.tempObjects.length) {
         this.tempObjects[this.tempCount++] = object;
      }
      return true;
   }

   public void removeObject(GameObject2 object) {
      if (object == null) {
         return;
      }
      for (int tx = object.startX; tx <= object.endX; ++tx) {
         for (int tz = object.startZ; tz <= object.endZ; ++tz) {
            Tile tile = this.tiles[object.plane][tx][tz];
            if (tile == null) {
               continue;
            }
            for (int i = 0; i < tile.objectCount; ++i) {
               if (tile.objects[i] == object) {
                  System.arraycopy(tile.objects, i + 1, tile.objects, i, tile.objectCount - i - 1);
                  tile.objects[--tile.objectCount] = null;
                  break;
               }
            }
         }
      }
   }

   /** Moves the tile's wall decoration offset fine units along the wall's inward side. */
   public void setTileOffset(int plane, int x, int z, int offset) {
      Tile tile = this.tiles[plane][x][z];
      if (tile != null && tile.wallDecoration != null) {
         SpriteSet decoration = tile.wallDecoration;
         decoration.x = (decoration.x - (x * 128 + 64)) * offset / 16 + x * 128 + 64;
         decoration.z = (decoration.z - (z * 128 + 64)) * offset / 16 + z * 128 + 64;
      }
   }

   /** The wall's tag, or 0. */
   public long getBaseFlags(int plane, int x, int z) {
      Tile tile = this.tiles[plane][x][z];
      return tile == null || tile.wall == null ? 0L : tile.wall.tag;
   }

   /** The tag of the first loc anchored on the tile, or 0. */
   public long getSceneSpriteC(int plane, int x, int z) {
      Tile tile = this.tiles[plane][x][z];
      if (tile != null) {
         for (int i = 0; i < tile.objectCount; ++i) {
            GameObject2 object = tile.objects[i];
            if ((int) (object.packed >>> 14 & 3L) == 2 && object.startX == x && object.startZ == z) {
               return object.packed;
            }
         }
      }
      return 0L;
   }

   /** The floor decoration's tag, or 0. */
   public long getSceneSpriteB(int plane, int x, int z) {
      Tile tile = this.tiles[plane][x][z];
      return tile == null || tile.groundDecoration == null ? 0L : tile.groundDecoration.key;
   }

   /** The config of whatever on the tile carries tag, or -1. */
   public int getConfig(int plane, int x, int z, long tag) {
      Tile tile = this.tiles[plane][x][z];
      if (tile == null) {
         return -1;
      }
      if (tile.wall != null && tile.wall.tag == tag) {
         return tile.wall.size;
      }
      if (tile.wallDecoration != null && tile.wallDecoration.tag == tag) {
         return tile.wallDecoration.config;
      }
      if (tile.groundDecoration != null && tile.groundDecoration.key == tag) {
         return tile.groundDecoration.flags;
      }
      int index = this.indexOf(plane, x, z, tag);
      return index >= 0 ? tile.objects[index].config : -1;
   }

   /** Where among the tile's objects the one with tag is, or -1. */
   public int indexOf(int plane, int x, int z, long tag) {
      Tile tile = this.tiles[plane][x][z];
      if (tile != null) {
         for (int i = 0; i < tile.objectCount; ++i) {
            if (tile.objects[i].packed == tag) {
               return i;
            }
         }
      }
      return -1;
   }

   /**
    * Evens out the shading between a model on the tile and the models on the tiles next to it
    * (over the sizeX by sizeZ footprint and one tile round it): walls, floor decorations and
    * objects that are still unlit Masks.
    */
   public void placeModel(Mask model, int plane, int x, int z, int sizeX, int sizeZ) {
      int base = this.heightAt(plane, x * 128 + 64, z * 128 + 64);
      for (int tx = x - 1; tx <= x + sizeX; ++tx) {
         for (int tz = z - 1; tz <= z + sizeZ; ++tz) {
            if (tx < 0 || tz < 0 || tx >= this.width || tz >= this.length || tx >= x && tx < x + sizeX && tz >= z && tz < z + sizeZ) {
               continue;
            }
            Tile tile = this.tiles[plane][tx][tz];
            if (tile == null) {
               continue;
            }
            int dy = this.heightAt(plane, tx * 128 + 64, tz * 128 + 64) - base;
            int dx = (tx - x) * 128;
            int dz = (tz - z) * 128;
            if (tile.wall != null) {
               this.share(model, tile.wall.head, dx, dy, dz);
               this.share(model, tile.wall.tail, dx, dy, dz);
            }
            for (int i = 0; i < tile.objectCount; ++i) {
               this.share(model, tile.objects[i].renderable, dx, dy, dz);
            }
            if (tile.groundDecoration != null) {
               this.share(model, tile.groundDecoration.link, dx, dy, dz);
            }
         }
      }
   }

   private void share(Mask model, TransformNode other, int dx, int dy, int dz) {
      if (other instanceof Mask && other != model) {
         Mask.combine(model, (Mask) other, dx, dy, dz, false);
      }
   }

   /**
    * Draws the planes up to plane as seen from the camera at x, y (height), z looking with pitch
    * and yaw (2048 a turn), into the clip set up by RenderUtil.updateClip.
    */
   public void draw(int cameraX, int cameraY, int cameraZ, int pitch, int yaw, int plane) {
      ++this.frame;
      if (Rasterizer.depth != null && RenderUtil.activeCanvas == RenderUtil.secondCanvas) {
         java.util.Arrays.fill(Rasterizer.depth, 0.0F);
      }
      int pitchSin = RenderUtil.sinTable[pitch & 2047];
      int pitchCos = RenderUtil.cosTable[pitch & 2047];
      int yawSin = RenderUtil.sinTable[yaw & 2047];
      int yawCos = RenderUtil.cosTable[yaw & 2047];
      int camTileX = cameraX >> 7;
      int camTileZ = cameraZ >> 7;
      int tileCount = this.width * this.length;
      // Farthest tiles first; the order is sorted again only when the camera changes tile.
      if (this.order == null || camTileX != this.orderX || camTileZ != this.orderZ) {
         Integer[] order = new Integer[tileCount];
         for (int i = 0; i < tileCount; ++i) {
            order[i] = i;
         }
         final int cx = camTileX;
         final int cz = camTileZ;
         final int length = this.length;
         java.util.Arrays.sort(order, (p, q) -> {
            int dp = Math.max(Math.abs(p / length - cx), Math.abs(p % length - cz));
            int dq = Math.max(Math.abs(q / length - cx), Math.abs(q % length - cz));
            return Integer.compare(dq, dp);
         });
         this.order = order;
         this.orderX = camTileX;
         this.orderZ = camTileZ;
      }
      Integer[] order = this.order;
      final int length = this.length;
      int viewDistance = RenderUtil.state.viewDistance > 0 ? RenderUtil.state.viewDistance : 25;
      int[][] occluders = this.occluders(Math.min(plane, this.all - 1), cameraX, cameraY, cameraZ, viewDistance);
      for (int p = 0; p <= plane && p < this.all; ++p) {
         for (Integer index : order) {
            int x = index / length;
            int z = index % length;
            if (Math.abs(x - camTileX) > viewDistance || Math.abs(z - camTileZ) > viewDistance) {
               continue;
            }
            Tile tile = this.tiles[p][x][z];
            if (tile == null || occluders.length > 0 && this.hidden(tile, x, z, occluders, cameraX, cameraY, cameraZ)) {
               continue;
            }
            if (tile.path != null) {
               this.drawGround(p, x, z, tile.path, cameraX, cameraY, cameraZ, pitchSin, pitchCos, yawSin, yawCos);
            }
            if (tile.groundDecoration != null) {
               this.drawNode(tile.groundDecoration.link, 0, x * 128 + 64, tile.groundDecoration.size, z * 128 + 64, cameraX, cameraY, cameraZ, pitchSin, pitchCos,
                     yawSin, yawCos, tile.groundDecoration.key);
            }
            if (tile.wall != null) {
               SceneRegion wall = tile.wall;
               this.drawNode(wall.head, 0, wall.tileX, wall.offset, wall.tileY, cameraX, cameraY, cameraZ, pitchSin, pitchCos, yawSin,
                     yawCos, wall.tag);
               this.drawNode(wall.tail, 0, wall.tileX, wall.offset, wall.tileY, cameraX, cameraY, cameraZ, pitchSin, pitchCos, yawSin,
                     yawCos, wall.tag);
            }
            if (tile.wallDecoration != null) {
               SpriteSet decoration = tile.wallDecoration;
               this.drawNode(decoration.head, 0, decoration.x, decoration.height, decoration.z, cameraX, cameraY, cameraZ,
                     pitchSin, pitchCos, yawSin, yawCos, decoration.tag);
               this.drawNode(decoration.tail, 0, decoration.x, decoration.height, decoration.z, cameraX, cameraY, cameraZ,
                     pitchSin, pitchCos, yawSin, yawCos, decoration.tag);
            }
            for (int i = 0; i < tile.objectCount; ++i) {
               GameObject2 object = tile.objects[i];
               // A multi-tile object is drawn once, at the first of its tiles reached.
               if (object.refCount != this.frame) {
                  object.refCount = this.frame;
                  this.drawNode(object.renderable, object.orientation, object.centerX, object.height, object.centerZ, cameraX, cameraY,
                        cameraZ, pitchSin, pitchCos, yawSin, yawCos, object.packed);
               }
            }
         }
      }
      pending = false;
   }

   /**
    * The faces of plane (see faces) that can hide something this frame: those reaching within
    * viewDistance tiles of the camera, with the camera off their plane (on either side of a
    * wall, above or below a floor).
    */
   private int[][] occluders(int plane, int cameraX, int cameraY, int cameraZ, int viewDistance) {
      if (plane < 0 || plane >= faces.length) {
         return new int[0][];
      }
      int[][] found = new int[faceCount[plane]][];
      int count = 0;
      int reach = (viewDistance + 1) * 128;
      for (int i = 0; i < faceCount[plane]; ++i) {
         int[] face = faces[plane][i];
         if (face[2] < cameraX - reach || face[1] > cameraX + reach || face[4] < cameraZ - reach || face[3] > cameraZ + reach) {
            continue;
         }
         int across = face[0] == 1 ? face[1] - cameraX : face[0] == 2 ? face[3] - cameraZ : face[5] - cameraY;
         if (across != 0) {
            found[count++] = face;
         }
      }
      return java.util.Arrays.copyOf(found, count);
   }

   /** Some fine units round the boxes, for the sine tables' rounding when models are turned. */
   private static final int MARGIN = 16;

   /**
    * Whether everything on the tile lies behind one of the faces: its box, the tile's ground and
    * the bounds of its models (and MARGIN round them), is inside the shadow a face casts away
    * from the camera. A model whose bounds are not known (not an AnimatedModel) keeps the tile.
    */
   private boolean hidden(Tile tile, int tileX, int tileZ, int[][] occluders, int cameraX, int cameraY, int cameraZ) {
      // minX, maxX, minY, maxY, minZ, maxZ in fine units, heights growing downwards.
      int[] box = {Integer.MAX_VALUE, Integer.MIN_VALUE, Integer.MAX_VALUE, Integer.MIN_VALUE, Integer.MAX_VALUE, Integer.MIN_VALUE};
      int x = tileX * 128;
      int z = tileZ * 128;
      if (tile.path != null) {
         for (int height : tile.path.heights) {
            extend(box, x, x + 128, height, height, z, z + 128);
         }
      }
      // A bigger box is behind a face only if the ground is, so the models' bounds are measured
      // only then.
      if (box[0] <= box[1] && !behind(box, occluders, cameraX, cameraY, cameraZ)) {
         return false;
      }
      boolean known = true;
      if (tile.groundDecoration != null) {
         known &= extend(box, tile.groundDecoration.link, x + 64, tile.groundDecoration.size, z + 64);
      }
      if (tile.wall != null) {
         known &= extend(box, tile.wall.head, tile.wall.tileX, tile.wall.offset, tile.wall.tileY);
         known &= extend(box, tile.wall.tail, tile.wall.tileX, tile.wall.offset, tile.wall.tileY);
      }
      if (tile.wallDecoration != null) {
         SpriteSet decoration = tile.wallDecoration;
         known &= extend(box, decoration.head, decoration.x, decoration.height, decoration.z);
         known &= extend(box, decoration.tail, decoration.x, decoration.height, decoration.z);
      }
      for (int i = 0; i < tile.objectCount; ++i) {
         GameObject2 object = tile.objects[i];
         known &= extend(box, object.renderable, object.centerX, object.height, object.centerZ);
      }
      return known && box[0] <= box[1] && behind(box, occluders, cameraX, cameraY, cameraZ);
   }

   /** Whether all eight corners of the box (and MARGIN round it) lie behind one of the faces. */
   private static boolean behind(int[] box, int[][] occluders, int cameraX, int cameraY, int cameraZ) {
      for (int[] face : occluders) {
         boolean covered = true;
         for (int corner = 0; corner < 8 && covered; ++corner) {
            long px = box[(corner & 1) == 0 ? 0 : 1] + ((corner & 1) == 0 ? -MARGIN : MARGIN) - cameraX;
            long py = box[(corner & 2) == 0 ? 2 : 3] + ((corner & 2) == 0 ? -MARGIN : MARGIN) - cameraY;
            long pz = box[(corner & 4) == 0 ? 4 : 5] + ((corner & 4) == 0 ? -MARGIN : MARGIN) - cameraZ;
            if (face[0] == 1) {
               covered = through(face[1] - cameraX, px, pz, face[3] - cameraZ, face[4] - cameraZ, py, face[5] - cameraY, face[6] - cameraY);
            } else if (face[0] == 2) {
               covered = through(face[3] - cameraZ, pz, px, face[1] - cameraX, face[2] - cameraX, py, face[5] - cameraY, face[6] - cameraY);
            } else {
               covered = through(face[5] - cameraY, py, px, face[1] - cameraX, face[2] - cameraX, pz, face[3] - cameraZ, face[4] - cameraZ);
            }
         }
         if (covered) {
            return true;
         }
      }
      return false;
   }

   /**
    * Whether the line from the camera to a point passes through a face before reaching it, all
    * relative to the camera: the face's plane is at distance across along its normal and the
    * point at distance depth, strictly beyond; where the line crosses the plane, the two other
    * coordinates (u, w of the point scaled by across / depth) fall within the face's ranges.
    */
   private static boolean through(long across, long depth, long u, long u0, long u1, long w, long w0, long w1) {
      if (across < 0) {
         across = -across;
         depth = -depth;
      }
      return across > 0 && depth > across && u0 * depth <= u * across && u * across <= u1 * depth && w0 * depth <= w * across
            && w * across <= w1 * depth;
   }

   private static void extend(int[] box, int minX, int maxX, int minY, int maxY, int minZ, int maxZ) {
      box[0] = Math.min(box[0], minX);
      box[1] = Math.max(box[1], maxX);
      box[2] = Math.min(box[2], minY);
      box[3] = Math.max(box[3], maxY);
      box[4] = Math.min(box[4], minZ);
      box[5] = Math.max(box[5], maxZ);
   }

   /** Widens box by a model drawn at x, y, z, turned any way; false when its bounds are unknown. */
   private static boolean extend(int[] box, TransformNode node, int x, int y, int z) {
      if (node == null) {
         return true;
      }
      if (!(node instanceof AnimatedModel)) {
         return false;
      }
      AnimatedModel model = (AnimatedModel) node;
      model.calculateBounds();
      extend(box, x - model.radius, x + model.radius, y - model.sceneValue, y + model.height - model.sceneValue, z - model.radius,
            z + model.radius);
      return true;
   }

   private void drawNode(TransformNode node, int orientation, int x, int y, int z, int cameraX, int cameraY, int cameraZ, int pitchSin,
                         int pitchCos, int yawSin, int yawCos, long tag) {
      if (node != null) {
         node.forwardDraw(orientation, pitchSin, pitchCos, yawSin, yawCos, x - cameraX, y - cameraY, z - cameraZ, tag);
      }
   }

   /**
    * Draws a tile's ground as two triangles, shaded from corner to corner (a shaped tile split by
    * its mask, see drawShaped), and matches a pending click on this plane against them.
    */
   private void drawGround(int plane, int x, int z, TileDecor ground, int cameraX, int cameraY, int cameraZ, int pitchSin, int pitchCos,
                           int yawSin, int yawCos) {
      RenderState state = RenderUtil.state;
      int[] sx = new int[4];
      int[] sy = new int[4];
      float[] sz = new float[4];
      int[] viewX = new int[4];
      int[] viewY = new int[4];
      int[] viewZ = new int[4];
      int[] cornerX = {x * 128, x * 128 + 128, x * 128 + 128, x * 128};
      int[] cornerZ = {z * 128, z * 128, z * 128 + 128, z * 128 + 128};
      for (int i = 0; i < 4; ++i) {
         int vx = cornerX[i] - cameraX;
         int vy = ground.heights[i] - cameraY;
         int vz = cornerZ[i] - cameraZ;
         int t = vz * yawSin + vx * yawCos >> 16;
         vz = vz * yawCos - vx * yawSin >> 16;
         vx = t;
         t = vy * pitchCos - vz * pitchSin >> 16;
         vz = vy * pitchSin + vz * pitchCos >> 16;
         vy = t;
         if (vz < 50) {
            return;
         }
         sx[i] = state.centerX + vx * Canvas.ZOOM / vz;
         sy[i] = state.centerY + vy * Canvas.ZOOM / vz;
         sz[i] = vz;
         viewX[i] = vx;
         viewY[i] = vy;
         viewZ[i] = vz;
      }
      int[] colours = ground.hasOverlay() ? ground.overlay : ground.colours;
      state.alpha = 256;
      byte[] mask = shapeMask(ground);
      if (mask != null) {
         drawShaped(ground, mask, viewX, viewY, viewZ);
      } else {
         drawQuad(sx, sy, sz, colours, ground.texture, viewX, viewY, viewZ);
      }
      if (pending && plane == pendingPlane) {
         // The click is in clip pixels from the clip's corner, as the triangles are.
         if (inside(pendingX, pendingY, sx[0], sy[0], sx[1], sy[1], sx[2], sy[2])
               || inside(pendingX, pendingY, sx[0], sy[0], sx[2], sy[2], sx[3], sy[3])) {
            resolvedX = x;
            resolvedY = z;
         }
      }
   }

   /** The cells a side that a shaped tile is split into, and the masks it is split by (MaskSet). */
   private static final int SPLIT = 8;
   /**
    * A quad's two triangles: with a texture, mapped from the tile's corners (its top left on the
    * north-west corner, its top edge running east and its left edge south), else shaded by c.
    */
   private static void drawQuad(int[] sx, int[] sy, float[] sz, int[] c, int texture, int[] viewX, int[] viewY, int[] viewZ) {
      if (texture >= 0) {
         RenderUtil.renderPolygon(sx[0], sy[0], sx[1], sy[1], sx[2], sy[2], sz[0], sz[1], sz[2], c[0] & 127, c[1] & 127,
               c[2] & 127, viewX[3], viewY[3], viewZ[3], viewX[2], viewY[2], viewZ[2], viewX[0], viewY[0], viewZ[0], texture);
         RenderUtil.renderPolygon(sx[0], sy[0], sx[2], sy[2], sx[3], sy[3], sz[0], sz[2], sz[3], c[0] & 127, c[2] & 127,
               c[3] & 127, viewX[3], viewY[3], viewZ[3], viewX[2], viewY[2], viewZ[2], viewX[0], viewY[0], viewZ[0], texture);
      } else {
         RenderUtil.drawSprite(sx[0], sy[0], sx[1], sy[1], sx[2], sy[2], sz[0], sz[1], sz[2], c[0], c[1], c[2]);
         RenderUtil.drawSprite(sx[0], sy[0], sx[2], sy[2], sx[3], sy[3], sz[0], sz[2], sz[3], c[0], c[2], c[3]);
      }
   }

   private static MaskSet shapeMasks;

   /**
    * The mask of the part of a tile its overlay covers, or null when the overlay covers all of it
    * or there is none. placeTile's shape is the map's overlay shape plus one (0 with no overlay);
    * as the world map reads the shapes (MapSquare.drawOverlay), shape 0 covers the whole tile and
    * shapes 1 to 8 the masks MaskSet.build makes. The program holds no mask for a higher shape,
    * which is drawn whole.
    */
   private static byte[] shapeMask(TileDecor ground) {
      int shape = ground.shape - 1;
      if (shapeMasks == null) {
         shapeMasks = MaskSet.build(SPLIT);
      }
      if (shape < 1 || shape > shapeMasks.masks.length) {
         return null;
      }
      return shapeMasks.masks[shape - 1][ground.rotation & 3];
   }

   /**
    * Draws a shaped tile cell by cell of its mask: the overlay where the mask covers the cell, the
    * underlay elsewhere, a quad for each run of like cells along a mask row. Mask rows run south
    * from the tile's north edge and columns east from its west edge; the points' view positions
    * and colours are blended between the tile's corners. A part whose colour is 12345678 (no
    * underlay, or an overlay that shows nothing) is left out.
    */
   private static void drawShaped(TileDecor ground, byte[] mask, int[] viewX, int[] viewY, int[] viewZ) {
      RenderState state = RenderUtil.state;
      int[] sx = new int[4];
      int[] sy = new int[4];
      float[] sz = new float[4];
      int[] c = new int[4];
      for (int row = 0; row < SPLIT; ++row) {
         int col = 0;
         while (col < SPLIT) {
            boolean covered = mask[row * SPLIT + col] != 0;
            int end = col + 1;
            while (end < SPLIT && mask[row * SPLIT + end] != 0 == covered) {
               ++end;
            }
            int[] colours = covered ? ground.overlay : ground.colours;
            if (colours[0] != 12345678) {
               // The run's corners south-west, south-east, north-east, north-west, in cells east
               // and north of the tile's south-west corner.
               int south = SPLIT - row - 1;
               int[] east = {col, end, end, col};
               int[] north = {south, south, south + 1, south + 1};
               for (int i = 0; i < 4; ++i) {
                  int vx = blend(viewX, east[i], north[i]);
                  int vy = blend(viewY, east[i], north[i]);
                  int vz = blend(viewZ, east[i], north[i]);
                  sx[i] = state.centerX + vx * Canvas.ZOOM / vz;
                  sy[i] = state.centerY + vy * Canvas.ZOOM / vz;
                  sz[i] = vz;
                  c[i] = blend(colours, east[i], north[i]);
               }
               // Textured as the whole tile is, from its own corners, so the cells join up.
               drawQuad(sx, sy, sz, c, covered ? ground.texture : -1, viewX, viewY, viewZ);
            }
            col = end;
         }
      }
   }

   /** The value at east, north (in cells) blended between the corner values sw, se, ne, nw. */
   private static int blend(int[] corners, int east, int north) {
      long west = SPLIT - east;
      long south = SPLIT - north;
      return (int) ((corners[0] * west * south + corners[1] * east * south + corners[2] * east * north + corners[3] * west * north)
            / (SPLIT * SPLIT));
   }

   private static boolean inside(int px, int py, int x0, int y0, int x1, int y1, int x2, int y2) {
      long a = (long) (x1 - x0) * (py - y0) - (long) (y1 - y0) * (px - x0);
      long b = (long) (x2 - x1) * (py - y1) - (long) (y2 - y1) * (px - x1);
      long c = (long) (x0 - x2) * (py - y2) - (long) (y0 - y2) * (px - x2);
      return a >= 0 && b >= 0 && c >= 0 || a <= 0 && b <= 0 && c <= 0;
   }
}
