/*
 * Runs the TV main screen: a side menu built from the menu_title array, a profile entry, an exit
 * entry and a fragment container whose content selectItem swaps by position. Key handlers move
 * D-pad and back presses between the menu and the fragment, using lastMenuFocus and
 * lastFragmentFocus as shared focus state. Login is a chain of dialogs: showRegPopup opens
 * showAuthPopup, whose email step asks the server to send a password and whose action step logs
 * in, saves the token into User and may run a pending loginCallback. Network calls go through
 * ApiZvezdatv as RxJava singles, with the progress bar shown before each request and hidden in its
 * observer.
 */
package ru.pelvitra.zvezdatv.tv;

import android.app.Dialog;
import android.app.UiModeManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.res.Configuration;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.bumptech.glide.Glide;

import io.reactivex.observers.DisposableSingleObserver;
import io.reactivex.schedulers.Schedulers;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.ParseException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.pelvitra.zvezdatv.R;
import ru.pelvitra.zvezdatv.ZvezdaApplication;
import ru.pelvitra.zvezdatv.common.ApiZvezdatv;
import ru.pelvitra.zvezdatv.common.Data.ArchiveItem;
import ru.pelvitra.zvezdatv.common.Data.User;
import ru.pelvitra.zvezdatv.tv.Animations.ResizeWidthAnimation;
import ru.pelvitra.zvezdatv.tv.DataAdapters.MenuItemAdapter;
import ru.pelvitra.zvezdatv.tv.Fragments.BroadcastsFragment;
import ru.pelvitra.zvezdatv.tv.Fragments.HistoryFragment;
import ru.pelvitra.zvezdatv.tv.Fragments.LiveFragment;
import ru.pelvitra.zvezdatv.tv.Fragments.MainFragment;
import ru.pelvitra.zvezdatv.tv.Fragments.NewsFragment;
import ru.pelvitra.zvezdatv.tv.Fragments.ProfileFragment;
import ru.pelvitra.zvezdatv.tv.Fragments.ProgramsFragment;
import ru.pelvitra.zvezdatv.tv.Fragments.RadioFragment;
import ru.pelvitra.zvezdatv.tv.Fragments.SearchFragment;
import ru.pelvitra.zvezdatv.tv.Services.SynchronizeDatabaseJobService;

public class MainActivity extends ZvezdaActivity {
    private static final String TAG = "MainActivity";

    /**
     * Intent extra key for the menu position. onCreate reads it with a default of 1, and
     * selectItem overwrites it on every call, so getIntent always carries the last requested page,
     * including pages the user was then refused.
     */
    private static final String PAGE = "page";

    /**
     * Created during construction on the main thread, so its delayed tasks run there; it posts the
     * 60-second timers that bring back the retry button in the auth dialog.
     */
    Handler mHandler = new Handler();

    /**
     * Kept as fields so onKeyDown can cancel a showing dialog on back, and so genericErrorDialog
     * and showExitDialog can cancel a showing copy before building a replacement.
     */
    private Dialog regDialog, authDialog, exitDialog, errorDialog, authErrorDialog;

    /**
     * Menu titles from the menu_title string array; their count sets how many menu rows onCreate
     * builds and where focusMenuItem places the profile and exit entries.
     */
    public String[] mMenuTitles;

    /**
     * Made visible and focused by onKeyDown after back returns to the main page, so focus lands on
     * it right after the fragment swap.
     */
    public View dummyMainFocusAnchor;

    /**
     * navBar is the side menu whose width maximizeMenu and minimizeMenu animate; logoutContainer
     * is the logout overlay inside the layout, not a Dialog, so its visibility is what the back
     * handler checks.
     */
    RelativeLayout navBar, profileLayout, logoutContainer;
    public LinearLayout menuArray;
    ImageView profileImage;
    TextView profileName, errorLink, logoutButton, cancelLogoutButton;
    RelativeLayout errorMessage;
    Button closeButton;

    ProgressBar progressBar;

    private MenuItemAdapter menuAdapter;

    private PackageInfo pInfo;

    private boolean activity_created = false;

    private float density = 0;

    /**
     * True while the nav bar is shrunk to menu_width_min; the profile and exit focus listeners and
     * the Zvezda Plus cancel button read it to expand the menu again.
     */
    public boolean menuMinimized = false;

    /**
     * lastMenuFocus is the menu entry that last held focus and lastFragmentFocus the content view
     * that last did; onResume, the D-pad right handlers and the popups restore focus from them,
     * and selectItem resets lastFragmentFocus to null whenever it installs a new fragment.
     */
    public View lastMenuFocus = null, lastFragmentFocus = null;
    /**
     * Entry currently showing the current-page marker; setNewCurrent hides the marker on it before
     * marking the next entry.
     */
    public View lastCurrent = null;

    /**
     * Fragment built by the latest selectItem; onKeyDown casts it to ProgramsFragment while
     * current_position is 2.
     */
    private Fragment fragment;

    /**
     * current_position is the last position given to selectItem, set even when the page is then
     * refused; last_position is the last menu row below 9 that was actually opened, starting at 1,
     * and hideRegPopup moves the marker back to it.
     */
    private int current_position, last_position = 1;
    /**
     * Read together with is_reg in the email step: while true that step calls registration instead
     * of auth. The reg popup sets it after opening the auth dialog; a login response and the error
     * redirects set it back to false.
     */
    private boolean is_registering = false;

    private AudioManager mAudioManager;

    /**
     * Built once in onCreate on API 26 and later with these attributes; the focus change listener
     * has an empty body, so focus changes trigger no action here.
     */
    private AudioFocusRequest mFocusRequest;
    private AudioAttributes mPlaybackAttributes;

    /**
     * Shared listener that swaps a view between the button_focus and button_normal drawables; the
     * logout overlay buttons, the reg popup buttons and the auth dialog buttons all use it.
     */
    View.OnFocusChangeListener simpleFocusChange = (view, hasFocus) -> {
        if(hasFocus){
            view.setBackground(getResources().getDrawable(R.drawable.button_focus));
        } else {
            view.setBackground(getResources().getDrawable(R.drawable.button_normal));
        }
    };

    /**
     * One-shot action to run after a successful login. The login handler copies it to a local and
     * sets the field to null before calling it, so each stored callback runs at most once.
     */
    public interface LoginCallback{
        void callback();
    }

    /**
     * Set only by selectItem(9) when history is requested while logged out; when it is null a
     * successful login just requests notifications.
     */
    public LoginCallback loginCallback;

