/*
 * Binds a list of programme entries to rows that show the start time, the title and a progress
 * bar, whose filled width is the share of the span from timestampStart to timestampEnd that has
 * already passed. onBindViewHolder draws the row once and creates a per-holder Runnable that
 * repeats the same colour and bar update each second on the shared Handler. The Runnable re-posts
 * itself only while the row's view has a window token. onViewAttachedToWindow and
 * onViewDetachedFromWindow restart and cancel it, and each post is preceded by removeCallbacks so
 * the same runnable is not queued twice.
 */
package ru.pelvitra.zvezdatv.DataAdapters;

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

import butterknife.BindView;
import butterknife.ButterKnife;

import java.util.ArrayList;
import java.util.Calendar;

import ru.pelvitra.zvezdatv.Data.ArchiveItem;
import ru.pelvitra.zvezdatv.Data.Garbage;
import ru.pelvitra.zvezdatv.R;

public class MainScreenEPGAdater extends RecyclerView.Adapter<MainScreenEPGAdater.CustomViewHolder> {
    /**
     * The caller's list is kept as the adapter's data, not a copy; getItemCount and
     * onBindViewHolder both read it.
     */
    public final ArrayList<ArchiveItem> feedItemList;
    private final Context mContext;
    RecyclerView carousel;
    /**
     * The no-argument Handler uses the Looper of the thread that builds the adapter, and its
     * runnables change views, so the adapter has to be created on the UI thread.
     */
    public final Handler handler;

    public MainScreenEPGAdater(Context mContext, ArrayList<ArchiveItem> feedItemList, RecyclerView carousel) {
        this.feedItemList = feedItemList;
        this.mContext = mContext;
        this.carousel = carousel;
        handler = new Handler();
    }

