/*
 * Shows a horizontal, paged row of news items and a detail card for the chosen item. onCreateView
 * binds the views and creates an empty list that it shares with an ArchiveItemAdapter set up for
 * "news/". onResume starts the first load when that list is empty. uploadMore then appends the
 * parsed page, advances the adapter's page counter and polls every 50 ms until the row at the
 * adapter's current_position can take focus. The adapter is handed this fragment as its callback,
 * and fillArchiveCard copies an item's fields into the card. The host must implement
 * OnFragmentInteractionListener and be a MainActivity, since both casts are unchecked.
 */
package ru.pelvitra.zvezdatv.Fragments;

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
import ru.pelvitra.zvezdatv.Data.Garbage;
import ru.pelvitra.zvezdatv.DataAdapters.ArchiveItemAdapter;
import ru.pelvitra.zvezdatv.MainActivity;
import ru.pelvitra.zvezdatv.R;

public class NewsFragment extends Fragment implements ArchiveInteractionInterface {

    /**
     * Holds the paging state (current_page, current_position, maxLength) that uploadMore reads and
     * advances after each successful response.
     */
    ArchiveItemAdapter adapterNews;

    @BindView(R.id.mainScreenScroll) NonFocusingScrollView mainScreenScroll;
    @BindView(R.id.currentArchiveItemCard) RelativeLayout currentArchiveItemCard;
    @BindView(R.id.currentCarouselLayout) LinearLayout currentCarouselLayout;
    @BindView(R.id.currentCarouselIcon) ImageView currentCarouselIcon;
    @BindView(R.id.currentCarouselName) TextView currentCarouselName;
    @BindView(R.id.archiveGenre) TextView archiveGenre;
    @BindView(R.id.archiveTitle) TextView archiveTitle;
    @BindView(R.id.archiveDescription) TextView archiveDescription;
    @BindView(R.id.archiveAgeRating) TextView archiveAgeRating;
    @BindView(R.id.archiveMovieGenre) TextView archiveMovieGenre;
    @BindView(R.id.card_bg) ImageView cardBG;
    @BindView(R.id.horizontalScroll) RecyclerView newsRecyclerView;
    /**
     * The same instance is held by the adapter, so appending here followed by notifyDataSetChanged
     * is how new rows appear; an empty list in onResume means nothing has loaded yet.
     */
    private ArrayList<ArchiveItem> news;
    @BindView(R.id.archiveDatetime) TextView archiveDatetime;
    private Handler mHandler;
    /**
     * Kept in a field so the runnable can repost itself by reference from inside run().
     */
    private Runnable regainFocus;
    /**
     * Set in onAttach and cleared in onDetach; nothing else in this class reads it.
     */
    private OnFragmentInteractionListener mListener;

