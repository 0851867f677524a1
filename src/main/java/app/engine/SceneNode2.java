/*
 * Holds one region's layered tile data, decoded from a byte stream, and, in static methods, runs
 * the interface part of each client cycle. processRoot collects the typed keys and clears the
 * per-cycle tooltip and drag flags. It then walks the loaded root group with renderTree, which
 * recurses into child groups, dynamic sub-elements and nested interfaces, intersecting clip
 * rectangles and filling the GameState queues from pointer, key and counter state. After the walk,
 * text-field events, the option menu, the drag state and the queued script events run in a fixed
 * order, because each step reads what the walk left in GameState. On the instance side, load
 * fetches a region's file once and passes it to the subclass's decode; readTile decodes one tile
 * into the layer arrays.
 */
package app.engine;

import com.vallafen.mobile.VallafenActivity;
import runtime.ops.OpcodeTask;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;

/**
 * Abstract base whose subclasses supply decode. Instance state is one region's tile layers plus
 * its load flags; the static methods drive the interface walk and the event queues and never touch
 * instance state.
 */
public abstract class SceneNode2 {
    public int version;
    /**
     * Set together with decoded, and only after decode returns, so a failed or throwing decode
     * leaves the region unloaded and a later load retries.
     */
    public boolean loaded;
    public static int sharedCount;
    /**
     * Starts at -1 from the constructor; load passes regionX and regionY unchanged to
     * ArchiveStore.loadFile.
     */
    public int regionX;
    public int regionY;
    public int originX;
    public int originY;
    public int depth;
    public int layerCount;
    public int flags;
    public boolean decoded;
    /**
     * The five tile arrays are indexed [layer][tileX][tileZ]. readTile writes into them but never
     * allocates them, so a subclass must size them for enough layers and tiles before any tile is
     * read.
     */
    public byte[][][] shapeTypes;
    public byte[][][] shapeRotations;
    public short[][][] underlayIds;
    public short[][][] overlayTypes;
    /**
     * Each cell holds the points read for one tile on one layer, or stays untouched when the
     * stream gives a count of zero.
     */
    public Point3[][][][] locationLists;
    /**
     * Leaves every tile array null and both flags false, so readTile fails until a subclass
     * allocates the arrays, and load always fetches on its first call.
     */
    public SceneNode2() {
        new LinkedList<>();
        regionX = -1;
        regionY = -1;
        loaded = false;
        decoded = false;
    }
    /**
     * Decodes the item's definition and writes item + 512 into the appearance slot given by
     * maleModel, so item 10 stores 522. The femaleModel and wearPos slots are zeroed only when
     * they are not -1. refresh runs last so the appearance is rebuilt from all three writes at
     * once. maleModel is used with no -1 check, so it must be a valid index into colorsB.
     */
    public static void markSlot(Element element, int item) {
        ItemType definition = DefinitionLoader.decode(item);
        PlayerAppearance appearance = element.appearance;
        appearance.colorsB[definition.maleModel] = item + 512;
        if(definition.femaleModel != -1) {
            appearance.colorsB[definition.femaleModel] = 0;
        }
        if(definition.wearPos != -1) {
            appearance.colorsB[definition.wearPos] = 0;
        }
        appearance.refresh();
    }

    /**
     * Fetches and decodes at most once per object. It returns early only when both flags are
     * already set.
     */
    public final void load(ArchiveStore s) {
        if(this.loaded && this.decoded) {
            return;
        }
        byte[] data = s.loadFile(regionX, regionY, null);
        // A missing file leaves both flags false, so the next call asks the store again instead of
        // marking the region as loaded.
        if(data == null) return;
        // Hands the whole file to the subclass's decode. The flags below are set only if this call
        // returns normally.
        this.decode(new Reader(data));
        this.loaded = true;
        this.decoded = true;
    }

    /**
     * Decodes one tile's record from the stream into the layer arrays at [tileX][tileZ]. The first
     * byte selects the form: 0 means an empty tile, bit 1 a short form on layer 0, and anything
     * else the long form. Cells the record does not mention keep their earlier values.
     */
    public final void readTile(int tileX, int tileZ, Reader stream) {
        int flag = stream.readUnsignedByte();
        // A zero flag consumes only that one byte, so the stream is already at the next tile.
        if(flag == 0)
            return;
        // In the short form the optional overlay id (bit 2) is read before the underlay id, the
        // reverse of the long form below. Only layer 0 is written.
        if((flag & 1) != 0) {
            if((flag & 2) != 0)
                this.overlayTypes[0][tileX][tileZ] = (short) stream.readUnsignedShort();
            this.underlayIds[0][tileX][tileZ] = (short) stream.readUnsignedShort();
            return;
        }
        // Bits 3 and 4 give one to four shape layers. For flag 30 (bits 2, 4, 8 and 16), bit 1 is
        // clear, (30 & 24) >> 3 + 1 gives 4 layers, and both the overlay and shape sections
        // follow.
        int layerCount = ((flag & 24) >> 3) + 1;
        boolean hasOverlay = (flag & 2) != 0;
        boolean hasShape = (flag & 4) != 0;
        // In the long form the underlay is always present and always goes to layer 0.
        this.underlayIds[0][tileX][tileZ] = (short) stream.readUnsignedShort();
        if(hasOverlay) {
            // The overlay section carries its own layer count, separate from the one in the flag.
            // This count must not exceed the number of allocated layers, because it indexes the
            // arrays directly.
            int overlayLayers = stream.readUnsignedByte();
            for(int i = 0; i < overlayLayers; i++) {
                int overlay = stream.readUnsignedShort();
                // An overlay id of 0 has no shape byte after it. Skipping here keeps the stream
                // aligned and leaves that layer's shape cells unchanged.
                if(overlay == 0)
                    continue;
                this.overlayTypes[i][tileX][tileZ] = (short) overlay;
                int shape = stream.readUnsignedByte();
                // The shape byte packs a type in its upper six bits and a rotation in its low two.
                // For example, 13 gives type 3 and rotation 1.
                this.shapeTypes[i][tileX][tileZ] = (byte) (shape >> 2);
                this.shapeRotations[i][tileX][tileZ] = (byte) (shape & 3);
            }
        }
        if(hasShape) {
            // Each of the layerCount layers starts with a count byte. A count of 0 allocates
            // nothing and keeps any list already stored in that cell.
            for(int i = 0; i < layerCount; i++) {
                int pointCount = stream.readUnsignedByte();
                if(pointCount == 0)
                    continue;
                Point3[] points = this.locationLists[i][tileX][tileZ] = new Point3[pointCount];
                for(int j = 0; j < pointCount; j++) {
                    // Each point is a smart-encoded value followed by a byte split the same way as
                    // the overlay shape byte: type in the upper six bits, rotation in the low two.
                    int x = stream.readSmartOrNegOne();
                    int shapeData = stream.readUnsignedByte();
                    points[j] = new Point3(x, shapeData >> 2, shapeData & 3);
                }
            }
        }
    }

