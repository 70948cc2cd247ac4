/*
 * Shows a card for a single programme and a vertical list of EPG day rows, and scrolls its main
 * scroll view to a chosen row. Views are bound in onCreateView, and the day rows are rebuilt each
 * time the fragment resumes. fillLiveCard and updateScroll are public entry points that take the
 * item or list to show. isPlus, set through setIsPlus, switches the card's icon and header text.
 * The host must implement OnFragmentInteractionListener and must also be a MainActivity.
 */
package ru.pelvitra.zvezdatv.Fragments;

import android.content.Context;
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
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.bumptech.glide.Glide;

import java.util.ArrayList;
import java.util.Calendar;

import ru.pelvitra.zvezdatv.CustomViews.NonFocusingScrollView;
import ru.pelvitra.zvezdatv.Data.ArchiveItem;
import ru.pelvitra.zvezdatv.Data.Garbage;
import ru.pelvitra.zvezdatv.DataAdapters.EpgAdapter;
import ru.pelvitra.zvezdatv.DataAdapters.EpgDaysAdapter;
import ru.pelvitra.zvezdatv.MainActivity;
import ru.pelvitra.zvezdatv.R;

/**
 * Fragment showing the live card and the EPG day list.
 * Activities that contain this fragment must implement the
 * {@link OnFragmentInteractionListener} interface.
 */
public class LiveFragment extends Fragment{

    /**
     * Host activity as listener; set in onAttach and cleared in onDetach.
     */
    private OnFragmentInteractionListener mListener;
    @BindView(R.id.mainScreenScroll)
    NonFocusingScrollView mainScreenScroll;
    @BindView(R.id.currentCarouselName)
    TextView currentCarouselName;

    @BindView(R.id.currentLiveCard)
    RelativeLayout currentLiveCard;
    @BindView(R.id.liveIcon)
    ImageView liveIcon;
    @BindView(R.id.liveGenre)
    TextView liveGenre;
    @BindView(R.id.liveTitle)
    public TextView liveTitle;
    @BindView(R.id.liveDescription)
    TextView liveDescription;
    @BindView(R.id.liveAgeRating)
    TextView liveAgeRating;
    @BindView(R.id.liveMovieGenre)
    TextView liveMovieGenre;
    @BindView(R.id.live_bg)
    ImageView liveBG;
    @BindView(R.id.liveDatetime)
    TextView liveDatetime;

    @BindView(R.id.epgContainer)
    LinearLayout epgContainer;

    /**
     * When true, fillLiveCard uses the plus icon and a fixed header text instead of the on-air or
     * schedule variants.
     */
    public boolean isPlus = false;

    private ArrayList<ArchiveItem> epg;

    private EpgAdapter epgAdapter;
    private EpgDaysAdapter adapter;

    /**
     * Created in onCreateView on the thread that inflates the view. onPause drops every callback
     * and message still queued on it.
     */
    private Handler mHandler;

    private Runnable regainFocus;

    Runnable updateEPG;

