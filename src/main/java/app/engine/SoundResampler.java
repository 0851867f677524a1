/*
 * Holds 8-bit samples with their length and loop points; apply converts them to another rate using
 * the TextRun's kernel, rescales outputLength and maps the loop points with mapOffset.
 */
package app.engine;

import app.layout.TextRun;

public final class SoundResampler extends LinkedNode {

    public byte[] samples;
    public int outputLength;
    public int sourceLength;
    public int loopStart;
    public int loopEnd;
    public boolean looping;

    public void apply(TextRun r) {
        byte[] src = this.samples;
        int[][] kernel = (int[][]) r.data;
        int in = r.start;
        int out = r.end;
        byte[] dst;
        if (kernel != null) {
            // Room is the scaled length plus 14 so the last kernel taps fit; 22050 samples taken
            // from 22050 to 44100 need 44114.
            int n = (int) ((long) out * (long) src.length / (long) in) + 14;
            int[] tmp = new int[n];
            int k = 0;
            int s = 0;
            for (int i = 0; i < src.length; ++i) {
                byte v = src[i];
                int[] row = kernel[k];
                for (int j = 0; j < 14; ++j) {
                    int idx = s + j;
                    tmp[idx] += row[j] * v;
                }
                // k carries the fractional phase in units of 1/in and picks the kernel row, while
                // s advances by whole output samples.
                k += out;
                s += k / in;
                k %= in;
            }
            dst = new byte[n];
            for (int i = 0; i < n; ++i) {
                // Adding 32768 before the 16-bit shift rounds to nearest, and the result is
                // clamped to a signed byte.
                int c = tmp[i] + 32768 >> 16;
                if (c < -128) {
                    dst[i] = -128;
                    continue;
                }
                if (c > 127) {
                    dst[i] = 127;
                    continue;
                }
                dst[i] = (byte) c;
            }
        } else {
            dst = src;
        }
        this.samples = dst;
        int oldOutLen = this.outputLength;
        boolean resampled = ((int[][]) r.data) != null;
        this.outputLength = resampled
                ? (int) ((long) oldOutLen * (long) out / (long) in)
                : oldOutLen;
        // A zero-length loop stays zero-length; when two distinct mapped ends land on one offset,
        // the start moves back one.
        if (this.loopStart == this.loopEnd) {
            this.loopEnd = r.mapOffset(this.loopStart);
            this.loopStart = this.loopEnd;
            return;
        }
        this.loopStart = r.mapOffset(this.loopStart);
        this.loopEnd = r.mapOffset(this.loopEnd);
        if (this.loopStart == this.loopEnd) {
            --this.loopStart;
        }
    }
}
