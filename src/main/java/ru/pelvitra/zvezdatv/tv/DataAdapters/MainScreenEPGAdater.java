/*
 * Shows a horizontal programme-guide row in which each ArchiveItem appears with its start time,
 * title and a progress bar measured against the current time. onBindViewHolder draws the start
 * dot, the text colours and the bar once. It then gives the holder a Runnable that redraws the
 * same state every second on the adapter's single Handler and reposts itself each time. The
 * holder's attach listener starts that Runnable when the view is attached and removes it when the
 * view is detached. Binding removes the holder's previous Runnable before replacing it, so a
 * recycled holder does not keep ticking with an old item.
 */
package ru.pelvitra.zvezdatv.tv.DataAdapters;

import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Calendar;

import ru.pelvitra.zvezdatv.R;
import ru.pelvitra.zvezdatv.common.Data.ArchiveItem;
import ru.pelvitra.zvezdatv.common.Data.Garbage;

public class MainScreenEPGAdater extends RecyclerView.Adapter<MainScreenEPGAdater.CustomViewHolder> {

    RecyclerView carousel;

    /**
     * Shared by all holders for the once-a-second refresh; it is created in the constructor and
     * bound to that thread's Looper.
     */
    public final Handler handler;

    public final ArrayList<ArchiveItem> feedItemList;

    private final Context mContext;



    public MainScreenEPGAdater(Context context, ArrayList<ArchiveItem> feedItemList, RecyclerView carousel){
        this.feedItemList = feedItemList;
        this.mContext = context;

        this.carousel = carousel;
        handler = new Handler();

    }

