/*
 * Fills a horizontal related-items carousel inside ArchivePlayerActivity with archive items and
 * drives its D-pad navigation. On focus, each row highlights itself, shows a play icon when the
 * item is playable, may ask the activity for another page and hands the item to the activity's
 * info card. Clicking a playable row asks the activity to start it. Left and right stay inside the
 * carousel, while up and down go to the activity's back control and bar.
 */
package ru.pelvitra.zvezdatv.DataAdapters;

import android.app.Activity;
import android.content.Context;
import android.graphics.Point;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.bumptech.glide.Glide;
import com.joooonho.SelectableRoundedImageView;

import java.util.ArrayList;

import ru.pelvitra.zvezdatv.ArchivePlayerActivity;
import ru.pelvitra.zvezdatv.Data.ArchiveItem;
import ru.pelvitra.zvezdatv.R;

public class SeeAlsoAdapter extends RecyclerView.Adapter<SeeAlsoAdapter.CustomViewHolder> {
    public final ArrayList<ArchiveItem> feedItemList;
    final Context mContext;
    RecyclerView carousel;

    public int current_position = 0;
    Handler mHandler;

    public int current_page = 1;
    public boolean isUploading = false;

    /**
     * Total items available. With 20 or fewer, no extra page is ever requested.
     */
    public int maxLength = 0;

    String requestURL = "";

    ArchivePlayerActivity activity;

    public Runnable regainFocus;

    /**
     * The context is cast to ArchivePlayerActivity right away, so any other context fails here.
     * The Handler is tied to the constructing thread's Looper, which runs the delayed focus posts.
     */
    public SeeAlsoAdapter(Context context, ArrayList<ArchiveItem> feedItemList, RecyclerView carousel) {
        this.feedItemList = feedItemList;
        this.mContext = context;
        this.carousel = carousel;
        mHandler = new Handler();
        activity = (ArchivePlayerActivity) mContext;
    }

    public void setRequestURL(String requestURL) {
        this.requestURL = requestURL;
    }

