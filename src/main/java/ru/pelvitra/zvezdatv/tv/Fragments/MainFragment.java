/*
 * Runs the TV main screen: a top area that switches between a live card, fed from the EPG list,
 * and an archive card describing the focused item, above horizontal rows of programs, broadcasts,
 * news, films and viewing history. onCreateView binds the views, gives each row its own adapter
 * over a shared list, and wires D-pad focus and key handling. onResume fetches the rows from
 * ApiZvezdatv into those lists and starts a once-a-second EPG check. The public fill, scroll and
 * paging methods let the adapters, which are given this fragment, refill the card, scroll to a row
 * and append the next page. Every timer runs on mHandler, which onPause clears.
 */
package ru.pelvitra.zvezdatv.tv.Fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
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
import ru.pelvitra.zvezdatv.common.Data.Broadcast;
import ru.pelvitra.zvezdatv.common.Data.Garbage;
import ru.pelvitra.zvezdatv.common.Data.User;
import ru.pelvitra.zvezdatv.common.Fragments.OnFragmentInteractionListener;
import ru.pelvitra.zvezdatv.tv.CustomViews.NonFocusingScrollView;
import ru.pelvitra.zvezdatv.tv.DataAdapters.MainScreenArchiveItemAdapter;
import ru.pelvitra.zvezdatv.tv.DataAdapters.MainScreenBroadcastAdapter;
import ru.pelvitra.zvezdatv.tv.DataAdapters.MainScreenEPGAdater;
import ru.pelvitra.zvezdatv.tv.DataAdapters.MainScreenHistoryAdapter;
import ru.pelvitra.zvezdatv.tv.LiveActivity;
import ru.pelvitra.zvezdatv.tv.MainActivity;

/**
 * Must be hosted by a MainActivity that also implements OnFragmentInteractionListener: onAttach
 * checks the interface, and many handlers cast the context or activity to MainActivity to reach
 * its menu, focus anchors, progress bar and item selection.
 */
public class MainFragment extends Fragment {

    private OnFragmentInteractionListener mListener;
    /**
     * Created in onCreateView and used for every delayed task here: the EPG refresh, the broadcast
     * countdown, delayed focus requests, the delayed history fetch and the focus-restoring polls.
     * onPause clears all of them, so onPause relies on onCreateView having run first.
     */
    private Handler mHandler;

    FrameLayout current_liveFocusAnchor;
    RelativeLayout currentLive;
    LinearLayout onAirLayout;
    ImageView currentLiveImage;
    RelativeLayout currentArchiveItemCard, imageBottomGradient;
    LinearLayout currentCarouselLayout;
    ImageView currentCarouselIcon;
    TextView currentCarouselName;
    ImageView logo, cardBG;
    TextView archiveGenre, archiveTitle, archiveDescription, archiveAgeRating, archiveMovieGenre, archiveDatetime;

    RecyclerView newsList, lastProgramsList, broadcatsList, filmsList, epgRecycler, historyList;
    LinearLayout broadcastsLayout, historyListLayout, lastProgramsListLayout, mainFragmentScrollLayout;
    NonFocusingScrollView mainScreenScroll;

    RelativeLayout currentLiveCard;
    TextView liveGenre, liveTitle, liveDescription, liveAgeRating, liveMovieGenre, liveDatetime;
    ImageView liveBG;
    LinearLayout liveButton;
    TextView epgButton;

    RelativeLayout historyBlock;
    View thumbCurrent;
    TextView currentTime, startTime, endTime, remainingTime;
    FrameLayout bar;
    View progress;

    /**
     * Each list is the same instance handed to its adapter in onCreateView. Fetch callbacks add to
     * or clear it in place and then notify the adapter, so the list must be mutated, never
     * reassigned.
     */
    private ArrayList<ArchiveItem> programs;
    private  ArrayList<Broadcast> broadcasts;
    private ArrayList<ArchiveItem> news;
    private ArrayList<ArchiveItem> films;
    private ArrayList<ArchiveItem> epg;
    private ArrayList<ArchiveItem> history;

    MainScreenArchiveItemAdapter programsAdapter;
    MainScreenBroadcastAdapter broadcastAdapter;
    MainScreenArchiveItemAdapter newssAdapter;
    MainScreenArchiveItemAdapter filmsAdapter;
    MainScreenEPGAdater epgAdapter;
    MainScreenHistoryAdapter historyAdapter;

    /**
     * Checks once a second whether the current EPG entry has changed and refreshes the live card
     * if so; it reposts itself on every run until onPause removes it.
     */
    Runnable updateEPG;
    /**
     * Cleared by showLiveCard and set by the first EPG scroll event after that, so the
     * left-padding shift is applied exactly once per showLiveCard call, even though a new scroll
     * listener is added each time.
     */
    private boolean epgIsOnCurrent = false;

    int test_count = 20;
    int test_position = 0;

    public MainFragment() {}


