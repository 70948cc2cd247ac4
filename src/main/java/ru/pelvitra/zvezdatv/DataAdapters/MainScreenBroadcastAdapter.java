/*
 * Feeds a horizontal RecyclerView carousel of broadcasts on the main screen and sets up click,
 * focus and D-pad handling for each item in a TV-style interface. Clicking a broadcast whose start
 * time has passed opens ArchivePlayerActivity with that item's data, or shows an error if it has
 * no stream URL. For an upcoming broadcast, the click adds or removes a notification subscription
 * through ApiZvezdatv, asking the user to log in first if needed. Gaining focus updates the
 * fragment's info card, the item icons and the shared position fields, and asks the fragment to
 * load more items near the end of the list. Key handling moves focus along the row and back to the
 * menu.
 */
package ru.pelvitra.zvezdatv.DataAdapters;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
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
import ru.pelvitra.zvezdatv.Fragments.MainFragment;
import ru.pelvitra.zvezdatv.MainActivity;
import ru.pelvitra.zvezdatv.R;

public class MainScreenBroadcastAdapter extends RecyclerView.Adapter<MainScreenBroadcastAdapter.CustomViewHolder> {

    /**
     * The list is stored as given, not copied. getItemCount and every bound position read it
     * directly, so the adapter must be notified whenever the list changes.
     */
    public final ArrayList<Broadcast> feedItemList;
    private final Context mContext;
    /**
     * The carousel this adapter fills. It is used to scroll, to find neighbouring holders and to
     * pass to fragment.updateScroll.
     */
    RecyclerView carousel = null;
    /**
     * Adapter position of the item that most recently gained focus.
     */
    public int current_position = 0;
    /**
     * Handler for the thread that created the adapter. It delays focusing the previous item after
     * a left scroll.
     */
    Handler mHandler = new Handler();
    public int current_page = 1;
    /**
     * isUploading and maxLength gate the load-more request in the focus listener. No request is
     * made while isUploading is true or once the list holds maxLength items, so the default of 0
     * never requests more.
     */
    public boolean isUploading = false;
    public int maxLength = 0;
    /**
     * Sent to the player activity as the "request_url" extra.
     */
    private String requestURL = "";
    private MainFragment fragment;
    private int parent_count;
    private ArchiveCategoryAdapter parentAdapter;
    private View topAnchor;
    private int parent_position = 0;
    private boolean uses_sreenshot = false;
    private String category_id = "";
    private String request = "";
    /**
     * Position last seen by the right-key handler. It starts at -1, so no item matches before the
     * first right press.
     */
    private int last_position = -1;

    /**
     * The context must be a MainActivity, because the listeners cast it to MainActivity and
     * onBindViewHolder casts it to Activity.
     */
    public MainScreenBroadcastAdapter(Context context, ArrayList<Broadcast> feedItemList, MainFragment mFragment, RecyclerView mCarousel) {
        this.feedItemList = feedItemList;
        this.mContext = context;
        this.fragment = mFragment;
        this.carousel = mCarousel;
    }

    public void setRequestURL(String requestURL){
        this.requestURL = requestURL;
    }

    public String getRequestURL(){
        return requestURL;
    }



