/*
 * A radio screen that fetches a broadcast URL and toggles playback through the application-wide
 * `ZvezdaApplication._instance`, which holds the `serviceBound` flag, the player, `startRadio` and
 * `killRadio`. `loadData` runs on each view creation and fills `url` from an RxJava `Single`
 * subscribed on the io scheduler. The play/pause button then either kills the radio or starts or
 * resumes it. The look is always one of two states: icon alpha 1 with the pause drawable means
 * playing, and alpha 0.5 with the play drawable means stopped. `onResume`, `onEvent`, the
 * permission callback and `updateInterface` also set these states.
 */
package ru.pelvitra.zvezdatv.mobile.Fragments;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import io.reactivex.Single;
import io.reactivex.observers.DisposableSingleObserver;
import io.reactivex.schedulers.Schedulers;

import org.json.JSONException;
import org.json.JSONObject;

import ru.pelvitra.zvezdatv.R;
import ru.pelvitra.zvezdatv.ZvezdaApplication;
import ru.pelvitra.zvezdatv.common.ApiZvezdatv;
import ru.pelvitra.zvezdatv.common.EventFramework.EventsFragment;
import ru.pelvitra.zvezdatv.mobile.MainActivity;

public class RadioFragment extends EventsFragment {

    MainActivity activity;

    private static RadioFragment _instance;

    String TAG = this.getClass().getSimpleName();

    ImageView radioIcon;
    ImageView pausePlay;

    /**
     * Stays empty until `loadData`'s `onSuccess` stores `broadcast_url`, and stays empty if the
     * request fails or the key is missing.
     */
    String url = "";

    public static RadioFragment getCurrentInstance(){
        return _instance;
    }

    public boolean isActive = false;

    public RadioFragment(){
        setUid();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_radio_mobile, container, false);



        radioIcon = view.findViewById(R.id.radio_icon);
        pausePlay = view.findViewById(R.id.pause_play);

        // This is set in onCreateView, so getCurrentInstance returns null until a view has been
        // created and then returns the latest one until that fragment is destroyed.
        _instance = this;
        activity = (MainActivity) getActivity();

        pausePlay.setOnClickListener(v -> {
            // Clicks that come before the stream URL has arrived are ignored.
            if(!url.isEmpty()) {
                Log.e("RADIO", "click; serviceBound = " + ZvezdaApplication._instance.serviceBound);
                // The stop branch runs only when the service is bound and its player reports
                // playing. A bound but paused player falls to the else branch, and `playAudio`
                // then resumes it with `playMedia`.
                if (ZvezdaApplication._instance.serviceBound && ZvezdaApplication._instance.player.isPlaying()) {
                    radioIcon.setAlpha(0.5f);
                    pausePlay.setImageDrawable(getContext().getResources().getDrawable(R.drawable.radio_play));
                    stopAudio();
                } else {
                    radioIcon.setAlpha(1f);
                    pausePlay.setImageDrawable(getContext().getResources().getDrawable(R.drawable.radio_pause));
                    playAudio(url.replace("http:", "https:"));
                }
            }
        });

        loadData();

        isActive = true;

        // Shows "v name (code)" from the installed package info; if the lookup throws, the label
        // keeps its layout text.
        String versionName = "";
        int versionCode = -1;
        try {
            PackageInfo packageInfo = getContext().getPackageManager().getPackageInfo(getContext().getPackageName(), 0);
            versionName = packageInfo.versionName;
            versionCode = packageInfo.versionCode;

            String version = "v "+versionName+" ("+versionCode+")";
            ((TextView)view.findViewById(R.id.version)).setText(version);

        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }


        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        Log.e("PERMISSION", "fragment onResume");

        // The look follows only `serviceBound`, not whether the player is playing, so a bound but
        // paused service shows the pause drawable.
        if(ZvezdaApplication._instance.serviceBound){
            radioIcon.setAlpha(1f);
            pausePlay.setImageDrawable(getContext().getResources().getDrawable(R.drawable.radio_pause));
        }
        else{
            radioIcon.setAlpha(0.5f);
            pausePlay.setImageDrawable(getContext().getResources().getDrawable(R.drawable.radio_play));
        }