    public void setIsPlus(boolean isPlus) {
        this.isPlus = isPlus;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_live, container, false);
        // Fills the @BindView fields. onResume and fillLiveCard depend on them being set first.
        ButterKnife.bind(this, view);
        mHandler = new Handler();
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Day data is rebuilt from the current time on every resume, before Garbage.epgDays is
        // read below.
        Garbage.formEPGDays(Calendar.getInstance());
        adapter = new EpgDaysAdapter(getActivity(), R.layout.epg_day_item, Garbage.epgDays);
        adapter.setFragment(this);
        // Clearing first keeps repeated resumes from stacking duplicate day rows.
        epgContainer.removeAllViews();
        if (Garbage.epgDays != null)
            for (int i = 0; i < Garbage.epgDays.size(); i++) {
                // The adapter serves only as a row factory. With a null convertView each day gets
                // a fresh view, and all rows are added to the LinearLayout at once instead of
                // being recycled.
                View item  = adapter.getView(i, null, epgContainer);
                epgContainer.addView(item);
            }
        ((MainActivity) getActivity()).showProgressBar();
    }

    @Override
    public void onPause() {
        super.onPause();
        mHandler.removeCallbacksAndMessages(null);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Attaching to a context that lacks the listener interface aborts with a RuntimeException.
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

    public void fillLiveCard(ArchiveItem item) {
        // Does nothing while the fragment has no activity, since the resources and Glide calls
        // below need one.
        if (LiveFragment.this.getActivity() != null) {
            if (isPlus)
                liveIcon.setImageDrawable(getResources().getDrawable(R.drawable.zvezda_plus_red));
            else
                liveIcon.setImageDrawable(getResources().getDrawable(R.drawable.on_air));
            liveGenre.setText(item.progtype);
            liveTitle.setText(item.title);
            liveDescription.setText(item.anons);
            liveAgeRating.setText(item.age);
            Calendar c_now = Calendar.getInstance();
            // Both bounds are inclusive. For an item from 10:00 to 11:00, a call at 10:30 or at
            // exactly 11:00 picks "Сейчас в эфире", while 11:01 picks "Программа передач". With
            // isPlus the header is the same either way.
            if (item.timestampStart <= c_now.getTimeInMillis() && item.timestampEnd >= c_now.getTimeInMillis()) {
                if (isPlus)
                    currentCarouselName.setText("Звезда плюс");
                else
                    currentCarouselName.setText("Сейчас в эфире");
            } else {
                if (isPlus)
                    currentCarouselName.setText("Звезда плюс");
                else
                    currentCarouselName.setText("Программа передач");
            }
            if (item.url.contains("news") || item.url.contains("programs")) {
                liveMovieGenre.setText(item.copyright);
            }
            if (item.url.contains("films")) {
                String value = "";
                if (!item.genre.equals(""))
                    value += item.genre + ", ";
                if (!item.country.equals(""))
                    value += item.country + ", ";
                value += item.year;
                liveMovieGenre.setText(value);
            }
            // Loads the 16x9 image as a bitmap into the background view asynchronously.
            Glide.with(getContext())
                    .load(item.image_16x9)
                    .asBitmap()
                    .into(liveBG);
            // A missing creation date hides the datetime line rather than leaving stale text in
            // it.
            if (item.date_create != null) {
                Calendar cal = Calendar.getInstance();
                cal.setTime(item.date_create);
                liveDatetime.setText(Garbage.calendarToDatetime(cal));
                liveDatetime.setVisibility(View.VISIBLE);
            } else {
                liveDatetime.setVisibility(View.GONE);
            }
        }
    }

    public void updateScroll(RecyclerView lastScrolledList) {
        // The default anchor is the view with id on_airItemLayout anywhere in the activity; a
        // given list replaces it with the list's parent.
        View anchor = getActivity().findViewById(R.id.on_airItemLayout);
        if (lastScrolledList != null)
            anchor = (View) lastScrolledList.getParent();
        float density = getResources().getDisplayMetrics().density;
        Log.e("UPDATE", "SCROLL");
        Log.e("UPDATE", "Anchor " + anchor.toString());
        Log.e("UPDATE", "ScrollY = " + String.valueOf(anchor.getScrollY()));
        Log.e("UPDATE", "OffsetTop = " + String.valueOf(Garbage.calculateTopOffset(anchor)));
        Log.e("UPDATE", "Top = " + String.valueOf(anchor.getTop()));
        Log.e("UPDATE", "Parent ScrollY = " + String.valueOf(epgContainer.getScrollY()));
        Log.e("UPDATE", "Parent OffsetTop = " + String.valueOf(Garbage.calculateTopOffset(epgContainer)));
        Log.e("UPDATE", "Parent Top = " + String.valueOf(epgContainer.getTop()));
        // Sums getTop of the anchor and of each ancestor up to the scroll view's content child,
        // giving the anchor's y inside the scrolled content. For example, an anchor at top 40
        // inside a row at top 300 gives 340. If the content child is never reached, the sum runs
        // up to the view root.
        int top = 0;
        for (View v = anchor; v != null && v != mainScreenScroll.getChildAt(0);
             v = v.getParent() instanceof View ? (View) v.getParent() : null)
            top += v.getTop();
        // Smooth-scrolls so the anchor's top meets the top of the scroll view.
        mainScreenScroll.smoothScrollTo(0, top);
    }
}
