/*
 * Question label paired with an Asset.
 */
package com.pelvalia.mobileapilib.models;

public class TriviaQuestionTemplate {
    public String Label;
    public Asset Asset;
}
