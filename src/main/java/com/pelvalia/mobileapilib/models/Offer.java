/*
 * Single offer with link, title, description, Asset and sort order.
 */
package com.pelvalia.mobileapilib.models;

public class Offer {
    public String LinkURL;
    public String Title;
    public String Description;
    public Asset Asset;
    public int SortOrder;
}
