// Stand-in for Google Analytics' HitBuilders, which no registry here serves: the builders the app
// uses, each making a plain map of the hit's fields.
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

public class HitBuilders {
    public static class EventBuilder {
        private final Map<String, String> m_hit = new HashMap<>();

        public EventBuilder setCategory(String category) {
            m_hit.put("&ec", category);
            return this;
        }

        public EventBuilder setAction(String action) {
            m_hit.put("&ea", action);
            return this;
        }

        public EventBuilder setLabel(String label) {
            m_hit.put("&el", label);
            return this;
        }

        public Map<String, String> build() {
            return m_hit;
        }
    }

    public static class ScreenViewBuilder {
        public Map<String, String> build() {
            return new HashMap<>();
        }
    }
}
