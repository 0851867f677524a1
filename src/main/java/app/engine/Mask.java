package app.engine;

/**
 * An unlit model as stored in the models archive: vertices, triangular faces with palette colours
 * (HSL) or textures, and the labels animations move them by. light turns it into an
 * AnimatedModel, which is what is drawn. A Mask placed in the scene as it is lights itself with
 * its own offsetZ (ambient) and lightZ (contrast) when drawn.
 *
 * Stored form (big-endian), one model per file:
 * <pre>
 *   ushort vertexCount, ushort faceCount, ubyte flags, byte priority
 *   vertexCount x (short x, short y, short z)
 *   faceCount x (ushort a, ushort b, ushort c)       corners, clockwise seen from the front
 *   faceCount x ushort colour                         HSL, or the texture id when textured
 *   flags & 1:  faceCount x ubyte type                0 shaded, 1 flat, 2 hidden
 *   flags & 2:  faceCount x ubyte priority            draw order within the model
 *   flags & 4:  faceCount x ubyte alpha               0 opaque to 255 clear
 *   flags & 8:  faceCount x ubyte textured            1 when the colour is a texture id
 *   flags & 16: vertexCount x ubyte label             vertex labels for animation frames
 *   flags & 32: faceCount x ubyte label               face labels for alpha frames
 * </pre>
 * Up is negative y, as on screen.
 */
public class Mask extends TransformNode {

   public int vertexCount;
   public int[] vertexX;
   public int[] vertexY;
   public int[] vertexZ;

   public int faceCount;
   /** The three corners of each face, indices into the vertex arrays. */
   public int[] centerX;
   public int[] centerY;
   public int[] centerZ;
   public short[] faceColors;
   /** Texture id per face, -1 for a plain colour; null when no face is textured. */
   public short[] faceTextures;
   /** 0 shaded, 1 flat, 2 hidden; null when every face is shaded. */
   public byte[] faceTypes;
   public byte[] facePriorities;
   /** Model-wide priority, used when facePriorities is null. */
   public byte priority;
   /** Face alpha (0 opaque to 255 clear); null when every face is opaque. */
   public byte[] faceTransparency;
   /** The alphas as loaded, before any change to faceTransparency. */
   public byte[] faceAlphas;
   /** The distinct texture ids the faces use, in first-use order. */
   public int[] textureIds;
   /** The number of textured faces. */
   public int effects;

   public int[] vertexSkins;
   public int[] labelGroups;
   /** Vertices and faces by label (the index), for animation frames. */
   public int[][] vertexGroups;
   public int[][] faceGroups;

   /** Which of the optional blocks the stored form had. */
   public int flags;
   public boolean hasAlpha;
   public boolean isTextured;

   /** The ambient and contrast a Mask placed in the scene is lit with. */
   public short offsetZ;
   public short lightZ;

   /** Whether the vertex normals below match the vertices. */
   public boolean shaded;
   int[] normalX;
   int[] normalY;
   int[] normalZ;
   int[] normalCount;

   /** Total scale applied by scale (128 each for none) and total translation in x and y. */
   public int scaleX = 128;
   public int scaleY = 128;
   public int scaleZ = 128;
   public int offsetX;
   public int offsetY;

   /** Set by prepareVertices: the horizontal bounds. sceneValue is the height above y 0. */
   public int minX;
   public int maxX;
   public int minZ;
   public int maxZ;

   public Mask() {
   }

