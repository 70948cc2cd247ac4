/*
 * Plays a live radio stream and shows the title of the programme now on air, on a TV-style screen
 * driven by one focusable button. A click on the button either stops and resets the MediaPlayer,
 * or asks the API for the stream URL and prepares the player asynchronously; the prepared callback
 * then starts playback and switches the button to its stop state. The title comes from a separate
 * EPG request that picks the episode covering the current time. A Handler loop checks each second
 * whether that episode has ended and refetches the EPG if so. onPause stops the player and the
 * loop, onResume restarts the loop, and onDestroyView releases the player.
 */
package ru.pelvitra.zvezdatv.Fragments;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.devbrackets.android.exomedia.AudioPlayer;
import com.devbrackets.android.exomedia.ui.widget.VideoView;

import io.reactivex.observers.DisposableSingleObserver;
import io.reactivex.schedulers.Schedulers;

import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.pelvitra.zvezdatv.ApiZvezdatv;
import ru.pelvitra.zvezdatv.Data.ArchiveItem;
import ru.pelvitra.zvezdatv.MainActivity;
import ru.pelvitra.zvezdatv.R;

public class RadioFragment extends Fragment {

    AudioPlayer audioPlayer;
    /**
     * Created in onCreateView on the main thread, so posted runnables run there; it carries both
     * the once-a-second poll and the deferred focus request.
     */
    private Handler mHandler;
    private OnFragmentInteractionListener mListener;
    @BindView(R.id.liveButton) LinearLayout liveButton;
    @BindView(R.id.live_button_text) TextView liveButtonText;
    @BindView(R.id.live_button_icon) ImageView liveButtonIcon;
    @BindView(R.id.liveTitle) TextView liveTitle;
    @BindView(R.id.liveView)
    VideoView liveView;

    /**
     * Created in every onCreateView, reset in onPause and released in onDestroyView, so one
     * instance lives per view.
     */
    MediaPlayer mediaPlayer;
    
    /**
     * Refilled from scratch on each updateTitle call, so it only holds the latest EPG response.
     */
    private ArrayList<ArchiveItem> radioEgp;
    /**
     * Kept across refetches: if no EPG item covers the current time, the previous episode stays
     * selected and the title is left unchanged.
     */
    private ArchiveItem currentEpisode;

    public RadioFragment() {}

