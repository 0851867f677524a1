package app.engine;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

/**
 * The running client: the game loop with the state every part of the client shares. One instance
 * runs at a time (Zone.gameInstance); the game state is the static {@code state}, changed only by
 * MapZone.setGameState: 0 loading, 5 title without input, 10 and 11 login screens, 20 logging in,
 * 25 loading a region, 30 logged in, 40 connection lost, 45 please wait, 50 date of birth.
 */
public final class GameState extends GameLoop implements Marker {

	public static SortComparator2 accessor = new SortComparator2(0, false);
	public static int[] actionArg1 = new int[50];
	public static int[] actionArg2 = new int[50];
	public static int[] actionArg3 = new int[50];
	public static int actionCount;
	/** The click cross's time, 0 when an action sets it and 20 more each cycle; at 400 it goes (actionType 0). */
	public static int actionFlags;
	public static int[] actionKeys = new int[50];
	public static ActionKind actionKind;
	public static String actionTarget;
	public static app.layout.TextRun[] actionTargets = new app.layout.TextRun[50];
	/** The click cross GameLoop draws at mouseX, mouseY while clicked: 0 none, 2 an action's (dispatchAction; nothing sets 1). */
	public static int actionType;
	public static String actionVerb;
	public static int activeCount;
	public static Element activeDialog;
	/** The NPC list (MoveMode.readActorUpdates): the activeCount ids in view, indexes into states. */
	public static int[] activeIds = new int[65536];
	public static int activeTableId;
	public static ActivityStats activityStats;
	public static AttackOption attackOption;
	public static int baseHeight;
	public static int[] baseLevels = new int[25];
	public static int boundsCount;
	public static int[] boundsHeight = new int[100];
	public static int[] boundsWidth = new int[100];
	public static int[] boundsX = new int[100];
	public static int[] boundsY = new int[100];
	public static boolean busy;
	public static int camAngle;
	public static int camPitch;
	public static int camX;
	public static int camY;
	public static int camZoom;
	public static int cameraDistance;
	public static boolean cameraLocked;
	public static int cameraPitch;
	public static Actor cameraTarget;
	public static int cameraYaw;
	public static int changedCount;
	public static int[] changedIds = new int[65536];
	public static int chatIndex;
	public static ArrayList chatMessages = new ArrayList();
	public static int chatTotal;
	public static int chatTotalLength;
	public static int chatVersion;
	public static int clickCount;
	/**
	 * Whether the click cross (actionType) shows: set by a tap on the 3D view, cleared while the
	 * pointer is on another focused component (SceneNode2).
	 */
	public static boolean clicked;
	public static int clientFlags;
	/** The frame (GameState.frameTick) in which an actor last took each tile's centre. */
	public static int[][] collisionFlags = new int[104][104];
	public static SharedState[] collisionMaps = new SharedState[4];
	public static ConfigDefinition[] configs = new ConfigDefinition[4];
	public static boolean connectionReady;
	public static int counter;
	public static int currentVersion;
	public static int cycle;
	public static Element debugElement;
	public static NodeList2 decorations = new NodeList2();
	public static NodeList2 deferredQueue = new NodeList2();
	public static int detailLevel;
	public static boolean dialogOpen;
	public static boolean[] dirtyFlags = new boolean[100];
	public static int displayMode = -1;
	/**
	 * A component drag (Alignment2.applyPlacement starts it on a press, SceneNode2.processDrag runs
	 * it): dragTarget the component dragged, dragParent the component whose box it stays in,
	 * dragOffsetX/Y the press in the component, dragMoved once the pointer has moved. Each walk
	 * (SceneNode2.renderTree) finds the component at dragX/dragY (dragActive) and its parent at
	 * dragAreaX/dragAreaY (pressActive); UiController draws the component at the pointer.
	 */
	public static boolean dragActive;
	public static int dragAreaX;
	public static int dragAreaY;
	public static int dragCount;
	public static boolean dragMoved;
	public static int dragOffsetX;
	public static int dragOffsetY;
	public static Element dragParent;
	public static Element dragTarget;
	public static int dragX;
	public static int dragY;
	/** The pointer is down this cycle (ValueType.dragging, taken in pollInput). */
	public static boolean dragging;
	public static boolean draggingScrollbar;
	public static int drawX;
	public static int drawY;
	public static boolean dynamicMap;
	public static int entityCount;
	public static int[] entityHeight;
	public static boolean[] entityMarked = new boolean[100];
	public static int[] entityWidth;
	public static int[] entityX;
	public static int[] entityY;
	public static int entryCount;
	public static boolean[] entryFlags = new boolean[500];
	public static int[] entryIds = new int[500];
	public static int[] entryItemIds = new int[500];
	public static String[] entryLabels = new String[500];
	public static int[] entryOpcodes = new int[500];
	public static int[] entryParams1 = new int[500];
	public static int[] entryParams2 = new int[500];
	public static String[] entryTargets = new String[500];
	public static NodeList2 eventQueue = new NodeList2();
	public static NodeList2 events = new NodeList2();
	public static boolean examineEnabled;
	public static int examineId;
	public static NodeList2 extraQueue = new NodeList2();
	public static int fastSpeed;
	public static boolean flagA;
	public static boolean flagB;
	public static int flagBits;
	public static boolean flagC;
	public static boolean flagD;
	public static boolean flagE;
	public static boolean flagPending;
	public static int flags;
	public static int focusedId;
	public static int focusedWidget;
	public static HashMap fontMap;
	public static int frameBase;
	public static int frameLimit;
	public static int frameNumber;
	/**
	 * The game cycles run since the last frame (counted in state 30, cleared by the frame that used
	 * them): the frame moves the projectiles, the scene's spot animations, the textures and the
	 * area sounds' random clips on by this many cycles.
	 */
	public static int frameStep;
	public static int frameTick;
	public static FrameData[] frames = new FrameData[8];
	public static int gameValue;
	public static NodeList2[][][] groundItems = new NodeList2[4][104][104];
	public static int handshakeState;
	public static boolean hasSavedLogin;
	public static short heightMax;
	public static short heightMin;
	public static int hintHeight;
	public static int hintNpcIndex;
	public static int hintOffsetX;
	public static int hintOffsetY;
	public static int hintPlayerIndex;
	public static int hintTileX;
	public static int hintTileY;
	public static int hintType;
	public static int hintX;
	public static int hintY;
	public static int[] historyA;
	public static int[] historyB;
	public static int[] historyC;
	public static HostApi hostApi;
	public static Element hoverTarget;
	public static int hoverTicks;
	public static int iconCount;
	/** The minimap icons listed this frame: their sprites and tiles (iconX, iconY), iconCount of them. */
	public static Pixmap[] iconSprites;
	public static int[] iconX;
	public static int[] iconY;
	public static int incomingLength;
	public static int incomingOpcode;
	public static int incomingTimer;
	public static final LongHashMap indexCache = new LongHashMap(64);
	public static int indexSetting;
	public static boolean inputBlocked;
	public static boolean inputLocked;
	public static int[][][] instanceChunks = new int[4][13][13];
	public static boolean instanced;
	public static int interactFlags;
	public static int interactMode;
	/**
	 * The player's own chat channels by slot, as the server fills them (GameConnection.readChannel):
	 * the slot is the signed byte the channel ops send, so 0 to 127.
	 */
	public static ItemDefinition[] items = new ItemDefinition[128];
	public static int[] keyChars;
	public static byte[] keyCodes;
	public static int keyCount;
	public static KeyboardBuffer keyboard;
	public static int languageId;
	public static int lastIndex;
	public static int lastInputTime;
	public static int lastPingTime;
	public static int lastPlane;
	public static long lastSaveTime;
	/**
	 * The component whose resume went out ("Continue", menu action 30, or script op 1121): it shows
	 * "Please wait..." (UiController) and takes no second Continue until cleared (the login reset).
	 */
	public static Element lastTarget;
	public static long lastTick;
	public static int lastX;
	public static int lastY;
	public static LinkedRef linkedRef = new LinkedRef();
	public static int loadPhase;
	public static int loadProgress;
	public static int loadStatus;
	/** The root interface group: drawn over the frame in state 30 and told when a sub-interface opens; -1 for none. */
	public static int loadingGroup = -1;
	public static boolean loadingShown;
	public static PlayerAppearance localAppearance = new PlayerAppearance();
	public static int localIndex;
	public static int localPlayerId;
	public static int localPlayerIndex;
	public static int lockState;
	public static ActionKind loginMethod;
	public static int loginMode;
	/** Whether the world map keeps the area elements marked as flagged (LocPlacer.loadEntries). */
	public static boolean mapLoadMode;
	public static boolean membersWorld;
	/**
	 * The minimap's state: 2 and 5 draw only its mask (MapRenderer.drawMinimap). Not the login's
	 * auth type (renderMode), which shares its old name; no server packet of the program sets it.
	 */
	public static int minimapState;
	public static int missingCount;
	public static int missingObjects;
	/**
	 * The camera mode: 0 follows the local player, 1 is moved by the keys (app.platform.ClientState.updateCamera).
	 */
	public static int mode;
	/** The kind of client, 1 from the start (GameLoop.init), as script ops 6518 and 6519 read it. */
	public static int clientType;
	public static int modeArg;
	public static int modeSetting;
	public static int modeValue;
	// Only the logout reset (AudioResetter) touches it, emptying it; its size is not known from the code.
	public static Object[] modelCache = new Object[8];
	public static int mouseOverState;
	/** Where the click cross is drawn: the press of the action that set it. */
	public static int mouseX;
	public static int mouseY;
	public static int moveDir;
	public static int moveSide;
	public static int moveSpeed;
	public static boolean needsRedraw;
	public static int newSceneId;
	public static Cache.LruCache openInterfaces = new Cache.LruCache(8, 3);
	public static int originalAltSpriteId;
	public static int originalSpriteId;
	public static int packetToken;
	/**
	 * The yaw a new NPC faces, by the 3-bit direction code of the NPC info (the codes of a path
	 * step, QueryState.pushHistory: 0 north-west, 1 north, 2 north-east, 3 west, 4 east,
	 * 5 south-west, 6 south, 7 south-east), in the yaw units Gait turns actors by.
	 */
	public static int[] paletteValues = {768, 1024, 1280, 512, 1536, 256, 0, 1792};
	public static int param12;
	public static int param15;
	public static int param21;
	public static boolean param3Enabled;
	public static int param5;
	public static NodeList2 pending = new NodeList2();
	public static boolean pendingAudio;
	public static int pendingCount;
	public static Element pendingDialog;
	public static Element pendingElement;
	public static NodeList2 pendingEvents = new NodeList2();
	public static boolean[] pendingFlags = new boolean[100];
	public static int pendingLoads;
	/** The player menu options 1 to 8 the server names (FrameTimer.drawPlayerMenu), null where none. */
	public static String[] playerOptions = new String[8];
	/** The loc changes in force (PendingLocation), kept across scene rebuilds and shifts. */
	public static NodeList2 pendingLocations = new NodeList2();
	public static int pendingMode;
	public static Element pendingOverlay;
	public static Element pendingPanel;
	public static boolean pendingReset;
	public static int pendingState;
	public static int pendingValue;
	public static int pitch;
	public static int pitchVelocity;
	public static int playerMode;
	public static Player[] players = new Player[2048];
	public static boolean pressActive;
	public static boolean[] prevFlags = new boolean[100];
	public static AttackOption primaryAttackOption;
	public static short primaryZoom;
	public static int progress;
	public static int progress2;
	public static int progressMax;
	public static int progressMax2;
	public static NodeList2 projectiles = new NodeList2();
	public static int projectionScale;
	public static int protocolVersion;
	public static int queuedCount;
	public static boolean recenterPending;
	public static RecordNode[] records;
	public static boolean redrawAll;
	public static int regionOriginX;
	public static int regionOriginY;
	public static int[][][] regionTemplates = new int[4][13][13];
	public static int regionVersion;
	public static NodeList2 registry = new NodeList2();
	public static boolean rememberUsername;
	public static int removedCount;
	public static int[] removedIds = new int[65536];
	public static int renderMode;
	/** Whether the local player is moved and drawn in the 3D view; a command toggles it. */
	public static boolean examineOpen = true;
	public static int reserved;
	public static boolean resetRequested;
	/**
	 * The client's build, 218 (GameLoop.init): the login sends it, and the appearance block (213),
	 * the chat's pattern digits (214) and the world map's areas (217) take their later forms from it.
	 */
	public static int revision;
	public static int rights;
	public static int runEnergy;
	public static int savedMode;
	public static boolean[] sceneFlags = new boolean[8];
	/** The spot animations played on tiles (SceneObject), moved on and drawn by each frame. */
	public static NodeList2 sceneObjects = new NodeList2();
	public static boolean sceneReady;
	public static Object[] sceneSlots = new Object[8];
	public static byte[] scratch;
	public static int screenX;
	public static int screenY;
	public static boolean scriptFlag;
	public static NodeList2 scriptQueue = new NodeList2();
	/** The wheel's steps this cycle: the scroll bars move by them, and a component under the pointer runs its scroll handler with them (SceneNode2). */
	public static int scrollDelta;
	public static boolean scrollPending;
	public static Element scrollTarget;
	public static int scrollbarDarkColor = 0x4a4034;
	public static int scrollbarLightColor = 0xb4a284;
	public static int scrollbarThumbColor = 0x7a6a52;
	public static int scrollbarTrackColor = 0x302a22;
	public static int scrollbarWidth;
	public static String searchFilter;
	public static AttackOption secondaryAttackOption;
	public static short secondaryZoom;
	public static int selectId;
	public static int selectMode;
	public static int selectedIndex;
	public static int selectedNpc;
	public static int selectedSlot;
	/**
	 * The tile of the minimap's destination flag (0 none): a walk (walkTo) or an action on
	 * something at a tile (ActionKind.dispatchAction) puts it there; it goes when the local
	 * player stands on it (PlayerAppearance) and moves with a region shift (VarTypeCache).
	 */
	public static int selectedX;
	public static int selectedY;
	public static int seqA;
	public static int seqB;
	public static int seqC;
	public static int serial;
	public static int serverVersion;
	/** The game connection's packet sender (one for all the names callers used). */
	public static PacketSender session;

