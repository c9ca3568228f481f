/*
 * Reports whether location can be obtained: true when either the GPS provider or the network
 * provider is enabled, false only when both are off.
 */
package dsv.microtransportDelivery.location;

import android.content.Context;
import android.location.LocationManager;

public class LocationService {

    public static boolean isLocationServiceEnabled(Context context) {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                || locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    }
}
