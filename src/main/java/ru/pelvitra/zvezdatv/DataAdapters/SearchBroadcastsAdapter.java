/*
 * Supplies one horizontal carousel of search results to a RecyclerView on a remote-driven screen.
 * Each row shows a broadcast's cover, start date and title, and handles click, focus and D-pad
 * keys. A click opens ArchivePlayerActivity with the item's data, or shows an error when the item
 * has no broadcast URL. Gaining focus highlights the row, reports this adapter to the owning
 * SearchFragment, records the position and asks the fragment for more items near the end of the
 * list. Left and right keys keep focus inside the carousel, or at the first row send it to the
 * search field or the side menu.
 */
package ru.pelvitra.zvezdatv.DataAdapters;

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

import butterknife.BindView;
import butterknife.ButterKnife;

import com.bumptech.glide.Glide;
import com.joooonho.SelectableRoundedImageView;

import java.util.ArrayList;
import java.util.Calendar;

import ru.pelvitra.zvezdatv.ArchivePlayerActivity;
import ru.pelvitra.zvezdatv.Data.Broadcast;
import ru.pelvitra.zvezdatv.Data.Garbage;
import ru.pelvitra.zvezdatv.Fragments.SearchFragment;
import ru.pelvitra.zvezdatv.MainActivity;
import ru.pelvitra.zvezdatv.R;

public class SearchBroadcastsAdapter extends RecyclerView.Adapter<SearchBroadcastsAdapter.CustomViewHolder> {
    /**
     * Stored as passed, not copied. getItemCount and the paging check read its current size.
     */
    public final ArrayList<Broadcast> feedItemList;
    private final Context mContext;
    private View topAnchor;

    private boolean uses_sreenshot = false;
    private String category_id = "";

    private String request = "";

    RecyclerView carousel = null;

    /**
     * Set to the row's adapter position each time a row gains focus.
     */
    public int current_position = 0;
    Handler mHandler = new Handler();

    private ArchiveCategoryAdapter parentAdapter;
    public int current_page = 1;
    /**
     * Read here but not written: while it is true, focusing the trigger row requests no further
     * page.
     */
    public boolean isUploading = false;

    /**
     * Total number of results available. Paging stops once the list holds this many, and with the
     * default 0 no page is ever requested.
     */
    public int maxLength = 0;
    private int parent_count;

    private String requestURL = "";

    public Runnable regainFocus;

    private SearchFragment fragment;

    /**
     * Shared by all rows. Once any row has gained focus, every row bound afterwards shows its
     * title and description. It can also be set from outside through setIsFocused.
     */
    boolean isFocused = false;

    private int parent_position = 0;

    public void setRequestURL(String requestURL) {
        this.requestURL = requestURL;
    }

    public void setIsFocused(boolean focused) {
        isFocused = focused;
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

    /**
     * The context is later cast to Activity and MainActivity, so it must be a MainActivity. The
     * carousel is the RecyclerView this adapter fills; it is used for scrolling and for finding
     * neighbouring rows.
     */
    public SearchBroadcastsAdapter(Context context, ArrayList<Broadcast> feedItemList, SearchFragment viewerFragment, RecyclerView carousel) {
        this.feedItemList = feedItemList;
        this.mContext = context;
        this.fragment = viewerFragment;
        this.carousel = carousel;
    }

    @Override
    public CustomViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View view = null;
        LayoutInflater mInflater = LayoutInflater.from(viewGroup.getContext());
        // With a null parent, the root's layout_ attributes are not turned into LayoutParams, so
        // RecyclerView gives the row default ones.
        view = mInflater.inflate(R.layout.archive_item_search, null);
        CustomViewHolder viewHolder = new CustomViewHolder(view);
        return viewHolder;
    }

    /**
     * Last position that received a right-key press, shared by all rows of this adapter.
     */
    private int last_position = -1;

