package app.engine;

// a tile coordinate packed into one integer: the layer in the top bits, then 14 bits for x, 14 for y
public final class TilePosition {

    public final int layer;

    public int x;

    public int y;

    public TilePosition(int layer, int x, int y) {
        this.layer = layer;
        this.x = x;
        this.y = y;
    }

    /**
     * Packs this position into one int: layer << 28 | x << 14 | y.
     */
    public final int pack() {
        FileLoader source = MinimapRegion.region;
        // Layer 1 with x and y 3200 packs to 268435456 + 52428800 + 3200 = 320867456. x or y above
        // 16383 spills into the neighbouring field.
        return this.layer << 28 | this.x << 14 | this.y;
    }

    @Override
    public final boolean equals(Object other) {
        if( this == other )
          return true ;
        if( other instanceof TilePosition ) {
          TilePosition position = (TilePosition)other ;
          return this.layer == position.layer && this.x == position.x && this.y == position.y;
        }
        return false ;
      }

    @Override
    public final int hashCode() {
        // Equal positions pack equally, so this agrees with equals.
        return this.pack();
      }

    // output format: "level,x_sector,y_sector,x_local,y_local"
    @Override
    public final String toString() {
        // Sectors are 64 tiles wide: x 3200 gives sector 50, local 0.
        return this.layer + "," + (this.x >> 6) + "," + (this.y >> 6) + "," + (this.x & 63) + "," + (this.y & 63);
    }

    public TilePosition(int packed) {
        // -1 stands for no position
        if( packed == -1 ) {
          // x and y stay 0 for the -1 position.
          this.layer = -1;
        } else {
          // Only 2 layer bits are kept, so layers 0 to 3 survive a round trip.
          this.layer = packed >> 28 & 3;
          this.x = packed >> 14 & 16383;
          this.y = packed & 16383;
        }

      }
}
