/*
 * Robolectric shadow for Geocoder that reports a geocoder as present and answers reverse lookups
 * offline. Cities are read once from a CSV path relative to the working directory and cached in a
 * static list shared by every instance. Each lookup scans that list for the smallest great-circle
 * angle to the point and returns that one city as an Address.
 */
package com.dallero.host;

import android.location.Address;
import android.location.Geocoder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The device's geocoder, which Android gets from the platform's location provider: a point is
 * answered with the nearest city of the backend replacement's city list (stubs/backend/data/cities.csv).
 */
@Implements(Geocoder.class)
public class ShadowCityGeocoder {
    /**
     * Null until the first lookup; after that, each entry holds name, country, latitude and
     * longitude as trimmed strings, in file order.
     */
    private static List<String[]> cities;

    @Implementation
    protected static boolean isPresent() {
        return true;
    }

    @Implementation
    protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) throws IOException {
        String[] nearest = null;
        double best = Double.MAX_VALUE;
        for (String[] city : cities()) {
            double lat = Math.toRadians(Double.parseDouble(city[2]));
            double dLon = Math.toRadians(Double.parseDouble(city[3]) - longitude);
            double lat0 = Math.toRadians(latitude);
            // The spherical law of cosines gives the central angle in radians. Rounding can push
            // the cosine just above 1 for a point on a city, and min stops acos from returning
            // NaN.
            double angle = Math.acos(Math.min(1, Math.sin(lat0) * Math.sin(lat) + Math.cos(lat0) * Math.cos(lat) * Math.cos(dLon)));
            // Strict less-than keeps the first city in file order on a tie.
            if (angle < best) {
                best = angle;
                nearest = city;
            }
        }
        List<Address> result = new ArrayList<>();
        // At most one address is returned whatever maxResults is. Zero or less, or an empty city
        // list, gives an empty list.
        if (nearest != null && maxResults > 0) {
            Address address = new Address(Locale.getDefault());
            address.setFeatureName(nearest[0]);
            address.setLocality(nearest[0]);
            address.setCountryName(nearest[1]);
            address.setAddressLine(0, nearest[0] + ", " + nearest[1]);
            address.setLatitude(Double.parseDouble(nearest[2]));
            address.setLongitude(Double.parseDouble(nearest[3]));
            result.add(address);
        }
        return result;
    }

    private static synchronized List<String[]> cities() throws IOException {
        if (cities == null) {
            List<String> lines = Files.readAllLines(Paths.get("stubs/backend/data/cities.csv"), StandardCharsets.UTF_8);
            cities = new ArrayList<>();
            // The first line is skipped as a header. A line whose comma split is not exactly four
            // fields, such as a name containing a comma, is dropped.
            for (String line : lines.subList(1, lines.size())) {
                String[] fields = line.split(",");
                if (fields.length == 4) {
                    cities.add(new String[] {fields[0].trim(), fields[1].trim(), fields[2].trim(), fields[3].trim()});
                }
            }
        }
        return cities;
    }
}
