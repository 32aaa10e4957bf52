package app.engine;

import com.vire.engine.VireJNI;

/**
 * A command for updating the applications data (set 0), WidgetUpdater's sibling; ShortcutsWidget
 * does the same for its own topic.
 */
class ApplicationsWidget implements EngineCore {
    private RenderEngine engine;
    private int count;
    private String[] data;
    private int index; //the index in the engine's pending widget flags, and the set's command
    private String topic;

    ApplicationsWidget(RenderEngine engine, int count, String[] data, int index) {
        this(engine, count, data, index, "renderer.update_applications");
    }

    ApplicationsWidget(RenderEngine engine, int count, String[] data, int index, String topic) {
        this.engine = engine;
        this.count = count;
        this.data = data;
        this.index = index;
        this.topic = topic;
    }

    @Override
    public final void onMessage(BufferHolder buffer) {
        // The data is pushed before the pending flag is cleared, as in WidgetUpdater.
        VireJNI.setWidgetData(count, data);
        engine.stateLock.lock();
        engine.widgetPending[index] = false;
        engine.stateLock.unlock();
        RenderEngine.runCommand(index);

        engine.renderer.removeCallback(topic, this);
    }

    @Override
    public final void onPingText(String text) {
        EventBus.post(topic, 42, "");
    }

    @Override
    public final void onErrorText(String text) {}
}
