/*
 * Record of item, price, quantity and state values, readable from a Reader.
 */
package app.engine;

public final class RecordNode {
   public int price;
   public int itemId;
   public int currentPrice;
   public byte state;
   public int currentQuantity;
   public int totalQuantity;

   public RecordNode() {
   }

   /**
    * Read order: state byte, unsigned short item id, then price, total quantity, current quantity
    * and current price as ints.
    */
   public RecordNode(Reader buffer) {
      this.state = buffer.readByte();
      this.itemId = buffer.readUnsignedShort();
      this.price = buffer.readInt();
      this.totalQuantity = buffer.readInt();
      this.currentQuantity = buffer.readInt();
      this.currentPrice = buffer.readInt();
   }

   public RecordNode(int value) {
   }
}
