/*
 * Plain key/value string pair for an app-level setting.
 */
package com.pelvalia.mobileapilib.models;

public class MobileAppSetting {
    public String SettingKey;
    public String SettingValue;
}
