package com.calnenix.dc;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.LinkedList;

/**
 * The events waiting to be sent, and the collector's stored values (visitor id and session times)
 * in the CalnenixPrefFile preferences. The event processor waits on this object while it is empty.
 */
public class EventQueue {
    private final LinkedList<Packet> packets = new LinkedList<Packet>();

    private static SharedPreferences values() {
        return ((Context) DataCollector.getContext()).getSharedPreferences("CalnenixPrefFile", Context.MODE_PRIVATE);
    }

    public synchronized void add(Packet packet) {
        packets.addLast(packet);
        notifyAll();
    }

    public synchronized void requeue(Packet packet) {
        add(packet);
    }

    /**
     * Removes and returns the oldest packet, or null when there is none.
     */
    public synchronized Packet next() {
        return packets.pollFirst();
    }

    public synchronized int size() {
        return packets.size();
    }

    public void putValue(String key, String value) {
        values().edit().putString(key, value).apply();
    }

    public String getValue(String key) {
        return values().getString(key, null);
    }

    public synchronized void close() {
        packets.clear();
    }
}
