/*
 * Event model whose own class, nested EventDateTime and PlatformEventLocation and referenced Asset
 * all implement Serializable, so an event can be stored or passed as one object graph.
 */
package com.pelvalia.mobileapilib.models;

import java.io.Serializable;
import java.util.List;

public class PlatformEvent implements Serializable {
    public String Id;
    public Asset Asset;
    public String Title;
    public String Description;
    public String PelvaliaEventPlatformEventId;
    public String PelvaliaEventPlatformRegistrationAppId;
    public List<EventDateTime> EventDateTimes;
    public PlatformEventLocation Location;
    /**
     * Times are raw strings, unparsed here; an event can list several start and end pairs.
     */
    public static class EventDateTime implements Serializable {
        public String StartDateTime;
        public String EndDateTime;
    }
    public static class PlatformEventLocation implements Serializable {
        public String Name;
        public String Description;
        public String StreetAddress1;
        public String StreetAddress2;
        public String City;
        public String State;
        public String Zip;
        public String Country;
        public double Latitude;
        public double Longitude;
        public String Directions;
        public Asset Asset;
    }
}