	/** The world the login connects to (CharsetTable.selectNode): its id, flags and host[:port]. */
	public static int worldId;
	public static String worldHost;
	/** The area a path search aims at (Player.findPath): the target tile, 1 by 1. */
	public static Rect2 settings = new Rect2(0, 0, 1, 1);
	/** The path search's scratch: [0] its 32 by 32 direction and distance grids and its queue. */
	public static SharedState sharedState = new SharedState(new Buffers[] {new Buffers()});
	public static int shortSetting;
	public static boolean showChat;
	public static boolean showDepth;
	public static boolean showMap;
	public static boolean showStatus;
	public static int[] skillBoosts = new int[25];
	public static int[] skillLevels = new int[25];
	public static int slowSpeed;
	public static int specialArea;
	/** Head-icon sprites by group << 8 | sprite index (SceneRenderer). */
	public static util.ClientState spriteCache = new util.ClientState(64);
	public static int staffLevel;
	public static int state;
	public static QueryState[] states = new QueryState[65536];
	public static String storedText;
	public static int[] targetEntries;
	public static int targetId;
	public static int targetIndex;
	public static boolean targetMode;
	public static int targetSlot;
	public static int targetType;
	public static NodeList2 taskQueue = new NodeList2();
	public static NodeList2 textCache = new NodeList2();
	/**
	 * The overhead texts of this frame (SceneRenderer lists them, PlayerAppearance draws them):
	 * at most textCapacity, each with its half width, height, x, baseline y, colour, effect,
	 * cycles left, per-character colours and string.
	 */
	public static final int textCapacity = 50;
	public static int[][] textColorArrays = new int[textCapacity][];
	/**
	 * The overhead text colours of the plain colour effects, by the code the chat text's prefix
	 * gives (FormattedText: yellow, red, green, cyan, purple, white).
	 */
	public static int[] textColorTable = {0xffff00, 0xff0000, 0x00ff00, 0x00ffff, 0xff00ff, 0xffffff};
	public static int[] textColors = new int[textCapacity];
	public static int textCount;
	public static int[] textCycles = new int[textCapacity];
	public static int[] textEffects = new int[textCapacity];
	public static int[] textHalfWidth = new int[textCapacity];
	public static int[] textHeight = new int[textCapacity];
	public static TextInputHandler textInput;
	public static FormattedText textLayout = new FormattedText();
	public static int textMode;
	public static String[] textStrings = new String[textCapacity];
	public static int[] textX = new int[textCapacity];
	public static int[] textY = new int[textCapacity];
	public static int threshold;
	/**
	 * The turn points of the last path search in travel order (Player.findPath), as many as its
	 * queue holds.
	 */
	public static int[] tileX = new int[256];
	public static int[] tileY = new int[256];
	public static boolean toggleSetting;
	public static NodeList2 toggles = new NodeList2();
	public static int tooltipDelay;
	public static boolean tooltipsEnabled = true;
	public static int updateCycleA;
	public static int updateCycleB;
	public static int updateCycleC;
	public static int updateCycleD;
	public static int updateCycleE;
	public static int updateCycleF;
	public static int updateCycleG;
	public static int updateCycleH;
	public static boolean updateShown;
	public static boolean useAltCamera;
	public static long userId;
	public static int version;
	public static int versionMajor;
	public static int viewDistance;
	public static int viewHeight;
	public static int viewWidth;
	public static int viewX;
	public static int viewY;
	public static short viewportHeight;
	public static short viewportWidth;
	public static HashSet visibleIds;
	public static int volumeLevel;
	public static int weight;
	public static boolean wideMode;
	public static short widthMax;
	public static short widthMin;
	public static boolean worldActive;
	public static int worldFlags;
	public static int yawVelocity;
	public static boolean zToggle;
	public static int zoom;
	public static boolean[] zoomActive = new boolean[5];
	public static int[] zoomJitter = new int[5];
	public static int[] zoomOffset = new int[5];
	public static double[] zoomPhase = new double[5];
	public static double[] zoomSpeed = new double[5];

