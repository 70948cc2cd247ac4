/*
 * Binds search results into a horizontal carousel owned by a SearchFragment. A click on a program
 * folder opens it through the fragment, an item without video shows an error, and any other item
 * starts ArchivePlayerActivity. A focus change tells the fragment which adapter is active and
 * fills its info card according to type. It also picks a folder or play badge and may request the
 * next page by requestURL. Setters for type, requestURL, category and blockScrollDown adjust that
 * behaviour; isFocused decides whether bound cards show their title and description.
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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.joooonho.SelectableRoundedImageView;

import java.util.ArrayList;

import ru.pelvitra.zvezdatv.R;
import ru.pelvitra.zvezdatv.common.Data.ArchiveItem;
import ru.pelvitra.zvezdatv.common.Data.Garbage;
import ru.pelvitra.zvezdatv.tv.ArchivePlayerActivity;
import ru.pelvitra.zvezdatv.tv.Fragments.SearchFragment;
import ru.pelvitra.zvezdatv.tv.MainActivity;

public class SearchArchiveItemAdapter extends RecyclerView.Adapter<SearchArchiveItemAdapter.CustomViewHolder>{

    private ArchiveCategoryAdapter parentAdapter;
    private int parent_count = 0;
    Boolean hideLogo = false;
    private int parent_position = 0;
    private View topAnchor;
    private boolean uses_sreenshot = false;

    private String carouselName;
    private int carouselIcon;


    /**
     * Only "programs", "news" and "films-online" are matched when an item gains focus; any other
     * type skips the card fill, the badge and paging.
     */
    private String type = "programs";
    private String category_id ="";
    private String request = "";
    public Runnable regainFocus;
    RecyclerView carousel = null;

    public int current_position = 0;
    Handler mHandler = new Handler();
    public int current_page = 1;
    public boolean isUploading = false;
    public int maxLength = 0;

    /**
     * Set true when any card in this adapter gains focus and changeable through setIsFocused. Each
     * bind reads it to show or hide the title and description.
     */
    private boolean isFocused = false;

    private int last_position = -1;

    public final ArrayList<ArchiveItem> feedItemList;

    public void setBlockScrollDown(boolean blockScrollDown) {
        this.blockScrollDown = blockScrollDown;
    }

    boolean blockScrollDown = false;
    String requestURL="";


    final Context mContext;

    SearchFragment fragment;

    /**
     * new Handler() binds to the current thread's Looper, so the adapter must be built on a thread
     * that has one, normally the main thread.
     */
    public SearchArchiveItemAdapter(Context context, ArrayList<ArchiveItem> feedItemList, SearchFragment fragment, RecyclerView carousel) {
        this.feedItemList = feedItemList;
        this.mContext = context;
        this.fragment = fragment;
        this.carousel = carousel;
        mHandler = new Handler();
    }

    public void setRequestURL(String requestURL) {
        this.requestURL = requestURL;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setCategoryId(String category_id) {
        this.category_id = category_id;
    }

    public void setIsFocused(boolean isFocused) {
        this.isFocused = isFocused;
    }

    public boolean getIsFocused() {
        return this.isFocused;
    }

    public String getRequestURL() {
        return requestURL;
    }

    public RecyclerView getCarousel() {
        return carousel;
    }

    @Override
    public CustomViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        // With a null parent, the root's XML layout attributes are not applied as RecyclerView
        // layout params.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.archive_item_search, null, false);

        return new CustomViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final CustomViewHolder holder, final int position) {
        final ArchiveItem item = feedItemList.get(position);
        Point size = new Point();
        ((Activity) mContext).getWindowManager().getDefaultDisplay().getSize(size);
        final int screenWidth = size.x;

        final float scale = mContext.getResources().getDisplayMetrics().density;

        // The first card is indented by main_screen_left_padding, and every card gets a 15 dp
        // right gap.
        if(position == 0){
            int left_padding = (int) mContext.getResources().getDimension(R.dimen.main_screen_left_padding);
            holder.container.setPadding(left_padding,0,(int) (15*scale),0);

        } else {

            holder.container.setPadding(0,0,(int) (15*scale),0);
        }

        holder.container.setOnClickListener((view) ->  {

            // A url containing "programs" with fewer than 3 '/' characters, as counted by
            // Garbage.countOfChar, is treated as a program folder. The fragment shows it instead
            // of the player opening. This same test picks the folder badge on focus.
            if(item.url.contains("programs") && Garbage.countOfChar(item.url, '/') < 3) {
                fragment.showCurrentProgram(item);
            } else if(item.video_path.equals("")){
                ((MainActivity)mContext).showErrorMessage("http://tv-channel.example"+item.url);
            } else {

                // Unlike the history carousel, no start position is passed, so only the item's
                // metadata, request_url and array_position go to the player.
                Intent intent = new Intent(mContext, ArchivePlayerActivity.class);
                intent.putExtra("item_title", item.title);
                intent.putExtra("request_url", requestURL);
                intent.putExtra("array_position", position);
                intent.putExtra("item_parent_title", item.parent_title);
                intent.putExtra("item_preroll", item.preroll);
                intent.putExtra("item_pauseroll", item.pauseroll);
                intent.putExtra("item_video", item.video_path);
                intent.putExtra("item_url", item.url);
                intent.putExtra("item_icon", item.image_16x9);
                intent.putExtra("item_uid", item.uid);
                mContext.startActivity(intent);
            }

        });

        holder.container.setOnFocusChangeListener((view, hasFocus) -> {
            if (hasFocus) {
                isFocused = true;
                // isFocused is set before calling updateFocus and read again right after, so
                // whatever the fragment does with this adapter decides whether title and
                // description are shown.
                fragment.updateFocus(this);

                if(isFocused){
                    holder.title.setVisibility(View.VISIBLE);
                    holder.description.setVisibility(View.VISIBLE);
                } else {
                    holder.title.setVisibility(View.GONE);
                    holder.description.setVisibility(View.GONE);
                }

                holder.focusAnchor.setBackgroundResource(R.drawable.focus);
                holder.cover.setBorderColor(mContext.getResources().getColor(R.color.White));
                holder.cover.setBorderWidthDP(scale*1);
                // current_position and MainActivity.lastFragmentFocus record this card, and the
                // side menu is minimized while a result has focus.
                current_position = position;
                ((MainActivity)mContext).lastFragmentFocus = holder.container;

                ((MainActivity) mContext).minimizeMenu();


                if (((LinearLayoutManager) carousel.getLayoutManager()).findFirstVisibleItemPosition() == position){
                    // keep the first visible item aligned with the left padding
                    int left_padding = (int) mContext.getResources().getDimension(R.dimen.main_screen_left_padding);
                    ((LinearLayoutManager) carousel.getLayoutManager()).scrollToPositionWithOffset(position,left_padding);
                }




                if(type.equals("programs")) {
                    // Without a parent adapter the fragment fills its program card; with one it
                    // fills the regular archive card.
                    if (parentAdapter == null) {
                        fragment.fillArchiveCardProg(item, true, "", 0);
                    } else {
                        fragment.fillArchiveCard(item, true, "", 0);

                    }


                    // The badge is a folder for program folders, hidden when there is no video,
                    // and a play icon otherwise.
                    if(item.url.contains("programs") && Garbage.countOfChar(item.url, '/') < 3) {
                        holder.playIconImg.setImageDrawable(mContext.getResources().getDrawable(R.drawable.folder_archive));
                        holder.playIcon.setVisibility(View.VISIBLE);

                    } else if (item.video_path.equals("")) {
                        holder.playIcon.setVisibility(View.GONE);

                    } else {
                        holder.playIconImg.setImageDrawable(mContext.getResources().getDrawable(R.drawable.play_archive));

                        holder.playIcon.setVisibility(View.VISIBLE);
                    }

                    // Program results page only when focus is on the second-to-last item, no
                    // upload is running, fewer than maxLength items are loaded, maxLength exceeds
                    // 20 and there is no parent adapter. For example, 20 items with maxLength 45
                    // trigger at index 18, while maxLength 20 never triggers.
                    if (position == feedItemList.size() - 2 && !isUploading && getItemCount() < maxLength && maxLength>20 && parentAdapter == null) {
                        fragment.uploadMore(requestURL);
                    }
                }

                if(type.equals("news") || type.equals("films-online")){
                    fragment.fillArchiveCard(item, true, "", 0);

                    if (item.video_path.equals("")) {
                        holder.playIcon.setVisibility(View.GONE);

                    } else {
                        holder.playIconImg.setImageDrawable(mContext.getResources().getDrawable(R.drawable.play_archive));

                        holder.playIcon.setVisibility(View.VISIBLE);
                    }

                    // News and films use the same trigger without the parentAdapter check.
                    if (position == feedItemList.size() - 2 && !isUploading && getItemCount() < maxLength && maxLength>20 ) {
                        fragment.uploadMore(requestURL);

                    }

                }
                // updateScroll runs for every type, including types with no matching branch.
                fragment.updateScroll(carousel);



            } else {
                // Losing focus resets only the border, focus background and badge; title and
                // description keep their visibility until the next bind.
                holder.cover.setBorderColor(mContext.getResources().getColor(R.color.BorderGrey));
                holder.cover.setBorderWidthDP(scale*1);
                holder.focusAnchor.setBackground(null);
                holder.playIcon.setVisibility(View.GONE);
            }
        });
        holder.container.setOnKeyListener((view, keyCode, event) -> {
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
                    // Left on the first card goes to the search field when requestURL contains
                    // "/f/". Otherwise it goes to the last focused menu row, or to menu item 0 if
                    // none was recorded.
                    if(position == 0){
                        if(requestURL.contains("/f/")){
                            ((Activity) mContext).findViewById(R.id.search).requestFocus();
                        } else {
                            if (((MainActivity) mContext).lastMenuFocus != null) {
                                ((MainActivity) mContext).lastMenuFocus.requestFocus();
                            } else {
                                ((MainActivity) mContext).focusMenuItem(0);
                            }
                        }

                        return true;
                    }

                    // When this is the first fully visible card, the row scrolls the previous card
                    // in 40 dp from the edge and focuses it 10 ms later. Pending callbacks are
                    // cleared first so repeated presses do not stack focus requests.
                    if (((LinearLayoutManager)carousel.getLayoutManager()).findFirstCompletelyVisibleItemPosition() == position){
                        int left_padding = (int) (40*scale);

                        ((LinearLayoutManager) carousel.getLayoutManager()).scrollToPositionWithOffset(position-1,left_padding);

                        mHandler.removeCallbacksAndMessages(null);
                        mHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                RecyclerView.ViewHolder previous = carousel.findViewHolderForAdapterPosition(position-1);
                                if (previous != null) {
                                    previous.itemView.requestFocus();
                                }
                            }
                        }, 10);
                        return true;
                    }

                    return false;
                }else if(keyCode == KeyEvent.KEYCODE_DPAD_RIGHT){

                    if(last_position != position){
                        last_position = position;
                    }

                    // A card beyond the last visible position is scrolled into view and the key
                    // consumed.
                    if(position > ((LinearLayoutManager) carousel.getLayoutManager()).findLastVisibleItemPosition() && last_position==position){
                        carousel.scrollToPosition(position);
                        return true;
                    }
                    // Right on the last card is consumed so focus stays in the row; elsewhere it
                    // returns false and default focus search moves right.
                    return position >= getItemCount()-1;
                }else if(keyCode == KeyEvent.KEYCODE_DPAD_DOWN){
                    // Down is consumed only while blockScrollDown is set.
                    return blockScrollDown;
                } else {
                    return false;
                }
            }
            return false;
        });


        holder.title.setText(item.title);
        holder.description.setText(item.anons);
        // Visibility is set again at every bind, so cards rebound after a setIsFocused change pick
        // up the new state.
        if(isFocused){
            holder.title.setVisibility(View.VISIBLE);
            holder.description.setVisibility(View.VISIBLE);
        } else {
            holder.title.setVisibility(View.GONE);
            holder.description.setVisibility(View.GONE);
        }

        Glide.with(mContext).load(item.image_16x9).placeholder(R.drawable.image_placeholder).into(holder.cover);

    }

    @Override
    public int getItemCount() {
        return feedItemList.size();
    }

    /**
     * Holds the views looked up by id in archive_item_search so each bind avoids repeated
     * findViewById calls.
     */
    class CustomViewHolder extends RecyclerView.ViewHolder {
        TextView title;
        TextView description;
        FrameLayout focusAnchor;
        FrameLayout playIcon;
        ImageView playIconImg;
        LinearLayout container;

        SelectableRoundedImageView cover;

        public CustomViewHolder(View itemView) {
            super(itemView);
            cover = itemView.findViewById(R.id.img);
            focusAnchor = itemView.findViewById(R.id.focusAnchor);
            playIcon = itemView.findViewById(R.id.playIcon);
            playIconImg = itemView.findViewById(R.id.playIconImg);
            container = itemView.findViewById(R.id.container);
            title = itemView.findViewById(R.id.title);
            description = itemView.findViewById(R.id.description);
        }
    }




}
