/*
 * Response type, the answer choices and whether multiple responses are allowed.
 */
package com.pelvalia.mobileapilib.models;

import java.util.List;

public class TriviaResponseTemplate {
    public String ResponseType;
    public List<TriviaResponseOption> Choices;
    public boolean IsMultiResponseAllowed;
}
