/*
 * Declares map data loading from a Reader, walkability, blocking, tile and color queries, and a
 * region callback.
 */
package app.engine;

public interface MapSource{
	void readFrom(Reader buffer);

	boolean isWalkable(int x,int z,int level);

	TilePosition getTile(int level,int height);

	boolean isBlocked(int level,int height);

	void setCallback(MapRegion region);

	int[] getColors(int v,int u,int t);
}
