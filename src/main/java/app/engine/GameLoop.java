/*
 * Runs the game: run checks the runtime, fits the frame buffer to the canvas and calls the
 * subclass's initialize. It then loops, running as many processLogic cycles as the timer reports,
 * then one processFrame and one activity render. processFrame derives cyclesPerSecond, rebuilds
 * the frame buffer on a size change and draws by GameState.state: title screen, loading text, or
 * the in-game pass with click markers, option menu and area sounds, then pushes pending rectangles
 * to the scene. State is shared through static fields of GameState, Language, ViewState and
 * others. init must come first, as it sets Zone.gameInstance, through which frames reach the
 * activity.
 */
package app.engine;

import android.view.HapticFeedbackConstants;

import com.vallafen.mobile.VallafenActivity;

import render.GameFrame;

import render.Callbacks;
import render.ClientState;
import render.ObjectTable;
import render.Scene;
import app.layout.TextRun;
import java.lang.ref.Reference;
import java.util.ArrayList;
import loop.LoopContext;
import runtime.ops.Defs;

public abstract class GameLoop implements Runnable {

	/**
	 * Computed in processFrame from timestamps 32 frames apart; stays 0 until the frameTimes ring
	 * has been filled once.
	 */
	public static int cyclesPerSecond;

	/**
	 * Next frameTimes slot to write, kept in 0..31.
	 */
	public static int timingIndex;

	// Next slot of logicTimes, as timingIndex is for frameTimes.
	public static int logicIndex;

	// Set under the loop's lock before each logic cycle.
	public static boolean tickPending;

	/**
	 * Starts high so the first ten frames each force a full redraw; processFrame then keeps it
	 * cycling between 2 and 51.
	 */
	public static int frameCounter = 500;

	public static Defs.ThreadController threadController;

	/**
	 * Set by the first init; a non-null value makes later init calls return without starting
	 * anything.
	 */
	public static GameState instance;

	/**
	 * How many logic cycles waitForTicks granted for the current pass of run's loop.
	 */
	public static int pendingCycles;

	/**
	 * Passed to waitForTicks; run raises it from 1 to 5 when the vendor string contains sun or
	 * apple.
	 */
	public static int minDelay = 1;

	// ring buffers of the last 32 frame and logic timestamps
	public static final long[] frameTimes = new long[32];

	public static final long[] logicTimes = new long[32];

	/**
	 * Shared input context built once: 3 input slots, 112 key-down flags, and pending and
	 * processed lists with initial capacity 100.
	 */
	public static final LoopContext context;

	static {
		LoopContext state = new LoopContext();
		state.slots = new InputSlot[3];
		state.keysDown = new boolean[112];
		state.count = 0;
		state.pending = new ArrayList<>(100);
		state.processed = new ArrayList<>(100);
		context = state;
	}

	/**
	 * Fits the frame buffer to the activity canvas, clamping negative sizes to 0 and requesting a
	 * redraw. A new GameFrame is built only when none exists or the size differs; otherwise the
	 * existing one is pointed at the current view and the view's scene is rebound to its state,
	 * with any exception ignored. Synchronized on this, the lock run takes before each logic
	 * cycle.
	 */
	public final synchronized void updateCanvas() {
		Language.count = Math.max(activity.canvasWidth, 0);
		Language.height = Math.max(activity.canvasHeight, 0);
		gameView = VallafenActivity.rasterSurface;
		redrawRequested = true;

		if (ViewState.fontLoader == null
				|| Language.count != ViewState.fontLoader.width
				|| Language.height != ViewState.fontLoader.height) {
			ViewState.fontLoader = new GameFrame(
					Language.count,
					Language.height,
					gameView,
					useSoftwareRendering);
		} else {
			ClientState renderView = gameView;
			ViewState.fontLoader.view = renderView;
			Scene scene = renderView.getScene();
			try {
				scene.bind((ClientState) ViewState.fontLoader.state);
			} catch (Exception ignored) {
			}
		}
		Clock.nextTimestamp();
	}

