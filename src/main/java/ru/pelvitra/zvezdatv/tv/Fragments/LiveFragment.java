/*
 * Shows the live-broadcast screen: a card describing one ArchiveItem above a column of EPG day
 * views. onResume rebuilds the day column from Garbage.epgDays through an EpgDaysAdapter that is
 * given this fragment, then shows the activity's progress bar. fillLiveCard fills the card, and
 * updateScroll scrolls the outer NonFocusingScrollView to a chosen view. The host must implement
 * OnFragmentInteractionListener, and onPause drops everything posted to this fragment's Handler.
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
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;

import java.util.ArrayList;
import java.util.Calendar;

import ru.pelvitra.zvezdatv.R;
import ru.pelvitra.zvezdatv.common.Data.ArchiveItem;
import ru.pelvitra.zvezdatv.common.Data.Garbage;
import ru.pelvitra.zvezdatv.common.Fragments.OnFragmentInteractionListener;
import ru.pelvitra.zvezdatv.tv.CustomViews.NonFocusingScrollView;
import ru.pelvitra.zvezdatv.tv.DataAdapters.EpgAdapter;
import ru.pelvitra.zvezdatv.tv.DataAdapters.EpgDaysAdapter;
import ru.pelvitra.zvezdatv.tv.MainActivity;

public class LiveFragment extends Fragment {

    private OnFragmentInteractionListener mListener;

    private EpgAdapter epgAdapter;
    private EpgDaysAdapter adapter;


    /**
     * Set through setIsPlus. It chooses the icon and heading that fillLiveCard shows.
     */
    public boolean isPlus = false;
    public TextView liveTitle;

    public void setIsPlus(boolean isPlus) {
        this.isPlus = isPlus;
    }

    NonFocusingScrollView mainScreenScroll;
    LinearLayout epgContainer;
    ImageView liveIcon, liveBG;
    TextView currentCarouselName, liveGenre, liveDescription, liveAgeRating, liveMovieGenre, liveDatetime;
    RelativeLayout currentLiveCard;


    private ArrayList<ArchiveItem> epg;

    Runnable updateEPG;
    private Handler mHandler;
    private Runnable regainFocus;


    public LiveFragment() {

    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_live, container, false);

        mainScreenScroll = v.findViewById(R.id.mainScreenScroll);
        currentCarouselName = v.findViewById(R.id.currentCarouselName);
        currentLiveCard = v.findViewById(R.id.currentLiveCard);
        liveIcon = v.findViewById(R.id.liveIcon);
        liveGenre = v.findViewById(R.id.liveGenre);
        liveTitle = v.findViewById(R.id.liveTitle);
        liveDescription = v.findViewById(R.id.liveDescription);
        liveAgeRating = v.findViewById(R.id.liveAgeRating);
        liveMovieGenre = v.findViewById(R.id.liveMovieGenre);
        liveBG = v.findViewById(R.id.live_bg);
        liveDatetime = v.findViewById(R.id.liveDatetime);
        epgContainer = v.findViewById(R.id.epgContainer);


        // Bound to the Looper of the thread running onCreateView; onPause clears it.
        mHandler = new Handler();


        return v;
    }

    @Override
    public void onResume() {
        super.onResume();

        // The day list is rebuilt from the current time on each resume, and Garbage.epgDays is
        // read afterwards.
        Garbage.formEPGDays(Calendar.getInstance());

        adapter = new EpgDaysAdapter(getActivity(), R.layout.epg_day_item, Garbage.epgDays);
        adapter.setFragment(this);
        // The old day views are removed first, so repeated resumes don't stack duplicate rows.
        epgContainer.removeAllViews();
        if (Garbage.epgDays != null) {
            for (int i = 0; i < Garbage.epgDays.size(); i++) {
                // Passing null as convertView makes the adapter supply a view for each day rather
                // than reuse one.
                View item = adapter.getView(i, null, epgContainer);
                epgContainer.addView(item);
            }
        }

        ((MainActivity) getActivity()).showProgressBar();

    }

    @Override
    public void onPause() {
        super.onPause();
        // A null token removes every pending callback and message on this Handler.
        mHandler.removeCallbacksAndMessages(null);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Attaching to a context that does not implement the listener fails at once with a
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



    public void fillLiveCard(ArchiveItem item) {
        // Returns without changes once the fragment has no activity, since getResources() and the
        // views below depend on it.
        if (getActivity() == null) return;
        if (isPlus)
            liveIcon.setImageDrawable(getResources().getDrawable(R.drawable.zvezda_plus_red));
        else
            liveIcon.setImageDrawable(getResources().getDrawable(R.drawable.on_air));
        liveGenre.setText(item.progtype);
        liveTitle.setText(item.title);
        liveDescription.setText(item.anons);
        liveAgeRating.setText(item.age);
        Calendar now = Calendar.getInstance();

        // Both bounds are inclusive. For example, an item running from 10:00 to 11:00 counts as on
        // air at exactly 11:00. With isPlus, the heading is the same in both branches.
        if (item.timestampStart <= now.getTimeInMillis() && item.timestampEnd >= now.getTimeInMillis()) {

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
            String result = "";
            if (!item.genre.equals(""))
                result += item.genre + ", ";
            if (!item.country.equals(""))
                result += item.country + ", ";
            result += item.year;
            liveMovieGenre.setText(result);
        }

        Glide.with(getContext())
                .load(item.image_16x9)
                .into(liveBG);
        // Without a creation date, the date line is hidden instead of keeping the previous item's
        // text.
        if (item.date_create != null) {
            Calendar current = Calendar.getInstance();
            current.setTime(item.date_create);
            liveDatetime.setText(Garbage.calendarToDatetime(current));
            liveDatetime.setVisibility(View.VISIBLE);
        } else
            liveDatetime.setVisibility(View.GONE);
    }

    /**
     * By default it scrolls to the activity's on_airItemLayout. When a RecyclerView is given, it
     * scrolls to that list's parent instead. The y used is the target's getTop(), which is
     * measured from its own parent.
     */
    public void updateScroll(RecyclerView rv) {
        float scale = getResources().getDisplayMetrics().density;

        View view = getActivity().findViewById(R.id.on_airItemLayout);
        if(rv!=null)
            view = (View) rv.getParent();


        mainScreenScroll.smoothScrollTo(0, view.getTop());
    }


}
