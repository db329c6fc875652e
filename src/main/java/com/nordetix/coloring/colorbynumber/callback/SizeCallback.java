package com.nordetix.coloring.colorbynumber.callback;

/**
 * Reports the list index and colour id of a colour item whose removal animation has ended.
 */
public interface SizeCallback {
    void onColorRemoved(int index, int colorId);
}
