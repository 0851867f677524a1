/*
 * Holds a start, an end and an untyped data payload that several unrelated jobs reuse, each
 * constructor or loader setting them for one job. For font table files, readDirectory reads the
 * table keys, readTables copies each table's bytes into a codec, buildTables wraps each codec in a
 * builder keyed by id and cross-checks them through validateTables, and toTable builds them into a
 * TableFile with the deferred table built last. For sounds, parseTable decodes up to ten synth
 * slots plus a loop range, trimLeading moves them earlier in 20 ms steps, and render synthesizes,
 * filters and mixes them into signed 8-bit samples at 22050 per second. Other instances hold a
 * resampler kernel, a range of a TextDocument, or cached Play services lookups. Static helpers
 * sample a curve outside its key range, store the settings string and set the audio level.
 */
package app.layout;

import runtime.ops.KeyOrder;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.TypedArray;
import android.content.res.XmlResourceParser;
import android.util.Log;
import android.util.Xml;
import android.view.LayoutInflater;

import androidx.constraintlayout.widget.ConstraintLayout;

import app.engine.ArchiveStore;
import app.engine.AudioSettings;
import app.engine.Animation;
import app.engine.Glyph;
import app.engine.ClientPreferences;
import app.engine.ClientScriptOps;
import app.engine.Clock;
import app.engine.CookieDates;
import app.engine.CurveMath;
import app.engine.DecodeTables;
import app.engine.Envelope;
import app.engine.FileLoader;
import app.engine.FloatCurve;
import app.engine.IndexedPriorityQueue;
import app.engine.Font;
import app.engine.GameState;
import app.engine.IirFilter;
import app.engine.IntPair;
import app.engine.Keyframe;
import app.engine.MapRegion2;
import app.engine.Reader;
import app.engine.Particle;
import app.engine.ResourceRegistry;
import app.engine.SortDirection;
import app.engine.SoundResampler;
import app.engine.SoundSynth;
import app.engine.Synthesizer;
import app.engine.TextDocument;
import app.engine.ValueType;
import app.engine.Zone;

import app.view.ViewUtils;

import font.CharTable;
import font.DeferredTable;
import font.GlyphSource;
import font.GlyphTable;
import font.KerningTable;
import font.MetricSource;
import font.PlainTable;
import font.VerticalTable;

import fontfile.TableFile;
import fontfile.TableType;

import fontdata.ByteSink;
import fontdata.DataStream;
import fontdata.TableCodec;

import fonttable.SimpleBuilder;
import fonttable.TableBuilder;
import fonttable.TableData;
import fonttable.TableKey;

import fontmisc.ModeTable;
import fontmisc.RawTable;

import fontitems.ItemTable;

import fontparams.ParamTable;
import fontparams.TuneTable;

import constraints.ConstraintApplier;
import constraints.LayoutStyleable;

import playservices.PackageHelper;
import platform.Checks;

import solver.Hasher;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.logging.Logger;

public final class TextRun {

    /**
     * Lower bound whose meaning depends on the use: a resource id, the input-rate divisor, a text
     * index, a loop start in ms, the directory's leading int, or a cached version code.
     */
    public int start;
    /**
     * Untyped payload; each method casts it to what its constructor or loader put there
     * (ArrayList, builder HashMap, TextDocument, int[][] kernel, SoundSynth[10]), and
     * getVersionCode and resolveIidPackageFlag read it as a Context. A cast that does not match
     * throws ClassCastException.
     */
    public Object data;
    /**
     * Upper bound or count: a resource id (-1 when the XML gives none), the output-rate divisor,
     * the exclusive text end, the loop end in ms, the directory's table count, or the cached IID
     * flag (0 until resolved).
     */
    public int end;


    /**
     * Reads the layout attributes of the XML tag: attribute index 0 sets start, index 1 sets end
     * and, when that resource is a layout, inflates it and has a new ConstraintApplier capture its
     * constraints.
     */
    public TextRun(Context context, XmlResourceParser xmlResourceParser) {
        this.data = new ArrayList<>();
        this.end = -1;
        // getIndexCount and getIndex visit only the attributes actually present, so a missing
        // attribute keeps the defaults set just above.
        TypedArray obtainStyledAttributes = context.obtainStyledAttributes(Xml.asAttributeSet(xmlResourceParser), LayoutStyleable.LAYOUT_ATTRS);
        int indexCount = obtainStyledAttributes.getIndexCount();
        for (int i = 0; i < indexCount; i++) {
            int index = obtainStyledAttributes.getIndex(i);
            if (index == 0) {
                this.start = obtainStyledAttributes.getResourceId(index, this.start);
            } else if (index == 1) {
                this.end = obtainStyledAttributes.getResourceId(index, this.end);
                // getResourceTypeName throws Resources.NotFoundException if the id names no
                // resource.
                String resourceTypeName = context.getResources().getResourceTypeName(this.end);
                context.getResources().getResourceName(this.end);
                if ("layout".equals(resourceTypeName)) {
                    ConstraintApplier constraintApplier = new ConstraintApplier();
                    int layoutId = this.end;
                    // The cast needs the layout's root view to be a ConstraintLayout; any other
                    // root throws ClassCastException.
                    ConstraintLayout constraintLayout = (ConstraintLayout) LayoutInflater.from(context).inflate(layoutId, null);
                    constraintApplier.captureFrom(constraintLayout);
                }
            }
        }
        // TypedArray instances are pooled and must be recycled once read; nothing may use
        // obtainStyledAttributes after this.
        obtainStyledAttributes.recycle();
    }

    /**
     * Starts a table-file builder: start carries the file's leading value into the TableFile that
     * toTable creates, and data is the id-to-builder map that toTable consumes.
     */
    public TextRun() {
        this.start = TableFile.DEFAULT_OFFSET;
        this.data = new HashMap<>();
    }

    /**
     * A character range from start up to but excluding end of the document, read by asString,
     * isEmpty and endPosition.
     */
    public TextRun(TextDocument textDocument, int start, int end) {
        this.data = textDocument;
        this.start = start;
        this.end = end;
    }

    /**
     * Leaves start and end at 0 and data null; parseTable fills all three afterwards.
     */
    public TextRun(int ignored) {
    }

