/*
 * App-wide configuration model with settings, module configs, a default background Asset and a
 * primary metric id.
 */
package com.pelvalia.mobileapilib.models;

import java.util.List;

public class MobileApp {
    public String Name;
    public String Description;
    public String ContentVersion;
    public Asset DefaultBackgroundAsset;
    public List<MobileAppSetting> Settings;
    public List<MobileAppModuleConfig> ModuleConfigs;
    public String PrimaryMetricId;
    public String TwitterConsumerKey;
    public String TwitterConsumerSecret;

    /**
     * Matches ModuleKey case-insensitively and returns the first hit; a null list or no match
     * yields a fresh empty config instead of null, so callers can use its getters without a null
     * check.
     */
    public MobileAppModuleConfig getModuleConfigOrDefault(String moduleKey) {
        if(ModuleConfigs != null) {
            for(MobileAppModuleConfig config : ModuleConfigs) {
                if(config.ModuleKey.equalsIgnoreCase(moduleKey)) {
                    return config;
                }
            }
        }

        // Default to an empty config
        return new MobileAppModuleConfig();
    }
}
