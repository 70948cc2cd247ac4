/*
 * Binds the rows of broadcast cards in search results, one card per Broadcast, with a Glide-loaded
 * cover, a day.month.year date and the title. A click opens ArchivePlayerActivity when the
 * broadcast is playable and otherwise asks MainActivity to show an error message. Gaining focus
 * restyles the card, reports this adapter to the SearchFragment, records the card in MainActivity
 * and may ask the fragment for the next page. A key listener steers D-pad left and right through
 * the row and out to the search field or the side menu. The context must be a MainActivity,
 * because the listeners cast it, and requestURL should be set before cards are clicked or focused,
 * since it travels to the player and to uploadMore.
 */
package ru.pelvitra.zvezdatv.tv.DataAdapters;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.joooonho.SelectableRoundedImageView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import ru.pelvitra.zvezdatv.R;
import ru.pelvitra.zvezdatv.common.Data.Broadcast;
import ru.pelvitra.zvezdatv.common.Data.Garbage;
import ru.pelvitra.zvezdatv.tv.ArchivePlayerActivity;
import ru.pelvitra.zvezdatv.tv.Fragments.SearchFragment;
import ru.pelvitra.zvezdatv.tv.MainActivity;

public class SearchBroadcastsAdapter extends RecyclerView.Adapter<SearchBroadcastsAdapter.CustomViewHolder> {
    private int parent_count;
    private int parent_position = 0;
    private boolean uses_sreenshot = false;
    private String category_id = "";
    private String request = "";
    RecyclerView carousel = null;
    /**
     * Index of the card that last gained focus, written by the focus listener.
     */
    public int current_position = 0;
    Handler mHandler = new Handler();

    public int current_page = 1;
    /**
     * Set from outside while a page is loading; while true, focusing near the end does not call
     * uploadMore again.
     */
    public boolean isUploading = false;

    /**
     * Total number of results available. With the default 0, getItemCount() < maxLength is false,
     * so no further page is requested.
     */
    public int maxLength = 0;

    private SearchFragment fragment;

    public Runnable regainFocus;
    private View topAnchor;
    private ArchiveCategoryAdapter parentAdapter;

    /**
     * Sent to the player as request_url and to uploadMore. If it contains "/f/", D-pad left on the
     * first card goes to the search field instead of the menu.
     */
    private String requestURL = "";

    /**
     * Set to true whenever any card gains focus, and cleared only through setIsFocused. Binding
     * shows the date and title lines only while it is true, so newly bound and recycled cards
     * match the row's state.
     */
    boolean isFocused = false;

    public void setRequestURL(String requestURL) {
        this.requestURL = requestURL;
    }

    public void setIsFocused(boolean isFocused) {
        this.isFocused = isFocused;
    }

    public boolean getIsFocused() {
        return isFocused;
    }

    public String getRequestURL() {
        return requestURL;
    }

    public RecyclerView getCarousel() {
        return carousel;
    }

    public final ArrayList<Broadcast> feedItemList;
    private final Context mContext;

    public SearchBroadcastsAdapter(Context context, ArrayList<Broadcast> feedItemList, SearchFragment fragment,
                                   RecyclerView carousel) {
        this.feedItemList = feedItemList;
        this.mContext = context;
        this.fragment = fragment;
        this.carousel = carousel;
    }