   /** One model holding all the parts' vertices and faces, the first count entries of parts. */
   public Mask(Mask[] parts, int count) {
      boolean types = false;
      boolean priorities = false;
      boolean alphas = false;
      boolean textures = false;
      boolean skins = false;
      boolean labels = false;
      this.priority = -1;
      for (int i = 0; i < count; ++i) {
         Mask part = parts[i];
         if (part == null) {
            continue;
         }
         this.vertexCount += part.vertexCount;
         this.faceCount += part.faceCount;
         types |= part.faceTypes != null;
         alphas |= part.faceTransparency != null;
         textures |= part.faceTextures != null;
         skins |= part.vertexSkins != null;
         labels |= part.labelGroups != null;
         if (part.facePriorities != null) {
            priorities = true;
         } else if (this.priority == -1) {
            this.priority = part.priority;
         } else if (this.priority != part.priority) {
            priorities = true;
         }
      }
      if (this.priority == -1) {
         this.priority = 0;
      }
      this.vertexX = new int[this.vertexCount];
      this.vertexY = new int[this.vertexCount];
      this.vertexZ = new int[this.vertexCount];
      this.centerX = new int[this.faceCount];
      this.centerY = new int[this.faceCount];
      this.centerZ = new int[this.faceCount];
      this.faceColors = new short[this.faceCount];
      this.faceTypes = types ? new byte[this.faceCount] : null;
      this.facePriorities = priorities ? new byte[this.faceCount] : null;
      this.faceTransparency = alphas ? new byte[this.faceCount] : null;
      this.faceTextures = textures ? new short[this.faceCount] : null;
      this.vertexSkins = skins ? new int[this.vertexCount] : null;
      this.labelGroups = labels ? new int[this.faceCount] : null;
      int vertexBase = 0;
      int faceBase = 0;
      for (int i = 0; i < count; ++i) {
         Mask part = parts[i];
         if (part == null) {
            continue;
         }
         for (int v = 0; v < part.vertexCount; ++v) {
            this.vertexX[vertexBase + v] = part.vertexX[v];
            this.vertexY[vertexBase + v] = part.vertexY[v];
            this.vertexZ[vertexBase + v] = part.vertexZ[v];
            if (skins) {
               this.vertexSkins[vertexBase + v] = part.vertexSkins != null ? part.vertexSkins[v] : 0;
            }
         }
         for (int f = 0; f < part.faceCount; ++f) {
            int face = faceBase + f;
            this.centerX[face] = part.centerX[f] + vertexBase;
            this.centerY[face] = part.centerY[f] + vertexBase;
            this.centerZ[face] = part.centerZ[f] + vertexBase;
            this.faceColors[face] = part.faceColors[f];
            if (types) {
               this.faceTypes[face] = part.faceTypes != null ? part.faceTypes[f] : 0;
            }
            if (priorities) {
               this.facePriorities[face] = part.facePriorities != null ? part.facePriorities[f] : part.priority;
            }
            if (alphas) {
               this.faceTransparency[face] = part.faceTransparency != null ? part.faceTransparency[f] : 0;
            }
            if (textures) {
               this.faceTextures[face] = part.faceTextures != null ? part.faceTextures[f] : -1;
            }
            if (labels) {
               this.labelGroups[face] = part.labelGroups != null ? part.labelGroups[f] : 0;
            }
         }
         vertexBase += part.vertexCount;
         faceBase += part.faceCount;
      }
      this.faceAlphas = this.faceTransparency == null ? null : this.faceTransparency.clone();
      this.finishLoad();
   }

   /** Reads model id from the store; null while its file is not there yet. */
   public static Mask load(int id, ArchiveStore store) {
      byte[] data = store.getFile(id, 0);
      return data == null ? null : decode(data);
   }

   static Mask decode(byte[] data) {
      Reader buffer = new Reader(data);
      Mask model = new Mask();
      int vertices = buffer.readUnsignedShort();
      int faces = buffer.readUnsignedShort();
      int flags = buffer.readUnsignedByte();
      model.flags = flags;
      model.priority = buffer.readByte();
      model.vertexCount = vertices;
      model.faceCount = faces;
      model.vertexX = new int[vertices];
      model.vertexY = new int[vertices];
      model.vertexZ = new int[vertices];
      for (int v = 0; v < vertices; ++v) {
         model.vertexX[v] = buffer.readSignedShort();
         model.vertexY[v] = buffer.readSignedShort();
         model.vertexZ[v] = buffer.readSignedShort();
      }
      model.centerX = new int[faces];
      model.centerY = new int[faces];
      model.centerZ = new int[faces];
      for (int f = 0; f < faces; ++f) {
         model.centerX[f] = buffer.readUnsignedShort();
         model.centerY[f] = buffer.readUnsignedShort();
         model.centerZ[f] = buffer.readUnsignedShort();
      }
      model.faceColors = new short[faces];
      for (int f = 0; f < faces; ++f) {
         model.faceColors[f] = (short) buffer.readUnsignedShort();
      }
      if ((flags & 1) != 0) {
         model.faceTypes = new byte[faces];
         for (int f = 0; f < faces; ++f) {
            model.faceTypes[f] = buffer.readByte();
         }
      }
      if ((flags & 2) != 0) {
         model.facePriorities = new byte[faces];
         for (int f = 0; f < faces; ++f) {
            model.facePriorities[f] = buffer.readByte();
         }
      }
      if ((flags & 4) != 0) {
         model.faceTransparency = new byte[faces];
         for (int f = 0; f < faces; ++f) {
            model.faceTransparency[f] = buffer.readByte();
         }
         model.faceAlphas = model.faceTransparency.clone();
      }
      if ((flags & 8) != 0) {
         model.faceTextures = new short[faces];
         for (int f = 0; f < faces; ++f) {
            if (buffer.readUnsignedByte() == 1) {
               model.faceTextures[f] = model.faceColors[f];
               // A textured face is lit in grey: its colour keeps only the light level.
               model.faceColors[f] = 127;
            } else {
               model.faceTextures[f] = -1;
            }
         }
      }
      if ((flags & 16) != 0) {
         model.vertexSkins = new int[vertices];
         for (int v = 0; v < vertices; ++v) {
            model.vertexSkins[v] = buffer.readUnsignedByte();
         }
      }
      if ((flags & 32) != 0) {
         model.labelGroups = new int[faces];
         for (int f = 0; f < faces; ++f) {
            model.labelGroups[f] = buffer.readUnsignedByte();
         }
      }
      model.finishLoad();
      return model;
   }

