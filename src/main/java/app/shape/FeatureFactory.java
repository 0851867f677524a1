/*
 * Builds record-protection and engine objects from integer codes, reads numbered flag values,
 * reports the wall-clock time, delegates component creation, and compares two version numbers for
 * a client. createEngine is the main path: it picks engine objects for the cipher code, calls
 * selectParams for the hash code, and passes both to a record class together with the stream. The
 * two static builders give each direction of a connection its own freshly allocated engine. The
 * instance's only state is kind, which picks the branch getValue reads.
 */
package app.shape;

import app.compat.ViewHelperApi30;
import app.components.ComponentContainer;
import app.crypto.CipherContext;
import app.display.Cache;
import app.engines.BlockMode;
import app.engines.Counter;
import app.engines.FastHasher;
import app.engines.Hasher;
import app.engines.Layout;
import app.engines.Params;
import app.engines.Sbox;
import app.inject.ValueProvider;
import app.legacy.ViewHelper;
import app.util.ByteQueue;
import app.modes.CbcState;
import app.modes.CtrState;
import app.modes.GcmState;
import app.keys.IvParams;
import app.keys.KeyMaterial;
import app.platform.ClientState;
import app.platform.IntProvider;
import app.platform.SessionFactory;
import app.support.AeadCipher;
import app.support.ComponentFactory;
import app.tls.RecordQueue;
import app.tls.TlsException;
import app.tls.TlsRecordCipher;
import app.tls.TlsMac;
import app.tls.TlsSource;
import app.tls.TlsTransport;
import app.tls.TlsUtil;
import runtime.ops.Pair;

import android.content.Context;
import android.os.Build;
import android.view.View;

import com.google.android.gms.internal.measurement.G3_2;
import com.google.android.gms.internal.measurement.I1_2;
import com.google.android.gms.internal.measurement.I3_2;
import com.google.android.gms.internal.measurement.L3_2;
import com.google.android.gms.internal.measurement.N3_2;
import com.google.android.gms.internal.measurement.W2_2;
import com.google.android.gms.internal.measurement.X3_2;
import com.google.android.gms.internal.measurement.Y2_2;
import com.google.android.gms.internal.measurement.Z3_2;
import com.google.android.gms.internal.measurement.c3_2;
import com.google.android.gms.internal.measurement.d4_2;
import com.google.android.gms.internal.measurement.e3_2;
import com.google.android.gms.internal.measurement.f4_2;
import com.google.android.gms.internal.measurement.h3_2;
import com.google.android.gms.internal.measurement.j3_2;
import com.google.android.gms.internal.measurement.j4;
import com.google.android.gms.internal.measurement.l4;
import com.google.android.gms.internal.measurement.n3_2;
import com.google.android.gms.internal.measurement.p3_2;
import com.google.firebase.analytics.connector.internal.AnalyticsConnectorRegistrar;

import java.io.IOException;

public class FeatureFactory implements ValueProvider, ComponentFactory, SessionFactory, Pair {
  public static FeatureFactory instance;
  /**
   * Picks the branch in getValue; the View constructor sets it to 2, which has no case there and
   * so reaches the default branch.
   */
  public final int kind;
  public FeatureFactory(int kind) {
    this.kind = kind;
  }

  /**
   * Wraps a BlockMode with no key in a GcmState that has empty input and output queues, a block
   * size of 16 and a 16-byte state array. Each call allocates new objects, so the encrypt and
   * decrypt sides built in createEngine share no buffers.
   */
  public static GcmState newGcmCipher() {
    BlockMode engine = new BlockMode();
    engine.key = null;

    GcmState aead = new GcmState();
    aead.input = new ByteQueue();
    aead.output = new ByteQueue();
    aead.block = engine;
    aead.blockSize = 16;
    aead.state = new byte[16];
    return aead;
  }

  /**
   * Returns an Sbox whose initialized flag is false and whose int arrays of 96, 8, 12 and 4
   * entries start zero-filled. Every call gives a separate instance, so each direction in
   * createEngine gets its own tables.
   */
  public static Sbox newCipherTables() {
    Sbox t = new Sbox();
    t.initialized = false;
    t.schedule = new int[96];
    t.state = new int[8];
    t.tmp = new int[12];
    t.counter = new int[4];
    return t;
  }

  /**
   * Code 0 returns null, meaning no digest, and codes 1 to 5 map to TlsUtil ids 1, 2, 4, 5 and 6.
   * For example, selectParams(3) calls newCipherContext(4), because id 3 is skipped. Any other
   * code throws TlsException with code 80.
   */
  public static CipherContext selectParams(int algorithm) throws TlsException {
    switch (algorithm) {
      case 0:  return null;
      case 1:  return TlsUtil.newCipherContext((short) 1);
      case 2:  return TlsUtil.newCipherContext((short) 2);
      case 3:  return TlsUtil.newCipherContext((short) 4);
      case 4:  return TlsUtil.newCipherContext((short) 5);
      case 5:  return TlsUtil.newCipherContext((short) 6);
      default: throw new TlsException((short) 80, null);
    }
  }

