package app.engine;

import java.util.ArrayList;

/**
 * Reads the patch of one program (a bank and program number as MidiConverter keys them) from the
 * patch archive, file 0 of the group with that id. The file holds the patch volume, then for each
 * of the 128 notes its sample link (0 for a silent note; otherwise the part id plus one, where
 * bit 0 of the part id picks a Vorbis sample and the rest, shifted right by 2, is the sample id),
 * and for a sounding note its pitch offset (1/256 semitone, top bit set for a looping sample),
 * volume, pan, exclusive group (-1 for none) and the index of its playing parameters. The
 * parameter sets follow: volume envelope and scale, release envelope and scale, decay and its
 * scale, vibrato rate, depth and delay. Envelopes are a pair count and (time, level) byte pairs.
 */
public final class PartSetLoader {

   public static PartSet loadParts(int id, FileLoader loader) {
      byte[] data = loader.loadFile(id, 0, null);
      if(data == null) {
         return null;
      }

      Reader reader = new Reader(data);
      PartSet set = new PartSet();
      set.count = reader.readUnsignedByte();
      set.links = new int[128];
      set.offsets = new short[128];
      set.types = new byte[128];
      set.sizes = new byte[128];
      set.extras = new byte[128];
      set.parts = new AudioResetter[128];
      set.subParts = new InstrumentParams[128];
      set.list = new ArrayList();
      int[] paramIndex = new int[128];

      for(int note = 0; note < 128; ++note) {
         int link = reader.readUnsignedShort();
         set.links[note] = link;
         if(link != 0) {
            set.offsets[note] = (short)reader.readUnsignedShort();
            set.types[note] = reader.readByte();
            set.sizes[note] = reader.readByte();
            set.extras[note] = reader.readByte();
            paramIndex[note] = reader.readUnsignedByte();
         }
      }

      int count = reader.readUnsignedByte();
      InstrumentParams[] params = new InstrumentParams[count];

      for(int i = 0; i < count; ++i) {
         InstrumentParams p = params[i] = new InstrumentParams();
         p.metrics = readEnvelope(reader);
         p.maxLines = reader.readUnsignedByte();
         p.glyphs = readEnvelope(reader);
         p.alignment = reader.readUnsignedByte();
         p.maxWidth = reader.readUnsignedByte();
         p.verticalAlign = reader.readUnsignedByte();
         p.wordBreak = reader.readUnsignedByte();
         p.lineSpacing = reader.readUnsignedByte();
         p.monospace = reader.readUnsignedByte();
      }

      for(int note = 0; note < 128; ++note) {
         if(set.links[note] != 0) {
            set.subParts[note] = params[paramIndex[note]];
         }
      }

      return set;
   }

   /**
    * A pair count, then the pairs; no pairs gives null, an envelope that is not used.
    */
   public static byte[] readEnvelope(Reader reader) {
      int pairs = reader.readUnsignedByte();
      if(pairs == 0) {
         return null;
      }

      byte[] envelope = new byte[pairs * 2];
      reader.readBytes(envelope.length, envelope);
      return envelope;
   }
}
