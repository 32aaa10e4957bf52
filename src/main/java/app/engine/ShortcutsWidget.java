package app.engine;

import com.vire.engine.VireJNI;

/**
 * A command for updating the shortcuts data (set 8), WidgetUpdater's sibling.
 */
final class ShortcutsWidget implements EngineCore {
    private RenderEngine engine;
    private int count;
    private String[] data;
    private int index; //the index in the engine's pending widget flags

    ShortcutsWidget(RenderEngine engine, int count, String[] data, int index) {
        this.engine = engine;
        this.count = count;
        this.data = data;
        this.index = index;
    }

    @Override
    public final void onMessage(BufferHolder buffer) {
        // The data is pushed before the pending flag is cleared, as in WidgetUpdater.
        VireJNI.setWidgetData(count, data);
        engine.stateLock.lock();
        engine.widgetPending[index] = false;
        engine.stateLock.unlock();
        RenderEngine.runCommand(8);

        engine.dispatcher.removeCallback("renderer.update_shortcuts", this);
    }

    @Override
    public final void onPingText(String text) {
        EventBus.post("renderer.update_shortcuts", 42, "");
    }

    @Override
    public final void onErrorText(String text) {}
}
