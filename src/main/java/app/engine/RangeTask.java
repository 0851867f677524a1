package app.engine;

import com.vallafen.mobile.VallafenActivity;

import java.util.concurrent.Callable;

/**
 * Runs one contiguous slice of a shared RegionLoadTask array as a single Callable, and also hosts
 * a static handler for a block of script opcodes that read and write camera, viewport and
 * screen-inset values through the int stack RegionLoader.idBuffer indexed by
 * ScriptCounters.intStackPointer.
 */
public final class RangeTask implements Callable {
    public static SpriteRasteriser[] cellBackBuffer;
    public static SpriteRasteriser[] cellBuffer;
    public static int bufferIndex;
    /**
     * First index of the slice, inclusive.
     */
    public final int start;
    /**
     * Index one past the last task of the slice, exclusive.
     */
    public final int end;
    public final RegionLoadTask[] tasks;

    public RangeTask(int offset, int end, RegionLoadTask[] tasks) {
        // The array reference is stored as given, so several RangeTask instances can each cover a
        // different slice of the same array.
        this.start = offset;
        this.end = end;
        this.tasks = tasks;
    }

    // Returns 1 when the opcode was handled here, 2 otherwise.
    public static int handleOpcode(int opCode) {
        int i = 0;
        // Pops two values. The one at the lower stack index becomes primaryZoom and the next
        // becomes secondaryZoom, each mapped by 2^(v/256 + 7). For example, v = 0 gives 128 and v
        // = 256 gives 256.
        if (opCode == 6200) {
            ScriptCounters.intStackPointer -= 2;
            int[] iArr = RegionLoader.idBuffer;
            GameState.primaryZoom = (short) ((int) Math.pow(2.0d, iArr[ScriptCounters.intStackPointer] / 256.0f + 7.0f));
            // A large v overflows the short cast. Any result that ends up zero or negative falls
            // back to 256.
            if (GameState.primaryZoom <= 0) {
                GameState.primaryZoom = 256;
            }
            GameState.secondaryZoom = (short) ((int) Math.pow(2.0d, iArr[ScriptCounters.intStackPointer + 1] / 256.0f + 7.0f));
            if (GameState.secondaryZoom <= 0) {
                GameState.secondaryZoom = 256;
            }
        } else if (opCode == 6201) {
            // Pops width then height. Non-positive values fall back to 256 and 320 respectively.
            ScriptCounters.intStackPointer -= 2;
            int[] iArr2 = RegionLoader.idBuffer;
            GameState.viewportWidth = (short) iArr2[ScriptCounters.intStackPointer];
            if (GameState.viewportWidth <= 0) {
                GameState.viewportWidth = 256;
            }
            GameState.viewportHeight = (short) iArr2[ScriptCounters.intStackPointer + 1];
            if (GameState.viewportHeight <= 0) {
                GameState.viewportHeight = 320;
            }
        } else if (opCode == 6202) {
            // Pops four values in the order widthMin, widthMax, heightMin, heightMax.
            ScriptCounters.intStackPointer -= 4;
            int[] iArr3 = RegionLoader.idBuffer;
            GameState.widthMin = (short) iArr3[ScriptCounters.intStackPointer];
            // A non-positive minimum becomes 1.
            if (GameState.widthMin <= 0) {
                GameState.widthMin = 1;
            }
            GameState.widthMax = (short) iArr3[ScriptCounters.intStackPointer + 1];
            // A non-positive maximum means no limit (Short.MAX_VALUE). A maximum below its minimum
            // is raised to it, so popped (5, 3) gives widthMin 5 and widthMax 5. This relies on
            // each min being set before its max.
            if (GameState.widthMax <= 0) {
                GameState.widthMax = Short.MAX_VALUE;
            } else if (GameState.widthMax < GameState.widthMin) {
                GameState.widthMax = GameState.widthMin;
            }
            GameState.heightMin = (short) iArr3[ScriptCounters.intStackPointer + 2];
            if (GameState.heightMin <= 0) {
                GameState.heightMin = 1;
            }
            GameState.heightMax = (short) iArr3[ScriptCounters.intStackPointer + 3];
            if (GameState.heightMax <= 0) {
                GameState.heightMax = Short.MAX_VALUE;
            } else if (GameState.heightMax < GameState.heightMin) {
                GameState.heightMax = GameState.heightMin;
            }
        } else if (opCode == 6203) {
            if (GameState.cameraTarget != null) {
                // The projected coordinates are read only after projectToScreen has run for the
                // target. Without a target, -1, -1 is pushed instead, so two values are always
                // pushed.
                ValueType.projectToScreen(GameState.cameraTarget.x, GameState.cameraTarget.y, 0);
                int[] iArr4 = RegionLoader.idBuffer;
                int top = ScriptCounters.intStackPointer;
                ScriptCounters.intStackPointer = top + 1;
                iArr4[top] = GameState.screenX;
                int[] iArr5 = RegionLoader.idBuffer;
                int top2 = ScriptCounters.intStackPointer;
                ScriptCounters.intStackPointer = top2 + 1;
                iArr5[top2] = GameState.screenY;
            } else {
                int[] iArr6 = RegionLoader.idBuffer;
                int top3 = ScriptCounters.intStackPointer;
                ScriptCounters.intStackPointer = top3 + 1;
                iArr6[top3] = -1;
                int[] iArr7 = RegionLoader.idBuffer;
                int top4 = ScriptCounters.intStackPointer;
                ScriptCounters.intStackPointer = top4 + 1;
                iArr7[top4] = -1;
            }
        } else if (opCode == 6204) {
            // Pushes the current viewport width then height, mirroring the order opcode 6201 pops
            // them.
            int[] iArr8 = RegionLoader.idBuffer;
            int top5 = ScriptCounters.intStackPointer;
            ScriptCounters.intStackPointer = top5 + 1;
            iArr8[top5] = GameState.viewportWidth;
            int[] iArr9 = RegionLoader.idBuffer;
            int top6 = ScriptCounters.intStackPointer;
            ScriptCounters.intStackPointer = top6 + 1;
            iArr9[top6] = GameState.viewportHeight;
        } else if (opCode == 6205) {
            int[] iArr10 = RegionLoader.idBuffer;
            int top7 = ScriptCounters.intStackPointer;
            ScriptCounters.intStackPointer = top7 + 1;
            // Inverse of the 6200 mapping: (log2(zoom) - 7) * 256, where dividing by
            // RegionLoader.ln2 turns the natural log into log2. Zoom 512 gives (9 - 7) * 256 =
            // 512. Truncation to int means a round trip can come back slightly lower than the
            // value originally set.
            iArr10[top7] = (int) ((Math.log((double) GameState.primaryZoom) / RegionLoader.ln2 - 7.0d) * 256.0d);
            int[] iArr11 = RegionLoader.idBuffer;
            int top8 = ScriptCounters.intStackPointer;
            ScriptCounters.intStackPointer = top8 + 1;
            iArr11[top8] = (int) ((Math.log((double) GameState.secondaryZoom) / RegionLoader.ln2 - 7.0d) * 256.0d);
        } else if (opCode == 6220) {
            // Without insets, i stays 0 and 0 is pushed.
            if (VallafenActivity.displayInsets != null) {
                // Converts the left inset from device pixels to game units by dividing by the
                // activity's horizontal scale, then adds 11.
                i = ((int) (((double) VallafenActivity.displayInsets.left) / ((double) Zone.gameInstance.activity.scaleX))) + 11;
            }
            int[] iArr12 = RegionLoader.idBuffer;
            int top9 = ScriptCounters.intStackPointer;
            ScriptCounters.intStackPointer = top9 + 1;
            iArr12[top9] = i;
        } else if (opCode == 6221) {
            if (VallafenActivity.displayInsets != null) {
                // Top inset converted with the vertical scale, with no added margin.
                i = (int) (((double) VallafenActivity.displayInsets.top) / ((double) Zone.gameInstance.activity.scaleY));
            }
            int[] iArr13 = RegionLoader.idBuffer;
            int top10 = ScriptCounters.intStackPointer;
            ScriptCounters.intStackPointer = top10 + 1;
            iArr13[top10] = i;
        } else if (opCode == 6222) {
            if (VallafenActivity.displayInsets != null) {
                // Right inset is converted and offset by 11 the same way as the left one.
                i = ((int) (((double) VallafenActivity.displayInsets.right) / ((double) Zone.gameInstance.activity.scaleX))) + 11;
            }
            int[] iArr14 = RegionLoader.idBuffer;
            int top11 = ScriptCounters.intStackPointer;
            ScriptCounters.intStackPointer = top11 + 1;
            // Pushes the right edge measured from Language.count. With no insets this is
            // Language.count itself.
            iArr14[top11] = Language.count - i;
        } else if (opCode == 6223) {
            if (VallafenActivity.displayInsets != null) {
                i = (int) (((double) VallafenActivity.displayInsets.bottom) / ((double) Zone.gameInstance.activity.scaleY));
            }
            int[] iArr15 = RegionLoader.idBuffer;
            int top12 = ScriptCounters.intStackPointer;
            ScriptCounters.intStackPointer = top12 + 1;
            // Bottom edge counted from Language.height. Without insets this is Language.height
            // itself.
            iArr15[top12] = Language.height - i;
        } else {
            // Leaves the stack pointer untouched so another handler can take the opcode.
            return 2;
        }
        return 1;
    }

    @Override
    public final Object call() {
        // Runs tasks start through end - 1 in order on the calling thread. If start is not below
        // end, nothing runs. The call always returns null, so callers get no result value.
        for (int i = this.start; i < this.end; i++) {
            this.tasks[i].call();
        }
        return null;
    }
}
