/*
 * Single-method callback receiving a selected int index; no range is stated.
 */
package com.nordetix.coloring.colorbynumber.callback;

public interface IndexCallback {
    void onIndexSelected(int index);
}
