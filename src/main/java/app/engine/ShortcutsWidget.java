package app.engine;

/**
 * A command for updating the shortcuts data (set 8), WidgetUpdater's sibling.
 */
final class ShortcutsWidget extends ApplicationsWidget {

    ShortcutsWidget(RenderEngine engine, int count, String[] data, int index) {
        super(engine, count, data, index, "renderer.update_shortcuts");
    }
}
