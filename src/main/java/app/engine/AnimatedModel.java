package app.engine;

import java.util.Map;

/**
 * A lit model, made by Mask.light: vertices, faces with their lit corner colours, and what
 * animation frames move. Colours are HSL palette indices per corner; a face whose third colour
 * is -1 is flat in its first colour and -2 is not drawn. A textured face keeps light levels
 * (0 to 127) in place of colours. Coordinates are as in Mask: y grows downwards.
 */
public class AnimatedModel extends TransformNode {

   public int vertexCount;
   public int[] verticesX;
   public int[] verticesY;
   public int[] verticesZ;

   public int faceCount;
   public int[] indicesA;
   public int[] indicesB;
   public int[] indicesC;
   public int[] faceColorsA;
   public int[] faceColorsB;
   public int[] faceColorsC;
   public short[] faceTextures;
   /** Face alpha, 0 opaque to 255 clear; null when every face is opaque. */
   public byte[] faceAlphas;
   public byte[] facePriorities;
   public byte priority;
   public boolean hasAlpha;

   /** Vertices and faces by animation label. */
   public int[][] vertexLabels;
   public int[][] faceLabels;

   /** Room reserved by setSize, filled by merge: vertices, faces and textured faces. */
   public int sizeX;
   public int sizeY;
   public int sizeZ;

   /** Per-model data kept by whoever built it. */
   public Map cache;

   /** Set for models standing on a single tile. */
   public boolean isLocked;
   public boolean flagged;

   /**
    * A tint blended over every face while tintMode is not 0: hue, saturation, lightness (-1 to
    * leave one alone) and the amount (out of 256), and the height the tint was taken at.
    */
   public int tintA;
   public int tintB;
   public int tintC;
   public int tintMode;
   public short scaleY;

   /** Set by calculateBounds: the vertical span, and the farthest reach from the y axis. */
   public int height;
   public int radius;
   private boolean boundsValid;

   /** Scratch space for drawing, reused while the vertex count allows. */
   private static int[] screenX = new int[0];
   private static int[] screenY = new int[0];
   private static float[] screenZ = new float[0];
   private static int[] viewX = new int[0];
   private static int[] viewY = new int[0];
   private static int[] viewZ = new int[0];

   public AnimatedModel() {
   }

   /** Makes room for the given numbers of vertices, faces and textured faces. */
   public void setSize(int vertices, int faces, int texturedFaces) {
      this.verticesX = new int[vertices];
      this.verticesY = new int[vertices];
      this.verticesZ = new int[vertices];
      this.indicesA = new int[faces];
      this.indicesB = new int[faces];
      this.indicesC = new int[faces];
      this.faceColorsA = new int[faces];
      this.faceColorsB = new int[faces];
      this.faceColorsC = new int[faces];
      this.sizeX = vertices;
      this.sizeY = faces;
      this.sizeZ = texturedFaces;
   }

   /**
    * Appends the other model's vertices and faces after the ones already merged; sizeX, sizeY and
    * sizeZ count what has been merged so far.
    */
   public void merge(AnimatedModel other) {
      if (other == null) {
         return;
      }
      int vertexBase = this.sizeX;
      int faceBase = this.sizeY;
      if (other.faceTextures != null && this.faceTextures == null) {
         this.faceTextures = new short[this.indicesA.length];
         java.util.Arrays.fill(this.faceTextures, (short) -1);
      }
      if (other.faceAlphas != null && this.faceAlphas == null) {
         this.faceAlphas = new byte[this.indicesA.length];
      }
      if (other.facePriorities != null && this.facePriorities == null) {
         this.facePriorities = new byte[this.indicesA.length];
         java.util.Arrays.fill(this.facePriorities, this.priority);
      }
      System.arraycopy(other.verticesX, 0, this.verticesX, vertexBase, other.vertexCount);
      System.arraycopy(other.verticesY, 0, this.verticesY, vertexBase, other.vertexCount);
      System.arraycopy(other.verticesZ, 0, this.verticesZ, vertexBase, other.vertexCount);
      int textured = 0;
      for (int f = 0; f < other.faceCount; ++f) {
         int face = faceBase + f;
         this.indicesA[face] = other.indicesA[f] + vertexBase;
         this.indicesB[face] = other.indicesB[f] + vertexBase;
         this.indicesC[face] = other.indicesC[f] + vertexBase;
         this.faceColorsA[face] = other.faceColorsA[f];
         this.faceColorsB[face] = other.faceColorsB[f];
         this.faceColorsC[face] = other.faceColorsC[f];
         if (this.faceTextures != null) {
            this.faceTextures[face] = other.faceTextures != null ? other.faceTextures[f] : -1;
            if (this.faceTextures[face] != -1) {
               ++textured;
            }
         }
         if (this.faceAlphas != null) {
            this.faceAlphas[face] = other.faceAlphas != null ? other.faceAlphas[f] : 0;
         }
         if (this.facePriorities != null) {
            this.facePriorities[face] = other.facePriorities != null ? other.facePriorities[f] : other.priority;
         }
      }
      this.hasAlpha |= other.hasAlpha;
      this.sizeX = vertexBase + other.vertexCount;
      this.sizeY = faceBase + other.faceCount;
      this.sizeZ += textured;
      this.vertexCount = this.sizeX;
      this.faceCount = this.sizeY;
      this.boundsValid = false;
   }

