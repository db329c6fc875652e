/*
 * Bridges UserWorkAdapter's work-click listener to UserWorkFragment: each clicked UserWork goes
 * unchanged to onWorkSelected, which opens the work's action popup when an activity is attached.
 */
package com.nordetix.coloring.colorbynumber.fragment;

import com.nordetix.coloring.colorbynumber.adapter.UserWorkAdapter;
import com.nordetix.coloring.colorbynumber.model.UserWork;

public final class UserWorkClickForwarder implements UserWorkAdapter.WorkClickListener {
    private final UserWorkFragment fragment;

    public UserWorkClickForwarder(UserWorkFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onWorkClicked(UserWork work) {
        this.fragment.onWorkSelected(work);
    }
}
