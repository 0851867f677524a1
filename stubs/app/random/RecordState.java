// Stand-in for the TLS library's digest-based random generator (DigestRandomGenerator), which
// makes the hello randoms: a state and a seed cycled through a digest (the JDK's, via
// app.crypto.CipherContext) with two counters.
package app.random;

import app.crypto.CipherContext;

public final class RecordState {
	private static final long CYCLE_COUNT = 10;

	/** The digest, an app.crypto.CipherContext. */
	public Object digest;
	public byte[] state;
	public long stateCounter;
	public byte[] seed;
	public long seedCounter;

	private CipherContext digest() {
		return (CipherContext) digest;
	}

	private void addCounter(long value) {
		for (int i = 0; i < 8; i++) {
			digest().update((byte) value);
			value >>>= 8;
		}
	}

	/** Mixes value into the seed. */
	public synchronized void addSeed(long value) {
		addCounter(value);
		digest().update(seed, 0, seed.length);
		digest().finish(0, seed);
	}

	private void cycleSeed() {
		digest().update(seed, 0, seed.length);
		addCounter(seedCounter++);
		digest().finish(0, seed);
	}

	private void generateState() {
		addCounter(stateCounter++);
		digest().update(state, 0, state.length);
		digest().update(seed, 0, seed.length);
		digest().finish(0, state);
		if (stateCounter % CYCLE_COUNT == 0) {
			cycleSeed();
		}
	}

	public synchronized void nextBytes(byte[] bytes) {
		int stateOffset = 0;
		generateState();
		for (int i = 0; i < bytes.length; i++) {
			if (stateOffset == state.length) {
				generateState();
				stateOffset = 0;
			}
			bytes[i] = state[stateOffset++];
		}
	}
}
