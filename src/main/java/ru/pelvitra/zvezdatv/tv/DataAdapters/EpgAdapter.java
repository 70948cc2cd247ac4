/*
 * Shows one day's programme schedule as a horizontal row of cards, each with a start time, a title
 * and a 16:9 image loaded by Glide. Focusing a card highlights it and picks an action icon by
 * comparing the programme's start and end with the current time: play while airing, and for
 * upcoming programmes a bell or a bin depending on whether the user has a reminder. Focusing also
 * pushes the item into the LiveFragment's live card. Clicking an airing card opens LiveActivity,
 * while clicking an upcoming one adds or removes a reminder through ApiZvezdatv; when logged out,
 * it first stores a login callback and shows the registration popup. The key listener steers D-pad
 * left and blocks up or down on the edge day rows. setFragment must be called before any card
 * gains focus or is clicked, and the context must be a MainActivity.
 */
package ru.pelvitra.zvezdatv.tv.DataAdapters;

import android.content.Context;
import android.content.Intent;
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

import io.reactivex.observers.DisposableSingleObserver;
import io.reactivex.schedulers.Schedulers;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

import ru.pelvitra.zvezdatv.R;
import ru.pelvitra.zvezdatv.common.ApiZvezdatv;
import ru.pelvitra.zvezdatv.common.Data.ArchiveItem;
import ru.pelvitra.zvezdatv.common.Data.ContentNotification;
import ru.pelvitra.zvezdatv.common.Data.Garbage;
import ru.pelvitra.zvezdatv.common.Data.User;
import ru.pelvitra.zvezdatv.tv.Fragments.LiveFragment;
import ru.pelvitra.zvezdatv.tv.LiveActivity;
import ru.pelvitra.zvezdatv.tv.MainActivity;

public class EpgAdapter extends RecyclerView.Adapter<EpgAdapter.CustomViewHolder> {

    /**
     * Backing list owned and filled by the caller, which must call notifyDataSetChanged after
     * changing it; the adapter itself only reads from it.
     */
    public final ArrayList<ArchiveItem> feedItemList;
    private final Context mContext;
    private LiveFragment fragment;
    /**
     * The RecyclerView this adapter feeds, used to find the first fully visible card and the
     * previous card's holder when moving left.
     */
    RecyclerView carousel;
    /**
     * Created on the constructing thread, so the adapter must be built on a thread with a Looper;
     * it runs the delayed focus request after a scroll.
     */
    public final Handler handler;
    /**
     * Index of this row's day in the outer day list; 0 is today's row, where D-pad up is
     * swallowed.
     */
    private int adapterPosition = 0;
    /**
     * Set only for the last day row so that D-pad down is consumed there.
     */
    boolean blockScrollDown = false;
    /**
     * Selects the Plus variants of the reminder add and delete calls; the airing-click path reads
     * fragment.isPlus instead.
     */
    private boolean is_plus = false;

    public EpgAdapter(Context context, ArrayList<ArchiveItem> feedItemList, RecyclerView carousel) {
        this.feedItemList = feedItemList;
        this.mContext = context;
        this.carousel = carousel;
        this.handler = new Handler();
    }

    public void setFragment(LiveFragment fragment) {
        this.fragment =fragment;
    }

    public void setAdapterPosition(int position) {
        this.adapterPosition = position;
    }

    public void setBlockScrollDown(boolean value) {
        this.blockScrollDown = value;
    }

    public void setIsZvezdaPlus(boolean value) {
        this.is_plus = value;
    }


