/*
 * Batches queued outgoing packets into one send buffer and hands it to a Listener. enqueue records
 * each packet's written length and rewinds it. flush copies whole requests in queue order while
 * they fit, recycles their byte arrays and keeps up to 300 spent ClickHandlers for reuse.
 * pendingBytes tracks the total still queued, and flush does nothing until it is positive and a
 * listener is set.
 */
package app.engine;

import app.support.Listener;
import java.io.IOException;

public final class PacketSender {
    public Opcode inputState;

    public Opcode clickState;

    public Opcode hoverState;

    public Opcode focusState;

    public HuffmanTable textSource;

    public LinkedNodeList queue;

    public int pendingBytes;

    public int sentCount;

    public Listener scene;

    public BitStream chatState;

    public Reader buffer;

    public boolean connected;

    public int frameCount;

    public int retryCount;

    /**
     * The send buffer matches the sending pump (5000 bytes), the receive buffer the receiving
     * pump (40000 bytes).
     */
    public PacketSender() {
        queue = new LinkedNodeList();
        buffer = new Reader(5000);
        chatState = new BitStream(40000);
    }

    static public final void showLogoutReason(final int i) {
        // The handshake is always reset. Codes other than 1 and 2 change neither the mode nor the
        // message.
        ClientHandshake.resetHandshake();
        if (i == 1) {
            ItemComparator.setMode(24);
            SceneLoader.setConfig("", "You were disconnected from the server.", "");
        } else if (i == 2) {
            ItemComparator.setMode(24);
            SceneLoader.setConfig("The game servers are currently being updated.", "Please wait a few minutes and try again.", "");
        }
    }

    public final void flush() throws IOException {
        if (scene != null && pendingBytes > 0) {
            Reader writer = buffer;
            // The writer is rewound on each flush, so a send carries only this batch.
            writer.position = 0;

            ClickHandler req;

            while ((req = (ClickHandler) queue.removeFirst()) != null) {
                // Stops at the first request that does not fit the space left. removeFirst leaves it
                // linked, so it stays at the head of the queue for the next flush.
                if (req.size > writer.data.length - writer.position) {
                    break;
                }

                writer.writeBytes(req.size, req.packet.data);
                pendingBytes -= req.size;
                // A request is unlinked only after its bytes have been copied and counted off
                // pendingBytes.
                req.unlink();

                byte[] data = req.packet.data;
                Reader packet = req.packet;

                if (data != null) {
                    ScriptJob.recycleBuffer(data);
                }

                // Clearing data keeps a pooled handler from still pointing at the recycled array.
                packet.data = null;

                // Only the first 300 spent handlers are pooled; the rest are dropped.
                if (ClickHandler.clickCount < 300) {
                    ClickHandler.pool[ClickHandler.clickCount++] = req;
                }
            }

            scene.flushBuffer(writer.position, writer.data);
            sentCount = 0;
        }
    }

    public final void enqueue(final ClickHandler result) {
        queue.linkLast(result);
        Reader writer = result.packet;
        // The packet's write position is taken as its length. The packet is then rewound to 0, so
        // more writes before the flush would overwrite it from the start.
        int savedPosition = result.size = writer.position;
        writer.position = 0;
        pendingBytes += savedPosition;
    }

    public final void setScene(final Listener scene) {
        this.scene = scene;
    }
}
