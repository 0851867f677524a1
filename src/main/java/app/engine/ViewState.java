/*
 * Holder for a layout pixmap, a canvas download result and a shared font loader.
 */
package app.engine;

import render.GameFrame;

public final class ViewState {
    public static GameFrame fontLoader;

    public Pixmap layoutHandle;

    public DownloadResult canvasHandle;
}