	/**
	 * View the frame buffer draws to, taken from the activity's raster surface in updateCanvas.
	 */
	public ClientState gameView;

	/**
	 * Counts init calls after the first; the third such call reports alreadyloaded.
	 */
	public static int loadAttempts;

	public VallafenActivity activity;

	public androidx.fragment.app.JavConfig config;

	/**
	 * Canvas size last applied by resizeCanvas, each side at least 1; processFrame compares it
	 * with the activity's to detect a resize.
	 */
	public int width;

	public int height;

	/**
	 * Upper limits applied by resizeCanvas through Math.min, so the buffer never exceeds them even
	 * on a larger canvas.
	 */
	public int maxWidth;

	public int maxHeight;

	/**
	 * Forces resizeCanvas on the next processFrame even without a size change; processFrame clears
	 * it after resizing.
	 */
	public boolean needsResize;

	public boolean errorReported;

	/**
	 * Volatile, because processFrame reads and clears it without the lock that updateCanvas holds
	 * when setting it; also set by resizeCanvas and by the periodic redraw.
	 */
	public volatile boolean redrawRequested;

	public boolean useSoftwareRendering;

	/**
	 * Static latch so the shutdown in run's catch block runs at most once, even across instances.
	 */
	public static boolean crashed;

	/**
	 * Prints error_game_ plus the code, such as error_game_crash, for the first call only;
	 * errorReported silences the rest.
	 */
	public final void reportError(String code) {
		if (errorReported) return;
		errorReported = true;
		System.out.println("error_game_".concat(code));
	}

	public ValueType panel;

