package app.engine;

/**
 * The callback that the engine's messages reach: a message for a topic it is registered on
 * through EventBus, and the engine's texts.
 */
public interface EngineCore {
    void onMessage(BufferHolder message);

    void onPingText(String text);

    void onErrorText(String text);
}
