/*
 * Adds a User to the status, message, token and invite-code fields inherited from
 * RegistrationResult.
 */
package com.pelvalia.mobileapilib.eventBusMessages;

import com.pelvalia.mobileapilib.models.User;

public class EmailSignupResult extends RegistrationResult {
    public User User;
}
