package app.engine;

import app.engine.StringUtil;
import java.io.File;
import java.io.IOException;

public final class FloatCurve {

    public boolean enabled;
    public boolean smooth;
    public boolean reversed;
    public int firstIndex;
    public int lastIndex;
    public int sampleCount;
    public float minValue;
    public float maxValue;
    public float speed;
    public float scale;
    public float offset;
    public float duration;
    public float damping;
    public float weight;
    public float coefficient0;
    public float coefficient1;
    public float coefficient2;
    public float coefficient3;
    public float samples[];
    public SortDirection startKeyframe;
    public SortDirection endKeyframe;
    public Keyframe[] keyframes;

    /**
     * Tries the current preference file first. Unless overwrite is set, it then tries the older
     * name. Otherwise it creates the current file. Every file is capped at 10000 bytes, and a
     * failure on the last attempt becomes a RuntimeException.
     */
    public static CappedFile openPreferenceFile(String character, String preferencesFileName, boolean overwrite) {
        File j2me = new File(DecodeTables.cacheDirectory, StringUtil.concat("preferences", character, ".dat"));
        if (j2me.exists()) {
            try {
                return new CappedFile(j2me, 10000L);
            } catch (IOException e) {
            }
        }

        File old = new File(DataDirectory.path, "jagex_" + preferencesFileName
                + "_preferences" + character + ".dat");
        if (!overwrite && old.exists()) {
            try {
                return new CappedFile(old, 10000L);
            } catch (IOException e) {
            }
        }

        try {
            return new CappedFile(j2me, 10000L);
        } catch (IOException e) {
            throw new RuntimeException();
        }
    }

    /**
     * Indexes outside firstIndex to lastIndex are clamped: before the range returns maxValue,
     * after it returns minValue.
     */
    public final float sampleAt(int index) {
        return index < this.firstIndex ? this.maxValue : (index > this.lastIndex ? this.minValue : this.samples[index
                - this.firstIndex]);
    }

    public final int getKeyframeCount() {
        // A null keyframe array counts as zero keyframes.
        return this.keyframes == null ? 0 : this.keyframes.length;
    }

}
