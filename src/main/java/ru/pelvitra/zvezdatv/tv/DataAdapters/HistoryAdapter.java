/*
 * Binds watch-history entries into a horizontal TV carousel, reusing the parent adapter's view
 * holder, list and navigation state but inflating a history layout that has a progress strip. Each
 * bind sets the item's padding, sizes the strip to the watched fraction and attaches three
 * listeners. A click opens ArchivePlayerActivity with the item's data and its saved time. Focus
 * updates the card highlight and the fragment's info card, and asks for the next page near the end
 * of the list. Key presses steer D-pad focus within the row and back to the menu.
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
import ru.pelvitra.zvezdatv.tv.Fragments.ArchiveInteractionInterface;
import ru.pelvitra.zvezdatv.tv.MainActivity;

public class HistoryAdapter extends ArchiveItemAdapter {
    public HistoryAdapter(Context mContext, ArrayList<ArchiveItem> feedItemList, ArchiveInteractionInterface fragment, RecyclerView carousel) {
        super(mContext, feedItemList, fragment, carousel);
    }

    @Override
    public ArchiveItemAdapter.CustomViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        // The layout is inflated with no parent, so the root's XML layout_* attributes are not
        // resolved against the RecyclerView.
        View view = LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.archive_item_history,null, false);
        return new ArchiveItemAdapter.CustomViewHolder(view);
    }

    @Override
    public void onBindViewHolder( ArchiveItemAdapter.CustomViewHolder customViewHolder, int position) {
        final ArchiveItem item = feedItemList.get(position);
        Point size = new Point();
        ((Activity) mContext).getWindowManager().getDefaultDisplay().getSize(size);
        int width = size.x;
        // scale is the display density, used to turn dp amounts into pixels; at density 2.0, 15 dp
        // becomes 30 px.
        float scale = mContext.getResources().getDisplayMetrics().density;
        // Only the first item gets the main_screen_left_padding inset, so the row lines up with
        // the screen margin; every item gets the 15 dp right gap.
        if (position == 0) {
            customViewHolder.container.setPadding((int) mContext.getResources().getDimension(R.dimen.main_screen_left_padding),0, (int) (scale * 15), 0);
        } else {
            customViewHolder.container.setPadding(0,0, (int) (scale * 15), 0);
        }
        // This reads the card's declared layout width, not its measured width, so it is available
        // before the view is laid out.
        int ww = customViewHolder.container.findViewById(R.id.card).getLayoutParams().width;
        View abs_progress = customViewHolder.container.findViewById(R.id.progress);
        // The cast requires the progress view's parent to be a FrameLayout; any other parent
        // throws ClassCastException here.
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) abs_progress.getLayoutParams();
        // Progress bar width proportional to the watched part of the video
        if (item.history_duration != 0 && item.history_time != 0) {
            // Example: a card 300 px wide with 600 of 1800 watched gets a 100 px strip. A zero
            // duration or zero time skips this, which avoids dividing by zero and sets the width
            // to zero instead.
            layoutParams.width = (int)(ww * item.history_time / item.history_duration);
        } else {
            layoutParams.width = 0;
        }
        // Setting the params again makes the strip re-layout with the new width.
        abs_progress.setLayoutParams(layoutParams);
        customViewHolder.container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // An item with an empty video_path cannot play, so the click shows an error
                // message built from its url instead.
                if (item.video_path.equals("")) {
                    ((MainActivity)mContext).showErrorMessage("http://media.example" + item.url);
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
                    // Unlike the main-screen adapter, this adapter also sends history_time as
                    // "position" and broadcast_status as "item_status".
                    intent.putExtra("position", item.history_time);
                    intent.putExtra("item_status", item.broadcast_status);

                    mContext.startActivity(intent);
                }
            }
        });


        // On focus the card is highlighted and current_position is recorded. The container is
        // stored as MainActivity.lastFragmentFocus, and the side menu is collapsed.
        customViewHolder.container.setOnFocusChangeListener((v, hasFocus) -> {
            if (hasFocus) {
                customViewHolder.focusAnchor.setBackgroundResource(R.drawable.focus);
                customViewHolder.cover.setBorderColor(mContext.getResources().getColor(R.color.White));
                customViewHolder.cover.setBorderWidthDP(scale * 1);
                current_position = position;
                ((MainActivity)mContext).lastFragmentFocus = customViewHolder.container;
                ((MainActivity)mContext).minimizeMenu();
                // If the focused item is the first visible one, and so may be cut off at the left
                // edge, the row scrolls so the item starts at the left-padding offset.
                if (((LinearLayoutManager) carousel.getLayoutManager()).findFirstVisibleItemPosition() == position) {
                    ((LinearLayoutManager) carousel.getLayoutManager()).scrollToPositionWithOffset(position,(int) mContext.getResources().getDimension(R.dimen.main_screen_left_padding));
                }
                fragment.fillArchiveCard(item,true,"",0);

                if (item.video_path.equals("")) {
                    customViewHolder.playIcon.setVisibility(View.GONE);
                } else {
                    customViewHolder.playIcon.setVisibility(View.VISIBLE);
                }

                // A page is requested on reaching the second-to-last item, only while no load is
                // running and the list is still shorter than maxLength. With 20 items and
                // maxLength 50, focusing position 18 calls uploadMore.
                if ((position == feedItemList.size() - 2) && (isUploading == false) && (getItemCount() < maxLength)) {
                    fragment.uploadMore();
                }

                fragment.updateScroll(carousel);
                // The strip switches to its focused drawable here and back to the plain one in the
                // blur branch.
                customViewHolder.container.findViewById(R.id.progress).setBackground(mContext.getResources().getDrawable(R.drawable.history_progress_focused));
            } else {
                // Blur undoes the focus styling: a grey border, no focus background and a hidden
                // play icon.
                customViewHolder.cover.setBorderColor(mContext.getResources().getColor(R.color.BorderGrey));
                customViewHolder.cover.setBorderWidthDP(scale * 1);
                customViewHolder.focusAnchor.setBackground(null);
                customViewHolder.playIcon.setVisibility(View.GONE);
                customViewHolder.container.findViewById(R.id.progress).setBackground(mContext.getResources().getDrawable(R.drawable.history_progress));
            }
        });

        // Returning true consumes the key and stops the default focus search; returning false lets
        // the framework move focus.
        customViewHolder.container.setOnKeyListener((v, key_code, event) -> {

            switch (event.getAction()) {
                case KeyEvent.ACTION_DOWN:
                    if (key_code == KeyEvent.KEYCODE_DPAD_LEFT) {
                        // Left on the first item leaves the row for the menu: the last focused
                        // menu entry if one is stored, otherwise menu item 1.
                        if (position == 0) {
                            if (((MainActivity)mContext).lastMenuFocus != null) {
                                ((MainActivity)mContext).lastMenuFocus.requestFocus();
                            } else {
                                ((MainActivity)mContext).focusMenuItem(1);
                            }
                            return true;
                        } else {
                            // Left on the first fully visible item scrolls the previous item 40 dp
                            // in from the edge. Focus moves to it 10 ms later, because its view
                            // holder may not exist until the scroll lays it out.
                            if (((LinearLayoutManager) carousel.getLayoutManager()).findFirstCompletelyVisibleItemPosition() == position) {
                                ((LinearLayoutManager)carousel.getLayoutManager()).scrollToPositionWithOffset(position - 1,(int)(scale * 40));
                                // Clearing pending callbacks on mHandler keeps rapid presses from
                                // queuing several delayed focus moves.
                                mHandler.removeCallbacksAndMessages(null);
                                mHandler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        RecyclerView.ViewHolder holder = carousel.findViewHolderForAdapterPosition(position - 1);
                                        // The holder can still be null if the previous item was
                                        // not laid out within the delay; focus then stays put.
                                        if (holder != null) {
                                            holder.itemView.requestFocus();
                                        }
                                    }
                                }, 10);
                                return true;
                            }
                        }
                        // In any other case the default focus search moves focus left.
                        return false;
                    }
                    if (key_code == KeyEvent.KEYCODE_DPAD_RIGHT) {
                        if (position < getItemCount() - 1) {
                            if (last_position != position) {
                                last_position = position;
                            }
                            // If the item lies past the last visible position, the row scrolls to
                            // it and the key is consumed.
                            if (position > ((LinearLayoutManager)carousel.getLayoutManager()).findLastVisibleItemPosition() && last_position == position) {
                                carousel.scrollToPosition(position);
                                return true;
                            }
                            // Otherwise the key is consumed only while the container offset from
                            // Garbage.calculateLeftOffset is below 37.5 dp. At density 2.0 that
                            // limit is 75 px.
                            double btns_padding = Garbage.calculateLeftOffset(customViewHolder.container);
                            return btns_padding < 37.5 * scale;
                        } else {
                            // Right on the last item is always consumed, so focus cannot leave the
                            // row at its end.
                            return true;
                        }
                    }
                    if (key_code == KeyEvent.KEYCODE_DPAD_UP) {
                        // Up is consumed only when parent_position is 0; otherwise it falls
                        // through to the final false.
                        if (parent_position == 0) {
                            return true;
                        }
                    }
                    if (key_code == KeyEvent.KEYCODE_DPAD_DOWN) {
                        // Down is consumed whenever the blockScrollDown flag is set.
                        return blockScrollDown;
                    }
                    break;
            }
            // ACTION_UP and keys not handled above are not consumed.
            return false;
        });


        // Glide shows the placeholder until image_16x9 loads into the cover.
        Glide.with(mContext)
                .load(item.image_16x9)
                .placeholder(R.drawable.image_placeholder)
                .into(customViewHolder.cover);

    }

    @Override
    public int getItemCount() {
        return feedItemList.size();
    }
}