    @Override
    public CustomViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        // Inflating with a null parent ignores the layout_ attributes on the row's root element.
        View view = LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.epg_item, null);

        return new CustomViewHolder(view);
    }

    @Override
    public void onBindViewHolder(CustomViewHolder holder, final int position) {
        final ArchiveItem item = feedItemList.get(position);
        final Calendar start_time = Calendar.getInstance();
        start_time.setTime(item.date_published);
        // Converts dp to pixels for the thumb margins; with density 2 the thumb is moved 8 px left
        // of the bar end and its bottom margin becomes -4 px.
        final float density = mContext.getResources().getDisplayMetrics().density;
        final Calendar now = Calendar.getInstance();

        holder.time.setText(Garbage.secondsToTimestrNoSeconds(start_time.getTimeInMillis()));
        holder.title.setText(item.title);

        // Only the first row gets the left screen inset; the else branch resets padding that a
        // recycled holder may still carry from position 0.
        if (position == 0) {
            holder.container.setPadding((int)mContext.getResources().getDimension(R.dimen.main_screen_left_padding), 0, 0, 0);
        } else {
            holder.container.setPadding(0, 0, 0, 0);
        }

        // The start marker and text colours depend on date_published, while the bar below depends
        // on timestampStart and timestampEnd.
        if (now.after(start_time)) {
            holder.thumbStart.setBackground(mContext.getResources().getDrawable(R.drawable.red_circle));
            holder.time.setTextColor(mContext.getResources().getColor(R.color.bar_grey));
            holder.title.setTextColor(mContext.getResources().getColor(R.color.bar_grey));
        } else {
            holder.thumbStart.setBackground(mContext.getResources().getDrawable(R.drawable.white_circle));
            holder.time.setTextColor(mContext.getResources().getColor(R.color.White));
            holder.title.setTextColor(mContext.getResources().getColor(R.color.White));
        }

        // The casts require progress_current to sit in a FrameLayout and bar_container in a
        // RelativeLayout; the widths read are the declared layout widths, not measured sizes.
        FrameLayout.LayoutParams progressLayoutParamsInit = (FrameLayout.LayoutParams) holder.progress_current.getLayoutParams();
        RelativeLayout.LayoutParams barContainerLayoutParamsInit = (RelativeLayout.LayoutParams) holder.bar_container.getLayoutParams();
        long nowTimeInit = now.getTimeInMillis();

        // At most one of the three branches applies: an ended entry gets a full bar, an entry not
        // yet started gets an empty bar, and for a running entry the fill is proportional to the
        // elapsed time.
        if (item.timestampEnd < nowTimeInit) {
            progressLayoutParamsInit.width = barContainerLayoutParamsInit.width;
            holder.thumbCurrent.setVisibility(View.GONE);
            holder.bar_container.setBackgroundColor(mContext.getResources().getColor(R.color.bar_grey));
        }
        if (item.timestampStart > nowTimeInit) {
            progressLayoutParamsInit.width = 0;
            holder.thumbCurrent.setVisibility(View.GONE);
            holder.bar_container.setBackgroundColor(mContext.getResources().getColor(R.color.bar_focused));
        }
        if (item.timestampStart <= nowTimeInit && item.timestampEnd >= nowTimeInit) {
            holder.thumbCurrent.setVisibility(View.VISIBLE);
            // Example: bar width 300, start 1000, end 5000, now 2000 gives 300 * 1000 / 4000 = 75
            // px of fill, and the thumb's left margin is 75 - 4 * density.
            progressLayoutParamsInit.width = (int) (barContainerLayoutParamsInit.width * (nowTimeInit - item.timestampStart) / (item.timestampEnd - item.timestampStart));
            RelativeLayout.LayoutParams thumbLayoutParamsInit = (RelativeLayout.LayoutParams) holder.thumbCurrent.getLayoutParams();
            thumbLayoutParamsInit.setMargins((int)(progressLayoutParamsInit.width - 4 * density), 0, 0, (int)(-2 * density));
            holder.thumbCurrent.setLayoutParams(thumbLayoutParamsInit);
            holder.bar_container.setBackgroundColor(mContext.getResources().getColor(R.color.bar_grey));
        }
        // Re-applying the params is needed so the view lays out again with the changed width.
        holder.progress_current.setLayoutParams(progressLayoutParamsInit);

        // A recycled holder still has the runnable from its previous item; removing it stops that
        // runnable from drawing the old item's progress on this row.
        if (holder.progress != null) {
            handler.removeCallbacks(holder.progress);
        }
        // Repeats the bind-time update with a fresh clock reading, using the item and start_time
        // captured for this binding.
        holder.progress = new Runnable() {
            @Override
            public void run() {
                final Calendar now = Calendar.getInstance();
                long nowTime = now.getTimeInMillis();
                FrameLayout.LayoutParams progressLayoutParams = (FrameLayout.LayoutParams) holder.progress_current.getLayoutParams();
                RelativeLayout.LayoutParams barContainerLayoutParams = (RelativeLayout.LayoutParams) holder.bar_container.getLayoutParams();

                if (now.after(start_time)) {
                    holder.thumbStart.setBackground(mContext.getResources().getDrawable(R.drawable.red_circle));
                    holder.time.setTextColor(mContext.getResources().getColor(R.color.bar_grey));
                    holder.title.setTextColor(mContext.getResources().getColor(R.color.bar_grey));
                } else {
                    holder.thumbStart.setBackground(mContext.getResources().getDrawable(R.drawable.white_circle));
                    holder.time.setTextColor(mContext.getResources().getColor(R.color.White));
                    holder.title.setTextColor(mContext.getResources().getColor(R.color.White));
                }

                if (item.timestampEnd < nowTime) {
                    progressLayoutParams.width = barContainerLayoutParams.width;
                    holder.thumbCurrent.setVisibility(View.GONE);
                    holder.bar_container.setBackgroundColor(mContext.getResources().getColor(R.color.bar_grey));
                }
                if (item.timestampStart > nowTime) {
                    progressLayoutParams.width = 0;
                    holder.thumbCurrent.setVisibility(View.GONE);
                    holder.bar_container.setBackgroundColor(mContext.getResources().getColor(R.color.bar_focused));
                }
                if (item.timestampStart <= nowTime && item.timestampEnd >= nowTime) {
                    holder.thumbCurrent.setVisibility(View.VISIBLE);
                    progressLayoutParams.width = (int) (barContainerLayoutParams.width * (nowTime - item.timestampStart) / (item.timestampEnd - item.timestampStart));
                    RelativeLayout.LayoutParams thumbLayoutParams = (RelativeLayout.LayoutParams) holder.thumbCurrent.getLayoutParams();
                    thumbLayoutParams.setMargins((int)(progressLayoutParams.width - 4 * density), 0, 0, (int)(-2 * density));
                    holder.thumbCurrent.setLayoutParams(thumbLayoutParams);
                    holder.bar_container.setBackgroundColor(mContext.getResources().getColor(R.color.bar_grey));
                }
                holder.progress_current.setLayoutParams(progressLayoutParams);
                // Re-posting itself keeps the update going every 1000 ms while the row is
                // attached to a window.
                if (holder.itemView.getWindowToken() != null) {
                    handler.postDelayed(this, 1000);
                }
            }
        };
        // The first tick comes one second after bind, because the bind itself has already drawn
        // the current state.
        handler.postDelayed(holder.progress,1000);

    }

    @Override
    public int getItemCount() {
        return feedItemList.size();
    }

    @Override
    public void onViewAttachedToWindow(CustomViewHolder holder) {
        super.onViewAttachedToWindow(holder);
        if (holder.progress != null) {
            handler.removeCallbacks(holder.progress);
            handler.postDelayed(holder.progress, 1000);
        }
    }

    @Override
    public void onViewDetachedFromWindow(CustomViewHolder holder) {
        super.onViewDetachedFromWindow(holder);
        if (holder.progress != null) {
            handler.removeCallbacks(holder.progress);
        }
    }

    class CustomViewHolder extends RecyclerView.ViewHolder {
        @BindView(R.id.container)
        LinearLayout container;
        @BindView(R.id.time)
        TextView time;
        @BindView(R.id.title)
        TextView title;
        @BindView(R.id.progress_current)
        View progress_current;
        @BindView(R.id.bar_container)
        FrameLayout bar_container;
        @BindView(R.id.thumbStart)
        View thumbStart;
        @BindView(R.id.thumbCurrent)
        View thumbCurrent;

        /**
         * Holds the updater currently scheduled for this row; it is null until the first bind.
         */
        Runnable progress;

        public CustomViewHolder(View view) {
            super(view);
            ButterKnife.bind(this, view);
        }
    }
}
