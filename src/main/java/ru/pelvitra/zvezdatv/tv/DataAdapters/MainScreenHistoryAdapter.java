/*
 * Binds watch-history cards into a horizontal carousel on the main screen. It reuses the list,
 * context, fragment, carousel and paging state inherited from MainScreenArchiveItemAdapter. Each
 * bind sets the card padding and sizes a progress bar from the watched fraction. It also attaches
 * three listeners: a click opens ArchivePlayerActivity with the item's metadata and saved watch
 * time; a focus change highlights the card, fills the fragment's info card and may ask the
 * fragment for more items; D-pad keys keep focus inside the row or hand it back to the menu.
 */
package ru.pelvitra.zvezdatv.tv.DataAdapters;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;

import java.util.ArrayList;

import ru.pelvitra.zvezdatv.R;
import ru.pelvitra.zvezdatv.common.Data.ArchiveItem;
import ru.pelvitra.zvezdatv.common.Data.Garbage;
import ru.pelvitra.zvezdatv.tv.ArchivePlayerActivity;
import ru.pelvitra.zvezdatv.tv.Fragments.MainFragment;
import ru.pelvitra.zvezdatv.tv.MainActivity;

/**
 * Only the item layout, the bind logic and getItemCount are overridden here. Every other field
 * used below (feedItemList, mContext, fragment, carousel, requestURL, hideLogo, carouselName,
 * carouselIcon, isUploading, maxLength, last_position, blockScrollDown, mHandler,
 * current_position) is inherited.
 */
public class MainScreenHistoryAdapter extends MainScreenArchiveItemAdapter {


    public MainScreenHistoryAdapter(Context context, ArrayList<ArchiveItem> feedItemList, MainFragment fragment, RecyclerView carousel) {
        super(context, feedItemList, fragment, carousel);
    }

    /**
     * The carousel name and icon are only shown by the focus listener when hideLogo is true.
     */
    public MainScreenHistoryAdapter(Context context, ArrayList<ArchiveItem> feedItemList, MainFragment fragment, String carouselName, int carouselIcon, boolean hideLogo, RecyclerView carousel) {
        super(context, feedItemList, fragment, carouselName, carouselIcon, hideLogo, carousel);
    }

    @Override
    public CustomViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        // Inflating with a null parent means the root's XML layout attributes are not turned into
        // layout params for the RecyclerView.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.archive_item_history, null, false);

