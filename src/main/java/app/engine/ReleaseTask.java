/*
 * Releases the renderer's initDone permit, ending the wait in ViewRenderer's constructor.
 */
package app.engine;

final class ReleaseTask implements Runnable {
   private ViewRenderer owner;

   ReleaseTask(ViewRenderer renderer) {
      this.owner = renderer;
   }

   public final void run() {
      this.owner.initDone.release();
   }
}
