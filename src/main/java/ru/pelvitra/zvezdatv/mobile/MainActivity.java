/*
 * Hosts the mobile screen: a custom toolbar above a bottom navigation bar of up to five tabs, each
 * of which shows a fragment in the main_view container. createMenu builds the tabs from a string
 * array and selects live (id 3). Each selection goes through selectMenuItem, which sets the title,
 * orientation and keep-screen-on flag. openFragment then swaps the fragment, and blockNavigation
 * holds off further swaps until that commit runs. Back from any tab returns to live, and back on
 * live finishes the activity. While resumed, accelerometer readings become orientation events on
 * the shared EventsFramework, and permission results are forwarded to the shown fragment.
 */
package ru.pelvitra.zvezdatv.mobile;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import java.util.ArrayList;

import ru.pelvitra.zvezdatv.R;
import ru.pelvitra.zvezdatv.ZvezdaApplication;
import ru.pelvitra.zvezdatv.common.EventFramework.EventsFragment;
import ru.pelvitra.zvezdatv.common.EventFramework.EventsFramework;
import ru.pelvitra.zvezdatv.common.ZvezdaActivity;
import ru.pelvitra.zvezdatv.mobile.Fragments.LiveFragment;
import ru.pelvitra.zvezdatv.mobile.Fragments.NewsFragment;
import ru.pelvitra.zvezdatv.mobile.Fragments.ProgramsFragment;
import ru.pelvitra.zvezdatv.mobile.Fragments.RadioFragment;
import ru.pelvitra.zvezdatv.mobile.Utils.GlobalVars;
import ru.pelvitra.zvezdatv.mobile.Utils.MyMenuItem;

