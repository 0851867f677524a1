/*
 * Runs client-script opcodes that move values between an int stack (RegionLoader.idBuffer indexed
 * by ScriptCounters.intStackPointer) and a string stack (RegionLoader.nameBuffer indexed by
 * StringCounters.stackSp). It also decodes and caches kit definitions and finds the script to run
 * for an event. Each opcode helper returns 1 when it handled the opcode and 2 so the caller can
 * try another handler, and the pops and pushes per opcode form the contract with script code.
 * Instances are Callable jobs whose call() switches on taskKind. The jobs resolve ids and run
 * queries through an owner's service, read an app instance id subject to consent, decode animation
 * curves and hand them to an executor in ranges, search for a hash nonce, or drain a synthesizer's
 * note queue until a stop flag is set.
 */
package runtime.ops;

import android.content.Context;
import android.content.IntentFilter;
import android.os.BatteryManager;

import app.engine.Alignment;
import app.engine.CacheSlot;
import app.engine.Category;
import app.engine.CharsetTable;
import app.engine.CommandHandler;
import app.engine.RsaKeys;
import app.engine.DefinitionLoader;
import app.engine.Element;
import app.engine.ModelDefinition;
import app.engine.EntryCache;
import app.engine.EventQueue2;
import app.engine.FloatCurve;
import app.engine.FrameSetLoader;
import app.engine.Zone;
import app.engine.GameObject;
import app.engine.GameState;
import app.engine.Skeleton;
import app.engine.ItemType;
import app.engine.ItemTable;
import app.engine.Keyframe;
import app.engine.ModelData;
import app.engine.Language;
import app.engine.Level;
import app.engine.LinkedNode;
import app.engine.MapZone;
import app.engine.Level2;
import app.engine.LongHashMap;
import app.engine.ObjectDefinition;
import app.engine.ItemLoader;
import app.engine.ObjectRegion;
import app.engine.Reader;
import app.engine.WorldSelectScreen;
import app.engine.Player;
import app.engine.PersistentStore;
import app.engine.PlayerTypeTable;
import app.engine.PlaylistEntry;
import app.engine.RangeTask;
import app.engine.Rect2;
import app.engine.RegionLoader;
import app.engine.RegionType;
import app.engine.RegionData2;
import app.engine.SceneLoader;
import app.engine.ScriptCounters;
import app.engine.ScriptEvent;
import app.engine.SharedState;
import app.engine.SortDirection;
import app.engine.AudioResetter;
import app.engine.SoundSystem;
import app.engine.SpriteSlot;
import app.engine.NamedValue;
import app.engine.StringCounters;
import app.engine.StyledElement;
import app.engine.RegionLoadTask;
import app.engine.Synthesizer;
import app.engine.TlsSocket;
import app.engine.VolumeControl;
import app.engine.FileLoader;
import support.Checks;
import solver.Hasher;

import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.PriorityQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.ReentrantLock;

/**
 * {@link Callable} whose {@link #call()} runs one of several jobs, chosen by
 * {@link #taskKind}, on a payload and a context object. The class also holds
 * static helpers for client-script opcodes.
 */
public final class OpcodeTask implements Callable {

