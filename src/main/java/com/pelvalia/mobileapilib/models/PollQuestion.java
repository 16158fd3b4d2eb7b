/*
 * One poll question joining a question template, response template, Asset and sort order.
 */
package com.pelvalia.mobileapilib.models;

public class PollQuestion {
    public String Id;
    public PollQuestionTemplate QuestionTemplate;
    public PollResponseTemplate ResponseTemplate;
    public Asset Asset;
    public int SortOrder;
}
