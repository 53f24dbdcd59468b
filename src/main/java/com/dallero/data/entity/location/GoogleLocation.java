/*
 * A place with its address, place id and latitude/longitude in degrees as doubles.
 */
package com.dallero.data.entity.location;

public class GoogleLocation
{
    public String Address;
	public String PlaceId;
	public double Longitude;
	public double Latitude;
}