    /**
     * Pops a handler signature and its arguments off the script stacks and
     * stores them in the element slot selected by the opcode.
     *
     * @param opcode    the opcode being executed; from 2000 up the element id
     *                  is taken from the int stack
     * @param useActive whether the active slot is the target below 2000
     * @return {@code 1} if the opcode was handled, or {@code 2} if it is not
     *         one of the handler opcodes
     */
    public static int popOperandsIntoState(int opcode, boolean useActive) {
        // From 2000 up the element id comes from the int stack.
        Element element;
        // From 2000 up, the element is found by an id popped from the int stack, and the opcode is
        // then lowered by 1000 so the switch below uses the same cases as 1400 to 1439. For
        // example, 2401 pops an id and is then handled as 1401.
        if (opcode >= 2_000) {
            element = SoundSystem.sceneManager.getElement(RegionLoader.idBuffer[--ScriptCounters.intStackPointer]);
            opcode -= 1_000;
        } else if (useActive) {
            // Below 2000 no id is popped; the flag alone chooses between the active slot and the
            // shared element.
            element = RegionLoader.activeSlot;
        } else {
            element = EventQueue2.shared;
        }

        // A trailing 'Y' in the signature means an extra int array was pushed.
        String signature = RegionLoader.nameBuffer[--StringCounters.stackSp];
        int[] intArgs = null;
        Object[] args;
        // Example: for signature "isY" a count is popped, then that many ints fill intArgs from
        // its end back to index 0, so the first int pushed lands at index 0. Stripping the 'Y'
        // afterwards keeps it from being read as an argument.
        if (signature.length() > 0 && signature.charAt(signature.length() - 1) == 'Y') {
            int count = RegionLoader.idBuffer[--ScriptCounters.intStackPointer];
            // A count of zero or less pops nothing more and leaves intArgs null.
            if (count > 0) {
                intArgs = new int[count];
                while (count-- > 0) {
                    intArgs[count] = RegionLoader.idBuffer[--ScriptCounters.intStackPointer];
                }
            }
            signature = signature.substring(0, signature.length() - 1);
        }

        // Each 's' in the signature pops a string, any other character an int.
        args = new Object[signature.length() + 1];
        // Arguments are popped last-first while walking the signature from its end, so args[i]
        // matches signature character i-1. For "is", the string is popped into args[2] before the
        // int goes into args[1].
        for (int index = signature.length(); index >= 1; --index) {
            if (signature.charAt(index - 1) == 's') {
                args[index] = RegionLoader.nameBuffer[--StringCounters.stackSp];
            } else {
                // Ints are boxed so that strings and ints can share one Object array.
                args[index] = new Integer(RegionLoader.idBuffer[--ScriptCounters.intStackPointer]);
            }
        }
        // A head of -1 leaves the slot empty.
        int head = RegionLoader.idBuffer[--ScriptCounters.intStackPointer];
        if (head != -1) {
            args[0] = new Integer(head);
        } else {
            // A null args makes the chosen field below null and removes any earlier handler.
            // intArgs is still stored by the cases that take it.
            args = null;
        }

        // Write into the appropriate element field based on opcode value
        switch (opcode) {
            // Every operand is already popped before this switch, so the stacks shrink the same
            // way whichever case is taken. Each case replaces one handler array on the element.
            case 1_400:
                element.masks = args;
                break;
            case 1_401:
                element.effects = args;
                break;
            case 1_402:
                element.brushes = args;
                break;
            case 1_403:
                element.overlays = args;
                break;
            case 1_404:
                element.shadows = args;
                break;
            case 1_405:
                element.highlights = args;
                break;
            case 1_406:
                element.bitmaps = args;
                break;
            case 1_407:
                element.paths = args;
                // 1407 also stores the int array from a trailing 'Y'. It is null when no 'Y' was
                // given or the count was not positive.
                element.indexOrder = intArgs;
                break;
            case 1_408:
                element.rows = args;
                break;
            case 1_409:
                element.cols = args;
                break;
            case 1_410:
                element.palettes = args;
                break;
            case 1_411:
                element.tiles = args;
                break;
            case 1_412:
                element.borders = args;
                break;
            case 1_414:
                element.labels = args;
                // 1414 and 1415 also pair their handler with the int array, into widths and
                // heights respectively.
                element.widths = intArgs;
                break;
            case 1_415:
                element.sprites = args;
                element.heights = intArgs;
                break;
            case 1_416:
                element.glyphs = args;
                break;
            case 1_417:
                element.props = args;
                break;
            case 1_418:
                element.cycleHandlersA = args;
                break;
            case 1_419:
                element.cycleHandlersB = args;
                break;
            case 1_420:
                element.cycleHandlersC = args;
                break;
            case 1_421:
                element.cycleHandlersD = args;
                break;
            case 1_422:
                element.cycleHandlersE = args;
                break;
            case 1_423:
                element.cycleHandlersF = args;
                break;
            case 1_424:
                element.cycleHandlersG = args;
                break;
            case 1_425:
                element.cycleHandlersH = args;
                break;
            case 1_426:
                element.values = args;
                break;
            case 1_427:
                element.poses = args;
                break;
            case 1_428:
                element.typedKeyHandlers = args;
                break;
            case 1_429:
                element.pressedKeyHandlers = args;
                break;
            case 1_430:
                element.releasedKeyHandlers = args;
                break;
            case 1_431:
                element.triggerHandler = args;
                break;
            case 1_434:
                element.steps = args;
                break;
            case 1_435:
                element.groups = args;
                break;
            case 1_436:
            case 1_437:
            case 1_438:
            case 1_439:
                // The four provider opcodes write into cacheFactory only when it exists. With no
                // factory they still fall through to mark the element modified and return 1.
                if (element.cacheFactory != null) {
                    if (opcode == 1_436) {
                        element.cacheFactory.executorProvider = args;
                    } else if (opcode == 1_437) {
                        element.cacheFactory.threadProvider = args;
                    } else if (opcode == 1_438) {
                        element.cacheFactory.configProvider = args;
                    } else if (opcode == 1_439) {
                        element.cacheFactory.cacheProvider = args;
                    }
                }
                break;
            default:
                // Only this path skips the modified flag and reports that the opcode belongs to
                // another handler.
                return 2;
        }

        // The flag is set on every handled path, including a cleared handler and a missing
        // cacheFactory.
        element.modified = true;
        return 1;
    }

    /** The alternate camera's eye height (app.engine.PlayerAppearance.renderScene). */
    public static int altCameraY;
    public static int activeCount;
    public static int totalCount;
    public static byte[][][] sharedBlocks;
    /**
     * Work payload – varies by {@link #taskKind}.
     */
    public final Object payload;
    /**
     * Context that owns the work, varies by {@link #taskKind}.
     */
    public final Object context;
    /**
     * Operation discriminator – selects which branch {@link #call()} takes.
     */
    public final int taskKind;

    /**
     * Stores a node as the payload; which cast call() applies to it depends on the taskKind given.
     */
    public OpcodeTask(LinkedNode node, Object context, int taskKind) {
        this.taskKind = taskKind;
        this.payload = node;
        this.context = context;
    }

    /**
     * Takes any payload, so the taskKind must match its runtime type or the cast in call() throws
     * ClassCastException.
     */
    public OpcodeTask(Object context, int taskKind, Object payload) {
        this.taskKind = taskKind;
        this.payload = payload;
        this.context = context;
    }

    /**
     * taskKind is fixed at 3 here whatever kind is passed, so call() treats the payload as the
     * loader and the context as the buffer to decode.
     */
    public OpcodeTask(SceneLoader loader, Reader buffer, int kind) {
        this.taskKind = 3;
        this.payload = loader;
        this.context = buffer;
    }

