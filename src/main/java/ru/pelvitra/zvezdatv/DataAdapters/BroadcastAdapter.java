/*
 * Shows a horizontal row of broadcast cards for a remote-control interface, reading the shared
 * feedItemList. Each bound card gets click, focus and key listeners. A click on a broadcast that
 * has already started opens ArchivePlayerActivity. A click on a future broadcast toggles a
 * notification subscription through ApiZvezdatv, or first shows a registration popup when nobody
 * is logged in. Focus restyles the card, fills the fragment's info card and asks the fragment for
 * more items near the end of the list. D-pad keys move focus between cards or into the menu, so
 * the context must be a MainActivity.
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
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.bumptech.glide.Glide;
import com.joooonho.SelectableRoundedImageView;

import io.reactivex.observers.DisposableSingleObserver;
import io.reactivex.schedulers.Schedulers;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

import ru.pelvitra.zvezdatv.ApiZvezdatv;
import ru.pelvitra.zvezdatv.ArchivePlayerActivity;
import ru.pelvitra.zvezdatv.Data.Broadcast;
import ru.pelvitra.zvezdatv.Data.ContentNotification;
import ru.pelvitra.zvezdatv.Data.Garbage;
import ru.pelvitra.zvezdatv.Data.NotificationCallback;
import ru.pelvitra.zvezdatv.Data.User;
import ru.pelvitra.zvezdatv.Fragments.BroadcastsFragment;
import ru.pelvitra.zvezdatv.MainActivity;
import ru.pelvitra.zvezdatv.R;

public class BroadcastAdapter extends RecyclerView.Adapter<BroadcastAdapter.CustomViewHolder> {
    /**
     * Public list that getItemCount and every bind read directly, so the count always follows the
     * list's current size.
     */
    public final ArrayList<Broadcast> feedItemList;
    private final Context mContext;
    private ArchiveCategoryAdapter parentAdapter;
    private int parent_count;
    /**
     * Public and never assigned in this class, so it stays null unless outside code sets it.
     */
    public Runnable regainFocus;
    private View topAnchor;
    private int parent_position = 0;
    private boolean uses_sreenshot = false;
    private String category_id = "";
    private String request = "";
    RecyclerView carousel = null;
    /**
     * Set to the adapter position of whichever card last gained focus.
     */
    public int current_position = 0;
    /**
     * Handler(), with no looper argument, posts to the looper of the thread that built the
     * adapter; the left-key handler uses it for a delayed focus move.
     */
    Handler mHandler = new Handler();

    public int current_page = 1;
    /**
     * Together with maxLength, gates the load-more request in the focus handler; maxLength 0
     * blocks loading until it is set.
     */
    public boolean isUploading = false;
    public int maxLength = 0;
    private BroadcastsFragment fragment;
    /**
     * Handed to the player as "request_url" along with the item's list position.
     */
    private String requestURL = "";
    /**
     * Returned from the DOWN key handler; true consumes the key so focus cannot leave the row
     * downward.
     */
    boolean blockScrollDown = false;
    /**
     * Position of the card that last received a RIGHT key, compared against the visible range
     * before scrolling.
     */
    private int last_position = -1;