	public boolean awtAvailable;
	public boolean cacheInitialized;
	public boolean initializedFlag;
	public boolean loaded;
	public boolean privilegedEnvironment;
	public boolean requestLimit;
	public boolean terminated;

	/** Logged in: in the game, loading its region or reconnecting after a lost connection. */
	public static boolean isLoggedIn() {
		return state == 25 || state == 30 || state == 40;
	}

	/** Between the login form and the game: connecting, waiting, or asking the date of birth. */
	public static boolean isLoggingIn() {
		return state == 20 || state == 45 || state == 50;
	}

	/** The wide size limits are in use (HttpMethod.setDisplayMode with a mode of 2 or more). */
	public static boolean isResizableMode() {
		return wideMode;
	}

	/** Fullscreen was asked for by the activity. */
	public static boolean isFullscreenMode() {
		return com.vallafen.mobile.VallafenActivity.fullscreenRequested;
	}

	/**
	 * Asks the server to walk the local player to a tile of the scene (0 to 103 each way: a
	 * "Walk here" click found by the scene's draw, or a minimap click) and puts the minimap's
	 * destination flag on it, which stays until the player stands there. The packet's number and
	 * layout are the client's and the stand-in's own (no name in the code gives them): client
	 * packet 52, its length, the world tile (the scene's tile plus its base) x and y as shorts,
	 * and whether the run key is held.
	 */
	public static void walkTo(int tileX, int tileY) {
		PacketSender session = GameState.session;
		ClickHandler handler = RequestQueue.createBuffer(Opcode.OPCODE_52, session.textSource);
		handler.packet.writeByte(5);
		handler.packet.writeShort(tileX + PersistentStore.count);
		handler.packet.writeShort(tileY + CharsetTable.baseY);
		handler.packet.writeByte(keyboard.isKeyHeld(82) ? 1 : 0);
		session.enqueue(handler);
		selectedX = tileX;
		selectedY = tileY;
	}

