// Part of the stand-in game server's data set (not game code): builds the made-up sound files it
// serves, in the forms the client reads them: a sound effect (TextRun.parseTable), an instrument
// tone for the music patch (the same form, played through SoundCache.getModel), the patch
// (PartSetLoader.loadParts) and a short song (the packed form MidiConverter.decode unpacks).
package standin;

import java.io.ByteArrayOutputStream;

public final class AudioData {

    private AudioData() {
    }

    /** A 300 ms tone at 660 Hz that swells in and fades out. */
    public static byte[] soundEffect() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        tone(out, 660, 300, new int[] {0, 0, 6000, 65535, 65535, 0});
        return out.toByteArray();
    }

    /**
     * One second of middle C (261.63 Hz, note 60) at a steady level, the sample every note of the
     * patch plays at its own pitch.
     */
    public static byte[] instrumentTone() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        tone(out, 262, 1000, new int[] {0, 65535, 65535, 65535});
        return out.toByteArray();
    }

    /**
     * The patch for program 0: every note plays the synthesized sample sampleId (the part id
     * sampleId << 2, plus one for the link), pitched from note 60, with a short release.
     */
    public static byte[] patch(int sampleId) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(64); // patch volume
        int link = (sampleId << 2) + 1;
        for (int note = 0; note < 128; note++) {
            writeShort(out, link);
            writeShort(out, 60 << 8); // pitch offset: the sample sounds note 60
            out.write(64); // note volume
            out.write(64); // pan, centre
            out.write(-1); // no exclusive group
            out.write(0); // parameter set 0
        }
        out.write(1); // one parameter set
        out.write(0); // no volume envelope
        out.write(0);
        out.write(2); // release envelope: two (time, level) pairs
        out.write(0);
        out.write(64);
        out.write(8);
        out.write(0);
        out.write(0); // release scale
        out.write(0); // no decay
        out.write(0);
        out.write(0); // no vibrato
        out.write(0);
        out.write(0);
        return out.toByteArray();
    }

    /**
     * Four notes on channel 0 with program 0 (C, E, G, high C), a quarter note each at 96 ticks a
     * quarter and the default 120 beats a minute, held for three quarters of their length.
     */
    public static byte[] song() {
        int[] keys = {60, 64, 67, 72};
        ByteArrayOutputStream status = new ByteArrayOutputStream();
        ByteArrayOutputStream deltas = new ByteArrayOutputStream();
        ByteArrayOutputStream keyStream = new ByteArrayOutputStream();
        ByteArrayOutputStream onVelocities = new ByteArrayOutputStream();
        ByteArrayOutputStream offVelocities = new ByteArrayOutputStream();
        // Program change to 0 (type 6 on channel 0).
        status.write(6);
        writeSmart(deltas, 0);
        int key = 0;
        int onVelocity = 0;
        int offVelocity = 0;
        for (int i = 0; i < keys.length; i++) {
            // Note on (type 0): keys and velocities are sent as differences from the last ones.
            status.write(0);
            writeSmart(deltas, i == 0 ? 0 : 24);
            keyStream.write(keys[i] - key);
            key = keys[i];
            onVelocities.write(100 - onVelocity);
            onVelocity = 100;
            // Note off (type 1) three quarters of a quarter note later.
            status.write(1);
            writeSmart(deltas, 72);
            keyStream.write(0);
            offVelocities.write(64 - offVelocity);
            offVelocity = 64;
        }
        // End of the track.
        status.write(7);
        writeSmart(deltas, 0);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The streams in the order the unpacker reads them; those of kinds this song does not
        // use are empty.
        write(out, status);
        write(out, deltas);
        write(out, keyStream);
        write(out, onVelocities);
        write(out, offVelocities);
        out.write(0); // the program of the program change
        out.write(1); // one track
        writeShort(out, 96); // ticks per quarter note
        return out.toByteArray();
    }

    /**
     * One slot of a sound file holding a single sine tone at frequency Hz for lengthMs, with the
     * volume envelope given as (time, level) pairs over 0..65535, then nine empty slots and no
     * loop.
     */
    private static void tone(ByteArrayOutputStream out, int frequency, int lengthMs, int[] volume) {
        // Pitch envelope: sine form (2), a fixed frequency.
        envelope(out, 2, frequency, frequency, new int[] {0, 0, 65535, 0});
        // Volume envelope: its form and range are not used.
        envelope(out, 1, 0, 0, volume);
        out.write(0); // no vibrato pair
        out.write(0); // no tremolo pair
        out.write(0); // no gate pair
        writeSmart(out, 100); // one voice at full level,
        out.write(64); // no pitch change,
        writeSmart(out, 0); // no delay;
        writeSmart(out, 0); // end of the voices
        writeSmart(out, 0); // no echo
        writeSmart(out, 100);
        writeShort(out, lengthMs);
        writeShort(out, 0); // starts at once
        out.write(0); // no filter
        for (int slot = 1; slot < 10; slot++) {
            out.write(0);
        }
        writeShort(out, 0); // no loop
        writeShort(out, 0);
    }

    private static void envelope(ByteArrayOutputStream out, int form, int start, int end, int[] points) {
        out.write(form);
        writeInt(out, start);
        writeInt(out, end);
        out.write(points.length / 2);
        for (int value : points) {
            writeShort(out, value);
        }
    }

    private static void write(ByteArrayOutputStream out, ByteArrayOutputStream part) {
        byte[] bytes = part.toByteArray();
        out.write(bytes, 0, bytes.length);
    }

    private static void writeShort(ByteArrayOutputStream out, int value) {
        out.write(value >> 8);
        out.write(value);
    }

    private static void writeInt(ByteArrayOutputStream out, int value) {
        writeShort(out, value >> 16);
        writeShort(out, value);
    }

    /** Values below 128 in one byte, larger ones (below 32768) in two with the top bit set. */
    private static void writeSmart(ByteArrayOutputStream out, int value) {
        if (value < 128) {
            out.write(value);
        } else {
            writeShort(out, value + 32768);
        }
    }
}
