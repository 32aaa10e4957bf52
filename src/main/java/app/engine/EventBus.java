package app.engine;

import com.vire.engine.VireJNI;

import java.util.HashMap;

/**
 * Carries messages between the Java side and the engine: post hands one to the engine, and the
 * engine's message on a topic reaches the EngineCore registered for it.
 */
public final class EventBus {
    private static final HashMap<String, EngineCore> listeners = new HashMap<>();

    public static void post(String topic, int type, String json) {
        VireJNI.postEvent(topic, type, json);
    }

    public static synchronized void register(String topic, EngineCore listener) {
        listeners.put(topic, listener);
    }

    /** Returns true when the listener was the one registered on the topic. */
    public static synchronized boolean unregister(String topic, EngineCore listener) {
        return listeners.remove(topic, listener);
    }

    /** Called by the engine: its message on a topic, as JSON. */
    public static void deliver(String topic, String json) {
        EngineCore listener;
        synchronized (EventBus.class) {
            listener = listeners.get(topic);
        }
        if (listener != null) {
            BufferHolder buffer = new BufferHolder();
            buffer.data = json.getBytes();
            buffer.size = buffer.data.length;
            listener.onMessage(buffer);
        }
    }
}