    /**
     * Fails at attach time, with a message naming the host, if the activity does not implement
     * OnFragmentInteractionListener, rather than failing later when the listener is used.
     */
    @Override
    public void onAttach(Activity context) {
        super.onAttach(context);
        try {
            mListener = (OnFragmentInteractionListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Drops the reference to the host so the detached fragment no longer holds the activity.
        mListener = null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Passing null removes every pending runnable and message, which stops the EPG refresh,
        // any broadcast countdown, pending focus polls and a history fetch not yet started.
        mHandler.removeCallbacksAndMessages(null);
        // The EPG adapter keeps its own handler, so its pending tasks are cleared separately.
        epgAdapter.handler.removeCallbacksAndMessages(null);
    }

    /**
     * Shared by every paging call: each successful page replaces it, and while polling it reposts
     * whatever runnable the field holds at that moment.
     */
    private Runnable regainFocus;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflated without attaching, since the fragment manager adds the returned view to the
        // container itself.
        View top = inflater.inflate(R.layout.fragment_main, container, false);
        
        mainScreenScroll = (NonFocusingScrollView) top.findViewById(R.id.mainScreenScroll);
        mainFragmentScrollLayout = (LinearLayout) top.findViewById(R.id.mainFragmentScrollLayout);
        imageBottomGradient = (RelativeLayout) top.findViewById(R.id.imageBottomGradient);

        newsList = (RecyclerView) top.findViewById(R.id.newsList);
        lastProgramsListLayout = (LinearLayout) top.findViewById(R.id.lastProgramsListLayout);
        lastProgramsList = (RecyclerView) top.findViewById(R.id.lastProgramsList);
        broadcastsLayout = (LinearLayout) top.findViewById(R.id.broadcastsLayout);
        broadcatsList = (RecyclerView) top.findViewById(R.id.broadcatsList);
        filmsList = (RecyclerView) top.findViewById(R.id.filmsList);
        historyList = (RecyclerView) top.findViewById(R.id.historyList);
        historyListLayout = (LinearLayout) top.findViewById(R.id.historyListLayout);

        currentLive = (RelativeLayout) top.findViewById(R.id.currentLive);
        current_liveFocusAnchor = (FrameLayout) top.findViewById(R.id.current_liveFocusAnchor);
        onAirLayout = (LinearLayout) top.findViewById(R.id.on_airItemLayout);
        currentLiveImage = (ImageView) top.findViewById(R.id.currentLiveImage);
        currentArchiveItemCard = (RelativeLayout) top.findViewById(R.id.currentArchiveItemCard);
        currentCarouselLayout = (LinearLayout) top.findViewById(R.id.currentCarouselLayout);
        currentCarouselIcon = (ImageView) top.findViewById(R.id.currentCarouselIcon);
        currentCarouselName = (TextView) top.findViewById(R.id.currentCarouselName);
        logo = (ImageView) top.findViewById(R.id.logo);
        archiveGenre = (TextView) top.findViewById(R.id.archiveGenre);
        archiveTitle = (TextView) top.findViewById(R.id.archiveTitle);
        archiveDescription = (TextView) top.findViewById(R.id.archiveDescription);
        archiveAgeRating = (TextView) top.findViewById(R.id.archiveAgeRating);
        archiveMovieGenre = (TextView) top.findViewById(R.id.archiveMovieGenre);
        cardBG = (ImageView) top.findViewById(R.id.card_bg);

        historyBlock = (RelativeLayout) top.findViewById(R.id.historyBlock);
        thumbCurrent = top.findViewById(R.id.thumbCurrent);
        currentTime = (TextView) top.findViewById(R.id.currentTime);
        startTime = (TextView) top.findViewById(R.id.startTime);
        endTime = (TextView) top.findViewById(R.id.endTime);
        bar = (FrameLayout) top.findViewById(R.id.duration);
        progress = top.findViewById(R.id.progress);
        remainingTime = (TextView) top.findViewById(R.id.remainingTime);

        archiveDatetime = (TextView) top.findViewById(R.id.archiveDatetime);

        currentLiveCard = (RelativeLayout) top.findViewById(R.id.currentLiveCard);
        liveGenre = (TextView) top.findViewById(R.id.liveGenre);
        liveTitle = (TextView) top.findViewById(R.id.liveTitle);
        liveDescription = (TextView) top.findViewById(R.id.liveDescription);
        liveAgeRating = (TextView) top.findViewById(R.id.liveAgeRating);
        liveMovieGenre = (TextView) top.findViewById(R.id.liveMovieGenre);
        liveBG = (ImageView) top.findViewById(R.id.live_bg);
        liveButton = (LinearLayout) top.findViewById(R.id.liveButton);
        epgButton = (TextView) top.findViewById(R.id.epgButton);
        epgRecycler = (RecyclerView) top.findViewById(R.id.epgRecycler);
        liveDatetime = (TextView) top.findViewById(R.id.liveDatetime);

        mHandler = new Handler();

        // Each RecyclerView gets its own horizontal LinearLayoutManager, because one layout
        // manager cannot serve two RecyclerViews.
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);

        LinearLayoutManager broadcastsLayoutManager = new LinearLayoutManager(getContext());
        broadcastsLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);

        LinearLayoutManager layoutManager3 = new LinearLayoutManager(getContext());
        layoutManager3.setOrientation(LinearLayoutManager.HORIZONTAL);

        LinearLayoutManager layoutManager4 = new LinearLayoutManager(getContext());
        layoutManager4.setOrientation(LinearLayoutManager.HORIZONTAL);

        LinearLayoutManager layoutManager5 = new LinearLayoutManager(getContext());
        layoutManager5.setOrientation(LinearLayoutManager.HORIZONTAL);

