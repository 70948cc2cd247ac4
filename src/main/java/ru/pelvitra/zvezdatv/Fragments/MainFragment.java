/*
 * Drives a TV-style main screen with six horizontal rows (latest programs, broadcasts, news,
 * films, EPG and viewing history) and two info cards: a live card for the EPG entry now on air and
 * an archive card for a selected row item. Each row has its own list and adapter. The adapters
 * receive this fragment, and the public methods fillArchiveCard, hideLiveCard, updateScroll and
 * uploadMore take their data. onResume loads first pages from the API on the IO scheduler, appends
 * the results to the shared lists, and starts a once-a-second task that refreshes the live card.
 * Every delayed task runs on one Handler created in onCreateView and cleared in onPause.
 */
package ru.pelvitra.zvezdatv.Fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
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
import ru.pelvitra.zvezdatv.Data.Broadcast;
import ru.pelvitra.zvezdatv.Data.Garbage;
import ru.pelvitra.zvezdatv.Data.User;
import ru.pelvitra.zvezdatv.DataAdapters.MainScreenArchiveItemAdapter;
import ru.pelvitra.zvezdatv.DataAdapters.MainScreenBroadcastAdapter;
import ru.pelvitra.zvezdatv.DataAdapters.MainScreenEPGAdater;
import ru.pelvitra.zvezdatv.DataAdapters.MainScreenHistoryAdapter;
import ru.pelvitra.zvezdatv.LiveActivity;
import ru.pelvitra.zvezdatv.MainActivity;
import ru.pelvitra.zvezdatv.R;

public class MainFragment extends Fragment {

    /**
     * Views injected by ButterKnife.bind in onCreateView; they stay null until the layout is
     * inflated, so every method that touches them depends on that call having run first.
     */
    @BindView(R.id.progress)
    View progress;
    @BindView(R.id.current_liveFocusAnchor)
    FrameLayout current_liveFocusAnchor;
    /**
     * Background of the live card, loaded by fillLiveCard from the item's 16x9 image.
     */
    @BindView(R.id.live_bg)
    ImageView liveBG;
    /**
     * Marker placed at the end of the watched part of the progress bar by a left margin set in
     * fillArchiveCard.
     */
    @BindView(R.id.thumbCurrent)
    View thumbCurrent;
    @BindView(R.id.logo)
    ImageView logo;
    @BindView(R.id.currentCarouselIcon)
    ImageView currentCarouselIcon;
    @BindView(R.id.currentCarouselName)
    TextView currentCarouselName;
    @BindView(R.id.imageBottomGradient)
    RelativeLayout imageBottomGradient;
    @BindView(R.id.archiveGenre)
    TextView archiveGenre;
    @BindView(R.id.archiveDatetime)
    TextView archiveDatetime;
    @BindView(R.id.archiveAgeRating)
    TextView archiveAgeRating;
    @BindView(R.id.mainFragmentScrollLayout)
    LinearLayout mainFragmentScrollLayout;
    @BindView(R.id.archiveTitle)
    TextView archiveTitle;
    @BindView(R.id.archiveMovieGenre)
    TextView archiveMovieGenre;
    @BindView(R.id.archiveDescription)
    TextView archiveDescription;
    @BindView(R.id.liveButton)
    LinearLayout liveButton;
    @BindView(R.id.epgButton)
    TextView epgButton;
    @BindView(R.id.on_airItemLayout)
    LinearLayout onAirLayout;
    @BindView(R.id.lastProgramsList)
    RecyclerView lastProgramsList;
    @BindView(R.id.broadcatsList)
    RecyclerView broadcatsList;
    @BindView(R.id.newsList)
    RecyclerView newsList;
    @BindView(R.id.filmsList)
    RecyclerView filmsList;
    @BindView(R.id.historyList)
    RecyclerView historyList;
    @BindView(R.id.epgRecycler)
    RecyclerView epgRecycler;
    @BindView(R.id.historyBlock)
    RelativeLayout historyBlock;
    /**
     * Background of the archive card, loaded by both fillArchiveCard overloads.
     */
    @BindView(R.id.card_bg)
    ImageView cardBG;
    /**
     * Countdown line, shown only by the Broadcast overload of fillArchiveCard while the broadcast
     * start is still ahead, and hidden by the ArchiveItem overload.
     */
    @BindView(R.id.remainingTime)
    TextView remainingTime;
    @BindView(R.id.currentTime)
    TextView currentTime;
    @BindView(R.id.endTime)
    TextView endTime;
    @BindView(R.id.startTime)
    TextView startTime;
    @BindView(R.id.liveTitle)
    TextView liveTitle;
    @BindView(R.id.liveMovieGenre)
    TextView liveMovieGenre;
    @BindView(R.id.liveGenre)
    TextView liveGenre;
    @BindView(R.id.liveDatetime)
    TextView liveDatetime;
    @BindView(R.id.liveDescription)
    TextView liveDescription;
    @BindView(R.id.liveAgeRating)
    TextView liveAgeRating;
    @BindView(R.id.duration)
    FrameLayout bar;
    @BindView(R.id.currentLiveCard)
    RelativeLayout currentLiveCard;
    @BindView(R.id.currentArchiveItemCard)
    RelativeLayout currentArchiveItemCard;
    @BindView(R.id.broadcastsLayout)
    LinearLayout broadcastsLayout;
    @BindView(R.id.lastProgramsListLayout)
    LinearLayout lastProgramsListLayout;
    @BindView(R.id.currentLive)
    RelativeLayout currentLive;
    @BindView(R.id.currentCarouselLayout)
    LinearLayout currentCarouselLayout;
    /**
     * Image refreshed by updateEPG when the on-air entry changes, separately from the live card
     * background.
     */
    @BindView(R.id.currentLiveImage)
    ImageView currentLiveImage;
    @BindView(R.id.historyListLayout)
    LinearLayout historyListLayout;
    /**
     * Page-level vertical scroller: updateScroll moves it to a row, and showLiveCard resets it to
     * the top.
     */
    @BindView(R.id.mainScreenScroll)
    NonFocusingScrollView mainScreenScroll;


