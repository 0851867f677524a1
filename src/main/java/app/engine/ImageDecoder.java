package app.engine;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

/**
 * Decodes an image file (JPEG or PNG) from the game data into an RGB sprite.
 */
public final class ImageDecoder {

	/*
	 * An instance is the world map's loading state (MapView.viewState): the map archive, the key
	 * of the area being loaded (the file name of its data in the "compositemap" and
	 * "compositetexture" groups), the share of its data at hand in percent, and whether it is all
	 * there. MapView shows a loading bar until loaded is set.
	 */
	public ArchiveStore archive;
	public String currentName;
	public int progress;
	public boolean loaded;

	/**
	 * Checks, once a cycle, whether the current area's data is at hand, asking for it when not,
	 * and sets progress and loaded. The composite texture is waited for only when the area has
	 * one. An area the archive does not list counts as loaded, as there is nothing to wait for.
	 */
	public final void reset() {
		if (loaded || archive == null || currentName == null) {
			return;
		}
		boolean hasMap = archive.containsFile("compositemap", currentName);
		boolean hasTexture = archive.containsFile("compositetexture", currentName);
		boolean mapReady = !hasMap || archive.isFileReadyByName("compositemap", currentName);
		boolean textureReady = !hasTexture || archive.isFileReadyByName("compositetexture", currentName);
		if (mapReady && textureReady) {
			progress = 100;
			loaded = true;
			return;
		}
		// The group still coming counts by its download share; below 100 until it is decoded.
		int percent = mapReady ? 50 : 0;
		if (archive instanceof FileLoader) {
			FileLoader loader = (FileLoader) archive;
			int group = archive.findGroup(mapReady ? "compositetexture" : "compositemap");
			percent += loader.requestQueue.progress(loader.fileId, group) / 2;
		}
		progress = Math.min(percent, 99);
	}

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
