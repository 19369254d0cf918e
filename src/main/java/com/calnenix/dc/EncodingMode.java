package com.calnenix.dc;

/**
 * PLAIN sends the form body as it is; XML asks the server for an XML reply.
 */
public enum EncodingMode {
    PLAIN, XML
}
