/*
 * Menu entry with a link, text, Asset, sort order and an Android Bundle of extras.
 */
package com.pelvalia.mobileapilib.models;

import android.os.Bundle;

public class NavMenuItem {
    public String LinkURL;
    public String Title;
    public String Description;
    public Asset Asset;
    public Bundle Extras;
    public int SortOrder;
}