	/**
	 * Reads the length of a run of skipped entries in a bit-packed update: a 2-bit width class
	 * picks no further bits (0), 5, 8 or 11 bits, enough for the 2048 player slots.
	 */
	public static int readRunLength(BitStream stream) {
		int widthClass = stream.readBits(2);
		if (widthClass == 0) {
			return 0;
		}
		if (widthClass == 1) {
			return stream.readBits(5);
		}
		if (widthClass == 2) {
			return stream.readBits(8);
		}
		return stream.readBits(11);
	}

	/**
	 * Marks the bounds slot of a widget drawn this cycle dirty, so the next frame draws it again.
	 * A widget not drawn this cycle has no valid slot and is left alone.
	 */
	public static void redraw(Element widget) {
		if (widget != null && widget.lastDrawCycle == cycle) {
			dirtyFlags[widget.boundsIndex] = true;
		}
	}

	/**
	 * Starts the client on its own thread through GameLoop.init. The activity's frame is 1090 by
	 * 500 pixels, wider than the narrow limits allow, so the wide size limits are chosen first.
	 */
	public final void createGame() {
		Zone.gameInstance = this;
		HttpMethod.setDisplayMode(2);
		init();
	}


	/** Loading step of state 0: 0 caches, 1 waiting for the title files, 2 title. */
	private int loadStep;

