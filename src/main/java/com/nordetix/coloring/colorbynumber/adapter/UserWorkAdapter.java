/*
 * Shows the user's painted works as square cards whose size the caller supplies. Each card loads a
 * file in the app's files directory named after the work's SVG name plus 'paint'. The adapter
 * itself is the click listener on every row view, and each row's tag holds its UserWork. Because
 * of that, a click is routed to the registered WorkClickListener with the right work. Glide skips
 * both memory and disk caches, so each bind reads the file as it currently is on disk.
 */
package com.nordetix.coloring.colorbynumber.adapter;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.nordetix.coloring.colorbynumber.R;
import com.nordetix.coloring.colorbynumber.model.UserWork;

import java.io.File;
import java.util.ArrayList;

public class UserWorkAdapter extends RecyclerView.Adapter<UserWorkAdapter.WorkViewHolder> implements View.OnClickListener{
    /**
     * The list is held by reference, so changes the owner makes show up after it calls a notify
     * method.
     */
    private ArrayList<UserWork> works;
    private Context context;
    private WorkClickListener clickListener;
    /**
     * The size in pixels applied to both the width and the height of each card's container when
     * its holder is created.
     */
    private int cardSize;

    public UserWorkAdapter(Context context, ArrayList<UserWork> paintedImgs, int cardSize) {
        this.context = context;
        works = paintedImgs;
        this.cardSize = cardSize;
    }

    @NonNull
    @Override
    public WorkViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
        View view = LayoutInflater.from(context).inflate(R.layout.adapter_user_work, viewGroup, false);
        // One listener serves every row; onClick identifies the work from the tag that
        // onBindViewHolder sets.
        view.setOnClickListener(this);
        return new WorkViewHolder(this,view);
    }

    @Override
    public void onBindViewHolder(@NonNull WorkViewHolder workViewHolder, int i) {
        UserWork work = works.get(i);
        String filesPath = context.getFilesDir().getAbsolutePath();
        String svgFileName = work.getSvgFileName();
        // For svgFileName 'cat' the file is <filesDir>/catpaint.
        File painted = new File(filesPath+"/"+svgFileName+"paint");
        // With no painted file, nothing is loaded and a recycled holder's previous thumbnail is
        // cleared.
        if (painted.exists()){
            Glide.with(context)
                    .load(painted)
                    .skipMemoryCache(true)
                    .diskCacheStrategy(DiskCacheStrategy.NONE)
                    .into(workViewHolder.thumbnail);
        } else {
            Glide.clear(workViewHolder.thumbnail);
        }
        // The tag is set even when no image loads, so a click still reports this work.
        workViewHolder.itemView.setTag(work);
    }

    @Override
    public int getItemCount() {
        return works.size();
    }

    @Override
    public void onClick(View v) {
        // Clicks are dropped when no listener is registered.
        if (clickListener!=null){
            clickListener.onWorkClicked((UserWork) v.getTag());
        }
    }

    class WorkViewHolder extends RecyclerView.ViewHolder {
        private ImageView thumbnail;
        final UserWorkAdapter owner;
        private LinearLayout container;

        public WorkViewHolder(UserWorkAdapter owner, @NonNull View itemView) {
            super(itemView);
            this.owner = owner;
            thumbnail = itemView.findViewById(R.id.user_work_iv);
            container = itemView.findViewById(R.id.user_work_ll);

            // The layout params are set once per holder rather than per bind, so every card is
            // cardSize by cardSize whatever the XML dimensions say.
            container.getLayoutParams().width = owner.cardSize;
            container.getLayoutParams().height = owner.cardSize;

        }
    }

    /**
     * Replaces any earlier listener; passing null stops click delivery.
     */
    public void setClickListener(WorkClickListener clickListener) {
        this.clickListener = clickListener;
    }

    public interface WorkClickListener{
        void onWorkClicked(UserWork work);
    }
}
