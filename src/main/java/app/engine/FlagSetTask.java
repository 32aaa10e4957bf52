/*
 * Runnable that copies its enabled and hidden flags into the static ScreenTexture.screenOn and
 * userPresent fields when run.
 */
package app.engine;

final class FlagSetTask implements Runnable {
   private ViewRenderer host;
   private boolean enabled;
   private boolean hidden;

   FlagSetTask(ViewRenderer host, boolean enabled, boolean hidden) {
      this.host = host;
      this.enabled = enabled;
      this.hidden = hidden;
   }

   public final void run() {
      ScreenTexture.screenOn = this.enabled;
      ScreenTexture.userPresent = this.hidden;
   }
}
