// Stand-in for two small TLS library classes merged under one name: the null record cipher
// (kind constructor; l and m are the write and read MACs, null for none) and the resumable
// session (id constructor; l is the session id, m the saved parameters).
package com.google.android.gms.internal.measurement;

import app.tls.RecordQueue;
import app.tls.SessionParams;
import app.tls.TlsException;
import app.tls.TlsMac;
import app.util.ByteArrays;

import java.io.IOException;

public final class I1_2 implements RecordQueue {
	public final int kind;
	public Object l;
	public Object m;

	public I1_2(int kind, boolean unused) {
		this.kind = kind;
	}

	public I1_2(byte[] sessionId, SessionParams parameters) {
		this.kind = 0;
		this.l = sessionId;
		this.m = parameters;
	}

	@Override
	public byte[] protect(long sequence, short type, byte[] input, int offset, int length) throws IOException {
		TlsMac writeMac = (TlsMac) l;
		if (writeMac == null) {
			return ByteArrays.copyRange(input, offset, offset + length);
		}
		byte[] mac = writeMac.calculateMac(sequence, type, input, offset, length);
		byte[] output = new byte[length + mac.length];
		System.arraycopy(input, offset, output, 0, length);
		System.arraycopy(mac, 0, output, length, mac.length);
		return output;
	}

	@Override
	public byte[] unprotect(long sequence, short type, byte[] input, int length) throws IOException {
		TlsMac readMac = (TlsMac) m;
		if (readMac == null) {
			return ByteArrays.copyRange(input, 0, length);
		}
		int dataLength = length - readMac.size;
		if (dataLength < 0) {
			throw new TlsException((short) 50, null);
		}
		byte[] expected = readMac.calculateMac(sequence, type, input, 0, dataLength);
		if (!ByteArrays.constantTimeEquals(expected, ByteArrays.copyRange(input, dataLength, length))) {
			throw new TlsException((short) 20, null);
		}
		return ByteArrays.copyRange(input, 0, dataLength);
	}
}
