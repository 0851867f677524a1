/*
 * Static helpers in three groups: Android view-visibility state handling, game rendering, and
 * small arithmetic and string utilities. The visibility helpers convert between Android visibility
 * constants (0, 4, 8) and small state numbers, and apply them to views with FragmentManager
 * verbose logging. The rendering helpers read and write shared engine statics: terrain heights
 * come from MapTables, the title screen fills sprite fields across many engine classes, and item
 * sprites are drawn through the global Rasterizer target. buildItemSprite temporarily rebinds that
 * target and restores it afterwards, so callers keep their own target and clip.
 */
package app.view;

import numeric.MathUtils;

import app.engine.Font;

import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.internal.measurement.H2;
import com.google.android.gms.internal.measurement.r2_2;

import app.engine.AnimatedModel;
import app.engine.ItemType;
import app.engine.AudioResetter;
import app.engine.AudioSettings;
import app.engine.Cache;
import app.engine.CharsetTable;
import app.engine.ConfigDefinition;
import app.engine.DataDirectory;
import app.engine.DefinitionLoader;
import app.engine.ExperienceTable;
import app.engine.FileLoader;
import app.engine.Language;
import app.engine.GameState;
import app.engine.ImageDecoder;
import app.engine.ItemComparator;
import app.engine.UiController;
import app.engine.MapRegion2;
import app.engine.MapTables;
import app.engine.ModelDefinition;
import app.engine.NodeCache;
import app.engine.NodeQueue;
import app.engine.Particle;
import app.engine.ParticleUpdater;
import app.engine.PersistentStore;
import app.engine.Pixmap;
import app.engine.RangeTask;
import app.engine.Rasterizer;
import app.engine.RenderState;
import app.engine.RenderUtil;
import app.engine.RequestQueue;
import app.engine.ResourceRegistry;
import app.engine.SharedState;
import app.engine.TextOption;
import app.engine.ValueType;
import app.engine.WorldMapSectionType;

import java.util.ArrayList;

import solver.Hasher;

public abstract class ViewUtils {
    public static int pendingCount;

    /**
     * Hasher.stateOf reduces the code to a case: 0 detaches the view from its parent (a view with
     * no parent is left alone), 1 sets VISIBLE (0), 2 sets GONE (8) and 3 sets INVISIBLE (4); any
     * other result does nothing.
     */
    public static final void applyVisibility(View view, int visibility) {
        switch (Hasher.stateOf(visibility)) {
            case 0:
                ViewGroup viewGroup = (ViewGroup) view.getParent();
                if (viewGroup != null) {
                    if (Log.isLoggable("FragmentManager", 2)) {
                        Log.v("FragmentManager", "SpecialEffectsController: Removing view " + view + " from container " + viewGroup);
                    }
                    viewGroup.removeView(view);
                    return;
                }
                return;
            case 1:
                if (Log.isLoggable("FragmentManager", 2)) {
                    Log.v("FragmentManager", "SpecialEffectsController: Setting view " + view + " to VISIBLE");
                }
                view.setVisibility(0);
                return;
            case 2:
                if (Log.isLoggable("FragmentManager", 2)) {
                    Log.v("FragmentManager", "SpecialEffectsController: Setting view " + view + " to GONE");
                }
                view.setVisibility(8);
                return;
            case 3:
                if (Log.isLoggable("FragmentManager", 2)) {
                    Log.v("FragmentManager", "SpecialEffectsController: Setting view " + view + " to INVISIBLE");
                }
                view.setVisibility(4);
                return;
            default:
                return;
        }
    }

    /**
     * VISIBLE 0 maps to 2, GONE 8 to 3 and INVISIBLE 4 to 4, matching the names in
     * describeVisibility; any other value throws, for example "Unknown visibility 7".
     */
    public static int visibilityToState(int visibility) {
        if (visibility == 0) {
            return 2;
        }
        if (visibility == 8) {
            return 3;
        }
        if (visibility == 4) {
            return 4;
        }
        throw new IllegalArgumentException(concatInt("Unknown visibility ", visibility));
    }

    public static int getViewState(View view) {
        // A view that is VISIBLE but fully transparent counts as INVISIBLE, so alpha 0 with
        // visibility 0 gives 4 instead of 2.
        if (view.getAlpha() == 0.0f && view.getVisibility() == 0) {
            return 4;
        }
        return visibilityToState(view.getVisibility());
    }

