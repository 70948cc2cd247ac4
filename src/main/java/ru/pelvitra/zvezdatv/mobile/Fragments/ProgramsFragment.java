/*
 * Lists archive categories for the request type, which is "programs" unless setRequest changes it
 * before the view is built. onCreateView binds an ArchiveCategoryAdapter to an empty list.
 * onResume loads categories only while that list is still empty, so returning to the screen after
 * a successful load sends no new request. The response maps category ids to names, and a "new"
 * entry is always put first. The hosting context must implement OnFragmentInteractionListener, or
 * onAttach throws.
 */
package ru.pelvitra.zvezdatv.mobile.Fragments;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import io.reactivex.observers.DisposableSingleObserver;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

import ru.pelvitra.zvezdatv.R;
import ru.pelvitra.zvezdatv.ZvezdaApplication;
import ru.pelvitra.zvezdatv.common.ApiZvezdatv;
import ru.pelvitra.zvezdatv.common.Data.ArchiveCategory;
import ru.pelvitra.zvezdatv.common.Data.ArchiveItem;
import ru.pelvitra.zvezdatv.common.Fragments.OnFragmentInteractionListener;
import ru.pelvitra.zvezdatv.mobile.DataAdapters.ArchiveCategoryAdapter;
import ru.pelvitra.zvezdatv.mobile.DataAdapters.ArchiveItemAdapter;

public class ProgramsFragment extends Fragment implements ArchiveInteractionInterface {

    private OnFragmentInteractionListener mListener;
    /**
     * Read by the adapter constructor, by getCategories and by the choice of the first entry's
     * title. Set it before onCreateView, because the adapter keeps the value it receives there.
     */
    private String request = "programs";

    //CATEGORIES
    ListView verticalScroll;

    /**
     * The same list object the adapter holds; onResume fills it in place.
     */
    ArrayList<ArchiveCategory> categories;
    ArchiveCategoryAdapter adapter;

    private int current_page = 1;
    private boolean singleProgMode = false;

    ArrayList<ArchiveItem> programEpisodes;
    ArchiveItemAdapter adapterEpisodes;

    private Handler mHandler;
    public boolean isOpening = false;

    public void setRequest(String request) {
        this.request = request;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_programs_mobile, container, false);

        verticalScroll = (ListView) view.findViewById(R.id.verticalScroll);

        categories = new ArrayList<>();
        // The adapter is handed request's current value, so calling setRequest after this line
        // changes the API call but not the adapter.
        adapter = new ArchiveCategoryAdapter(getContext(), R.layout.archive_category_item, categories, request);
        categories.clear();
        verticalScroll.setAdapter(adapter);

        mHandler = new Handler();
        final LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getContext());

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        // An empty list means no load has finished yet. A failed load leaves it empty, so the next
        // resume tries again.
        if (categories.isEmpty()) {
            isOpening = true;
            ZvezdaApplication.showProgressBar(getActivity());
            final ApiZvezdatv api = ApiZvezdatv.getInstance(getContext());
            DisposableSingleObserver observer = new DisposableSingleObserver<JSONObject>() {

                @Override
                public void onSuccess(JSONObject result) {
                    if (getActivity() == null) {
                        return;
                    }
                    ZvezdaApplication.hideProgressBar(getActivity());

                    try {
                        // The "result" object's keys are category ids and its values are their
                        // display names.
                        JSONObject categoryNames = result.getJSONObject("result");
                        Iterator<String> iterator = categoryNames.keys();
                        // The first key is read before the loop so each pass can add the previous
                        // key; this needs the object to have at least one key.
                        String prevKey = iterator.next();
                        // A second response, from a resume while the first request was pending,
                        // replaces the list instead of adding to it.
                        categories.clear();

                        // The leading "new" entry's title depends on request: one title for
                        // "programs" and another for any other value.
                        if (request.equals("programs")) {
                            ArchiveCategory arCategory = new ArchiveCategory();
                            arCategory.name = "Последние выпуски программ";
                            arCategory.id = "new";
                            categories.add(arCategory);
                        } else {
                            ArchiveCategory arCategory = new ArchiveCategory();
                            arCategory.name = "Фильмы онлайн";
                            arCategory.id = "new";
                            categories.add(arCategory);
                        }

                        // Each pass adds the category for prevKey and then moves on, so after the
                        // loop prevKey holds the last key, which the lines below add. With keys a,
                        // b and c, the loop adds a and b, then c is added after it.
                        while (iterator.hasNext()) {
                            String key = iterator.next();
                            Log.e("CATEGORY", prevKey);
                            ArchiveCategory category = new ArchiveCategory();
                            category.id = prevKey;
                            category.name = categoryNames.getString(prevKey);
                            categories.add(category);
                            prevKey = key;
                        }
                        ArchiveCategory category = new ArchiveCategory();
                        category.id = prevKey;
                        category.name = categoryNames.getString(prevKey);
                        categories.add(category);

                        // The list is redrawn once, after every entry including "new" is in place.
                        adapter.notifyDataSetChanged();
                    } catch (JSONException e) {
                        e.printStackTrace();
                        ZvezdaApplication.hideProgressBar(getActivity());
                    }
                }

                // On error the list stays empty and the spinner is hidden, so the next onResume
                // retries.
                @Override
                public void onError(Throwable t) {
                    ZvezdaApplication.hideProgressBar(getActivity());
                }
            };

            // The call runs on the io scheduler, and onSuccess first checks that the fragment is
            // still attached.
            api.getCategories(request)
                    .subscribeOn(Schedulers.io())
                    .subscribe(observer);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity must implement the listener interface; any other context fails fast
        // with a RuntimeException.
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
        // Clears the listener so the detached fragment no longer refers to the activity.
        mListener = null;
    }

    /**
     * These interface callbacks have no role in the category list and are left empty.
     */
    @Override
    public void fillArchiveCard(ArchiveItem item, boolean savePosition, String broadcast_path, int position) {}

    @Override
    public void uploadMore() {}

    @Override
    public void updateScroll(final RecyclerView recyclerView2) {}

    @Override
    public void showCurrentProgram(final ArchiveItem program) {}

    @Override
    public void uploadMore(ArchiveItem program) {}

    @Override
    public void fillArchiveCardProg(ArchiveItem item, boolean savePosition, String broadcast_path, int position) {}
}
