/*
 * Stand-in for Google Analytics for Android (com.google.android.gms.analytics.HitBuilders),
 * written for this project because the SDK cannot be had here. An event hit is a plain map with
 * the keys "category", "action" and "label".
 */
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

public class HitBuilders {

    private HitBuilders() {
    }

    public static class EventBuilder {

        private final Map<String, String> _params = new HashMap<String, String>();

        public EventBuilder setCategory(String category) {
            _params.put("category", category);
            return this;
        }

        public EventBuilder setAction(String action) {
            _params.put("action", action);
            return this;
        }

        public EventBuilder setLabel(String label) {
            _params.put("label", label);
            return this;
        }

        public Map<String, String> build() {
            return new HashMap<String, String>(_params);
        }
    }
}
