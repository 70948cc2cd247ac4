/*
 * Drives a TV search screen. Once the search field holds at least three characters, each edit
 * clears four result carousels (programs, news, films and live broadcasts) and sends four
 * first-page requests through the ApiZvezdatv singleton. Each reply fills its own list, shows or
 * hides its section, marks that section complete and recomputes where D-pad focus goes from the
 * search field, so the nothing-found text can appear only after all four replies were parsed.
 * Later pages come in through uploadMore(String), which picks the carousel from the request path,
 * appends the page and polls on a Handler until the previously focused item can take focus again.
 * updateFocus shows item titles and descriptions in the carousel being entered and hides them in
 * the others.
 */
package ru.pelvitra.zvezdatv.tv.Fragments;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import io.reactivex.observers.DisposableSingleObserver;
import io.reactivex.schedulers.Schedulers;

import java.text.ParseException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.pelvitra.zvezdatv.R;
import ru.pelvitra.zvezdatv.common.ApiZvezdatv;
import ru.pelvitra.zvezdatv.common.Data.ArchiveItem;
import ru.pelvitra.zvezdatv.common.Data.Broadcast;
import ru.pelvitra.zvezdatv.common.Fragments.OnFragmentInteractionListener;
import ru.pelvitra.zvezdatv.tv.DataAdapters.SearchArchiveItemAdapter;
import ru.pelvitra.zvezdatv.tv.DataAdapters.SearchBroadcastsAdapter;
import ru.pelvitra.zvezdatv.tv.MainActivity;

/**
 * Passed as this to each adapter's constructor; most of the ArchiveInteractionInterface methods
 * are empty in this class, and the work is done in updateFocus and uploadMore(String).
 */
public class SearchFragment extends Fragment implements ArchiveInteractionInterface {

    /**
     * Set in onAttach and cleared in onDetach; nothing else in this class reads it.
     */
    private OnFragmentInteractionListener mListener;

    EditText search;
    /**
     * Each section has a wrapping layout, whose visibility the search replies set, and a carousel
     * inside it, which setNextFocusForSearch targets by id.
     */
    LinearLayout programsResultsLayout;
    RecyclerView programsResultsList;

    LinearLayout newsResultsLayout;
    RecyclerView newsResultsList;

    LinearLayout broadcastsResultsLayout;
    RecyclerView broadcastsResultsList;

    LinearLayout filmsResultsLayout;
    RecyclerView filmsResultsList;

    /**
     * Shown only by setNextFocusForSearch, and hidden again at the start of each search and
     * whenever a section gets results.
     */
    TextView nothingFound;

    /**
     * Each adapter is built over the matching list below and its own carousel; updateFocus picks
     * among them by reference and uploadMore(String) picks by request path.
     */
    SearchArchiveItemAdapter programsAdapter;
    SearchArchiveItemAdapter newsAdapter;
    SearchBroadcastsAdapter broadcastAdapter;
    SearchArchiveItemAdapter filmsAdapter;

    /**
     * Holds the most recently scheduled focus poll; each loaded page replaces it, while runnables
     * posted earlier stay queued on mHandler until they succeed or the view is destroyed.
     */
    private Runnable regainFocus;
    /**
     * Created in onCreateView and emptied in onDestroyView.
     */
    private Handler mHandler;
    /**
     * Reset to false at the start of each search and set to true only when that section's
     * first-page reply parsed without error. A failed request or a parse error leaves its flag
     * false, so setNextFocusForSearch does not show the nothing-found text for that query.
     */
    private boolean programsComplete = false;
    private boolean newsComplete = false;
    private boolean filmsComplete = false;
    private boolean broadcastsComplete = false;

    /**
     * These are the lists handed to the adapter constructors; they are cleared and filled in
     * place, each change followed by notifyDataSetChanged, and are never replaced.
     */
    private ArrayList<ArchiveItem> programs;
    private ArrayList<Broadcast> broadcasts;
    private ArrayList<ArchiveItem> news;
    private ArrayList<ArchiveItem> films;

