/*
 * Choice with a value, a separate label and an Asset.
 */
package com.pelvalia.mobileapilib.models;

public class PollResponseOption {
    public String Value;
    public String Label;
    public Asset Asset;
}