public class MainActivity extends ZvezdaActivity implements SensorEventListener {
    String TAG = this.getClass().getSimpleName().toString();
    /**
     * One entry per tab that createMenu recognised, in string-array order, pairing the title with
     * a key and the same id used in the bottom bar.
     */
    public ArrayList<MyMenuItem> mMenuTitles;
    public Toolbar toolbar;
    RelativeLayout customToolbar;
    TextView mTitleTextView;
    BottomNavigationView navView;
    private SensorManager mSensorManager;
    /**
     * Only this sensor is registered in onResume, and onSensorChanged ignores events from any
     * other sensor.
     */
    public Sensor mAccelerometer;
    private Sensor mMagnetometer;
    /**
     * The last fragment passed to openFragment, kept so permission results can be forwarded to it.
     */
    private Fragment currentFragment;
    /**
     * True from the moment a fragment swap is started until its transaction commits; selections
     * made meanwhile do not open a fragment.
     */
    private boolean blockNavigation = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_mobile);
        toolbar = findViewById(R.id.toolbar);
        customToolbar = findViewById(R.id.custom_toolbar);
        navView = findViewById(R.id.nav_view);
        mTitleTextView = findViewById(R.id.title);

        customToolbar.setVisibility(View.VISIBLE);
        mTitleTextView.setText(getResources().getString(R.string.app_name));

        Window window = getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(getResources().getColor(R.color.main_bg));

        float scale = getResources().getDisplayMetrics().density;

        // From Android P the window draws under the system bars, so the toolbar and bottom bar are
        // offset by the bar heights to stay clear of them.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            Window w = getWindow();
            w.setNavigationBarColor(getResources().getColor(R.color.Black));
            w.setFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
                    WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);

            // extend the toolbar under the status bar and lift the bottom navigation above the nav bar
            RelativeLayout.LayoutParams params ;
            int height;

            height = toolbar.getLayoutParams().height;
            params = (RelativeLayout.LayoutParams) toolbar.getLayoutParams();
            // Grows the toolbar by the status bar height, and the top padding below pushes its
            // content under the bar; for example, 168 px plus a 72 px status bar gives 240 px.
            params.height = height + ZvezdaApplication.getStatusbarHeight(this);
            toolbar.setLayoutParams(params);
            toolbar.setPadding(
                    0,
                    ZvezdaApplication.getStatusbarHeight(this),
                    0,
                    0
            );

            params = (RelativeLayout.LayoutParams) navView.getLayoutParams();
            // Bottom margin equal to the navigation bar height keeps the tabs above the system
            // navigation buttons.
            params.setMargins(0,0,0,ZvezdaApplication.getNavbarHeight(this));
            navView.setLayoutParams(params);
        }

        // scretch orientation for tablets
        if (getResources().getBoolean(R.bool.isTablet)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        // Must run after navView is found; it selects live, which immediately opens LiveFragment
        // through the listener.
        createMenu();

        EventsFramework.getInstance().setEventsHandler(this);

        mSensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
        mAccelerometer = mSensorManager
                .getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        mMagnetometer = mSensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Unregistering first keeps the listener from being registered twice if onResume runs
        // again without a matching onPause.
        mSensorManager.unregisterListener(this);
        mSensorManager.registerListener(this, mAccelerometer, SensorManager.SENSOR_DELAY_NORMAL);
    }

    @Override
    public void onPause() {
        super.onPause();
        mSensorManager.unregisterListener(this);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // After a recreate the bottom bar restores its saved tab without calling its listener,
        // while createMenu has opened live: open the restored tab.
        if (navView.getSelectedItemId() != 3) {
            selectMenuItem(navView.getSelectedItemId());
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The toolbar's home/up button behaves the same as the hardware back key.
        if (id == android.R.id.home) {
            handleBack();
            return true;
        }

        return false;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        Log.e("key down", String.valueOf(keyCode) + ", back code = " + String.valueOf(KeyEvent.KEYCODE_BACK));
        // Back is always consumed here, so the default activity back handling never runs.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            handleBack();
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    private void handleBack() {
        // Id 3 is the live tab: back on live closes the activity with RESULT_CANCELED, on any
        // other tab it switches to live.
        if (navView.getSelectedItemId() == 3) {
            setResult(RESULT_CANCELED);
            finish();
            return;
        } else {
            // Selecting the item programmatically fires the bottom bar listener, so
            // selectMenuItem(3) opens the live fragment.
            navView.setSelectedItemId(3);
        }
    }

    protected void createMenu() {
        navView.getMenu().clear();
        navView.clearAnimation();

        // Strings that match none of the five known titles are skipped; every item gets order 0,
        // so tabs appear in array order.
        String[] menuStr = getResources().getStringArray(R.array.menu_title_mobile);
        mMenuTitles = new ArrayList<>();
        // Stays -1 if the array has no on-air title, in which case no recognised tab id is
        // selected.
        int selectedFeed = -1;

        for (String el : menuStr) {
            if (el.equals(getResources().getString(R.string.all_programs_mobile))) {
                mMenuTitles.add(new MyMenuItem(el, "programs", 1));

                navView.getMenu().add(0, 1, 0, el).setIcon(R.drawable.programs);
            }
            if (el.equals(getResources().getString(R.string.films_mobile))) {
                mMenuTitles.add(new MyMenuItem(el, "films", 2));

                navView.getMenu().add(0, 2, 0, el).setIcon(R.drawable.films);

            }

            if (el.equals(getResources().getString(R.string.on_air_mobile))) {
                mMenuTitles.add(new MyMenuItem(el, "live", 3));

                MenuItem item = navView.getMenu().add(0, 3, 0, el);
                item.setIcon(R.drawable.on_air);
                selectedFeed = item.getItemId();
            }

            if (el.equals(getResources().getString(R.string.news_mobile))) {
                mMenuTitles.add(new MyMenuItem(el, "news", 4));

                navView.getMenu().add(0, 4, 0, el).setIcon(R.drawable.news);

            }
            if (el.equals(getResources().getString(R.string.radio_mobile))) {
                mMenuTitles.add(new MyMenuItem(el, "radio", 5));

                navView.getMenu().add(0, 5, 0, el).setIcon(R.drawable.radio_icon);

            }
        }

        // Every tab selection, user or programmatic, routes to selectMenuItem and returns true so
        // the bar marks the item as selected.
        navView.setOnItemSelectedListener(item -> {
            Log.i(TAG, "select: getItemId " + item.getItemId());
            selectMenuItem(item.getItemId());
            return true;
        });
        navView.setOnNavigationItemSelectedListener(item -> {
            Log.i(TAG, "select: getItemId " + item.getItemId());
            selectMenuItem(item.getItemId());
            return true;
        });
        // Selecting here triggers the listener, so the first fragment is opened during onCreate.
        navView.setSelectedItemId(selectedFeed);

    }

    /**
     * Maps a tab id to a new fragment and applies that tab's window settings; an unknown id leaves
     * fragment null and nothing is opened.
     */
    private void selectMenuItem(int itemId) {
        Fragment fragment = null;
        // The orientation, title and keep-screen-on changes in each case apply even when
        // blockNavigation later stops the fragment from opening.
        switch (itemId) {
            case 1:
                mTitleTextView.setText(getResources().getString(R.string.app_name));
                fragment = new ProgramsFragment();
                if(!GlobalVars.isTablet()) {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                }
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                ((ProgramsFragment) fragment).setRequest("programs");

                break;
            case 2:
                mTitleTextView.setText(getResources().getString(R.string.app_name));
                fragment = new ProgramsFragment();
                if(!GlobalVars.isTablet()) {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                }
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                ((ProgramsFragment) fragment).setRequest("films-online");
                break;
            // Live video may rotate freely on any device and keeps the screen on; its fragment is
            // registered to receive framework events such as the orientation ones.
            case 3:
                mTitleTextView.setText(getResources().getString(R.string.app_name));
                this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                fragment = new LiveFragment();
                registerEventsFragment((EventsFragment) fragment);
                break;
            case 4:
                mTitleTextView.setText(getResources().getString(R.string.app_name));
                fragment = new NewsFragment();
                if(!GlobalVars.isTablet()) {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                }
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                break;
            // Radio shows its own title and registers for events, but leaves the keep-screen-on
            // flag as it was.
            case 5:
                mTitleTextView.setText(getResources().getString(R.string.radio_zvezda));
                fragment = new RadioFragment();
                if(!GlobalVars.isTablet()) {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                }
                registerEventsFragment((EventsFragment) fragment);
                break;

        }

        // Only one swap at a time: a second tab tap before the previous transaction commits builds
        // a fragment but does not show it.
        if (fragment != null && !blockNavigation) {
            blockNavigation = true;
            openFragment(fragment);
        }

    }

    private void openFragment(Fragment fragment) {
        currentFragment = fragment;
        if( fragment != null ) {
            FragmentManager fragmentManager = getSupportFragmentManager();

            // Any fragment already in main_view is removed in its own transaction before the
            // replace.
            if( fragmentManager.findFragmentById(R.id.main_view) != null ) {
                fragmentManager.beginTransaction().remove(fragmentManager.findFragmentById(R.id.main_view)).commitAllowingStateLoss();
            }

            fragmentManager.beginTransaction()
                    .replace(R.id.main_view, fragment)
                    .runOnCommit(new Runnable() {
                        @Override
                        public void run() {
                            blockNavigation = false;
                        }
                    })
                    .commit();
        }
    }

    /**
     * Gives the content the full screen by hiding the toolbars and the bottom bar and dropping
     * main_view's padding.
     */
    public void hideUI() {
        customToolbar.setVisibility(View.GONE);
        toolbar.setVisibility(View.GONE);
        navView.setVisibility(View.GONE);
        findViewById(R.id.main_view).setPadding(0,0,0,0);
    }

    public void showUI() {
        customToolbar.setVisibility(View.VISIBLE);
        toolbar.setVisibility(View.VISIBLE);
        navView.setVisibility(View.VISIBLE);

        int height = 0;
        RelativeLayout.LayoutParams params ;

        // Restores the bottom margin above the navigation bar, matching what onCreate applies on
        // Android P and later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            params = (RelativeLayout.LayoutParams) navView.getLayoutParams();
            params.setMargins(0,0,0,ZvezdaApplication.getNavbarHeight(this));
            navView.setLayoutParams(params);
        }

        height = toolbar.getLayoutParams().height;
        params = (RelativeLayout.LayoutParams) toolbar.getLayoutParams();

        mTitleTextView.setText(getResources().getString(R.string.app_name));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A returning activity may name a tab id in the page extra; -1 marks a missing extra or
        // missing intent.
        int page = data != null ? data.getIntExtra("page", -1) : -1;
        if (page != -1) {
            // Goes through the bottom bar listener, so the named tab's fragment is opened.
            navView.setSelectedItemId(page);
        }
    }

    @Override
    public void onEvent(String event, int result_code, Object object) {
        super.onEvent(event, result_code, object);
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        if (event.sensor != mAccelerometer)
            return;
        // Reacts only when the x and y readings differ by more than 7; e.g. x=0.5, y=9.6 gives
        // 9.1, and since |y| > |x| a portrait event fires, while x=9.7, y=0.3 gives a landscape
        // event.
        if (Math.abs(event.values[0] - event.values[1]) > 7) {
            if (Math.abs(event.values[1]) > Math.abs(event.values[0])) {
                if (event.values[1] > 1) {
                } else if (event.values[1] < -1) {
                }

                // Fired on every qualifying reading, not only when the orientation changes.
                EventsFramework.getInstance().fireEvent(
                        "orientation.portrait");

            } else {
                if (event.values[0] > 1) {
                } else if (event.values[0] < -1) {
                }

                EventsFramework.getInstance().fireEvent(
                        "orientation.landscape");
            }
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int i) {

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        Log.e("PERMISSION","activity permission callback");
        // Hands the result to the fragment last opened through openFragment, if any.
        if( currentFragment != null ) {
            currentFragment.onRequestPermissionsResult(requestCode,permissions,grantResults );
        }
    }
}
