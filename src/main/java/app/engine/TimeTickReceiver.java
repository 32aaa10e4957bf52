package app.engine;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * TimeReceiver's receiver: each broadcast in its filter (time tick, time set, zone change) reports
 * the date and time to the engine.
 */
final class TimeTickReceiver extends BroadcastReceiver {
    /** The report needs nothing from its TimeReceiver: it reads the clock and the given context. */
    TimeTickReceiver(TimeReceiver receiver) {
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        TimeReceiver.reportDateTime(context);
    }
}
