/*
 * Runs the game client inside an Android activity. onStart builds a fixed 1090x500 bitmap and
 * raster surface, waits for the remote config and copies its numbered params into static engine
 * fields. It then starts the game with createGame. After that, renderFrame copies the engine's
 * pixels into frameBitmap and posts an ActivityTask to show them on the UI thread. Touches and
 * keys travel the other way, converted by toGameCoords and toGameKey. Much of the state is static
 * and shared with engine classes, and the game itself is created only once per activity instance,
 * because later onStart calls return before the creation code.
 */
package com.vallafen.mobile;

import callbacks.ListenerKey;

import render.ClientState;

import httpsupport.HttpDefaults;

import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.DisplayCutout;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.ScaleGestureDetector;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.JavConfig;

import base.StateProvider;
import base.BaseActivity;
import base.ContextListener;

import state.StateRegistry;

import app.engine.ViewState;
import app.engine.IdSequence;
import app.engine.TimedBuffer;
import app.engine.DecodeTables;
import app.engine.GameState;
import app.engine.KeyboardBuffer;
import app.engine.TileSettings;
import app.engine.DelayFadeTask;
import app.engine.RangeStreamEncoder;
import app.engine.Language;
import app.engine.DataDirectory;
import app.engine.GameException;
import app.engine.Region;
import app.engine.ActionKind;
import app.engine.Slot;
import app.engine.SongSwap;
import app.engine.RenderCache;
import app.engine.ScriptEvent;
import app.engine.WorldMapSectionType;
import app.engine.PriorityEntry;
import app.engine.ClientParams;
import app.engine.ValueType;
import app.engine.UiController;
import app.engine.BuildType;
import app.engine.GameLoop;
import app.engine.Zone;
import app.engine.TlsSocket;
import app.engine.GameVersion;
import app.engine.ErrorReporter;
import app.engine.Tier;
import app.engine.Gait;
import app.engine.Easing;

import monitor.ConnectivityMonitor;

import client.cache.CacheServiceFactory;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;

import ui.RotationListener;
import ui.ActivityUpdateTask;
import ui.ActivityTask;
import ui.ZoomGestureListener;
import ui.UiVisibilityListener;

import watch.LayoutWatcher;

import input.Position;

import app.view.ViewUtils;

import runtime.SharedInstance;

import render.GameFrame;

import httpclient.ClientBuilder;
import httpclient.Client;

import loader.ConfigLoader;

import security.TrustManagerManager;

import compat.LayoutParamsCompat;

import loop.LoopContext;

public class VallafenActivity extends BaseActivity implements GestureDetector.OnGestureListener {
	public JavConfig config;
	/**
	 * Rebuilt on every onStart at canvasWidth by canvasHeight.
	 */
	public static ClientState rasterSurface;
	/**
	 * Set in onCreate and cleared in onDestroy, so static holders reach the activity without
	 * keeping it alive.
	 */
	public static WeakReference activityRef;
	/**
	 * Cleared on each touch down and set when a drag moves the pointer.
	 */
	public static boolean scrolled;
	/**
	 * Set by onLongPress; nothing in this class clears it.
	 */
	public static boolean longPressed;
	/**
	 * While true, onScroll leaves the pointer where it is.
	 */
	public static boolean scrollDisabled;
	public static boolean fullscreenRequested;
	/**
	 * Chooses the direction in which renderFrame moves DataDirectory.panOffset.
	 */
	public static boolean panLeft;
	/**
	 * Filled in onAttachedToWindow; it stays null below API 28 or when the display has no cutout.
	 */
	public static Rect displayInsets;
	/**
	 * Null until the first onStart creates it; a later onStart that finds it set skips creation.
	 */
	public GameState gameClient;
	public ScriptEvent helper;
	public final Handler uiHandler = new Handler();
	/**
	 * Posted each time the window regains focus.
	 */
	public final ActivityUpdateTask focusRunnable = new ActivityUpdateTask(this, 0);
	public ProgressBar loadingBar;
	public TextView loadingText;
	public ConnectivityMonitor connectivityMonitor;
	public ImageView splashImage;
	/**
	 * Divisors that toGameCoords applies to view coordinates.
	 */
	public double scaleX;
	public double scaleY;
	public ScaleGestureDetector scaleDetector;
	public GestureDetector gestureDetector;
	public int sizeFactor;
	/**
	 * A mutable RGB_565 bitmap that renderFrame writes each frame.
	 */
	public Bitmap frameBitmap;
	/**
	 * Fixed at 1090 by 500 in onStart, whatever the screen size.
	 */
	public int canvasWidth;
	public int canvasHeight;
	public boolean loadStarted;
	public boolean ready;
	/**
	 * Created in onStart and disabled in onStop.
	 */
	private OrientationEventListener orientationListener;

