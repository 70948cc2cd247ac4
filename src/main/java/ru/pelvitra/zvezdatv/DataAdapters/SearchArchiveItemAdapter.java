/*
 * Feeds a horizontal RecyclerView carousel of ArchiveItem cards on the search screen and sends
 * each card's clicks, focus changes and D-pad keys to SearchFragment and MainActivity.
 * onBindViewHolder sets padding, title and description, loads the cover with Glide, and installs
 * listeners that capture that card's position. Focusing a card fills the fragment's info card,
 * marks the card and minimizes the menu. Near the end of the list it asks the fragment for more
 * items while the list is shorter than maxLength. isUploading and maxLength are public and only
 * read here, so whoever loads pages must keep them current.
 */
package ru.pelvitra.zvezdatv.DataAdapters;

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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.bumptech.glide.Glide;
import com.joooonho.SelectableRoundedImageView;

import java.util.ArrayList;

import ru.pelvitra.zvezdatv.ArchivePlayerActivity;
import ru.pelvitra.zvezdatv.Data.ArchiveItem;
import ru.pelvitra.zvezdatv.Data.Garbage;
import ru.pelvitra.zvezdatv.Fragments.SearchFragment;
import ru.pelvitra.zvezdatv.MainActivity;
import ru.pelvitra.zvezdatv.R;

public class SearchArchiveItemAdapter extends RecyclerView.Adapter<SearchArchiveItemAdapter.CustomViewHolder> {
    private ArchiveCategoryAdapter parentAdapter;
    private String carouselName;
    private int carouselIcon;
    Boolean hideLogo = false;
    private String category_id = "";
    private String request = "";
    private int parent_count = 0;
    private boolean uses_sreenshot = false;
    private int parent_position = 0;
    private View topAnchor;
    RecyclerView carousel = null;
    /**
     * Position of the most recently focused card; written on focus and not reset when focus
     * leaves.
     */
    public int current_position = 0;
    /**
     * Posts the delayed focus move after a left scroll; created in the constructor with the
     * no-argument form, so the adapter must be built on a thread with a Looper.
     */
    Handler mHandler;
    public int current_page = 1;
    /**
     * Read as a guard so no further page is requested while one is loading; this class only reads
     * it.
     */
    public boolean isUploading = false;
    /**
     * Total length the list may reach; paging triggers only when this exceeds 20 and the list is
     * still shorter.
     */
    public int maxLength = 0;
    /**
     * When true, D-pad down on any card is consumed, so focus stays in the carousel.
     */
    boolean blockScrollDown = false;
    /**
     * Passed to the player as request_url, and checked for "/f/" to decide where D-pad left on the
     * first card sends focus.
     */
    String requestURL = "";
    /**
     * Selects the focus branch, "programs" or "news"; any other value skips card filling, the play
     * icon and paging.
     */
    private String type = "programs";
    /**
     * Titles and descriptions are made visible on bind only while this is true.
     */
    private boolean isFocused = false;

    public void setBlockScrollDown(boolean blockScrollDown){this.blockScrollDown = blockScrollDown;}

    public void setRequestURL(String request){requestURL = request;}
    public void setType(String type){this.type = type;}
    public void setCategoryId(String category_id){this.category_id = category_id;}
    public void setIsFocused(boolean val){isFocused = val;}
    public boolean getIsFocused(){return isFocused;}
    public String getRequestURL(){return requestURL;}
    public RecyclerView getCarousel(){return carousel;}
    /**
     * The caller's list is stored as is, and listeners index into it by captured position, so
     * changes need the matching notify calls to rebind cards.
     */
    public final ArrayList<ArchiveItem> feedItemList;
    public Runnable regainFocus;
    final Context mContext;
    SearchFragment fragment;
    /**
     * Last position that received D-pad right; updated before the scroll check below.
     */
    private int last_position = -1;
    /**
     * The context must be a MainActivity, because the listeners cast it. The carousel must use a
     * LinearLayoutManager, because the key and focus handlers cast its layout manager.
     */
    public SearchArchiveItemAdapter(Context context, ArrayList<ArchiveItem> feedItemList,
                                 SearchFragment fragment,
                                 RecyclerView carousel) {
        this.feedItemList = feedItemList;
        this.mContext = context;
        this.fragment = fragment;
        this.carousel = carousel;
        mHandler = new Handler();
    }

