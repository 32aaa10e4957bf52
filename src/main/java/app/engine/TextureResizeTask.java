/*
 * Sizes a screen texture's native object. An existing id is resized in place; an id of 0 gets a
 * new object, which is cleared to transparent. In both cases the size is stored and resizeDone is
 * released to wake a waiter.
 */
package app.engine;

import android.opengl.GLES20;

import com.vire.engine.VireJNI;

final class TextureResizeTask implements Runnable {
   private ScreenTexture texture;
   private int width;
   private int height;

   TextureResizeTask(ScreenTexture texture, int width, int height) {
      this.texture = texture;
      this.width = width;
      this.height = height;
   }

   public final void run() {
      if (this.texture.textureId != 0) {
         VireJNI.resizeTextureObject(this.texture.textureId, this.width, this.height);
      } else {
         this.texture.textureId = VireJNI.createTextureObject(this.width, this.height);
         VireJNI.bindToTarget(this.texture.textureId);
         GLES20.glClearColor(0.0F, 0.0F, 0.0F, 0.0F);
         GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
         // glFinish completes the clear before the engine is told the texture changed.
         GLES20.glFinish();
         VireJNI.textureUpdated(this.texture.textureId);
         // Binding the default framebuffer again keeps later GL work on this thread out of the
         // texture.
         GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
      }

      this.texture.width = this.width;
      this.texture.height = this.height;
      this.texture.renderer.resizeDone.release();
   }
}
