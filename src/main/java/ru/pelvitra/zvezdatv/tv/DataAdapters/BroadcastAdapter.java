/*
 * Binds a horizontal carousel of live broadcasts for a D-pad interface, attaching click, focus and
 * key listeners per cell and loading covers with Glide. Comparing broadcastStartTimestamp with the
 * current time splits each cell's behavior. Started broadcasts open the archive player. Future
 * ones toggle a notification subscription through the API singleton on the RxJava io scheduler and
 * keep the shared User notification list in step. Guests get a loginCallback stored on
 * MainActivity before the registration popup opens; that callback runs User.requestNotifications
 * and then subscribes. Focus fills the fragment's info card, picks a bell, bin or play badge, and
 * asks the fragment for more items near the end of the list.
 */
package ru.pelvitra.zvezdatv.tv.DataAdapters;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Point;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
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
import ru.pelvitra.zvezdatv.tv.Fragments.BroadcastsFragment;
import ru.pelvitra.zvezdatv.tv.MainActivity;

public class BroadcastAdapter extends RecyclerView.Adapter<BroadcastAdapter.CustomViewHolder> {

    /**
     * The constructor keeps the caller's list reference, and getItemCount reads it directly, so
     * items appended by the fragment become visible once it notifies the adapter.
     */
    public final ArrayList<Broadcast> feedItemList;
    private final Context mContext;
    private BroadcastsFragment fragment;
    private int parent_count;
    private View topAnchor;
    /**
     * Starts at -1, so D-pad up is not consumed until setParentPosition(0) marks this as the top
     * row.
     */
    private int parent_position = -1;
    private boolean uses_sreenshot = false;
    private String category_id = "";
    private String request = "";
    private ArchiveCategoryAdapter parentAdapter;

    /**
     * Used for layout-manager queries, scrolling, finding neighbour holders and the fragment's
     * updateScroll.
     */
    RecyclerView carousel = null;
    public int current_position = 0;
    Handler mHandler = new Handler();
    public int current_page = 1;

    /**
     * Read-only here. While true, focusing the second-to-last cell does not request another page.
     */
    public boolean isUploading = false;

    /**
     * Total broadcasts available. Paging is requested only while the list is shorter than this
     * value.
     */
    public int maxLength = 0;

    /**
     * Forwarded to the player as "request_url"; readable through getRequestURL.
     */
    private String requestURL = "";

    /**
     * Returned as the DPAD_DOWN result, so true keeps focus inside this row.
     */
    boolean blockScrollDown = false;

    private int last_position = -1;

    public void setBlockScrollDown(boolean blockScrollDown) {
        this.blockScrollDown=blockScrollDown;
    }

    public void setRequestURL(String requestURL){
        this.requestURL=requestURL;
    }

    public void setCategoryId(String category_id) {
        this.category_id = category_id;
    }

    public void setParentPosition(int parent_position){
        this.parent_position = parent_position;
    }

    public String getRequestURL() {
        return this.requestURL;
    }

    public RecyclerView getCarousel(){
        return this.carousel;
    }

    public BroadcastAdapter(Context context, ArrayList<Broadcast> feedItemList, BroadcastsFragment fragment, RecyclerView carousel) {
        this.feedItemList = feedItemList;
        this.mContext = context;
        this.fragment = fragment;
        this.carousel = carousel;
    }