    public NewsFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_news, container, false);
        // Fills every @BindView field through NewsFragment_ViewBinding; it must come before
        // newsRecyclerView is used below.
        ButterKnife.bind(this, view);

        // настройка списка архива
        LinearLayoutManager llm = new LinearLayoutManager(getContext());
        llm.setOrientation(LinearLayoutManager.HORIZONTAL);
        newsRecyclerView.setLayoutManager(llm);
        news = new ArrayList<>();
        // The adapter gets the list by reference and this fragment as its
        // ArchiveInteractionInterface; type and request URL are set before the adapter is
        // attached.
        adapterNews = new ArchiveItemAdapter(getContext(), news, (ArchiveInteractionInterface) this, newsRecyclerView);
        adapterNews.setType("news");
        adapterNews.setRequestURL("news/");
        newsRecyclerView.setAdapter(adapterNews);

        mHandler = new android.os.Handler();

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Loads only when empty, so resuming with data already present does not fetch again; news
        // is rebuilt in onCreateView, so a recreated view starts empty and loads once more.
        if (news.size() == 0) {
            ((MainActivity)getActivity()).showProgressBar();
            uploadMore();
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Fails fast at attach time when the host context lacks the listener interface.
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
        // The null token removes every pending callback, including a queued regainFocus, before
        // the view is torn down.
        mHandler.removeCallbacksAndMessages(null);
        super.onDestroyView();
    }

    @Override
    public void fillArchiveCard(ArchiveItem currentProgram, boolean doAutoPlay, String segmentNumber, int contentID) {
        archiveGenre.setText(currentProgram.parent_title);
        archiveTitle.setText(currentProgram.title);
        archiveDescription.setText(currentProgram.anons);
        archiveAgeRating.setText(currentProgram.age);
        archiveMovieGenre.setText(currentProgram.copyright);
        Glide.with(this)
                .load(currentProgram.image_16x9)
                .asBitmap()
                .into(cardBG);
        // Without date_create the label is GONE rather than blank, so it takes no space in the
        // card.
        if (currentProgram.date_create != null) {
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(currentProgram.date_create);
            archiveDatetime.setText(Garbage.calendarToDatetime(calendar));
            archiveDatetime.setVisibility(View.VISIBLE);
        } else {
            archiveDatetime.setVisibility(View.GONE);
        }
    }

    /**
     * Left empty: this fragment acts only through fillArchiveCard and the no-argument uploadMore.
     */
    @Override
    public void fillArchiveCardProg(ArchiveItem currentProgram, boolean doAutoPlay, String segmentNumber, int contentID) {

    }

    @Override
    public void showCurrentProgram(ArchiveItem currentProgram) {

    }

    @Override
    public void updateScroll(RecyclerView rv) {

    }

    @Override
    public void uploadMore(ArchiveItem item) {

    }

    @Override
    public void uploadMore() {
        // Asks for 20 items of page adapterNews.current_page; the page only moves forward after a
        // response parses fully.
        ApiZvezdatv api = ApiZvezdatv.getInstance(getContext());
        DisposableSingleObserver<JSONObject> cldso = new DisposableSingleObserver<JSONObject>() {
            @Override
            public void onSuccess(JSONObject jsonObject) {
                // A response arriving after the fragment lost its activity is dropped, leaving the
                // list and page unchanged.
                if (getActivity() == null) return;
                ((MainActivity)getActivity()).hideProgressBar();
                try {
                    // If any element fails to parse, the loop stops with earlier items already
                    // appended, and the notify, page increment and count update below are skipped.
                    JSONArray items = jsonObject.getJSONArray("result");
                    for (int i = 0; i < items.length(); i++) {
                        news.add(new ArchiveItem(items.getJSONObject(i)));
                    }
                    adapterNews.notifyDataSetChanged();
                    // Incremented only here, so a page number p that succeeds makes the next call
                    // request p + 1.
                    adapterNews.current_page += 1;
                    // Stores the total from options.count into the adapter.
                    adapterNews.maxLength = jsonObject.getJSONObject("options").getInt("count");

                    // retry until the view holder for the current position is laid out
                    regainFocus = new Runnable() {
                        @Override
                        public void run() {
                            if (getView() == null) return;
                            // Returns null until the row at that position has been laid out after
                            // the data change.
                            if (newsRecyclerView.findViewHolderForAdapterPosition(adapterNews.current_position) != null) {
                                newsRecyclerView.findViewHolderForAdapterPosition(adapterNews.current_position).itemView.requestFocus();
                            } else {
                                // Reposts itself every 50 ms and stops once the holder at
                                // current_position exists and gets focus, or the view is gone.
                                mHandler.postDelayed(regainFocus, 50);
                            }
                        }
                    };

                    // The first attempt is delayed too, giving the list a layout pass before focus
                    // is requested.
                    mHandler.postDelayed(regainFocus, 50);
                } catch (JSONException e) {
                    e.printStackTrace();
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(Throwable e) {
                // Only hides the progress bar; since current_page is untouched, a later uploadMore
                // asks for the same page again.
                if (getActivity() == null) return;
                ((MainActivity)getActivity()).hideProgressBar();
            }
        };

        // The request is subscribed on the io scheduler, and the returned disposable is not kept.
        api.getNews(20, adapterNews.current_page).subscribeOn(Schedulers.io()).subscribe(cldso);
    }
}
