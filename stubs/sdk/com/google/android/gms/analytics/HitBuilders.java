// Stand-in for com.google.android.gms.analytics.HitBuilders (Google Analytics for Android):
// builders of screen-view and event hits, as parameter maps in Measurement Protocol names.
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

/**
 * Builds hits as maps of Measurement Protocol parameters: each subclass puts its hit type in its
 * constructor, set and setCampaignParamsFromUrl fill one map, and build returns a copy.
 */
public class HitBuilders {

    protected static class HitBuilder<T extends HitBuilder<T>> {
        private final Map<String, String> map = new HashMap<>();

        @SuppressWarnings("unchecked")
        public final T set(String paramName, String paramValue) {
            // A null paramName is stored here as a HashMap null key; the Google Analytics library
            // skips it and only logs a warning.
            map.put(paramName, paramValue);
            return (T) this;
        }

        /** Reads the utm_* and gclid parameters of the url's query into campaign fields. */
        @SuppressWarnings("unchecked")
        public T setCampaignParamsFromUrl(String utmParams) {
            if (utmParams == null) {
                return (T) this;
            }
            int start = utmParams.indexOf('?');
            String query = start < 0 ? utmParams : utmParams.substring(start + 1);
            int fragment = query.indexOf('#');
            if (fragment >= 0) {
                query = query.substring(0, fragment);
            }
            for (String pair : query.split("&")) {
                int eq = pair.indexOf('=');
                if (eq <= 0) {
                    continue;
                }
                String name = pair.substring(0, eq);
                String value = decode(pair.substring(eq + 1));
                String field = null;
                if (name.equals("utm_source")) {
                    field = "&cs";
                } else if (name.equals("utm_medium")) {
                    field = "&cm";
                } else if (name.equals("utm_campaign")) {
                    field = "&cn";
                } else if (name.equals("utm_term")) {
                    field = "&ck";
                } else if (name.equals("utm_content")) {
                    field = "&cc";
                } else if (name.equals("utm_id")) {
                    field = "&ci";
                } else if (name.equals("gclid")) {
                    field = "&gclid";
                }
                if (field != null) {
                    map.put(field, value);
                }
            }
            return (T) this;
        }

        public Map<String, String> build() {
            return new HashMap<>(map);
        }

        private static String decode(String value) {
            try {
                return java.net.URLDecoder.decode(value, "UTF-8");
            } catch (Exception e) {
                return value;
            }
        }
    }

    public static class ScreenViewBuilder extends HitBuilder<ScreenViewBuilder> {
        public ScreenViewBuilder() {
            set("&t", "screenview");
        }
    }

    public static class EventBuilder extends HitBuilder<EventBuilder> {
        public EventBuilder() {
            set("&t", "event");
        }

        public EventBuilder setCategory(String category) {
            return set("&ec", category);
        }

        public EventBuilder setAction(String action) {
            return set("&ea", action);
        }

        public EventBuilder setLabel(String label) {
            return set("&el", label);
        }
    }
}
