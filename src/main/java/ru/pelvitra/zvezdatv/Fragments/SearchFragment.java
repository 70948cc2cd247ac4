/*
 * Runs the search screen. Once the search box holds at least three characters, it clears four
 * result carousels (programs, news, films and live broadcasts) and sends one page-1 request for
 * each. Each response fills its carousel's list, hides the section when it comes back empty, and
 * points the search box's down/forward focus at the first visible section. Paging later goes
 * through uploadMore(String), keyed by the prefix of the carousel's request URL, and a Handler
 * polls until focus can be put back on the item. updateFocus shows title and description on one
 * carousel and hides them on the others.
 */
package ru.pelvitra.zvezdatv.Fragments;

import android.app.Activity;
import android.content.Context;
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

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import io.reactivex.observers.DisposableSingleObserver;
import io.reactivex.schedulers.Schedulers;

import java.text.ParseException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.pelvitra.zvezdatv.ApiZvezdatv;
import ru.pelvitra.zvezdatv.Data.ArchiveItem;
import ru.pelvitra.zvezdatv.Data.Broadcast;
import ru.pelvitra.zvezdatv.DataAdapters.SearchArchiveItemAdapter;
import ru.pelvitra.zvezdatv.DataAdapters.SearchBroadcastsAdapter;
import ru.pelvitra.zvezdatv.MainActivity;
import ru.pelvitra.zvezdatv.R;

/**
 * Acts as the ArchiveInteractionInterface callback for all four adapters, which receive this
 * fragment in their constructors. Of the interface methods, only uploadMore(String) has a body
 * here.
 */
public class SearchFragment extends Fragment implements ArchiveInteractionInterface {
	/**
	 * Its text drives performSearch, and its focus changes show or hide the soft keyboard.
	 */
	@BindView(R.id.search) EditText search;
	/**
	 * Horizontal carousels, one per result category, each bound to the adapter of the same
	 * category in onCreateView.
	 */
	@BindView(R.id.programsResultsList) RecyclerView programsResultsList;
	@BindView(R.id.broadcastsResultsList) RecyclerView broadcastsResultsList;
	@BindView(R.id.newsResultsList) RecyclerView newsResultsList;
	@BindView(R.id.filmsResultsList) RecyclerView filmsResultsList;

	/**
	 * Each wrapper's visibility marks its section as present. setNextFocusForSearch reads it to
	 * choose where focus goes from the search box.
	 */
	@BindView(R.id.programsResultsLayout) LinearLayout programsResultsLayout;
	@BindView(R.id.broadcastsResultsLayout) LinearLayout broadcastsResultsLayout;
	@BindView(R.id.newsResultsLayout) LinearLayout newsResultsLayout;
	@BindView(R.id.filmsResultsLayout) LinearLayout filmsResultsLayout;

