/*
 * One user's answers to a trivia set with score and attempt counts; the response list starts empty
 * rather than null.
 */
package com.pelvalia.mobileapilib.models;

import java.util.ArrayList;
import java.util.List;

public class TriviaSetResponseSet {
    public String TriviaSetId;
    public String UserId;
    public int Score;
    public int Attempted;
    public List<TriviaQuestionResponse> TriviaQuestionResponses = new ArrayList<>();
}