    /**
     * The resampler kernel from inputRate to outputRate (SoundResampler.apply): both rates are
     * divided by their common divisor into start and end, and data gets one row of 14 weights per
     * input phase, in 16-bit fixed point. The weights are a Hann-windowed sinc low-passed at the
     * lower of the two rates, centred 6 outputs on (mapOffset adds the same 6), and scaled so that
     * a steady level keeps its size. Equal rates leave data null: no conversion.
     */
    public TextRun(int inputRate, int outputRate) {
        if (inputRate != outputRate) {
            // Euclid's algorithm leaves the greatest common divisor in a. Example 44100 to 22050:
            // 44100 % 22050 is 0, so a is 22050, start becomes 2, end 1, and the kernel gets two
            // rows.
            int a = inputRate;
            int b = outputRate;
            while (b != 0) {
                int t = a % b;
                a = b;
                b = t;
            }
            this.start = inputRate / a;
            this.end = outputRate / a;
            // One row per input phase; the 14 taps cover distances from -6 - offset up to 7 -
            // offset.
            int[][] kernel = new int[this.start][14];
            // The cutoff in output samples: below 1 when the output rate is the higher one. When
            // it is the lower one, each output gathers more inputs and the weights shrink to match.
            double cutoff = Math.min(1.0, (double) this.start / this.end);
            // For 44100 to 22050 (start 2, end 1) gain is 0.5 and cutoff 1; for 22050 to 44100
            // (start 1, end 2) cutoff is 0.5 and gain 1.
            double gain = Math.min(1.0, (double) this.end / this.start);
            for (int phase = 0; phase < this.start; phase++) {
                int[] row = kernel[phase];
                // Where this phase sits within one step, in [0, 1): phase 1 of 2 gives 0.5.
                double offset = (double) phase / this.start;
                for (int tap = 0; tap < 14; tap++) {
                    double distance = tap - 6 - offset;
                    double x = Math.PI * cutoff * distance;
                    // The x == 0 case avoids 0/0; it only arises at tap 6 of phase 0, where the
                    // weight becomes gain × 65536, so 65536 for a gain of 1.
                    double sinc = x == 0.0 ? 1.0 : Math.sin(x) / x;
                    // Hann window falling to zero at distance ±7; with offset 0 the last tap sits
                    // at distance 7 and gets weight 0.
                    double window = Math.abs(distance) >= 7.0 ? 0.0 : 0.5 + 0.5 * Math.cos(Math.PI * distance / 7.0);
                    row[tap] = (int) Math.round(gain * sinc * window * 65536.0);
                }
            }
            this.data = kernel;
        }
    }

    // Creates a builder for every table read from the file, keyed by table id.
    public static HashMap buildTables(HashMap codecs) {
        // The result is keyed by the integer id, not by the TableKey, so validateTables and
        // toTable can look tables up by TableType constants; keys sharing an id leave only one
        // builder.
        HashMap builders = new HashMap<>();
        for (TableKey tableKey : (Set<TableKey>) codecs.keySet()) {
            TableCodec tableCodec = (TableCodec) codecs.get(tableKey);
            int i = tableKey.id;
            TableBuilder tableBuilder;
            // Ids are tested in sequence and any id not listed falls through to a SimpleBuilder
            // with argument 0. Several ids share a class and differ only in the integer passed
            // (ModeTable 0 to 4, SimpleBuilder 0 to 2, ParamTable 0 or 1).
            if (i == TableType.TYPE_B) {
                tableBuilder = new ModeTable(tableKey, tableCodec, 2);
            } else if (i == TableType.TYPE_C) {
                // TYPE_C and TYPE_A2 both get a DeferredTable that starts unresolved with no size
                // hint, and call writeRange(0, 8, 12) on its codec at creation; toTable builds it
                // last and may set both fields.
                DeferredTable deferredTable = new DeferredTable(tableKey, tableCodec);
                tableBuilder = deferredTable;
                deferredTable.resolved = false;
                deferredTable.sizeHint = 0L;
                tableCodec.writeRange(0, 8, 12);
            } else if (i == TableType.TYPE_D) {
                tableBuilder = new PlainTable(tableKey, tableCodec);
            } else if (i == TableType.TYPE_E) {
                tableBuilder = new GlyphTable(tableKey, tableCodec);
            } else if (i == TableType.TYPE_F) {
                tableBuilder = new CharTable(tableKey, tableCodec);
            } else if (i == TableType.TYPE_G) {
                tableBuilder = new ModeTable(tableKey, tableCodec, 3);
            } else if (i == TableType.TYPE_H) {
                tableBuilder = new SimpleBuilder(tableKey, tableCodec, 1);
            } else if (i == TableType.TYPE_I) {
                tableBuilder = new SimpleBuilder(tableKey, tableCodec, 2);
            } else if (i == TableType.TYPE_J) {
                tableBuilder = new ParamTable(tableKey, tableCodec, 1);
            } else if (i == TableType.TYPE_L) {
                tableBuilder = new ModeTable(tableKey, tableCodec, 4);
            } else if (i == TableType.TYPE_M) {
                // TuneTable starts with mode 2 and limit -1; validateTables overwrites the limit
                // from the char table and the mode from the deferred table when those exist.
                TuneTable tuneTable = new TuneTable(tableKey, tableCodec);
                tableBuilder = tuneTable;
                tuneTable.mode = 2;
                tuneTable.limit = -1;
            } else if (i == TableType.TYPE_N) {
                tableBuilder = new ParamTable(tableKey, tableCodec, 0);
            } else if (i == TableType.TYPE_P) {
                tableBuilder = new ModeTable(tableKey, tableCodec, 0);
            } else if (i == TableType.TYPE_Q) {
                tableBuilder = new ModeTable(tableKey, tableCodec, 1);
            } else if (i == TableType.TYPE_R) {
                tableBuilder = new RawTable(tableKey, tableCodec);
            } else if (i == TableType.TYPE_S) {
                tableBuilder = new ItemTable(tableKey, tableCodec);
            } else if (i == TableType.TYPE_V) {
                tableBuilder = new KerningTable(tableKey, tableCodec);
            } else if (i == TableType.TYPE_A2) {
                DeferredTable deferredTable = new DeferredTable(tableKey, tableCodec);
                tableBuilder = deferredTable;
                deferredTable.resolved = false;
                deferredTable.sizeHint = 0L;
                tableCodec.writeRange(0, 8, 12);
            } else if (i == TableType.TYPE_B2) {
                tableBuilder = new ModeTable(tableKey, tableCodec, 0);
            } else if (i == TableType.TYPE_C2) {
                tableBuilder = new ModeTable(tableKey, tableCodec, 1);
            } else {
                tableBuilder = new SimpleBuilder(tableKey, tableCodec, 0);
            }
            builders.put(tableKey.id, tableBuilder);
        }
        // Validation runs only after every builder is in the map, since it reads several table
        // types against each other; it can throw IllegalArgumentException or NullPointerException.
        validateTables(builders);
        return builders;
    }