    @Override
    public CustomViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View view = null;
        LayoutInflater mInflater = LayoutInflater.from(viewGroup.getContext());
        view = mInflater.inflate(R.layout.archive_item, null);
        CustomViewHolder viewHolder = new CustomViewHolder(view);
        return viewHolder;
    }

    /**
     * Last position that received a right-key press, shared by all rows.
     */
    private int last_position = -1;

    @Override
    public void onBindViewHolder(final CustomViewHolder customViewHolder, final int position) {
        final ArchiveItem item = feedItemList.get(position);

        Point size = new Point();
        ((Activity) mContext).getWindowManager().getDefaultDisplay().getSize(size);
        final int area_width = size.x;

        final float density = mContext.getResources().getDisplayMetrics().density;

        // The first row gets the screen's left margin. All rows get a 15 dp right gap, which is 30
        // px at density 2.0.
        if (position == 0) {
            customViewHolder.container.setPadding((int) mContext.getResources().getDimension(R.dimen.main_screen_left_padding), 0, (int) (15 * density), 0);
        } else {
            customViewHolder.container.setPadding(0, 0, (int) (15 * density), 0);
        }

        customViewHolder.container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A row with neither a video path nor a broadcast URL has nothing to play, so
                // clicks on it are ignored.
                if(item.video_path.equals("") && item.broadcast_url.equals("")){
                    return;
                }else {
                    activity.startRelated(item);
                }
            }
        });

        customViewHolder.container.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                if(b) {
                    customViewHolder.focusAnchor.setBackgroundResource(R.drawable.focus);
                    customViewHolder.cover.setBorderColor(mContext.getResources().getColor(R.color.White));
                    customViewHolder.cover.setBorderWidthDP(1 * density);

                    current_position = position;

                    // When the focused row is the first, possibly partly visible, row, it is
                    // scrolled to start at the screen's left margin.
                    if (((LinearLayoutManager) carousel.getLayoutManager()).findFirstVisibleItemPosition() == position) {
                        ((LinearLayoutManager) carousel.getLayoutManager()).scrollToPositionWithOffset(position, (int) mContext.getResources().getDimension(R.dimen.main_screen_left_padding));
                    }

                    // The play icon appears when either the video path or the broadcast URL is
                    // set, the same test the click handler uses.
                    if(item.video_path.equals("") && item.broadcast_url.equals("")){
                        customViewHolder.playIcon.setVisibility(View.GONE);
                    }else {
                        customViewHolder.playIconImg.setImageDrawable(mContext.getResources().getDrawable(R.drawable.play_archive));
                        customViewHolder.playIcon.setVisibility(View.VISIBLE);
                    }

                    // Requests the next page from the second-to-last row only when more items
                    // remain and the total exceeds 20. With 20 items loaded out of 45, position 18
                    // calls uploadMore; a total of 20 never does.
                    if (position == (feedItemList.size() - 2) && !isUploading && (getItemCount() < maxLength) && maxLength > 20) {
                        activity.uploadMore();
                    }

                    // On every focus gain, the card is shown, the activity's timer is stopped and
                    // the card is filled with this item.
                    activity.showCardInfo();
                    activity.stopTimer();
                    activity.fillArchiveCard(item, false, null, -1);

                }else {
                    customViewHolder.cover.setBorderColor(mContext.getResources().getColor(R.color.BorderGrey));
                    customViewHolder.cover.setBorderWidthDP(1 * density);
                    customViewHolder.focusAnchor.setBackground(null);
                    customViewHolder.playIcon.setVisibility(View.GONE);
                }
            }
        });

        customViewHolder.container.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int keyCode, KeyEvent keyEvent) {
                if (keyEvent.getAction() == KeyEvent.ACTION_DOWN) {
                    //LEFT
                    if (keyCode == 21) {
                        if (position == 0) {
                            // Left at the first row is consumed, which keeps focus in the
                            // carousel.
                            return true;
                        } else {
                            // The previous row may be off screen, so it is scrolled to 40 dp from
                            // the left and focused 10 ms later. Earlier pending posts are dropped,
                            // and if the holder is still missing, focus does not move.
                            if (((LinearLayoutManager) carousel.getLayoutManager()).findFirstCompletelyVisibleItemPosition() == position) {
                                ((LinearLayoutManager) carousel.getLayoutManager()).scrollToPositionWithOffset(position - 1, (int) (40 * density));
                                mHandler.removeCallbacksAndMessages(null);
                                mHandler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        RecyclerView.ViewHolder holder = carousel.findViewHolderForAdapterPosition(position - 1);
                                        if (holder != null) {
                                            View interFrameSpace = holder.itemView;
                                            interFrameSpace.requestFocus();
                                        }
                                    }
                                }, 10);
                                return true;
                            }
                        }
                    } else if (keyCode == 22) {
                        if (last_position != position) {
                            last_position = position;
                        }
                        // A row past the last visible one is scrolled into view. At the last row,
                        // right is consumed so focus stays.
                        if (position > ((LinearLayoutManager) carousel.getLayoutManager()).findLastVisibleItemPosition() && last_position == position) {
                            carousel.scrollToPosition(position);
                            return true;
                        } else if (position >= (getItemCount() - 1)) {
                            return true;
                        }
                    }else if(keyCode == 19){
                        // Up and down request focus on the activity's controls but return false,
                        // so the event still reaches default handling.
                        activity.go_back.requestFocus();
                    }else if(keyCode == 20){
                        activity.bar_container.requestFocus();
                    }

                }
                return false;
            }
        });

        // Each bind starts a new load into the cover, so a recycled row shows the placeholder and
        // then this item's image.
        Glide.with(this.mContext).load(item.image_16x9).asBitmap().placeholder(R.drawable.image_placeholder).into(customViewHolder.cover);
    }

    @Override
    public int getItemCount() {
        return feedItemList.size();
    }

    /**
     * ButterKnife.bind fills the annotated fields from the row view, so every id must exist in the
     * inflated layout.
     */
    class CustomViewHolder extends RecyclerView.ViewHolder {
        @BindView(R.id.img)
        SelectableRoundedImageView cover;

        @BindView(R.id.focusAnchor)
        FrameLayout focusAnchor;

        @BindView(R.id.playIcon)
        FrameLayout playIcon;

        @BindView(R.id.playIconImg)
        ImageView playIconImg;

        @BindView(R.id.container)
        LinearLayout container;

        public CustomViewHolder(View view) {
            super(view);
            ButterKnife.bind(this, view);
        }
    }
}
