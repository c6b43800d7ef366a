/*
 * String constants naming the input event hook and external display services.
 */
package com.evranix.server;

public final class Services {

	public static final String SERVICE_INPUT_EVENT_HOOK = "evranix_input_event_hook";
	public static final String SERVICE_EXTERNAL_DISPLAY = "evranix_external_display";
}