   /**
    * A model to animate or move without touching this one: the vertex arrays are copied, and the
    * face alphas too unless shareAlpha is set; everything else is shared.
    */
   public AnimatedModel copy(boolean shareAlpha) {
      AnimatedModel model = new AnimatedModel();
      model.vertexCount = this.vertexCount;
      model.verticesX = java.util.Arrays.copyOf(this.verticesX, this.vertexCount);
      model.verticesY = java.util.Arrays.copyOf(this.verticesY, this.vertexCount);
      model.verticesZ = java.util.Arrays.copyOf(this.verticesZ, this.vertexCount);
      model.faceCount = this.faceCount;
      model.indicesA = this.indicesA;
      model.indicesB = this.indicesB;
      model.indicesC = this.indicesC;
      model.faceColorsA = this.faceColorsA;
      model.faceColorsB = this.faceColorsB;
      model.faceColorsC = this.faceColorsC;
      model.faceTextures = this.faceTextures;
      model.faceAlphas = shareAlpha || this.faceAlphas == null ? this.faceAlphas : this.faceAlphas.clone();
      model.facePriorities = this.facePriorities;
      model.priority = this.priority;
      model.hasAlpha = this.hasAlpha;
      model.vertexLabels = this.vertexLabels;
      model.faceLabels = this.faceLabels;
      model.sizeX = this.sizeX;
      model.sizeY = this.sizeY;
      model.sizeZ = this.sizeZ;
      model.sceneValue = this.sceneValue;
      model.height = this.height;
      model.radius = this.radius;
      model.boundsValid = this.boundsValid;
      return model;
   }

   /** Measures the height above y 0 (sceneValue), the vertical span and the reach from the y axis. */
   public void calculateBounds() {
      int top = 0;
      int bottom = 0;
      long reach = 0L;
      for (int v = 0; v < this.vertexCount; ++v) {
         int y = this.verticesY[v];
         top = Math.max(top, -y);
         bottom = Math.max(bottom, y);
         long x = this.verticesX[v];
         long z = this.verticesZ[v];
         reach = Math.max(reach, x * x + z * z);
      }
      this.sceneValue = top;
      this.height = top + bottom;
      this.radius = (int) Math.ceil(Math.sqrt((double) reach));
      this.boundsValid = true;
   }

   /** Marks the bounds stale after the vertices moved; they are measured again when needed. */
   public void invalidate() {
      this.boundsValid = false;
   }

   public void translate(int x, int y, int z) {
      for (int v = 0; v < this.vertexCount; ++v) {
         this.verticesX[v] += x;
         this.verticesY[v] += y;
         this.verticesZ[v] += z;
      }
      this.boundsValid = false;
   }

   /** Scales each axis by the value / 128. */
   public void scale(int x, int y, int z) {
      for (int v = 0; v < this.vertexCount; ++v) {
         this.verticesX[v] = this.verticesX[v] * x / 128;
         this.verticesY[v] = this.verticesY[v] * y / 128;
         this.verticesZ[v] = this.verticesZ[v] * z / 128;
      }
      this.boundsValid = false;
   }

