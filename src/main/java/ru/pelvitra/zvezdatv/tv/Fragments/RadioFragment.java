/*
 * Shows a TV screen for a live radio stream: one focusable button starts or stops playback, and a
 * title shows the programme on air. Pressing the button asks ApiZvezdatv for the stream URL and
 * hands it to an AudioPlayer, which starts itself once prepared. The player's state changes switch
 * the button icon and the keep-screen-on flag. The title comes from an EPG request, and a handler
 * tick each second re-requests the EPG once the held episode's end time has passed. The player is
 * created in onResume and stopped and released in onPause, which also stops the tick.
 */
package ru.pelvitra.zvezdatv.tv.Fragments;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.devbrackets.android.exomedia.AudioPlayer;
import com.devbrackets.android.exomedia.core.state.PlaybackState;
import com.devbrackets.android.exomedia.core.state.PlaybackStateListener;
import com.devbrackets.android.exomedia.listener.OnPreparedListener;
import com.devbrackets.android.exomedia.ui.widget.VideoView;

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
import ru.pelvitra.zvezdatv.common.Fragments.OnFragmentInteractionListener;
import ru.pelvitra.zvezdatv.tv.MainActivity;

public class RadioFragment extends Fragment {

    private OnFragmentInteractionListener mListener;
    /**
     * Created in onCreateView; it runs the one-second tick and the deferred focus request, and
     * onPause drops all its pending posts.
     */
    private Handler mHandler;
    TextView liveTitle;
    TextView liveButtonText;
    ImageView liveButtonIcon;
    LinearLayout liveButton;
    VideoView liveView;
    MediaPlayer mediaPlayer;
    AudioPlayer audioPlayer;
    /**
     * Episode whose title is shown; it is replaced only when an EPG response selects one, and
     * otherwise keeps its old value across refreshes.
     */
    private ArchiveItem currentEpisode;
    /**
     * Filled by each updateTitle response and cleared before every request.
     */
    private ArrayList<ArchiveItem> radioEgp;

    /**
     * Reposts itself every 1000 ms. When the held episode's date_end lies before now, it asks for
     * a fresh EPG. That condition stays true until a response picks a later episode, so a request
     * goes out on each tick until then.
     */
    Runnable progress = new Runnable() {
        @Override
        public void run() {
            Calendar curDate = Calendar.getInstance();
            if (currentEpisode != null && currentEpisode.date_end.before(curDate.getTime())) {
                updateTitle();
            }
            mHandler.postDelayed(progress, 1000);
        }
    };

    public RadioFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View fragmentView = inflater.inflate(R.layout.fragment_radio, container, false);

        liveButton = fragmentView.findViewById(R.id.liveButton);
        liveButtonText = fragmentView.findViewById(R.id.live_button_text);
        liveButtonIcon = fragmentView.findViewById(R.id.live_button_icon);
        liveTitle = fragmentView.findViewById(R.id.liveTitle);
        liveView = fragmentView.findViewById(R.id.liveView);

        mHandler = new Handler();

        // On focus, the button is recorded as the activity's last fragment focus so it can be
        // restored, the side menu is collapsed, and the focused background is swapped in.
        liveButton.setOnFocusChangeListener((View v, boolean hasFocus) -> {
            if (hasFocus) {
                ((MainActivity)getContext()).lastFragmentFocus = liveButton;
                ((MainActivity)getContext()).minimizeMenu();
                liveButton.setBackground(getResources().getDrawable(R.drawable.button_focus));
            } else {
                liveButton.setBackground(getResources().getDrawable(R.drawable.button_normal));
            }
        });

