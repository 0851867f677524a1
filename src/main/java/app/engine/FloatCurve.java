/*
 * Holds curve state: keyframes, an array of precomputed samples covering firstIndex to lastIndex
 * with clamped values at both ends, and coefficient fields. A static helper opens a preferences
 * file as a CappedFile with a limit argument of 10000.
 */
package app.engine;

import app.engine.StringUtil;
import java.io.File;
import java.io.IOException;

public final class FloatCurve {

    public boolean usesBezier;
    public boolean linearTiming;
    public boolean dirty;
    public int firstIndex;
    public int lastIndex;
    public int currentIndex;
    public float lastValue;
    public float firstValue;
    public float segmentStart;
    public float segmentEnd;
    public float minTime;
    public float maxTime;
    public float valueCoeff0;
    public float valueCoeff1;
    public float coeff0;
    public float coeff1;
    public float coeff2;
    public float coeff3;
    public float valueCoeff2;
    public float valueCoeff3;
    public float samples[];
    public SortDirection startKeyframe;
    public SortDirection endKeyframe;
    public Keyframe[] keyframes;

    /**
     * Tries the file in DecodeTables.cacheDirectory first. Unless overwrite is set, it then tries
     * the older preferences file in DataDirectory.path. If opening either file fails, the
     * exception is dropped and the next candidate is tried. The last attempt reopens the
     * cache-directory path whether or not it exists, and any failure there becomes a
     * RuntimeException.
     */
    public static CappedFile openPreferenceFile(String character, String preferencesFileName, boolean overwrite) {
        File j2me = new File(DecodeTables.cacheDirectory, StringUtil.concat("preferences", character, ".dat"));
        if (j2me.exists()) {
            try {
                return new CappedFile(j2me, 10000L);
            } catch (Exception e) {
            }
        }

        File old = new File(DataDirectory.path, "jagex_" + preferencesFileName
                + "_preferences" + character + ".dat");
        if (!overwrite && old.exists()) {
            try {
                return new CappedFile(old, 10000L);
            } catch (Exception e) {
            }
        }

        try {
            return new CappedFile(j2me, 10000L);
        } catch (Exception e) {
            throw new RuntimeException();
        }
    }

    /**
     * Indexes outside firstIndex to lastIndex are clamped: before the range returns firstValue,
     * after it returns lastValue.
     */
    public final float sampleAt(int index) {
        // Example: with firstIndex 10 and lastIndex 20, index 12 reads samples[2], index 5 returns
        // firstValue and index 25 returns lastValue.
        return index < this.firstIndex ? this.firstValue : (index > this.lastIndex ? this.lastValue : this.samples[index
                - this.firstIndex]);
    }

    public final int getKeyframeCount() {
        // Null keyframes count as zero.
        return this.keyframes == null ? 0 : this.keyframes.length;
    }

}