    // Bilinearly interpolates the table values at the four tile corners around (x, y)
    public static final int interpolateHeight(int x, int y, int level) {
        // Positions are in 1/128-tile units: x = 300 gives tile 2 and fraction 300 & 127 = 44.
        int localX = x >> 7;
        int localY = y >> 7;
        // Out-of-range tiles give height 0; capping at 103 keeps the +1 neighbour reads at index
        // 104 or below.
        if (localX < 0 || localY < 0 || localX > 103 || localY > 103) {
            return 0;
        }
        int plane = level;
        // When bit 2 of the plane-1 tile flag is set, the lookup moves up one plane, and never
        // above plane 3.
        if (plane < 3 && (MapTables.tileFlags[1][localX][localY] & 2) == 2) {
            plane++;
        }
        int fracX = x & 127;
        int fracY = y & 127;
        // Worked blend: corners 10 and 20 with fracX 64 give (10*64 + 20*64) >> 7 = 15; the last
        // line blends the two rows along y the same way.
        int heightLeft = ((MapTables.lightTable[plane][localX][localY] * (128 - fracX)) + (MapTables.lightTable[plane][localX + 1][localY] * fracX)) >> 7;
        int heightRight = ((MapTables.lightTable[plane][localX][localY + 1] * (128 - fracX)) + (fracX * MapTables.lightTable[plane][localX + 1][localY + 1])) >> 7;
        return (((128 - fracY) * heightLeft) + (fracY * heightRight)) >> 7;
    }

    public static void loadTitleScreen(FileLoader resources, FileLoader jagFile, boolean firstTime, int titleMusic) {
        // Once Cache.ready is set, a repeat call only applies mode 4 when titleMusic is 4 and
        // otherwise does nothing.
        if (Cache.ready) {
            if (titleMusic == 4) {
                ItemComparator.setMode(4);
                return;
            }
            return;
        }
        // titleMusic 0 resets the login screen; any other value is passed to
        // ItemComparator.setMode instead.
        if (titleMusic == 0) {
            UiController.resetLogin(firstTime);
        } else {
            ItemComparator.setMode(titleMusic);
        }
        Rasterizer.clearState();
        Pixmap logoPixmap = ImageDecoder.decode(resources.getFileByName("titlewide.jpg", ""));
        CharsetTable.titleImage = logoPixmap;
        Pixmap logoPixmapMirrored = CharsetTable.titleImage;
        // Horizontally mirrored copy of the title image pixels
        int[] titleImageData = new int[logoPixmapMirrored.width * logoPixmapMirrored.height];
        for (int i = 0; i < logoPixmapMirrored.height; i++) {
            for (int j = 0; j < logoPixmapMirrored.width; j++) {
                // Row by row, column j takes source column width-1-j, so with width 4 the
                // destination's first pixel is the source's fourth.
                titleImageData[(i * logoPixmapMirrored.width) + j] = logoPixmapMirrored.pixels[(i * logoPixmapMirrored.width) + (logoPixmapMirrored.width - 1) - j];
            }
        }
        // The world flags are tested in order, so bit 29 (536870912) wins over bit 30 and both win
        // over bit 8 (256); these are the masks toFlagMask returns for 30, 31 and 9.
        if ((GameState.worldFlags & 536870912) != 0) {
            CharsetTable.loadSprite(jagFile, "logo_deadman_mode");
        } else if ((GameState.worldFlags & 1073741824) != 0) {
            CharsetTable.loadSprite(jagFile, "logo_seasonal_mode");
        } else if ((GameState.worldFlags & 256) != 0) {
            CharsetTable.loadSprite(jagFile, "logo_speedrunning");
        } else {
            CharsetTable.loadSprite(jagFile, "logo");
        }
        DataDirectory.titleBox = CharsetTable.loadSprite(jagFile, "titlebox");
        DataDirectory.titleButton = CharsetTable.loadSprite(jagFile, "titlebutton");
        DataDirectory.titleButtonLarge = CharsetTable.loadSprite(jagFile, "titlebutton_large");
        SharedState.playNowText = CharsetTable.loadSprite(jagFile, "play_now_text");
        CharsetTable.loadSprite(jagFile, "titlebutton_wide42,1");
        RangeTask.cellBuffer = ExperienceTable.loadModelArray(jagFile, "runes");
        DataDirectory.titleMute = ExperienceTable.loadModelArray(jagFile, "title_mute");
        CharsetTable.radioButtons = CharsetTable.loadSprite(jagFile, "options_radio_buttons,0");
        DataDirectory.radioButtonsAlt = CharsetTable.loadSprite(jagFile, "options_radio_buttons,4");
        NodeCache.instance = CharsetTable.loadSprite(jagFile, "options_radio_buttons,2");
        SharedState.sessionCache = CharsetTable.loadSprite(jagFile, "options_radio_buttons,6");
        ModelDefinition.boxWidth = CharsetTable.radioButtons.height;
        RequestQueue.count = CharsetTable.radioButtons.offsetY + 20;
        // The queue gets a fresh 256-int buffer, zeroed counters and the runes array, then is
        // initialised before being published in ConfigDefinition.nodeQueue.
        NodeQueue nodeQueue = new NodeQueue();
        nodeQueue.buffer = new int[256];
        nodeQueue.count = 0;
        nodeQueue.offset = 0;
        nodeQueue.cursor = 0;
        nodeQueue.phase = 0;
        nodeQueue.step = 0;
        nodeQueue.tick = 0;
        nodeQueue.sprites = RangeTask.cellBuffer;
        nodeQueue.init();
        ConfigDefinition.nodeQueue = nodeQueue;
        // Only a first-time load clears the input text, hint and the 8-slot option array;
        // otherwise earlier entries persist.
        if (firstTime) {
            DataDirectory.inputText = "";
            DataDirectory.inputHint = "";
            DataDirectory.options = new String[8];
            DataDirectory.selectedOption = 0;
        }
        AudioResetter.counter = 0;
        PersistentStore.name = "";
        DataDirectory.titleVisible = true;
        DataDirectory.loading = false;
        // With audio settings disabled, a single particle built from ValueType.pendingFile is
        // spawned; with them enabled the scene is reset instead.
        if (!AudioSettings.settings.enabled) {
            ArrayList particles = new ArrayList();
            particles.add(new Particle(ValueType.pendingFile));
            ParticleUpdater.spawn(particles, 0, 0, 0, 100, false);
        } else {
            MapRegion2.resetScene(0, 0);
        }
        ResourceRegistry.secondList.clear();
        WorldMapSectionType.typeRegistry.flush(false);
        // Setting the flag here, before layout, makes later calls take the early return at the
        // top.
        Cache.ready = true;
        // Centres a 765-wide panel. A width of 1024 gives baseX 129, centerX 331 and
        // clickCount 511. Widths under 765 give negative positions.
        DataDirectory.baseX = (Language.count - 765) / 2;
        DataDirectory.centerX = DataDirectory.baseX + 202;
        TextOption.clickCount = DataDirectory.baseX + 382;
        CharsetTable.titleImage.draw(0, 0);
    }