    /**
     * Cross-checks the builders by type id: any of them may be absent, and each check runs only
     * when the tables it needs are present. Apart from throwing, its only effect is setting the
     * TuneTable's limit and mode.
     */
    public static void validateTables(HashMap tables) {
        DeferredTable deferredTable = (DeferredTable) tables.get(TableType.TYPE_C);
        PlainTable plainTable = (PlainTable) tables.get(TableType.TYPE_D);
        CharTable charTable = (CharTable) tables.get(TableType.TYPE_F);
        TuneTable tuneTable = (TuneTable) tables.get(TableType.TYPE_M);
        GlyphTable glyphTable = (GlyphTable) tables.get(TableType.TYPE_E);
        KerningTable kerningTable = (KerningTable) tables.get(TableType.TYPE_V);
        if (glyphTable != null) {
            if (charTable != null) {
                // Offset 4 of the char table's data is read as the glyph count; a negative count
                // is rejected before the glyph table is asked for its built source.
                if (charTable.data().readValue(4) < 0) {
                    throw new IllegalArgumentException("Number of glyphs can't be negative.");
                } else if (((GlyphSource) glyphTable.getTable()) == null) {
                    // throw null raises NullPointerException, so a glyph table whose getTable
                    // returns null fails here.
                    throw null;
                }
            }
            if (plainTable != null) {
                // Offset 34 of the plain table's data is read as the metric count and checked the
                // same way.
                if (plainTable.data().readValue(34) < 0) {
                    throw new IllegalArgumentException("Number of metrics can't be negative.");
                } else if (((GlyphSource) glyphTable.getTable()) == null) {
                    throw null;
                }
            }
        }
        if (tuneTable != null) {
            if (charTable != null) {
                // The tune table's limit becomes the glyph count; without a char table it keeps
                // the -1 from buildTables.
                tuneTable.limit = charTable.data().readValue(4);
            }
            if (deferredTable != null) {
                // Value 50 of the deferred table's payload is compared with Hasher.hash of each
                // candidate from Hasher.values(2); the first match becomes the mode, and no match
                // gives mode 0, replacing the default 2.
                int l = ((MetricSource) deferredTable.getTable()).payload.lookup(50);
                int[] indices = Hasher.values(2);
                int mode = 0;
                for (int index : indices) {
                    if (l == Hasher.hash(index)) {
                        mode = index;
                        break;
                    }
                }
                tuneTable.mode = mode;
            }
        }
        // The kerning check needs both the glyph count and a non-null vertical table; the
        // negative-count test repeats here because the glyph table may be absent.
        if (kerningTable != null && charTable != null) {
            if (charTable.data().readValue(4) < 0) {
                throw new IllegalArgumentException("Number of glyphs can't be negative.");
            } else if (((VerticalTable) kerningTable.getTable()) == null) {
                throw null;
            }
        }
    }

    /**
     * Copies each table's bytes, in the set's TableKey.ORDER, into a codec sized for it and maps
     * the key to that codec; buildTables takes this map.
     */
    public static HashMap readTables(TreeSet treeSet, DataStream dataStream) throws IOException {
        HashMap hashMap = new HashMap<>(treeSet.size());
        TableFile.LOG.fine("########  Reading Table Data");
        for (TableKey tableKey : (TreeSet<TableKey>) treeSet) {
            // skip takes a distance from the stream's current position, so each table is reached
            // by moving on from where the previous copy stopped.
            dataStream.skip(tableKey.offset - dataStream.position);
            Logger logger = TableFile.LOG;
            logger.finer("\t" + tableKey);
            logger.finest("\t\tStream Position = " + Integer.toHexString((int) dataStream.position));
            int remaining = tableKey.size;
            // The sub-stream is bounded by the table size, so reads stop at the table's end even
            // when the buffer could hold more.
            DataStream tableStream = new DataStream(dataStream, remaining);
            TableCodec tableCodec = TableCodec.create(remaining);
            ByteSink byteSink = tableCodec.codec;
            byte[] buffer = new byte[8192];
            // Chunks are at most 8192 bytes. Example: a 10000-byte table is read as 8192 then
            // 1808, after which min is 0 and the next read ends the loop.
            int min = Math.min(8192, remaining);
            int written = 0;
            while (true) {
                int read = tableStream.read(buffer, 0, min);
                if (read <= 0) {
                    break;
                }
                // A short write from the sink aborts the whole read with IOException.
                if (byteSink.write(buffer, written, read) != read) {
                    throw new IOException("Error writing bytes.");
                }
                written += read;
                remaining -= read;
                min = Math.min(8192, remaining);
            }
            hashMap.put(tableKey, tableCodec);
        }
        return hashMap;
    }

    /**
     * Evaluates the curve at time, using the start mode when before is true and the end mode
     * otherwise.
     */
    public static float sampleCurve(FloatCurve floatCurve, float time, boolean before) {
        // An empty curve samples as 0 and a curve whose keys share one time (span 0) as its first
        // value, which also keeps the division below from being by zero.
        if (floatCurve.getKeyframeCount() == 0) {
            return 0.0f;
        }
        Keyframe[] keyframes = floatCurve.keyframes;
        float first = keyframes[0].time;
        float last = keyframes[floatCurve.getKeyframeCount() - 1].time;
        float span = last - first;
        if (0.0 == span) {
            return floatCurve.keyframes[0].value;
        }
        // Distance outside the key range in units of span: past the last key for times after it,
        // else measured from the first key. cycles keeps its sign, and the int cast truncates
        // toward zero.
        float cycles = (time > last ? time - last : time - first) / span;
        double whole = (int) cycles;
        // local is the fractional part of cycles scaled back to time, within [0, span). Example:
        // keys at 0 and 2, time 5: cycles is (5 - 2) / 2 = 1.5, whole 1, local 1.
        float local = Math.abs((float) (cycles - whole)) * span;
        // abs counts the spans crossed, the partial one included: 2 in the example above. parity
        // is 0 when abs is even and 0.5 when it is odd.
        double abs = Math.abs(whole + 1.0);
        double half = abs / 2.0;
        float parity = (float) (half - (int) half);
        SortDirection linear = SortDirection.SECOND;
        SortDirection repeated = SortDirection.THIRD;
        SortDirection mirrored = SortDirection.FIFTH;
        SortDirection cumulative = SortDirection.FOURTH;
        // before selects the start mode and otherwise the end mode is used; the caller picks the
        // side, the time itself does not.
        if (before) {
            SortDirection mode = floatCurve.startKeyframe;
            // Mirrored alternates direction with each span: an odd abs maps forward from first, an
            // even one backward from last.
            if (mode == mirrored) {
                if (0.0 != parity) {
                    local += first;
                } else {
                    local = last - local;
                }
            } else if (mode != repeated && mode != cumulative) {
                if (mode == linear) {
                    Keyframe keyframe = floatCurve.keyframes[0];
                    float startY = keyframe.inTangentX;
                    float startZ = keyframe.inTangentY;
                    float startX = keyframe.value;
                    // Linear extends from the first key with slope inTangentY / inTangentX, or
                    // holds the first value when inTangentX is 0. Example: value 1, tangent (1,
                    // 2), first 0, time -1 gives 1 - 2 × 1 / 1 = -1.
                    return 0.0 != startY ? startX - startZ * (first - time) / startY : startX;
                }
            } else {
                local = last - local;
            }
        } else {
            SortDirection mode = floatCurve.endKeyframe;
            if (mode != mirrored) {
                if (mode != repeated && mode != cumulative) {
                    if (mode == linear) {
                        float tangentIn = floatCurve.keyframes[floatCurve.getKeyframeCount() - 1].outTangentX;
                        float endY = floatCurve.keyframes[floatCurve.getKeyframeCount() - 1].outTangentY;
                        float startX = floatCurve.keyframes[floatCurve.getKeyframeCount() - 1].value;
                        // After the range, linear extends from the last key with slope outTangentY
                        // / outTangentX, or holds the last value when outTangentX is 0.
                        return 0.0 != tangentIn ? startX + (time - last) * endY / tangentIn : startX;
                    }
                } else {
                    // Repeated and cumulative map forward from first after the range: keys 0 to 2
                    // at time 5 are read at time 1.
                    local += first;
                }
            } else if (0.0 == parity) {
                local += first;
            } else {
                local = last - local;
            }
        }
        // All non-linear cases evaluate the curve at the folded time local.
        float value = IndexedPriorityQueue.evaluateCurve(floatCurve, local);
        if (before && floatCurve.startKeyframe == cumulative) {
            // Cumulative shifts each repeat by the curve's full rise times abs, subtracted before
            // the range and added after. With first value 0, last value 3 and abs 2, a sample of 1
            // becomes 7 after the range.
            value = (float) (value - abs * (floatCurve.keyframes[floatCurve.getKeyframeCount() - 1].value - floatCurve.keyframes[0].value));
        } else if (!before && floatCurve.endKeyframe == cumulative) {
            value = (float) (abs * (floatCurve.keyframes[floatCurve.getKeyframeCount() - 1].value - floatCurve.keyframes[0].value) + value);
        }
        return value;
    }

