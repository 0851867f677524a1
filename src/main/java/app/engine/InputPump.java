package app.engine;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

/**
 * A background worker that copies bytes from an {@link InputStream} into a circular buffer.
 * Its {@link #run()} method is meant to run on {@link #thread}.
 */
public final class InputPump implements Runnable {
   public Thread thread;
   public int capacity;
   public byte[] buffer;
   public int readPos;
   public int writePos;
   public IOException error;
   public InputStream in;


   /**
    * The method is run in a dedicated thread,
    * i.e. {@link #thread}.
    */
   @Override
   public final void run() {
      while (true) {
         int availableCount;
         synchronized (this) {
            while (true) {
               if (this.error != null) {
                  return;
               }

               if (this.readPos == 0) {
                  availableCount = this.capacity - this.writePos - 1;
               } else if (this.readPos <= this.writePos) {
                  availableCount = this.capacity - this.writePos;
               } else {
                  availableCount = this.readPos - this.writePos - 1;
               }

               if (availableCount > 0) {
                  break;
               }

               try {
                  this.wait();
               } catch (InterruptedException e) {
               }
            }
         }

         int nread;
         try {
            nread = this.in.read(this.buffer, this.writePos, availableCount);
            if (nread == -1) {
               throw new EOFException();
            }
         } catch (IOException e) {
            synchronized (this) {
               this.error = e;
            }
            return;
         }

         synchronized (this) {
            this.writePos = (this.writePos + nread) % this.capacity;
         }
      }
   }
}
