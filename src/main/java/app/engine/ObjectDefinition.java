/*
 * Describes a placeable object and turns its model ids into cached, transformed and optionally
 * ground-fitted renderables. buildModelVariant loads parts through modelPartCache, copies the base
 * model and applies rotation, retexture, recolor, scale and translation. buildRenderable and
 * buildModel light that variant, cache it by model key, type and rotation, and then adapt it to a
 * heightmap. getOverrideDefinition and hasOverrideModels follow morphIds to other definitions,
 * while loadConfigDefinition decodes an opcode stream into a cached ElementState.
 */
package app.engine;

import app.engine.Cache.LruCache;

public final class ObjectDefinition extends BaseWidget {
    public String[] actions;
    public int width;
    public int length;
    public boolean mirrored;
    public boolean clipped;
    /**
     * Scale factors where 128 leaves an axis unchanged; any other value makes buildModelVariant
     * scale its copy.
     */
    public int scaleX;
    public int scaleY;
    public int scaleZ;
    public int translateX;
    public int translateY;
    public int translateZ;
    public boolean hasTransparency;
    public int lightMode;
    /**
     * Definition ids chosen by getOverrideDefinition; the last entry is the fallback, and -1 means
     * no override.
     */
    public int[] morphIds;
    public int varbitId;
    public int varpId;
    public int transformVarbitId;
    public int transformDefault;
    public int renderPriority;
    public int shadowLevel;
    public int[] transformIds;
    public boolean interactive;
    public LongHashMap params;
    /**
     * Shifted left by ten in the render cache keys, above the rotation and model-type bits.
     */
    public int modelKey;
    /**
     * Parallel to types when types is set; values are masked to their low 16 bits to form model
     * file ids.
     */
    public int[] modelIds;
    public int[] types;
    public String name;
    public short[] retextureFrom;
    public short[] retextureTo;
    public short[] recolorFrom;
    public short[] recolorTo;
    public int sizeXZ;
    public int heightOffset;
    public int minimumHeight;
    public boolean castsShadow;
    public int lightIntensity;
    /**
     * Negative disables ground fitting. Zero shifts every vertex by the ground height, and a
     * positive value is a height threshold for partial fitting in buildRenderable.
     */
    public int rotation;
    /**
     * Dynamic objects keep a Mask in the cache and hand each caller its own shallow copy.
     */
    public boolean dynamic;
    public boolean enabled;
    public int maxAnimation;
    public int offsetX;
    public int lightingX;
    public int lightingZ;

    public static final LruCache modelCache = new LruCache(4096, 2);
    /**
     * Model parts keyed by model id, with 65536 added for copies that hold mirrored geometry.
     */
    public static final LruCache modelPartCache = new LruCache(500, 2);
    /**
     * Keyed like heightmapCache but holding buildRenderable results; the two caches never share
     * entries.
     */
    public static final LruCache renderableCache = new LruCache(30, 2);
    public static final LruCache heightmapCache = new LruCache(30, 2);
    /**
     * Scratch holder for parts while buildModelVariant merges a multi-part model. It has room for
     * four parts and is reused by every call.
     */
    public static final Mask[] modelPartArray = new Mask[4];

    public static FileLoader sequenceStore;
    public static FileLoader modelStore;
    public static String lastLoadedName;

    /**
     * Returns the cached ElementState for id or decodes one from the store, reading opcodes until
     * 0: 1 and 2 set single characters, 3 the label, 4 an int value, 5 a keyed list of strings and
     * 6 a keyed list of ints. Missing data still yields a default with label "null" and count 0.
     */
    public static ElementState loadConfigDefinition(int id) {
        ElementState cachedDef = (ElementState) ElementState.cache.get((long) id);
        if (cachedDef != null) return cachedDef;

        byte[] data = ElementState.store.loadFile(8, id, null);
        ElementState def = new ElementState();
        def.label = "null";
        def.count = 0;

        if (data != null) {
            Reader buf = new Reader(data);
            while (true) {
                int op = buf.readUnsignedByte();
                if (op == 0) break;
                if (op == 1) {
                    def.firstChar = (char) buf.readUnsignedByte();
                } else if (op == 2) {
                    def.secondChar = (char) buf.readUnsignedByte();
                } else if (op == 3) {
                    def.label = buf.readCString();
                } else if (op == 4) {
                    def.value = buf.readInt();
                } else if (op == 5) {
                    // Opcodes 5 and 6 both set count and keys, so whichever comes later replaces
                    // the keys of the other.
                    def.count = buf.readUnsignedShort();
                    def.keys = new int[def.count];
                    def.names = new String[def.count];
                    for (int i = 0; i < def.count; ++i) {
                        def.keys[i] = buf.readInt();
                        def.names[i] = buf.readCString();
                    }
                } else if (op == 6) {
                    def.count = buf.readUnsignedShort();
                    def.keys = new int[def.count];
                    def.values = new int[def.count];
                    for (int i = 0; i < def.count; ++i) {
                        def.keys[i] = buf.readInt();
                        def.values[i] = buf.readInt();
                    }
                }
            }
        }

        // Caches the default too, so a missing file is not looked up again for this id.
        ElementState.cache.put(def, (long) id);
        return def;
    }

