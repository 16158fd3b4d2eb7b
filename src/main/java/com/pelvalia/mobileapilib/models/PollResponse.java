/*
 * Answer record: poll question id plus the value given for it.
 */
package com.pelvalia.mobileapilib.models;

public class PollResponse {
    public String PollQuestionId;
    public String Value;
}
