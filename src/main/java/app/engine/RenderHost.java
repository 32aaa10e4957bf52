/*
 * Contract for a host that binds an EngineRenderer and reports its state.
 */
package app.engine;

public interface RenderHost {
    void bindRenderer(EngineRenderer renderer);
    boolean isReady();
    void onFrame();
    boolean isAttached();
}