	/**
	 * Runs once on the game thread before the first cycle: the shared objects that the states
	 * read from their first cycle on.
	 */
	@Override
	public final void initialize() {
		Zone.gameInstance = this;
		activityStats = new ActivityStats();
		tooltipsEnabled = true;
		chatMessages = new ArrayList();
		keyboard = new KeyboardBuffer();
		// The text input that the focused input field's editor takes the typed keys through
		// (script op 1140 attaches it, SceneNode2.collectKeys hands it the keys).
		textInput = new TextInputHandler();
		// The friend and ignore lists; names are checked by the game's rules (Tier.handler, jav_config param 10).
		TlsSocket.clientState = new SocialState(Tier.handler);
		MouseSampler.start();
		// The collision flags of the four planes, one per tile of the 104 by 104 area.
		for (int plane = 0; plane < 4; ++plane) {
			collisionMaps[plane] = new SharedState(new int[104][104]);
			collisionMaps[plane].reset();
		}
		loadStep = 0;
		DataDirectory.loadProgress = 0;
	}

	/**
	 * One logic cycle: takes the input that arrived since the last one, runs the work of the
	 * current game state and counts the cycle, so that the frame drawn after it and the next
	 * cycle's scripts share its number: a script's change marks a component drawn in the last
	 * frame (lastDrawCycle) to be drawn again (ViewRefresher.refresh).
	 */
	@Override
	public final void processLogic() {
		pollInput();
		if (RegionData2.archives != null) {
			RegionData2.processArchives(state == 25 || state == 30);
		}
		if (PersistentStore.current != null) {
			PersistentStore.current.saveIfStale();
		}
		// Whether the world map's area data has come (the map shows a loading bar until then).
		if (PersistentStore.store != null) {
			PersistentStore.store.viewState.reset();
		}
		// The song requests (the title song, a music change or a mute) run one task a cycle.
		ParticleUpdater.process();
		if (state == 0) {
			loadGameData();
		} else if (state == 5 || state == 10 || state == 11) {
			Actor.handleLoginInput(SortComparator.canvas, TileSettings.defaultRegion);
		} else if (isLoggingIn()) {
			// 20 from the login screen, 50 after the date-of-birth form, 45 while waiting.
			GameConnection.processLogin();
		} else if (state == 25) {
			GameConnection.processPackets();
			// The minimap image is made again for the region being loaded.
			lastPlane = -1;
			RegionType.loadScene();
		} else if (state == 30) {
			GameConnection.processPackets();
			// A packet that ended the session (a logout, a lost connection) has left the game.
			if (state == 30) {
				Gait.updateActors();
				// The sound effects queued by the animations just run and by the server.
				AudioMixer.playSoundEffects();
				// The cycles since the last frame (GameLoop.processFrame, PlayerAppearance.renderScene).
				++frameStep;
				app.platform.ClientState.updateCamera();
				// The click cross runs its four frames (100 each) and goes; an action this cycle
				// starts it over at 0.
				if (actionType != 0) {
					actionFlags += 20;
					if (actionFlags >= 400) {
						actionType = 0;
					}
				}
				// The interfaces take the input at the frame's size and run their queued scripts.
				SceneNode2.processRoot(Language.count, Language.height);
			}
		} else if (state == 40) {
			// The lost session is logged back in once; a refusal shows the server's code (no answer
			// the logout reason) and the login screen returns.
			GameConnection.processLogin();
		}
		releaseKeys();
		++cycle;
	}

