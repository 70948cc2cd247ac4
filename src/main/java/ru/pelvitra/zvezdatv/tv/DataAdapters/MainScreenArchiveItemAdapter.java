/*
 * Feeds archive items into a main-screen horizontal TV carousel and drives D-pad navigation inside
 * it. Binding sets padding and three listeners per item. A click starts ArchivePlayerActivity with
 * the item's fields. Focus highlights the card, fills the MainFragment info card, either with the
 * carousel's own name and icon or with the default logo, and asks the fragment for the next page
 * near the end. Key handling moves focus between items and to the menu, reading the carousel's
 * LinearLayoutManager and the shared last_position and mHandler.
 */
package ru.pelvitra.zvezdatv.tv.DataAdapters;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.joooonho.SelectableRoundedImageView;

import java.util.ArrayList;

import ru.pelvitra.zvezdatv.R;
import ru.pelvitra.zvezdatv.common.Data.ArchiveItem;
import ru.pelvitra.zvezdatv.common.Data.Garbage;
import ru.pelvitra.zvezdatv.tv.ArchivePlayerActivity;
import ru.pelvitra.zvezdatv.tv.Fragments.MainFragment;
import ru.pelvitra.zvezdatv.tv.MainActivity;

public class MainScreenArchiveItemAdapter extends RecyclerView.Adapter<MainScreenArchiveItemAdapter.CustomViewHolder> {
    public final ArrayList<ArchiveItem> feedItemList;
    public final Context mContext;
    /**
     * When true, the info card shows carouselName and carouselIcon instead of the default logo.
     */
    Boolean hideLogo = false;
    String carouselName;
    int carouselIcon;
    MainFragment fragment;
    private String category_id;
    private int parent_position;
    private ArchiveCategoryAdapter parentAdapter;
    private int parent_count;
    private boolean uses_sreenshot;
    private String request;
    /**
     * The carousel's LinearLayoutManager is queried on focus and key events to check which items
     * are visible and to scroll.
     */
    RecyclerView carousel = null;
    public Runnable regainFocus;
    public int current_position = 0;
    private View topAnchor;
    /**
     * Runs the delayed focus request after a left-scroll; one handler per adapter lets a new press
     * cancel a pending one.
     */
    Handler mHandler = new Handler();
    public int current_page = 1;
    /**
     * Checked before asking for a page; this class never writes it, so the caller must set it
     * while a load runs.
     */
    public boolean isUploading = false;
    /**
     * With the default 0, getItemCount() < maxLength is never true, so no page is requested until
     * a caller sets a limit.
     */
    public int maxLength = 0;

    boolean blockScrollDown = false;

    /**
     * Passed to the player as the "request_url" extra.
     */
    String requestURL = "";
    /**
     * Starts at -1, so the first right press always records a position.
     */
    public int last_position = -1;

    /**
     * Builds an adapter with no carousel name or icon; hideLogo stays false, so focus fills the
     * info card with the default logo.
     */
    public MainScreenArchiveItemAdapter(Context context, ArrayList<ArchiveItem> feedItemList, MainFragment fragment, RecyclerView carousel) {
        this.uses_sreenshot = false;
        this.parent_position = 0;
        this.category_id = "";
        this.request = "";

        this.feedItemList = feedItemList;
        this.mContext = context;
        this.fragment = fragment;
        this.carousel = carousel;
    }

    /**
     * Builds an adapter whose info card can show this carousel's own name and icon when _hideLogo
     * is true.
     */
    public MainScreenArchiveItemAdapter(Context context, ArrayList<ArchiveItem> feedItemList, MainFragment fragment, String _carouselName, int _carouselIcon, boolean _hideLogo, RecyclerView carousel) {
        this.uses_sreenshot = false;
        this.parent_position = 0;
        this.category_id = "";
        this.request = "";

        this.feedItemList = feedItemList;
        this.mContext = context;
        this.fragment = fragment;
        hideLogo = _hideLogo;
        carouselName = _carouselName;
        carouselIcon = _carouselIcon;
        this.carousel = carousel;
    }

