package app.engine;

/**
 * Posted by the watchdog to the UI thread: its ping there shows the watchdog that the UI thread
 * still runs.
 */
final class HangTask implements Runnable {
    private WatchdogThread watchdog;

    HangTask(WatchdogThread watchdog) {
        this.watchdog = watchdog;
    }

    @Override
    public final void run() {
        watchdog.ping(0);
    }
}
