/*
 * Wraps the registration list passed to the constructor; getRegistrations returns that same list,
 * so edits through it reach every holder.
 */
package com.pelvalia.mobileapilib.eventBusMessages;

import com.pelvalia.mobileapilib.models.PlatformEventRegistration;

import java.util.List;

public class PlatformEventRegistrationsResult {
    private List<PlatformEventRegistration> _registrations;

    public PlatformEventRegistrationsResult(List<PlatformEventRegistration> registrations) {
        _registrations = registrations;
    }

    public List<PlatformEventRegistration> getRegistrations() {
        return _registrations;
    }
}
