/*
 * Binds news items to a sticky-header list. Each row shows an item's title, time and optional 16:9
 * cover, and rows that fall on the same calendar date are grouped under one header. The list
 * widget calls getHeaderId to decide which rows share a header and getHeaderView to draw that
 * header, so both read the same date_create field. The adapter reads the list it was given, so the
 * owner appends to that list and then calls notifyDataSetChanged. Clicking a row opens
 * ArchiveItemActivity for that item's key.
 */
package ru.pelvitra.zvezdatv.mobile.DataAdapters;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.joooonho.SelectableRoundedImageView;

import java.util.ArrayList;
import java.util.Calendar;

import ru.pelvitra.zvezdatv.R;
import ru.pelvitra.zvezdatv.common.Data.ArchiveItem;
import ru.pelvitra.zvezdatv.common.Data.Garbage;
import ru.pelvitra.zvezdatv.mobile.ArchiveItemActivity;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

public class NewsAdapter extends ArrayAdapter<ArchiveItem> implements StickyListHeadersAdapter {
    /**
     * Must be an Activity, because getView casts it to read the display size and to start the
     * detail screen for a result.
     */
    final Context mContext;

    /**
     * Total item count reported by the server, set by the owner after each page and read there to
     * decide whether to load more; the adapter's own methods never read it.
     */
    public int maxLength;
    /**
     * This is the same list instance handed to ArrayAdapter, so items the owner adds to it appear
     * after notifyDataSetChanged.
     */
    public final ArrayList<ArchiveItem> feedItemList;

    public NewsAdapter(Context context, int resource, ArrayList<ArchiveItem> feedItemList) {
        super(context, resource, feedItemList);
        this.feedItemList = feedItemList;
        this.mContext = context;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;

        final ArchiveItem item = feedItemList.get(position);

        // Recycled rows already carry their ViewHolder in the tag, so only new rows are inflated
        // and tagged.
        if (convertView != null) {
            holder = (ViewHolder) convertView.getTag();
        } else {
            LayoutInflater inflater = LayoutInflater.from(getContext());
            convertView = inflater.inflate(R.layout.news_item_mobile, parent, false);
            holder = new ViewHolder(convertView);
            convertView.setTag(holder);
        }

        Point size = new Point();
        ((Activity) mContext).getWindowManager().getDefaultDisplay().getSize(size);
        int screenWidth = size.x;

        // density converts dp to pixels; at a density of 2.0, for example, 32 dp becomes 64 px.
        float dpi = mContext.getResources().getDisplayMetrics().density;

        // The first row gets 32 dp of top space instead of 16 dp. Padding is set on every bind
        // because a recycled view may have been position 0 before.
        if (position == 0) {
            holder.container.setPadding(0, (int) (32 * dpi), 0, (int) (16 * dpi));
        } else {
            holder.container.setPadding(0, (int) (16 * dpi), 0, (int) (16 * dpi));
        }

        // The listener is replaced on each bind, so the captured item always matches the row's
        // current position.
        holder.container.setOnClickListener(v -> {
            Intent intent = new Intent(mContext, ArchiveItemActivity.class);
            // The extras give ArchiveItemActivity a screen title, the item key and the request
            // type "news".
            intent.putExtra("title", "Новости");
            intent.putExtra("key", item.key);
            intent.putExtra("request", "news");
            ((Activity) mContext).startActivityForResult(intent, 0);
        });

        holder.title.setText(item.title);
        holder.time.setText(Garbage.secondsToTimestrNoSecondsNoZero(item.date_create.getTime()));

        // A null or empty image URL hides the cover. Visibility is set in both branches because a
        // recycled row may still carry the previous row's state.
        if (item.image_16x9 != null && !item.image_16x9.isEmpty()) {
            holder.cover.setVisibility(View.VISIBLE);
            Glide.with(mContext).load(item.image_16x9)
                    .placeholder(R.drawable.image_placeholder).into(holder.cover);
        } else {
            holder.cover.setVisibility(View.GONE);
        }

        return convertView;
    }

