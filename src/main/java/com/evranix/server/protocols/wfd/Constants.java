package com.evranix.server.protocols.wfd;

/**
 * Constants used in WFD protocol.
 * @hide
 */
public class Constants {
    /**
     * The protocol identifier for WFD protocol.
     */
    public static final String PROTOCOL_ID = "com.evranix.protocols.wfd";
}
