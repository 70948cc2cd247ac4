/*
 * Shows three horizontal rows of live-stream broadcasts (history, actual and anons), each backed
 * by its own list, BroadcastAdapter and RecyclerView, and a detail card for the focused broadcast.
 * onResume clears the three lists and starts three ApiZvezdatv requests; each callback fills its
 * list, hides its row when empty and sets its loaded flag, and whichever finishes last calls
 * setFocus. fillArchiveCard(Broadcast) fills the card and runs a once-a-second countdown for
 * upcoming broadcasts, while uploadMore(BroadcastAdapter) fetches an adapter's next page and
 * restores focus. All delayed work goes through mHandler, which onPause empties.
 */
package ru.pelvitra.zvezdatv.tv.Fragments;

import android.os.Bundle;
import android.os.Handler;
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
import ru.pelvitra.zvezdatv.tv.CustomViews.NonFocusingScrollView;
import ru.pelvitra.zvezdatv.tv.DataAdapters.BroadcastAdapter;
import ru.pelvitra.zvezdatv.tv.MainActivity;

/**
 * Of the interface methods, only updateScroll does work here; the card filling and paging that run
 * are the Broadcast and BroadcastAdapter overloads below, and the ArchiveItem versions are empty.
 */
public class BroadcastsFragment extends Fragment implements ArchiveInteractionInterface {
    /**
     * Carries the countdown, the delayed focus requests and the regainFocus polling, so onPause
     * can cancel them all with one call.
     */
    private Handler mHandler;

    /**
     * Each list is passed to its adapter in onCreateView; the load callbacks append to these lists
     * and then notify the matching adapter.
     */
    ArrayList<Broadcast> latestBroadcasts;
    ArrayList<Broadcast> anonsBroadcasts;
    ArrayList<Broadcast> actualBroadcasts;

    /**
     * Each adapter keeps its own request URL, current page, maxLength and isUploading flag, which
     * onResume and uploadMore read and update.
     */
    BroadcastAdapter latestBroadcastsAdapter;
    BroadcastAdapter anonsBroadcastsAdapter;
    BroadcastAdapter actualBroadcastsAdapter;

    RecyclerView latestBroadcastsList;
    RecyclerView anonsBroadcastsList;
    RecyclerView actualBroadcastsList;

    LinearLayout latestBroadcastsLayout;
    LinearLayout anonsBroadcastsLayout;
    LinearLayout actualBroadcastsLayout;

    LinearLayout mainFragmentScrollLayout;
    RelativeLayout imageBottomGradient;
    RelativeLayout currentArchiveItemCard;
    ImageView currentCarouselIcon;
    TextView currentCarouselName;
    TextView archiveGenre;
    TextView archiveDatetime;
    TextView archiveTitle;
    TextView archiveDescription;
    TextView archiveAgeRating;
    TextView archiveMovieGenre;

    TextView remainingTime;

    ImageView cardBG;
    LinearLayout notificationHint;
    LinearLayout currentCarouselLayout;

    NonFocusingScrollView mainScreenScroll;

    /**
     * Each flag is reset to false before its request starts and set to true in both onSuccess and
     * onError, so setFocus runs once all three have answered, whatever the outcome.
     */
    private boolean anonsLoaded = false;
    private boolean actualLoaded = false;
    private boolean latestLoaded = false;
    /**
     * The countdown runnable of the card currently shown; kept in a field so the next
     * fillArchiveCard call can remove it before starting its own.
     */
    private Runnable progress;
    /**
     * Kept in a field so the runnable can re-post itself by name while it waits for the focused
     * item's view holder to appear.
     */
    private Runnable regainFocus;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View fragment = inflater.inflate(R.layout.fragment_broadcasts, container, false);