	/**
	 * Copies the touch input that the activity's thread left in ValueType's volatile fields into
	 * the fields the cycle reads, and releases the keys queued since the last cycle to it.
	 */
	private static void pollInput() {
		synchronized (ValueType.class) {
			ValueType.mouseX = ValueType.lastMouseX;
			ValueType.mouseY = ValueType.lastMouseY;
			ValueType.currentTime = ValueType.lastMouseTime;
			ValueType.eventType = ValueType.lastMouseButton;
			ValueType.pointerX = ValueType.dragX;
			ValueType.pointerY = ValueType.dragY;
			ValueType.pressedTime = ValueType.dragTime;
			dragging = ValueType.dragging;
			ValueType.lastMouseButton = 0;
			// The wheel's steps since the last cycle (a pinch, ZoomGestureListener), which the
			// scroll bars and the components' scroll handlers read (GameSession.handleInput, SceneNode2).
			scrollDelta = ValueType.scrollAmount;
			ValueType.scrollAmount = 0;
		}
		KeyboardBuffer keys = keyboard;
		synchronized (keys) {
			keys.tailIndex = keys.writeIndex;
		}
	}

	/**
	 * Ends the cycle's keys: the keys pressed and released since the last cycle, which its
	 * interfaces have now seen (KeyboardBuffer.getPressedKeys, script ops 3501 and 3502), are new
	 * no more.
	 */
	private static void releaseKeys() {
		KeyboardBuffer keys = keyboard;
		synchronized (keys) {
			for (int i = 0; i < keys.pressedCount; i++) {
				keys.pressedThisFrame[keys.pressedKeys[i]] = false;
			}
			for (int i = 0; i < keys.releasedCount; i++) {
				keys.releasedThisFrame[keys.releasedKeys[i]] = false;
			}
			keys.pressedCount = 0;
			keys.releasedCount = 0;
		}
	}

