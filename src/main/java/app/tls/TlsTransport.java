/*
 * Bundles several unrelated jobs behind five untyped fields whose meaning depends on which
 * constructor ran. In the key-block role, transport and peer hold the write and read ciphers and
 * readState and writeState hold the write and read MACs; protect and unprotect then add and check
 * a MAC around the cipher, reseeding an 8-byte IV from the sequence number when encrypted is set.
 * In the HTTPS role, transport is the connection, readState the method, peer the headers and
 * writeState an optional body, and encrypted records that sendRequest has already configured the
 * connection. sortByKey treats peer, readState and writeState as parallel int, int and boolean
 * arrays. The static methods check that a cache file is writable and run table-lookup script
 * opcodes that share idIterator with game-state globals.
 */
package app.tls;

import app.crypto.CipherParams;
import app.crypto.CipherContext;
import app.crypto.RecordCipher;
import app.data.Payload;
import app.engine.BuildType;
import app.engine.ColumnIndex;
import app.engine.ColumnIndexLookup;
import app.engine.FeatureFlags;
import app.engine.FileLoader;
import app.engine.GameState;
import app.engine.HttpMethod;
import app.engine.ImageCache;
import app.engine.ImageCacheLookup;
import app.engine.StringCounters;
import app.engine.Opcode;
import app.engine.Reader;
import app.engine.PathState;
import app.engine.RegionLoader;
import app.engine.RequestContent;
import app.engine.ArchiveStore;
import app.engine.ScriptCounters;
import app.engine.ScriptCountersLookup;
import app.engine.SessionHost;
import app.engine.Tables;
import app.engine.TlsSocketFactory;
import app.engine.TypeLookup;
import app.engine.ValueType;
import app.http.Cache;
import app.keys.IvParams;
import app.keys.KeyMaterial;
import app.util.ByteArrays;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.URL;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

public final class TlsTransport implements RecordQueue {
    /**
     * Holds the write cipher, the HTTPS connection, the floor or the session host, depending on
     * the constructor.
     */
    public Object transport;
    public Object peer;
    /**
     * In the key-block role this turns on the per-record IV reset; in the HTTPS role it becomes
     * true once sendRequest has configured the connection.
     */
    public boolean encrypted;
    public Object readState;
    public Object writeState;
    /**
     * Cursor over the current row list. Opcodes 7500, 7504 and 7507 to 7510 set it, and 7501
     * advances it; it is null when the last search found no rows.
     */
    public static Iterator<Integer> idIterator;

    // The floor state of one Vorbis packet (AudioResetter.decodeSamples): transport is the floor,
    // encrypted says whether the packet uses it; peer, readState and writeState then take the
    // point x values, heights and used flags that sortByKey orders.
    public TlsTransport(app.engine.Codebook floor, boolean used) {
        this.transport = floor;
        this.encrypted = used;
    }

    /**
     * Leaves peer, readState and writeState null; only transport and the flag are set.
     */
    public TlsTransport(SessionHost host, boolean encrypted) {
        this.transport = host;
        this.encrypted = encrypted;
        this.peer = null;
        this.readState = null;
        this.writeState = null;
    }