   /** A quarter turn about the y axis: (x, z) becomes (z, -x). */
   public void rotate90() {
      for (int v = 0; v < this.vertexCount; ++v) {
         int x = this.verticesX[v];
         this.verticesX[v] = this.verticesZ[v];
         this.verticesZ[v] = -x;
      }
      this.boundsValid = false;
   }

   public void rotate180() {
      for (int v = 0; v < this.vertexCount; ++v) {
         this.verticesX[v] = -this.verticesX[v];
         this.verticesZ[v] = -this.verticesZ[v];
      }
      this.boundsValid = false;
   }

   /** Three quarter turns about the y axis: (x, z) becomes (-z, x). */
   public void rotate270() {
      for (int v = 0; v < this.vertexCount; ++v) {
         int z = this.verticesZ[v];
         this.verticesZ[v] = this.verticesX[v];
         this.verticesX[v] = -z;
      }
      this.boundsValid = false;
   }

   /**
    * Fits the model to the ground at x, y, z: heights holds the ground height at each tile
    * corner (128 units a tile). With copy set, a new model is returned and this one is kept.
    * fade 0 moves every vertex with the ground; otherwise only vertices whose height is below
    * fade / 65536 of the model's height move, less the higher they are.
    */
   public AnimatedModel animate(int[][] heights, int x, int y, int z, boolean copy, int fade) {
      if (!this.boundsValid) {
         this.calculateBounds();
      }
      int minX = x - this.radius;
      int maxX = x + this.radius;
      int minZ = z - this.radius;
      int maxZ = z + this.radius;
      if (minX < 0 || (maxX + 128 >> 7) >= heights.length || minZ < 0 || (maxZ + 128 >> 7) >= heights[0].length) {
         return this;
      }
      AnimatedModel model = copy ? this.copy(true) : this;
      int modelHeight = Math.max(this.sceneValue, 1);
      for (int v = 0; v < model.vertexCount; ++v) {
         int worldX = x + model.verticesX[v];
         int worldZ = z + model.verticesZ[v];
         int fracX = worldX & 127;
         int fracZ = worldZ & 127;
         int tileX = worldX >> 7;
         int tileZ = worldZ >> 7;
         int west = heights[tileX][tileZ] * (128 - fracX) + heights[tileX + 1][tileZ] * fracX >> 7;
         int east = heights[tileX][tileZ + 1] * (128 - fracX) + heights[tileX + 1][tileZ + 1] * fracX >> 7;
         int difference = (west * (128 - fracZ) + east * fracZ >> 7) - y;
         if (fade == 0) {
            model.verticesY[v] += difference;
         } else {
            int ratio = -model.verticesY[v] * 65536 / modelHeight;
            if (ratio < fade) {
               model.verticesY[v] += difference * (fade - ratio) / fade;
            }
         }
      }
      model.boundsValid = false;
      return model;
   }

   /** Moves the model into the pose of frame index of the set. */
   public void applyFrame(FrameSetLoader set, int index) {
      if (set != null && index != -1) {
         this.applyFrames(set, index, null, false);
      }
   }

   /**
    * Applies frame index of the set. With labels given, only the transforms whose labels are in
    * the list apply when inside is set, and only the others when it is not.
    */
   public void applyFrames(FrameSetLoader set, int index, int[] labels, boolean inside) {
      if (set == null || index < 0 || index >= set.frames.length || this.vertexLabels == null) {
         return;
      }
      PathBuffer frame = set.frames[index];
      if (frame == null) {
         return;
      }
      RegionData2 base = frame.source;
      // The origin the rotations and scales turn about; set by each type-0 transform.
      int[] origin = new int[3];
      for (int i = 0; i < frame.length; ++i) {
         int transform = frame.distances[i];
         int[] members = base.groupMembers[transform];
         if (labels != null && (type(base, transform) != 0) && contains(labels, members) != inside) {
            continue;
         }
         this.transform(base.groupIds[transform], members, frame.previous[i], frame.heuristics[i], frame.visited[i], origin);
      }
      this.boundsValid = false;
   }

