/*
 * Fills a screen texture from a bitmap, or clears it to transparent when the bitmap is null, then
 * notifies the engine. It releases resizeDone, the same semaphore TextureResizeTask releases, so a
 * waiter cannot tell which task finished.
 */
package app.engine;

import android.graphics.Bitmap;
import android.opengl.GLES20;

import com.vire.engine.VireJNI;

final class TextureUploadTask implements Runnable {
   private ScreenTexture texture;
   private Bitmap bitmap;

   TextureUploadTask(ScreenTexture texture, Bitmap bitmap) {
      this.texture = texture;
      this.bitmap = bitmap;
   }

   public final void run() {
      if (this.bitmap == null) {
         // No bitmap: clear the texture to transparent.
         VireJNI.bindToTarget(this.texture.textureId);
         GLES20.glClearColor(0.0F, 0.0F, 0.0F, 0.0F);
         GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
         GLES20.glFinish();
         VireJNI.textureUpdated(this.texture.textureId);
         // Binding the default framebuffer again keeps later GL work on this thread from drawing
         // into the texture.
         GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
      } else {
         VireJNI.uploadBitmapToTexture(this.texture.textureId, this.bitmap);
         VireJNI.textureUpdated(this.texture.textureId);
      }

      this.texture.renderer.resizeDone.release();
   }
}
