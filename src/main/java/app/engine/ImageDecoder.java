package app.engine;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

/**
 * Decodes an image file (JPEG or PNG) from the game data into an RGB sprite.
 */
public final class ImageDecoder {

	/**
	 * The image as a sprite, or null when the data is missing or is not an image. Only the colour
	 * is kept, so black pixels come out as 0 and draw as transparent.
	 */
	public static Pixmap decode(byte[] data) {
		if (data == null) {
			return null;
		}
		Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
		if (bitmap == null) {
			return null;
		}
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		int[] pixels = new int[width * height];
		bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
		for (int i = 0; i < pixels.length; ++i) {
			pixels[i] &= 0xffffff;
		}
		return new Pixmap(width, height, pixels);
	}
}
