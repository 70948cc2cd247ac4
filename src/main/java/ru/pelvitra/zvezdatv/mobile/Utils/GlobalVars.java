package ru.pelvitra.zvezdatv.mobile.Utils;

import android.view.ViewGroup;

/**
 * Phone-side globals. tablet is read from R.bool.isTablet where the app starts; epgWidth is the
 * width of the EPG rows, set by LiveFragment.
 */
public class GlobalVars {
    public static boolean tablet = false;
    public static int epgWidth = ViewGroup.LayoutParams.MATCH_PARENT;

    public static boolean isTablet() {
        return tablet;
    }

    public static void setEpgWidth(int width) {
        epgWidth = width;
    }
}