   /**
    * Moves the model into frame of a skeletal frame set (PathState's entity frames): the bones of
    * the set's base are posed for the frame and applied, then, when the set animates alpha
    * (entry.ready), its alpha channels. This is what PathState.combine does step by step when
    * no mask splits the bones between two sets.
    */
   public void applySprite(SceneLoader entry, int frame) {
      BuildType skeletons = entry.data.extraData;
      if (skeletons != null) {
         skeletons.applyTransforms(entry, frame, null, false);
         this.applyChannel(skeletons, entry.frameIndex);
      }
      if (entry.ready) {
         this.applyOverlay(entry, frame);
      }
   }

   /**
    * Applies the bones of skeletons, posed by BuildType.applyTransforms, in bind pose
    * frameIndex: each bone's world matrix (its local matrix times its parents') is brought up to
    * date, and the vertices bound to a bone follow it (Skeleton.getSkinMatrix). A vertex is bound
    * to the bone its label names (label n, bone n, as Mask's label block gives them); vertices
    * whose label names no bone stay where they are.
    */
   public void applyChannel(BuildType skeletons, int frameIndex) {
      if (skeletons == null || !(skeletons.label instanceof Skeleton[])) {
         return;
      }
      Skeleton[] bones = (Skeleton[]) skeletons.label;
      for (Skeleton bone : bones) {
         bone.updateWorldMatrix();
      }
      if (this.vertexLabels == null) {
         return;
      }
      for (int label = 0; label < bones.length && label < this.vertexLabels.length; ++label) {
         int[] vertices = this.vertexLabels[label];
         if (vertices == null || vertices.length == 0 || frameIndex >= bones[label].bindMatrices.length) {
            continue;
         }
         float[] m = bones[label].getSkinMatrix(frameIndex).values;
         for (int v : vertices) {
            float x = this.verticesX[v];
            float y = this.verticesY[v];
            float z = this.verticesZ[v];
            // Row vectors, as Matrix4 keeps them: v' = v * M.
            this.verticesX[v] = Math.round(x * m[0] + y * m[4] + z * m[8] + m[12]);
            this.verticesY[v] = Math.round(x * m[1] + y * m[5] + z * m[9] + m[13]);
            this.verticesZ[v] = Math.round(x * m[2] + y * m[6] + z * m[10] + m[14]);
         }
      }
      this.boundsValid = false;
   }

   /**
    * Applies the alpha channels of a skeletal frame set at frame: each alpha group of the base
    * (group type 5) with a curve in the set's front grid changes its faces' alpha by the curve's
    * value there, in the steps a type 5 frame transform uses (8 alpha levels a unit). The alphas
    * are this model's own only when it was copied without sharing them (copy(false)).
    */
   public void applyOverlay(SceneLoader entry, int frame) {
      RegionData2 base = entry.data;
      if (entry.frontGrid == null) {
         return;
      }
      int[] origin = new int[3];
      for (int group = 0; group < base.groupCount && group < entry.frontGrid.length; ++group) {
         FloatCurve[] channels = entry.frontGrid[group];
         if (channels == null || channels[0] == null || base.groupIds[group] != 5) {
            continue;
         }
         this.transform(5, base.groupMembers[group], (int) channels[0].sampleAt(frame), 0, 0, origin);
      }
   }

   private static int type(RegionData2 base, int transform) {
      return base.groupIds[transform];
   }

   private static boolean contains(int[] labels, int[] members) {
      for (int member : members) {
         for (int label : labels) {
            if (label == member) {
               return true;
            }
         }
      }
      return false;
   }