    /**
     * Decodes a sound definition from the archive into a run holding SoundSynth[10], or returns
     * null when the archive yields no bytes for group and file. start and end become the loop
     * bounds in ms that trimLeading and render use.
     */
    public static TextRun parseTable(ArchiveStore fileLoader, int group, int file) {
        TextRun textRun = null;
        byte[] bytes = fileLoader.loadFile(group, file, (int[]) null);
        if (bytes != null) {
            Reader packetBuffer = new Reader(bytes);
            textRun = new TextRun(0);
            textRun.data = new SoundSynth[10];
            for (int index = 0; index < 10; index++) {
                // Each of the 10 slots begins with a marker byte: 0 leaves the slot null, anything
                // else is un-read by stepping position back so readHeader sees it as its first
                // byte.
                if (packetBuffer.readUnsignedByte() != 0) {
                    packetBuffer.position--;
                    SoundSynth[] synths = (SoundSynth[]) textRun.data;
                    SoundSynth created = new SoundSynth();
                    // Defaults for a slot: five zero voices, gain 100, 500 ms length, no start
                    // offset and no delay; the reads below overwrite them.
                    created.voiceLevels = new int[]{0, 0, 0, 0, 0};
                    created.voicePitches = new int[]{0, 0, 0, 0, 0};
                    created.voiceDelays = new int[]{0, 0, 0, 0, 0};
                    created.delayLength = 0;
                    created.gainLevel = 100;
                    created.lengthMs = 500;
                    created.startOffset = 0;
                    synths[index] = created;
                    SoundSynth synth = ((SoundSynth[]) textRun.data)[index];
                    (synth.envelopeA = new Envelope()).readHeader(packetBuffer);
                    (synth.envelopeB = new Envelope()).readHeader(packetBuffer);
                    // Envelope pairs C/D, E/F and G/H are optional, each signalled by the same
                    // peeked non-zero byte; when absent they stay null and render skips that
                    // stage.
                    if (packetBuffer.readUnsignedByte() != 0) {
                        packetBuffer.position--;
                        (synth.envelopeC = new Envelope()).readHeader(packetBuffer);
                        (synth.envelopeD = new Envelope()).readHeader(packetBuffer);
                    }
                    if (packetBuffer.readUnsignedByte() != 0) {
                        packetBuffer.position--;
                        (synth.envelopeE = new Envelope()).readHeader(packetBuffer);
                        (synth.envelopeF = new Envelope()).readHeader(packetBuffer);
                    }
                    if (packetBuffer.readUnsignedByte() != 0) {
                        packetBuffer.position--;
                        (synth.envelopeG = new Envelope()).readHeader(packetBuffer);
                        (synth.envelopeH = new Envelope()).readHeader(packetBuffer);
                    }
                    for (int voice = 0; voice < 10; voice++) {
                        // Voice entries end at a zero level; each entry is a level, a pitch and a
                        // delay in ms.
                        int readSmart = packetBuffer.readSmart();
                        if (readSmart == 0) {
                            break;
                        }
                        synth.voiceLevels[voice] = readSmart;
                        synth.voicePitches[voice] = packetBuffer.readSmartMinus64();
                        synth.voiceDelays[voice] = packetBuffer.readSmart();
                    }
                    synth.delayLength = packetBuffer.readSmart();
                    synth.gainLevel = packetBuffer.readSmart();
                    // Length and start offset are in milliseconds; render converts them at 22050
                    // samples per second.
                    synth.lengthMs = packetBuffer.readUnsignedShort();
                    synth.startOffset = packetBuffer.readUnsignedShort();
                    IirFilter iirFilter = new IirFilter();
                    iirFilter.stageCounts = new int[2];
                    iirFilter.frequencyTable = new int[2][2][4];
                    iirFilter.gainTable = new int[2][2][4];
                    iirFilter.levelRange = new int[2];
                    synth.filter = iirFilter;
                    Envelope filterEnvelope = synth.filterEnvelope = new Envelope();
                    IirFilter filter = synth.filter;
                    // High nibble: forward stage count, low nibble: backward stage count.
                    int stages = packetBuffer.readUnsignedByte();
                    int[] stageCounts = filter.stageCounts;
                    stageCounts[0] = stages >> 4;
                    stageCounts[1] = stages & 0xf;
                    int[] levelRange = filter.levelRange;
                    // A zero stage byte means no filter: the level range is zeroed and no further
                    // filter data is read.
                    if (stages != 0) {
                        levelRange[0] = packetBuffer.readUnsignedShort();
                        levelRange[1] = packetBuffer.readUnsignedShort();
                        int mask = packetBuffer.readUnsignedByte();
                        int[][][] gainTable = filter.gainTable;
                        int[][][] frequencyTable = filter.frequencyTable;
                        for (int direction = 0; direction < 2; direction++) {
                            for (int stage = 0; stage < stageCounts[direction]; stage++) {
                                frequencyTable[direction][0][stage] = packetBuffer.readUnsignedShort();
                                gainTable[direction][0][stage] = packetBuffer.readUnsignedShort();
                            }
                        }
                        for (int direction = 0; direction < 2; direction++) {
                            for (int stage = 0; stage < stageCounts[direction]; stage++) {
                                // Mask bit direction × 4 + stage says whether that stage has its
                                // own second pair of values; otherwise the first pair is copied.
                                // Example: mask 0x21 gives a second pair to forward stage 0 and
                                // backward stage 1.
                                if (((1 << direction * 4 << stage) & mask) != 0) {
                                    frequencyTable[direction][1][stage] = packetBuffer.readUnsignedShort();
                                    gainTable[direction][1][stage] = packetBuffer.readUnsignedShort();
                                } else {
                                    int[][] frequencies = frequencyTable[direction];
                                    frequencies[1][stage] = frequencies[0][stage];
                                    int[][] gains = gainTable[direction];
                                    gains[1][stage] = gains[0][stage];
                                }
                            }
                        }
                        // Filter envelope points are present only when something varies: some
                        // stage has a second pair or the two level-range values differ.
                        if (mask != 0 || levelRange[1] != levelRange[0]) {
                            filterEnvelope.readPoints(packetBuffer);
                        }
                    } else {
                        levelRange[1] = 0;
                        levelRange[0] = 0;
                    }
                }
            }
            // Two unsigned shorts after all slots give the loop start and end in ms.
            textRun.start = packetBuffer.readUnsignedShort();
            textRun.end = packetBuffer.readUnsignedShort();
        }
        return textRun;
    }

