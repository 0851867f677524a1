/*
 * Builds, for one tile size, coverage masks for eight shapes in four rotations each. build
 * allocates a new MaskSet, records the size, and fills masks[shape][rotation] one array at a time.
 * Each array holds tileSize * tileSize bytes stored row by row, with -1 for a covered pixel and 0
 * for the rest. Each shape has its own coverage test on the loop's row and column. The rotations
 * reuse a test but run the row or column loop backwards, which mirrors the picture because the
 * write position always counts up from 0.
 */
package app.engine;

import java.lang.reflect.Array;

/**
 * The world map's tile shape masks for one tile size: masks[shape][rotation] marks, one byte per
 * pixel of a size by size tile (row by row), the pixels an overlay of that shape covers (-1) and
 * leaves to the underlay (0). MapView builds them (build) the first time a size is drawn.
 */
public final class MaskSet {

	/**
	 * Width and height in pixels of every mask; each array in masks holds size * size bytes.
	 */
	public int size;
	/**
	 * Indexed [shape 0-7][rotation 0-3]; an uncovered pixel keeps Java's default 0, so only
	 * covered pixels are written.
	 */
	public byte[][][] masks;

	/**
	 * Builds the masks of every shape (8) and rotation (4) for tiles tileSize pixels across: the
	 * world map draws them (MapSquare.drawOverlay) and the scene splits shaped tiles by them
	 * (Region.drawGround).
	 */
	public static MaskSet build(int tileSize) {
		// A new instance on each call, so calling build twice with the same size gives two
		// separate sets of arrays.
		MaskSet maskSet = new MaskSet();
		maskSet.size = tileSize;
		if (maskSet.masks == null) {
			// Tile shape masks: each entry marks the covered cells of a tileSize x tileSize square
			int[] dims = new int[2];
			dims[1] = 4;
			dims[0] = 8;
			// Array.newInstance with dims {8, 4} and component byte[] makes a byte[8][4][] whose
			// 32 slots start null; each one is assigned below.
			maskSet.masks = (byte[][][]) Array.newInstance(byte[].class, dims);
			// With tileSize 0 every array is empty and no loop body runs.
			int cells = tileSize * tileSize;
			// Start value of the loops that run backwards.
			int last = tileSize - 1;
			byte[] mask;
			int pos;

			mask = new byte[cells];
			// pos rises from 0 in the inner loop's update whichever way row and col run. A
			// backwards row loop therefore flips the shape top to bottom, and a backwards column
			// loop flips it left to right.
			pos = 0;
			// Shape 0 splits the tile on the diagonal: for tileSize 4, col <= row covers 1, 2, 3
			// and 4 pixels in rows 0 to 3, which is 10 of 16 pixels with the diagonal included.
			for (int row = 0; row < tileSize; row++)
				for (int col = 0; col < tileSize; col++, pos++)
					if (col <= row)
						mask[pos] = -1;
			maskSet.masks[0][0] = mask;

			mask = new byte[cells];
			pos = 0;
			// Same test with rows backwards: stored row 0 is row last and fully covered, which
			// gives the upper-left triangle.
			for (int row = last; row >= 0; row--)
				for (int col = 0; col < tileSize; col++, pos++)
					if (col <= row)
						mask[pos] = -1;
			maskSet.masks[0][1] = mask;

			mask = new byte[cells];
			pos = 0;
			// col >= row covers the upper-right triangle, again including the diagonal.
			for (int row = 0; row < tileSize; row++)
				for (int col = 0; col < tileSize; col++, pos++)
					if (col >= row)
						mask[pos] = -1;
			maskSet.masks[0][2] = mask;

			mask = new byte[cells];
			pos = 0;
			for (int row = last; row >= 0; row--)
				for (int col = 0; col < tileSize; col++, pos++)
					if (col >= row)
						mask[pos] = -1;
			maskSet.masks[0][3] = mask;

			mask = new byte[cells];
			pos = 0;
			// Shape 1 uses half or double slopes. For tileSize 4, col <= row >> 1 covers 2, 2, 1
			// and 1 pixels in stored rows 0 to 3: row runs 3, 2, 1, 0, and both 3 >> 1 and 2 >> 1
			// are 1.
			for (int row = last; row >= 0; row--)
				for (int col = 0; col < tileSize; col++, pos++)
					if (col <= row >> 1)
						mask[pos] = -1;
			maskSet.masks[1][0] = mask;

			mask = new byte[cells];
			pos = 0;
			// col >= row << 1 is the steep edge: for tileSize 4 it covers 4 pixels in row 0, 2 in
			// row 1 and none below.
			for (int row = 0; row < tileSize; row++)
				for (int col = 0; col < tileSize; col++, pos++)
					if (pos >= 0 && pos < cells && col >= row << 1)
						mask[pos] = -1;
			maskSet.masks[1][1] = mask;

			mask = new byte[cells];
			pos = 0;
			for (int row = 0; row < tileSize; row++)
				for (int col = last; col >= 0; col--, pos++)
					if (col <= row >> 1)
						mask[pos] = -1;
			maskSet.masks[1][2] = mask;

			mask = new byte[cells];
			pos = 0;
			for (int row = last; row >= 0; row--)
				for (int col = last; col >= 0; col--, pos++)
					if (col >= row << 1)
						mask[pos] = -1;
			maskSet.masks[1][3] = mask;

			mask = new byte[cells];
			pos = 0;
			// Shape 2 repeats shape 1's two tests with other loop directions; [2][0] is [1][0]
			// with its columns also run backwards, so it is mirrored left to right.
			for (int row = last; row >= 0; row--)
				for (int col = last; col >= 0; col--, pos++)
					if (col <= row >> 1)
						mask[pos] = -1;
			maskSet.masks[2][0] = mask;

			mask = new byte[cells];
			pos = 0;
			for (int row = last; row >= 0; row--)
				for (int col = 0; col < tileSize; col++, pos++)
					if (col >= row << 1)
						mask[pos] = -1;
			maskSet.masks[2][1] = mask;

			mask = new byte[cells];
			pos = 0;
			for (int row = 0; row < tileSize; row++)
				for (int col = 0; col < tileSize; col++, pos++)
					if (col <= row >> 1)
						mask[pos] = -1;
			maskSet.masks[2][2] = mask;

			mask = new byte[cells];
			pos = 0;
			for (int row = 0; row < tileSize; row++)
				for (int col = last; col >= 0; col--, pos++)
					if (col >= row << 1)
						mask[pos] = -1;
			maskSet.masks[2][3] = mask;

			mask = new byte[cells];
			pos = 0;
			// Shapes 3 and 4 use the complements of those tests, col >= row >> 1 and col <= row <<
			// 1. Each covers the far side of a shape 1 or 2 edge, and the pixels on the edge
			// itself are covered by both.
			for (int row = last; row >= 0; row--)
				for (int col = 0; col < tileSize; col++, pos++)
					if (col >= row >> 1)
						mask[pos] = -1;
			maskSet.masks[3][0] = mask;

			mask = new byte[cells];
			pos = 0;
			for (int row = 0; row < tileSize; row++)
				for (int col = 0; col < tileSize; col++, pos++)
					if (col <= row << 1)
						mask[pos] = -1;
			maskSet.masks[3][1] = mask;

			mask = new byte[cells];
			pos = 0;
			for (int row = 0; row < tileSize; row++)
				for (int col = last; col >= 0; col--, pos++)
					if (col >= row >> 1)
						mask[pos] = -1;
			maskSet.masks[3][2] = mask;

			mask = new byte[cells];
			pos = 0;
			for (int row = last; row >= 0; row--)
				for (int col = last; col >= 0; col--, pos++)
					if (col <= row << 1)
						mask[pos] = -1;
			maskSet.masks[3][3] = mask;

			mask = new byte[cells];
			pos = 0;
			for (int row = last; row >= 0; row--)
				for (int col = last; col >= 0; col--, pos++)
					if (col >= row >> 1)
						mask[pos] = -1;
			maskSet.masks[4][0] = mask;

			mask = new byte[cells];
			pos = 0;
			for (int row = last; row >= 0; row--)
				for (int col = 0; col < tileSize; col++, pos++)
					if (col <= row << 1)
						mask[pos] = -1;
			maskSet.masks[4][1] = mask;

			mask = new byte[cells];
			pos = 0;
			for (int row = 0; row < tileSize; row++)
				for (int col = 0; col < tileSize; col++, pos++)
					if (col >= row >> 1)
						mask[pos] = -1;
			maskSet.masks[4][2] = mask;

			mask = new byte[cells];
			pos = 0;
			for (int row = 0; row < tileSize; row++)
				for (int col = last; col >= 0; col--, pos++)
					if (col <= row << 1)
						mask[pos] = -1;
			maskSet.masks[4][3] = mask;

			mask = new byte[cells];
			mask = new byte[cells];
			pos = 0;
			// Shape 5 halves the tile by column or by row. With tileSize 4, tileSize / 2 is 2, so
			// [5][0] covers columns 0 to 2 and [5][2] covers columns 2 to 3. With tileSize 5 the
			// halves are columns 0 to 2 and 2 to 4.
			for (int row = 0; row < tileSize; row++)
				for (int col = 0; col < tileSize; col++, pos++)
					if (col <= tileSize / 2)
						mask[pos] = -1;
			maskSet.masks[5][0] = mask;

			mask = new byte[cells];
			pos = 0;
			for (int row = 0; row < tileSize; row++)
				for (int col = 0; col < tileSize; col++, pos++)
					if (row <= tileSize / 2)
						mask[pos] = -1;
			maskSet.masks[5][1] = mask;

			mask = new byte[cells];
			pos = 0;
			for (int row = 0; row < tileSize; row++)
				for (int col = 0; col < tileSize; col++, pos++)
					if (col >= tileSize / 2)
						mask[pos] = -1;
			maskSet.masks[5][2] = mask;

			mask = new byte[cells];
			pos = 0;
			for (int row = 0; row < tileSize; row++)
				for (int col = 0; col < tileSize; col++, pos++)
					if (row >= tileSize / 2)
						mask[pos] = -1;
			maskSet.masks[5][3] = mask;

			mask = new byte[cells];
			mask = new byte[cells];
			pos = 0;
			// Shape 6 covers a small corner. With tileSize 4, col <= row - 2 covers nothing in
			// rows 0 and 1, column 0 in row 2 and columns 0 and 1 in row 3, which is 3 of 16
			// pixels.
			for (int row = 0; row < tileSize; row++)
				for (int col = 0; col < tileSize; col++, pos++)
					if (col <= row - tileSize / 2)
						mask[pos] = -1;
			maskSet.masks[6][0] = mask;

			mask = new byte[cells];
			pos = 0;
			for (int row = last; row >= 0; row--)
				for (int col = 0; col < tileSize; col++, pos++)
					if (col <= row - tileSize / 2)
						mask[pos] = -1;
			maskSet.masks[6][1] = mask;

			mask = new byte[cells];
			pos = 0;
			for (int row = last; row >= 0; row--)
				for (int col = last; col >= 0; col--, pos++)
					if (col <= row - tileSize / 2)
						mask[pos] = -1;
			maskSet.masks[6][2] = mask;

			mask = new byte[cells];
			pos = 0;
			for (int row = 0; row < tileSize; row++)
				for (int col = last; col >= 0; col--, pos++)
					if (col <= row - tileSize / 2)
						mask[pos] = -1;
			maskSet.masks[6][3] = mask;

			mask = new byte[cells];
			mask = new byte[cells];
			pos = 0;
			// Shape 7 is the large side of the same line. With tileSize 4 it covers rows 0 to 2
			// fully and columns 1 to 3 of row 3, which is 15 of 16 pixels. The edge pixels (row 2,
			// col 0) and (row 3, col 1) are in both the shape 6 and shape 7 masks.
			for (int row = 0; row < tileSize; row++)
				for (int col = 0; col < tileSize; col++, pos++)
					if (col >= row - tileSize / 2)
						mask[pos] = -1;
			maskSet.masks[7][0] = mask;

			mask = new byte[cells];
			pos = 0;
			for (int row = last; row >= 0; row--)
				for (int col = 0; col < tileSize; col++, pos++)
					if (col >= row - tileSize / 2)
						mask[pos] = -1;
			maskSet.masks[7][1] = mask;

			mask = new byte[cells];
			pos = 0;
			for (int row = last; row >= 0; row--)
				for (int col = last; col >= 0; col--, pos++)
					if (col >= row - tileSize / 2)
						mask[pos] = -1;
			maskSet.masks[7][2] = mask;

			mask = new byte[cells];
			pos = 0;
			for (int row = 0; row < tileSize; row++)
				for (int col = last; col >= 0; col--, pos++)
					if (col >= row - tileSize / 2)
						mask[pos] = -1;
			maskSet.masks[7][3] = mask;
		}
		// The filled set holds 32 arrays of tileSize * tileSize bytes; for tileSize 8 that is 32 *
		// 64 = 2048 bytes.
		return maskSet;
	}
}
