/*
 * Feeds a RecyclerView with related archive items, each shown as a cover image and a title.
 * Binding reads the list given to the constructor. A click hands the item to the hosting
 * ArchiveItemActivity through startRelated, so the context passed in must be that activity. The
 * remaining public fields are there for the owner to read and set; binding does not depend on
 * them.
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

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.joooonho.SelectableRoundedImageView;

import java.util.ArrayList;

import ru.pelvitra.zvezdatv.R;
import ru.pelvitra.zvezdatv.common.Data.ArchiveItem;
import ru.pelvitra.zvezdatv.mobile.ArchiveItemActivity;

public class SeeAlsoAdapter extends RecyclerView.Adapter<SeeAlsoAdapter.CustomViewHolder> {
    /**
     * Must be an ArchiveItemActivity, because clicks cast it to call startRelated and binding
     * casts it to Activity.
     */
    final Context mContext;
    RecyclerView carousel;
    public int current_position = 0;
    public int current_page = 1;
    public boolean isUploading = false;
    public int maxLength = 0;
    String requestURL = "";

    public Runnable regainFocus;
    Handler mHandler;

    private int last_position = -1;

    /**
     * Shared with the caller, and read directly by getItemCount and onBindViewHolder.
     */
    public final ArrayList<ArchiveItem> feedItemList;

    public SeeAlsoAdapter(Context mContext, ArrayList<ArchiveItem> feedItemList,
                          RecyclerView carousel) {
        this.feedItemList = feedItemList;
        this.mContext = mContext;
        this.carousel = carousel;
        mHandler = new Handler();
    }

    public void setRequestURL(String requestURL) {
        this.requestURL = requestURL;
    }

    @NonNull
    @Override
    public CustomViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.archive_item_mobile, null, false);
        return new CustomViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull CustomViewHolder holder, int position) {
        final ArchiveItem object = feedItemList.get(position);

        Point size = new Point();
        ((Activity) mContext).getWindowManager().getDefaultDisplay().getSize(size);
        int screenWidth = size.x;

        float dpi = mContext.getResources().getDisplayMetrics().density;

        // The first item takes its left padding from main_screen_left_padding, and every item gets
        // 15 dp on the right as the gap to the next one. Padding is reset on each bind because
        // holders are recycled.
        if (position == 0) {
            holder.container.setPadding((int) mContext.getResources().getDimension(R.dimen.main_screen_left_padding), 0, (int) (15 * dpi), 0);
        } else {
            holder.container.setPadding(0, 0, (int) (15 * dpi), 0);
        }

        holder.container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An item with an empty video_path opens only if it has a broadcast_url, while an
                // item with a video_path always opens. Both fields must be non-null, since isEmpty
                // is called on them.
                if (object.video_path.isEmpty()) {
                    if (!object.broadcast_url.isEmpty()) {
                        ((ArchiveItemActivity) mContext).startRelated(object);
                    }
                } else {
                    ((ArchiveItemActivity) mContext).startRelated(object);
                }
            }
        });

        holder.name.setText(object.title);

        // Glide shows the placeholder until the cover loads, which also replaces the image left
        // from a recycled holder.
        Glide.with(mContext).load(object.image_16x9)
                .placeholder(R.drawable.image_placeholder).into(holder.cover);
    }

    @Override
    public int getItemCount() {
        return feedItemList.size();
    }

    /**
     * Caches the views of one item so binding does not look them up again.
     */
    class CustomViewHolder extends RecyclerView.ViewHolder {
        SelectableRoundedImageView cover;
        TextView name;
        ImageView playIconImg;
        FrameLayout playIcon;
        LinearLayout container;

        public CustomViewHolder(View itemView) {
            super(itemView);

            cover = (SelectableRoundedImageView) itemView.findViewById(R.id.img);
            name = itemView.findViewById(R.id.name);
            playIcon = itemView.findViewById(R.id.playIcon);
            playIconImg = itemView.findViewById(R.id.playIconImg);
            container = itemView.findViewById(R.id.container);
        }
    }
}
