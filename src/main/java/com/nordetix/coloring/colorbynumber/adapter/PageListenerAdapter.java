/*
 * Adapts a ColorListAdapter.IndexListener to the IndexCallback interface, passing each selected
 * index through unchanged.
 */
package com.nordetix.coloring.colorbynumber.adapter;

import com.nordetix.coloring.colorbynumber.callback.IndexCallback;

public class PageListenerAdapter implements IndexCallback {
    private final ColorListAdapter.IndexListener listener;

    public PageListenerAdapter(ColorListAdapter.IndexListener listener) {
        this.listener = listener;
    }

    @Override
    public final void onIndexSelected(int index) {
        listener.onIndexSelected(index);
    }
}
