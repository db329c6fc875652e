/*
 * Shows color circles in a RecyclerView and tracks which color id is selected and which one is
 * pending an exit animation. Binding sets each circle's color and id from the item list and marks
 * the circle selected when its id matches selectedColorId. With nothing pending, a bound circle is
 * reset to rest; otherwise the circle whose id matches the pending one plays animateOut with the
 * fill listener. Callers set the pending id and then rebind for it to take effect, and holder
 * selections are forwarded to the registered select listener.
 */
package com.nordetix.coloring.colorbynumber.adapter;

import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.nordetix.coloring.colorbynumber.R;
import com.nordetix.coloring.colorbynumber.svg.SvgEntity;
import com.nordetix.coloring.colorbynumber.layout.CircleImageView;
import com.nordetix.coloring.colorbynumber.callback.IndexCallback;
import com.nordetix.coloring.colorbynumber.callback.SizeCallback;

import java.util.ArrayList;

public class ColorListAdapter extends RecyclerView.Adapter {
    private ArrayList<SvgEntity.ColorItem> colorItems;
    private IndexCallback colorSelectListener;
    private SizeCallback colorFillListener;

    /**
     * -1 means nothing is pending; any other value is matched against item ids during binding.
     */
    private int pendingSelectId = -1;
    /**
     * Defaults to 0, so an item with id 0 shows as selected before any selection is set.
     */
    private int selectedColorId;

    public ColorListAdapter(ArrayList<SvgEntity.ColorItem> colorItems) {
        this.colorItems = colorItems;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int viewType) {
        return createHolder(viewGroup, viewType);
    }

    @NonNull
    public ColorViewHolder createHolder(@NonNull ViewGroup viewGroup, int viewType) {
        return inflateHolder(viewGroup, viewType);
    }

    @NonNull
    public ColorViewHolder inflateHolder(@NonNull ViewGroup viewGroup, int viewType) {
        // attachToRoot is false because the RecyclerView attaches item views itself.
        return new ColorViewHolder(this, LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.adapter_color, viewGroup, false));
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder viewHolder, int i) {
        bindItem((ColorViewHolder) viewHolder, i);
    }

    public void bindItem(ColorViewHolder colorViewHolder, int i) {
        bindColorItem(colorViewHolder, i);
    }

    public void bindColorItem(@NonNull final ColorViewHolder viewHolder, final int position) {
        // getFirst is used as the circle color and getSecond as its id; the id, not the position,
        // decides both the selected and the pending matches.
        viewHolder.colorView.setCircleColor(colorItems.get(position).getFirst());
        viewHolder.colorView.setCircleId(colorItems.get(position).getSecond());
        viewHolder.colorView.invalidate();

        if (selectedColorId == colorItems.get(position).getSecond()) {
            viewHolder.colorView.setSelected(true);
        } else {
            viewHolder.colorView.setSelected(false);
        }

        // With nothing pending, each bound view is restored to full alpha and zero offset, so a
        // recycled view does not keep state from an earlier animation; the selected one pulses.
        if (pendingSelectId == -1) {
            viewHolder.colorView.setAlpha(1f);
            viewHolder.colorView.setTranslationY(0);

            if (viewHolder.colorView.isSelected()) {
                viewHolder.colorView.pulse();
            } else {
                viewHolder.colorView.resetScale();
            }
        } else if (pendingSelectId == colorItems.get(position).getSecond()) {
            viewHolder.colorView.animateOut(position, colorFillListener);
            pendingSelectId = -1;
        }
    }

    @Override
    public int getItemCount() {
        return colorItems.size();
    }

    /**
     * Takes effect on the next bind; nothing here requests a rebind.
     */
    public void setPendingSelectId(int colorId) {
        pendingSelectId = colorId;
    }

    public int getSelectedColorId() {
        return selectedColorId;
    }

    public void setSelectedColorId(int selectedColorId) {
        this.selectedColorId = selectedColorId;
    }


    public void setColorSelectListener(IndexCallback colorSelectListener) {
        this.colorSelectListener = colorSelectListener;
    }

    public void setColorFillListener(SizeCallback colorFillListener) {
        this.colorFillListener = colorFillListener;
    }

    public interface IndexListener {
        void onIndexSelected(int index);
    }

    public class ColorViewHolder extends RecyclerView.ViewHolder implements IndexListener {
        private CircleImageView colorView;
        ColorListAdapter adapter;

        public ColorViewHolder(ColorListAdapter adapter, @NonNull View itemView) {
            super(itemView);

            this.adapter = adapter;
            colorView = itemView.findViewById(R.id.color_iv);
            // The click listener is built around this holder.
            colorView.setColorClickListener(new PageListenerAdapter(this));
        }

        @Override
        public void onIndexSelected(int circleId) {
            // Selections that arrive before a select listener is set are dropped.
            if (adapter.colorSelectListener != null) {
                adapter.colorSelectListener.onIndexSelected(circleId);
            }
        }
    }

}