    @Override
    public View getHeaderView(int position, View convertView, ViewGroup parent) {
        NewsAdapter.HeaderViewHolder holder = null;

        // Header views are recycled the same way as rows, with their holder kept in the tag.
        if (convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(getContext());
            convertView = inflater.inflate(R.layout.date_header_item, parent, false);
            holder = new NewsAdapter.HeaderViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (NewsAdapter.HeaderViewHolder) convertView.getTag();
        }

        holder.date.setTypeface(Garbage.fontRegular);
        ArchiveItem item = feedItemList.get(position);

        Calendar today = Calendar.getInstance();

        // Yesterday is found by stepping a copy of now back one DAY_OF_YEAR. On the first day of a
        // year this rolls into the previous year, so comparing both YEAR and DAY_OF_YEAR still
        // matches the last day of that year.
        Calendar yestarday = Calendar.getInstance();
        yestarday.add(Calendar.DAY_OF_YEAR, -1);

        Calendar videoCal = Calendar.getInstance();
        videoCal.setTime(item.date_create);

        // The date counts as today only if both year and day of year match now, which keeps the
        // same day of another year out.
        if ((today.get(Calendar.YEAR) == videoCal.get(Calendar.YEAR)) &&
                (today.get(Calendar.DAY_OF_YEAR) == videoCal.get(Calendar.DAY_OF_YEAR))) {
            holder.date.setText(mContext.getResources().getString(R.string.today));
        } else if ((yestarday.get(Calendar.YEAR) == videoCal.get(Calendar.YEAR)) &&
                (yestarday.get(Calendar.DAY_OF_YEAR) == videoCal.get(Calendar.DAY_OF_YEAR))) {
            holder.date.setText(mContext.getResources().getString(R.string.yesterday));
        } else {
            // Dates older than yesterday are labelled with the text from
            // Garbage.calendarToDayMonth.
            String strDate = Garbage.calendarToDayMonth(videoCal, mContext);

            holder.date.setText(strDate);
        }

        return convertView;
    }

    @Override
    public long getHeaderId(int position) {
        // Rows with equal ids share one header, so the id must be equal exactly when two items
        // fall on the same calendar date.
        ArchiveItem item = feedItemList.get(position);

        Calendar today = Calendar.getInstance();

        String day, month;

        if (today.get(Calendar.DAY_OF_MONTH) > 9) {
            day = String.valueOf(today.get(Calendar.DAY_OF_MONTH));
        } else {
            day = new StringBuilder("0").append(String.valueOf(today.get(Calendar.DAY_OF_MONTH))).toString();
        }

        if (today.get(Calendar.MONTH) + 1 > 9) {
            month = String.valueOf(today.get(Calendar.MONTH) + 1);
        } else {
            month = new StringBuilder("0").append(String.valueOf(today.get(Calendar.MONTH) + 1)).toString();
        }

        String year = String.valueOf(today.get(Calendar.YEAR));

        // The Calendar is reused. Setting the item's time makes it hold the item's date, and only
        // these fields feed the returned id: month 3 and day 5 of year Y are padded to give Y0305,
        // so ids sort in date order.
        today.setTime(item.date_create);

        // Header id is the item's date as yyyyMMdd
        return Long.parseLong(new StringBuilder().append(String.valueOf(today.get(Calendar.YEAR)))
                .append(today.get(Calendar.MONTH) + 1 > 9 ? String.valueOf(today.get(Calendar.MONTH) + 1) :
                        new StringBuilder("0").append(String.valueOf(today.get(Calendar.MONTH) + 1)).toString())
                .append(today.get(Calendar.DAY_OF_MONTH) > 9 ? String.valueOf(today.get(Calendar.DAY_OF_MONTH)) :
                        "0" + String.valueOf(today.get(Calendar.DAY_OF_MONTH))).toString());
    }

    /**
     * Caches a row's child views so getView does not look them up on every bind.
     */
    static class ViewHolder {
        SelectableRoundedImageView cover;
        TextView title;
        TextView time;
        FrameLayout container;

        public ViewHolder(View v) {
            cover = (SelectableRoundedImageView) v.findViewById(R.id.img);
            title = v.findViewById(R.id.title);
            time = v.findViewById(R.id.time);
            container = v.findViewById(R.id.container);
        }
    }

    /**
     * Holds the header's date label for reuse across header binds.
     */
    static class HeaderViewHolder {
        TextView date;

        public HeaderViewHolder(View v) {
            date = v.findViewById(R.id.date);
        }
    }
}
