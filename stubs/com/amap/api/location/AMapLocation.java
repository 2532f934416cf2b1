// Stand-in for AMap's AMapLocation (com.amap.api.location): an Android Location with an address and an error holder.
package com.amap.api.location;

import android.location.Location;
import android.os.Bundle;

import java.util.Locale;

public class AMapLocation extends Location {

    /** Extra of the Android fix that carries a street address, when the provider gives one. */
    public static final String EXTRA_ADDRESS = "address";

    private final AMapLocException exception;

    public AMapLocation(Location location) {
        super(location);
        exception = new AMapLocException(0);
    }

    public AMapLocException getAMapException() {
        return exception;
    }

    /** The provider's address if it gave one, else the coordinates as text. */
    public String getAddress() {
        Bundle extras = getExtras();
        if (extras != null && extras.getString(EXTRA_ADDRESS) != null) {
            return extras.getString(EXTRA_ADDRESS);
        }
        return String.format(Locale.US, "%.5f,%.5f", getLatitude(), getLongitude());
    }
}
