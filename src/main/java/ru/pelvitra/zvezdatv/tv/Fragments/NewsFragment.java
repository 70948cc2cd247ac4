/*
 * Shows a paged, sideways-scrolling row of news items on a TV screen, with a detail card above it
 * that fillArchiveCard fills. onCreateView builds the RecyclerView and an ArchiveItemAdapter over
 * the news list. onResume starts the first load only while that list is empty. Each uploadMore
 * call appends a page of 20 results, advances the adapter's page counter and stores the server's
 * total count. After every page a Runnable posted on mHandler keeps trying to give focus back to
 * the adapter's current_position, and onDestroyView drops any such pending posts.
 */
package ru.pelvitra.zvezdatv.tv.Fragments;

import android.content.Context;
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
import ru.pelvitra.zvezdatv.common.Data.Garbage;
import ru.pelvitra.zvezdatv.common.Fragments.OnFragmentInteractionListener;
import ru.pelvitra.zvezdatv.tv.CustomViews.NonFocusingScrollView;
import ru.pelvitra.zvezdatv.tv.DataAdapters.ArchiveItemAdapter;
import ru.pelvitra.zvezdatv.tv.MainActivity;

/**
 * Of the ArchiveInteractionInterface callbacks, only fillArchiveCard and uploadMore() do work
 * here; the others have empty bodies.
 */
public class NewsFragment extends Fragment implements ArchiveInteractionInterface {

    /**
     * The same list object is passed to adapterNews. uploadMore appends to it and then notifies
     * the adapter. An empty list means no page has loaded yet.
     */
    private ArrayList<ArchiveItem> news;
    ArchiveItemAdapter adapterNews;

    RecyclerView newsRecyclerView;

    NonFocusingScrollView mainScreenScroll;
    RelativeLayout currentArchiveItemCard;

    LinearLayout currentCarouselLayout;
    ImageView currentCarouselIcon;
    TextView currentCarouselName, archiveGenre, archiveTitle, archiveDescription, archiveAgeRating, archiveMovieGenre, archiveDatetime;
    ImageView cardBG;
    private OnFragmentInteractionListener mListener;

