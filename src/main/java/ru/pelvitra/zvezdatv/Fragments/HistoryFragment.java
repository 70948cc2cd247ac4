/*
 * Shows the user's viewing history as a horizontal list and fills a detail card with the item
 * passed in. onCreateView must run first: it binds the views and creates the history list, the
 * handler and the adapter, and it shares that same list with the adapter. Each onResume clears the
 * list and waits 100ms before requesting page 1 in the background. On success it appends the items
 * and stores the total count in the adapter's maxLength. If the list is empty it shows a message
 * and moves focus to a dummy anchor; otherwise it polls every 50ms until the item at the adapter's
 * current_position can take focus. uploadMore fetches later pages the same way, using the
 * adapter's paging fields.
 */
package ru.pelvitra.zvezdatv.Fragments;

import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.bumptech.glide.Glide;

import io.reactivex.observers.DisposableSingleObserver;
import io.reactivex.schedulers.Schedulers;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.pelvitra.zvezdatv.ApiZvezdatv;
import ru.pelvitra.zvezdatv.CustomViews.NonFocusingScrollView;
import ru.pelvitra.zvezdatv.Data.ArchiveItem;
import ru.pelvitra.zvezdatv.Data.Garbage;
import ru.pelvitra.zvezdatv.DataAdapters.HistoryAdapter;
import ru.pelvitra.zvezdatv.MainActivity;
import ru.pelvitra.zvezdatv.R;

public class HistoryFragment extends Fragment implements ArchiveInteractionInterface {
    /**
     * Holds the paging state that this class reads and writes: current_page, current_position,
     * isUploading and maxLength.
     */
    HistoryAdapter adapterHistory;
    private Handler mHandler;
    /**
     * Kept in a field so the runnable can repost itself by name; each load replaces it with a new
     * poller.
     */
    private Runnable regainFocus;
    /**
     * This is the same list instance handed to HistoryAdapter, so every change here needs
     * notifyDataSetChanged afterwards.
     */
    private ArrayList<ArchiveItem> history;
    @BindView(R.id.horizontalScroll)
    RecyclerView historyList;
    @BindView(R.id.allProgsLayout)
    RelativeLayout allProgrsLayout;
    @BindView(R.id.no_history)
    TextView noHistory;
    @BindView(R.id.mainScreenScroll)
    NonFocusingScrollView mainScreenScroll;


    @BindView(R.id.archiveGenre)
    TextView archiveGenre;
    @BindView(R.id.archiveTitle)
    TextView archiveTitle;
    @BindView(R.id.archiveDescription)
    TextView archiveDescription;
    @BindView(R.id.archiveAgeRating)
    TextView archiveAgeRating;
    @BindView(R.id.archiveMovieGenre)
    TextView archiveMovieGenre;
    @BindView(R.id.card_bg)
    ImageView cardBG;
    @BindView(R.id.archiveDatetime)
    TextView archiveDatetime;

    @BindView(R.id.duration)
    FrameLayout bar;
    @BindView(R.id.thumbCurrent)
    View thumbCurrent;
    @BindView(R.id.progress)
    View progress;
    @BindView(R.id.currentTime)
    TextView currentTime;
    @BindView(R.id.startTime)
    TextView startTime;
    @BindView(R.id.endTime)
    TextView endTime;

    @BindView(R.id.historyBlock)
    RelativeLayout historyBlock;


    @BindView(R.id.currentArchiveItemCard)
    RelativeLayout currentArchiveItemCard;
    @BindView(R.id.currentCarouselLayout)
    LinearLayout currentCarouselLayout;
    @BindView(R.id.currentCarouselIcon)
    ImageView currentCarouselIcon;
    @BindView(R.id.currentCarouselName)
    TextView currentCarouselName;


    public HistoryFragment() {
        // Required empty public constructor
    }

