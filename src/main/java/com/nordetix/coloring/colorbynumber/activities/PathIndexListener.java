/*
 * Forwards each index chosen through the IndexCallback to the PathActivity it was built with,
 * which then selects the colour at that index.
 */
package com.nordetix.coloring.colorbynumber.activities;

import com.nordetix.coloring.colorbynumber.callback.IndexCallback;

public final class PathIndexListener implements IndexCallback {
    private final PathActivity pathActivity;

    public PathIndexListener(PathActivity pathActivity) {
        this.pathActivity = pathActivity;
    }

    @Override
    public final void onIndexSelected(int index) {
        pathActivity.selectColor(index);
    }
}