    @Override
    public CustomViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        // Inflated with no parent. The RecyclerView supplies layout params when it adds the view.
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.archive_item, null, false);
        return new CustomViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final CustomViewHolder customViewHolder, final int position) {

        final Broadcast object = feedItemList.get(position);
        Point point = new Point();
        ((Activity)mContext).getWindowManager().getDefaultDisplay().getSize(point);

        int width = point.x;
        // Converts dp to pixels. At density 2.0, the 15 dp right gap becomes 30 px.
        final float dpToPix = this.mContext.getResources().getDisplayMetrics().density;

        // Only the first item gets the main_screen_left_padding inset on its left. Every item gets
        // a 15 dp gap on its right.
        if(position == 0){
            Resources r = this.mContext.getResources();
            customViewHolder.container.setPadding((int)r.getDimension(R.dimen.main_screen_left_padding), 0, (int)(15*dpToPix), 0);
        } else {
            customViewHolder.container.setPadding(0, 0, (int)(15*dpToPix), 0);
        }

        customViewHolder.container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Calendar dateToVerify = Calendar.getInstance();
                // The start time is in epoch milliseconds. If it is before now, the broadcast can
                // be played. Otherwise it is upcoming, and the click manages a reminder instead.
                if(object.broadcastStartTimestamp < dateToVerify.getTimeInMillis()){
                    // An empty broadcast_url means there is nothing to play. The field must not be
                    // null, or equals throws.
                    if(object.broadcast_url.equals("")){
                        ((MainActivity)mContext).showErrorMessage("http://tv-channel.example"+object.url);
                    } else {
                        // The extras carry everything the player needs, including this item's
                        // index in the list and the request URL.
                        Intent intent = new Intent(mContext, ArchivePlayerActivity.class);
                        intent.putExtra("request_url", requestURL);
                        intent.putExtra("array_position", position);
                        intent.putExtra("item_title", object.title);
                        intent.putExtra("item_video", object.broadcast_url);
                        intent.putExtra("item_url", object.url);
                        intent.putExtra("item_preroll", object.broadcast_preroll);
                        intent.putExtra("item_icon", object.image_16x9);
                        intent.putExtra("item_uid", object.uid);
                        intent.putExtra("item_status", object.broadcast_status);
                        mContext.startActivity(intent);
                    }
                } else {
                    if(User.logged_in){
                        // A logged-in user who is already subscribed unsubscribes. The
                        // notification is deleted on the server, removed from User's local list,
                        // and the icon switches to the bell so the next click subscribes again.
                        if(User.checkSubscription(object.uid)){
                            ApiZvezdatv api = ApiZvezdatv.getInstance(mContext);
                            DisposableSingleObserver<JSONObject> observer = new DisposableSingleObserver<JSONObject>() {
                                @Override
                                public void onSuccess(JSONObject response) {

                                    if(mContext == null) return;
                                    Log.e("SUBSCRIPTION", response.toString());
                                    User.removeNotification(object.uid);
                                    customViewHolder.playIconImg.setImageDrawable(mContext.getResources().getDrawable(R.drawable.bell_broadcast));
                                    customViewHolder.playIconImg.setVisibility(View.VISIBLE);
                                }

                                @Override
                                public void onError(Throwable e) {

                                }
                            };
                            // The request runs on RxJava's io scheduler. The icon changes only
                            // after the server answers, and nothing happens on error.
                            api.deleteNotificationBroadcast(object.uid).subscribeOn(Schedulers.io()).subscribe(observer);
                        } else {
                            // A logged-in user who is not subscribed subscribes. The server's
                            // "result" object becomes a ContentNotification, which is added to
                            // User.contentNotifications, and the icon switches to the bin
                            // (unsubscribe) image.
                            ApiZvezdatv api = ApiZvezdatv.getInstance(mContext);
                            DisposableSingleObserver<JSONObject> observer = new DisposableSingleObserver<JSONObject>() {
                                @Override
                                public void onSuccess(JSONObject response) {
                                    if(mContext == null) return;
                                    Log.e("SUBSCRIPTION", response.toString());

                                    try {
                                        JSONObject result = response.getJSONObject("result");
                                        ContentNotification newNotification = new ContentNotification(result);
                                        User.contentNotifications.add(newNotification);
                                        customViewHolder.playIconImg.setImageDrawable(mContext.getResources().getDrawable(R.drawable.bin));
                                        customViewHolder.playIconImg.setVisibility(View.VISIBLE);
                                    } catch (JSONException | ParseException error){
                                        error.printStackTrace();
                                    }
                                }

                                @Override
                                public void onError(Throwable e) {

                                }
                            };
                            api.postNotificationBroadcast(object.uid).subscribeOn(Schedulers.io()).subscribe(observer);
                        }
                    } else {
                        ((MainActivity)mContext).loginCallback = new MainActivity.LoginCallback() {
                            @Override
                            public void callback() {
                                // For a logged-out user, this callback is stored on MainActivity
                                // before the registration popup is shown. After login, the user's
                                // notifications are fetched first so that checkSubscription
                                // reflects the server state before a new notification is posted.
                                User.requestNotifications(mContext, new NotificationCallback() {
                                    @Override
                                    public void callback() {
                                        ApiZvezdatv api = ApiZvezdatv.getInstance(mContext);
                                        DisposableSingleObserver<JSONObject> observer = new DisposableSingleObserver<JSONObject>() {
                                            @Override
                                            public void onSuccess(JSONObject response) {
                                                if(mContext == null) return;
                                                Log.e("SUBSCRIPTION", response.toString());
                                                try {
                                                    JSONObject result = response.getJSONObject("result");
                                                    // Avoids adding a second entry when the fetched
                                                    // notifications already contain this broadcast. The
                                                    // icon becomes the bin in either case.
                                                    if(!User.checkSubscription(object.uid)){
                                                        ContentNotification newNotification = new ContentNotification(result);
                                                        User.contentNotifications.add(newNotification);
                                                    }
                                                    customViewHolder.playIconImg.setImageDrawable(mContext.getResources().getDrawable(R.drawable.bin));
                                                    customViewHolder.playIconImg.setVisibility(View.VISIBLE);
                                                } catch (JSONException | ParseException error){
                                                    error.printStackTrace();
                                                }
                                            }

                                            @Override
                                            public void onError(Throwable e) {

                                            }
                                        };
                                        api.postNotificationBroadcast(object.uid).subscribeOn(Schedulers.io()).subscribe(observer);
                                    }
                                });
                            }
                        };
                        ((MainActivity)mContext).showRegPopup();
                    }
                }
            }
        });

        customViewHolder.container.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    // Focused style: focus background and a white border.
                    customViewHolder.focusAnchor.setBackgroundResource(R.drawable.focus);
                    customViewHolder.cover.setBorderColor(mContext.getResources().getColor(R.color.White));
                    customViewHolder.cover.setBorderWidthDP(1*dpToPix);
                    // Records this item as the focused position. The container is also saved as
                    // MainActivity.lastFragmentFocus so that focus can return here from the menu.
                    current_position = position;

                    ((MainActivity)mContext).lastFragmentFocus = customViewHolder.container;

                    ((MainActivity)mContext).minimizeMenu();
                    // Replaces the fragment's live card with an archive card describing this item.
                    fragment.hideLiveCard();
                    fragment.fillArchiveCard(object, true, "Прямая трансляция", R.drawable.broadcasts);

                    Calendar dateToVerify = Calendar.getInstance();
                    // Broadcast has not started yet
                    if(object.broadcastStartTimestamp > dateToVerify.getTimeInMillis()) {
                        if(User.logged_in){
                            if(User.checkSubscription(object.uid)){
                                customViewHolder.playIconImg.setImageDrawable(mContext.getResources().getDrawable(R.drawable.bin));
                                customViewHolder.playIconImg.setVisibility(View.VISIBLE);
                            } else {
                                customViewHolder.playIconImg.setImageDrawable(mContext.getResources().getDrawable(R.drawable.bell_broadcast));
                                customViewHolder.playIconImg.setVisibility(View.VISIBLE);
                            }
                        } else {
                            customViewHolder.playIconImg.setImageDrawable(mContext.getResources().getDrawable(R.drawable.bell_broadcast));
                            customViewHolder.playIconImg.setVisibility(View.VISIBLE);
                        }
                    } else {
                        // For a broadcast that has started, the play overlay appears only when
                        // there is a stream URL.
                        if(object.broadcast_url.equals("")){
                            customViewHolder.playIcon.setVisibility(View.GONE);
                        } else {
                            customViewHolder.playIcon.setVisibility(View.VISIBLE);
                        }
                    }

                    // More items are requested when the second-to-last item gains focus. With 20
                    // items, that is position 18. The request is made only if none is already
                    // running and fewer than maxLength items are loaded.
                    if(position == feedItemList.size()-2){
                        if(!isUploading && getItemCount()<maxLength){
                            fragment.uploadMore(MainScreenBroadcastAdapter.this);
                        }
                    }
                    // Lets the fragment adjust its scroll for this carousel after the focus
                    // change.
                    fragment.updateScroll(carousel);

                } else {
                    // Unfocused style: no background, grey border and a hidden play overlay.
                    // playIconImg keeps whatever image it was last given.
                    customViewHolder.focusAnchor.setBackground(null);
                    customViewHolder.cover.setBorderColor(mContext.getResources().getColor(R.color.BorderGrey));
                    customViewHolder.cover.setBorderWidthDP(1*dpToPix);
                    customViewHolder.playIcon.setVisibility(View.GONE);
                }
            }
        });

        customViewHolder.container.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Only key-down events are handled. Key-up events fall through and return false.
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    switch (keyCode){
                        case KeyEvent.KEYCODE_DPAD_LEFT:
                            // Left on the first item leaves the carousel. Focus goes to the last
                            // focused menu item, or to menu item 1 if none is recorded.
                            if(position == 0){
                                if(((MainActivity)mContext).lastMenuFocus != null){
                                    ((MainActivity)mContext).lastMenuFocus.requestFocus();
                                } else {
                                    ((MainActivity)mContext).focusMenuItem(1);
                                }
                                return true;
                            }
                            LinearLayoutManager manager = (LinearLayoutManager) carousel.getLayoutManager();
                            // If this item is the first fully visible one, the previous item is
                            // scrolled in to sit 40 dp from the left edge. At density 2, position
                            // 5 leads to scrolling to position 4 with an 80 px offset.
                            if(manager.findFirstCompletelyVisibleItemPosition() == position){
                                manager.scrollToPositionWithOffset(position-1, (int)(40*dpToPix));
                                // Drops any pending focus post so that fast repeated presses leave
                                // only the latest. The 10 ms delay gives the scroll time to lay
                                // out the previous item's holder, and it is only focused if that
                                // holder exists.
                                mHandler.removeCallbacksAndMessages(null);
                                mHandler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        RecyclerView.ViewHolder previous = carousel.findViewHolderForAdapterPosition(position-1);
                                        if(previous != null) previous.itemView.requestFocus();
                                    }
                                }, 10);
                                return true;
                            }
                            // Returning false leaves the move to RecyclerView's default focus
                            // search.
                            return false;

                        case KeyEvent.KEYCODE_DPAD_RIGHT:
                            // Right on the last item is consumed, so focus cannot leave the end of
                            // the row.
                            if(position >= getItemCount()-1){
                                return true;
                            }

                            if(last_position != position) last_position = position;

                            LinearLayoutManager lm = (LinearLayoutManager) carousel.getLayoutManager();
                            // If this item lies past the last visible position, it is scrolled
                            // into view and the key is consumed.
                            if(position > lm.findLastVisibleItemPosition() && last_position == position){
                                carousel.scrollToPosition(position);
                                return true;
                            } else {
                                // The left offset is computed twice: once for this log and once
                                // for the check below.
                                Log.e("LEFTOFFSET", String.valueOf(Garbage.calculateLeftOffset(customViewHolder.container)));

                                // Consume the key while the item is too close to the left edge
                                if(Garbage.calculateLeftOffset(customViewHolder.container) < 75) return true;
                            }

                            // Returning false lets the default focus search move to the next item.
                            return false;

                        default:
                            return false;
                    }
                }
                return false;
            }
        });

        // Glide loads the 16:9 image as a bitmap into cover and shows the placeholder until it
        // arrives. When a holder is rebound, Glide replaces the earlier request for that view.
        Glide.with(mContext)
                .load(object.image_16x9)
                .asBitmap()
                .placeholder(R.drawable.image_placeholder)
                .into(customViewHolder.cover);

    }

    @Override
    public int getItemCount() {
        return feedItemList.size();
    }



    class CustomViewHolder extends RecyclerView.ViewHolder{
        @BindView(R.id.img)
        SelectableRoundedImageView cover;
        @BindView(R.id.focusAnchor)
        FrameLayout focusAnchor;
        @BindView(R.id.playIcon)
        FrameLayout playIcon;
        @BindView(R.id.playIconImg)
        ImageView playIconImg;
        @BindView(R.id.container)
        LinearLayout container;

        public CustomViewHolder(View view) {
            super(view);
            // Binding runs in the constructor, so all five view fields are set before
            // onBindViewHolder uses them.
            ButterKnife.bind(this, view);
        }
    }
}
