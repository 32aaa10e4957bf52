package app.engine;

import android.media.MediaPlayer;
import android.net.Uri;

public class SoundPlayer {
    public static MediaPlayer createPlayer(String path) {
        // MediaPlayer.create returns null when the player cannot be prepared.
        return MediaPlayer.create(AppContext.getInstance().getApplicationContext(), Uri.parse("file:///sdcard/data/" + path));
    }

    public static void play(MediaPlayer player) {
        player.seekTo(0);
        player.start();
    }

    public static void stop(MediaPlayer player) {
        player.stop();
        player.release();
    }
}
