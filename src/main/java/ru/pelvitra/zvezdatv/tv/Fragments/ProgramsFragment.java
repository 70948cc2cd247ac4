/*
 * Browses an archive of programs, or of whatever category type request names, on a TV screen in
 * two modes within one fragment. In list mode, onResume fetches the categories once, puts a
 * made-up "new" category first and inflates one row per category into mainFragmentScrollLayout.
 * showCurrentProgram switches to episode mode: it saves the focused view, hides allProgsLayout and
 * pages one program's episodes into episodesRecyclerView through uploadMore(item).
 * hideCurrentProgram returns to the list, and focus is then restored to the saved view; this
 * happens on Back in myKeyDown, on an empty first page or on a failed first request.
 * fillArchiveCard feeds the list-mode card and fillArchiveCardProg the episode card.
 */
package ru.pelvitra.zvezdatv.tv.Fragments;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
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

import ru.pelvitra.zvezdatv.R;
import ru.pelvitra.zvezdatv.common.ApiZvezdatv;
import ru.pelvitra.zvezdatv.common.Data.ArchiveCategory;
import ru.pelvitra.zvezdatv.common.Data.ArchiveItem;
import ru.pelvitra.zvezdatv.common.Data.Garbage;
import ru.pelvitra.zvezdatv.common.Fragments.OnFragmentInteractionListener;
import ru.pelvitra.zvezdatv.tv.CustomViews.NonFocusingScrollView;
import ru.pelvitra.zvezdatv.tv.DataAdapters.ArchiveCategoryAdapter;
import ru.pelvitra.zvezdatv.tv.DataAdapters.ArchiveItemAdapter;
import ru.pelvitra.zvezdatv.tv.MainActivity;

public class ProgramsFragment extends Fragment implements ArchiveInteractionInterface {

    /**
     * These sibling layouts hold the two modes; showCurrentProgram and hideCurrentProgram make
     * exactly one of them VISIBLE.
     */
    RelativeLayout allProgsLayout, singleProgLayout;
    LinearLayout mainFragmentScrollLayout;
    ImageView currentCarouselIcon, cardBG, currentCarouselIconProg, cardBGProg;
    NonFocusingScrollView mainScreenScroll;
    RelativeLayout currentArchiveItemCard;

    ArchiveCategoryAdapter adapter;

    ArrayList<ArchiveCategory> categories;
    /**
     * Episodes of the program opened by showCurrentProgram. The list is cleared on each open and
     * then filled page by page.
     */
    ArrayList<ArchiveItem> programEpisodes;

    RecyclerView episodesRecyclerView;

    ArchiveItemAdapter adapterEpisodes;

    TextView currentCarouselName, archiveGenre, archiveTitle, archiveDescription, archiveAgeRating, archiveMovieGenre, archiveDatetime, currentCarouselNameProg, archiveGenreProg,
            archiveTitleProg, archiveDescriptionProg, archiveAgeRatingProg, archiveMovieGenreProg, archiveDatetimeProg;

    private OnFragmentInteractionListener mListener;
    private Handler mHandler;
    private Runnable regainFocus;
    /**
     * The category type used for the category request, the episode request and the adapter's
     * request URL. setRequest must run before onCreateView for the films title check there to see
     * it.
     */
    private String request = "programs";
    /**
     * The number of episode pages already loaded for programKey. It starts at 1, but
     * showCurrentProgram resets it to 0 before any episode request, and 0 is what the empty-page
     * and error checks treat as "nothing loaded".
     */
    private int current_page = 1;
    /**
     * The view that had focus in list mode when a program opened. Focus is handed back to it on
     * every return to list mode.
     */
    public View lastAllProgramsFocus = null;
    /**
     * True between showCurrentProgram and hideCurrentProgram. It gates Back handling and keeps the
     * episode focus retry alive.
     */
    private boolean singleProgMode = false;
    private String programKey;
    /**
     * Set to true when the category load starts and never reset in this class.
     */
    public boolean isOpening = false;

    public void setRequest(String request) {
        this.request = request;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_programs, container, false);

