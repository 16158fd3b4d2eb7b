/*
 * Public-field result holding status, message, token and invite-code outcome; EmailSignupResult
 * extends it with a User.
 */
package com.pelvalia.mobileapilib.eventBusMessages;

import com.pelvalia.mobileapilib.models.InviteCodeResult;
import com.pelvalia.mobileapilib.models.PelvaliaToken;

public class RegistrationResult {
    public String Status;
    public String Message;
    public PelvaliaToken LocalToken2;
    public InviteCodeResult InviteCodeResult;
}
