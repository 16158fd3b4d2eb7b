/*
 * Settings of one module; each lookup scans the list, compares keys case-insensitively and stops
 * at the first match.
 */
package com.pelvalia.mobileapilib.models;

import java.util.List;

public class MobileAppModuleConfig {
    public String ModuleKey;
    public List<MobileAppModuleSettingValue> Settings;

    /**
     * Returns the matching setting object, or null when Settings is null or nothing matches.
     */
    public MobileAppModuleSettingValue getSetting(String settingKey) {
        if(Settings != null) {
            for (MobileAppModuleSettingValue setting : Settings) {
                if(setting.SettingKey.equalsIgnoreCase(settingKey)) {
                    return setting;
                }
            }
        }

        return null;
    }

    /**
     * A match goes through Boolean.parseBoolean, so any value but a case-insensitive "true", even
     * null, gives false; e.g. "yes" yields false although defaultValue is true.
     */
    public Boolean getBooleanSettingValue(String settingKey, Boolean defaultValue) {
        Boolean returnVal = defaultValue;

        if(Settings != null) {
            for (MobileAppModuleSettingValue setting : Settings) {
                if (setting.SettingKey.equalsIgnoreCase(settingKey)) {
                    returnVal = Boolean.parseBoolean(setting.SettingValue);
                    break;
                }
            }
        }

        return returnVal;
    }

    /**
     * Returns the first match's raw value, which may be null; defaultValue applies only without a
     * match.
     */
    public String getStringSettingValue(String settingKey, String defaultValue) {
        String returnVal = defaultValue;

        if(Settings != null) {
            for (MobileAppModuleSettingValue setting : Settings) {
                if (setting.SettingKey.equalsIgnoreCase(settingKey)) {
                    returnVal = setting.SettingValue;
                    break;
                }
            }
        }

        return returnVal;
    }
}