    /**
     * Does nothing in this fragment, as does fillArchiveCardProg below.
     */
    @Override
    public void fillArchiveCard(ArchiveItem item, boolean h, String xcoordinate, int position) {

    }

    @Override
    public void fillArchiveCardProg(ArchiveItem item, boolean h, String xcoordinate, int position) {

    }

    /**
     * Shows the title and description on every laid-out item of the given carousel, clears the
     * other three adapters' focus flags, then hides those views in each carousel whose adapter
     * reports not focused. findViewHolderForAdapterPosition returns null for items that are not
     * currently laid out, so off-screen items are skipped and keep whatever visibility they had.
     * If the passed adapter's own flag is false, its items are shown and then hidden again in the
     * same call.
     */
    public void updateFocus(SearchArchiveItemAdapter adapter) {
        for (int i = 0; i < adapter.getItemCount(); i++) {
            RecyclerView.ViewHolder searchItemInfo = adapter.getCarousel().findViewHolderForAdapterPosition(i);
            if (searchItemInfo != null && searchItemInfo.itemView != null) {
                searchItemInfo.itemView.findViewById(R.id.title).setVisibility(View.VISIBLE);
                searchItemInfo.itemView.findViewById(R.id.description).setVisibility(View.VISIBLE);
            }
        }

        // Matched by adapter. Any adapter other than the programs or films one is treated as the
        // news section. The focused adapter's own flag is not changed here, only
        // the other adapters' flags are cleared.
        if (adapter == programsAdapter) {
            filmsAdapter.setIsFocused(false);
            newsAdapter.setIsFocused(false);
            broadcastAdapter.setIsFocused(false);
        } else if (adapter == filmsAdapter) {
            programsAdapter.setIsFocused(false);
            newsAdapter.setIsFocused(false);
            broadcastAdapter.setIsFocused(false);
        } else {
            programsAdapter.setIsFocused(false);
            filmsAdapter.setIsFocused(false);
            broadcastAdapter.setIsFocused(false);
        }

        if (!programsAdapter.getIsFocused()) {
            for (int i = 0; i < programsAdapter.getItemCount(); i++) {
                RecyclerView.ViewHolder searchItemInfo = programsAdapter.getCarousel().findViewHolderForAdapterPosition(i);
                if (searchItemInfo != null && searchItemInfo.itemView != null) {
                    searchItemInfo.itemView.findViewById(R.id.title).setVisibility(View.GONE);
                    searchItemInfo.itemView.findViewById(R.id.description).setVisibility(View.GONE);
                }
            }
        }

        if (!filmsAdapter.getIsFocused()) {
            for (int i = 0; i < filmsAdapter.getItemCount(); i++) {
                RecyclerView.ViewHolder searchItemInfo = filmsAdapter.getCarousel().findViewHolderForAdapterPosition(i);
                if (searchItemInfo != null && searchItemInfo.itemView != null) {
                    searchItemInfo.itemView.findViewById(R.id.title).setVisibility(View.GONE);
                    searchItemInfo.itemView.findViewById(R.id.description).setVisibility(View.GONE);
                }
            }
        }

        if (!newsAdapter.getIsFocused()) {
            for (int i = 0; i < newsAdapter.getItemCount(); i++) {
                RecyclerView.ViewHolder searchItemInfo = newsAdapter.getCarousel().findViewHolderForAdapterPosition(i);
                if (searchItemInfo != null && searchItemInfo.itemView != null) {
                    searchItemInfo.itemView.findViewById(R.id.title).setVisibility(View.GONE);
                    searchItemInfo.itemView.findViewById(R.id.description).setVisibility(View.GONE);
                }
            }
        }

        // The broadcast flag is cleared in every branch above.
        if (!broadcastAdapter.getIsFocused()) {
            for (int i = 0; i < broadcastAdapter.getItemCount(); i++) {
                RecyclerView.ViewHolder searchItemInfo = broadcastAdapter.getCarousel().findViewHolderForAdapterPosition(i);
                if (searchItemInfo != null && searchItemInfo.itemView != null) {
                    searchItemInfo.itemView.findViewById(R.id.title).setVisibility(View.GONE);
                    searchItemInfo.itemView.findViewById(R.id.description).setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Same steps for the broadcast carousel: its laid-out items get title and description shown,
     * and the three archive adapters are unflagged and their items hidden. The broadcast adapter's
     * own flag is neither read nor changed and it has no hide loop, so its items stay visible
     * after this call.
     */
    public void updateFocus(SearchBroadcastsAdapter adapter) {
        for (int i = 0; i < adapter.getItemCount(); i++) {
            RecyclerView.ViewHolder searchItemInfo = adapter.getCarousel().findViewHolderForAdapterPosition(i);
            if (searchItemInfo != null && searchItemInfo.itemView != null) {
                searchItemInfo.itemView.findViewById(R.id.title).setVisibility(View.VISIBLE);
                searchItemInfo.itemView.findViewById(R.id.description).setVisibility(View.VISIBLE);
            }
        }

        programsAdapter.setIsFocused(false);
        filmsAdapter.setIsFocused(false);
        newsAdapter.setIsFocused(false);

        if (!programsAdapter.getIsFocused()) {
            for (int i = 0; i < programsAdapter.getItemCount(); i++) {
                RecyclerView.ViewHolder searchItemInfo = programsAdapter.getCarousel().findViewHolderForAdapterPosition(i);
                if (searchItemInfo != null && searchItemInfo.itemView != null) {
                    searchItemInfo.itemView.findViewById(R.id.title).setVisibility(View.GONE);
                    searchItemInfo.itemView.findViewById(R.id.description).setVisibility(View.GONE);
                }
            }
        }

        if (!filmsAdapter.getIsFocused()) {
            for (int i = 0; i < filmsAdapter.getItemCount(); i++) {
                RecyclerView.ViewHolder searchItemInfo = filmsAdapter.getCarousel().findViewHolderForAdapterPosition(i);
                if (searchItemInfo != null && searchItemInfo.itemView != null) {
                    searchItemInfo.itemView.findViewById(R.id.title).setVisibility(View.GONE);
                    searchItemInfo.itemView.findViewById(R.id.description).setVisibility(View.GONE);
                }
            }
        }

        if (!newsAdapter.getIsFocused()) {
            for (int i = 0; i < newsAdapter.getItemCount(); i++) {
                RecyclerView.ViewHolder searchItemInfo = newsAdapter.getCarousel().findViewHolderForAdapterPosition(i);
                if (searchItemInfo != null && searchItemInfo.itemView != null) {
                    searchItemInfo.itemView.findViewById(R.id.title).setVisibility(View.GONE);
                    searchItemInfo.itemView.findViewById(R.id.description).setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Does nothing here, as do the other interface methods below; the paging this fragment
     * performs is in uploadMore(String).
     */
    @Override
    public void uploadMore() {

    }

    @Override
    public void uploadMore(ArchiveItem item) {

    }

    @Override
    public void updateScroll(RecyclerView carousel) {

    }

    @Override
    public void showCurrentProgram(ArchiveItem item) {

    }


    /**
     * Public no-argument constructor, which the fragment framework needs to re-create the
     * fragment.
     */
    public SearchFragment() { }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // Fails at attach time, with the activity named in the message, if the host does not
        // implement OnFragmentInteractionListener.
        try {
            mListener = (OnFragmentInteractionListener) activity;
        } catch (ClassCastException castException) {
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
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_search, container, false);
        
        search = view.findViewById(R.id.search);

        programsResultsLayout = view.findViewById(R.id.programsResultsLayout);
        programsResultsList = view.findViewById(R.id.programsResultsList);

        newsResultsLayout = view.findViewById(R.id.newsResultsLayout);
        newsResultsList = view.findViewById(R.id.newsResultsList);

        broadcastsResultsLayout = view.findViewById(R.id.broadcastsResultsLayout);
        broadcastsResultsList = view.findViewById(R.id.broadcastsResultsList);
        
        filmsResultsLayout = view.findViewById(R.id.filmsResultsLayout);
        filmsResultsList = view.findViewById(R.id.filmsResultsList);
        
        nothingFound = view.findViewById(R.id.nothing_found);

        // Each carousel gets its own horizontal LinearLayoutManager, because one layout manager
        // cannot be attached to two RecyclerViews at once.
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);

        LinearLayoutManager layoutManager2 = new LinearLayoutManager(getContext());
        layoutManager2.setOrientation(LinearLayoutManager.HORIZONTAL);

        LinearLayoutManager layoutManager3 = new LinearLayoutManager(getContext());
        layoutManager3.setOrientation(LinearLayoutManager.HORIZONTAL);

        LinearLayoutManager layoutManager4 = new LinearLayoutManager(getContext());
        layoutManager4.setOrientation(LinearLayoutManager.HORIZONTAL);

        // Built on the thread creating the view, so the focus polls posted by uploadMore(String)
        // run on that thread's looper.
        mHandler = new Handler();

        programsResultsList.setLayoutManager(layoutManager);
        broadcastsResultsList.setLayoutManager(layoutManager2);
        newsResultsList.setLayoutManager(layoutManager3);
        filmsResultsList.setLayoutManager(layoutManager4);

        programs = new ArrayList<>();
        broadcasts = new ArrayList<>();
        news = new ArrayList<>();
        films = new ArrayList<>();

        // The archive adapters get a type string along with their list and carousel; the broadcast
        // adapter takes none.
        programsAdapter = new SearchArchiveItemAdapter(getContext(), programs, this, programsResultsList);
        programsAdapter.setType("programs");

        broadcastAdapter = new SearchBroadcastsAdapter(getContext(), broadcasts, this, broadcastsResultsList);

        newsAdapter = new SearchArchiveItemAdapter(getContext(), news, this, newsResultsList);
        newsAdapter.setType("news");

        filmsAdapter = new SearchArchiveItemAdapter(getContext(), films, this, filmsResultsList);
        filmsAdapter.setType("films-online");

        programsResultsList.setAdapter(programsAdapter);
        newsResultsList.setAdapter(newsAdapter);
        filmsResultsList.setAdapter(filmsAdapter);
        broadcastsResultsList.setAdapter(broadcastAdapter);

        // On gaining focus, the field is recorded as the activity's last focused view, the menu is
        // collapsed and the soft keyboard is requested; on losing focus, the keyboard is hidden.
        // The casts assume the host is MainActivity.
        search.setOnFocusChangeListener((view1, hasFocus) -> {
            if (hasFocus) {
                ((MainActivity)getActivity()).lastFragmentFocus = search;
                ((MainActivity)getActivity()).minimizeMenu();
                ((InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE)).showSoftInput(search, InputMethodManager.SHOW_IMPLICIT);
            } else {
                ((InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(search.getWindowToken(), 0);
            }
        });

        search.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Searches only text of three or more characters: typing "ab" does nothing, the
                // third letter, "abc", starts a search, and every later edit starts a new one.
                // Deleting back below three characters leaves the last results on screen.
                if (s.toString().length() >= 3) {
                    performSearch(s.toString());
                }
            }
        });

        return view;
    }

    /**
     * Called after each section's successful reply. Shows the nothing-found text only when all
     * four flags are set and all four lists are empty. It then points the field's forward and down
     * focus at the first visible section, in the order programs, broadcasts, news, films, and
     * falls back to the field itself when none is visible. Example: if only the news and films
     * replies had items, news becomes the next focus target.
     */
    private void setNextFocusForSearch() {
        if (programsComplete && newsComplete && filmsComplete && broadcastsComplete) {
            if (programs.isEmpty() && news.isEmpty() && films.isEmpty() && broadcasts.isEmpty()) {
                nothingFound.setVisibility(View.VISIBLE);
            }
        }
        if (programsResultsLayout.getVisibility() == View.VISIBLE) {
            search.setNextFocusForwardId(R.id.programsResultsList);
            search.setNextFocusDownId(R.id.programsResultsList);
        } else {
            if (broadcastsResultsLayout.getVisibility() == View.VISIBLE) {
                search.setNextFocusForwardId(R.id.broadcastsResultsList);
                search.setNextFocusDownId(R.id.broadcastsResultsList);
            } else {
                if (newsResultsLayout.getVisibility() == View.VISIBLE) {
                    search.setNextFocusForwardId(R.id.newsResultsList);
                    search.setNextFocusDownId(R.id.newsResultsList);
                } else {
                    if (filmsResultsLayout.getVisibility() == View.VISIBLE) {
                        search.setNextFocusForwardId(R.id.filmsResultsList);
                        search.setNextFocusDownId(R.id.filmsResultsList);
                    } else {
                        search.setNextFocusForwardId(R.id.search);
                        search.setNextFocusDownId(R.id.search);
                    }
                }
            }
        }
    }

    /**
     * Resets all four sections and fires the four first-page requests without waiting for any;
     * each reply updates only its own section, in whatever order the replies arrive.
     */
    private void performSearch(String query) {
        ApiZvezdatv apiZvezdatv = ApiZvezdatv.getInstance(getContext());
        apiZvezdatv.stopQueue();

        // The lists are emptied and the adapters told before any request goes out, so the previous
        // query's items leave the carousels at once.
        programs.clear();
        news.clear();
        films.clear();
        broadcasts.clear();
        programsAdapter.notifyDataSetChanged();
        newsAdapter.notifyDataSetChanged();
        filmsAdapter.notifyDataSetChanged();
        broadcastAdapter.notifyDataSetChanged();

        programsComplete = false;
        newsComplete = false;
        filmsComplete = false;
        broadcastsComplete = false;

        // Hidden for the new query; only setNextFocusForSearch can show it again, once all four
        // replies have been parsed.
        nothingFound.setVisibility(View.GONE);

        DisposableSingleObserver<JSONObject> searchProgramsListObserver = new DisposableSingleObserver<JSONObject>() {
            @Override
            public void onSuccess(JSONObject json) {
                // Ignores the reply once the fragment has no activity.
                if (getActivity() == null) return;
                try {
                    // Parses the result array into the shared list, then stores the paging URL
                    // with the query URL-encoded (for example "war film" gives
                    // programs/f/?tree=child&q=war%20film) and takes maxLength from options.count.
                    JSONArray jsonArray = json.getJSONArray("result");
                    for (int i = 0; i < jsonArray.length(); i++) {
                        programs.add(new ArchiveItem(jsonArray.getJSONObject(i)));
                    }
                    programsAdapter.notifyDataSetChanged();
                    programsAdapter.setRequestURL("programs/f/?tree=child&q=" + Uri.encode(query));
                    programsAdapter.maxLength = json.getJSONObject("options").getInt("count");
                    // An empty first page hides the section; a non-empty one shows it and keeps
                    // nothing-found hidden.
                    if (programs.size() == 0) {
                        programsResultsLayout.setVisibility(View.GONE);
                    } else {
                        programsResultsLayout.setVisibility(View.VISIBLE);
                        nothingFound.setVisibility(View.GONE);
                    }

                    // Marked complete only after a successful parse, then the focus route is
                    // recomputed with this section's new visibility.
                    programsComplete = true;
                    setNextFocusForSearch();
                } catch (JSONException | ParseException e) {
                    e.printStackTrace();
                }
            }

            // Hides the section but leaves programsComplete false, so this query cannot end in the
            // nothing-found text.
            @Override
            public void onError(Throwable e) {
                programsResultsLayout.setVisibility(View.GONE);
            }
        };
        apiZvezdatv.searchPrograms(query, 1).subscribeOn(Schedulers.io()).subscribe(searchProgramsListObserver);

        // Same steps as the programs observer, run against the news list, adapter and layout, with
        // paging path news/f/.
        DisposableSingleObserver<JSONObject> searchNewsListObserver = new DisposableSingleObserver<JSONObject>() {
            @Override
            public void onSuccess(JSONObject json) {
                if (getActivity() == null) return;
                try {
                    JSONArray jsonArray = json.getJSONArray("result");
                    for (int i = 0; i < jsonArray.length(); i++) {
                        news.add(new ArchiveItem(jsonArray.getJSONObject(i)));
                    }
                    newsAdapter.notifyDataSetChanged();
                    newsAdapter.setRequestURL("news/f/?q=" + Uri.encode(query));
                    newsAdapter.maxLength = json.getJSONObject("options").getInt("count");
                    if (news.size() == 0) {
                        newsResultsLayout.setVisibility(View.GONE);
                    } else {
                        newsResultsLayout.setVisibility(View.VISIBLE);
                        nothingFound.setVisibility(View.GONE);
                    }

                    newsComplete = true;
                    setNextFocusForSearch();
                } catch (JSONException | ParseException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(Throwable e) {
                newsResultsLayout.setVisibility(View.GONE);
            }
        };
        apiZvezdatv.searchNews(query, 1).subscribeOn(Schedulers.io()).subscribe(searchNewsListObserver);

        // Same steps as the programs observer, run against the films list, adapter and layout,
        // with paging path films-online/f/.
        DisposableSingleObserver<JSONObject> searchFilmsListObserver = new DisposableSingleObserver<JSONObject>() {
            @Override
            public void onSuccess(JSONObject json) {
                if (getActivity() == null) return;
                try {
                    JSONArray jsonArray = json.getJSONArray("result");
                    for (int i = 0; i < jsonArray.length(); i++) {
                        films.add(new ArchiveItem(jsonArray.getJSONObject(i)));
                    }
                    filmsAdapter.notifyDataSetChanged();
                    filmsAdapter.setRequestURL("films-online/f/?q=" + Uri.encode(query));
                    filmsAdapter.maxLength = json.getJSONObject("options").getInt("count");
                    if (films.size() == 0) {
                        filmsResultsLayout.setVisibility(View.GONE);
                    } else {
                        filmsResultsLayout.setVisibility(View.VISIBLE);
                        nothingFound.setVisibility(View.GONE);
                    }

                    filmsComplete = true;
                    setNextFocusForSearch();
                } catch (JSONException | ParseException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(Throwable e) {
                filmsResultsLayout.setVisibility(View.GONE);
            }
        };
        apiZvezdatv.searchFilms(query, 1).subscribeOn(Schedulers.io()).subscribe(searchFilmsListObserver);

        // Same steps as the programs observer except that items are filtered; its paging path
        // news/live-stream/f/ also contains news, which uploadMore(String) has to allow for.
        DisposableSingleObserver<JSONObject> searchBroadcastsListObserver = new DisposableSingleObserver<JSONObject>() {
            @Override
            public void onSuccess(JSONObject json) {
                if (getActivity() == null) return;
                try {
                    JSONArray jsonArray = json.getJSONArray("result");
                    for (int i = 0; i < jsonArray.length(); i++) {
                        Broadcast broadcast = new Broadcast(jsonArray.getJSONObject(i));
                        // Broadcasts with an empty broadcast_url are dropped, while maxLength
                        // below still takes the server's full count, so it can exceed the number
                        // of broadcasts kept.
                        if (!broadcast.broadcast_url.isEmpty()) {
                            broadcasts.add(broadcast);
                        }
                    }
                    broadcastAdapter.notifyDataSetChanged();
                    broadcastAdapter.setRequestURL("news/live-stream/f/?q=" + Uri.encode(query));
                    broadcastAdapter.maxLength = json.getJSONObject("options").getInt("count");
                    if (broadcasts.size() == 0) {
                        broadcastsResultsLayout.setVisibility(View.GONE);
                    } else {
                        broadcastsResultsLayout.setVisibility(View.VISIBLE);
                        nothingFound.setVisibility(View.GONE);
                    }

                    broadcastsComplete = true;
                    setNextFocusForSearch();
                } catch (JSONException | ParseException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(Throwable e) {
                broadcastsResultsLayout.setVisibility(View.GONE);
            }
        };
        apiZvezdatv.searchBroadcasts(query, 1).subscribeOn(Schedulers.io()).subscribe(searchBroadcastsListObserver);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume and fires the focus listener, which asks for the keyboard again.
        search.requestFocus();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // A null token removes every pending callback, which stops any focus poll still waiting
        // for a view holder.
        mHandler.removeCallbacksAndMessages(null);
    }

    /**
     * Loads the next page for the carousel whose paging URL is given. The page asked for is that
     * adapter's current_page plus one, or 1 if no section word matches, and the adapter's
     * isUploading stays true until the focus poll succeeds or the request fails.
     */
    public void uploadMore(final String requestUrl) {
        final ApiZvezdatv apiZvezdatv = ApiZvezdatv.getInstance(getActivity());
        int currentPage = 1;
        // Only the part before '?' is tested, so words in the query cannot pick a carousel:
        // "news/live-stream/f/?q=abc" gives "news/live-stream/f/", and a URL without '?' is kept
        // whole.
        final String requestPath = requestUrl.split("\\?")[0];
        // live-stream is tested before news because the broadcast path also contains news; the
        // else keeps that URL from also selecting the news adapter, while films and programs are
        // tested independently.
        if (requestPath.contains("live-stream")) {
            currentPage = broadcastAdapter.current_page + 1;
            broadcastAdapter.isUploading = true;
        } else if (requestPath.contains("news")) {
            currentPage = newsAdapter.current_page + 1;
            newsAdapter.isUploading = true;
        }
        if (requestPath.contains("films")) {
            currentPage = filmsAdapter.current_page + 1;
            filmsAdapter.isUploading = true;
        }
        if (requestPath.contains("programs")) {
            currentPage = programsAdapter.current_page + 1;
            programsAdapter.isUploading = true;
        }

        DisposableSingleObserver<JSONObject> uploadObserver = new DisposableSingleObserver<JSONObject>() {
            @Override
            public void onSuccess(JSONObject json) {
                if (getActivity() == null) return;
                try {
                    JSONArray jsonArray = json.getJSONArray("result");
                    // Repeats the path tests made before the request, so the page goes to the list
                    // whose adapter was marked uploading.
                    if (requestPath.contains("live-stream")) {
                        for (int i = 0; i < jsonArray.length(); i++) {
                            Broadcast broadcast = new Broadcast(jsonArray.getJSONObject(i));
                            if (!broadcast.broadcast_url.isEmpty()) {
                                broadcasts.add(broadcast);
                            }
                        }
                        // current_page advances only after the page is appended; on failure it
                        // stays put, so the next call asks for the same page again.
                        broadcastAdapter.current_page++;
                        broadcastAdapter.notifyDataSetChanged();
                        broadcastAdapter.maxLength = json.getJSONObject("options").getInt("count");
                        // Right after notifyDataSetChanged the carousel may have no view holder
                        // for a position until its next layout pass, so the item at
                        // current_position is polled for every 50 ms. Once it exists it takes
                        // focus and isUploading is cleared; otherwise the poll repeats until
                        // onDestroyView empties the handler.
                        regainFocus = new Runnable() {
                            @Override
                            public void run() {
                                if (broadcastsResultsList.findViewHolderForAdapterPosition(broadcastAdapter.current_position) != null) {
                                    broadcastsResultsList.findViewHolderForAdapterPosition(broadcastAdapter.current_position).itemView.requestFocus();
                                    broadcastAdapter.isUploading = false;
                                } else {
                                    mHandler.postDelayed(this, 50);
                                }
                            }
                        };
                        mHandler.postDelayed(regainFocus, 50);
                    } else if (requestPath.contains("news")) {
                        for (int i = 0; i < jsonArray.length(); i++) {
                            news.add(new ArchiveItem(jsonArray.getJSONObject(i)));
                        }
                        newsAdapter.current_page++;
                        newsAdapter.notifyDataSetChanged();
                        newsAdapter.maxLength = json.getJSONObject("options").getInt("count");
                        regainFocus = new Runnable() {
                            @Override
                            public void run() {
                                if (newsResultsList.findViewHolderForAdapterPosition(newsAdapter.current_position) != null) {
                                    newsResultsList.findViewHolderForAdapterPosition(newsAdapter.current_position).itemView.requestFocus();
                                    newsAdapter.isUploading = false;
                                } else {
                                    mHandler.postDelayed(this, 50);
                                }
                            }
                        };
                        mHandler.postDelayed(regainFocus, 50);
                    }
                    // A plain if rather than else-if, but no path reaching here can contain
                    // live-stream, since that case is handled above.
                    if (requestPath.contains("films")) {
                        for (int i = 0; i < jsonArray.length(); i++) {
                            films.add(new ArchiveItem(jsonArray.getJSONObject(i)));
                        }
                        filmsAdapter.current_page++;
                        filmsAdapter.notifyDataSetChanged();
                        filmsAdapter.maxLength = json.getJSONObject("options").getInt("count");
                        regainFocus = new Runnable() {
                            @Override
                            public void run() {
                                if (filmsResultsList.findViewHolderForAdapterPosition(filmsAdapter.current_position) != null) {
                                    filmsResultsList.findViewHolderForAdapterPosition(filmsAdapter.current_position).itemView.requestFocus();
                                    filmsAdapter.isUploading = false;
                                } else {
                                    mHandler.postDelayed(this, 50);
                                }
                            }
                        };
                        mHandler.postDelayed(regainFocus, 50);
                    }
                    if (requestPath.contains("programs")) {
                        for (int i = 0; i < jsonArray.length(); i++) {
                            programs.add(new ArchiveItem(jsonArray.getJSONObject(i)));
                        }
                        programsAdapter.current_page++;
                        programsAdapter.notifyDataSetChanged();
                        programsAdapter.maxLength = json.getJSONObject("options").getInt("count");
                        regainFocus = new Runnable() {
                            @Override
                            public void run() {
                                if (programsResultsList.findViewHolderForAdapterPosition(programsAdapter.current_position) != null) {
                                    programsResultsList.findViewHolderForAdapterPosition(programsAdapter.current_position).itemView.requestFocus();
                                    programsAdapter.isUploading = false;
                                } else {
                                    mHandler.postDelayed(this, 50);
                                }
                            }
                        };
                        mHandler.postDelayed(regainFocus, 50);
                    }
                } catch (JSONException | ParseException e) {
                    e.printStackTrace();
                }
            }

            // Clears only the isUploading flag chosen by the same path tests; current_page and the
            // list are left as they were.
            @Override
            public void onError(Throwable e) {
                if (requestPath.contains("live-stream")) {
                    broadcastAdapter.isUploading = false;
                } else if (requestPath.contains("news")) {
                    newsAdapter.isUploading = false;
                }
                if (requestPath.contains("films")) {
                    filmsAdapter.isUploading = false;
                }
                if (requestPath.contains("programs")) {
                    programsAdapter.isUploading = false;
                }
            }
        };

        apiZvezdatv.getArrayByRequest(requestUrl, currentPage).subscribeOn(Schedulers.io()).subscribe(uploadObserver);
    }
}
