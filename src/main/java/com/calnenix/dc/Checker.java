package com.calnenix.dc;

/**
 * A condition that must hold before the collector sends, such as a connected network.
 */
public interface Checker {
    boolean isAvailable();
}