    @Override
    public CustomViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        //Inflate the layout, initialize the View Holder
        View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.epg_item_with_image, null, false);
        final CustomViewHolder viewHolder = new CustomViewHolder(v);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(final CustomViewHolder customViewHolder, final int i) {
        // Pixels per dp, so 40 * scale is 40dp in pixels; for example, density 2.0 gives 80px.
        float scale = mContext.getResources().getDisplayMetrics().density;
        // The first card is widened by 40dp and given the screen's left padding so the row lines
        // up with the rest of the screen. Other positions explicitly reset width and padding
        // because holders are recycled between positions.
        if(i==0) {
            customViewHolder.container.getLayoutParams().width = (int) (mContext.getResources().getDimension(R.dimen.epg_item_width)+ 40 * scale);
            customViewHolder.container.setPadding((int) mContext.getResources().getDimension(R.dimen.main_screen_left_padding),0,0,0);
        } else {
            customViewHolder.container.getLayoutParams().width = (int) mContext.getResources().getDimension(R.dimen.epg_item_width);
            customViewHolder.container.setPadding(0,0,0,0);
        }

        final ArchiveItem epgItem = feedItemList.get(i);

        // Reset to the current time by the focus and click listeners, so they judge "airing",
        // "upcoming" and "past" against the time of the event, not the bind time.
        Calendar calendar = Calendar.getInstance();
        customViewHolder.time.setText(Garbage.secondsToTimestrNoSeconds(epgItem.timestampStart));
        customViewHolder.title.setText(epgItem.title);

        Glide.with(mContext)
                .load(epgItem.image_16x9)
                .placeholder(R.drawable.image_placeholder)
                .into(customViewHolder.image);

        customViewHolder.container.setOnFocusChangeListener((view1, b) -> {
            if (b) {
                calendar.setTimeInMillis(System.currentTimeMillis());
                Garbage.currentEPGPosition(feedItemList);
                customViewHolder.focusAnchor.setBackgroundResource(R.drawable.focus);
                customViewHolder.image.setBorderColor(mContext.getResources().getColor(R.color.White));
                customViewHolder.image.setBorderWidthDP(scale * 1);
                ((MainActivity) mContext).lastFragmentFocus = customViewHolder.container;
                ((MainActivity) mContext).minimizeMenu();
                // Airing means start < now < end in milliseconds; for example, start 10:00, end
                // 11:00 and now 10:30 shows the play icon. A programme starting exactly now
                // matches neither this branch nor the upcoming one and falls to the last branch,
                // which hides both icons.
                if (epgItem.timestampStart < calendar.getTimeInMillis() && epgItem.timestampEnd > calendar.getTimeInMillis()) {
                    customViewHolder.bellIconImg.setImageDrawable(mContext.getResources().getDrawable(R.drawable.play_archive));
                    customViewHolder.bellIconImg.setVisibility(View.VISIBLE);
                } else if (epgItem.timestampStart > calendar.getTimeInMillis()) {
                    // For an upcoming programme, a logged-in user with a reminder for this uid
                    // sees the bin icon plus the bell marker; otherwise the bell icon offers to
                    // add one, and logged-out users always get that bell icon.
                    if(User.logged_in) {
                        if (User.checkSubscription(epgItem.uid)) {
                            customViewHolder.bellIconImg.setImageDrawable(mContext.getResources().getDrawable(R.drawable.bin));
                            customViewHolder.bellIconImg.setVisibility(View.VISIBLE);
                            customViewHolder.bell.setVisibility(View.VISIBLE);

                        } else {
                            customViewHolder.bellIconImg.setImageDrawable(mContext.getResources().getDrawable(R.drawable.bell_broadcast));
                            customViewHolder.bellIconImg.setVisibility(View.VISIBLE);
                            customViewHolder.bell.setVisibility(View.GONE);
                        }
                    } else {
                        customViewHolder.bellIconImg.setImageDrawable(mContext.getResources().getDrawable(R.drawable.bell_broadcast));
                        customViewHolder.bellIconImg.setVisibility(View.VISIBLE);
                        customViewHolder.bell.setVisibility(View.GONE);
                    }
                } else {
                    customViewHolder.bellIconImg.setVisibility(View.GONE);
                    customViewHolder.bell.setVisibility(View.GONE);
                }

                customViewHolder.thumbStart.setBackground(mContext.getResources().getDrawable(R.drawable.red_circle));
                // Needs the fragment set via setFragment: the focused programme fills the
                // fragment's live card, and this row's carousel is handed to updateScroll.
                fragment.fillLiveCard(epgItem);
                fragment.updateScroll(carousel);

            } else {
                // On focus loss the card returns to a grey border with no action icon, keeping the
                // bell marker only where a reminder exists so the row still shows which programmes
                // have reminders.
                customViewHolder.image.setBorderColor(mContext.getResources().getColor(R.color.BorderGrey));
                customViewHolder.image.setBorderWidthDP(scale * 1);
                customViewHolder.focusAnchor.setBackground(null);
                customViewHolder.bellIconImg.setVisibility(View.GONE);
                customViewHolder.thumbStart.setBackground(mContext.getResources().getDrawable(R.drawable.white_circle));
                if(User.logged_in && User.checkSubscription(epgItem.uid)) {
                    customViewHolder.bell.setVisibility(View.VISIBLE);
                } else {
                    customViewHolder.bell.setVisibility(View.GONE);
                }
            }
        });
        customViewHolder.container.setOnKeyListener((view12, i12, keyEvent) -> {
            Garbage.currentEPGPosition(feedItemList);
            if (keyEvent.getAction() == KeyEvent.ACTION_DOWN) {
                // Left on the first card leaves the row for the menu: the last focused menu item
                // if one is recorded, else menu item 1.
                if (i12 == KeyEvent.KEYCODE_DPAD_LEFT) {
                    if (i == 0) {
                        if (((MainActivity) mContext).lastMenuFocus != null) {
                            ((MainActivity) mContext).lastMenuFocus.requestFocus();
                        } else {
                            ((MainActivity) mContext).focusMenuItem(1);
                        }
                        return true;
                    } else if (((LinearLayoutManager) carousel.getLayoutManager()).findFirstCompletelyVisibleItemPosition() == (i)) {

                        ((LinearLayoutManager) carousel.getLayoutManager())
                                .scrollToPositionWithOffset(i - 1, (int) (scale*40));
                        // When the focused card is the first fully visible one, the previous card
                        // may not be laid out yet. The list is therefore scrolled to put it 40dp
                        // from the left, and the focus request runs 10 ms later. Clearing pending
                        // callbacks first keeps rapid presses from queuing stale focus requests.
                        handler.removeCallbacksAndMessages(null);
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                RecyclerView.ViewHolder previous = carousel.findViewHolderForAdapterPosition(i-1);
                                if (previous != null) {
                                    previous.itemView.requestFocus();
                                }
                            }}, 10);
                        return true;
                    }
                }

                // Up on today's row is consumed so focus cannot leave the top row upward.
                if (i12 == KeyEvent.KEYCODE_DPAD_UP && adapterPosition == 0) {
                        return true;
                }

                if (i12 == KeyEvent.KEYCODE_DPAD_DOWN) {
                    if (blockScrollDown)
                        return true;
                }
            }
            // Any other key, including left when the card is not the first visible one, falls
            // through to the default focus search.
            return false;
        });

        customViewHolder.container.setOnClickListener(view13 -> {
            calendar.setTimeInMillis(System.currentTimeMillis());
            // Same airing test as on focus, recomputed at click time; playback of the live stream
            // carries the Plus flag from the fragment.
            if (epgItem.timestampStart < calendar.getTimeInMillis() && epgItem.timestampEnd > calendar.getTimeInMillis()) {
                Intent intent = new Intent(mContext, LiveActivity.class);
                if(fragment.isPlus) {
                    intent.putExtra("is_plus", true);
                }
                mContext.startActivity(intent);
            } else if (epgItem.timestampStart > calendar.getTimeInMillis()) {
                if(User.logged_in) {
                    // An existing reminder is deleted; on success the uid is dropped from User's
                    // local reminders and the card switches back to the bell icon without the
                    // marker.
                    if (User.checkSubscription(epgItem.uid)) {
                        ApiZvezdatv api = ApiZvezdatv.getInstance(mContext);
                        DisposableSingleObserver<JSONObject> observer = new DisposableSingleObserver<JSONObject>() {
                            @Override
                            public void onSuccess(JSONObject answer) {
                                if (mContext == null) {
                                    return;
                                }
                                User.removeNotification(epgItem.uid);
                                customViewHolder.bellIconImg.setImageDrawable(mContext.getResources().getDrawable(R.drawable.bell_broadcast));
                                customViewHolder.bellIconImg.setVisibility(View.VISIBLE);
                                customViewHolder.bell.setVisibility(View.GONE);
                            }

                            // A failed call leaves both the local reminder list and the icons
                            // unchanged.
                            @Override
                            public void onError(Throwable e) {

                            }
                        };

                        if(is_plus) {
                            api.deleteNotificationProgramPlus(epgItem.uid).subscribeOn(Schedulers.io()).subscribe(observer);
                        } else {
                            api.deleteNotificationProgram(epgItem.uid).subscribeOn(Schedulers.io()).subscribe(observer);
                        }

                    } else {
                        // No reminder yet: the server's "result" object is turned into a
                        // ContentNotification and appended to User.contentNotifications, and the
                        // card then shows the bin icon and bell marker.
                        ApiZvezdatv api = ApiZvezdatv.getInstance(mContext);
                        DisposableSingleObserver<JSONObject> observer = new DisposableSingleObserver<JSONObject>() {
                            @Override
                            public void onSuccess(JSONObject answer) {
                                if (mContext == null) {
                                    return;
                                }
                                try {
                                    JSONObject jNotification = answer.getJSONObject("result");

                                    User.contentNotifications.add(new ContentNotification(jNotification));

                                    customViewHolder.bellIconImg.setImageDrawable(mContext.getResources().getDrawable(R.drawable.bin));
                                    customViewHolder.bellIconImg.setVisibility(View.VISIBLE);
                                    customViewHolder.bell.setVisibility(View.VISIBLE);


                                } catch (JSONException | ParseException e) {
                                    e.printStackTrace();
                                }
                            }

                            @Override
                            public void onError(Throwable e) {

                            }
                        };

                        if(is_plus) {
                            api.postNotificationProgramPlus(epgItem.uid).subscribeOn(Schedulers.io()).subscribe(observer);
                        } else {
                            api.postNotificationProgram(epgItem.uid).subscribeOn(Schedulers.io()).subscribe(observer);
                        }
                    }
                } else {
                    ((MainActivity) mContext).loginCallback = () -> {
                        // Logged-out path: this callback is stored on MainActivity before
                        // showRegPopup is called. When run, it reloads the user's reminders and
                        // then posts one for this programme.
                        User.requestNotifications(mContext, () -> {
                            ApiZvezdatv mApiZvezdatv = ApiZvezdatv.getInstance(mContext);
                            DisposableSingleObserver<JSONObject> observer = new DisposableSingleObserver<JSONObject>() {
                                @Override
                                public void onSuccess(JSONObject answer) {
                                    if(mContext == null) {
                                        return;
                                    }
                                    try {
                                        JSONObject jNotification = answer.getJSONObject("result");

                                        // After the reload the reminder may already be in the
                                        // local list, so it is only appended if checkSubscription
                                        // does not find the uid.
                                        if(!User.checkSubscription(epgItem.uid)) {
                                            User.contentNotifications.add(new ContentNotification(jNotification));
                                        }

                                        customViewHolder.bellIconImg.setImageDrawable(mContext.getResources().getDrawable(R.drawable.bin));
                                        customViewHolder.bellIconImg.setVisibility(View.VISIBLE);
                                        customViewHolder.bell.setVisibility(View.VISIBLE);
                                        // Puts focus back on this card once the reminder is set,
                                        // since the registration popup took it.
                                        customViewHolder.container.requestFocus();

                                    } catch (JSONException | ParseException e) {
                                        e.printStackTrace();
                                    }
                                }

                                @Override
                                public void onError(Throwable e) {

                                }
                            };

                            if(is_plus) {
                                mApiZvezdatv.postNotificationProgramPlus(epgItem.uid).subscribeOn(Schedulers.io()).subscribe(observer);
                            } else {
                                mApiZvezdatv.postNotificationProgram(epgItem.uid).subscribeOn(Schedulers.io()).subscribe(observer);
                            }
                        });

                    };
                    ((MainActivity) mContext).showRegPopup();
                }
            }
        });

    }

    @Override
    public int getItemCount() {
        // One card per programme in the shared list; an empty list gives an empty row.
        return (feedItemList.size());
    }


    /**
     * Looks up each card's child views once per inflated layout, so binding only sets content and
     * listeners.
     */
    class CustomViewHolder extends RecyclerView.ViewHolder {
        // Variable's declaration
        LinearLayout container;
        FrameLayout bar_container, focusAnchor;
        TextView time, title;
        SelectableRoundedImageView image;
        ImageView bellIconImg;
        ImageView bell;
        /**
         * Circle marker that is red while the card is focused and white otherwise.
         */
        View thumbStart;
        Runnable progress;

        public CustomViewHolder(View view) {
            super(view);
            // Init's variable

            container = (LinearLayout) view.findViewById(R.id.container);
            focusAnchor = (FrameLayout) view.findViewById(R.id.focusAnchor);
            image = (SelectableRoundedImageView) view.findViewById(R.id.image);
            bellIconImg = (ImageView) view.findViewById(R.id.bellIconImg);
            bell = (ImageView) view.findViewById(R.id.bell);
            bar_container = (FrameLayout) view.findViewById(R.id.bar_container);
            thumbStart = view.findViewById(R.id.thumbStart);
            time = (TextView) view.findViewById(R.id.time);
            title = (TextView) view.findViewById(R.id.title);
        }
    }
}
