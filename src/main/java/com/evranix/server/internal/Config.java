package com.evranix.server.internal;

/**
 * Internal config values
 */
public class Config {
    
    /** If true then WFD+ is enabled */
    public static final boolean WFD_PLUS_ENABLED = false;
}
