package app.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.ContextWrapper;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Point;
import android.media.MediaPlayer;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.PhoneLookup;

import com.vire.engine.VireJNI;
import com.vire.launcher.VireLauncher;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.util.DataSource;

/** The calls the engine makes, as the launcher's start leaves things. */
@RunWith(RobolectricTestRunner.class)
public class EngineCallsTest {
    /** The device's contacts: Ann Lee (+43 1 2345) and Bob have numbers, Cid has none. */
    public static final class ContactsProvider extends ContentProvider {
        /**
         * Every cursor handed out, so the contacts test can check that each one was closed.
         */
        static final List<Cursor> given = new ArrayList<>();
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] columns, String where, String[] args, String order) {
            // Phone lookups name a contact only for "+4312345"; any other number gets an empty
            // cursor.
            if (uri.getPathSegments().get(0).equals("phone_lookup")) {
                MatrixCursor found = new MatrixCursor(new String[] {PhoneLookup.DISPLAY_NAME});
                if (uri.getLastPathSegment().equals("+4312345")) found.addRow(new Object[] {"Ann Lee"});
                given.add(found);
                return found;
            }
            // Any other query gets all three contacts, Cid without a number.
            MatrixCursor all = new MatrixCursor(new String[] {Contacts._ID, Contacts.DISPLAY_NAME, Contacts.HAS_PHONE_NUMBER});
            all.addRow(new Object[] {1, "Ann Lee", 1});
            all.addRow(new Object[] {2, "Cid", 0});
            all.addRow(new Object[] {3, "Bob", 1});
            given.add(all);
            return all;
        }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String where, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String where, String[] args) { return 0; }
    }

    @Test
    public void contactsReachTheEngine() throws Throwable {
        VireLauncher launcher = Launch.start();
        Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY);
        new ContactsHelper().loadContacts(0);
        Object[] call = VireJNI.calls("setContactData").get(0);
        // Two contacts have numbers; only the first two array entries are compared, in the form
        // the engine gets them.
        assertEquals(2, call[0]);
        assertEquals(List.of("Ann\nLee ", "Bob"), Arrays.asList((String[]) call[1]).subList(0, 2));
        assertEquals("Ann Lee", ContactsHelper.lookupContactName(launcher, "+4312345"));
        // A number with no contact comes back unchanged.
        assertEquals("555", ContactsHelper.lookupContactName(launcher, "555"));
        // Three cursors: the contact list and the two lookups.
        assertEquals(3, ContactsProvider.given.size());
        for (Cursor cursor : ContactsProvider.given) assertTrue(cursor.isClosed());
    }

    @Test
    public void soundsPlayFromTheStartUntilStopped() {
        VireLauncher launcher = Launch.start();
        // Registers a 2000 ms clip at that path that prepares with no delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(launcher, Uri.parse("file:///sdcard/data/click.ogg")),
                new ShadowMediaPlayer.MediaInfo(2000, 0));
        MediaPlayer player = SoundPlayer.createPlayer("click.ogg");
        SoundPlayer.play(player);
        // The shadow player's position follows the clock: 500 ms on, it reports 500.
        ShadowSystemClock.advanceBy(Duration.ofMillis(500));
        assertEquals(500, player.getCurrentPosition());
        // Playing a clip that is already playing starts it again from 0 and leaves it playing.
        SoundPlayer.play(player);
        Launch.idle(); // the seek completes
        assertEquals(0, player.getCurrentPosition());
        assertTrue(player.isPlaying());
        SoundPlayer.stop(player);
        // After stop the player has reached END, the released state.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
    }

    @Test
    @Config(qualifiers = "w400dp-h700dp-mdpi")
    public void displaySizeFillsThePoint() throws Throwable {
        VireLauncher launcher = Launch.start();
        Point size = new Point();
        ThemeColor.ThemeListener.getDisplaySize(launcher, size);
        assertEquals(new Point(400, 700), size);
        // A null context and a null point must not throw; the test only needs the call to return.
        ThemeColor.ThemeListener.getDisplaySize(null, null);
    }

    /** The context whose package file is the given path. */
    private static Context packageFile(Context base, String path) {
        // Only the package path changes, so checkIntegrity reads the chosen file while everything
        // else comes from the launcher.
        return new ContextWrapper(base) {
            @Override public String getPackageCodePath() { return path; }
        };
    }

    @Test
    public void integrityCheckNamesTheFailedCheck() throws Throwable {
        VireLauncher launcher = Launch.start();
        File plain = File.createTempFile("plain", ".apk");
        // 64 zero bytes are no zip file and fail check 1, while a path with no file gives 8.
        Files.write(plain.toPath(), new byte[64]);
        assertEquals(1, MenuHandler.checkIntegrity(packageFile(launcher, plain.getPath())));
        assertEquals(8, MenuHandler.checkIntegrity(packageFile(launcher, plain.getPath() + ".gone")));
        // aapt's zip: its end record passes check 1, its first central entry fails check 2.
        assertEquals(2, MenuHandler.checkIntegrity(launcher));
    }
}
