/*
 * Shows a horizontal row (carousel) of archive items as cards and handles remote-control focus,
 * clicks and D-pad keys for each card. onBindViewHolder sizes each card and attaches listeners.
 * Focus highlights the card, fills the details card through the fragment and may ask for more
 * data. Click opens a program category, reports an item without video, or starts
 * ArchivePlayerActivity. The key listener keeps focus within the row or hands it to the menu or
 * search view. Paging state (isUploading, maxLength) and the item list are public, so whoever
 * loads more data updates them.
 */
package ru.pelvitra.zvezdatv.DataAdapters;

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

import butterknife.BindView;
import butterknife.ButterKnife;

import com.bumptech.glide.Glide;
import com.joooonho.SelectableRoundedImageView;

import java.util.ArrayList;

import ru.pelvitra.zvezdatv.ArchivePlayerActivity;
import ru.pelvitra.zvezdatv.Data.ArchiveItem;
import ru.pelvitra.zvezdatv.Data.Garbage;
import ru.pelvitra.zvezdatv.Fragments.ArchiveInteractionInterface;
import ru.pelvitra.zvezdatv.MainActivity;
import ru.pelvitra.zvezdatv.R;

public class ArchiveItemAdapter extends RecyclerView.Adapter<ArchiveItemAdapter.CustomViewHolder> {

    Boolean hideLogo=false;

    //parent category
    private int parent_count;
    private int parent_position=0;

    private boolean uses_sreenshot=false;
    /**
     * When set, paging and card filling go through this parent adapter with category_id; when
     * null, they go to the fragment directly.
     */
    private ArchiveCategoryAdapter parentAdapter;

    private String category_id="";

    public Runnable regainFocus;

    public void setParentAdapter(ArchiveCategoryAdapter parentAdapter) {
        this.parentAdapter = parentAdapter;
    }

    private View topAnchor;
    private String carouselName;
    private int carouselIcon;

    private String request="";

    //for horizontal recyclers
    RecyclerView carousel = null;

    /**
     * The caller's list object is kept as-is, so items the caller adds later appear here once the
     * adapter is notified; carousel is the RecyclerView showing this row and must use a
     * LinearLayoutManager.
     */
    public ArchiveItemAdapter(Context context, ArrayList<ArchiveItem> feedItemList, ArchiveInteractionInterface fragment, RecyclerView carousel) {
        this.feedItemList = feedItemList;
        this.mContext = context;
        this.fragment=fragment;
        this.carousel=carousel;
        mHandler = new Handler();
    }

    public int current_position=0;

    Handler mHandler = new Handler();

    public int current_page=1;
    public boolean isUploading =false;
    /**
     * Total number of items the source can return; with the default 0 the paging check (maxLength
     * > 20) never passes, so no more data is requested until this is set.
     */
    public int maxLength =0;

    ArchiveInteractionInterface fragment;
    /**
     * When true, DPAD_DOWN is consumed, so focus cannot leave the row downward.
     */
    boolean blockScrollDown =false;
    String requestURL ="";
    /**
     * Selects the focus behaviour: "programs" and "news" have their own branches; any other value
     * only highlights the card and updates the scroll.
     */
    private String type ="programs";


    public final ArrayList<ArchiveItem> feedItemList;
    final Context mContext;

    public void setBlockScrollDown(boolean p)
    {
        blockScrollDown=p;
    }
    public void setRequestURL(String url)
    {
        requestURL=url;
    }
    public void setType(String t){type=t;}
    public void setCategoryId(String id)
    {
        category_id=id;
    }



