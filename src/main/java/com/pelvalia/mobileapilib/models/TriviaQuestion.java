/*
 * One trivia question: key, question and response templates, Asset and sort order.
 */
package com.pelvalia.mobileapilib.models;

public class TriviaQuestion {
    public String TriviaQuestionKey;
    public TriviaQuestionTemplate QuestionTemplate;
    public TriviaResponseTemplate ResponseTemplate;
    public Asset Asset;
    public int SortOrder;
}
