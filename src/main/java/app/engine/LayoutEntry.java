package app.engine;

/**
 * An entry of ScreenLayout's pointers; nothing reads or writes its fields yet.
 */
final class LayoutEntry {
}