    /**
     * Without morphIds, answers from this definition's own transform fields. With morphIds, it is
     * true only when some target other than -1 has a transform varbit or transform ids, and this
     * definition's own fields are not consulted.
     */
    public boolean hasOverrideModels() {
        if (this.morphIds == null) {
            return this.transformVarbitId != -1 || this.transformIds != null;
        }

        for (int i = 0; i < this.morphIds.length; ++i) {
            int id = this.morphIds[i];
            if (id != -1) {
                ObjectDefinition def = MapZone.loadDefinition(id);
                if (def.transformVarbitId != -1 || def.transformIds != null) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * With types, the first entry equal to modelType decides through the readiness of its model
     * file, and an unlisted type counts as ready. Without types, only type 10 waits on files, and
     * then on all of them.
     */
    public boolean isOptionEnabled(int modelType) {
        if (this.types != null) {
            for (int i = 0; i < this.types.length; ++i) {
                if (this.types[i] == modelType) {
                    return modelStore.isFileReady(this.modelIds[i] & '\uffff', 0);
                }
            }

            return true;
        } else {
            if (this.modelIds == null) {
                return true;
            } else if (modelType != 10) {
                return true;
            } else {
                boolean ready = true;

                for (int i = 0; i < this.modelIds.length; ++i) {
                    // The non-short-circuit &= queries every model file even after one reports not
                    // ready.
                    ready &= modelStore.isFileReady(this.modelIds[i] & '\uffff', 0);
                }

                return ready;
            }
        }
    }

    /**
     * Builds or reuses a lit renderable for this type and rotation, copies it for dynamic objects,
     * then bends it to the heightmap when the rotation field is not negative. x and z are world
     * units with 128 per tile, and y is the height the model is placed at.
     */
    public TransformNode buildRenderable(int modelType, int rotation, int[][] heightmap, int x, int y, int z) {
        // Rotation fills the low three bits and modelType the next seven, below modelKey. For
        // modelKey 5, type 10 and rotation 2 the key is 2 + 80 + 5120 = 5202. Without types only
        // type 10 can build, so the type is left out.
        long cacheKey = this.types == null ? rotation + (this.modelKey << 10) : rotation + (modelType << 3) + (this.modelKey << 10);
        TransformNode renderable = (TransformNode) renderableCache.get(cacheKey);
        if (renderable == null) {
            Mask modelVariant = this.buildModelVariant(modelType, rotation);
            if (modelVariant == null) {
                return null;
            }

            // Static objects are lit into a new renderable. Dynamic ones store their lighting
            // values on the Mask and are lit in place, so the cached entry stays a Mask that can
            // be copied below.
            if (!this.dynamic) {
                renderable = modelVariant.light(this.lightingX + 64, 768 + this.lightingZ, -50, -10, -50);
            } else {
                modelVariant.offsetZ = (short) (this.lightingX + 64);
                modelVariant.lightZ = (short) (this.lightingZ + 768);
                modelVariant.applyLighting();
                renderable = modelVariant;
            }

            renderableCache.put(renderable, cacheKey);
        }

        if (this.dynamic) {
            Mask source = (Mask) renderable;
            Mask copy = new Mask();
            // Face transparency is the only array copied, so changing one instance's transparency
            // does not reach the cached model; every other array stays shared.
            if (source.faceTransparency != null) {
                copy.faceTransparency = new byte[source.faceCount];

                for (int i = 0; i < source.faceCount; ++i) {
                    copy.faceTransparency[i] = source.faceTransparency[i];
                }
            }

            copy.vertexCount = source.vertexCount;
            copy.faceCount = source.faceCount;
            copy.flags = source.flags;
            copy.vertexX = source.vertexX;
            copy.vertexY = source.vertexY;
            copy.vertexZ = source.vertexZ;
            copy.faceTypes = source.faceTypes;
            copy.facePriorities = source.facePriorities;
            copy.faceAlphas = source.faceAlphas;
            copy.textureIds = source.textureIds;
            copy.vertexSkins = source.vertexSkins;
            copy.priority = source.priority;
            copy.faceColors = source.faceColors;
            copy.faceTextures = source.faceTextures;
            copy.effects = source.effects;
            copy.centerX = source.centerX;
            copy.centerY = source.centerY;
            copy.centerZ = source.centerZ;
            copy.vertexGroups = source.vertexGroups;
            copy.faceGroups = source.faceGroups;
            copy.labelGroups = source.labelGroups;
            copy.hasAlpha = source.hasAlpha;
            copy.isTextured = source.isTextured;
            copy.offsetX = source.offsetX;
            copy.scaleZ = source.scaleZ;
            copy.offsetZ = source.offsetZ;
            copy.lightZ = source.lightZ;
            renderable = copy;
        }

        if (this.rotation >= 0) {
            if (renderable instanceof AnimatedModel) {
                // AnimatedModel results fit themselves to the ground through animate, using the
                // rotation threshold.
                renderable = ((AnimatedModel) renderable).animate(heightmap, x, y, z, true, this.rotation);
            } else if (renderable instanceof Mask) {
                Mask model = (Mask) renderable;
                // Fills minX to maxZ, which the bounds check below relies on.
                model.prepareVertices();
                int minX = model.minX + x;
                int maxX = model.maxX + x;
                int minZ = model.minZ + z;
                int maxZ = model.maxZ + z;
                // Skips fitting when the footprint reaches past the heightmap; >>7 turns world
                // units into tile indices.
                if (minX >= 0 && ((maxX + 128 >> 7) < heightmap.length) && (minZ >= 0) && ((maxZ + 128 >> 7) < heightmap[0].length)) {
                    // Only refit the model to the ground when its corners do not all lie at height y.
                    if (y != heightmap[minX >> 7][minZ >> 7] || y != heightmap[maxX + 127 >> 7][minZ >> 7] || y != heightmap[minX >> 7][maxZ + 127 >> 7] || y != heightmap[maxX + 127 >> 7][maxZ + 127 >> 7]) {
                        // Shares every array except vertexY, so the cached model keeps its
                        // original heights.
                        Mask mangledModel = new Mask();
                        mangledModel.vertexCount = model.vertexCount;
                        mangledModel.faceCount = model.faceCount;
                        mangledModel.flags = model.flags;
                        mangledModel.vertexX = model.vertexX;
                        mangledModel.vertexZ = model.vertexZ;
                        mangledModel.faceTypes = model.faceTypes;
                        mangledModel.facePriorities = model.facePriorities;
                        mangledModel.faceAlphas = model.faceAlphas;
                        mangledModel.faceTransparency = model.faceTransparency;
                        mangledModel.textureIds = model.textureIds;
                        mangledModel.vertexSkins = model.vertexSkins;
                        mangledModel.priority = model.priority;
                        mangledModel.faceColors = model.faceColors;
                        mangledModel.faceTextures = model.faceTextures;
                        mangledModel.effects = model.effects;
                        mangledModel.centerX = model.centerX;
                        mangledModel.centerY = model.centerY;
                        mangledModel.centerZ = model.centerZ;
                        mangledModel.vertexGroups = model.vertexGroups;
                        mangledModel.faceGroups = model.faceGroups;
                        mangledModel.labelGroups = model.labelGroups;
                        mangledModel.hasAlpha = model.hasAlpha;
                        mangledModel.isTextured = model.isTextured;
                        mangledModel.offsetZ = model.offsetZ;
                        mangledModel.lightZ = model.lightZ;
                        mangledModel.vertexY = new int[mangledModel.vertexCount];
                        if (this.rotation == 0) {
                            for (int i = 0; i < mangledModel.vertexCount; ++i) {
                                int worldX = x + model.vertexX[i];
                                int worldZ = z + model.vertexZ[i];
                                int fracX = worldX & 127;
                                int fracZ = worldZ & 127;
                                int tileX = worldX >> 7;
                                int tileZ = worldZ >> 7;
                                // Bilinear interpolation inside the tile. With fracX 64, corner
                                // heights 100 and 200 blend to (100*64 + 200*64) >> 7 = 150, and
                                // the two edge results are then blended along Z by fracZ.
                                int heightWest = heightmap[tileX][tileZ] * (128 - fracX) + heightmap[tileX + 1][tileZ] * fracX >> 7;
                                int heightEast = heightmap[tileX][tileZ + 1] * (128 - fracX) + fracX * heightmap[tileX + 1][tileZ + 1] >> 7;
                                int groundHeight = heightWest * (128 - fracZ) + fracZ * heightEast >> 7;
                                // Taken relative to y, so a vertex over flat ground at height y
                                // keeps its height.
                                int mangledHeight = groundHeight - y;
                                mangledModel.vertexY[i] = model.vertexY[i] + mangledHeight;
                            }
                        } else {
                            for (int i = 0; i < mangledModel.vertexCount; ++i) {
                                int vertexHeight = -model.vertexY[i];
                                // Expresses vertex height in units of 65536 per sceneValue; only
                                // vertices whose ratio is below the rotation threshold are pulled
                                // toward the ground.
                                int heightRatio = vertexHeight * 65536 / model.sceneValue;
                                if (heightRatio < this.rotation) {
                                    int worldX = x + model.vertexX[i];
                                    int worldZ = z + model.vertexZ[i];
                                    int fracX = worldX & 127;
                                    int fracZ = worldZ & 127;
                                    int tileX = worldX >> 7;
                                    int tileZ = worldZ >> 7;
                                    int heightWest = heightmap[tileX][tileZ] * (128 - fracX) + heightmap[tileX + 1][tileZ] * fracX >> 7;
                                    int heightEast = heightmap[tileX][tileZ + 1] * (128 - fracX) + fracX * heightmap[tileX + 1][tileZ + 1] >> 7;
                                    int groundHeight = heightWest * (128 - fracZ) + heightEast * fracZ >> 7;
                                    int heightDifference = groundHeight - y;
                                    // The shift fades linearly with height: threshold 100, ratio
                                    // 25 and ground 40 above y give 40 * 75 / 100 = 30.
                                    mangledModel.vertexY[i] = model.vertexY[i] + heightDifference * (this.rotation - heightRatio) / this.rotation;
                                }
                            }
                        }

                        // Normals are recomputed because vertex heights changed.
                        mangledModel.updateNormals();
                        renderable = mangledModel;
                    }
                }
            }
        }

        return renderable;
    }

    /**
     * Like buildRenderable, but the variant is always lit into an AnimatedModel, cached in
     * heightmapCache under the same key scheme, and fitted through animate only when the rotation
     * field is not negative. No per-call copy is made, so with a negative rotation field callers
     * share the cached instance.
     */
    public AnimatedModel buildModel(int modelType, int rotation, int[][] heightmap, int x, int y, int z) {
        long cacheKey = this.types == null ? (this.modelKey << 10) + rotation : (modelType << 3) + rotation + (this.modelKey << 10);
        AnimatedModel model = (AnimatedModel) heightmapCache.get(cacheKey);
        if (model == null) {
            Mask modelVariant = this.buildModelVariant(modelType, rotation);
            if (modelVariant == null) {
                return null;
            }

            model = modelVariant.light(this.lightingX + 64, this.lightingZ + 768, -50, -10, -50);
            heightmapCache.put(model, cacheKey);
        }

        return this.rotation >= 0 ? model.animate(heightmap, x, y, z, true, this.rotation) : model;
    }

    /**
     * Returns a transformed copy of the model for this type and rotation, or null when the type
     * has no model or a part fails to load. Rotation 0 to 3 are quarter turns. Vertex, color and
     * texture arrays are copied before the steps that change them, so those arrays of the cached
     * parts stay as loaded.
     */
    public final Mask buildModelVariant(int modelType, int rotation) {
        Mask baseModel;
        if (this.types == null) {
            if (modelType != 10) {
                return null;
            } else if (this.modelIds == null) {
                return null;
            } else {
                boolean mirror = this.mirrored;
                if (modelType == 2 && rotation > 3) {
                    mirror = !mirror;
                }

                // Each part is cached under its id, plus 65536 when mirrored, so plain and
                // mirrored copies of one file stay apart, and the mask recovers the file id. For
                // id 1234 mirrored, the key is 66770, and file 1234 is loaded and then mirrored.
                int partCount = this.modelIds.length;
                Mask part = null;
                for (int partIndex = 0; partIndex < partCount; ++partIndex) {
                    int modelId = this.modelIds[partIndex];
                    if (mirror) {
                        modelId += 65536;
                    }

                    part = (Mask) modelPartCache.get(modelId);
                    if (part == null) {
                        part = Mask.load(modelId & '\uffff', modelStore);
                        if (part == null) {
                            return null;
                        }

                        if (mirror) {
                            part.mirror();
                        }

                        modelPartCache.put(part, modelId);
                    }

                    // Parts of a multi-part model are collected in the shared modelPartArray and
                    // merged into one new Mask; a single part is used directly.
                    if (partCount > 1) {
                        modelPartArray[partIndex] = part;
                    }
                }

                if (partCount > 1) {
                    part = new Mask(modelPartArray, partCount);
                }

                baseModel = part;
            }
        } else {
            int typeIndex = -1;

            int modelId;
            // Finds the first types entry equal to modelType; modelId only serves as the loop
            // index until it is reassigned below.
            for (modelId = 0; modelId < this.types.length; ++modelId) {
                if (this.types[modelId] == modelType) {
                    typeIndex = modelId;
                    break;
                }
            }

            if (typeIndex == -1) {
                return null;
            }

            modelId = this.modelIds[typeIndex];
            // Parses as mirrored ^ (rotation > 3), so rotations 4 to 7 invert the mirroring flag.
            boolean mirror = this.mirrored ^ rotation > 3;
            if (mirror) {
                modelId += 65536;
            }

            Mask model = (Mask) modelPartCache.get(modelId);
            if (model == null) {
                model = Mask.load(modelId & '\uffff', modelStore);
                if (model == null) {
                    return null;
                }

                if (mirror) {
                    model.mirror();
                }

                modelPartCache.put(model, modelId);
            }

            baseModel = model;
        }

        int scaleFlag = 0;
        int translateFlag = 0;


        if (this.scaleX != 128 || this.scaleY != 128 || this.scaleZ != 128) {
            scaleFlag = 1;
        }
        if (this.translateX != 0 || this.translateY != 0 || this.translateZ != 0) {
            translateFlag = 1;
        }

        // Only with no rotation, scaling or translation can the vertex arrays be shared with the
        // cached base model.
        boolean simple = rotation == 0 && scaleFlag == 0 && translateFlag == 0;
        // True when there is no recolor list, which lets faceColors be shared; otherwise they are
        // copied so recolor leaves the cached part unchanged.
        boolean transformFlag = this.recolorFrom == null;
        boolean retextureFlag = this.retextureFrom == null;
        Mask copy;

        copy = new Mask();
        copy.vertexCount = 0;
        copy.faceCount = 0;
        copy.effects = 0;
        copy.shaded = false;

        copy.vertexCount = baseModel.vertexCount;
        copy.faceCount = baseModel.faceCount;
        copy.flags = baseModel.flags;
        if (simple) {
            copy.vertexX = baseModel.vertexX;
            copy.vertexY = baseModel.vertexY;
            copy.vertexZ = baseModel.vertexZ;
        } else {
            copy.vertexX = new int[copy.vertexCount];
            copy.vertexY = new int[copy.vertexCount];
            copy.vertexZ = new int[copy.vertexCount];

            for (int i = 0; i < copy.vertexCount; ++i) {
                copy.vertexX[i] = baseModel.vertexX[i];
                copy.vertexY[i] = baseModel.vertexY[i];
                copy.vertexZ[i] = baseModel.vertexZ[i];
            }
        }

        if (transformFlag) {
            copy.faceColors = baseModel.faceColors;
        } else {
            copy.faceColors = new short[copy.faceCount];

            for (int i = 0; i < copy.faceCount; ++i) {
                copy.faceColors[i] = baseModel.faceColors[i];
            }
        }

        if (retextureFlag || baseModel.faceTextures == null) {
            copy.faceTextures = baseModel.faceTextures;
        } else {
            copy.faceTextures = new short[copy.faceCount];

            for (int i = 0; i < copy.faceCount; ++i) {
                copy.faceTextures[i] = baseModel.faceTextures[i];
            }
        }

        copy.vertexSkins = baseModel.vertexSkins;
        copy.faceTypes = baseModel.faceTypes;
        copy.facePriorities = baseModel.facePriorities;
        copy.faceAlphas = baseModel.faceAlphas;
        copy.faceTransparency = baseModel.faceTransparency;
        copy.textureIds = baseModel.textureIds;
        copy.priority = baseModel.priority;
        copy.effects = baseModel.effects;
        copy.centerX = baseModel.centerX;
        copy.centerY = baseModel.centerY;
        copy.centerZ = baseModel.centerZ;
        copy.vertexGroups = baseModel.vertexGroups;
        copy.faceGroups = baseModel.faceGroups;
        copy.labelGroups = baseModel.labelGroups;
        copy.hasAlpha = baseModel.hasAlpha;
        copy.isTextured = baseModel.isTextured;
        copy.offsetX = baseModel.offsetX;
        copy.scaleZ = baseModel.scaleZ;
        copy.offsetY = baseModel.offsetY;
        copy.scaleX = baseModel.scaleX;
        copy.scaleY = baseModel.scaleY;
        copy.offsetZ = baseModel.offsetZ;
        copy.lightZ = baseModel.lightZ;
        int i;
        // Type 4 with rotation above 3 gets this extra turn and a fixed (45, 0, -45) shift before
        // the quarter turn below. The sine and cosine are fixed point, so >>16 scales the products
        // back.
        if (modelType == 4 && rotation > 3) {
            // Rotate by 45 degrees for diagonal wall decorations.
            int sin = RenderUtil.sinTable[256];
            int cos = RenderUtil.cosTable[256];

            for (i = 0; i < copy.vertexCount; ++i) {
                int vertZ = copy.vertexZ[i];
                int vertX = copy.vertexX[i];
                copy.vertexZ[i] = vertZ * cos - vertX * sin >> 16;
                copy.vertexX[i] = vertX * cos + vertZ * sin >> 16;
            }

            copy.updateNormals();
            copy.translate(45, 0, -45);
        }

        // Keeps the quarter-turn count. Rotation 1 maps (x, z) to (z, -x), 2 negates both, and 3
        // maps (x, z) to (-z, x), so (10, 20) under rotation 1 becomes (20, -10).
        rotation &= 3;
        int interpolate;
        if (rotation == 1) {
            for (i = 0; i < copy.vertexCount; ++i) {
                interpolate = copy.vertexX[i];
                copy.vertexX[i] = copy.vertexZ[i];
                copy.vertexZ[i] = -interpolate;
            }

            copy.updateNormals();
        } else if (rotation == 2) {
            for (i = 0; i < copy.vertexCount; ++i) {
                copy.vertexX[i] = -copy.vertexX[i];
                copy.vertexZ[i] = -copy.vertexZ[i];
            }

            copy.updateNormals();
        } else if (rotation == 3) {
            for (i = 0; i < copy.vertexCount; ++i) {
                interpolate = copy.vertexZ[i];
                copy.vertexZ[i] = copy.vertexX[i];
                copy.vertexX[i] = -interpolate;
            }

            copy.updateNormals();
        }

        // Retexture, recolor, scale and translate run after the rotation, so scale factors and
        // translation offsets act along world axes, not along the model's turned axes.
        if (this.retextureFrom != null) {
            for (i = 0; i < this.retextureFrom.length; ++i) {
                copy.retexture(this.retextureFrom[i], this.retextureTo[i]);
            }
        }

        if (this.recolorFrom != null) {
            for (i = 0; i < this.recolorFrom.length; ++i) {
                copy.recolor(this.recolorFrom[i], this.recolorTo[i]);
            }
        }

        if (scaleFlag != 0) {
            copy.scale(this.scaleX, this.scaleY, this.scaleZ);
        }

        if (translateFlag != 0) {
            copy.translate(this.translateX, this.translateY, this.translateZ);
        }

        return copy;
    }

    /**
     * Chooses the override by varbit first, then varp, else -1. Selectors 0 to length-2 pick that
     * entry and anything else picks the last, so morphIds must be non-null. With morphIds {7, 9,
     * -1}, selector 0 loads definition 7, while selector 2 or -1 gives null.
     */
    public final ObjectDefinition getOverrideDefinition() {
        int morphId;
        if (this.varbitId != -1) {
            morphId = EventQueue2.lookupBits(this.varbitId);
        } else if (this.varpId != -1) {
            morphId = BitTables.queueY[this.varpId];
        } else {
            morphId = -1;
        }

        int overrideId;
        if (morphId >= 0 && morphId < this.morphIds.length - 1) {
            overrideId = this.morphIds[morphId];
        } else {
            overrideId = this.morphIds[this.morphIds.length - 1];
        }

        return overrideId != -1 ? MapZone.loadDefinition(overrideId) : null;
    }



}