    /**
     * Renders an item into a 36x32 pixmap and caches the result under a key built from the
     * arguments. Noted sprites are neither looked up in nor stored to the cache.
     */
    public static final Pixmap buildItemSprite(int itemId, int stackSize, int colourReplacement, int outlineColour, int mode, boolean noted) {
        // Amount -1 forces mode 0 (no amount text); mode 2 with any amount other than 1 becomes
        // mode 1, so the amount is always drawn.
        if (stackSize == -1) {
            mode = 0;
        } else if (mode == 2 && stackSize != 1) {
            mode = 1;
        }
        // Cache key packs the item id, amount, outline style, count mode and outline colour
        long key2 = ((long) outlineColour << 42) + itemId + ((long) stackSize << 16) + ((long) colourReplacement << 38) + ((long) mode << 40);
        if (!noted) {
            Pixmap cached = (Pixmap) ItemType.spriteCache.get(key2);
            if (cached != null) {
                return cached;
            }
        }
        ItemType def = DefinitionLoader.decode(itemId);
        // Scans all ten count thresholds and keeps the last nonzero one not above the amount; with
        // countCo {1, 5, 25, 0, ...} and amount 30 the third slot's countObj is used.
        if (stackSize > 1 && def.countObj != null) {
            int targetId = -1;
            for (int i = 0; i < 10; i++) {
                int threshold = def.countCo[i];
                int stackSize2 = stackSize;
                if (stackSize2 >= threshold && threshold != 0) {
                    targetId = def.countObj[i];
                }
            }
            if (targetId != -1) {
                def = DefinitionLoader.decode(targetId);
            }
        }
        // A missing model yields null before any rasterizer state is touched.
        AnimatedModel model = def.getModel(1);
        if (model == null) {
            return null;
        }
        Pixmap pixmap = null;
        // A base sprite is built recursively first: the noted branch uses notedId with amount 10
        // and outline 1, the template branch uses unnotedId, and the ambientAlt2 branch uses
        // ambientAlt. Any null base aborts with null.
        if (def.notedTemplate != -1) {
            pixmap = buildItemSprite(def.notedId, 10, 1, 0, 0, true);
            if (pixmap == null) {
                return null;
            }
        } else if (def.templateId != -1) {
            pixmap = buildItemSprite(def.unnotedId, stackSize, colourReplacement, outlineColour, 0, false);
            if (pixmap == null) {
                return null;
            }
        } else if (def.ambientAlt2 != -1) {
            pixmap = buildItemSprite(def.ambientAlt, stackSize, 0, 0, 0, false);
            if (pixmap == null) {
                return null;
            }
        }
        // The current target, its size, the depth array and the clip are saved here and restored
        // at the end; renderFlags stays disabled while the sprite is drawn.
        int[] pixels = Rasterizer.pixels;
        int width = Rasterizer.width;
        int height = Rasterizer.height;
        float[] clipArea = Rasterizer.depth;
        int[] restoreClip = new int[4];
        Rasterizer.saveClip(restoreClip);
        Pixmap spritePixmap = new Pixmap(36, 32);
        RenderUtil.bindTarget(spritePixmap.pixels, 36, 32, null);
        Rasterizer.clearState();
        RenderUtil.updateClip();
        RenderUtil.setCenter(16, 16);
        RenderState renderFlags = RenderUtil.state;
        renderFlags.enabled = false;
        // The ambientAlt2 base is drawn under the model, the template base over it, and the noted
        // base after the outline and shadow.
        if (def.ambientAlt2 != -1) {
            pixmap.draw(0, 0);
        }
        int renderScale = def.zoom2d;
        // Noted sprites use 1.5 times the zoom and style 2 uses 1.04 times, so zoom 2000 becomes
        // 3000 or 2080.
        if (noted) {
            renderScale = (int) (renderScale * 1.5d);
        } else if (colourReplacement == 2) {
            renderScale = (int) (renderScale * 1.04d);
        }
        // The sine and cosine of xan2d, scaled by the zoom and shifted down 16 bits, set the
        // model's vertical offsets passed to draw.
        int cosX = (RenderUtil.sinTable[def.xan2d] * renderScale) >> 16;
        int cosY = (RenderUtil.cosTable[def.xan2d] * renderScale) >> 16;
        model.calculateBounds();
        model.draw(def.yan2d, def.zan2d, def.xan2d, def.xOffset2d, (model.height / 2) + cosX + def.yOffset2d, cosY + def.yOffset2d);
        if (def.templateId != -1) {
            pixmap.draw(0, 0);
        }
        // Style 1 outlines in colour 1; style 2 also adds a white (16777215) outline; a nonzero
        // outlineColour then adds a shadow.
        if (colourReplacement >= 1) {
            spritePixmap.drawOutline(1);
        }
        if (colourReplacement >= 2) {
            spritePixmap.drawOutline(16777215);
        }
        if (outlineColour != 0) {
            spritePixmap.drawShadow(outlineColour);
        }
        RenderUtil.bindTarget(spritePixmap.pixels, 36, 32, null);
        if (def.notedTemplate != -1) {
            pixmap.draw(0, 0);
        }
        // The amount label is drawn for mode 1, or for mode 2 when the item is stackable.
        if (mode == 1 || (mode == 2 && def.stackable == 1)) {
            // Below 100000 the full count is shown in yellow; below 10000000 it is shown in
            // thousands, so 250000 gives "250K"; larger amounts are shown in millions.
            String amountStr = stackSize < 100000 ? concatIntString("<col=ffff00>", stackSize, "</col>") : stackSize < 10000000 ? "<col=ffffff>" + (stackSize / 1000) + "K</col>" : "<col=00ff80>" + (stackSize / 1000000) + "M</col>";
            ((Font) GameState.fontMap.get(SharedState.p11Font)).drawLeft(0, 9, 16776960, 1, amountStr);
        }
        if (!noted) {
            ItemType.spriteCache.put(spritePixmap, key2);
        }
        RenderUtil.bindTarget(pixels, width, height, clipArea);
        Rasterizer.restoreClip(restoreClip);
        RenderUtil.updateClip();
        renderFlags.enabled = true;
        return spritePixmap;
    }

