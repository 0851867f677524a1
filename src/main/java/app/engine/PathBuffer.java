/*
 * Holds fields for a search: four static 500-entry int arrays shared by every instance, plus
 * per-instance arrays, a source, a length and a found flag.
 */
package app.engine;

public final class PathBuffer
{
	public static final int[]	xs			= new int[500];

	public static final int[]	ys			= new int[500];
	public static final int[]	costs		= new int[500];

	public static final int[]	parents		= new int[500];

	public RegionData2			source;

	public int					length;
	public int[]				distances;
	public int[]				previous;
	public int[]				heuristics;
	public int[]				visited;

	public boolean				found;
}
