/*
 * Loads one map from an archive group into a grid of MapSquare cells, each covering 64 units, then
 * draws and hit-tests their items. loadMap fills squares and mapData and sets loaded;
 * computeRegion, drawTiles, pickObjects and indexElements read those fields, so they need a
 * finished load (only pickObjects checks loaded). drawTiles turns the grid window from
 * computeRegion into screen boxes scaled by zoomFactor and stores each item's screen position on
 * it for its highlight pass; pickObjects repeats that geometry to find items under the mouse.
 * Static helpers reset timing arrays and shared ResourceRegistry lists.
 */
package app.engine;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public final class MapRegion2
{
    /**
     * Indexed [chunkX - minX][chunkY - minY] over mapData's bounds; loadMap fills every cell.
     */
    public MapSquare[][] squares;
    /**
     * Map size in units: chunk count times 64.
     */
    public int width;
    public int height;
    public Pixmap compositeTexture;
    /**
     * Units from the origin to the lowest chunk: mapData.minX * 64 (and minY for offsetY).
     */
    public int offsetX;
    public int offsetY;
    public final SpriteRasteriser[] layers;
    public final HashMap spriteCache;
    public final ArchiveStore archive;
    public final ArchiveStore textureArchive;
    public LocPlacer mapData;
    /**
     * Visible items grouped by slot; rebuilt from scratch by indexElements.
     */
    public HashMap sortedSprites;
    /**
     * loaded turns true only after a successful loadMap; loadStarted is set on entry and never
     * cleared here, so a load runs at most once per instance, and a failed one leaves loaded false
     * for good.
     */
    public boolean loaded = false;
    public boolean loadStarted = false;
    public final HashMap pendingKeys = new HashMap();
    public int counter = 0;
    /** Pixels per tile the squares were last rendered at (MapView.drawMap sets it). */
    public int tileScale;
    /** The tile shape masks (MaskSet) built so far, by tile size in pixels. */
    public final HashMap maskCache = new HashMap();

    // ==================== Constructor ====================

    public MapRegion2(SpriteRasteriser[] sprites, HashMap cache, ArchiveStore archive, ArchiveStore textureArchive)
    {
        layers = sprites;
        spriteCache = cache;
        this.archive = archive;
        this.textureArchive = textureArchive;
    }

    // ==================== Utilities ====================

    public static float zoomFactor(int width, int availableWidth)
    {
        // Ratio of the two widths, clamped to 1..8 and snapped to a whole number within 0.05:
        // 1030/512 = 2.012 gives 2.0, while 1100/512 = 2.148 stays. A zero availableWidth with
        // positive width gives float infinity, clamped to 8.
        float zoom = (float)width / (float)availableWidth;
        if (zoom > 8.0F)
            zoom = 8.0F;
        if (zoom < 1.0F)
            zoom = 1.0F;
        int whole = Math.round(zoom);
        if (Math.abs((float)whole - zoom) < 0.05F)
            zoom = whole;
        return zoom;
    }

    // ==================== Static helpers ====================

    public static final void resetState()
    {
        // Restarts the shared timer and zeroes the first 32 frame and logic time samples and the
        // pending cycle count.
        Timing.timer.reset();
        for (int i = 0; i < 32; i++)
            GameLoop.frameTimes[i] = 0L;

        for (int i = 0; i < 32; i++)
            GameLoop.logicTimes[i] = 0L;

        GameLoop.pendingCycles = 0;
    }

    /**
     * Stores x and y as counterI and counterJ, zeroes the other two counters and empties
     * secondList and thirdList. When firstList is not empty and (x, y) is not (0, 0), it queues a
     * fade task for x, a pulse task for y and a batch over a snapshot of firstList; otherwise it
     * clears pending script requests instead.
     */
    public static void resetScene(int x, int y)
    {
        ResourceRegistry.counterI = x;
        ResourceRegistry.counterJ = y;
        ResourceRegistry.counterK = 0;
        ResourceRegistry.counterL = 0;
        ResourceRegistry.secondList.clear();
        ArrayList thirdList = ResourceRegistry.thirdList;
        thirdList.clear();
        ArrayList firstList = ResourceRegistry.firstList;
        if (!firstList.isEmpty() && (x != 0 || y != 0))
        {
            thirdList.add(new DelayFadeTask(null, ResourceRegistry.counterI));
            thirdList.add(new DelayPulseTask(null, ResourceRegistry.counterJ));
            // A separate list, so later changes to firstList don't alter the batch; every element
            // must be a Particle or the cast throws.
            ArrayList renderList = new ArrayList();
            Iterator it = firstList.iterator();
            while (it.hasNext())
            {
                Particle element = (Particle)it.next();
                renderList.add(element);
            }

            ResourceRegistry.thirdList.add(new BatchTask(renderList, 1));
        } else
        {
            ScriptCommands.clearPendingRequests();
        }
    }

    // ==================== Sprite index ====================

    public final void indexElements()
    {
        // Needs squares from loadMap. Keys are slot numbers; each list holds visible items in grid
        // order, a square's loose items before its positioned ones.
        if (sortedSprites == null)
            sortedSprites = new HashMap();

        sortedSprites.clear();
        for (int i = 0; i < squares.length; i++)
        {
            for (int j = 0; j < squares[i].length; j++)
            {
                MapSquare square = squares[i][j];

                LinkedList all = new LinkedList();
                all.addAll(square.looseItems);
                all.addAll(square.positionedItems.values());

                for (Iterator it = all.iterator(); it.hasNext();)
                {
                    Widget2 item = (Widget2)it.next();
                    if (item.isVisible())
                    {
                        int definitionId = item.getSlot();
                        if (!sortedSprites.containsKey(definitionId))
                        {
                            LinkedList list = new LinkedList();
                            list.add(item);
                            sortedSprites.put(definitionId, list);
                        } else
                        {
                            ((List)sortedSprites.get(definitionId)).add(item);
                        }
                    }
                }

            }
        }
    }

    // ==================== Tile drawing ====================

    public final void drawTiles(int mapX, int mapZ, int viewW, int viewH,
                           int screenX, int clipWidth, int clipHeight,
                           HashSet hiddenIds, HashSet highlightIds,
                           int highlightMode, int highlightAlpha,
                           boolean drawNpcSprites)
    {
        Rect2 region = computeRegion(mapX, mapZ, viewW, viewH);
        // Pixels per 64-unit square: with 1024 screen pixels across a 512-unit view the zoom is 2,
        // so a square is 128 pixels and tileStep below is 2.
        int tileScreenSize = (int)(zoomFactor(clipWidth - screenX, viewW - mapX) * 64F);
        int tileOriginX = offsetX + mapX;
        int tileOriginY = offsetY + mapZ;
        for (int col = region.x; col < region.x + region.width; col++)
        {
            for (int row = region.y; row < region.y + region.height; row++)
            {
                // Loc elements (MapLocElement) are refreshed before any drawing of this square.
                if (drawNpcSprites)
                {
                    for (Iterator it = squares[col][row].positionedItems.values().iterator(); it.hasNext();)
                    {
                        Widget2 widget = (Widget2)it.next();
                        if (widget instanceof MapLocElement)
                        {
                            ((MapLocElement)widget).refresh();
                        }
                    }

                }
                MapSquare square = squares[col][row];
                // Multiplying before dividing keeps integer precision. Y is flipped so higher
                // chunkY sits higher on screen; the +64 measures to the square's top edge, e.g. a
                // square starting at the origin with 128-pixel squares gets y = clipHeight - 128.
                int squareScreenX = (square.chunkX * 64 - tileOriginX) * tileScreenSize / 64 + screenX;
                int squareScreenY = clipHeight - (square.chunkY * 64 - tileOriginY + 64) * tileScreenSize / 64;
                HashSet skipIds;
                // A null hiddenIds means nothing is hidden.
                if (hiddenIds == null)
                {
                    skipIds = new HashSet();
                } else
                {
                    skipIds = hiddenIds;
                }
                float tileStep = (float)tileScreenSize / 64F;
                float tileHalf = tileStep / 2.0F;
                for (Iterator it = square.positionedItems.entrySet().iterator(); it.hasNext();)
                {
                    Map.Entry entry = (Map.Entry)it.next();
                    TilePosition pos = (TilePosition)entry.getKey();
                    // Positions are inside the square with y counted up from its bottom edge;
                    // subtracting half a step centres the item on its unit.
                    int itemX = (int)((float)squareScreenX + (float)pos.x * tileStep - tileHalf);
                    int itemY = (int)((float)(squareScreenY + tileScreenSize) - (float)pos.y * tileStep
                                      - tileHalf);
                    Widget2 item = (Widget2)entry.getValue();
                    if (item == null || !item.isVisible())
                        continue;
                    // Stored even when skipIds hides the item, so the highlight pass below can
                    // draw at these coordinates.
                    item.x = itemX;
                    item.y = itemY;
                    int objDefId = item.getSlot();
                    GameObject def = ItemLoader.lookup(objDefId);
                    // Positioned items are hidden by their definition's objectId, loose items
                    // below by their slot.
                    if (!skipIds.contains(def.objectId))
                        square.drawItem(item, itemX, itemY, tileStep);
                }

                for (Iterator it = square.looseItems.iterator(); it.hasNext();)
                {
                    Widget2 item = (Widget2)it.next();
                    TilePosition pos = item.maxTile;
                    if (!item.isVisible())
                        continue;
                    // maxTile is reduced modulo 64 to an offset inside the square; 63 - z flips it
                    // so offset 0 lands on the bottom row, with no half-step centring.
                    int subXStart = pos.x % 64;
                    int subZStart = pos.y % 64;
                    item.x = (int)((float)squareScreenX + (float)subXStart * tileStep);
                    item.y = (int)((float)squareScreenY + (float)(63 - subZStart) * tileStep);
                    if (!skipIds.contains(item.getSlot()))
                        square.drawItem(item, item.x, item.y, tileStep);
                }

            }

        }

        // Runs after every square is drawn so highlights sit over all items, reading the x and y
        // set above. Positioned items match highlightIds by slot, loose ones by definition
        // objectId, skipping a null definition.
        if (highlightIds != null && highlightMode > 0)
        {
            for (int col = region.x; col < region.x + region.width; col++)
            {
                for (int row = region.y; row < region.y + region.height; row++)
                {
                    MapSquare square = squares[col][row];
                    for (Iterator it = square.positionedItems.values().iterator(); it.hasNext();)
                    {
                        Widget2 item = (Widget2)it.next();
                        if (item.isVisible())
                        {
                            int objId = item.getSlot();
                            if (highlightIds.contains(objId))
                            {
                                GameObject def = ItemLoader.lookup(objId);
                                MapSquare.drawObject(def, item.x, item.y, highlightMode, highlightAlpha);
                            }
                        }
                    }

                    for (Iterator it = square.looseItems.iterator(); it.hasNext();)
                    {
                        Widget2 item = (Widget2)it.next();
                        if (item.isVisible())
                        {
                            int objId = item.getSlot();
                            GameObject def = ItemLoader.lookup(objId);
                            if (def != null && highlightIds.contains(def.objectId))
                                MapSquare.drawObject(def, item.x, item.y, highlightMode, highlightAlpha);
                        }
                    }

                }

            }

        }
    }

    // ==================== Map loading ====================

    public final void loadMap(ArchiveStore fileLoader, String fileGroup, boolean flagA, boolean flagB)
    {
        if (loadStarted)
        {
            return;
        }
        loaded = false;
        loadStarted = true;
        System.nanoTime();
        int detailsKey = fileLoader.findGroup("details");
        int detailsGroupId = fileLoader.getFileIndex(fileGroup, detailsKey);
        Reader details = new Reader(fileLoader.getFileByName("details", fileGroup));
        Reader compositeMap = new Reader(fileLoader.getFileByName("compositemap", fileGroup));
        System.nanoTime();
        System.nanoTime();
        mapData = new LocPlacer();
        try
        {
            // A malformed map throws IllegalStateException; returning here leaves loaded false and
            // skips building the squares.
            mapData.loadEntries(details, compositeMap, detailsGroupId, flagA, flagB);
        }
        catch (IllegalStateException _ex)
        {
            return;
        }
        int level = mapData.tile.layer;
        // Bounds are in chunks; e.g. minX 50, maxX 52 gives offsetX 3200, width 192 units and
        // three grid columns.
        offsetX = mapData.minX * 64;
        offsetY = mapData.minY * 64;
        width = (mapData.maxX - mapData.minX + 1) * 64;
        height = (mapData.maxY - mapData.minY + 1) * 64;
        System.nanoTime();
        System.nanoTime();
        // Empty the shared square cache before the squares are rebuilt
        BlockCache cache = MapSquare.cache;
        NodeList deque = (NodeList)cache.index;
        // The index is a circular list with a sentinel head: unlinking its next node repeats until
        // the sentinel points to itself. The cache is a static on MapSquare, so it is shared by
        // every MapRegion2.
        while (true)
        {
            BaseWidget sentinel = (BaseWidget)deque.head;
            BaseWidget next = sentinel.next;
            if (next == sentinel)
                break;
            next.unlinkQueue();
        }
        ((LongHashMap)cache.data).clear();
        // Hands back the whole capacity now that nothing is cached.
        cache.freeSpace = cache.capacity;
        squares = new MapSquare[(mapData.maxX - mapData.minX) + 1][(mapData.maxY - mapData.minY) + 1];
        TerrainRegion t;
        // The for-update clause runs after each body, so every region square is created, emptied
        // and given its fullArea before load(entryList) runs on it. Two regions with the same
        // chunk leave only the later square.
        for (Iterator it = mapData.nameSet.iterator(); it.hasNext(); squares[t.layerCount - mapData.minX][t.depth - mapData.minY].load(mapData.entryList))
        {
            t = (TerrainRegion)it.next();
            squares[t.layerCount - mapData.minX][t.depth - mapData.minY] = new MapSquare(t.layerCount, t.depth, mapData.iconId, spriteCache);
            squares[t.layerCount - mapData.minX][t.depth - mapData.minY].positionedItems.clear();
            squares[t.layerCount - mapData.minX][t.depth - mapData.minY].fullArea = t;
        }

        // Cells with no terrain region get a square built from their chunk coordinates, plus every
        // ObjectRegion in ignoreSet with matching chunk coordinates, so no cell stays null.
        for (int x = 0; x < (mapData.maxX - mapData.minX) + 1; x++)
        {
            for (int z = 0; z < (mapData.maxY - mapData.minY) + 1; z++)
                if (squares[x][z] == null)
                {
                    squares[x][z] = new MapSquare(mapData.minX + x, mapData.minY + z, mapData.iconId, spriteCache);
                    MapSquare square = squares[x][z];
                    square.positionedItems.clear();
                    for (Iterator it = mapData.ignoreSet.iterator(); it.hasNext();)
                    {
                        ObjectRegion detail = (ObjectRegion)it.next();
                        if (detail.layerCount == square.chunkX && detail.depth == square.chunkY)
                            square.chunks.add(detail);
                    }
                    square.load(mapData.entryList);
                }

        }
        System.nanoTime();
        System.nanoTime();
        // The texture is optional; without the file compositeTexture keeps its previous value.
        if (fileLoader.containsFile("compositetexture", fileGroup))
            compositeTexture = ImageDecoder.decode(fileLoader.getFileByName("compositetexture", fileGroup));
        System.nanoTime();
        // Drops the loader's group data references and calls clearAll once all files are read;
        // loaded is set last so it is only true for a fully built grid.
        for (int i = 0; i < fileLoader.groupData.length; i++)
            fileLoader.groupData[i] = null;

        fileLoader.clearAll();
        loaded = true;
    }

    // ==================== Region computation ====================

    public final Rect2 computeRegion(int mapX, int mapZ, int viewW, int viewH)
    {
        Rect2 bounds = new Rect2(3);
        int tileOriginX = offsetX + mapX;
        int tileOriginZ = offsetY + mapZ;
        int tileMinX = tileOriginX / 64;
        int tileMinZ = tileOriginZ / 64;
        int tileMaxX = (viewW + offsetX) / 64;
        int tileMaxZ = (viewH + offsetY) / 64;
        bounds.width = (tileMaxX - tileMinX) + 1;
        bounds.height = (tileMaxZ - tileMinZ) + 1;
        // Converts chunk numbers to grid indices, then trims the window to the grid: with 3
        // columns, x = -1 and width 4 become x = 0, width 3. A view fully off the grid ends with a
        // width or height of zero or less, so callers' loops do nothing.
        bounds.x = tileMinX - mapData.minX;
        bounds.y = tileMinZ - mapData.minY;
        if (bounds.x < 0)
        {
            bounds.width += bounds.x;
            bounds.x = 0;
        }
        if (bounds.x > squares.length - bounds.width)
            bounds.width = squares.length - bounds.x;
        if (bounds.y < 0)
        {
            bounds.height += bounds.y;
            bounds.y = 0;
        }
        if (bounds.y > squares[0].length - bounds.height)
            bounds.height = squares[0].length - bounds.y;
        bounds.width = Math.min(bounds.width, squares.length);
        bounds.height = Math.min(bounds.height, squares[0].length);
        return bounds;
    }

    // ==================== Picking ====================

    public final LinkedList pickObjects(int mapX, int mapZ, int viewW, int viewH,
                                 int screenX, int screenY, int clipWidth,
                                 int clipHeight, int mouseX, int mouseY)
    {
        LinkedList hits = new LinkedList();
        // Before a load there are no squares, so an empty list is returned.
        if (!loaded)
            return hits;
        Rect2 region = computeRegion(mapX, mapZ, viewW, viewH);
        // Zoom comes from the full clipWidth; each square's y is flipped within a clip area
        // starting at screenY.
        int tileScreenSize = (int)(zoomFactor(clipWidth, viewW - mapX) * 64F);
        int tileOriginX = offsetX + mapX;
        int tileOriginZ = offsetY + mapZ;
        for (int col = region.x; col < region.x + region.width; col++)
        {
            for (int row = region.y; row < region.y + region.height; row++)
            {
                MapSquare square = squares[col][row];
                int squareScreenX = (square.chunkX * 64 - tileOriginX) * tileScreenSize / 64 + screenX;
                int squareScreenY = (square.chunkY * 64 - tileOriginZ + 64) * tileScreenSize / 64;
                squareScreenY = screenY + clipHeight - squareScreenY;
                LinkedList squareHits = new LinkedList();
                // Only items in a square whose screen box holds the mouse are tested, using the
                // box's half-open bounds.
                if (mouseX >= squareScreenX && mouseY >= squareScreenY && mouseX < squareScreenX + tileScreenSize
                        && mouseY < squareScreenY + tileScreenSize)
                {
                    for (Iterator it = square.positionedItems.values().iterator(); it.hasNext();)
                    {
                        Widget2 item = (Widget2)it.next();
                        if (!item.isVisible())
                            continue;
                        if (item.containsPoint(mouseX, mouseY))
                            squareHits.add(item);
                    }

                    for (Iterator it = square.looseItems.iterator(); it.hasNext();)
                    {
                        Widget2 item = (Widget2)it.next();
                        if (!item.isVisible())
                            continue;
                        if (item.containsPoint(mouseX, mouseY))
                            squareHits.add(item);
                    }

                }
                // Hits come back square by square in column order, each square's positioned items
                // before its loose ones.
                if (!squareHits.isEmpty())
                    hits.addAll(squareHits);
            }

        }

        return hits;
    }

}
