/*
 * Serializable link between a user and a platform event, with a registration code and string
 * timestamp.
 */
package com.pelvalia.mobileapilib.models;

import java.io.Serializable;

public class PlatformEventRegistration implements Serializable {
    public String Id;
    public String UserId;
    public String CreatedDateTime;
    public String PlatformEventId;
    public String PelvaliaEventPlatformRegCode;
}
