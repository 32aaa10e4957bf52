/*
 * Hang detector that runs as its own thread. About every two seconds it checks three ping slots. A
 * slot that is armed and whose last ping is older than the static timeout in milliseconds marks
 * its bit in hangFlags, reports through CrashReporter and ends the thread. Otherwise each pass
 * posts a HangTask to the activity's UI thread. ping arms or disarms slot 0 and pauses or resumes
 * the checks.
 */
package app.engine;

import android.app.Activity;

import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

public final class WatchdogThread extends Thread {
   static int LONG_TIMEOUT = 100000;
   static int SHORT_TIMEOUT = 8000;
   static int timeout = LONG_TIMEOUT;
   private volatile long[] lastPingTimes;
   private volatile int hangFlags;
   private volatile boolean running;
   private volatile boolean paused;
   private volatile boolean[] pinged;
   private final Semaphore pauseSemaphore;
   private final ReentrantLock stateLock;

   WatchdogThread() {
      this.lastPingTimes = new long[3];
      this.hangFlags = 0;
      this.running = true;
      this.paused = false;
      this.pinged = new boolean[3];
      // Starts with one permit, so the first timed wait returns at once.
      this.pauseSemaphore = new Semaphore(1);
      this.stateLock = new ReentrantLock();
      this.pinged[0] = false;
      this.pinged[1] = false;
      this.pinged[2] = false;
   }

   public final void run() {
      while(this.running) {
         if (this.paused) {
            try {
               this.pauseSemaphore.acquire();
            } catch (InterruptedException e) {
            }
         }

         try {
            // Acts as a two-second sleep that a release from ping cuts short.
            this.pauseSemaphore.tryAcquire(2000, TimeUnit.MILLISECONDS);
         } catch (InterruptedException e) {
         }

         this.stateLock.lock();
         if (!this.paused) {
            long time = System.currentTimeMillis();
            Activity activity = AppContext.getInstance();
            int i = 0;
            // Each slot is checked without short-circuiting, so hangFlags gets the bit of every
            // hung slot.
            i = this.isHung(0, time) ? 1 : i;
            i = this.isHung(1, time) ? 1 : i;
            i = this.isHung(2, time) ? 1 : i;
            if (i != 0) {
               // Unlocked before reporting so that ping callers are not held up.
               this.stateLock.unlock();
               CrashReporter.report();
               this.running = false;
               return;
            }

            if (activity != null) {
               activity.runOnUiThread(new HangTask(this));
            }
         }

         this.stateLock.unlock();
      }

   }

   private boolean isHung(int id, long time) {
      if (this.pinged[id]) {
         // With a timeout of 8000, a ping at 1000 and a check at 9500 give 8500 > 8000, so bit 1
         // << id is set.
         if (time - this.lastPingTimes[id] > timeout) {
            this.hangFlags |= 1 << id;
            return true;
         }
      }

      return false;
   }

   public final void ping(int i) {
      this.stateLock.lock();
      long t = System.currentTimeMillis();
      // ping(0) stamps and arms slot 0; ping(1) disarms it; ping(65536) arms it and pauses the
      // checks.
      if ((i & 0xFFFF) == 0) {
         this.lastPingTimes[0] = t;
         this.pinged[0] = true;
      } else {
         this.pinged[0] = false;
      }

      if ((i & 65536) == 65536) {
         this.paused = true;
      } else {
         // Wakes the loop if it waits out a pause.
         if (this.paused) {
            this.pauseSemaphore.release();
         }
         this.paused = false;
      }

      this.stateLock.unlock();
   }
}