   /**
    * One transform over the vertices (or, for type 5, faces) of the given labels: 0 sets the
    * origin to their centre moved by dx, dy, dz; 1 moves them; 2 turns them about the origin by
    * dx, dy, dz (256 a turn; z, then x, then y); 3 scales them about the origin (128 for none);
    * 5 adds dx * 8 to the faces' alpha.
    */
   private void transform(int type, int[] labels, int dx, int dy, int dz, int[] origin) {
      if (type == 0) {
         long sumX = 0L, sumY = 0L, sumZ = 0L;
         int count = 0;
         for (int label : labels) {
            if (label < this.vertexLabels.length) {
               for (int v : this.vertexLabels[label]) {
                  sumX += this.verticesX[v];
                  sumY += this.verticesY[v];
                  sumZ += this.verticesZ[v];
                  ++count;
               }
            }
         }
         if (count > 0) {
            origin[0] = (int) (sumX / count) + dx;
            origin[1] = (int) (sumY / count) + dy;
            origin[2] = (int) (sumZ / count) + dz;
         } else {
            origin[0] = dx;
            origin[1] = dy;
            origin[2] = dz;
         }
      } else if (type == 5) {
         if (this.faceLabels == null || this.faceAlphas == null) {
            return;
         }
         for (int label : labels) {
            if (label < this.faceLabels.length) {
               for (int f : this.faceLabels[label]) {
                  int alpha = (this.faceAlphas[f] & 255) + dx * 8;
                  this.faceAlphas[f] = (byte) (alpha < 0 ? 0 : (alpha > 255 ? 255 : alpha));
               }
            }
         }
      } else {
         for (int label : labels) {
            if (label >= this.vertexLabels.length) {
               continue;
            }
            for (int v : this.vertexLabels[label]) {
               if (type == 1) {
                  this.verticesX[v] += dx;
                  this.verticesY[v] += dy;
                  this.verticesZ[v] += dz;
               } else if (type == 2) {
                  int x = this.verticesX[v] - origin[0];
                  int y = this.verticesY[v] - origin[1];
                  int z = this.verticesZ[v] - origin[2];
                  int angleX = (dx & 255) * 8;
                  int angleY = (dy & 255) * 8;
                  int angleZ = (dz & 255) * 8;
                  int sin = RenderUtil.sinTable[angleZ];
                  int cos = RenderUtil.cosTable[angleZ];
                  int t = y * sin + x * cos >> 16;
                  y = y * cos - x * sin >> 16;
                  x = t;
                  sin = RenderUtil.sinTable[angleX];
                  cos = RenderUtil.cosTable[angleX];
                  t = y * cos - z * sin >> 16;
                  z = y * sin + z * cos >> 16;
                  y = t;
                  sin = RenderUtil.sinTable[angleY];
                  cos = RenderUtil.cosTable[angleY];
                  t = z * sin + x * cos >> 16;
                  z = z * cos - x * sin >> 16;
                  x = t;
                  this.verticesX[v] = x + origin[0];
                  this.verticesY[v] = y + origin[1];
                  this.verticesZ[v] = z + origin[2];
               } else if (type == 3) {
                  this.verticesX[v] = (this.verticesX[v] - origin[0]) * dx / 128 + origin[0];
                  this.verticesY[v] = (this.verticesY[v] - origin[1]) * dy / 128 + origin[1];
                  this.verticesZ[v] = (this.verticesZ[v] - origin[2]) * dz / 128 + origin[2];
               }
            }
         }
      }
   }

   /**
    * Draws the model in the scene. orientation turns it about its y axis (2048 a turn); the
    * camera's pitch and yaw come as sines and cosines (65536 for 1); x, y, z is the model's
    * place relative to the camera.
    */
   @Override
   public void forwardDraw(int orientation, int pitchSin, int pitchCos, int yawSin, int yawCos, int x, int y, int z, long tag) {
      int orientSin = RenderUtil.sinTable[orientation & 2047];
      int orientCos = RenderUtil.cosTable[orientation & 2047];
      this.project(orientSin, orientCos, 0, 65536, 0, 65536, x, y, z, yawSin, yawCos, pitchSin, pitchCos, tag);
   }

   /**
    * Draws the model on its own, as on an interface: turned by angleY (about y) and angleZ
    * (about z), 2048 a turn, placed at x, y, z, and then seen with the eye pitched by angleX
    * (about x), which turns the place too. The callers place it at zoom times the sine and
    * cosine of angleX down and ahead, which the pitch brings to zoom straight ahead.
    */
   public void draw(int angleY, int angleZ, int angleX, int x, int y, int z) {
      this.project(RenderUtil.sinTable[angleY & 2047], RenderUtil.cosTable[angleY & 2047], RenderUtil.sinTable[angleZ & 2047],
            RenderUtil.cosTable[angleZ & 2047], 0, 65536, x, y, z, 0, 65536, RenderUtil.sinTable[angleX & 2047],
            RenderUtil.cosTable[angleX & 2047], -1L);
   }