    @Override
    public void onBindViewHolder(final CustomViewHolder customViewHolder, final int position) {
        final Broadcast feedItem = feedItemList.get(position);

        Point size = new Point();
        ((Activity) mContext).getWindowManager().getDefaultDisplay().getSize(size);
        final int area_width = size.x;

        // Pixels per dp, used to turn fixed dp sizes into pixels. For example, 15 dp at density
        // 2.0 gives 30 px.
        final float density = mContext.getResources().getDisplayMetrics().density;

        //GAP
        if (position == 0) {
            // Only the first row carries the screen's left margin. Every row gets the same right
            // gap.
            customViewHolder.container.setPadding((int) mContext.getResources().getDimension(R.dimen.main_screen_left_padding), 0, (int) (15 * density), 0);
        } else {
            customViewHolder.container.setPadding(0, 0, (int) (15 * density), 0);
        }

        customViewHolder.container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // An empty broadcast_url means there is nothing to play, so an error message is
                // shown instead. It is built from a fixed address plus the item's url.
                if(feedItem.broadcast_url.equals("")) {
                    ((MainActivity) mContext).showErrorMessage("http://broadcaster.example" + feedItem.url);
                }else {
                    Intent videoPlay = new Intent(mContext, ArchivePlayerActivity.class);
                    // Along with the item's fields, the player receives the request URL and this
                    // row's position.
                    videoPlay.putExtra("request_url", requestURL);
                    videoPlay.putExtra("array_position", position);
                    videoPlay.putExtra("item_title", feedItem.title);
                    videoPlay.putExtra("item_video", feedItem.broadcast_url);
                    videoPlay.putExtra("item_url", feedItem.url);
                    videoPlay.putExtra("item_preroll", feedItem.broadcast_preroll);
                    videoPlay.putExtra("item_icon", feedItem.image_16x9);
                    videoPlay.putExtra("item_uid", feedItem.uid);
                    videoPlay.putExtra("item_status", feedItem.broadcast_status);
                    mContext.startActivity(videoPlay);
                }
            }
        });

        customViewHolder.container.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                if(b) {
                    isFocused = true;
                    // The fragment is told before the row updates its own views and MainActivity's
                    // focus state.
                    fragment.updateFocus(SearchBroadcastsAdapter.this);
                    if (isFocused) {
                        customViewHolder.title.setVisibility(View.VISIBLE);
                        customViewHolder.description.setVisibility(View.VISIBLE);
                    } else {
                        customViewHolder.title.setVisibility(View.GONE);
                        customViewHolder.description.setVisibility(View.GONE);
                    }
                    customViewHolder.focusAnchor.setBackgroundResource(R.drawable.focus);
                    customViewHolder.cover.setBorderColor(mContext.getResources().getColor(R.color.White));
                    customViewHolder.cover.setBorderWidthDP(1 * density);

                    current_position = position;

                    ((MainActivity) mContext).lastFragmentFocus = customViewHolder.container;

                    ((MainActivity) mContext).minimizeMenu();

                    // The play icon appears only for items that have a broadcast URL. This matches
                    // the click handler's choice between the player and the error message.
                    if(feedItem.broadcast_url.equals("")) {
                        customViewHolder.playIcon.setVisibility(View.GONE);
                    }else {
                        customViewHolder.playIcon.setVisibility(View.VISIBLE);
                    }

                    // Asks for the next page when the second-to-last row gains focus. With 20
                    // items and maxLength 50, focusing position 18 calls uploadMore; with
                    // maxLength 20 nothing is requested.
                    if (position == (feedItemList.size() - 2) && !isUploading && (getItemCount() < maxLength)) {
                        fragment.uploadMore();
                    }

                    // Called on every focus gain, after the paging check, with this adapter's
                    // carousel.
                    fragment.updateScroll(carousel);
                }else {
                    // On focus loss the highlight and play icon go away, but the title and
                    // description keep their visibility.
                    customViewHolder.focusAnchor.setBackground(null);
                    customViewHolder.cover.setBorderColor(mContext.getResources().getColor(R.color.BorderGrey));
                    customViewHolder.cover.setBorderWidthDP(1 * density);
                    customViewHolder.playIcon.setVisibility(View.GONE);
                }
            }
        });

        customViewHolder.container.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int keyCode, KeyEvent keyEvent) {
                // Key-up events are never consumed here.
                if (keyEvent.getAction() == KeyEvent.ACTION_DOWN) {
                    //LEFT
                    if (keyCode == 21) {
                        if (position == 0) {
                            // At the first row, focus leaves the carousel. It goes to the search
                            // field when the request URL contains "/f/", otherwise to the last
                            // focused menu item, or to menu item 1 if there is none. The key is
                            // always consumed.
                            if(requestURL.contains("/f/")){
                                ((Activity) mContext).findViewById(R.id.search).requestFocus();
                            }else {
                                if (((MainActivity) mContext).lastMenuFocus != null) {
                                    ((MainActivity) mContext).lastMenuFocus.requestFocus();
                                } else {
                                    ((MainActivity) mContext).focusMenuItem(1);
                                }
                            }
                            return true;
                        } else {
                            // When this row is the first fully visible one, the previous row may
                            // be off screen. The carousel scrolls it to 40 dp from the left and
                            // then focuses it.
                            if (((LinearLayoutManager) carousel.getLayoutManager()).findFirstCompletelyVisibleItemPosition() == position) {
                                ((LinearLayoutManager) carousel.getLayoutManager()).scrollToPositionWithOffset(position - 1, (int) (40 * density));
                                // Drops any focus move still pending from an earlier press, along
                                // with every other message on this handler, so rapid presses end
                                // on the last target.
                                mHandler.removeCallbacksAndMessages(null);
                                // The 10 ms delay gives the scroll time to lay out the previous
                                // row. If its holder is still not found, focus does not move and
                                // the key stays consumed.
                                mHandler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        RecyclerView.ViewHolder previousHolder = carousel.findViewHolderForAdapterPosition(position - 1);
                                        if (previousHolder != null) {
                                            View interFrameSpace = previousHolder.itemView;
                                            interFrameSpace.requestFocus();
                                        }
                                    }
                                }, 10);
                                return true;
                            }
                        }
                    } else if (keyCode == 22) {
                        // Consumed at the last row, so focus cannot leave the carousel to the
                        // right.
                        if (position >= (getItemCount() - 1)) {
                            return true;
                        }
                        Log.e("LEFTOFFSET", String.valueOf(Garbage.calculateLeftOffset(customViewHolder.container)));
                        if (last_position != position) {
                            last_position = position;
                        }
                        // If this row lies past the last visible one, it is scrolled into view and
                        // the key is consumed.
                        if (position > ((LinearLayoutManager) carousel.getLayoutManager()).findLastVisibleItemPosition() && last_position == position) {
                            carousel.scrollToPosition(position);
                            return true;
                        } else if (Garbage.calculateLeftOffset(customViewHolder.container) < 75) {
                            return true;
                        }
                    }

                }
                // Keys not consumed above go on to default handling.
                return false;
            }
        });

        // Uses a calendar in the default time zone. The month field is zero based, hence the + 1,
        // and no part is zero padded: day 5 of month index 2 reads 5.3. followed by the year.
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(feedItem.broadcastStartTimestamp);

        customViewHolder.title.setText(String.valueOf(cal.get(Calendar.DAY_OF_MONTH)) + "." + String.valueOf(cal.get(Calendar.MONTH) + 1) + "." + String.valueOf(cal.get(Calendar.YEAR)));
        customViewHolder.description.setText(feedItem.title);

        if(isFocused){
            customViewHolder.title.setVisibility(View.VISIBLE);
            customViewHolder.description.setVisibility(View.VISIBLE);
        }else {
            customViewHolder.title.setVisibility(View.GONE);
            customViewHolder.description.setVisibility(View.GONE);
        }

        // Each bind starts a new load into the cover, so a recycled row shows the placeholder and
        // then this item's image.
        Glide.with(this.mContext).load(feedItem.image_16x9).asBitmap().placeholder(R.drawable.image_placeholder).into(customViewHolder.cover);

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

        @BindView(R.id.container)
        LinearLayout container;

        @BindView(R.id.title)
        TextView title;

        @BindView(R.id.description)
        TextView description;

        public CustomViewHolder(View view) {
            super(view);
            ButterKnife.bind(this, view);
        }
    }
}