    /**
     * Parses the entire region file. load calls it once per successful fetch, and a subclass may
     * call readTile from it for each tile.
     */
    public abstract void decode(Reader buffer);

    /**
     * Walks the elements of children whose mode equals the given parent id, so one array serves
     * every nesting depth. clipX and clipY are the left and top edges; clipW and clipH are
     * exclusive right and bottom edges, not sizes. offsetX and offsetY shift each element's own
     * position. For each element the walk advances download-backed groups, computes the element's
     * clip, routes pointer and key input, queues script events, and recurses into groups and
     * nested interfaces.
     */
    public static final void renderTree(Element[] children, int mode, int clipX, int clipY, int clipW, int clipH, int offsetX, int offsetY) {
        for(int i = 0; i < children.length; i++) {
            Element widget = children[i];
            // Elements belonging to another parent are skipped here, so the recursion at the end
            // of the loop can pass the same array with a different mode.
            if(widget == null || widget.mode != mode)
                continue;

            if(widget.dirty) {
                int kind = widget.kind;
                // A dirty element is skipped only if every exception fails: kinds 0, 11 and 12,
                // modified elements, content type 1338, a non-zero depth value, and the current
                // drag parent all continue.
                if(kind != 0 && kind != 11 && !widget.modified && widget.contentType != 1338 && kind != 12 && ItemTable.getDepth(widget) == 0 && widget != GameState.dragParent)
                    continue;
            }
            if(widget.dirty) {
                if (widget.hidden) continue;
            } else {
                // For elements that are not dirty, only hidden kind-0 groups are skipped, and the
                // element stored in RegionLoader.hoveredWidget is walked even when hidden.
                if (widget.kind == 0 && widget != RegionLoader.hoveredWidget && widget.hidden) continue;
            }
            // The label lets the kind-11 block stop early without skipping the layout and input
            // handling that follow.
            updateQueue:
            if(widget.kind == 11) {
                LevelLoader sceneManager = SoundSystem.sceneManager;
                RequestQueue requestQueue = Widgets.Layout.requestQueue;
                EventQueue state = (EventQueue)widget.eventQueue;
                // The queue state acts as a small state machine. 0 waits for the first download; 1
                // waits for the entries' models; 2 is ready. 100, 101 and 102 are failures: no
                // data, no usable model, and a parse encoding error.
                if(state != null) {
                    // Advance the widget's download state
                    if(state.state == 0) {
                        DownloadResult pending = state.pending;
                        // A status of -1 marks a download still in progress (the model check below
                        // treats -1 the same way), so the state stays 0 until the download
                        // finishes.
                        if(pending != null && pending.status != -1) {
                            byte[] data = state.pending.data;
                            if(data == null) {
                                state.reset();
                                state.state = 100;
                            }
                            else {
                                try {
                                    state.parse(new SharedState(data), requestQueue);
                                    // A parsed result with no entries goes straight to the ready
                                    // state, since there are no models to wait for.
                                    state.state = state.entries.size() > 0 ? 1 : 2;
                                    state.pending = null;
                                } catch(UnsupportedEncodingException e) {
                                    state.reset();
                                    state.state = 102;
                                }
                            }
                        }
                    } else if(state.state == 1) {
                        Iterator iterator = state.entries.iterator();
                        boolean stillLoading = false;
                        // Any entry whose model request still has status -1 keeps the queue in
                        // state 1 for another cycle.
                        while(iterator.hasNext()) {
                            DownloadResult urlRequest = ((DefinitionLoader) iterator.next()).model;
                            if(urlRequest != null && urlRequest.status == -1) {
                                stillLoading = true;
                                break;
                            }
                        }
                        if(!stillLoading) {
                            boolean anyLoaded = false;
                            for(DefinitionLoader entry : (ArrayList<DefinitionLoader>) state.entries) {
                                DownloadResult model = entry.model;
                                // One entry with non-empty model data is enough to mark the queue
                                // ready. If none qualifies, the queue resets and records failure
                                // 101.
                                if(model != null && model.data != null && model.data.length > 0) {
                                    state.state = 2;
                                    anyLoaded = true;
                                    break;
                                }
                            }
                            if(!anyLoaded) {
                                state.reset();
                                state.state = 101;
                            }
                        }
                    }
                    EventQueue queue = (EventQueue)widget.eventQueue;
                    int current = queue.state;
                    // targetId remembers the last state handled, so children are rebuilt and the
                    // steps are queued only on the cycle the state changes.
                    if(current != widget.targetId) {
                        widget.targetId = current;
                        if(current < 100) {
                            // States below 100 other than 2 are still loading and do nothing more.
                            // Failure states fall through to the refresh and the steps below
                            // without building children.
                            if(current != 2)
                                break updateQueue;
                            widget.focused = true;
                            ArrayList models = queue.entries;
                            ArrayList videos = queue.extras;
                            int modelCount = models.size();
                            // One slot per model entry plus one per extra entry. index runs on
                            // across both loops, so with 3 models and 2 extras the extras fill
                            // slots 3 and 4.
                            widget.subElements = new Element[videos.size() + modelCount];
                            int index = 0;
                            for(DefinitionLoader model : (ArrayList<DefinitionLoader>) models) {
                                Element childWidget = Widget.scaledCopy(5, widget, index, model.matrix);
                                DownloadResult request = model.model;
                                if(request != null) {
                                    // The child keeps the request's URL, and a ViewState wrapping
                                    // the request is stored in the scene manager's queueA under
                                    // that URL string.
                                    String url = childWidget.cacheUrl = request.url.toString();
                                    ViewState download = new ViewState();
                                    download.canvasHandle = request;
                                    sceneManager.queueA.put(url, download);
                                }
                                widget.subElements[index] = childWidget;
                                index++;
                            }
                            for(DocumentLabel video : (ArrayList<DocumentLabel>) videos) {
                                Element childWidget = Widget.scaledCopy(4, widget, index, video.values);
                                childWidget.richText = video.name;
                                // The image id is looked up in the parent's intAttrs by the extra
                                // entry's flags value.
                                childWidget.imageId = (Integer)widget.intAttrs.get(video.flags);
                                childWidget.align = video.count;
                                childWidget.rotationMode = video.offset;
                                widget.subElements[index] = childWidget;
                                index++;
                            }
                        }
                        if(widget.isActiveState()) {
                            ViewRefresher.refresh(widget);
                            Category.updateLinked(widget.subElements, widget, true);
                        }
                        // The element's steps are queued once per state change, including a change
                        // to a failure state.
                        Object[] steps = widget.steps;
                        if(steps != null) {
                            ScriptEvent event = new ScriptEvent();
                            event.script = widget;
                            event.args = steps;
                            GameState.events.addLast(event);
                        }
                    }
                }
            } else if(widget.kind == 12) {
                // Kind 12 elements refresh only when their update call reports a change this
                // cycle.
                if(widget.update(SoundSystem.sceneManager))
                    ViewRefresher.refresh(widget);
            }
            // The element's screen position is originY plus offsetX and paddingLeft plus offsetY.
            // Below, paddingTop acts as the width and paddingRight as the height.
            int widgetX = widget.originY + offsetX;
            int widgetY = offsetY + widget.paddingLeft;
            int localClipX, localClipY, localClipW, localClipH;
            if(widget.kind == 9) {
                // A line may run in any direction, so order its end points first
                localClipX = widget.paddingTop + widgetX;
                int lineBottom = widget.paddingRight + widgetY;
                int lineRight;
                if(localClipX < widgetX) {
                    lineRight = widgetX;
                } else {
                    lineRight = localClipX;
                    localClipX = widgetX;
                }
                if(lineBottom < widgetY) {
                    localClipY = lineBottom;
                    lineBottom = widgetY;
                } else {
                    localClipY = widgetY;
                }
                localClipW = lineRight + 1;
                localClipH = lineBottom + 1;
                // The line's ordered box is intersected with the parent clip: the larger left and
                // top edges and the smaller right and bottom edges are kept.
                if(localClipX <= clipX)
                    localClipX = clipX;
                if(localClipY <= clipY)
                    localClipY = clipY;
                if(localClipW >= clipW)
                    localClipW = clipW;
                if(localClipH >= clipH)
                    localClipH = clipH;
            }
            else {
                // For other kinds, the right and bottom edges are position plus size, and all four
                // edges are then intersected with the parent clip.
                localClipW = widget.paddingTop + widgetX;
                localClipH = widget.paddingRight + widgetY;
                localClipX = widgetX > clipX ? widgetX : clipX;
                localClipY = widgetY > clipY ? widgetY : clipY;
                if(localClipW >= clipW)
                    localClipW = clipW;
                if(localClipH >= clipH)
                    localClipH = clipH;
            }
            // Reaching the dragged element this cycle tells processDrag the drag is still live,
            // and its screen position becomes the origin for the drag offsets.
            if (widget == GameState.dragTarget) {
                GameState.dragActive = true;
                GameState.dragX = widgetX;
                GameState.dragY = widgetY;
            }
            boolean focused = false;
            // Selection applies only to animated elements. Mode 0 selects all of them; mode 2
            // compares selectId with the upper 16 bits of lastFrame (0x00050003 gives 5); mode 3
            // compares the whole value.
            if(widget.animated) {
                int selectMode = GameState.selectMode;
                if(selectMode == 0)
                    focused = true;
                else if(selectMode == 2) {
                    if(GameState.selectId == widget.lastFrame >>> 16)
                        focused = true;
                }
                else if(selectMode == 3 && widget.lastFrame == GameState.selectId)
                    focused = true;
            }
            // Clipped-out widgets are skipped unless they are selected
            if (focused || !(widget.dirty && (localClipX >= localClipW || localClipY >= localClipH))) {
                // A focused dirty element under the pointer blocks input to the elements walked
                // before it. It removes their sticky events and resets visibleFlag so their enter
                // hooks can fire again, drops queued text events, and ends a drag that has not run
                // a cycle yet.
                if(widget.dirty) {
                    if(widget.focused) {
                        if(ValueType.mouseX >= localClipX && ValueType.mouseY >= localClipY && ValueType.mouseX < localClipW && ValueType.mouseY < localClipH) {
                            ScriptEvent event = (ScriptEvent)GameState.events.popLast();
                            while(event != null) {
                                if(event.sticky) {
                                    event.unlink();
                                    event.script.visibleFlag = false;
                                }
                                event = (ScriptEvent)GameState.events.nextNode();
                            }
                            ListEntry entry = (ListEntry)GameState.pendingEvents.popLast();
                            while(entry != null) {
                                entry.unlink();
                                entry = (ListEntry)GameState.pendingEvents.nextNode();
                            }
                            // lastIndex is still 0 only before processDrag's first cycle, so a
                            // drag already in progress is not cancelled here.
                            if(ByteSetting.lastIndex == 0) {
                                GameState.dragTarget = null;
                                GameState.dragParent = null;
                            }
                            if(!GameState.dialogOpen)
                                ItemComparator.resetDialogState();
                        }
                    } else if(widget.pressed) {
                        // A pressed element under the pointer removes only the sticky events whose
                        // args are its own props array, which is the handler the scroll events
                        // below carry.
                        if(ValueType.mouseX >= localClipX && ValueType.mouseY >= localClipY && ValueType.mouseX < localClipW && ValueType.mouseY < localClipH) {
                            for(ScriptEvent event = (ScriptEvent)GameState.events.popLast(); event != null; event = (ScriptEvent)GameState.events.nextNode()) {
                                if(event.sticky && event.script.props == event.args)
                                    event.unlink();
                            }
                        }
                    }
                }
                int mouseX = ValueType.mouseX;
                int mouseY = ValueType.mouseY;
                // With event type 0 the pointer position replaces the mouse position for the hit
                // tests below. The blocking checks above and below still use the mouse position.
                if(ValueType.eventType == 0) {
                    mouseX = ValueType.pointerX;
                    mouseY = ValueType.pointerY;
                }
                IdSequence httpRequest = (IdSequence)GameState.openInterfaces.get(widget.lastFrame);
                // A focused element, or an open interface at this element's id whose height is 0,
                // clears the click flag when the mouse is inside it. Content type 1337 is
                // excluded, and so is a touch that has already scrolled.
                if(widget.focused || httpRequest != null && httpRequest.height == 0) {
                    if(ValueType.mouseX >= localClipX && ValueType.mouseY >= localClipY && ValueType.mouseX < localClipW && ValueType.mouseY < localClipH && widget.contentType != 1337 && !VallafenActivity.scrolled) {
                        GameState.clicked = false;
                    }
                }
                // True when the chosen position lies inside the element's clip rectangle, using
                // exclusive right and bottom edges.
                boolean clipped = mouseX >= localClipX && mouseY >= localClipY && mouseX < localClipW && mouseY < localClipH;
                if(widget.contentType == 1337) {
                    // Content type 1337 receives clicks only while input is unlocked and the menu
                    // is closed. An event of type 1 with button 0 also sets the click flag.
                    if(!GameState.inputLocked && !GameState.dialogOpen && clipped) {
                        ClickHandler.handleClick(mouseX, mouseY, localClipX, localClipY);
                        if(ValueType.eventType == 1 && ValueType.eventButton == 0)
                            GameState.clicked = true;
                    }
                } else if(widget.contentType == 1338) {
                    // Content type 1338 is handed the pointer every cycle, wherever the pointer
                    // is.
                    MapRenderer.clickMinimap(widget, widgetX, widgetY);
                } else {
                    if(widget.contentType == 1400) {
                        // Content type 1400 reports the pointer every cycle, together with an
                        // inside flag, before any click is reported.
                        PersistentStore.store.trackDrag(ValueType.mouseX, ValueType.mouseY, widgetX, widgetY, widget.paddingTop, widget.paddingRight, clipped);
                    }
                    if(!GameState.dialogOpen && clipped) {
                        if(widget.contentType == 1400)
                            PersistentStore.store.trackClick(widgetX, widgetY, widget.paddingTop, widget.paddingRight, mouseX, mouseY);
                        else
                            DecodeTables.handleCollision(widget);
                    }
                    // Key bindings run only for selected elements. Slot k lists its key codes in
                    // rawChunks[k] and their modifier masks in rawPages[k]; offsets[k] is the
                    // repeat delay, flags[k] the frame before which it may not fire again, and
                    // lengths[k] extra delay after the first trigger.
                    if(focused) {
                        for(int keyFlag = 0; keyFlag < widget.rawChunks.length; keyFlag++) {
                            boolean isKeyMatch = false;
                            boolean keyFlagSet = false;
                            if(widget.rawChunks[keyFlag] != null) {
                                for(int keyChar = 0; keyChar < widget.rawChunks[keyFlag].length; keyChar++) {
                                    boolean modKeyPressed = false;
                                    // Once the flags array exists, after the first trigger, a held
                                    // key also counts. Before that, only keys typed this cycle can
                                    // match.
                                    if(widget.flags != null)
                                        modKeyPressed = GameState.keyboard.isKeyHeld(widget.rawChunks[keyFlag][keyChar]);
                                    byte key = widget.rawChunks[keyFlag][keyChar];
                                    boolean typed = false;
                                    // A key counts as typed when it appears among this cycle's
                                    // keyCount codes collected by collectKeys.
                                    for(int mk = 0; mk < GameState.keyCount; mk++) {
                                        if(GameState.keyCodes[mk] == key) {
                                            typed = true;
                                            break;
                                        }
                                    }
                                    if(!typed && !modKeyPressed)
                                        continue;
                                    isKeyMatch = true;
                                    // Still cooling down from the last trigger
                                    if(widget.flags != null && widget.flags[keyFlag] > GameState.frameBase)
                                        break;
                                    // Mask bit 8 rejects the key while any of key codes 86, 82 or
                                    // 81 is held. Bits 2, 1 and 4 require 86, 82 and 81
                                    // respectively, so mask 3 needs both 86 and 82 held.
                                    byte modifiers = widget.rawPages[keyFlag][keyChar];
                                    if(modifiers != 0) {
                                        if((modifiers & 8) != 0) {
                                            KeyboardBuffer keyboard = GameState.keyboard;
                                            if(keyboard.isKeyHeld(86) || keyboard.isKeyHeld(82) || keyboard.isKeyHeld(81))
                                                continue;
                                        }
                                        if((modifiers & 2) != 0 && !GameState.keyboard.isKeyHeld(86) || (modifiers & 1) != 0 && !GameState.keyboard.isKeyHeld(82) || (modifiers & 4) != 0 && !GameState.keyboard.isKeyHeld(81))
                                            continue;
                                    }
                                    keyFlagSet = true;
                                    break;
                                }
                            }
                            if(keyFlagSet) {
                                // Slots 0 to 9 send actions 1 to 10. Slot 10 opens a menu through
                                // ExamineMenu.show and sets the menu verb and target text, with
                                // the text "null" when there is no label.
                                if(keyFlag < 10)
                                    HslColor.sendAction(keyFlag + 1, widget.lastFrame, widget.currentFrame, widget.selectedIndex, "");
                                else if(keyFlag == 10) {
                                    AudioResetter.finishPendingLoad();
                                    ExamineMenu.show(widget.lastFrame, widget.currentFrame, ItemTable.getDepth(widget) >> 11 & 63, widget.selectedIndex);
                                    GameState.actionVerb = Tier.getLabel(widget);
                                    if(GameState.actionVerb == null)
                                        GameState.actionVerb = "null";
                                    GameState.actionTarget = widget.tooltip + ColourUtil.colourTag(16777215);
                                }
                                // Example: cooldown 5, lengths 20 and frameBase 100. The first
                                // trigger sets 125, so the slot fires again when frameBase reaches
                                // 125, and after that every 5 frames. A cooldown of 0 stores
                                // Integer.MAX_VALUE, so the slot fires once until its key is
                                // released.
                                int cooldown = widget.offsets[keyFlag];
                                if(widget.flags == null)
                                    widget.flags = new int[widget.rawChunks.length];
                                if(widget.lengths == null)
                                    widget.lengths = new int[widget.rawChunks.length];
                                if(cooldown != 0) {
                                    if(widget.flags[keyFlag] == 0)
                                        widget.flags[keyFlag] = cooldown + GameState.frameBase + widget.lengths[keyFlag];
                                    else
                                        widget.flags[keyFlag] = cooldown + GameState.frameBase;
                                } else
                                    widget.flags[keyFlag] = Integer.MAX_VALUE;
                            }
                            // A slot with no matching key this cycle resets to 0, so the next
                            // press counts as a first trigger and gets the extra delay again.
                            if(!isKeyMatch && widget.flags != null)
                                widget.flags[keyFlag] = 0;
                        }
                    }
                    // The scroll-pending flag survives only through cycles whose event type is 1.
                    if(ValueType.eventType != 1)
                        GameState.scrollPending = false;
                    if(widget.dirty) {
                        boolean inBounds = ValueType.mouseX >= localClipX && ValueType.mouseY >= localClipY && ValueType.mouseX < localClipW && ValueType.mouseY < localClipH;
                        // downNow holds while the press continues inside the element, using the
                        // mouse position. upNow marks a press starting this cycle at the pointer
                        // position, and it is what starts a drag through applyPlacement.
                        boolean downNow = (ValueType.eventType == 1 || !RequestTask.initialized && ValueType.eventType == 4) && inBounds;
                        boolean upNow = (ValueType.eventType == 1 && ValueType.eventButton == 0 || ValueType.eventButton == 4 && !RequestTask.initialized) && ValueType.pointerX >= localClipX && ValueType.pointerY >= localClipY && ValueType.pointerX < localClipW && ValueType.pointerY < localClipH;
                        if(upNow) {
                            Alignment2.applyPlacement(widget, ValueType.pointerX - widgetX, ValueType.pointerY - widgetY);
                        }
                        // Text elements queue a kind-0 entry for a new press and a kind-1 entry
                        // while the press is held, both with positions inside the element.
                        // runTextFieldEvents consumes them after the walk.
                        if(widget.isTextType()) {
                            if(upNow) {
                                NodeList2 pendingEvents = GameState.pendingEvents;
                                int x = ValueType.mouseX - widgetX;
                                int y = ValueType.mouseY - widgetY;
                                pendingEvents.addLast(new ListEntry(0, x, y, widget));
                            }
                            if(downNow) {
                                NodeList2 pendingEvents = GameState.pendingEvents;
                                int x = ValueType.mouseX - widgetX;
                                int y = ValueType.mouseY - widgetY;
                                pendingEvents.addLast(new ListEntry(1, x, y, widget));
                            }
                        }
                        if(widget.contentType == 1400) {
                            PersistentStore.store.trackScroll(mouseX, mouseY, inBounds & downNow, inBounds & upNow);
                        }
                        // During a drag, the last element walked under the pointer that differs
                        // from the dragged one and has bit 20 set in its depth value becomes the
                        // drop target.
                        if(GameState.dragTarget != null && widget != GameState.dragTarget && inBounds && TlsSocket.hasBit20(ItemTable.getDepth(widget)))
                            GameState.hoverTarget = widget;
                        // Reaching the drag's area element this cycle keeps the drag alive in
                        // processDrag.
                        if (widget == GameState.dragParent) {
                            GameState.pressActive = true;
                            GameState.dragAreaX = widgetX;
                            GameState.dragAreaY = widgetY;
                        }
                        if(widget.modified) {
                            // A scroll over the element queues its props handler, with the scroll
                            // delta in slotH.
                            if(inBounds && GameState.scrollDelta != 0 && widget.props != null) {
                                ScriptEvent event = new ScriptEvent();
                                event.sticky = true;
                                event.script = widget;
                                event.slotH = GameState.scrollDelta;
                                event.args = widget.props;
                                GameState.events.addLast(event);
                            }
                            // During a drag or while the menu is open, all three pointer flags are
                            // cleared, so hovers end as leaves and held presses end as releases.
                            if(GameState.dragTarget != null || GameState.dialogOpen) {
                                inBounds = false;
                                upNow = false;
                                downNow = false;
                            }
                            // checked latches when a press starts. A kind-0 element whose content
                            // is taller than its height also becomes the scroll target.
                            if(!widget.checked && upNow) {
                                widget.checked = true;
                                if(widget.kind == 0 && widget.tilesHigh > widget.paddingRight) {
                                    GameState.scrollTarget = widget;
                                    GameState.scrollPending = true;
                                }
                            }
                            // The tiles handler runs every cycle the press is held, with the mouse
                            // offset inside the element.
                            if(widget.checked && downNow && widget.tiles != null) {
                                ScriptEvent event = new ScriptEvent();
                                event.sticky = true;
                                event.script = widget;
                                event.slotG = ValueType.mouseX - widgetX;
                                event.slotH = ValueType.mouseY - widgetY;
                                event.args = widget.tiles;
                                GameState.events.addLast(event);
                            }
                            // On release, the masks handler goes to the main queue with the
                            // pointer offset, and the brushes handler goes to the deferred queue,
                            // which runs after the main one.
                            if(widget.checked && !downNow) {
                                widget.checked = false;
                                if(widget.masks != null) {
                                    ScriptEvent event = new ScriptEvent();
                                    event.sticky = true;
                                    event.script = widget;
                                    event.slotG = ValueType.pointerX - widgetX;
                                    event.slotH = ValueType.pointerY - widgetY;
                                    event.args = widget.masks;
                                    GameState.events.addLast(event);
                                }
                                if(widget.brushes != null) {
                                    ScriptEvent event = new ScriptEvent();
                                    event.sticky = true;
                                    event.script = widget;
                                    event.slotG = ValueType.mouseX - widgetX;
                                    event.slotH = ValueType.mouseY - widgetY;
                                    event.args = widget.brushes;
                                    GameState.deferredQueue.addLast(event);
                                }
                            }
                            // The effects handler runs while the press is held and sets the
                            // scrolled flag, which later keeps clicks from clearing and marks a
                            // drag as moved.
                            if(downNow && widget.effects != null) {
                                ScriptEvent event = new ScriptEvent();
                                event.sticky = true;
                                event.script = widget;
                                event.slotG = ValueType.mouseX - widgetX;
                                event.slotH = ValueType.mouseY - widgetY;
                                event.args = widget.effects;
                                GameState.events.addLast(event);
                                VallafenActivity.scrolled = true;
                            }
                            // visibleFlag tracks hover. The overlays handler runs on entry, the
                            // borders handler every cycle inside, and the shadows handler,
                            // deferred, on leaving.
                            if(!widget.visibleFlag && inBounds) {
                                widget.visibleFlag = true;
                                if(widget.overlays != null) {
                                    ScriptEvent event = new ScriptEvent();
                                    event.sticky = true;
                                    event.script = widget;
                                    event.slotG = ValueType.mouseX - widgetX;
                                    event.slotH = ValueType.mouseY - widgetY;
                                    event.args = widget.overlays;
                                    GameState.events.addLast(event);
                                }
                            }
                            if(widget.visibleFlag && inBounds && widget.borders != null) {
                                ScriptEvent event = new ScriptEvent();
                                event.sticky = true;
                                event.script = widget;
                                event.slotG = ValueType.mouseX - widgetX;
                                event.slotH = ValueType.mouseY - widgetY;
                                event.args = widget.borders;
                                GameState.events.addLast(event);
                            }
                            if(widget.visibleFlag && !inBounds) {
                                widget.visibleFlag = false;
                                if(widget.shadows != null) {
                                    ScriptEvent event = new ScriptEvent();
                                    event.sticky = true;
                                    event.script = widget;
                                    event.slotG = ValueType.mouseX - widgetX;
                                    event.slotH = ValueType.mouseY - widgetY;
                                    event.args = widget.shadows;
                                    GameState.deferredQueue.addLast(event);
                                }
                            }
                            // The values handler runs every cycle the element is walked, from the
                            // separate extra queue.
                            if(widget.values != null) {
                                ScriptEvent event = new ScriptEvent();
                                event.script = widget;
                                event.args = widget.values;
                                GameState.extraQueue.addLast(event);
                            }
                            if(widget.paths != null) {
                                // lastSeq is the element's last seen value of the seqA counter.
                                // historyA is a ring of 32 entries indexed seq & 31, so lastSeq 40
                                // and seqA 43 check slots 8, 9 and 10. The handler fires at most
                                // once per cycle, and fires without checking when there is no
                                // filter or more than 32 entries were missed.
                                int lastSeq = widget.lastSeq;
                                if(GameState.seqA > lastSeq) {
                                    // Only the last 32 entries are kept in the history ring
                                    if(widget.indexOrder != null && GameState.seqA - lastSeq <= 32) {
                                        scanPaths:
                                        for(int seq = lastSeq; seq < GameState.seqA; seq++) {
                                            int typedChar = GameState.historyA[seq & 31];

                                            for(int j = 0; j < widget.indexOrder.length; j++) {
                                                if(typedChar == widget.indexOrder[j]) {
                                                    ScriptEvent event = new ScriptEvent();
                                                    event.script = widget;
                                                    event.args = widget.paths;
                                                    GameState.events.addLast(event);
                                                    break scanPaths;
                                                }
                                            }
                                        }
                                    } else {
                                        ScriptEvent event = new ScriptEvent();
                                        event.script = widget;
                                        event.args = widget.paths;
                                        GameState.events.addLast(event);
                                    }
                                    // The mark advances whether or not the handler fired, so the
                                    // same entries are never checked twice.
                                    widget.lastSeq = GameState.seqA;
                                }
                            }
                            if(widget.labels != null) {
                                // Works the same way as the seqA check, over seqB and historyB,
                                // filtered by the widths array.
                                int lastSeq = widget.secondaryLastSeq;
                                if(GameState.seqB > lastSeq) {
                                    if(widget.widths != null && GameState.seqB - lastSeq <= 32) {
                                        scanSecondary:
                                        for(int seq = lastSeq; seq < GameState.seqB; seq++) {
                                            int entry = GameState.historyB[seq & 31];

                                            for(int j = 0; j < widget.widths.length; j++) {
                                                if(entry == widget.widths[j]) {
                                                    ScriptEvent event = new ScriptEvent();
                                                    event.script = widget;
                                                    event.args = widget.labels;
                                                    GameState.events.addLast(event);
                                                    break scanSecondary;
                                                }
                                            }
                                        }
                                    } else {
                                        ScriptEvent event = new ScriptEvent();
                                        event.script = widget;
                                        event.args = widget.labels;
                                        GameState.events.addLast(event);
                                    }
                                    widget.secondaryLastSeq = GameState.seqB;
                                }
                            }
                            if(widget.sprites != null) {
                                // Works the same way again, over seqC and historyC, filtered by
                                // the heights array.
                                int lastSeq = widget.tertiaryLastSeq;
                                if(GameState.seqC > lastSeq) {
                                    if(widget.heights != null && GameState.seqC - lastSeq <= 32) {
                                        scanTertiary:
                                        for(int seq = lastSeq; seq < GameState.seqC; seq++) {
                                            int entry = GameState.historyC[seq & 31];

                                            for(int j = 0; j < widget.heights.length; j++) {
                                                if(entry == widget.heights[j]) {
                                                    ScriptEvent event = new ScriptEvent();
                                                    event.script = widget;
                                                    event.args = widget.sprites;
                                                    GameState.events.addLast(event);
                                                    break scanTertiary;
                                                }
                                            }
                                        }
                                    } else {
                                        ScriptEvent event = new ScriptEvent();
                                        event.script = widget;
                                        event.args = widget.sprites;
                                        GameState.events.addLast(event);
                                    }
                                    widget.tertiaryLastSeq = GameState.seqC;
                                }
                            }
                            // Each of the eight update counters fires its handler when it has
                            // risen past the cycle of the element's last visit. Each handler is
                            // queued at most once per visit.
                            if(GameState.updateCycleA > widget.lastCycle && widget.cycleHandlersA != null) {
                                ScriptEvent event = new ScriptEvent();
                                event.script = widget;
                                event.args = widget.cycleHandlersA;
                                GameState.events.addLast(event);
                            }
                            if(GameState.updateCycleB > widget.lastCycle && widget.cycleHandlersB != null) {
                                ScriptEvent event = new ScriptEvent();
                                event.script = widget;
                                event.args = widget.cycleHandlersB;
                                GameState.events.addLast(event);
                            }
                            if(GameState.updateCycleC > widget.lastCycle && widget.cycleHandlersC != null) {
                                ScriptEvent event = new ScriptEvent();
                                event.script = widget;
                                event.args = widget.cycleHandlersC;
                                GameState.events.addLast(event);
                            }
                            if(GameState.updateCycleD > widget.lastCycle && widget.cycleHandlersD != null) {
                                ScriptEvent event = new ScriptEvent();
                                event.script = widget;
                                event.args = widget.cycleHandlersD;
                                GameState.events.addLast(event);
                            }
                            if(GameState.updateCycleE > widget.lastCycle && widget.cycleHandlersE != null) {
                                ScriptEvent event = new ScriptEvent();
                                event.script = widget;
                                event.args = widget.cycleHandlersE;
                                GameState.events.addLast(event);
                            }
                            if(GameState.updateCycleF > widget.lastCycle && widget.cycleHandlersF != null) {
                                ScriptEvent event = new ScriptEvent();
                                event.script = widget;
                                event.args = widget.cycleHandlersF;
                                GameState.events.addLast(event);
                            }
                            if(GameState.updateCycleG > widget.lastCycle && widget.cycleHandlersG != null) {
                                ScriptEvent event = new ScriptEvent();
                                event.script = widget;
                                event.args = widget.cycleHandlersG;
                                GameState.events.addLast(event);
                            }
                            if(GameState.updateCycleH > widget.lastCycle && widget.cycleHandlersH != null) {
                                ScriptEvent event = new ScriptEvent();
                                event.script = widget;
                                event.args = widget.cycleHandlersH;
                                GameState.events.addLast(event);
                            }
                            // Stamped only after all eight checks, so every counter is compared
                            // against the same previous visit.
                            widget.lastCycle = GameState.cycle;
                            if(widget.typedKeyHandlers != null) {
                                // One event per key typed this cycle, carrying both the code and
                                // the char that collectKeys stored.
                                for(int k = 0; k < GameState.keyCount; k++) {
                                    ScriptEvent event = new ScriptEvent();
                                    event.script = widget;
                                    event.keyCode = GameState.keyCodes[k];
                                    event.keyChar = GameState.keyChars[k];
                                    event.args = widget.typedKeyHandlers;
                                    GameState.events.addLast(event);
                                }
                            }
                            if(widget.pressedKeyHandlers != null) {
                                // One event per key in the keyboard's pressed list, with only the
                                // key code set.
                                int[] keys = GameState.keyboard.getPressedKeys();
                                for(int k = 0; k < keys.length; k++) {
                                    ScriptEvent event = new ScriptEvent();
                                    event.script = widget;
                                    event.keyCode = keys[k];
                                    event.args = widget.pressedKeyHandlers;
                                    GameState.events.addLast(event);
                                }
                            }
                            if(widget.releasedKeyHandlers != null) {
                                // One event per key released this cycle, with only the key code
                                // set.
                                int[] keys = GameState.keyboard.getReleasedKeys();
                                for(int k = 0; k < keys.length; k++) {
                                    ScriptEvent event = new ScriptEvent();
                                    event.script = widget;
                                    event.keyCode = keys[k];
                                    event.args = widget.releasedKeyHandlers;
                                    GameState.events.addLast(event);
                                }
                            }
                        }
                    }
                    if(!widget.dirty) {
                        // During a drag or while the menu is open, elements that are not dirty are
                        // skipped entirely, including the child recursion below.
                        if(GameState.dragTarget != null || GameState.dialogOpen)
                            continue;
                        int linkedIndex = widget.hoverSiblingId;
                        // A hover sibling index refers to the same children array. The element
                        // named there, or this element for a button, is recorded as hovered when
                        // the mouse is inside.
                        if(linkedIndex >= 0 || widget.buttonType != 0) {
                            if(ValueType.mouseX >= localClipX && ValueType.mouseY >= localClipY && ValueType.mouseX < localClipW && ValueType.mouseY < localClipH) {
                                if(linkedIndex >= 0)
                                    RegionLoader.hoveredWidget = children[linkedIndex];
                                else
                                    RegionLoader.hoveredWidget = widget;
                            }
                        }
                        // A kind-8 element under the mouse becomes this cycle's tooltip candidate,
                        // which processRoot compares with the previous cycle's.
                        if(widget.kind == 8) {
                            if(ValueType.mouseX >= localClipX && ValueType.mouseY >= localClipY && ValueType.mouseX < localClipW && ValueType.mouseY < localClipH)
                                ScriptJob.tooltipWidget = widget;
                        }
                        int tilesHigh = widget.tilesHigh;
                        int height = widget.paddingRight;
                        // Content taller than the visible height gets a scrollbar at the element's
                        // right edge.
                        if(tilesHigh > height) {
                            GameSession.handleInput(widget, widgetX + widget.paddingTop, widgetY, height, tilesHigh, ValueType.mouseX, ValueType.mouseY);
                        }
                    }
                    if(widget.kind == 0) {
                        // A group recurses into the same children array with its own id as mode,
                        // its clip rectangle and its position shifted by the anchor. Its dynamic
                        // sub-elements follow with the same clip and offset.
                        renderTree(children, widget.lastFrame, localClipX, localClipY, localClipW, localClipH, widgetX - widget.anchorX, widgetY - widget.anchorY);
                        Element[] subElements = widget.subElements;
                        if(subElements != null)
                            renderTree(subElements, widget.lastFrame, localClipX, localClipY, localClipW, localClipH, widgetX - widget.anchorX, widgetY - widget.anchorY);
                        // An interface opened at this group's id is walked after the group's own
                        // children. A holder with height 0 blocks input below it, just as a
                        // focused element does.
                        IdSequence holder = (IdSequence)GameState.openInterfaces.get(widget.lastFrame);
                        if(holder != null) {
                            if(holder.height == 0) {
                                if(ValueType.mouseX >= localClipX && ValueType.mouseY >= localClipY && ValueType.mouseX < localClipW && ValueType.mouseY < localClipH && !GameState.dialogOpen) {
                                    ScriptEvent event = (ScriptEvent)GameState.events.popLast();
                                    while(event != null) {
                                        if(event.sticky) {
                                            event.unlink();
                                            event.script.visibleFlag = false;
                                        }
                                        event = (ScriptEvent)GameState.events.nextNode();
                                    }
                                    if(ByteSetting.lastIndex == 0) {
                                        GameState.dragTarget = null;
                                        GameState.dragParent = null;
                                    }
                                    if(!GameState.dialogOpen)
                                        ItemComparator.resetDialogState();
                                }
                            }
                            int interfaceId = holder.width;
                            if(SoundSystem.sceneManager.ensureLoaded(interfaceId))
                                renderTree(SoundSystem.sceneManager.elements[interfaceId], -1, localClipX, localClipY, localClipW, localClipH, widgetX, widgetY);
                        }
                    }
                }
            }
        }
    }

