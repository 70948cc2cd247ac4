/*
 * Shows the user's watch history as a horizontal carousel of cards, reusing ArchiveItemAdapter's
 * list, fields and view holder. Each card draws a progress bar sized by how much of the item was
 * watched. A click opens ArchivePlayerActivity with the item's data and saved time, or shows an
 * error when there is no video path. Focus on a card updates the fragment's archive card, restyles
 * the card and asks for more items near the end of the list. Key handling keeps D-pad left and
 * right inside the carousel and sends left from the first card to the menu.
 */
package ru.pelvitra.zvezdatv.DataAdapters;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;

import java.util.ArrayList;

import ru.pelvitra.zvezdatv.ArchivePlayerActivity;
import ru.pelvitra.zvezdatv.Data.ArchiveItem;
import ru.pelvitra.zvezdatv.Data.Garbage;
import ru.pelvitra.zvezdatv.Fragments.ArchiveInteractionInterface;
import ru.pelvitra.zvezdatv.MainActivity;
import ru.pelvitra.zvezdatv.R;

public class HistoryAdapter extends ArchiveItemAdapter{

    public HistoryAdapter(Context context, ArrayList<ArchiveItem> array, ArchiveInteractionInterface aii, RecyclerView carousel) {
        super(context, array, aii, carousel);
    }