   /**
    * Like draw, but without perspective: every point is scaled by zoom / 512 whatever its
    * distance, so the model keeps its size wherever it stands.
    */
   public void drawOrthographic(int angleY, int angleZ, int angleX, int x, int y, int z, int zoom) {
      this.orthographicZoom = zoom;
      try {
         this.draw(angleY, angleZ, angleX, x, y, z);
      } finally {
         this.orthographicZoom = 0;
      }
   }

   private int orthographicZoom;

   /**
    * Turns the vertices about the model's own axes (y by the orientation, then z, then x), moves
    * them by x, y, z, turns the result by the camera's yaw (about y) and pitch (about x),
    * projects it and draws the faces far to near. A model with a tag (not -1) drawn under the
    * mouse in the 3D view is noted for picking.
    */
   private void project(int orientSin, int orientCos, int rollSin, int rollCos, int tiltSin, int tiltCos, int x, int y, int z,
                        int yawSin, int yawCos, int pitchSin, int pitchCos, long tag) {
      RenderState state = RenderUtil.state;
      int count = this.vertexCount;
      if (screenX.length < count) {
         screenX = new int[count];
         screenY = new int[count];
         screenZ = new float[count];
         viewX = new int[count];
         viewY = new int[count];
         viewZ = new int[count];
      }
      for (int v = 0; v < count; ++v) {
         int vx = this.verticesX[v];
         int vy = this.verticesY[v];
         int vz = this.verticesZ[v];
         int t = vz * orientSin + vx * orientCos >> 16;
         vz = vz * orientCos - vx * orientSin >> 16;
         vx = t;
         t = vy * rollSin + vx * rollCos >> 16;
         vy = vy * rollCos - vx * rollSin >> 16;
         vx = t;
         t = vy * tiltCos - vz * tiltSin >> 16;
         vz = vy * tiltSin + vz * tiltCos >> 16;
         vy = t;
         vx += x;
         vy += y;
         vz += z;
         t = vz * yawSin + vx * yawCos >> 16;
         vz = vz * yawCos - vx * yawSin >> 16;
         vx = t;
         t = vy * pitchCos - vz * pitchSin >> 16;
         vz = vy * pitchSin + vz * pitchCos >> 16;
         vy = t;
         viewX[v] = vx;
         viewY[v] = vy;
         viewZ[v] = vz;
         if (this.orthographicZoom != 0) {
            screenX[v] = state.centerX + vx * this.orthographicZoom / Canvas.ZOOM;
            screenY[v] = state.centerY + vy * this.orthographicZoom / Canvas.ZOOM;
            screenZ[v] = Math.max(vz, 50);
         } else if (vz >= 50) {
            screenX[v] = state.centerX + vx * Canvas.ZOOM / vz;
            screenY[v] = state.centerY + vy * Canvas.ZOOM / vz;
            screenZ[v] = vz;
         } else {
            // Behind the near plane: faces using this corner are left out.
            screenZ[v] = -1.0F;
         }
      }
      Integer[] order = new Integer[this.faceCount];
      int drawn = 0;
      for (int f = 0; f < this.faceCount; ++f) {
         if (this.faceColorsC[f] == -2) {
            continue;
         }
         int a = this.indicesA[f];
         int b = this.indicesB[f];
         int c = this.indicesC[f];
         if (screenZ[a] < 0.0F || screenZ[b] < 0.0F || screenZ[c] < 0.0F) {
            continue;
         }
         // Faces turned away from the eye are not drawn: a front face runs clockwise on screen.
         long area = (long) (screenX[b] - screenX[a]) * (screenY[c] - screenY[a]) - (long) (screenX[c] - screenX[a]) * (screenY[b] - screenY[a]);
         if (area <= 0L) {
            continue;
         }
         if (this.faceAlphas != null && (this.faceAlphas[f] & 255) == 255) {
            continue;
         }
         order[drawn++] = f;
      }
      final float[] depth = screenZ;
      final byte[] priorities = this.facePriorities;
      java.util.Arrays.sort(order, 0, drawn, (p, q) -> {
         int pp = priorities != null ? priorities[p] : 0;
         int pq = priorities != null ? priorities[q] : 0;
         float dp = depth[this.indicesA[p]] + depth[this.indicesB[p]] + depth[this.indicesC[p]];
         float dq = depth[this.indicesA[q]] + depth[this.indicesB[q]] + depth[this.indicesC[q]];
         // Far faces first; among faces at one depth, lower priorities first.
         return dp != dq ? Float.compare(dq, dp) : Integer.compare(pp, pq);
      });
      boolean picking = tag != -1L && Region.mouseInViewport;
      for (int i = 0; i < drawn; ++i) {
         int f = order[i];
         this.drawFace(f, state);
         if (picking && covers(screenX[this.indicesA[f]], screenY[this.indicesA[f]], screenX[this.indicesB[f]], screenY[this.indicesB[f]],
               screenX[this.indicesC[f]], screenY[this.indicesC[f]], Region.viewportMouseX, Region.viewportMouseY)) {
            Region.hover(tag);
            picking = false;
         }
      }
   }

