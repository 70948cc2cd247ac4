/*
 * Shows a paged news feed in a sticky-header list backed by NewsAdapter. onCreateView builds an
 * empty list, binds the adapter and requests page 1. A scroll listener asks for the next page once
 * the visible rows reach the end of the list. loadData keeps at most one request in flight,
 * guarded by isOpening, and stops once the list holds the count the server reported. Each
 * successful response is appended, the adapter is refreshed and current_page moves on.
 */
package ru.pelvitra.zvezdatv.mobile.Fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import io.reactivex.observers.DisposableSingleObserver;
import io.reactivex.schedulers.Schedulers;

import java.text.ParseException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.pelvitra.zvezdatv.R;
import ru.pelvitra.zvezdatv.ZvezdaApplication;
import ru.pelvitra.zvezdatv.common.ApiZvezdatv;
import ru.pelvitra.zvezdatv.common.Data.ArchiveItem;
import ru.pelvitra.zvezdatv.mobile.DataAdapters.NewsAdapter;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

public class NewsFragment extends Fragment implements ArchiveInteractionInterface {

    StickyListHeadersListView verticalScroll;
    /**
     * The same list object is handed to NewsAdapter, so items appended here are what the adapter
     * shows.
     */
    ArrayList<ArchiveItem> news;
    NewsAdapter newsAdapter;

    private String request = "news";

    /**
     * True while a page request is in flight, and cleared on success or error so that a later
     * scroll can load again.
     */
    public boolean isOpening = false;
    /**
     * Next page number to request; it starts at 1 and goes up by one after each page is parsed.
     */
    int current_page = 1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_news_mobile, container, false);
        verticalScroll = (StickyListHeadersListView) view.findViewById(R.id.verticalScroll);

        news = new ArrayList<>();
        // A new adapter starts with maxLength 0, which loadData treats as an unknown total, so the
        // first request is always allowed.
        current_page = 1;
        newsAdapter = new NewsAdapter(getContext(), R.layout.news_item, news);
        news.clear();
        verticalScroll.setAdapter(newsAdapter);

        loadData();

        verticalScroll.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int i) {
            }

            @Override
            public void onScroll(AbsListView absListView, int i, int i1, int i2) {
                // Fires when the first visible position plus the visible count reaches one less
                // than the total. With rows 10 to 19 visible out of 21, for example, 10 + 10 >=
                // 20. It runs on every scroll callback, so loadData's guard is what keeps it to
                // one request.
                if (i + i1 >= i2 - 1) {
                    loadData();
                }
            }
        });

        return view;
    }

    public void setRequest(String request) {
        this.request = request;
    }

    private void loadData() {
        final ApiZvezdatv api = ApiZvezdatv.getInstance(getContext());

        DisposableSingleObserver observer = new DisposableSingleObserver<JSONObject>() {
            @Override
            public void onSuccess(JSONObject result) {
                // If the fragment was detached while the request ran, the result is dropped and no
                // UI is touched.
                if (getActivity() == null) {
                    return;
                }
                isOpening = false;
                ZvezdaApplication.hideProgressBar(getActivity());

                try {
                    JSONArray jsonArray = result.getJSONArray("result");

                    // Items are parsed into a separate list first, so a parse error partway
                    // through adds none of that page.
                    ArrayList<ArchiveItem> page = new ArrayList<>();
                    for (int i = 0; i < jsonArray.length(); i++) {
                        page.add(new ArchiveItem(jsonArray.getJSONObject(i)));

                    }
                    news.addAll(page);
                    newsAdapter.notifyDataSetChanged();

                    current_page++;
                    // The server's total count bounds paging: once news.size() reaches it,
                    // loadData sends nothing more.
                    newsAdapter.maxLength = result.getJSONObject("options").getInt("count");
                } catch (JSONException | ParseException e) {
                    e.printStackTrace();
                    ZvezdaApplication.hideProgressBar(getActivity());
                }
            }

            @Override
            public void onError(Throwable t) {
                ZvezdaApplication.hideProgressBar(getActivity());
                isOpening = false;
            }
        };

        // Loads only when no request is pending and either the total is unknown (0) or fewer items
        // than the total are held. With 40 of 57 held a request is sent; with 57 of 57 none is.
        if (!isOpening && (news.size() < newsAdapter.maxLength && newsAdapter.maxLength > 0 ||
                newsAdapter.maxLength == 0)) {
            isOpening = true;
            ZvezdaApplication.showProgressBar(getActivity());

            // Asks for 20 items of current_page and runs the call on the io scheduler.
            api.getNews(20, current_page)
                    .subscribeOn(Schedulers.io())
                    .subscribe(observer);
        }
    }

    /**
     * These interface callbacks have no role in the news feed and are left empty.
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
