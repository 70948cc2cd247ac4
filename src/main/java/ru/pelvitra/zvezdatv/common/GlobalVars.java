/*
 * Reports whether the app runs on a television-mode device by comparing the system UI mode type
 * with television.
 */
package ru.pelvitra.zvezdatv.common;

import android.app.UiModeManager;
import android.content.Context;
import android.content.res.Configuration;

public class GlobalVars {
    public static boolean isTv(Context context) {
        return ((UiModeManager) context.getSystemService(Context.UI_MODE_SERVICE)).getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION;
    }
}