    /**
     * One adapter per row; the three MainScreenArchiveItemAdapter instances are told apart in
     * uploadMore by the request URL that onResume sets on each.
     */
    MainScreenBroadcastAdapter broadcastAdapter;
    MainScreenArchiveItemAdapter programsAdapter;
    MainScreenArchiveItemAdapter newssAdapter;
    MainScreenArchiveItemAdapter filmsAdapter;
    MainScreenEPGAdater epgAdapter;
    MainScreenHistoryAdapter historyAdapter;

    /**
     * Lists passed to the adapters in onCreateView; outside onCreateView the fragment only appends
     * to or clears them and then calls notifyDataSetChanged, never reassigning them.
     */
    private ArrayList<ArchiveItem> epg;
    private ArrayList<ArchiveItem> news;
    private ArrayList<ArchiveItem> films;
    private ArrayList<ArchiveItem> programs;
    private ArrayList<ArchiveItem> history;
    private ArrayList<Broadcast> broadcasts;


    /**
     * Single Handler for the EPG ticker, the broadcast countdown, the focus retries and the
     * delayed scroll and focus requests; onPause removes all of them in one call.
     */
    private Handler mHandler;

    /**
     * Countdown task for a broadcast card; it reposts itself each second, so both fill methods
     * remove it before filling the card again.
     */
    private Runnable progressBroadcast;



    /**
     * Guards the one-off padding shift in showLiveCard's scroll listener: reset to false before
     * the EPG row scrolls, and set to true on the first onScrolled callback.
     */
    private boolean epgIsOnCurrent = false;

    /**
     * Host activity cast to the listener interface; set in onAttach and cleared in onDetach.
     */
    private OnFragmentInteractionListener mListener;

    public MainFragment() {
    }


