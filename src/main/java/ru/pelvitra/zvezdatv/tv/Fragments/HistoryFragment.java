/*
 * Shows the user's browsing history as a horizontal list, with a detail card that describes one
 * history item. onCreateView binds the views and creates the shared item list, the Handler and the
 * HistoryAdapter. It also passes this fragment to the adapter as its ArchiveInteractionInterface,
 * so onCreateView must run before onResume. onResume empties the list, resets the adapter's paging
 * and loads page 1 after a short delay; uploadMore appends the following pages. After each load a
 * runnable polls every 50 ms until the row at the adapter's current_position has a view, then
 * focuses it. When history is empty, the activity's dummyFocusAnchor view takes focus instead.
 */
package ru.pelvitra.zvezdatv.tv.Fragments;

import android.os.Bundle;
import android.os.Handler;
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

import com.bumptech.glide.Glide;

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
import ru.pelvitra.zvezdatv.tv.CustomViews.NonFocusingScrollView;
import ru.pelvitra.zvezdatv.tv.DataAdapters.HistoryAdapter;
import ru.pelvitra.zvezdatv.tv.MainActivity;

/**
 * Of the ArchiveInteractionInterface methods, only uploadMore() and fillArchiveCard have bodies
 * here; updateScroll, fillArchiveCardProg, showCurrentProgram and uploadMore(ArchiveItem) are
 * empty.
 */
public class HistoryFragment extends Fragment implements ArchiveInteractionInterface {


    NonFocusingScrollView mainScreenScroll;
    RelativeLayout currentArchiveItemCard;
    ImageView cardBG;
    TextView archiveTitle, archiveGenre, archiveDescription, archiveAgeRating, archiveMovieGenre, archiveDatetime;
    /**
     * allProgrsLayout holds the list and is always shown or hidden opposite to noHistory,
     * depending on whether any items loaded.
     */
    RelativeLayout historyBlock, allProgrsLayout;

    LinearLayout currentCarouselLayout;
    ImageView currentCarouselIcon;
    TextView currentCarouselName;

    /**
     * thumbCurrent and progress make up the watched-progress bar that fillArchiveCard sizes from
     * an item's history_time and history_duration.
     */
    View thumbCurrent, progress;
    TextView currentTime, startTime, endTime;
    FrameLayout bar;
    RecyclerView historyList;
    TextView noHistory;


    /**
     * Besides rendering rows, the adapter carries the paging state this fragment reads and writes:
     * current_page, current_position, maxLength and isUploading.
     */
    HistoryAdapter adapterHistory;

    /**
     * Created with no arguments in onCreateView, so it is bound to the Looper of the thread
     * running onCreateView and every posted runnable runs there.
     */
    private Handler mHandler;

    /**
     * The same list object is handed to the adapter, so items added here reach the adapter after
     * notifyDataSetChanged.
     */
    private ArrayList<ArchiveItem> history;
    /**
     * Kept as a field so the runnable can repost itself by name while it waits for a row view;
     * each load replaces it with a new runnable.
     */
    private Runnable regainFocus;


    public HistoryFragment() {

    }

