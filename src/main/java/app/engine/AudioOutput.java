package app.engine;

import android.media.AudioTrack;

public final class AudioOutput extends TimedBuffer {

    public AudioTrack audioTrack;
    public byte[] pcmBuffer;
    // Frames written to audioTrack since resize opened it.
    public int framesWritten;

    /**
     * Opens an output at rate, mono or stereo, keeping bufferSize samples mixed ahead of the
     * track. It renders NodeQueue.mixer, the root that sound effects and songs join, and sound
     * effects are resampled from 22050 to rate. The first output also starts the pump: a
     * UiController run every 10 ms on CharsetTable.executor, which serves up to two outputs.
     */
    public static synchronized AudioOutput open(int rate, boolean stereo, int bufferSize) {
        TimedBuffer.rate = rate;
        Rect2.stereo = stereo;
        DecodeTables.mixRate = new app.layout.TextRun(22050, rate);
        AudioOutput output = new AudioOutput();
        int block = stereo ? 512 : 256;
        output.samples = new int[block];
        output.pcmBuffer = new byte[block * 2];
        output.limit = bufferSize;
        output.output = NodeQueue.mixer;
        // The track opens with room for the samples kept ahead and one block more, in steps of
        // 1024 as update grows it.
        output.resize(Math.min(16384, bufferSize + 256 + 1023 & ~1023));
        if (DelayFadeTask.pendingTask == null) {
            UiController pump = new UiController();
            pump.slots = new TimedBuffer[2];
            DelayFadeTask.pendingTask = pump;
            java.util.concurrent.ScheduledExecutorService executor = java.util.concurrent.Executors.newScheduledThreadPool(1);
            CharsetTable.executor = executor;
            executor.scheduleAtFixedRate(pump, 0L, 10L, java.util.concurrent.TimeUnit.MILLISECONDS);
        }
        UiController pump = DelayFadeTask.pendingTask;
        for (int i = 0; i < 2; ++i) {
            if (pump.slots[i] == null) {
                pump.slots[i] = output;
                break;
            }
        }
        return output;
    }

    @Override
    public void release() {
        if (this.audioTrack != null) {
            this.audioTrack.stop();
            this.audioTrack.flush();
            this.audioTrack.release();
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
        if (this.audioTrack != null) {
            this.audioTrack.stop();
            this.audioTrack.release();
        }
        // The buffer holds i frames of 4 (stereo) or 2 (mono) bytes.
        this.audioTrack = new AudioTrack(3, TimedBuffer.rate, Rect2.stereo ? 12 : 4, 2, i << (Rect2.stereo ? 2 : 1), 1);
        this.audioTrack.play();
        this.framesWritten = 0;
        this.capacity = i;
    }

    @Override
    public int getCapacity() {
        // The frames written and not yet played.
        return this.framesWritten - this.audioTrack.getPlaybackHeadPosition();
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
        this.framesWritten += 256;
    }
}
