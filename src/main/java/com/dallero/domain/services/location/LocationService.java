/*
 * Wraps Android's static Location.distanceBetween as an instance call; results[0] receives the
 * distance in meters, and later slots get bearings when the array is long enough.
 */
package com.dallero.domain.services.location;

import android.location.Location;

public class LocationService {

    public LocationService(){

    }

    public void distanceBetween(double startLatitude, double startLongitude, double endLatitude, double endLongitude, float[] results){
        Location.distanceBetween(startLatitude, startLongitude, endLatitude, endLongitude, results);
    }
}