    @Override
    public void fillArchiveCard(final ArchiveItem currentArchiveItem, boolean forced, String currentTab, int iconRes) {
        archiveGenre.setText(currentArchiveItem.parent_title);
        archiveTitle.setText(currentArchiveItem.title);
        archiveDescription.setText(currentArchiveItem.anons);
        archiveAgeRating.setText(currentArchiveItem.age);
        // The genre line depends on iconRes. For films, the text is built as "genre, country,
        // year" and empty parts are skipped, so genre "Drama", country "" and year 1999 give
        // "Drama, 1999".
        if(iconRes == R.drawable.news)archiveMovieGenre.setText(currentArchiveItem.copyright);
        if(iconRes == R.drawable.films)
            archiveMovieGenre.setText((!currentArchiveItem.genre.equals("")?(currentArchiveItem.genre + ", "):"") + (!currentArchiveItem.country.equals("")?(currentArchiveItem.country + ", "):"") + currentArchiveItem.year);

        // Density converts the dp sizes below into pixels.
        final float scale = getResources().getDisplayMetrics().density;

        // Both values must be positive, which also rules out dividing by a zero duration.
        if(currentArchiveItem.history_time > 0 && currentArchiveItem.history_duration > 0)
        {
            historyBlock.setVisibility(View.VISIBLE);
            //вычислить позицию индикатора
            int width = (int)(381 * scale);
            width = (int)(width * currentArchiveItem.history_time / currentArchiveItem.history_duration);
            android.widget.FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams)progress.getLayoutParams();
            lp.width = width;
            progress.setLayoutParams(lp);
            //вычислить позицию скраббера
            RelativeLayout.LayoutParams lp2 = (RelativeLayout.LayoutParams)thumbCurrent.getLayoutParams();
            // The scrubber sits 4dp to the left of the progress end and 2dp below it. In the
            // example, 190 - 8 gives a left margin of 182px.
            lp2.setMargins((int)(width-4*scale), 0, 0, (int)(-2*scale));
            thumbCurrent.setLayoutParams(lp2);
            // Both values are multiplied by 1000 before they are formatted as milliseconds.
            endTime.setText(Garbage.milliSecondsToTimer((long) (currentArchiveItem.history_duration * 1000)));
            currentTime.setText(Garbage.milliSecondsToTimer((long) (currentArchiveItem.history_time * 1000)));
            Log.e("HISTORY", "getWidth " + String.valueOf(currentTime.getWidth()));
            Log.e("HISTORY", "getMeasuredWidth " + String.valueOf(currentTime.getMeasuredWidth()));
            Log.e("HISTORY", "getText " + currentTime.getText());
            // The start label is hidden while progress is under 40dp, and the end label within
            // 40dp of the end. At scale 2 with width 190, 190 >= 80 and 190 <= 762 - 80, so both
            // labels stay visible.
            if (width < 40 * scale) {
                startTime.setVisibility(View.INVISIBLE);
            } else {
                startTime.setVisibility(View.VISIBLE);
            }
            if (width > (int)(381 * scale) - 40 * scale) {
                endTime.setVisibility(View.INVISIBLE);
            } else {
                endTime.setVisibility(View.VISIBLE);
            }
        }
        else
        {
            historyBlock.setVisibility(View.GONE);
        }
        // Glide.with(this) ties the image load into cardBG to this fragment's lifecycle.
        Glide.with(this).load(currentArchiveItem.image_16x9).asBitmap().into(cardBG);

