/*
 * Tests the weather page: adding a location found through its search dialog and the geocoder, and
 * removing a stored one. The page is opened with settings_key "weather" using SettingsScreenTest's
 * helpers. Locations are stored in WEATHER_LOCATIONS as a JSON array of name and key, the key
 * being "latitude,longitude". Each change is posted on vire.locations_changed.
 */
package app.engine;

import static app.engine.SettingsScreenTest.click;
import static app.engine.SettingsScreenTest.open;
import static app.engine.SettingsScreenTest.prefs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.location.Address;
import android.location.Geocoder;

import com.vire.engine.VirePreferences;

import java.util.Arrays;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowGeocoder;

@RunWith(RobolectricTestRunner.class)
public class WeatherLocationsTest {

    /**
     * The same menu payload as the main page, plus the key of the weather screen.
     */
    private static final String WEATHER = "{\"menu\":\"settings\",\"settings_key\":\"weather\"}";

    /** Types the name in the page's search entry and chooses the first location found. */
    private static void find(VirePreferences page, String name) {
        // Opens the search entry's dialog, fills its text field, and presses OK to run the search.
        page.getPreferenceScreen().onItemClick(null, null, 0, 0);
        ((LocationPickerDialog) page.getPreferenceScreen().getPreference(0)).getEditText().setText(name);
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Lets the search finish and show its result list, whose first item is then chosen.
        Launch.idle();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
    }

    @Test
    public void addLocation() throws InterruptedException {
        VirePreferences page = open(WEATHER);
        Address paris = new Address(Locale.US);
        paris.setAddressLine(0, "Paris, France");
        paris.setLatitude(48.5);
        paris.setLongitude(2.25);
        // The picker's own geocoder, so the canned result set on its shadow is what the search
        // finds.
        Geocoder geocoder = ((LocationPickerDialog) page.getPreferenceScreen().getPreference(0)).geocoder;
        ((ShadowGeocoder) Shadow.extract(geocoder)).setFromLocation(Arrays.asList(paris));

        find(page, "Paris");
        // The key joins latitude and longitude: 48.5 and 2.25 give "48.5,2.25".
        String stored = "[{\"name\":\"Paris, France\",\"key\":\"48.5,2.25\"}]";
        assertEquals(stored, prefs().getString("WEATHER_LOCATIONS", null));
        assertEquals("48.5,2.25", prefs().getString("WEATHER_LOCATION", null));
        assertTrue(page.isFinishing());
        // Each RefreshThread posts its message when it ends, so all of them are joined before the
        // posted events are read.
        for (Thread thread : Thread.getAllStackTraces().keySet())
            if (thread instanceof RefreshThread) thread.join();
        // An add with the new key is posted first, then the whole stored list.
        assertEquals(Arrays.asList("{\"add\":\"48.5,2.25\"}", "{\"locations\":" + stored + "}"),
                Launch.posted("vire.locations_changed"));

        // already stored: nothing more is stored or posted but the reload
        find(page, "Paris");
        assertEquals(stored, prefs().getString("WEATHER_LOCATIONS", null));
        for (Thread thread : Thread.getAllStackTraces().keySet())
            if (thread instanceof RefreshThread) thread.join();
        assertEquals("{\"locations\":" + stored + "}", Launch.posted("vire.locations_changed").get(2));
        assertEquals(3, Launch.posted("vire.locations_changed").size());
    }

    @Test
    public void removeLocation() {
        prefs().edit().putString("WEATHER_LOCATIONS",
                "[{\"name\":\"Paris\",\"key\":\"p\"},{\"name\":\"Oslo\",\"key\":\"o\"}]").commit();
        VirePreferences page = open(WEATHER);
        // Entry 0 is the search, then one entry per stored location in stored order: Paris at 1
        // and Oslo at 2.
        assertEquals("Oslo", page.getPreferenceScreen().getPreference(2).getTitle());
        // Confirming on Paris removes it from the stored list and posts a remove with its key "p".
        click(page, 1, AlertDialog.BUTTON_POSITIVE);
        assertEquals("[{\"name\":\"Oslo\",\"key\":\"o\"}]", prefs().getString("WEATHER_LOCATIONS", null));
        assertEquals(Arrays.asList("{\"remove\":\"p\"}"), Launch.posted("vire.locations_changed"));
        assertTrue(page.isFinishing());

        // nothing stored: nothing posted
        prefs().edit().remove("WEATHER_LOCATIONS").commit();
        // Oslo's entry is still on the page, but with nothing stored the count of posts stays at
        // 1.
        click(page, 2, AlertDialog.BUTTON_POSITIVE);
        assertEquals(1, Launch.posted("vire.locations_changed").size());
    }
}