   /** Fills the values that follow from the arrays: alpha and texture use, groups, height. */
   private void finishLoad() {
      this.hasAlpha = false;
      if (this.faceTransparency != null) {
         for (int f = 0; f < this.faceCount; ++f) {
            if (this.faceTransparency[f] != 0) {
               this.hasAlpha = true;
               break;
            }
         }
      }
      this.updateTextures();
      this.vertexGroups = group(this.vertexSkins, this.vertexCount);
      this.faceGroups = group(this.labelGroups, this.faceCount);
      this.prepareVertices();
   }

   private void updateTextures() {
      this.effects = 0;
      int[] ids = new int[this.faceCount];
      int distinct = 0;
      if (this.faceTextures != null) {
         for (int f = 0; f < this.faceCount; ++f) {
            int texture = this.faceTextures[f];
            if (texture == -1) {
               continue;
            }
            ++this.effects;
            boolean seen = false;
            for (int i = 0; i < distinct; ++i) {
               if (ids[i] == texture) {
                  seen = true;
                  break;
               }
            }
            if (!seen) {
               ids[distinct++] = texture;
            }
         }
      }
      this.textureIds = java.util.Arrays.copyOf(ids, distinct);
      this.isTextured = this.effects > 0;
   }

   /** For each label, the indices that carry it; null without labels. */
   static int[][] group(int[] labels, int count) {
      if (labels == null) {
         return null;
      }
      int max = 0;
      for (int i = 0; i < count; ++i) {
         max = Math.max(max, labels[i]);
      }
      int[] sizes = new int[max + 1];
      for (int i = 0; i < count; ++i) {
         ++sizes[labels[i]];
      }
      int[][] groups = new int[max + 1][];
      for (int label = 0; label <= max; ++label) {
         groups[label] = new int[sizes[label]];
         sizes[label] = 0;
      }
      for (int i = 0; i < count; ++i) {
         int label = labels[i];
         groups[label][sizes[label]++] = i;
      }
      return groups;
   }

   /** Measures the horizontal bounds and the height (sceneValue) of the vertices. */
   public void prepareVertices() {
      this.minX = this.minZ = Integer.MAX_VALUE;
      this.maxX = this.maxZ = Integer.MIN_VALUE;
      int top = 0;
      for (int v = 0; v < this.vertexCount; ++v) {
         this.minX = Math.min(this.minX, this.vertexX[v]);
         this.maxX = Math.max(this.maxX, this.vertexX[v]);
         this.minZ = Math.min(this.minZ, this.vertexZ[v]);
         this.maxZ = Math.max(this.maxZ, this.vertexZ[v]);
         top = Math.max(top, -this.vertexY[v]);
      }
      if (this.vertexCount == 0) {
         this.minX = this.maxX = this.minZ = this.maxZ = 0;
      }
      // The ground-fitting code divides by the height, so it is never 0.
      this.sceneValue = Math.max(top, 1);
   }

   public void recolor(short from, short to) {
      for (int f = 0; f < this.faceCount; ++f) {
         if (this.faceColors[f] == from) {
            this.faceColors[f] = to;
         }
      }
   }

   public void retexture(short from, short to) {
      if (this.faceTextures != null) {
         for (int f = 0; f < this.faceCount; ++f) {
            if (this.faceTextures[f] == from) {
               this.faceTextures[f] = to;
            }
         }
         this.updateTextures();
      }
   }

