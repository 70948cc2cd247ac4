/*
 * Shows three horizontal carousels of Broadcast items, each loaded page by page from ApiZvezdatv,
 * above a details card for the chosen broadcast. onCreateView builds the lists, adapters and
 * Handler, so it must run before onResume. Each onResume empties the lists and starts three
 * requests. Each request's callback sets its own loaded flag, and whichever callback finds all
 * three flags set calls setFocus, which hides the progress bar, sets each adapter's scroll-down
 * block and focuses the first non-empty carousel. Adapters call back into
 * uploadMore(BroadcastAdapter) for further pages, updateScroll to bring a row into view and
 * fillArchiveCard(Broadcast) to fill the card and its countdown. Every delayed focus attempt and
 * countdown tick is posted on mHandler, which onPause clears.
 */
package ru.pelvitra.zvezdatv.Fragments;

import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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
import ru.pelvitra.zvezdatv.DataAdapters.BroadcastAdapter;
import ru.pelvitra.zvezdatv.MainActivity;
import ru.pelvitra.zvezdatv.R;

/**
 * The ArchiveItem-based interface methods have empty bodies here; the working entry points are the
 * overloads that take a BroadcastAdapter or a Broadcast.
 */
public class BroadcastsFragment extends Fragment implements ArchiveInteractionInterface {
    /**
     * These views are injected by ButterKnife.bind in onCreateView and cannot be used before that
     * call.
     */
    @BindView(R.id.imageBottomGradient)
    RelativeLayout imageBottomGradient;
    @BindView(R.id.folderHelpLayout)
    LinearLayout notificationHint;
    @BindView(R.id.card_bg)
    ImageView cardBG;
    @BindView(R.id.currentArchiveItemCard)
    RelativeLayout currentArchiveItemCard;
    @BindView(R.id.archiveTitle)
    TextView archiveTitle;
    @BindView(R.id.archiveDescription)
    TextView archiveDescription;
    @BindView(R.id.archiveGenre)
    TextView archiveGenre;
    @BindView(R.id.archiveAgeRating)
    TextView archiveAgeRating;
    @BindView(R.id.archiveMovieGenre)
    TextView archiveMovieGenre;
    @BindView(R.id.archiveDatetime)
    TextView archiveDatetime;
    @BindView(R.id.remainingTime)
    TextView remainingTime;
    @BindView(R.id.currentCarouselIcon)
    ImageView currentCarouselIcon;
    @BindView(R.id.currentCarouselName)
    TextView currentCarouselName;
    @BindView(R.id.currentCarouselLayout)
    LinearLayout currentCarouselLayout;

    @BindView(R.id.mainFragmentScrollLayout)
    LinearLayout mainFragmentScrollLayout;
    @BindView(R.id.mainScreenScroll)
    NonFocusingScrollView mainScreenScroll;

    @BindView(R.id.actualBroadcastsList)
    RecyclerView actualBroadcastsList;
    @BindView(R.id.anonsBroadcastsList)
    RecyclerView anonsBroadcastsList;
    @BindView(R.id.latestBroadcatsList)
    RecyclerView latestBroadcastsList;

    @BindView(R.id.actualBroadcastsLayout)
    LinearLayout actualBroadcastsLayout;
    @BindView(R.id.anonsBroadcastsLayout)
    LinearLayout anonsBroadcastsLayout;
    @BindView(R.id.latestBroadcastsLayout)
    LinearLayout latestBroadcastsLayout;

    /**
     * Each adapter is built over the matching list below; the fragment fills those lists in place
     * and then calls notifyDataSetChanged on the adapter.
     */
    BroadcastAdapter actualBroadcastsAdapter;
    BroadcastAdapter anonsBroadcastsAdapter;
    BroadcastAdapter latestBroadcastsAdapter;

