/*
 * Titled, sortable set of TriviaQuestion entries with an id and Asset.
 */
package com.pelvalia.mobileapilib.models;

import java.util.List;

public class TriviaSet {
    public String Id;
    public String Title;
    public String Description;
    public int SortOrder;
    public Asset Asset;
    public List<TriviaQuestion> TriviaQuestions;
}
