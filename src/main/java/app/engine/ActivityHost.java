package app.engine;

/**
 * The engine's text-input requests: each one, on "vire.input_dialog", is shown as a dialog by
 * InputDialogTask on the UI thread.
 */
public final class ActivityHost implements EngineCore {
    final AppContext activity;

    public ActivityHost(AppContext activity) {
        this.activity = activity;
    }

    @Override public void onPingText(String msg) { }
    @Override public void onErrorText(String errMsg) { }

    @Override
    public final void onMessage(BufferHolder text) {
        activity.runOnUiThread(new InputDialogTask(this, new String(text.data)));
    }
}