  /**
   * Every case builds one engine for encrypting and a separate one for decrypting. Cases that use
   * a digest call selectParams(hash) twice, so each direction owns its own context. Only codes 0,
   * 2, 7 to 20 and 100 to 102 are handled, and all others throw. Cases 10, 11, 15 to 20 and 102
   * never read hash.
   */
  public RecordQueue createEngine(TlsSource stream, int cipher, int hash) throws IOException {
    switch (cipher) {
      case 0: {
        // If hash is 0, both contexts are null, and the branch returns the record with no MACs.
        CipherContext writeDigest = selectParams(hash);
        CipherContext readDigest = selectParams(hash);
        I1_2 nullCipher = new I1_2(18, false);
        // Throws when exactly one of the two contexts is null, before any key bytes are read from
        // the stream.
        if ((writeDigest == null) != (readDigest == null)) {
          throw new TlsException((short) 80, null);
        }
        TlsMac writeMac = null;
        TlsMac readMac;
        if (writeDigest != null) {
          // both MAC keys are cut from one key block
          int writeSize = writeDigest.size();
          // The write MAC takes the first writeSize bytes of one block read from the stream, and
          // the read MAC takes the rest. For example, with two 20-byte sizes, 40 bytes are read:
          // offsets 0 to 19 go to the write MAC and 20 to 39 to the read MAC.
          int keyBlockSize = readDigest.size() + writeSize;
          byte[] keyBlock = TlsUtil.readBytes(stream, keyBlockSize);
          writeMac = new TlsMac(stream, writeDigest, keyBlock, 0, writeDigest.size());
          int readOffset = writeDigest.size();
          readMac = new TlsMac(stream, readDigest, keyBlock, readOffset, readDigest.size());
          // Confirms that the read slice ends exactly at the end of the key block.
          if (readDigest.size() + readOffset != keyBlockSize) {
            throw new TlsException((short) 80, null);
          }
        } else {
          readMac = null;
        }
        // The write MAC goes in l and the read MAC in m; both stay null when hash is 0.
        nullCipher.l = writeMac;
        nullCipher.m = readMac;
        return nullCipher;
      }
      case 2: {
        // Each direction gets a Layout with no key and a zero offset and length. The record is
        // built with 16 and false, whereas cases 100 and 101 use 32 and true.
        Layout encryptCipher = new Layout();
        encryptCipher.key = null;
        encryptCipher.offset = 0;
        encryptCipher.length = 0;
        Layout decryptCipher = new Layout();
        decryptCipher.key = null;
        decryptCipher.offset = 0;
        decryptCipher.length = 0;
        return new TlsTransport(stream, encryptCipher, decryptCipher, selectParams(hash), selectParams(hash), 16, false);
      }
      case 7: {
        // Only this case wraps Params objects in CbcState and passes 24 as the final size.
        Params encryptCipher = new Params();
        encryptCipher.key = null;
        encryptCipher.iv = null;
        encryptCipher.tag = null;
        CbcState encryptMode = new CbcState(encryptCipher);
        Params decryptCipher = new Params();
        decryptCipher.key = null;
        decryptCipher.iv = null;
        decryptCipher.tag = null;
        CbcState decryptMode = new CbcState(decryptCipher);
        return new TlsRecordCipher(stream, encryptMode, decryptMode, selectParams(hash), selectParams(hash), 24);
      }
      case 8: {
        // Cases 8 and 9 build the same BlockMode-in-CbcState pair and differ only in the final
        // argument, 16 or 32.
        BlockMode encryptCipher = new BlockMode();
        encryptCipher.key = null;
        CbcState encryptMode = new CbcState(encryptCipher);
        BlockMode decryptCipher = new BlockMode();
        decryptCipher.key = null;
        CbcState decryptMode = new CbcState(decryptCipher);
        return new TlsRecordCipher(stream, encryptMode, decryptMode, selectParams(hash), selectParams(hash), 16);
      }
      case 9: {
        BlockMode encryptCipher = new BlockMode();
        encryptCipher.key = null;
        CbcState encryptMode = new CbcState(encryptCipher);
        BlockMode decryptCipher = new BlockMode();
        decryptCipher.key = null;
        CbcState decryptMode = new CbcState(decryptCipher);
        return new TlsRecordCipher(stream, encryptMode, decryptMode, selectParams(hash), selectParams(hash), 32);
      }
      case 10: {
        // Cases 10 and 11 use CtrState over BlockMode with no digests. The AeadCipher arguments
        // are 16,16 here and 32,16 in case 11.
        BlockMode encryptCipher = new BlockMode();
        encryptCipher.key = null;
        CtrState encryptMode = new CtrState(encryptCipher);
        BlockMode decryptCipher = new BlockMode();
        decryptCipher.key = null;
        CtrState decryptMode = new CtrState(decryptCipher);
        return new AeadCipher(stream, encryptMode, decryptMode, 16, 16);
      }
      case 11: {
        BlockMode encryptCipher = new BlockMode();
        encryptCipher.key = null;
        CtrState encryptMode = new CtrState(encryptCipher);
        BlockMode decryptCipher = new BlockMode();
        decryptCipher.key = null;
        CtrState decryptMode = new CtrState(decryptCipher);
        return new AeadCipher(stream, encryptMode, decryptMode, 32, 16);
      }
      case 12: {
        // Reassigning aesEngine after the first CbcState is built leaves the encrypt side holding
        // the first instance and gives the decrypt side a second one.
        Sbox aesEngine = newCipherTables();
        CbcState encryptCipher = new CbcState(aesEngine);
        aesEngine = newCipherTables();
        CbcState decryptCipher = new CbcState(aesEngine);
        return new TlsRecordCipher(stream, encryptCipher, decryptCipher, selectParams(hash), selectParams(hash), 16);
      }
      case 13: {
        Sbox aesEngine = newCipherTables();
        CbcState encryptCipher = new CbcState(aesEngine);
        aesEngine = newCipherTables();
        CbcState decryptCipher = new CbcState(aesEngine);
        return new TlsRecordCipher(stream, encryptCipher, decryptCipher, selectParams(hash), selectParams(hash), 32);
      }
      case 14: {
        // Same layout as cases 12 and 13, with a new Counter for each direction and a final size
        // of 16.
        Counter desEngine = new Counter();
        CbcState encryptCipher = new CbcState(desEngine);
        desEngine = new Counter();
        CbcState decryptCipher = new CbcState(desEngine);
        return new TlsRecordCipher(stream, encryptCipher, decryptCipher, selectParams(hash), selectParams(hash), 16);
      }
      case 15: {
        // Cases 15 to 18 all pair two newGcmCipher instances and vary only the two AeadCipher
        // ints: 16,16; 16,8; 32,16; and 32,8.
        GcmState encryptCipher = newGcmCipher();
        GcmState decryptCipher = newGcmCipher();
        return new AeadCipher(stream, encryptCipher, decryptCipher, 16, 16);
      }
      case 16: {
        GcmState encryptCipher = newGcmCipher();
        GcmState decryptCipher = newGcmCipher();
        return new AeadCipher(stream, encryptCipher, decryptCipher, 16, 8);
      }
      case 17: {
        GcmState encryptCipher = newGcmCipher();
        GcmState decryptCipher = newGcmCipher();
        return new AeadCipher(stream, encryptCipher, decryptCipher, 32, 16);
      }
      case 18: {
        GcmState encryptCipher = newGcmCipher();
        GcmState decryptCipher = newGcmCipher();
        return new AeadCipher(stream, encryptCipher, decryptCipher, 32, 8);
      }
      case 19: {
        // Cases 19 and 20 put a fresh Sbox under CtrState for each direction and pass 16,16 or
        // 32,16.
        Sbox aesEngine = newCipherTables();
        CtrState encryptCipher = new CtrState(aesEngine);
        aesEngine = newCipherTables();
        CtrState decryptCipher = new CtrState(aesEngine);
        return new AeadCipher(stream, encryptCipher, decryptCipher, 16, 16);
      }
      case 20: {
        Sbox aesEngine = newCipherTables();
        CtrState encryptCipher = new CtrState(aesEngine);
        aesEngine = newCipherTables();
        CtrState decryptCipher = new CtrState(aesEngine);
        return new AeadCipher(stream, encryptCipher, decryptCipher, 32, 16);
      }
      case 100: {
        // Cases 100 and 101 give each direction its own Hasher, built with 12 or 20, and pass 32
        // and true to TlsTransport.
        Hasher digest = new Hasher(12);
        Hasher digest2 = new Hasher(12);
        CipherContext encryptCipher = selectParams(hash);
        CipherContext decryptCipher = selectParams(hash);
        return new TlsTransport(stream, digest, digest2, encryptCipher, decryptCipher, 32, true);
      }
      case 101: {
        Hasher digest = new Hasher(20);
        Hasher digest3 = new Hasher(20);
        CipherContext encryptCipher = selectParams(hash);
        CipherContext decryptCipher = selectParams(hash);
        return new TlsTransport(stream, digest, digest3, encryptCipher, decryptCipher, 32, true);
      }
      case 102: {
        Cache backend = new Cache(7);
        // The support check runs before any key bytes are read, so a rejected stream throws with
        // nothing consumed by this method.
        if (!TlsUtil.isSupported(stream)) {
          throw new TlsException((short) 80, null);
        } else {
          backend.transport = stream;
          // The 64 bytes split into two 32-byte keys. The first initialises readCipher with true
          // and the second initialises writeCipher with false. The same 8-byte array object is
          // passed as the IV to both.
          byte[] keyblock = TlsUtil.readBytes(stream, 64);
          KeyMaterial key1 = new KeyMaterial(keyblock,  0, 32);
          KeyMaterial key2 = new KeyMaterial(keyblock, 32, 32);
          Hasher readCipher = new FastHasher(20);
          backend.readCipher = readCipher;
          Hasher writeCipher = new FastHasher(20);
          backend.writeCipher = writeCipher;
          byte[] iv = new byte[8];
          readCipher.init(true, new IvParams(key1, iv, 8));
          writeCipher.init(false, new IvParams(key2, iv, 8));
          return backend;
        }
      }
      default:
        throw new TlsException((short) 80, null);
    }
  }