        mainScreenScroll = fragment.findViewById(R.id.mainScreenScroll);
        mainFragmentScrollLayout = fragment.findViewById(R.id.mainFragmentScrollLayout);
        imageBottomGradient = fragment.findViewById(R.id.imageBottomGradient);
        currentArchiveItemCard = fragment.findViewById(R.id.currentArchiveItemCard);
        currentCarouselLayout = fragment.findViewById(R.id.currentCarouselLayout);
        currentCarouselIcon = fragment.findViewById(R.id.currentCarouselIcon);
        currentCarouselName = fragment.findViewById(R.id.currentCarouselName);
        archiveGenre = fragment.findViewById(R.id.archiveGenre);
        archiveTitle = fragment.findViewById(R.id.archiveTitle);
        archiveDescription = fragment.findViewById(R.id.archiveDescription);
        archiveAgeRating = fragment.findViewById(R.id.archiveAgeRating);
        archiveMovieGenre = fragment.findViewById(R.id.archiveMovieGenre);
        cardBG = fragment.findViewById(R.id.card_bg);
        notificationHint = fragment.findViewById(R.id.folderHelpLayout);
        remainingTime = fragment.findViewById(R.id.remainingTime);
        archiveDatetime = fragment.findViewById(R.id.archiveDatetime);

        latestBroadcastsList = fragment.findViewById(R.id.latestBroadcatsList);
        latestBroadcastsLayout = fragment.findViewById(R.id.latestBroadcastsLayout);

        actualBroadcastsList = fragment.findViewById(R.id.actualBroadcastsList);
        actualBroadcastsLayout = fragment.findViewById(R.id.actualBroadcastsLayout);

        anonsBroadcastsList = fragment.findViewById(R.id.anonsBroadcastsList);
        anonsBroadcastsLayout = fragment.findViewById(R.id.anonsBroadcastsLayout);

        // Each row gets its own horizontal manager; a LayoutManager instance can serve only one
        // RecyclerView.
        LinearLayoutManager lmLatest = new LinearLayoutManager(getContext());
        lmLatest.setOrientation(LinearLayoutManager.HORIZONTAL);
        LinearLayoutManager lmAnons = new LinearLayoutManager(getContext());
        lmAnons.setOrientation(LinearLayoutManager.HORIZONTAL);
        LinearLayoutManager lmActual = new LinearLayoutManager(getContext());
        lmActual.setOrientation(LinearLayoutManager.HORIZONTAL);



        latestBroadcastsList.setLayoutManager(lmLatest);
        anonsBroadcastsList.setLayoutManager(lmAnons);
        actualBroadcastsList.setLayoutManager(lmActual);

        // The lists start empty; onResume fills them, so the rows show nothing until the first
        // responses arrive.
        latestBroadcasts = new ArrayList<>();
        anonsBroadcasts = new ArrayList<>();
        actualBroadcasts = new ArrayList<>();

        // Each adapter gets this fragment and the RecyclerView it feeds; uploadMore later reaches
        // that RecyclerView back through getCarousel to restore focus.
        latestBroadcastsAdapter = new BroadcastAdapter(getContext(), latestBroadcasts, BroadcastsFragment.this, latestBroadcastsList);
        anonsBroadcastsAdapter = new BroadcastAdapter(getContext(), anonsBroadcasts, BroadcastsFragment.this, anonsBroadcastsList);
        actualBroadcastsAdapter = new BroadcastAdapter(getContext(), actualBroadcasts, BroadcastsFragment.this, actualBroadcastsList);

        latestBroadcastsList.setAdapter(latestBroadcastsAdapter);
        anonsBroadcastsList.setAdapter(anonsBroadcastsAdapter);
        actualBroadcastsList.setAdapter(actualBroadcastsAdapter);

        // Created on the main thread, so posted runnables run there and may touch views.
        mHandler = new Handler();
        //Update handler