    /**
     * Stores the settings string in ClientPreferences.settings first, so it holds even if the
     * later steps fail.
     */
    public static void setSettingsCookie(String settings) {
        ClientPreferences.settings = settings;
        // Any Throwable from the lookups below is caught and dropped, so the call does not fail
        // once settings is stored.
        try {
            androidx.fragment.app.JavConfig state = Zone.gameInstance.config;
            String prefixKey = Integer.toString(18);
            // Entries 18 and 13 of the game config's params map are read as the prefix and domain
            // strings placed around the settings value.
            String prefix = (String) ((HashMap) state.params).get(prefixKey);
            androidx.fragment.app.JavConfig state2 = Zone.gameInstance.config;
            String domainKey = Integer.toString(13);
            String domain = (String) ((HashMap) state2.params).get(domainKey);
            new StringBuilder().append(prefix).append("settings=").append(settings).append("; version=1; path=/; domain=")
                    .append(domain);
            // Only non-empty settings get an expiry: 94,608,000,000 ms, or 1,095 days, past
            // Clock.now(), broken into fields with CookieDates' shared calendar.
            if (settings.length() != 0) {
                long expiry = Clock.now() + 94608000000L;
                Calendar calendar = CookieDates.calendar;
                calendar.setTime(new Date(expiry));
                int dayOfWeek = calendar.get(7);
                calendar.get(5);
                int month = calendar.get(2);
                calendar.get(1);
                calendar.get(11);
                calendar.get(12);
                calendar.get(13);
                // Calendar.DAY_OF_WEEK runs 1 to 7, hence the -1; Calendar.MONTH already runs 0 to
                // 11.
                String dayName = CookieDates.dayNames[dayOfWeek - 1];
                String monthName = CookieDates.monthNames[0][month];
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * Turns the builder map in data into a TableFile whose tables are sorted by id; an empty map
     * gives tables null. data is nulled at the end, so a second call fails on the cast and size
     * check.
     */
    public TableFile toTable() {
        TableFile tableFile = new TableFile(this.start);
        TreeMap treeMap;
        if (((HashMap) this.data).size() > 0) {
            HashMap hashMap = (HashMap) this.data;
            treeMap = new TreeMap<>();
            // Validation runs again here so the TuneTable's limit and mode are current before any
            // table is built.
            validateTables(hashMap);
            long totalSize = 0L;
            boolean flagged = false;
            DeferredTable deferredTable = null;
            for (TableBuilder tableBuilder : (Collection<TableBuilder>) hashMap.values()) {
                int i = tableBuilder.key.id;
                if (i == TableType.TYPE_C || i == TableType.TYPE_A2) {
                    deferredTable = (DeferredTable) tableBuilder;
                } else {
                    // flagged becomes true if any non-deferred builder is flagged; totalSize sums
                    // those built payload sizes.
                    flagged |= tableBuilder.flagged;
                    TableData tableData = (TableData) tableBuilder.build();
                    if (tableData == null) {
                        throw new RuntimeException("Unable to build table - " + tableBuilder);
                    }
                    totalSize += tableData.payload.size();
                    treeMap.put(tableData.key.id, tableData);
                }
            }
            // The deferred table is built last, once the size of all other tables is known.
            if (deferredTable != null) {
                // A deferred table still unresolved is given the total size of the others, but
                // only when some other builder was flagged; an earlier resolution is kept.
                if (flagged && !deferredTable.resolved) {
                    deferredTable.resolved = true;
                    deferredTable.sizeHint = totalSize;
                }
                deferredTable.finish();
                TableData tableData2 = deferredTable.getTable();
                if (deferredTable.flagged) {
                    // A flagged deferred table gets a new key that carries its payload's end.
                    tableData2.key = new TableKey(deferredTable.key.id, tableData2.payload.end());
                }
                if (tableData2 == null) {
                    throw new RuntimeException("Unable to build table - " + deferredTable);
                }
                tableData2.payload.size();
                treeMap.put(tableData2.key.id, tableData2);
            }
            Logger logger = TableFile.LOG;
        } else {
            treeMap = null;
        }
        tableFile.tables = treeMap;
        this.data = null;
        return tableFile;
    }

    /**
     * Moves every synth start offset and a valid loop earlier by the largest whole number of 20 ms
     * steps that keeps each at or above 0, and returns that number. Example: offsets 45 and 130
     * with no loop give step 2, leaving 5 and 90.
     */
    public int trimLeading() {
        int step = 9999999;
        for (int index = 0; index < 10; index++) {
            SoundSynth synth = ((SoundSynth[]) this.data)[index];
            if (synth != null && synth.startOffset / 20 < step) {
                step = synth.startOffset / 20;
            }
        }
        // The loop takes part only when start < end; an empty or reversed loop is neither measured
        // nor moved.
        if (this.start < this.end && this.start / 20 < step) {
            step = this.start / 20;
        }
        // No synths (step still at its sentinel) or any value under 20 ms means nothing can move,
        // and 0 is returned.
        if (step == 9999999 || step == 0) {
            return 0;
        }
        for (int index = 0; index < 10; index++) {
            SoundSynth synth = ((SoundSynth[]) this.data)[index];
            if (synth != null) {
                synth.startOffset -= step * 20;
            }
        }
        if (this.start < this.end) {
            this.start -= step * 20;
            this.end -= step * 20;
        }
        return step;
    }

    /**
     * Synthesizes all slots into one signed 8-bit buffer at 22050 samples per second, long enough
     * for the latest-ending synth, and wraps it with the loop bounds in samples. Every synth
     * reuses the static SoundSynth.output and voice arrays, so one synth's pass finishes before
     * the next begins.
     */
    public SoundResampler render() {
        int totalMs = 0;
        SoundSynth[] synths = (SoundSynth[]) this.data;
        for (int index = 0; index < 10; index++) {
            SoundSynth synth = synths[index];
            if (synth != null) {
                int synthEnd = synth.lengthMs + synth.startOffset;
                if (synthEnd > totalMs) {
                    totalMs = synthEnd;
                }
            }
        }
        byte[] samples;
        if (totalMs == 0) {
            samples = new byte[0];
        } else {
            // Example: a 500 ms synth starting at 100 ms sets totalMs to 600 and the buffer to
            // 13230 bytes.
            samples = new byte[totalMs * 22050 / 1000];
            for (int index = 0; index < 10; index++) {
                SoundSynth synth = synths[index];
                if (synth != null) {
                    int lengthMs = synth.lengthMs;
                    int length = lengthMs * 22050 / 1000;
                    int delay = synth.startOffset * 22050 / 1000;
                    int[] output = SoundSynth.output;
                    // Only the first length entries of the shared buffer are cleared, which is all
                    // this synth reads or writes.
                    DecodeTables.clearRange(output, length);
                    // Synths shorter than 10 ms are not synthesized; their cleared zeros are still
                    // mixed in below.
                    if (lengthMs >= 10) {
                        // Samples per millisecond: 500 ms gives length 11025 and rate 22.05.
                        double rate = length / (lengthMs + 0.0);
                        synth.envelopeA.reset();
                        synth.envelopeB.reset();
                        int pitchModBase;
                        int pitchModRange;
                        if (synth.envelopeC != null) {
                            synth.envelopeC.reset();
                            synth.envelopeD.reset();
                            Envelope pitchMod = synth.envelopeC;
                            int modEnd = pitchMod.end;
                            int modStart = pitchMod.start;
                            // Envelope C's start and end set the base phase step and the extra
                            // step its output can add, both scaled by 32.768 and divided by rate.
                            pitchModBase = (int) (modStart * 32.768 / rate);
                            pitchModRange = (int) ((modEnd - modStart) * 32.768 / rate);
                        } else {
                            pitchModBase = 0;
                            pitchModRange = 0;
                        }
                        int volumeModBase;
                        int volumeModRange;
                        if (synth.envelopeE != null) {
                            synth.envelopeE.reset();
                            synth.envelopeF.reset();
                            Envelope volumeMod = synth.envelopeE;
                            int modEnd = volumeMod.end;
                            int modStart = volumeMod.start;
                            volumeModBase = (int) (modStart * 32.768 / rate);
                            volumeModRange = (int) ((modEnd - modStart) * 32.768 / rate);
                        } else {
                            volumeModRange = 0;
                            volumeModBase = 0;
                        }
                        int[] voiceLevels = synth.voiceLevels;
                        for (int voice = 0; voice < 5; voice++) {
                            if (voiceLevels[voice] != 0) {
                                SoundSynth.phases[voice] = 0;
                                SoundSynth.offsets[voice] = (int) (synth.voiceDelays[voice] * rate);
                                // Voice gain in Q14 from a percentage: level 100 gives 16384.
                                SoundSynth.gains[voice] = (voiceLevels[voice] << 14) / 100;
                                Envelope pitch = synth.envelopeA;
                                double range = (pitch.end - pitch.start) * 32.768;
                                // The phase step spans envelope A's start to end, scaled by a
                                // power of the voice pitch; A's output picks a point in that span
                                // each sample.
                                SoundSynth.steps[voice] = (int) (Math.pow(1.0057929410678534, synth.voicePitches[voice]) * range / rate);
                                SoundSynth.bases[voice] = (int) (synth.envelopeA.start * 32.768 / rate);
                            }
                        }
                        int pitchModPhase = 0;
                        int volumeModPhase = 0;
                        // Per sample, envelope A gives the pitch position and B the volume; the
                        // C/D and E/F pairs, when present, modulate them.
                        for (int pos = 0; pos < length; pos++) {
                            int nextSample = synth.envelopeA.nextSample(length);
                            int nextSample2 = synth.envelopeB.nextSample(length);
                            Envelope pitchMod = synth.envelopeC;
                            if (pitchMod != null) {
                                int mod = pitchMod.nextSample(length);
                                // Pitch modulation adds half of a waveform whose phase advances by
                                // pitchModBase plus C's share of its range, with envelope D's
                                // value as its level.
                                nextSample += SoundSynth.waveform(pitchModPhase, synth.envelopeD.nextSample(length), synth.envelopeC.scale) >> 1;
                                pitchModPhase = pitchModPhase + pitchModBase + (mod * pitchModRange >> 16);
                            }
                            Envelope volumeMod = synth.envelopeE;
                            if (volumeMod != null) {
                                int mod = volumeMod.nextSample(length);
                                // Volume modulation rescales B's value by (half the waveform +
                                // 32768) / 32768, so a zero waveform leaves it unchanged.
                                nextSample2 = ((SoundSynth.waveform(volumeModPhase, synth.envelopeF.nextSample(length), synth.envelopeE.scale) >> 1) + 32768) * nextSample2 >> 15;
                                volumeModPhase = volumeModPhase + volumeModBase + (mod * volumeModRange >> 16);
                            }
                            for (int voice = 0; voice < 5; voice++) {
                                if (voiceLevels[voice] != 0) {
                                    int target = SoundSynth.offsets[voice] + pos;
                                    // A voice's delay shifts where its output lands; positions
                                    // past length are dropped and the voice's phase does not
                                    // advance for them.
                                    if (target < length) {
                                        int existing = output[target];
                                        output[target] = SoundSynth.waveform(SoundSynth.phases[voice], SoundSynth.gains[voice] * nextSample2 >> 15, synth.envelopeA.scale) + existing;
                                        int phase = SoundSynth.phases[voice];
                                        SoundSynth.phases[voice] = (SoundSynth.steps[voice] * nextSample >> 16) + SoundSynth.bases[voice] + phase;
                                    }
                                }
                            }
                        }
                        // Gate: alternately silences and passes the signal.
                        Envelope gate = synth.envelopeG;
                        if (gate != null) {
                            gate.reset();
                            synth.envelopeH.reset();
                            // open starts true and true is the silencing state, so a gated synth
                            // begins silent.
                            boolean open = true;
                            int counter = 0;
                            for (int pos = 0; pos < length; pos++) {
                                int onValue = synth.envelopeG.nextSample(length);
                                int offValue = synth.envelopeH.nextSample(length);
                                Envelope gateEnvelope = synth.envelopeG;
                                // The threshold interpolates between G's start and end, by G's
                                // value while silent and H's while passing, in 256ths; counter
                                // rises 256 per sample until it reaches the threshold, then the
                                // state flips and counter restarts.
                                int threshold = open
                                        ? ((gateEnvelope.end - gateEnvelope.start) * onValue >> 8) + gateEnvelope.start
                                        : gateEnvelope.start + ((gateEnvelope.end - gateEnvelope.start) * offValue >> 8);
                                counter += 256;
                                if (counter >= threshold) {
                                    open = !open;
                                    counter = 0;
                                }
                                if (open) {
                                    output[pos] = 0;
                                }
                            }
                        }
                        int delayLength = synth.delayLength;
                        if (delayLength > 0 && synth.gainLevel > 0) {
                            // The echo reads output[pos - delaySamples], which for pos at or
                            // beyond twice the delay has already been processed, so echoes feed
                            // into later ones.
                            int delaySamples = (int) (delayLength * rate);
                            for (int pos = delaySamples; pos < length; pos++) {
                                int current = output[pos];
                                output[pos] = ViewUtils.scaleWithOffset(output[pos - delaySamples], synth.gainLevel, 100, current);
                            }
                        }
                        int[] stageCounts = synth.filter.stageCounts;
                        if (stageCounts[0] > 0 || stageCounts[1] > 0) {
                            synth.filterEnvelope.reset();
                            Envelope filterEnvelope = synth.filterEnvelope;
                            int envelopeLength = length + 1;
                            int envelopeValue = filterEnvelope.nextSample(envelopeLength);
                            IirFilter filter = synth.filter;
                            float factor = envelopeValue / 65536.0F;
                            // computeCoefficients returns the coefficient count for that direction
                            // and leaves the coefficients in IirFilter's static arrays, which the
                            // loops below read.
                            int forward = filter.computeCoefficients(0, factor);
                            int backward = synth.filter.computeCoefficients(1, factor);
                            // The filter runs only when the sound has at least as many samples as
                            // forward plus backward coefficients.
                            if (length >= forward + backward) {
                                int available = length - forward;
                                // Warm-up: the first count outputs have fewer than backward
                                // earlier outputs, so the feedback sum uses only the pos that
                                // exist.
                                int count = backward > available ? available : backward;
                                int pos;
                                for (pos = 0; pos < count; pos++) {
                                    int source = pos + forward;
                                    // Filtering works in place: output[source] and later still
                                    // hold unfiltered input, while output[pos - 1 - k] are already
                                    // filtered outputs.
                                    int sample = (int) ((long) output[source] * IirFilter.gainFixed >> 16);
                                    for (int k = 0; k < forward; k++) {
                                        sample += (int) ((long) output[source - 1 - k] * IirFilter.coefficientsFixed[0][k] >> 16);
                                    }
                                    for (int k = 0; k < pos; k++) {
                                        sample -= (int) ((long) output[pos - 1 - k] * IirFilter.coefficientsFixed[1][k] >> 16);
                                    }
                                    output[pos] = sample;
                                    envelopeValue = synth.filterEnvelope.nextSample(envelopeLength);
                                }
                                // Coefficients are recomputed every 128 samples.
                                int blockEnd = 128;
                                while (true) {
                                    int stop = length - forward;
                                    if (blockEnd > stop) {
                                        blockEnd = stop;
                                    }
                                    for (; pos < blockEnd; pos++) {
                                        int source = pos + forward;
                                        int sample = (int) ((long) output[source] * IirFilter.gainFixed >> 16);
                                        for (int k = 0; k < forward; k++) {
                                            sample += (int) ((long) output[source - 1 - k] * IirFilter.coefficientsFixed[0][k] >> 16);
                                        }
                                        for (int k = 0; k < backward; k++) {
                                            sample -= (int) ((long) output[pos - 1 - k] * IirFilter.coefficientsFixed[1][k] >> 16);
                                        }
                                        output[pos] = sample;
                                        envelopeValue = synth.filterEnvelope.nextSample(envelopeLength);
                                    }
                                    // The last forward outputs have fewer inputs ahead; k starts
                                    // at source - length so source - 1 - k never passes length -
                                    // 1.
                                    if (pos >= stop) {
                                        for (; pos < length; pos++) {
                                            int source = pos + forward;
                                            int sample = 0;
                                            for (int k = source - length; k < forward; k++) {
                                                sample += (int) ((long) output[source - 1 - k] * IirFilter.coefficientsFixed[0][k] >> 16);
                                            }
                                            for (int k = 0; k < backward; k++) {
                                                sample -= (int) ((long) output[pos - 1 - k] * IirFilter.coefficientsFixed[1][k] >> 16);
                                            }
                                            output[pos] = sample;
                                            synth.filterEnvelope.nextSample(envelopeLength);
                                        }
                                        break;
                                    }
                                    // Coefficients change only at block boundaries, using the
                                    // filter envelope value reached by the block's last sample.
                                    float blockFactor = envelopeValue / 65536.0F;
                                    forward = synth.filter.computeCoefficients(0, blockFactor);
                                    backward = synth.filter.computeCoefficients(1, blockFactor);
                                    blockEnd += 128;
                                }
                            }
                        }
                        // Clamps to the 16-bit range before the >> 8 below scales to 8 bits.
                        for (int pos = 0; pos < length; pos++) {
                            if (output[pos] < -32768) {
                                output[pos] = -32768;
                            }
                            if (output[pos] > 32767) {
                                output[pos] = 32767;
                            }
                        }
                    }
                    for (int pos = 0; pos < length; pos++) {
                        // Example: a sample of 32767 becomes 127, then adds to what earlier synths
                        // left at the same position.
                        int sample = output[pos] >> 8;
                        int target = pos + delay;
                        int mixed = sample + samples[target];
                        // Saturate to the signed byte range.
                        if (((mixed + 128) & ~0xff) != 0) {
                            // Out-of-range sums saturate: mixed >> 31 is 0 for positive and -1 for
                            // negative, so 200 becomes 127 and -200 becomes -128.
                            mixed = (mixed >> 31) ^ 0x7f;
                        }
                        samples[target] = (byte) mixed;
                    }
                }
            }
        }
        // Loop bounds converted from ms to samples at the same 22050 rate.
        int loopStart = this.start * 22050 / 1000;
        int loopEnd = this.end * 22050 / 1000;
        SoundResampler recording = new SoundResampler();
        recording.outputLength = 22050;
        recording.samples = samples;
        recording.loopStart = loopStart;
        recording.loopEnd = loopEnd;
        return recording;
    }

    /**
     * Concatenates the document's characters from start up to but excluding end; an empty run
     * gives an empty string.
     */
    public String asString() {
        if (isEmpty()) {
            return "";
        }
        StringBuilder sb = new StringBuilder(this.end - this.start);
        for (int i = this.start; i < this.end; i++) {
            sb.append(((TextDocument) this.data).glyphAt(i).character);
        }
        return sb.toString();
    }

    public boolean isEmpty() {
        return this.end == this.start;
    }

    /**
     * Returns the x position just after the run's last character, together with the y of that
     * character's line. An empty run gives (0, 0).
     */
    public IntPair endPosition() {
        int totalCharWidth = 0;
        if (isEmpty()) {
            return new IntPair(0, 0);
        }
        int lastIndex = this.end - 1;
        TextDocument document = (TextDocument) this.data;
        Glyph glyphAt = document.glyphAt(lastIndex);
        // The last glyph's advance field is the x where that glyph starts; its width is added
        // below.
        int offset = glyphAt.advance;
        if (!isEmpty()) {
            Glyph glyphAt2 = document.glyphAt(lastIndex);
            // A newline adds no width.
            if (glyphAt2.character != '\n') {
                int monospace = document.monospace;
                // Mode 2 gives every character advances[42]; any other non-zero mode does so for
                // all but the glyph at the end of the document's glyph list, which is measured by
                // its own character.
                if (monospace == 2) {
                    totalCharWidth = ((Font) document.metrics).advances[42];
                } else {
                    ArrayList glyphs = (ArrayList) document.glyphs;
                    if (monospace != 0 && (glyphs.size() == 0 ? null : (Glyph) glyphs.get(glyphs.size() - 1)) != glyphAt2) {
                        totalCharWidth = ((Font) document.metrics).advances[42];
                    } else {
                        int[] advances = ((Font) document.metrics).advances;
                        char character = glyphAt2.character;
                        int advance = advances[character];
                        // A character whose advance is 0 falls back to entry 32, and a tab counts
                        // as three of those.
                        if (advance != 0) {
                            totalCharWidth = advance;
                        } else if (character == '\t') {
                            totalCharWidth = advances[32] * 3;
                        } else {
                            totalCharWidth = advances[32];
                        }
                    }
                }
            }
        }
        return new IntPair(Integer.valueOf(offset + totalCharWidth), Integer.valueOf(glyphAt.offset));
    }

    /**
     * Reads the table directory: a leading int into start, the table count into end, three
     * unsigned shorts that are skipped, then count 16-byte records of id, checksum, offset and
     * size. The returned set feeds readTables.
     */
    public TreeSet readDirectory(DataStream dataStream) throws IOException {
        KeyOrder order = TableKey.ORDER;
        // The TreeSet keeps records in TableKey.ORDER and drops any record that order treats as
        // equal to one already present.
        TreeSet treeSet = new TreeSet(order);
        this.start = dataStream.readInt();
        this.end = dataStream.readUnsignedShort();
        dataStream.readUnsignedShort();
        dataStream.readUnsignedShort();
        dataStream.readUnsignedShort();
        for (int i = 0; i < this.end; i++) {
            int id = dataStream.readInt();
            // The mask keeps the checksum as an unsigned 32-bit value: an int of -1 becomes
            // 4294967295.
            long checksum = 0xffffffffL & dataStream.readInt();
            int offset = dataStream.readInt();
            int size = dataStream.readInt();
            treeSet.add(new TableKey(id, offset, size, checksum));
        }
        return treeSet;
    }

    /**
     * Maps an input index to the output position for the kernel as i × end / start + 6, in long so
     * large i cannot overflow. Example with start 2, end 1: i = 10 gives 11. Without a kernel
     * (equal rates) i is returned unchanged.
     */
    public int mapOffset(int i) {
        return (int[][]) this.data != null ? ((int) ((((long) i) * ((long) this.end)) / ((long) this.start))) + 6 : i;
    }

    /**
     * Caches the Play services package versionCode in start, reading data as a Context; 0 means
     * not yet known, so a failed lookup is retried on the next call. synchronized keeps concurrent
     * callers from racing on start.
     */
    public synchronized int getVersionCode() {
        if (this.start == 0) {
            PackageInfo packageInfo = null;
            try {
                packageInfo = PackageHelper.forContext((Context) this.data).getPackageInfo("com.google.android.gms", 0);
            } catch (PackageManager.NameNotFoundException e) {
                Log.w("Metadata", "Failed to find package " + e.toString());
            }
            if (packageInfo != null) {
                this.start = packageInfo.versionCode;
            }
        }
        return this.start;
    }

    /**
     * Caches in end which Play services channel to use, 1 or 2, with 0 meaning unresolved. A
     * missing SEND permission returns 0 without caching, so the check repeats on the next call.
     */
    public synchronized int resolveIidPackageFlag() {
        if (this.end != 0) {
            return this.end;
        }
        Context context = (Context) this.data;
        PackageManager packageManager = context.getPackageManager();
        // checkPermission returns PackageManager.PERMISSION_DENIED, which is -1, when the package
        // lacks the permission.
        if (PackageHelper.forContext(context).context.getPackageManager().checkPermission("com.google.android.c2dm.permission.SEND", "com.google.android.gms") == -1) {
            Log.e("Metadata", "Google Play services missing or without correct permission.");
            return 0;
        }
        // Only when Checks.isSupported() is false is a REGISTER service tried first; finding one
        // settles the value at 1.
        if (!Checks.isSupported()) {
            Intent intent = new Intent("com.google.android.c2dm.intent.REGISTER");
            intent.setPackage("com.google.android.gms");
            List<ResolveInfo> queryIntentServices = packageManager.queryIntentServices(intent, 0);
            if (queryIntentServices != null && !queryIntentServices.isEmpty()) {
                this.end = 1;
                return this.end;
            }
        }
        Intent intent2 = new Intent("com.google.iid.TOKEN_REQUEST");
        intent2.setPackage("com.google.android.gms");
        List<ResolveInfo> queryBroadcastReceivers = packageManager.queryBroadcastReceivers(intent2, 0);
        // Without a TOKEN_REQUEST receiver the value falls back to 2 or 1 by Checks.isSupported();
        // with one it is 2.
        if (queryBroadcastReceivers == null || queryBroadcastReceivers.isEmpty()) {
            Log.w("Metadata", "Failed to resolve IID implementation package, falling back");
            this.end = Checks.isSupported() ? 2 : 1;
        } else {
            this.end = 2;
        }
        return this.end;
    }

    /**
     * Sets the audio level clamped to 0..255 (300 becomes 255, -5 becomes 0) and, only when it
     * changes, updates playback to match, stores the level and saves state.
     */
    public static final void setVolume(int i) {
        int min = Math.min(Math.max(i, 0), 255);
        int current = AudioSettings.settings.level;
        if (min != current) {
            // Rising from 0 with entries in secondList restarts them at the new level; falling to
            // 0 resets the scene; both clear the redraw request.
            if (current == 0 && !ResourceRegistry.secondList.isEmpty()) {
                ClientScriptOps.restartParticles(min, ValueType.pendingFile);
                Zone.gameInstance.redrawRequested = false;
            } else if (min == 0) {
                MapRegion2.resetScene(0, 0);
                Zone.gameInstance.redrawRequested = false;
            } else {
                ArrayList firstList = ResourceRegistry.firstList;
                if (!firstList.isEmpty()) {
                    // Otherwise every non-null particle in firstList takes the level as alpha, and
                    // the first particle's active, unflipped animation also gets it as volume and
                    // speed.
                    for (Particle particle : (ArrayList<Particle>) firstList) {
                        if (particle != null) {
                            particle.alpha = min;
                        }
                    }
                    Particle particle2 = (Particle) ResourceRegistry.firstList.get(0);
                    if (particle2 != null) {
                        Synthesizer animation = particle2.animation;
                        if (animation != null && animation.isActive() && !particle2.flipped) {
                            particle2.animation.setVolume(min);
                            particle2.speed = min;
                        }
                    }
                }
            }
            // The level is stored after the branches, which compare against the old value.
            AudioSettings.settings.level = min;
            Animation.saveState();
        }
    }
}
