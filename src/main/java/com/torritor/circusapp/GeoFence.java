/*
 * Plain data model for one geofence, filled in by Gson from JSON: its centre, radius, validity
 * window and string lists for entry and exit.
 */
package com.torritor.circusapp;

import java.util.Date;
import java.util.List;

public class GeoFence {
    public String Id;
    public String Name;
    public String Description;
    public Date EffectiveDateTime;
    public Date ExpireDateTime;
    public double Latitude;
    public double Longitude;
    public float Radius;

    public List<String> OnEnter;
    public List<String> OnExit;
}
