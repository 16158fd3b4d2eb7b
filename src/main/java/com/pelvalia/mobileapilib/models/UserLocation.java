/*
 * Holds a user's location as one zip code string.
 */
package com.pelvalia.mobileapilib.models;

public class UserLocation {
    public String Zip;
}