   private static boolean covers(int x0, int y0, int x1, int y1, int x2, int y2, int px, int py) {
      long a = (long) (x1 - x0) * (py - y0) - (long) (y1 - y0) * (px - x0);
      long b = (long) (x2 - x1) * (py - y1) - (long) (y2 - y1) * (px - x1);
      long c = (long) (x0 - x2) * (py - y2) - (long) (y0 - y2) * (px - x2);
      return a >= 0 && b >= 0 && c >= 0 || a <= 0 && b <= 0 && c <= 0;
   }

   private void drawFace(int f, RenderState state) {
      int a = this.indicesA[f];
      int b = this.indicesB[f];
      int c = this.indicesC[f];
      state.alpha = this.faceAlphas == null ? 256 : 256 - (this.faceAlphas[f] & 255);
      int colourA = this.tinted(this.faceColorsA[f]);
      int colourC = this.faceColorsC[f];
      if (this.faceTextures != null && this.faceTextures[f] != -1) {
         int lightC = colourC == -1 ? this.faceColorsA[f] : colourC;
         int lightB = colourC == -1 ? this.faceColorsA[f] : this.faceColorsB[f];
         RenderUtil.renderPolygon(screenX[a], screenY[a], screenX[b], screenY[b], screenX[c], screenY[c], screenZ[a], screenZ[b],
               screenZ[c], this.faceColorsA[f], lightB, lightC, viewX[a], viewY[a], viewZ[a], viewX[b], viewY[b], viewZ[b],
               viewX[c], viewY[c], viewZ[c], this.faceTextures[f]);
      } else if (colourC == -1) {
         RenderUtil.drawSprite(screenX[a], screenY[a], screenX[b], screenY[b], screenX[c], screenY[c], screenZ[a], screenZ[b],
               screenZ[c], colourA, 0, -1);
      } else {
         RenderUtil.drawSprite(screenX[a], screenY[a], screenX[b], screenY[b], screenX[c], screenY[c], screenZ[a], screenZ[b],
               screenZ[c], colourA, this.tinted(this.faceColorsB[f]), this.tinted(colourC));
      }
      state.alpha = 256;
   }

   /** The colour with the tint blended in by tintMode / 256 (hue, saturation and lightness each). */
   private int tinted(int hsl) {
      if (this.tintMode == 0) {
         return hsl;
      }
      int amount = this.tintMode;
      int hue = hsl >> 10 & 63;
      int saturation = hsl >> 7 & 7;
      int lightness = hsl & 127;
      if (this.tintA != -1) {
         hue += (this.tintA - hue) * amount >> 8;
      }
      if (this.tintB != -1) {
         saturation += (this.tintB - saturation) * amount >> 8;
      }
      if (this.tintC != -1) {
         lightness += (this.tintC - lightness) * amount >> 8;
      }
      return (hue & 63) << 10 | (saturation & 7) << 7 | (lightness & 127);
   }

   @Override
   public AnimatedModel getChild() {
      return this;
   }
}