	private OnFragmentInteractionListener mListener;
	/**
	 * These same list instances are passed to the adapter constructors. performSearch clears them,
	 * the response callbacks append to them, and each change is followed by notifyDataSetChanged
	 * on the matching adapter.
	 */
	private ArrayList<ArchiveItem> programs;
	private ArrayList<Broadcast> broadcasts;
	private ArrayList<ArchiveItem> news;
	private ArrayList<ArchiveItem> films;
	SearchArchiveItemAdapter programsAdapter;
	SearchBroadcastsAdapter broadcastAdapter;
	SearchArchiveItemAdapter newsAdapter;
	SearchArchiveItemAdapter filmsAdapter;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		// The host must implement OnFragmentInteractionListener. If it does not, attaching fails
		// with a ClassCastException that names the activity.
		try {
			mListener = (OnFragmentInteractionListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString() + " must implement OnFragmentInteractionListener");
		}
	}

	@Override
	public void onDetach() {
		super.onDetach();
		// Dropped on detach so the fragment holds no reference to the departed activity.
		this.mListener = null;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	/**
	 * Created in onCreateView with the no-argument constructor, so runnables posted to it run on
	 * the thread that created the view. onDestroyView clears its queue.
	 */
	private Handler mHandler;
	/**
	 * Holds the most recent focus-restore runnable. Assigning a new one does not cancel an earlier
	 * one that is still re-posting itself.
	 */
	private Runnable regainFocus;


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// attachToRoot is false because the fragment manager adds the returned view to the
		// container itself.
		View view = inflater.inflate(R.layout.fragment_search, container, false);
		ButterKnife.bind(this, view);

		// Each list gets its own manager because a LayoutManager can be attached to only one
		// RecyclerView at a time.
		LinearLayoutManager layoutManager1 = new LinearLayoutManager(getContext());
		layoutManager1.setOrientation(LinearLayoutManager.HORIZONTAL);
		LinearLayoutManager layoutManager2 = new LinearLayoutManager(getContext());
		layoutManager2.setOrientation(LinearLayoutManager.HORIZONTAL);
		LinearLayoutManager layoutManager3 = new LinearLayoutManager(getContext());
		layoutManager3.setOrientation(LinearLayoutManager.HORIZONTAL);
		LinearLayoutManager layoutManager4 = new LinearLayoutManager(getContext());
		layoutManager4.setOrientation(LinearLayoutManager.HORIZONTAL);
		mHandler = new Handler();

		programsResultsList.setLayoutManager(layoutManager1);
		broadcastsResultsList.setLayoutManager(layoutManager2);
		newsResultsList.setLayoutManager(layoutManager3);
		filmsResultsList.setLayoutManager(layoutManager4);

		programs = new ArrayList<>();
		broadcasts = new ArrayList<>();
		news = new ArrayList<>();
		films = new ArrayList<>();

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

		// The focus listener casts the activity to MainActivity, so this fragment assumes that
		// host.
		search.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				// On gaining focus, the search box is recorded as the activity's last focused
				// view, the menu is minimized, and the keyboard is requested.
				if (hasFocus) {
					((MainActivity) getActivity()).lastFragmentFocus = search;
					((MainActivity) getActivity()).minimizeMenu();
					InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.showSoftInput(search, InputMethodManager.SHOW_IMPLICIT);
				} else {
					// On losing focus, the keyboard is hidden using the search box's window token.
					InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(search.getWindowToken(), 0);
				}
			}
		});

		search.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {}

			@Override
			public void afterTextChanged(Editable editable) {
				// Three characters is the threshold. For example, "ab" sends nothing and "abc"
				// searches, and every later edit of three or more characters searches again.
				// Deleting back below three leaves the last results on screen.
				if (editable.toString().length() >= 3) {
					performSearch(editable.toString());
				}
			}
		});

		return view;
	}

	/**
	 * Sections are checked in a fixed order: programs, broadcasts, news, films. Because this runs
	 * after each response, the target is recomputed as sections appear. For example, if news
	 * arrives first, focus points there until programs becomes visible. When no section is
	 * visible, the previous target ids are kept.
	 */
	private void setNextFocusForSearch() {
		if(programsResultsLayout.getVisibility() == View.VISIBLE) {
			search.setNextFocusForwardId(R.id.programsResultsList);
			search.setNextFocusDownId(R.id.programsResultsList);
		}
		else
		if(broadcastsResultsLayout.getVisibility() == View.VISIBLE) {
			search.setNextFocusForwardId(R.id.broadcastsResultsList);
			search.setNextFocusDownId(R.id.broadcastsResultsList);
		}
		else
		if(newsResultsLayout.getVisibility() == View.VISIBLE) {
			search.setNextFocusForwardId(R.id.newsResultsList);
			search.setNextFocusDownId(R.id.newsResultsList);
		}
		else
		if(filmsResultsLayout.getVisibility() == View.VISIBLE) {
			search.setNextFocusForwardId(R.id.filmsResultsList);
			search.setNextFocusDownId(R.id.filmsResultsList);
		}
	}

	/**
	 * findViewHolderForAdapterPosition returns null for positions that are not laid out, so these
	 * loops change only on-screen holders. Recycled holders keep whatever visibility they had. The
	 * passed adapter's own flag is not touched, so its text stays shown only if that flag is
	 * already true.
	 */
	public void updateFocus(SearchArchiveItemAdapter searchArchiveItemAdapter) {
		for (int i = 0; i < searchArchiveItemAdapter.getItemCount(); i++) {
			View itemHolder = searchArchiveItemAdapter.getCarousel().findViewHolderForAdapterPosition(i) != null ? searchArchiveItemAdapter.getCarousel().findViewHolderForAdapterPosition(i).itemView : null;
			if (itemHolder != null) {
				itemHolder.findViewById(R.id.title).setVisibility(View.VISIBLE);
				itemHolder.findViewById(R.id.description).setVisibility(View.VISIBLE);
			}
		}

		// The carousel is identified by its adapter instance, and anything else is treated as
		// news. The broadcast adapter's flag is not reset here; its text is hidden only when its
		// own flag is already false.
		if (searchArchiveItemAdapter == programsAdapter) {
			filmsAdapter.setIsFocused(false);
			newsAdapter.setIsFocused(false);
		} else if (searchArchiveItemAdapter == filmsAdapter) {
			programsAdapter.setIsFocused(false);
			newsAdapter.setIsFocused(false);
		} else {
			programsAdapter.setIsFocused(false);
			filmsAdapter.setIsFocused(false);
		}

		// Each remaining section hides text on its bound holders whenever its flag is false,
		// including flags that were just cleared above.
		if (!programsAdapter.getIsFocused()) {
			for (int i = 0; i < programsAdapter.getItemCount(); i++) {
				View itemHolder = programsAdapter.getCarousel().findViewHolderForAdapterPosition(i) != null ? programsAdapter.getCarousel().findViewHolderForAdapterPosition(i).itemView : null;
				if (itemHolder != null) {
					itemHolder.findViewById(R.id.title).setVisibility(View.GONE);
					itemHolder.findViewById(R.id.description).setVisibility(View.GONE);
				}
			}
		}

		if (!filmsAdapter.getIsFocused()) {
			for (int i = 0; i < filmsAdapter.getItemCount(); i++) {
				View itemHolder = filmsAdapter.getCarousel().findViewHolderForAdapterPosition(i) != null ? filmsAdapter.getCarousel().findViewHolderForAdapterPosition(i).itemView : null;
				if (itemHolder != null) {
					itemHolder.findViewById(R.id.title).setVisibility(View.GONE);
					itemHolder.findViewById(R.id.description).setVisibility(View.GONE);
				}
			}
		}

		if (!newsAdapter.getIsFocused()) {
			for (int i = 0; i < newsAdapter.getItemCount(); i++) {
				View itemHolder = newsAdapter.getCarousel().findViewHolderForAdapterPosition(i) != null ? newsAdapter.getCarousel().findViewHolderForAdapterPosition(i).itemView : null;
				if (itemHolder != null) {
					itemHolder.findViewById(R.id.title).setVisibility(View.GONE);
					itemHolder.findViewById(R.id.description).setVisibility(View.GONE);
				}
			}
		}

		if (!broadcastAdapter.getIsFocused()) {
			for (int i = 0; i < broadcastAdapter.getItemCount(); i++) {
				View itemHolder = broadcastAdapter.getCarousel().findViewHolderForAdapterPosition(i) != null ? broadcastAdapter.getCarousel().findViewHolderForAdapterPosition(i).itemView : null;
				if (itemHolder != null) {
					itemHolder.findViewById(R.id.title).setVisibility(View.GONE);
					itemHolder.findViewById(R.id.description).setVisibility(View.GONE);
				}
			}
		}
	}

	/**
	 * Called for the broadcast carousel. Its own flag is neither reset nor checked, so its text
	 * stays visible.
	 */
	public void updateFocus(SearchBroadcastsAdapter searchBroadcastsAdapter) {
		for (int i = 0; i < searchBroadcastsAdapter.getItemCount(); i++) {
			View itemHolder = searchBroadcastsAdapter.getCarousel().findViewHolderForAdapterPosition(i) != null ? searchBroadcastsAdapter.getCarousel().findViewHolderForAdapterPosition(i).itemView : null;
			if (itemHolder != null) {
				itemHolder.findViewById(R.id.title).setVisibility(View.VISIBLE);
				itemHolder.findViewById(R.id.description).setVisibility(View.VISIBLE);
			}
		}

		// All three archive flags are cleared here, so the three checks below always pass and hide
		// every bound title and description in those carousels.
		programsAdapter.setIsFocused(false);
		filmsAdapter.setIsFocused(false);
		newsAdapter.setIsFocused(false);

		if (!programsAdapter.getIsFocused()) {
			for (int i = 0; i < programsAdapter.getItemCount(); i++) {
				View itemHolder = programsAdapter.getCarousel().findViewHolderForAdapterPosition(i) != null ? programsAdapter.getCarousel().findViewHolderForAdapterPosition(i).itemView : null;
				if (itemHolder != null) {
					itemHolder.findViewById(R.id.title).setVisibility(View.GONE);
					itemHolder.findViewById(R.id.description).setVisibility(View.GONE);
				}
			}
		}

		if (!filmsAdapter.getIsFocused()) {
			for (int i = 0; i < filmsAdapter.getItemCount(); i++) {
				View itemHolder = filmsAdapter.getCarousel().findViewHolderForAdapterPosition(i) != null ? filmsAdapter.getCarousel().findViewHolderForAdapterPosition(i).itemView : null;
				if (itemHolder != null) {
					itemHolder.findViewById(R.id.title).setVisibility(View.GONE);
					itemHolder.findViewById(R.id.description).setVisibility(View.GONE);
				}
			}
		}

		if (!newsAdapter.getIsFocused()) {
			for (int i = 0; i < newsAdapter.getItemCount(); i++) {
				View itemHolder = newsAdapter.getCarousel().findViewHolderForAdapterPosition(i) != null ? newsAdapter.getCarousel().findViewHolderForAdapterPosition(i).itemView : null;
				if (itemHolder != null) {
					itemHolder.findViewById(R.id.title).setVisibility(View.GONE);
					itemHolder.findViewById(R.id.description).setVisibility(View.GONE);
				}
			}
		}
	}

	/**
	 * The lists are cleared and the adapters notified before any request is sent, so old results
	 * disappear at once. Section visibility is not reset here; each section keeps its old state
	 * until its own response or error arrives.
	 */
	private void performSearch(final String query) {
		final ApiZvezdatv api = ApiZvezdatv.getInstance(getContext());
		api.stopQueue();

		programs.clear();
		news.clear();
		films.clear();
		broadcasts.clear();
		programsAdapter.notifyDataSetChanged();
		newsAdapter.notifyDataSetChanged();
		filmsAdapter.notifyDataSetChanged();
		broadcastAdapter.notifyDataSetChanged();

		// The four observers differ only in list, adapter, layout and URL prefix. Their responses
		// may arrive in any order.
		DisposableSingleObserver<JSONObject> programsObserver = new DisposableSingleObserver<JSONObject>() {
			@Override
			public void onSuccess(JSONObject response) {
				// A null activity means the fragment is no longer attached, so the response is
				// dropped without touching views or lists.
				if (getActivity() == null) {
					return;
				}

				try {
					// The response must carry a "result" array of items and an "options" object
					// with an integer "count"; otherwise a JSONException ends the callback.
					JSONArray array = response.getJSONArray("result");

					for (int i = 0; i < array.length(); i++) {
						// The ArchiveItem constructor can throw ParseException, which is why that
						// exception is caught below. If one element fails, the items before it
						// stay in the list, and the notify and visibility steps after the loop are
						// skipped.
						programs.add(new ArchiveItem(array.getJSONObject(i)));
					}

					programsAdapter.notifyDataSetChanged();

					// The stored URL embeds the query text. Its leading "programs" is what
					// uploadMore and clearUploading match on when this carousel is paged.
					programsAdapter.setRequestURL("programs/f/?tree=child&q=" + query);
					// The adapter receives the count reported in "options", separate from the
					// number of items loaded so far.
					programsAdapter.maxLength = response.getJSONObject("options").getInt("count");

					if (programs.size() == 0) {
						programsResultsLayout.setVisibility(View.GONE);
					} else {
						programsResultsLayout.setVisibility(View.VISIBLE);
					}

					setNextFocusForSearch();
				} catch (JSONException e) {
					e.printStackTrace();
				} catch (ParseException e) {
					e.printStackTrace();
				}
			}

			// On failure the section keeps its cleared list and is hidden.
			@Override
			public void onError(Throwable e) {
				programsResultsLayout.setVisibility(View.GONE);
				setNextFocusForSearch();
			}
		};

		// Page 1 is requested for the first results. subscribeOn runs the subscription on the io
		// scheduler.
		api.searchPrograms(query, 1).subscribeOn(Schedulers.io()).subscribe(programsObserver);

		DisposableSingleObserver<JSONObject> newsObserver = new DisposableSingleObserver<JSONObject>() {
			@Override
			public void onSuccess(JSONObject response) {
				if (getActivity() == null) {
					return;
				}

				try {
					JSONArray array = response.getJSONArray("result");

					for (int i = 0; i < array.length(); i++) {
						news.add(new ArchiveItem(array.getJSONObject(i)));
					}

					newsAdapter.notifyDataSetChanged();

					newsAdapter.setRequestURL("news/f/?q=" + query);
					newsAdapter.maxLength = response.getJSONObject("options").getInt("count");

					if (news.size() == 0) {
						newsResultsLayout.setVisibility(View.GONE);
					} else {
						newsResultsLayout.setVisibility(View.VISIBLE);
					}

					setNextFocusForSearch();
				} catch (JSONException e) {
					e.printStackTrace();
				} catch (ParseException e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onError(Throwable e) {
				newsResultsLayout.setVisibility(View.GONE);
				setNextFocusForSearch();
			}
		};

		api.searchNews(query, 1).subscribeOn(Schedulers.io()).subscribe(newsObserver);

		DisposableSingleObserver<JSONObject> filmsObserver = new DisposableSingleObserver<JSONObject>() {
			@Override
			public void onSuccess(JSONObject response) {
				if (getActivity() == null) {
					return;
				}

				try {
					JSONArray array = response.getJSONArray("result");

					for (int i = 0; i < array.length(); i++) {
						films.add(new ArchiveItem(array.getJSONObject(i)));
					}

					filmsAdapter.notifyDataSetChanged();

					filmsAdapter.setRequestURL("films-online/f/?q=" + query);
					filmsAdapter.maxLength = response.getJSONObject("options").getInt("count");

					if (films.size() == 0) {
						filmsResultsLayout.setVisibility(View.GONE);
					} else {
						filmsResultsLayout.setVisibility(View.VISIBLE);
					}

					setNextFocusForSearch();
				} catch (JSONException e) {
					e.printStackTrace();
				} catch (ParseException e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onError(Throwable e) {
				filmsResultsLayout.setVisibility(View.GONE);
				setNextFocusForSearch();
			}
		};

		api.searchFilms(query, 1).subscribeOn(Schedulers.io()).subscribe(filmsObserver);

		DisposableSingleObserver<JSONObject> broadcastsObserver = new DisposableSingleObserver<JSONObject>() {
			@Override
			public void onSuccess(JSONObject response) {
				if (getActivity() == null) {
					return;
				}

				try {
					JSONArray array = response.getJSONArray("result");

					for (int i = 0; i < array.length(); i++) {
						broadcasts.add(new Broadcast(array.getJSONObject(i)));
					}

					broadcastAdapter.notifyDataSetChanged();

					// This prefix also begins with "news", which is why the paging code tests
					// "news/live-stream" before plain "news".
					broadcastAdapter.setRequestURL("news/live-stream/f/?q=" + query);
					broadcastAdapter.maxLength = response.getJSONObject("options").getInt("count");

					if (broadcasts.size() == 0) {
						broadcastsResultsLayout.setVisibility(View.GONE);
					} else {
						broadcastsResultsLayout.setVisibility(View.VISIBLE);
					}

					setNextFocusForSearch();
				} catch (JSONException e) {
					e.printStackTrace();
				} catch (ParseException e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onError(Throwable e) {
				broadcastsResultsLayout.setVisibility(View.GONE);
				setNextFocusForSearch();
			}
		};

		// The broadcast search is started last, but its response can still arrive before the
		// others.
		api.searchBroadcasts(query, 1).subscribeOn(Schedulers.io()).subscribe(broadcastsObserver);
	}

	@Override
	public void updateScroll(RecyclerView recyclerView) {

	}

	@Override
	public void onResume() {
		super.onResume();
		// Requesting focus on resume fires the focus listener when focus actually moves, which
		// minimizes the menu and requests the keyboard.
		search.requestFocus();
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Passing null removes every pending callback and message, so regainFocus retries stop
		// polling views that have been torn down.
		mHandler.removeCallbacksAndMessages(null);
	}

	/**
	 * Resets the loading flag of the carousel whose URL prefix matches, in the same order as
	 * uploadMore. A URL that matches no prefix changes nothing.
	 */
	private void clearUploading(String requestUrl) {
		if (requestUrl.startsWith("news/live-stream")) {
			broadcastAdapter.isUploading = false;
		} else if (requestUrl.startsWith("news")) {
			newsAdapter.isUploading = false;
		} else if (requestUrl.startsWith("films")) {
			filmsAdapter.isUploading = false;
		} else if (requestUrl.startsWith("programs")) {
			programsAdapter.isUploading = false;
		}
	}

	/**
	 * Marks the matched carousel as loading before the request is sent. If the URL matches no
	 * prefix, page 1 is requested, no flag is set, and the response is ignored.
	 */
	public void uploadMore(final String requestUrl) {
		ApiZvezdatv api = ApiZvezdatv.getInstance(getActivity());
		// The page requested is one past the adapter's current_page, e.g. current_page 2 requests
		// page 3. The carousel is chosen by the start of the URL, so the query text cannot
		// select another one.
		int current_page = 1;

		// live-stream URLs also start with "news", so they are checked first
		if(requestUrl.startsWith("news/live-stream")) {
			current_page = broadcastAdapter.current_page + 1;
			broadcastAdapter.isUploading = true;
		}

		else if(requestUrl.startsWith("news")) {
			current_page = newsAdapter.current_page + 1;
			newsAdapter.isUploading = true;
		}

		// Films and programs continue the same else-if chain, so exactly one carousel
		// is paged.
		else if(requestUrl.startsWith("films")) {
			current_page = filmsAdapter.current_page + 1;
			filmsAdapter.isUploading = true;
		}

		else if(requestUrl.startsWith("programs")) {
			current_page = programsAdapter.current_page + 1;
			programsAdapter.isUploading = true;
		}

		// current_page is advanced only inside onSuccess. A failed request therefore leaves it
		// unchanged, and the next call asks for the same page again.
		DisposableSingleObserver<JSONObject> observer = new DisposableSingleObserver<JSONObject>() {

			@Override
			public void onSuccess(JSONObject response) {
				if (getActivity() == null) {
					return;
				}

				try {
					// Response parsing follows the same prefix order as the request, so each page
					// is appended to the list it was requested for.
					JSONArray array = response.getJSONArray("result");

					if(requestUrl.startsWith("news/live-stream")) {
						for (int i = 0; i < array.length(); i++) {
							broadcasts.add(new Broadcast(array.getJSONObject(i)));
						}

						// For example, if current_page was 2, page 3 was requested and
						// current_page becomes 3 here.
						broadcastAdapter.current_page++;
						broadcastAdapter.notifyDataSetChanged();
						// maxLength is refreshed from each page's "options.count", not only from
						// the first search.
						broadcastAdapter.maxLength = response.getJSONObject("options").getInt("count");

						// Focus is restored on the UI thread by polling every 50 ms until the
						// holder at current_position is bound after the re-layout. Only then is
						// isUploading cleared, so paging stays blocked until focus lands. Each
						// runnable re-posts itself, and pending retries are removed when the
						// view is destroyed.
						regainFocus = new Runnable() {
							@Override
							public void run() {
								// current_position is read each time the runnable runs, not when
								// it is created.
								if(broadcastsResultsList.findViewHolderForAdapterPosition(broadcastAdapter.current_position) != null) {
									broadcastsResultsList.findViewHolderForAdapterPosition(broadcastAdapter.current_position).itemView.requestFocus();
									broadcastAdapter.isUploading = false;
								} else {
									mHandler.postDelayed(this, 50);
								}
							}
						};

						// The first attempt is delayed 50 ms so the notify above can trigger a
						// layout pass first.
						mHandler.postDelayed(regainFocus, 50);
					}

					else if(requestUrl.startsWith("news")) {
						for (int i = 0; i < array.length(); i++) {
							news.add(new ArchiveItem(array.getJSONObject(i)));
						}

						newsAdapter.current_page++;
						newsAdapter.notifyDataSetChanged();
						newsAdapter.maxLength = response.getJSONObject("options").getInt("count");

						// Uses the same polling focus restore as the broadcast branch, this time
						// against the news carousel and its adapter's flag.
						regainFocus = new Runnable() {
							@Override
							public void run() {
								if(newsResultsList.findViewHolderForAdapterPosition(newsAdapter.current_position) != null) {
									newsResultsList.findViewHolderForAdapterPosition(newsAdapter.current_position).itemView.requestFocus();
									newsAdapter.isUploading = false;
								} else {
									mHandler.postDelayed(this, 50);
								}
							}
						};

						mHandler.postDelayed(regainFocus, 50);
					}

					else if(requestUrl.startsWith("films")) {
						for (int i = 0; i < array.length(); i++) {
							films.add(new ArchiveItem(array.getJSONObject(i)));
						}

						filmsAdapter.current_page++;
						filmsAdapter.notifyDataSetChanged();
						filmsAdapter.maxLength = response.getJSONObject("options").getInt("count");

						// Same restore for films. The loading flag stays true until the holder at
						// current_position exists.
						regainFocus = new Runnable() {
							@Override
							public void run() {
								if(filmsResultsList.findViewHolderForAdapterPosition(filmsAdapter.current_position) != null) {
									filmsResultsList.findViewHolderForAdapterPosition(filmsAdapter.current_position).itemView.requestFocus();
									filmsAdapter.isUploading = false;
								} else {
									mHandler.postDelayed(this, 50);
								}
							}
						};

						mHandler.postDelayed(regainFocus, 50);
					}

					else if(requestUrl.startsWith("programs")) {
						for (int i = 0; i < array.length(); i++) {
							programs.add(new ArchiveItem(array.getJSONObject(i)));
						}

						programsAdapter.current_page++;
						programsAdapter.notifyDataSetChanged();
						programsAdapter.maxLength = response.getJSONObject("options").getInt("count");

						regainFocus = new Runnable() {
							@Override
							public void run() {
								if(programsResultsList.findViewHolderForAdapterPosition(programsAdapter.current_position) != null) {
									programsResultsList.findViewHolderForAdapterPosition(programsAdapter.current_position).itemView.requestFocus();
									programsAdapter.isUploading = false;
								} else {
									mHandler.postDelayed(this, 50);
								}
							}
						};

						mHandler.postDelayed(regainFocus, 50);
					}
				} catch (JSONException e) {
					e.printStackTrace();
					clearUploading(requestUrl);
				} catch (ParseException e) {
					e.printStackTrace();
					clearUploading(requestUrl);
				}
			}

			@Override
			public void onError(Throwable e) {
				// A failed request only releases the loading flag. The list, the page counter and
				// maxLength stay as they were.
				clearUploading(requestUrl);
			}
		};

		// The stored URL, query included, is passed unchanged together with the page number.
		api.getArrayByRequest(requestUrl, current_page).subscribeOn(Schedulers.io()).subscribe(observer);
	}

	/**
	 * The remaining interface methods have empty bodies here, so calls to them have no effect on
	 * this screen.
	 */
	@Override
	public void uploadMore() {

	}

	@Override
	public void uploadMore(ArchiveItem id) {

	}

	@Override
	public void fillArchiveCard(final ArchiveItem id, boolean isAnimated, String animationSide, final int id_holder) {

	}

	@Override
	public void fillArchiveCardProg(final ArchiveItem id, boolean isAnimated, String animationSide, final int id_holder) {

	}

	@Override
	public void showCurrentProgram(final ArchiveItem id) {

	}
}
