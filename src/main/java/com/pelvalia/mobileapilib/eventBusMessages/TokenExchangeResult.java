/*
 * Public-field result repeating RegistrationResult's fields without extending it, plus a new-user
 * flag and the User.
 */
package com.pelvalia.mobileapilib.eventBusMessages;

import com.pelvalia.mobileapilib.models.InviteCodeResult;
import com.pelvalia.mobileapilib.models.PelvaliaToken;
import com.pelvalia.mobileapilib.models.User;

public class TokenExchangeResult {
    public String Status;
    public String Message;
    public boolean IsNewUser;
    public User User;
    public PelvaliaToken LocalToken2;
    public InviteCodeResult InviteCodeResult;
}