    /**
     * Returns the kit definition with the given id, decoding and caching it
     * on first use.
     * The entry is id of config group 3. Opcodes: 1 body part, 2 body models (a count, then ids),
     * 3 not selectable, 40 recolours and 41 retextures (a count, then from/to pairs), 60 to 69 the
     * chat-head models; 0 ends the record.
     */
    public static ModelData getKitDefinition(int id) {
        // The id widened to long is the cache key, and the put below must use the same value.
        long key = id;
        ModelData cached = (ModelData) ModelData.cache.get(key);
        if (cached != null) {
            return cached;
        }
        // Reads the group 3 file for this id. If the file is null, a definition holding only
        // defaults is built and cached, so later calls return it from the cache.
        byte[] data = ModelData.defaultLoader.loadFile(3, id, null);
        ModelData definition = new ModelData();
        // A vertexCount of -1 means no body part was given, and each head model slot also starts
        // at -1.
        definition.vertexCount = -1;
        definition.headModels = new int[]{-1, -1, -1, -1, -1};
        definition.hasAlpha = false;
        if (data != null) {
            Reader buffer = new Reader(data);
            // Reads opcode records until a 0 byte. An opcode that no branch matches consumes no
            // bytes, so the next byte is read as a new opcode.
            while (true) {
                int code = buffer.readUnsignedByte();
                if (code == 0) {
                    break;
                }
                if (code == 1) {
                    definition.vertexCount = buffer.readUnsignedByte();
                    continue;
                }
                if (code == 2) {
                    // The count is one unsigned byte, so at most 255 model ids follow, each an
                    // unsigned short.
                    int count = buffer.readUnsignedByte();
                    definition.modelIds = new int[count];
                    for (int index = 0; index < count; index++) {
                        definition.modelIds[index] = buffer.readUnsignedShort();
                    }
                    continue;
                }
                if (code == 3) {
                    definition.hasAlpha = true;
                    continue;
                }
                if (code == 40) {
                    int count = buffer.readUnsignedByte();
                    definition.recolorFrom = new short[count];
                    definition.recolorTo = new short[count];
                    for (int index = 0; index < count; index++) {
                        // Each unsigned short is cast to short, so values from 32768 to 65535 are
                        // stored as negative numbers.
                        definition.recolorFrom[index] = (short) buffer.readUnsignedShort();
                        definition.recolorTo[index] = (short) buffer.readUnsignedShort();
                    }
                    continue;
                }
                if (code == 41) {
                    int count = buffer.readUnsignedByte();
                    definition.retextureFrom = new short[count];
                    definition.retextureTo = new short[count];
                    for (int index = 0; index < count; index++) {
                        definition.retextureFrom[index] = (short) buffer.readUnsignedShort();
                        definition.retextureTo[index] = (short) buffer.readUnsignedShort();
                    }
                    continue;
                }
                // Opcodes 60 and up index headModels by code minus 60; for example, 62 stores into
                // slot 2.
                if (code >= 60 && code < 70) {
                    code -= 60;
                    int modelId = buffer.readUnsignedShort();
                    definition.headModels[code] = modelId;
                }
            }
        }
        // cache.put takes the value first and the key second.
        ModelData.cache.put(definition, key);
        return definition;
    }

