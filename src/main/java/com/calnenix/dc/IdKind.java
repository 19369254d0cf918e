/*
 * Kinds of id that the Monitor can generate; VISITOR is the only one.
 */
package com.calnenix.dc;

public enum IdKind {
    VISITOR
}
