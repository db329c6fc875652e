package com.nordetix.coloring.colorbynumber.util;

/**
 * Tracker utilities
 */
public class Tracker {

	/**
	 * Event tracking hook; currently does nothing.
	 */
	public static void trackEvent(String action, Object value) {
	}
}
