package app.engine;

import android.media.AudioTrack;

public final class AudioOutput extends TimedBuffer {

    public AudioTrack audioTrack;
    public byte[] pcmBuffer;

    @Override
    public void release() {
        if (this.audioTrack != null) {
            this.audioTrack.stop();
            this.audioTrack.flush();
            this.audioTrack = null;
        }
    }

    @Override
    public void clearListener() {
        if (this.audioTrack != null) {
            this.audioTrack.flush();
        }
    }

    @Override
    public void resize(int i) {
        // Stream type 3 is music, 12 and 4 are stereo and mono output, 2 is 16-bit PCM, and 1 is
        // streaming mode.
        this.audioTrack = new AudioTrack(3, TimedBuffer.rate, Rect2.stereo ? 12 : 4, 2, i, 1);
        this.audioTrack.play();
        this.capacity = i;
    }

    @Override
    public int getCapacity() {
        return 0 - (this.audioTrack.getBufferSizeInFrames() >> (Rect2.stereo ? 2 : 1));
    }

    @Override
    public void onTick() {
        int i = Rect2.stereo ? 512 : 256;
        for (int j = 0; j < i; ++j) {
            int k = this.samples[j];
            // Saturates to the signed 24-bit range: 0x7FFFFF ^ (k >> 31) gives 8388607 for
            // positive k and -8388608 for negative k.
            if ((k + 8388608 & ~((1 << 24) - 1)) != 0) {
                k = 0x7FFFFF ^ k >> 31;
            }
            // Writes the top 16 of the 24 bits, low byte first.
            this.pcmBuffer[j * 2] = (byte) (k >> 8);
            this.pcmBuffer[j * 2 + 1] = (byte) (k >> 16);
        }
        // Two bytes per sample.
        this.audioTrack.write(this.pcmBuffer, 0, i << 1);
    }
}
