/*
 * Label text paired with an Asset for a poll question.
 */
package com.pelvalia.mobileapilib.models;

public class PollQuestionTemplate {
    public String Label;
    public Asset Asset;
}