    /**
     * Uses the same Hasher.stateOf mapping that applyVisibility switches on.
     */
    public static final int getEffectState(int effect) {
        return Hasher.stateOf(effect);
    }

    /**
     * Only 7, 9, 27, 30 and 31 give nonzero masks (bits 6, 8, 26, 29 and 30); the other listed
     * codes give 0, and any unlisted code, such as 0 or 33, throws NullPointerException through
     * throw null.
     */
    public static final int toFlagMask(int effectFlag) {
        switch (effectFlag) {
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 8:
            case 10:
            case 11:
            case 12:
            case 13:
            case 14:
            case 15:
            case 16:
            case 17:
            case 18:
            case 19:
            case 20:
            case 21:
            case 22:
            case 23:
            case 24:
            case 25:
            case 26:
            case 28:
            case 29:
            case 32:
                return 0;
            case 7:
                return 64;
            case 9:
                return 256;
            case 27:
                return 67108864;
            case 30:
                return 536870912;
            case 31:
                return 1073741824;
            default:
                throw null;
        }
    }

    /**
     * States 0 to 4 each move up by one to 1 to 5; any other value gives 0. toPendingState and
     * toAnimState use the same mapping.
     */
    public static int toLegacyState(int modernState) {
        if (modernState == 0) {
            return 1;
        }
        if (modernState == 1) {
            return 2;
        }
        if (modernState == 2) {
            return 3;
        }
        if (modernState != 3) {
            return modernState != 4 ? 0 : 5;
        }
        return 4;
    }

