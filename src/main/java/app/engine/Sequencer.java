package app.engine;

/**
 * Reads the tracks of a standard MIDI file ("MThd" header, then one "MTrk" chunk per track) for the
 * Synthesizer. Times are kept in ticks; tempo holds the file's ticks per quarter note and
 * samplesPerTick the current microseconds per quarter note, so tick * samplesPerTick + tickOffset
 * is a position in units of 1 / tempo microseconds. tickOffset keeps that position continuous
 * when a tempo event changes samplesPerTick in the middle of a song.
 */
public final class Sequencer {
   public final Reader reader = new Reader(null);
   public int tempo;
   public int[] trackData;
   public int[] trackPos;
   public int[] nextTick;
   public int[] runningStatus;
   public int samplesPerTick;
   public long tickOffset;

   /**
    * Finds every track chunk. trackData keeps where each track's events start; trackPos is the
    * read position, nextTick the absolute tick of the next event (0 until the first delta is read)
    * and runningStatus the last status byte of each track.
    */
   public final void load(byte[] data) {
      Reader reader = this.reader;
      reader.data = data;
      // "MThd", its length 6 and the format word come first; then the track count and division.
      reader.position = 10;
      int trackCount = reader.readUnsignedShort();
      this.tempo = reader.readUnsignedShort();
      // 500000 microseconds per quarter note (120 beats a minute) until a tempo event says else.
      this.samplesPerTick = 500000;
      this.trackData = new int[trackCount];
      int track = 0;

      while(track < trackCount) {
         int id = reader.readInt();
         int length = reader.readInt();
         // "MTrk"; chunks of any other kind are skipped.
         if(id == 1297379947) {
            this.trackData[track] = reader.position;
            ++track;
         }

         reader.position += length;
      }

      this.tickOffset = 0L;
      this.trackPos = new int[trackCount];

      for(int i = 0; i < trackCount; ++i) {
         this.trackPos[i] = this.trackData[i];
      }

      this.nextTick = new int[trackCount];
      this.runningStatus = new int[trackCount];
   }

   /**
    * Returns the track whose next event comes first; a finished track (trackPos -1) is never
    * chosen, and ties go to the lower track.
    */
   public final int nextTrack() {
      int[] trackPos = this.trackPos;
      int best = 0;
      int bestTick = Integer.MAX_VALUE;

      for(int track = 0; track < trackPos.length; ++track) {
         if(trackPos[track] >= 0 && this.nextTick[track] < bestTick) {
            best = track;
            bestTick = this.nextTick[track];
         }
      }

      return best;
   }

   /**
    * Reads the data of one event whose status has been read already (reader stands after it).
    * Channel and system messages come back packed as status | data1 << 8 | data2 << 16. Meta
    * events (status 255) return 1 for the end of the track and 0 otherwise; a tempo event also
    * moves tickOffset so that the current tick keeps its time under the new tempo.
    */
   public final int processEvent(int track, int status) {
      Reader reader = this.reader;
      if(status == 255) {
         int type = reader.readUnsignedByte();
         int length = reader.readVarInt();
         if(type == 47) {
            reader.position += length;
            return 1;
         }

         if(type == 81) {
            int microseconds = reader.readMedium();
            length -= 3;
            int tick = this.nextTick[track];
            this.tickOffset += (long)tick * (long)(this.samplesPerTick - microseconds);
            this.samplesPerTick = microseconds;
         }

         reader.position += length;
         return 0;
      }

      int type = status & 0xf0;
      int dataBytes;
      if(type >= 128 && type <= 224 || status == 242) {
         // Program change and channel pressure carry one data byte, the other channel messages
         // two; of the system messages only song position has two.
         dataBytes = type == 192 || type == 208 ? 1 : 2;
      } else if(status == 241 || status == 243) {
         dataBytes = 1;
      } else {
         dataBytes = 0;
      }

      int event = status;
      byte[] data = reader.data;
      int position = reader.position;
      if(dataBytes >= 1) {
         event |= (data[position++] & 0x7f) << 8;
      }

      if(dataBytes >= 2) {
         event |= (data[position++] & 0x7f) << 16;
      }

      reader.position = position;
      return event;
   }
}