    /**
     * The interface part of one client cycle: the typed keys are taken, the root group is walked
     * at the given size, which routes the input and queues the script events, then the text
     * fields get their clicks, the option menu its press, and the queued events run.
     */
    public static void processRoot(int width, int height) {
        // Must run before the walk, because key bindings and typed-key handlers read the codes
        // collected here.
        collectKeys();
        // The walk notes the kind-8 tooltip element under the pointer; UiController shows it once
        // the pointer has stayed on the same one for tooltipDelay cycles.
        Element lastTooltip = ScriptJob.tooltipWidget;
        // Cleared so the walk records only the element under the pointer this cycle. The saved
        // value drives the hover count below.
        ScriptJob.tooltipWidget = null;
        // The options are gathered afresh each cycle while the menu is closed, starting from
        // "Cancel".
        if (!GameState.dialogOpen) {
            ItemComparator.resetDialogState();
        }

        // The walk finds the dragged component, its area and the drop target under the pointer
        // afresh each cycle.
        GameState.dragActive = false;
        GameState.pressActive = false;
        GameState.hoverTarget = null;
        // A loading group of -1 means nothing is walked. The root uses the full screen as its
        // clip, with width and height as exclusive edges.
        int root = GameState.loadingGroup;
        if (root != -1 && SoundSystem.sceneManager.ensureLoaded(root)) {
            renderTree(SoundSystem.sceneManager.elements[root], -1, 0, 0, width, height, 0, 0);
        }

        // The hover count restarts whenever the tooltip candidate changes and stops rising at
        // tooltipDelay.
        if (ScriptJob.tooltipWidget != lastTooltip) {
            GameState.hoverTicks = 0;
        } else if (GameState.hoverTicks < GameState.tooltipDelay) {
            GameState.hoverTicks++;
        }

        // The order matters: processDrag queues handlers, and runQueuedEvents must come after it
        // for those handlers to run in the same cycle.
        runTextFieldEvents();
        ActionKind.processMenu();
        processDrag();
        runQueuedEvents();
    }