    ArrayList<Broadcast> actualBroadcasts;
    ArrayList<Broadcast> anonsBroadcasts;
    ArrayList<Broadcast> latestBroadcasts;
    /**
     * Self-reposting focus task for paging: it retries every 50 ms until the item view at the
     * adapter's current_position exists.
     */
    private Runnable regainFocus;
    /**
     * Each flag is false while its carousel's first page is in flight and becomes true on success
     * or error; setFocus runs only when all three are true.
     */
    private boolean anonsLoaded = false;
    private boolean actualLoaded = false;
    private boolean latestLoaded = false;
    /**
     * Handler on the thread that runs onCreateView; all delayed focus requests and countdown ticks
     * go through it, so onPause can cancel them in one call.
     */
    private Handler mHandler;
    /**
     * The countdown task now running, kept in a field so the next fillArchiveCard call can remove
     * it before it starts another.
     */
    private Runnable progress;

    public BroadcastsFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // attachToRoot is false because the fragment framework attaches the returned view itself.
        View v = inflater.inflate(R.layout.fragment_broadcasts, container, false);
        ButterKnife.bind(this, v);

        // Each RecyclerView gets its own LayoutManager, because one LayoutManager cannot be
        // attached to two RecyclerViews.
        LinearLayoutManager horizontalLayoutManagersLatest
                = new LinearLayoutManager(getContext());
        horizontalLayoutManagersLatest.setOrientation(LinearLayoutManager.HORIZONTAL);

        LinearLayoutManager horizontalLayoutManagersAnons
                = new LinearLayoutManager(getContext());
        horizontalLayoutManagersAnons.setOrientation(LinearLayoutManager.HORIZONTAL);

        LinearLayoutManager horizontalLayoutManagersActual
                = new LinearLayoutManager(getContext());
        horizontalLayoutManagersActual.setOrientation(LinearLayoutManager.HORIZONTAL);

        latestBroadcastsList.setLayoutManager(horizontalLayoutManagersLatest);
        anonsBroadcastsList.setLayoutManager(horizontalLayoutManagersAnons);
        actualBroadcastsList.setLayoutManager(horizontalLayoutManagersActual);

        latestBroadcasts = new ArrayList<>();
        anonsBroadcasts = new ArrayList<>();
        actualBroadcasts = new ArrayList<>();

        // The fragment passes itself as the callback target, along with the RecyclerView that the
        // adapter serves.
        latestBroadcastsAdapter = new BroadcastAdapter(getContext(), latestBroadcasts, BroadcastsFragment.this, latestBroadcastsList);
        anonsBroadcastsAdapter = new BroadcastAdapter(getContext(), anonsBroadcasts, BroadcastsFragment.this, anonsBroadcastsList);
        actualBroadcastsAdapter = new BroadcastAdapter(getContext(), actualBroadcasts, BroadcastsFragment.this, actualBroadcastsList);

        latestBroadcastsList.setAdapter(latestBroadcastsAdapter);
        anonsBroadcastsList.setAdapter(anonsBroadcastsAdapter);
        actualBroadcastsList.setAdapter(actualBroadcastsAdapter);

        // A no-argument Handler binds to the looper of the current thread.
        mHandler = new Handler();