    public static int toPendingState(int modernState) {
        if (modernState == 0) {
            return 1;
        }
        if (modernState == 1) {
            return 2;
        }
        if (modernState == 2) {
            return 3;
        }
        if (modernState != 3) {
            return modernState != 4 ? 0 : 5;
        }
        return 4;
    }

    public static int toAnimState(int modernState) {
        if (modernState == 0) {
            return 1;
        }
        if (modernState == 1) {
            return 2;
        }
        if (modernState == 2) {
            return 3;
        }
        if (modernState != 3) {
            return modernState != 4 ? 0 : 5;
        }
        return 4;
    }

    /**
     * Maps 1 to 3, 2 to 0, 3 to 2, 4 to 1 and 5 to 4; any other value throws NullPointerException.
     */
    public static int fromLegacyState(int legacyState) {
        if (legacyState == 1) {
            return 3;
        }
        if (legacyState == 2) {
            return 0;
        }
        if (legacyState == 3) {
            return 2;
        }
        if (legacyState != 4) {
            if (legacyState != 5) {
                throw null;
            }
            return 4;
        }
        return 1;
    }

    /**
     * Integer division truncates, so (7, 3, 4, 1) gives 21 / 4 + 1 = 6; a divisor of 0 throws
     * ArithmeticException.
     */
    public static int scaleWithOffset(int a, int b, int divisor, int offset) {
        return ((a * b) / divisor) + offset;
    }

    public static int hashWithOffset(int x, int y, int z, int modulus, int offset) {
        return MathUtils.modulo((x + y) + z, modulus) + offset;
    }

    /**
     * Uses plain long arithmetic, which wraps silently on overflow.
     */
    public static long combineLongs(long a, long b, long c, long d) {
        return (a * b) + c + d;
    }

    public static String concatInt(String prefix, int value) {
        return new StringBuilder(prefix).append(value).toString();
    }

    public static String concatIntString(String prefix, int value, String suffix) {
        return new StringBuilder(prefix).append(value).append(suffix).toString();
    }

    public static String concatIntStringInt(String prefix, int value, String suffix, int value2) {
        return new StringBuilder(prefix).append(value).append(suffix).append(value2).toString();
    }

    /**
     * The returned string holds everything in the builder, including any text it had before these
     * two appends.
     */
    public static String appendTwo(StringBuilder builder, String first, String second) {
        builder.append(first);
        builder.append(second);
        return builder.toString();
    }

    // Throws when handed any instance; only null passes
    public static void requireNullR2(r2_2 value) {
        if (value != null) {
            throw new ClassCastException();
        }
    }

    public static void requireNullH2(H2 value) {
        if (value != null) {
            throw new ClassCastException();
        }
    }

    public static void requireNullObject(Object value) {
        if (value != null) {
            throw new ClassCastException();
        }
    }

    public static int computeOffset(int multiplier, int value, int base, int offset) {
        // Example: (2, 3, 10, 1) gives 10 - 6 + 1 = 5.
        return ((base - (multiplier * value)) + offset);
    }

    /**
     * Codes other than 1 to 3 return the four-letter text "null", not a null reference.
     */
    public static String describeOperation(int op) {
        return op == 1 ? "NONE" : op == 2 ? "ADDING" : op == 3 ? "REMOVING" : "null";
    }

    public static String describeVisibility(int visibility) {
        // Codes 2 to 4 name the states visibilityToState produces, and 1 names the removal case.
        return visibility == 1 ? "REMOVED" : visibility == 2 ? "VISIBLE" : visibility == 3 ? "GONE" : visibility == 4 ? "INVISIBLE" : "null";
    }

    public static SharedState spriteSheet;
    public static FileLoader screenState;
}