        return new CustomViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final CustomViewHolder holder, final int position) {
        final ArchiveItem item = feedItemList.get(position);
        Point size = new Point();
        ((Activity) mContext).getWindowManager().getDefaultDisplay().getSize(size);
        final int screenWidth = size.x;

        final float scale = mContext.getResources().getDisplayMetrics().density;

        // The first card takes main_screen_left_padding on its left so the row starts in line with
        // the screen content. Every card gets a 15 dp right gap; for example, at density 2.0 that
        // is 30 px.
        if(position == 0){
            int left_padding = (int) mContext.getResources().getDimension(R.dimen.main_screen_left_padding);
            holder.container.setPadding(left_padding,0,(int) (15*scale),0);
        } else {

            holder.container.setPadding(0,0,(int) (15*scale),0);
        }

        // The card's declared layout width is the width the progress bar would have at 100 percent
        // watched.
        int finalAdapterWidth = holder.container.findViewById(R.id.card).getLayoutParams().width;

        View progress = holder.container.findViewById(R.id.progress);
        FrameLayout.LayoutParams progressParams = (FrameLayout.LayoutParams)progress.getLayoutParams();
        // The guard keeps history_duration from being a divisor of zero, and a zero watch time
        // or duration sets the width to 0. Example: a 300 px card with history_time 600 and
        // history_duration 2400 gives 300*600/2400 = 75 px.
        if(item.history_duration!=0 && item.history_time!=0){
            progressParams.width = (int)(finalAdapterWidth * item.history_time / item.history_duration);
        } else {
            progressParams.width = 0;
        }
        progress.setLayoutParams(progressParams);

        // An item with an empty video_path cannot be played, so MainActivity shows an error built
        // from the item's url instead of the player opening.
        holder.container.setOnClickListener((view) ->  {

            if(item.video_path.equals("")){
                ((MainActivity)mContext).showErrorMessage("http://tv-channel.example"+item.url);
            } else {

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
                // The saved watch time is passed under the "position" extra, alongside request_url
                // and array_position.
                intent.putExtra("position", item.history_time);
                intent.putExtra("item_status", item.broadcast_status);
                mContext.startActivity(intent);
            }

        });

        // On focus, the card gets a focus background and a white 1 dp border. Its index is stored
        // in current_position and its container in MainActivity.lastFragmentFocus, and the side
        // menu is minimized.
        holder.container.setOnFocusChangeListener((view, hasFocus) -> {
            if (hasFocus) {
                holder.focusAnchor.setBackgroundResource(R.drawable.focus);
                holder.cover.setBorderColor(mContext.getResources().getColor(R.color.White));
                holder.cover.setBorderWidthDP(scale*1);
                current_position = position;
                ((MainActivity)mContext).lastFragmentFocus = holder.container;

                ((MainActivity) mContext).minimizeMenu();


                if (((LinearLayoutManager) carousel.getLayoutManager()).findFirstVisibleItemPosition() == position){
                    // keep the first visible item aligned with the left padding
                    int left_padding = (int) mContext.getResources().getDimension(R.dimen.main_screen_left_padding);
                    ((LinearLayoutManager) carousel.getLayoutManager()).scrollToPositionWithOffset(position,left_padding);
                }
                fragment.hideLiveCard();
                // When hideLogo is true, the fragment's card gets this carousel's name and icon
                // with the logo flag false. Otherwise the logo flag is true with an empty name and
                // icon 0.
                if(hideLogo){
                    fragment.fillArchiveCard(item, false, carouselName, carouselIcon);
                } else {
                    fragment.fillArchiveCard(item, true, "", 0);
                }

                // The play icon appears only for focused items that have a video path; losing
                // focus hides it again.
                if(item.video_path.equals("")){
                    holder.playIcon.setVisibility(View.GONE);

                } else {

                    holder.playIcon.setVisibility(View.VISIBLE);
                }


                // Paging starts when focus reaches the second-to-last item, no upload is running
                // and the list is still shorter than maxLength. For example, with 20 items and
                // maxLength 50, focusing index 18 calls uploadMore once.
                if (position == feedItemList.size()-2 && !isUploading && getItemCount() < maxLength) {
                    fragment.uploadMore(this);

                }

                fragment.updateScroll(carousel);

                // The progress bar switches to its focused drawable here, and the unfocused branch
                // restores the plain one.
                holder.container.findViewById(R.id.progress).setBackground(mContext.getResources().getDrawable(R.drawable.history_progress_focused));

            } else {
                holder.cover.setBorderColor(mContext.getResources().getColor(R.color.BorderGrey));
                holder.cover.setBorderWidthDP(scale*1);
                holder.focusAnchor.setBackground(null);
                holder.playIcon.setVisibility(View.GONE);

                holder.container.findViewById(R.id.progress).setBackground(mContext.getResources().getDrawable(R.drawable.history_progress));

            }
        });
        // Only ACTION_DOWN events are handled; returning true consumes the key and stops the
        // default focus search.
        holder.container.setOnKeyListener((view, keyCode, event) -> {
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
                    // Pressing left on the first card returns focus to the last focused menu row,
                    // or to menu item 1 if none was recorded.
                    if(position == 0){

                        if(((MainActivity)mContext).lastMenuFocus!=null){
                            ((MainActivity)mContext).lastMenuFocus.requestFocus();
                        } else {
                            ((MainActivity) mContext).focusMenuItem(1);

                        }

                        return true;
                    }

                    // If this card is the first fully visible one, the previous card may not be
                    // laid out yet. The row scrolls so it appears 40 dp from the left edge, and
                    // focus is requested 10 ms later. Clearing pending callbacks first keeps rapid
                    // presses from stacking delayed focus requests. The null check covers a holder
                    // that is still not bound.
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
                }else if(keyCode == KeyEvent.KEYCODE_DPAD_DOWN){
                    // Down is consumed only while blockScrollDown is set.
                    return blockScrollDown;
                }else if(keyCode == KeyEvent.KEYCODE_DPAD_RIGHT){

                    // Right on the last card is consumed so focus cannot leave the row.
                    if (position >= getItemCount()-1)
                        return true;

                    if(last_position != position){
                        last_position = position;
                    }

                    // If this card lies past the last visible position, the row scrolls to it and
                    // the key is consumed.
                    if(position > ((LinearLayoutManager) carousel.getLayoutManager()).findLastVisibleItemPosition() && last_position==position){
                        carousel.scrollToPosition(position);
                        return true;
                    }

                    // The key is consumed when Garbage.calculateLeftOffset for the container is
                    // under 37.5 dp; for example, at density 2.0 the threshold is 75 px.
                    int left_offset = Garbage.calculateLeftOffset(holder.container);

                    if(left_offset < scale*37.5){
                        return true;
                    }

                    return false;
                } else {
                    return false;
                }
            }
            return false;
        });


        // Glide shows the placeholder until image_16x9 loads into the rounded cover.
        Glide.with(mContext).load(item.image_16x9).placeholder(R.drawable.image_placeholder).into(holder.cover);

    }

    /**
     * The count is the live list size, which the right-edge and paging checks above compare
     * against.
     */
    @Override
    public int getItemCount() {

        return feedItemList.size();

    }
}