    @Override
    public CustomViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        // Inflating with a null root means the layout_ attributes on the item layout's root are
        // not applied against the RecyclerView.
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.archive_item, null,false);
        return new CustomViewHolder(view);
    }

    //track last pos
    public int last_position=-1;

    /**
     * All listeners capture the bind-time position and item, so they act on the item this holder
     * was last bound to.
     */
    @Override
    public void onBindViewHolder(final CustomViewHolder customViewHolder, final int position) {
        final ArchiveItem object = feedItemList.get(position);
        Point size=new Point();
        ((Activity)mContext).getWindowManager().getDefaultDisplay().getSize(size); // deprecated
        int width = size.x;
        final float scale = mContext.getResources().getDisplayMetrics().density;
        //change padding
        if (position==0)
            customViewHolder.container.setPadding((int)(mContext.getResources().getDimension(R.dimen.main_screen_left_padding)),0,(int)(15*scale),0);
        else
            customViewHolder.container.setPadding(0,0,(int)(15*scale),0);
        customViewHolder.container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Items treated as program categories are those whose url contains "programs" and
                // for which Garbage.countOfChar(url, '/') is below 3; they open in the fragment
                // instead of the player.
                if (object.url.contains("programs")&& Garbage.countOfChar(object.url,'/')<3){
                    fragment.showCurrentProgram(object);
                }
                else if (object.video_path.equals("")) {
                    ((MainActivity)mContext).showErrorMessage("http://tvchannel.example"+object.url);
                }
                else {
                    Intent intent = new Intent(mContext, ArchivePlayerActivity.class);

                    // The player gets request_url and array_position as well as the item fields.
                    intent.putExtra("item_title",object.title);
                    intent.putExtra("request_url",requestURL);
                    intent.putExtra("array_position",position);
                    intent.putExtra("item_parent_title",object.parent_title);

                    intent.putExtra("item_video",object.video_path);
                    intent.putExtra("item_url",object.url);
                    intent.putExtra("item_preroll",object.preroll);
                    intent.putExtra("item_pauseroll",object.pauseroll);
                    intent.putExtra("item_icon",object.image_16x9);
                    intent.putExtra("item_uid",object.uid);

                    mContext.startActivity(intent);
                }
            }
        });

        customViewHolder.container.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                if (b) {

                    // Highlight: focus background and a white 1dp border; the blur branch below
                    // restores the grey border and hides the play icon.
                    customViewHolder.focusAnchor.setBackgroundResource(R.drawable.focus);
                    customViewHolder.cover.setBorderColor(mContext.getResources().getColor(R.color.White));
                    customViewHolder.cover.setBorderWidthDP(1.0f*scale);
                    current_position = position;

                    ((MainActivity) mContext).lastFragmentFocus = customViewHolder.container;
                    ((MainActivity) mContext).minimizeMenu();


                    // If the focused card is the first visible one, scroll it so it lines up with
                    // the left padding instead of touching the screen edge.
                    if (((LinearLayoutManager)carousel.getLayoutManager()).findFirstVisibleItemPosition()==position)
                        ((LinearLayoutManager)carousel.getLayoutManager()).scrollToPositionWithOffset(position,(int)(mContext.getResources().getDimension(R.dimen.main_screen_left_padding)));

                    if (type.equals("programs"))
                    {
                        if (parentAdapter==null)
                            fragment.fillArchiveCardProg(object,true,"",0);
                        else
                            fragment.fillArchiveCard(object,true,"",0);


                        // Icon choice: a folder for categories, nothing for items without video, a
                        // play icon otherwise.
                        if (object.url.contains("programs")&& Garbage.countOfChar(object.url,'/')<3) {//if this is a category
                            customViewHolder.playIconImg.setImageDrawable(mContext.getResources().getDrawable(R.drawable.folder_archive));
                            customViewHolder.playIcon.setVisibility(View.VISIBLE);
                        }
                        else
                        if (object.video_path.equals("")) {
                            customViewHolder.playIcon.setVisibility(View.GONE);
                        } else {
                            customViewHolder.playIconImg.setImageDrawable(mContext.getResources().getDrawable(R.drawable.play_archive));
                            customViewHolder.playIcon.setVisibility(View.VISIBLE);
                        }



                        //load some next data before end
                        if (position== feedItemList.size()-2 && !isUploading && getItemCount()< maxLength && maxLength >20)
                        {
                            // Without a parent adapter the fragment loads more for this item;
                            // otherwise the parent adapter loads more into this adapter for
                            // category_id.
                            if (parentAdapter==null)
                                fragment.uploadMore(object);
                            else
                                parentAdapter.uploadMore(ArchiveItemAdapter.this,category_id);

                        }
                    }

                    if (type.equals("news")) {
                        fragment.fillArchiveCard(object,true,"",0);
                        if (object.video_path.equals("")) {
                            customViewHolder.playIcon.setVisibility(View.GONE);
                        } else {
                            customViewHolder.playIconImg.setImageDrawable(mContext.getResources().getDrawable(R.drawable.play_archive));
                            customViewHolder.playIcon.setVisibility(View.VISIBLE);
                        }

                        // Same paging rule as programs, but the fragment's uploadMore takes no
                        // item.
                        if (position == feedItemList.size() - 2 && !isUploading  && getItemCount() < maxLength && maxLength >20) {
                            fragment.uploadMore();

                        }
                    }

                    // Called for every focus gain, whatever the type.
                    fragment.updateScroll(carousel);
                } else {

                    customViewHolder.cover.setBorderColor(mContext.getResources().getColor(R.color.BorderGrey));
                    customViewHolder.cover.setBorderWidthDP(1.0f*scale);
                    customViewHolder.focusAnchor.setBackground(null);
                    customViewHolder.playIcon.setVisibility(View.GONE);

                }
            }
        });

        customViewHolder.container.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Returning true consumes the key; returning false lets the default focus search
                // move focus.
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    switch (keyCode) {
                        case KeyEvent.KEYCODE_DPAD_UP:
                            return false;
                        case KeyEvent.KEYCODE_DPAD_RIGHT:
                            //to the right
                            if (last_position!=position)
                                last_position=position;

                            // Moving right from a card beyond the last visible position first
                            // scrolls the row to it and consumes the key.
                            if (position>((LinearLayoutManager)carousel.getLayoutManager()).findLastVisibleItemPosition())
                                if (last_position==position) {
                                    carousel.scrollToPosition(position);
                                    return true;
                                }

                            // On the last card, right is consumed so focus stays in the row.
                            if (position>=getItemCount()-1)
                                return true;
                            return false;
                        case KeyEvent.KEYCODE_DPAD_DOWN:
                            //to the bottom
                            if (blockScrollDown)
                                return true;
                            return false;
                        case KeyEvent.KEYCODE_DPAD_LEFT:
                            //to the left
                            if (position==0)
                            {
                                // At the first card, left goes to the search view for requests
                                // containing "/f/", otherwise to the last focused menu entry or
                                // menu item 0.
                                if (requestURL.contains("/f/"))
                                {
                                    ((Activity)mContext).findViewById(R.id.search).requestFocus();
                                }
                                else
                                {

                                    if (((MainActivity)mContext).lastMenuFocus!=null)
                                        ((MainActivity)mContext).lastMenuFocus.requestFocus();
                                    else
                                        ((MainActivity)mContext).focusMenuItem(0);
                                }
                                return true;
                            } else {
                                // If this card is the first fully visible one, the previous card
                                // may not be laid out yet, so the row is scrolled to put it 40dp
                                // from the left edge and focus is requested 10 ms later.
                                if (((LinearLayoutManager)carousel.getLayoutManager()).findFirstCompletelyVisibleItemPosition()==position){
                                    ((LinearLayoutManager)carousel.getLayoutManager()).scrollToPositionWithOffset(position-1, (int)(40*scale));
                                    // Drops earlier pending focus requests, so repeated presses
                                    // only focus the latest target.
                                    mHandler.removeCallbacksAndMessages(null);
                                    //request focus for the previous item
                                    mHandler.postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            RecyclerView.ViewHolder previous = carousel.findViewHolderForAdapterPosition(position-1);
                                            // The holder can still be null if the previous card is
                                            // not laid out after 10 ms; then focus is not moved.
                                            if (previous!=null)
                                                previous.itemView.requestFocus();}
                                    }, 10);
                                    return true;
                                }
                            }
                    }
                }

                return false;
            }
        });

        // Loads the 16:9 image as a bitmap into the cover, showing the placeholder until it
        // arrives.
        Glide.with(mContext).load(object.image_16x9).asBitmap().placeholder(R.drawable.image_placeholder).into(customViewHolder.cover);

    }

    @Override
    public int getItemCount() {
        return feedItemList.size();
    }

    /**
     * Holds one card's views; the fields are filled by the generated
     * ArchiveItemAdapter$CustomViewHolder_ViewBinding.
     */
    class CustomViewHolder extends RecyclerView.ViewHolder {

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
            // Binding must run in the constructor, because onBindViewHolder uses container, cover
            // and the icons right away.
            ButterKnife.bind(this,view);
        }
    }
}