	/**
	 * The order matters: the resize happens before any drawing, dirty flags become pendingFlags
	 * during the state 30 draw, and pending rectangles are pushed only after this frame's drawing.
	 */
	public final void processFrame() {
		long nowNs = Clock.nextTimestamp();
		long[] frameTimes = GameLoop.frameTimes;
		int timingPos = GameLoop.timingIndex;
		long prevFrameNs = frameTimes[timingPos];
		frameTimes[timingPos] = nowNs;
		// & 31 wraps the slot from 31 to 0, so the value read above was written 32 frames ago, or
		// is 0 before the ring fills.
		GameLoop.timingIndex = timingPos + 1 & 31;
		if (prevFrameNs != 0L && nowNs > prevFrameNs) {
			int elapsedMs = (int) (nowNs - prevFrameNs);
			// Rounded 32000 over the 32-frame gap: half the gap is added before dividing, so a gap
			// of 640 gives (320 + 32000) / 640 = 50.
			GameLoop.cyclesPerSecond = ((elapsedMs >> 1) + 32000) / elapsedMs;
		}
		int frames = frameCounter;
		frameCounter = frames + 1;
		// Each call adds 1 until the old value passes 50, then drops it by 49 and forces a redraw:
		// from 500 the first ten calls force redraws (500, 451, ..., 59, leaving 10), after which
		// it climbs to 51, drops to 2, and forces one redraw every 50 calls.
		if (frames > 50) {
			frameCounter = frames - 49;
			redrawRequested = true;
		}

		VallafenActivity act = Zone.gameInstance.activity;
		int aw = act.canvasWidth;
		int ah = act.canvasHeight;
		// A size mismatch or needsResize rebuilds the frame buffer before anything is drawn this
		// frame.
		if (width != aw || height != ah || needsResize) {
			resizeCanvas();
			needsResize = false;
		}
		boolean redraw = redrawRequested;
		if (redraw) {
			// A full redraw marks all 100 component slots dirty, so the state 30 pass turns every
			// drawn bound into a pending rectangle.
			for (int i = 0; i < 100; i++) {
				GameState.dirtyFlags[i] = true;
			}
		}
		if (GameState.state == 0) {
			int defaultValue = DataDirectory.defaultValue;
		} else if (GameState.state == 5) {
			TitleScreen.draw(SortComparator.canvas, TileSettings.defaultRegion, SceneNode.defaultModel);
		} else if (GameState.state == 10 || GameState.state == 11) {
			TitleScreen.draw(SortComparator.canvas, TileSettings.defaultRegion, SceneNode.defaultModel);
		} else if (GameState.state == 20) {
			TitleScreen.draw(SortComparator.canvas, TileSettings.defaultRegion, SceneNode.defaultModel);
		} else if (GameState.state == 50) {
			TitleScreen.draw(SortComparator.canvas, TileSettings.defaultRegion, SceneNode.defaultModel);
		} else if (GameState.state == 25) {
			// progressMax only grows, to the largest progress seen, and the percentage rises as
			// progress falls toward 0, so phase 1 spans 0 to 50%.
			if (GameState.loadPhase == 1) {
				int totalBytes = GameState.progress;
				if (totalBytes > GameState.progressMax) {
					GameState.progressMax = totalBytes;
				}
				int maxBytes = GameState.progressMax;
				// With progressMax 200 and progress 50: (10000 - 2500) / 200 = 37%.
				int pct = (maxBytes * 50 - totalBytes * 50) / maxBytes;
				ResourceType.showTooltip("Loading - please wait." + "<br>" + " (" + pct + "%)", false);
			} else if (GameState.loadPhase == 2) {
				int totalBytes = GameState.progress2;
				if (totalBytes > GameState.progressMax2) {
					GameState.progressMax2 = totalBytes;
				}
				int maxBytes = GameState.progressMax2;
				// Phase 2 maps the same way onto 50 to 100%: progress2 50 of 200 gives 87%.
				int pct = (maxBytes * 50 - totalBytes * 50) / maxBytes + 50;
				ResourceType.showTooltip("Loading - please wait." + "<br>" + " (" + pct + "%)", false);
			} else {
				ResourceType.showTooltip("Loading - please wait.", false);
			}
		} else if (GameState.state == 30) {
			if (GameState.loadingGroup != -1) {
				ItemDefinition.refreshSlot(GameState.loadingGroup);
			}
			// Each dirty slot becomes pending for the flush after drawing; prevFlags keeps this
			// frame's dirty state and dirtyFlags is cleared for the next frame.
			for (int i = 0; i < GameState.boundsCount; i++) {
				if (GameState.dirtyFlags[i]) {
					GameState.pendingFlags[i] = true;
				}
				GameState.prevFlags[i] = GameState.dirtyFlags[i];
				GameState.dirtyFlags[i] = false;
			}
			GameState.savedMode = GameState.mode;
			if (GameState.loadingGroup != -1) {
				// boundsCount is zeroed before drawGroup, so the flush loops below use the count
				// this draw leaves rather than last frame's.
				GameState.boundsCount = 0;
				ItemComparator.draggedWidgets = null;
				CharsetTable.drawGroup(
						GameState.loadingGroup,
						0,
						0,
						Language.count,
						Language.height,
						0, 0, -1);
				// The component being dragged, left out in its place, is drawn over the rest.
				Element dragged = GameState.dragTarget;
				if (dragged != null && ItemComparator.draggedWidgets != null) {
					UiController.drawComponents(ItemComparator.draggedWidgets, -1412584499, 0, 0, Language.count, Language.height, WorldSelectScreen.draggedScrollX, ParticleUpdater.draggedScrollY, dragged.boundsIndex);
				}
			}
			// The clip is reset to the full raster so the markers and menu drawn next are not
			// limited by a clip left from component drawing.
			Rasterizer.clipLeft = 0;
			Rasterizer.clipTop = 0;
			Rasterizer.clipRight = Rasterizer.width;
			Rasterizer.clipBottom = Rasterizer.height;
			// Type 1 markers use sprites actionFlags / 100 and type 2 markers the same index plus
			// 4, drawn 8 pixels up and left of the click.
			if (GameState.clicked) {
				if (GameState.actionType == 1) {
					// actionFlags 250 gives sprite 2 here and sprite 6 for a type 2 marker.
					int spriteIndex = GameState.actionFlags / 100;
					MinimapRegion.objects[spriteIndex].draw(
							GameState.mouseX - 8,
							GameState.mouseY - 8);
				}
				if (GameState.actionType == 2) {
					// Type 2 with actionFlags 0 also plays a keyboard-tap haptic on the activity's
					// window, skipped once the activity reference no longer resolves.
					if (GameState.actionFlags == 0) {
						Reference activityRef = VallafenActivity.activityRef;
						VallafenActivity act2 = activityRef != null ? (VallafenActivity) activityRef.get() : null;
						if (act2 != null) {
							Reference activityRef2 = VallafenActivity.activityRef;
							((VallafenActivity) (activityRef2 != null ? (VallafenActivity) activityRef2.get() : null))
									.getWindow()
									.getDecorView()
									.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP);
						}
					}
					int spriteIndex = GameState.actionFlags / 100 + 4;
					MinimapRegion.objects[spriteIndex].draw(
							GameState.mouseX - 8,
							GameState.mouseY - 8);
				}
			}
			if (GameState.dialogOpen) {
				int optionMenuX = DecodeTables.menuX;
				int optionMenuY = DecodeTables.menuY;
				int optionMenuW = DecodeTables.menuWidth;
				int optionMenuH = DecodeTables.menuHeight;
				// The menu is a box filled with color 6116423, a black 26-pixel title band at its
				// top and a black outline around the entry area below it.
				Rasterizer.fillRect(optionMenuX, optionMenuY, optionMenuW, optionMenuH, 6116423);
				Rasterizer.fillRect(optionMenuX + 1, optionMenuY + 1, optionMenuW - 2, 26, 0);
				Rasterizer.drawRect(optionMenuX + 1, optionMenuY + 1 + 26 + 1, optionMenuW - 2, optionMenuH - 29, 0);
				SortComparator.canvas.drawLeft(optionMenuX + 8, (optionMenuY + 1) + 16, 6116423, -1, "Choose Option");
				int relMouseX = ValueType.mouseX;
				int relMouseY = ValueType.mouseY;
				for (int row = 0; row < GameState.entryCount; row++) {
					// Rows are laid out bottom-up, 25 pixels apart: with 3 entries, row 0 has
					// rowTop = menuY + 50 and row 2 has rowTop = menuY; each row's band spans
					// rowTop + 30 to rowTop + 55, with text at rowTop + 45.
					int rowTop = optionMenuY + (GameState.entryCount - 1 - row) * 25;
					int textY = rowTop + 45;
					int textColor = 0xFFFFFF;
					String text;
					// Hover needs the mouse strictly inside the menu's left and right edges and
					// within the row's band; the highlight and yellow text replace the even-row
					// stripe.
					if (relMouseX > optionMenuX && relMouseX < optionMenuX + optionMenuW
							&& relMouseY >= rowTop + 30 && relMouseY < rowTop + 55) {
						rowTop += 30;
						textColor = 0xFFFF00;
						Rasterizer.fillRect(optionMenuX + 2, rowTop, optionMenuW - 4, 25, 9405817);
					} else if (row % 2 == 0) {
						Rasterizer.fillRect(optionMenuX + 2, rowTop + 30, optionMenuW - 4, 25, 4735287);
					}
					// The target is appended after a space only when it is non-empty.
					text = row < 0 ? ""
							: GameState.entryTargets[row].length() > 0 ? GameState.entryLabels[row] + " " + GameState.entryTargets[row] : GameState.entryLabels[row];
					SortComparator.canvas.drawLeft(optionMenuX + 8, textY, textColor, 0, text);
				}
				UiController.markOverlapping(optionMenuX, optionMenuY, optionMenuW, optionMenuH);
			}
			int plane = SceneNode.currentPlane;
			Actor session = SharedState.lastEvent;
			int mapX = session.x;
			int mapY = session.y;
			int elapsedTicks = GameState.frameStep;
			// Walks every sound emitter each frame; those with a looping sound id or a set of
			// random clips get their volume from the player's distance to the emitter's box.
			LinkedNode node = ScriptOpcodes.lock.popLast();
			while (node != null) {
				ScriptOpcodes controller = (ScriptOpcodes) node;
				if (controller.widgetIndex != -1 || controller.clipBounds != null) {
					int dx = 0;
					// dx and dy are how far the player lies outside the box on each axis, 0
					// inside; with mapX 100 and controller.y 80, dx = 20, and their sum is the
					// distance.
					if (mapX > controller.y) {
						dx = mapX - controller.y;
					} else if (mapX < controller.height) {
						dx = controller.height - mapX;
					}
					int dy = 0;
					if (mapY > controller.scrollPosition) {
						dy = mapY - controller.scrollPosition;
					} else if (mapY < controller.x) {
						dy = controller.x - mapY;
					}
					int distance = dx + dy;
					// In range means within zoomScale plus 64, on the same plane, with area volume
					// nonzero; the first 64 units of distance cost no volume.
					if (distance - 64 <= controller.zoomScale && AudioSettings.settings.areaVolume != 0
							&& plane == controller.width) {
						distance -= 64;
						if (distance < 0) {
							distance = 0;
						}
						int vol = controller.zoomScale - distance;
						// Volume falls linearly to 0 at the range edge: zoomScale 256, distance
						// 128 and areaVolume 100 give (256 - 64) * 100 / 256 = 75.
						vol = vol * AudioSettings.settings.areaVolume / controller.zoomScale;
						SampleVoice current = controller.currentWidget;
						// The looping voice is created once on entering range, with loop count -1,
						// and kept in currentWidget; later frames only change its volume.
						if (current == null) {
							int sfxId = controller.widgetIndex;
							if (sfxId >= 0) {
								TextRun sound = TextRun.parseTable(Language.defaultLocale, sfxId, 0);
								if (sound != null) {
									SoundResampler mixed = sound.render();
									mixed.apply(DecodeTables.mixRate);
									current = SampleVoice.createFromSample(mixed, vol);
									current.setLoopCount(-1);
									NodeQueue.mixer.add(current);
									controller.currentWidget = current;
								}
							}
						} else {
							synchronized (current) {
								// vol << 6 multiplies the volume by 64 for the voice, keeping its
								// current amplitude; done under the voice's own lock.
								current.setInstant(vol << 6, current.getAmplitude());
							}
						}
						SampleVoice parentWidget = controller.parentWidget;
						if (parentWidget == null) {
							if (controller.clipBounds != null) {
								// flags counts down by the ticks since the last frame; at 0 or
								// below a random clip plays once, and if the clip fails to load,
								// flags stays low and the next frame tries again.
								controller.flags -= elapsedTicks;
								if (controller.flags <= 0) {
									int seed = (int) (Math.random() * (controller.clipBounds.length));
									if (seed < controller.clipBounds.length) {
										TextRun sound = TextRun.parseTable(Language.defaultLocale, controller.clipBounds[seed], 0);
										if (sound != null) {
											SoundResampler mixed = sound.render();
											mixed.apply(DecodeTables.mixRate);
											current = SampleVoice.createFromSample(mixed, vol);
											current.setLoopCount(0);
											NodeQueue.mixer.add(current);
											controller.parentWidget = current;
											// The next countdown is uniform from clipLeft up to
											// but not including clipTop, e.g. 100 to 299 for 100
											// and 300.
											controller.flags = controller.clipLeft
													+ (int) (Math.random() * (controller.clipTop - controller.clipLeft));
										}
									}
								}
							}
						} else {
							synchronized (parentWidget) {
								parentWidget.setInstant(vol << 6, parentWidget.getAmplitude());
							}
							// A one-shot voice whose prev link is null is treated as finished,
							// freeing the slot for the next random clip.
							if (controller.parentWidget.prev == null) {
								controller.parentWidget = null;
							}
						}
					} else {
						// Leaving the range removes both voices from the mixer and clears them, so
						// the looping sound restarts when the player returns.
						SampleVoice current = controller.currentWidget;
						if (current != null) {
							NodeQueue.mixer.remove(current);
							controller.currentWidget = null;
						}
						SampleVoice parent = controller.parentWidget;
						if (parent != null) {
							NodeQueue.mixer.remove(parent);
							controller.parentWidget = null;
						}
					}
				}
				node = ScriptOpcodes.lock.nextNode();
			}
			// frameStep is consumed here, so the next frame's countdown only subtracts ticks run
			// since this one.
			GameState.frameStep = 0;
		} else if (GameState.state == 40) {
			ResourceType.showTooltip("Connection lost<br>Please wait - attempting to reestablish", false);
		} else if (GameState.state == 45) {
			ResourceType.showTooltip("Please wait...", false);
		}
		// Only in state 30, without a full redraw and with input unblocked, are pending rectangles
		// pushed to the scene; otherwise the branch below drops them unpushed.
		if (GameState.state == 30 && !redraw && !GameState.inputBlocked) {
			for (int i = 0; i < GameState.boundsCount; i++) {
				if (GameState.pendingFlags[i]) {
					GameFrame frame = ViewState.fontLoader;
					int rectY = GameState.boundsY[i];
					int rectX = GameState.boundsX[i];
					int rectW = GameState.boundsWidth[i];
					int rectH = GameState.boundsHeight[i];
					Scene scene = ((ClientState) frame.view).getScene();
					try {
						Callbacks saved = scene.callbacks;
						// A copy of the scene's callbacks, shifted by the table offset negated and
						// rounded, is installed after binding; null callbacks stay null.
						Callbacks callbacks = saved == null ? null
								: new Callbacks(saved);
						if (callbacks != null) {
							ObjectTable t = scene.table;
							callbacks.translate(
									-Math.round((float) t.offsetX),
									-Math.round((float) t.offsetY));
						}
						scene.setBounds(new Rect(rectX, rectY, rectW, rectH));
						scene.bind((ClientState) frame.state);
						scene.setCallbacks(callbacks);
					} catch (Exception ignored) {
					}
					// Cleared even when a scene call threw, so a failing rectangle is not retried.
					GameState.pendingFlags[i] = false;
				}
			}
		} else if (GameState.state > 0) {
			for (int i = 0; i < GameState.boundsCount; i++) {
				GameState.pendingFlags[i] = false;
			}
		}
		if (redrawRequested) {
			Language language = Language.ENGLISH;
		}
		redrawRequested = false;
	}

	/**
	 * Each side is clamped to at least 1, then capped by maxWidth and maxHeight: a 1200 x 800
	 * canvas with limits 1024 x 768 gives a 1024 x 768 buffer, and a 0 x -5 canvas gives 1 x 1.
	 */
	public final void resizeCanvas() {
		final VallafenActivity act = Zone.gameInstance.activity;
		int newWidth = act.canvasWidth;
		int newHeight = act.canvasHeight;
		width = Math.max(newWidth, 0);
		height = Math.max(newHeight, 0);
		if (width <= 0) {
			width = 1;
		}
		if (height <= 0) {
			height = 1;
		}
		Language.count = Math.min(width, maxWidth);
		Language.height = Math.min(height, maxHeight);
		ViewState.fontLoader = new GameFrame(
				Language.count,
				Language.height,
				gameView,
				useSoftwareRendering);
		redrawRequested = true;
		Clock.nextTimestamp();
		// With a component group loaded, its element is updated for the new size once sceneManager
		// reports the group loaded.
		if (GameState.loadingGroup != -1) {
			int w = Language.count;
			int h = Language.height;
			FileLoader archive = ModelDefinition.archive;
			if (SoundSystem.sceneManager.ensureLoaded(GameState.loadingGroup)) {
				DownloadResult.update(SoundSystem.sceneManager.elements[GameState.loadingGroup], -1, w, h, true);
			}
		}
	}

	/**
	 * The first call registers this object as instance and Zone.gameInstance, sets the default 765
	 * x 503 size and revision values, and starts the thread controller with this; exceptions
	 * report a crash.
	 */
	public final void init() {
		try {
			if (instance != null) {
				// Repeat calls only count: the first and second repeats return silently, the third
				// reports alreadyloaded.
				if (++loadAttempts >= 3) {
					reportError("alreadyloaded");
					return;
				}
				return;
			}
			instance = (GameState) this;
			Language.count = 765;
			Language.height = 503;
			GameState.revision = 218;
			GameState.clientType = 1;
			Zone.gameInstance = (GameState) this;
			if (threadController == null) {
				threadController = new Defs.ThreadController();
			}
			threadController.start(2, 1, this);
		} catch (Exception e) {
			e.printStackTrace();
			reportError("crash");
		}
	}

	@Override
	public final void run() {
		try {
			// For vendors whose name contains sun or apple in any case, versions 1.1 to 1.5 and
			// exactly 1.6.0 are refused with wrongjava; other vendors skip the check.
			String vendor = Defs.ThreadController.javaVendor;
			if (vendor != null) {
				String lowerVendor = vendor.toLowerCase();
				if (lowerVendor.indexOf("sun") != -1 || lowerVendor.indexOf("apple") != -1) {
					String version = Defs.ThreadController.javaVersion;
					if (version.equals("1.1") || version.startsWith("1.1.") || version.equals("1.2") || version.startsWith("1.2.")
							|| version.equals("1.3") || version.startsWith("1.3.") || version.equals("1.4") || version.startsWith("1.4.")
							|| version.equals("1.5") || version.startsWith("1.5.") || version.equals("1.6.0")) {
						reportError("wrongjava");
						return;
					}
					if (version.startsWith("1.6.0_")) {
						int end;
						// Reads the digits after 1.6.0_: 1.6.0_07 gives 07, which parses to 7,
						// below 10 and refused; 1.6.0_24 passes.
						for (end = 6; end < version.length() && Player.isDigit(version.charAt(end)); end++) {}
						String update = version.substring(6, end);
						if (Opcode.isParsableInt(update) && QueryState.parseRadix(update, 10) < 10) {
							reportError("wrongjava");
							return;
						}
					}
					// Passing the check raises the tick delay passed to waitForTicks from 1 to 5
					// for these vendors.
					minDelay = 5;
				}
			}
			updateCanvas();
			initialize();
			Timing.timer = UiController.createClock();
			while (true) {
				// waitForTicks returns how many logic cycles are due; each is stamped into
				// logicTimes, flagged under the lock and run before this pass's single frame, so
				// several logic cycles may run per drawn frame.
				pendingCycles = Timing.timer.waitForTicks(minDelay);
				for (int i = 0; i < pendingCycles; i++) {
					long now = Clock.nextTimestamp();
					long[] times = logicTimes;
					int index = logicIndex;
					long previous = times[index];
					times[index] = now;
					logicIndex = index + 1 & 0x1f;
					synchronized (this) {
						tickPending = true;
					}
					processLogic();
				}
				processFrame();
				Zone.gameInstance.activity.renderFrame();
			}
		} catch (Exception e) {
			e.printStackTrace();
			reportError("crash");
			// Under this lock and the static crashed latch the shutdown runs once: cleanup, then
			// the controller is asked to stop and woken, and this thread waits for the
			// controller's thread; each step's exceptions are ignored so the rest still runs.
			synchronized (this) {
				if (!crashed) {
					crashed = true;
					try {
						cleanup();
					} catch (Exception ignored) {
					}
					Defs.ThreadController controller = threadController;
					if (controller != null) {
						try {
							synchronized (controller) {
								controller.stopRequested = true;
								controller.notifyAll();
							}
							try {
								((Thread) controller.thread).join();
							} catch (InterruptedException ignored) {
							}
						} catch (Exception ignored) {
						}
					}
				}
			}
		}
	}

	/**
	 * Called once per due logic cycle from run, after tickPending is set.
	 */
	public abstract void processLogic();

	/**
	 * Called once from run's crash handling, before the controller is stopped.
	 */
	public abstract void cleanup();

	/**
	 * Called once by run after updateCanvas and before the timer is created.
	 */
	public abstract void initialize();

}