	/**
	 * The saved-state provider and the context listener are registered in the constructor, so both
	 * exist before onCreate runs.
	 */
	public VallafenActivity() {
		((StateRegistry) this.savedStateController.registry).registerProvider("androidx:appcompat", new StateProvider(this));
		addContextListener(new ContextListener(this));
	}

	@Override
	public final void onAttachedToWindow() {
		super.onAttachedToWindow();
		if (Build.VERSION.SDK_INT >= 28) {
			DisplayCutout cutout = this.getWindow().getDecorView().getRootWindowInsets().getDisplayCutout();
			if (cutout != null) {
				// Both sides take the larger of the left and right safe insets. For example, a
				// cutout with left 0 and right 80 gives Rect(80, top, 80, bottom).
				int left = cutout.getSafeInsetRight() >= cutout.getSafeInsetLeft() ? cutout.getSafeInsetRight() : cutout.getSafeInsetLeft();
				int right = left;
				displayInsets = new Rect(left, cutout.getSafeInsetTop(), right, cutout.getSafeInsetBottom());
			}
		}

	}

	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Trust manager setup comes first, before any view or network monitor is created.
		TrustManagerManager.getOrCreate(this);
		this.setContentView(2131427356);
		this.getWindow().getDecorView().setBackgroundColor(Color.BLACK);
		this.applyFullscreenFlags();
		activityRef = new WeakReference(this);
		this.getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(new UiVisibilityListener(this));
		this.connectivityMonitor = new ConnectivityMonitor(this, this);
		this.loadingBar = (ProgressBar)this.findViewById(2131231087);
		this.loadingText = (TextView)this.findViewById(2131230725);
		// The frame view shows frameBitmap (ActivityTask 3); touches on it reach onTouchEvent.
		this.splashImage = (ImageView)this.findViewById(2131231088);
		this.gestureDetector = new GestureDetector(this, this);
		// Request code 69 is the one that onRequestPermissionsResult checks.
		if (Build.VERSION.SDK_INT >= 33) {
			this.requestPermissions(new String[]{"android.permission.POST_NOTIFICATIONS"}, 69);
		}

