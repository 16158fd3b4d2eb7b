/*
 * Photo record with caption, source, coordinates as doubles and an Asset.
 */
package com.pelvalia.mobileapilib.models;

public class Photo {
    public String Id;
    public String Caption;
    public String Source;
    public double Latitude;
    public double Longitude;
    public Asset Asset;
}
