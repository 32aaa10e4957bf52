package app.engine;

import com.vire.engine.VireJNI;

import java.lang.reflect.InvocationTargetException;

/**
 * Native texture creation job used when creating a new texture.
 */
final class TextureCreateTask implements Runnable {
    private ScreenTexture target;
    private int width;
    private int height;
    
    TextureCreateTask(ScreenTexture target, int width, int height) {
        this.target = target;
        this.width = width;
        this.height = height;
    }
    
    @Override
    public final void run() {
        target.width = this.width;
        target.height = this.height;
        
        // Any earlier texture is unregistered and deleted first, so re-creating replaces it
        // instead of leaving it alive.
        if(target.textureId != 0) {
            ViewRenderer.textures.remove(target.textureId);
            VireJNI.deleteTexture(target.textureId);
            target.textureReady = false;
        }
        
        target.textureId = VireJNI.createTextureObject(width, height);
        
        try {
            // A native id of 0 means creation failed. The return still passes through finally,
            // which wakes the waiter.
            if(target.textureId == 0) return;
            target.texture = target.renderer.canvasConstructor.newInstance(false);
            ViewRenderer.visitTextures();
            target.textureReady = true;
        }
        catch(IllegalArgumentException e) {
            e.printStackTrace();
        }
        catch(InstantiationException e) {
            e.printStackTrace();
        }
        catch(IllegalAccessException e) {
            e.printStackTrace();
        }
        catch(InvocationTargetException e) {
            e.printStackTrace();
        }
        finally{
            // A texture that never became ready is deleted natively and its id cleared. resizeDone
            // is released exactly once on every path, so the acquire in createTexture returns.
            if(!target.textureReady && target.textureId != 0) {
                VireJNI.deleteTexture(target.textureId);
                target.textureId = 0;
            }
            target.renderer.resizeDone.release();
        }
    }
}