  @Override
  public Object getValue() {
    switch (this.kind) {
      case 8:
        W2_2.j.get();
        return ((Long) Y2_2.a.a()).longValue();
      case 9:
        d4_2.j.get();
        return ((Boolean) f4_2.j.a()).booleanValue();
      case 10:
        d4_2.j.get();
        return ((Boolean) f4_2.i.a()).booleanValue();
      case 11:
        d4_2.j.get();
        return ((Boolean) f4_2.k.a()).booleanValue();
      case 12:
        j4.j.get();
        return ((Boolean) l4.a.a()).booleanValue();
      case 13:
        n3_2.j.get();
        return ((Boolean) p3_2.c.a()).booleanValue();
      case 14:
        L3_2.j.get();
        return ((Boolean) N3_2.a.a()).booleanValue();
      case 15:
        W2_2.j.get();
        return (int) ((Long) Y2_2.V.a()).longValue();
      case 16:
        h3_2.j.get();
        return ((Boolean) j3_2.a.a()).booleanValue();
      case 17:
        G3_2.j.get();
        return ((Boolean) I3_2.a.a()).booleanValue();
      case 18:
        d4_2.j.get();
        return ((Boolean) f4_2.f.a()).booleanValue();
      case 19:
        W2_2.j.get();
        return (int) ((Long) Y2_2.S.a()).longValue();
      case 20:
        W2_2.j.get();
        return (int) ((Long) Y2_2.Y.a()).longValue();
      case 21:
        W2_2.j.get();
        return ((Long) Y2_2.d0.a()).longValue();
      case 22:
        c3_2.j.get();
        return ((Boolean) e3_2.b.a()).booleanValue();
      case 23:
        W2_2.j.get();
        return ((Long) Y2_2.x.a()).longValue();
      case 24:
        W2_2.j.get();
        return ((Long) Y2_2.w.a()).longValue();
      case 25:
        c3_2.j.get();
        return ((Boolean) e3_2.c.a()).booleanValue();
      case 26:
        W2_2.j.get();
        return (int) ((Long) Y2_2.a0.a()).longValue();
      case 27:
        W2_2.j.get();
        return (int) ((Long) Y2_2.r.a()).longValue();
      case 28:
        W2_2.j.get();
        return ((Long) Y2_2.D.a()).longValue();
      default:
        X3_2.j.get();
        return ((Long) Z3_2.b.a()).longValue();
    }
  }

  @Override
  public long now() {
    return System.currentTimeMillis();
  }

  @Override
  public Object createComponent(ComponentContainer container) {
    return AnalyticsConnectorRegistrar._lambda$getComponents$0(container);
  }

  @Override
  public ClientState open(Context context, String str, IntProvider p) {
    ClientState client = new ClientState();
    client.versionMajor = p.getInt(context, str);
    int remoteVersion = 0;
    if (client.versionMajor != 0) {
      remoteVersion = p.getIntWithFlag(context, str, false);
      client.versionMinor = remoteVersion;
    } else {
      remoteVersion = p.getIntWithFlag(context, str, true);
      client.versionMinor = remoteVersion;
    }
    if (client.versionMajor == 0 && remoteVersion == 0){
      client.versionPatch = 0;
    } else if (client.versionMajor < remoteVersion) {
      client.versionPatch = 1;
    } else {
      client.versionPatch = -1;
    }
    return client;
  }

  public FeatureFactory(View view) {
    this.kind = 2;
    // the helper is built for its side effects on the view only
    if (Build.VERSION.SDK_INT >= 30) {
      new ViewHelperApi30(view);
    } else {
      new ViewHelper(view);
    }
  }
}
