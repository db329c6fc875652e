package com.nordetix.coloring.colorbynumber.layout;

import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Even spacing around and between the items of a grid with spans columns, outer edges included.
 */
public class GridSpacingDecoration extends RecyclerView.ItemDecoration {
    private final int spacing;
    private final int spans;

    public GridSpacingDecoration(int spacing, int spans) {
        this.spacing = spacing;
        this.spans = spans;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        int position = parent.getChildAdapterPosition(view);
        int column = position % spans;
        // Each column takes its share of the gaps so all cells keep the same width.
        outRect.left = spacing - column * spacing / spans;
        outRect.right = (column + 1) * spacing / spans;
        outRect.top = position < spans ? spacing : 0;
        outRect.bottom = spacing;
    }
}
