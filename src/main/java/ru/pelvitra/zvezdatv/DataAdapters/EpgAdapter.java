/*
 * Feeds a horizontal programme-guide carousel in which each row shows a start time, a title and a
 * 16:9 image loaded with Glide. onBindViewHolder sizes each row and attaches focus, key and click
 * listeners. These classify the programme by comparing its start and end with the time captured at
 * bind: airing now, scheduled or past. On focus, the row's highlight and icons update and the
 * programme is pushed to the LiveFragment given by setFragment. D-pad keys move focus to the menu
 * or scroll the carousel, and clicks open the live player or add or remove a reminder through
 * ApiZvezdatv. The context must be a MainActivity, since the listeners cast it.
 */
package ru.pelvitra.zvezdatv.DataAdapters;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.util.Log;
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

import io.reactivex.observers.DisposableSingleObserver;
import io.reactivex.schedulers.Schedulers;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

import ru.pelvitra.zvezdatv.ApiZvezdatv;
import ru.pelvitra.zvezdatv.Data.ArchiveItem;
import ru.pelvitra.zvezdatv.Data.ContentNotification;
import ru.pelvitra.zvezdatv.Data.Garbage;
import ru.pelvitra.zvezdatv.Data.NotificationCallback;
import ru.pelvitra.zvezdatv.Data.User;
import ru.pelvitra.zvezdatv.Fragments.LiveFragment;
import ru.pelvitra.zvezdatv.LiveActivity;
import ru.pelvitra.zvezdatv.MainActivity;
import ru.pelvitra.zvezdatv.R;

public class EpgAdapter extends RecyclerView.Adapter<EpgAdapter.CustomViewHolder> {
    private final Context mContext;
    /**
     * Same list object the constructor received, not a copy; its indices are the positions used by
     * binding, focus and key handling.
     */
    public final ArrayList<ArchiveItem> feedItemList;
    /**
     * Created on the constructing thread's looper and shared by all rows; the left-key handler
     * clears it before posting, so only the latest delayed focus request runs.
     */
    public final Handler handler;
    /**
     * Must be set before any row gains focus: focus calls fillLiveCard and updateScroll on it, and
     * clicking an airing programme reads its isPlus.
     */
    private LiveFragment fragment;
    /**
     * Carousel this adapter fills; its layout manager is cast to LinearLayoutManager for the
     * visibility check and the scroll on the left key.
     */
    RecyclerView carousel;

    /**
     * Set from outside and only compared with zero in the DPAD_UP branch of the key listener.
     */
    private int adapterPosition = 0;

    /**
     * While true, DPAD_DOWN presses on any row are consumed, so focus cannot leave the carousel
     * downward.
     */
    boolean blockScrollDown = false;

    /**
     * Chooses the Plus variants of the reminder add and delete requests; opening the live player
     * uses fragment.isPlus instead.
     */
    private boolean is_plus = false;

    public EpgAdapter(Context context, ArrayList<ArchiveItem> feedItemList, RecyclerView carousel) {
        this.feedItemList = feedItemList;
        this.mContext = context;
        this.carousel = carousel;
        handler = new Handler();
    }

    public void setFragment (LiveFragment fragment) { this.fragment = fragment; }

    public void setAdapterPosition (int position) {
        this.adapterPosition = position;
    }

    public void setBlockScrollDown (boolean flag) {
        blockScrollDown = flag;
    }

    public void setIsZvezdaPlus(boolean flag) { is_plus = flag; }