    /** Queues a handler of the dragged component with the pointer's place in it and the drop target. */
    private static void queueDragEvent(Element dragged, Object[] handler, int x, int y, Element target) {
        ScriptEvent event = new ScriptEvent();
        event.script = dragged;
        event.slotG = x;
        event.slotH = y;
        // The drop target travels in nextScript. It is null for the per-cycle drag handler.
        event.nextScript = target;
        event.args = handler;
        GameState.events.addLast(event);
    }

    /**
     * One cycle of a component drag (GameState.dragTarget, started by a press in the walk through
     * Alignment2.applyPlacement), once the walk has run. After the cycle it started in, the drag
     * ends if the walk no longer reached the component or its area (dragParent). Once the pointer
     * has moved in the touch (VallafenActivity.scrolled) the drag has moved (dragMoved, which
     * UiController draws at the pointer) and the component's drag handler runs each cycle with the
     * pointer in the component; when the pointer is let go (GameState.dragging false) a moved
     * drag runs the component's drag-complete handler with the component it was dropped on
     * (hoverTarget, a component with the drop bit under the pointer, or none), and the drag ends.
     */
    public static void processDrag() {
        Element dragged = GameState.dragTarget;
        if (dragged == null)
            return;
        // After the first cycle, the drag ends as soon as the walk no longer reaches both the
        // dragged element and its area.
        if (ByteSetting.lastIndex > 0 && (!GameState.dragActive || !GameState.pressActive)) {
            GameState.dragTarget = null;
            GameState.dragParent = null;
            return;
        }
        // Counts the drag's cycles. While it is 0, the walk may still cancel the drag when input
        // is blocked.
        ByteSetting.lastIndex++;
        if (VallafenActivity.scrolled)
            GameState.dragMoved = true;
        // Pointer offset from the dragged element's position recorded during the walk. Mouse 150
        // with dragX 100 gives 50.
        int x = ValueType.mouseX - GameState.dragX;
        int y = ValueType.mouseY - GameState.dragY;
        if (GameState.dragMoved && dragged.highlights != null) {
            queueDragEvent(dragged, dragged.highlights, x, y, null);
        }
        // When the pointer is released, a moved drag reports its drop. In every case the drag then
        // ends.
        if (!GameState.dragging) {
            if (GameState.dragMoved && dragged.palettes != null) {
                queueDragEvent(dragged, dragged.palettes, x, y, GameState.hoverTarget);
            }
            GameState.dragTarget = null;
            GameState.dragParent = null;
        }
    }

