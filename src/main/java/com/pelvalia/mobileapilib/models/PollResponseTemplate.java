/*
 * Response type string with the list of PollResponseOption choices.
 */
package com.pelvalia.mobileapilib.models;

import java.util.List;

public class PollResponseTemplate {
    public String ResponseType;
    public List<PollResponseOption> Choices;
}
