/*
 * Relays the HintTimer's finished event to the PathActivity it was built with, which then starts
 * its light animation; it keeps no state of its own.
 */
package com.nordetix.coloring.colorbynumber.activities;

import com.nordetix.coloring.colorbynumber.helper.HintTimer;

public final class PathStepListener implements HintTimer.StepListener {
    private final PathActivity pathActivity;

    public PathStepListener(PathActivity pathActivity) {
        this.pathActivity = pathActivity;
    }

    @Override
    public final void onFinished() {
        pathActivity.startLightAnim();
    }
}