    @Override
    public CustomViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        // With a null parent, layout_ attributes on the layout's root are ignored and the layout
        // manager supplies default layout params.
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.archive_item_history, null, false);
        return new CustomViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final CustomViewHolder viewHolder, final int position) {
        final ArchiveItem item = feedItemList.get(position);
        Point p = new Point();
        ((Activity) mContext).getWindowManager().getDefaultDisplay().getSize(p);
        int screen_width = p.x;
        final float scale = mContext.getResources().getDisplayMetrics().density;

        // The first card is indented by the screen's left padding. Every card gets 15 dp of right
        // spacing, converted to pixels with the display density.
        if(position == 0){
            viewHolder.container.setPadding((int)mContext.getResources().getDimension(R.dimen.main_screen_left_padding), 0, (int) (15 * scale), 0);
        } else {
            viewHolder.container.setPadding(0, 0, (int) (15 * scale), 0);
        }

        // Progress width is card width × watched time / duration; for example, a 300 px card with
        // 600 of 1800 watched gives 100 px.
        final int target_width = viewHolder.container.findViewById(R.id.card).getLayoutParams().width;
        View progress = viewHolder.container.findViewById(R.id.progress);
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) progress.getLayoutParams();
        // If either value is zero, the params are set back without a new width.
        if(item.history_duration != 0 && item.history_time != 0){
            params.width = (int) (target_width*(item.history_time)/(item.history_duration));
        }
        progress.setLayoutParams(params);

        viewHolder.container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // An empty video path means nothing can play, so an error message built from the
                // item's url is shown instead.
                if(item.video_path.equals("")){
                    ((MainActivity)mContext).showErrorMessage("http://broadcaster.example"+ item.url);
                } else {
                    Intent myIntent = new Intent(mContext, ArchivePlayerActivity.class);
                    // array_position carries the list index, while position carries the saved
                    // history time.
                    myIntent.putExtra("request_url", requestURL);
                    myIntent.putExtra("array_position", position);
                    myIntent.putExtra("item_title", item.title);
                    myIntent.putExtra("item_parent_title", item.parent_title);
                    myIntent.putExtra("item_video", item.video_path);
                    myIntent.putExtra("item_url", item.url);
                    myIntent.putExtra("item_preroll", item.preroll);
                    myIntent.putExtra("item_pauseroll", item.pauseroll);
                    myIntent.putExtra("item_icon", item.image_16x9);
                    myIntent.putExtra("item_uid", item.uid);
                    myIntent.putExtra("position", item.history_time);
                    myIntent.putExtra("item_status", item.broadcast_status);

                    mContext.startActivity(myIntent);
                }
            }
        });

        viewHolder.container.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if(hasFocus){
                    // Gaining focus adds the focus background and a white cover border, and swaps
                    // in the focused progress drawable.
                    viewHolder.focusAnchor.setBackgroundResource(R.drawable.focus);

                    viewHolder.cover.setBorderColor(mContext.getResources().getColor(R.color.White));
                    viewHolder.cover.setBorderWidthDP(1f*scale);
                    // Records this card in current_position and in the activity's
                    // lastFragmentFocus, then collapses the menu.
                    current_position = position;
                    ((MainActivity)mContext).lastFragmentFocus = viewHolder.container;
                    ((MainActivity)mContext).minimizeMenu();

                    // If the focused card is the first visible one, it is scrolled to sit at the
                    // left padding offset.
                    if(((LinearLayoutManager)carousel.getLayoutManager()).findFirstVisibleItemPosition() == position)
                        ((LinearLayoutManager)carousel.getLayoutManager()).scrollToPositionWithOffset(position, (int)mContext.getResources().getDimension(R.dimen.main_screen_left_padding));
                    fragment.fillArchiveCard(item, true, "", 0);
                    // The play icon appears only for items with a video path.
                    if(item.video_path.equals("")){
                        viewHolder.playIcon.setVisibility(View.GONE);
                    } else {
                        viewHolder.playIcon.setVisibility(View.VISIBLE);
                    }
                    // Reaching the second-to-last card asks the fragment for more items, unless a
                    // load is under way or maxLength is reached; for example, with 20 items the
                    // request fires on focusing position 18.
                    if(position == feedItemList.size() - 2 && !isUploading && getItemCount() < maxLength){
                        fragment.uploadMore();
                    }

                    fragment.updateScroll(carousel);

                    viewHolder.container.findViewById(R.id.progress).setBackground(mContext.getResources().getDrawable(R.drawable.history_progress_focused));
                } else {
                    // Losing focus restores the grey border, clears the focus background, hides
                    // the play icon and swaps the progress drawable back.
                    viewHolder.cover.setBorderColor(mContext.getResources().getColor(R.color.BorderGrey));
                    viewHolder.cover.setBorderWidthDP(1f*scale);
                    viewHolder.focusAnchor.setBackground(null);
                    viewHolder.playIcon.setVisibility(View.GONE);

                    viewHolder.container.findViewById(R.id.progress).setBackground(mContext.getResources().getDrawable(R.drawable.history_progress));
                }
            }
        });

        viewHolder.container.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int keyCode, KeyEvent keyEvent) {
                // Only key presses are handled; key releases fall through to the default handling.
                if(keyEvent.getAction() == KeyEvent.ACTION_DOWN){
                    if(keyCode == KeyEvent.KEYCODE_DPAD_LEFT){
                        // Left on the first card leaves the carousel for the last focused menu
                        // item, or for menu item 1 if none was recorded.
                        if(position == 0){
                            if(((MainActivity)mContext).lastMenuFocus != null)
                                ((MainActivity)mContext).lastMenuFocus.requestFocus();
                            else
                                ((MainActivity)mContext).focusMenuItem(1);
                            return true;
                        } else {
                            // When this card is the first fully visible one, the carousel scrolls
                            // so the previous card sits 40 dp from the left, then focuses that
                            // card 10 ms later. Pending posts on the handler are cleared first, so
                            // rapid presses leave only the latest request.
                            if(((LinearLayoutManager)carousel.getLayoutManager()).findFirstCompletelyVisibleItemPosition() == position){
                                ((LinearLayoutManager)carousel.getLayoutManager()).scrollToPositionWithOffset(position-1, (int)(scale*40));

                                mHandler.removeCallbacksAndMessages(null);
                                mHandler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        RecyclerView.ViewHolder previous = carousel.findViewHolderForAdapterPosition(position-1);
                                        if(previous != null) previous.itemView.requestFocus();
                                    }
                                }, 10);
                                return true;
                            } else {
                                // Otherwise default focus search moves to the previous card.
                                return false;
                            }
                        }
                    } else if(keyCode == KeyEvent.KEYCODE_DPAD_RIGHT){
                        // Right on the last card is consumed, so focus cannot leave the carousel
                        // at its end.
                        if(position < getItemCount() - 1){
                            Log.e("LEFTOFFSET", String.valueOf(Garbage.calculateLeftOffset(viewHolder.container)));
                            if(last_position != position){
                                last_position = position;
                            }
                            // A card past the last visible position is scrolled into view and the
                            // key consumed.
                            if(position > ((LinearLayoutManager)carousel.getLayoutManager()).findLastVisibleItemPosition() && last_position == position){
                                carousel.scrollToPosition(position);
                                return true;
                            }
                            // Otherwise returning true, when calculateLeftOffset is under 75,
                            // keeps focus on this card, while false lets default focus search move
                            // right.
                            return Garbage.calculateLeftOffset(viewHolder.container) < 75;
                        } else {
                            return true;
                        }
                    } else if(keyCode == KeyEvent.KEYCODE_DPAD_DOWN){
                        // Down is consumed only when blockScrollDown is set; otherwise focus may
                        // leave the carousel downward.
                        if(blockScrollDown) return true;
                        else {
                            return false;
                        }
                    } else {
                        return false;
                    }
                }
                return false;
            }
        });

        // The cover shows a placeholder until the item's 16:9 image has loaded as a bitmap.
        Glide
                .with(mContext)
                .load(item.image_16x9)
                .asBitmap()
                .placeholder(R.drawable.image_placeholder)
                .into(viewHolder.cover);

    }

    @Override
    public int getItemCount() {
        // Counts every item loaded so far, which the paging check compares against maxLength.
        return feedItemList.size();
    }
}