   /** Mirrors the model in z; faces are turned round so they still face outwards. */
   public void mirror() {
      for (int v = 0; v < this.vertexCount; ++v) {
         this.vertexZ[v] = -this.vertexZ[v];
      }
      for (int f = 0; f < this.faceCount; ++f) {
         int corner = this.centerX[f];
         this.centerX[f] = this.centerZ[f];
         this.centerZ[f] = corner;
      }
      this.updateNormals();
      this.prepareVertices();
   }

   public void translate(int x, int y, int z) {
      for (int v = 0; v < this.vertexCount; ++v) {
         this.vertexX[v] += x;
         this.vertexY[v] += y;
         this.vertexZ[v] += z;
      }
      this.offsetX += x;
      this.offsetY += y;
      this.prepareVertices();
   }

   /** Scales each axis by the value / 128. */
   public void scale(int x, int y, int z) {
      for (int v = 0; v < this.vertexCount; ++v) {
         this.vertexX[v] = this.vertexX[v] * x / 128;
         this.vertexY[v] = this.vertexY[v] * y / 128;
         this.vertexZ[v] = this.vertexZ[v] * z / 128;
      }
      this.scaleX = this.scaleX * x / 128;
      this.scaleY = this.scaleY * y / 128;
      this.scaleZ = this.scaleZ * z / 128;
      this.updateNormals();
      this.prepareVertices();
   }

   /** Marks the normals stale after the vertices moved; the next lighting works them out anew. */
   public void updateNormals() {
      this.shaded = false;
      this.normalX = null;
      this.normalY = null;
      this.normalZ = null;
      this.normalCount = null;
   }

   /** Works out the vertex normals now, so lighting the model later is quick. */
   public void applyLighting() {
      if (this.shaded) {
         return;
      }
      this.normalX = new int[this.vertexCount];
      this.normalY = new int[this.vertexCount];
      this.normalZ = new int[this.vertexCount];
      this.normalCount = new int[this.vertexCount];
      for (int f = 0; f < this.faceCount; ++f) {
         int[] normal = this.faceNormal(f);
         int[] corners = {this.centerX[f], this.centerY[f], this.centerZ[f]};
         for (int corner : corners) {
            this.normalX[corner] += normal[0];
            this.normalY[corner] += normal[1];
            this.normalZ[corner] += normal[2];
            ++this.normalCount[corner];
         }
      }
      this.shaded = true;
      this.prepareVertices();
   }

   /** The face's normal scaled to length 256. */
   int[] faceNormal(int f) {
      int a = this.centerX[f];
      int b = this.centerY[f];
      int c = this.centerZ[f];
      long ux = this.vertexX[b] - this.vertexX[a];
      long uy = this.vertexY[b] - this.vertexY[a];
      long uz = this.vertexZ[b] - this.vertexZ[a];
      long vx = this.vertexX[c] - this.vertexX[a];
      long vy = this.vertexY[c] - this.vertexY[a];
      long vz = this.vertexZ[c] - this.vertexZ[a];
      // Corners run clockwise seen from the front, so the outward normal is (c - a) x (b - a).
      double nx = vy * uz - vz * uy;
      double ny = vz * ux - vx * uz;
      double nz = vx * uy - vy * ux;
      double length = Math.sqrt(nx * nx + ny * ny + nz * nz);
      if (length == 0.0D) {
         return new int[]{0, 0, 0};
      }
      return new int[]{(int) (nx * 256.0D / length), (int) (ny * 256.0D / length), (int) (nz * 256.0D / length)};
   }

   /**
    * Evens out the shading where two models meet: a vertex of first that lies on a vertex of
    * second, moved by x, y, z, takes the sum of both normals, and so does the other. With hide
    * set, faces whose three corners all lie on the other model's vertices are hidden in both.
    */
   public static void combine(Mask first, Mask second, int x, int y, int z, boolean hide) {
      first.applyLighting();
      second.applyLighting();
      boolean[] sharedFirst = new boolean[first.vertexCount];
      boolean[] sharedSecond = new boolean[second.vertexCount];
      for (int a = 0; a < first.vertexCount; ++a) {
         int ax = first.vertexX[a] - x;
         int ay = first.vertexY[a] - y;
         int az = first.vertexZ[a] - z;
         for (int b = 0; b < second.vertexCount; ++b) {
            if (second.vertexX[b] == ax && second.vertexY[b] == ay && second.vertexZ[b] == az) {
               int nx = first.normalX[a] + second.normalX[b];
               int ny = first.normalY[a] + second.normalY[b];
               int nz = first.normalZ[a] + second.normalZ[b];
               int count = first.normalCount[a] + second.normalCount[b];
               first.normalX[a] = second.normalX[b] = nx;
               first.normalY[a] = second.normalY[b] = ny;
               first.normalZ[a] = second.normalZ[b] = nz;
               first.normalCount[a] = second.normalCount[b] = count;
               sharedFirst[a] = true;
               sharedSecond[b] = true;
            }
         }
      }
      if (hide) {
         hideShared(first, sharedFirst);
         hideShared(second, sharedSecond);
      }
   }