        allProgsLayout = view.findViewById(R.id.allProgsLayout);
        mainScreenScroll = view.findViewById(R.id.mainScreenScroll);
        mainFragmentScrollLayout = view.findViewById(R.id.mainFragmentScrollLayout);
        currentCarouselName = view.findViewById(R.id.currentCarouselName);
        currentCarouselIcon = view.findViewById(R.id.currentCarouselIcon);
        currentArchiveItemCard = view.findViewById(R.id.currentArchiveItemCard);
        archiveGenre = view.findViewById(R.id.archiveGenre);
        archiveTitle = view.findViewById(R.id.archiveTitle);
        archiveDescription = view.findViewById(R.id.archiveDescription);
        archiveAgeRating = view.findViewById(R.id.archiveAgeRating);
        archiveMovieGenre = view.findViewById(R.id.archiveMovieGenre);
        cardBG = view.findViewById(R.id.card_bg);
        archiveDatetime = view.findViewById(R.id.archiveDatetime);
        singleProgLayout = view.findViewById(R.id.singleProgLayout);
        currentCarouselNameProg = view.findViewById(R.id.currentCarouselNameProg);
        currentCarouselIconProg = view.findViewById(R.id.currentCarouselIconProg);
        archiveGenreProg = view.findViewById(R.id.archiveGenreProg);
        archiveTitleProg = view.findViewById(R.id.archiveTitleProg);
        archiveDescriptionProg = view.findViewById(R.id.archiveDescriptionProg);
        archiveAgeRatingProg = view.findViewById(R.id.archiveAgeRatingProg);
        archiveMovieGenreProg = view.findViewById(R.id.archiveMovieGenreProg);
        cardBGProg = view.findViewById(R.id.card_bgProg);
        archiveDatetimeProg = view.findViewById(R.id.archiveDatetimeProg);
        episodesRecyclerView = view.findViewById(R.id.horizontalScroll);

        categories = new ArrayList<>();

        // The adapter is not attached to an AdapterView. onResume uses it only as a row factory
        // through getView.
        adapter = new ArchiveCategoryAdapter(getContext(), R.layout.archive_category_item, categories, this, request);
        categories.clear();

        programEpisodes = new ArrayList<>();
        adapterEpisodes = new ArchiveItemAdapter(getContext(), programEpisodes, this, episodesRecyclerView);
        adapterEpisodes.setBlockScrollDown(true);
        mHandler = new Handler();
        LinearLayoutManager llManager = new LinearLayoutManager(getContext());
        llManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        episodesRecyclerView.setLayoutManager(llManager);
        episodesRecyclerView.setAdapter(adapterEpisodes);
        // Clears whatever the inflated layout put in the category container, so the only rows are
        // those built from the server's reply.
        mainFragmentScrollLayout.removeAllViews();

