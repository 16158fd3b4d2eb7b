/*
 * Public-field record of a metric's id, name and description.
 */
package com.pelvalia.mobileapilib.models;

public class Metric {
    public String Id;
    public String Name;
    public String Description;
}