        isActive = true;
    }

    /**
     * Forces the stopped look without checking the service state.
     */
    public void updateInterface(){

                radioIcon.setAlpha(0.5f);
                pausePlay.setImageDrawable(getContext().getResources().getDrawable(R.drawable.radio_play));


    }

    @Override
    public void onPause() {
        super.onPause();
        isActive = false;
    }

    @Override
    public void onDestroy() {
        // The guard keeps an older fragment that is destroyed after a newer view was created from
        // clearing the newer instance.
        if (_instance == this) {
            _instance = null;
        }
        super.onDestroy();
    }

    private void loadData() {
        ApiZvezdatv mApiService = ApiZvezdatv.getInstance(getContext());
        // The progress bar shown here is hidden on every outcome: success, a JSON error and
        // `onError`.
        ZvezdaApplication.showProgressBar(getActivity());
        DisposableSingleObserver<JSONObject> singleObserver =
                new DisposableSingleObserver<JSONObject>() {
                    @Override
                    public void onSuccess(JSONObject programsList) {
                        try {
                            // Expects `{"result": {"broadcast_url": ...}}`. A missing key throws
                            // `JSONException`, which leaves `url` as it was.
                            JSONObject result = programsList.getJSONObject("result");

                            url = result.getString("broadcast_url");
                            Log.e("RADIO", url);


                            ZvezdaApplication.hideProgressBar(getActivity());
                        } catch (JSONException e) {
                            e.printStackTrace();

                            ZvezdaApplication.hideProgressBar(getActivity());
                        }

                    }

                    @Override
                    public void onError(Throwable e) {
                        ZvezdaApplication.hideProgressBar(getActivity());
                    }
                };

        Single<JSONObject> modelsListSingle = mApiService.getRadioStream();
        // Only `subscribeOn` is set, so both callbacks run on an io thread rather than the main
        // thread.
        modelsListSingle.subscribeOn(Schedulers.io())
                .subscribe(singleObserver);
    }

    private void playAudio(String media) {
        // Check if the service is active
        if (!ZvezdaApplication._instance.serviceBound) {
            ZvezdaApplication._instance.startRadio(media);
        } else {
            ZvezdaApplication._instance.player.playMedia();
        }
    }

    private void stopAudio(){
        // Stopping kills the radio service instead of pausing the player, so the next play goes
        // through `startRadio` again.
        ZvezdaApplication._instance.killRadio();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Saves the bound flag under "ServiceState"; this class never reads it back.
        savedInstanceState.putBoolean("ServiceState", ZvezdaApplication._instance.serviceBound);
        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        Log.e("PERMISSION", "fragment permission callback;  request code: "+requestCode);

        switch (requestCode) {
            // Only request code 111 is handled. Playback starts only when the first result is
            // `PERMISSION_GRANTED`, and an empty result array counts as not granted.
            case 111: {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    Log.e("PERMISSION", "fragment permission granted");

                    if(getActivity()!=null) {
                        // The view changes are posted to the UI thread, while `playAudio` runs on
                        // whatever thread delivered this callback.
                        getActivity().runOnUiThread(() -> {
                            Log.e("PERMISSION", "run on ui");
                            radioIcon.setAlpha(1f);
                            pausePlay.setImageDrawable(getContext().getResources().getDrawable(R.drawable.radio_pause));
                            Log.e("PERMISSION", "run on ui end");
                        });
                    }
                    playAudio(url.replace("http:", "https:"));
                    Log.e("PERMISSION", "fragment permission granted end");

                }
            }
        }
    }


    @Override
    public void onEvent(String event, int code, Object obj){
        super.onEvent(event, code, obj);
        // Only "service_bound" switches to the playing look; every event is still passed to the
        // superclass first.
        if(event.equals("service_bound")){
            radioIcon.setAlpha(1f);
            pausePlay.setImageDrawable(getContext().getResources().getDrawable(R.drawable.radio_pause));
        }
    }
}