    // Splits the key block into the two MAC keys followed by the two cipher keys.
    public TlsTransport(TlsSource context, RecordCipher writeCipher, RecordCipher readCipher, CipherContext writeDigest, CipherContext readDigest, int keySize, boolean encrypted) throws IOException {
        // Throws a NullPointerException when context is null, before any key material is derived.
        context.getClass();

        this.encrypted = encrypted;
        this.transport = writeCipher;
        this.peer = readCipher;

        // Total key block length is two cipher keys plus both MAC keys; for example, keySize 16
        // with two 20-byte digests gives 72 bytes.
        int i = keySize * 2 + writeDigest.digestSize() + readDigest.digestSize();
        byte[] keyBlock = TlsUtil.calculateKeyBlock(context, i);

        int i2 = 0;
        // The write MAC key takes the first writeDigest.digestSize() bytes of the block.
        TlsMac writeMac = new TlsMac(context, writeDigest, keyBlock, i2, i2 + writeDigest.digestSize());
        int i3 = 0 + writeDigest.digestSize();
        // The read MAC key follows directly after the write MAC key.
        TlsMac readMac = new TlsMac(context, readDigest, keyBlock, i3, readDigest.digestSize());
        int i4 = i3 + readDigest.digestSize();

        // The cipher keys come after both MAC keys, write key first; with the 72-byte example, the
        // write key is bytes 40 to 55 and the read key is bytes 56 to 71.
        CipherParams writeKey = new KeyMaterial(keyBlock, i4, keySize);
        int i6 = i4 + keySize;
        CipherParams readKey = new KeyMaterial(keyBlock, i6, keySize);
        int i8 = i6 + keySize;

        // The running offset must land exactly on the requested block length; otherwise a
        // TlsException with code 80 is thrown.
        if (i8 != i) {
            throw new TlsException((short) 80, null);
        }

        // The names are crossed: protect takes readState as its MAC and unprotect takes
        // writeState, so the write MAC must be stored in readState and the read MAC in writeState.
        this.readState = writeMac;
        this.writeState = readMac;

        this.transport = writeCipher;
        this.peer = readCipher;

        // When encrypted is set, both keys are wrapped with the same fresh 8-byte IV array;
        // protect and unprotect later reinitialise each cipher with an IV built from the sequence
        // number.
        if (encrypted) {
            byte[] iv = new byte[8];
            writeKey = new IvParams(writeKey, iv, 8);
            readKey = new IvParams(readKey, iv, 8);
        }

        // The write cipher is set to encrypt and the read cipher to decrypt.
        writeCipher.init(true, writeKey);
        readCipher.init(false, readKey);
    }

    // Opens an HTTPS connection; the custom socket factory is installed unless the flag is set.
    public TlsTransport(URL url, HttpMethod method, Cache headers, boolean useDefaultFactory) throws IOException {
        // encrypted starts false so that the first sendRequest applies the method, the headers and
        // the body.
        this.encrypted = false;
        this.transport = (HttpsURLConnection) url.openConnection();

        if (!useDefaultFactory) {
            // Creates one shared factory on first use; later connections reuse it.
            if (TlsSocketFactory.instance == null) {
                TlsSocketFactory.instance = new TlsSocketFactory();
            }
            ((HttpsURLConnection) this.transport).setSSLSocketFactory(TlsSocketFactory.instance);
        }

        // Only the method and the headers are set here; writeState, the body, stays null unless
        // assigned elsewhere.
        this.readState = method;
        this.peer = headers;
    }

    // Quicksort on the key array; the paired value and flag arrays move along with it.
    public void sortByKey(int from, int to) {
        // Partitions around the first element with both bounds inclusive: smaller keys move to the
        // front, while equal and larger keys stay to the right of the pivot. Slot pivotIndex acts
        // as a hole. For example, keys [5,3,8,1] become [3,3,8,1], then [3,1,8,8], and finally
        // [3,1,5,8] once the pivot is written back.
        if (from < to) {
            int pivotKey = ((int[]) this.peer)[from];
            int pivotValue = ((int[]) this.readState)[from];
            boolean pivotFlag = ((boolean[]) this.writeState)[from];
            int pivotIndex = from;
            for (int index = from + 1; index <= to; index++) {
                int key = ((int[]) this.peer)[index];
                // Each move shifts the key together with its value and flag, so the three arrays
                // stay aligned.
                if (key < pivotKey) {
                    ((int[]) this.peer)[pivotIndex] = key;
                    ((int[]) this.readState)[pivotIndex] = ((int[]) this.readState)[index];
                    ((boolean[]) this.writeState)[pivotIndex] = ((boolean[]) this.writeState)[index];
                    pivotIndex++;
                    ((int[]) this.peer)[index] = ((int[]) this.peer)[pivotIndex];
                    ((int[]) this.readState)[index] = ((int[]) this.readState)[pivotIndex];
                    ((boolean[]) this.writeState)[index] = ((boolean[]) this.writeState)[pivotIndex];
                }
            }
            ((int[]) this.peer)[pivotIndex] = pivotKey;
            ((int[]) this.readState)[pivotIndex] = pivotValue;
            ((boolean[]) this.writeState)[pivotIndex] = pivotFlag;
            // An already sorted range recurses once per element, because each partition leaves one
            // side empty.
            this.sortByKey(from, pivotIndex - 1);
            this.sortByKey(pivotIndex + 1, to);
        }
    }

