package app.engine;

import android.graphics.Canvas;

/**
 * Draws a view's content into the canvas that ViewRenderer.drawCanvas hands it.
 */
interface ViewPainter {
    void draw(Canvas canvas);
}