        return fragment;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Drops every pending countdown tick, delayed focus request and regainFocus poll.
        mHandler.removeCallbacksAndMessages(null);
        // A cancelled regainFocus poll can no longer clear isUploading, so it is reset here to let
        // paging start again after resume.
        latestBroadcastsAdapter.isUploading = false;
        anonsBroadcastsAdapter.isUploading = false;
        actualBroadcastsAdapter.isUploading = false;
    }

    /**
     * Called from whichever of the three load callbacks finishes last, once all rows have their
     * final contents and visibility.
     */
    private void setFocus() {

        //Если есть уже добавленные эфирные передачи, фокус устанавливается на самый последний
        //Если их нет, фокус устанавливается на блок с Анонсами
        //Если Анонсов нет, фокус устанавливается на последние эфиры
        //Если и их нет, фокус не устанавливается
        ((MainActivity)getActivity()).hideProgressBar();


        // The actual row blocks scrolling down when both other lists are empty, the anons row
        // blocks it when the latest list is empty, and the latest row always blocks it.
        actualBroadcastsAdapter.setBlockScrollDown(anonsBroadcasts.size() == 0 && latestBroadcasts.size() == 0);

        anonsBroadcastsAdapter.setBlockScrollDown(anonsBroadcasts.size() > 0 && latestBroadcasts.size() == 0);

        latestBroadcastsAdapter.setBlockScrollDown(true);


        // Focus goes to the first non-empty row in the order actual, anons, latest; the request is
        // posted 50 ms later through mHandler, so a pause before then cancels it.
        if(actualBroadcasts.size() > 0) {
            actualBroadcastsAdapter.setParentPosition(0);
            mHandler.postDelayed(() -> {
                actualBroadcastsList.requestFocus();
            }, 50);
        } else if (anonsBroadcasts.size() > 0) {
            anonsBroadcastsAdapter.setParentPosition(0);
            mHandler.postDelayed(() -> {
                anonsBroadcastsList.requestFocus();
            }, 50);
        } else if (latestBroadcasts.size() > 0) {
            latestBroadcastsAdapter.setParentPosition(0);
            mHandler.postDelayed(() -> {
                latestBroadcastsList.requestFocus();
            }, 50);
        }
    }

    @Override
    public void onResume() {

        // Because the lists are emptied here, the size checks below always pass and all three rows
        // reload from page 1 on every resume.
        anonsBroadcasts.clear();
        latestBroadcasts.clear();
        actualBroadcasts.clear();


        ApiZvezdatv api = ApiZvezdatv.getInstance(getContext());

        if(latestBroadcasts.size() == 0) {
            // Reset before the request so a response from an earlier resume cannot complete the
            // set of three flags too early.
            latestLoaded = false;
            ((MainActivity)getActivity()).showProgressBar();
            // Paging restarts at page 1; uploadMore will ask for current_page + 1, that is page 2
            // next.
            latestBroadcastsAdapter.setRequestURL("news/live-stream/history/");
            latestBroadcastsAdapter.current_page = 1;
            DisposableSingleObserver<JSONObject> channels = new DisposableSingleObserver<JSONObject>() {
                @Override
                public void onSuccess(JSONObject res) {
                    // The fragment may be detached when the response arrives; then the result is
                    // dropped and no views are touched.
                    if (getActivity() == null) {
                        return;
                    }
                    // Set before parsing, so a JSON or date parse error still counts as answered
                    // and cannot stop setFocus from running.
                    latestLoaded = true;
                    try {
                        JSONArray broadcastsJson = res.getJSONArray("result");
                        for (int i = 0; i < broadcastsJson.length(); i++) {
                            Broadcast broadcast = new Broadcast(broadcastsJson.getJSONObject(i));
                            // Entries without a broadcast URL are skipped, so the row can hold
                            // fewer items than the response's result array.
                            if (!broadcast.broadcast_url.isEmpty()) latestBroadcasts.add(broadcast);
                        }

                        latestBroadcastsAdapter.notifyDataSetChanged();
                        // The total count the server reports in options, stored so the adapter can
                        // compare it with the items it has.
                        latestBroadcastsAdapter.maxLength = res.getJSONObject("options").getInt("count");

                        // An empty row is removed from the layout, so setFocus's fallback order
                        // and scroll blocking match what is on screen.
                        if(latestBroadcasts.size() == 0 ) {
                            latestBroadcastsLayout.setVisibility(View.GONE);
                        } else {
                            latestBroadcastsLayout.setVisibility(View.VISIBLE);
                        }

                    } catch (JSONException | ParseException e) {
                        e.printStackTrace();
                    }

                    // Only the last of the three callbacks to finish sees all flags true, so
                    // setFocus runs once per resume.
                    if (anonsLoaded && actualLoaded && latestLoaded) setFocus();
                }

                @Override
                public void onError(Throwable e) {
                    if (getActivity() == null) {
                        return;
                    }
                    // A failed request still marks its row as answered, so the other rows get
                    // focus instead of waiting for this one.
                    latestLoaded = true;
                    if (latestBroadcasts.size() == 0) {
                        latestBroadcastsLayout.setVisibility(View.GONE);
                    } else {
                        latestBroadcastsLayout.setVisibility(View.VISIBLE);
                    }
                    if (anonsLoaded && actualLoaded && latestLoaded) setFocus();
                }
            };
            // Starts the history request for page 1; the observer above handles both outcomes.
            api.getBroadcastsArchive(1).subscribeOn(Schedulers.io()).subscribe(channels);
        }

        // Same flow as the history row, with the current-broadcasts request and the actual flag.
        if(actualBroadcasts.size() == 0) {
            actualLoaded = false;
            ((MainActivity)getActivity()).showProgressBar();
            // Contains "actual", so uploadMore pages this list through getCurrentBroadcasts.
            actualBroadcastsAdapter.setRequestURL("news/live-stream/actual/");
            actualBroadcastsAdapter.current_page = 1;
            DisposableSingleObserver<JSONObject> channels = new DisposableSingleObserver<JSONObject>() {
                @Override
                public void onSuccess(JSONObject res) {
                    if (getActivity() == null) {
                        return;
                    }
                    actualLoaded = true;
                    try {
                        JSONArray broadcastsJson = res.getJSONArray("result");
                        for (int i = 0; i < broadcastsJson.length(); i++) {
                            Broadcast broadcast = new Broadcast(broadcastsJson.getJSONObject(i));
                            if (!broadcast.broadcast_url.isEmpty()) actualBroadcasts.add(broadcast);
                        }

                        actualBroadcastsAdapter.notifyDataSetChanged();
                        actualBroadcastsAdapter.maxLength = res.getJSONObject("options").getInt("count");

                        if(actualBroadcasts.size() == 0 ) {
                            actualBroadcastsLayout.setVisibility(View.GONE);
                        } else {
                            actualBroadcastsLayout.setVisibility(View.VISIBLE);
                        }


                    } catch (JSONException | ParseException e) {
                        e.printStackTrace();
                    }

                    if (anonsLoaded && actualLoaded && latestLoaded) setFocus();
                }

                @Override
                public void onError(Throwable e) {
                    if (getActivity() == null) {
                        return;
                    }
                    actualLoaded = true;
                    if (actualBroadcasts.size() == 0) {
                        actualBroadcastsLayout.setVisibility(View.GONE);
                    } else {
                        actualBroadcastsLayout.setVisibility(View.VISIBLE);
                    }
                    if (anonsLoaded && actualLoaded && latestLoaded) setFocus();
                }
            };
            api.getCurrentBroadcasts(1).subscribeOn(Schedulers.io()).subscribe(channels);
        }

        // Same flow again for the announcements row and the anons flag.
        if(anonsBroadcasts.size() == 0) {
            anonsLoaded = false;
            ((MainActivity)getActivity()).showProgressBar();
            // Contains "anons", so uploadMore pages this list through getCurrentBroadcastAnons.
            anonsBroadcastsAdapter.setRequestURL("news/live-stream/anons/");
            anonsBroadcastsAdapter.current_page = 1;
            DisposableSingleObserver<JSONObject> channels = new DisposableSingleObserver<JSONObject>() {
                @Override
                public void onSuccess(JSONObject res) {
                    if (getActivity() == null) {
                        return;
                    }
                    anonsLoaded = true;
                    try {
                        JSONArray broadcastsJson = res.getJSONArray("result");
                        for (int i = 0; i < broadcastsJson.length(); i++) {
                            Broadcast broadcast = new Broadcast(broadcastsJson.getJSONObject(i));
                            if (!broadcast.broadcast_url.isEmpty()) anonsBroadcasts.add(broadcast);
                        }

                        anonsBroadcastsAdapter.notifyDataSetChanged();
                        anonsBroadcastsAdapter.maxLength = res.getJSONObject("options").getInt("count");

                        if(anonsBroadcasts.size() == 0 ) {
                            anonsBroadcastsLayout.setVisibility(View.GONE);
                        } else {
                            anonsBroadcastsLayout.setVisibility(View.VISIBLE);
                        }


                    } catch (JSONException | ParseException e) {
                        e.printStackTrace();
                    }

                    if (anonsLoaded && actualLoaded && latestLoaded) setFocus();
                }

                @Override
                public void onError(Throwable e) {
                    if (getActivity() == null) {
                        return;
                    }
                    anonsLoaded = true;
                    if (anonsBroadcasts.size() == 0) {
                        anonsBroadcastsLayout.setVisibility(View.GONE);
                    } else {
                        anonsBroadcastsLayout.setVisibility(View.VISIBLE);
                    }
                    if (anonsLoaded && actualLoaded && latestLoaded) setFocus();
                }
            };
            api.getCurrentBroadcastAnons(1).subscribeOn(Schedulers.io()).subscribe(channels);
        }


        // The flags were just set to false above, so this refocus is posted only if all three
        // callbacks have already set them back to true.
        if(anonsLoaded && actualLoaded && latestLoaded) {
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    ((MainActivity) getActivity()).lastFragmentFocus.requestFocus();
                }
            }, 50);
        }

        super.onResume();
    }

    /**
     * Required by the interface; broadcast cards are filled by the Broadcast overload below.
     */
    @Override
    public void fillArchiveCard(ArchiveItem item, boolean newControlIdentifierText, String platformIdentifier, int option) {
    }

    /**
     * Fills the detail card from a Broadcast: text fields, the 16:9 image, and either a live
     * countdown or the start date and time.
     */
    public void fillArchiveCard(Broadcast broadcast, boolean newControlIdentifierText, String platformIdentifier, int option) {
        // Broadcasts carry no genre, so the field is cleared rather than left showing the previous
        // card's text.
        archiveGenre.setText("");
        archiveTitle.setText(broadcast.title);
        archiveDescription.setText(broadcast.anons);
        archiveAgeRating.setText(broadcast.age);
        archiveMovieGenre.setText(broadcast.copyright);

        Glide.with(getActivity()).load(broadcast.image_16x9).into(cardBG);

        Calendar currentTime = Calendar.getInstance();
        // Milliseconds until the broadcast starts; for example, a start 90,000 ms ahead gives
        // 90000, and the value is negative once the start has passed.
        long diff = broadcast.broadcastStartTimestamp - currentTime.getTimeInMillis();

        // Cancels the countdown of the previously shown card so only one ticks at a time.
        mHandler.removeCallbacks(progress);

        // Upcoming broadcast: the countdown text replaces the date line, and the notification hint
        // is hidden in both branches.
        if(currentTime.getTimeInMillis() < broadcast.broadcastStartTimestamp) {
            remainingTime.setText(Garbage.millisecondsToBroadcastStart(diff, getContext()));
            remainingTime.setVisibility(View.VISIBLE);
            archiveDatetime.setVisibility(View.GONE);
            // Each tick recomputes the gap from the current clock rather than subtracting 1000, so
            // a late tick still shows the right time; it re-posts itself until removed.
            progress = () -> {
                Calendar currentTime1 = Calendar.getInstance();
                long diff1 = broadcast.broadcastStartTimestamp - currentTime1.getTimeInMillis();
                remainingTime.setText(Garbage.millisecondsToBroadcastStart(diff1, getContext()));
                mHandler.postDelayed(progress, 1000);
            };
            mHandler.postDelayed(progress, 1000);
            notificationHint.setVisibility(View.GONE);

        } else {
            remainingTime.setVisibility(View.GONE);
            notificationHint.setVisibility(View.GONE);

            // A start timestamp of 0 or less is treated as unknown, and the date line is hidden.
            if(broadcast.broadcastStartTimestamp > 0) {
                Calendar c = Calendar.getInstance();
                c.setTimeInMillis(broadcast.broadcastStartTimestamp);
                archiveDatetime.setText(Garbage.calendarToDatetime(c));
                archiveDatetime.setVisibility(View.VISIBLE);
            } else {
                archiveDatetime.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void showCurrentProgram(ArchiveItem item) {
    }

    @Override
    public void uploadMore() {

    }

    @Override
    public void uploadMore(ArchiveItem adapter) {

    }

    @Override
    public void fillArchiveCardProg(ArchiveItem item, boolean newControlIdentifierText, String platformIdentifier, int option) {
    }

    /**
     * Loads the next page for one row's adapter, appends it and gives focus back to the item the
     * user was on; isUploading stays true until that focus is restored or the request fails.
     */
    public void uploadMore(BroadcastAdapter adapter) {
        ApiZvezdatv api = ApiZvezdatv.getInstance(getContext());
        // Example: with current_page 1 this requests page 2; current_page itself changes only
        // after a successful response.
        int page = adapter.current_page + 1;

        // Set before the request so the adapter can tell a page load is already running.
        adapter.isUploading = true;

        DisposableSingleObserver<JSONObject> channels = new DisposableSingleObserver<JSONObject>() {
            @Override
            public void onSuccess(JSONObject res) {
                if (getActivity() == null) {
                    return;
                }

                try {
                    JSONArray broadcastsJson = res.getJSONArray("result");
                    for (int i = 0; i < broadcastsJson.length(); i++) {
                        Broadcast broadcast = new Broadcast(broadcastsJson.getJSONObject(i));
                        // Appends to the adapter's own list, keeping the items already shown ahead
                        // of the new page.
                        if (!broadcast.broadcast_url.isEmpty()) adapter.feedItemList.add(broadcast);
                    }

                    // Incremented only on success, so after a failed request the next call asks
                    // for the same page again.
                    adapter.current_page++;
                    adapter.notifyDataSetChanged();

                    // Refreshed on each page in case the server's total count has changed.
                    adapter.maxLength = res.getJSONObject("options").getInt("count");

                    // Polls every 50 ms until the RecyclerView has a view holder for the adapter's
                    // current position, then focuses it and clears isUploading.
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

                } catch (JSONException | ParseException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(Throwable e) {
                // Clears the flag so another page load can be attempted.
                adapter.isUploading = false;
            }
        };

        // The endpoint is chosen from the request URL set in onResume: "anons" is checked first,
        // then "actual", and anything else, such as the history URL, goes to the archive request.
        if(adapter.getRequestURL().contains("anons")) {
            api.getCurrentBroadcastAnons(page).subscribeOn(Schedulers.io()).subscribe(channels);
        } else if(adapter.getRequestURL().contains("actual")){
            api.getCurrentBroadcasts(page).subscribeOn(Schedulers.io()).subscribe(channels);
        } else {
            api.getBroadcastsArchive(page).subscribeOn(Schedulers.io()).subscribe(channels);
        }

    }

    /**
     * Scrolls the page so a row's block is brought to the top of the visible area.
     */
    @Override
    public void updateScroll(RecyclerView archiveChild) {
        View v = getActivity().findViewById(R.id.on_airItemLayout);
        // With no RecyclerView given, the activity's on-air layout is used; otherwise the
        // RecyclerView's parent view is the target.
        View view = (archiveChild == null) ? v : (View) archiveChild.getParent();
        float dpHeight = getResources().getDisplayMetrics().density;
        int posY = view.getTop();
        // getTop is the view's offset inside its own parent, and the scroll is vertical only.
        mainScreenScroll.smoothScrollTo(0, posY);
    }
}
