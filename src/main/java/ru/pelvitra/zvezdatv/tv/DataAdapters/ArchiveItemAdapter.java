/*
 * Binds a horizontal carousel of archive items for a D-pad interface. Each cell shows a cover
 * loaded by Glide, and onBindViewHolder attaches click, focus and key listeners that capture the
 * bound position. Gaining focus records current_position, fills the host fragment's info card and
 * shows a play or folder badge. When the second-to-last cell gains focus, it asks for the next
 * page, through the fragment or through the parent category adapter when setParentAdapter was
 * called. Callers that load pages must keep the list, isUploading and maxLength current. Key
 * handling moves focus out to the menu or search at the left edge and scrolls so the focused cell
 * stays visible.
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

import java.util.ArrayList;

import ru.pelvitra.zvezdatv.R;
import ru.pelvitra.zvezdatv.common.Data.ArchiveItem;
import ru.pelvitra.zvezdatv.common.Data.Garbage;
import ru.pelvitra.zvezdatv.tv.ArchivePlayerActivity;
import ru.pelvitra.zvezdatv.tv.Fragments.ArchiveInteractionInterface;
import ru.pelvitra.zvezdatv.tv.MainActivity;

public class ArchiveItemAdapter extends RecyclerView.Adapter<ArchiveItemAdapter.CustomViewHolder> {

    /**
     * The constructor stores the caller's list reference, so pages appended to it by the caller
     * show up through getItemCount once the adapter is notified.
     */
    public final ArrayList<ArchiveItem> feedItemList;
    final Context mContext;
    ArchiveInteractionInterface fragment;
    /**
     * Only "programs" and "news" have branches in the focus listener. Any other value still
     * records focus and scrolls, but fills no card, shows no badge and never pages.
     */
    private String type = "programs";
    private int parent_count;
    private View topAnchor;
    private String carouselName;
    private int carouselIcon;
    Boolean hideLogo = false;
    /**
     * Row index within the parent screen. Value 0 makes D-pad up consumed, so focus cannot leave
     * the top row upward.
     */
    protected int parent_position = 0;
    private boolean uses_sreenshot = false;
    private String category_id = "";
    private String request = "";
    /**
     * When null, program cards go to fillArchiveCardProg and paging goes to
     * fragment.uploadMore(object). When set, cards use fillArchiveCard and paging goes to the
     * parent with this adapter and category_id.
     */
    private ArchiveCategoryAdapter parentAdapter;

    RecyclerView carousel = null;
    public int current_position = 0;
    /**
     * removeCallbacksAndMessages(null) on this handler cancels any pending delayed focus move
     * before a new one is posted.
     */
    Handler mHandler = new Handler();
    public int current_page = 1;

    /**
     * Read-only here and set by whoever loads pages. While true, focusing the second-to-last cell
     * again does not start a second page request.
     */
    public boolean isUploading = false;

    /**
     * Total items available from the source. Paging happens only while the list is shorter than
     * this and the value is above 20.
     */
    public int maxLength = 0;

    public void setParentAdapter(ArchiveCategoryAdapter parentAdapter) {
        this.parentAdapter = parentAdapter;
    }

    /**
     * Returned as the DPAD_DOWN result, so true consumes the key and keeps focus in this row.
     */
    boolean blockScrollDown = false;

    public void setBlockScrollDown(boolean blockScrollDown) {
        this.blockScrollDown=blockScrollDown;
    }

    /**
     * Forwarded to the player as "request_url"; containing "/f/" also sends left-edge focus to the
     * search view.
     */
    String requestURL = "";

    public void setRequestURL(String requestURL){
        this.requestURL=requestURL;
    }

    public int last_position = -1;

    public void setType(String type){
        this.type = type;
    }


    public void setCategoryId(String category_id) {
        this.category_id = category_id;
    }

    public void setParentPosition(int parent_position){
        this.parent_position = parent_position;
    }

    public ArchiveItemAdapter(Context context, ArrayList<ArchiveItem> feedItemList, ArchiveInteractionInterface fragment, RecyclerView carousel) {
        this.feedItemList = feedItemList;
        this.mContext = context;
        this.fragment = fragment;
        this.carousel = carousel;
        mHandler = new Handler();
    }

    @NonNull
    @Override
    public CustomViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        // Inflating with a null parent means the root's layout_ attributes from the XML are not
        // applied; the layout manager's default params are used.
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.archive_item, null, false);
        CustomViewHolder viewHolder = new CustomViewHolder(view);
        return viewHolder;
    }

    class CustomViewHolder extends RecyclerView.ViewHolder {
        SelectableRoundedImageView cover;
        FrameLayout focusAnchor;
        LinearLayout container;
        FrameLayout playIcon;
        ImageView playIconImg;

        public CustomViewHolder(View view) {
            super(view);
            cover = (SelectableRoundedImageView) view.findViewById(R.id.img);
            focusAnchor = (FrameLayout) view.findViewById(R.id.focusAnchor);
            playIcon = (FrameLayout) view.findViewById(R.id.playIcon);
            playIconImg = (ImageView) view.findViewById(R.id.playIconImg);
            container = (LinearLayout) view.findViewById(R.id.container);
        }

    }

    @Override
    public void onBindViewHolder(CustomViewHolder viewHolder, final int i) {
        // Declared final so the click, focus and key lambdas below all refer to the item bound at
        // position i.
        final ArchiveItem object = feedItemList.get(i);

        Point size = new Point();
        ((Activity) mContext).getWindowManager().getDefaultDisplay().getSize(size);
        int width = size.x;
        Resources r = mContext.getResources();
        // density converts dp to px: with density 2.0, offset = 15 * 2 = 30 px of right gap
        // between cells.
        float pixel = r.getDisplayMetrics().density;
        int offset = (int) (15 * pixel);

        // The first cell also gets the screen's left padding so the row lines up with the page
        // edge. The else branch resets padding because recycled holders keep their old padding.
        if (i == 0) {
            viewHolder.container.setPadding((int)mContext.getResources().getDimension(R.dimen.main_screen_left_padding),0,offset,0);
        } else {
            viewHolder.container.setPadding(0,0,offset,0);
        }

        //Обработчик нажатия
        viewHolder.container.setOnClickListener((view)-> {
            // Items whose url lacks "programs", or whose Garbage.countOfChar result for '/' is
            // above 2, are treated as playable entries; the rest are program folders opened
            // through showCurrentProgram.
            if (!object.url.contains("programs") || Garbage.countOfChar(object.url, '/') > 2) {
                // With no video path the activity shows an error message built from a fixed site
                // prefix plus the item url, and the player is not started.
                if (object.video_path.equals("")) {
                    ((MainActivity)mContext).showErrorMessage( "http://tv-channel.example"+ object.url);
                } else {
                    // The player gets the item's fields plus requestURL and this position i.
                    Intent addAccountIntent = new Intent(mContext, ArchivePlayerActivity.class);
                    addAccountIntent.putExtra("item_title", object.title);
                    addAccountIntent.putExtra("request_url", requestURL);
                    addAccountIntent.putExtra("array_position", i );
                    addAccountIntent.putExtra("item_parent_title", object.parent_title);
                    addAccountIntent.putExtra("item_video", object.video_path);
                    addAccountIntent.putExtra("item_url", object.url);
                    addAccountIntent.putExtra("item_preroll", object.preroll);
                    addAccountIntent.putExtra("item_pauseroll", object.pauseroll);
                    addAccountIntent.putExtra("item_icon", object.image_16x9);
                    addAccountIntent.putExtra("item_uid", object.uid);
                    mContext.startActivity(addAccountIntent);
                }
            } else {
                fragment.showCurrentProgram(object);
            }
        });



        //Обработчик на получение фокуса
        viewHolder.container.setOnFocusChangeListener((view, bool) -> {
            if (bool) {
                viewHolder.focusAnchor.setBackgroundResource(R.drawable.focus);
                viewHolder.cover.setBorderColor(mContext.getResources().getColor(R.color.White));
                viewHolder.cover.setBorderWidthDP(1.0f * pixel);
                // Remembered so callers can tell which cell last held focus in this row.
                current_position = i;
                ((MainActivity) mContext).lastFragmentFocus = viewHolder.container;
                ((MainActivity) this.mContext).minimizeMenu();
                LinearLayoutManager layoutManager = (LinearLayoutManager) carousel.getLayoutManager();
                // If the focused cell is the first visible one, it may be partly scrolled off, so
                // it is realigned to sit at the left padding offset.
                if (layoutManager.findFirstVisibleItemPosition() == i)
                    layoutManager.scrollToPositionWithOffset(i,(int)mContext.getResources().getDimension(R.dimen.main_screen_left_padding));

                //Вставка информации при получении фокуса
                if (this.type.equals("programs")) {
                    // Program rows without a parent adapter use the program-specific card fill;
                    // nested category rows use the generic one.
                    if (this.parentAdapter==null)
                        fragment.fillArchiveCardProg(object, true, "", 0);
                    else
                        fragment.fillArchiveCard(object, true, "", 0);
                    // Same test as the click handler, so the badge matches what a click does:
                    // nothing for an entry without video, a play icon for a playable entry, a
                    // folder icon for a program folder.
                    if (!object.url.contains("programs") || Garbage.countOfChar(object.url, '/') > 2) {
                        if (object.video_path.equals("")) {
                            viewHolder.playIcon.setVisibility(View.GONE);
                        } else {
                            viewHolder.playIconImg.setImageDrawable(mContext.getResources().getDrawable(R.drawable.play_archive));
                            viewHolder.playIcon.setVisibility(View.VISIBLE);
                        }
                    } else {
                        viewHolder.playIconImg.setImageDrawable(mContext.getResources().getDrawable(R.drawable.folder_archive));
                        viewHolder.playIcon.setVisibility(View.VISIBLE);
                    }

                    // Example: with 20 items loaded, focusing index 18 pages only if maxLength
                    // exceeds 20. A maxLength of 20 or less never pages.
                    if (i == feedItemList.size()-2 && !this.isUploading)
                        if (this.getItemCount()<this.maxLength && this.maxLength>20)
                            if (parentAdapter==null)
                                fragment.uploadMore(object);
                            else parentAdapter.uploadMore(this,this.category_id);
                }

                // News items are always treated as leaves, so there is no folder badge, and paging
                // calls the fragment's no-argument uploadMore.
                if (this.type.equals("news")) {
                    fragment.fillArchiveCard(object, true, "", 0);
                    if (object.video_path.equals("")) {
                        viewHolder.playIcon.setVisibility(View.GONE);
                    } else {
                        viewHolder.playIconImg.setImageDrawable(mContext.getResources().getDrawable(R.drawable.play_archive));
                        viewHolder.playIcon.setVisibility(View.VISIBLE);
                    }

                    if (i == feedItemList.size()-2 && !this.isUploading)
                        if (this.getItemCount()<this.maxLength && this.maxLength>20)
                            fragment.uploadMore();
                }
                // Called after every focus gain, whatever the type.
                fragment.updateScroll(carousel);
            } else {
                // Losing focus keeps the border width and only switches the color back, then
                // clears the focus frame and hides the badge.
                viewHolder.cover.setBorderColor(mContext.getResources().getColor(R.color.BorderGrey));
                viewHolder.cover.setBorderWidthDP(1.0f * pixel);
                viewHolder.focusAnchor.setBackground(null);
                viewHolder.playIcon.setVisibility(View.GONE);
            }
        });

        viewHolder.container.setOnKeyListener((v, keyCode, event) -> {
            // Only key-down is handled; key-up and other actions fall through to the final false,
            // so default handling still applies.
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                switch (keyCode) {
                    case KeyEvent.KEYCODE_DPAD_LEFT:
                        // At the first cell, left leaves the row: to the search view for "/f/"
                        // request URLs, otherwise to the last focused menu item, or to menu item 0
                        // if there is none. The key is always consumed.
                        if (i == 0) {
                            if (this.requestURL.contains("/f/")) {
                                ((Activity)mContext).findViewById(R.id.search).requestFocus();
                            } else if (((MainActivity) mContext).lastMenuFocus != null) {
                                ((MainActivity) mContext).lastMenuFocus.requestFocus();
                            } else {
                                ((MainActivity) mContext).focusMenuItem(0);
                            }
                            return true;
                        } else {
                            // When this cell is the first fully visible one, the previous cell is
                            // scrolled in at a 40 dp offset and focused 10 ms later, since it may
                            // not be laid out yet. If its holder is still null nothing is focused.
                            // Otherwise the key returns false and default focus search moves left.
                            if (((LinearLayoutManager) carousel.getLayoutManager()).findFirstCompletelyVisibleItemPosition() == i) {
                                ((LinearLayoutManager) carousel.getLayoutManager()).scrollToPositionWithOffset(i - 1, (int) (40 * pixel));
                                mHandler.removeCallbacksAndMessages(null);
                                mHandler.postDelayed(() -> { RecyclerView.ViewHolder prev = carousel.findViewHolderForAdapterPosition(i - 1); if (prev != null) prev.itemView.requestFocus(); }, 10);

                                return true;
                            } else return false;
                        }


                    case KeyEvent.KEYCODE_DPAD_RIGHT:
                        if (last_position != i) {
                            last_position = i;
                        }
                        // A cell beyond the last visible position is scrolled into view and the
                        // key is consumed.
                        if ((i > ((LinearLayoutManager) carousel.getLayoutManager()).findLastVisibleItemPosition()) && last_position == i) {
                            carousel.scrollToPosition(i);
                            return true;
                        } else {
                            // The last cell consumes right so focus cannot escape the row past its
                            // end.
                            if (i >= getItemCount()-1)
                                return true;
                            else return false;
                        }

                    case KeyEvent.KEYCODE_DPAD_UP:
                        if (parent_position == 0) {
                            return true;
                        }
                        break;

                    case KeyEvent.KEYCODE_DPAD_DOWN:
                        // The result decides whether down is consumed here or passed on to default
                        // focus search.
                        return blockScrollDown;

                    default:
                        break;
                }
            }

            return false;
        });


        // Loaded for every bind, with a placeholder shown until the image arrives, so recycled
        // holders never keep a stale cover.
        Glide.with(mContext).load(object.image_16x9).placeholder(R.drawable.image_placeholder).into(viewHolder.cover);
    }



    @Override
    public int getItemCount() {
        return feedItemList.size();
    }


    public Runnable regainFocus;

}
