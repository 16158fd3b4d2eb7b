/*
 * Gallery descriptor with key, text, Asset, sort order and a user-shareable flag.
 */
package com.pelvalia.mobileapilib.models;

public class PhotoGallery {
    public String Id;
    public Asset Asset;
    public String Title;
    public String Description;
    public String Key;
    public boolean IsUserShareable;
    public int SortOrder;
}
