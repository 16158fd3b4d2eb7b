/*
 * Element of a ContentPage with its own key, link, Asset and settings map; the modified time stays
 * a raw string.
 */
package com.pelvalia.mobileapilib.models;

import java.util.HashMap;

public class ContentPageElement {
    public String Id;
    public String ContentElementKey;
    public String Title;
    public String Description;
    public int SortOrder;
    public String LinkUrl;
    public Asset Asset;
    public HashMap<String, String> AppSettings;
    public String LastModifiedDateTime;
}
