package com.calnenix.dc;

import java.util.Map;

/**
 * Finishes one event on the collector's executor: the event's params, the app's own data (handed
 * in as the headers) and the device parameters go into the event queue as one packet.
 */
public class EventTask implements Runnable {
    private final DataCollector collector;
    private final EventType type;
    private final Map<String, String> params;
    private final Map<String, String> headers;

    public EventTask(DataCollector collector, EventType type, Map<String, String> params, Map<String, String> headers) {
        this.collector = collector;
        this.type = type;
        this.params = params;
        this.headers = headers;
    }

    @Override
    public void run() {
        Map<String, String> all = RequestBuilder.buildParams(collector, null, params, DataCollector.getConfiguration());
        if (headers != null) all.putAll(headers);
        if (collector.storeEvent(all)) {
            collector.setLastEventTime(System.currentTimeMillis());
            collector.saveState();
        }
    }
}
