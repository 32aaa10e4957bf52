package app.engine;

import android.content.Context;
import android.graphics.Canvas;

/**
 * The view of a hosted widget that draws itself into a texture of the engine, on ViewRenderer's
 * worker, instead of onto the screen. Made only while ViewRenderer is ready (GL).
 */
final class ExtendedWidgetView extends DefaultWidgetView implements Runnable {
    private final ViewRenderer renderer = ViewRenderer.getInstance();
    private final ScreenTexture texture = new ScreenTexture(renderer);
    /** The widget's own drawing, into the canvas of the texture. */
    private final ViewPainter painter = new ViewPainter() {
        @Override
        public void draw(Canvas canvas) {
            ExtendedWidgetView.super.draw(canvas);
        }
    };

    ExtendedWidgetView(Context context) {
        super(context);
        // The size follows the view's; a new texture starts clear.
        texture.createTexture(1, 1);
        if (texture.textureReady)
            texture.upload(null);
    }

    /** Whether its texture, with the canvas that draws into it, could be made. */
    @Override
    boolean isSupported() {
        return texture.textureReady;
    }

    @Override
    void dispose() {
        ViewRenderer.recycleTexture(texture);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        texture.resizeTexture(w, h);
    }

    /** Waits while the worker draws the widget into the texture. */
    @Override
    public void draw(Canvas canvas) {
        renderer.renderLock.lock();
        renderer.resizeDone.drainPermits();
        renderer.worker.enqueue(this);
        renderer.resizeDone.acquireUninterruptibly();
        renderer.renderLock.unlock();
    }

    /** On the worker, whose context drawCanvas needs; RenderThread reports the change. */
    @Override
    public void run() {
        ViewRenderer.drawCanvas(renderer, texture.width, texture.height, texture.textureId, texture.texture, painter);
        texture.dirty = true;
        renderer.resizeDone.release();
    }
}
