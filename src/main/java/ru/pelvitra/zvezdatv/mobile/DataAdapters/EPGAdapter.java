/*
 * Lists programme-guide entries under sticky date headers. getView shows each entry's title, type
 * and start time at the shared GlobalVars.epgWidth, and hides the entry whose uid matches the one
 * given to setCurrent. getHeaderId turns each start into a yyyyMMdd number, so consecutive entries
 * on the same day share one header. getHeaderView labels that header as today, tomorrow or a day
 * and month.
 */
package ru.pelvitra.zvezdatv.mobile.DataAdapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Calendar;

import ru.pelvitra.zvezdatv.R;
import ru.pelvitra.zvezdatv.common.Data.ArchiveItem;
import ru.pelvitra.zvezdatv.common.Data.Garbage;
import ru.pelvitra.zvezdatv.mobile.Utils.GlobalVars;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

public class EPGAdapter extends ArrayAdapter<ArchiveItem> implements StickyListHeadersAdapter {
    /**
     * The same list given to ArrayAdapter, indexed directly by position in every view and header
     * method.
     */
    public final ArrayList<ArchiveItem> feedItemList;
    final Context mContext;
    /**
     * Entry to hide; while null, every entry is shown.
     */
    private ArchiveItem currentItem = null;

    public EPGAdapter(Context context, int viewId, ArrayList<ArchiveItem> feedItemList) {
        super(context, viewId, feedItemList);
        this.feedItemList = feedItemList;
        this.mContext = context;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final ArchiveItem item = feedItemList.get(position);
        ViewHolder holder = null;

        if (convertView != null) {
            holder = (ViewHolder) convertView.getTag();
        } else {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.epg_item_mobile, parent, false);

            holder = new ViewHolder(convertView);
            convertView.setTag(holder);
        }

        holder.name.setText(item.title);
        holder.subtitle.setText(item.progtype);
        holder.time.setText(Garbage.secondsToTimestrNoSecondsNoZero(item.timestampStart));
        // Width is set only when the container already has layout params from inflation.
        if(holder.container.getLayoutParams() != null) {
            holder.container.getLayoutParams().width = GlobalVars.epgWidth;
        }

        // Matching is by uid, so any entry sharing the current uid is hidden. The row stays in the
        // adapter and only its container is GONE.
        if(currentItem != null && item.uid.equals(currentItem.uid)) {
            holder.container.setVisibility(View.GONE);
        } else {
            holder.container.setVisibility(View.VISIBLE);
        }

        return convertView;
    }

    /**
     * Redraws all rows, so the previously hidden entry reappears and the new one is hidden.
     */
    public void setCurrent(ArchiveItem item) {
        currentItem = item;
        EPGAdapter.this.notifyDataSetChanged();
    }

    static class ViewHolder {
        public FrameLayout container;
        public TextView name, time, subtitle;

        public ViewHolder(View row) {
            this.container = (FrameLayout) row.findViewById(R.id.container);
            this.name = (TextView) row.findViewById(R.id.name);
            this.subtitle = (TextView) row.findViewById(R.id.subtitle);
            this.time = (TextView) row.findViewById(R.id.time);
        }
    }


    @Override
    public View getHeaderView(int i, View convertView, ViewGroup parent) {
        // Uses NewsAdapter's header holder with the date_header_item layout, recycled through the
        // view's tag.
        NewsAdapter.HeaderViewHolder holder;

        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.date_header_item, parent, false);
            holder = new NewsAdapter.HeaderViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (NewsAdapter.HeaderViewHolder) convertView.getTag();
        }

        holder.date.setTypeface(Garbage.fontRegular);

        ArchiveItem item = feedItemList.get(i);
        Calendar today = Calendar.getInstance();
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DAY_OF_YEAR, 1);
        Calendar time = Calendar.getInstance();
        time.setTimeInMillis(item.timestampStart);
        String _date = "";
        // YEAR is compared along with DAY_OF_YEAR, and tomorrow comes from Calendar.add, so on the
        // last day of a year an entry on the next year's first day is labelled tomorrow.
        if(today.get(Calendar.YEAR) == time.get(Calendar.YEAR) && today.get(Calendar.DAY_OF_YEAR) == time.get(Calendar.DAY_OF_YEAR)) {
            _date = mContext.getResources().getString(R.string.later_on_air);
            holder.date.setText(_date);
        } else if(tomorrow.get(Calendar.YEAR) == time.get(Calendar.YEAR) && tomorrow.get(Calendar.DAY_OF_YEAR) == time.get(Calendar.DAY_OF_YEAR)) {
            _date = mContext.getResources().getString(R.string.tomorrow);
            holder.date.setText(_date);
        } else {
            _date = Garbage.calendarToDayMonth(time, mContext);
            holder.date.setText(_date);
        }

        return convertView;
    }

    static class HeaderViewHolder {
        public TextView date;

        public HeaderViewHolder(View view) {
            date = (TextView) view.findViewById(R.id.date);
        }
    }

    @Override
    public long getHeaderId(int position) {
        ArchiveItem item = feedItemList.get(position);
        Calendar rightNow = Calendar.getInstance();
        String currentDay = "";
        if(rightNow.get(Calendar.DAY_OF_MONTH) > 9)
            currentDay = String.valueOf(rightNow.get(Calendar.DAY_OF_MONTH));
        else currentDay = "0" + String.valueOf(rightNow.get(Calendar.DAY_OF_MONTH));
        String currentMonth = "";
        if(rightNow.get(Calendar.MONTH) + 1 > 9)
            currentMonth = String.valueOf(rightNow.get(Calendar.MONTH) + 1);
        else currentMonth = "0" + String.valueOf(rightNow.get(Calendar.MONTH) + 1);
        String currentYear = "";
        currentYear = String.valueOf(rightNow.get(Calendar.YEAR));
        // Calendar uses the default time zone, so grouping splits days at the device's midnight,
        // the same as the labels in getHeaderView.
        Calendar time = Calendar.getInstance();
        time.setTimeInMillis(item.timestampStart);
        String _month = String.valueOf(time.get(Calendar.MONTH) + 1);
        // Month and day are zero-padded to two digits so that ids stay distinct. Unpadded, month 1
        // day 12 and month 11 day 2 would both give the digits Y112.
        if(time.get(Calendar.MONTH) + 1 <= 9) _month = "0" + _month;

        // Header id is yyyyMMdd of the programme start
        return Long.parseLong(String.valueOf(time.get(Calendar.YEAR)) + _month + (time.get(Calendar.DAY_OF_MONTH) > 9 ? String.valueOf(time.get(Calendar.DAY_OF_MONTH)): "0" + String.valueOf(time.get(Calendar.DAY_OF_MONTH))));
    }
}
