/*
 * Holds a single access token string in a public field.
 */
package com.pelvalia.mobileapilib.models;

public class PelvaliaToken {
    public String AccessToken;
}