        // Up and down are consumed so focus stays on the button. Left returns focus to the last
        // focused menu item, or to menu child 8 (radio) if none was recorded.
        liveButton.setOnKeyListener((View v, int keyCode, KeyEvent event) -> {
            // Only key-down is handled; the matching key-up events fall through and return false.
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) return true;
                if (keyCode == KeyEvent.KEYCODE_DPAD_UP) return true;
                if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
                    if (((MainActivity) getActivity()).lastMenuFocus != null) {
                        ((MainActivity) getActivity()).lastMenuFocus.requestFocus();
                    } else {
                        ((MainActivity) getActivity()).menuArray.getChildAt(8)
                                .requestFocus();
                    }
                    return true;
                }
            }
            return false;
        });

        liveButton.setOnClickListener((View v) -> {
            // Works as a toggle. Stopping resets the label, while starting fetches the stream URL
            // and refreshes the title; playback itself begins later, in onPrepared.
            if (audioPlayer.isPlaying()) {
                audioPlayer.stop();
                liveButtonText.setText("Слушать");
            } else {
                startRadioStream();
                updateTitle();
            }
        });

        radioEgp = new ArrayList<>();
        // Starts the tick chain; onResume removes and re-posts it, so only one chain runs.
        mHandler.post(progress);
        updateTitle();
        // Posted so that focus is requested after the inflated view has been returned and
        // attached.
        mHandler.post(() -> {
            liveButton.requestFocus();
        });
        return fragmentView;
    }

    private void updateTitle() {
        // Cleared before the request is sent; the response appends to this same list.
        radioEgp.clear();
        ApiZvezdatv api = ApiZvezdatv.getInstance(getContext());
        DisposableSingleObserver<JSONObject> observer = new DisposableSingleObserver<JSONObject>() {
            @Override
            public void onSuccess(JSONObject response) {
                // A null activity means the fragment was detached before the response arrived, so
                // the views are left alone.
                if (RadioFragment.this.getActivity() == null) {
                    return;
                }
                try {
                    JSONArray episodesJson = response.getJSONArray("result");
                    for (int i = 0; i < episodesJson.length(); i++) {
                        JSONObject episode = episodesJson.getJSONObject(i);
                        radioEgp.add(new ArchiveItem(episode));
                    }
                    // With several entries, the last one that spans now (published before it,
                    // ending after it) wins, because the loop does not break. For example, of
                    // entries 1 to 3 where only entry 2 spans the current time, entry 2 is chosen.
                    // A single entry is taken without checking its times, and an empty list leaves
                    // currentEpisode unchanged.
                    if (radioEgp.size() > 1) {
                        Calendar todayCal = Calendar.getInstance();
                        for (int i = 0; i < radioEgp.size(); i++) {
                            if (radioEgp.get(i).date_end.after(todayCal.getTime())
                                    && radioEgp.get(i).date_published.before(todayCal.getTime())) {
                                currentEpisode = radioEgp.get(i);
                            }
                        }
                    } else if (radioEgp.size() > 0) {
                        currentEpisode = radioEgp.get(0);
                    }
                    if (currentEpisode != null) {
                        // An empty title falls back to the episode's text field.
                        if (currentEpisode.title.equals("")) {
                            liveTitle.setText(currentEpisode.text);
                        } else {
                            liveTitle.setText(currentEpisode.title);
                        }
                    }
                } catch (JSONException | ParseException e) {
                    // A parse failure skips the selection, so the shown title stays as it was.
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(Throwable e) {

            }
        };
        api.getRadioEPG()
                .subscribeOn(Schedulers.io())
                .subscribe(observer);
    }

    /**
     * Shows the activity's progress bar and fetches the live stream description. Success, a JSON
     * failure and a request error each hide the bar again while an activity is attached.
     */
    private void startRadioStream() {
        ApiZvezdatv api = ApiZvezdatv.getInstance(getContext());
        ((MainActivity) getActivity()).showProgressBar();
        DisposableSingleObserver<JSONObject> observer = new DisposableSingleObserver<JSONObject>() {
            @Override
            public void onSuccess(JSONObject response) {
                if (getActivity() == null) {
                    return;
                }
                try {
                    JSONObject result = response.getJSONObject("result");
                    String broadcastUrl = result.getString("broadcast_url");
                    Log.e("RADIO", broadcastUrl.substring(0, broadcastUrl.length()));
                    // The scheme is rewritten from https to http before parsing. Playback begins
                    // only when the player reports prepared, through the listener set in onResume.
                    audioPlayer.setMedia(Uri.parse(broadcastUrl.replace("https:", "http:")));
                    ((MainActivity) getActivity()).hideProgressBar();
                } catch (JSONException e) {
                    e.printStackTrace();
                    ((MainActivity) getActivity()).hideProgressBar();
                }
            }

            @Override
            public void onError(Throwable e) {
                if (getActivity() != null) {
                    ((MainActivity) getActivity()).hideProgressBar();
                }
            }
        };
        api.getRadioStream()
                .subscribeOn(Schedulers.io())
                .subscribe(observer);
    }

    @Override
    public void onResume() {
        super.onResume();
        // A fresh player is built on every resume because onPause releases the previous one.
        audioPlayer = new AudioPlayer(getContext());
        audioPlayer.setOnPreparedListener(new OnPreparedListener() {
            @Override
            public void onPrepared() {
                audioPlayer.start();
            }
        });
        audioPlayer.setPlaybackStateListener(new PlaybackStateListener() {
            @Override
            public void onPlaybackStateChange(PlaybackState playbackState) {
                // Only PLAYING shows the stop icon and keeps the screen on. Every other state
                // shows the play icon and lets the screen saver run again.
                if (playbackState.equals(PlaybackState.PLAYING)) {
                    liveButtonIcon.setImageDrawable(getResources().getDrawable(R.drawable.stop));
                    // запрещаем скринсейвер во время просмотра
                    if (getActivity() != null) {
                        getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    }
                } else {
                    liveButtonIcon.setImageDrawable(getResources().getDrawable(R.drawable.play));
                    // разрешаем скринсейвер после просмотра
                    if (getActivity() != null) {
                        getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    }
                }
            }
        });
        // Resets the label, since any earlier playback ended when the old player was released.
        liveButtonText.setText("Слушать");
        // Removing first keeps a single tick chain when onCreateView has already posted one.
        mHandler.removeCallbacks(progress);
        mHandler.post(progress);
    }

    @Override
    public void onPause() {
        super.onPause();
        // After release, audioPlayer must not be used until onResume replaces it.
        audioPlayer.stop();
        audioPlayer.release();
        // разрешаем скринсейвер после просмотра
        if (getActivity() != null) {
            getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
        // A null token drops every pending post on this handler, both the tick and any queued
        // focus request.
        mHandler.removeCallbacksAndMessages(null);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must implement the listener; any other host fails at attach with a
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

}