    @Override
    public byte[] protect(long sequence, short type, byte[] input, int offset, int length) throws IOException {
        // Each record reinitialises the cipher without a key and with an IV that writeUint64 fills
        // from the sequence number, so records do not share a keystream position.
        if (this.encrypted) {
            RecordCipher cipher = (RecordCipher) this.transport;
            byte[] iv = new byte[8];
            TlsUtil.writeUint64(sequence, 0, iv);
            cipher.init(true, new IvParams(null, iv, 8));
        }

        // The output holds the encrypted payload followed by the encrypted MAC; for example, a
        // 100-byte payload with a 20-byte MAC gives 120 bytes.
        byte[] output = new byte[((TlsMac) this.readState).size + length];
        ((RecordCipher) this.transport).process(offset, length, 0, input, output);
        // The MAC covers the plaintext payload, not the ciphertext. The second process call writes
        // its output at offset length, just after the payload.
        byte[] mac = ((TlsMac) this.readState).calculateMac(sequence, type, input, offset, length);
        int macLength = mac.length;
        ((RecordCipher) this.transport).process(0, macLength, length, mac, output);
        return output;
    }

    @Override
    public byte[] unprotect(long sequence, short type, byte[] input, int length) throws IOException {
        if (this.encrypted) {
            RecordCipher cipher = (RecordCipher) this.peer;
            byte[] iv = new byte[8];
            TlsUtil.writeUint64(sequence, 0, iv);
            cipher.init(false, new IvParams(null, iv, 8));
        }

        int macSize = ((TlsMac) this.writeState).size;
        // A record shorter than the MAC cannot contain one, so code 50 is thrown before any
        // decryption.
        if (length < macSize) {
            throw new TlsException((short) 50, null);
        }

        int dataLength = length - macSize;
        // The whole record, MAC included, is decrypted in a single pass.
        byte[] decrypted = new byte[length];
        ((RecordCipher) this.peer).process(0, length, 0, input, decrypted);
        // The last macSize bytes hold the received MAC, and everything before them is the payload.
        byte[] receivedMac = ByteArrays.copyRange(decrypted, dataLength, length);
        byte[] expectedMac = ((TlsMac) this.writeState).calculateMac(sequence, type, decrypted, 0, dataLength);
        // Only the payload part is returned. On a mismatch, code 20 is thrown and no plaintext is
        // returned.
        if (ByteArrays.constantTimeEquals(receivedMac, expectedMac)) {
            return ByteArrays.copyRange(decrypted, 0, dataLength);
        }

        throw new TlsException((short) 20, null);
    }

