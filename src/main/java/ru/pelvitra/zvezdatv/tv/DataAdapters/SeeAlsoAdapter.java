/*
 * Binds the related-items ("see also") row shown inside ArchivePlayerActivity, one card per
 * ArchiveItem, with a Glide-loaded cover. The constructor casts the context to
 * ArchivePlayerActivity, and every click, focus and key handler calls back into that activity.
 * Focusing a card restyles it, fills the activity's info card with the item, stops the activity's
 * timer and may request another page. Clicking a playable card hands the item to startRelated.
 * D-pad keys move focus within the row, up to the back button and down to the player bar.
 */
package ru.pelvitra.zvezdatv.tv.DataAdapters;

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

import com.bumptech.glide.Glide;
import com.joooonho.SelectableRoundedImageView;

import java.util.ArrayList;

import ru.pelvitra.zvezdatv.R;
import ru.pelvitra.zvezdatv.common.Data.ArchiveItem;
import ru.pelvitra.zvezdatv.tv.ArchivePlayerActivity;

public class SeeAlsoAdapter extends RecyclerView.Adapter< SeeAlsoAdapter.CustomViewHolder> {
    public int current_position = 0;
    /**
     * Delays the focus request after a left scroll so the previous card has time to be laid out.
     */
    Handler mHandler;

    public int current_page = 1;
    public boolean isUploading = false;

    public int maxLength = 0;

    public Runnable regainFocus;
    final Context mContext;

    public final ArrayList<ArchiveItem> feedItemList;
    String requestURL = "";
    RecyclerView carousel;
    /**
     * The cast happens once in the constructor, so a context that is not an ArchivePlayerActivity
     * fails there with ClassCastException.
     */
    ArchivePlayerActivity activity;

    public void setRequestURL(String requestURL) {
        this.requestURL = requestURL;
    }

    public SeeAlsoAdapter(Context context, ArrayList<ArchiveItem> feedItemList, RecyclerView carousel) {
        this.feedItemList = feedItemList;
        this.mContext = context;
        this.carousel = carousel;
        mHandler = new Handler();
        activity = (ArchivePlayerActivity)context;
    }