    /**
     * Takes this cycle's keys from the keyboard queue into GameState.keyCodes and keyChars (keyCount
     * of them, at most 128; a char has key code -1), handing each to the text input, which also
     * gets the keys released this cycle.
     */
    public static void collectKeys() {
        // The arrays are allocated on first use and reused after that. Each holds at most 128 keys
        // per cycle.
        if (GameState.keyCodes == null) {
            GameState.keyCodes = new byte[128];
            GameState.keyChars = new int[128];
        }

        GameState.keyCount = 0;
        KeyboardBuffer keyboard = GameState.keyboard;
        TextInputHandler input = GameState.textInput;
        // Holds the keyboard's lock for the whole read, so each nextKey call and the keyCode and
        // keyChar that follow it stay a matching set with respect to other code that locks the
        // same object.
        synchronized (keyboard) {
            // The count is checked before nextKey, so no key is taken once 128 have been stored.
            while (GameState.keyCount < 128 && keyboard.nextKey()) {
                // Stored as a byte, so codes above 127 wrap around. A code of -1, which marks a
                // char, stays -1.
                GameState.keyCodes[GameState.keyCount] = (byte) keyboard.keyCode;
                GameState.keyChars[GameState.keyCount] = keyboard.keyChar;
                GameState.keyCount++;
                if (input != null) {
                    if (keyboard.keyCode == -1) {
                        input.acceptsChar(keyboard.keyChar);
                    } else {
                        input.acceptsCode(keyboard.keyCode);
                    }
                }
            }

            // Released keys go only to the text input. They do not enter keyCodes.
            if (input != null) {
                int[] released = keyboard.getReleasedKeys();
                for (int index = 0; index < released.length; index++) {
                    input.acceptsKey(released[index]);
                }
            }
        }
    }

