/*
 * Computes filter coefficients for two channels from per-stage tables. Each table has a row 0 and
 * a row 1 per stage, and a factor blends between them. getAttenuation and getFrequency turn the
 * blended values into a radius and an angle. computeCoefficients multiplies the resulting
 * second-order sections into static float and 16.16 fixed-point arrays, and for channel 0 it also
 * sets a static gain. All results are static, so each call overwrites the coefficients of whatever
 * filter ran before.
 */
package app.engine;

public final class IirFilter {

    public int[][][] frequencyTable;
    public int[][][] gainTable;
    public int[] stageCounts;
    public int[] levelRange;
    public static final float[][] coefficientsFloat = new float[2][8];
    public static final int[][] coefficientsFixed = new int[2][8];
    public static float gainScale;
    public static int gainFixed;

    /**
     * Channel 0 sets gainScale = 10^(-level/20) and gainFixed = gainScale × 65536 even when it has
     * no stages. Example: a level of 20 gives 0.1 and 6553. The method returns the number of
     * coefficients, two per stage, or 0 when there are no stages. Since the arrays have 8 slots,
     * at most 4 stages fit.
     */
    public final int computeCoefficients(int channel, float factor) {
        if (channel == 0) {
            float level = 0.0030517578F * (factor * (float) (this.levelRange[1] - this.levelRange[0]) + (float) this.levelRange[0]);
            gainScale = (float) Math.pow(0.1D, level / 20.0F);
            gainFixed = (int) (65536.0F * gainScale);
        }

        if (this.stageCounts[channel] == 0) {
            return 0;
        } else {
            float attenuation = this.getAttenuation(channel, 0, factor);
            coefficientsFloat[channel][0] = -2.0F * attenuation * (float) Math.cos((double) this.getFrequency(channel, 0, factor));
            coefficientsFloat[channel][1] = attenuation * attenuation;

            int index;
            // Each further stage multiplies the running polynomial by (1 + linear·z^-1 +
            // squared·z^-2). The top two terms are set first, and the inner loop runs downward, so
            // each update still reads the lower coefficients from before this stage.
            for (int stage = 1; stage < this.stageCounts[channel]; ++stage) {
                attenuation = this.getAttenuation(channel, stage, factor);
                float linear = -2.0F * attenuation * (float) Math.cos((double) this.getFrequency(channel, stage, factor));
                float squared = attenuation * attenuation;
                coefficientsFloat[channel][stage * 2 + 1] = coefficientsFloat[channel][stage * 2 - 1] * squared;
                coefficientsFloat[channel][stage * 2] = coefficientsFloat[channel][stage * 2 - 1] * linear
                        + coefficientsFloat[channel][stage * 2 - 2] * squared;

                for (index = 2 * stage - 1; index >= 2; --index) {
                    coefficientsFloat[channel][index] += linear * coefficientsFloat[channel][index - 1] + squared
                            * coefficientsFloat[channel][index - 2];
                }

                coefficientsFloat[channel][1] += squared + coefficientsFloat[channel][0] * linear;
                coefficientsFloat[channel][0] += linear;
            }

            if (channel == 0) {
                // Only channel 0's coefficients are scaled by the gain.
                for (index = 0; index < this.stageCounts[0] * 2; ++index) {
                    coefficientsFloat[0][index] *= gainScale;
                }
            }

            for (index = 0; index < this.stageCounts[channel] * 2; ++index) {
                // The fixed-point copies have 16 fractional bits and truncate toward zero.
                // Example: 0.5 becomes 32768.
                coefficientsFixed[channel][index] = (int) (65536.0F * coefficientsFloat[channel][index]);
            }

            return this.stageCounts[channel] * 2;
        }
    }

    public final float getAttenuation(int channel, int stage, float factor) {
        // A factor of 0 uses row 0 and a factor of 1 uses row 1, with linear interpolation between
        // them. Example: a scaled level of 20 gives 1 - 10^-1 = 0.9.
        float level = 0.0015258789F * (factor * (float) (this.gainTable[channel][1][stage] - this.gainTable[channel][0][stage]) + (float) this.gainTable[channel][0][stage]);
        return 1.0F - (float) Math.pow(10.0D, -level / 20.0F);
    }

    public final float getFrequency(int channel, int stage, float factor) {
        // The scaled blend counts octaves above 32.703197 Hz, and the method returns pi ×
        // frequency / 11025. Example: 0 octaves gives about 0.00932. Each 8192 raw units double
        // the frequency.
        float octaves = 0.00012207031F * (factor * (float) (this.frequencyTable[channel][1][stage] - this.frequencyTable[channel][0][stage]) + (float) this.frequencyTable[channel][0][stage]);
        float hertz = 32.703197F * (float) Math.pow(2.0D, octaves);
        return 3.1415927F * hertz / 11025.0F;
    }

}
