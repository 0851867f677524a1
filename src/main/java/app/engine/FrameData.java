package app.engine;

/**
 * One of the eight entries of GameState.frames, each made afresh by the logout reset
 * (AudioResetter.resetState) with the value 0.
 */
public final class FrameData {

	public final int value;

	public FrameData(int value) {
		this.value = value;
	}
}
