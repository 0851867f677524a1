/*
 * Adapts a TlsSocket to the SSLSession interface and also holds two static client routines that
 * share GameState. As a session it reports only the peer certificates kept by the wrapped socket;
 * most other methods throw UnsupportedOperationException, and the rest return 0 or null.
 * handleInput turns clicks, drags and wheel movement over a vertical scrollbar into a new
 * dataState.anchorY, then calls ViewRefresher.refresh. resetGameState empties the outgoing packet
 * queue, clears session, player and actor state, and then queues one packet carrying the display
 * mode and canvas size.
 */
package app.engine;

import java.security.Principal;
import java.security.cert.Certificate;

import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSessionContext;
import javax.security.cert.X509Certificate;

public final class GameSession implements SSLSession{

	public final TlsSocket handshake;

	public GameSession(TlsSocket handshake) {
		this.handshake = handshake;
	}

	public static final void handleInput(Element dataState, int anchorX, int anchorY, int height, int width, int mouseX, int mouseY) {
		// A drag that hit the track on the previous call widens the track's hit area by 32 pixels
		// on each side, so the drag holds when the pointer drifts sideways.
		if (GameState.draggingScrollbar) {
			GameState.scrollbarWidth = 32;
		}
		else {
			GameState.scrollbarWidth = 0;
		}

		// The flag is cleared on every call and set again only when the track is hit, so a drag
		// ends on the first call where the pointer misses the track.
		GameState.draggingScrollbar = false;
		int scrollIncrement;

		// Clicks count for event type 1, and also for type 4 while RequestTask.initialized is
		// false.
		if (ValueType.eventType == 1 || !RequestTask.initialized && ValueType.eventType == 4) {
			// The top 16 by 16 arrow moves the view up by 4, and the bottom arrow moves it down by
			// 4.
			if (mouseX >= anchorX && mouseX < anchorX + 16 && mouseY >= anchorY && mouseY < anchorY + 16) {
				dataState.anchorY -= 4;
				ViewRefresher.refresh(dataState);
			} else if (mouseX >= anchorX && mouseX < anchorX + 16 && mouseY >= anchorY + height - 16 && mouseY < anchorY + height) {
				dataState.anchorY += 4;
				ViewRefresher.refresh(dataState);
			} else if (mouseX >= anchorX - GameState.scrollbarWidth && mouseX < anchorX + GameState.scrollbarWidth + 16 && mouseY >= anchorY + 16 && mouseY < anchorY + height - 16) {
				// Here width is used as the content length. With height 100 and width 400, the
				// track is 68, the thumb is 100*68/400 = 17, and a click 60 pixels below anchorY
				// gives offset 60-16-8 = 36, so anchorY = 300*36/51 = 211.
				scrollIncrement = height - 32;
				int thumbHeight = height * scrollIncrement / width;
				// The thumb never drops below 8 pixels, however long the content is.
				if (thumbHeight < 8) {
					thumbHeight = 8;
				}
				int thumbOffset = mouseY - anchorY - 16 - thumbHeight / 2;
				int scrollableRange = scrollIncrement - thumbHeight;
				dataState.anchorY = (width - height) * thumbOffset / scrollableRange;
				ViewRefresher.refresh(dataState);
				GameState.draggingScrollbar = true;
			}
		}

		// Each wheel step moves the view by 45. The hit area reaches paddingTop pixels left of the
		// bar, so it also covers the content beside it.
		if (GameState.scrollDelta != 0 && mouseX >= anchorX - dataState.paddingTop && mouseY >= anchorY && mouseX < anchorX + 16 && mouseY <= anchorY + height) {
			dataState.anchorY += GameState.scrollDelta * 45;
			ViewRefresher.refresh(dataState);
		}

	}