    /**
     * Created in onCreateView, on the thread that builds the view, so the focus retries run there.
     */
    private Handler mHandler;
    /**
     * Holds the newest focus-retry task. The task re-posts whatever this field holds when it runs.
     */
    private Runnable regainFocus;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_news, container, false);

        mainScreenScroll = view.findViewById(R.id.mainScreenScroll);
        currentArchiveItemCard = view.findViewById(R.id.currentArchiveItemCard);
        currentCarouselLayout = view.findViewById(R.id.currentCarouselLayout);
        currentCarouselIcon = view.findViewById(R.id.currentCarouselIcon);
        currentCarouselName = view.findViewById(R.id.currentCarouselName);
        archiveGenre = view.findViewById(R.id.archiveGenre);
        archiveTitle = view.findViewById(R.id.archiveTitle);
        archiveDescription = view.findViewById(R.id.archiveDescription);
        archiveAgeRating = view.findViewById(R.id.archiveAgeRating);
        archiveMovieGenre = view.findViewById(R.id.archiveMovieGenre);
        cardBG = view.findViewById(R.id.card_bg);
        newsRecyclerView = view.findViewById(R.id.horizontalScroll);
        archiveDatetime = view.findViewById(R.id.archiveDatetime);

        // The horizontal orientation makes the news row scroll sideways. The adapter's type,
        // request path and blockScrollDown are set before it is attached.
        LinearLayoutManager llManager = new LinearLayoutManager(getContext());
        llManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        newsRecyclerView.setLayoutManager(llManager);
        news = new ArrayList<>();
        adapterNews = new ArchiveItemAdapter(getContext(), news, this, newsRecyclerView);
        adapterNews.setType("news");
        adapterNews.setRequestURL("news/");
        adapterNews.setBlockScrollDown(true);
        newsRecyclerView.setAdapter(adapterNews);
        mHandler = new Handler();
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Only an empty list starts a load, so resuming with items already present neither fetches
        // again nor shows the progress bar.
        if (news.size() == 0) {
            ((MainActivity) getActivity()).showProgressBar();
            uploadMore();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // A null token removes every pending post, which ends any focus retry loop before it can
        // touch views of the destroyed layout.
        mHandler.removeCallbacksAndMessages(null);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must implement the listener; any other context fails at attach time with a
        // RuntimeException.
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
    public void updateScroll(RecyclerView caller) {

    }

    @Override
    public void fillArchiveCard(ArchiveItem item, boolean isProgram, String carouselName, int carouselIcon) {
        archiveGenre.setText(item.parent_title);
        archiveTitle.setText(item.title);
        archiveDescription.setText(item.anons);
        archiveAgeRating.setText(item.age);
        archiveMovieGenre.setText(item.copyright);
        Glide.with(this).load(item.image_16x9).into(cardBG);
        // With no creation date the datetime line is set GONE rather than left blank. Otherwise
        // the date is formatted through Garbage.calendarToDatetime.
        if (item.date_create != null) {
            Calendar itemTime = Calendar.getInstance();
            itemTime.setTime(item.date_create);
            archiveDatetime.setText(Garbage.calendarToDatetime(itemTime));
            archiveDatetime.setVisibility(View.VISIBLE);
        } else
            archiveDatetime.setVisibility(View.GONE);
    }

    @Override
    public void fillArchiveCardProg(ArchiveItem item, boolean isProgram, String carouselName, int carouselIcon) {}

    @Override
    public void uploadMore(ArchiveItem item) {}

    @Override
    public void showCurrentProgram(ArchiveItem item) {}

    @Override
    public void uploadMore() {
        // Requests 20 items at adapterNews.current_page, subscribed on the io scheduler. As with
        // any Single, exactly one of onSuccess or onError runs.
        ApiZvezdatv apiZvezdatv = ApiZvezdatv.getInstance(getContext());
        DisposableSingleObserver<JSONObject> d = new DisposableSingleObserver<JSONObject>() {
            @Override
            public void onSuccess(JSONObject response) {
                // A null activity means the fragment was detached before the reply came, so the
                // reply is dropped and the list stays as it was.
                if (getActivity() == null)
                    return;
                ((MainActivity) getActivity()).hideProgressBar();
                try {
                    // Items are appended, not replaced, so pages pile up. If a JSON or parse error
                    // happens partway, the items already added stay, but the adapter is not
                    // notified and current_page is not advanced.
                    JSONArray jArr = response.getJSONArray("result");
                    for (int i = 0; i < jArr.length(); i++) {
                        news.add(new ArchiveItem(jArr.getJSONObject(i)));
                    }
                    adapterNews.notifyDataSetChanged();
                    // current_page moves only after a successful parse, so after a failure the
                    // next uploadMore call asks for the same page again.
                    adapterNews.current_page++;
                    // maxLength is overwritten from options.count on every page, so the latest
                    // response wins.
                    adapterNews.maxLength = response.getJSONObject("options").getInt("count");
                    // retry until the focused item's view holder has been laid out
                    regainFocus = new Runnable() {
                        @Override
                        public void run() {
                            // Example: with 40 items and current_position 25, a row not yet laid
                            // out gives null and the task posts itself again. With
                            // current_position 40 or more it stops without focusing anything.
                            if (newsRecyclerView.findViewHolderForAdapterPosition(adapterNews.current_position) != null) {
                                newsRecyclerView.findViewHolderForAdapterPosition(adapterNews.current_position).itemView.requestFocus();
                            } else if (adapterNews.current_position < adapterNews.getItemCount()) {
                                // Each attempt re-posts itself every 50 ms, while the position is
                                // in the list, until the holder exists.
                                mHandler.postDelayed(regainFocus, 50);
                            }
                        }
                    };
                    // The first attempt waits 50 ms after notifyDataSetChanged so the RecyclerView
                    // can lay out the new rows.
                    mHandler.postDelayed(regainFocus, 50);
                } catch (JSONException | ParseException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(Throwable e) {
                // A failure only hides the progress bar; nothing is retried here.
                if (getActivity() == null)
                    return;
                ((MainActivity) getActivity()).hideProgressBar();
            }
        };
        apiZvezdatv.getNews(20, adapterNews.current_page).subscribeOn(Schedulers.io()).subscribe(d);
    }
}