        // Only "films-online" relabels the list-mode header. Any other request keeps the layout's
        // default text and icon.
        if (request.equals("films-online")) {
            currentCarouselName.setText(getResources().getString(R.string.films));
            currentCarouselIcon.setImageDrawable(getResources().getDrawable(R.drawable.films));
        }

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // categories is created anew in onCreateView, so a recreated view loads again, while a
        // plain resume with rows present does not.
        if (categories.size() == 0) {
            isOpening = true;
            ((MainActivity) getActivity()).showProgressBar();
            ApiZvezdatv apiZvezdatv = ApiZvezdatv.getInstance(getContext());
            DisposableSingleObserver<JSONObject> d = new DisposableSingleObserver<JSONObject>() {
                @Override
                public void onSuccess(JSONObject response) {
                    if (getActivity() == null)
                        return;
                    ((MainActivity) getActivity()).hideProgressBar();
                    try {
                        // result is an object whose keys are category ids and whose values are
                        // category names.
                        JSONObject jsonObject = response.getJSONObject("result");
                        String key;
                        ArchiveCategory firstCategory;
                        Iterator<String> iterator;
                        iterator = jsonObject.keys();
                        // The first key is read before the loop, and the loop then adds each key
                        // one step behind the iterator.
                        key = iterator.next();
                        categories.clear();
                        mainFragmentScrollLayout.removeAllViews();
                        // A made-up category with id "new" always comes first. Its label is
                        // latest_programs for "programs" and films for any other request.
                        if (request.equals("programs")) {
                            firstCategory = new ArchiveCategory();
                            firstCategory.name = getResources().getString(R.string.latest_programs);
                            firstCategory.id = "new";
                            categories.add(firstCategory);
                        } else {
                            firstCategory = new ArchiveCategory();
                            firstCategory.name = getResources().getString(R.string.films);
                            firstCategory.id = "new";
                            categories.add(firstCategory);
                        }
                        ArchiveCategory item;
                        // Example: keys a, b, c set key to a first. The loop adds a, then b, and
                        // exits holding c, which the lines below add, so categories ends as new,
                        // a, b, c.
                        while (iterator.hasNext()) {
                            item = new ArchiveCategory();
                            item.id = key;
                            item.name = jsonObject.getString(key);
                            categories.add(item);
                            key = iterator.next();
                        }
                        // the loop stops before adding the last key
                        item = new ArchiveCategory();
                        item.id = key;
                        item.name = jsonObject.getString(key);
                        categories.add(item);
                        adapter.notifyDataSetChanged();

                        // Every row is built up front with a null convertView and added to the
                        // linear layout, so rows are not recycled.
                        for (int i = 0; i < adapter.getCount(); i++)
                            mainFragmentScrollLayout.addView(adapter.getView(i, null, mainFragmentScrollLayout));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onError(Throwable e) {
                    if (getActivity() == null)
                        return;
                    ((MainActivity) getActivity()).hideProgressBar();
                }
            };
            // Categories for request are fetched on the io scheduler. An error only hides the
            // progress bar, and since the list stays empty, the next onResume tries again.
            apiZvezdatv.getCategories(request).subscribeOn(Schedulers.io()).subscribe(d);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Only the runnable now held in regainFocus is removed, which stops the episode focus
        // retry for the destroyed view.
        mHandler.removeCallbacks(regainFocus);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    @Override
    public void fillArchiveCard(ArchiveItem item, boolean isProgram, String carouselName, int carouselIcon) {
        archiveGenre.setText(item.parent_title);
        archiveTitle.setText(item.title);
        archiveDescription.setText(item.anons);
        archiveAgeRating.setText(item.age);
        if (carouselIcon == R.drawable.programs)
            archiveMovieGenre.setText(item.copyright);
        else {
            String archiveGenre = "";
            if (!item.genre.equals(""))
                archiveGenre += item.genre + ", ";
            if (!item.country.equals(""))
                archiveGenre += item.country + ", ";
            archiveGenre += item.year;
            archiveMovieGenre.setText(archiveGenre);
        }
        Glide.with(getContext()).load(item.image_16x9).into(cardBG);
        // When an item's url contains "programs" and Garbage.countOfChar reports fewer than three
        // '/', the activity's folderHelpLayout is shown instead of a date. For all other items the
        // help is hidden and the date is shown if one exists.
        if (item.url.contains("programs") && Garbage.countOfChar(item.url, '/') < 3) {
            getActivity().findViewById(R.id.folderHelpLayout).setVisibility(View.VISIBLE);
            archiveDatetime.setVisibility(View.GONE);
        } else {
            getActivity().findViewById(R.id.folderHelpLayout).setVisibility(View.GONE);
            if (item.date_create != null) {
                Calendar itemTime = Calendar.getInstance();
                itemTime.setTime(item.date_create);
                archiveDatetime.setText(Garbage.calendarToDatetime(itemTime));
                archiveDatetime.setVisibility(View.VISIBLE);
            } else
                archiveDatetime.setVisibility(View.GONE);
        }
    }

    @Override
    public void fillArchiveCardProg(ArchiveItem item, boolean isProgram, String carouselName, int carouselIcon) {
        archiveGenreProg.setText(item.parent_title);
        archiveTitleProg.setText(item.title);
        archiveDescriptionProg.setText(item.anons);
        archiveAgeRatingProg.setText(item.age);
        archiveMovieGenreProg.setText(item.copyright);
        Glide.with(getContext()).load(item.image_16x9).into(cardBGProg);
        if (item.date_create != null) {
            Calendar itemTime = Calendar.getInstance();
            itemTime.setTime(item.date_create);
            archiveDatetimeProg.setText(Garbage.calendarToDatetime(itemTime));
            archiveDatetimeProg.setVisibility(View.VISIBLE);
        } else
            archiveDatetimeProg.setVisibility(View.GONE);
    }

    /**
     * Blanks every field of the episode card, image included. hideCurrentProgram calls this when
     * leaving episode mode.
     */
    public void clearArchiveCardProg() {
        archiveGenreProg.setText("");
        archiveTitleProg.setText("");
        archiveDescriptionProg.setText("");
        archiveAgeRatingProg.setText("");
        archiveMovieGenreProg.setText("");
        cardBGProg.setImageDrawable(null);
        archiveDatetimeProg.setText("");
    }

    @Override
    public void showCurrentProgram(ArchiveItem item) {
        singleProgMode = true;
        // Focus is saved before it moves to the anchor, so Back, the empty-page path and the error
        // path can put it back.
        if (getActivity() != null)
            lastAllProgramsFocus = getActivity().getCurrentFocus();
        // Focus is parked on the anchor before allProgsLayout is hidden. The focus retry hides the
        // anchor again once an episode row takes focus.
        getActivity().findViewById(R.id.dummyFocusAnchor).setVisibility(View.VISIBLE);
        getActivity().findViewById(R.id.dummyFocusAnchor).requestFocus();
        allProgsLayout.setVisibility(View.GONE);
        // Resets the list, the focus index and the page count, so the new program starts at its
        // first page and the empty-first-page check applies to it.
        programEpisodes.clear();
        adapterEpisodes.notifyDataSetChanged();
        adapterEpisodes.current_position = 0;
        current_page = 0;
        programKey = item.key;
        singleProgLayout.setVisibility(View.VISIBLE);
        final String nameProg = "Последние выпуски программы \"" + item.title + "\"";
        ((TextView) getActivity().findViewById(R.id.nameProgEpisodes)).setText(nameProg);
        // The item is passed on, but uploadMore(item) reads programKey, not its argument.
        uploadMore(item);
    }

    public void hideCurrentProgram() {
        // Leaves programEpisodes and current_page as they are; showCurrentProgram resets them on
        // the next open.
        singleProgMode = false;
        clearArchiveCardProg();
        allProgsLayout.setVisibility(View.VISIBLE);
        singleProgLayout.setVisibility(View.GONE);
    }

    @Override
    public void uploadMore(ArchiveItem item) {
        ((MainActivity) getActivity()).showProgressBar();
        ApiZvezdatv apiZvezdatv = ApiZvezdatv.getInstance(getContext());
        DisposableSingleObserver<JSONObject> d = new DisposableSingleObserver<JSONObject>() {
            @Override
            public void onSuccess(JSONObject response) {
                if (getActivity() == null)
                    return;
                ((MainActivity) getActivity()).hideProgressBar();
                try {
                    JSONArray jArr = response.getJSONArray("result");
                    // An empty first page means the program has no episodes, so the fragment
                    // leaves episode mode and refocuses the saved view. An empty later page adds
                    // nothing but still advances current_page.
                    if (current_page == 0 && jArr.length() == 0) {
                        hideCurrentProgram();
                        lastAllProgramsFocus.requestFocus();
                        return;
                    }
                        for (int i = 0; i < jArr.length(); i++) {
                            programEpisodes.add(new ArchiveItem(jArr.getJSONObject(i)));
                        }
                    adapterEpisodes.notifyDataSetChanged();
                    // Raised only after a successful parse; the next request asks for page
                    // current_page + 1.
                    current_page++;
                    adapterEpisodes.maxLength = response.getJSONObject("options").getInt("count");
                    // retry until the focused item's view holder has been laid out
                    regainFocus = new Runnable() {
                        @Override
                        public void run() {
                            if (episodesRecyclerView.findViewHolderForAdapterPosition(adapterEpisodes.current_position) != null) {
                                episodesRecyclerView.findViewHolderForAdapterPosition(adapterEpisodes.current_position).itemView.requestFocus();
                                // Only once an episode row holds focus is the anchor hidden, and
                                // allProgsLayout is set GONE again here as well.
                                getActivity().findViewById(R.id.dummyFocusAnchor).setVisibility(View.GONE);
                                allProgsLayout.setVisibility(View.GONE);
                            } else if (singleProgMode && getView() != null) {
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
                if (getActivity() == null)
                    return;
                ((MainActivity) getActivity()).hideProgressBar();
                // Falls back to uploadMore(), which leaves episode mode only when nothing has
                // loaded yet (current_page == 0). A failed later page keeps the loaded episodes on
                // screen.
                ProgramsFragment.this.uploadMore();
            }
        };
        // Example: request "programs" with key abc gives "programs/abc/".
        adapterEpisodes.setRequestURL(request + "/" + programKey + "/");
        // Here the page comes before the count of 20, unlike getNews. Pages count from 1;
        // current_page is the number already loaded.
        apiZvezdatv.getArchiveItems(request, programKey, current_page + 1, 20).subscribeOn(Schedulers.io()).subscribe(d);
    }

    @Override
    public void uploadMore() {
        // Used as the error fallback: with no page loaded it returns to list mode and restores
        // focus; otherwise it does nothing.
        if (current_page == 0) {
            hideCurrentProgram();
            lastAllProgramsFocus.requestFocus();
        }

    }

    @Override
    public void updateScroll(RecyclerView caller) {
        // Defaults to the activity's on_airItemLayout. When a RecyclerView is passed, its parent
        // is the target instead.
        View currentLayout = getActivity().findViewById(R.id.on_airItemLayout);
        if (caller != null)
            currentLayout = (View) caller.getParent();
        float density = getResources().getDisplayMetrics().density;
        // Scrolls so that the target's getTop offset lines up with the top of the scroll view.
        mainScreenScroll.smoothScrollTo(0, currentLayout.getTop());
    }

    public boolean myKeyDown(int keyCode, KeyEvent keyEvent) {
        // Back is consumed only in episode mode, where it returns to the list and restores focus.
        // Returning false leaves every other key to the caller.
        if (keyCode == KeyEvent.KEYCODE_BACK && singleProgMode) {
            hideCurrentProgram();
            lastAllProgramsFocus.requestFocus();
            return true;
        }
        return false;
    }
}
