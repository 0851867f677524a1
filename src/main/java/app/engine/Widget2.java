/*
 * Hit-tests a marker anchored at (x, y). A visible marker is sized by getWidth and getHeight and
 * placed around the anchor by the alignment codes of the GameObject looked up for its slot. A
 * point that misses it falls back to the overlay from getOverlay. Subclasses supply the slot, size
 * and overlay.
 */
package app.engine;

public abstract class Widget2 {

    public final TilePosition minTile;
    public final TilePosition maxTile;
    public int x;
    public int y;

    public Widget2(TilePosition minTile, TilePosition maxTile) {
        this.minTile = minTile;
        this.maxTile = maxTile;
    }

    public final boolean containsPoint(int px, int py) {
        anchored:
        if (isVisible()) {
            GameObject c = ItemLoader.lookup(getSlot());
            int width = getWidth();
            int height = getHeight();
            // Alignment codes outside 0..2 leave that axis unchecked
            switch (c.horizontalAlignment.code) {
                // Code 0 spans x - width + 1 to x, 1 spans x to x + width - 1, and 2 is centred.
                // With code 2, width 11 and x = 100, the range is 95 to 105, since width / 2
                // truncates to 5.
                case 0:
                    if (px > x - width && px <= x) {
                        break;
                    }
                    break anchored;
                case 1:
                    if (px >= x && px < x + width) {
                        break;
                    }
                    break anchored;
                case 2:
                    if (px >= x - width / 2 && px <= x + width / 2) {
                        break;
                    }
                    break anchored;
                default:
                    break;
            }
            switch (c.verticalAlignment.code) {
                // Vertically, 0 is centred, 1 spans y to y + height - 1, and 2 spans y - height +
                // 1 to y.
                case 0:
                    if (py >= y - height / 2 && py <= y + height / 2) {
                        return true;
                    }
                    break;
                case 1:
                    if (py >= y && py < y + height) {
                        return true;
                    }
                    break;
                case 2:
                    if (py > y - height && py <= y) {
                        return true;
                    }
                    break;
                default:
                    return true;
            }
        }
        // Otherwise hit-test the overlay, centred horizontally and hanging below the anchor
        Loader overlay = getOverlay();
        if (overlay != null) {
            int halfWidth = overlay.width / 2;
            if (px >= x - halfWidth && px <= x + halfWidth && py >= y && py <= y + overlay.height) {
                return true;
            }
        }
        return false;
    }

    public final boolean isVisible() {
        // A negative slot makes the marker invisible, so only the overlay can be hit.
        return getSlot() >= 0;
    }

    public abstract int getSlot();

    public abstract int getWidth();

    public abstract int getHeight();

    public abstract Loader getOverlay();
}
