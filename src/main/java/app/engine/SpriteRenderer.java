/*
 * Fills a clipped rectangle of Rasterizer.pixels with a tiled mask pattern: foreground where the
 * mask byte is nonzero, background elsewhere, blended by alpha unless both colours are opaque.
 */
package app.engine;

public final class SpriteRenderer {
	public int frameCount;
	public byte[][][] frames;

	public final void drawTile(int x, int y, int bgColour, int fgColour, int width, int height, int type, int rotation) {
		if (type == 0 || frameCount == 0 || frames == null) {
			return;
		}
		// Types 9 to 11 reuse other masks with a turned rotation: 9 turns one step forward, 10 and
		// 11 one step back, so type 9 with rotation 3 becomes mask 1, rotation 0.
		if (type == 9) {
			rotation = rotation + 1 & 3;
		}
		if (type == 10) {
			rotation += 3;
			rotation &= 3;
		}
		if (type == 11) {
			rotation += 3;
			rotation &= 3;
		}
		if (type == 9 || type == 10) {
			type = 1;
		} else if (type == 11) {
			type = 8;
		}
		byte[] mask = frames[type - 1][rotation];
		int drawWidth = x + width;
		if (drawWidth < 0) {
			return;
		}
		int drawHeight = height + y;
		if (drawHeight < 0) {
			return;
		}
		int canvasWidth = Rasterizer.width;
		if (x >= canvasWidth) {
			return;
		}
		int canvasHeight = Rasterizer.height;
		if (y >= canvasHeight) {
			return;
		}
		// clipX and clipY skip the rows and columns left of or above the canvas; when x is
		// negative, drawWidth keeps x + width, the visible part.
		int clipX = 0;
		int clipY = 0;
		if (x < 0) {
			clipX = 0 - x;
		} else {
			drawWidth = width;
		}
		if (y < 0) {
			clipY = 0 - y;
		} else {
			drawHeight = height;
		}
		if (x + drawWidth > canvasWidth) {
			drawWidth = canvasWidth - x;
		}
		if (drawHeight + y > canvasHeight) {
			drawHeight = canvasHeight - y;
		}
		// The mask is frameCount bytes wide and rowLength rows tall, and is repeated across the
		// rectangle by taking offsets modulo those sizes.
		int rowLength = mask.length / frameCount;
		int rowSkip = canvasWidth - drawWidth;
		// Fast path: with both alphas at 255 the pixels are simply overwritten.
		if (fgColour >>> 24 == 255 && bgColour >>> 24 == 255) {
			int px = x + clipX;
			int py = clipY + y;
			int pi = canvasWidth * py + px;
			for (; py < drawHeight + clipY + y; py++) {
				for (int col = px; col < px + drawWidth; col++) {
					if (mask[(py - y) % rowLength * frameCount + (col - x) % frameCount] != 0) {
						Rasterizer.pixels[pi++] = fgColour;
					} else {
						Rasterizer.pixels[pi++] = bgColour;
					}
				}
				pi += rowSkip;
			}
		} else {
			int px = clipX + x;
			int py = clipY + y;
			int pi = canvasWidth * py + px;
			for (; py < drawHeight + clipY + y; py++) {
				int col = px;
				while (col < px + drawWidth) {
					int colour;
					if (mask[(py - y) % rowLength * frameCount + (col - x) % frameCount] != 0) {
						colour = fgColour;
					} else {
						colour = bgColour;
					}
					int alpha = colour >>> 24;
					int invAlpha = 255 - alpha;
					int old = Rasterizer.pixels[pi];
					// Blends red and blue together and green separately, weighting the new and old
					// colours by alpha and 255 - alpha, then dividing by 256 via the shift.
					Rasterizer.pixels[pi++] = (alpha * (colour & 16711935) + (old & 16711935) * invAlpha & -16711936) + (alpha * (colour & 65280) + invAlpha * (old & 65280) & 16711680) >> 8;
					col++;
				}
				pi += rowSkip;
			}
		}
	}
}
