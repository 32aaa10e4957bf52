/*
 * Command that, on a message, pushes its widget data to native code and clears its slot in
 * engine.widgetPending under stateLock. It then runs command 7 and unregisters itself from
 * renderer.update_widgets. A ping posts an empty kind-42 message on that channel.
 */
package app.engine;

import com.vire.engine.VireJNI;
import com.vire.launcher.R;

/**
 * A command for updating the widget data.
 */
public final class WidgetUpdater implements EngineCore {
    public static final int options_menu = R.menu.options_menu;
    private RenderEngine engine;
    private int widgetId;
    private String[] widgetData;
    private int index; //the index in the engine's pending widget flags
    
    public WidgetUpdater() {
    }
    
    WidgetUpdater(RenderEngine engine, int widgetId, String[] widgetData, int index) {
        this.engine = engine;
        this.widgetId = widgetId;
        this.widgetData = widgetData;
        this.index = index;
    }
    
    @Override
    public final void onMessage(BufferHolder buffer) {
        VireJNI.setWidgetData(widgetId, widgetData);
        engine.stateLock.lock();
        // Holding stateLock orders this clear with other updates to widgetPending.
        engine.widgetPending[index] = false;
        engine.stateLock.unlock();
        RenderEngine.runCommand(7);
        
        engine.renderer.removeCallback("renderer.update_widgets", this);
    }
    
    @Override
    public final void onPingText(String profile) {
        EventBus.post("renderer.update_widgets", 42, "");
    }

    @Override
    public final void onErrorText(String result) {}
}
