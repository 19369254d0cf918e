/*
 * An immutable holder for an event tracked before the collector started: its type, params and
 * headers, plus the session id, session start and last-event values pending at that time, all as
 * given to the constructor. The maps are stored as passed, not copied, so later changes by the
 * caller show through the getters.
 */
package com.calnenix.dc;

import java.util.Map;

/**
 * An event tracked before the collector started, with the session values pending at that time.
 */
public class QueuedEvent {
    private final EventType eventType;
    private final Map<String, String> params;
    private final Map<String, String> headers;
    private final String sessionId;
    private final String sessionStart;
    private final String lastEvent;

    public QueuedEvent(EventType eventType, Map<String, String> params, Map<String, String> headers,
                       String sessionId, String sessionStart, String lastEvent) {
        this.eventType = eventType;
        this.params = params;
        this.headers = headers;
        this.sessionId = sessionId;
        this.sessionStart = sessionStart;
        this.lastEvent = lastEvent;
    }

    public EventType getEventType() {
        return eventType;
    }

    public Map<String, String> getParams() {
        return params;
    }

    public Map<String, String> getHeaders() {
        return headers;
    }

    public String getSessionId() {
        return sessionId;
    }

    public String getSessionStart() {
        return sessionStart;
    }

    public String getLastEvent() {
        return lastEvent;
    }
}