    /**
     * Hands the presses (kind 0) and drags (kind 1) the walk queued on text elements to their
     * editors, at the position inside the element.
     */
    public static void runTextFieldEvents() {
        // Takes entries in queue order until the queue is empty. An entry whose element has no
        // editor is dropped.
        for (ListEntry entry = (ListEntry) GameState.pendingEvents.popFirst(); entry != null; entry = (ListEntry) GameState.pendingEvents.popFirst()) {
            TextEditor editor = entry.owner.getDataState();
            if (editor != null) {
                // An offset of 0 selects a click and anything else a drag. length and flags are
                // passed as the two position arguments.
                if (entry.offset == 0) {
                    editor.handleClick(entry.length, entry.flags, false, false);
                } else {
                    editor.handleDrag(entry.length, entry.flags);
                }
            }
        }
    }

    /**
     * Runs the queued script events through OpcodeTask.renderTile: first the ones the walk queued,
     * then the deferred ones (releases and mouse leaves), then the per-frame ones, then the ones
     * scripts triggered (op 1927), which may queue more while they run.
     */
    public static void runQueuedEvents() {
        // Each queue is emptied completely before the next one starts, so deferred releases and
        // leaves always run after this cycle's other walk events.
        runQueue(GameState.events);
        runQueue(GameState.deferredQueue);
        runQueue(GameState.extraQueue);
        runQueue(GameState.scriptQueue);
    }

    /**
     * Empties one queue, running each event in turn. An event on a dynamic child (currentFrame
     * 0 or more) that is no longer at its slot in the parent is dropped, as processEntities drops
     * such a child's resize script.
     */
    public static void runQueue(NodeList2 queue) {
        // Pops until the queue is empty, so events added while one runs are also handled in this
        // pass.
        for (ScriptEvent event = (ScriptEvent) queue.popFirst(); event != null; event = (ScriptEvent) queue.popFirst()) {
            Element element = event.script;
            // A negative currentFrame marks a static element, which always runs. A dynamic child
            // runs only while its parent still holds it at that slot.
            if (element != null && element.currentFrame >= 0) {
                Element parent = SoundSystem.sceneManager.getElement(element.lastFrame);
                if (parent == null || parent.subElements == null || element.currentFrame >= parent.subElements.length || parent.subElements[element.currentFrame] != element) {
                    continue;
                }
            }

            // Every event goes through the same call with the same two fixed numeric arguments.
            OpcodeTask.renderTile(event, 500000, 475000);
        }
    }
}
