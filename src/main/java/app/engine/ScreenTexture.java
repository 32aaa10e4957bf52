package app.engine;

import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;

import com.vire.engine.VireJNI;

/**
 * ScreenTexture class contains a native texture created on the render queue.
 * It also holds the receiver for screen state broadcasts.
 */
public final class ScreenTexture {
    /**
     * Native id for the texture. 0 means texture is not created.
     */
    int textureId;
    
    /**
     * When texture is ready to be used, it is set to true.
     */
    boolean textureReady;
    
    Object texture;
    
    private Object handle;
    
    /**
     * Actual width of the texture.
     */
    int width;
    
    /**
     * Actual height of the texture.
     */
    int height;
    
    boolean released;
    
    /**
     * Set when the texture's content changes; RenderThread reports it to the engine and clears it.
     */
    volatile boolean dirty;
    
    ViewRenderer renderer;
    
    /**
     * These are volatile so writes from the broadcast thread are visible to other threads.
     */
    public static volatile boolean screenOn = false;
    public static volatile boolean userPresent = false;
    /**
     * Only one receiver is shared; null means none is registered.
     */
    static ScreenStateReceiver screenReceiver = null;

    public ScreenTexture() {
    }

    /**
     * This does nothing without a registered receiver or a context. The field is cleared only
     * after the reflective call returns, so a failure leaves it set.
     */
    public static void unregisterScreenReceiver(Context context) throws Throwable {
        if(screenReceiver == null) return;
        if(context == null) return;

        try {
            // context must be an instance of the class named by decodeLookupName(0, 0), or invoke
            // rejects it.
            Class.forName(decodeLookupName(0, 0)).getMethod("unregisterReceiver", BroadcastReceiver.class).invoke(context, screenReceiver);

        }
        catch(Throwable e) {
            throw e.getCause();
        }
        screenReceiver = null;
    }
    
    public ScreenTexture(ViewRenderer renderer) {
        this.renderer = renderer;
        textureId = 0;
        textureReady = false;
        texture = null;
        handle = null;
        released = false;
    }
    
    /**
     * Blocks until the render queue has run the creation task. renderLock is held throughout, so
     * create, resize and destroy on one renderer never overlap. Permits are drained first so the
     * acquire waits for this task's release, not an older one. Returns 0 if creation failed.
     */
    public final int createTexture(int width, int height) {
        renderer.renderLock.lock();
        renderer.resizeDone.drainPermits();
        renderer.worker.enqueue(new TextureCreateTask(this, width, height));
        try {
            renderer.resizeDone.acquire();
        }
        catch(InterruptedException e) {
            e.printStackTrace();
        }
        
        // Only a ready texture is registered in the shared map, keyed by its native id.
        if(textureReady) ViewRenderer.textures.put(textureId, this);
        
        renderer.renderLock.unlock();
        return textureId;
    }
    
    /**
     * Enqueues the deletion and returns without waiting for it to run.
     */
    public final void destroy() {
        renderer.renderLock.lock();
        renderer.resizeDone.drainPermits();
        renderer.worker.enqueue(new TextureDeleteTask(this));
        renderer.renderLock.unlock();
    }
    
    public final int resizeTexture(int width, int height) {
        renderer.renderLock.lock();
        
        // A live texture that already has the requested size is returned as is, without touching
        // the render queue.
        if(textureId != 0 && this.width == width && this.height == height) {
            renderer.renderLock.unlock();
            return this.textureId;
        }
        
        renderer.resizeDone.drainPermits();
        renderer.worker.enqueue(new TextureResizeTask(this, width, height));
        try {
            renderer.resizeDone.acquire();
        }
        catch(InterruptedException e) {
            e.printStackTrace();
        }
        
        // After a failed resize, the entry under the current textureId is removed from the shared
        // map.
        if(!textureReady) ViewRenderer.textures.remove(textureId);
        
        renderer.renderLock.unlock();
        return textureId;
    }

    /**
     * Blocks until the render queue has uploaded the bitmap, or cleared the texture to transparent
     * when it is null. The task reports the change to the engine itself.
     */
    public final void upload(Bitmap bitmap) {
        renderer.renderLock.lock();
        renderer.resizeDone.drainPermits();
        renderer.worker.enqueue(new TextureUploadTask(this, bitmap));
        try {
            renderer.resizeDone.acquire();
        }
        catch(InterruptedException e) {
            e.printStackTrace();
        }
        renderer.renderLock.unlock();
    }

    /**
     * Forwards screen state to native code: 0 when the screen goes off, 1 when it comes on, 2 once
     * the user can interact.
     */
    static final class ScreenStateReceiver extends BroadcastReceiver {
        @Override
        public final void onReceive(Context context, Intent intent) {
            if(intent.getAction().equals("android.intent.action.SCREEN_OFF")) {
                VireJNI.onScreenState(0);
                setFlags(0);
            } else if(intent.getAction().equals("android.intent.action.SCREEN_ON")) {
                VireJNI.onScreenState(1);
                setFlags(1);

                AppContext app = AppContext.getInstance();
                if(app != null) {
                    // The keyguard is checked only when AppContext is available. Otherwise state 2
                    // arrives only with USER_PRESENT.
                    KeyguardManager keyguard = (KeyguardManager)app.getSystemService(Context.KEYGUARD_SERVICE);
                    boolean locked = keyguard.inKeyguardRestrictedInputMode();
                    if (!locked)
                        VireJNI.onScreenState(2);
                    if (!locked)
                        setFlags(2);
                }
            } else if(intent.getAction().equals("android.intent.action.USER_PRESENT")) {
                VireJNI.onScreenState(2);
                setFlags(2);
            }
        }

        // The texture worker, which exists only with GL, takes the state as its flags in order
        // with its texture work.
        private static void setFlags(int state) {
            ViewRenderer host = ViewRenderer.getInstance();
            if(host.worker != null) host.worker.enqueue(new FlagSetTask(host, state > 0, state == 2));
        }
    }

    private static final byte[] encodedLookup = {21, -2, 22, 5, 2, 3, -46, 61, 20, 7, 14, -7, 17, 14, -62, 29, 52, 7, 14, -7, 27, 4};

    // Builds the class name used for the reflective lookup from the encoded table.
    static String decodeLookupName(int offset, int index)
    {
        // Produces 23 bytes. The first is offset + 97, and each following byte is the previous one
        // plus the next table entry minus 8. Starting at index 0 this consumes all 22 table
        // entries.
        byte[] source = encodedLookup;
        int position = 0;
        int value = offset + 97;
        byte[] result = new byte[23];
        if(source == null) {
            index++;
            value = 23 + 0 - 8;
        }
        while(true) {
            result[position] = (byte)value;
            if(++position >= 23) {
                return new String(result, 0);
            }
            byte delta = source[index];
            index++;
            value = value + delta - 8;
        }
    }
}
