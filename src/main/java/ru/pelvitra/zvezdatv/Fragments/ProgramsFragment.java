/*
 * Shows an archive screen with two modes: a vertical list of category rows, and a single-program
 * view with a horizontal, paged list of episodes. onResume fetches the categories once while the
 * list is empty and adds one inflated row per category to the scroll layout. The adapters call
 * back through the interface methods to fill the preview card, open a program, load more episodes
 * or scroll to a row. showCurrentProgram saves the focused view, resets paging and calls
 * uploadMore, which appends each page and then polls until an episode can take focus. The Back
 * key, an empty first page or a failed first page return to the list and restore the saved focus.
 */
package ru.pelvitra.zvezdatv.Fragments;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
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
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.pelvitra.zvezdatv.ApiZvezdatv;
import ru.pelvitra.zvezdatv.CustomViews.NonFocusingScrollView;
import ru.pelvitra.zvezdatv.Data.ArchiveCategory;
import ru.pelvitra.zvezdatv.Data.ArchiveItem;
import ru.pelvitra.zvezdatv.Data.Garbage;
import ru.pelvitra.zvezdatv.DataAdapters.ArchiveCategoryAdapter;
import ru.pelvitra.zvezdatv.DataAdapters.ArchiveItemAdapter;
import ru.pelvitra.zvezdatv.MainActivity;
import ru.pelvitra.zvezdatv.R;

public class ProgramsFragment extends Fragment implements ArchiveInteractionInterface {
    private OnFragmentInteractionListener mListener;
    /**
     * Category kind passed to the API and used as the prefix of the adapter request URL; defaults
     * to "programs". It is read when the view is created, so setRequest must run before
     * onCreateView to change the adapter and the header.
     */
    private String request;
    @BindView(R.id.allProgsLayout)
    RelativeLayout allProgsLayout;
    @BindView(R.id.mainScreenScroll)
    NonFocusingScrollView mainScreenScroll;
    @BindView(R.id.mainFragmentScrollLayout)
    LinearLayout mainFragmentScrollLayout;
    @BindView(R.id.currentCarouselName)
    TextView currentCarouselName;
    @BindView(R.id.currentCarouselIcon)
    ImageView currentCarouselIcon;
    @BindView(R.id.currentArchiveItemCard)
    RelativeLayout currentArchiveItemCard;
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
    @BindView(R.id.singleProgLayout)
    RelativeLayout singleProgLayout;
    @BindView(R.id.currentCarouselNameProg)
    TextView currentCarouselNameProg;
    @BindView(R.id.currentCarouselIconProg)
    ImageView currentCarouselIconProg;
    @BindView(R.id.archiveGenreProg)
    TextView archiveGenreProg;
    @BindView(R.id.archiveTitleProg)
    TextView archiveTitleProg;
    @BindView(R.id.archiveDescriptionProg)
    TextView archiveDescriptionProg;
    @BindView(R.id.archiveAgeRatingProg)
    TextView archiveAgeRatingProg;
    @BindView(R.id.archiveMovieGenreProg)
    TextView archiveMovieGenreProg;
    @BindView(R.id.card_bgProg)
    ImageView cardBGProg;
    @BindView(R.id.archiveDatetimeProg)
    TextView archiveDatetimeProg;

    @BindView(R.id.horizontalScroll)
    RecyclerView episodesRecyclerView;
    /**
     * Row 0 is always a synthetic entry with id "new"; the rest come from the server response in
     * key order.
     */
    ArrayList<ArchiveCategory> categories;
    ArrayList<ArchiveItem> programEpisodes;
    ArchiveCategoryAdapter adapter;
    ArchiveItemAdapter adapterEpisodes;

    /**
     * Page index sent to the API. showCurrentProgram sets it to 0 and each successful page adds 1,
     * so 0 in a callback means no page has loaded yet.
     */
    private int current_page = 1;
    /**
     * The view that had focus in the category list when a program was opened; every way back to
     * the list focuses it again.
     */
    public View lastAllProgramsFocus = null;
    private Handler mHandler;
    /**
     * True from showCurrentProgram until hideCurrentProgram; the focus poll stops once it is
     * false, and Back is consumed only while it is true.
     */
    private boolean singleProgMode = false;
    /**
     * Replaced on every successful page, so onDestroyView can remove only the latest poll.
     */
    private Runnable regainFocus;
    /**
     * Prevents a second category request when onResume runs again before the first one answers.
     */
    private boolean loadingCategories = false;

    /**
     * Set to true when the category load starts; nothing in this class resets it.
     */
    public boolean isOpening = false;