		// When the activity is recreated after loading reached 100 (see onSaveInstanceState), the
		// loading bar and text are hidden at once.
		if (savedInstanceState != null && savedInstanceState.getBoolean("IsLoadingComplete", false)) {
			this.loadingBar.setVisibility(8);
			this.loadingText.setVisibility(8);
		}

	}

	@Override
	public final void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// Only request 69 with a non-empty result counts. A grant result of 0 means granted.
		if (grantResults.length > 0 && requestCode == 69) {
			SharedPreferences prefs = this.getSharedPreferences("VallaFenPrefs", 0);
			boolean toastShown = prefs.getBoolean("notificationsToastShown", false);
			// The grant toast appears once ever, tracked in preferences; the denial toast appears
			// on every denial.
			if (grantResults[0] == 0 && !toastShown) {
				Toast.makeText(this, "You have allowed notifications from VallaFen.", 0).show();
				prefs.edit().putBoolean("notificationsToastShown", true).apply();
			} else if (grantResults[0] != 0) {
				Toast.makeText(this, "You have denied notifications from VallaFen.", 0).show();
			}
		}

	}

	@Override
	public final void onDestroy() {
		super.onDestroy();
		activityRef.clear();
	}

	@Override
	public final void onPause() {
		super.onPause();
		// Pausing only flags the pending fade task as stopped. onResume clears the flag on the
		// same object.
		UiController task = DelayFadeTask.pendingTask;
		if (task != null) {
			task.stopped = true;
		}

	}

	@Override
	public final void onResume() {
		super.onResume();
		UiController task = DelayFadeTask.pendingTask;
		if (task != null) {
			task.stopped = false;
		}

	}

	@Override
	public final void onStop() {
		super.onStop();
		if (this.orientationListener != null) {
			this.orientationListener.disable();
		}
	}

	@Override
	public final void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		// Read back by onCreate to decide whether the loading views start hidden.
		savedInstanceState.putBoolean("IsLoadingComplete", DataDirectory.loadProgress >= 100);
	}

	@Override
	public final boolean onDown(MotionEvent e) {
		// Every touch down sends a click with button 1 and a press at the same game position.
		Position position = this.toGameCoords(e);
		scrolled = false;
		ValueType.onMouseClick(position, 1);
		ValueType.onMousePress(position);
		System.out.println("Touch down x:" + position.x + " y:" + position.y);
		return true;
	}

	@Override
	public final boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		return true;
	}

	@Override
	public final void onLongPress(MotionEvent e) {
		Position position = this.toGameCoords(e);
		// A long press sends a click with button 2 at the touch position.
		ValueType.onMouseClick(position, 2);
		longPressed = true;
	}

	@Override
	public final boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
		// e2 is the latest point of the drag, so the pressed pointer follows the finger. The
		// release comes from onTouchEvent.
		if (!scrollDisabled) {
			scrolled = true;
			Position position = this.toGameCoords(e2);
			ValueType.onMousePress(position);
		}

		return true;
	}

	@Override
	public final void onShowPress(MotionEvent e) {
	}

	@Override
	public final boolean onSingleTapUp(MotionEvent e) {
		return true;
	}

	@Override
	public final void onStart() {
		super.onStart();
		int height = Resources.getSystem().getDisplayMetrics().heightPixels;
		int width = Resources.getSystem().getDisplayMetrics().widthPixels;
		this.canvasHeight = 500;
		this.canvasWidth = 1090;
		// The pixel array is zero-filled. Bitmap.createBitmap from an array is immutable, and the
		// copy(..., true) makes it mutable so that setPixels can write it.
		this.frameBitmap = Bitmap.createBitmap(new int[this.canvasWidth * this.canvasHeight], this.canvasWidth, this.canvasHeight, Bitmap.Config.RGB_565).copy(Bitmap.Config.RGB_565, true);
		rasterSurface = new ClientState(this.canvasWidth, this.canvasHeight);
		GameLoop clientGame = this.gameClient;
		// An existing game with a view is told to update its canvas, because the bitmap and raster
		// surface were just replaced.
		if (clientGame != null && clientGame.gameView != null) {
			clientGame.updateCanvas();
		}

		WindowManager windowManager = (WindowManager)this.getSystemService("window");
		OrientationEventListener orientationEventListener = new RotationListener(this, this, windowManager);
		this.orientationListener = orientationEventListener;
		// The listener is enabled only when the device can report orientation.
		if (orientationEventListener.canDetectOrientation()) {
			orientationEventListener.enable();
		}

		// Key 27 names this activity's layout watcher. A watcher left by an earlier onStart is
		// detached and removed first, so only one watcher per key observes layout.
		ListenerKey listenerKey = new ListenerKey(27);
		if (LayoutWatcher.watchers.containsKey(listenerKey)) {
			LayoutWatcher previousWatcher = (LayoutWatcher)LayoutWatcher.watchers.get(listenerKey);
			previousWatcher.listener = null;
			previousWatcher.rootView.getViewTreeObserver().removeOnGlobalLayoutListener(previousWatcher);
			LayoutWatcher.watchers.remove(listenerKey);
		}

		LayoutWatcher layoutWatcher = new LayoutWatcher();
		layoutWatcher.state = null;
		layoutWatcher.listener = listenerKey;
		ViewGroup contentView = (ViewGroup)this.findViewById(16908290);
		// The first child of the content view is observed, and the display density is stored for
		// the watcher.
		layoutWatcher.rootView = contentView.getChildAt(0);
		layoutWatcher.rootView.getViewTreeObserver().addOnGlobalLayoutListener(layoutWatcher);
		layoutWatcher.density = this.getResources().getDisplayMetrics().density;
		LayoutWatcher.watchers.put(listenerKey, layoutWatcher);
		this.scaleDetector = new ScaleGestureDetector(this, new ZoomGestureListener(this));
		// Everything below runs only on the first onStart of this instance.
		if (this.gameClient != null) {
			return;
		}
		ClientBuilder builder = new ClientBuilder();
		TimeUnit unit = TimeUnit.SECONDS;
		SharedInstance sharedInstance = HttpDefaults.shared;
		// 30 seconds gives 30000 ms. That passes both the too-large and the too-small check, so
		// the else branch registers the handlers.
		long intervalMillis = unit.toMillis(30L);
		long checkedMillis = intervalMillis;
		if (intervalMillis > 2147483647L) {

			StringBuilder tooLarge = new StringBuilder();
			tooLarge.append( "interval");
			tooLarge.append(" too large.");
			String message = tooLarge.toString();
			throw new IllegalArgumentException(message.toString());
		}

		if (checkedMillis == 0L) {
			StringBuilder tooSmall = new StringBuilder();
			tooSmall.append("interval");
			tooSmall.append(" too small.");
			String message = tooSmall.toString();
			throw new IllegalArgumentException(message.toString());
		} else {

			// Two ListenerKey(28) instances are added, one as an ordinary handler and one as a
			// network handler, before the Client is built.
			ListenerKey listenerKey1 = new ListenerKey(28);
			builder.handlers.add(listenerKey1);
			ListenerKey listenerKey2 = new ListenerKey(28);
			builder.networkHandlers.add(listenerKey2);
			new Client(builder);
		}

		int attempts;
		try {
			this.getResources().getString(2131755087);
			// The first fetch. An IOException aborts onStart as a RuntimeException.
			this.config = ConfigLoader.fetch();
			attempts = 0;
		} catch (IOException e) {
			throw new RuntimeException(e);
		}

		JavConfig loadedConfig;
		// Fetches the config again once a second. After 30 null checks it throws.
		while (true) {
			loadedConfig = this.config;
			if (loadedConfig != null) {
				break;
			}

			try {
				// The loop runs on the thread that called onStart and blocks it. It makes at most
				// 30 one-second sleeps and 29 refetches before giving up.
				Thread.sleep(1000L);
				++attempts;
				if (attempts >= 30) {
					throw new RuntimeException("Failed to fetch jav_config");
				}
				this.config = ConfigLoader.fetch();
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			} catch (IOException e) {
				throw new RuntimeException(e);
			}
		}

		// A fresh game is made and published through Zone.gameInstance and gameClient before any
		// param is read.
		GameState game = new GameState();
		game.privilegedEnvironment = false;
		game.initializedFlag = false;
		game.awtAvailable = true;
		game.terminated = false;
		TimedBuffer.sharedValueType = new ValueType(5);
		game.cacheInitialized = false;
		Zone.gameInstance = game;
		this.gameClient = game;
		game.activity = this;
		game.config = loadedConfig;

		try {
			// Params are keyed by the decimal strings "0" to "28". Absent keys and numbers without
			// a case are skipped. A non-numeric value where a number is parsed throws
			// NumberFormatException, which the catch below turns into a GameException.
			for (int index = 0; index <= 28; index++) {
				String value = (String) ((HashMap) game.config.params).get(Integer.toString(index));
				if (value != null) {
					switch (index) {
						case 3:
							// Any casing of "true" enables param 3; every other value disables it.
							if (value.equalsIgnoreCase("true")) {
								GameState.param3Enabled = true;
							} else {
								GameState.param3Enabled = false;
							}
							break;
						case 5:
							GameState.param5 = Integer.parseInt(value);
							break;
						case 6:
							int languageIndex = Integer.parseInt(value);
							Language language;
							// An index inside Language.BY_INDEX selects that entry. Negative or
							// too large indices give null; for example, 5 with three languages
							// stores null.
							if (languageIndex >= 0) {
								Language[] languages = Language.BY_INDEX;
								if (languageIndex < languages.length) {
									language = languages[languageIndex];
								} else {
									language = null;
								}
							} else {
								Language english = Language.ENGLISH;
								language = null;
							}

							DecodeTables.language = language;
							break;
						case 7:
							int channelId = Integer.parseInt(value);
							// Channel ids are checked in this order: live, buildLive, rc, wip.
							BuildType[] channels = {BuildType.live, BuildType.buildLive, BuildType.rc, BuildType.wip};
							int channelIndex = 0;

							BuildType channel;
							// Linear search on channel.id. No match stores null in swapHandler.
							while (true) {
								if (channelIndex >= channels.length) {
									channel = null;
									break;
								}

								channel = channels[channelIndex];
								if (channelId == channel.id) {
									break;
								}

								++channelIndex;
							}

							SongSwap.swapHandler = channel;
							break;
						case 8:
							value.equalsIgnoreCase("true");
							break;
						case 9:
							Slot.param9 = value;
							break;
						case 10:
							// TlsSocket.findById matches the parsed id against these six versions.
							GameVersion[] versions = {GameVersion.game5, GameVersion.stellardawn, GameVersion.oldscape,
									GameVersion.game3, GameVersion.runescape, GameVersion.game4};
							// Only oldscape selects moveKind (names up to 12 characters). Any other
							// result, including no match, selects attackKind (up to 20).
							if ((RenderCache.renderer = (GameVersion) TlsSocket.findById(versions, Integer.parseInt(value)))
									== GameVersion.oldscape) {
								Tier.handler = ActionKind.moveKind;
							} else {
								Tier.handler = ActionKind.attackKind;
							}
							break;
						case 11:
							Easing.dll = value;
							break;
						case 12:
							GameState.param12 = Integer.parseInt(value);
							break;
						case 17:
							Gait.encodedTypes = value;
							break;
						case 21:
							GameState.param21 = Integer.parseInt(value);
							break;
						case 22:
							ClientParams.param22 = value;
							break;
						case 25:
							// "3" and "3.14" both give versionMajor 3. The minor part is parsed
							// only as a check, so "3.x" throws.
							int dotIndex = value.indexOf(".");
							if (dotIndex == -1) {
								GameState.versionMajor = Integer.parseInt(value);
							} else {
								GameState.versionMajor = Integer.parseInt(value.substring(0, dotIndex));
								String minorPart = value.substring(dotIndex + 1);
								Integer.parseInt(minorPart);
							}
							break;
						case 14:
							ValueType.param14 = Integer.parseInt(value);
							break;
						case 15:
							GameState.param15 = Integer.parseInt(value);
							break;
						default:
							break;
					}
				}
			}

			Region.active = false;
			int languageId = GameState.languageId;
			// The codebase is the only param read by name rather than by number.
			PriorityEntry.codeBase = (String) ((HashMap) game.config.params).get("codebase");
			WorldMapSectionType.typeRegistry = new RangeStreamEncoder();
			// The channel label is the cache directory name. If swapHandler is null here, the
			// dereference throws and the catch below reports it as a client.init() failure.
			String cacheDir = (String) SongSwap.swapHandler.label;

			try {
				// A failure to set up the cache directories is reported, not rethrown, so start-up
				// goes on.
				CacheServiceFactory.setupCacheDirectories(cacheDir);
			} catch (Exception e) {
				ErrorReporter.report(null, e);
			}

			Zone.gameInstance = game;
			GameException.stage = 2;
			// Session values come from environment variables; any that is unset stays null.
			RenderCache.accessToken = System.getenv("JX_ACCESS_TOKEN");
			RenderCache.refreshToken = System.getenv("JX_REFRESH_TOKEN");
			TileSettings.sessionId = System.getenv("JX_SESSION_ID");
			IdSequence.characterId = System.getenv("JX_CHARACTER_ID");
			String displayName = System.getenv("JX_DISPLAY_NAME");
			// Null, empty or '#'-prefixed names all become "". For example, "#abc" is stored as
			// "".
			DataDirectory.displayName = displayName == null || displayName.isEmpty() || displayName.charAt(0) == '#' ? "" : displayName;
			// The system property is parsed with Boolean.parseBoolean, so only "true" in any case
			// sets cacheInitialized.
			if (Boolean.parseBoolean(System.getProperty("jagex.disableBouncyCastle"))) {
				game.cacheInitialized = true;
			}

			// An unset mode (-1) becomes 5 when resizable or fullscreen mode applies, and 0
			// otherwise.
			if (GameState.displayMode == -1) {
				if (!GameState.isResizableMode() && !GameState.isFullscreenMode()) {
					GameState.displayMode = 0;
				} else {
					GameState.displayMode = 5;
				}
			}

			// createGame runs last, after every static it may read has been set.
			game.createGame();
		} catch (RuntimeException e) {
			GameException wrapped;
			// A GameException keeps its context with " client.init()" appended. Any other
			// RuntimeException is wrapped with the original as reason. Either way a GameException
			// leaves onStart.
			if (e instanceof GameException) {
				wrapped = (GameException) e;
				wrapped.context = ViewUtils.appendTwo(new StringBuilder(), wrapped.context, " client.init()");
			} else {
				wrapped = new GameException();
				wrapped.context = "client.init()";
				wrapped.reason = e;
			}

			throw wrapped;
		}

		GameState currentGame = this.gameClient;
		if (currentGame == GameLoop.instance) {
			LoopContext loopContext = GameLoop.context;
		}
	}

	@Override
	public final void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		if (hasFocus) {
			// Posted through the handler instead of being run inline.
			this.uiHandler.post(this.focusRunnable);
		}

	}

	public final void refreshView() {
		// runOnUiThread runs the task at once when called on the UI thread and queues it
		// otherwise, so these three methods work from any thread.
		this.runOnUiThread(new ActivityTask(this, 2));
	}

	public final void updateView() {
		this.runOnUiThread(new ActivityTask(this, 1));
	}

	public final void applyFullscreenFlags() {
		this.getWindow().getDecorView().setSystemUiVisibility(5895);

		// The cutout mode is applied only from API 28.
		if (Build.VERSION.SDK_INT >= 28) {
			WindowManager.LayoutParams attributes = this.getWindow().getAttributes();
			LayoutParamsCompat.applyCutoutMode(attributes);
		}

	}

	public final void repaintView() {
		this.runOnUiThread(new ActivityUpdateTask(this, 1));
	}
	
	public final void renderFrame() {
		try {
			GameFrame rasterProvider = ViewState.fontLoader;
			// Without a raster the frame is skipped and only logged.
			if (rasterProvider == null) {
				System.out.println("raster null");
				return;
			}

			int image[] = (int[]) rasterProvider.pixels;
			try {
				// Copies width by height pixels, with row stride width, to the bitmap's top-left
				// corner. A raster larger than 1090x500 makes setPixels throw; the throw is caught
				// and printed.
				frameBitmap.setPixels(image, 0, rasterProvider.width, 0, 0, rasterProvider.width, rasterProvider.height);

				//ui cutout panning logic
				if(GameState.state < 30) {
					if(panLeft) {
						DataDirectory.panOffset -= 8;
						if(DataDirectory.panOffset < -100) {
							DataDirectory.panOffset = -100;
						}
					} else {
						DataDirectory.panOffset += 4;
						if(DataDirectory.panOffset > 0) {
							DataDirectory.panOffset = 0;
						}	
					}
				}
				// The bitmap is written on the calling thread and shown by task 3 on the UI
				// thread.
				runOnUiThread( new ActivityTask( this, 3 ) );
			} catch (Exception e) {
				e.printStackTrace();
			}

		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Touches go to the pinch detector and to the gesture detector, whose callbacks above turn
	 * them into the game's clicks, long presses and drags.
	 */
	@Override
	public final boolean onTouchEvent(MotionEvent event) {
		// Both detectors are created after onCreate (the scale detector only in onStart), so
		// events that arrive earlier are skipped.
		if (this.scaleDetector != null) {
			this.scaleDetector.onTouchEvent(event);
		}
		if (this.gestureDetector != null) {
			this.gestureDetector.onTouchEvent(event);
		}
		// The last finger lifted, or the gesture cancelled, lets the pointer go.
		if (event.getActionMasked() == MotionEvent.ACTION_UP || event.getActionMasked() == MotionEvent.ACTION_CANCEL) {
			ValueType.onMouseRelease();
		}
		return true;
	}

	/**
	 * A key with a game key code is queued as that code, any other key that types a character as
	 * the character. Keys without either, and all keys before the game has its keyboard, are left
	 * to the system.
	 */
	@Override
	public final boolean onKeyDown(int keyCode, KeyEvent event) {
		KeyboardBuffer keys = GameState.keyboard;
		int code = toGameKey(keyCode);
		int character = event.getUnicodeChar();
		if (keys == null || (code < 0 && character <= 0)) {
			return super.onKeyDown(keyCode, event);
		}
		// The buffer's monitor is held while queueing, as in onKeyUp.
		synchronized (keys) {
			if (code >= 0) {
				keys.acceptsCode(code);
			} else {
				keys.acceptsChar((char) character);
			}
		}
		return true;
	}

	@Override
	public final boolean onKeyUp(int keyCode, KeyEvent event) {
		KeyboardBuffer keys = GameState.keyboard;
		int code = toGameKey(keyCode);
		// Only keys with a game code send a release. Character-only keys queue nothing on key up.
		if (keys == null || code < 0) {
			return super.onKeyUp(keyCode, event);
		}
		synchronized (keys) {
			keys.acceptsKey(code);
		}
		return true;
	}

	/**
	 * The game's codes for the keys it reads by code: 13 escape, 80 tab, 81 shift, 82 control,
	 * 84 enter, 85 backspace, 86 alt, 96 to 99 the arrows left, right, up and down, 101 delete.
	 * -1 for any other key.
	 */
	public static int toGameKey(int keyCode) {
		switch (keyCode) {
			case KeyEvent.KEYCODE_ESCAPE:
				return 13;
			case KeyEvent.KEYCODE_TAB:
				return 80;
			case KeyEvent.KEYCODE_SHIFT_LEFT:
			case KeyEvent.KEYCODE_SHIFT_RIGHT:
				return 81;
			case KeyEvent.KEYCODE_CTRL_LEFT:
			case KeyEvent.KEYCODE_CTRL_RIGHT:
				return 82;
			case KeyEvent.KEYCODE_ENTER:
			case KeyEvent.KEYCODE_NUMPAD_ENTER:
				return 84;
			case KeyEvent.KEYCODE_DEL:
				return 85;
			case KeyEvent.KEYCODE_ALT_LEFT:
			case KeyEvent.KEYCODE_ALT_RIGHT:
				return 86;
			case KeyEvent.KEYCODE_DPAD_LEFT:
				return 96;
			case KeyEvent.KEYCODE_DPAD_RIGHT:
				return 97;
			case KeyEvent.KEYCODE_DPAD_UP:
				return 98;
			case KeyEvent.KEYCODE_DPAD_DOWN:
				return 99;
			case KeyEvent.KEYCODE_FORWARD_DEL:
				return 101;
			default:
				return -1;
		}
	}

	public final Position toGameCoords(MotionEvent event) {
		// Division truncates toward zero. For example, x 301 with scaleX 2.0 gives game x 150.
		int x = (int) (event.getX() / scaleX);
		int y = (int) (event.getY() / scaleY);
		return new Position(x, y);
	}
	
}