    /**
     * Executes one of the Android-specific client-script opcodes.
     *
     * @param opcode the opcode to run
     * @return {@code 1} if the opcode was handled, or {@code 2} otherwise
     */
    public static int executeOpcode(int opcode) {
        if (opcode == 6500) {
            // Pushes 1 when CharsetTable.canSubmit() is true and 0 otherwise.
            RegionLoader.idBuffer[ScriptCounters.intStackPointer++] = CharsetTable.canSubmit() ? 1 : 0;
            return 1;
        } else if (opcode == 6501) {
            Language language = Language.ENGLISH;
            CommandHandler entry = null;
            // 6501 rewinds the shared cursor and returns the first pending command. The cursor
            // advances only when one exists, so 6502 continues from the second.
            CommandHandler.pendingIndex = 0;
            if (CommandHandler.pendingCount > 0) {
                entry = ItemTable.commands[CommandHandler.pendingIndex++];
            }

            // A found command pushes six values in a fixed order: int id, int flags, string name,
            // int count, int location and string description. Script code pops them in reverse.
            if (entry != null) {
                RegionLoader.idBuffer[ScriptCounters.intStackPointer++] = entry.id;
                RegionLoader.idBuffer[ScriptCounters.intStackPointer++] = entry.flags;
                RegionLoader.nameBuffer[StringCounters.stackSp++] = entry.name;
                RegionLoader.idBuffer[ScriptCounters.intStackPointer++] = entry.count;
                RegionLoader.idBuffer[ScriptCounters.intStackPointer++] = entry.location;
                RegionLoader.nameBuffer[StringCounters.stackSp++] = entry.description;
            } else {
                // With no entry the same six-value shape is pushed, with an id of -1 and empty
                // strings, so scripts detect the end without a different stack layout.
                RegionLoader.idBuffer[ScriptCounters.intStackPointer++] = -1;
                RegionLoader.idBuffer[ScriptCounters.intStackPointer++] = 0;
                RegionLoader.nameBuffer[StringCounters.stackSp++] = "";
                RegionLoader.idBuffer[ScriptCounters.intStackPointer++] = 0;
                RegionLoader.idBuffer[ScriptCounters.intStackPointer++] = 0;
                RegionLoader.nameBuffer[StringCounters.stackSp++] = "";
            }

            return 1;
        } else if (opcode == 6502) {
            CommandHandler entry = null;
            // 6502 advances the cursor that 6501 reset. Once the cursor reaches pendingCount,
            // every call pushes the -1 record.
            if (CommandHandler.pendingIndex < CommandHandler.pendingCount) {
                entry = ItemTable.commands[CommandHandler.pendingIndex++];
            }

            if (entry != null) {
                RegionLoader.idBuffer[ScriptCounters.intStackPointer++] = entry.id;
                RegionLoader.idBuffer[ScriptCounters.intStackPointer++] = entry.flags;
                RegionLoader.nameBuffer[StringCounters.stackSp++] = entry.name;
                RegionLoader.idBuffer[ScriptCounters.intStackPointer++] = entry.count;
                RegionLoader.idBuffer[ScriptCounters.intStackPointer++] = entry.location;
                RegionLoader.nameBuffer[StringCounters.stackSp++] = entry.description;
            } else {
                RegionLoader.idBuffer[ScriptCounters.intStackPointer++] = -1;
                RegionLoader.idBuffer[ScriptCounters.intStackPointer++] = 0;
                RegionLoader.nameBuffer[StringCounters.stackSp++] = "";
                RegionLoader.idBuffer[ScriptCounters.intStackPointer++] = 0;
                RegionLoader.idBuffer[ScriptCounters.intStackPointer++] = 0;
                RegionLoader.nameBuffer[StringCounters.stackSp++] = "";
            }

            return 1;
        } else if (opcode == 6506) {
            // 6506 scans the first pendingCount commands in order and takes the first whose id
            // matches.
            int wantedId = RegionLoader.idBuffer[--ScriptCounters.intStackPointer];
            CommandHandler found = null;

            for (int index = 0; index < CommandHandler.pendingCount; ++index) {
                CommandHandler candidate = ItemTable.commands[index];
                if (wantedId == candidate.id) {
                    found = candidate;
                    break;
                }
            }

            if (found != null) {
                RegionLoader.idBuffer[ScriptCounters.intStackPointer++] = found.id;
                RegionLoader.idBuffer[ScriptCounters.intStackPointer++] = found.flags;
                RegionLoader.nameBuffer[StringCounters.stackSp++] = found.name;
                RegionLoader.idBuffer[ScriptCounters.intStackPointer++] = found.count;
                RegionLoader.idBuffer[ScriptCounters.intStackPointer++] = found.location;
                RegionLoader.nameBuffer[StringCounters.stackSp++] = found.description;
            } else {
                RegionLoader.idBuffer[ScriptCounters.intStackPointer++] = -1;
                RegionLoader.idBuffer[ScriptCounters.intStackPointer++] = 0;
                RegionLoader.nameBuffer[StringCounters.stackSp++] = "";
                RegionLoader.idBuffer[ScriptCounters.intStackPointer++] = 0;
                RegionLoader.idBuffer[ScriptCounters.intStackPointer++] = 0;
                RegionLoader.nameBuffer[StringCounters.stackSp++] = "";
            }

            return 1;
        } else if (opcode == 6507) {
            // 6507 drops the pointer by four and reads the operands in pushed order: primary key,
            // primary flag, secondary key and secondary flag. Only a flag value of exactly 1 means
            // ascending.
            ScriptCounters.intStackPointer -= 4;
            int primaryKey = RegionLoader.idBuffer[ScriptCounters.intStackPointer];
            boolean primaryAscending = RegionLoader.idBuffer[ScriptCounters.intStackPointer + 1] == 1;
            int secondaryKey = RegionLoader.idBuffer[ScriptCounters.intStackPointer + 2];
            boolean secondaryAscending = RegionLoader.idBuffer[ScriptCounters.intStackPointer + 3] == 1;
            CommandHandler[] entries = ItemTable.commands;
            if (entries != null) {
                // The sort spans indexes 0 to length-1 of the whole commands array, not only the
                // first pendingCount entries.
                SortDirection.quickSort(0, entries.length - 1, primaryKey, primaryAscending, secondaryKey, secondaryAscending);
            }

            return 1;
        } else if (opcode == 6511) {
            int index = RegionLoader.idBuffer[--ScriptCounters.intStackPointer];
            // 6511 reads by index; any index below zero or at or above pendingCount pushes the -1
            // record.
            if (index >= 0 && index < CommandHandler.pendingCount) {
                CommandHandler entry = ItemTable.commands[index];
                RegionLoader.idBuffer[ScriptCounters.intStackPointer++] = entry.id;
                RegionLoader.idBuffer[ScriptCounters.intStackPointer++] = entry.flags;
                RegionLoader.nameBuffer[StringCounters.stackSp++] = entry.name;
                RegionLoader.idBuffer[ScriptCounters.intStackPointer++] = entry.count;
                RegionLoader.idBuffer[ScriptCounters.intStackPointer++] = entry.location;
                RegionLoader.nameBuffer[StringCounters.stackSp++] = entry.description;
            } else {
                RegionLoader.idBuffer[ScriptCounters.intStackPointer++] = -1;
                RegionLoader.idBuffer[ScriptCounters.intStackPointer++] = 0;
                RegionLoader.nameBuffer[StringCounters.stackSp++] = "";
                RegionLoader.idBuffer[ScriptCounters.intStackPointer++] = 0;
                RegionLoader.idBuffer[ScriptCounters.intStackPointer++] = 0;
                RegionLoader.nameBuffer[StringCounters.stackSp++] = "";
            }

            return 1;
        } else {
            int id;
            int paramId;
            WorldSelectScreen param;
            if (opcode == 6512) {
                // Any value other than 1 clears the flag.
                GameState.scriptFlag = RegionLoader.idBuffer[--ScriptCounters.intStackPointer] == 1;
                return 1;
            } else if (opcode == 6513) {
                // 6513 to 6516 share one shape: they pop a definition id and a param id, then load
                // the param's declaration. They push the value from the definition's params table,
                // or the declared default when the table or the entry is absent.
                ScriptCounters.intStackPointer -= 2;
                id = RegionLoader.idBuffer[ScriptCounters.intStackPointer];
                paramId = RegionLoader.idBuffer[ScriptCounters.intStackPointer + 1];
                param = FrameSetLoader.loadCharDefinition(paramId);
                // A param of type 's' gives a string. Every other type goes through
                // Player.getIntValue, with the declared numeric value as the default.
                if (param.ch == 's') {
                    // The string slot is reserved before the lookups, so exactly one string is
                    // pushed whichever value is chosen.
                    int slot = StringCounters.stackSp++;
                    ModelDefinition definition = Alignment.loadDefinition(id);
                    String value = param.text;
                    LongHashMap params = definition.params;
                    if (params != null) {
                        NamedValue node = (NamedValue) params.get(paramId);
                        if (node != null) {
                            value = node.value;
                        }
                    }
                    RegionLoader.nameBuffer[slot] = value;
                } else {
                    // This path loads the definition inside the call and pops or pushes no
                    // strings.
                    RegionLoader.idBuffer[ScriptCounters.intStackPointer++] = Player.getIntValue(Alignment.loadDefinition(id).params, paramId, param.numValue);
                }

                return 1;
            } else if (opcode == 6514) {
                ScriptCounters.intStackPointer -= 2;
                id = RegionLoader.idBuffer[ScriptCounters.intStackPointer];
                paramId = RegionLoader.idBuffer[ScriptCounters.intStackPointer + 1];
                param = FrameSetLoader.loadCharDefinition(paramId);
                if (param.ch == 's') {
                    int slot = StringCounters.stackSp++;
                    // 6514 reads from the definitions returned by MapZone.loadDefinition and
                    // otherwise matches 6513.
                    ObjectDefinition definition = MapZone.loadDefinition(id);
                    String value = param.text;
                    LongHashMap params = definition.params;
                    if (params != null) {
                        NamedValue node = (NamedValue) params.get(paramId);
                        if (node != null) {
                            value = node.value;
                        }
                    }
                    RegionLoader.nameBuffer[slot] = value;
                } else {
                    RegionLoader.idBuffer[ScriptCounters.intStackPointer++] = Player.getIntValue(MapZone.loadDefinition(id).params, paramId, param.numValue);
                }

                return 1;
            } else if (opcode == 6515) {
                ScriptCounters.intStackPointer -= 2;
                id = RegionLoader.idBuffer[ScriptCounters.intStackPointer];
                paramId = RegionLoader.idBuffer[ScriptCounters.intStackPointer + 1];
                param = FrameSetLoader.loadCharDefinition(paramId);
                if (param.ch == 's') {
                    int slot = StringCounters.stackSp++;
                    // 6515 takes its definition from DefinitionLoader.decode.
                    ItemType definition = DefinitionLoader.decode(id);
                    String value = param.text;
                    LongHashMap params = definition.params;
                    if (params != null) {
                        NamedValue node = (NamedValue) params.get(paramId);
                        if (node != null) {
                            value = node.value;
                        }
                    }
                    RegionLoader.nameBuffer[slot] = value;
                } else {
                    RegionLoader.idBuffer[ScriptCounters.intStackPointer++] = Player.getIntValue(DefinitionLoader.decode(id).params, paramId, param.numValue);
                }

                return 1;
            } else if (opcode == 6516) {
                ScriptCounters.intStackPointer -= 2;
                id = RegionLoader.idBuffer[ScriptCounters.intStackPointer];
                paramId = RegionLoader.idBuffer[ScriptCounters.intStackPointer + 1];
                param = FrameSetLoader.loadCharDefinition(paramId);
                if (param.ch == 's') {
                    int slot = StringCounters.stackSp++;
                    // 6516 takes its definition from EntryCache.lookup.
                    StyledElement definition = EntryCache.lookup(id);
                    String value = param.text;
                    LongHashMap params = definition.params;
                    if (params != null) {
                        NamedValue node = (NamedValue) params.get(paramId);
                        if (node != null) {
                            value = node.value;
                        }
                    }
                    RegionLoader.nameBuffer[slot] = value;
                } else {
                    RegionLoader.idBuffer[ScriptCounters.intStackPointer++] = Player.getIntValue(EntryCache.lookup(id).params, paramId, param.numValue);
                }

                return 1;
            } else if (opcode == 6518) {
                int mode = GameState.clientType;
                // 6518 always pushes 1, and 6519 below always pushes 2.
                RegionLoader.idBuffer[ScriptCounters.intStackPointer++] = 1;
                return 1;
            } else if (opcode == 6519) {
                int mode = GameState.clientType;
                RegionLoader.idBuffer[ScriptCounters.intStackPointer++] = 2;
                return 1;
            } else if (opcode == 6520) {
                // 6520 and 6521 call the activity view directly and neither pop nor push.
                Zone.gameInstance.activity.updateView();
                return 1;
            } else if (opcode == 6521) {
                Zone.gameInstance.activity.refreshView();
                return 1;
            } else if (opcode == 6522) {
                Zone.gameInstance.activity.updateView();
                // 6522 and 6523 discard one string and one int operand after updating the view,
                // which keeps both stacks balanced.
                --StringCounters.stackSp;
                --ScriptCounters.intStackPointer;
                return 1;
            } else if (opcode == 6523) {
                Zone.gameInstance.activity.updateView();
                --StringCounters.stackSp;
                --ScriptCounters.intStackPointer;
                return 1;
            } else if (opcode == 6524) {
                // Pushes integer property 4, read from the battery service obtained through the
                // activity.
                RegionLoader.idBuffer[ScriptCounters.intStackPointer++] = ((BatteryManager) Zone.gameInstance.activity.getSystemService("batterymanager")).getIntProperty(4);
                return 1;
            } else if (opcode == 6525) {
                int slot = ScriptCounters.intStackPointer++;
                Context context = Zone.gameInstance.activity;
                // registerReceiver with a null receiver returns the current sticky battery-changed
                // intent without registering anything. 1 is pushed when any of the low three bits
                // of its plugged extra is set, and 0 when none is or the extra is missing.
                RegionLoader.idBuffer[slot] = (context.registerReceiver(null, new IntentFilter("android.intent.action.BATTERY_CHANGED")).getIntExtra("plugged", 0) & 7) != 0 ? 1 : 0;
                return 1;
            } else if (opcode == 6526) {
                // 6526 always pushes 1.
                RegionLoader.idBuffer[ScriptCounters.intStackPointer++] = 1;
                return 1;
            } else if (opcode == 6527) {
                // 6527 pushes GameState.flags unchanged.
                RegionLoader.idBuffer[ScriptCounters.intStackPointer++] = GameState.flags;
                return 1;
            } else {
                // Unknown opcodes leave both stacks untouched.
                return 2;
            }
        }
    }

