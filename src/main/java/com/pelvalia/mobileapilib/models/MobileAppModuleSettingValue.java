/*
 * Pairs a setting key with its string value and an Asset.
 */
package com.pelvalia.mobileapilib.models;

public class MobileAppModuleSettingValue {
    public String SettingKey;
    public String SettingValue;
    public Asset Asset;
}
