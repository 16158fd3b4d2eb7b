/*
 * Answer choice with value, label, correctness flag, Asset and sort order.
 */
package com.pelvalia.mobileapilib.models;

public class TriviaResponseOption {
    public String Value;
    public String Label;
    public boolean IsCorrectAnswer;
    public Asset Asset;
    public int SortOrder;
}