	/**
	 * State 0, one step per cycle. Step 0 opens the master index store and the loader thread as
	 * ClientReset builds them. Step 1 waits for the title screen's files: the title archive
	 * (ViewUtils.screenState) and the sprite archive (SortComparator2.cache) come from the
	 * archive loading, and the progress shown is the share of the title files that are ready.
	 * Step 2 opens the title screen (state 10, which loads its assets).
	 */
	private void loadGameData() {
		// The sound output, opened again after a client reset has shut it down.
		if (AudioMixer.timing == null || AudioMixer.timing.samples == null) {
			openSound();
		}
		if (loadStep == 0) {
			DecodeTables.fileStore = new BlockCache(255, DecodeTables.mainDataFile, DecodeTables.masterIndexFile, 500000);
			if (GameLoop.threadController == null) {
				GameLoop.threadController = new runtime.ops.Defs.ThreadController();
			}
			// The web requests (the world list, the forgotten-password page), over https when
			// requestLimit says so.
			if (Widgets.Layout.requestQueue == null) {
				Widgets.Layout.requestQueue = new RequestQueue(requestLimit);
			}
			AudioSettings.load();
			// The scene of the 104 by 104 tile area on four planes, over the tile heights.
			MapRenderer.mapSprite = new Region(4, 104, 104, MapTables.lightTable);
			RegionData2.openArchives();
			loaded = true;
			DataDirectory.loadProgress = 0;
			loadStep = 1;
		} else if (loadStep == 1) {
			// The archives need their indexes first, and the client variables their config groups
			// (19 and 15).
			if (RegionData2.archiveProgress() < 100) {
				return;
			}
			// The interfaces (archive 3), once its index is in: their models (7), their sprites and
			// the glyphs of their fonts (8) and the fonts' metrics (13), as Element loads them; no
			// archive of element names. Archives opened again get a new one.
			FileLoader[] archives = RegionData2.archives;
			if (SoundSystem.sceneManager == null || SoundSystem.sceneManager.dataSource != archives[3]) {
				SoundSystem.sceneManager = new LevelLoader(archives[3], archives[7], archives[8], archives[13], null);
			}
			// The 3D view's colours at the saved brightness, and its textures: their definitions,
			// group 0 of archive 9, read once it is in; their pixels from the sprites (8).
			Animation textures = RenderUtil.state.textures;
			if (textures == null || textures.archive != archives[8]) {
				FileLoader definitions = archives[9];
				if (definitions.getFileIds(0) != null && !definitions.isGroupReady(0)) {
					return;
				}
				double brightness = AudioSettings.settings.brightness;
				RenderUtil.buildPalette(brightness);
				RenderUtil.setSource(new Animation(definitions, archives[8], brightness));
			}
			if (PersistentStore.current == null) {
				FileLoader config = CompressionUtil.bufferCache;
				if (config.getFileIds(19) != null && !config.isGroupReady(19)
						|| config.getFileIds(15) != null && !config.isGroupReady(15)) {
					return;
				}
				PersistentStore.current = new PersistentStore();
			}
			// The definitions (locs, NPCs, items, sequences, ...) are decoded from the config
			// archive's groups when first asked for and kept as decoded, blank when their group
			// was not in yet (MapZone.loadDefinition, Alignment.loadDefinition): every group of
			// the config archive is in before the title screen.
			if (!CompressionUtil.bufferCache.loadAll()) {
				return;
			}
			FileLoader titleArchive = app.view.ViewUtils.screenState;
			FileLoader spriteArchive = SortComparator2.cache;
			if (titleArchive == null || spriteArchive == null) {
				return;
			}
			int total = TileSizeBase.countFiles(spriteArchive);
			int ready = CacheEntry2.countMatches(titleArchive, spriteArchive);
			DataDirectory.loadProgress = total > 0 ? Math.min(ready * 100 / total, 99) : 99;
			if (ready >= total) {
				loadStep = 2;
			}
		} else {
			// The fonts (SharedState.getFonts) by name: the glyph sprites in the sprite archive,
			// the metrics in the font archive (13); the title screen draws with b12, p12 and p11.
			if (fontMap == null) {
				HashMap fonts = loadFonts(SortComparator2.cache, RegionData2.archives[13]);
				if (fonts == null) {
					return;
				}
				fontMap = fonts;
				SortComparator.canvas = (Font) fonts.get(SharedState.b12Font);
				TileSettings.defaultRegion = (Font) fonts.get(SharedState.p12Font);
				SceneNode.defaultModel = (Font) fonts.get(SharedState.p11Font);
			}
			// The public chat text code: the code lengths in the title archive's "huffman" group.
			byte[] huffman = app.view.ViewUtils.screenState.getFileByName("huffman", "");
			// Until its group has arrived the archive asks for it and gives null.
			if (huffman == null) {
				return;
			}
			DecodeTables.codec = new HuffmanCodec(huffman);
			// The game's own sprites (loadSprites), the map scenery among them before the world
			// map takes it.
			if (!loadSprites(SortComparator2.cache)) {
				return;
			}
			// The world map (content types 1400 and 1401 draw PersistentStore.store): its areas
			// from the map archive's "details" group, once that is in, its label fonts from the
			// fonts, the map scene sprites the minimap draws; the squares come as it shows them.
			MapView map = PersistentStore.store;
			if (map == null || map.baseLayer != WorldMapState.areas) {
				int details = WorldMapState.areas.findGroup("details");
				if (details >= 0 && !WorldMapState.areas.isGroupReady(details)) {
					return;
				}
				map = new MapView();
				map.setup(WorldMapState.areas, WorldMapState.squares, WorldMapState.ground, TileSettings.defaultRegion, fontMap, MinimapRegion.tiles);
				PersistentStore.store = map;
			}
			// The background prefetch: every archive's groups keep coming in after the title
			// screen; the login screen and script op 3154 follow them through chatMessages.
			if (chatMessages.isEmpty()) {
				for (FileLoader archive : RegionData2.archives) {
					if (archive != null) {
						Opcode.queueRequest(archive);
					}
				}
			}
			// The map element definitions (the minimap's function icons, the world map's elements).
			GameObject.load(CompressionUtil.bufferCache);
			DataDirectory.loadProgress = 100;
			MapZone.setGameState(10);
		}
	}

	/**
	 * The loading state's sound step: the output plays 22050 samples a second (the rate the sound
	 * effects are made at, so they need no resampling) in stereo and keeps 2048 samples mixed
	 * ahead of the track. It renders the mixer root (NodeQueue.mixer) that the sound effects and
	 * the songs' synthesizers join; opening it starts the pump (DelayFadeTask.pendingTask, a
	 * UiController on CharsetTable.executor) that the activity halts while paused. The patches
	 * (archive 15) and the samples they play (archives 4 and 14) are set with the archives
	 * (RegionData2.openArchives).
	 */
	private static void openSound() {
		AudioMixer.timing = AudioOutput.open(22050, true, 2048);
	}