   public static void resetGameState() {
      PacketSender session = GameState.session;

      // Each pass unlinks the first node after the sentinel. When sentinel.next is the sentinel
      // itself the queue is empty, and the reset runs once and returns.
      while (true) {
         LinkedNode outgoing = session.queue.sentinel;
         LinkedNode pacman = outgoing.next;
         if (pacman == outgoing) {
            session.pendingBytes = 0;
            session.chatState.position = 0;
            session.inputState = null;
            session.clickState = null;
            session.hoverState = null;
            session.focusState = null;
            session.retryCount = 0;
            session.frameCount = 0;
            GameState.serial = 0;
            GameState.pendingLoads = 0;
            GameState.connectionReady = false;
            GameState.lastInputTime = 0;
            GameState.lastPingTime = 0;

            // All 2048 player slots are cleared.
            for (int k = 0; k < 2048; ++k) {
               GameState.players[k] = null;
            }

            // With no players, the player info's lists start over as at the first login: none
            // listed or hidden, each index's flags and region position cleared
            // (RegionLoader.decodeLocs, EntitySync.readEntityUpdate).
            RegionData.count = 0;
            RegionData.hiddenCount = 0;
            java.util.Arrays.fill(RegionData.flags, (byte) 0);
            java.util.Arrays.fill(RegionData.packedPositions, 0);

            SharedState.lastEvent = null;

            // Every actor that survives the reset loses its target (-1).
            for (int k = 0; k < GameState.states.length; ++k) {
               Actor entry = GameState.states[k];
               if (entry != null) {
                  entry.targetId = -1;
               }
            }

            // A new LRU cache replaces the old one, so every cached sprite is dropped.
            SpriteCache.cache = new Cache.LruCache(32, 3);
            // Made again here when a client reset has stopped it.
            MouseSampler.start();
            MapZone.setGameState(30);

            // The first 100 entity slots are marked, as after a full redraw.
            for (int i = 0; i < 100; ++i) {
               GameState.entityMarked[i] = true;
            }

            // GameState.session is read again here. The packet is built only when the session and
            // its textSource are both present.
            PacketSender lastSession = GameState.session;
            if (lastSession != null) {
               HuffmanTable clientSession = lastSession.textSource;
               if (clientSession != null) {
                  // Sent only after all state is cleared: one byte (2 in the wide mode, else 1),
                  // then the canvas width and height as shorts.
                  ClickHandler handshakePacket = RequestQueue.createBuffer(Opcode.OPCODE_0, clientSession);
                  handshakePacket.packet.writeByte(GameState.wideMode ? 2 : 1);
                  handshakePacket.packet.writeShort(Language.count);
                  handshakePacket.packet.writeShort(Language.height);
                  lastSession.enqueue(handshakePacket);
               }
            }

            return;
         }

         pacman.unlink();
      }
   }

   /**
    * Reports 0 rather than a real buffer size.
    */
   @Override
   public final int getApplicationBufferSize() {
      return 0;
   }

   @Override
   public final String getCipherSuite() {
      throw new UnsupportedOperationException();
   }

   @Override
   public final long getCreationTime() {
      throw new UnsupportedOperationException();
   }

   @Override
   public final byte[] getId() {
      throw new UnsupportedOperationException();
   }

   @Override
   public final long getLastAccessedTime() {
      throw new UnsupportedOperationException();
   }

   @Override
   public final Certificate[] getLocalCertificates() {
      throw new UnsupportedOperationException();
   }

   @Override
   public final Principal getLocalPrincipal() {
      throw new UnsupportedOperationException();
   }

   @Override
   public final int getPacketBufferSize() {
      throw new UnsupportedOperationException();
   }

   /**
    * The legacy certificate chain is always null, and only getPeerCertificates exposes the
    * handshake's certificates.
    */
   @Override
   public final X509Certificate[] getPeerCertificateChain() {
      return null;
   }

   /**
    * Returns the array held by the wrapped TlsSocket.
    */
   @Override
   public final Certificate[] getPeerCertificates() {
      return this.handshake.peerCertificates;
   }

   @Override
   public final String getPeerHost() {
      throw new UnsupportedOperationException();
   }

   /**
    * Peer port and principal are not tracked, so they return 0 and null.
    */
   @Override
   public final int getPeerPort() {
      return 0;
   }

   @Override
   public final Principal getPeerPrincipal() {
      return null;
   }

   @Override
   public final String getProtocol() {
      throw new UnsupportedOperationException();
   }

   @Override
   public final SSLSessionContext getSessionContext() {
      throw new UnsupportedOperationException();
   }

   @Override
   public final Object getValue(String name) {
      throw new UnsupportedOperationException();
   }

   @Override
   public final String[] getValueNames() {
      throw new UnsupportedOperationException();
   }

   @Override
   public final void invalidate() {
      throw new UnsupportedOperationException();
   }

   @Override
   public final boolean isValid() {
      throw new UnsupportedOperationException();
   }

   @Override
   public final void putValue(String name, Object value) {
      throw new UnsupportedOperationException();
   }

   @Override
   public final void removeValue(String name) {
      throw new UnsupportedOperationException();
   }

   public static String lastMessage;
}
