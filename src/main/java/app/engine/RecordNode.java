package app.engine;

public final class RecordNode {
   public int originY;
   public int originX;
   public int extentZ;
   public byte kind;
   public int extentY;
   public int extentX;

   public RecordNode() {
   }

   /**
    * The fields are read in this fixed order: byte, unsigned short, then four ints.
    */
   public RecordNode(Reader buffer) {
      this.kind = buffer.readByte();
      this.originX = buffer.readUnsignedShort();
      this.originY = buffer.readInt();
      this.extentX = buffer.readInt();
      this.extentY = buffer.readInt();
      this.extentZ = buffer.readInt();
   }

   public RecordNode(int value) {
   }
}
