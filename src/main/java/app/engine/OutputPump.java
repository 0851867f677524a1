package app.engine;

import java.io.IOException;
import java.io.OutputStream;

/**
 * A background worker that copies bytes from a circular buffer into an {@link OutputStream}.
 * Its {@link #run()} method is meant to run on {@link #thread}.
 */
public final class OutputPump implements Runnable {
   public Thread thread;
   public int capacity;
   public byte[] buffer;
   public int readPos;
   public int writePos;
   public IOException error;
   public OutputStream out;

   /**
    * {@code true} if the {@link #out stream} should be closed once the pending data is written.
    */
   public boolean closed;


   /**
    * The method is run in a dedicated thread,
    * i.e. {@link #thread}.
    */
   @Override
   public final void run() {
      do {
         int availableCount;
         synchronized (this) {
            while (true) {
               if (this.error != null)
                  return;

               if (this.readPos <= this.writePos) {
                  availableCount = this.writePos - this.readPos;
               } else {
                  availableCount = this.writePos + (this.capacity - this.readPos);
               }

               if (availableCount > 0) {
                  break;
               }

               try {
                  this.out.flush();
               } catch (IOException e) {
                  this.error = e;
                  return;
               }

               if (this.finishClose()) {
                  return;
               }

               try {
                  this.wait();
               } catch (InterruptedException e) {
               }
            }
         }

         try {
            if (this.capacity < this.readPos + availableCount) {
               int i = this.capacity - this.readPos;
               this.out.write(this.buffer, this.readPos, i);
               this.out.write(this.buffer, 0, availableCount - i);
            } else {
               this.out.write(this.buffer, this.readPos, availableCount);
            }
         } catch (IOException e) {
            synchronized (this) {
               this.error = e;
               return;
            }
         }

         synchronized (this) {
            this.readPos = (this.readPos + availableCount) % this.capacity;
         }
      } while (!this.finishClose());
   }

   /**
    * Closes the {@link #out stream} if {@link #closed} is set and records an error so the pump stops.
    *
    * @return {@code true} if {@link #closed} is set
    */
   public final boolean finishClose() {
      if (this.closed) {
         try {
            this.out.close();
            if (this.error == null) {
               this.error = new IOException("");
            }
         } catch (IOException e) {
            if (this.error == null) {
               this.error = new IOException(e);
            }
         }

         return true;
      } else {
         return false;
      }
   }
}