        return v;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Passing null removes every pending runnable and message, so no focus retry or countdown
        // tick runs while the fragment is paused.
        mHandler.removeCallbacksAndMessages(null);
    }

    /**
     * Sets the scroll-down blocks. actual is blocked when anons and latest are both empty. anons
     * is blocked when it has items and latest is empty. latest is always blocked. Example: actual
     * 3, anons 0, latest 5 gives false, false, true.
     */
    private void setFocus() {
        ((MainActivity)getActivity()).hideProgressBar();
        Log.e("FOCUS", "setBlocks");
        Log.e("FOCUS", "anonsBroadcasts.size() = " + String.valueOf(anonsBroadcasts.size()));
        Log.e("FOCUS", "latestBroadcasts.size() = " + String.valueOf(latestBroadcasts.size()));
        actualBroadcastsAdapter.setBlockScrollDown(anonsBroadcasts.size() == 0 && latestBroadcasts.size() == 0);
        anonsBroadcastsAdapter.setBlockScrollDown(anonsBroadcasts.size() > 0 && latestBroadcasts.size() == 0);
        latestBroadcastsAdapter.setBlockScrollDown(true);

        // Focus goes to the first non-empty carousel, checked in the order actual, anons, latest.
        // It is posted 50 ms later instead of requested at once. If all three lists are empty,
        // nothing is focused.
        if (actualBroadcasts.size() > 0) {
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    actualBroadcastsList.requestFocus();
                }
            }, 50);
        } else if (anonsBroadcasts.size() > 0) {
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    anonsBroadcastsList.requestFocus();
                }
            }, 50);
        } else if (latestBroadcasts.size() > 0) {
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    latestBroadcastsList.requestFocus();
                }
            }, 50);
        }
    }


    @Override
    public void onResume() {
        // All three lists are emptied on every resume, so each of the size() == 0 checks below
        // passes and every carousel reloads from page 1.
        anonsBroadcasts.clear();
        latestBroadcasts.clear();
        actualBroadcasts.clear();

        ApiZvezdatv apiObject = ApiZvezdatv.getInstance(getContext());

        if (latestBroadcasts.size() == 0) {
            // Reset before the request, so setFocus waits for this response too.
            latestLoaded = false;
            ((MainActivity)getActivity()).showProgressBar();

            // Paging state is reset here, so the next uploadMore for this adapter asks for page
            // current_page + 1 = 2.
            latestBroadcastsAdapter.setRequestURL("news/live-stream/history/");
            latestBroadcastsAdapter.current_page = 1;

            DisposableSingleObserver<JSONObject> observerLatest = new DisposableSingleObserver<JSONObject>() {
                @Override
                public void onSuccess(JSONObject jsonObject) {
                    // If the fragment has been detached, the callback leaves the views alone, and
                    // latestLoaded stays false for this round.
                    if (getActivity() == null) return;

                    latestLoaded = true;

                    try {
                        // Expected response shape: a "result" array of broadcasts and an "options"
                        // object that holds "count".
                        JSONArray archiveJSONArray = jsonObject.getJSONArray("result");
                        for (int i = 0; i < archiveJSONArray.length(); i++) {
                            // A JSONException or ParseException here jumps to the catch blocks.
                            // Items already added stay in the list, but notifyDataSetChanged,
                            // maxLength and the visibility update are skipped.
                            Broadcast feedItem = new Broadcast(archiveJSONArray.getJSONObject(i));
                            latestBroadcasts.add(feedItem);
                        }
                        latestBroadcastsAdapter.notifyDataSetChanged();
                        JSONObject options = jsonObject.getJSONObject("options");
                        // The server's total count is stored on the adapter next to the items
                        // loaded so far.
                        latestBroadcastsAdapter.maxLength = options.getInt("count");
                        // An empty result hides the whole section, including its header layout.
                        if (latestBroadcasts.size() == 0) {
                            latestBroadcastsLayout.setVisibility(View.GONE);
                        } else {
                            latestBroadcastsLayout.setVisibility(View.VISIBLE);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                    // Only the callback that finds all three flags set triggers setFocus.
                    if (anonsLoaded && actualLoaded && latestLoaded) {
                        setFocus();
                    }
                }

                @Override
                public void onError(Throwable e) {
                    // A failed request still counts as finished, so one failing feed does not stop
                    // focus from being set; the section is hidden if it holds nothing.
                    latestLoaded = true;
                    if (latestBroadcasts.size() == 0) {
                        latestBroadcastsLayout.setVisibility(View.GONE);
                    } else {
                        latestBroadcastsLayout.setVisibility(View.VISIBLE);
                    }
                    if (anonsLoaded && actualLoaded && latestLoaded) {
                        setFocus();
                    }
                }
            };
            // subscribeOn(Schedulers.io()) runs the request on RxJava's IO scheduler; page 1 is
            // requested.
            apiObject.getBroadcastsArchive(1).subscribeOn(Schedulers.io()).subscribe(observerLatest);
        }

        if (actualBroadcasts.size() == 0) {
            actualLoaded = false;
            ((MainActivity)getActivity()).showProgressBar();

            // This is the same request URL the other carousels get, so uploadMore tells this
            // adapter apart by identity and not by the URL.
            actualBroadcastsAdapter.setRequestURL("news/live-stream/history/");
            actualBroadcastsAdapter.current_page = 1;

            DisposableSingleObserver<JSONObject> observerActual = new DisposableSingleObserver<JSONObject>() {
                @Override
                public void onSuccess(JSONObject jsonObject) {
                    // A detached fragment returns here without setting actualLoaded.
                    if (getActivity() == null) return;

                    actualLoaded = true;

                    try {
                        JSONArray archiveJSONArray = jsonObject.getJSONArray("result");
                        for (int i = 0; i < archiveJSONArray.length(); i++) {
                            Broadcast feedItem = new Broadcast(archiveJSONArray.getJSONObject(i));
                            actualBroadcasts.add(feedItem);
                        }
                        actualBroadcastsAdapter.notifyDataSetChanged();
                        JSONObject options = jsonObject.getJSONObject("options");
                        // Stores the server's total count for the current broadcasts.
                        actualBroadcastsAdapter.maxLength = options.getInt("count");
                        if (actualBroadcasts.size() == 0) {
                            actualBroadcastsLayout.setVisibility(View.GONE);
                        } else {
                            actualBroadcastsLayout.setVisibility(View.VISIBLE);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                    if (anonsLoaded && actualLoaded && latestLoaded) {
                        setFocus();
                    }
                }

                @Override
                public void onError(Throwable e) {
                    // The error path marks the load done and hides the section when it is empty.
                    actualLoaded = true;
                    if (actualBroadcasts.size() == 0) {
                        actualBroadcastsLayout.setVisibility(View.GONE);
                    } else {
                        actualBroadcastsLayout.setVisibility(View.VISIBLE);
                    }
                    if (anonsLoaded && actualLoaded && latestLoaded) {
                        setFocus();
                    }
                }
            };
            // The current-broadcasts endpoint feeds the actual carousel.
            apiObject.getCurrentBroadcasts(1).subscribeOn(Schedulers.io()).subscribe(observerActual);
        }

        if (anonsBroadcasts.size() == 0) {
            // Reset before the request, so setFocus also waits for the anons response.
            anonsLoaded = false;
            ((MainActivity)getActivity()).showProgressBar();

            anonsBroadcastsAdapter.setRequestURL("news/live-stream/history/");
            anonsBroadcastsAdapter.current_page = 1;

            DisposableSingleObserver<JSONObject> observerAnons = new DisposableSingleObserver<JSONObject>() {
                @Override
                public void onSuccess(JSONObject jsonObject) {
                    // A detached fragment returns here without setting anonsLoaded.
                    if (getActivity() == null) return;

                    anonsLoaded = true;

                    try {
                        JSONArray archiveJSONArray = jsonObject.getJSONArray("result");
                        for (int i = 0; i < archiveJSONArray.length(); i++) {
                            Broadcast feedItem = new Broadcast(archiveJSONArray.getJSONObject(i));
                            anonsBroadcasts.add(feedItem);
                        }
                        anonsBroadcastsAdapter.notifyDataSetChanged();
                        JSONObject options = jsonObject.getJSONObject("options");
                        // Stores the server's total count for the anons feed.
                        anonsBroadcastsAdapter.maxLength = options.getInt("count");
                        if (anonsBroadcasts.size() == 0) {
                            anonsBroadcastsLayout.setVisibility(View.GONE);
                        } else {
                            anonsBroadcastsLayout.setVisibility(View.VISIBLE);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                    if (anonsLoaded && actualLoaded && latestLoaded) {
                        setFocus();
                    }
                }

                @Override
                public void onError(Throwable e) {
                    // The error path marks the load done and hides the section when it is empty.
                    anonsLoaded = true;
                    if (anonsBroadcasts.size() == 0) {
                        anonsBroadcastsLayout.setVisibility(View.GONE);
                    } else {
                        anonsBroadcastsLayout.setVisibility(View.VISIBLE);
                    }
                    if (anonsLoaded && actualLoaded && latestLoaded) {
                        setFocus();
                    }
                }
            };
            // The anons endpoint feeds the anons carousel.
            apiObject.getCurrentBroadcastAnons(1).subscribeOn(Schedulers.io()).subscribe(observerAnons);
        }

        // The activity's remembered focus is restored only if all three flags are already true
        // when this line runs.
        if (anonsLoaded && actualLoaded && latestLoaded) {
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    ((MainActivity)getActivity()).lastFragmentFocus.requestFocus();
                }
            }, 50);
        }
        // The superclass onResume is called after the three loads have been started.
        super.onResume();
    }

    @Override
    public void uploadMore(ArchiveItem item) {
        // ничего не делаем
    }

    public void uploadMore() {
        // ничего не делаем
    }

    /**
     * Appends the next page to the given adapter. Example: with current_page 1 it requests page 2,
     * and on success current_page becomes 2. isUploading stays true until focus lands back on the
     * item or the request fails.
     */
    public void uploadMore(BroadcastAdapter adapter) {
        ApiZvezdatv apiObject = ApiZvezdatv.getInstance(getContext());
        int nextPage = adapter.current_page + 1;
        // Set before the request starts; it is cleared only in onError or when regainFocus finds
        // the item view.
        adapter.isUploading = true;

        DisposableSingleObserver<JSONObject> observer = new DisposableSingleObserver<JSONObject>() {
            @Override
            public void onSuccess(JSONObject jsonObject) {
                // If the fragment is detached, this returns with isUploading still true.
                if (getActivity() == null) return;

                try {
                    JSONArray archiveJSONArray = jsonObject.getJSONArray("result");
                    for (int i = 0; i < archiveJSONArray.length(); i++) {
                        Broadcast feedItem = new Broadcast(archiveJSONArray.getJSONObject(i));
                        // New items are appended after those already in the adapter's list.
                        adapter.feedItemList.add(feedItem);
                    }
                    // The page number advances only after a successful parse, so a failed request
                    // asks for the same page again next time.
                    adapter.current_page++;
                    adapter.notifyDataSetChanged();
                    JSONObject options = jsonObject.getJSONObject("options");
                    adapter.maxLength = options.getInt("count");

                    // After notifyDataSetChanged the view holder at current_position may not exist
                    // yet. This task checks every 50 ms until it does, then focuses it and clears
                    // isUploading.
                    regainFocus = new Runnable() {
                        @Override
                        public void run() {
                            if (adapter.getCarousel().findViewHolderForAdapterPosition(adapter.current_position) != null) {
                                adapter.getCarousel().findViewHolderForAdapterPosition(adapter.current_position).itemView.requestFocus();
                                adapter.isUploading = false;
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
                //ошибки поэтом не показываем
                adapter.isUploading = false;
            }
        };
        // The endpoint is picked by the adapter itself or by substring of its request URL, checked
        // in order: "anons", then "actual". Any other adapter loads the next page from the archive.
        if (adapter == anonsBroadcastsAdapter || adapter.getRequestURL().contains("anons")) {
            apiObject.getCurrentBroadcastAnons(nextPage).subscribeOn(Schedulers.io()).subscribe(observer);
        } else if (adapter == actualBroadcastsAdapter || adapter.getRequestURL().contains("actual")) {
            apiObject.getCurrentBroadcasts(nextPage).subscribeOn(Schedulers.io()).subscribe(observer);
        } else {
            apiObject.getBroadcastsArchive(nextPage).subscribeOn(Schedulers.io()).subscribe(observer);
        }
    }

    @Override
    public void updateScroll(RecyclerView carousel) {
        View onAirLayout = getActivity().findViewById(R.id.on_airItemLayout);
        View v;
        if (carousel != null) {
            v = (View) carousel.getParent();
        } else {
            v = onAirLayout;
        }
        float dpi = (float) getResources().getDisplayMetrics().density;
        mainScreenScroll.smoothScrollTo(0, (int) (v.getTop()));
    }

    /**
     * This overload and the next two ArchiveItem methods do nothing here.
     */
    @Override
    public void fillArchiveCard(ArchiveItem item, boolean onTime, String shortDescription, int receiverPosition) {
        //не используется
    }

    @Override
    public void fillArchiveCardProg(ArchiveItem item, boolean onTime, String shortDescription, int receiverPosition) {
        //не используется
    }

    @Override
    public void showCurrentProgram(ArchiveItem item) {
        //не используется
    }

    /**
     * Fills the details card from a Broadcast. If the start lies ahead, it shows a countdown
     * refreshed every second. Otherwise it shows the start date and time, or neither when the
     * timestamp is not positive.
     */
    public void fillArchiveCard(final Broadcast item, boolean onTime, String shortDescription, int receiverPosition) {
        archiveGenre.setText("");
        archiveTitle.setText(item.title);
        archiveDescription.setText(item.anons);
        archiveAgeRating.setText(item.age);
        archiveMovieGenre.setText(item.copyright);
        // Glide loads the 16:9 image as a bitmap into the card background, tied to the activity's
        // lifecycle.
        Glide.with(getActivity()).load(item.image_16x9).asBitmap().into(cardBG);

        Calendar now = Calendar.getInstance();
        // Milliseconds until the broadcast starts; the value is negative once the start has
        // passed.
        long timeLeft = item.broadcastStartTimestamp - now.getTimeInMillis();

        // Clears any previous countdown so only one ticker updates remainingTime.
        mHandler.removeCallbacks(progress);

        // Example: a start 90 s ahead gives timeLeft 90000, which is formatted by
        // Garbage.millisecondsToBroadcastStart, and the start datetime is hidden in favour of the
        // countdown.
        if (now.getTimeInMillis() < item.broadcastStartTimestamp) {

            remainingTime.setText(Garbage.millisecondsToBroadcastStart(timeLeft, getContext()));
            remainingTime.setVisibility(View.VISIBLE);
            archiveDatetime.setVisibility(View.GONE);

            // countdown to the broadcast start, refreshed every second
            progress = new Runnable() {
                @Override
                public void run() {
                    Calendar now = Calendar.getInstance();
                    long timeLeft = item.broadcastStartTimestamp - now.getTimeInMillis();
                    remainingTime.setText(Garbage.millisecondsToBroadcastStart(timeLeft, getContext()));
                    // The tick reposts itself every 1000 ms until removeCallbacks in the next
                    // fillArchiveCard call or the handler is cleared in onPause.
                    mHandler.postDelayed(progress, 1000);
                }
            };
            mHandler.postDelayed(progress, 1000);

            // The notification hint is hidden in both branches.
            notificationHint.setVisibility(View.GONE);
        } else {
            remainingTime.setVisibility(View.GONE);
            notificationHint.setVisibility(View.GONE);
            // A timestamp of 0 or less is treated as no start time, so the datetime view is
            // hidden.
            if (item.broadcastStartTimestamp > 0) {
                Calendar broadcastStart = Calendar.getInstance();
                broadcastStart.setTimeInMillis(item.broadcastStartTimestamp);
                archiveDatetime.setText(Garbage.calendarToDatetime(broadcastStart));
                archiveDatetime.setVisibility(View.VISIBLE);
            } else {
                archiveDatetime.setVisibility(View.GONE);
            }
        }
    }
}
