/*
 * Answer keyed by question; ResponseValues starts as an empty list and IsCorrectAnswer may be
 * null.
 */
package com.pelvalia.mobileapilib.models;

import java.util.ArrayList;
import java.util.List;

public class TriviaQuestionResponse {
    public String TriviaQuestionKey;
    public Boolean IsCorrectAnswer;
    public List<String> ResponseValues = new ArrayList<>();
}