    @Override
    public CustomViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.archive_item_search, null, false);
        return new SearchBroadcastsAdapter.CustomViewHolder(view);
    }

    /**
     * Used only by the D-pad right check. It is overwritten with the bound position before it is
     * compared.
     */
    private int last_position = -1;

    @Override
    public void onBindViewHolder(CustomViewHolder customViewHolder, int position) {
        final Broadcast feedItem = feedItemList.get(position);
        Point size = new Point();
        ( (Activity)mContext).getWindowManager().getDefaultDisplay().getSize(size);
        int screen_width = size.x;
        float scale = mContext.getResources().getDisplayMetrics().density;
        // The first card gets the screen's left content padding so the row lines up with other
        // content. Every card gets a 15 dp right gap, for example 30 px at density 2.0.
        if (position == 0) {
            customViewHolder.container.setPadding((int)mContext.getResources().getDimension(R.dimen.main_screen_left_padding),0,(int)(scale * 15), 0);
        } else {
            customViewHolder.container.setPadding(0,0,(int)(scale * 15), 0);
        }

        customViewHolder.container.setOnClickListener(v -> {
            Log.e("ADAP", "name = " + feedItem.title + "; broadcast_url = " + feedItem.broadcast_url);
            // A broadcast is playable when it has a broadcast_url and either has not ended yet or
            // has a recorded video_path. An ended broadcast with an empty video_path goes to the
            // error branch.
            if (!feedItem.broadcast_url.isEmpty() && ( !feedItem.broadcast_date_end.before(new Date()) || !feedItem.video_path.isEmpty() )) {
                Intent intent = new Intent(mContext, ArchivePlayerActivity.class);
                intent.putExtra("request_url", requestURL);
                // This is the position captured when the card was bound, not a fresh adapter
                // position.
                intent.putExtra("array_position", position);
                intent.putExtra("item_title", feedItem.title);
                intent.putExtra("item_video", feedItem.broadcast_url);
                intent.putExtra("item_url", feedItem.url);
                intent.putExtra("item_preroll", feedItem.broadcast_preroll);
                intent.putExtra("item_icon", feedItem.image_16x9);
                intent.putExtra("item_uid", feedItem.uid);
                intent.putExtra("item_status", feedItem.broadcast_status);
                mContext.startActivity(intent);
            } else {
                ((MainActivity) mContext).showErrorMessage("http://broadcaster.example" + feedItem.url);
            }
        });

        customViewHolder.container.setOnFocusChangeListener((view, b) -> {
            if (b) {
                isFocused = true;
                // Lets the fragment know which row currently holds focus before the card is
                // restyled.
                fragment.updateFocus(this);
                if (isFocused) {
                    customViewHolder.title.setVisibility(View.VISIBLE);
                    customViewHolder.description.setVisibility(View.VISIBLE);
                } else {
                    customViewHolder.title.setVisibility(View.GONE);
                    customViewHolder.description.setVisibility(View.GONE);
                }
                customViewHolder.focusAnchor.setBackgroundResource(R.drawable.focus);
                customViewHolder.cover.setBorderColor(mContext.getResources().getColor(R.color.White));
                customViewHolder.cover.setBorderWidthDP(1.0f * scale);
                // MainActivity keeps this container so it can restore focus here later, and it
                // collapses the menu while the results row has focus.
                current_position = position;
                ((MainActivity)mContext).lastFragmentFocus = customViewHolder.container;
                ((MainActivity)mContext).minimizeMenu();

                // Uses the same playable test as the click listener, so the play icon appears only
                // on cards that a click will actually play.
                if (!feedItem.broadcast_url.isEmpty() && ( !feedItem.broadcast_date_end.before(new Date()) || !feedItem.video_path.isEmpty() )) {
                    customViewHolder.playIcon.setVisibility(View.VISIBLE);
                } else {
                    customViewHolder.playIcon.setVisibility(View.GONE);
                }

                // Focusing the second-to-last card prefetches the next page. For example, with 20
                // loaded and maxLength 45, focusing index 18 calls uploadMore, and isUploading
                // blocks repeat calls until that load finishes.
                if (position == feedItemList.size() - 2 && !isUploading && getItemCount() < maxLength) {
                    fragment.uploadMore(requestURL);
                }
                fragment.updateScroll(carousel);
            } else {
                customViewHolder.focusAnchor.setBackground(null);
                customViewHolder.cover.setBorderColor(mContext.getResources().getColor(R.color.BorderGrey));
                customViewHolder.cover.setBorderWidthDP(1.0f * scale);
                customViewHolder.playIcon.setVisibility(View.GONE);
            }
        });

        // Returning true consumes the key and stops Android's default focus search. Returning
        // false lets focus move normally.
        customViewHolder.container.setOnKeyListener((v, keyCode, event) -> {
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
                    // On the leftmost card, focus leaves the row: it goes to the search view for
                    // "/f/" requests, otherwise to the last focused menu item, or to menu item 1
                    // if there is none.
                    if (position == 0) {
                        if ( requestURL.contains("/f/")) {
                            ((Activity)mContext).findViewById(R.id.search).requestFocus();
                        }
                        else {
                            if (((MainActivity) mContext).lastMenuFocus != null) {
                                ((MainActivity) mContext).lastMenuFocus.requestFocus();
                            } else {
                                ((MainActivity) mContext).focusMenuItem(1);
                            }
                        }
                        return true;
                    }
                    // If this card is the first fully visible one, the previous card may not have
                    // a view yet. The row is scrolled so that card sits 40 dp from the edge, and
                    // focus is requested 10 ms later, after layout. Any pending request is
                    // cancelled first so repeated presses do not stack.
                    if (((LinearLayoutManager) carousel.getLayoutManager()).findFirstCompletelyVisibleItemPosition() == position) {
                        ((LinearLayoutManager) carousel.getLayoutManager()).scrollToPositionWithOffset(position -1, (int)(40* scale));
                        mHandler.removeCallbacksAndMessages(null);
                        int tmp_position = position;
                        mHandler.postDelayed(() -> {
                                RecyclerView.ViewHolder previous = carousel.findViewHolderForAdapterPosition(tmp_position -1);
                                if (previous != null) previous.itemView.requestFocus();
                        }, 10);
                        return true;
                    }
                    return false;

                } else if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
                    // The last card consumes D-pad right so focus stays in the row.
                    if (position >= getItemCount()-1) {
                        return true;
                    }
                    if (last_position != position) last_position = position;
                    // A card past the last visible item is scrolled into view and the key is
                    // consumed.
                    if (position > ((LinearLayoutManager) carousel.getLayoutManager()).findLastVisibleItemPosition() && last_position == position) {
                        carousel.scrollToPosition(position);
                        return true;
                    }

                    // Otherwise the key is consumed only while Garbage.calculateLeftOffset for
                    // this card is under 37.5 dp (75 px at density 2.0). In every other case the
                    // default focus search moves right.
                    return Garbage.calculateLeftOffset(customViewHolder.container) < 37.5 * scale;
                }
            }
            return false;
        });

        // The start timestamp is read in the device's default time zone. The date prints without
        // zero padding, so day 5 of zero-based month 2 shows as 5.3 followed by the year.
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(feedItem.broadcastStartTimestamp);

        // Calendar.MONTH is zero-based
        customViewHolder.title.setText(c.get(Calendar.DAY_OF_MONTH) + "." + (c.get(Calendar.MONTH) + 1) + "." + c.get(Calendar.YEAR));
        customViewHolder.description.setText(feedItem.title);
        if (isFocused) {
            customViewHolder.title.setVisibility(View.VISIBLE);
            customViewHolder.description.setVisibility(View.VISIBLE);
        } else {
            customViewHolder.title.setVisibility(View.GONE);
            customViewHolder.description.setVisibility(View.GONE);
        }
        // The placeholder drawable is shown until the 16:9 image loads into the rounded cover
        // view.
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
     * Looks up each child view once per inflated card so that binding does not repeat findViewById
     * calls.
     */
    class CustomViewHolder extends RecyclerView.ViewHolder {
        SelectableRoundedImageView cover;
        FrameLayout focusAnchor;
        FrameLayout playIcon;
        LinearLayout container;
        TextView title;
        TextView description;

        public CustomViewHolder(View view) {
            super(view);
            this.cover = (SelectableRoundedImageView) view.findViewById(R.id.img);
            this.focusAnchor = (FrameLayout) view.findViewById(R.id.focusAnchor);
            this.playIcon = (FrameLayout) view.findViewById(R.id.playIcon);
            this.container = (LinearLayout) view.findViewById(R.id.container);
            this.title = (TextView) view.findViewById(R.id.title);
            this.description = (TextView) view.findViewById(R.id.description);
        }
    }
}
