/*
 * Forwards a card tap to the adapter. Each instance holds one adapter and the item bound to a row,
 * and it passes that item to dispatchClick on every tap.
 */
package com.nordetix.coloring.colorbynumber.adapter;

import com.nordetix.coloring.colorbynumber.layout.ScaleCardView;
import com.nordetix.coloring.colorbynumber.model.ImgInfo;

public final class CardClickListener implements ScaleCardView.TapListener {
    private final ImgAdapter adapter;
    private final ImgInfo info;

    public CardClickListener(ImgAdapter adapter, ImgInfo info) {
        this.adapter = adapter;
        this.info = info;
    }

    @Override
    public final void onTap() {
        adapter.dispatchClick(info);
    }
}
