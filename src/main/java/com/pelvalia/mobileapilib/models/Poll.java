/*
 * Poll model: key, text, icon and header Assets, sort order and its question list.
 */
package com.pelvalia.mobileapilib.models;

import java.util.List;

public class Poll {
    public String Key;
    public String Title;
    public String Description;
    public Asset Asset;
    public Asset HeaderAsset;
    public int SortOrder;
    public List<PollQuestion> Questions;
}
