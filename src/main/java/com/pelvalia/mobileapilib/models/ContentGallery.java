/*
 * Holds a gallery's key, title, description, two assets, sort position and pages.
 */
package com.pelvalia.mobileapilib.models;

import java.util.List;

public class ContentGallery {
    public String ContentGalleryKey;
    public String Title;
    public String Description;
    public Asset Asset;
    public Asset HeaderAsset;
    public int SortOrder;
    public List<ContentPage> Pages;
}
