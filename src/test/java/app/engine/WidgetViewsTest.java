/*
 * Tests the launcher's widget host: binding a provider yields a DefaultWidgetView.
 * TimeReceiver.dump clicks the widget under a point and returns whether it did. Creating a texture
 * must fail cleanly when the renderer cannot construct its canvas.
 */
package app.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.appwidget.AppWidgetHostView;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.view.View;
import android.widget.RelativeLayout;

import com.vire.engine.VireJNI;
import com.vire.launcher.VireLauncher;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Hosted widgets' views (here, without GL, the plain one) and the engine's click-through. */
@RunWith(RobolectricTestRunner.class)
public class WidgetViewsTest {

    private static AppWidgetHostView bind(VireLauncher launcher) {
        AppWidgetProviderInfo info = new AppWidgetProviderInfo();
        info.provider = new ComponentName("g.h", "g.h.Clock");
        // Binds widget id 1 for the provider through the host held by the launcher as AppContext.
        return ((AppContext) launcher).widgetHost.createView(launcher, 1, info);
    }

    @Test
    public void boundWidgetGetsThePlainView() {
        VireLauncher launcher = Launch.start();
        assertEquals(DefaultWidgetView.class, bind(launcher).getClass());
    }

    @Test
    public void engineClicksTheViewUnderAPoint() {
        VireLauncher launcher = Launch.start();
        List<View> clicked = new ArrayList<>();
        AppWidgetHostView widget = bind(launcher);
        widget.setOnClickListener(clicked::add);
        // Places the widget at x 20 to 120 and y 30 to 80 in the window.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(100, 50);
        params.leftMargin = 20;
        params.topMargin = 30;
        ((RelativeLayout) launcher.window).addView(widget, params);
        Launch.idle();

        // The point (70, 55) lies inside the widget, so dump clicks it once and returns true.
        assertTrue(TimeReceiver.dump(launcher.window, 0, 0, 70, 55));
        assertEquals(List.of(widget), clicked);
        // x 130 lies past the right edge, and x 20 on the left edge does not count, so neither
        // clicks.
        assertFalse(TimeReceiver.dump(launcher.window, 0, 0, 130, 55));
        assertFalse(TimeReceiver.dump(launcher.window, 0, 0, 20, 55));
        assertEquals(1, clicked.size());
    }

    /** A canvas that can't be made. */
    static final class NoCanvas {
        /**
         * Throws as soon as the renderer builds a canvas through this constructor.
         */
        NoCanvas(boolean opaque) {
            throw new IllegalStateException();
        }
    }

    @Test
    public void failedTextureAndRendererShutdown() throws Exception {
        Launch.start();
        ViewRenderer renderer = ViewRenderer.getInstance();
        // The renderer creates its canvas through this reflected constructor, so every canvas
        // creation now throws.
        renderer.canvasConstructor = NoCanvas.class.getDeclaredConstructor(boolean.class);
        ScreenTexture texture = new ScreenTexture(renderer);
        // Run on this thread; the failure leaves the id 0 and the texture not ready, and the
        // engine texture it made is deleted once.
        new TextureCreateTask(texture, 8, 8).run();
        assertEquals(0, texture.textureId);
        assertFalse(texture.textureReady);
        assertEquals(1, VireJNI.calls("deleteTexture").size());
        // without GL the renderer has no worker; it shuts down all the same
        ViewRenderer.destroy();
    }
}
