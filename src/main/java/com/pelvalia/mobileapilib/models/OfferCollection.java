/*
 * Titled, sortable group of Offer items with its own key, Asset and header Asset.
 */
package com.pelvalia.mobileapilib.models;

import java.util.List;

public class OfferCollection {
    public String Key;
    public String Title;
    public String Description;
    public Asset Asset;
    public Asset HeaderAsset;
    public int SortOrder;
    public List<Offer> Offers;
}
