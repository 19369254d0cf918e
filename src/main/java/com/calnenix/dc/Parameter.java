package com.calnenix.dc;

/**
 * Parameters the collector itself puts on an event. toString() gives the wire name.
 */
public enum Parameter {
    WT_DL("WT.dl");

    private final String name;

    Parameter(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