    public void setRequest(String request) {
        this.request = request;
    }

    public ProgramsFragment() {
        request = "programs";
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_programs, container, false);
        ButterKnife.bind(this, view);
        // A new empty list for every created view, so onResume loads the categories again after
        // the view is recreated.
        categories = new ArrayList<>();
        adapter = new ArchiveCategoryAdapter(getContext(), R.layout.archive_category_item, categories, this, request);
        categories.clear();
        programEpisodes = new ArrayList<>();
        adapterEpisodes = new ArchiveItemAdapter(getContext(), programEpisodes, this, episodesRecyclerView);
        mHandler = new Handler();

        LinearLayoutManager horizontalLayoutManager = new LinearLayoutManager(getContext());
        horizontalLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);

        episodesRecyclerView.setLayoutManager(horizontalLayoutManager);
        episodesRecyclerView.setAdapter(adapterEpisodes);
        // Drops any rows left in the layout, because rows are added as plain child views rather
        // than through an adapter-backed list.
        mainFragmentScrollLayout.removeAllViews();

        // Only "films-online" changes the header; for any other request the layout's own title and
        // icon stay.
        if ("films-online".equals(request)) {
            currentCarouselName.setText("Фильмы онлайн");
            currentCarouselIcon.setImageDrawable(getResources().getDrawable(R.drawable.films));
        }

        return view;

    }

    @Override
    public void onResume() {
        super.onResume();
        // A load starts only when no categories are held and none are being fetched.
        if (categories.size() == 0 && !loadingCategories) {
            loadingCategories = true;
            isOpening = true;
            ((MainActivity) getActivity()).showProgressBar();

            ApiZvezdatv api = ApiZvezdatv.getInstance(getContext());
            DisposableSingleObserver<JSONObject> jsonObserver = new DisposableSingleObserver<JSONObject>() {

                @Override
                public void onSuccess(JSONObject js) {
                    loadingCategories = false;
                    // Once the fragment is detached there is no activity to update, so the
                    // response is dropped.
                    if (getActivity() == null) {
                        return;
                    }
                    ((MainActivity) getActivity()).hideProgressBar();

                    try {
                        // The code expects "result" to hold at least one key, because the first
                        // key is read before hasNext is checked.
                        JSONObject result = js.getJSONObject("result");

                        Iterator<String> it = result.keys();
                        String key = it.next();
                        // Any request other than "programs" gets the films title for the synthetic
                        // "new" row.
                        if (request.equals("programs")) {
                            ArchiveCategory tmp = new ArchiveCategory();
                            tmp.name = "Последние выпуски программ";
                            tmp.id = "new";
                            categories.add(tmp);
                        } else {
                            ArchiveCategory tmp = new ArchiveCategory();
                            tmp.name = "Фильмы онлайн";
                            tmp.id = "new";
                            categories.add(tmp);
                        }

                        // The current key is added before the iterator advances, and the last key
                        // is added after the loop. With keys a, b, c: add a, move to b; add b,
                        // move to c; the loop ends; c is added below. Each key is added once.
                        while (it.hasNext()) {
                            Log.e("CATEGORY", key);
                            ArchiveCategory tmp = new ArchiveCategory();
                            tmp.id = key;
                            tmp.name = result.getString(key);
                            categories.add(tmp);
                            key = it.next();
                        }

                        ArchiveCategory tmp = new ArchiveCategory();
                        tmp.id = key;
                        tmp.name = result.getString(key);
                        categories.add(tmp);

                        // Rows go into a LinearLayout by calling getView directly, so categories
                        // added later would not appear without another pass like this.
                        adapter.notifyDataSetChanged();
                        for (int i = 0; i < adapter.getCount(); i++) {
                            mainFragmentScrollLayout.addView(adapter.getView(i, null, mainFragmentScrollLayout));
                        }

                    } catch (JSONException e) {
                        // If a later key fails to parse, the rows added so far stay in categories
                        // but get no views. Because the list is then non-empty, later onResume
                        // calls do not fetch again.
                        e.printStackTrace();
                    }
                }

                @Override
                public void onError(Throwable e) {
                    // Clearing the flag while categories is still empty lets the next onResume
                    // retry the request.
                    loadingCategories = false;
                    if (getActivity() == null) {
                        return;
                    }
                    ((MainActivity) getActivity()).hideProgressBar();
                }
            };
            api.getCategories(request).subscribeOn(Schedulers.io()).subscribe(jsonObserver);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity must implement the listener; any other host fails here at attach time.
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    @Override
    public void onDestroyView() {
        // Cancels a pending focus poll so that it does not touch views after they are destroyed.
        mHandler.removeCallbacks(regainFocus);
        super.onDestroyView();
    }

    @Override
    public void fillArchiveCard(ArchiveItem item, boolean singleProg, String noToday, int resID) {
        archiveGenre.setText(item.parent_title);
        archiveTitle.setText(item.title);
        archiveDescription.setText(item.anons);
        archiveAgeRating.setText(item.age);
        if (resID == R.drawable.programs)
            archiveMovieGenre.setText(item.copyright);
        else {
            String tmp = "";
            if (!item.genre.equals(""))
                tmp += item.genre + ", ";
            if (!item.country.equals(""))
                tmp += item.country + ", ";
            archiveMovieGenre.setText(tmp + item.year);
        }
        Glide.with(getContext()).load(item.image_16x9).asBitmap().into(cardBG);

        // Treated as a single item when the URL does not contain "programs", or when
        // Garbage.countOfChar reports three or more '/'. The date is shown only if date_create is
        // set. For example, "programs/x/" has two slashes and counts as a folder, while
        // "programs/x/1/" has three and counts as an item.
        if (!item.url.contains("programs") || Garbage.countOfChar(item.url, '/') >= 3) {
            getActivity().findViewById(R.id.folderHelpLayout).setVisibility(View.GONE);
            if (item.date_create != null) {
                Calendar cal = Calendar.getInstance();
                cal.setTime(item.date_create);
                archiveDatetime.setText(Garbage.calendarToDatetime(cal));
                archiveDatetime.setVisibility(View.VISIBLE);
            } else {
                archiveDatetime.setVisibility(View.GONE);
            }
        } else {
            // Top-level program folder: show the folder hint instead of a date
            getActivity().findViewById(R.id.folderHelpLayout).setVisibility(View.VISIBLE);
            archiveDatetime.setVisibility(View.GONE);
        }
    }

    @Override
    public void fillArchiveCardProg(ArchiveItem item, boolean singleProg, String noToday, int resID) {
        archiveGenreProg.setText(item.parent_title);
        archiveTitleProg.setText(item.title);
        archiveDescriptionProg.setText(item.anons);
        archiveAgeRatingProg.setText(item.age);
        archiveMovieGenreProg.setText(item.copyright);
        Glide.with(getContext()).load(item.image_16x9).asBitmap().into(cardBGProg);

        if (item.date_create != null) {
            Calendar cal = Calendar.getInstance();
            cal.setTime(item.date_create);
            archiveDatetimeProg.setText(Garbage.calendarToDatetime(cal));
            archiveDatetimeProg.setVisibility(View.VISIBLE);
        } else {
            archiveDatetimeProg.setVisibility(View.GONE);
        }

    }

    /**
     * Clears only the genre, title, description and image. The age, the genre line and the date
     * keep their old values until the next fill.
     */
    public void clearArchiveCardProg() {
        archiveGenreProg.setText("");
        archiveTitleProg.setText("");
        archiveDescriptionProg.setText("");
        cardBGProg.setImageDrawable(null);
    }

    @Override
    public void showCurrentProgram(ArchiveItem item) {
        // Focus is saved before it moves to the dummy anchor. The anchor holds focus while the
        // category list is hidden and the first episode does not exist yet; the focus poll hides
        // it again.
        singleProgMode = true;
        if (getActivity() != null)
            lastAllProgramsFocus = getActivity().getCurrentFocus();
        getActivity().findViewById(R.id.dummyFocusAnchor).setVisibility(View.VISIBLE);
        getActivity().findViewById(R.id.dummyFocusAnchor).requestFocus();

        allProgsLayout.setVisibility(View.GONE);
        programEpisodes.clear();
        adapterEpisodes.notifyDataSetChanged();
        // Points the focus poll at the first episode of the new list.
        adapterEpisodes.current_position = 0;
        current_page = 0;

        // The list of episodes is emptied first, so the previous program's items never show under
        // the new title.
        singleProgLayout.setVisibility(View.VISIBLE);
        String name = "Последние выпуски программы \"" + item.title + "\"";
        ((TextView) getActivity().findViewById(R.id.nameProgEpisodes)).setText(name);
        uploadMore(item);
    }

    /**
     * Does not restore focus or clear the episode list. Callers focus lastAllProgramsFocus, and
     * showCurrentProgram clears the list on the next open.
     */
    public void hideCurrentProgram() {
        singleProgMode = false;
        clearArchiveCardProg();
        allProgsLayout.setVisibility(View.VISIBLE);
        singleProgLayout.setVisibility(View.GONE);

    }

    @Override
    public void uploadMore(ArchiveItem item) {
        ApiZvezdatv api = ApiZvezdatv.getInstance(getContext());
        DisposableSingleObserver<JSONObject> jsonObserver = new DisposableSingleObserver<JSONObject>() {

            @Override
            public void onSuccess(JSONObject js) {
                if (getActivity() == null) {
                    return;
                }
                try {
                    JSONArray result = js.getJSONArray("result");
                    // An empty first page means the program has no episodes, so the screen returns
                    // to the category list.
                    if (current_page == 0 && result.length() == 0) {
                        hideCurrentProgram();
                        lastAllProgramsFocus.requestFocus();
                        return;
                    }

                    for (int i = 0; i < result.length(); i++) {
                        programEpisodes.add(new ArchiveItem(result.getJSONObject(i)));
                    }
                    adapterEpisodes.notifyDataSetChanged();
                    // Advancing only after a success makes the next call fetch the following page.
                    // After the first page the value is 1, so the next request asks for page 1.
                    current_page += 1;

                    // The total count from "options" tells the adapter how many episodes exist in
                    // all.
                    adapterEpisodes.maxLength = js.getJSONObject("options").getInt("count");

                    // Retry until the item view at the current position is laid out, then focus it
                    regainFocus =  new Runnable() {
                        // After notifyDataSetChanged the RecyclerView has no view holders until
                        // its next layout pass. The poll retries every 50 ms until the holder at
                        // current_position exists, then focuses it and hides the anchor and the
                        // category list.
                        public void run() {
                            if (!singleProgMode) {
                                return;
                            }
                            if (episodesRecyclerView.findViewHolderForAdapterPosition(adapterEpisodes.current_position) != null) {
                                episodesRecyclerView.findViewHolderForAdapterPosition(adapterEpisodes.current_position).itemView.requestFocus();
                                (getActivity().findViewById(R.id.dummyFocusAnchor)).setVisibility(View.GONE);
                                allProgsLayout.setVisibility(View.GONE);
                            } else {
                                // Reposts whatever regainFocus holds now, so an older poll hands
                                // over to the one set by a newer page.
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
                if (getActivity() == null) {
                    return;
                }
                // Leaves the single-program view only if no page has loaded yet; failures on later
                // pages change nothing.
                uploadMore();
            }
        };
        // The URL is set before the request, for example "programs/abc/" for request "programs"
        // and key "abc".
        adapterEpisodes.setRequestURL(request + "/" + item.key + "/");
        api.getArchiveItems(request, item.key, current_page, 20).subscribeOn(Schedulers.io()).subscribe(jsonObserver);

    }

    @Override
    public void uploadMore() {
        // The page index is still 0 only if no page has loaded, so a failure there returns to the
        // list and restores focus.
        if (current_page == 0) {
            hideCurrentProgram();
            lastAllProgramsFocus.requestFocus();
        }
    }

    @Override
    public void updateScroll(RecyclerView rec) {
        View someView = getActivity().findViewById(R.id.on_airItemLayout);
        if (rec != null)
            someView = (View) rec.getParent();
        final float scale = getResources().getDisplayMetrics().density;
        Log.e("UPDATE", "SCROLL");
        Log.e("UPDATE", "Anchor " + someView.toString());
        Log.e("UPDATE", "ScrollY = " + String.valueOf(someView.getScrollY()));
        Log.e("UPDATE", "OffsetTop = " + String.valueOf(Garbage.calculateTopOffset(someView)));
        Log.e("UPDATE", "Top = " + String.valueOf(someView.getTop()));

        Log.e("UPDATE", "Parent ScrollY = " + String.valueOf(mainFragmentScrollLayout.getScrollY()));
        Log.e("UPDATE", "Parent OffsetTop = " + String.valueOf(Garbage.calculateTopOffset(mainFragmentScrollLayout)));
        Log.e("UPDATE", "Parent Top = " + String.valueOf(mainFragmentScrollLayout.getTop()));
        mainScreenScroll.smoothScrollTo(0, someView.getTop());
    }

    /**
     * Returns true, consuming the key, only for Back in single-program mode, which returns to the
     * category list. Any other key returns false, so the caller handles it.
     */
    public boolean myKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && singleProgMode) {
            hideCurrentProgram();
            lastAllProgramsFocus.requestFocus();
            return true;
        }
        return false;
    }
}