	/**
	 * Decodes every font of SharedState.getFonts into a map keyed by the font's name holder, or
	 * gives null while a group is still on its way (the archives ask for it meanwhile).
	 */
	private static HashMap loadFonts(FileLoader sprites, FileLoader metrics) {
		HashMap fonts = new HashMap();
		boolean ready = true;
		for (SharedState name : SharedState.getFonts()) {
			byte[] glyphs = sprites.getFileByName((String) name.data, "");
			byte[] data = metrics.getFileByName((String) name.data, "");
			if (glyphs == null || data == null) {
				ready = false;
				continue;
			}
			TileDecoder.loadTiles(glyphs);
			fonts.put(name, MapRegion.decodeTexture(data));
		}
		return ready ? fonts : null;
	}

	/**
	 * The sprites the game draws, from the sprite archive by name, each kept once its group is in
	 * (a client reset lets them go, ClientReset.resetState, and they load again): the compass
	 * (content type 1339, turned with the camera); the map scenery the minimap image and the world
	 * map draw, one a loc (ObjectDefinition.length); the two head icon sets over players, one for
	 * each icon byte of the appearance block; the hint arrows, 0 over a hinted NPC or tile and 1
	 * over a hinted player; the click crosses, 0 to 3 for one kind of click and 4 to 7 for the
	 * other; the minimap's dots, 0 a ground item, 1 an NPC and 2 to 6 other players by kind, and
	 * its markers, 0 the destination flag and 1 the hint; and the scroll bar's up and down
	 * arrows. False while one is still on its way.
	 */
	private static boolean loadSprites(FileLoader sprites) {
		if (SceneNode.defaultLoader == null) {
			Pixmap[] compass = spriteSet(sprites, "compass");
			SceneNode.defaultLoader = compass != null ? compass[0] : null;
		}
		if (MinimapRegion.tiles == null) {
			MinimapRegion.tiles = ExperienceTable.loadModelArray(sprites, "map_scenery");
		}
		if (DownloadResult.sprites == null) {
			DownloadResult.sprites = spriteSet(sprites, "head_icons_first");
		}
		if (CharClassifier.charSprites == null) {
			CharClassifier.charSprites = spriteSet(sprites, "head_icons_second");
		}
		if (Widgets.Layout.layoutCache == null) {
			Widgets.Layout.layoutCache = spriteSet(sprites, "hint_arrows");
		}
		if (MinimapRegion.objects == null) {
			MinimapRegion.objects = spriteSet(sprites, "click_crosses");
		}
		if (Alignment2.pendingNodes == null) {
			Alignment2.pendingNodes = spriteSet(sprites, "map_dots");
		}
		if (TlsSocket.modelPool == null) {
			TlsSocket.modelPool = spriteSet(sprites, "map_markers");
		}
		if (CharsetTable.scrollbarArrows == null) {
			CharsetTable.scrollbarArrows = spriteSet(sprites, "scrollbar_arrows");
		}
		return SceneNode.defaultLoader != null && MinimapRegion.tiles != null && DownloadResult.sprites != null
				&& CharClassifier.charSprites != null && Widgets.Layout.layoutCache != null && MinimapRegion.objects != null
				&& Alignment2.pendingNodes != null && TlsSocket.modelPool != null && CharsetTable.scrollbarArrows != null;
	}

	/** The frames of the sprite group named name (its file 0), or null while it is not in. */
	private static Pixmap[] spriteSet(FileLoader sprites, String name) {
		return Rect2.loadSprites(sprites, sprites.findGroup(name), 0);
	}

	/**
	 * Releases what the client holds when the loop ends: unsaved client variables are written,
	 * sound, requests and the loader thread are stopped and open files are flushed.
	 */
	@Override
	public final void cleanup() {
		PersistentStore store = PersistentStore.current;
		if (store != null && store.dirty) {
			store.save();
		}
		SoundSystem.stopAllSounds();
		if (Widgets.Layout.requestQueue != null) {
			Widgets.Layout.requestQueue.stop();
		}
		if (AudioMixer.timing != null) {
			AudioMixer.timing.shutdown();
		}
		if (WorldMapSectionType.typeRegistry != null && WorldMapSectionType.typeRegistry.out != null) {
			WorldMapSectionType.typeRegistry.out.release();
		}
		LinkedRef ref = linkedRef;
		if (ref != null && ref.handle != null) {
			try {
				ref.handle.flush();
			} catch (java.io.IOException ex) {
			}
			ref.handle = null;
		}
	}

}