    /**
     * Looks up the script for the event, either by the id in its first
     * argument or, for priorities 10 to 17, through the object it refers to,
     * and runs it at the given position.
     *
     * @param event the event to handle
     * @param tileX horizontal position passed to the script
     * @param tileY vertical position passed to the script
     */
    public static void renderTile(ScriptEvent event, int tileX, int tileY) {
        Object[] args = event.args;
        PlaylistEntry list = null;
        // Priorities 10 to 17 use the object-based lookup, and every other priority reads args[0]
        // as a script id.
        if (event.priority != 10 && event.priority != 11 && event.priority != 12 && event.priority != 13 && event.priority != 14 && event.priority != 15 && event.priority != 16 && event.priority != 17) {
            int scriptId = (Integer) args[0];
            // Parsed scripts are cached by id. A missing file leaves list null and caches nothing,
            // so a later call tries the load again.
            PlaylistEntry cached = (PlaylistEntry) PlaylistEntry.sizeLimit.get((long) scriptId);
            if (cached == null) {
                byte[] data = FileLoader.scripts.loadFile(scriptId, 0, null);
                if (data != null) {
                    list = PersistentStore.parse(data);
                    // The id is set on the parsed entry before it goes into the cache.
                    list.scriptId = scriptId;
                    PlaylistEntry.sizeLimit.put(list, (long) scriptId);
                }
            } else {
                list = cached;
            }
        } else {
            // args[0] is stored in the static Level.sharedInstance, which replaces any earlier
            // value, and its slot selects the object.
            Level.sharedInstance = (SpriteSlot) args[0];
            GameObject object = ItemLoader.lookup(Level.sharedInstance.slot);
            int priority = event.priority;
            int groupId = object.groupId;
            int typeId = object.typeId;
            String sceneName = RegionType.sceneName;
            // The lookup falls back through three keys, each built as a value shifted left 8 plus
            // the priority: groupId, then -3 minus typeId, then priority minus 512. For example,
            // groupId 5 with priority 12 gives 1292, and typeId 4 gives (-7 << 8) + 12 = -1780.
            list = ObjectRegion.loadDefinition((groupId << 8) + priority);
            if (list == null) {
                list = ObjectRegion.loadDefinition((-3 - typeId << 8) + priority);
                if (list == null) {
                    list = ObjectRegion.loadDefinition(priority - 512);
                }
            }
        }

        // When no script is found, the event is dropped without running anything.
        if (list != null) {
            Rect2.runScript(event, list, tileX, tileY);
        }
    }

