/*
 * User profile of public fields: names, contact details, birth date split into month, day and year
 * ints, an address, opt-in flags and registration state.
 */
package com.pelvalia.mobileapilib.models;

public class User {
    public String Id;
    public String FirstName;
    public String LastName;
    public String Email;
    public String Password;
    public String PhoneNumber;
    public String Gender;
    public int BirthMonth;
    public int BirthDay;
    public int BirthYear;
    public UserLocation Address;
    public boolean CommunicationsOptIn;
    public boolean PartnerCommunicationsOptIn;
    public boolean TermsConditionsAccepted;
    public boolean HasCompletedRegistration;
}
