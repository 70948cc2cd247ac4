/*
 * Runs the main screen of a D-pad driven TV app: a side menu built from a string array chooses
 * which fragment fills the content container, and key and focus handlers move focus between the
 * menu, the fragment, popups and dialogs. Sign-in is a chain of dialogs: a registration prompt
 * opens an email step, which asks the server to send a password; a password step then logs in and
 * writes the result into the static User state. Every network call goes through an ApiZvezdatv
 * single subscribed on the IO scheduler, with the progress bar shown during the call and a shared
 * error dialog on failure. onResume refreshes the profile flags, restores the saved focus and
 * opens the archive player for a home-screen channel link. The fields lastMenuFocus,
 * lastFragmentFocus, lastCurrent, current_position and last_position are written by selectItem and
 * the focus listeners, and read by the key handlers and the popup close paths.
 */
package ru.pelvitra.zvezdatv;

import android.app.Dialog;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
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

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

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

import ru.pelvitra.zvezdatv.Animations.ResizeWidthAnimation;
import ru.pelvitra.zvezdatv.Data.ArchiveItem;
import ru.pelvitra.zvezdatv.Data.User;
import ru.pelvitra.zvezdatv.DataAdapters.MenuItemAdapter;
import ru.pelvitra.zvezdatv.Fragments.BroadcastsFragment;
import ru.pelvitra.zvezdatv.Fragments.HistoryFragment;
import ru.pelvitra.zvezdatv.Fragments.LiveFragment;
import ru.pelvitra.zvezdatv.Fragments.MainFragment;
import ru.pelvitra.zvezdatv.Fragments.NewsFragment;
import ru.pelvitra.zvezdatv.Fragments.ProfileFragment;
import ru.pelvitra.zvezdatv.Fragments.ProgramsFragment;
import ru.pelvitra.zvezdatv.Fragments.RadioFragment;
import ru.pelvitra.zvezdatv.Fragments.SearchFragment;
import ru.pelvitra.zvezdatv.Services.SynchronizeDatabaseJobService;

/**
 * Activity that owns the menu, the fragment container, the logout popup, the video error overlay
 * and all sign-in dialogs; it extends ZvezdaActivity and overrides its onCloseBroadcastDialog and
 * onUserLogout hooks.
 */
public class MainActivity extends ZvezdaActivity {
    /**
     * Action to run after a successful login; selectItem stores one in loginCallback when a page
     * needs a signed-in user, and the login observer runs it once the profile request ends,
     * whether that request succeeds or fails.
     */
    public interface LoginCallback {
        void callback();
    }

    private PackageInfo pInfo;
    /**
     * Fragment most recently created by selectItem; it is reset to null at the start of each
     * selectItem call, so it stays null when a page is refused, for example page 4 without premium
     * or page 9 while signed out.
     */
    private Fragment fragment;