    /**
     * Builds the menu rows, wires focus and click listeners, requests audio focus, installs a
     * process-wide crash handler and hides the system bars; on a fresh start it also opens the
     * page named by the intent's page extra.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);

        profileLayout = (RelativeLayout) findViewById(R.id.profileLayout);
        profileName = (TextView) findViewById(R.id.profileName);

        errorMessage = (RelativeLayout) findViewById(R.id.video_error_message);
        errorLink = (TextView) findViewById(R.id.errorLink);
        closeButton = (Button) findViewById(R.id.closeButton);

        navBar = (RelativeLayout) findViewById(R.id.navBar);

        profileImage = (ImageView) findViewById(R.id.profileImage);

        menuArray = (LinearLayout) findViewById(R.id.menuArray);

        logoutContainer = findViewById(R.id.logout_container);

        logoutButton = findViewById(R.id.logout_button);
        cancelLogoutButton = findViewById(R.id.cancel_logout_button);

        progressBar = (ProgressBar) findViewById(R.id.progressBar);

        dummyMainFocusAnchor = (View) findViewById(R.id.dummyMainFocusAnchor);

        // The database sync job is scheduled only when the device reports television UI mode.
        UiModeManager uiModeManager = (UiModeManager) getSystemService(UI_MODE_SERVICE);
        if (uiModeManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION) {
            SynchronizeDatabaseJobService.schedule(this);
        }

        // splash is also the background ImageView that setCurrentBackground later loads into.
        findViewById(R.id.splash).setVisibility(View.VISIBLE);

        closeButton.setOnClickListener(view -> hideErrorMessage());
        closeButton.setOnKeyListener((View view, int keyCode, KeyEvent event) -> {
            // If the event is a key-down event on the "back" button
            if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_BACK)) {
                // Perform action on key press
                hideErrorMessage();
                return true;
            }
            return false;
        });
        // Pointing every D-pad direction back at the close button keeps focus on the error overlay
        // until it is closed by click or back.
        closeButton.setNextFocusDownId(closeButton.getId());
        closeButton.setNextFocusRightId(closeButton.getId());
        closeButton.setNextFocusUpId(closeButton.getId());
        closeButton.setNextFocusLeftId(closeButton.getId());

        mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        mPlaybackAttributes = new AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_GAME)
            .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
            .build();
        // AudioFocusRequest exists only from API 26, so the builder comes through ApiHelper behind
        // this version check; older versions request no audio focus here. Delayed focus gain is
        // accepted.
        if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            mFocusRequest =
                ApiHelper.newAudioFocusRequestBuilder(AudioManager.AUDIOFOCUS_GAIN)
                    .setAudioAttributes(mPlaybackAttributes)
                    .setAcceptsDelayedFocusGain(true)
                    .setOnAudioFocusChangeListener(
                        (int i) -> {
                        })
                    .build();
            mAudioManager.requestAudioFocus(mFocusRequest);
        }

        density = getResources().getDisplayMetrics().density;

        mMenuTitles = getResources().getStringArray(R.array.menu_title);

        menuAdapter = new MenuItemAdapter(this, R.layout.menu_item, mMenuTitles);

        // Each row is built once through the adapter's getView and added straight to the
        // LinearLayout. The loop index is copied into the effectively final position so each click
        // listener opens its own page and then collapses the menu.
        for (int i = 0; i < mMenuTitles.length; i++) {
            View view = menuAdapter.getView(i, null, menuArray);
            int position = i;
            view.setOnClickListener(view1 -> {
                selectItem(position);
                minimizeMenu();
            });
            menuArray.addView(view);
        }

        updateBackground();

        // Focusing the profile or exit entry highlights it, records it as lastMenuFocus and
        // expands a collapsed menu; losing focus removes the background again.
        findViewById(R.id.profileFocusable).setOnFocusChangeListener((View view, boolean hasFocus) -> {
            if(hasFocus) {
                view.setBackgroundColor(getResources().getColor(R.color.MenuFocus));
                lastMenuFocus = findViewById(R.id.profileFocusable);
                if (menuMinimized) {
                    maximizeMenu();
                }
            }else{
                view.setBackground(null);
            }
        });
        findViewById(R.id.exitFocusable).setOnFocusChangeListener((View view, boolean hasFocus) -> {
            if(hasFocus) {
                view.setBackgroundColor(getResources().getColor(R.color.MenuFocus));
                lastMenuFocus = findViewById(R.id.exitFocusable);
                if (menuMinimized) {
                    maximizeMenu();
                }
            }else{
                view.setBackground(null);
            }
        });

        // The profile entry opens position 10, which selectItem maps to ProfileFragment and marks
        // with the profile marker.
        findViewById(R.id.profileFocusable).setOnClickListener((View view) -> {
            selectItem(10);
        });
        findViewById(R.id.exitFocusable).setOnClickListener((View view) -> {
            showExitDialog();
        });

        // With saved state the fragment manager restores the fragment itself, so the page is
        // chosen only on a fresh start; with no page extra the default is 1, the main page.
        if (savedInstanceState == null) {
            Intent myIntent = getIntent();
            int current = myIntent.getIntExtra(PAGE, 1);

            // устанавливаем текущий элемент меню
            setNewCurrent(menuArray.getChildAt(1));

            // Row 1 is marked first so a refused page keeps a valid marker: selectItem returns
            // early for page 4 without premium or page 9 without login, leaving row 1 marked.
            selectItem(current);
        }

        logoutButton.setOnFocusChangeListener(simpleFocusChange);
        cancelLogoutButton.setOnFocusChangeListener(simpleFocusChange);

        logoutButton.setOnClickListener((View view) -> {
            logout();
        });
        cancelLogoutButton.setOnClickListener((View view) -> {
            hideLogoutPopup();
        });

        // The logout overlay keeps focus on its two buttons: right from logout goes to cancel,
        // left from cancel goes to logout, and every other move stays on the same button.
        logoutButton.setNextFocusLeftId(logoutButton.getId());
        logoutButton.setNextFocusUpId(logoutButton.getId());
        logoutButton.setNextFocusRightId(cancelLogoutButton.getId());
        logoutButton.setNextFocusDownId(logoutButton.getId());
        cancelLogoutButton.setNextFocusLeftId(logoutButton.getId());
        cancelLogoutButton.setNextFocusUpId(cancelLogoutButton.getId());
        cancelLogoutButton.setNextFocusRightId(cancelLogoutButton.getId());
        cancelLogoutButton.setNextFocusDownId(cancelLogoutButton.getId());

        // Process-wide crash handler. A new thread prepares its own Looper so it can show a Toast
        // with the full stack trace, while the crashing thread sleeps four seconds so the Toast
        // can be seen and then ends the process with exit status 2.
        Thread.UncaughtExceptionHandler handle = (thread, ex) -> {
            new Thread(){
                public void run() {
                    Looper.prepare();
                    ex.printStackTrace();
                    StringWriter errors = new StringWriter();
                    ex.printStackTrace(new PrintWriter(errors));
                    String trace = errors.toString();
                    Toast.makeText(getApplicationContext(), "Error "+ trace, Toast.LENGTH_LONG ).show();
                    Looper.loop();
                }
            }.start();
            try {
                Thread.sleep(4000); // Let the Toast display before app will get shutdown
            } catch (InterruptedException e) { }
            System.exit(2);
        };
        Thread.setDefaultUncaughtExceptionHandler(handle);

        View decorView = getWindow().getDecorView();
        // Hide the system bars.
        int uiOptions = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_IMMERSIVE
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
        decorView.setSystemUiVisibility(uiOptions);
        // From API 30 the system UI visibility flags are deprecated, so the system bars are also
        // hidden through WindowInsetsControllerCompat.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            WindowInsetsControllerCompat windowInsetsControllerCompat = new WindowInsetsControllerCompat(getWindow(), getWindow().getDecorView());
            windowInsetsControllerCompat.hide(WindowInsetsCompat.Type.systemBars());
        }
    }

    /**
     * Refreshes the profile name and premium flags for a logged-in user, marks this as the
     * application's current activity, restores focus and handles a home screen channel link.
     */
    @Override
    public void onResume() {
        super.onResume();

        // заполняем данные профайла
        if(!User.logged_in)
            profileName.setText("");
        else {
            profileName.setText(User.name);
            // Notifications are requested again on every resume while logged in.
            User.requestNotifications(this);
        }

        if(User.logged_in) {
            // уровень подписки
            ApiZvezdatv api = ApiZvezdatv.getInstance(this);
            showProgressBar();
            // Copies four boolean flags from the result object into User and saves them. The
            // isDestroyed check stops view work after the activity is gone. hideProgressBar sits
            // inside the try, so it runs only when all four flags parse; the request itself runs
            // on the io scheduler.
            DisposableSingleObserver profiler = new DisposableSingleObserver<JSONObject>() {
                @Override
                public void onSuccess(JSONObject response) {
                    if (isDestroyed())
                        return;
                    try {
                        JSONObject new_data = response.getJSONObject("result");
                        User.smarttv_notification = new_data.getBoolean("smarttv_notification");
                        User.smarttv_active_premium = new_data.getBoolean("smarttv_active_premium");
                        User.smarttv_premium_prolongation = new_data.getBoolean("smarttv_premium_prolongation");
                        User.access_premium_button = new_data.getBoolean("access_premium_button");
                        User.saveUser(MainActivity.this);
                        hideProgressBar();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                }

                @Override
                public void onError(Throwable error) {
                    if (isDestroyed())
                        return;
                    hideProgressBar();
                    genericErrorDialog();
                }
            };
            api.getProfile().subscribeOn(Schedulers.io()).subscribe(profiler);
        }

        // Published as ZvezdaApplication.current_activity on every resume.
        ZvezdaApplication.current_activity = this;

        activity_created = true;
        // Fragment focus comes before menu focus, so coming back to the activity puts the user in
        // the content they left; with neither set, focus is left as the system places it.
        if(lastFragmentFocus != null) {
            lastFragmentFocus.requestFocus();
        }else if(lastMenuFocus != null){
            lastMenuFocus.requestFocus();
        }
        Intent intent = getIntent();
        // a home screen channel link opens the player
        if (intent.getData() != null && intent.getData().getScheme().contains("tvhomescreenchannels") && intent.getData().getPath().contains("playvideo")) {
            String id = intent.getData().getLastPathSegment();
            launchPlayer(id);
            // Clearing the data stops the same link from starting the player again on the next
            // onResume.
            intent.setData(null);

        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Maps a position to a new fragment, moves the current-page marker and swaps the fragment
     * container. Rows 0 to 8 are menu entries, 9 is history and 10 is profile; 4 needs a login
     * with active premium and 9 needs any login, and both return early without changing the marker
     * or the fragment. An unmatched position leaves the fragment null and only moves the marker.
     */
    public void selectItem(int position) {

        // обновляем основной контент, заменяя фрагмент
        fragment = null;
        current_position = position;
        // Written before the switch, so a refused position is still stored as the page in the
        // intent.
        getIntent().putExtra(PAGE, position);

        switch (position) {
            case 0:
                fragment = new SearchFragment();
                break;
            case 1:
                fragment = new MainFragment();
                break;
            case 2:
                fragment = new ProgramsFragment();
                ((ProgramsFragment) fragment).setRequest("programs");
                break;
            case 3:
                fragment = new LiveFragment();
                break;
            case 4:
                // проверяем юзера на звезду плюс
                if(!User.logged_in || !User.smarttv_active_premium) {
                    showZvezdaPlusDialog();
                    return;
                }
                // Position 4 reuses LiveFragment with the plus flag set.
                fragment = new LiveFragment();
                if (fragment instanceof LiveFragment) {
                    ((LiveFragment)fragment).setIsPlus(true);
                }
                break;
            case 5:
                fragment = new BroadcastsFragment();
                break;
            case 6:
                fragment = new NewsFragment();
                break;
            case 7:
                fragment = new ProgramsFragment();
                ((ProgramsFragment) fragment).setRequest("films-online");
                break;
            case 8:
                fragment = new RadioFragment();
                break;
            // History needs login. After a successful login the callback fetches notifications and
            // opens the history page.
            case 9:
                if(!User.logged_in) {
                    // The callback calls selectItem(9) again; by then User.logged_in is true, so
                    // this second call opens HistoryFragment instead of setting another callback.
                    loginCallback = () -> {
                        User.requestNotifications(this);
                        selectItem(9);
                    };
                    showRegPopup();
                    return;
                }
                fragment = new HistoryFragment();
                break;
            case 10:
                fragment = new ProfileFragment();
                break;
            default:
                break;
        }

        // Rows below 9 take the marker directly and update last_position; 9 and 10 mark the
        // profile entry instead. Example: selectItem(10) shows profile_is_current and leaves
        // last_position as it was.
        if(position < 9) {
            last_position = position;
            setNewCurrent(menuArray.getChildAt(position));
        }else{
            setNewCurrent(findViewById(R.id.profileFocusable));
        }

        if (fragment != null) {
            // The old fragment's views are about to be removed, so a remembered fragment view
            // would no longer be on screen.
            lastFragmentFocus = null;
            FragmentManager fm = getSupportFragmentManager();

            // The old fragment is removed with state loss allowed. The replace that follows also
            // allows state loss, so it does not throw after the activity state has been saved.
            if(fm.findFragmentById(R.id.fragment_container) != null){
                fm.beginTransaction().remove(getSupportFragmentManager().findFragmentById(R.id.fragment_container)).commitAllowingStateLoss();
            }
            fm.beginTransaction().replace(R.id.fragment_container, fragment).commitAllowingStateLoss();
        }
    }

    /**
     * Logs the key code and the focused view, then defers to the default long-press handling.
     */
    @Override
    public boolean onKeyLongPress(int keyCode, KeyEvent event) {
        Log.e("key longpress", String.valueOf(keyCode) + ", back code = " + String.valueOf(KeyEvent.KEYCODE_BACK) + "; current focus " + getCurrentFocus());

        return super.onKeyLongPress(keyCode, event);
    }

    @Override
    public boolean onKeyMultiple(int keyCode, int repeatCount, KeyEvent event) {
        // событие при многократном нажатии на кнопки
        Log.e("key multiple", String.valueOf(keyCode) + ", back code = " + String.valueOf(KeyEvent.KEYCODE_BACK) + "; current focus " + getCurrentFocus());
        return super.onKeyMultiple(keyCode, repeatCount, event);
    }

    @Override
    public boolean onKeyShortcut(int keyCode, KeyEvent event) {
        // событие быстрых кнопок
        Log.e("key shortcut", String.valueOf(keyCode) + ", back code = " + String.valueOf(KeyEvent.KEYCODE_BACK) + "; current focus " + getCurrentFocus());
        return super.onKeyShortcut(keyCode, event);
    }

    /**
     * Key-ups are consumed while dummyFocusAnchor holds focus. D-pad right with nothing focused
     * sends focus back to lastFragmentFocus and still passes the event on to the default handling.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {

        Log.e("key up", String.valueOf(keyCode) + ", back code = " + String.valueOf(KeyEvent.KEYCODE_BACK) + "; current focus " + getCurrentFocus());

        if(getCurrentFocus() != null && getCurrentFocus().getId() == R.id.dummyFocusAnchor)
            return true;

        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                if (getCurrentFocus() == null && lastFragmentFocus != null) {
                    lastFragmentFocus.requestFocus();
                }
                break;
            default:
                break;
        }

        return super.onKeyUp(keyCode, event);
    }

    /**
     * Back walks a priority chain: a Programs page that consumes the key, then the reg, auth and
     * auth-error dialogs, then the logout overlay, then a return to the main page, and on the main
     * page the exit dialog. D-pad keys jump from the menu into the fragment and wrap the menu from
     * the profile entry up to its last row and from the exit entry down to its first.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        Log.e("key down", String.valueOf(keyCode) + ", back code = " + String.valueOf(KeyEvent.KEYCODE_BACK) + "; current focus " + getCurrentFocus());

        // While dummyFocusAnchor has focus every key-down is consumed, back included.
        if(getCurrentFocus() != null && getCurrentFocus().getId() == R.id.dummyFocusAnchor)
            return true;

        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                if (current_position == 2) { // если открыты программы и поиск в них
                    // When myKeyDown returns true the back press stops here and none of the later
                    // steps run.
                    if (((ProgramsFragment) fragment).myKeyDown(keyCode, event))
                        return true;
                }
                if (regDialog != null && regDialog.isShowing()) {
                    regDialog.cancel();
                    return true;
                }
                if (authDialog != null && authDialog.isShowing()) {
                    authDialog.cancel();
                    return true;
                }
                if (authErrorDialog != null && authErrorDialog.isShowing()) {
                    authErrorDialog.cancel();
                    return true;
                }
                if(logoutContainer.getVisibility() == View.VISIBLE) {
                    hideLogoutPopup();
                    return true;
                }
                // Example: back on the news page, position 6, calls selectItem(1) and parks focus
                // on dummyMainFocusAnchor; a second back, now on position 1, opens the exit
                // dialog.
                if (current_position != 1) {
                    selectItem(1);
                    dummyMainFocusAnchor.setVisibility(View.VISIBLE);
                    dummyMainFocusAnchor.requestFocus();
                    return true;
                }else if (current_position == 1) {
                    showExitDialog();
                    return true;
                }
                break;
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                // Right from the menu entry that last had focus jumps to lastFragmentFocus.
                // Returning false in the other cases leaves the event unhandled instead of passing
                // it to the superclass.
                if(getCurrentFocus() != null && getCurrentFocus().equals(lastMenuFocus)) {
                    if(lastFragmentFocus != null) {
                        lastFragmentFocus.requestFocus();
                        return true;
                    }
                }
                return false;
            case KeyEvent.KEYCODE_DPAD_UP:
                // Up from the profile entry wraps to the adapter's last menu row, when the adapter
                // reports one.
                if(getCurrentFocus() != null && getCurrentFocus().equals(findViewById(R.id.profileFocusable))) {
                    if(menuAdapter.getLastElement() != null) {
                        menuAdapter.getLastElement().requestFocus();
                        return true;
                    }
                }
                break;
            case KeyEvent.KEYCODE_DPAD_DOWN:
                if(getCurrentFocus() != null && getCurrentFocus().equals(findViewById(R.id.exitFocusable))) {
                    if(menuAdapter.getFirstElement() != null) {
                        menuAdapter.getFirstElement().requestFocus();
                        return true;
                    }
                }
                break;
        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * Shows the error overlay with the given text, stores the focused view in last_focus and moves
     * focus to the close button; hideErrorMessage restores that focus before hiding the overlay.
     */
    public void showErrorMessage(String errorMessageText){
        errorLink.setText(errorMessageText);
        errorMessage.setVisibility(View.VISIBLE);
        last_focus = getCurrentFocus();
        closeButton.requestFocus();
    }

    public void hideErrorMessage(){
        if(last_focus != null)
            last_focus.requestFocus();
        errorMessage.setVisibility(View.GONE);
    }

    /**
     * Animates the nav bar to menu_width and the profile image to profile_pic_width over 200 ms.
     * The flag changes at once, before the animation ends, so the focus listeners do not start the
     * expansion a second time.
     */
    public void maximizeMenu(){
        ResizeWidthAnimation anim = new ResizeWidthAnimation(navBar, (int) getResources().getDimension(R.dimen.menu_width));
        ResizeWidthAnimation small = new ResizeWidthAnimation(profileImage, (int) getResources().getDimension(R.dimen.profile_pic_width));
        anim.setDuration(200);
        small.setDuration(200);
        navBar.startAnimation(anim);
        profileImage.startAnimation(small);

        menuMinimized = false;
    }

    /**
     * Mirror of maximizeMenu using menu_width_min for the bar and menu_icon_width for the image;
     * each menu row click calls it right after selecting the page.
     */
    public void minimizeMenu(){
        ResizeWidthAnimation anim = new ResizeWidthAnimation(navBar, (int) getResources().getDimension(R.dimen.menu_width_min));
        ResizeWidthAnimation small = new ResizeWidthAnimation(profileImage, (int) getResources().getDimension(R.dimen.menu_icon_width));
        anim.setDuration(200);
        small.setDuration(200);
        navBar.startAnimation(anim);
        profileImage.startAnimation(small);

        menuMinimized = true;
    }

    public void updateBackground() {
    }

    /**
     * An empty path restores the bundled splash drawable, and any other path is loaded into the
     * splash view by Glide. image_path must not be null, because equals is called on it.
     */
    public void setCurrentBackground(String image_path){
        if(! image_path.equals("")){
            Glide.with(this)
                    .load(image_path)
                    .into((ImageView) findViewById(R.id.splash));
        }else{
            ((ImageView) findViewById(R.id.splash)).setImageDrawable(getResources().getDrawable(R.drawable.splash));
        }
    }

    /**
     * Moves the current-page marker: the profile entry uses the activity-level profile_is_current
     * view, the exit entry never shows a marker, and menu rows carry their own is_current child.
     * Example: going from row 3 to the profile entry hides row 3's is_current and shows
     * profile_is_current.
     */
    public void setNewCurrent(View newCurrent){
        if(lastCurrent != null) {
            if(lastCurrent.getId() == R.id.profileFocusable){
                findViewById(R.id.profile_is_current).setVisibility(View.INVISIBLE);
            }else if(lastCurrent.getId() != R.id.exitFocusable){
                lastCurrent.findViewById(R.id.is_current).setVisibility(View.INVISIBLE);
            }
        }
        if(newCurrent.getId() == R.id.profileFocusable){
            findViewById(R.id.profile_is_current).setVisibility(View.VISIBLE);
        }else if(newCurrent.getId() != R.id.exitFocusable){
            newCurrent.findViewById(R.id.is_current).setVisibility(View.VISIBLE);
        }
        lastCurrent = newCurrent;
    }

    @Override
    public void onCloseBroadcastDialog() {
        super.onCloseBroadcastDialog();
    }

    /**
     * Clears the shown name and returns to the main page; logout calls it after User has been
     * reset and saved.
     */
    @Override
    public void onUserLogout() {
        profileName.setText("");
        selectItem(1);
    }

    /**
     * Positions below the title count focus a menu row; the count itself focuses the profile entry
     * and count plus one focuses exit, while larger values do nothing. Example: with 9 titles, 9
     * focuses profile and 10 focuses exit.
     */
    public void focusMenuItem(int position){
        if(position < mMenuTitles.length) {
            menuArray.getChildAt(position).requestFocus();
        }else{
            if(position == mMenuTitles.length)
                findViewById(R.id.profileFocusable).requestFocus();
            if(position == mMenuTitles.length + 1)
                findViewById(R.id.exitFocusable).requestFocus();
        }
    }

    /**
     * Builds a fresh registration prompt on every call. Its auth button hands over to
     * showAuthPopup in enter-or-register mode with an empty email; cancel runs hideRegPopup.
     */
    public void showRegPopup(){
        regDialog = new Dialog(this);

        regDialog.setContentView(R.layout.registration_dialog);
        regDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        regDialog.getWindow().setDimAmount(0.9f);

        TextView authButton = regDialog.findViewById(R.id.auth_button);
        TextView cancelButton = regDialog.findViewById(R.id.cancel_button);

        authButton.setOnFocusChangeListener(simpleFocusChange);
        cancelButton.setOnFocusChangeListener(simpleFocusChange);

        authButton.setOnClickListener((view) -> {
            regDialog.cancel();
            showAuthPopup("", true, true);
            is_registering = true;
        });
        cancelButton.setOnClickListener((view) -> {
            hideRegPopup();
        });

        regDialog.show();
    }

    /**
     * Full-screen prompt shown when position 4 is chosen without premium. Unfocused buttons use
     * button_plus_normal; the profile button opens page 10, and cancel returns focus to the last
     * menu entry and expands a collapsed menu.
     */
    public void showZvezdaPlusDialog(){
        Dialog dialog = new Dialog(this, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        dialog.setContentView(R.layout.zvezda_plus_dialog);

        TextView toProfileButton = (TextView) dialog.findViewById(R.id.to_profile);
        TextView cancelButton = (TextView) dialog.findViewById(R.id.cancel);

        toProfileButton.setOnFocusChangeListener((view, hasFocus) -> {
            if(hasFocus){
                toProfileButton.setBackground(getResources().getDrawable(R.drawable.button_focus));
            } else {
                toProfileButton.setBackground(getResources().getDrawable(R.drawable.button_plus_normal));
            }
        });
        cancelButton.setOnFocusChangeListener((view, hasFocus) -> {
            if(hasFocus){
                cancelButton.setBackground(getResources().getDrawable(R.drawable.button_focus));
            } else {
                cancelButton.setBackground(getResources().getDrawable(R.drawable.button_plus_normal));
            }
        });

        toProfileButton.setOnClickListener((view) -> {
            dialog.cancel();
            selectItem(10);
        });

        cancelButton.setOnClickListener((view) -> {
            dialog.cancel();
            lastMenuFocus.requestFocus();
            if (menuMinimized) {
                maximizeMenu();
            }

        });

        dialog.show();
    }

    /**
     * Two-step login dialog. The email step asks the server to send a password and on success
     * switches to the password step; the action button then logs in with both values. A non-empty
     * email prefills the field; enterOrRegister picks the title ahead of is_reg, and is_reg
     * otherwise picks the title, the email-step request and the password-sent message.
     */
    public void showAuthPopup(String email, boolean is_reg, boolean enterOrRegister){
        authDialog = new Dialog(this);

        authDialog.setContentView(R.layout.authorization_dialog);
        authDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        authDialog.getWindow().setDimAmount(0.9f);

        TextView loginTitle = (TextView) authDialog.findViewById(R.id.login_title);
        if(enterOrRegister){
            loginTitle.setText(getResources().getString(R.string.enter_or_register));
        }else {
            if (is_reg)
                loginTitle.setText(getResources().getString(R.string.registration));
            else
                loginTitle.setText(getResources().getString(R.string.authorization));
        }

        EditText emailInput = (EditText) authDialog.findViewById(R.id.email_input);
        EditText passwordInput = (EditText) authDialog.findViewById(R.id.password_input);

        if(!email.equals(""))
            emailInput.setText(email);

        TextView emailButton = (TextView) authDialog.findViewById(R.id.email_button);
        TextView actionButton = (TextView) authDialog.findViewById(R.id.action_button);
        TextView retryButton = (TextView) authDialog.findViewById(R.id.retry_button);

        emailButton.setOnFocusChangeListener(simpleFocusChange);
        actionButton.setOnFocusChangeListener(simpleFocusChange);
        retryButton.setOnFocusChangeListener(simpleFocusChange);

        LinearLayout emailInputLayout = authDialog.findViewById(R.id.emailInputLayout);
        LinearLayout passwordInputLayout = authDialog.findViewById(R.id.passwordInputLayout);
        TextView passwordEmailHint = authDialog.findViewById(R.id.password_hint);

        // The password hint stays hidden until the server accepts the email step.
        passwordEmailHint.setVisibility(View.GONE);

        emailButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Registration runs when either flag is set, so a dialog opened from showRegPopup
                // registers even after a redirect changes is_reg.
                if(is_registering || is_reg) { // registration
                    String email = emailInput.getText().toString();

                    ApiZvezdatv api = ApiZvezdatv.getInstance(MainActivity.this);
                    showProgressBar();
                    DisposableSingleObserver r = new DisposableSingleObserver<JSONObject>() {
                        @Override
                        public void onSuccess(JSONObject response) {
                            if (isDestroyed())
                                return;
                            hideProgressBar();

                            try {
                                // A present, non-empty errors array means failure; only its first
                                // entry is read, and text containing exist switches the dialog to
                                // the already-registered message.
                                if (!response.isNull("errors") && response.getJSONArray("errors").length() != 0) {
                                    errorDialog = new Dialog(MainActivity.this);

                                    errorDialog.setContentView(R.layout.payment_result_dialog);
                                    errorDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
                                    errorDialog.getWindow().setDimAmount(0.9f);

                                    String error = response.getJSONArray("errors").getString(0);
                                    if(error.contains("exist")){
                                        ((TextView) errorDialog.findViewById(R.id.title)).setText(getResources().getString(R.string.user_registered));
                                        ((TextView) errorDialog.findViewById(R.id.message)).setText(getResources().getString(R.string.go_to_authorization));
                                    }
                                    ((TextView) errorDialog.findViewById(R.id.button)).setText(getResources().getString(R.string.continue_text));

                                    errorDialog.findViewById(R.id.button).setOnFocusChangeListener((view, hasFocus )-> {
                                        if(hasFocus){
                                            view.setBackground(getResources().getDrawable(R.drawable.button_focus));
                                        } else {
                                            view.setBackground(getResources().getDrawable(R.drawable.button_normal));
                                        }
                                    });
                                    errorDialog.findViewById(R.id.button).setOnClickListener((view1) -> {
                                        errorDialog.cancel();
                                        authDialog.cancel();
                                        // Only the already-registered case reopens the dialog, as
                                        // a login with the same email; any other error just closes
                                        // both dialogs.
                                        if(error.contains("exist")) {
                                            showAuthPopup(email, false, false);
                                            is_registering = false;
                                        }
                                    });
                                    errorDialog.show();
                                } else {
                                    // Success hides the email row and shows the password row.
                                    // After 60 seconds the retry button appears, but only if the
                                    // dialog is still showing and still on the password step.
                                    emailInputLayout.setVisibility(View.GONE);

                                    passwordInputLayout.setVisibility(View.VISIBLE);
                                    passwordEmailHint.setVisibility(View.VISIBLE);

                                    mHandler.postDelayed(() -> {
                                        if(authDialog != null && authDialog.isShowing() && passwordInputLayout.getVisibility() == View.VISIBLE)
                                            authDialog.findViewById(R.id.retry_button).setVisibility(View.VISIBLE);
                                    }, 60000);

                                    TextView passwordMessage = (TextView) authDialog.findViewById(R.id.password_message);
                                    TextView passwordEmail = (TextView) authDialog.findViewById(R.id.password_email);

                                    if (is_reg)
                                        passwordMessage.setText(getResources().getString(R.string.reg_password_sent));
                                    else
                                        passwordMessage.setText(getResources().getString(R.string.auth_password_sent));
                                    passwordEmail.setText(email);

                                    passwordInput.requestFocus();
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void onError(Throwable error) {
                            hideProgressBar();
                            genericErrorDialog();
                        }
                    };
                    api.registration(email).subscribeOn(Schedulers.io()).subscribe(r);
                }else {  // authorisation
                    String email = emailInput.getText().toString();

                    ApiZvezdatv api = ApiZvezdatv.getInstance(MainActivity.this);
                    showProgressBar();
                    DisposableSingleObserver r = new DisposableSingleObserver<JSONObject>() {
                        @Override
                        public void onSuccess(JSONObject response) {
                            if (isDestroyed())
                                return;
                            hideProgressBar();

                            try {
                                if (!response.isNull("errors") && response.getJSONArray("errors").length() != 0) {
                                    errorDialog = new Dialog(MainActivity.this);

                                    errorDialog.setContentView(R.layout.payment_result_dialog);
                                    errorDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
                                    errorDialog.getWindow().setDimAmount(0.9f);

                                    String error = response.getJSONArray("errors").getString(0);
                                    if(error.contains("not found")){
                                        ((TextView) errorDialog.findViewById(R.id.title)).setText(getResources().getString(R.string.user_not_registered));
                                        ((TextView) errorDialog.findViewById(R.id.message)).setText(getResources().getString(R.string.go_to_registration));
                                    }
                                    ((TextView) errorDialog.findViewById(R.id.button)).setText(getResources().getString(R.string.continue_text));

                                    errorDialog.findViewById(R.id.button).setOnFocusChangeListener((view, hasFocus )-> {
                                        if(hasFocus){
                                            view.setBackground(getResources().getDrawable(R.drawable.button_focus));
                                        } else {
                                            view.setBackground(getResources().getDrawable(R.drawable.button_normal));
                                        }
                                    });
                                    errorDialog.findViewById(R.id.button).setOnClickListener((view1) -> {
                                        errorDialog.cancel();
                                        authDialog.cancel();
                                        if(error.contains("not found")) {
                                            showAuthPopup(email, true, false);
                                            is_registering = false;
                                        }
                                    });
                                    errorDialog.show();
                                } else {
                                    emailInputLayout.setVisibility(View.GONE);

                                    passwordInputLayout.setVisibility(View.VISIBLE);
                                    passwordEmailHint.setVisibility(View.VISIBLE);

                                    mHandler.postDelayed(() -> {
                                        if(authDialog != null && authDialog.isShowing() && passwordInputLayout.getVisibility() == View.VISIBLE)
                                            authDialog.findViewById(R.id.retry_button).setVisibility(View.VISIBLE);
                                    }, 60000);

                                    TextView passwordMessage = (TextView) authDialog.findViewById(R.id.password_message);
                                    TextView passwordEmail = (TextView) authDialog.findViewById(R.id.password_email);

                                    if (is_reg)
                                        passwordMessage.setText(getResources().getString(R.string.reg_password_sent));
                                    else
                                        passwordMessage.setText(getResources().getString(R.string.auth_password_sent));
                                    passwordEmail.setText(email);

                                    passwordInput.requestFocus();
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void onError(Throwable error) {
                            hideProgressBar();
                            genericErrorDialog();
                        }
                    };
                    api.auth(email).subscribeOn(Schedulers.io()).subscribe(r);
                }
            }
        });

        // Logs in with the typed email and password. is_registering is reset before the
        // isDestroyed check, so it goes back to false even when the activity is gone.
        actionButton.setOnClickListener((view) -> {
            String loginEmail = emailInput.getText().toString();
            String password = passwordInput.getText().toString();

            ApiZvezdatv api = ApiZvezdatv.getInstance(MainActivity.this);
            showProgressBar();
            DisposableSingleObserver r = new DisposableSingleObserver<JSONObject>() {
                @Override
                public void onSuccess(JSONObject response) {
                    is_registering = false;
                    if (isDestroyed())
                        return;
                    hideProgressBar();

                    try {
                        // Login errors put the server's first error text into the title and close
                        // only the error dialog, so the auth dialog stays open for another
                        // attempt.
                        if (!response.isNull("errors") && response.getJSONArray("errors").length() != 0) {
                            errorDialog = new Dialog(MainActivity.this);

                            errorDialog.setContentView(R.layout.payment_result_dialog);
                            errorDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
                            errorDialog.getWindow().setDimAmount(0.9f);

                            ((TextView) errorDialog.findViewById(R.id.title)).setText(response.getJSONArray("errors").getString(0));
                            ((TextView) errorDialog.findViewById(R.id.button)).setText(getResources().getString(R.string.continue_text));

                            errorDialog.findViewById(R.id.button).setOnFocusChangeListener((view, hasFocus )-> {
                                if(hasFocus){
                                    view.setBackground(getResources().getDrawable(R.drawable.button_focus));
                                } else {
                                    view.setBackground(getResources().getDrawable(R.drawable.button_normal));
                                }
                            });
                            errorDialog.findViewById(R.id.button).setOnClickListener((view1) -> {
                                errorDialog.cancel();
                            });
                            errorDialog.show();
                        } else {
                            // On success the token, email and logged_in flag are stored in User
                            // and saved. An empty name falls back to the text before the first @
                            // in the email; an email with no @ is used whole.
                            User.auth_token = response.getJSONObject("result").getString("token");
                            User.email = loginEmail;
                            if(User.name.equals(""))
                                User.name = User.email.split("@")[0];
                            User.logged_in = true;
                            User.saveUser(MainActivity.this);
                            profileName.setText(User.name);
                            hideRegPopup();
                            // With no pending callback only notifications are requested. With one,
                            // the profile flags are fetched first so the callback sees the current
                            // premium state, and the callback runs whether that fetch succeeds or
                            // fails.
                            if(loginCallback == null) {
                                User.requestNotifications(MainActivity.this);
                            }else{
                                showProgressBar();
                                DisposableSingleObserver profiler = new DisposableSingleObserver<JSONObject>() {
                                    @Override
                                    public void onSuccess(JSONObject response) {
                                        if (isDestroyed())
                                            return;
                                        try {
                                            JSONObject new_data = response.getJSONObject("result");
                                            User.smarttv_notification = new_data.getBoolean("smarttv_notification");
                                            User.smarttv_active_premium = new_data.getBoolean("smarttv_active_premium");
                                            User.smarttv_premium_prolongation = new_data.getBoolean("smarttv_premium_prolongation");
                                            User.access_premium_button = new_data.getBoolean("access_premium_button");
                                            User.saveUser(MainActivity.this);

                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                        hideProgressBar();
                                        // The field is cleared before the call, so a callback that
                                        // leads to another login cannot run twice.
                                        LoginCallback callback = loginCallback;
                                        loginCallback = null;
                                        callback.callback();
                                    }

                                    @Override
                                    public void onError(Throwable error) {
                                        hideProgressBar();
                                        LoginCallback callback = loginCallback;
                                        loginCallback = null;
                                        callback.callback();
                                    }
                                };
                                api.getProfile().subscribeOn(Schedulers.io()).subscribe(profiler);
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onError(Throwable error) {
                    hideProgressBar();
                    genericErrorDialog();
                }
            };
            api.login(loginEmail, password).subscribeOn(Schedulers.io()).subscribe(r);
        });

        // Retry hides itself, moves focus to the action button and sends the auth request again
        // for the typed email; this path always calls auth, whatever mode the dialog was opened
        // in.
        retryButton.setOnClickListener((view) -> {
            retryButton.setVisibility(View.GONE);
            actionButton.requestFocus();

            String retryEmail = emailInput.getText().toString();

            ApiZvezdatv api = ApiZvezdatv.getInstance(MainActivity.this);
            showProgressBar();
            DisposableSingleObserver r = new DisposableSingleObserver<JSONObject>() {
                @Override
                public void onSuccess(JSONObject response) {
                    if (isDestroyed())
                        return;
                    hideProgressBar();

                    try {
                        if (!response.isNull("errors") && response.getJSONArray("errors").length() != 0) {
                            errorDialog = new Dialog(MainActivity.this);

                            errorDialog.setContentView(R.layout.payment_result_dialog);
                            errorDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
                            errorDialog.getWindow().setDimAmount(0.9f);

                            String error = response.getJSONArray("errors").getString(0);
                            if(error.contains("not found")){
                                ((TextView) errorDialog.findViewById(R.id.title)).setText(getResources().getString(R.string.user_not_registered));
                                ((TextView) errorDialog.findViewById(R.id.message)).setText(getResources().getString(R.string.go_to_registration));
                            }

                            ((TextView) errorDialog.findViewById(R.id.button)).setText(getResources().getString(R.string.continue_text));

                            errorDialog.findViewById(R.id.button).setOnFocusChangeListener((view, hasFocus )-> {
                                if(hasFocus){
                                    view.setBackground(getResources().getDrawable(R.drawable.button_focus));
                                } else {
                                    view.setBackground(getResources().getDrawable(R.drawable.button_normal));
                                }
                            });
                            errorDialog.findViewById(R.id.button).setOnClickListener((view1) -> {
                                errorDialog.cancel();
                                authDialog.cancel();
                                if(error.contains("not found")) {
                                    showAuthPopup(retryEmail, true, false);
                                    is_registering = false;
                                }
                            });
                            errorDialog.show();
                        } else {
                            emailInputLayout.setVisibility(View.GONE);

                            passwordInputLayout.setVisibility(View.VISIBLE);
                            passwordEmailHint.setVisibility(View.VISIBLE);

                            mHandler.postDelayed(() -> {
                                if(authDialog != null && authDialog.isShowing() && passwordInputLayout.getVisibility() == View.VISIBLE)
                                    authDialog.findViewById(R.id.retry_button).setVisibility(View.VISIBLE);
                            }, 60000);

                            TextView passwordMessage = (TextView) authDialog.findViewById(R.id.password_message);
                            TextView passwordEmail = (TextView) authDialog.findViewById(R.id.password_email);

                            if (is_reg)
                                passwordMessage.setText(getResources().getString(R.string.reg_password_sent));
                            else
                                passwordMessage.setText(getResources().getString(R.string.auth_password_sent));
                            passwordEmail.setText(retryEmail);

                            passwordInput.requestFocus();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onError(Throwable error) {
                    hideProgressBar();
                    genericErrorDialog();
                }
            };
            api.auth(retryEmail).subscribeOn(Schedulers.io()).subscribe(r);


            // This second 60-second timer is independent of the one the success branch posts;
            // either one shows the retry button only while the password step is visible.
            mHandler.postDelayed(() -> {
                if(authDialog != null && authDialog.isShowing() && passwordInputLayout.getVisibility() == View.VISIBLE)
                    authDialog.findViewById(R.id.retry_button).setVisibility(View.VISIBLE);
            }, 60000);
        });


        emailInput.setOnFocusChangeListener((View view, boolean hasFocus) -> {
            // Keyboard show / hide

            if(hasFocus){
                // Focus gained shows the soft keyboard for this field and focus lost hides it; the
                // password field below does the same.
                InputMethodManager imm = (InputMethodManager) MainActivity.this.getSystemService(ZvezdaApplication.INPUT_METHOD_SERVICE);
                imm.showSoftInput(emailInput, InputMethodManager.SHOW_IMPLICIT);
            } else {
                InputMethodManager imm = (InputMethodManager) MainActivity.this.getSystemService(ZvezdaApplication.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(emailInput.getWindowToken(), 0);
            }

        });
        passwordInput.setOnFocusChangeListener((View view, boolean hasFocus) -> {
            // Keyboard show / hide

            if(hasFocus){
                InputMethodManager imm = (InputMethodManager) MainActivity.this.getSystemService(ZvezdaApplication.INPUT_METHOD_SERVICE);
                imm.showSoftInput(passwordInput, InputMethodManager.SHOW_IMPLICIT);
            } else {
                InputMethodManager imm = (InputMethodManager) MainActivity.this.getSystemService(ZvezdaApplication.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(passwordInput.getWindowToken(), 0);
            }

        });

        // Focus is confined per step: each input moves only down to its button and each button
        // only up to its input, while left, right and forward stay put.
        emailInput.setNextFocusLeftId(emailInput.getId());
        emailInput.setNextFocusUpId(emailInput.getId());
        emailInput.setNextFocusRightId(emailInput.getId());
        emailInput.setNextFocusDownId(emailButton.getId());
        emailInput.setNextFocusForwardId(emailInput.getId());
        emailButton.setNextFocusLeftId(emailButton.getId());
        emailButton.setNextFocusUpId(emailInput.getId());
        emailButton.setNextFocusRightId(emailButton.getId());
        emailButton.setNextFocusDownId(emailButton.getId());

        passwordInput.setNextFocusLeftId(passwordInput.getId());
        passwordInput.setNextFocusUpId(passwordInput.getId());
        passwordInput.setNextFocusRightId(passwordInput.getId());
        passwordInput.setNextFocusDownId(actionButton.getId());
        passwordInput.setNextFocusForwardId(passwordInput.getId());
        actionButton.setNextFocusLeftId(actionButton.getId());
        actionButton.setNextFocusUpId(passwordInput.getId());
        actionButton.setNextFocusRightId(actionButton.getId());

        authDialog.show();

        // Email focus is requested after show, and its focus listener then raises the keyboard.
        emailInput.requestFocus();
    }

    /**
     * Cancels both login dialogs if they exist and returns focus to lastMenuFocus. While still
     * logged out the marker goes back to the row at last_position; after a successful login the
     * marker is left as it is.
     */
    public void hideRegPopup(){
        if(regDialog != null)
            regDialog.cancel();
        if(authDialog != null)
            authDialog.cancel();
        lastMenuFocus.requestFocus();

        if(!User.logged_in){
            setNewCurrent(menuArray.getChildAt(last_position));
        }
    }

    /**
     * Shows the logout overlay with focus on cancel; hideLogoutPopup hides it and returns focus to
     * lastFragmentFocus.
     */
    public void showLogoutPopup(){
        logoutContainer.setVisibility(View.VISIBLE);
        cancelLogoutButton.requestFocus();
    }

    public void hideLogoutPopup(){
        logoutContainer.setVisibility(View.GONE);
        lastFragmentFocus.requestFocus();
    }

    /**
     * Hides the overlay at once. On server success every User field listed here is reset, content
     * notifications are cleared, the user is saved and onUserLogout returns to the main page; on
     * failure User is unchanged and the generic error dialog appears.
     */
    private void logout(){
        ApiZvezdatv api = ApiZvezdatv.getInstance(MainActivity.this);
        logoutContainer.setVisibility(View.GONE);
        DisposableSingleObserver r = new DisposableSingleObserver<JSONObject>() {
            @Override
            public void onSuccess(JSONObject response) {
                if (MainActivity.this == null)
                    return;
                User.logged_in = false;
                User.name = "";
                User.email = "";
                User.auth_token = "";
                User.ageRating = 0;
                User.smarttv_notification = false;
                User.smarttv_active_premium = false;
                User.smarttv_premium_prolongation = false;
                User.access_premium_button = false;
                User.contentNotifications.clear();
                User.saveUser(MainActivity.this);
                onUserLogout();
            }

            @Override
            public void onError(Throwable error) {
                genericErrorDialog();
            }
        };
        api.logout().subscribeOn(Schedulers.io()).subscribe(r);
    }

    public void showProgressBar(){
        progressBar.setVisibility(View.VISIBLE);
    }

    public void hideProgressBar(){
        progressBar.setVisibility(View.GONE);
    }

    public boolean progressVisible(){
        return progressBar.getVisibility() == View.VISIBLE;
    }

    /**
     * Replaces any showing error dialog with a generic request-failed one; its close button also
     * cancels the auth dialog if one has been created.
     */
    private void genericErrorDialog(){
        if(errorDialog != null && errorDialog.isShowing())
            errorDialog.cancel();

        errorDialog = new Dialog(this);

        errorDialog.setContentView(R.layout.payment_result_dialog);
        errorDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        errorDialog.getWindow().setDimAmount(0.9f);

        ((TextView) errorDialog.findViewById(R.id.title)).setText(getResources().getString(R.string.error));
        ((TextView) errorDialog.findViewById(R.id.message)).setText(getResources().getString(R.string.request_failed));

        ((TextView) errorDialog.findViewById(R.id.button)).setText(getResources().getString(R.string.close));

        errorDialog.findViewById(R.id.button).setOnFocusChangeListener((view, hasFocus )-> {
            if(hasFocus){
                view.setBackground(getResources().getDrawable(R.drawable.button_focus));
            } else {
                view.setBackground(getResources().getDrawable(R.drawable.button_normal));
            }
        });
        errorDialog.findViewById(R.id.button).setOnClickListener((view1) -> {
            errorDialog.cancel();
            if(authDialog != null)
                authDialog.cancel();

        });
        errorDialog.show();
    }

    /**
     * Exit confirmation: a showing copy is cancelled first so only one exists. OK sets
     * RESULT_CANCELED and finishes every activity in the task affinity, cancel returns focus to
     * last_focus, and the show listener starts focus on cancel, so an immediate center-key press
     * keeps the app open.
     */
    private void showExitDialog(){
        if(exitDialog != null && exitDialog.isShowing())
            exitDialog.cancel();

        exitDialog = new Dialog(this);

        exitDialog.setContentView(R.layout.exit_dialog);
        exitDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        exitDialog.getWindow().setDimAmount(0.9f);

        exitDialog.findViewById(R.id.ok_button).setOnFocusChangeListener((view, hasFocus) -> {
            if(hasFocus){
                view.setBackground(getResources().getDrawable(R.drawable.button_focus));
            } else {
                view.setBackground(getResources().getDrawable(R.drawable.button_normal));
            }
        });
        exitDialog.findViewById(R.id.cancel_button).setOnFocusChangeListener((view, hasFocus) -> {
            if(hasFocus){
                view.setBackground(getResources().getDrawable(R.drawable.button_focus));
            } else {
                view.setBackground(getResources().getDrawable(R.drawable.button_normal));
            }
        });

        exitDialog.findViewById(R.id.ok_button).setOnClickListener((view) -> {
            exitDialog.cancel();
            setResult(RESULT_CANCELED);
            finishAffinity();
        });

        exitDialog.findViewById(R.id.cancel_button).setOnClickListener((view) -> {
            exitDialog.cancel();
            if(last_focus != null)
                last_focus.requestFocus();
        });

        exitDialog.setOnShowListener((dialog) -> {
            exitDialog.findViewById(R.id.cancel_button).requestFocus();
        });

        exitDialog.show();
    }

    /**
     * Loads an archive list from getArchiveItems with fixed arguments, finds the item whose uid
     * equals the link's id and opens ArchivePlayerActivity with that item's fields and its index;
     * when no item matches, nothing is launched.
     */
    private void launchPlayer(String id){
        // Filled inside the observer, which captures it as an effectively final local.
        ArrayList<ArchiveItem> items = new ArrayList<ArchiveItem>();
        ApiZvezdatv api = ApiZvezdatv.getInstance(this);

        showProgressBar();

        DisposableSingleObserver r = new DisposableSingleObserver<JSONObject>() {
            @Override
            public void onSuccess(JSONObject listItems) {
                hideProgressBar();
                try {
                    JSONArray result = listItems.getJSONArray("result");
                    for (int i = 0; i < result.length(); i++) {
                        ArchiveItem item = new ArchiveItem(result.getJSONObject(i));
                        items.add(item);
                    }

                    // pos keeps its default of 0 unless a match is found, and it is only used when
                    // a match sets playItem.
                    int pos = 0;
                    ArchiveItem playItem = null;
                    for (int i = 0; i < items.size(); i++){
                        if (items.get(i).uid.equals(id)) {
                            playItem = items.get(i);
                            pos = i;
                            break;
                        }
                    }
                    if (playItem != null) {
                        Intent intent = new Intent(MainActivity.this, ArchivePlayerActivity.class);

                        intent.putExtra("item_title", playItem.title);
                        // request_url is built from the same two values passed to getArchiveItems
                        // below.
                        intent.putExtra("request_url", "programs/201412231323-1cpc.htm/");
                        intent.putExtra("array_position", pos);
                        intent.putExtra("item_parent_title", playItem.parent_title);
                        intent.putExtra("item_video", playItem.video_path);
                        intent.putExtra("item_url", playItem.url);
                        intent.putExtra("item_preroll", playItem.preroll);
                        intent.putExtra("item_pauseroll", playItem.pauseroll);
                        intent.putExtra("item_icon", playItem.image_16x9);
                        intent.putExtra("item_uid", playItem.uid);

                        startActivity(intent);
                    }
                } catch (JSONException | ParseException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(Throwable error) {
                hideProgressBar();
            }
        };
        api.getArchiveItems("programs", "201412231323-1cpc.htm", 0, 20).subscribeOn(Schedulers.io()).subscribe(r);
    }
}
