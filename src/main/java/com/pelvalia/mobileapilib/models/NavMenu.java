/*
 * Navigation menu model: key, text, icon and header Assets, sort order and its items.
 */
package com.pelvalia.mobileapilib.models;

import java.util.List;

public class NavMenu {
    public String Key;
    public String Title;
    public String Description;
    public Asset Asset;
    public Asset HeaderAsset;
    public int SortOrder;
    public List<NavMenuItem> Items;
}