    // Sets up method, headers and body on the first call, then connects.
    public boolean sendRequest() throws IOException {
        HttpsURLConnection httpsURLConnection = (HttpsURLConnection) transport;

        // On a repeated call the setup is skipped and connect is called again.
        if (!encrypted) {
            HttpMethod httpMethod = (HttpMethod) readState;
            httpsURLConnection.setRequestMethod(httpMethod.label);
            // Every header entry is copied onto the connection as a request property.
            Iterator<Map.Entry<String, String>> iterator = ((HashMap<String, String>) ((Cache) peer).headers).entrySet().iterator();

            while (iterator.hasNext()) {
                Map.Entry<String, String> entry = iterator.next();
                httpsURLConnection.setRequestProperty(entry.getKey(), entry.getValue());
            }

            // The connect timeout is 300000 ms, which is five minutes.
            httpsURLConnection.setConnectTimeout(300000);
            // A body is sent only when the method allows one and writeState has been set. A null
            // payload sends zero bytes; otherwise the payload's toString is encoded as UTF-8.
            if (httpMethod.hasBody && writeState != null) {
                httpsURLConnection.setDoOutput(true);
                ByteArrayOutputStream baos = new ByteArrayOutputStream();

                try {
                    Payload payload = (Payload) ((RequestContent) writeState).data;
                    baos.write(payload == null ? new byte[0] : payload.toString().getBytes("UTF-8"));
                    baos.writeTo(httpsURLConnection.getOutputStream());
                } catch (IOException exc) {
                    exc.printStackTrace();
                } finally {
                    try {
                        baos.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }

            // Redirects are not followed, so a 3xx status is returned as it is.
            httpsURLConnection.setInstanceFollowRedirects(false);
            this.encrypted = true;
        }

        httpsURLConnection.connect();
        // Returns true only when getResponseCode gives -1, which HttpURLConnection returns when
        // the response is not valid HTTP.
        return httpsURLConnection.getResponseCode() == -1;
    }

    // Opens the named file once to make sure it can be written, then remembers it.
    public static File openCacheFile(String name) {
        // FeatureFlags must be initialised first; otherwise a RuntimeException is thrown.
        if (!FeatureFlags.initialized) {
            throw new RuntimeException("");
        } else {
            Hashtable<String, File> files = FeatureFlags.openedFiles;
            File file = (File) files.get(name);
            // Files are cached by name, so a repeat call returns the same File without touching
            // the disk.
            if (file == null) {
                file = new File(FeatureFlags.baseDirectory, name);
                RandomAccessFile raf = null;

                try {
                    // The parent directory must already exist; this method does not create it.
                    File parent = new File(file.getParent());
                    if (!parent.exists()) {
                        throw new RuntimeException("");
                    } else {
                        // Mode "rw" creates the file if it is absent. Writing back the first byte
                        // read proves write access. On an empty file, read returns -1, and
                        // write(-1) stores its low byte 0xFF.
                        raf = new RandomAccessFile(file, "rw");
                        int firstByte = raf.read();
                        raf.seek(0L);
                        raf.write(firstByte);
                        raf.seek(0L);
                        raf.close();
                        files.put(name, file);
                        return file;
                    }
                } catch (Exception e) {
                    try {
                        if (raf != null) {
                            raf.close();
                        }
                    } catch (Exception ignored) {
                    }

                    throw new RuntimeException();
                }
            } else {
                return file;
            }
        }
    }

    // Table lookup opcodes; returns 2 for an opcode this handler does not take.
    public static int runInstruction(final int i) {
        // Opcodes 7500 and 7508 pop two ints. The top one goes to popValueOfType2 to get the
        // search value, and the next is the column. The matching rows become the current list;
        // 7500 also pushes how many there are.
        if (i == 7500 || i == 7508) {
            --ScriptCounters.intStackPointer;
            final Object value = Opcode.popValueOfType2(RegionLoader.idBuffer[ScriptCounters.intStackPointer]);
            --ScriptCounters.intStackPointer;
            final int column = RegionLoader.idBuffer[ScriptCounters.intStackPointer];
            final ColumnIndex index = ColumnIndexLookup.find(column);
            // The low bits of the column hold a 1-based tuple position, so 0 becomes -1.
            final int tupleIndex = (column & Tables.tupleMask) - 1;
            final List<Integer> rows = index.findRows(tupleIndex, value);
            ValueType.listeners = rows;
            if (rows != null) {
                final FileLoader loader = PathState.loader;
                // The bits above 12 identify the table. They are kept so that 7507 and 7509 can
                // check that they narrow a list from the same table.
                GameState.activeTableId = column >>> 12;
                TlsTransport.idIterator = ValueType.listeners.iterator();
                if (i == 7500) {
                    RegionLoader.idBuffer[ScriptCounters.intStackPointer] = ValueType.listeners.size();
                    ++ScriptCounters.intStackPointer;
                }
            }
            else {
                GameState.activeTableId = -1;
                TlsTransport.idIterator = null;
                if (i == 7500) {
                    RegionLoader.idBuffer[ScriptCounters.intStackPointer] = 0;
                    ++ScriptCounters.intStackPointer;
                }
            }
        }
        else if (i == 7501) {
            // Opcode 7501 pushes the next row id, or -1 when the rows are used up or no search is
            // active.
            if (TlsTransport.idIterator != null && TlsTransport.idIterator.hasNext()) {
                RegionLoader.idBuffer[ScriptCounters.intStackPointer] = TlsTransport.idIterator.next();
                ++ScriptCounters.intStackPointer;
            }
            else {
                RegionLoader.idBuffer[ScriptCounters.intStackPointer] = -1;
                ++ScriptCounters.intStackPointer;
            }
        }
        else if (i == 7502) {
            // Opcode 7502 pops a row, a column and a tuple index, then pushes the column's values.
            // Strings go onto the name stack and everything else onto the int stack.
            ScriptCounters.intStackPointer -= 3;
            final int rowId = RegionLoader.idBuffer[ScriptCounters.intStackPointer];
            final int column = RegionLoader.idBuffer[ScriptCounters.intStackPointer + 1];
            final int tuple = RegionLoader.idBuffer[ScriptCounters.intStackPointer + 2];
            final FileLoader loader = PathState.loader;
            // Column bits from 4 upward give the column id; the low bits give the tuple element
            // plus one.
            final int columnId = column >>> 4 & Tables.columnMask;
            final int end = column & Tables.tupleMask;
            final int start = end - 1;
            final ImageCache row = ImageCacheLookup.find(rowId);
            final ScriptCounters table = ScriptCountersLookup.find(column >>> 12);
            final int[] types = table.columnTypes[columnId];
            final int length = types.length;
            int to;
            int from;
            // A non-zero element pushes just that element; for example, end 2 pushes only
            // types[1]. Zero pushes every element of the tuple.
            if (start >= 0) {
                to = end;
                from = start;
                if (start >= types.length) {
                    throw new RuntimeException("Tuple index out-of-bounds. Requested: " + start + ", Max: " + length);
                }
            }
            else {
                to = types.length;
                from = 0;
            }
            Object[] values = null;
            if (row.tileData != null) {
                values = row.tileData[columnId];
            }
            // The row's own data comes first; the table's defaults are used only when the row has
            // none.
            if (values == null && table.defaultValues != null) {
                values = table.defaultValues[columnId];
            }
            // With no data at all, strings push an empty string, types 0 and 1 push 0, and other
            // types push -1.
            if (values == null) {
                for (int n = from; n < to; ++n) {
                    if (TypeLookup.typeOf(types[n]) == ValueType.STRING) {
                        RegionLoader.nameBuffer[StringCounters.stackSp++] = "";
                    }
                    else {
                        RegionLoader.idBuffer[ScriptCounters.intStackPointer++] = types[n] != 0 && types[n] != 1 ? -1 : 0;
                    }
                }
            }
            else {
                // Values are stored flat, with types.length entries per tuple; for example, 6
                // values with 3 types make 2 tuples, and tuple 1 starts at offset 3.
                final int tupleCount = values.length / types.length;
                if (tuple < 0 || tuple >= tupleCount) {
                    throw new RuntimeException();
                }
                for (int n = from; n < to; ++n) {
                    final int offset = tuple * types.length + n;
                    if (TypeLookup.typeOf(types[n]) == ValueType.STRING) {
                        RegionLoader.nameBuffer[StringCounters.stackSp++] = (String) values[offset];
                    }
                    else {
                        RegionLoader.idBuffer[ScriptCounters.intStackPointer++] = (Integer) values[offset];
                    }
                }
            }
        }
        else if (i == 7503) {
            // Opcode 7503 pushes the tuple count for a row's column, or 0 when neither the row nor
            // the defaults have data.
            ScriptCounters.intStackPointer -= 2;
            final int rowId = RegionLoader.idBuffer[ScriptCounters.intStackPointer];
            final int column = RegionLoader.idBuffer[ScriptCounters.intStackPointer + 1];
            final FileLoader loader = PathState.loader;
            final int columnId = column >>> 4 & Tables.columnMask;
            final ImageCache row = ImageCacheLookup.find(rowId);
            final ScriptCounters table = ScriptCountersLookup.find(column >>> 12);
            final int[] types = table.columnTypes[columnId];
            Object[] values = null;
            if (row.tileData != null) {
                values = row.tileData[columnId];
            }
            if (values == null && table.defaultValues != null) {
                values = table.defaultValues[columnId];
            }
            int tupleCount;
            if (values != null) {
                tupleCount = values.length / types.length;
            }
            else {
                tupleCount = 0;
            }
            RegionLoader.idBuffer[ScriptCounters.intStackPointer++] = tupleCount;
        }
        else if (i == 7504 || i == 7510) {
            // Opcodes 7504 and 7510 pop a table id. When indexCache has no index for it, the index
            // is loaded from the archive and decoded. 7504 also pushes the row count.
            --ScriptCounters.intStackPointer;
            final int tableId = RegionLoader.idBuffer[ScriptCounters.intStackPointer];
            ColumnIndex index = (ColumnIndex) GameState.indexCache.get(tableId);
            if (index == null) {
                final ArchiveStore archive = BuildType.archive;
                index = new ColumnIndex();
                final byte[] loadFile = archive.loadFile(tableId, 0, null);
                index.decode(new Reader(loadFile));
            }
            // The rows that findRows returns for position 0 and value 0 become the current list.
            ValueType.listeners = index.findRows(0, 0);
            int size = 0;
            if (ValueType.listeners != null) {
                GameState.activeTableId = tableId;
                TlsTransport.idIterator = ValueType.listeners.iterator();
                size = ValueType.listeners.size();
            }
            else {
                GameState.activeTableId = -1;
                TlsTransport.idIterator = null;
            }
            if (i == 7504) {
                RegionLoader.idBuffer[ScriptCounters.intStackPointer++] = size;
            }
        }
        else if (i == 7505) {
            // Opcode 7505 pops a row id and pushes that row's tileCount.
            final ImageCache row = ImageCacheLookup.find(RegionLoader.idBuffer[--ScriptCounters.intStackPointer]);
            RegionLoader.idBuffer[ScriptCounters.intStackPointer++] = row.tileCount;
        }
        else if (i == 7506) {
            // Opcode 7506 reads the current list by position and pushes -1 when there is no list
            // or the position is out of range.
            final int position = RegionLoader.idBuffer[--ScriptCounters.intStackPointer];
            int result;
            if (ValueType.listeners != null && position >= 0 && position < ValueType.listeners.size()) {
                result = (Integer) ValueType.listeners.get(position);
            }
            else {
                result = -1;
            }
            RegionLoader.idBuffer[ScriptCounters.intStackPointer++] = result;
        }
        else {
            // Any opcode outside 7500 to 7510 returns 2 without touching either stack.
            if (i != 7507 && i != 7509) {
                return 2;
            }
            --ScriptCounters.intStackPointer;
            final Object value = Opcode.popValueOfType2(RegionLoader.idBuffer[ScriptCounters.intStackPointer]);
            --ScriptCounters.intStackPointer;
            final int column = RegionLoader.idBuffer[ScriptCounters.intStackPointer];
            final ColumnIndex index = ColumnIndexLookup.find(column);
            final FileLoader loader = PathState.loader;
            // Opcodes 7507 and 7509 narrow the current list and require the column to belong to
            // the same table as that list.
            if (column >>> 12 != GameState.activeTableId) {
                throw new RuntimeException();
            }
            if (ValueType.listeners != null && !ValueType.listeners.isEmpty()) {
                final int tupleIndex = (column & Tables.tupleMask) - 1;
                final List<Integer> rows = index.findRows(tupleIndex, value);
                // The list is copied before narrowing, so the list object that findRows returned
                // earlier is not modified.
                ValueType.listeners = new LinkedList<Integer>(ValueType.listeners);
                if (rows != null) {
                    ValueType.listeners.retainAll(rows);
                }
                else {
                    ValueType.listeners.clear();
                }
                TlsTransport.idIterator = ValueType.listeners.iterator();
                if (i == 7507) {
                    RegionLoader.idBuffer[ScriptCounters.intStackPointer++] = ValueType.listeners.size();
                }
            }
            else {
                // Narrowing with no current list, or an empty one, throws.
                throw new RuntimeException();
            }
        }
        // A return of 1 tells the caller that the opcode was handled.
        return 1;
    }
}