//----------------------------------------------------------------------------------------------------------------------------//

    public BroadcastAdapter(Context context, ArrayList<Broadcast> feedItemList, BroadcastsFragment fragment, RecyclerView carousel) {
        this.feedItemList = feedItemList;
        this.mContext = context;
        this.fragment = fragment;
        this.carousel = carousel;
    }

    public void setBlockScrollDown(boolean blockScrollDown) {
        this.blockScrollDown = blockScrollDown;
    }

    public void setRequestURL(String requestURL) {
        this.requestURL = requestURL;
    }

    public void setCategoryId(String categoryId) {
        category_id = categoryId;
    }

    public String getRequestURL() {
        return requestURL;
    }


    public RecyclerView getCarousel() {
        return carousel;
    }

    //----------------------------------------------------------------------------------------------------------------------------//
    @Override
    public CustomViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.broadcast_item, null);
        CustomViewHolder viewHolder = new CustomViewHolder(view);

        return viewHolder;
    }

    //----------------------------------------------------------------------------------------------------------------------------//
    @Override
    public void onBindViewHolder(final CustomViewHolder customViewHolder, final int position) {
        // Position and broadcast are captured as finals, so every listener below acts on the
        // values from this bind.
        final Broadcast broadcast = feedItemList.get(position);

        Point size = new Point();
        ((Activity) mContext).getWindowManager().getDefaultDisplay().getSize(size);
        int width = size.x;
        final float scale = mContext.getResources().getDisplayMetrics().density;
        // The first card alone gets the screen's left margin; every card gets 15 dp of right
        // spacing, for example 30 px at density 2.0.
        if (position == 0) {
            customViewHolder.container.setPadding((int) mContext.getResources().getDimension(R.dimen.main_screen_left_padding), 0, (int) (15 * scale), 0);
        } else {
            customViewHolder.container.setPadding(0, 0, (int) (15 * scale), 0);
        }

        customViewHolder.container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Calendar now = Calendar.getInstance();
                // A start time earlier than the current time means the broadcast can be played; a
                // later one means the click manages a notification instead.
                if (broadcast.broadcastStartTimestamp < now.getTimeInMillis()) {
                    // An empty broadcast_url leaves nothing to play, so MainActivity shows an
                    // error built from the item's url.
                    if (broadcast.broadcast_url.equals("")) {
                        ((MainActivity) mContext).showErrorMessage("http://broadcaster.example" + broadcast.url);
                    } else {
                        // The player receives the request URL and this position as well as the
                        // item's own fields.
                        Intent intent = new Intent(mContext, ArchivePlayerActivity.class);
                        intent.putExtra("request_url", requestURL);
                        intent.putExtra("array_position", position);

                        intent.putExtra("item_title", broadcast.title);
                        intent.putExtra("item_video", broadcast.broadcast_url);
                        intent.putExtra("item_url", broadcast.url);
                        intent.putExtra("item_preroll", broadcast.broadcast_preroll);
                        intent.putExtra("item_icon", broadcast.image_16x9);
                        intent.putExtra("item_uid", broadcast.uid);
                        intent.putExtra("item_status", broadcast.broadcast_status);
                        mContext.startActivity(intent);
                    }
                } else {
                    if (User.logged_in) {
                        // An existing subscription makes this click an unsubscribe: after the
                        // server confirms, the local record is removed and the card goes back to
                        // the bell icon with the notification marker hidden.
                        if (User.checkSubscription(broadcast.uid)) {

                            ApiZvezdatv api = ApiZvezdatv.getInstance(mContext);
                            DisposableSingleObserver observer = new DisposableSingleObserver<JSONObject>() {
                                @Override
                                public void onSuccess(JSONObject response) {
                                    if (mContext == null) return;
                                    Log.e("SUBSCRIPTION", response.toString());
                                    User.removeNotification(broadcast.uid);
                                    customViewHolder.playIconImg.setImageDrawable(mContext.getResources().getDrawable(R.drawable.bell_broadcast));
                                    customViewHolder.playIconImg.setVisibility(View.VISIBLE);
                                    customViewHolder.notificationIcon.setVisibility(View.INVISIBLE);
                                }

                                @Override
                                public void onError(Throwable e) {
                                }
                            };
                            // subscribeOn moves the request onto the RxJava io scheduler; failures
                            // reach the empty onError, so the card keeps its current icons.
                            api.deleteNotificationBroadcast(broadcast.uid).subscribeOn(Schedulers.io()).subscribe(observer);

                        } else {

                            ApiZvezdatv api = ApiZvezdatv.getInstance(mContext);
                            DisposableSingleObserver observer = new DisposableSingleObserver<JSONObject>() {
                                @Override
                                public void onSuccess(JSONObject response) {
                                    if (mContext == null) return;
                                    Log.e("SUBSCRIPTION", response.toString());
                                    try {
                                        // The server's "result" object becomes the local
                                        // ContentNotification; a JSON or parse failure skips the
                                        // icon change, so the card still looks unsubscribed.
                                        JSONObject json = response.getJSONObject("result");
                                        User.contentNotifications.add(new ContentNotification(json));
                                        customViewHolder.playIconImg.setImageDrawable(mContext.getResources().getDrawable(R.drawable.bin));
                                        customViewHolder.playIconImg.setVisibility(View.VISIBLE);
                                        customViewHolder.notificationIcon.setVisibility(View.VISIBLE);

                                    } catch (JSONException | ParseException e) {
                                        e.printStackTrace();
                                    }
                                }

                                @Override
                                public void onError(Throwable e) {

                                }
                            };
                            api.postNotificationBroadcast(broadcast.uid).subscribeOn(Schedulers.io()).subscribe(observer);

                        }


                    } else {
                        ((MainActivity) mContext).loginCallback = new MainActivity.LoginCallback() {
                            @Override
                            public void callback() {
                                // After a successful login, the user's notifications are fetched
                                // before subscribing, so checkSubscription below reflects the
                                // server state.
                                User.requestNotifications(mContext, new NotificationCallback() {
                                    @Override
                                    public void callback() {

                                        ApiZvezdatv api = ApiZvezdatv.getInstance(mContext);
                                        DisposableSingleObserver observer = new DisposableSingleObserver<JSONObject>() {
                                            @Override
                                            public void onSuccess(JSONObject response) {
                                                if (mContext == null) return;
                                                Log.e("SUBSCRIPTION", response.toString());
                                                try {
                                                    JSONObject json = response.getJSONObject("result");

                                                    // Adds the record only if the refreshed list does
                                                    // not already hold it, which keeps
                                                    // contentNotifications free of duplicates.
                                                    if (!User.checkSubscription(broadcast.uid)) {
                                                        User.contentNotifications.add(new ContentNotification(json));
                                                    }
                                                    customViewHolder.playIconImg.setImageDrawable(mContext.getResources().getDrawable(R.drawable.bin));
                                                    customViewHolder.playIconImg.setVisibility(View.VISIBLE);
                                                    customViewHolder.notificationIcon.setVisibility(View.VISIBLE);
                                                    // Returns focus to this card after the login popup.
                                                    customViewHolder.container.requestFocus();
                                                } catch (JSONException | ParseException e) {
                                                    e.printStackTrace();
                                                }
                                            }

                                            @Override
                                            public void onError(Throwable e) {

                                            }
                                        };
                                        api.postNotificationBroadcast(broadcast.uid).subscribeOn(Schedulers.io()).subscribe(observer);

                                    }

                                });
                            }
                        };
                        ((MainActivity) mContext).showRegPopup();
                    }
                }
            }
        });
        // Every bind, including a recycled holder, starts with the notification marker hidden; it
        // reappears only on focus or after a successful subscribe.
        customViewHolder.notificationIcon.setVisibility(View.INVISIBLE);
        customViewHolder.container.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                if (b) {
                    customViewHolder.focusAnchor.setBackgroundResource(R.drawable.focus);
                    customViewHolder.cover.setBorderColor(mContext.getResources().getColor(R.color.White));
                    customViewHolder.cover.setBorderWidthDP(1.0f * scale);

                    // Recording the container lets MainActivity return focus to this card later.
                    current_position = position;
                    ((MainActivity) mContext).lastFragmentFocus = customViewHolder.container;
                    ((MainActivity) mContext).minimizeMenu();
                    fragment.fillArchiveCard(broadcast, true, "Прямая трансляция", R.drawable.broadcasts);

                    Calendar now = Calendar.getInstance();
                    // Future broadcasts show a bin icon when subscribed and a bell otherwise; past
                    // ones show the play icon, and its frame only when there is a URL to play.
                    if (broadcast.broadcastStartTimestamp > now.getTimeInMillis()) {
                        if (User.logged_in) {
                            if (User.checkSubscription(broadcast.uid)) {
                                customViewHolder.playIconImg.setImageDrawable(mContext.getResources().getDrawable(R.drawable.bin));
                                customViewHolder.playIconImg.setVisibility(View.VISIBLE);
                                customViewHolder.notificationIcon.setVisibility(View.VISIBLE);
                            } else {
                                customViewHolder.playIconImg.setImageDrawable(mContext.getResources().getDrawable(R.drawable.bell_broadcast));
                                customViewHolder.playIconImg.setVisibility(View.VISIBLE);
                                customViewHolder.notificationIcon.setVisibility(View.INVISIBLE);
                            }
                        } else {
                            customViewHolder.playIconImg.setImageDrawable(mContext.getResources().getDrawable(R.drawable.bell_broadcast));
                            customViewHolder.playIconImg.setVisibility(View.VISIBLE);
                            customViewHolder.notificationIcon.setVisibility(View.INVISIBLE);
                        }
                    } else {
                        customViewHolder.playIconImg.setImageDrawable(mContext.getResources().getDrawable(R.drawable.play_archive));
                        if (broadcast.broadcast_url.equals("")) {
                            customViewHolder.playIcon.setVisibility(View.GONE);
                        } else {
                            customViewHolder.playIcon.setVisibility(View.VISIBLE);
                        }
                        if (User.logged_in && User.checkSubscription(broadcast.uid)) {
                            customViewHolder.notificationIcon.setVisibility(View.VISIBLE);
                        } else {

                            customViewHolder.notificationIcon.setVisibility(View.INVISIBLE);
                        }
                    }

                    // Prefetch fires on the second-to-last card: with 20 items loaded, focusing
                    // position 18 requests more while not uploading and while 20 is below
                    // maxLength. A one-item list never matches, since size - 2 is -1.
                    if (position == feedItemList.size() - 2 && !isUploading && getItemCount() < maxLength) {
                        fragment.uploadMore(BroadcastAdapter.this);
                    }
                    // Lets the fragment adjust its outer scroll to this carousel.
                    fragment.updateScroll(carousel);

                } else {
                    // Losing focus undoes the focused styling and hides the play frame, which only
                    // the focus branch shows again.
                    customViewHolder.focusAnchor.setBackground(null);
                    customViewHolder.cover.setBorderColor(mContext.getResources().getColor(R.color.BorderGrey));
                    customViewHolder.cover.setBorderWidthDP(1.0f * scale);
                    customViewHolder.playIcon.setVisibility(View.GONE);
                }
            }
        });

        customViewHolder.container.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Only key-down events are handled; every other event returns false and gets
                // default handling.
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
                        // LEFT on the first card leaves the row for the menu, using the last
                        // focused menu item if MainActivity recorded one and menu item 1
                        // otherwise.
                        if (position == 0) {
                            if (((MainActivity) mContext).lastMenuFocus != null) {
                                ((MainActivity) mContext).lastMenuFocus.requestFocus();
                            } else {
                                ((MainActivity) mContext).focusMenuItem(1);
                            }
                            return true;
                        } else {
                            // When this card is the first fully visible one, the previous card may
                            // not be laid out yet, so the row is scrolled to show it 40 dp from
                            // the edge.
                            int first = ((LinearLayoutManager) carousel.getLayoutManager()).findFirstCompletelyVisibleItemPosition();
                            if (first == position) {
                                ((LinearLayoutManager) carousel.getLayoutManager()).scrollToPositionWithOffset(position - 1, (int) (40 * scale));
                                // Clearing pending posts drops earlier focus moves, so a quick
                                // series of LEFT presses runs only the latest one.
                                mHandler.removeCallbacksAndMessages(null);
                                mHandler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        // The 10 ms delay gives the scroll a layout pass; if the
                                        // previous holder is still not attached, focus stays where
                                        // it is.
                                        RecyclerView.ViewHolder previous = carousel.findViewHolderForAdapterPosition(position - 1);
                                        if (previous != null) previous.itemView.requestFocus();
                                    }
                                }, 10);
                                return true;
                            } else return false;
                        }
                    } else if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
                        // RIGHT on the last card is consumed so focus does not leave the row.
                        if (position >= getItemCount() - 1) return true;
                        Log.e("LEFTOFFSET", String.valueOf(Garbage.calculateLeftOffset(customViewHolder.container)));

                        if (last_position != position) last_position = position;
                        // A card past the last visible position is scrolled into view and the key
                        // consumed, instead of letting focus jump.
                        if (position > ((LinearLayoutManager) carousel.getLayoutManager()).findLastVisibleItemPosition()
                                && last_position == position) {
                            carousel.scrollToPosition(position);
                            return true;
                        }

                        // A left offset below 75 also consumes the key; otherwise false lets the
                        // default focus search move right.
                        if (Garbage.calculateLeftOffset(customViewHolder.container) < 75) return true;
                    } else if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
                        Log.e("FOCUS", "blockScrollDown = " + String.valueOf(blockScrollDown));
                        return blockScrollDown;
                    }
                }
                return false;
            }
        });

        // Glide.with(mContext) ties the request to the activity; the placeholder shows until the
        // 16:9 image loads as a bitmap.
        Glide.with(mContext).load(broadcast.image_16x9)
                .asBitmap().placeholder(R.drawable.image_placeholder)
                .into(customViewHolder.cover);
    }

    @Override
    public int getItemCount() {
        // Because this reads the shared list, the last-card and prefetch checks in the listeners
        // use the size at the time of the key press or focus change.
        return feedItemList.size();
    }

    class CustomViewHolder extends RecyclerView.ViewHolder {
        @BindView(R.id.img)
        SelectableRoundedImageView cover;

        @BindView(R.id.focusAnchor)
        FrameLayout focusAnchor;

        @BindView(R.id.playIcon)
        FrameLayout playIcon;

        @BindView(R.id.container)
        LinearLayout container;

        @BindView(R.id.notification_icon)
        ImageView notificationIcon;

        @BindView(R.id.playIconImg)
        ImageView playIconImg;


        public CustomViewHolder(View view) {
            super(view);
            // Looks up BroadcastAdapter$CustomViewHolder_ViewBinding and fills the fields,
            // throwing if any of the six views is missing.
            ButterKnife.bind(this, view);
        }
    }
}