    public void setBlockScrollDown(boolean v) {
        blockScrollDown = v;
    }

    public void setRequestURL(String v) {
        requestURL = v;
    }

    public String getRequestURL() {
        return requestURL;
    }

    @Override
    public CustomViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        // The layout is inflated with no parent, so its root layout_* attributes are not resolved
        // against the RecyclerView.
        View view = LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.archive_item,null, false);
        return new CustomViewHolder(view);
    }

    @Override
    public void onBindViewHolder(CustomViewHolder customViewHolder, int position) {
        final ArchiveItem item = feedItemList.get(position);
        Point size = new Point();
        ((Activity) mContext).getWindowManager().getDefaultDisplay().getSize(size);
        int width = size.x;
        float scale = mContext.getResources().getDisplayMetrics().density;
        // Only the first item gets the main_screen_left_padding inset; every item gets a 15 dp
        // right gap, which is 30 px at density 2.0.
        if (position == 0) {
            customViewHolder.container.setPadding((int) mContext.getResources().getDimension(R.dimen.main_screen_left_padding),0, (int) (scale * 15), 0);
        } else {
            customViewHolder.container.setPadding(0,0, (int) (scale * 15), 0);
        }

        // Добавляем обработчик нажатий
        customViewHolder.container.setOnClickListener(view -> {


                // An item with no video_path cannot play, so the click shows an error message from
                // its url instead.
                if (item.video_path.equals("")) {
                    ((MainActivity)mContext).showErrorMessage("http://media.example" + item.url);
                } else {
                    // No resume time is sent here, so the player gets only the item's identity,
                    // media and ad fields.
                    Intent intent = new Intent(mContext, ArchivePlayerActivity.class);

                    intent.putExtra("request_url", requestURL);
                    intent.putExtra("array_position", position);
                    intent.putExtra("item_title", item.title);
                    intent.putExtra("item_parent_title", item.parent_title);
                    intent.putExtra("item_video", item.video_path);
                    intent.putExtra("item_url", item.url);
                    intent.putExtra("item_preroll", item.preroll);
                    intent.putExtra("item_pauseroll", item.pauseroll);
                    intent.putExtra("item_icon", item.image_16x9);
                    intent.putExtra("item_uid", item.uid);

                    mContext.startActivity(intent);
                }
        });


        // Focus highlights the card and stores the container as MainActivity.lastFragmentFocus;
        // the side menu is also collapsed.
        customViewHolder.container.setOnFocusChangeListener((view, hasFocus) -> {
            if (hasFocus) {
                customViewHolder.focusAnchor.setBackgroundResource(R.drawable.focus);
                customViewHolder.cover.setBorderColor(mContext.getResources().getColor(R.color.White));
                customViewHolder.cover.setBorderWidthDP(scale * 1);
                current_position = position;
                ((MainActivity)mContext).lastFragmentFocus = customViewHolder.container;
                ((MainActivity)mContext).minimizeMenu();
                // If the focused item is the first visible one, the row scrolls so it starts at
                // the left-padding offset.
                if (((LinearLayoutManager) carousel.getLayoutManager()).findFirstVisibleItemPosition() == position) {
                    ((LinearLayoutManager) carousel.getLayoutManager()).scrollToPositionWithOffset(position,(int) mContext.getResources().getDimension(R.dimen.main_screen_left_padding));
                }
                // The live card is hidden before the archive card is filled, so only one of them
                // shows.
                fragment.hideLiveCard();
                if (hideLogo) {
                    fragment.fillArchiveCard(item,false,carouselName,carouselIcon);
                } else {
                    fragment.fillArchiveCard(item,true,"",0);
                }

                if (item.video_path.equals("")) {
                    customViewHolder.playIcon.setVisibility(View.GONE);
                } else {
                    customViewHolder.playIcon.setVisibility(View.VISIBLE);
                }

                // With 20 items and maxLength 50, focusing position 18 requests a page, unless a
                // load is already running. Inside the lambda this is the adapter, so the fragment
                // learns which carousel to extend.
                if ((position == feedItemList.size() - 2) && (isUploading == false) && (getItemCount() < maxLength)) {
                    fragment.uploadMore(this);
                }

                fragment.updateScroll(carousel);
            } else {
                // Blur restores the grey border, clears the focus background and hides the play
                // icon.
                customViewHolder.cover.setBorderColor(mContext.getResources().getColor(R.color.BorderGrey));
                customViewHolder.cover.setBorderWidthDP(scale * 1);
                customViewHolder.focusAnchor.setBackground(null);

                customViewHolder.playIcon.setVisibility(View.GONE);
            }
        });

        // Unlike the history row, up is not handled here and always reaches the default focus
        // search.
        customViewHolder.container.setOnKeyListener((view, keyCode, event) -> {
            switch (event.getAction()) {
                case KeyEvent.ACTION_DOWN:
                    if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
                        // Left on the first item returns to the last focused menu entry, or to
                        // menu item 1 if none is stored.
                        if (position == 0) {
                            if (((MainActivity)mContext).lastMenuFocus != null) {
                                ((MainActivity)mContext).lastMenuFocus.requestFocus();
                            } else {
                                ((MainActivity)mContext).focusMenuItem(1);
                            }
                            return true;
                        } else {
                            // Left on the first fully visible item scrolls the previous item 40 dp
                            // in. Focus moves to it after 10 ms, once its view holder can exist;
                            // earlier pending requests are dropped first.
                            if (((LinearLayoutManager) carousel.getLayoutManager()).findFirstCompletelyVisibleItemPosition() == position) {
                                ((LinearLayoutManager)carousel.getLayoutManager()).scrollToPositionWithOffset(position - 1,(int)(scale * 40));
                                mHandler.removeCallbacksAndMessages(null);
                                mHandler.postDelayed(() -> {
                                    RecyclerView.ViewHolder holder = carousel.findViewHolderForAdapterPosition(position - 1);
                                    if (holder != null) {
                                        holder.itemView.requestFocus();
                                    }
                                }, 10);
                                return true;
                            }

                        }
                        // Any other left press is left to the default focus search.
                        return false;
                    } else if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {

                        if (position < getItemCount() - 1) {
                            if (last_position != position) {
                                last_position = position;
                            }
                            // An item past the last visible position is scrolled into view and the
                            // key consumed.
                            if (position > ((LinearLayoutManager)carousel.getLayoutManager()).findLastVisibleItemPosition() && last_position == position) {
                                carousel.scrollToPosition(position);
                                return true;
                            }
                            // Otherwise right is consumed only while the calculateLeftOffset value
                            // is under 37.5 dp, which is 75 px at density 2.0.
                            double btns_padding = Garbage.calculateLeftOffset(customViewHolder.container);
                            return btns_padding < 37.5 * scale;
                        } else {
                            // Right on the last item is consumed so focus stays in the row.
                            return true;
                        }
                    } else if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
                        // Down is consumed only while blockScrollDown is set.
                        return blockScrollDown;
                    }
                    break;
            }
            // ACTION_UP and unhandled keys pass through unconsumed.
            return false;
        });


        // The cover shows the placeholder until image_16x9 loads.
        Glide.with(mContext)
                .load(item.image_16x9)
                .placeholder(R.drawable.image_placeholder)
                .into(customViewHolder.cover);
    }

    @Override
    public int getItemCount() {
        return feedItemList.size();
    }

    /**
     * Looks up the cover, focus frame, play icon and container once per holder, from the ids in
     * archive_item; each bind then reuses them.
     */
    class CustomViewHolder extends RecyclerView.ViewHolder {
        SelectableRoundedImageView cover;
        FrameLayout focusAnchor;
        FrameLayout playIcon;
        LinearLayout container;

        public CustomViewHolder(View view) {
            super(view);
            this.cover = view.findViewById(R.id.img);
            this.focusAnchor = view.findViewById(R.id.focusAnchor);
            this.playIcon = view.findViewById(R.id.playIcon);
            this.container = view.findViewById(R.id.container);
        }
    }
}