    @Override
    public CustomViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // viewType is ignored; every row inflates the same layout, and the holder constructor
        // binds its views.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.epg_item_with_image, null, false);
        return new CustomViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final CustomViewHolder holder, final int listPosition) {

        // Pixels per dp, used for the 40dp widening, the 40dp scroll offset and the 1dp image
        // border.
        float density = mContext.getResources().getDisplayMetrics().density;

        // первый элемент шире на 40dp и с отступом слева
        if(listPosition == 0) {
            // Example: with epg_item_width resolving to 300px and density 2.0, the first row is
            // 300 + 80 = 380px wide.
            holder.container.getLayoutParams().width = (int) (mContext.getResources().getDimension(R.dimen.epg_item_width) + (density * 40));
            holder.container.setPadding((int) mContext.getResources().getDimension(R.dimen.main_screen_left_padding), 0, 0, 0);
        }
        else {
            // Width and padding are reset here because a holder that showed position 0 can be
            // recycled for another position and would otherwise keep the wider size and left
            // padding.
            holder.container.getLayoutParams().width = (int) mContext.getResources().getDimension(R.dimen.epg_item_width);
            holder.container.setPadding(0,0,0,0);
        }

        ArchiveItem programItem = feedItemList.get(listPosition);

        // Captured once per bind; the focus and click listeners compare the programme's timestamps
        // with this instant, not with the time of the event.
        Calendar cur_time = Calendar.getInstance();

        holder.time.setText(Garbage.secondsToTimestrNoSeconds(programItem.timestampStart));
        holder.title.setText(programItem.title);

        // Shows image_placeholder until the programme's 16:9 image has loaded as a bitmap into the
        // rounded image view.
        Glide.with(mContext)
                .load(programItem.image_16x9)
                .asBitmap()
                .placeholder(R.drawable.image_placeholder)
                .into(holder.image);

        // On focus gain, the listener highlights the row, records it as MainActivity's last
        // focused view, collapses the menu and picks the action icon, then refreshes the
        // fragment's live card and scroll. On focus loss, it restores the grey border, hides the
        // action icon and keeps the small bell only for a logged-in user subscribed to this
        // programme.
        holder.container.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {

                    Garbage.currentEPGPosition(feedItemList);

                    holder.focusAnchor.setBackgroundResource(R.drawable.focus);
                    holder.image.setBorderColor(mContext.getResources().getColor(R.color.White));
                    holder.image.setBorderWidthDP(1 * density);
                    ((MainActivity) mContext).lastFragmentFocus = holder.container;
                    ((MainActivity) mContext).minimizeMenu();
                    // Смотрят сейчас
                    if (programItem.timestampStart < cur_time.getTimeInMillis() && programItem.timestampEnd > cur_time.getTimeInMillis()) {
                        // Airing means start < captured time < end, and the icon offers playback.
                        // Scheduled programmes show a bin when already subscribed and a bell to
                        // subscribe otherwise; finished ones show neither icon.
                        holder.bellIconImg.setImageDrawable(mContext.getResources().getDrawable(R.drawable.play_archive));
                        holder.bellIconImg.setVisibility(View.VISIBLE);
                    } else if (programItem.timestampStart > cur_time.getTimeInMillis()) {
                        // Запланировано
                        if (User.logged_in) {
                            if (User.checkSubscription(programItem.uid)) {
                                holder.bellIconImg.setImageDrawable(mContext.getResources().getDrawable(R.drawable.bin));
                                holder.bellIconImg.setVisibility(View.VISIBLE);
                                holder.bell.setVisibility(View.VISIBLE);
                            }
                            else {
                                holder.bellIconImg.setImageDrawable(mContext.getResources().getDrawable(R.drawable.bell_broadcast));
                                holder.bellIconImg.setVisibility(View.VISIBLE);
                                holder.bell.setVisibility(View.GONE);
                            }
                        }
                        else {
                            holder.bellIconImg.setImageDrawable(mContext.getResources().getDrawable(R.drawable.bell_broadcast));
                            holder.bellIconImg.setVisibility(View.VISIBLE);
                            holder.bell.setVisibility(View.GONE);
                        }
                    }
                    else {
                        holder.bellIconImg.setVisibility(View.GONE);
                        holder.bell.setVisibility(View.GONE);
                    }
                    // The dot at the start of the progress bar turns red for the focused row and
                    // back to white when focus leaves.
                    holder.thumbStart.setBackground(mContext.getResources().getDrawable(R.drawable.red_circle));
                    fragment.fillLiveCard(programItem);
                    fragment.updateScroll(carousel);
                } else {
                    holder.image.setBorderColor(mContext.getResources().getColor(R.color.BorderGrey));
                    holder.image.setBorderWidthDP(1 * density);
                    holder.focusAnchor.setBackground(null);
                    holder.bellIconImg.setVisibility(View.GONE);

                    holder.thumbStart.setBackground(mContext.getResources().getDrawable(R.drawable.white_circle));
                    if(User.logged_in) {
                        if(User.checkSubscription(programItem.uid))
                            holder.bell.setVisibility(View.VISIBLE);
                        else
                            holder.bell.setVisibility(View.GONE);
                    }
                    else {
                        holder.bell.setVisibility(View.GONE);
                    }
                }
            }
        });

        // Only ACTION_DOWN is acted on. Returning true consumes the key, and returning false lets
        // the default focus search move focus.
        holder.container.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                Garbage.currentEPGPosition(feedItemList);
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    // menu select
                    if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
                        // On the leftmost row, focus goes back to the last focused menu item, or
                        // to menu item 1 when none is recorded.
                        if (listPosition == 0) {
                            if (((MainActivity) mContext).lastMenuFocus != null) {
                                ((MainActivity) mContext).lastMenuFocus.requestFocus();
                            }
                            else {
                                ((MainActivity) mContext).focusMenuItem(1);
                            }
                            return true;
                        } else {
                            // The move is only handled here when this row is the first fully
                            // visible one, with the previous row brought into view 40dp from the
                            // left edge. Otherwise the left neighbour is already on screen and the
                            // default focus search reaches it.
                            if (((LinearLayoutManager) carousel.getLayoutManager()).findFirstCompletelyVisibleItemPosition() == listPosition) {
                                ((LinearLayoutManager) carousel.getLayoutManager()).scrollToPositionWithOffset(listPosition - 1, (int) (40 * density));
                                // The previous row is focused 10ms later, so the scroll can lay it
                                // out first. If findViewHolderForAdapterPosition still returns
                                // null, focus stays where it is.
                                handler.removeCallbacksAndMessages(null);
                                handler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        RecyclerView.ViewHolder previous = carousel.findViewHolderForAdapterPosition(listPosition - 1);
                                        if (previous != null)
                                            previous.itemView.requestFocus();
                                    }
                                }, 10);
                                return true;
                            }
                        }
                    }

                    else if(keyCode == KeyEvent.KEYCODE_DPAD_UP && adapterPosition == 0) {
                        // With adapterPosition at zero, the up key is left to the default focus
                        // search.
                        return false;
                    }

                    else if(keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
                        // The down key is consumed only while blockScrollDown is set; otherwise it
                        // is passed on.
                        return blockScrollDown;
                    }

                }
                return false;
            }
        });


        // Clicks act on the same three states: an airing programme opens LiveActivity, a scheduled
        // one toggles a reminder and a past one does nothing.
        holder.container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Смотрят сейчас
                if (programItem.timestampStart < cur_time.getTimeInMillis() && programItem.timestampEnd > cur_time.getTimeInMillis()) {
                    Intent intent = new Intent(mContext, LiveActivity.class);

                    // The is_plus extra is added only when the fragment reports Plus content;
                    // otherwise LiveActivity gets no extra.
                    if(fragment.isPlus)
                        intent.putExtra("is_plus", true);

                    mContext.startActivity(intent);

                } else if (programItem.timestampStart > cur_time.getTimeInMillis()) {
                    // Запланировано
                    if (User.logged_in) {

                        // When already subscribed, the reminder is deleted, then dropped from
                        // User, and the subscribe bell icon comes back. Errors are ignored, so the
                        // icons stay unchanged on failure.
                        if(User.checkSubscription(programItem.uid)) {

                            ApiZvezdatv apiZvezdatv = ApiZvezdatv.getInstance(mContext);

                            DisposableSingleObserver<JSONObject> delete_notification_request = new DisposableSingleObserver<JSONObject>() {

                                @Override
                                public void onSuccess(JSONObject object) {
                                    if(mContext == null)
                                        return;

                                    User.removeNotification(programItem.uid);
                                    holder.bellIconImg.setImageDrawable(mContext.getResources().getDrawable(R.drawable.bell_broadcast));
                                    holder.bellIconImg.setVisibility(View.VISIBLE);

                                    holder.bell.setVisibility(View.GONE);
                                }

                                @Override
                                public void onError(Throwable e) {

                                }
                            };

                            // is_plus selects the Plus endpoint, and either request is subscribed
                            // on the io scheduler.
                            if(is_plus)
                                apiZvezdatv.deleteNotificationProgramPlus(programItem.uid)
                                        .subscribeOn(Schedulers.io())
                                        .subscribe(delete_notification_request);
                            else
                                apiZvezdatv.deleteNotificationProgram(programItem.uid)
                                        .subscribeOn(Schedulers.io())
                                        .subscribe(delete_notification_request);

                        }

                        else {
                            ApiZvezdatv apiZvezdatv = ApiZvezdatv.getInstance(mContext);

                            DisposableSingleObserver<JSONObject> add_notification_request = new DisposableSingleObserver<JSONObject>() {

                                @Override
                                public void onSuccess(JSONObject object) {
                                    if(mContext == null)
                                        return;

                                    Log.e("SUBSCRIPTION", object.toString());

                                    try {
                                        // The response's result object becomes a
                                        // ContentNotification appended to
                                        // User.contentNotifications. A missing field or parse
                                        // failure only prints the stack trace and leaves the icons
                                        // unchanged.
                                        JSONObject result = object.getJSONObject("result");
                                        User.contentNotifications.add(new ContentNotification(result));

                                        holder.bellIconImg.setImageDrawable(mContext.getResources().getDrawable(R.drawable.bin));
                                        holder.bellIconImg.setVisibility(View.VISIBLE);

                                        holder.bell.setVisibility(View.VISIBLE);
                                    }
                                    catch(JSONException | ParseException e) {
                                        e.printStackTrace();
                                    }
                                }

                                @Override
                                public void onError(Throwable e) {

                                }
                            };

                            if(is_plus)
                                apiZvezdatv.postNotificationProgramPlus(programItem.uid)
                                        .subscribeOn(Schedulers.io())
                                        .subscribe(add_notification_request);
                            else
                                apiZvezdatv.postNotificationProgram(programItem.uid)
                                        .subscribeOn(Schedulers.io())
                                        .subscribe(add_notification_request);
                        }
                    }

                    else {
                        ((MainActivity) mContext).loginCallback = new MainActivity.LoginCallback() {
                            // When not logged in, this callback is stored on MainActivity before
                            // the registration popup opens. After login it reloads the user's
                            // notifications and only then posts the reminder for this programme.
                            @Override
                            public void callback() {

                                User.requestNotifications(mContext, new NotificationCallback() {
                                    @Override
                                    public void callback() {
                                        ApiZvezdatv apiZvezdatv = ApiZvezdatv.getInstance(mContext);

                                        DisposableSingleObserver<JSONObject> add_notification_request = new DisposableSingleObserver<JSONObject>() {

                                            @Override
                                            public void onSuccess(JSONObject object) {
                                                if(mContext == null)
                                                    return;

                                                Log.e("SUBSCRIPTION", object.toString());

                                                try {
                                                    JSONObject result = object.getJSONObject("result");

                                                    // The reloaded notifications may already contain
                                                    // this programme, so it is only appended when not
                                                    // yet present, avoiding a duplicate entry.
                                                    if(!User.checkSubscription(programItem.uid))
                                                        User.contentNotifications.add(new ContentNotification(result));

                                                    holder.bellIconImg.setImageDrawable(mContext.getResources().getDrawable(R.drawable.bin));
                                                    holder.bellIconImg.setVisibility(View.VISIBLE);

                                                    holder.bell.setVisibility(View.VISIBLE);

                                                    // Focus is put back on this row once the reminder
                                                    // has been added after login.
                                                    holder.container.requestFocus();
                                                }
                                                catch(JSONException | ParseException e) {
                                                    e.printStackTrace();
                                                }
                                            }

                                            @Override
                                            public void onError(Throwable e) {

                                            }
                                        };

                                        if(is_plus)
                                            apiZvezdatv.postNotificationProgramPlus(programItem.uid)
                                                    .subscribeOn(Schedulers.io())
                                                    .subscribe(add_notification_request);
                                        else
                                            apiZvezdatv.postNotificationProgram(programItem.uid)
                                                    .subscribeOn(Schedulers.io())
                                                    .subscribe(add_notification_request);

                                    }
                                });
                            }
                        };
                        ((MainActivity) mContext).showRegPopup();
                    }
                }
            }
        });

    }

    @Override
    public int getItemCount() {
        // The count is read from feedItemList each time, so it follows the shared list's current
        // size.
        return feedItemList.size();
    }


    /**
     * Its view fields are filled by ButterKnife.bind in the constructor, and each of the nine ids
     * must exist in epg_item_with_image.
     */
    class CustomViewHolder extends RecyclerView.ViewHolder {
        @BindView(R.id.container) LinearLayout container;
        @BindView(R.id.focusAnchor) FrameLayout focusAnchor;
        @BindView(R.id.image) SelectableRoundedImageView image;
        @BindView(R.id.bellIconImg) ImageView bellIconImg;
        @BindView(R.id.bell) ImageView bell;
        @BindView(R.id.bar_container) FrameLayout bar_container;
        @BindView(R.id.thumbStart) View thumbStart;
        @BindView(R.id.time) TextView time;
        @BindView(R.id.title) TextView title;

        Runnable progress;

        public CustomViewHolder(View view) {
            super(view);
            ButterKnife.bind(this, view);
        }
    }

}
