package com.elvetro.sdk;

import com.elvetro.sdk.support.Timestamps;

import java.util.Map;

/**
 * Data model for a single event sent to the server as part of an {@link ADData}.
 */
class ADStory {
    private String type;
    private Map<String, Object> properties;
    private String timestamp;
    private String siteCsin;
    private String trackToken;

    /**
     * The timestamp is taken at construction, so it records when the event was created, not when
     * it was sent.
     */
    public ADStory (String eventType, Map<String, Object> eventProperties, String siteCsin, String token) {
        this.type = eventType;
        this.properties = eventProperties;
        this.timestamp = Timestamps.now();
        this.siteCsin = siteCsin;
        this.trackToken = token;
    }
}
