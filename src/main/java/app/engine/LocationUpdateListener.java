package app.engine;

import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;

import com.vire.engine.VireJNI;

/**
 * This class implements the location update event listener.<br/>
 * <br/>
 * 
 * @category event_listener
 * @package app.engine
 */
public final class LocationUpdateListener implements LocationListener {

    @Override
    public final void onLocationChanged(Location location) {

        /** extract latitude & longitude of the new location */
        double latitude = location.getLatitude();
        // Only latitude and longitude reach native code; altitude, accuracy and time are dropped.
        double longitude = location.getLongitude();

        /** call the native side to set the location data */
        VireJNI.locationSensor(latitude, longitude);
    }

    /**
     * The provider callbacks are required by LocationListener and do nothing here.
     */
    @Override
    public final void onProviderDisabled(String provider) {

        /** unused */
    }

    @Override
    public final void onProviderEnabled(String provider) {

        /** unused */
    }

    @Override
    public final void onStatusChanged(String provider, int status, Bundle extras) {

        /** unused */
    }
}