        // Without date_create the date row is hidden rather than left showing the previous item's
        // date.
        if(currentArchiveItem.date_create != null)
        {
            Calendar c = Calendar.getInstance();
            c.setTime(currentArchiveItem.date_create);

            archiveDatetime.setText(Garbage.calendarToDatetime(c));
            archiveDatetime.setVisibility(View.VISIBLE);
        }
        else
        {
            archiveDatetime.setVisibility(View.GONE);
        }
    }

    @Override
    public void fillArchiveCardProg(final ArchiveItem currentArchiveItem, boolean forced, String currentTab, int iconRes) {
    }
    @Override
    public void updateScroll(RecyclerView recyclerView)
    {
    }

    @Override
    public void uploadMore(ArchiveItem lastItem)
    {
    }

    /**
     * Loads the next page and appends it to history. isUploading goes true before the request and
     * is cleared once focus is restored after a success, or by onError; a JSON failure leaves it
     * true.
     */
    @Override
    public void uploadMore()
    {
        final ApiZvezdatv api = ApiZvezdatv.getInstance(getContext());

        // The next page is only computed here; current_page is advanced on success alone, so after
        // a failure the next call requests the same page again.
        int c_p = adapterHistory.current_page + 1;
        adapterHistory.isUploading = true;

        DisposableSingleObserver<JSONObject> bluff_observer = new DisposableSingleObserver<JSONObject>() {
            @Override
            public void onSuccess(JSONObject jsonObject) {
                // Drops the response when the fragment is no longer attached to an activity.
                if((HistoryFragment.this.getActivity())==null)return;
                try {
                    JSONArray array = jsonObject.getJSONArray("result");
                    for(int i=0; i<array.length(); i++){
                        JSONObject jsonItem = array.getJSONObject(i);
                        // ArchiveItem construction can throw ParseException, caught below. Items
                        // added before the failure stay in the list.
                        history.add(new ArchiveItem(jsonItem));
                    }
                    adapterHistory.current_page++;
                    adapterHistory.notifyDataSetChanged();
                    // options.count becomes the adapter's maxLength. This is set after
                    // notifyDataSetChanged, so any bind triggered by that call still sees the old
                    // count.
                    adapterHistory.maxLength = jsonObject.getJSONObject("options").getInt("count");

                    // The view holder may not exist until RecyclerView lays out the new items. The
                    // poller retries every 50ms with no limit, and isUploading goes false only
                    // once focus is restored.
                    regainFocus = new Runnable() {
                        @Override
                        public void run() {
                            if(historyList.findViewHolderForAdapterPosition(adapterHistory.current_position) != null) {
                                historyList.findViewHolderForAdapterPosition(adapterHistory.current_position).itemView.requestFocus();
                                adapterHistory.isUploading = false;
                            } else {
                                mHandler.postDelayed(regainFocus, 50);
                            }
                        }
                    };
                    mHandler.postDelayed(regainFocus, 50);

                } catch (JSONException e) {
                    e.printStackTrace();
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(Throwable e) {
                adapterHistory.isUploading = false;
            }
        };
        // The request is subscribed on the IO scheduler.
        api.getHistory(c_p).subscribeOn(Schedulers.io()).subscribe(bluff_observer);
    }
    @Override
    public void showCurrentProgram(ArchiveItem item)
    {
    }

    /**
     * Every resume clears the list, resets the request URL and page and shows the progress bar.
     * Page 1 is fetched only after a 100ms delay.
     */
    @Override
    public void onResume() {
        super.onResume();
        // Clearing before the reload keeps items from being duplicated each time the fragment
        // resumes.
        history.clear();
        adapterHistory.notifyDataSetChanged();
        adapterHistory.setRequestURL("browsing-history/");
        adapterHistory.current_page = 1;
        ((MainActivity)getActivity()).showProgressBar();
        // Page 1 is loaded through the handler after 100ms; history and adapterHistory must
        // already exist, which onCreateView ensures.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                final ApiZvezdatv api = ApiZvezdatv.getInstance(getContext());
                DisposableSingleObserver<JSONObject> bluff_observer = new DisposableSingleObserver<JSONObject>() {
                    @Override
                    public void onSuccess(JSONObject jsonObject) {
                        // The progress bar is hidden only when an activity is still attached.
                        if((HistoryFragment.this.getActivity())==null)return;
                        ((MainActivity)getActivity()).hideProgressBar();
                        try {
                            JSONArray array = jsonObject.getJSONArray("result");
                            for(int i=0; i<array.length(); i++){
                                JSONObject jsonItem = array.getJSONObject(i);
                                history.add(new ArchiveItem(jsonItem));
                            }
                            adapterHistory.notifyDataSetChanged();
                            // Here maxLength is set without advancing current_page, which onResume
                            // already reset to 1.
                            adapterHistory.maxLength = jsonObject.getJSONObject("options").getInt("count");

                            // With an empty list, the dummy anchor is made visible and focused
                            // 50ms later, so focus has a view to land on while the list is hidden.
                            if(history.size() == 0) {
                                allProgrsLayout.setVisibility(View.GONE);
                                noHistory.setVisibility(View.VISIBLE);

                                getActivity().findViewById(R.id.dummyFocusAnchor).setVisibility(View.VISIBLE);
                                mHandler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        getActivity().findViewById(R.id.dummyFocusAnchor).requestFocus();
                                    }
                                }, 50);
                            } else {
                                allProgrsLayout.setVisibility(View.VISIBLE);
                                noHistory.setVisibility(View.GONE);

                                // With items present, the anchor is hidden and the same 50ms
                                // polling focuses the item at current_position.
                                getActivity().findViewById(R.id.dummyFocusAnchor).setVisibility(View.GONE);
                                regainFocus = new Runnable() {
                                    @Override
                                    public void run() {
                                        if(historyList.findViewHolderForAdapterPosition(adapterHistory.current_position) != null) {
                                            historyList.findViewHolderForAdapterPosition(adapterHistory.current_position).itemView.requestFocus();
                                            getActivity().findViewById(R.id.dummyFocusAnchor).setVisibility(View.GONE);
                                        } else {
                                            mHandler.postDelayed(regainFocus, 50);
                                        }
                                    }
                                };
                                mHandler.postDelayed(regainFocus, 50);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        } catch (ParseException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        if((HistoryFragment.this.getActivity())==null)return;
                        ((MainActivity)getActivity()).hideProgressBar();
                        // Error handling branches on history.size() the same way a successful
                        // response does, so whatever is already in the list decides between the
                        // empty message and refocusing.
                        if(history.size() == 0) {
                            allProgrsLayout.setVisibility(View.GONE);
                            noHistory.setVisibility(View.VISIBLE);

                            getActivity().findViewById(R.id.dummyFocusAnchor).setVisibility(View.VISIBLE);
                            mHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    getActivity().findViewById(R.id.dummyFocusAnchor).requestFocus();
                                }
                            }, 50);
                        } else {
                            allProgrsLayout.setVisibility(View.VISIBLE);
                            noHistory.setVisibility(View.GONE);

                            getActivity().findViewById(R.id.dummyFocusAnchor).setVisibility(View.GONE);
                            regainFocus = new Runnable() {
                                @Override
                                public void run() {
                                    if(historyList.findViewHolderForAdapterPosition(adapterHistory.current_position) != null) {
                                        historyList.findViewHolderForAdapterPosition(adapterHistory.current_position).itemView.requestFocus();
                                        getActivity().findViewById(R.id.dummyFocusAnchor).setVisibility(View.GONE);
                                    } else {
                                        mHandler.postDelayed(regainFocus, 50);
                                    }
                                }
                            };
                            mHandler.postDelayed(regainFocus, 50);
                        }
                    }
                };
                api.getHistory(1).subscribeOn(Schedulers.io()).subscribe(bluff_observer);
            }
        }, 100);
        // Any key on the anchor sends focus back to the activity's lastMenuFocus. Returning false
        // lets the key event go on to its default handling.
        getActivity().findViewById(R.id.dummyFocusAnchor).setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                ((MainActivity)getActivity()).lastMenuFocus.requestFocus();
                return false;
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_history, container, false);
        // Fills every @BindView field from the inflated view; the setup below uses historyList, so
        // this must come first.
        ButterKnife.bind(this,view);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        historyList.setLayoutManager(layoutManager);
        // history and mHandler are created once per view here; onResume and uploadMore depend on
        // both.
        history = new ArrayList<>();
        mHandler = new Handler();
        adapterHistory = new HistoryAdapter(getContext(),history, this, historyList);
        historyList.setAdapter(adapterHistory);
        // When the anchor gains focus, it is recorded as the activity's lastFragmentFocus and the
        // menu is minimized.
        view.findViewById(R.id.dummyFocusAnchor).setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if(hasFocus) {
                    ((MainActivity)getActivity()).lastFragmentFocus = v;
                    ((MainActivity)getActivity()).minimizeMenu();
                }
            }
        });
        return view;
    }
}