    /**
     * Single entry point for all work submitted to this executor.
     *
     * <p>Dispatches on {@link #taskKind} to one of the distinct operation branches.
     */
    @Override
    public final Object call() {
        // Each case casts payload and context to the types it needs, so a task built with the
        // wrong kind fails here with ClassCastException.
        switch (this.taskKind) {
            case 0: {
                // Kind 0 makes the owner's service ready, then resolves the sender's id and wraps
                // the result in a new Actor.
                Owner owner = (Owner) this.context;
                owner.service.ensureReady();
                return new Actor(owner.service.resolve(((PacketSender) this.payload).id));
            }
            case 1: {
                Owner owner = (Owner) this.context;
                // ensureReady runs before the store is read, and requireInitialized checks the
                // store before the query string is run.
                owner.service.ensureReady();
                DataStore store = owner.service.store;
                Controller.requireInitialized(store);
                return store.query((String) this.payload);
            }
            case 2: {
                PacketSender sender = (PacketSender) this.payload;
                String id = sender.id;
                // Kind 2 passes the sender id to Checks.requireNonEmpty before any consent lookup.
                Checks.requireNonEmpty(id);
                Controller controller = (Controller) this.context;
                ConsentState consent = controller.getConsent(id);
                ConsentType type = ConsentType.ANALYTICS_STORAGE;
                // Both the consent stored for this id and the sender's scope, parsed with 100,
                // must allow analytics storage. If either refuses, a log line is written and null
                // is returned.
                if (consent.allows(type) && ConsentState.parse(sender.scope, 100).allows(type)) {
                    return controller.loadProfile(sender).getAppInstanceId();
                }
                controller.logger().info.log("Analytics storage consent denied. Returning null app instance id");
                return null;
            }
            case 3: {
                // Kind 3 decodes a block of animation curves from the buffer, then splits the
                // per-curve tasks among workers.
                SceneLoader loader = (SceneLoader) this.payload;
                Reader buffer = (Reader) this.context;
                // Two unsigned shorts are read and discarded, which keeps the buffer aligned with
                // the fields after them.
                buffer.readUnsignedShort();
                buffer.readUnsignedShort();
                loader.frameIndex = buffer.readUnsignedByte();
                int taskCount = buffer.readUnsignedShort();
                RegionData2 data = loader.data;
                // curves has one row per skeleton entry and frontGrid one per group, and each row
                // is allocated only when a curve first targets it.
                loader.curves = new FloatCurve[((Skeleton[]) data.extraData.label).length][];
                loader.frontGrid = new FloatCurve[data.groupCount][];
                RegionLoadTask[] tasks = new RegionLoadTask[taskCount];

                for (int taskIndex = 0; taskIndex < taskCount; ++taskIndex) {
                    int categoryId = buffer.readUnsignedByte();
                    Language language = Language.ENGLISH;
                    // An unknown category id falls back to Category.NONE, and the level lookup
                    // below falls back to LEVEL_0 the same way.
                    Category category = (Category) TlsSocket.findById(new Category[]{Category.NONE, Category.FIRST, Category.SECOND, Category.THIRD, Category.FOURTH, Category.FIFTH}, categoryId);
                    if (category == null) {
                        category = Category.NONE;
                    }

                    // gridIndex picks the row within curves or frontGrid, so it must be below that
                    // array's length.
                    int gridIndex = buffer.readSmartMinus64();
                    int levelId = buffer.readUnsignedByte();
                    Level level = (Level) TlsSocket.findById(new Level[]{Level.LEVEL_0, Level.LEVEL_1, Level.LEVEL_2, Level.LEVEL_3, Level.LEVEL_4, Level.LEVEL_5, Level.LEVEL_6, Level.LEVEL_7, Level.LEVEL_8, Level.LEVEL_9, Level.LEVEL_10, Level.LEVEL_11, Level.LEVEL_12, Level.LEVEL_13, Level.LEVEL_14, Level.LEVEL_15, Level.LEVEL_16}, levelId);
                    if (level == null) {
                        level = Level.LEVEL_0;
                    }

                    FloatCurve curve = new FloatCurve();
                    curve.dirty = true;
                    curve.currentIndex = 0;
                    int keyframeCount = buffer.readUnsignedShort();
                    int eventId = buffer.readUnsignedByte();
                    int maxLevel = VolumeControl.MAX_LEVEL;
                    Level2 clickEvent = (Level2) TlsSocket.findById(new Level2[]{Level2.Code0, Level2.Code1, Level2.Code2, Level2.Code3, Level2.Code4, Level2.Code5, Level2.Code6, Level2.Code7, Level2.Code8}, eventId);
                    // Unknown start and end ids both fall back to SortDirection.FIRST.
                    int startId = buffer.readUnsignedByte();
                    BigInteger key = RsaKeys.modulus;
                    SortDirection start = (SortDirection) TlsSocket.findById(new SortDirection[]{SortDirection.FIRST, SortDirection.SECOND, SortDirection.THIRD, SortDirection.FOURTH, SortDirection.FIFTH}, startId);
                    if (start == null) {
                        start = SortDirection.FIRST;
                    }

                    curve.startKeyframe = start;
                    int endId = buffer.readUnsignedByte();
                    SortDirection end = (SortDirection) TlsSocket.findById(new SortDirection[]{SortDirection.FIRST, SortDirection.SECOND, SortDirection.THIRD, SortDirection.FOURTH, SortDirection.FIFTH}, endId);
                    if (end == null) {
                        end = SortDirection.FIRST;
                    }

                    curve.endKeyframe = end;
                    // Any nonzero byte turns on bezier mode.
                    curve.usesBezier = buffer.readUnsignedByte() != 0;
                    curve.keyframes = new Keyframe[keyframeCount];
                    Keyframe previous = null;

                    for (int keyIndex = 0; keyIndex < keyframeCount; ++keyIndex) {
                        Keyframe keyframe = new Keyframe();
                        keyframe.inTangentX = Float.MAX_VALUE;
                        keyframe.inTangentY = Float.MAX_VALUE;
                        keyframe.outTangentX = Float.MAX_VALUE;
                        keyframe.outTangentY = Float.MAX_VALUE;
                        // Each keyframe is a signed-short time followed by five floats: value, in
                        // tangent x, in tangent y, out tangent x and out tangent y, in that order.
                        keyframe.time = buffer.readSignedShort();
                        keyframe.value = buffer.readFloat();
                        keyframe.inTangentX = buffer.readFloat();
                        keyframe.inTangentY = buffer.readFloat();
                        keyframe.outTangentX = buffer.readFloat();
                        keyframe.outTangentY = buffer.readFloat();
                        curve.keyframes[keyIndex] = keyframe;
                        // Keyframes are also linked through next in file order, so the last one's
                        // next stays null.
                        if (previous != null) {
                            previous.next = keyframe;
                        }

                        previous = keyframe;
                    }

                    // The time range the curve's keys span, for the segment search.
                    if (previous != null) {
                        // minTime is the first key's time and maxTime the last key's, so the keys
                        // must be in time order for this range to cover them all. A curve with no
                        // keys leaves both untouched.
                        curve.minTime = curve.keyframes[0].time;
                        curve.maxTime = previous.time;
                    }

                    tasks[taskIndex] = new RegionLoadTask(loader, curve, category, level, gridIndex);
                    FloatCurve[][] grid;
                    // Only Category.FIRST curves go into curves; every other category, NONE
                    // included, goes into frontGrid.
                    if (category == Category.FIRST) {
                        grid = loader.curves;
                    } else {
                        grid = loader.frontGrid;
                    }

                    // A row is created on first use with category.count slots and is then shared
                    // by later curves with the same gridIndex.
                    if (grid[gridIndex] == null) {
                        grid[gridIndex] = new FloatCurve[category.count];
                    }

                    // Any single FOURTH-category curve sets loader.ready.
                    if (category == Category.FOURTH) {
                        loader.ready = true;
                    }
                }

                // Spread the tasks as evenly as possible over the worker count.
                int rangeStart = 0;
                // CacheSlot.nextId is the divisor, so it must be positive here. For example, 10
                // tasks over 4 workers gives perWorker 2 and remainder 2, so the ranges are [0,3),
                // [3,6), [6,8) and [8,10).
                int workerCount = CacheSlot.nextId;
                int perWorker = taskCount / workerCount;
                int remainder = taskCount % workerCount;

                for (int worker = 0; worker < CacheSlot.nextId; ++worker) {
                    int rangeEnd = rangeStart + perWorker;
                    if (remainder > 0) {
                        ++rangeEnd;
                        --remainder;
                    }

                    // With fewer tasks than workers, the first empty range ends the loop. For
                    // example, 2 tasks over 4 workers submits only [0,1) and [1,2).
                    if (rangeEnd == rangeStart) {
                        break;
                    }

                    // Each future is added to loader.pending, and call() returns null without
                    // waiting for any of them.
                    loader.pending.add(SceneLoader.executor.submit(new RangeTask(rangeStart, rangeEnd, tasks)));
                    rangeStart = rangeEnd;
                }

                return null;
            }
            case 4: {
                // Finds a nonce whose hash starts with the requested number of zero bits.
                Reader response = new Reader(100);
                Reader request = (Reader) this.payload;
                // The request holds a challenge type byte, a difficulty byte giving the required
                // count of leading zero bits, and a null-terminated seed string.
                int challengeType = request.readUnsignedByte();
                int difficulty = request.readUnsignedByte();
                String seed = request.readCString();
                // The holder's data is cast to MessageDigest, and the same digest is reset and
                // reused for every nonce tried.
                SharedState digestHolder = new SharedState(11);
                long nonce = 0L;

                while (true) {
                    // The builder is seeded from the hex of the type, the hex of the difficulty
                    // and the seed, then the nonce's hex is appended. Nonces are tried from 0
                    // upward.
                    StringBuilder builder = Hasher.newBuilder(Integer.toHexString(challengeType) + Integer.toHexString(difficulty) + seed)
                            .append(Long.toHexString(nonce));
                    MessageDigest digest = (MessageDigest) digestHolder.data;
                    digest.reset();

                    try {
                        // The JVM must support UTF-8, so the catch only prints a trace.
                        digest.update(builder.toString().getBytes("UTF-8"));
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }

                    byte[] hash = digest.digest();
                    int zeroBits = 0;

                    // Counts leading zero bits across the hash: each whole zero byte adds 8, and
                    // the first nonzero byte adds its own leading zeros and stops the scan. For
                    // example, bytes 00 00 1F give 8 + 8 + 3 = 19.
                    for (int index = 0; index < hash.length; ++index) {
                        byte value = hash[index];
                        int bits;
                        if (value == 0) {
                            bits = 8;
                        } else {
                            bits = 0;
                            // Masking with 255 treats the byte as unsigned. The loop stops at the
                            // first set bit, which must exist because the byte is nonzero.
                            for (int shifted = value & 255; (shifted & 128) == 0; shifted <<= 1) {
                                ++bits;
                            }
                        }

                        zeroBits += bits;
                        if (bits != 8) {
                            break;
                        }
                    }

                    // The first nonce that reaches the difficulty is written as a long into a
                    // fresh response buffer. The loop has no attempt limit, so a high difficulty
                    // keeps this thread busy.
                    if (zeroBits >= difficulty) {
                        response.writeLong(nonce);
                        return response;
                    }

                    ++nonce;
                }
            }
            default: {
                // Any other kind drains the synthesizer's pending queue, using the context's
                // AtomicBoolean as a stop flag that is checked before each removal.
                PriorityQueue queue = ((Synthesizer) this.payload).pendingNotes;

                while (true) {
                    PlayerTypeTable entry;
                    // Only the emptiness check and the removal hold the queue's lock, so decoding
                    // runs with the lock released.
                    synchronized (queue) {
                        if (queue.isEmpty() || ((AtomicBoolean) this.context).get()) {
                            return null;
                        }

                        entry = (PlayerTypeTable) queue.remove();
                    }

                    AudioResetter stream = entry.stream;
                    app.sound.Listener archive = stream.loader;
                    // tryLock skips an entry whose loader lock is held instead of waiting. That
                    // entry has already been removed, so it leaves the queue without decoding, as
                    // does any entry with no loader.
                    if (archive != null && ((ReentrantLock) archive.lock).tryLock()) {
                        try {
                            stream.decodeSamples();
                        } finally {
                            ((ReentrantLock) archive.lock).unlock();
                        }
                    }
                }
            }
        }
    }
}