    @NonNull
    @Override
    public CustomViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        // A null parent means the root's layout_ attributes from the XML are not applied; the
        // layout manager's default params are used.
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.broadcast_item, null, false);
        CustomViewHolder viewHolder = new CustomViewHolder(view);
        return viewHolder;
    }

    class CustomViewHolder extends RecyclerView.ViewHolder {
        SelectableRoundedImageView cover;
        FrameLayout focusAnchor;
        LinearLayout container;
        FrameLayout playIcon;
        ImageView playIconImg;
        ImageView notificationIcon;

        public CustomViewHolder(View view) {
            super(view);
            cover = (SelectableRoundedImageView) view.findViewById(R.id.img);
            focusAnchor = (FrameLayout) view.findViewById(R.id.focusAnchor);
            playIcon = (FrameLayout) view.findViewById(R.id.playIcon);
            container = (LinearLayout) view.findViewById(R.id.container);
            notificationIcon = (ImageView) view.findViewById(R.id.notification_icon);
            playIconImg = (ImageView) view.findViewById(R.id.playIconImg);
        }

    }

    @Override
    public void onBindViewHolder(CustomViewHolder viewHolder, final int i) {
        // Captured by the lambdas and the Rx observers below, which all act on the broadcast bound
        // at position i.
        Broadcast object = feedItemList.get(i);

        Point size = new Point();
        ((Activity) mContext).getWindowManager().getDefaultDisplay().getSize(size);
        int width = size.x;
        Resources r = mContext.getResources();
        float pixel = r.getDisplayMetrics().density;
        // 15 dp in pixels; with density 1.5 this gives (int) 22.5 = 22 px of right gap.
        int offset = (int) (15 * pixel);

        // The first cell also gets the screen's left padding. Other cells reset it explicitly
        // because holders are recycled.
        if (i == 0) {
            viewHolder.container.setPadding((int)mContext.getResources().getDimension(R.dimen.main_screen_left_padding),0,offset,0);
        } else {
            viewHolder.container.setPadding(0,0,offset,0);
        }

        //Обработчик нажатия
        viewHolder.container.setOnClickListener((view) -> {
            Calendar calendar = Calendar.getInstance();

            // Both sides are epoch milliseconds. A start time already passed means the broadcast
            // is live or over, so it is opened rather than subscribed to.
            if (object.broadcastStartTimestamp < calendar.getTimeInMillis()) {
                // An error is shown when there is no stream URL, or when the broadcast has ended
                // and there is no recorded video path. Otherwise the player is started with
                // broadcast_url as its video.
                if (object.broadcast_url.isEmpty() || (object.broadcast_date_end.before(new Date()) && object.video_path.isEmpty())) {
                    ((MainActivity)mContext).showErrorMessage( "http://tv-channel.example"+ object.url);
                } else {
                    Intent addAccountIntent = new Intent(mContext, ArchivePlayerActivity.class);
                    addAccountIntent.putExtra("request_url", requestURL);
                    addAccountIntent.putExtra("array_position", i );
                    addAccountIntent.putExtra("item_title", object.title);
                    addAccountIntent.putExtra("item_video", object.broadcast_url);
                    addAccountIntent.putExtra("item_url", object.url);
                    addAccountIntent.putExtra("item_preroll", object.broadcast_preroll);
                    addAccountIntent.putExtra("item_icon", object.image_16x9);
                    addAccountIntent.putExtra("item_uid", object.uid);
                    // The broadcast status is passed along with the item fields so the player
                    // receives it with the rest.
                    addAccountIntent.putExtra("item_status",object.broadcast_status);
                    mContext.startActivity(addAccountIntent);
                }
            } else {
                // Future broadcast: logged-in users toggle their subscription. A user already
                // subscribed is unsubscribed, otherwise subscribed.
                if (User.logged_in) {
                    if (User.checkSubscription(object.uid)) {
                        ApiZvezdatv api = ApiZvezdatv.getInstance(mContext);
                        api.deleteNotificationBroadcast(object.uid).subscribeOn(Schedulers.io()).subscribe(new DisposableSingleObserver<JSONObject>() {
                            @Override
                            public void onSuccess(@NonNull JSONObject response) {
                                if (mContext == null) return;
                                // On a successful delete the subscription leaves the shared list
                                // and the cell switches back to the bell badge with the
                                // notification marker hidden.
                                User.removeNotification(object.uid);
                                viewHolder.playIconImg.setImageDrawable(mContext.getResources().getDrawable(R.drawable.bell_broadcast));
                                viewHolder.playIconImg.setVisibility(View.VISIBLE);
                                viewHolder.notificationIcon.setVisibility(View.INVISIBLE);
                            }

                            @Override
                            public void onError(@NonNull Throwable e) { }
                        });
                    } else {
                        ApiZvezdatv api = ApiZvezdatv.getInstance(mContext);
                        api.postNotificationBroadcast(object.uid).subscribeOn(Schedulers.io()).subscribe(new DisposableSingleObserver<JSONObject>() {
                            @Override
                            public void onSuccess(@NonNull JSONObject response) {
                                if (mContext == null) return;
                                try {
                                    // The server's "result" object becomes a ContentNotification.
                                    // If it is missing or cannot be parsed, nothing is added and
                                    // the badge is not changed.
                                    JSONObject d = response.getJSONObject("result");
                                    User.contentNotifications.add(new ContentNotification(d));
                                    // The bin badge now offers to remove the subscription on the
                                    // next click, and the marker shows that it exists.
                                    viewHolder.playIconImg.setImageDrawable(mContext.getResources().getDrawable(R.drawable.bin));
                                    viewHolder.playIconImg.setVisibility(View.VISIBLE);
                                    viewHolder.notificationIcon.setVisibility(View.VISIBLE);
                                } catch (JSONException | ParseException e) {
                                    e.printStackTrace();
                                }
                            }

                            @Override
                            public void onError(@NonNull Throwable e) { }
                        });
                    }
                } else {
                    ((MainActivity) mContext).loginCallback = () -> User.requestNotifications(mContext, () -> {
                        ApiZvezdatv api = ApiZvezdatv.getInstance(mContext);
                        api.postNotificationBroadcast(object.uid).subscribeOn(Schedulers.io()).subscribe(new DisposableSingleObserver<JSONObject>() {
                            @Override
                            public void onSuccess(@NonNull JSONObject response) {
                                if (mContext == null) return;
                                try {
                                    JSONObject d = response.getJSONObject("result");
                                    // The refreshed notification list may already contain this
                                    // broadcast, so it is added only when absent, avoiding a
                                    // duplicate entry.
                                    if (!User.checkSubscription(object.uid))
                                        User.contentNotifications.add(new ContentNotification(d));
                                    viewHolder.playIconImg.setImageDrawable(mContext.getResources().getDrawable(R.drawable.bin));
                                    viewHolder.playIconImg.setVisibility(View.VISIBLE);
                                    viewHolder.notificationIcon.setVisibility(View.VISIBLE);
                                    // Focus returns to this cell after the login flow.
                                    viewHolder.container.requestFocus();
                                } catch (JSONException | ParseException e) {
                                    e.printStackTrace();
                                }
                            }

                            @Override
                            public void onError(@NonNull Throwable e) { }
                        });
                    });
                    ((MainActivity) mContext).showRegPopup();
                }
            }
        });

        // Reset on every bind because holders are recycled. The focus listener sets the marker
        // again from the current subscription state.
        viewHolder.notificationIcon.setVisibility(View.INVISIBLE);

        //Обработчик на получение фокуса
        viewHolder.container.setOnFocusChangeListener((view, bool) -> {
            if (bool) {
                viewHolder.focusAnchor.setBackgroundResource(R.drawable.focus);
                viewHolder.cover.setBorderColor(mContext.getResources().getColor(R.color.White));
                viewHolder.cover.setBorderWidthDP(1.0f * pixel);
                current_position = i;
                ((MainActivity) mContext).lastFragmentFocus = viewHolder.container;
                ((MainActivity) mContext).minimizeMenu();

                // Every broadcast card carries the live-broadcast label and icon.
                fragment.fillArchiveCard(object, true, "Прямая трансляция", R.drawable.broadcasts);

                Calendar calendar = Calendar.getInstance();

                // Future broadcast: the badge offers the next click action. The bin means
                // subscribed, the bell means not subscribed or not logged in.
                if (object.broadcastStartTimestamp > calendar.getTimeInMillis()) {
                    viewHolder.playIcon.setVisibility(View.VISIBLE);
                    if (User.logged_in) {
                        if (User.checkSubscription(object.uid)) {
                            viewHolder.playIconImg.setImageDrawable(mContext.getResources().getDrawable(R.drawable.bin));
                            viewHolder.playIconImg.setVisibility(View.VISIBLE);
                            viewHolder.notificationIcon.setVisibility(View.VISIBLE);
                        } else {
                            viewHolder.playIconImg.setImageDrawable(mContext.getResources().getDrawable(R.drawable.bell_broadcast));
                            viewHolder.playIconImg.setVisibility(View.VISIBLE);
                            viewHolder.notificationIcon.setVisibility(View.INVISIBLE);
                        }
                    } else {
                        viewHolder.playIconImg.setImageDrawable(mContext.getResources().getDrawable(R.drawable.bell_broadcast));
                        viewHolder.playIconImg.setVisibility(View.VISIBLE);
                        viewHolder.notificationIcon.setVisibility(View.INVISIBLE);
                    }
                } else {
                    // Started broadcast: the play badge is hidden under exactly the condition
                    // where a click would show the error message.
                    viewHolder.playIconImg.setImageDrawable(mContext.getResources().getDrawable(R.drawable.play_archive));

                    if (object.broadcast_url.isEmpty() || (object.broadcast_date_end.before(new Date()) && object.video_path.isEmpty())) {
                        viewHolder.playIcon.setVisibility(View.GONE);
                    } else {
                        viewHolder.playIcon.setVisibility(View.VISIBLE);
                    }

                    // The marker still reflects an existing subscription after the broadcast has
                    // started.
                    if (User.logged_in && User.checkSubscription(object.uid)) viewHolder.notificationIcon.setVisibility(View.VISIBLE);
                    else viewHolder.notificationIcon.setVisibility(View.INVISIBLE);
                }

                // Example: with 10 items, focusing index 8 requests more when fewer than maxLength
                // are loaded and no upload is running. The fragment receives this adapter so it
                // knows which row to extend.
                if (i == feedItemList.size()-2 && !isUploading)
                    if (this.getItemCount() < maxLength) {
                        fragment.uploadMore(this);
                    }

                fragment.updateScroll(carousel);
            } else {
                // Losing focus clears the frame, restores the grey border at the same width and
                // hides the badge.
                viewHolder.focusAnchor.setBackground(null);
                viewHolder.cover.setBorderColor(mContext.getResources().getColor(R.color.BorderGrey));
                viewHolder.cover.setBorderWidthDP(1.0f * pixel);
                viewHolder.playIcon.setVisibility(View.GONE);
            }
        });

        viewHolder.container.setOnKeyListener((v, keyCode, event) -> {
            // Only key-down is handled; other actions fall through to the final false.
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                switch (keyCode) {
                    case KeyEvent.KEYCODE_DPAD_LEFT:
                        if (i == 0) {
                            // At the first cell, left returns to the last focused menu item, or to
                            // menu item 1 if none is recorded. The key is always consumed.
                            if (((MainActivity) mContext).lastMenuFocus != null) {
                                ((MainActivity) mContext).lastMenuFocus.requestFocus();
                            } else {
                                ((MainActivity) mContext).focusMenuItem(1);
                            }
                            return true;
                        } else {
                            // When this cell is the first fully visible one, the previous cell is
                            // scrolled in at a 40 dp offset. Its holder is focused after 10 ms,
                            // once layout has had a chance to create it; a null holder means
                            // nothing is focused. Otherwise the key returns false and default
                            // focus search moves left.
                            if (((LinearLayoutManager) carousel.getLayoutManager()).findFirstCompletelyVisibleItemPosition() == i) {
                                ((LinearLayoutManager) carousel.getLayoutManager()).scrollToPositionWithOffset(i - 1, (int) (40 * pixel));
                                // Any focus move still pending from an earlier press is cancelled,
                                // so only the latest one runs.
                                mHandler.removeCallbacksAndMessages(null);
                                mHandler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        RecyclerView.ViewHolder previous = carousel.findViewHolderForAdapterPosition(i - 1);
                                        if (previous != null) previous.itemView.requestFocus();
                                    }
                                }, 10);

                                return true;
                            } else return false;
                        }

                    case KeyEvent.KEYCODE_DPAD_RIGHT:
                        // The last cell consumes right at once so focus cannot leave the row past
                        // its end.
                        if (i >= getItemCount()-1) return true;

                        if (last_position != i) {
                            last_position = i;
                        }
                        // A cell beyond the last visible position is scrolled into view and the
                        // key is consumed.
                        if ((i > ((LinearLayoutManager) carousel.getLayoutManager()).findLastVisibleItemPosition()) && last_position == i) {
                            carousel.scrollToPosition(i);
                            return true;
                        } else {
                            // The key is consumed when Garbage.calculateLeftOffset for this cell
                            // is below 37.5 dp, which is 75 px at density 2. Otherwise default
                            // focus search moves right.
                            if (Garbage.calculateLeftOffset(viewHolder.container) < 37.5 * pixel) return true;
                            else return false;
                        }

                    case KeyEvent.KEYCODE_DPAD_UP:
                        // Only a row marked with parent position 0 blocks up; with the default -1
                        // the key falls through.
                        if (parent_position == 0) {
                            return true;
                        }
                        break;

                    case KeyEvent.KEYCODE_DPAD_DOWN:
                        // Whether down is consumed depends only on the value set through
                        // setBlockScrollDown.
                        return blockScrollDown;
                    default:
                        break;
                }
            }

            return false;
        });


        // The cover is reloaded with a placeholder on every bind, so a recycled holder shows the
        // new item's image and never a stale one.
        Glide.with(mContext).load(object.image_16x9).placeholder(R.drawable.image_placeholder).into(viewHolder.cover);
    }

    @Override
    public int getItemCount() {
        return feedItemList.size();
    }


    public Runnable regainFocus;
}