    @Override
    public void onResume() {
        super.onResume();
        // Clearing the list and setting current_page to 1 makes each return to this fragment
        // reload from the first page, not append to stale rows.
        history.clear();
        adapterHistory.notifyDataSetChanged();
        adapterHistory.setRequestURL("browsing-history/");
        adapterHistory.current_page = 1;
        ((MainActivity) getActivity()).showProgressBar();

        // The request is posted 100 ms later, not sent at once; the progress bar stays up until
        // onSuccess or onError hides it.
        mHandler.postDelayed(() -> {
            ApiZvezdatv api = ApiZvezdatv.getInstance(getContext());
            DisposableSingleObserver<JSONObject> observer = new DisposableSingleObserver<JSONObject>() {
                @Override
                public void onSuccess(JSONObject JSONObject) {
                    // The response can arrive after the fragment has left its activity, and every
                    // later step needs getActivity().
                    if (getActivity() == null) return;
                    ((MainActivity) getActivity()).hideProgressBar();
                    try {
                        // Expects a "result" array plus "options.count". A JSONException or
                        // ParseException is only printed, so rows added before the failure stay in
                        // the list and the focus step is skipped.
                        JSONArray array = JSONObject.getJSONArray("result");
                        for (int i = 0; i < array.length(); i++)
                            history.add(new ArchiveItem(array.getJSONObject(i)));
                        adapterHistory.notifyDataSetChanged();
                        // maxLength is the server's total item count, not the number loaded so
                        // far.
                        adapterHistory.maxLength = JSONObject.getJSONObject("options").getInt("count");

                        // With nothing loaded, the message replaces the list and the anchor
                        // becomes visible. It is focused 50 ms later so the D-pad still has a
                        // focus target on this screen.
                        if (history.size() == 0) {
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
                            // Retry until the current item's view is laid out, then focus it
                            regainFocus = new Runnable() {
                                @Override
                                public void run() {
                                    // findViewHolderForAdapterPosition returns null until the
                                    // RecyclerView has laid out that position, hence the repost
                                    // every 50 ms until it does.
                                    if (historyList.findViewHolderForAdapterPosition(adapterHistory.current_position) != null) {
                                        historyList.findViewHolderForAdapterPosition(adapterHistory.current_position).itemView.requestFocus();
                                        getActivity().findViewById(R.id.dummyFocusAnchor).setVisibility(View.GONE);
                                    } else
                                        mHandler.postDelayed(regainFocus, 50);
                                }
                            };
                            mHandler.postDelayed(regainFocus, 50);
                        }
                    } catch (JSONException | ParseException e) {

                        e.printStackTrace();
                    }
                }

                @Override
                public void onError(Throwable e) {
                    if (getActivity() == null) return;
                    ((MainActivity) getActivity()).hideProgressBar();
                    // onResume cleared the list before this request, so a failed first page
                    // normally takes this empty branch and shows the no-history message.
                    if (history.size() == 0) {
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
                                if (historyList.findViewHolderForAdapterPosition(adapterHistory.current_position) != null) {
                                    historyList.findViewHolderForAdapterPosition(adapterHistory.current_position).itemView.requestFocus();
                                    getActivity().findViewById(R.id.dummyFocusAnchor).setVisibility(View.GONE);
                                } else
                                    mHandler.postDelayed(regainFocus, 50);
                            }
                        };
                        mHandler.postDelayed(regainFocus, 50);
                    }
                }
            };
            // Always page 1 here; later pages come from uploadMore.
            api.getHistory(1).subscribeOn(Schedulers.io()).subscribe(observer);
        }, 100);

        // Any key on the anchor sends focus back to the activity's lastMenuFocus. Returning false
        // lets the key event continue to normal handling.
        getActivity().findViewById(R.id.dummyFocusAnchor).setOnKeyListener((view, i, keyEvent) -> {
            ((MainActivity) getActivity()).lastMenuFocus.requestFocus();
            return false;
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_history, container, false);
        mainScreenScroll = v.findViewById(R.id.mainScreenScroll);
        currentArchiveItemCard = v.findViewById(R.id.currentArchiveItemCard);
        currentCarouselLayout = v.findViewById(R.id.currentCarouselLayout);
        currentCarouselIcon = v.findViewById(R.id.currentCarouselIcon);
        currentCarouselName = v.findViewById(R.id.currentCarouselName);
        archiveGenre = v.findViewById(R.id.archiveGenre);
        archiveTitle = v.findViewById(R.id.archiveTitle);
        archiveDescription = v.findViewById(R.id.archiveDescription);
        archiveAgeRating = v.findViewById(R.id.archiveAgeRating);
        archiveMovieGenre = v.findViewById(R.id.archiveMovieGenre);
        cardBG = v.findViewById(R.id.card_bg);
        archiveDatetime = v.findViewById(R.id.archiveDatetime);
        historyBlock = v.findViewById(R.id.historyBlock);
        thumbCurrent = v.findViewById(R.id.thumbCurrent);
        currentTime = v.findViewById(R.id.currentTime);
        startTime = v.findViewById(R.id.startTime);
        endTime = v.findViewById(R.id.endTime);
        bar = v.findViewById(R.id.duration);
        progress = v.findViewById(R.id.progress);
        allProgrsLayout = v.findViewById(R.id.allProgsLayout);
        historyList = v.findViewById(R.id.horizontalScroll);
        noHistory = v.findViewById(R.id.no_history);

        // The history rows scroll left to right.
        LinearLayoutManager horizontalLayoutManager = new LinearLayoutManager(getContext());
        horizontalLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        historyList.setLayoutManager(horizontalLayoutManager);
        history = new ArrayList<>();
        mHandler = new Handler();


        // The adapter receives the list, this fragment as its callback and the RecyclerView
        // itself.
        adapterHistory = new HistoryAdapter(getContext(), this.history, this, historyList);
        adapterHistory.setBlockScrollDown(true);

        historyList.setAdapter(adapterHistory);

        // When the anchor gains focus, the activity records it as lastFragmentFocus and minimizes
        // its menu.
        v.findViewById(R.id.dummyFocusAnchor).setOnFocusChangeListener((view, hasFocus) -> {
            if (hasFocus) {
                ((MainActivity) getActivity()).lastFragmentFocus = view;
                ((MainActivity) getActivity()).minimizeMenu();
            }
        });

        return v;
    }


    @Override
    public void updateScroll(RecyclerView rv) {
    }

    @Override
    public void uploadMore() {
        ApiZvezdatv api = ApiZvezdatv.getInstance(getContext());
        final int newPage = adapterHistory.current_page + 1;
        // This flag is cleared by the focus-restoring runnable after a successful load, or by
        // onError, so that the next focus can ask again.
        adapterHistory.isUploading = true;
        DisposableSingleObserver<JSONObject> observer = new DisposableSingleObserver<JSONObject>() {
            @Override
            public void onSuccess(JSONObject JSONObject) {
                if (getActivity() == null) return;
                try {
                    JSONArray array = JSONObject.getJSONArray("result");
                    for (int i = 0; i < array.length(); i++)
                        history.add(new ArchiveItem(array.getJSONObject(i)));
                    // Raised only after the new items are appended, so newPage on the next call is
                    // one past the last page that arrived.
                    adapterHistory.current_page++;
                    adapterHistory.notifyDataSetChanged();
                    // Refreshed on every page so the adapter can compare its row count with the
                    // server total.
                    adapterHistory.maxLength = JSONObject.getJSONObject("options").getInt("count");
                    // Focus is restored to current_position once its row is laid out, and only
                    // then is isUploading cleared.
                    regainFocus = new Runnable() {
                        @Override
                        public void run() {
                            if (historyList.findViewHolderForAdapterPosition(adapterHistory.current_position) != null) {
                                historyList.findViewHolderForAdapterPosition(adapterHistory.current_position).itemView.requestFocus();
                                adapterHistory.isUploading = false;
                            } else
                                mHandler.postDelayed(regainFocus, 50);
                        }
                    };
                    mHandler.postDelayed(regainFocus, 50);
                } catch (JSONException | ParseException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(Throwable e) {
                // No items and no page change; only the flag is reset so a later request can
                // start.
                adapterHistory.isUploading = false;
            }
        };
        api.getHistory(newPage).subscribeOn(Schedulers.io()).subscribe(observer);
    }


    @Override
    public void fillArchiveCard(ArchiveItem item, boolean fill, String channel, int icon) {
        archiveGenre.setText(item.parent_title);
        archiveTitle.setText(item.title);
        archiveDescription.setText(item.anons);
        archiveAgeRating.setText(item.age);

        if (icon == R.drawable.news) {
            archiveMovieGenre.setText(item.copyright);
        }
        if (icon == R.drawable.films) {
            // Empty genre or country is skipped together with its separator. For example, genre
            // "Drama", country "" and year 1999 give "Drama, 1999".
            String result = "";
            if (!item.genre.equals(""))
                result += item.genre + ", ";
            if (!item.country.equals(""))
                result += item.country + ", ";
            result += item.year;
            archiveMovieGenre.setText(result);
        }
        float scale = getResources().getDisplayMetrics().density;
        // The progress bar is shown only when both values are positive, which also keeps the
        // division below from dividing by zero.
        if (item.history_time > 0 && item.history_duration > 0) {
            // The track is 381 dp, converted to pixels. For example, at density 2 the length is
            // 762 px, and 600 of 1800 gives 762 * 600 / 1800 = 254 px. The multiplication is done
            // in long because current is long.
            int length = (int) (381 * scale);
            long current = item.history_time;
            long finish = item.history_duration;
            int result = (int) (length * current / finish);

            historyBlock.setVisibility(View.VISIBLE);
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) progress.getLayoutParams();
            params.width = result;

            progress.setLayoutParams(params);

            RelativeLayout.LayoutParams params2 = (RelativeLayout.LayoutParams) thumbCurrent.getLayoutParams();
            // The thumb's left margin is the filled width minus 4 dp, and its bottom margin is -2
            // dp.
            params2.setMargins((int) (result - 4 * scale), 0, 0, (int) (-2 * scale));
            thumbCurrent.setLayoutParams(params2);
            // Both history values are multiplied by 1000 before being passed to
            // milliSecondsToTimer.
            endTime.setText(Garbage.milliSecondsToTimer(item.history_duration * 1000));
            currentTime.setText(Garbage.milliSecondsToTimer(item.history_time * 1000));
            // The start label is hidden while the filled width is under 40 dp (80 px at density
            // 2). The end label is hidden once it is within 40 dp of the full length.
            if (result < (40 * scale))
                startTime.setVisibility(View.INVISIBLE);
            else
                startTime.setVisibility(View.VISIBLE);
            if (result > length - (40 * scale))
                endTime.setVisibility(View.INVISIBLE);
            else
                endTime.setVisibility(View.VISIBLE);

        } else {
            historyBlock.setVisibility(View.GONE);
        }

        // Glide.with(fragment) ties this image load to the fragment's lifecycle.
        Glide.with(HistoryFragment.this)
                .load(item.image_16x9)
                .into(cardBG);
        // Without a creation date, the date line is hidden instead of keeping the previous item's
        // text.
        if (item.date_create != null) {
            Calendar current = Calendar.getInstance();
            current.setTime(item.date_create);
            archiveDatetime.setText(Garbage.calendarToDatetime(current));
            archiveDatetime.setVisibility(View.VISIBLE);
        } else
            archiveDatetime.setVisibility(View.GONE);


    }


    @Override
    public void fillArchiveCardProg(ArchiveItem item, boolean fill, String channel, int icon) {

    }

    @Override
    public void showCurrentProgram(ArchiveItem item) {

    }

    @Override
    public void uploadMore(ArchiveItem item) {

    }

}
