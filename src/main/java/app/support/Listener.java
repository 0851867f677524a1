package app.support;

import app.engine.InputPump;
import app.engine.OutputPump;
import java.io.IOException;
import java.net.Socket;

/**
 * The game connection: a socket whose bytes move through two pump threads, so the game loop
 * never blocks on the network. TerrainRegion.openConnection makes one; PacketSender.scene holds
 * it while the session is live.
 */
public final class Listener {

   /** The connection's number, as given by its maker (15 for the game connection). */
   public final int id;
   public Socket socket;
   public InputPump inputPump;
   public OutputPump outputPump;
   boolean released;

   public Listener(int id) {
      this.id = id;
   }

   /**
    * How many received bytes wait to be read. A connection whose input ended, with nothing left
    * to read, throws that end.
    */
   public final int available() throws IOException {
      InputPump in = this.inputPump;
      synchronized(in) {
         int count = in.writePos - in.readPos;
         if(count < 0) {
            count += in.capacity;
         }

         if(count == 0 && in.error != null) {
            throw new IOException(in.error.toString());
         }

         return count;
      }
   }

   /**
    * Reads length bytes into data from offset. The caller checks available() first; fewer bytes
    * than asked for count as a lost connection.
    */
   public final void readBytes(byte[] data, int offset, int length) throws IOException {
      if(this.released) {
         throw new IOException("");
      }

      InputPump in = this.inputPump;
      synchronized(in) {
         if(this.available() < length) {
            throw new IOException("");
         }

         for(int i = 0; i < length; ++i) {
            data[offset + i] = in.buffer[in.readPos];
            in.readPos = (in.readPos + 1) % in.capacity;
         }

         // The pump waits while its buffer is full; room was just made.
         in.notifyAll();
      }
   }

   public final int readUnsignedByte() throws IOException {
      byte[] one = new byte[1];
      this.readBytes(one, 0, 1);
      return one[0] & 0xff;
   }

   /**
    * Hands length bytes of data to the sending pump, waiting while the pump has no room for them.
    * A pump that stopped on an error, or that makes no room within the socket's 30 second timeout,
    * counts as a lost connection.
    */
   public final void flushBuffer(int length, byte[] data) throws IOException {
      if(this.released) {
         return;
      }

      OutputPump out = this.outputPump;
      if(length > out.capacity - 1) {
         throw new IOException("");
      }

      long deadline = System.currentTimeMillis() + 30000L;
      synchronized(out) {
         while(true) {
            if(out.error != null) {
               throw new IOException(out.error.toString());
            }

            int used = out.writePos - out.readPos;
            if(used < 0) {
               used += out.capacity;
            }

            if(length <= out.capacity - 1 - used) {
               break;
            }

            if(System.currentTimeMillis() > deadline) {
               throw new IOException("");
            }

            // The pump takes bytes out without a notify, so the room is looked at again shortly.
            try {
               out.wait(1L);
            } catch(InterruptedException e) {
               throw new IOException(e.toString());
            }
         }

         for(int i = 0; i < length; ++i) {
            out.buffer[out.writePos] = data[i];
            out.writePos = (out.writePos + 1) % out.capacity;
         }

         out.notifyAll();
      }
   }

   /**
    * Lets the sending pump write what it holds, then close the socket; the receiving pump stops
    * when the socket closes. Reads and writes after this are refused.
    */
   public final void release() {
      if(this.released) {
         return;
      }

      this.released = true;
      OutputPump out = this.outputPump;
      if(out != null) {
         synchronized(out) {
            out.closed = true;
            out.notifyAll();
         }
      } else if(this.socket != null) {
         try {
            this.socket.close();
         } catch(IOException e) {
         }
      }
   }
}
