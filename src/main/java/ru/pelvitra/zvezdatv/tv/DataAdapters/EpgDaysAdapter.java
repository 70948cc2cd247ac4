/*
 * Builds the vertical list of day rows for the schedule screen, one row per string id in the list,
 * where position 0 is today and each later position is that many days ahead. Each getView call
 * labels the row with its date, attaches a fresh EpgAdapter carousel over an empty list, and
 * requests that day's programmes from ApiZvezdatv, using the Plus variant when the fragment is in
 * Plus mode. The observer fills the list, refreshes the carousel and hides the row if nothing
 * arrived. For today's row it also scrolls to the programme found by Garbage.currentEPGPosition
 * and focuses it. The context must be a MainActivity, and setFragment must be called before the
 * first getView.
 */
package ru.pelvitra.zvezdatv.tv.DataAdapters;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import io.reactivex.observers.DisposableSingleObserver;
import io.reactivex.schedulers.Schedulers;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.pelvitra.zvezdatv.R;
import ru.pelvitra.zvezdatv.common.ApiZvezdatv;
import ru.pelvitra.zvezdatv.common.Data.ArchiveItem;
import ru.pelvitra.zvezdatv.common.Data.Garbage;
import ru.pelvitra.zvezdatv.tv.Fragments.LiveFragment;
import ru.pelvitra.zvezdatv.tv.MainActivity;

public class EpgDaysAdapter extends ArrayAdapter<String> {
    LiveFragment fragment;
    /**
     * Runs the delayed focus request after today's row is scrolled.
     */
    Handler mHandler = new Handler();
    MainActivity activity;
    private Runnable updateEPG;

    public EpgDaysAdapter(Context context, int resource, ArrayList<String> list) {
        super(context, resource, list);
        activity = (MainActivity) context;
    }

    public void setFragment(LiveFragment fragment) {
        this.fragment =fragment;
    }

    @NonNull
    @Override
    public View getView(final int day_position, View convertView, @NonNull ViewGroup parent) {

        // The list entry for this position, passed to the API as the day to load.
        String id = getItem(day_position);

        ViewHolder viewHolder;
        // A recycled row reuses the holder stored in its tag; a new row inflates the layout and
        // stores one.
        if(convertView != null) {
            viewHolder = (ViewHolder) convertView.getTag();
        } else {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.epg_day_item, parent, false);
            viewHolder = new ViewHolder(convertView);
            convertView.setTag(viewHolder);
        }

        final ViewHolder holder = viewHolder;

        // Date label: for position 2 the calendar is moved two days ahead of now, while position 0
        // keeps today and is prefixed with the "today" string.
        Calendar c = Calendar.getInstance();
        if(day_position == 0) {
            holder.date.setText((getContext().getString(R.string.today)+". "
                    + Garbage.calendarToEpgString(c, getContext())));
        } else {
            c.add(Calendar.DAY_OF_MONTH, day_position);
            holder.date.setText(Garbage.calendarToEpgString(c, getContext()));
        }

        ApiZvezdatv mApiZvezdatv = ApiZvezdatv.getInstance(getContext());

        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        holder.epgRecycler.setLayoutManager(layoutManager);

        // A new list and adapter per call, so a recycled row drops the previous day's cards before
        // the new day loads.
        ArrayList<ArchiveItem> epg = new ArrayList<>();
        EpgAdapter epgAdapter = new EpgAdapter(getContext(), epg, holder.epgRecycler);
        epgAdapter.setFragment(fragment);
        epgAdapter.setAdapterPosition(day_position);
        holder.epgRecycler.setAdapter(epgAdapter);


        epgAdapter.setIsZvezdaPlus(fragment.isPlus);
        
