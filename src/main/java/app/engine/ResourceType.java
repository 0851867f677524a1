/*
 * Registers six resource type codes in byId, indexed by code, and draws wrapped tooltips.
 * showTooltip draws a box at (6,6), marks the entities under it for redraw, then rebinds the
 * canvas scene or marks the overlapping UI regions.
 */
package app.engine;

import render.ClientState;
import render.GameFrame;
import render.Scene;

public final class ResourceType {

	public static final ResourceType[] byId = new ResourceType[32];
	public final int code;
	
	static {
		// Each code is used as an index into byId, so every code must stay below 32.
		ResourceType[] types = new ResourceType[]{new ResourceType(16), new ResourceType(18), new ResourceType(27), new ResourceType(15), new ResourceType(14), new ResourceType(19)};
		LinkedNodeList loader = MapRenderer.loader;

		for (int i = 0; i < types.length; ++i) {
			ResourceType legacyItem = types[i];
			byId[legacyItem.code] = legacyItem;
		}

	}
	
	public ResourceType(int code) {
		this.code = code;
	}
	
	public static final void showTooltip(String text, boolean onCanvas) {
		if (GameState.tooltipsEnabled) {
			Font font = SceneNode.defaultModel;
			int[] maxWidths = {250};
			String[] lines = Font.lineBreaks;
			// The text is wrapped into the shared Font.lineBreaks array with a 250-pixel limit,
			// and the box width is the widest wrapped line.
			int lineCount = font.wrapLines(text, maxWidths, lines);
			int width = 0;

			for (int i = 0; i < lineCount; ++i) {
				int lineWidth = font.stringWidth(Font.lineBreaks[i]);
				if (lineWidth > width) {
					width = lineWidth;
				}
			}

			// Wraps the text again only to count its lines, at 13 pixels per line.
			int height = SceneNode.defaultModel.wrapLines(text, new int[]{250}, Font.lineBreaks) * 13;
			int x = 6;
			int y = 6;
			// A black box with a white border, padded by 4 pixels on each side.
			Rasterizer.fillRect(x, y, width + 8, height + 8, 0);
			Rasterizer.drawRect(x, y, width + 8, height + 8, 16777215);
			SceneNode.defaultModel.drawFormatted(text, x + 4, y + 4, width, height, 16777215, -1, 256, 1, 1, 0);

			// The box spans from 6 to width+14 on each axis. Any entity rectangle that overlaps it
			// is marked so that it is drawn again.
			for (int i = 0; i < GameState.entityCount; ++i) {
				if (GameState.entityX[i] + GameState.entityWidth[i] > x && GameState.entityX[i] < width + 8 + 6) {
					if (GameState.entityY[i] + GameState.entityHeight[i] > y && GameState.entityY[i] < height + 8 + 6) {
						GameState.entityMarked[i] = true;
					}
				}
			}

			// On the canvas, any exception from rebinding the scene is ignored.
			if (onCanvas) {
				GameFrame gameFrame = ViewState.fontLoader;
				Scene scene = ((ClientState) gameFrame.state).getScene();

				try {
					scene.bind((ClientState) gameFrame.target);
				} catch (Exception ignored) {
					;
				}
			} else {
				UiController.markOverlapping(x + 4, y + 4, width, height);
			}

		}
	}
	
}