    /**
     * Replaces the bare cast failure with a ClassCastException that names the activity and the
     * interface it must implement.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            mListener = (OnFragmentInteractionListener) activity;
        } catch (final ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops the updateEPG loop, any broadcast countdown and any pending focus retries;
        // onResume posts updateEPG again, while a countdown restarts only when a broadcast card is
        // filled again.
        mHandler.removeCallbacksAndMessages(null);
        // The EPG adapter keeps a handler of its own, which this fragment's handler does not
        // cover, so it is cleared separately.
        epgAdapter.handler.removeCallbacksAndMessages(null);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Builds the screen: inflates and binds the layout, creates the handler, wires the six
        // rows to fresh lists and adapters, and sets up focus, key and click handling for the live
        // and EPG buttons. It also defines the updateEPG ticker without starting it; onResume
        // posts it.
        final View view = inflater.inflate(R.layout.fragment_main, container, false);
        ButterKnife.bind(this, view);
        // Created on the main thread during onCreateView, so the runnables posted to it run on the
        // main thread and can update views.
        mHandler = new Handler();

        // Each row needs its own LinearLayoutManager because RecyclerView refuses a layout manager
        // that is already attached to another list.
        LinearLayoutManager lastProgramsManager = new LinearLayoutManager(getContext());
        lastProgramsManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        LinearLayoutManager broadcastManager = new LinearLayoutManager(getContext());
        broadcastManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        LinearLayoutManager newssManager = new LinearLayoutManager(getContext());
        newssManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        LinearLayoutManager filmsManager = new LinearLayoutManager(getContext());
        filmsManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        LinearLayoutManager epgManager = new LinearLayoutManager(getContext());
        epgManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        LinearLayoutManager historyManager = new LinearLayoutManager(getContext());
        historyManager.setOrientation(LinearLayoutManager.HORIZONTAL);

        lastProgramsList.setLayoutManager(lastProgramsManager);
        broadcatsList.setLayoutManager(broadcastManager);
        newsList.setLayoutManager(newssManager);
        filmsList.setLayoutManager(filmsManager);
        epgRecycler.setLayoutManager(epgManager);
        historyList.setLayoutManager(historyManager);

        // The lists are recreated with the view, so a rebuilt view starts empty, and the size()==0
        // checks in onResume then reload every row.
        programs = new ArrayList<>();
        broadcasts = new ArrayList<>();
        news = new ArrayList<>();
        films = new ArrayList<>();
        epg = new ArrayList<>();
        history = new ArrayList<>();


        programsAdapter = new MainScreenArchiveItemAdapter(getContext(), programs, this, lastProgramsList);
        broadcastAdapter = new MainScreenBroadcastAdapter(getContext(), broadcasts, this, broadcatsList);
        // The news, films and history adapters also get a row title, an icon and a flag;
        // fillArchiveCard compares its resId argument with the same news and films drawables to
        // choose the subtitle.
        newssAdapter = new MainScreenArchiveItemAdapter(getContext(), news, this, "Новости с видео", R.drawable.news, true, newsList);
        filmsAdapter = new MainScreenArchiveItemAdapter(getContext(), films, this, "Фильмы онлайн", R.drawable.films, true, filmsList);
        epgAdapter = new MainScreenEPGAdater(getContext(), epg, epgRecycler);
        historyAdapter = new MainScreenHistoryAdapter(getContext(), history, this, "История просмотра", R.drawable.history, true, historyList);
        // The history row gets this setting here; in onResume the films row gets the same setting
        // when no history is shown.
        historyAdapter.setBlockScrollDown(true);

        lastProgramsList.setAdapter(programsAdapter);
        broadcatsList.setAdapter(broadcastAdapter);
        newsList.setAdapter(newssAdapter);
        filmsList.setAdapter(filmsAdapter);
        epgRecycler.setAdapter(epgAdapter);
        historyList.setAdapter(historyAdapter);


        current_liveFocusAnchor.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                // Focus on the anchor above the rows highlights it, records it as the activity's
                // last focus, collapses the menu, shows the live card (which moves focus on to
                // liveButton) and scrolls to the on-air block.
                if (b) {
                    current_liveFocusAnchor.setBackgroundResource(R.drawable.focus);
                    ((MainActivity) getContext()).lastFragmentFocus = current_liveFocusAnchor;
                    ((MainActivity) getContext()).minimizeMenu();
                    showLiveCard();
                    updateScroll(null);
                } else {
                    current_liveFocusAnchor.setBackground(null);
                }
            }
        });

        liveButton.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                // Focus on either button hides onAirLayout and switches to the focused drawable;
                // hideLiveCard makes onAirLayout visible again.
                if (b) {
                    ((MainActivity) getContext()).lastFragmentFocus = liveButton;
                    ((MainActivity) getContext()).minimizeMenu();
                    onAirLayout.setVisibility(View.INVISIBLE);
                    liveButton.setBackground((getResources().getDrawable(R.drawable.button_focus)));
                } else {
                    liveButton.setBackground((getResources().getDrawable(R.drawable.button_normal)));
                }
            }
        });

        epgButton.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                if (b) {
                    ((MainActivity) getContext()).lastFragmentFocus = epgButton;
                    ((MainActivity) getContext()).minimizeMenu();
                    onAirLayout.setVisibility(View.INVISIBLE);
                    epgButton.setBackground((getResources().getDrawable(R.drawable.button_focus)));
                } else {
                    epgButton.setBackground((getResources().getDrawable(R.drawable.button_normal)));
                }
            }
        });


        // D-pad on liveButton: down goes to the broadcasts row when its block is shown and to
        // latest programs otherwise; up is consumed so focus stays on the card; left jumps to the
        // activity menu's second child; right returns false so default focus search moves to
        // epgButton.
        liveButton.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int i, KeyEvent keyEvent) {
                // Only key-down events are handled; key-up and any other key fall through to
                // false.
                if (keyEvent.getAction() == KeyEvent.ACTION_DOWN) {
                    switch (i) {
                        case KeyEvent.KEYCODE_DPAD_DOWN:

                            // The broadcasts block is GONE when its first page came back empty or
                            // the request failed with an empty list, and then it cannot take
                            // focus.
                            if (getActivity().findViewById(R.id.broadcastsLayout).getVisibility() != View.GONE) {
                                broadcatsList.requestFocus();
                            } else {
                                lastProgramsList.requestFocus();
                            }
                            return true;
                        case KeyEvent.KEYCODE_DPAD_UP:
                            return true;
                        //на ливе нажали вправо.
                        case KeyEvent.KEYCODE_DPAD_RIGHT:
                            return false;
                        case KeyEvent.KEYCODE_DPAD_LEFT:
                            ((MainActivity) getActivity()).menuArray.getChildAt(1).requestFocus();
                            return true;
                    }
                }

                return false;
            }
        });

        // Same as liveButton's keys, except right is consumed because epgButton is the last item
        // in the pair, and left returns false so default focus search moves back to liveButton.
        epgButton.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int i, KeyEvent keyEvent) {
                if (keyEvent.getAction() == KeyEvent.ACTION_DOWN) {
                    switch (i) {
                        case KeyEvent.KEYCODE_DPAD_DOWN:

                            if (getActivity().findViewById(R.id.broadcastsLayout).getVisibility() != View.GONE) {
                                broadcatsList.requestFocus();
                            } else {
                                lastProgramsList.requestFocus();
                            }
                            return true;
                        case KeyEvent.KEYCODE_DPAD_UP:
                            return true;
                        case KeyEvent.KEYCODE_DPAD_RIGHT:
                            return true;
                        case KeyEvent.KEYCODE_DPAD_LEFT:
                            return false;
                    }
                }
                return false;
            }
        });


        // Clicking live opens LiveActivity; clicking EPG asks MainActivity to select menu entry 3.
        liveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent liveActivity = new Intent(getActivity(), LiveActivity.class);
                startActivity(liveActivity);

            }
        });

        epgButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((MainActivity) getActivity()).selectItem(3);
            }
        });

        // Pairs the two buttons for the right and left keys that their key listeners leave to
        // default focus search.
        liveButton.setNextFocusRightId(epgButton.getId());
        epgButton.setNextFocusLeftId(liveButton.getId());

        // Once a second, finds the current EPG index. When that entry's title differs from the
        // shown live title, ignoring case, it refills the live card, reloads the current-live
        // image and scrolls the EPG row to that entry. It reposts itself whether or not the EPG
        // has loaded, so it waits for the data and runs until onPause removes it.
        updateEPG = new Runnable() {
            @Override
            public void run() {
                // A missing or empty EPG skips the refresh but still reaches the repost below.
                if (epg != null && epg.size() > 0) {
                    int currentPosition = Garbage.currentEPGPosition(epg);
                    ArchiveItem item = epg.get(currentPosition);
                    // Comparing titles rather than indexes means that two consecutive entries with
                    // the same title cause no redraw when the schedule moves from one to the
                    // other.
                    if(!item.title.toLowerCase().equals(liveTitle.getText().toString().toLowerCase())){
                        fillLiveCard(item);
                        Glide.with(getContext()).load(item.image_16x9).asBitmap().into(currentLiveImage);
                        LinearLayoutManager epgRecyclerLayoutManager = (LinearLayoutManager) epgRecycler.getLayoutManager();
                        int padding = (int) getResources().getDimension(R.dimen.main_screen_left_padding);
                        // Places the current entry padding pixels from the start of the row, lined
                        // up with the screen's left padding; for example, a padding of 48 px puts
                        // the entry's left edge 48 px in.
                        epgRecyclerLayoutManager.scrollToPositionWithOffset(currentPosition,padding);
                    }
                }
                mHandler.postDelayed(updateEPG,1000);
            }
        };


        return view;

    }

    /**
     * Undoes showLiveCard's visibility changes: the archive card and onAirLayout are shown again.
     * Focus is left where it is.
     */
    public void hideLiveCard() {
        currentLiveCard.setVisibility(View.GONE);
        currentArchiveItemCard.setVisibility(View.VISIBLE);
        onAirLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Shows the live card on top, hides the archive card and the activity's dummy focus anchor,
     * and moves focus to liveButton. When the EPG holds the current index, it also fills the card,
     * resets the page scroll and scrolls the EPG row to the current entry.
     */
    private void showLiveCard() {
        currentLiveCard.setVisibility(View.VISIBLE);
        // bringToFront is needed because the two cards overlap and the archive card is only made
        // INVISIBLE, so it keeps its place in the layout.
        currentLiveCard.bringToFront();
        currentArchiveItemCard.setVisibility(View.INVISIBLE);
        ((MainActivity) getActivity()).dummyMainFocusAnchor.setVisibility(View.GONE);
        liveButton.requestFocus();

        int epgCurrentPosition = Garbage.currentEPGPosition(epg);

        // With an empty EPG the size is 0, so an index of 0 fails this test and the card keeps its
        // previous content.
        if ((epg != null) && (epg.size() > epgCurrentPosition)) {
            fillLiveCard(epg.get(epgCurrentPosition));
            // Re-arms the one-off padding shift for the scroll started below.
            epgIsOnCurrent = false;
            // Delayed by 100 ms so the reset to the top comes after the visibility and focus
            // changes made above.
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mainScreenScroll.scrollTo(0,0);
                }
            },100);
            // scrollToPosition only brings the entry into view. On the first scroll callback after
            // that, this listener shifts the row by the screen's left padding toward the start,
            // and then the flag blocks any further shifts until the next showLiveCard call re-arms
            // it.
            RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {
                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                    super.onScrolled(recyclerView, dx, dy);
                    Log.e("SCROLLBUG","onScroll");
                    Log.e("SCROLLBUG","onScroll dx = " +String.valueOf(dx));
                    if (!epgIsOnCurrent) {
                        epgIsOnCurrent = true;
                        int padding = (int) getResources().getDimension(R.dimen.main_screen_left_padding);
                        epgRecycler.scrollBy(-padding,0);
                        Log.e("SCROLLBUG","call scroll by");
                    }
                }
            };
            epgRecycler.addOnScrollListener(scrollListener);
            Log.e("SCROLLBUG","call scroll to position");
            epgRecycler.scrollToPosition(epgCurrentPosition);
        }
    }

    public void fillLiveCard(ArchiveItem item) {
        liveGenre.setText(item.parent_title);
        liveTitle.setText(item.title);
        liveDescription.setText(item.anons);
        liveAgeRating.setText(item.age);
        if (item.url.contains("news") || item.url.contains("programs")) {
            liveMovieGenre.setText(item.copyright);
        }
        if (item.url.contains("films")) {

            // Example: genre "Drama", country "France" and year 2010 give "Drama, France, 2010".
            // An empty genre or country is skipped together with its comma, so with both empty the
            // text is just the year.
            String info = "";
            if (!item.genre.equals("")) {
                info += item.genre + ", ";
            }
            if (!item.country.equals("")) {
                info += item.country + ", ";
            }
            info += item.year;
            liveMovieGenre.setText(info);
        }
        // date_create is copied into a Calendar because the date formatting helper takes a
        // Calendar.
        if (item.date_create != null) {
            Calendar date_create = Calendar.getInstance();
            date_create.setTime(item.date_create);

            liveDatetime.setText(Garbage.calendarToDatetime(date_create));
            liveDatetime.setVisibility(View.VISIBLE);
        } else {
            liveDatetime.setVisibility(View.GONE);
        }
        Glide.with(getContext()).load(item.image_16x9).asBitmap().into(liveBG);
    }

    /**
     * Fills the archive card for a row item. It first stops any broadcast countdown, which would
     * otherwise keep rewriting remainingTime over this card. showIcon chooses between the app logo
     * and the row's icon and name, and resId decides the subtitle. When the item has watch
     * progress, a bar and a thumb are sized from it.
     */
    public void fillArchiveCard(ArchiveItem item, boolean showIcon, String name, int resId) {

        remainingTime.setVisibility(View.GONE);
        mHandler.removeCallbacks(progressBroadcast);

        if (showIcon) {
            logo.setVisibility(View.VISIBLE);
            currentCarouselLayout.setVisibility(View.GONE);
            // With showIcon the subtitle view is hidden, so the subtitle set below is filled in
            // but not seen.
            archiveMovieGenre.setVisibility(View.INVISIBLE);
        } else {
            logo.setVisibility(View.INVISIBLE);
            currentCarouselLayout.setVisibility(View.VISIBLE);
            currentCarouselIcon.setImageDrawable(getResources().getDrawable(resId));
            currentCarouselName.setText(name);
            archiveMovieGenre.setVisibility(View.VISIBLE);
        }

        archiveGenre.setText(item.parent_title);
        archiveTitle.setText(item.title);
        archiveDescription.setText(item.anons);
        archiveAgeRating.setText(item.age);
        // Only the news and films icons choose a subtitle; any other resId keeps the text left by
        // the previous item.
        if (resId == R.drawable.news) {
            archiveMovieGenre.setText(item.copyright);
        }
        // Builds genre, country and year the same way as in fillLiveCard.
        if (resId == R.drawable.films) {

            String info = "";
            if (!item.genre.equals("")) {
                info += item.genre + ", ";
            }
            if (!item.country.equals("")) {
                info += item.country + ", ";
            }
            info += item.year;
            archiveMovieGenre.setText(info);
        }


        // density converts the dp sizes below to pixels; the full bar is taken as 381 dp wide.
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        float dp = metrics.density;


        // Both values must be positive, which also keeps the division below from dividing by zero;
        // an item without history hides the whole block.
        if ((item.history_time > 0) && (item.history_duration > 0)) {

            historyBlock.setVisibility(View.VISIBLE);
            // Example at density 2: fullAbs is 762 px, and with history_time 600 and
            // history_duration 2400, currentAbs is 762 * 600 / 2400 = 190 px of filled bar.
            int fullAbs = (int) (381 * dp);
            int currentAbs = (int) (fullAbs * item.history_time / item.history_duration);

            FrameLayout.LayoutParams progressLayout = (FrameLayout.LayoutParams) progress.getLayoutParams();
            progressLayout.width = currentAbs;
            progress.setLayoutParams(progressLayout);

            RelativeLayout.LayoutParams thumbCurrentLayout = (RelativeLayout.LayoutParams) thumbCurrent.getLayoutParams();
            // Left margin puts the thumb 4 dp before the end of the filled part (182 px in the
            // example above), and the negative bottom margin lets it hang 2 dp below its normal
            // position.
            thumbCurrentLayout.setMargins((int) (currentAbs - 4 * dp), 0, 0, (int) (-2 * dp));
            thumbCurrent.setLayoutParams(thumbCurrentLayout);


            // Labels for total length and watched position; both history values are multiplied by
            // 1000 before they are formatted.
            endTime.setText(Garbage.milliSecondsToTimer(item.history_duration * 1000));
            currentTime.setText(Garbage.milliSecondsToTimer(item.history_time * 1000));
            Log.e("HISTORY", "getWidth " + String.valueOf(currentTime.getWidth()));
            Log.e("HISTORY", "getMeasuredWidth " + String.valueOf(currentTime.getMeasuredWidth()));
            Log.e("HISTORY", "getText " + String.valueOf(currentTime.getText()));
            // The start label is hidden when the filled width is under 40 dp, and the end label
            // when it is within 40 dp of the full width. At density 2 those limits are 80 px and
            // 762 - 80 = 682 px, so the 190 px example shows both.
            if (((int) (fullAbs * item.history_time / item.history_duration)) < 40 * dp) {
                startTime.setVisibility(View.INVISIBLE);
            } else {
                startTime.setVisibility(View.VISIBLE);
            }
            if (((int) (fullAbs * item.history_time / item.history_duration)) > fullAbs - 40 * dp) {
                endTime.setVisibility(View.INVISIBLE);
            } else {
                endTime.setVisibility(View.VISIBLE);
            }

        } else {
            historyBlock.setVisibility(View.GONE);
        }

        if (item.date_create != null) {
            Calendar date_create = Calendar.getInstance();
            date_create.setTime(item.date_create);

            archiveDatetime.setText(Garbage.calendarToDatetime(date_create));
            archiveDatetime.setVisibility(View.VISIBLE);
        } else {
            archiveDatetime.setVisibility(View.GONE);
        }

        // The image load runs last, after all the text and visibility changes.
        Glide.with(getContext()).load(item.image_16x9).asBitmap().into(cardBG);
    }

    public void fillArchiveCard(Broadcast item, boolean showIcon, String name, int resId) {

        logo.setVisibility(View.INVISIBLE);
        currentCarouselLayout.setVisibility(View.VISIBLE);
        currentCarouselIcon.setImageDrawable(getResources().getDrawable(resId));
        currentCarouselName.setText(name);

        archiveGenre.setText("");
        archiveTitle.setText(item.title);
        archiveDescription.setText(item.anons);
        archiveAgeRating.setText(item.age);
        archiveMovieGenre.setText(item.copyright);

        historyBlock.setVisibility(View.GONE);


        Calendar now = Calendar.getInstance();
        // Any earlier countdown is removed before a new one is built, so at most one
        // progressBroadcast loop is pending at a time.
        mHandler.removeCallbacks(progressBroadcast);
        if (item.broadcastStartTimestamp > (now.getTimeInMillis())) {
            // Example: a start 90,000 ms after now passes 90000 to the formatter, and the loop
            // then passes about 89000, 88000 and so on, one step per second.
            long timeInMillis = item.broadcastStartTimestamp - now.getTimeInMillis();
            remainingTime.setText(Garbage.millisecondsToBroadcastStart(timeInMillis, getContext()));
            // Reposts itself until removeCallbacks in either fill method or the handler clear in
            // onPause stops it.
            progressBroadcast = new Runnable() {
                @Override
                public void run() {
                    Calendar now = Calendar.getInstance();
                    // Reads the item captured when the card was filled, so the countdown stays
                    // tied to that broadcast even after other rows change.
                    long timeInMillis = item.broadcastStartTimestamp - now.getTimeInMillis();
                    remainingTime.setText(Garbage.millisecondsToBroadcastStart(timeInMillis, getContext()));
                    mHandler.postDelayed(progressBroadcast, 1000);
                }
            };
            mHandler.postDelayed(progressBroadcast, 1000);
            remainingTime.setVisibility(View.VISIBLE);
        } else {
            remainingTime.setVisibility(View.GONE);
        }


        Glide.with(getContext()).load(item.image_16x9).asBitmap().into(cardBG);

        if (item.date_create != null) {
            Calendar date_create = Calendar.getInstance();
            date_create.setTime(item.date_create);

            archiveDatetime.setText(Garbage.calendarToDatetime(date_create));
            archiveDatetime.setVisibility(View.VISIBLE);
        } else {
            archiveDatetime.setVisibility(View.GONE);
        }
    }


    /**
     * Loads the main-screen data. Programs, EPG, news and films are fetched only while their lists
     * are empty, so coming back to the screen keeps them. Broadcasts are always cleared and
     * fetched again. History is cleared, and for a logged-in user it is fetched 100 ms later.
     * Every observer returns early once the fragment has no activity, and the EPG ticker starts a
     * second after the method ends.
     */
    @Override
    public void onResume() {
        super.onResume();

        final ApiZvezdatv api = ApiZvezdatv.getInstance(getContext());
        //грузим данные на главную.
        if (programs.size() == 0) {
            // The request URL tags this adapter so that uploadMore sends its next-page requests to
            // the programs endpoint.
            programsAdapter.setRequestURL("programs/?tree=child");
            DisposableSingleObserver programsObserver = new DisposableSingleObserver<JSONObject>() {
                @Override
                public void onSuccess(JSONObject jsonObject) {
                    // The response can arrive after the fragment has left its activity; returning
                    // here avoids touching views or a null activity.
                    if (getActivity() == null) {
                        return;
                    }
                    try {
                        JSONArray a = jsonObject.getJSONArray("result");
                        for (int i = 0; i < a.length(); i++) {
                            programs.add(new ArchiveItem(a.getJSONObject(i)));
                        }
                        // The count under options is stored as maxLength on the adapter, next to
                        // the items loaded so far.
                        programsAdapter.maxLength = jsonObject.getJSONObject("options").getInt("count");
                        programsAdapter.notifyDataSetChanged();

                    } catch (JSONException ex) {
                        // JSON errors and parse failures from the ArchiveItem constructor are only
                        // logged; items appended before the failure stay in the list.
                        ex.printStackTrace();
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                }

                // A failed programs load is ignored; the list stays empty, so the next onResume
                // tries again.
                @Override
                public void onError(Throwable e) {

                }
            };

            api.getLatestPrograms().subscribeOn(Schedulers.io()).subscribe(programsObserver);
        }

        // The activity's progress bar is shown for the EPG load only, and hidden once the schedule
        // is parsed or the request fails.
        if (epg.size() == 0) {
            ((MainActivity)getActivity()).showProgressBar();
            DisposableSingleObserver epgObserver = new DisposableSingleObserver<JSONObject>() {
                @Override
                public void onSuccess(JSONObject jsonObject) {
                    if (getActivity() == null) {
                        return;
                    }
                    try {
                        JSONArray a = jsonObject.getJSONArray("result");
                        for (int i = 0; i < a.length(); i++) {
                            epg.add(new ArchiveItem(a.getJSONObject(i)));
                        }
                        epgAdapter.notifyDataSetChanged();
                        ((MainActivity)getActivity()).hideProgressBar();
                        // Once the schedule has arrived, the live card is shown, which also moves
                        // focus to liveButton and scrolls the EPG row.
                        showLiveCard();
                    } catch (JSONException ex) {
                        ex.printStackTrace();
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onError(Throwable e) {
                    if (getActivity() == null) {
                        return;
                    }
                    ((MainActivity)getActivity()).hideProgressBar();
                }
            };
            api.getEpg().subscribeOn(Schedulers.io()).subscribe(epgObserver);
        }

        // The list is cleared and the adapter notified before the request, so the row shows no old
        // items while the new page loads.
        broadcasts.clear();
        broadcastAdapter.notifyDataSetChanged();
        // The request URL tags this adapter for paging through the broadcasts endpoint in the
        // other uploadMore overload.
        broadcastAdapter.setRequestURL("news/live-stream/history/");
        DisposableSingleObserver broadcastsObserver = new DisposableSingleObserver<JSONObject>() {
            @Override
            public void onSuccess(JSONObject jsonObject) {
                if (getActivity() == null) {
                    return;
                }
                try {
                    JSONArray a = jsonObject.getJSONArray("result");
                    for (int i = 0; i < a.length(); i++) {
                        broadcasts.add(new Broadcast(a.getJSONObject(i)));
                    }
                    broadcastAdapter.notifyDataSetChanged();
                    broadcastAdapter.maxLength = jsonObject.getJSONObject("options").getInt("count");

                    // An empty first page hides the whole broadcasts block, and liveButton's down
                    // key then goes to latest programs.
                    if (broadcasts.size() == 0) {
                        getActivity().findViewById(R.id.broadcastsLayout).setVisibility(View.GONE);
                    } else {
                        getActivity().findViewById(R.id.broadcastsLayout).setVisibility(View.VISIBLE);
                    }


                    // Refocuses the broadcasts row 50 ms later when the page is scrolled to that
                    // block. Example: with the broadcasts top at 600, the programs top at 1000 and
                    // a card height of 300, any scrollY from 300 up to just under 700 qualifies.
                    if (mainScreenScroll.getScrollY() >= Garbage.calculateTopOffset(broadcastsLayout) - getActivity().getResources().getDimension(R.dimen.card_height)) {
                        if (mainScreenScroll.getScrollY() < Garbage.calculateTopOffset(lastProgramsListLayout) - getActivity().getResources().getDimension(R.dimen.card_height)) {
                            mHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    broadcatsList.requestFocus();
                                }
                            }, 50);
                        }
                    }

                } catch (JSONException ex) {
                    ex.printStackTrace();
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(Throwable e) {
                if (getActivity() == null) {
                    return;
                }
                // On error the block's visibility follows what the list holds; after the clear
                // above that is normally empty, so the block is hidden.
                if (broadcasts.size() == 0) {
                    getActivity().findViewById(R.id.broadcastsLayout).setVisibility(View.GONE);
                } else {
                    getActivity().findViewById(R.id.broadcastsLayout).setVisibility(View.VISIBLE);
                }
            }
        };

        // Page 1 here; uploadMore later requests current_page + 1.
        api.getBroadcasts(1).subscribeOn(Schedulers.io()).subscribe(broadcastsObserver);

        if (news.size() == 0) {
            // Tags the adapter so uploadMore sends its paging to the news endpoint.
            newssAdapter.setRequestURL("news/");
            DisposableSingleObserver newsObserver = new DisposableSingleObserver<JSONObject>() {
                @Override
                public void onSuccess(JSONObject jsonObject) {
                    if (getActivity() == null) {
                        return;
                    }
                    try {
                        JSONArray a = jsonObject.getJSONArray("result");
                        for (int i = 0; i < a.length(); i++) {
                            news.add(new ArchiveItem(a.getJSONObject(i)));
                        }
                        newssAdapter.notifyDataSetChanged();
                        newssAdapter.maxLength = jsonObject.getJSONObject("options").getInt("count");

                        // An empty first news page hides its block, found through the activity by
                        // id.
                        if (news.size() == 0) {
                            getActivity().findViewById(R.id.latesNewsLayout).setVisibility(View.GONE);
                        } else {
                            getActivity().findViewById(R.id.latesNewsLayout).setVisibility(View.VISIBLE);
                        }

                    } catch (JSONException ex) {
                        ex.printStackTrace();
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onError(Throwable e) {
                    if (getActivity() == null) {
                        return;
                    }
                    if (news.size() == 0) {
                        getActivity().findViewById(R.id.latesNewsLayout).setVisibility(View.GONE);
                    } else {
                        getActivity().findViewById(R.id.latesNewsLayout).setVisibility(View.VISIBLE);
                    }

                }
            };

            api.getNews().subscribeOn(Schedulers.io()).subscribe(newsObserver);
        }


        if (films.size() == 0) {
            // Tags the adapter for films paging; unlike news, an empty films page leaves its row
            // visible.
            filmsAdapter.setRequestURL("films-online/");
            DisposableSingleObserver filmsObserver = new DisposableSingleObserver<JSONObject>() {
                @Override
                public void onSuccess(JSONObject jsonObject) {
                    if (getActivity() == null) {
                        return;
                    }
                    try {
                        JSONArray a = jsonObject.getJSONArray("result");
                        for (int i = 0; i < a.length(); i++) {
                            films.add(new ArchiveItem(a.getJSONObject(i)));
                        }
                        filmsAdapter.notifyDataSetChanged();
                        filmsAdapter.maxLength = jsonObject.getJSONObject("options").getInt("count");

                    } catch (JSONException ex) {
                        ex.printStackTrace();
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onError(Throwable e) {

                }
            };

            api.getLatestFilms().subscribeOn(Schedulers.io()).subscribe(filmsObserver);
        }


        // History is cleared and the adapter notified on every resume, so without a login the row
        // stays empty.
        history.clear();
        historyAdapter.notifyDataSetChanged();
        historyAdapter.setRequestURL("browsing-history/");

        // For a logged-in user the history request is deferred 100 ms on the handler, so onPause
        // can still cancel it before it is sent.
        if (User.logged_in) {
            mHandler.postDelayed(new Runnable() {
                                     @Override
                                     public void run() {
                                         ApiZvezdatv api = ApiZvezdatv.getInstance(getContext());
                                         DisposableSingleObserver historyObserver = new DisposableSingleObserver<JSONObject>() {
                                             @Override
                                             public void onSuccess(JSONObject jsonObject) {
                                                 if (getActivity() == null) {
                                                     return;
                                                 }
                                                 try {
                                                     JSONArray a = jsonObject.getJSONArray("result");
                                                     for (int i = 0; i < a.length(); i++) {
                                                         history.add(new ArchiveItem(a.getJSONObject(i)));
                                                     }
                                                     historyAdapter.notifyDataSetChanged();
                                                     historyAdapter.maxLength = jsonObject.getJSONObject("options").getInt("count");
                                                     // An empty history hides its block with INVISIBLE,
                                                     // which keeps its space, and passes true to
                                                     // filmsAdapter.setBlockScrollDown, the same setting
                                                     // given to historyAdapter in onCreateView; a
                                                     // non-empty history passes false.
                                                     if (history.size() == 0) {
                                                         getActivity().findViewById(R.id.historyListLayout).setVisibility(View.INVISIBLE);
                                                         Log.e("FOCUS", "filmsAdapter.setBlockScrollDown(true);");
                                                         filmsAdapter.setBlockScrollDown(true);
                                                     } else {
                                                         getActivity().findViewById(R.id.historyListLayout).setVisibility(View.VISIBLE);
                                                         Log.e("FOCUS", "filmsAdapter.setBlockScrollDown(false);");
                                                         filmsAdapter.setBlockScrollDown(false);
                                                     }
                                                     // Refocuses the history row 50 ms later when the
                                                     // page is scrolled to within one card height of the
                                                     // history block or below it.
                                                     if (mainScreenScroll.getScrollY() >= Garbage.calculateTopOffset(historyListLayout) - getActivity().getResources().getDimension(R.dimen.card_height)) {
                                                         mHandler.postDelayed(new Runnable() {
                                                             @Override
                                                             public void run() {
                                                                 historyList.requestFocus();
                                                             }
                                                         }, 50);
                                                     }

                                                 } catch (JSONException ex) {
                                                     ex.printStackTrace();
                                                 } catch (ParseException e) {
                                                     e.printStackTrace();
                                                 }
                                             }

                                             @Override
                                             public void onError(Throwable e) {
                                                 if (getActivity() == null) {
                                                     return;
                                                 }
                                                 if (history.size() == 0) {
                                                     getActivity().findViewById(R.id.historyListLayout).setVisibility(View.INVISIBLE);
                                                     Log.e("FOCUS", "error filmsAdapter.setBlockScrollDown(true);");
                                                     filmsAdapter.setBlockScrollDown(true);
                                                 } else {
                                                     getActivity().findViewById(R.id.historyListLayout).setVisibility(View.VISIBLE);
                                                     Log.e("FOCUS", "error filmsAdapter.setBlockScrollDown(false);");
                                                     filmsAdapter.setBlockScrollDown(false);
                                                 }
                                             }
                                         };
                                         api.getHistory(1).subscribeOn(Schedulers.io()).subscribe(historyObserver);
                                     }
                                 }, 100
            );

        } else {
            // Without a login no history is loaded, so films gets the same setting as when history
            // comes back empty.
            filmsAdapter.setBlockScrollDown(true);
        }
        // Starts the EPG ticker; because onPause removes it, each resume starts a single loop.
        mHandler.postDelayed(updateEPG,1000);
    }

    /**
     * Built in onCreateView and posted from onResume; it reposts itself every second.
     */
    Runnable updateEPG;
    /**
     * Shared by all uploadMore calls: a newer page load replaces it, and a pending retry reposts
     * whatever runnable this field holds at that moment.
     */
    private Runnable regainFocus;

    int test_count = 20;
    int test_position = 0;




    /**
     * Smoothly scrolls the page so that the row's parent sits at the top, or the on-air block when
     * recycler is null. getTop is relative to the view's own parent, so the target must be a
     * direct child of the scroll content for the offset to match.
     */
    public void updateScroll(RecyclerView recycler) {
        View target = getActivity().findViewById(R.id.on_airItemLayout);
        if (recycler != null) {
            target = (View) recycler.getParent();
        }
        float density = getResources().getDisplayMetrics().density;
        mainScreenScroll.smoothScrollTo(0, target.getTop());
    }

    /**
     * Fetches the next broadcasts page and appends it to the shared list. isUploading is set
     * before the request and cleared only after focus returns to the item at current_position.
     * After notifyDataSetChanged that item's view holder may not exist until the next layout pass,
     * so a runnable retries every 50 ms until it does.
     */
    public void uploadMore(final MainScreenBroadcastAdapter adapter) {
        ApiZvezdatv api = ApiZvezdatv.getInstance(getContext());

        // The page number comes from current_page, which is increased only when a page arrives
        // successfully.
        int page = adapter.current_page + 1;
        adapter.isUploading = true;

        DisposableSingleObserver observer = new DisposableSingleObserver<JSONObject>() {
            @Override
            public void onSuccess(JSONObject jsonObject) {
                if (getActivity() == null) {
                    return;
                }
                try {
                    JSONArray a = jsonObject.getJSONArray("result");
                    for (int i = 0; i < a.length(); i++) {
                        broadcasts.add(new Broadcast(a.getJSONObject(i)));
                    }
                    // The page counter moves forward only after the items are in the list, so the
                    // page number stays in step with what is loaded.
                    adapter.current_page += 1;
                    adapter.notifyDataSetChanged();
                    adapter.maxLength = jsonObject.getJSONObject("options").getInt("count");

                    regainFocus = new Runnable() {
                        @Override
                        public void run() {
                            if (broadcatsList.findViewHolderForAdapterPosition(adapter.current_position) != null) {
                                broadcatsList.findViewHolderForAdapterPosition(adapter.current_position).itemView.requestFocus();
                                adapter.isUploading = false;
                            } else {
                                mHandler.postDelayed(regainFocus, 50);
                            }
                        }
                    };
                    mHandler.postDelayed(regainFocus, 50);

                } catch (JSONException ex) {
                    ex.printStackTrace();
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(Throwable e) {

            }
        };
        api.getBroadcasts(page).subscribeOn(Schedulers.io()).subscribe(observer);
    }

    /**
     * Sends the next-page request by matching a word in the adapter's request URL: programs, news,
     * films or history, each appending to its own list. The checks are separate ifs, and each URL
     * set in onResume contains exactly one of these words, so one request is sent. Focus
     * restoration works as in the broadcasts overload.
     */
    public void uploadMore(final MainScreenArchiveItemAdapter adapter) {
        ApiZvezdatv api = ApiZvezdatv.getInstance(getContext());

        int page = adapter.current_page + 1;
        // Set before any request; an adapter whose URL matches none of the words keeps this flag
        // set.
        adapter.isUploading = true;

        if (adapter.getRequestURL().contains("programs")) {
            DisposableSingleObserver programsObserver = new DisposableSingleObserver<JSONObject>() {
                @Override
                public void onSuccess(JSONObject jsonObject) {
                    if (getActivity() == null) {
                        return;
                    }
                    try {
                        JSONArray a = jsonObject.getJSONArray("result");
                        for (int i = 0; i < a.length(); i++) {
                            programs.add(new ArchiveItem(a.getJSONObject(i)));
                        }
                        adapter.current_page += 1;
                        adapter.notifyDataSetChanged();
                        adapter.maxLength = jsonObject.getJSONObject("options").getInt("count");

                        regainFocus = new Runnable() {
                            @Override
                            public void run() {
                                if (lastProgramsList.findViewHolderForAdapterPosition(adapter.current_position) != null) {
                                    lastProgramsList.findViewHolderForAdapterPosition(adapter.current_position).itemView.requestFocus();
                                    adapter.isUploading = false;
                                } else {
                                    mHandler.postDelayed(regainFocus, 50);
                                }
                            }
                        };
                        mHandler.postDelayed(regainFocus, 50);

                    } catch (JSONException ex) {
                        ex.printStackTrace();
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onError(Throwable e) {

                }
            };

            api.getLatestPrograms(page).subscribeOn(Schedulers.io()).subscribe(programsObserver);
        }
        if (adapter.getRequestURL().contains("news")) {
            DisposableSingleObserver newsObserver = new DisposableSingleObserver<JSONObject>() {
                @Override
                public void onSuccess(JSONObject jsonObject) {
                    if (getActivity() == null) {
                        return;
                    }
                    try {
                        JSONArray a = jsonObject.getJSONArray("result");
                        for (int i = 0; i < a.length(); i++) {
                            news.add(new ArchiveItem(a.getJSONObject(i)));
                        }
                        adapter.current_page += 1;
                        adapter.notifyDataSetChanged();
                        adapter.maxLength = jsonObject.getJSONObject("options").getInt("count");

                        regainFocus = new Runnable() {
                            @Override
                            public void run() {
                                // News restores focus differently: it uses the last completely
                                // visible item rather than current_position. When no item is fully
                                // visible, that position is NO_POSITION (-1), no holder is found,
                                // and the runnable retries.
                                LinearLayoutManager layoutManager = (LinearLayoutManager) newsList.getLayoutManager();
                                if (newsList.findViewHolderForAdapterPosition(layoutManager.findLastCompletelyVisibleItemPosition()) != null) {
                                    newsList.findViewHolderForAdapterPosition(layoutManager.findLastCompletelyVisibleItemPosition()).itemView.requestFocus();
                                    adapter.isUploading = false;
                                } else {
                                    mHandler.postDelayed(regainFocus, 50);
                                }
                            }
                        };
                        mHandler.postDelayed(regainFocus, 50);

                    } catch (JSONException ex) {
                        ex.printStackTrace();
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onError(Throwable e) {

                }
            };

            api.getNews(20, page).subscribeOn(Schedulers.io()).subscribe(newsObserver);
        }
        if (adapter.getRequestURL().contains("films")) {
            DisposableSingleObserver filmsObserver = new DisposableSingleObserver<JSONObject>() {
                @Override
                public void onSuccess(JSONObject jsonObject) {
                    if (getActivity() == null) {
                        return;
                    }
                    try {
                        JSONArray a = jsonObject.getJSONArray("result");
                        for (int i = 0; i < a.length(); i++) {
                            films.add(new ArchiveItem(a.getJSONObject(i)));
                        }
                        adapter.current_page += 1;
                        adapter.notifyDataSetChanged();
                        adapter.maxLength = jsonObject.getJSONObject("options").getInt("count");

                        regainFocus = new Runnable() {
                            @Override
                            public void run() {
                                if (filmsList.findViewHolderForAdapterPosition(adapter.current_position) != null) {
                                    filmsList.findViewHolderForAdapterPosition(adapter.current_position).itemView.requestFocus();
                                    adapter.isUploading = false;
                                } else {
                                    mHandler.postDelayed(regainFocus, 50);
                                }
                            }
                        };
                        mHandler.postDelayed(regainFocus, 50);

                    } catch (JSONException ex) {
                        ex.printStackTrace();
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onError(Throwable e) {

                }
            };

            api.getLatestFilms(page).subscribeOn(Schedulers.io()).subscribe(filmsObserver);
        }
        // History pages come from the same getHistory call that onResume uses for page 1.
        if (adapter.getRequestURL().contains("history")) {
            DisposableSingleObserver historyObserver = new DisposableSingleObserver<JSONObject>() {
                @Override
                public void onSuccess(JSONObject jsonObject) {
                    if (getActivity() == null) {
                        return;
                    }
                    try {
                        JSONArray a = jsonObject.getJSONArray("result");
                        for (int i = 0; i < a.length(); i++) {
                            history.add(new ArchiveItem(a.getJSONObject(i)));
                        }
                        adapter.current_page += 1;
                        adapter.notifyDataSetChanged();
                        adapter.maxLength = jsonObject.getJSONObject("options").getInt("count");

                        regainFocus = new Runnable() {
                            @Override
                            public void run() {
                                if (historyList.findViewHolderForAdapterPosition(adapter.current_position) != null) {
                                    historyList.findViewHolderForAdapterPosition(adapter.current_position).itemView.requestFocus();
                                    adapter.isUploading = false;
                                } else {
                                    mHandler.postDelayed(regainFocus, 50);
                                }
                            }
                        };
                        mHandler.postDelayed(regainFocus, 50);


                    } catch (JSONException ex) {
                        ex.printStackTrace();
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onError(Throwable e) {

                }
            };

            api.getHistory(page).subscribeOn(Schedulers.io()).subscribe(historyObserver);
        }


    }
}