   private static void hideShared(Mask model, boolean[] shared) {
      for (int f = 0; f < model.faceCount; ++f) {
         if (shared[model.centerX[f]] && shared[model.centerY[f]] && shared[model.centerZ[f]]) {
            if (model.faceTypes == null) {
               model.faceTypes = new byte[model.faceCount];
            }
            model.faceTypes[f] = 2;
         }
      }
   }

   /**
    * The lit model: each face's corner colours are worked out from the light direction (x, y,
    * z) and the vertex normals, as ambient plus the diffuse part scaled by contrast. Shaded
    * faces get a light level per corner, flat faces one for the whole face.
    */
   public AnimatedModel light(int ambient, int contrast, int x, int y, int z) {
      this.applyLighting();
      int magnitude = (int) Math.sqrt((double) (x * x + y * y + z * z));
      int scaledContrast = contrast * magnitude >> 8;
      AnimatedModel model = new AnimatedModel();
      model.setSize(this.vertexCount, this.faceCount, 0);
      model.vertexCount = this.vertexCount;
      model.faceCount = this.faceCount;
      System.arraycopy(this.vertexX, 0, model.verticesX, 0, this.vertexCount);
      System.arraycopy(this.vertexY, 0, model.verticesY, 0, this.vertexCount);
      System.arraycopy(this.vertexZ, 0, model.verticesZ, 0, this.vertexCount);
      System.arraycopy(this.centerX, 0, model.indicesA, 0, this.faceCount);
      System.arraycopy(this.centerY, 0, model.indicesB, 0, this.faceCount);
      System.arraycopy(this.centerZ, 0, model.indicesC, 0, this.faceCount);
      model.priority = this.priority;
      model.faceTextures = this.faceTextures == null ? null : this.faceTextures.clone();
      model.faceAlphas = this.faceTransparency == null ? null : this.faceTransparency.clone();
      model.facePriorities = this.facePriorities;
      model.vertexLabels = this.vertexGroups;
      model.faceLabels = this.faceGroups;
      model.hasAlpha = this.hasAlpha;
      for (int f = 0; f < this.faceCount; ++f) {
         int type = this.faceTypes == null ? 0 : this.faceTypes[f];
         int colour = this.faceColors[f] & 0xffff;
         boolean textured = this.faceTextures != null && this.faceTextures[f] != -1;
         if (type == 2) {
            model.faceColorsC[f] = -2;
            continue;
         }
         if (type == 1) {
            int[] normal = this.faceNormal(f);
            int light = ambient + (x * normal[0] + y * normal[1] + z * normal[2]) / (scaledContrast + 1);
            model.faceColorsA[f] = shade(colour, light, textured);
            model.faceColorsC[f] = -1;
         } else {
            model.faceColorsA[f] = shade(colour, ambient + this.vertexLight(this.centerX[f], x, y, z, scaledContrast), textured);
            model.faceColorsB[f] = shade(colour, ambient + this.vertexLight(this.centerY[f], x, y, z, scaledContrast), textured);
            model.faceColorsC[f] = shade(colour, ambient + this.vertexLight(this.centerZ[f], x, y, z, scaledContrast), textured);
         }
      }
      model.calculateBounds();
      return model;
   }

   private int vertexLight(int v, int x, int y, int z, int scaledContrast) {
      int count = Math.max(this.normalCount[v], 1);
      return (x * this.normalX[v] + y * this.normalY[v] + z * this.normalZ[v]) / (scaledContrast * count + 1);
   }

   /** The colour for a light level: for textures the level itself, else the HSL with its lightness scaled. */
   static int shade(int hsl, int light, boolean textured) {
      if (textured) {
         return light < 2 ? 2 : (light > 126 ? 126 : light);
      }
      int lightness = (hsl & 127) * light >> 7;
      lightness = lightness < 2 ? 2 : (lightness > 126 ? 126 : lightness);
      return (hsl & 0xff80) + lightness;
   }

   /** Drawn in the scene as it is: lit with its own ambient and contrast. */
   @Override
   public AnimatedModel getChild() {
      return this.light(this.offsetZ, this.lightZ, -50, -10, -50);
   }
}