    @Override
    public CustomViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        // A null root means layout_* attributes on the root of epg_item are not applied by the
        // inflater.
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.epg_item, null, false);

        CustomViewHolder viewHolder = new CustomViewHolder(view);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(final CustomViewHolder viewHolder, final int position) {

        ArchiveItem object = feedItemList.get(position);

        // The start dot and text colours compare the current time with date_published, while the
        // progress bar uses timestampStart and timestampEnd.
        Calendar start_time = Calendar.getInstance();
        start_time.setTime(object.date_published);

        float scale = mContext.getResources().getDisplayMetrics().density;

        Calendar current = Calendar.getInstance();

        viewHolder.time.setText(Garbage.secondsToTimestrNoSeconds(start_time.getTimeInMillis()));
        viewHolder.title.setText(object.title);

        // Both branches set padding because holders are recycled, so only position 0 keeps the
        // extra left padding.
        if(position == 0){
            viewHolder.container.setPadding(((int)mContext.getResources().getDimension(R.dimen.main_screen_left_padding)), 0, 0, 0);
        } else {
            viewHolder.container.setPadding(0, 0, 0, 0);
        }

        // Once the start time has passed, the dot turns red and the text turns grey; until then
        // both stay white.
        if(current.after(start_time)) {

            viewHolder.thumbStart.setBackground(mContext.getResources().getDrawable(R.drawable.red_circle));

            viewHolder.time.setTextColor(mContext.getResources().getColor(R.color.bar_grey));
            viewHolder.title.setTextColor(mContext.getResources().getColor(R.color.bar_grey));

        } else {

            viewHolder.thumbStart.setBackground(mContext.getResources().getDrawable(R.drawable.white_circle));

            viewHolder.time.setTextColor(mContext.getResources().getColor(R.color.White));
            viewHolder.title.setTextColor(mContext.getResources().getColor(R.color.White));

        }

        // These casts require progress_current to sit in a FrameLayout and bar_container in a
        // RelativeLayout, with a fixed pixel width set in the layout for the ratio below.
        FrameLayout.LayoutParams progress_current_params = (FrameLayout.LayoutParams)viewHolder.progress_current.getLayoutParams();
        RelativeLayout.LayoutParams progress_parent_params = (RelativeLayout.LayoutParams)viewHolder.bar_container.getLayoutParams();

        long timeinmillis = current.getTimeInMillis();
        // An item that has ended gets a full bar with no moving thumb, and one that has not
        // started gets an empty bar on the focused colour.
        if(object.timestampEnd < timeinmillis){
            progress_current_params.width = progress_parent_params.width;

            viewHolder.thumbCurrent.setVisibility(View.GONE);

            viewHolder.bar_container.setBackgroundColor(mContext.getResources().getColor(R.color.bar_grey));
        }

        if(object.timestampStart > timeinmillis){
            progress_current_params.width = 0;

            viewHolder.thumbCurrent.setVisibility(View.GONE);

            viewHolder.bar_container.setBackgroundColor(mContext.getResources().getColor(R.color.bar_focused));
        }

        if((object.timestampStart <= timeinmillis) && (object.timestampEnd >= timeinmillis)){

            viewHolder.thumbCurrent.setVisibility(View.VISIBLE);

            // The multiplication is done in long because the timestamps are long. For example,
            // with a 300 px bar, a one-hour item and 15 minutes elapsed, the width is 300 × 15 /
            // 60 = 75 px.
            progress_current_params.width = (int) (progress_parent_params.width * (timeinmillis - object.timestampStart) / (object.timestampEnd - object.timestampStart));

            RelativeLayout.LayoutParams rl_params = (RelativeLayout.LayoutParams) viewHolder.thumbCurrent.getLayoutParams();
            // The thumb's left margin is the filled width minus 4 dp, which centres it on the fill
            // edge; for example 75 − 8 = 67 px at density 2.0.
            rl_params.setMargins((int)((float)progress_current_params.width - 4 * scale), 0, 0, (int)(-2 * scale));
            viewHolder.thumbCurrent.setLayoutParams(rl_params);

            viewHolder.bar_container.setBackgroundColor(mContext.getResources().getColor(R.color.bar_grey));
        }


        viewHolder.progress_current.setLayoutParams(progress_current_params);

        // The old Runnable from this holder's previous binding is removed before a new one
        // replaces it.
        if (viewHolder.progress != null) {
            handler.removeCallbacks(viewHolder.progress);
        }

        // refreshes the progress bar once a second
        viewHolder.progress = new Runnable() {
            @Override
            public void run() {

                // Each tick reads the clock again and repeats the same colour and three progress
                // cases as the bind, using the start_time and item captured at bind time.
                Calendar cur = Calendar.getInstance();

                long timl = cur.getTimeInMillis();

                FrameLayout.LayoutParams progress_current_params = (FrameLayout.LayoutParams) viewHolder.progress_current.getLayoutParams();

                RelativeLayout.LayoutParams progress_parent_params = (RelativeLayout.LayoutParams) viewHolder.bar_container.getLayoutParams();

                if (cur.after(start_time)) {

                    viewHolder.thumbStart.setBackground(mContext.getResources().getDrawable(R.drawable.red_circle));
                    viewHolder.time.setTextColor(mContext.getResources().getColor(R.color.bar_grey));
                    viewHolder.title.setTextColor(mContext.getResources().getColor(R.color.bar_grey));
                } else {

                    viewHolder.thumbStart.setBackground(mContext.getResources().getDrawable(R.drawable.white_circle));
                    viewHolder.time.setTextColor(mContext.getResources().getColor(R.color.White));
                    viewHolder.title.setTextColor(mContext.getResources().getColor(R.color.White));
                }


                if (object.timestampEnd < timl) {
                    progress_current_params.width = progress_parent_params.width;
                    viewHolder.thumbCurrent.setVisibility(View.GONE);

                    viewHolder.bar_container.setBackgroundColor(mContext.getResources().getColor(R.color.bar_grey));
                }
                 if (object.timestampStart > timl) {
                    progress_current_params.width = 0;
                     viewHolder.thumbCurrent.setVisibility(View.GONE);
                     viewHolder.bar_container.setBackgroundColor(mContext.getResources().getColor(R.color.bar_focused));
                }
                if ((object.timestampStart <= timl) && (object.timestampEnd >= timl)) {

                    viewHolder.thumbCurrent.setVisibility(View.VISIBLE);

                    progress_current_params.width = (int) (progress_parent_params.width * (timl - object.timestampStart) / (object.timestampEnd - object.timestampStart));

                    RelativeLayout.LayoutParams rl_params = (RelativeLayout.LayoutParams) viewHolder.thumbCurrent.getLayoutParams();
                    rl_params.setMargins((int) ((float)progress_current_params.width - 4 * scale), 0, 0, (int)(-2 * scale));
                    viewHolder.thumbCurrent.setLayoutParams(rl_params);

                    viewHolder.bar_container.setBackgroundColor(mContext.getResources().getColor(R.color.bar_grey));
                }
                viewHolder.progress_current.setLayoutParams(progress_current_params);
                // Reposting itself keeps the refresh running until it is removed on detach or on
                // the next bind.
                handler.postDelayed(viewHolder.progress, 1000);
            }
        };

        // A newly created holder is usually not attached yet at bind time; in that case the attach
        // listener posts the Runnable instead.
        if (viewHolder.itemView.isAttachedToWindow()) {
            handler.postDelayed(viewHolder.progress, 1000);
        }
    }

    @Override
    public int getItemCount() {
        return feedItemList.size();
    }

    class CustomViewHolder extends RecyclerView.ViewHolder {
        View progress_current;
        LinearLayout container;

        TextView time;
        TextView title;
        FrameLayout bar_container;

        View thumbStart;
        View thumbCurrent;

        /**
         * Refresh task of the current binding, replaced on each bind and started or stopped by the
         * attach listener.
         */
        Runnable progress;


        public CustomViewHolder(View view) {
            super(view);

            container = (LinearLayout)view.findViewById(R.id.container);
            bar_container = (FrameLayout)view.findViewById(R.id.bar_container);
            progress_current = (View) view.findViewById(R.id.progress_current);
            thumbStart = (View) view.findViewById(R.id.thumbStart);
            thumbCurrent = (View) view.findViewById(R.id.thumbCurrent);
            time = (TextView)view.findViewById(R.id.time);
            title = (TextView)view.findViewById(R.id.title);

            view.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
                @Override
                public void onViewAttachedToWindow(View v) {
                    // Removing before posting ensures that repeated attach events leave only one
                    // pending refresh.
                    if (progress != null) {
                        handler.removeCallbacks(progress);
                        handler.postDelayed(progress, 1000);
                    }
                }

                @Override
                public void onViewDetachedFromWindow(View v) {
                    if (progress != null) {
                        handler.removeCallbacks(progress);
                    }
                }
            });

        }


    }

}
