/*
 * Binds watch-history entries to cards whose progress strip shows history_time as a fraction of
 * history_duration. Most of the behaviour comes from the superclass: its context, fragment,
 * carousel, handler, flags and holder fields. A click opens ArchivePlayerActivity with the entry's
 * data. Gaining focus highlights the card, fills the fragment's info card and may ask the fragment
 * for more entries. D-pad key handling moves focus to the menu or to neighbouring cards and
 * scrolls the carousel. The context is cast to Activity and MainActivity throughout, so it must be
 * a MainActivity.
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
import ru.pelvitra.zvezdatv.Fragments.MainFragment;
import ru.pelvitra.zvezdatv.MainActivity;
import ru.pelvitra.zvezdatv.R;

public class MainScreenHistoryAdapter extends MainScreenArchiveItemAdapter {

    public MainScreenHistoryAdapter(Context context, ArrayList<ArchiveItem> feedItemList, MainFragment fragment, RecyclerView carousel) {
        super(context, feedItemList, fragment, carousel);
    }

    public MainScreenHistoryAdapter(Context context, ArrayList<ArchiveItem> feedItemList, MainFragment fragment, String carouselName, int carouselIcon, boolean hideLogo, RecyclerView carousel) {
        super(context, feedItemList, fragment, carouselName, carouselIcon, hideLogo, carousel);
    }

    /**
     * Uses the history card layout instead of the superclass's layout, with the same holder type.
     */
    @Override
    public CustomViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View view = LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.archive_item_history, null);

        return new CustomViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final CustomViewHolder holder, final int position) {
        final ArchiveItem item = feedItemList.get(position);
        Point size = new Point();
        ((Activity)mContext).getWindowManager().getDefaultDisplay().getSize(size);
        int screenWidth = size.x;
        final float density = mContext.getResources().getDisplayMetrics().density;

        // Every card gets a 15 dp right gap; only the first one also gets the left screen inset,
        // and recycled holders are reset each time.
        if (position == 0) {
            holder.container.setPadding((int)mContext.getResources().getDimension(R.dimen.main_screen_left_padding), 0, (int)(15 * density), 0);
        } else {
            holder.container.setPadding(0, 0, (int)(15 * density), 0);
        }

        int cardWidth = holder.container.findViewById(R.id.card).getLayoutParams().width;
        View progress = holder.container.findViewById(R.id.progress);
        FrameLayout.LayoutParams progressParams = (FrameLayout.LayoutParams) progress.getLayoutParams();
        // Example: a card width of 320, history_time 600 and history_duration 2400 give a strip of
        // 80 px. When either value is 0, the width is left untouched, which also avoids a division
        // by zero.
        if (item.history_duration != 0 && item.history_time != 0) {
            progressParams.width = (int)(cardWidth * item.history_time / item.history_duration);
        }
        progress.setLayoutParams(progressParams);

        holder.container.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v) {
                // An empty video_path opens no player; MainActivity shows an error message built
                // from item.url instead.
                if (!item.video_path.equals("")) {
                    Intent i = new Intent(mContext, ArchivePlayerActivity.class);

                    i.putExtra("request_url", requestURL);
                    i.putExtra("array_position", position);
                    i.putExtra("item_title", item.title);
                    i.putExtra("item_parent_title", item.parent_title);
                    i.putExtra("item_video", item.video_path);
                    i.putExtra("item_url", item.url);
                    i.putExtra("item_preroll", item.preroll);
                    i.putExtra("item_pauseroll", item.pauseroll);
                    i.putExtra("item_icon", item.image_16x9);
                    i.putExtra("item_uid", item.uid);
                    // The watched time is sent under the key "position", next to the list index
                    // under "array_position".
                    i.putExtra("position", item.history_time);
                    i.putExtra("item_status", item.broadcast_status);

                    mContext.startActivity(i);
                } else {
                    ((MainActivity)mContext).showErrorMessage("http://broadcaster.example" + item.url);
                }
            }
        });

        holder.container.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View hoveredView, boolean hasFocus) {
                // On gaining focus, the card records itself as current_position and as
                // MainActivity's lastFragmentFocus, and collapses the menu.
                if (hasFocus) {
                    holder.focusAnchor.setBackgroundResource(R.drawable.focus);
                    holder.cover.setBorderColor(mContext.getResources().getColor(R.color.White));
                    holder.cover.setBorderWidthDP(1 * density);
                    current_position = position;
                    ((MainActivity)mContext).lastFragmentFocus = holder.container;
                    ((MainActivity)mContext).minimizeMenu();
                    // When the focused card is the first visible one, it is scrolled back to sit
                    // at the left inset.
                    if (((LinearLayoutManager)carousel.getLayoutManager()).findFirstVisibleItemPosition() == position) {
                        ((LinearLayoutManager)carousel.getLayoutManager()).scrollToPositionWithOffset(position, (int)mContext.getResources().getDimension(R.dimen.main_screen_left_padding));
                    }

                    fragment.hideLiveCard();

                    // With hideLogo the info card gets this carousel's name and icon; otherwise it
                    // shows the logo with an empty name and icon 0.
                    if (hideLogo) {
                        fragment.fillArchiveCard(item, false, carouselName, carouselIcon);
                    } else {
                        fragment.fillArchiveCard(item, true, "", 0);
                    }

                    if (item.video_path.equals("")) {
                        holder.playIcon.setVisibility(View.GONE);
                    } else {
                        holder.playIcon.setVisibility(View.VISIBLE);
                    }

                    // Pagination trigger: with 20 entries, focusing position 18 asks the fragment
                    // for more, unless a load is running or the list already holds maxLength
                    // items.
                    if (position == feedItemList.size() - 2 && !isUploading && getItemCount() < maxLength) {
                        fragment.uploadMore(MainScreenHistoryAdapter.this);
                    }
                    fragment.updateScroll(carousel);
                    holder.container.findViewById(R.id.progress).setBackground(mContext.getResources().getDrawable(R.drawable.history_progress_focused));
                } else {
                    holder.cover.setBorderColor(mContext.getResources().getColor(R.color.BorderGrey));
                    holder.cover.setBorderWidthDP(1 * density);
                    holder.focusAnchor.setBackground(null);
                    holder.playIcon.setVisibility(View.GONE);
                    holder.container.findViewById(R.id.progress).setBackground(mContext.getResources().getDrawable(R.drawable.history_progress));
                }
            }
        });

        holder.container.setOnKeyListener(new View.OnKeyListener()
        {
            @Override
            public boolean onKey(View v, final int keyCode, KeyEvent event) {
                // Only key-down events are handled; returning true consumes the key, and returning
                // false leaves it to the default focus search.
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
                        // Left from the first card goes back to the menu: to the last menu item
                        // that had focus, or to menu item 1 if there is none.
                        if (position == 0) {
                            if (((MainActivity) mContext).lastMenuFocus != null) {
                                ((MainActivity) mContext).lastMenuFocus.requestFocus();
                            } else {
                                ((MainActivity) mContext).focusMenuItem(1);
                            }
                            return true;
                        } else if (((LinearLayoutManager)carousel.getLayoutManager()).findFirstCompletelyVisibleItemPosition() == position) {
                            ((LinearLayoutManager)carousel.getLayoutManager()).scrollToPositionWithOffset(position - 1, (int)(40 * density));
                            // Clears every pending message on mHandler, so repeated presses leave
                            // only the newest delayed focus request.
                            mHandler.removeCallbacksAndMessages(null);
                            mHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    RecyclerView.ViewHolder previous = carousel.findViewHolderForAdapterPosition(position - 1);
                                    if (previous != null) {
                                        previous.itemView.requestFocus();
                                    }
                                }
                            }, 10);

                            return true;
                        } else {
                            return false;
                        }

                    } else if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
                        // Right on the last card is consumed, so focus stays in the row.
                        if (position >= getItemCount() - 1) {
                            return true;
                        }
                        Log.e("LEFTOFFSET", String.valueOf(Garbage.calculateLeftOffset(holder.container)));
                        if (last_position != position) {
                            last_position = position;
                        }

                        // A card beyond the last visible position is scrolled into view and the
                        // key is consumed. Otherwise the key is consumed only when
                        // calculateLeftOffset of this card is below 75.
                        if (position > ((LinearLayoutManager)carousel.getLayoutManager()).findLastVisibleItemPosition() && last_position == position) {
                            carousel.scrollToPosition(position);
                            return true;
                        } else {
                            if (Garbage.calculateLeftOffset(holder.container) < 75) {
                                return true;
                            } else {
                                return false;
                            }
                        }
                    } else if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
                        // Whether down is swallowed depends only on the superclass's
                        // blockScrollDown flag.
                        return blockScrollDown;
                    } else {
                        return false;
                    }
                } else {
                    return false;
                }
            }
        });

        // Loads the 16:9 image as a bitmap into the cover, showing the placeholder drawable until
        // it arrives.
        Glide.with(mContext)
                .load(item.image_16x9)
                .asBitmap()
                .placeholder(R.drawable.image_placeholder)
                .into(holder.cover);
    }

    @Override
    public int getItemCount() {
        return feedItemList.size();
    }
}