    @Override
    public void onCreate(Bundle savedInstanceState) { super.onCreate(savedInstanceState); }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_radio, container, false);

        ButterKnife.bind(this, view);
        mHandler = new Handler();
        // On focus, records the button as MainActivity's lastFragmentFocus and collapses the side
        // menu; the background drawable follows the focus state.
        liveButton.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (hasFocus) {
                    ((MainActivity) getContext()).lastFragmentFocus = liveButton;
                    ((MainActivity) getContext()).minimizeMenu();
                    liveButton.setBackground(getResources().getDrawable(R.drawable.button_focus));
                } else {
                    liveButton.setBackground(getResources().getDrawable(R.drawable.button_normal));
                }
            }
        });
        // Up and down are consumed so focus cannot leave the button vertically, and left sends
        // focus to child 9 of the activity's menu; key-up events and other keys return false for
        // default handling, which includes the click on select.
        liveButton.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (event.getAction() == KeyEvent.ACTION_DOWN)
                {
                    switch (keyCode)
                    {
                        case KeyEvent.KEYCODE_DPAD_DOWN:
                            return true;
                        case KeyEvent.KEYCODE_DPAD_UP:
                            return true;
                        case KeyEvent.KEYCODE_DPAD_LEFT:
                            ((MainActivity)(getActivity())).menuArray.getChildAt(9).requestFocus();
                            return true;
                    }

                }

                return false;
            }
        });
        liveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // isPlaying is false while a stream is still preparing, so a second click in that
                // window starts another request; startRadioStream resets the player before setting
                // the new source.
                if (mediaPlayer.isPlaying()) {
                    mediaPlayer.stop();
                    // reset after stop returns the player to the idle state, the only state in
                    // which setDataSource is accepted on the next start.
                    mediaPlayer.reset();
                    liveButtonText.setText("Слушать");
                    liveButtonIcon.setImageDrawable(getResources().getDrawable(R.drawable.play));
                } else {
                    startRadioStream();

                    updateTitle();
                }
            }
        });
        
        radioEgp = new ArrayList<>();

        // Starts the end-of-episode poll; onResume removes and re-posts it, so only one loop runs.
        mHandler.post(progress);

        mediaPlayer = new MediaPlayer();
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        // Runs once prepareAsync finishes: starts playback, shows the stop label and icon, and
        // hides the progress bar that startRadioStream showed.
        mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                mp.start();
                liveButtonText.setText("Стоп");
                liveButtonIcon.setImageDrawable(getResources().getDrawable(R.drawable.stop));

                ((MainActivity)getActivity()).hideProgressBar();
            }
        });

        updateTitle();
        // Posted rather than called directly so focus is requested on a later pass of the main
        // loop, after the view has been returned and attached.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                liveButton.requestFocus();
            }
        });
        return view;
    }

    // Checks every second whether the current episode has ended and reloads the title if so
    Runnable progress = new Runnable() {
        @Override
        public void run() {
            Calendar now = Calendar.getInstance();

            // Example: an episode ending at 12:00 is seen as finished at the first tick after
            // 12:00, which triggers a refetch; with no current episode nothing is requested.
            if (currentEpisode != null && currentEpisode.date_end.before(now.getTime())) {
                updateTitle();
            }

            // Re-posts itself, so the loop runs until onPause removes all of the handler's
            // callbacks.
            mHandler.postDelayed(progress, 1000);
        }
    };

    private void updateTitle() {
        radioEgp.clear();

        ApiZvezdatv api = ApiZvezdatv.getInstance(getContext());

        DisposableSingleObserver<JSONObject> epgObserver = new DisposableSingleObserver<JSONObject>() {

            @Override
            public void onSuccess(JSONObject jsonObject) {
                // A null activity means the fragment is no longer attached, so the response is
                // dropped.
                if (getActivity() == null) return;

                try {
                    JSONArray jsonArray = jsonObject.getJSONArray("result");

                    for(int i = 0; i < jsonArray.length(); i++) {
                        radioEgp.add(new ArchiveItem(jsonArray.getJSONObject(i)));
                    }
                    
                    // With several items, the last one whose published time is before now and end
                    // time after now wins, e.g. at 11:30 of items 10:00–11:00 and 11:00–12:00 the
                    // second is chosen; a single item is taken whatever its times.
                    if (radioEgp.size() > 1) {
                        Calendar now = Calendar.getInstance();
                        
                        for (int i = 0; i < radioEgp.size(); i++) {
                            if (radioEgp.get(i).date_end.after(now.getTime()) && radioEgp.get(i).date_published.before(now.getTime())) {
                                currentEpisode = radioEgp.get(i);
                            }
                        }
                    } else if (radioEgp.size() > 0) {
                        currentEpisode = radioEgp.get(0);
                    }

                    if (currentEpisode != null) {
                        Log.e("RADIO", "episode title: " + currentEpisode.title);
                        // An empty title falls back to the episode's text field.
                        if (currentEpisode.title.equals("")) {
                            liveTitle.setText(currentEpisode.text);
                        } else {
                            liveTitle.setText(currentEpisode.title);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(Throwable e) {

            }
        };

        // The request is subscribed on the io scheduler; failures are ignored, so the title simply
        // stays as it was.
        api.getRadioEPG().subscribeOn(Schedulers.io())
                .subscribe(epgObserver);
    }

    private void startRadioStream() {
        ApiZvezdatv api = ApiZvezdatv.getInstance(getContext());

        ((MainActivity)getActivity()).showProgressBar();

        DisposableSingleObserver<JSONObject> streamObserver = new DisposableSingleObserver<JSONObject>() {

            @Override
            public void onSuccess(JSONObject jsonObject) {
                try {
                    JSONObject jsonBroadcast = jsonObject.getJSONObject("result");
                    String broadcastUrl = jsonBroadcast.getString("broadcast_url");
                    Log.e("RADIO", broadcastUrl.substring(0, broadcastUrl.length() - 1));
                    // Returns the player to idle in case an earlier request is still preparing.
                    mediaPlayer.reset();
                    mediaPlayer.setDataSource(broadcastUrl.replace("http:", "https:"));
                    // Returns at once; playback begins in the OnPreparedListener set in
                    // onCreateView.
                    mediaPlayer.prepareAsync();
                } catch (JSONException | IOException e) {
                    e.printStackTrace();
                    ((MainActivity)getActivity()).hideProgressBar();
                }
            }

            @Override
            public void onError(Throwable e) {
                ((MainActivity)getActivity()).hideProgressBar();
            }
        };

        api.getRadioStream().subscribeOn(Schedulers.io())
                .subscribe(streamObserver);
    }


    @Override
    public void onResume() {
        super.onResume();

        // onCreateView already posted the poll, so removing first keeps it from running twice.
        mHandler.removeCallbacks(progress);
        mHandler.post(progress);
    }

    @Override
    public void onPause() {
        super.onPause();


        mediaPlayer.stop();
        // reset returns the player to idle so it can be started again after resume. It is
        // released in onDestroyView.
        mediaPlayer.reset();

        // A null token clears every pending runnable, including the poll loop and a focus request
        // not yet run.
        mHandler.removeCallbacksAndMessages(null);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The player cannot be used after release; the next onCreateView builds a fresh one.
        mediaPlayer.release();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity must implement OnFragmentInteractionListener, otherwise attaching
        // throws a RuntimeException naming the context.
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
