package app.engine;

import android.app.AlertDialog;
import android.location.Address;
import android.location.Geocoder;
import android.preference.EditTextPreference;

import com.vire.engine.VirePreferences;

import java.util.List;

/**
 * This class implements the search for new weather locations.<br/>
 * <br/>
 * A typed name is looked up with the Geocoder, and the locations found are offered as a list;
 * choosing a row adds it (LocationAddListener).
 *
 * @category settings
 * @package app.engine
 */
public final class LocationPickerDialog extends EditTextPreference implements Geocoder.GeocodeListener, Runnable {

    /** A location found: its name and key. */
    static final class Place {
        String name;
        String key;
    }

    /** The locations found for the last typed name. */
    Place[] locations;

    /** The weather page. */
    VirePreferences host;

    /** Finds the locations for a name. */
    final Geocoder geocoder;

    /**
     * Instantiates a new location picker.
     *
     * @param page the weather page
     */
    public LocationPickerDialog(VirePreferences page) {

        super(page);
        host = page;
        geocoder = new Geocoder(page);
    }

    /* (non-Javadoc)
     * @see android.preference.EditTextPreference#onDialogClosed(boolean)
     */
    @Override
    protected void onDialogClosed(boolean positiveResult) {

        /** look the typed name up */
        if (positiveResult) {
            geocoder.getFromLocationName(getEditText().getText().toString(), 10, this);
        }
    }

    /* (non-Javadoc)
     * @see android.location.Geocoder.GeocodeListener#onGeocode(java.util.List)
     */
    @Override
    public void onGeocode(List<Address> addresses) {

        /** keep each location's name & key (its coordinates) */
        locations = new Place[addresses.size()];
        for (int i = 0; i < locations.length; i++) {
            Address address = addresses.get(i);
            locations[i] = new Place();
            locations[i].name = address.getAddressLine(0);
            locations[i].key = address.getLatitude() + "," + address.getLongitude();
        }

        /** the answer may come on another thread: the list shows on the UI thread */
        host.runOnUiThread(this);
    }

    /* (non-Javadoc)
     * @see java.lang.Runnable#run()
     */
    @Override
    public void run() {

        /** list the names, LocationAddListener on a row */
        String[] names = new String[locations.length];
        for (int i = 0; i < names.length; i++) {
            names[i] = locations[i].name;
        }
        new AlertDialog.Builder(host).setItems(names, new LocationAddListener(this)).show();
    }
}