    @Override
    public SeeAlsoAdapter.CustomViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.archive_item, null, false);
        return new SeeAlsoAdapter.CustomViewHolder(view);
    }

    /**
     * Compared only in the D-pad right check, after it has been set to the bound position.
     */
    private int last_position = -1;

    @Override
    public void onBindViewHolder(SeeAlsoAdapter.CustomViewHolder customViewHolder, final int position) {
        final ArchiveItem feedItem = feedItemList.get(position);
        Point size = new Point();
        ( (Activity)mContext).getWindowManager().getDefaultDisplay().getSize(size);
        int screen_width = size.x;
        float scale = mContext.getResources().getDisplayMetrics().density;
        // The first card takes the screen's left padding and every card gets a 15 dp right gap,
        // matching the search row's spacing.
        if (position == 0) {
            customViewHolder.container.setPadding((int)mContext.getResources().getDimension(R.dimen.main_screen_left_padding),0,(int)(scale * 15), 0);
        } else {
            customViewHolder.container.setPadding(0,0,(int)(scale * 15), 0);
        }

        customViewHolder.container.setOnClickListener(v -> {
            // Here an item counts as playable if either video_path or broadcast_url is non-empty,
            // which is looser than the search row's test.
            if (!feedItem.video_path.isEmpty() || !feedItem.broadcast_url.isEmpty()) {
                activity.startRelated(feedItem);
            }
        });

        customViewHolder.container.setOnFocusChangeListener((view, b) -> {
            if (b) {
                customViewHolder.focusAnchor.setBackgroundResource(R.drawable.focus);
                customViewHolder.cover.setBorderColor(mContext.getResources().getColor(R.color.White));
                customViewHolder.cover.setBorderWidthDP(1.0f * scale);
                current_position = position;
                // If the focused card is the first even partly visible one, the row is scrolled to
                // place it at the left padding so the whole card shows.
                if (((LinearLayoutManager) carousel.getLayoutManager()).findFirstVisibleItemPosition() == position) {
                    ((LinearLayoutManager) carousel.getLayoutManager()).scrollToPositionWithOffset(position, (int) mContext.getResources().getDimension(R.dimen.main_screen_left_padding));
                }
                if (feedItem.video_path.isEmpty() && feedItem.broadcast_url.isEmpty()) {
                    customViewHolder.playIcon.setVisibility(View.GONE);
                } else {
                    customViewHolder.playIconImg.setImageDrawable(mContext.getResources().getDrawable(R.drawable.play_archive));
                    customViewHolder.playIcon.setVisibility(View.VISIBLE);
                }

                // Requests another page only for lists longer than 20 items. For example,
                // maxLength 15 never triggers a request, while maxLength 40 with 20 loaded
                // triggers one at index 18.
                if (position == feedItemList.size() - 2 && !isUploading && getItemCount() < maxLength && maxLength > 20) {
                    activity.uploadMore();
                }
                // Every focus change to a card shows the info card, stops the activity's timer and
                // refills the info card from this item. The last two arguments are fixed at null
                // and -1.
                activity.showCardInfo();
                activity.stopTimer();
                activity.fillArchiveCard(feedItem, false, null, -1);
            } else {
                customViewHolder.cover.setBorderColor(mContext.getResources().getColor(R.color.BorderGrey));
                customViewHolder.cover.setBorderWidthDP(1.0f * scale);
                customViewHolder.focusAnchor.setBackground(null);
                customViewHolder.playIcon.setVisibility(View.GONE);
            }
        });

        customViewHolder.container.setOnKeyListener((v, keyCode, event) -> {
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
                    // The leftmost card consumes D-pad left, so focus cannot leave the row
                    // sideways.
                    if (position == 0) return true;
                    // Same scroll-then-focus pattern as the search row: scroll the previous card
                    // to 40 dp from the edge, then focus its holder after 10 ms, if it exists by
                    // then.
                    if (((LinearLayoutManager) carousel.getLayoutManager()).findFirstCompletelyVisibleItemPosition() == position) {
                        ((LinearLayoutManager) carousel.getLayoutManager()).scrollToPositionWithOffset(position -1, (int)(40* scale));
                        mHandler.removeCallbacksAndMessages(null);
                        int tmp_position = position;
                        mHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                RecyclerView.ViewHolder holder = carousel.findViewHolderForAdapterPosition(tmp_position -1);
                                if (holder != null) holder.itemView.requestFocus();
                            }
                        }, 10);
                        return true;
                    }
                    return false;
                } else if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
                    if ( last_position != position ) last_position = position;
                    // A card past the last visible item is scrolled into view and the key is
                    // consumed.
                    if (position > ((LinearLayoutManager) carousel.getLayoutManager()).findLastVisibleItemPosition() && last_position == position) {
                        carousel.scrollToPosition(position);
                        return true;
                    }
                    // On the last card, D-pad right is consumed so focus stays in the row. Earlier
                    // cards let default focus movement happen.
                    return position >= getItemCount()-1;
                } else if ( keyCode == KeyEvent.KEYCODE_DPAD_UP) {
                    activity.go_back.requestFocus();
                } else if ( keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
                    activity.bar_container.requestFocus();
                }
            }
            return false;
        });

        // The placeholder drawable shows until the 16:9 cover image loads.
        Glide.with(mContext)
                .load(feedItem.image_16x9)
                .placeholder(R.drawable.image_placeholder)
                .into(customViewHolder.cover);
    }

    @Override
    public int getItemCount() {
        return feedItemList.size();
    }

    /**
     * Caches the card's child views, including the image inside the play icon that the focus
     * listener swaps.
     */
    class CustomViewHolder extends RecyclerView.ViewHolder {
        SelectableRoundedImageView cover;
        FrameLayout focusAnchor;
        FrameLayout playIcon;
        ImageView playIconImg;
        LinearLayout container;

        public CustomViewHolder(View view) {
            super(view);
            this.cover = (SelectableRoundedImageView) view.findViewById(R.id.img);
            this.focusAnchor = (FrameLayout) view.findViewById(R.id.focusAnchor);
            this.playIcon = (FrameLayout) view.findViewById(R.id.playIcon);
            this.playIconImg = (ImageView) view.findViewById(R.id.playIconImg);
            this.container = (LinearLayout) view.findViewById(R.id.container);
        }
    }
}
