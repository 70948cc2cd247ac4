/*
 * Binds ArchiveItem entries to cards in a RecyclerView, either as a horizontal carousel or, after
 * setIsGrid(true), as grid cells sized from the screen width. The list is held by reference, so
 * entries its owner appends appear after notifyDataSetChanged. Taps go to the
 * ArchiveItemClickListener set on the adapter. The public paging fields are written by
 * ArchiveCategoryAdapter to decide when to request another page.
 */
package ru.pelvitra.zvezdatv.mobile.DataAdapters;

import android.app.Activity;
import android.content.Context;
import android.graphics.Point;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.joooonho.SelectableRoundedImageView;

import java.util.ArrayList;

import ru.pelvitra.zvezdatv.R;
import ru.pelvitra.zvezdatv.common.Data.ArchiveItem;
import ru.pelvitra.zvezdatv.mobile.Utils.GlobalVars;

public class ArchiveItemAdapter extends RecyclerView.Adapter<ArchiveItemAdapter.CustomViewHolder> {
    ArchiveItemClickListener listener;
    private String carouselName;
    private int carouselIcon;
    private ArchiveCategoryAdapter parentAdapter;
    private int parent_count;
    private int parent_position = 0;
    private boolean uses_sreenshot = false;
    private String category_id = "";
    Boolean hideLogo = false;
    private String request = "";
    private View topAnchor;
    RecyclerView carousel = null;
    public int current_position = 0;
    Handler mHandler = new Handler();
    /**
     * Next page number to request. It starts at 1 and the parent increments it after each parsed
     * page.
     */
    public int current_page = 1;
    /**
     * True while a page request for this list is in flight; the parent checks it to avoid parallel
     * requests.
     */
    public boolean isUploading = false;
    /**
     * Total item count from the server's options.count. It stays 0 until the first page arrives,
     * which blocks uploadMore.
     */
    public int maxLength = 0;
    String requestURL = "";
    private String type = "programs";
    public int last_position = -1;
    private boolean isGrid = false;
    final Context mContext;
    /**
     * Owned by the caller (for categories, ArchiveCategory.items); this adapter only reads it.
     */
    public final ArrayList<ArchiveItem> feedItemList;

    public ArchiveItemAdapter(Context context, ArrayList<ArchiveItem> feedItemList, RecyclerView carousel) {
        this.feedItemList = feedItemList;
        this.mContext = context;
        this.carousel = carousel;
        mHandler = new Handler();
    }

    public void setParentAdapter(ArchiveCategoryAdapter parentAdapter) {
        this.parentAdapter = parentAdapter;
    }

    public void setArchiveItemClickListener(ArchiveItemClickListener listener) {
        this.listener = listener;
    }

    public void setRequestURL(String requestURL) {
        this.requestURL = requestURL;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setCategoryId(String category_id) {
        this.category_id = category_id;
    }

    public void setIsGrid(boolean isGrid) {
        this.isGrid = isGrid;
    }

    @Override
    public CustomViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        // Inflated without a parent, so the root's XML layout_ attributes are not applied to the
        // card.
        View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.archive_item_mobile, null, false);
        return new CustomViewHolder(v);
    }

    @Override
    public void onBindViewHolder(CustomViewHolder customViewHolder, final int i) {
        final ArchiveItem feedItem = feedItemList.get(i);

        Point size = new Point();
        ((Activity) mContext)
                .getWindowManager()
                .getDefaultDisplay()
                .getSize(size);
        float width = size.x;
        float density = mContext.getResources().getDisplayMetrics().density;

        if (isGrid) {
            customViewHolder.name.setLines(4);
            // Grid cells in the first row get 32dp of top padding: the first four on a tablet, the
            // first two on a phone.
            if((GlobalVars.isTablet() && i < 4) || i < 2) {
                customViewHolder.container.setPadding(0, (int)(32 * density), 0, 0);
            } else {
                customViewHolder.container.setPadding(0, 0, 0, 0);
            }

            int localWidth;
            if(GlobalVars.isTablet()) {
                // Screen width minus 32dp of margins and three 8dp gaps, split into four columns.
                // Example: 1280px at density 2 gives (1280 - 64 - 48) / 4 = 292px, and a cover
                // height of 292 * 9 / 16 = 164px.
                localWidth = (int)(width - 32 * density - 8 * 3 * density) / 4;
            } else {
                // Two columns with one 8dp gap. Example: 720px at density 2 gives (720 - 64 - 16)
                // / 2 = 320px, and a 180px cover.
                localWidth = (int)(width - 32 * density - 8 * density) / 2;
            }
            customViewHolder.cover.getLayoutParams().width = localWidth;
            customViewHolder.cover.getLayoutParams().height = (int)(localWidth * 9f / 16f);
            customViewHolder.name.getLayoutParams().width = localWidth;
        } else {
            customViewHolder.name.setLines(1);
            // Only the first carousel card gets the screen's left inset; every card gets 15dp on
            // the right as spacing.
            if(i == 0)
                customViewHolder.container.setPadding((int)mContext.getResources().getDimension(R.dimen.main_screen_left_padding_mobile), 0, (int)(15 * density), 0);
            else
                customViewHolder.container.setPadding(0, 0, (int)(15 * density), 0);
        }

        // The listener field is read at click time, so it must be set before a tap, and a later
        // set applies to cards already bound.
        customViewHolder.container.setOnClickListener(v -> listener.itemClick(feedItem));

        customViewHolder.name.setText(feedItem.title);

        // The placeholder shows until the 16:9 image loads.
        Glide.with(mContext)
                .load(feedItem.image_16x9)
                .placeholder(R.drawable.image_placeholder)
                .into(customViewHolder.cover);
    }

    @Override
    public int getItemCount() {
        return feedItemList.size();
    }

    class CustomViewHolder extends RecyclerView.ViewHolder {
        protected SelectableRoundedImageView cover;
        protected FrameLayout playIcon;
        protected ImageView playIconImg;
        protected TextView name;
        protected LinearLayout container;

        public CustomViewHolder(View view) {
            super(view);
            this.cover = (SelectableRoundedImageView) view.findViewById(R.id.img);
            this.name = (TextView) view.findViewById(R.id.name);
            this.playIcon = (FrameLayout) view.findViewById(R.id.playIcon);
            this.playIconImg = (ImageView) view.findViewById(R.id.playIconImg);
            this.container = (LinearLayout) view.findViewById(R.id.container);
        }
    }
}
