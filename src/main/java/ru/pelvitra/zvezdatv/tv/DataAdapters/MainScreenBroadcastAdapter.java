/*
 * Shows a carousel of broadcast cards on the main screen, one card per Broadcast in feedItemList,
 * and handles remote-control input for each card. Clicking a card that has started opens
 * ArchivePlayerActivity if it is playable. Clicking a card that has not started toggles a reminder
 * through ApiZvezdatv, and asks the user to log in first if needed. When a card gains focus, it is
 * highlighted, the owning MainFragment's info card is refilled, and more items are requested as
 * focus nears the end of the list. D-pad left and right are handled by hand so focus stays inside
 * the carousel and the row scrolls with it. The context must be a MainActivity, because bind code
 * casts it to reach the menu, focus and popup helpers.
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

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.joooonho.SelectableRoundedImageView;

import io.reactivex.observers.DisposableSingleObserver;
import io.reactivex.schedulers.Schedulers;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

import ru.pelvitra.zvezdatv.R;
import ru.pelvitra.zvezdatv.common.ApiZvezdatv;
import ru.pelvitra.zvezdatv.common.Data.Broadcast;
import ru.pelvitra.zvezdatv.common.Data.ContentNotification;
import ru.pelvitra.zvezdatv.common.Data.Garbage;
import ru.pelvitra.zvezdatv.common.Data.User;
import ru.pelvitra.zvezdatv.tv.ArchivePlayerActivity;
import ru.pelvitra.zvezdatv.tv.Fragments.MainFragment;
import ru.pelvitra.zvezdatv.tv.MainActivity;

public class MainScreenBroadcastAdapter extends RecyclerView.Adapter<MainScreenBroadcastAdapter.CustomViewHolder> {

    public Runnable regainFocus;

    private View topAnchor;

    private ArchiveCategoryAdapter parentAdapter;

    private int parent_count;
    private int parent_position = 0;
    private boolean uses_sreenshot = false;

    private String category_id = "";
    private String request = "";

    RecyclerView carousel = null;

    /**
     * Set to the position of the card that most recently gained focus.
     */
    public int current_position = 0;

    Handler mHandler = new Handler();

    public int current_page = 1;

    /**
     * Held by reference, so items the caller adds to this list are rendered once the adapter is
     * notified.
     */
    public final ArrayList<Broadcast> feedItemList;

    private final Context mContext;

    private MainFragment fragment;

    /**
     * Paging guards read by the focus listener: more items are requested only while isUploading is
     * false and the item count is below maxLength, so with maxLength 0 paging never fires.
     */
    public boolean isUploading = false;
    public int maxLength = 0;

    /**
     * Passed to the player as the "request_url" extra together with the clicked position.
     */
    private String requestURL = "";

    public void setRequestURL(String requestURL) {
        this.requestURL = requestURL;
    }

    public String getRequestURL() {
        return requestURL;
    }

    /**
     * Updated by the D-pad right handler to the position of the card that received the key.
     */
    private int last_position = -1;



    /**
     * The context is cast to Activity and MainActivity during binding, so it must be a
     * MainActivity instance.
     */
    public MainScreenBroadcastAdapter(Context context, ArrayList<Broadcast> feedItemList, MainFragment fragment, RecyclerView carousel){
        this.feedItemList = feedItemList;
        this.mContext = context;

        this.fragment = fragment;
        this.carousel = carousel;
    }


    @Override
    public CustomViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        // Inflating with a null root means layout_* attributes on the root of archive_item are not
        // applied by the inflater.
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.archive_item, null, false);

        CustomViewHolder viewHolder = new CustomViewHolder(view);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(final CustomViewHolder customViewHolder, final int position) {
        // Captured as final so the click, focus and key lambdas below refer to this card's item
        // even after the holder is reused.
        final Broadcast object = feedItemList.get(position);


        Point size = new Point();
        ((Activity)mContext).getWindowManager().getDefaultDisplay().getSize(size);
        int width = size.x;

        // Density converts dp to pixels; for example 15 dp at density 2.0 gives 30 px of right
        // padding.
        float scale = mContext.getResources().getDisplayMetrics().density;


        // Padding is set in both branches because holders are recycled, so a holder that was once
        // at position 0 must lose its extra left padding.
        if(position == 0){
            customViewHolder.container.setPadding(((int)mContext.getResources().getDimension(R.dimen.main_screen_left_padding)), 0, (int)(15 * scale), 0);
        } else {
            customViewHolder.container.setPadding(0, 0, (int)(15 * scale), 0);
        }


        customViewHolder.container.setOnClickListener((view) -> {

            Calendar current = Calendar.getInstance();
            // Broadcasts whose start time has passed are treated as playable content; future ones
            // go to the reminder branch.
            if(object.broadcastStartTimestamp < current.getTimeInMillis()) {
                // Playable only with a non-empty broadcast_url and either an end date not yet
                // passed or a recorded video_path; this is the same test the focus listener uses
                // to show the play icon.
                if ((!object.broadcast_url.isEmpty()) && ((!object.broadcast_date_end.before(new Date())) || (!object.video_path.isEmpty()))) {

                    Intent nextScreen = new Intent(mContext, ArchivePlayerActivity.class);


                    // The extras carry the card's fields plus its list position and the request
                    // URL, so the player receives both the item and where it came from.
                    nextScreen.putExtra("request_url", requestURL);
                    nextScreen.putExtra("array_position", position);
                    nextScreen.putExtra("item_title", object.title);
                    nextScreen.putExtra("item_video", object.broadcast_url);
                    nextScreen.putExtra("item_url", object.url);
                    nextScreen.putExtra("item_preroll", object.broadcast_preroll);
                    nextScreen.putExtra("item_icon", object.image_16x9);
                    nextScreen.putExtra("item_uid", object.uid);
                    nextScreen.putExtra("item_status", object.broadcast_status);

                    mContext.startActivity(nextScreen);
                } else {
                    ((MainActivity) mContext).showErrorMessage("http://broadcaster.example" + object.url);
                }
            } else {
                // For a future broadcast, a click toggles a reminder: logged-in users flip their
                // subscription, and other users are sent through the login popup first.
                if(User.logged_in){

                    // Already subscribed, so the reminder is deleted on the server and the icon
                    // goes back to the bell.
                    if(User.checkSubscription(object.uid)){

                        ApiZvezdatv api = ApiZvezdatv.getInstance(mContext);
                        DisposableSingleObserver<JSONObject> dso = new DisposableSingleObserver<JSONObject>() {

                            @Override
                            public void onSuccess(JSONObject response) {
                                //передача прошла успешно

                                if(mContext == null){ return; };

                                // The local notification list changes only after the server
                                // confirms the delete; onError does nothing, so a failed call
                                // leaves both the list and the icon unchanged.
                                User.removeNotification(object.uid);

                                customViewHolder.playIconImg.setImageDrawable(mContext.getResources().getDrawable(R.drawable.bell_broadcast));
                                customViewHolder.playIconImg.setVisibility(View.VISIBLE);
                            }

                            @Override
                            public void onError(Throwable e) {
                                //передача не удалась
                            }
                        };

                        api.deleteNotificationBroadcast(object.uid).subscribeOn(Schedulers.io()).subscribe(dso);

                    }else{

                        // Not subscribed yet, so a reminder is created on the server and the icon
                        // becomes the bin, which is used to cancel it.
                        ApiZvezdatv api = ApiZvezdatv.getInstance(mContext);
                        DisposableSingleObserver<JSONObject> dso = new DisposableSingleObserver<JSONObject>() {

                            @Override
                            public void onSuccess(JSONObject response) {
                                //передача прошла успешно

                                if(mContext == null){ return; };

                                try {

                                    // The "result" object of the response becomes a
                                    // ContentNotification; if it cannot be parsed, the stack trace
                                    // is printed, nothing is added and the icon stays unchanged.
                                    JSONObject item = response.getJSONObject("result");

                                    User.contentNotifications.add(new ContentNotification(item));

                                    customViewHolder.playIconImg.setImageDrawable(mContext.getResources().getDrawable(R.drawable.bin));
                                    customViewHolder.playIconImg.setVisibility(View.VISIBLE);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                } catch (ParseException e) {
                                    e.printStackTrace();
                                }
                            }

                            @Override
                            public void onError(Throwable e) {
                                //передача не удалась
                            }
                        };

                        api.postNotificationBroadcast(object.uid).subscribeOn(Schedulers.io()).subscribe(dso);

                    }
                } else {
                    ((MainActivity) mContext).loginCallback = () -> {
                        User.requestNotifications(mContext, () -> {
                            ApiZvezdatv api = ApiZvezdatv.getInstance(mContext);
                            DisposableSingleObserver<JSONObject> dso = new DisposableSingleObserver<JSONObject>() {

                                @Override
                                public void onSuccess(JSONObject response) {
                                    //передача прошла успешно

                                    if(mContext == null){ return; };

                                    try {

                                        JSONObject result = response.getJSONObject("result");

                                        // After the reload the user may already hold this
                                        // reminder, so it is added locally only when missing,
                                        // which avoids a duplicate entry; the icon becomes the bin
                                        // either way.
                                        if(!User.checkSubscription(object.uid)) {
                                            User.contentNotifications.add(new ContentNotification(result));
                                        }

                                        customViewHolder.playIconImg.setImageDrawable(mContext.getResources().getDrawable(R.drawable.bin));
                                        customViewHolder.playIconImg.setVisibility(View.VISIBLE);
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    } catch (ParseException e) {
                                        e.printStackTrace();
                                    }
                                }

                                @Override
                                public void onError(Throwable e) {
                                    //передача не удалась
                                }
                            };

                            api.postNotificationBroadcast(object.uid).subscribeOn(Schedulers.io()).subscribe(dso);
                        });

                    };

                    ((MainActivity) mContext).showRegPopup();
                }
            }

        });

        // Gaining focus highlights the card, fills the fragment's info card, picks the icon and
        // may start paging; losing focus undoes the highlight and hides the icon.
        customViewHolder.container.setOnFocusChangeListener((view, hasFocus) -> {
            if(hasFocus){

                customViewHolder.focusAnchor.setBackgroundResource(R.drawable.focus);


                customViewHolder.cover.setBorderColor(mContext.getResources().getColor(R.color.White));
                customViewHolder.cover.setBorderWidthDP(1f * scale);



                // The focused card is recorded on the adapter and on the activity, and the side
                // menu is collapsed.
                current_position = position;
                ((MainActivity)mContext).lastFragmentFocus = customViewHolder.container;
                ((MainActivity)mContext).minimizeMenu();

                fragment.hideLiveCard();



                fragment.fillArchiveCard(object, true, "Прямая трансляция", R.drawable.broadcasts);

                Calendar current = Calendar.getInstance();
                // Future broadcast: the icon is always shown, as a bin if the logged-in user
                // already has a reminder and as a bell otherwise.
                if(object.broadcastStartTimestamp > current.getTimeInMillis()) {

                    customViewHolder.playIcon.setVisibility(View.VISIBLE);
                    if(User.logged_in) {

                        if(User.checkSubscription(object.uid)) {

                            customViewHolder.playIconImg.setImageDrawable(mContext.getResources().getDrawable(R.drawable.bin));
                            customViewHolder.playIconImg.setVisibility(View.VISIBLE);
                        }else{
                            customViewHolder.playIconImg.setImageDrawable(mContext.getResources().getDrawable(R.drawable.bell_broadcast));
                            customViewHolder.playIconImg.setVisibility(View.VISIBLE);
                        }

                    }else{
                        customViewHolder.playIconImg.setImageDrawable(mContext.getResources().getDrawable(R.drawable.bell_broadcast));
                        customViewHolder.playIconImg.setVisibility(View.VISIBLE);
                    }

                } else {

                    // Broadcast has started: the play icon appears only when the same playable
                    // test used on click passes.
                    customViewHolder.playIconImg.setImageDrawable(mContext.getResources().getDrawable(R.drawable.play_archive));

                    if ((!object.broadcast_url.isEmpty()) && ((!object.broadcast_date_end.before(new Date())) || (!object.video_path.isEmpty()))) {

                        customViewHolder.playIcon.setVisibility(View.VISIBLE);
                    }else{
                        customViewHolder.playIcon.setVisibility(View.GONE);

                    }
                }
                // Paging starts when focus reaches the second-to-last card; for example, with 20
                // items, focusing position 18 calls uploadMore if nothing is uploading and 20 is
                // below maxLength.
                if((position == feedItemList.size() - 2) && (!isUploading) && (getItemCount() < maxLength)){
                    fragment.uploadMore(this);

                }

                fragment.updateScroll(carousel);
            }else{

                customViewHolder.focusAnchor.setBackground(null);


                customViewHolder.cover.setBorderColor(mContext.getResources().getColor(R.color.BorderGrey));
                customViewHolder.cover.setBorderWidthDP(1f * scale);

                customViewHolder.playIcon.setVisibility(View.GONE);

                }
        });

        // Only key-down events for D-pad left and right are handled; every other key returns false
        // so the default focus search handles it.
        customViewHolder.container.setOnKeyListener((View v, int keyCode, KeyEvent event) -> {

            switch (event.getAction()) {
                case KeyEvent.ACTION_DOWN: {
                    switch (keyCode) {
                        case KeyEvent.KEYCODE_DPAD_LEFT: {

                            // Left on the first card moves focus to the menu, either the last
                            // focused menu entry or menu item 1, and consumes the key.
                            if(position == 0) {
                                if(((MainActivity) mContext).lastMenuFocus != null) {
                                    ((MainActivity) mContext).lastMenuFocus.requestFocus();
                                }else{
                                    ((MainActivity) mContext).focusMenuItem(1);
                                }
                                return true;
                            }

                            // If this card is the first fully visible one, the row scrolls so the
                            // previous card sits 40 dp from the edge. Focus moves to that card
                            // after 10 ms, since its holder may only exist after the next layout.
                            // Clearing the handler first drops a focus request still pending from
                            // an earlier key press.
                            if (((LinearLayoutManager)carousel.getLayoutManager()).findFirstCompletelyVisibleItemPosition() == position) {



                                ((LinearLayoutManager)carousel.getLayoutManager()).scrollToPositionWithOffset(position - 1, (int)(40 * scale));
                                mHandler.removeCallbacksAndMessages(null);
                                mHandler.postDelayed(() -> {
                                    RecyclerView.ViewHolder previous = carousel.findViewHolderForAdapterPosition(position - 1);
                                    if (previous != null) {
                                        previous.itemView.requestFocus();
                                    }

                                }, 10);
                                return true;
                            }
                            // Otherwise the key is not consumed, so the default focus search moves
                            // to the visible card on the left.
                            return false;
                        }
                        case KeyEvent.KEYCODE_DPAD_RIGHT: {

                            // Right on the last card is consumed so focus cannot leave the
                            // carousel.
                            if (position >= (getItemCount() - 1)) {

                                return true;
                            }

                            if (last_position != position){
                                last_position = position;
                            }

                            // Since last_position was just set to position, this test is true when
                            // the focused card lies past the last visible item; the row then
                            // scrolls to it and the key is consumed.
                            if ((position > ((LinearLayoutManager)carousel.getLayoutManager()).findLastVisibleItemPosition()) && (last_position == position)) {

                                carousel.scrollToPosition(position);
                                return true;
                            }


                            // When Garbage.calculateLeftOffset of the card is below 37.5 dp, for
                            // example 75 px at density 2.0, the key is consumed and focus does not
                            // move.
                            if(Garbage.calculateLeftOffset(customViewHolder.container) < 37.5 * scale) {

                                return true;
                            }
                            return false;
                        }
                    }
                }
            }
            return false;



        });

        // Glide shows the placeholder until the 16:9 image has loaded into the cover.
        Glide.with(mContext)
                .load(object.image_16x9)
                .placeholder(R.drawable.image_placeholder)
                .into(customViewHolder.cover);

    }

    @Override
    public int getItemCount() {
        return feedItemList.size();
    }

    /**
     * Caches the views of one archive_item card so binding does not look them up again.
     */
    class CustomViewHolder extends RecyclerView.ViewHolder {

        /**
         * Gets the focus drawable as its background while the card is focused, and none otherwise.
         */
        FrameLayout focusAnchor;

        /**
         * Container that shows or hides the icon; playIconImg inside it switches between play,
         * bell and bin.
         */
        FrameLayout playIcon;
        ImageView playIconImg;

        SelectableRoundedImageView cover;

        LinearLayout container;

        public CustomViewHolder(View view) {
            super(view);

            this.cover = (SelectableRoundedImageView) view.findViewById(R.id.img);
            this.focusAnchor = (FrameLayout)  view.findViewById(R.id.focusAnchor);
            this.playIcon = (FrameLayout)  view.findViewById(R.id.playIcon);
            this.playIconImg = (ImageView)  view.findViewById(R.id.playIconImg);
            this.container = (LinearLayout) view.findViewById(R.id.container);


        }


    }

}
