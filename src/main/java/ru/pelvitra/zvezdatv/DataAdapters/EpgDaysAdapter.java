/*
 * Shows one row per day of the program guide. Each row's label is today's date moved forward by
 * the row position, and each row holds a horizontal RecyclerView filled by an EpgAdapter. The
 * adapter's list is filled from a guide request made with the row's string item. The request goes
 * to getEpgPlus or getEpg depending on the fragment's isPlus flag and is subscribed on the io
 * scheduler. For the first row, the program airing now is found, the fragment's live card is
 * refilled if its title differs, and focus moves to that program. setFragment must be called
 * before any row is drawn, since getView reads the fragment's fields.
 */
package ru.pelvitra.zvezdatv.DataAdapters;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import io.reactivex.observers.DisposableSingleObserver;
import io.reactivex.schedulers.Schedulers;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.pelvitra.zvezdatv.ApiZvezdatv;
import ru.pelvitra.zvezdatv.Data.ArchiveItem;
import ru.pelvitra.zvezdatv.Data.Garbage;
import ru.pelvitra.zvezdatv.Fragments.LiveFragment;
import ru.pelvitra.zvezdatv.MainActivity;
import ru.pelvitra.zvezdatv.R;

public class EpgDaysAdapter extends ArrayAdapter<String> {

    /**
     * Shared by every row to post the delayed focus requests; it is bound to the looper of the
     * thread that created the adapter.
     */
    Handler mHandler = new Handler();
    private Runnable updateEPG;

    LiveFragment fragment;
    MainActivity activity;
    static class ViewHolder {
        @BindView(R.id.date) TextView date;
        @BindView(R.id.epgRecycler) RecyclerView epgRecycler;
        @BindView(R.id.container) LinearLayout container;

        public ViewHolder(View v){
            ButterKnife.bind(this, v);
        }
    }

    public EpgDaysAdapter(Context context, int resource, ArrayList<String> objects) {
        super(context, resource, objects);
        // The context must be a MainActivity, or this cast throws ClassCastException.
        this.activity = (MainActivity) context;
    }

    public void setFragment(LiveFragment fragment){
        this.fragment = fragment;
    }

