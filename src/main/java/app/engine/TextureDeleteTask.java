/*
 * Frees a screen texture's native object, removes it from ViewRenderer.textures by its id, then
 * zeroes the id so a later TextureResizeTask creates a new object.
 */
package app.engine;

import com.vire.engine.VireJNI;

final class TextureDeleteTask implements Runnable {
   private ScreenTexture texture;

   TextureDeleteTask(ScreenTexture texture) {
      this.texture = texture;
   }

   public final void run() {
      VireJNI.deleteTexture(this.texture.textureId);
      ViewRenderer.textures.remove(this.texture.textureId);
      this.texture.textureId = 0;
   }
}
