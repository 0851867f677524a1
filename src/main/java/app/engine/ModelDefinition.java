package app.engine;

import app.engine.Cache.LruCache;

public final class ModelDefinition extends BaseWidget {
    public static FileLoader archive;
     public static int boxWidth;
    public static final LruCache cache = new LruCache(64, 2);
    public static final LruCache renderCache = new LruCache(50, 2);
        public String name;
    public int[] headModels;
    public boolean interactable;
    public int contrast;
    public short[] retextureFrom;
    public int rotation;
    public int heightScale;
    public boolean drawMapDot;
    public int[] parentIds;
    public LongHashMap params;
    public String[] actions;
    public short[] recolorTo;
    public int transformVarbit;
    public int ambient;
    public short[] recolorFrom;
    public short[] retextureTo;
    public boolean follower;
    public int widthScale;
    public int transformVarp;
    public int[] models;
       public int cacheKey;
    public int size;
    public int idleAnimation;
    public int turnLeftAnimation;
    public int turnRightAnimation;
    public int walkAnimation;
    public int walkBackAnimation;
    public int walkLeftAnimation;
    public int walkRightAnimation;
    public int runAnimation;
    public int runBackAnimation;
    public int runLeftAnimation;
    public int runRightAnimation;
    public int crawlAnimation;
    public int crawlBackAnimation;
    public int crawlLeftAnimation;
    public int crawlRightAnimation;
    public int combatLevel;
    public boolean renderPriority;
    public boolean clickable;
    public int[] headIconArchiveIds;
    public short[] headIconSpriteIds;
    /**
     * When parentIds is set, the child chosen by state supplies the model, or null when no child
     * is chosen.
     */
    public final Mask getModel(PersistentStore store) {
        if(this.parentIds != null) {
            ModelDefinition parent = this.getParent();
            return parent == null ? null : parent.getModel( store);
        } else {
            return this.createModel( this.headModels, store);
        }
    }
    /**
     * The unlit body model, through the transform chosen by state when parentIds is set (null
     * when none is chosen or a model file is not ready).
     */
    public final Mask buildModel(PersistentStore store) {
        if(this.parentIds != null) {
            ModelDefinition parent = this.getParent();
            return parent == null ? null : parent.buildModel(store);
        } else {
            return this.createModel(this.models, store);
        }
    }
    /**
     * Returns the model posed for the given frames, building and caching the base model on first use.
     *
     * The result is scaled when the resize values differ from 128.
     * @return the posed model, or {@code null} if a required model file is not yet available.
     */

    public final AnimatedModel getRenderedModel(PathState path1, int frame1, PathState path2, int frame2, PersistentStore kit) {
        if(this.parentIds != null) {
            ModelDefinition def = this.getParent();
            return def != null ? def.getRenderedModel( path1, frame1, path2, frame2, kit) : null;
        } else {
            // Shifting the kit's lastSaved up 16 bits gives each kit its own entry. Keys stay
            // distinct only while cacheKey fits in 16 bits.
            long cacheId = (long)this.cacheKey;
            if (kit != null) {
                cacheId |= kit.lastSaved << 16;
            }
            AnimatedModel model = (AnimatedModel)renderCache.get(cacheId);
            if(model == null) {
                Mask mask = this.createModel(this.models, kit);
                if(mask == null) {
                    return null;
                }

                // The base model is lit once, with ambient 64 + ambient and contrast 850 +
                // contrast, then cached unposed.
                model = mask.light(64 + this.ambient, 850 + this.contrast, -30, -50, -30);
                renderCache.put(model, cacheId);
            }
            AnimatedModel result;
            if (path1 != null && path2 != null) {
                result = path1.combine(model, frame1, path2, frame2);
            } else if (path1 != null) {
                result = path1.applyTo(model, frame1);
            } else if (path2 != null) {
                result = path2.applyTo(model, frame2);
            } else {
                result = model.copy(true);
            }
            // 128 is unit scale, and widthScale is used for both x and z.
            if (this.widthScale != 128 || this.heightScale != 128) {
                result.scale(this.widthScale, this.heightScale, this.widthScale);
            }
            return result;

        }
    }
        /**
         * Creates a unified model mask from multiple model IDs and applies recolouring.
         *   Loads all models via IDs, combines them into one mask.
         * @param modelIds model ids, replaced by the store's ids when it has any
         * @param store optional overrides for ids, recolours and retextures
         * @return unified and retextured model mask, or {@code null} if a model file is not ready
         */
    public final  Mask createModel(int[] modelIds, PersistentStore store) {
        // Store ids, when present, replace the given ones.
        if(store != null && store.flags != null) {
            modelIds = (int[])store.flags;
        }

        if(modelIds == null) {
            return null;
        } else {
            // Every file is checked before any is loaded, so a partial model is never built. Ids
            // of −1 are not checked but are still passed to load.
            boolean missing = false;
            for (int m : modelIds) {
                if (m != -1 && !SongSwap.gameState.isFileReady(m, 0)) {
                    missing = true;
                }
            }
            if(missing) {
                return null;
            } else {
                Mask[] parts = new Mask[modelIds.length];
                for (int i = 0; i < modelIds.length; i++) {
                    parts[i] = Mask.load( modelIds[i], SongSwap.gameState);
                }
                Mask result = null;
                // A single part is used as it is; several parts are merged into one mask.
                if(parts.length == 1) {
                    result = parts[0];
                }
                if(result == null) {
                    result = new Mask(parts, parts.length);
                }
                // Replacement arrays, whether from the store or this definition, must be at least
                // as long as recolorFrom; the same holds for retextures.
                if(this.recolorFrom != null) {
                    short[] colorsTo = this.recolorTo;
                    if(store != null && store.values != null) {
                        colorsTo = (short[])store.values;
                    }
                    for(int i = 0; i < this.recolorFrom.length; ++i) {
                        result.recolor( this.recolorFrom[i], colorsTo[i]);
                    }
                }
                if(this.retextureFrom != null) {
                    short[] texturesTo = this.retextureTo;
                    if(store != null && store.names != null) {
                        texturesTo = (short[])store.names;
                    }
                    for(int i1 = 0; i1 < this.retextureFrom.length; ++i1) {
                        result.retexture( this.retextureFrom[i1], texturesTo[i1]);
                    }
                }
                return result;
            }
        }
    }
	 /**
	  * A varbit takes precedence over a varp. A state out of range, including −1 when neither is
	  * set, selects the last entry as the default, and a child id of −1 yields null.
	  */
	 public final ModelDefinition getParent() {
        int state = -1;

        if(this.transformVarbit != -1) {
            state = EventQueue2.lookupBits(this.transformVarbit);
        } else if(this.transformVarp != -1) {
            state = BitTables.queueY[this.transformVarp];
        }

        int childId;

        if(state >= 0 && state < this.parentIds.length - 1) {
            childId = this.parentIds[state];
        } else {
            childId = this.parentIds[this.parentIds.length - 1];
        }

        return childId == -1 ? null : Alignment.loadDefinition(childId);
    }
}
