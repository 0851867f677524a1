/*
 * Opens a pumped socket connection, URL-encodes text, and reads a full 64-by-64 tile grid in the
 * format-0 layout. readHeader must run before decode, which checks the body's keys against the
 * stored layerCount and depth and sizes its planes from version. equals and hashCode use only
 * those two keys.
 */
package app.engine;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

import app.support.Listener;

public final class TerrainRegion extends SceneNode2 {

    public static ArchiveStore sharedReader;

    public static Listener openConnection(Socket socket) throws IOException {
        // The socket gets a 30 s read timeout, Nagle's algorithm disabled and 64 KiB buffers
        // before the pumps start.
        Listener connection = new Listener(15);
        connection.socket = socket;
        socket.setSoTimeout(30000);
        socket.setTcpNoDelay(true);
        socket.setReceiveBufferSize(65536);
        socket.setSendBufferSize(65536);

        InputStream in = socket.getInputStream();
        // Reads run on a daemon thread with a 40001-byte buffer, writes on a second daemon thread
        // with 5001 bytes; daemon threads do not keep the JVM alive.
        InputPump pm = new InputPump();
        pm.readPos = 0;
        pm.writePos = 0;
        pm.in = in;
        pm.capacity = 40001;
        pm.buffer = new byte[pm.capacity];
        // Every pump field is set before start, and Thread.start makes those writes visible to the
        // new thread.
        Thread t = new Thread(pm);
        pm.thread = t;
        t.setDaemon(true);
        t.start();
        connection.inputPump = pm;

        OutputStream out = socket.getOutputStream();
        OutputPump pmo = new OutputPump();
        pmo.readPos = 0;
        pmo.writePos = 0;
        pmo.out = out;
        pmo.capacity = 5001;
        pmo.buffer = new byte[pmo.capacity];
        Thread tw = new Thread(pmo);
        pmo.thread = tw;
        tw.setDaemon(true);
        tw.start();
        connection.outputPump = pmo;
        return connection;
    }

    /**
     * Letters, digits and . - * _ pass through unchanged, and a space becomes '+'. Every other
     * char becomes exactly one %XX escape of the byte from CharsetTable.charIndex.
     */
    public static String urlEncode(String input) {
        int l = input.length();
        StringBuilder sb = new StringBuilder(l);

        for (int i = 0; i < l; ++i) {
            char c = input.charAt(i);
            if (c >= 'a' && c <= 'z' || c >= 'A' && c <= 'Z' || c >= '0' && c <= '9') {
                sb.append(c);
            } else if (c == '.' || c == '-' || c == '*' || c == '_') {
                sb.append(c);
            } else if (c == 32) {
                sb.append('+');
            } else {
                // The byte is signed, but masking each nibble with 15 keeps the hex right: -23
                // gives %E9, with uppercase digits.
                byte b = CharsetTable.charIndex(c);
                sb.append('%');
                int ci = b >> 4 & 15;
                if (ci >= 10) {
                    sb.append((char) ('A' + (ci - 10)));
                } else {
                    sb.append((char) ('0' + ci));
                }
                ci = b & 15;
                if (ci >= 10) {
                    sb.append((char) ('A' + (ci - 10)));
                } else {
                    sb.append((char) ('0' + ci));
                }
            }
        }

        return sb.toString();
    }

    @Override
    public void decode(Reader buffer) {
        // version is capped at 4 and sets how many planes the arrays get.
        this.version = Math.min(this.version, 4);
        this.underlayIds = new short[1][64][64];
        overlayTypes = new short[this.version][64][64];
        shapeTypes = new byte[this.version][64][64];
        shapeRotations = new byte[this.version][64][64];
        locationLists = new Point3[this.version][64][64][];
        int v = buffer.readUnsignedByte();
        // Format byte 0 separates this whole-grid body from ObjectRegion's format 1.
        if (v != 0) {
            throw new IllegalStateException("");
        }
        int h = buffer.readUnsignedByte();
        int vr = buffer.readUnsignedByte();
        if (h != this.layerCount || vr != this.depth) {
            throw new IllegalStateException("");
        }
        // All 4096 tiles are read with x in the outer loop, so readTile consumes them column by
        // column.
        for (int i = 0; i < 64; i++) {
            for (int k = 0; k < 64; k++) {
                this.readTile(i, k, buffer);
            }
        }
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof TerrainRegion)) {
            return false;
        }
        TerrainRegion r = (TerrainRegion) obj;
        return r.layerCount == this.layerCount && r.depth == this.depth;
    }

    public void readHeader(Reader buffer) {
        // Unlike ObjectRegion's header, this one has no tileX, tileY or block coordinates.
        int k = buffer.readUnsignedByte();
        if (k != 0) {
            throw new IllegalStateException("");
        }
        this.flags = buffer.readUnsignedByte();
        this.version = buffer.readUnsignedByte();
        this.originX = buffer.readUnsignedShort();
        this.originY = buffer.readUnsignedShort();
        this.layerCount = buffer.readUnsignedShort();
        this.depth = buffer.readUnsignedShort();
        this.regionX = buffer.readSmartOrNegOne();
        this.regionY = buffer.readSmartOrNegOne();
    }

    @Override
    public int hashCode() {
        // Each of the two keys takes one byte; values above 255 overlap, but equals still compares
        // full values.
        return this.layerCount << 0 | this.depth << 8;
    }
}