    @Override
    public View getView(final int position, View view, final ViewGroup parent) {
        String item = getItem(position);
        ViewHolder holder;

        if (view != null) {
            // A recycled row reuses the holder stored in its tag instead of looking its views up
            // again.
            holder = (ViewHolder) view.getTag();
        } else {
            view = LayoutInflater.from(this.getContext()).inflate(R.layout.epg_day_item, parent, false);
            holder = new ViewHolder(view);
            view.setTag(holder);
        }
        // A copy the anonymous classes below can capture, since holder is assigned in two branches
        // and so is not effectively final.
        final ViewHolder finalHolder = holder;
        Calendar calendar = Calendar.getInstance();
        // Row n shows the date n days after today; for example, position 2 on a Monday shows
        // Wednesday. Row 0 gets a fixed prefix in front of today's date.
        if(position != 0){
            calendar.add(Calendar.DATE, position);
            finalHolder.date.setText(Garbage.calendarToEpgString(calendar, getContext()));
        } else {
            finalHolder.date.setText("Сегодня. " + Garbage.calendarToEpgString(calendar, getContext()));
        }

        ApiZvezdatv api = ApiZvezdatv.getInstance(getContext());
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        finalHolder.epgRecycler.setLayoutManager(layoutManager);
        // Each call builds a new list and adapter, so a recycled row drops its old programs and
        // requests them again.
        final ArrayList<ArchiveItem> epg = new ArrayList<ArchiveItem>();
        final EpgAdapter epgAdapter = new EpgAdapter(getContext(), epg, finalHolder.epgRecycler);
        epgAdapter.setFragment(fragment);
        epgAdapter.setAdapterPosition(position);
        finalHolder.epgRecycler.setAdapter(epgAdapter);
        epgAdapter.setIsZvezdaPlus(fragment.isPlus);
        // The last row gets 140 px of bottom padding, and its adapter is told to block downward
        // scrolling.
        if(position == getCount() - 1){
            finalHolder.container.setPadding(0,0,0,140);
            epgAdapter.setBlockScrollDown(true);
        }

        DisposableSingleObserver<JSONObject> observer = new DisposableSingleObserver<JSONObject>() {
            @Override
            public void onSuccess(JSONObject response) {
                    // Stops if the adapter's context is gone by the time the response arrives.
                    if(getContext() == null) return;

                    try {
                        JSONArray jsonArray = response.getJSONArray("result");
                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject jsonItem = jsonArray.getJSONObject(i);
                            epg.add(new ArchiveItem(jsonItem));
                        }
                        epgAdapter.notifyDataSetChanged();

                        // Only the today row touches the live card and focus; currentEPGPosition
                        // picks the index of the program airing now.
                        if(position == 0 && !epg.isEmpty()){
                            int current_pos = Garbage.currentEPGPosition(epg);
                            ArchiveItem item = epg.get(current_pos);
                            // The titles are compared case-insensitively. If they differ, the card
                            // is refilled and the carousel scrolled so the current program sits at
                            // the left padding offset.
                            if(!item.title.toLowerCase().equals(fragment.liveTitle.getText().toString().toLowerCase())) {
                                fragment.fillLiveCard(item);
                                ((LinearLayoutManager)finalHolder.epgRecycler.getLayoutManager()).scrollToPositionWithOffset(current_pos, (int)getContext().getResources().getDimension(R.dimen.main_screen_left_padding));
                                // The focus request waits 50 ms so the scrolled item can be laid
                                // out. If its view holder still isn't there, focus stays where it
                                // is and the progress bar stays up.
                                mHandler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (finalHolder.epgRecycler.findViewHolderForAdapterPosition(current_pos) != null) {
                                            finalHolder.epgRecycler.findViewHolderForAdapterPosition(current_pos).itemView.findViewById(R.id.container).requestFocus();
                                            ((MainActivity)fragment.getActivity()).hideProgressBar();
                                        }
                                    }
                                }, 50);
                            } else if(((Activity) getContext()).getCurrentFocus() == null) {
                                ((LinearLayoutManager)finalHolder.epgRecycler.getLayoutManager()).scrollToPositionWithOffset(current_pos, (int)getContext().getResources().getDimension(R.dimen.main_screen_left_padding));
                                // When the titles match, the scroll and focus happen only if
                                // nothing on screen holds focus, so focus the user placed
                                // elsewhere is kept.
                                mHandler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (finalHolder.epgRecycler.findViewHolderForAdapterPosition(current_pos) != null) {
                                            finalHolder.epgRecycler.findViewHolderForAdapterPosition(current_pos).itemView.findViewById(R.id.container).requestFocus();
                                            ((MainActivity)fragment.getActivity()).hideProgressBar();
                                        }
                                    }
                                }, 50);
                            }
                        }

                        // A day with no programs hides its whole row.
                        if (epg != null && epg.size() != 0) {
                            finalHolder.container.setVisibility(View.VISIBLE);
                        } else {
                            finalHolder.container.setVisibility(View.GONE);
                        }

                    } catch (JSONException e) {
                        // On a parse error the visibility step is skipped, and only the progress
                        // bar is hidden.
                        e.printStackTrace();
                        ((MainActivity)fragment.getActivity()).hideProgressBar();
                    } catch (ParseException e) {
                        e.printStackTrace();
                        ((MainActivity)fragment.getActivity()).hideProgressBar();
                    }
            }

            @Override
            public void onError(Throwable e) {
                // A failed request hides the row unless programs were already added to its list.
                if (epg != null && epg.size() != 0) {
                    finalHolder.container.setVisibility(View.VISIBLE);
                } else {
                    finalHolder.container.setVisibility(View.GONE);
                }
                ((MainActivity)fragment.getActivity()).hideProgressBar();
            }
        };

        // The row's string item is the request argument.
        if(fragment.isPlus){
            api.getEpgPlus(item)
                    .subscribeOn(Schedulers.io())
                    .subscribe(observer);
        } else {
            api.getEpg(item)
                    .subscribeOn(Schedulers.io())
                    .subscribe(observer);
        }

        // Returns at once; the row fills in when the request completes.
        return view;
    }
}