        LinearLayoutManager historyLayoutManager = new LinearLayoutManager(getContext());
        historyLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);

        lastProgramsList.setLayoutManager(layoutManager);

        broadcatsList.setLayoutManager(broadcastsLayoutManager);

        newsList.setLayoutManager(layoutManager3);

        filmsList.setLayoutManager(layoutManager4);

        epgRecycler.setLayoutManager(layoutManager5);

        historyList.setLayoutManager(historyLayoutManager);

        // Created empty here and filled by onResume; because they are rebuilt with the view, the
        // size-zero checks in onResume trigger a fresh fetch after the view is recreated.
        programs = new ArrayList<>();
        broadcasts = new ArrayList<>();
        news = new ArrayList<>();
        films = new ArrayList<>();
        epg = new ArrayList<>();
        history = new ArrayList<>();

        // Each adapter receives its list, this fragment and its RecyclerView. The news, films and
        // history adapters are also given a row title string and an icon drawable.
        programsAdapter = new MainScreenArchiveItemAdapter(getContext(), programs, this, lastProgramsList);

        broadcastAdapter = new MainScreenBroadcastAdapter(getContext(), broadcasts, this, broadcatsList);

        //newsadapter
        newssAdapter  = new MainScreenArchiveItemAdapter(getContext(), news, this, getResources().getString(R.string.news), R.drawable.news, true, newsList);

        //filmsadapter
        filmsAdapter  = new MainScreenArchiveItemAdapter(getContext(), films, this, getResources().getString(R.string.films), R.drawable.films, true, filmsList);

        //epgadapter
        epgAdapter  = new MainScreenEPGAdater(getContext(), epg, epgRecycler);

        //historyadapter
        historyAdapter  = new MainScreenHistoryAdapter(getContext(), history, this, getResources().getString(R.string.history), R.drawable.history, true, historyList);
        // Focus can never move down out of the history row. The films row gets the same block in
        // onResume whenever there is no history row to move to.
        historyAdapter.setBlockScrollDown(true);

        lastProgramsList.setAdapter(programsAdapter);

        broadcatsList.setAdapter(broadcastAdapter);

        newsList.setAdapter(newssAdapter);

        filmsList.setAdapter(filmsAdapter);

        epgRecycler.setAdapter(epgAdapter);

        historyList.setAdapter(historyAdapter);

        // Focusing the invisible anchor over the live area draws the focus frame, records it as
        // the MainActivity's last fragment focus, shrinks the menu, shows the live card and
        // scrolls the screen to the on-air item.
        current_liveFocusAnchor.setOnFocusChangeListener((v, hasFocus) -> {
            if (hasFocus) {
                current_liveFocusAnchor.setBackgroundResource(R.drawable.focus);

                ((MainActivity)getContext()).lastFragmentFocus = current_liveFocusAnchor;

                ((MainActivity)getContext()).minimizeMenu();
                // showLiveCard moves focus on to liveButton, so the anchor holds focus only
                // briefly; the else branch then clears its frame.
                showLiveCard();
                // A null sender makes updateScroll target the on-air item layout instead of a row.
                updateScroll(null);


            } else {
                current_liveFocusAnchor.setBackground(null);
            }
        });
        liveButton.setOnFocusChangeListener((v, hasFocus) -> {
            if (hasFocus) {
                ((MainActivity) getContext()).lastFragmentFocus = liveButton;
                ((MainActivity) getContext()).minimizeMenu();
                // The on-air label is hidden while either live-card button has focus; hideLiveCard
                // makes it visible again.
                onAirLayout.setVisibility(View.INVISIBLE);
                liveButton.setBackground(getResources().getDrawable(R.drawable.button_focus));
            } else {
                liveButton.setBackground(getResources().getDrawable(R.drawable.button_normal));
            }
        });

        epgButton.setOnFocusChangeListener((v, hasFocus) -> {
            if (hasFocus) {
                ((MainActivity)getContext()).lastFragmentFocus = epgButton;
                ((MainActivity)getContext()).minimizeMenu();
                onAirLayout.setVisibility(View.INVISIBLE);
                epgButton.setBackground(getResources().getDrawable(R.drawable.button_focus));
            } else {
                epgButton.setBackground(getResources().getDrawable(R.drawable.button_normal));
            }
        });


        // DOWN goes to the broadcasts row when its layout is not GONE and otherwise to the
        // latest-programs row. UP is consumed so focus cannot leave the card upward. LEFT jumps to
        // the MainActivity's menu. Other keys and key releases return false and get default
        // handling.
        liveButton.setOnKeyListener((v, keyCode, event) -> {
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
                    if (getActivity().findViewById(R.id.broadcastsLayout).getVisibility() != View.GONE) {
                        broadcatsList.requestFocus();
                    } else {
                        lastProgramsList.requestFocus();
                    }
                    return true;
                } else if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
                    return true;
                } else if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
                    ((MainActivity)getActivity()).menuArray.getChildAt(1).requestFocus();
                    return true;
                }
            }
            return false;
        });

        // Mirrors liveButton's keys, except that RIGHT is consumed instead of LEFT, so the card's
        // rightmost button keeps focus. LEFT falls through to the focus target set below.
        epgButton.setOnKeyListener((v, keyCode, event) -> {
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
                    if (getActivity().findViewById(R.id.broadcastsLayout).getVisibility() != View.GONE) {
                        broadcatsList.requestFocus();
                    } else {
                        lastProgramsList.requestFocus();
                    }
                    return true;
                } else if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
                    return true;
                } else if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
                    return true;
                }
            }
            return false;
        });

        liveButton.setOnClickListener(v -> {
            Intent intent = new Intent(MainFragment.this.getActivity(), LiveActivity.class);
            startActivity(intent);
        });
        epgButton.setOnClickListener(v -> {
            ((MainActivity)getActivity()).selectItem(3);
        });

        // Links the two buttons for horizontal D-pad movement; together with the key listeners
        // these are the only ways to move between them.
        liveButton.setNextFocusRightId(epgButton.getId());
        epgButton.setNextFocusLeftId(liveButton.getId());

        // Does nothing while the EPG is empty, but still reposts itself, so it keeps polling until
        // data arrives or onPause stops it.
        updateEPG = () -> {
            if (epg != null && epg.size() > 0) {
                int currentPosition = Garbage.currentEPGPosition(epg);
                ArchiveItem currentEPGItem = epg.get(currentPosition);
                // A change is detected by comparing the current entry's title with the text on the
                // live card, ignoring case. Two consecutive entries with the same title therefore
                // do not trigger a refresh.
                if (!currentEPGItem.title.toLowerCase().equals(liveTitle.getText().toString().toLowerCase())) {
                    fillLiveCard(currentEPGItem);
                    Glide.with(getContext())
                            .load(currentEPGItem.image_16x9)
                            .into(currentLiveImage);
                    LinearLayoutManager epgLayoutManager = (LinearLayoutManager) epgRecycler.getLayoutManager();
                    // Puts the current EPG entry at the screen's left padding, not flush with the
                    // edge, matching the offset showLiveCard applies.
                    epgLayoutManager.scrollToPositionWithOffset(currentPosition,
                                    (int) getResources().getDimension(R.dimen.main_screen_left_padding));

                }
            }

            mHandler.postDelayed(updateEPG, 1000);
        };


        return top;
    }

    /**
     * Reverses showLiveCard: the archive card and on-air label come back and the live card is
     * removed from the layout.
     */
    public void hideLiveCard() {
        currentLiveCard.setVisibility(View.GONE);
        currentArchiveItemCard.setVisibility(View.VISIBLE);
        onAirLayout.setVisibility(View.VISIBLE);
    }

    private void showLiveCard() {
        currentLiveCard.setVisibility(View.VISIBLE);
        currentLiveCard.bringToFront();
        // INVISIBLE, not GONE, so the archive card keeps its space and the layout around the top
        // area does not shift.
        currentArchiveItemCard.setVisibility(View.INVISIBLE);

        ((MainActivity) getActivity()).dummyMainFocusAnchor.setVisibility(View.GONE);

        // Focus moves to liveButton on every call, including the one from the EPG fetch in
        // onResume.
        liveButton.requestFocus();

        // Index of the EPG entry airing now, worked out by Garbage from the list; the size check
        // below guards the get that follows.
        int currentPosition = Garbage.currentEPGPosition(epg);

        if (epg != null && epg.size()>currentPosition) {

            fillLiveCard(epg.get(currentPosition));
            epgIsOnCurrent = false;
            // Delayed by 100 ms so the page scrolls back to the top after the visibility changes
            // above have taken effect.
            mHandler.postDelayed(() -> mainScreenScroll.scrollTo(0,0), 100);

            // after the first scroll to the current item, shift it by the left padding once
            RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {
                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                    super.onScrolled(recyclerView, dx, dy);
                    // Every listener added by earlier calls shares this flag, so after a reset
                    // only the first onScrolled event, from whichever listener, applies the shift.
                    if (!epgIsOnCurrent) {
                        epgIsOnCurrent = true;
                        // Scrolls back by the left padding so the current entry is inset from the
                        // edge. For example, with a 48 px padding the row moves 48 px to the right
                        // of where scrollToPosition left it.
                        epgRecycler.scrollBy(-(int) getResources().getDimension(R.dimen.main_screen_left_padding), 0);
                    }
                }
            };

            epgRecycler.addOnScrollListener(scrollListener);

            // Triggers the scroll event that the listener above reacts to.
            epgRecycler.scrollToPosition(currentPosition);
        }

    }


    /**
     * Fills the live card from one EPG entry. Unlike fillArchiveCard, the secondary line is chosen
     * from the entry's URL, not from a carousel icon.
     */
    public void fillLiveCard(ArchiveItem data) {
        liveGenre.setText(data.parent_title);
        liveTitle.setText(data.title);
        liveDescription.setText(data.anons);
        liveAgeRating.setText(data.age);
        liveMovieGenre.setText("");

        if (data.url.contains("news") || data.url.contains("programs")) {
            liveMovieGenre.setText(data.copyright);
        }

        // Joins the non-empty genre and country with comma separators and always ends with the
        // year. For example, genre "Drama", empty country and year 1975 give "Drama, 1975".
        if (data.url.contains("films")) {
            String movieText = "";
            if (! data.genre.equals("")) {
                movieText += data.genre+", ";
            }
            if (! data.country.equals("")) {
                movieText += data.country+", ";
            }
            movieText += data.year;

            liveMovieGenre.setText(movieText);
        }

        // Without a creation date the date line is removed from the layout rather than left blank.
        if (data.date_create != null) {
            Calendar instance = Calendar.getInstance();
            instance.setTime(data.date_create);
            liveDatetime.setText(Garbage.calendarToDatetime(instance));
            liveDatetime.setVisibility(View.VISIBLE);
        } else {
            liveDatetime.setVisibility(View.GONE);
        }

        // Loads the 16:9 image through Glide into the card background.
        Glide.with(getContext()).load(data.image_16x9).into(liveBG);
    }

    /**
     * Shows an archive item on the archive card. is_first shows the logo instead of the carousel
     * name and icon and hides the secondary line; carousel_icon also chooses what that line shows.
     */
    public void fillArchiveCard(ArchiveItem item, boolean is_first, String carousel_name, int carousel_icon) {
        // Stops and hides any countdown started by the Broadcast overload, which shares
        // progressBroadcast, so it cannot overwrite this card's text.
        remainingTime.setVisibility(View.GONE);
        mHandler.removeCallbacks(progressBroadcast);
        if (is_first) {
            logo.setVisibility(View.VISIBLE);
            currentCarouselLayout.setVisibility(View.GONE);
            archiveMovieGenre.setVisibility(View.INVISIBLE);
        } else {
            logo.setVisibility(View.INVISIBLE);
            currentCarouselLayout.setVisibility(View.VISIBLE);
            currentCarouselIcon.setImageDrawable(getResources().getDrawable(carousel_icon));
            currentCarouselName.setText(carousel_name);
            archiveMovieGenre.setVisibility(View.VISIBLE);
        }

        archiveGenre.setText(item.parent_title);
        archiveTitle.setText(item.title);
        archiveDescription.setText(item.anons);
        archiveAgeRating.setText(item.age);
        archiveMovieGenre.setText("");


        // Only the news and films icons fill the secondary line; any other icon leaves it empty.
        if (carousel_icon == R.drawable.news) {
            archiveMovieGenre.setText(item.copyright);
        }

        // Same genre, country and year text as fillLiveCard, but chosen by icon here.
        if (carousel_icon == R.drawable.films) {
            String movieText = "";
            if (! item.genre.equals("")) {
                movieText += item.genre+", ";
            }
            if (! item.country.equals("")) {
                movieText += item.country+", ";
            }
            movieText += item.year;

            archiveMovieGenre.setText(movieText);
        }

        // Converts dp to px. The progress bar is laid out as 381 dp wide, and the 40, 4 and 2 dp
        // values below are scaled the same way.
        float scale = getResources().getDisplayMetrics().density;

        // The history block shows only when both position and duration are positive, which also
        // keeps the division below away from zero.
        if (item.history_time > 0 && item.history_duration > 0) {
            historyBlock.setVisibility(View.VISIBLE);
            int timeWidth = (int) (381 * scale);
            // Fraction watched times the bar width. For example, with density 2 the bar is 762 px,
            // and 600 of 1800 seconds gives 762 * 600 / 1800 = 254 px.
            float currentWidth =  (timeWidth * item.history_time / item.history_duration);

            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) progress.getLayoutParams();
            params.width = (int) currentWidth;
            progress.setLayoutParams(params);
            RelativeLayout.LayoutParams paramsThumb = (RelativeLayout.LayoutParams) thumbCurrent.getLayoutParams();
            // Places the thumb 4 dp to the left of the progress end and 2 dp below. In the example
            // that is a left margin of 254 - 8 = 246 px and a bottom margin of -4 px.
            paramsThumb.setMargins((int) (currentWidth - 4 * scale), 0,0,(int) (-2 * scale));
            thumbCurrent.setLayoutParams(paramsThumb);

            // Both values are seconds, multiplied by 1000 for Garbage's millisecond formatter.
            endTime.setText(Garbage.milliSecondsToTimer(item.history_duration * 1000));

            currentTime.setText(Garbage.milliSecondsToTimer(item.history_time * 1000));

            // Hides the start label when the progress end is within 40 dp of the bar's start (80
            // px at density 2), presumably so the current-time label does not overlap it.
            if (currentWidth < 40 * scale) {
                startTime.setVisibility(View.INVISIBLE);
            } else {
                startTime.setVisibility(View.VISIBLE);
            }

            // Hides the end label when progress is within 40 dp of the bar's end; in the density 2
            // example that means beyond 762 - 80 = 682 px.
            if (currentWidth > timeWidth - 40 * scale) {
                endTime.setVisibility(View.INVISIBLE);
            } else {
                endTime.setVisibility(View.VISIBLE);
            }

        } else {
            historyBlock.setVisibility(View.GONE);
        }

        if (item.date_create != null) {
            Calendar instance = Calendar.getInstance();
            instance.setTime(item.date_create);
            archiveDatetime.setText(Garbage.calendarToDatetime(instance));
            archiveDatetime.setVisibility(View.VISIBLE);
        } else {
            archiveDatetime.setVisibility(View.GONE);
        }

        // Loads the 16:9 image through Glide into the card background.
        Glide.with(getContext()).load(item.image_16x9).into(cardBG);
    }

    /**
     * The countdown for a broadcast that has not started yet. Both fillArchiveCard overloads
     * remove it before doing anything else, so at most one runs at a time.
     */
    private Runnable progressBroadcast;

    /**
     * Shows a broadcast on the archive card. The carousel name and icon are always shown, the
     * genre line is empty, the history block is hidden, and a countdown appears only for a future
     * start.
     */
    public void fillArchiveCard(Broadcast item, boolean is_first, String carousel_name, int carousel_icon) {
        logo.setVisibility(View.INVISIBLE);
        currentCarouselLayout.setVisibility(View.VISIBLE);
        currentCarouselIcon.setImageDrawable(getResources().getDrawable(carousel_icon));
        currentCarouselName.setText(carousel_name);

        archiveGenre.setText("");
        archiveTitle.setText(item.title);
        archiveDescription.setText(item.anons);
        archiveAgeRating.setText(item.age);
        archiveMovieGenre.setText(item.copyright);

        historyBlock.setVisibility(View.GONE);

        Calendar instance = Calendar.getInstance();

        // Stops a countdown left by the previous card before a new one may be started.
        mHandler.removeCallbacks(progressBroadcast);

        // Only a start time later than now shows the countdown. For example, a start 90 000 ms
        // ahead shows that remaining time at once, and the runnable then recomputes it every
        // second.
        if (item.broadcastStartTimestamp > instance.getTimeInMillis()) {
            remainingTime.setText(Garbage.millisecondsToBroadcastStart(item.broadcastStartTimestamp - instance.getTimeInMillis(), getContext()));
            // Reads the clock again on each run instead of counting down from the first value, so
            // late runs do not make the countdown drift.
            progressBroadcast = () -> {

                Calendar currenttime = Calendar.getInstance();
                long timeToStart = item.broadcastStartTimestamp - currenttime.getTimeInMillis();
                remainingTime.setText(Garbage.millisecondsToBroadcastStart(timeToStart, getContext()));

                // Reposts itself every second until the next fillArchiveCard call or onPause
                // removes it.
                mHandler.postDelayed(progressBroadcast,1000);
            };
            mHandler.postDelayed(progressBroadcast,1000);
            remainingTime.setVisibility(View.VISIBLE);
        } else {
            remainingTime.setVisibility(View.GONE);
        }

        Glide.with(getContext()).load(item.image_16x9).into(cardBG);

        if (item.date_create != null) {
            Calendar instance2 = Calendar.getInstance();
            instance2.setTime(item.date_create);
            archiveDatetime.setText(Garbage.calendarToDatetime(instance2));
            archiveDatetime.setVisibility(View.VISIBLE);
        } else {
            archiveDatetime.setVisibility(View.GONE);
        }

    }

    /**
     * Programs, EPG, news and films are fetched only while their lists are empty. Broadcasts and
     * history are cleared and fetched again on every resume. Each callback returns early when the
     * fragment no longer has an activity.
     */
    @Override
    public void onResume() {
        super.onResume();

        ApiZvezdatv service = ApiZvezdatv.getInstance(getContext());

        // On error nothing is shown. The list stays empty, so the next resume tries again.
        if (programs.size()==0) {
            DisposableSingleObserver<JSONObject> observer = new DisposableSingleObserver<JSONObject>() {
                @Override
                public void onSuccess(JSONObject response) {
                    try {
                        if (getActivity() == null) {
                            return;
                        }
                        JSONArray results = response.getJSONArray("result");
                        for (int i = 0; i < results.length(); i++) {
                            programs.add( new ArchiveItem(results.getJSONObject(i)));
                        }
                        // Stores the count field from the response's options in the adapter's
                        // maxLength.
                        programsAdapter.maxLength = response.getJSONObject("options").getInt("count");
                        programsAdapter.notifyDataSetChanged();
                    } catch (JSONException | ParseException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onError(Throwable e) {

                }
            };
            // Its URL contains programs, which routes later paging calls for this adapter to the
            // programs branch of uploadMore.
            programsAdapter.setRequestURL("programs/?tree=child");
            service.getLatestPrograms().subscribeOn(Schedulers.io()).subscribe(observer);
        }
        // The EPG fetch shows the MainActivity's progress bar. Both success and error hide it, but
        // a JSON or parse failure on success leaves it showing.
        if (epg.size()==0) {
            ((MainActivity)getActivity()).showProgressBar();
            DisposableSingleObserver<JSONObject> observer = new DisposableSingleObserver<JSONObject>() {
                @Override
                public void onSuccess(JSONObject response) {
                    try {
                        if (getActivity() == null) {
                            return;
                        }
                        JSONArray results = response.getJSONArray("result");
                        for (int i = 0; i < results.length(); i++) {
                            epg.add(new ArchiveItem(results.getJSONObject(i)));
                        }
                        epgAdapter.notifyDataSetChanged();
                        ((MainActivity)getActivity()).hideProgressBar();
                        // Shows the live card for the entry airing now, which also moves focus to
                        // liveButton.
                        showLiveCard();
                    } catch (JSONException | ParseException e) {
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
            service.getEpg().subscribeOn(Schedulers.io()).subscribe(observer);
        }
        // Emptied and redrawn before the fetch, so the row never shows entries from an earlier
        // visit while the new page loads.
        broadcasts.clear();
        broadcastAdapter.notifyDataSetChanged();

        // This URL is used only by the broadcast overload of uploadMore, which does not read it.
        broadcastAdapter.setRequestURL("news/live-stream/history/");
        DisposableSingleObserver<JSONObject> observer = new DisposableSingleObserver<JSONObject>() {
            @Override
            public void onSuccess(JSONObject response) {
                try {
                    if (getActivity() == null) {
                        return;
                    }
                    JSONArray results = response.getJSONArray("result");
                    for (int i = 0; i < results.length(); i++) {
                        broadcasts.add(new Broadcast(results.getJSONObject(i)));
                    }
                    broadcastAdapter.notifyDataSetChanged();
                    broadcastAdapter.maxLength = response.getJSONObject("options").getInt("count");
                    // An empty result removes the whole broadcasts row; the live-card DOWN key
                    // then skips to the latest-programs row.
                    if (broadcasts.size() == 0) {
                        getActivity().findViewById(R.id.broadcastsLayout).setVisibility(View.GONE);
                    } else {
                        getActivity().findViewById(R.id.broadcastsLayout).setVisibility(View.VISIBLE);
                    }

                    // True when the scroll position lies between the broadcasts row and the
                    // latest-programs row, each measured one card height above its top. Since the
                    // row was emptied above, focus is put back on it 50 ms after the refill.
                    if (mainScreenScroll.getScrollY() >= Garbage.calculateTopOffset(broadcastsLayout) -
                            getActivity().getResources().getDimension(R.dimen.card_height) &&

                            mainScreenScroll.getScrollY() < Garbage.calculateTopOffset(lastProgramsListLayout) -
                            getActivity().getResources().getDimension(R.dimen.card_height)) {
                        mHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                broadcatsList.requestFocus();
                            }
                        }, 50);
                    }

                } catch (JSONException | ParseException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(Throwable e) {
                if (getActivity() == null) {
                    return;
                }
                // On error the row is hidden if it is still empty. Since it was cleared just
                // before, that is the case unless a paging call refilled it meanwhile.
                if (broadcasts.size() == 0) {
                    getActivity().findViewById(R.id.broadcastsLayout).setVisibility(View.GONE);
                } else {
                    getActivity().findViewById(R.id.broadcastsLayout).setVisibility(View.VISIBLE);
                }
            }
        };
        service.getBroadcasts(1).subscribeOn(Schedulers.io()).subscribe(observer);

        // Same pattern as broadcasts, but fetched only once per view, and an empty result hides
        // the latest-news layout.
        if (news.size()==0) {
            DisposableSingleObserver<JSONObject> observer2 = new DisposableSingleObserver<JSONObject>() {
                @Override
                public void onSuccess(JSONObject response) {
                    try {
                        if (getActivity() == null) {
                            return;
                        }
                        JSONArray results = response.getJSONArray("result");
                        for (int i = 0; i < results.length(); i++) {
                            news.add(new ArchiveItem(results.getJSONObject(i)));
                        }
                        newssAdapter.notifyDataSetChanged();
                        newssAdapter.maxLength = response.getJSONObject("options").getInt("count");

                        if (news.size() == 0) {
                            getActivity().findViewById(R.id.latesNewsLayout).setVisibility(View.GONE);
                        } else {
                            getActivity().findViewById(R.id.latesNewsLayout).setVisibility(View.VISIBLE);
                        }
                    } catch (JSONException | ParseException e) {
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
            // Its URL contains news, which routes later paging calls to the news branch of
            // uploadMore.
            newssAdapter.setRequestURL("news/");
            service.getNews().subscribeOn(Schedulers.io()).subscribe(observer2);
        }

        if (films.size()==0) {
            DisposableSingleObserver<JSONObject> observer3 = new DisposableSingleObserver<JSONObject>() {
                @Override
                public void onSuccess(JSONObject response) {
                    try {
                        if (getActivity() == null) {
                            return;
                        }
                        JSONArray results = response.getJSONArray("result");
                        for (int i = 0; i < results.length(); i++) {
                            films.add(new ArchiveItem(results.getJSONObject(i)));
                        }
                        filmsAdapter.notifyDataSetChanged();
                        filmsAdapter.maxLength = response.getJSONObject("options").getInt("count");
                    } catch (JSONException | ParseException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onError(Throwable e) {

                }
            };
            // Its URL contains films, which routes later paging calls to the films branch of
            // uploadMore.
            filmsAdapter.setRequestURL("films-online/");
            service.getLatestFilms().subscribeOn(Schedulers.io()).subscribe(observer3);
        }

        // Cleared on every resume, so the history row reflects viewing done since the last visit.
        history.clear();
        historyAdapter.notifyDataSetChanged();

        historyAdapter.setRequestURL("browsing-history/");

        // The history row is fetched only for a logged-in user. Otherwise its layout is left as it
        // is, and the films row is blocked from scrolling down since there is nothing below to
        // move to.
        if (User.logged_in) {
            // Started 100 ms later on mHandler, so an onPause within that window cancels it before
            // any request is made.
            mHandler.postDelayed(() -> {

                ApiZvezdatv service4 = ApiZvezdatv.getInstance(getContext());
                DisposableSingleObserver<JSONObject> observer4 = new DisposableSingleObserver<JSONObject>() {
                    @Override
                    public void onSuccess(JSONObject response) {
                        try {
                            if (getActivity() == null) {
                                return;
                            }
                            JSONArray results = response.getJSONArray("result");
                            for (int i = 0; i < results.length(); i++) {
                                history.add( new ArchiveItem(results.getJSONObject(i)));
                            }
                            historyAdapter.notifyDataSetChanged();
                            historyAdapter.maxLength = response.getJSONObject("options").getInt("count");
                            // Empty history hides its layout with INVISIBLE, which keeps its
                            // space, and blocks downward movement from the films row. A non-empty
                            // result reverses both.
                            if (history.size() == 0) {
                                getActivity().findViewById(R.id.historyListLayout).setVisibility(View.INVISIBLE);
                                filmsAdapter.setBlockScrollDown(true);
                            } else {
                                getActivity().findViewById(R.id.historyListLayout).setVisibility(View.VISIBLE);
                                filmsAdapter.setBlockScrollDown(false);
                            }

                            // When the screen is already scrolled down to the history row, focus
                            // goes back to it 50 ms after the refill, as with the broadcasts row.
                            if (mainScreenScroll.getScrollY() >= Garbage.calculateTopOffset(historyListLayout) -
                                    getActivity().getResources().getDimension(R.dimen.card_height)) {
                                mHandler.postDelayed(() -> historyList.requestFocus(), 50);
                            }

                        } catch (JSONException | ParseException e) {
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
                            filmsAdapter.setBlockScrollDown(true);
                        } else {
                            getActivity().findViewById(R.id.historyListLayout).setVisibility(View.VISIBLE);
                            filmsAdapter.setBlockScrollDown(false);
                        }
                    }
                };
                service4.getHistory(1).subscribeOn(Schedulers.io()).subscribe(observer4);
            },100);

        } else {
            filmsAdapter.setBlockScrollDown(true);
        }

        // Starts the EPG refresh one second after each resume; onPause stops it again.
        mHandler.postDelayed(updateEPG, 1000);
    }

    /**
     * Smoothly scrolls the page vertically so the given row, or the on-air item when sender is
     * null, sits at the top.
     */
    public void updateScroll(RecyclerView sender) {

        View target;

        if (sender !=null ) {
            // The RecyclerView's direct parent is the row layout whose top offset is used. This
            // depends on each row being a direct child of the scroll content.
            target = ((View)sender.getParent());
        } else {
            target = getActivity().findViewById(R.id.on_airItemLayout);
        }

        float scale = getResources().getDisplayMetrics().density;

        mainScreenScroll.smoothScrollTo(0, target.getTop());
    }

    /**
     * Loads the next page for one of the archive rows. The row is picked from the adapter's
     * request URL by substring, in the order programs, news, films, history, and more than one
     * branch can match. The page number advances only on success.
     */
    public void uploadMore(MainScreenArchiveItemAdapter adapter) {

        ApiZvezdatv service = ApiZvezdatv.getInstance(getContext());

        int next_page = adapter.current_page + 1;
        // Marked busy at once and cleared only when focus has been restored. On an error the flag
        // stays set.
        adapter.isUploading = true;

        if (adapter.getRequestURL().contains("programs")) {
            DisposableSingleObserver<JSONObject> observer = new DisposableSingleObserver<JSONObject>() {
                @Override
                public void onSuccess(JSONObject response) {
                    try {
                        if (getActivity() == null) {
                            return;
                        }
                        JSONArray results = response.getJSONArray("result");
                        for (int i = 0; i < results.length(); i++) {
                            programs.add(new ArchiveItem(results.getJSONObject(i)));
                        }
                        // The page counter advances only on success, so a failed request leaves
                        // the same page to be requested next time.
                        adapter.current_page++;
                        adapter.notifyDataSetChanged();

                        adapter.maxLength = response.getJSONObject("options").getInt("count");

                        // Polls every 50 ms until the view holder at the adapter's
                        // current_position has been laid out after the refresh, then focuses it
                        // and clears the busy flag. It keeps polling while that holder is missing.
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

                    } catch (JSONException | ParseException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onError(Throwable e) {

                }
            };
            service.getLatestPrograms(next_page).subscribeOn(Schedulers.io()).subscribe(observer);
        }

        if (adapter.getRequestURL().contains("news")) {
            DisposableSingleObserver<JSONObject> observer = new DisposableSingleObserver<JSONObject>() {
                @Override
                public void onSuccess(JSONObject response) {
                    try {
                        if (getActivity() == null) {
                            return;
                        }
                        JSONArray results = response.getJSONArray("result");
                        for (int i = 0; i < results.length(); i++) {
                            news.add(new ArchiveItem(results.getJSONObject(i)));
                        }
                        adapter.current_page++;
                        adapter.notifyDataSetChanged();

                        adapter.maxLength = response.getJSONObject("options").getInt("count");

                        regainFocus = new Runnable() {
                            @Override
                            public void run() {
                                // The news row restores focus to the last fully visible item, not
                                // to current_position.
                                LinearLayoutManager layoutManager = (LinearLayoutManager)newsList.getLayoutManager();
                                if (newsList.findViewHolderForAdapterPosition(layoutManager.findLastCompletelyVisibleItemPosition()) != null) {

                                    newsList.findViewHolderForAdapterPosition(layoutManager.findLastCompletelyVisibleItemPosition()).itemView.requestFocus();
                                    adapter.isUploading = false;

                                } else {
                                    mHandler.postDelayed(regainFocus, 50);
                                }
                            }
                        };

                        mHandler.postDelayed(regainFocus, 50);

                    } catch (JSONException | ParseException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onError(Throwable e) {

                }
            };
            // The news request passes 20 in addition to the page number.
            service.getNews(20, next_page).subscribeOn(Schedulers.io()).subscribe(observer);
        }

        if (adapter.getRequestURL().contains("films")) {
            DisposableSingleObserver<JSONObject> observer = new DisposableSingleObserver<JSONObject>() {
                @Override
                public void onSuccess(JSONObject response) {
                    try {
                        if (getActivity() == null) {
                            return;
                        }
                        JSONArray results = response.getJSONArray("result");
                        for (int i = 0; i < results.length(); i++) {
                            films.add(new ArchiveItem(results.getJSONObject(i)));
                        }
                        adapter.current_page++;
                        adapter.notifyDataSetChanged();

                        adapter.maxLength = response.getJSONObject("options").getInt("count");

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

                    } catch (JSONException | ParseException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onError(Throwable e) {

                }
            };
            service.getLatestFilms(next_page).subscribeOn(Schedulers.io()).subscribe(observer);
        }

            // Handles an adapter whose URL contains history, as set for the history adapter in
            // onResume. Items go to the history list and focus returns within historyList.
            if (adapter.getRequestURL().contains("history")) {
                DisposableSingleObserver<JSONObject> observer = new DisposableSingleObserver<JSONObject>() {
                    @Override
                    public void onSuccess(JSONObject response) {
                        try {
                            if (getActivity() == null) {
                                return;
                            }
                            JSONArray results = response.getJSONArray("result");
                            for (int i = 0; i < results.length(); i++) {
                                history.add(new ArchiveItem(results.getJSONObject(i)));
                            }
                            adapter.current_page++;
                            adapter.notifyDataSetChanged();

                            adapter.maxLength = response.getJSONObject("options").getInt("count");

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

                        } catch (JSONException | ParseException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onError(Throwable e) {

                    }
                };
                service.getHistory(next_page).subscribeOn(Schedulers.io()).subscribe(observer);
            }
    }

    /**
     * Loads the next page of broadcasts in the same way as the archive overload, with no URL
     * check; items are appended to broadcasts and focus returns within broadcatsList.
     */
    public void uploadMore(MainScreenBroadcastAdapter adapter) {

        ApiZvezdatv service = ApiZvezdatv.getInstance(getContext());

        // For example, an adapter on page 1 requests page 2; current_page becomes 2 only once that
        // page has arrived.
        int next_page = adapter.current_page +1;
        adapter.isUploading = true;

        DisposableSingleObserver<JSONObject> observer = new DisposableSingleObserver<JSONObject>() {
            @Override
            public void onSuccess(JSONObject response) {
                try {
                    if (getActivity() == null) {
                        return;
                    }
                    JSONArray results = response.getJSONArray("result");
                    for (int i = 0; i < results.length(); i++) {
                        broadcasts.add(new Broadcast(results.getJSONObject(i)));
                    }
                    adapter.current_page++;
                    adapter.notifyDataSetChanged();

                    adapter.maxLength = response.getJSONObject("options").getInt("count");

                    // Polls every 50 ms until the holder at current_position exists, then focuses
                    // it and clears isUploading.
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

                } catch (JSONException | ParseException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(Throwable e) {

            }
        };
        service.getBroadcasts(next_page).subscribeOn(Schedulers.io()).subscribe(observer);
    }
}
