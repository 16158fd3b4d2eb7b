/*
 * Page model of public fields: key, text, sort order, an Asset, a string settings map and its
 * ContentPageElement list.
 */
package com.pelvalia.mobileapilib.models;

import java.util.HashMap;
import java.util.List;

public class ContentPage {
    public String ContentPageKey;
    public String Title;
    public String Description;
    public int SortOrder;
    public Asset Asset;
    public HashMap<String, String> AppSettings;
    public List<ContentPageElement> Elements;
}