    @Override
    public CustomViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflating with a null parent means the root's layout params from XML are not applied to
        // the card.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.archive_item_search, null, false);
        CustomViewHolder viewHolder = new CustomViewHolder(view);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(final CustomViewHolder viewHolder, final int i) {
        final ArchiveItem object = feedItemList.get(i);
        Point size = new Point();
        ((Activity)mContext).getWindowManager().getDefaultDisplay().getSize(size);
        final int width = size.x;
        // density converts dp to pixels: on a 2.0 density screen the 15 dp right padding becomes
        // 30 px.
        final float density = mContext.getResources().getDisplayMetrics().density;

        // Only the first card gets the screen's left padding. The else branch resets a recycled
        // holder's left padding to 0, so an old first card does not keep the indent.
        if(i == 0){

            viewHolder.container.setPadding((int)mContext.getResources().getDimension(R.dimen.main_screen_left_padding),
                    0, (int)(density * 15.0f), 0);
        }
        else viewHolder.container.setPadding(0,
                0, (int)(density * 15.0f), 0);

        viewHolder.container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An item whose url contains "programs" and scores below 3 on Garbage.countOfChar
                // for '/' opens in the fragment as a program. Every other item goes to playback.
                if(object.url.contains("programs") && Garbage.countOfChar(object.url, '/') < 3){
                    fragment.showCurrentProgram(object);
                }
                else {
                    // Without a video path the item cannot play, so an error message built from
                    // its url is shown instead.
                    if (object.video_path.equals("")) {
                        ((MainActivity) mContext).showErrorMessage("http://broadcaster.example" + object.url);
                    } else {
                        // Everything the player uses is passed as extras; array_position is the
                        // adapter position captured when this card was bound.
                        Intent intent = new Intent(mContext, ArchivePlayerActivity.class);
                        intent.putExtra("item_title", object.title);
                        intent.putExtra("request_url", requestURL);
                        intent.putExtra("array_position", i);
                        intent.putExtra("item_parent_title", object.parent_title);
                        intent.putExtra("item_preroll", object.preroll);
                        intent.putExtra("item_pauseroll", object.pauseroll);
                        intent.putExtra("item_video", object.video_path);
                        intent.putExtra("item_url", object.url);
                        intent.putExtra("item_icon", object.image_16x9);
                        intent.putExtra("item_uid", object.uid);
                        mContext.startActivity(intent);
                    }
                }
            }
        });
        viewHolder.container.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if(hasFocus){
                    isFocused = true;
                    // The fragment learns which carousel holds focus before the card is decorated.
                    fragment.updateFocus(SearchArchiveItemAdapter.this);
                    if(isFocused) {
                        viewHolder.title.setVisibility(View.VISIBLE);
                        viewHolder.description.setVisibility(View.VISIBLE);
                    }
                    else {
                        viewHolder.title.setVisibility(View.GONE);
                        viewHolder.description.setVisibility(View.GONE);
                    }

                    viewHolder.focusAnchor.setBackgroundResource(R.drawable.focus);
                    viewHolder.cover.setBorderColor(mContext.getResources().getColor(R.color.White));
                    viewHolder.cover.setBorderWidthDP(density * 1.0f);
                    current_position = i;
                    ((MainActivity)mContext).lastFragmentFocus = viewHolder.container;
                    ((MainActivity)mContext).minimizeMenu();
                    // If the focused card is the first one even partly visible, it is scrolled to
                    // sit at the left padding instead of being clipped at the edge.
                    if(((LinearLayoutManager)carousel.getLayoutManager()).findFirstVisibleItemPosition() == i){
                        ((LinearLayoutManager)carousel.getLayoutManager()).scrollToPositionWithOffset(i, (int)mContext.getResources().getDimension(R.dimen.main_screen_left_padding));
                    }
                    if(type.equals("programs")) {
                        // parentAdapter picks between fillArchiveCardProg and fillArchiveCard, and
                        // also gates paging below.
                        if (parentAdapter == null) fragment.fillArchiveCardProg(object, true, "", 0);
                        else fragment.fillArchiveCard(object, true, "", 0);
                        // Program folders get the folder icon, items without video get no icon,
                        // and playable items get the play icon.
                        if(object.url.contains("programs") && Garbage.countOfChar(object.url, '/') < 3){
                            viewHolder.playIconImg.setImageDrawable(mContext.getResources().getDrawable(R.drawable.folder_archive));
                            viewHolder.playIcon.setVisibility(View.VISIBLE);
                        }
                        else if(object.video_path.equals("")) viewHolder.playIcon.setVisibility(View.GONE);
                        else {
                            viewHolder.playIconImg.setImageDrawable(mContext.getResources().getDrawable(R.drawable.play_archive));
                            viewHolder.playIcon.setVisibility(View.VISIBLE);
                        }
                        // Paging starts at the second-to-last card: with 20 items loaded and
                        // maxLength 45, focusing position 18 calls uploadMore if no upload is
                        // running.
                        if(i == feedItemList.size() - 2 && !isUploading && getItemCount() < maxLength && maxLength > 20 && parentAdapter == null){
                            fragment.uploadMore(object);
                        }
                    }
                    if(type.equals("news")) {
                        fragment.fillArchiveCard(object, true, "", 0);
                        if(object.video_path.equals("")) viewHolder.playIcon.setVisibility(View.GONE);
                        else {
                            viewHolder.playIconImg.setImageDrawable(mContext.getResources().getDrawable(R.drawable.play_archive));
                            viewHolder.playIcon.setVisibility(View.VISIBLE);
                        }
                        // Unlike the programs branch, news paging calls the no-argument uploadMore
                        // and does not depend on parentAdapter.
                        if(i == feedItemList.size() - 2 && !isUploading && getItemCount() < maxLength && maxLength > 20){
                            fragment.uploadMore();
                        }
                    }
                    // Lets the fragment bring this carousel into view after each focus change.
                    fragment.updateScroll(carousel);
                }
                else{
                    // Losing focus restores the grey border and hides the play icon; title
                    // visibility stays as it was.
                    viewHolder.cover.setBorderColor(mContext.getResources().getColor(R.color.BorderGrey));
                    viewHolder.cover.setBorderWidthDP(density * 1.0f);
                    viewHolder.focusAnchor.setBackground(null);
                    viewHolder.playIcon.setVisibility(View.GONE);
                }
            }
        });

        viewHolder.container.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if(event.getAction() == KeyEvent.ACTION_DOWN) {
                    // D-pad left on the first card leaves the carousel: it goes to the search
                    // field for requests containing "/f/", else to the last focused menu row, else
                    // to menu item 0.
                    if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
                        if (i == 0) {
                            if (requestURL.contains("/f/"))
                                ((Activity) mContext).findViewById(R.id.search).requestFocus();
                            else if (((MainActivity) mContext).lastMenuFocus != null)
                                ((MainActivity) mContext).lastMenuFocus.requestFocus();
                            else ((MainActivity) mContext).focusMenuItem(0);
                            return true;
                        } else {
                            // When this card is the leftmost fully visible one, the previous card
                            // may not be laid out yet, so the list scrolls first and focus moves
                            // 10 ms later. Earlier pending posts are cancelled, so repeated
                            // presses do not stack.
                            if (((LinearLayoutManager) carousel.getLayoutManager())
                                    .findFirstCompletelyVisibleItemPosition() == i) {
                                ((LinearLayoutManager) carousel.getLayoutManager())
                                        .scrollToPositionWithOffset(i - 1, (int)(40 * density));
                                mHandler.removeCallbacksAndMessages(null);
                                mHandler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        // The holder can still be null if the previous card has
                                        // not been laid out; focus then stays where it is.
                                        RecyclerView.ViewHolder previous = carousel.findViewHolderForAdapterPosition(i - 1);
                                        if (previous != null) previous.itemView.requestFocus();
                                    }
                                }, 10);
                                return true;
                            }
                        }
                    }
                    else if(keyCode == KeyEvent.KEYCODE_DPAD_RIGHT){
                        if(last_position != i){
                            last_position = i;
                        }
                        // A card beyond the last visible position is scrolled into view and the
                        // key consumed, instead of letting focus search jump ahead.
                        if(i > ((LinearLayoutManager)carousel.getLayoutManager())
                                .findLastVisibleItemPosition() && last_position == i){
                            carousel.scrollToPosition(i);
                            return true;
                        }
                        // On the last card the key is consumed so focus cannot leave the carousel
                        // to the right; otherwise normal focus search moves to the next card.
                        return i >= getItemCount() - 1;
                    }
                    if(keyCode == KeyEvent.KEYCODE_DPAD_DOWN){
                        return blockScrollDown;
                    }
                }
                return false;
            }
        });
        viewHolder.title.setText(object.title);
        viewHolder.description.setText(object.anons);
        // Both branches are needed because a recycled holder would otherwise keep the visibility
        // it had for its previous item.
        if(isFocused) {
            viewHolder.title.setVisibility(View.VISIBLE);
            viewHolder.description.setVisibility(View.VISIBLE);
        }
        else {
            viewHolder.title.setVisibility(View.GONE);
            viewHolder.description.setVisibility(View.GONE);
        }
        // Glide shows the placeholder until the bitmap arrives, and loading into the view replaces
        // any pending load left from the holder's previous item.
        Glide.with(mContext).load(object.image_16x9).asBitmap().placeholder(R.drawable.image_placeholder).into(viewHolder.cover);
    }

    @Override
    public int getItemCount() {
        return feedItemList.size();
    }

    class CustomViewHolder extends RecyclerView.ViewHolder {
        @BindView(R.id.img) SelectableRoundedImageView cover;
        @BindView(R.id.container) LinearLayout container;
        @BindView(R.id.title) TextView title;
        @BindView(R.id.description) TextView description;
        @BindView(R.id.focusAnchor) FrameLayout focusAnchor;
        @BindView(R.id.playIcon) FrameLayout playIcon;
        @BindView(R.id.playIconImg) ImageView playIconImg;

        /**
         * Fills the seven annotated fields from view, so the card layout must hold all their ids.
         */
        public CustomViewHolder(View view) {
            super(view);
            ButterKnife.bind(this, view);
        }
    }

}