    /**
     * Shared focus listener that swaps a view between the button_focus and button_normal
     * drawables; the logout buttons and the buttons of the sign-in dialogs all use this one
     * instance.
     */
    View.OnFocusChangeListener simpleFocusChange = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View view, boolean b) {
            if(b) {
                view.setBackground(getResources().getDrawable(R.drawable.button_focus));
            } else {
                view.setBackground(getResources().getDrawable(R.drawable.button_normal));
            }
        }
    };
    /**
     * Audio focus request built in onCreate only on API 26 and later; on older versions it stays
     * null and no focus request is made.
     */
    private AudioFocusRequest mFocusRequest;
    private AudioAttributes mPlaybackAttributes;

    /**
     * Empty in this class; onCreate calls it once, right after the menu views have been added.
     */
    public void updateBackground() {
    }

    /**
     * Menu titles read from the menu_title array; its length sets how many menu rows are built and
     * where focusMenuItem places the profile and exit entries.
     */
    public String[] mMenuTitles; // Массив строк

    @BindView(R.id.menuArray)
    public LinearLayout menuArray;

    @BindView(R.id.profileName)
    TextView profileName;
    @BindView(R.id.profileImage)
    ImageView profileImage;
    @BindView(R.id.profileLayout)
    RelativeLayout profileLayout;

    @BindView(R.id.navBar)
    RelativeLayout navBar;

    @BindView(R.id.logout_container)
    RelativeLayout logoutContainer;

    @BindView(R.id.logout_button)
    TextView logoutButton;

    @BindView(R.id.cancel_logout_button)
    TextView cancelLogoutButton;

    /**
     * кнопки ошибочной верстки для смотрения онлайн-эфиров
     */
    @BindView(R.id.errorLink)
    TextView errorLink;

    @BindView(R.id.video_error_message)
    RelativeLayout errorMessage;

    @BindView(R.id.closeButton)
    Button closeButton;

    /**
     * Anchor that onKeyDown makes visible and focuses after Back returns the user to the main
     * page.
     */
    @BindView(R.id.dummyMainFocusAnchor)
    public View dummyMainFocusAnchor;

    @BindView(R.id.progressBar)
    ProgressBar progressBar;


    private MenuItemAdapter menuAdapter;

    /**
     * Created with the no-argument constructor on the thread that builds the activity, so the
     * 60-second retry-button checks it posts run on that thread's looper.
     */
    Handler mHandler = new Handler();

    private AudioManager mAudioManager;

    private boolean activity_created = false;
    private float density = 0;
    /**
     * True once minimizeMenu has run and false after maximizeMenu; the profile and exit focus
     * listeners and the Zvezda+ cancel button read it to decide whether to expand the menu again.
     */
    public boolean menuMinimized = false;
    /**
     * Menu view that last gained focus; focus is returned here when a dialog closes, and Right
     * from this view jumps to lastFragmentFocus.
     */
    public View lastMenuFocus = null;
    /**
     * View inside the current fragment that should get focus back; selectItem clears it on each
     * page change, onResume and the Right key restore it, and hideLogoutPopup requires it to be
     * set.
     */
    public View lastFragmentFocus = null;
    /**
     * Menu view that now shows the "current" marker; setNewCurrent hides the marker on this view
     * before moving it to the new one.
     */
    public View lastCurrent = null;

    /**
     * Page index last passed to selectItem, even when that page was refused; onKeyDown uses it to
     * give the programs page first claim on Back and to send Back to page 1 from any other page.
     */
    private int current_position;
    /**
     * Last page below 8 that selectItem marked; hideRegPopup moves the marker back to this row
     * when sign-in is dropped while signed out. Starts at 1, the main page.
     */
    private int last_position = 1;
    /**
     * Set when the email step is opened from the registration prompt, so its email button calls
     * registration instead of auth; a login response and the "not found" and "exist" error paths
     * set it back to false.
     */
    private boolean is_registering = false;

    /**
     * References to the dialogs currently in use are kept so that onKeyDown can cancel them on
     * Back and genericErrorDialog can close the auth dialog.
     */
    private Dialog authDialog;
    private Dialog authErrorDialog;
    private Dialog regDialog;
    private Dialog errorDialog;


    /**
     * Intent extra key holding the page number; selectItem writes it into the launching intent and
     * onCreate reads it, defaulting to page 1.
     */
    private static final String PAGE = "page";

    /**
     * Binds the views, schedules the database sync job, shows the splash image, requests audio
     * focus, builds one menu row per title, wires the focus and click handlers, opens the starting
     * page and installs a process-wide crash handler. The starting page is opened only when
     * savedInstanceState is null, so a recreated activity keeps the fragment the FragmentManager
     * restores.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);
        ButterKnife.bind(this);

        Log.e("CHANNELJOB", "intent: " + getIntent());
        SynchronizeDatabaseJobService.schedule(this);

        findViewById(R.id.splash).setVisibility(View.VISIBLE);

        // Back pressed while the close button of the error overlay has focus hides the overlay;
        // the key is consumed only on ACTION_DOWN, and every other key falls through.
        closeButton.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    if (keyCode == KeyEvent.KEYCODE_BACK) {
                        hideErrorMessage();
                        return true;
                    }
                }

                return false;
            }
        });

        // Pointing all four D-pad directions at the close button itself keeps focus on it while
        // the error overlay is visible.
        closeButton.setNextFocusDownId(closeButton.getId());
        closeButton.setNextFocusRightId(closeButton.getId());
        closeButton.setNextFocusUpId(closeButton.getId());
        closeButton.setNextFocusLeftId(closeButton.getId());

        // Примонтируем аудиоменеджер
        mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

        // Монтируем аудиоатрибуты
        mPlaybackAttributes = new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_GAME)
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                .build();

        // Создаем реквест по фокусу для прилоджения, если версия АПИ позволяет
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Asks for full audio focus with game usage and music content and accepts a delayed
            // gain; the change listener does nothing, so focus loss is not reacted to here.
            mFocusRequest =
                    new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                            .setAudioAttributes(mPlaybackAttributes)
                            .setAcceptsDelayedFocusGain(true)
                            .setOnAudioFocusChangeListener(
                                    new AudioManager.OnAudioFocusChangeListener() {
                                        @Override
                                        public void onAudioFocusChange(int i) {
                                        }
                                    })
                            .build();
            mAudioManager.requestAudioFocus(mFocusRequest);
        }

        density = getResources().getDisplayMetrics().density;
        mMenuTitles = (String[]) this.getResources().getStringArray(R.array.menu_title); // Заполняем массив строками
        menuAdapter = new MenuItemAdapter(this, R.layout.menu_item, mMenuTitles);

        // The adapter builds each row with a null convertView and menuArray as parent, and each
        // row is then added to menuArray in order, so child index i matches title index i and page
        // number i in selectItem.
        for(int i = 0; i < mMenuTitles.length; i++) {
            View cur = menuAdapter.getView(i, null, menuArray);
            // finalI copies the loop counter because the anonymous click listener can only capture
            // an effectively final value; a click opens that page and then shrinks the menu.
            int finalI = i;
            cur.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectItem(finalI);
                    minimizeMenu();
                }
            });
            menuArray.addView(cur);
        }
        this.updateBackground();

        // When the profile or exit entry gets focus it takes the MenuFocus colour, becomes
        // lastMenuFocus and expands the menu if it was shrunk; on blur the background is removed.
        findViewById(R.id.profileFocusable).setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                if(b) {
                    view.setBackgroundColor(getResources().getColor(R.color.MenuFocus));
                    lastMenuFocus = findViewById(R.id.profileFocusable);
                    if (menuMinimized)
                        maximizeMenu();
                } else {
                    view.setBackground(null);
                }

            }
        });
        findViewById(R.id.exitFocusable).setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                if(b) {
                    view.setBackgroundColor(getResources().getColor(R.color.MenuFocus));
                    lastMenuFocus = findViewById(R.id.exitFocusable);
                    if (menuMinimized)
                        maximizeMenu();
                } else {
                    view.setBackground(null);
                }

            }
        });

        // The profile entry opens page 10, the profile fragment, and selectItem places the current
        // marker on the profile entry because 10 is not below 8.
        findViewById(R.id.profileFocusable).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectItem(10);
            }
        });

        // The exit entry finishes the activity.
        findViewById(R.id.exitFocusable).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        // Row 1 is marked first so that lastCurrent is set before selectItem moves the marker to
        // the requested page, for example page 5 taken from the PAGE extra.
        if (savedInstanceState == null) {
            int page_number = getIntent().getIntExtra(PAGE, 1);
            setNewCurrent(menuArray.getChildAt(1));
            selectItem(page_number);
        }

        logoutButton.setOnFocusChangeListener(simpleFocusChange);
        cancelLogoutButton.setOnFocusChangeListener(simpleFocusChange);

        logoutButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                logout();
            }
        });

        cancelLogoutButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideLogoutPopup();
            }
        });

        // Right from logout goes to cancel and left from cancel goes back to logout, while every
        // other direction points a button at itself, so focus cannot leave the two buttons while
        // the logout popup is open.
        logoutButton.setNextFocusLeftId(logoutButton.getId());
        logoutButton.setNextFocusUpId(logoutButton.getId());
        logoutButton.setNextFocusRightId(cancelLogoutButton.getId());
        logoutButton.setNextFocusDownId(logoutButton.getId());

        cancelLogoutButton.setNextFocusLeftId(logoutButton.getId());
        cancelLogoutButton.setNextFocusUpId(cancelLogoutButton.getId());
        cancelLogoutButton.setNextFocusRightId(cancelLogoutButton.getId());
        cancelLogoutButton.setNextFocusDownId(cancelLogoutButton.getId());

        // Replaces the default handler for every thread. The crashing thread starts a helper
        // thread that prepares its own Looper so it can show a Toast with the full stack trace,
        // then waits 4000 ms so the toast can appear, and ends the process with exit status 2.
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread thread, final Throwable e) {
                // Looper.prepare and Looper.loop give this new thread a message loop, which
                // Toast.show needs on any thread that is not the main one.
                new Thread() {
                    @Override
                    public void run() {
                        Looper.prepare();
                        e.printStackTrace();
                        StringWriter sw = new StringWriter();
                        PrintWriter pw = new PrintWriter(sw);
                        e.printStackTrace(pw);
                        String sStackTrace = sw.toString();
                        Toast.makeText(getApplicationContext(), "Error " + sStackTrace, Toast.LENGTH_LONG).show();
                        Looper.loop();
                    }
                }.start();
                try {
                    Thread.sleep(4000);
                } catch (
                        InterruptedException e1) {

                }
                System.exit(2);
            }
        });
    }

    /**
     * Shows the stored user name, or an empty name when signed out; for a signed-in user it also
     * requests notifications and fetches the profile. It then registers the activity as the
     * application's current one, puts focus back and handles a home-screen channel link in the
     * intent.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (!User.logged_in) {
            profileName.setText("");
        } else {
            profileName.setText(User.name);
            User.requestNotifications(this);
        }

        // The profile response refreshes the four premium and notification flags on User and saves
        // them; selectItem reads smarttv_active_premium when it decides whether page 4 may open.
        if(User.logged_in) {
            ApiZvezdatv api = ApiZvezdatv.getInstance(this);
            showProgressBar();
            DisposableSingleObserver profileObserver = new DisposableSingleObserver<JSONObject>() {
                @Override
                public void onSuccess(JSONObject value) {
                    if(MainActivity.this == null) return;
                    try {
                        JSONObject profile = value.getJSONObject("result");
                        User.smarttv_notification = profile.getBoolean("smarttv_notification");
                        User.smarttv_active_premium = profile.getBoolean("smarttv_active_premium");
                        User.smarttv_premium_prolongation = profile.getBoolean("smarttv_premium_prolongation");
                        User.access_premium_button = profile.getBoolean("access_premium_button");
                        User.saveUser(MainActivity.this);
                        hideProgressBar();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onError(Throwable e) {
                    hideProgressBar();
                    genericErrorDialog();
                }
            };
            api.getProfile()
                    .subscribeOn(Schedulers.io())
                    .subscribe(profileObserver);
        }

        // activity_created and current_activity are set on every resume, not only the first one.
        ZvezdaApplication.current_activity = this;
        activity_created = true;
        // Focus goes back to the saved fragment view first and to the saved menu view only when no
        // fragment view is saved; with neither saved, focus is left as it is.
        if (lastFragmentFocus != null) {
            lastFragmentFocus.requestFocus();
        } else if(lastMenuFocus != null) {
            lastMenuFocus.requestFocus();
        }

        // A link whose scheme contains tvhomescreenchannels and whose path contains playvideo
        // starts the player for the last path segment; for a path like /playvideo/x1 the id is
        // "x1".
        Intent intent = getIntent();
        if (intent.getData() != null) {
            if (intent.getData().getScheme().contains("tvhomescreenchannels")) {
                String path = intent.getData().getPath();

                if (path.contains("playvideo")) {
                    String id = intent.getData().getLastPathSegment();
                    Log.e("CHANNELJOB", "extras " + intent.getExtras().toString());
                    Log.e("CHANNELJOB", "id = " + id);
                    launchPlayer(id);
                    // The data is cleared after use so that later resumes of the same intent do
                    // not open the player again.
                    intent.setData(null);
                }
            }
        }
    }

    @Override
    public void onPause(){
        super.onPause();

    }

    /**
     * Opens the page at position: it saves the number in the intent extra, moves the current
     * marker, builds the fragment for that number and swaps it into fragment_container. Pages 0 to
     * 7 are menu rows, and pages 8 to 10 mark the profile entry instead. Pages 4 and 9 can be
     * refused and show a dialog instead, returning before any fragment transaction.
     */
    public void selectItem(int position) {
        fragment = null;
        current_position = position;
        Log.e("POSITION", String.valueOf(position));
        getIntent().putExtra(PAGE, position);
        // Only pages below 8 update last_position and mark their own row; for example
        // selectItem(3) marks row 3 and sets last_position to 3, while selectItem(9) marks the
        // profile entry and leaves last_position unchanged.
        if(position < 8) {
            last_position = position;
            setNewCurrent(menuArray.getChildAt(position));
        }
        else {
            setNewCurrent(findViewById(R.id.profileFocusable));
        }
        // Pages 2 and 7 both build a ProgramsFragment and differ only in the request string,
        // "programs" or "films-online"; pages 3 and 4 both build a LiveFragment, with page 4
        // switched to the plus mode.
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
                // Page 4 needs a signed-in user with an active premium flag; otherwise the Zvezda+
                // dialog is shown and the method returns, leaving the old fragment on screen
                // although the marker and current_position have already moved to 4.
                if(User.logged_in && User.smarttv_active_premium) {
                    fragment = new LiveFragment();
                    ((LiveFragment) fragment).setIsPlus(true);
                    break;
                }
                showZvezdaPlusDialog();
                return;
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
            case 9:
                // For a signed-out user page 9 stores a callback that, after login, requests
                // notifications and opens page 10 (the profile), not page 9, and then shows the
                // registration prompt.
                if (User.logged_in) {
                    fragment = new HistoryFragment();
                } else {
                    loginCallback = new LoginCallback() {
                        @Override
                        public void callback() {
                            User.requestNotifications(MainActivity.this);
                            selectItem(10);
                        }
                    };
                    showRegPopup();
                    return;
                }
                break;
            case 10:
                fragment = new ProfileFragment();
                break;
            default:
                break;
        }
        // Any fragment in the container is removed first with commitAllowingStateLoss, then the
        // new one is added with replace and a normal commit; lastFragmentFocus is cleared because
        // its view belongs to the outgoing fragment.
        if(fragment != null) {
            lastFragmentFocus = null;
            FragmentManager fragmentManager = getSupportFragmentManager();
            if(fragmentManager.findFragmentById(R.id.fragment_container) != null) {
                fragmentManager.beginTransaction().remove(getSupportFragmentManager().findFragmentById(R.id.fragment_container)).commitAllowingStateLoss();
            }
            fragmentManager.beginTransaction().replace(R.id.fragment_container, fragment).commit();
        }
    }

    /**
     * The long-press, multiple and shortcut handlers only log the key and the focused view, then
     * defer to the default Activity behaviour.
     */
    @Override
    public boolean onKeyLongPress(int keyCode, KeyEvent event) {
        Log.e("key longpress", String.valueOf(keyCode) + ", back code = " + String.valueOf(KeyEvent.KEYCODE_BACK) + "; current focus " + getCurrentFocus());
        return super.onKeyLongPress(keyCode, event);
    }

    @Override
    public boolean onKeyMultiple(int keyCode, int repeatCount, KeyEvent event) {
        Log.e("key multiple", String.valueOf(keyCode) + ", back code = " + String.valueOf(KeyEvent.KEYCODE_BACK) + "; current focus " + getCurrentFocus());
        return super.onKeyMultiple(keyCode, repeatCount, event);
    }

    @Override
    public boolean onKeyShortcut(int keyCode, KeyEvent event) {
        Log.e("key shortcut", String.valueOf(keyCode) + ", back code = " + String.valueOf(KeyEvent.KEYCODE_BACK) + "; current focus " + getCurrentFocus());
        return super.onKeyShortcut(keyCode, event);
    }

    /**
     * While dummyFocusAnchor has focus every key-up is consumed. Right released with nothing
     * focused puts focus back on lastFragmentFocus before the default handling runs.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        Log.e("key up", String.valueOf(keyCode) + ", back code = " + String.valueOf(KeyEvent.KEYCODE_BACK) + "; current focus " + getCurrentFocus());
        if(getCurrentFocus() != null && getCurrentFocus().getId() == R.id.dummyFocusAnchor) {
            return true;
        }
        if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
            if (getCurrentFocus() == null) {
                if (lastFragmentFocus != null) {
                    lastFragmentFocus.requestFocus();
                }
            }
        }
        return super.onKeyUp(keyCode, event);
    }

    /**
     * Handles Back, Right, Up and Down before the default handling, and swallows every key while
     * dummyFocusAnchor has focus.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        Log.e("key down", String.valueOf(keyCode) + ", back code = " + String.valueOf(KeyEvent.KEYCODE_BACK) + "; current focus " + getCurrentFocus());
        if(getCurrentFocus() != null && getCurrentFocus().getId() == R.id.dummyFocusAnchor) {
            return true;
        }
        // Back is handled in a fixed order and stops at the first step that applies: the programs
        // fragment's myKeyDown on page 2, then the registration, auth and auth error dialogs, then
        // the logout popup, and finally a jump to page 1 from any other page. On page 1 with
        // nothing open, Back falls through to the default Activity handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // The cast holds because selectItem always builds a ProgramsFragment for page 2.
            if(current_position == 2) {
                if(((ProgramsFragment)fragment).myKeyDown(keyCode, event)) {
                    return true;
                }
            }
            if(regDialog != null && regDialog.isShowing()) {
                regDialog.cancel();
                return true;
            }
            if(authDialog != null && authDialog.isShowing()) {
                authDialog.cancel();
                return true;
            }
            if(authErrorDialog != null && authErrorDialog.isShowing()) {
                authErrorDialog.cancel();
                return true;
            }
            if(logoutContainer.getVisibility() == View.VISIBLE) {
                hideLogoutPopup();
                return true;
            }
            // After returning to the main page the dummy anchor gets focus, so the new
            // MainFragment is not given a focus target by this key.
            if(current_position != 1) {
                selectItem(1);
                dummyMainFocusAnchor.setVisibility(View.VISIBLE);
                dummyMainFocusAnchor.requestFocus();
                return true;
            }
        }
        // Right from the saved menu view jumps to the saved fragment view. Any other Right press
        // returns false without calling the default handler.
        if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
            if(getCurrentFocus() != null && getCurrentFocus().equals(lastMenuFocus)) {
                if (lastFragmentFocus != null) {
                    lastFragmentFocus.requestFocus();
                    return true;
                }
            }
            return false;
        }
        // Up on the profile entry wraps to the adapter's last element, and Down on the exit entry
        // wraps to its first element, so focus cycles around the menu; if the adapter returns null
        // the key falls to the default handling.
        if(keyCode == KeyEvent.KEYCODE_DPAD_UP) {
            if(getCurrentFocus() != null && getCurrentFocus().equals(findViewById(R.id.profileFocusable))) {
                if(menuAdapter.getLastElement() != null) {
                    menuAdapter.getLastElement().requestFocus();
                    return true;
                }
            }
        }
        if(keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
            if(getCurrentFocus() != null && getCurrentFocus().equals(findViewById(R.id.exitFocusable))) {
                if(menuAdapter.getFirstElement() != null) {
                    menuAdapter.getFirstElement().requestFocus();
                    return true;
                }
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Shows the video error overlay with the given link text, saves the current focus in the
     * inherited last_focus field and moves focus to the close button, whose four directions all
     * point to itself.
     */
    public void showErrorMessage(String link) {
        errorLink.setText(link);
        errorMessage.setVisibility(View.VISIBLE);
        // Saving the focus here is what lets hideErrorMessage return focus to the view the user
        // was on before the overlay appeared.
        last_focus = getCurrentFocus();
        closeButton.requestFocus();
    }

    @OnClick(R.id.closeButton)
    public void hideErrorMessage() {
        if (last_focus != null)
            last_focus.requestFocus();
        errorMessage.setVisibility(View.GONE);
    }

    /**
     * Widens the nav bar to menu_width and the profile image to profile_pic_width over 200 ms;
     * menuMinimized changes at once, before the animations finish.
     */
    public void maximizeMenu() {
        ResizeWidthAnimation menuExpand = new ResizeWidthAnimation(navBar, (int) getResources().getDimension(R.dimen.menu_width));
        ResizeWidthAnimation picExpand = new ResizeWidthAnimation(profileImage, (int) getResources().getDimension(R.dimen.profile_pic_width));
        menuExpand.setDuration(200);
        picExpand.setDuration(200);
        navBar.startAnimation(menuExpand);
        profileImage.startAnimation(picExpand);
        menuMinimized = false;
    }

    /**
     * Shrinks the nav bar to menu_width_min and the profile image to menu_icon_width over 200 ms;
     * menu clicks call this after opening their page.
     */
    public void minimizeMenu() {
        ResizeWidthAnimation menuShrink = new ResizeWidthAnimation(navBar, (int) getResources().getDimension(R.dimen.menu_width_min));
        ResizeWidthAnimation picShrink = new ResizeWidthAnimation(profileImage, (int) getResources().getDimension(R.dimen.menu_icon_width));
        menuShrink.setDuration(200);
        picShrink.setDuration(200);
        navBar.startAnimation(menuShrink);
        profileImage.startAnimation(picShrink);
        menuMinimized = true;
    }

    /**
     * An empty url puts the bundled splash drawable back; any other url is loaded as a bitmap by
     * Glide into the splash view. url must not be null, because equals is called on it.
     */
    public void setCurrentBackground(String url) {
        if(!url.equals("")) {
            Glide.with(this)
                    .load(url)
                    .asBitmap()
                    .into((ImageView) findViewById(R.id.splash));
        } else {
            ((ImageView) findViewById(R.id.splash)).setImageDrawable(getResources().getDrawable(R.drawable.splash));
        }
    }

    /**
     * Moves the "current" marker from lastCurrent to v. The profile entry uses the activity-level
     * profile_is_current view, the exit entry has no marker, and menu rows use their own
     * is_current child; v must not be null.
     */
    public void setNewCurrent(View v) {
        if(lastCurrent != null) {
            if(lastCurrent.getId() == R.id.profileFocusable) {
                findViewById(R.id.profile_is_current).setVisibility(View.INVISIBLE);
            } else if(lastCurrent.getId() != R.id.exitFocusable) {
                lastCurrent.findViewById(R.id.is_current).setVisibility(View.INVISIBLE);
            }
        }
        if(v.getId() == R.id.profileFocusable) {
            findViewById(R.id.profile_is_current).setVisibility(View.VISIBLE);
        } else if(v.getId() != R.id.exitFocusable) {
            v.findViewById(R.id.is_current).setVisibility(View.VISIBLE);
        }
        lastCurrent = v;
    }

    @Override
    public void onCloseBroadcastDialog() {
        super.onCloseBroadcastDialog();
    }

    /**
     * Called by the logout observer after the User state is cleared: blanks the name and opens the
     * main page.
     */
    @Override
    public void onUserLogout() {
        profileName.setText("");
        selectItem(1);
    }

    /**
     * Treats the menu as one list: indices below the title count focus that row, the index equal
     * to the count focuses the profile entry and the next index focuses the exit entry. With 9
     * titles, 9 focuses profile, 10 focuses exit, and 11 or more does nothing.
     */
    public void focusMenuItem(int pos){
        if(pos < mMenuTitles.length) {
            View toFocus = menuArray.getChildAt(pos);
            toFocus.requestFocus();
        } else {
            if(pos == mMenuTitles.length) {
                View toFocus = findViewById(R.id.profileFocusable);
                toFocus.requestFocus();
            }

            if(pos == mMenuTitles.length + 1) {
                View toFocus = findViewById(R.id.exitFocusable);
                toFocus.requestFocus();
            }
        }
    }

    /**
     * Builds a new registration prompt each call and keeps it in regDialog so Back can cancel it.
     * Its auth button replaces it with the auth dialog in combined "enter or register" mode and
     * sets is_registering.
     */
    public void showRegPopup() {
        regDialog = new Dialog(this);
        regDialog.setContentView(R.layout.registration_dialog);
        regDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        regDialog.getWindow().setDimAmount(0.9f);

        TextView authButton = regDialog.findViewById(R.id.auth_button);
        TextView cancelButton = regDialog.findViewById(R.id.cancel_button);

        authButton.setOnFocusChangeListener(simpleFocusChange);
        cancelButton.setOnFocusChangeListener(simpleFocusChange);

        authButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                regDialog.cancel();
                showAuthPopup("", true, true);
                // is_registering is read only later, when the email button is clicked, so setting
                // it after showAuthPopup still makes that click call the registration endpoint.
                is_registering = true;
            }
        });
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideRegPopup();
            }
        });
        regDialog.show();
    }

    /**
     * Full-screen, untitled dialog shown when page 4 is refused; it is held only in a local
     * variable, so onKeyDown's Back handling does not cancel it.
     */
    public void showZvezdaPlusDialog() {
        Dialog zvezdaDialog = new Dialog(this, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        zvezdaDialog.setContentView(R.layout.zvezda_plus_dialog);

        TextView toProfile = zvezdaDialog.findViewById(R.id.to_profile);
        TextView cancel = zvezdaDialog.findViewById(R.id.cancel);

        toProfile.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                if(b) {
                    toProfile.setBackground(getResources().getDrawable(R.drawable.button_focus));
                }
                else {
                    toProfile.setBackground(getResources().getDrawable(R.drawable.button_plus_normal));
                }
            }
        });

        cancel.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                if(b) {
                    cancel.setBackground(getResources().getDrawable(R.drawable.button_focus));
                }
                else {
                    cancel.setBackground(getResources().getDrawable(R.drawable.button_plus_normal));
                }
            }
        });

        // Going to the profile opens page 10, while cancelling puts focus back on lastMenuFocus
        // and expands the menu if it was shrunk; both paths close the dialog first.
        toProfile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                zvezdaDialog.cancel();
                selectItem(10);
            }
        });

        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                zvezdaDialog.cancel();
                lastMenuFocus.requestFocus();
                if(menuMinimized)
                    maximizeMenu();
            }
        });

        zvezdaDialog.show();
    }

    /**
     * Builds the two-step sign-in dialog: an email step, then a password step. prefill fills the
     * email field when not empty. isRegistering picks the "enter or register" title, otherwise
     * is_reg picks registration or authorization. The email button calls registration when is_reg
     * or the is_registering field is true and auth otherwise, while the action button always calls
     * login with email and password.
     */
    public void showAuthPopup(String prefill, boolean is_reg, boolean isRegistering) {
        authDialog = new Dialog(this);
        authDialog.setContentView(R.layout.authorization_dialog);
        authDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        authDialog.getWindow().setDimAmount(0.9f);

        TextView login_title = authDialog.findViewById(R.id.login_title);
        if(isRegistering)
            login_title.setText(getResources().getString(R.string.enter_or_register));
        else if (is_reg)
            login_title.setText(getResources().getString(R.string.registration));
        else
            login_title.setText(getResources().getString(R.string.authorization));

        EditText emailInput = authDialog.findViewById(R.id.email_input);
        EditText passwordInput = authDialog.findViewById(R.id.password_input);

        // Prefill is passed when an error dialog reopens this dialog in the other mode, so the
        // user does not retype the address.
        if(!prefill.equals("")) {
            emailInput.setText(prefill);
        }

        TextView emailButton = authDialog.findViewById(R.id.email_button);
        TextView actionButton = authDialog.findViewById(R.id.action_button);
        TextView retryButton = authDialog.findViewById(R.id.retry_button);

        emailButton.setOnFocusChangeListener(simpleFocusChange);
        actionButton.setOnFocusChangeListener(simpleFocusChange);
        retryButton.setOnFocusChangeListener(simpleFocusChange);

        LinearLayout emailInputLayout = authDialog.findViewById(R.id.emailInputLayout);
        LinearLayout passwordInputLayout = authDialog.findViewById(R.id.passwordInputLayout);
        TextView passwordEmailHint = authDialog.findViewById(R.id.password_hint);

        passwordEmailHint.setVisibility(View.GONE);

        // Both branches share one success path: hide the email layout, show the password layout
        // and hint, schedule the retry button, fill the message and address, then focus the
        // password field. They differ in the endpoint and in which error text triggers reopening
        // the dialog in the other mode.
        emailButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!is_registering && !is_reg) {
                    String email = emailInput.getText().toString();

                    ApiZvezdatv api = ApiZvezdatv.getInstance(MainActivity.this);
                    showProgressBar();
                    DisposableSingleObserver authObserver = new DisposableSingleObserver<JSONObject>() {
                        @Override
                        public void onSuccess(JSONObject value) {
                            if(MainActivity.this == null) return;
                            hideProgressBar();
                            try {
                                // A response counts as success when "errors" is absent, null or an
                                // empty array; otherwise the first entry of that array decides the
                                // error dialog's text.
                                if (value.isNull("errors") || value.getJSONArray("errors").length() == 0) {
                                    emailInputLayout.setVisibility(View.GONE);
                                    passwordInputLayout.setVisibility(View.VISIBLE);
                                    passwordEmailHint.setVisibility(View.VISIBLE);
                                    // After 60000 ms the retry button is shown, but only if the
                                    // auth dialog is still showing and the password step is still
                                    // visible, so a closed or reset dialog is left alone.
                                    mHandler.postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            if(authDialog != null && authDialog.isShowing() && passwordInputLayout.getVisibility() == View.VISIBLE) {
                                                authDialog.findViewById(R.id.retry_button).setVisibility(View.VISIBLE);
                                            }
                                        }
                                    }, 60000);

                                    TextView passwordMessage = authDialog.findViewById(R.id.password_message);
                                    TextView passwordEmail = authDialog.findViewById(R.id.password_email);

                                    if (is_reg)
                                        passwordMessage.setText(getResources().getString(R.string.reg_password_sent));
                                    else
                                        passwordMessage.setText(getResources().getString(R.string.auth_password_sent));
                                    passwordEmail.setText(email);

                                    passwordInput.requestFocus();

                                    return;
                                } else {
                                    // The error dialog reuses the payment_result_dialog layout,
                                    // and title and message are replaced only for the known error;
                                    // any other error keeps the layout's own text and just closes
                                    // both dialogs on click.
                                    errorDialog = new Dialog(MainActivity.this);
                                    errorDialog.setContentView(R.layout.payment_result_dialog);
                                    errorDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
                                    errorDialog.getWindow().setDimAmount(0.9f);

                                    final String error = value.getJSONArray("errors").getString(0);
                                    if (error.contains("not found")) {
                                        ((TextView) errorDialog.findViewById(R.id.title)).setText(getResources().getString(R.string.user_not_registered));
                                        ((TextView) errorDialog.findViewById(R.id.message)).setText(getResources().getString(R.string.go_to_registration));
                                    }

                                    ((TextView) errorDialog.findViewById(R.id.button)).setText(getResources().getString(R.string.continue_text));
                                    errorDialog.findViewById(R.id.button).setOnFocusChangeListener(new View.OnFocusChangeListener() {
                                        @Override
                                        public void onFocusChange(View view, boolean b) {
                                            if(b) {
                                                view.setBackground(getResources().getDrawable(R.drawable.button_focus));
                                            } else {
                                                view.setBackground(getResources().getDrawable(R.drawable.button_normal));
                                            }
                                        }
                                    });
                                    errorDialog.findViewById(R.id.button).setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            errorDialog.cancel();
                                            authDialog.cancel();
                                            // A "not found" error reopens the dialog as
                                            // registration (is_reg true, isRegistering false) with
                                            // the typed email and clears is_registering, so the
                                            // next email click calls registration.
                                            if (error.contains("not found")) {
                                                showAuthPopup(email, true, false);
                                                is_registering = false;
                                            }
                                        }
                                    });
                                    errorDialog.show();
                                    return;
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void onError(Throwable e) {
                            hideProgressBar();
                            genericErrorDialog();
                        }
                    };
                    api.auth(email)
                            .subscribeOn(Schedulers.io())
                            .subscribe(authObserver);
                } else {
                    // Registration branch: the same flow as auth, but an error containing "exist"
                    // reopens the dialog as authorization with the email filled in.
                    String email = emailInput.getText().toString();

                    ApiZvezdatv api = ApiZvezdatv.getInstance(MainActivity.this);
                    showProgressBar();
                    DisposableSingleObserver registrationObserver = new DisposableSingleObserver<JSONObject>() {
                        @Override
                        public void onSuccess(JSONObject value) {
                            if(MainActivity.this == null) return;
                            hideProgressBar();
                            try {
                                if (value.isNull("errors") || value.getJSONArray("errors").length() == 0) {
                                    emailInputLayout.setVisibility(View.GONE);
                                    passwordInputLayout.setVisibility(View.VISIBLE);
                                    passwordEmailHint.setVisibility(View.VISIBLE);
                                    mHandler.postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            if(authDialog != null && authDialog.isShowing() && passwordInputLayout.getVisibility() == View.VISIBLE) {
                                                authDialog.findViewById(R.id.retry_button).setVisibility(View.VISIBLE);
                                            }
                                        }
                                    }, 60000);

                                    TextView passwordMessage = authDialog.findViewById(R.id.password_message);
                                    TextView passwordEmail = authDialog.findViewById(R.id.password_email);

                                    if (is_reg)
                                        passwordMessage.setText(getResources().getString(R.string.reg_password_sent));
                                    else
                                        passwordMessage.setText(getResources().getString(R.string.auth_password_sent));
                                    passwordEmail.setText(email);

                                    passwordInput.requestFocus();

                                    return;
                                } else {
                                    errorDialog = new Dialog(MainActivity.this);
                                    errorDialog.setContentView(R.layout.payment_result_dialog);
                                    errorDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
                                    errorDialog.getWindow().setDimAmount(0.9f);

                                    final String error = value.getJSONArray("errors").getString(0);
                                    if (error.contains("exist")) {
                                        ((TextView) errorDialog.findViewById(R.id.title)).setText(getResources().getString(R.string.user_registered));
                                        ((TextView) errorDialog.findViewById(R.id.message)).setText(getResources().getString(R.string.go_to_authorization));
                                    }

                                    ((TextView) errorDialog.findViewById(R.id.button)).setText(getResources().getString(R.string.continue_text));
                                    errorDialog.findViewById(R.id.button).setOnFocusChangeListener(new View.OnFocusChangeListener() {
                                        @Override
                                        public void onFocusChange(View view, boolean b) {
                                            if(b) {
                                                view.setBackground(getResources().getDrawable(R.drawable.button_focus));
                                            } else {
                                                view.setBackground(getResources().getDrawable(R.drawable.button_normal));
                                            }
                                        }
                                    });
                                    errorDialog.findViewById(R.id.button).setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            errorDialog.cancel();
                                            authDialog.cancel();
                                            // Reopening with is_reg false and is_registering
                                            // cleared makes the next email click call auth instead
                                            // of registration.
                                            if (error.contains("exist")) {
                                                showAuthPopup(email, false, false);
                                                is_registering = false;
                                            }
                                        }
                                    });
                                    errorDialog.show();
                                    return;
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void onError(Throwable e) {
                            hideProgressBar();
                            genericErrorDialog();
                        }
                    };
                    api.registration(email)
                            .subscribeOn(Schedulers.io())
                            .subscribe(registrationObserver);
                }
            }
        });
        // Sends the typed email and password to login. On success it stores the token and email,
        // fills in a missing name, saves the user and closes the sign-in dialogs; the profile is
        // then fetched only when a LoginCallback is waiting.
        actionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String email = emailInput.getText().toString();
                String password = passwordInput.getText().toString();

                ApiZvezdatv api = ApiZvezdatv.getInstance(MainActivity.this);
                showProgressBar();
                DisposableSingleObserver loginObserver = new DisposableSingleObserver<JSONObject>() {
                    @Override
                    public void onSuccess(JSONObject value) {
                        // is_registering is cleared on any login response, including a failed one,
                        // before the response is checked.
                        is_registering = false;
                        if(MainActivity.this == null) return;
                        hideProgressBar();
                        try {
                            // Login errors are shown with the server's first error string as the
                            // title, and the auth dialog stays open so the user can try the
                            // password again.
                            if (!value.isNull("errors") && value.getJSONArray("errors").length() != 0) {
                                errorDialog = new Dialog(MainActivity.this);
                                errorDialog.setContentView(R.layout.payment_result_dialog);
                                errorDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
                                errorDialog.getWindow().setDimAmount(0.9f);

                                ((TextView) errorDialog.findViewById(R.id.title)).setText(value.getJSONArray("errors").getString(0));

                                ((TextView) errorDialog.findViewById(R.id.button)).setText(getResources().getString(R.string.continue_text));
                                errorDialog.findViewById(R.id.button).setOnFocusChangeListener(new View.OnFocusChangeListener() {
                                    @Override
                                    public void onFocusChange(View view, boolean b) {
                                        if(b) {
                                            view.setBackground(getResources().getDrawable(R.drawable.button_focus));
                                        } else {
                                            view.setBackground(getResources().getDrawable(R.drawable.button_normal));
                                        }
                                    }
                                });
                                errorDialog.findViewById(R.id.button).setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        errorDialog.cancel();
                                    }
                                });
                                errorDialog.show();
                                return;
                            } else {
                                JSONObject result = value.getJSONObject("result");
                                User.auth_token = result.getString("token");
                                User.email = email;
                                // When no name is stored, the part of the email before the first @
                                // becomes the name.
                                if(User.name.equals("")) {
                                    User.name = User.email.split("@")[0];
                                }
                                User.logged_in = true;
                                User.saveUser(MainActivity.this);
                                profileName.setText(User.name);
                                // hideRegPopup cancels both sign-in dialogs and returns focus to
                                // lastMenuFocus; because logged_in is already true here, it leaves
                                // the current marker where selectItem put it.
                                hideRegPopup();
                                // Without a callback, only notifications are requested. With one,
                                // the profile is fetched first so that premium flags are current
                                // when the callback opens its page.
                                if(loginCallback == null) {
                                    User.requestNotifications(MainActivity.this);
                                } else {
                                    showProgressBar();
                                    DisposableSingleObserver profileObserver = new DisposableSingleObserver<JSONObject>() {
                                        @Override
                                        public void onSuccess(JSONObject value) {
                                            if(MainActivity.this == null) return;
                                            try {
                                                JSONObject profile = value.getJSONObject("result");
                                                User.smarttv_notification = profile.getBoolean("smarttv_notification");
                                                User.smarttv_active_premium = profile.getBoolean("smarttv_active_premium");
                                                User.smarttv_premium_prolongation = profile.getBoolean("smarttv_premium_prolongation");
                                                User.access_premium_button = profile.getBoolean("access_premium_button");
                                                User.saveUser(MainActivity.this);
                                            } catch (JSONException e) {
                                                e.printStackTrace();
                                            }
                                            // The callback runs on both profile success and
                                            // failure, so a failed profile request still continues
                                            // to the page that asked for login.
                                            hideProgressBar();
                                            loginCallback.callback();
                                        }

                                        @Override
                                        public void onError(Throwable e) {
                                            hideProgressBar();
                                            loginCallback.callback();
                                        }
                                    };
                                    api.getProfile()
                                            .subscribeOn(Schedulers.io())
                                            .subscribe(profileObserver);
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        hideProgressBar();
                        genericErrorDialog();
                    }
                };
                api.login(email, password)
                        .subscribeOn(Schedulers.io())
                        .subscribe(loginObserver);
            }
        });

        // Hides itself, moves focus to the action button and asks again for a password through
        // auth, not registration, whatever mode the dialog is in.
        retryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                retryButton.setVisibility(View.GONE);
                actionButton.requestFocus();

                String email = emailInput.getText().toString();

                ApiZvezdatv api = ApiZvezdatv.getInstance(MainActivity.this);
                showProgressBar();
                DisposableSingleObserver authObserver = new DisposableSingleObserver<JSONObject>() {
                    @Override
                    public void onSuccess(JSONObject value) {
                        if(MainActivity.this == null) return;
                        hideProgressBar();
                        try {
                            if (value.isNull("errors") || value.getJSONArray("errors").length() == 0) {
                                emailInputLayout.setVisibility(View.GONE);
                                passwordInputLayout.setVisibility(View.VISIBLE);
                                passwordEmailHint.setVisibility(View.VISIBLE);
                                mHandler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        if(authDialog != null && authDialog.isShowing() && passwordInputLayout.getVisibility() == View.VISIBLE) {
                                            authDialog.findViewById(R.id.retry_button).setVisibility(View.VISIBLE);
                                        }
                                    }
                                }, 60000);

                                TextView passwordMessage = authDialog.findViewById(R.id.password_message);
                                TextView passwordEmail = authDialog.findViewById(R.id.password_email);

                                if (is_reg)
                                    passwordMessage.setText(getResources().getString(R.string.reg_password_sent));
                                else
                                    passwordMessage.setText(getResources().getString(R.string.auth_password_sent));
                                passwordEmail.setText(email);

                                passwordInput.requestFocus();

                                return;
                            } else {
                                errorDialog = new Dialog(MainActivity.this);
                                errorDialog.setContentView(R.layout.payment_result_dialog);
                                errorDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
                                errorDialog.getWindow().setDimAmount(0.9f);

                                final String error = value.getJSONArray("errors").getString(0);
                                if (error.contains("not found")) {
                                    ((TextView) errorDialog.findViewById(R.id.title)).setText(getResources().getString(R.string.user_not_registered));
                                    ((TextView) errorDialog.findViewById(R.id.message)).setText(getResources().getString(R.string.go_to_registration));
                                }

                                ((TextView) errorDialog.findViewById(R.id.button)).setText(getResources().getString(R.string.continue_text));
                                errorDialog.findViewById(R.id.button).setOnFocusChangeListener(new View.OnFocusChangeListener() {
                                    @Override
                                    public void onFocusChange(View view, boolean b) {
                                        if(b) {
                                            view.setBackground(getResources().getDrawable(R.drawable.button_focus));
                                        } else {
                                            view.setBackground(getResources().getDrawable(R.drawable.button_normal));
                                        }
                                    }
                                });
                                errorDialog.findViewById(R.id.button).setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        errorDialog.cancel();
                                        authDialog.cancel();
                                        if (error.contains("not found")) {
                                            showAuthPopup(email, true, false);
                                            is_registering = false;
                                        }
                                    }
                                });
                                errorDialog.show();
                                return;
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        hideProgressBar();
                        genericErrorDialog();
                    }
                };
                // Besides the success handler's own 60-second check, another one is posted here,
                // so two checks can be pending; each shows the button only if the password step is
                // still visible.
                api.auth(email)
                        .subscribeOn(Schedulers.io())
                        .subscribe(authObserver);
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if(authDialog != null && authDialog.isShowing() && passwordInputLayout.getVisibility() == View.VISIBLE) {
                            authDialog.findViewById(R.id.retry_button).setVisibility(View.VISIBLE);
                        }
                    }
                }, 60000);
            }
        });

        // Focus on an input field shows the soft keyboard for it, and losing focus hides the
        // keyboard through that field's window token.
        emailInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                if (b) {
                    ((InputMethodManager) getSystemService(Service.INPUT_METHOD_SERVICE)).showSoftInput(emailInput, InputMethodManager.SHOW_IMPLICIT);
                } else {
                    ((InputMethodManager) getSystemService(Service.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(emailInput.getWindowToken(), 0);
                }
            }
        });

        passwordInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                if (b) {
                    ((InputMethodManager) getSystemService(Service.INPUT_METHOD_SERVICE)).showSoftInput(passwordInput, InputMethodManager.SHOW_IMPLICIT);
                } else {
                    ((InputMethodManager) getSystemService(Service.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(passwordInput.getWindowToken(), 0);
                }
            }
        });

        // Each input field keeps focus for left, up, right and forward, and Down moves to its
        // button; each button's Up goes back to its field, so D-pad focus stays inside the current
        // step.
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

        // Focus is requested on the email field after show, once the dialog window exists.
        authDialog.show();
        emailInput.requestFocus();
    }

    /**
     * Cancels the registration prompt and auth dialog if they exist and returns focus to
     * lastMenuFocus, which must be set. A signed-out user also gets the marker back on row
     * last_position; for example after selecting page 9 from page 3, the marker returns from the
     * profile entry to row 3.
     */
    public void hideRegPopup() {
        if(regDialog != null)
            regDialog.cancel();
        if(authDialog != null)
            authDialog.cancel();
        lastMenuFocus.requestFocus();
        if (!User.logged_in)
            setNewCurrent(menuArray.getChildAt(last_position));
    }

    /**
     * Shows the logout popup and focuses the cancel button, so a stray OK press does not log out.
     */
    public void showLogoutPopup() {
        logoutContainer.setVisibility(View.VISIBLE);
        cancelLogoutButton.requestFocus();
    }

    /**
     * Hides the popup and returns focus to lastFragmentFocus, which must not be null when this
     * runs.
     */
    public void hideLogoutPopup() {
        logoutContainer.setVisibility(View.GONE);
        lastFragmentFocus.requestFocus();
    }

    /**
     * The popup is hidden before the request is sent. On success every User field is reset to its
     * signed-out value, saved and passed to onUserLogout; on failure the user stays signed in and
     * the error dialog is shown.
     */
    private void logout() {
        ApiZvezdatv api = ApiZvezdatv.getInstance(this);
        logoutContainer.setVisibility(View.GONE);
        DisposableSingleObserver logoutObserver = new DisposableSingleObserver<JSONObject>() {
            @Override
            public void onSuccess(JSONObject value) {
                if (MainActivity.this == null) return;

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
            public void onError(Throwable e) {
                genericErrorDialog();
            }
        };
        api.logout()
                .subscribeOn(Schedulers.io())
                .subscribe(logoutObserver);
    }

    /**
     * The progress bar is one shared view, so overlapping requests share it and the first one to
     * finish hides it.
     */
    public void showProgressBar() {
        progressBar.setVisibility(View.VISIBLE);
    }

    public void hideProgressBar() {
        progressBar.setVisibility(View.GONE);
    }

    public boolean progressVisible() {
        return progressBar.getVisibility() == View.VISIBLE;
    }

    /**
     * Set by selectItem for page 9 and read by the login observer; a null value means login only
     * requests notifications.
     */
    public LoginCallback loginCallback;

    /**
     * Shared failure dialog for network errors. An error dialog that is still showing is cancelled
     * first because the errorDialog field is reused, and the close button also cancels the auth
     * dialog if one exists.
     */
    private void genericErrorDialog() {
        if(errorDialog != null && errorDialog.isShowing()) {
            errorDialog.cancel();
        }
        errorDialog = new Dialog(MainActivity.this);
        errorDialog.setContentView(R.layout.payment_result_dialog);
        errorDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        errorDialog.getWindow().setDimAmount(0.9f);

        ((TextView) errorDialog.findViewById(R.id.title)).setText(getResources().getString(R.string.error));
        ((TextView) errorDialog.findViewById(R.id.message)).setText(getResources().getString(R.string.request_failed));

        ((TextView) errorDialog.findViewById(R.id.button)).setText(getResources().getString(R.string.close));
        errorDialog.findViewById(R.id.button).setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                if(b) {
                    view.setBackground(getResources().getDrawable(R.drawable.button_focus));
                } else {
                    view.setBackground(getResources().getDrawable(R.drawable.button_normal));
                }
            }
        });
        errorDialog.findViewById(R.id.button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                errorDialog.cancel();
                if (authDialog != null)
                    authDialog.cancel();
            }
        });
        errorDialog.show();
        return;
    }

    /**
     * Loads archive items from a fixed programs request and, if one of them has the given uid,
     * starts ArchivePlayerActivity for it with its title, video, rolls, icon, uid and its index in
     * the list. If no item matches, nothing is started.
     */
    private void launchPlayer(String uid) {
        // Single-element arrays let the anonymous observer assign these locals, which it could not
        // do with plain captured variables.
        final ArchiveItem[] item = new ArchiveItem[1];
        final ArrayList<ArchiveItem>[] episodes = new ArrayList[]{new ArrayList<>()};
        final int[] visible_item = new int[1];
        item[0] = null;
        ApiZvezdatv api = ApiZvezdatv.getInstance(this);
        showProgressBar();
        DisposableSingleObserver archiveObserver = new DisposableSingleObserver<JSONObject>() {
            @Override
            public void onSuccess(JSONObject t) {
                hideProgressBar();
                try {
                    JSONArray items = t.getJSONArray("result");
                    for(int i = 0; i < items.length(); i++) {
                        episodes[0].add(new ArchiveItem(items.getJSONObject(i)));
                    }
                    // The loop stops at the first matching uid and resets the index to 0 on every
                    // miss before that; for a match at index 3, passes 0 to 2 write 0, pass 3
                    // writes 3 and breaks. With no match the index ends at 0 and item stays null.
                    for(int i = 0; i < episodes[0].size(); i++) {
                        if(episodes[0].get(i).uid.equals(uid)) {
                            visible_item[0] = i;
                            item[0] = episodes[0].get(i);
                            break;
                        }
                        visible_item[0] = 0;
                    }
                    if(item[0] != null) {
                        Intent newIntent = new Intent(MainActivity.this, ArchivePlayerActivity.class);
                        newIntent.putExtra("item_title", item[0].title);
                        // The request_url extra is the same fixed programs path that the archive
                        // request below uses.
                        newIntent.putExtra("request_url","programs/201412231323-1cpc.htm/");
                        newIntent.putExtra("array_position", visible_item[0]);
                        newIntent.putExtra("item_parent_title", item[0].parent_title);
                        newIntent.putExtra("item_video", item[0].video_path);
                        newIntent.putExtra("item_url", item[0].url);
                        newIntent.putExtra("item_preroll", item[0].preroll);
                        newIntent.putExtra("item_pauseroll", item[0].pauseroll);
                        newIntent.putExtra("item_icon", item[0].image_16x9);
                        newIntent.putExtra("item_uid", item[0].uid);
                        MainActivity.this.startActivity(newIntent);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(Throwable e) {
                hideProgressBar();
            }
        };
        // The list and page arguments are fixed, so only uids within the items this request
        // returns (0 and 20 passed as its numeric arguments) can be found; ParseException comes
        // from building ArchiveItem objects.
        api.getArchiveItems("programs", "201412231323-1cpc.htm", 0, 20)
                .subscribeOn(Schedulers.io())
                .subscribe(archiveObserver);
    }
}