        // The last row gets 140px of extra bottom padding and blocks D-pad down. Other rows
        // restore the padding saved when the holder was created, because a recycled view may still
        // carry the last-row padding.
        if(day_position == getCount()-1) {
            holder.container.setPadding(0,0,0,140);
            epgAdapter.setBlockScrollDown(true);
        } else {
            holder.container.setPadding(0,0,0,holder.bottomPadding);
        }
        DisposableSingleObserver<JSONObject> observer = new DisposableSingleObserver<JSONObject>() {
            @Override
            public void onSuccess(JSONObject answer) {
                // A recycled row gets a new observer in the holder, so an answer arriving for the
                // row's previous day fails this check and is dropped instead of filling the wrong
                // row.
                if (getContext() == null || holder.observer != this) {
                    return;
                }

                try {
                    JSONArray programs = answer.getJSONArray("result");
                    for(int i = 0; i < programs.length(); i++) {
                        epg.add(new ArchiveItem(programs.getJSONObject(i)));
                    }
                    epgAdapter.notifyDataSetChanged();
                    // For today only: if the current programme's title differs from the live
                    // card's, ignoring case, the card is refilled and the row scrolls to it. The
                    // same scroll happens when nothing on screen has focus. Both cases focus that
                    // card 50 ms later and hide the progress bar, but only if its holder exists by
                    // then.
                    if (day_position == 0 && epg.size() > 0) {
                        int current_pos = Garbage.currentEPGPosition(epg);
                        ArchiveItem item = epg.get(current_pos);


                        if (!item.title.toLowerCase().equals(fragment.liveTitle.getText().toString().toLowerCase())) {
                            fragment.fillLiveCard(item);
                            ((LinearLayoutManager) holder.epgRecycler.getLayoutManager())
                                    .scrollToPositionWithOffset(current_pos,
                                            (int) (getContext().getResources().getDimension(R.dimen.main_screen_left_padding)));
                            mHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    if (holder.epgRecycler.findViewHolderForAdapterPosition(current_pos) != null) {
                                        holder.epgRecycler.findViewHolderForAdapterPosition(current_pos).itemView.findViewById(R.id.container).requestFocus();
                                        ((MainActivity) fragment.getActivity()).hideProgressBar();
                                    }
                                }
                            }, 50);

                        } else if (((Activity) getContext()).getCurrentFocus() == null) {
                            ((LinearLayoutManager) holder.epgRecycler.getLayoutManager())
                                    .scrollToPositionWithOffset(current_pos,
                                            (int) (getContext().getResources().getDimension(R.dimen.main_screen_left_padding)));
                            mHandler.postDelayed(() -> {
                                if (holder.epgRecycler.findViewHolderForAdapterPosition(current_pos) != null) {
                                    holder.epgRecycler.findViewHolderForAdapterPosition(current_pos).itemView.findViewById(R.id.container).requestFocus();
                                    ((MainActivity) fragment.getActivity()).hideProgressBar();
                                }
                            }, 50);
                        }
                    }
                    // A day with no programmes is hidden entirely rather than shown as an empty
                    // row.
                    if (epg == null || epg.size() == 0) {
                        holder.container.setVisibility(View.GONE);
                    } else {
                        holder.container.setVisibility(View.VISIBLE);
                    }
                } catch (JSONException | ParseException e) {
                    e.printStackTrace();
                    ((MainActivity) fragment.getActivity()).hideProgressBar();
                }
            }

            // Without the stale-row check the failure of an old request could hide a row now
            // showing another day; otherwise the row is shown only if it already has cards, and
            // the progress bar is hidden.
            @Override
            public void onError(Throwable e) {
                if (holder.observer != this) {
                    return;
                }
                if (epg == null || epg.size() == 0) {
                    holder.container.setVisibility(View.GONE);
                } else {
                    holder.container.setVisibility(View.VISIBLE);
                }
                ((MainActivity) fragment.getActivity()).hideProgressBar();
            }
        };

        // Stored before subscribing so the stale-row check in onSuccess and onError always sees
        // the newest observer.
        holder.observer = observer;
        if(fragment.isPlus){
            mApiZvezdatv.getEpgPlus(id).subscribeOn(Schedulers.io()).subscribe(observer);
        } else {
            mApiZvezdatv.getEpg(id).subscribeOn(Schedulers.io()).subscribe(observer);
        }

        return convertView;
    }

    /**
     * The bottom padding is captured from the freshly inflated layout and serves as the default
     * that non-last rows restore.
     */
    static class ViewHolder {
        RecyclerView epgRecycler;
        TextView date;
        LinearLayout container;
        int bottomPadding;
        DisposableSingleObserver<JSONObject> observer;

        public ViewHolder(View itemView) {
            date = (TextView) itemView.findViewById(R.id.date);
            epgRecycler = (RecyclerView) itemView.findViewById(R.id.epgRecycler);
            container = (LinearLayout) itemView.findViewById(R.id.container);
            bottomPadding = container.getPaddingBottom();
        }
    }
}
