/*
 * Feeds a horizontal carousel of archive items: each bound item shows its 16:9 cover, opens the
 * archive player on click when it has a video, and reacts to focus and D-pad keys. Gaining focus
 * updates state in the host fragment and activity (info card, last focused view, menu) and may ask
 * the fragment to load the next page. Key handling moves focus between items and back to the side
 * menu, scrolling the carousel so the target view exists first. The context must be a MainActivity
 * and the carousel must use a LinearLayoutManager, since both are cast without checks.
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
import android.widget.LinearLayout;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.bumptech.glide.Glide;
import com.joooonho.SelectableRoundedImageView;

import java.util.ArrayList;

import ru.pelvitra.zvezdatv.ArchivePlayerActivity;
import ru.pelvitra.zvezdatv.Data.ArchiveItem;
import ru.pelvitra.zvezdatv.Data.Garbage;
import ru.pelvitra.zvezdatv.Fragments.MainFragment;
import ru.pelvitra.zvezdatv.MainActivity;
import ru.pelvitra.zvezdatv.R;

public class MainScreenArchiveItemAdapter extends RecyclerView.Adapter<MainScreenArchiveItemAdapter.CustomViewHolder> {
    /**
     * The list passed in is stored as is, so the count and every bind read that same list object.
     */
    public final ArrayList<ArchiveItem> feedItemList;

    public final Context mContext;

    MainFragment fragment;
    /**
     * When true, focus passes false plus carouselName and carouselIcon to fillArchiveCard;
     * otherwise it passes true with an empty name and icon 0.
     */
    Boolean hideLogo = false;
    int carouselIcon;
    String carouselName;

    private ArchiveCategoryAdapter parentAdapter;

    private int parent_count;
    private int parent_position = 0;

    private View topAnchor;

    private boolean uses_sreenshot = false;

    private String category_id = "";
    private String  request = "";

    RecyclerView  carousel = null;

    /**
     * Bind-time position of the item that most recently gained focus.
     */
    public int current_position = 0;

    Handler mHandler = new Handler();

    public int current_page = 1;

    /**
     * Pagination guard read on focus: while true, no further page request is made.
     */
    public boolean isUploading = false;

    /**
     * Total number of items available. Pages are requested only while getItemCount is below it, so
     * while it stays 0 nothing is loaded.
     */
    public int maxLength = 0;


    /**
     * Returned from the down-key handler: true consumes the key so focus does not move down out of
     * the carousel.
     */
    boolean blockScrollDown = false;
    /**
     * Passed to the player as request_url, together with the clicked item's list position.
     */
    String requestURL = "";


    public void setBlockScrollDown(boolean blockScrollDown) {
        this.blockScrollDown = blockScrollDown;
    }

    public void setRequestURL(String requestURL) {
        this.requestURL = requestURL;
    }

    public String getRequestURL() {
        return requestURL;
    }

    /**
     * Short form: hideLogo stays false, and no category name or icon is set.
     */
    public MainScreenArchiveItemAdapter(Context context, ArrayList<ArchiveItem> feedItemList, MainFragment fragment, RecyclerView carousel) {
        this.feedItemList = feedItemList;
        this.mContext = context;
        this.fragment = fragment;

        this.carousel = carousel;

    }

    public MainScreenArchiveItemAdapter(Context context, ArrayList<ArchiveItem> feedItemList, MainFragment fragment, String categoryName, int categoryIcon, boolean hideLogo, RecyclerView carousel) {
        this.feedItemList = feedItemList;
        this.mContext = context;
        this.fragment = fragment;
        this.hideLogo = hideLogo;

        this.carouselName = categoryName;
        this.carouselIcon = categoryIcon;

        this.carousel = carousel;

    }


    @Override
    public CustomViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.archive_item, null, false);

        CustomViewHolder viewHolder = new CustomViewHolder(view);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(final CustomViewHolder viewHolder, final int position) {
        // The listeners below capture position as it is at bind time.
        final ArchiveItem object = feedItemList.get(position);

        Point p = new Point();
        ((Activity)mContext).getWindowManager().getDefaultDisplay().getSize(p);
        int displayWidth = p.x;


        final float scale = mContext.getResources().getDisplayMetrics().density;

        // Only the first item gets the screen's left padding. Every item gets a 15 dp right gap
        // converted to pixels with the density, e.g. 15 × 2.0 = 30 px at density 2.
        if (position == 0){
            viewHolder.container.setPadding((int)mContext.getResources().getDimension(R.dimen.main_screen_left_padding), 0, (int)(15*scale), 0);
        }else{
            viewHolder.container.setPadding(0,0,(int)(15*scale),0);
        }


        viewHolder.container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Items without a video path cannot be played, so a click shows an error built
                // from the item url instead of opening the player.
                if (object.video_path.equals("")){
                    ((MainActivity)mContext).showErrorMessage("http://tvchannel.example" + object.url);
                }else{
                    // The player gets the request URL and position, plus the item's title, parent
                    // title, video, url, rolls, icon and uid as extras.
                    Intent player = new Intent(mContext, ArchivePlayerActivity.class);

                    player.putExtra("request_url", requestURL);
                    player.putExtra("array_position", position);


                    player.putExtra("item_title", object.title);
                    player.putExtra("item_parent_title", object.parent_title);
                    player.putExtra("item_video", object.video_path);
                    player.putExtra("item_url", object.url);
                    player.putExtra("item_preroll", object.preroll);
                    player.putExtra("item_pauseroll", object.pauseroll);
                    player.putExtra("item_icon", object.image_16x9);
                    player.putExtra("item_uid", object.uid);

                    mContext.startActivity(player);
                }
            }
        });

        viewHolder.container.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {

                    viewHolder.focusAnchor.setBackgroundResource(R.drawable.focus);

                    viewHolder.cover.setBorderColor(mContext.getResources().getColor(R.color.White));

                    viewHolder.cover.setBorderWidthDP(1*scale);



                    // Focus records this position here and this view on the activity, then
                    // minimizes the activity's menu.
                    current_position = position;

                    ((MainActivity)mContext).lastFragmentFocus = viewHolder.container;

                    ((MainActivity)mContext).minimizeMenu();

                    // If the focused item is the leftmost visible one, the carousel is realigned
                    // so it sits the left-padding distance from the edge.
                    if (((LinearLayoutManager)carousel.getLayoutManager()).findFirstVisibleItemPosition() == position){
                        ((LinearLayoutManager)carousel.getLayoutManager()).scrollToPositionWithOffset(position, (int)mContext.getResources().getDimension(R.dimen.main_screen_left_padding));
                    }



                    // The live card is hidden before the archive card is filled with this item.
                    fragment.hideLiveCard();

                    if (hideLogo) {
                        fragment.fillArchiveCard(object, false, carouselName, carouselIcon);
                    }else{
                        fragment.fillArchiveCard(object, true,"",0);
                    }

                    // The play icon is shown only on a focused item that has a video.
                    if (object.video_path.equals("")){
                        viewHolder.playIcon.setVisibility(View.GONE);
                    }else{
                        viewHolder.playIcon.setVisibility(View.VISIBLE);
                    }


                    // Load the next page when focus reaches the second-to-last item
                    if (position == feedItemList.size()-2 &&  !isUploading && getItemCount() < maxLength){
                        // Example: with 20 items loaded and maxLength 50, focusing position 18
                        // requests the next page if isUploading is false. With 50 items loaded,
                        // nothing is requested.
                        fragment.uploadMore(MainScreenArchiveItemAdapter.this);
                    }

                    fragment.updateScroll(carousel);


                } else {

                    // Losing focus restores the grey border, drops the focus background and hides
                    // the play icon.
                    viewHolder.cover.setBorderColor(mContext.getResources().getColor(R.color.BorderGrey));
                    viewHolder.cover.setBorderWidthDP(1*scale);

                    viewHolder.focusAnchor.setBackground(null);
                    viewHolder.playIcon.setVisibility(View.GONE);

                }
            }
        });


        viewHolder.container.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {

                // Only key-down events are handled; 21, 22 and 20 are Android's D-pad left, right
                // and down key codes.
                if (event.getAction() == KeyEvent.ACTION_DOWN){
                    if (keyCode == 21) {

                        // Left on the first item leaves the carousel for the side menu: it focuses
                        // the activity's last focused menu view if there is one, else menu item 1,
                        // and consumes the key.
                        if (position == 0){
                            if (((MainActivity)mContext).lastMenuFocus != null){
                                ((MainActivity)mContext).lastMenuFocus.requestFocus();
                            }else{
                                ((MainActivity)mContext).focusMenuItem(1);
                            }

                            return true;

                        }else{

                            // When this item is already the first fully visible one, the previous
                            // item may not be laid out yet. The list is scrolled to place it scale
                            // × 40 px from the left before focusing it.
                            if (((LinearLayoutManager)carousel.getLayoutManager()).findFirstCompletelyVisibleItemPosition() == position){

                                ((LinearLayoutManager)carousel.getLayoutManager()).scrollToPositionWithOffset(position - 1, (int)(scale*40));

                                // Focus the previous item once the scroll has laid it out
                                mHandler.removeCallbacksAndMessages(null);
                                // The handler is shared by every holder of this adapter, so
                                // clearing it first drops a focus request still pending from an
                                // earlier press. If the holder is still null after 10 ms, nothing
                                // is focused.
                                mHandler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        RecyclerView.ViewHolder previous = carousel.findViewHolderForAdapterPosition(position-1);
                                        if (previous != null) {
                                            previous.itemView.requestFocus();
                                        }
                                    }
                                }, 10);


                                return  true;

                            }
                        }

                        // Returning false lets the default focus search move left.
                        return  false;

                    }else if (keyCode == 22){

                        // Right on the last item is consumed so focus stays on it.
                        if (position < getItemCount()-1) {


                            if (last_position != position) {
                                last_position = position;
                            }


                            // An item beyond the last visible position is scrolled into view and
                            // the key consumed.
                            if (position > ((LinearLayoutManager) carousel.getLayoutManager()).findLastVisibleItemPosition() && last_position == position) {

                                carousel.scrollToPosition(position);
                                return true;
                            }

                            // Otherwise the key is consumed when Garbage.calculateLeftOffset of
                            // the container is below 75, and passed on to default focus search
                            // when it is 75 or more.
                            if (Garbage.calculateLeftOffset(viewHolder.container) < 75) {
                                return true;
                            } else {
                                return false;
                            }
                        }else{
                            return  true;
                        }

                    }else if (keyCode == 20){

                        Log.e("FOCUS", "blockScrollDown = "+String.valueOf(blockScrollDown));
                        return blockScrollDown;

                    }
                }

                return false;
            }
        });

        // Glide decodes the 16:9 image as a bitmap into the cover, showing the placeholder until
        // it loads.
        Glide.with(mContext)
                .load(object.image_16x9)
                .asBitmap()
                .placeholder(R.drawable.image_placeholder)
                .into(viewHolder.cover);
    }

    @Override
    public int getItemCount() {

        // The live list size, which the pagination check also compares with maxLength.
        return feedItemList.size();

    }


    /**
     * ButterKnife.bind fills these fields through the matching ViewBinding class. The fields
     * therefore stay non-private, and their ids must exist in the archive_item layout.
     */
    class CustomViewHolder extends RecyclerView.ViewHolder {
        @BindView(R.id.img)
        SelectableRoundedImageView cover;

        @BindView(R.id.focusAnchor)
        FrameLayout focusAnchor;

        @BindView(R.id.playIcon)
        FrameLayout playIcon;

        @BindView(R.id.container)
        LinearLayout container;

        public CustomViewHolder(View view) {
            super(view);
            ButterKnife.bind(this, view);

        }
    }


    public Runnable regainFocus;

    /**
     * Starts at -1, so the first right-key press always records the pressed position.
     */
    public int last_position = -1;


}
