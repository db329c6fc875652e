/*
 * Declares no methods, so implementing it only adds a type.
 */
package com.nordetix.coloring.colorbynumber.callback;

public interface Marker {
}
