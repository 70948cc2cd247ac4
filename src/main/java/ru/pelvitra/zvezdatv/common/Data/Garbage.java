/*
 * Collects app-wide static state and helpers: a device id kept in the "UserData" preferences,
 * shared fonts, a background bitmap and the list of guide days. It also holds functions that turn
 * epoch milliseconds or Calendar values into display strings and query parameters. Clock formats
 * use the device's default time zone, and month and weekday names come from string-array resources
 * indexed by zero-based Calendar fields. formEPGDays fills epgDays and moves the caller's
 * Calendar, so later use of that Calendar sees the shifted day.
 */
package ru.pelvitra.zvezdatv.common.Data;

import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.net.Uri;
import android.util.Log;
import android.view.View;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.TimeZone;

import ru.pelvitra.zvezdatv.common.R;

public abstract class Garbage {
    /**
     * Empty until loadDeviceId runs or a caller assigns it; saveDeviceId writes whatever value is
     * here at that moment.
     */
    public static String deviceId = "";

    public static Typeface fontLight;
    public static Typeface fontRegular;
    public static Typeface fontBold;
    public static Typeface fontSemibold;

    public static Bitmap background;

    /**
     * Filled by formEPGDays with five "yyyy-MM-dd" strings; null before its first call.
     */
    public static ArrayList<String> epgDays;
    public static ArrayList<Broadcast> futureBroadcasts;
    public static Broadcast tmp_broadcast;



    /**
     * Writes to the same "UserData" file that User uses, under its own key; commit blocks until
     * the write finishes, on the calling thread.
     */
    public static void saveDeviceId(Context context){
        SharedPreferences prefs = context.getSharedPreferences("UserData", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("deviceId", deviceId);
        editor.commit();
    }

    public static void loadDeviceId(Context context){
        SharedPreferences prefs;
        prefs = context.getSharedPreferences("UserData", Context.MODE_PRIVATE);
        // A missing key yields an empty id.
        deviceId = prefs.getString("deviceId", "");
    }

    /**
     * Walks up the parent chain adding each view's left position and stops at the child of the
     * root view, so the result is the x offset within the root. Example: a view at left 10 inside
     * a parent at left 40 whose parent is the root gives 50. A null view gives 0, and every
     * ancestor below the root is cast to View.
     */
    public static int calculateLeftOffset(View view) {
        if(view != null){
            return (view.getParent() == view.getRootView()) ? view.getLeft() : view.getLeft() + calculateLeftOffset((View) view.getParent());
        }else{
            return 0;
        }
    }

    /**
     * Same walk as calculateLeftOffset over top positions, but with no null guard, so view must be
     * non-null.
     */
    public static int calculateTopOffset(View view) {
        return (view.getParent() == view.getRootView()) ? view.getTop() : view.getTop() + calculateTopOffset((View) view.getParent());
    }

    public static Uri resourceToUri(Context context, int resID) {
        return Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE +
                "://" + context.getResources().getResourcePackageName(resID)
                + '/' + context.getResources().getResourceTypeName(resID)
                + '/' + context.getResources().getResourceEntryName(resID));
    }

    /**
     * Counts exact matches of ch in the string; for "a.b.c" and '.' it returns 2, and an empty
     * string gives 0.
     */
    public static int countOfChar(String in, char ch){
        int answer = 0;
        for (int i = 0; i < in.length(); i++){
            if (ch == in.charAt(i)) {
                answer++;
            }
        }
        return answer;
    }

    /**
     * Splits a duration into hours, minutes and seconds and renders "H:MM:SS", dropping the hour
     * part when it is zero. Example: 3725000 ms gives 1 h, 2 min, 5 s and "1:02:05"; 65000 ms
     * gives "01:05". Hours are neither padded nor capped at 24.
     */
    public static String milliSecondsToTimer(long milliseconds){
        String finalTimerString = "";
        String secondsString = "";

        // Convert total duration into time
        int hours = (int)( milliseconds / (1000*60*60));
        // The cast applies to the remainder before dividing, which fits in an int because it is
        // under one hour in milliseconds.
        int minutes = (int)(milliseconds % (1000*60*60)) / (1000*60);
        int seconds = (int) ((milliseconds % (1000*60*60)) % (1000*60) / 1000);

        // Add hours if there
        if(hours > 0){
            finalTimerString = hours + ":";
        }

        // Prepending 0 to seconds if it is one digit
        if(seconds < 10){
            secondsString = "0" + seconds;
        }else{
            secondsString = "" + seconds;}
        String minutesString = "";
        if(minutes < 10){
            minutesString = "0" + minutes;
        }else{
            minutesString = "" + minutes;}
        finalTimerString = finalTimerString + minutesString + ":" + secondsString;

        // return timer string
        return finalTimerString;
    }

    /**
     * Takes epoch milliseconds despite the name and formats the wall-clock time in the default
     * time zone as two-digit "HH:mm", so 9:05 becomes "09:05".
     */
    public static String secondsToTimestrNoSeconds(long milliseconds){
        Calendar cal = Calendar.getInstance();
        cal.setTimeZone(TimeZone.getDefault());
        cal.setTimeInMillis(milliseconds);

        String time_str = "";

        // Add hours if there
        if(cal.get(Calendar.HOUR_OF_DAY) > 9){
            time_str = String.valueOf(cal.get(Calendar.HOUR_OF_DAY));
        }else{
            time_str = "0" + String.valueOf(cal.get(Calendar.HOUR_OF_DAY));}

        time_str = time_str + ":";

        String minutesString = "";
        if(cal.get(Calendar.MINUTE) > 9){
            minutesString = "" + cal.get(Calendar.MINUTE);
        }else{
            minutesString = "0" + cal.get(Calendar.MINUTE);}
        time_str = time_str + minutesString;

        return time_str;
    }

    /**
     * Same as secondsToTimestrNoSeconds except that the hour is unpadded, so 9:05 becomes "9:05";
     * minutes keep two digits.
     */
    public static String secondsToTimestrNoSecondsNoZero(long milliseconds){
        Calendar cal = Calendar.getInstance();
        cal.setTimeZone(TimeZone.getDefault());
        cal.setTimeInMillis(milliseconds);

        String time_str = "";

        // Hours without a leading zero
        time_str = String.valueOf(cal.get(Calendar.HOUR_OF_DAY));

        time_str = time_str + ":";

        String minutesString = "";
        if(cal.get(Calendar.MINUTE) > 9){
            minutesString = "" + cal.get(Calendar.MINUTE);
        }else{
            minutesString = "0" + cal.get(Calendar.MINUTE);}
        time_str = time_str + minutesString;

        return time_str;
    }

    /**
     * Builds "d month yyyy, H:mm" in the default time zone. The month name comes from
     * months_of_year_for_date by zero-based month index and is lowercased, so that array needs
     * twelve entries.
     */
    public static String secondsToDateTimestrNoSecondsNoZero(long milliseconds, Context context){
        Calendar cal = Calendar.getInstance();
        cal.setTimeZone(TimeZone.getDefault());
        cal.setTimeInMillis(milliseconds);

        String time_str = "";

        String hour_str = String.valueOf(cal.get(Calendar.HOUR_OF_DAY));


        String minuteString = "";
        if(cal.get(Calendar.MINUTE) > 9){
            minuteString = "" + cal.get(Calendar.MINUTE);
        }else{
            minuteString = "0" + cal.get(Calendar.MINUTE);}


        String day_str = String.valueOf(cal.get(Calendar.DATE));
        String year_str = String.valueOf(cal.get(Calendar.YEAR));
        String month_str = context.getResources().getStringArray(R.array.months_of_year_for_date)[cal.get(Calendar.MONTH)].toLowerCase();

        time_str = day_str + " " + month_str + " " + year_str + ", " + hour_str + ":" + minuteString;

        return time_str;
    }

    /**
     * Splits a millisecond delta into whole days, hours and minutes, appends each non-zero unit as
     * a localized plural phrase after a fixed prefix, and drops leftover seconds. Example:
     * 90061000 ms is 90061 s, giving 1 day, then 3661 s giving 1 hour, then 61 s giving 1 minute.
     * A delta under one minute returns only the prefix, and the result ends with a space.
     */
    public static String millisecondsToBroadcastStart(long milliseconds, Context context){
        Log.e("BROADCAST", "delta " + String.valueOf(milliseconds));
        long seconds = milliseconds / 1000;

        int number_of_days = (int) (seconds / 86400);
        seconds -= 86400 * number_of_days;
        int number_of_hours = (int) (seconds / 3600);
        seconds -= number_of_hours * 3600;
        int number_of_minutes = (int) (seconds / 60);

        Log.e("BROADCAST", "delta days " + String.valueOf(number_of_days));
        Log.e("BROADCAST", "delta hours " + String.valueOf(number_of_hours));
        Log.e("BROADCAST", "delta minutes " + String.valueOf(number_of_minutes));


        String time_str = "Трансляция начнётся через ";


        if (number_of_days != 0) {
            time_str += context.getResources().getQuantityString(R.plurals.plurals_days, number_of_days, number_of_days) + " ";
        }
        if (number_of_hours != 0) {
            time_str += context.getResources().getQuantityString(R.plurals.plurals_hours, number_of_hours, number_of_hours) + " ";
        }
        if (number_of_minutes != 0) {
            time_str += context.getResources().getQuantityString(R.plurals.plurals_minutes, number_of_minutes, number_of_minutes) + " ";
        }

        Log.e("BROADCAST", "delta string " + time_str);

        return time_str;
    }

    /**
     * Compares now with each item's date_published starting at index 1, so the first item is never
     * tested; the result marks the current item only when items are ordered by publication time,
     * and each tested date must be non-null.
     */
    public static int currentEPGPosition(ArrayList<ArchiveItem> archiveItems){
        Calendar today = Calendar.getInstance();

        // Position of the last item published before now; 0 if no later item exists
        for (int i = 1; i < archiveItems.size(); i++){
            Calendar time_start = Calendar.getInstance();
            time_start.setTime(archiveItems.get(i).date_published);

            if (today.before(time_start)){
                return i - 1;
            }
        }

        return 0;
    }

    /**
     * Formats as "yyyy-MM-dd" with month and day padded to two digits; Calendar months are
     * zero-based, so index 2 is written as "03".
     */
    public static String calendarToEpgDateParam(Calendar calendar){
        String result = String.valueOf(calendar.get(Calendar.YEAR));

        if(calendar.get(Calendar.MONTH) + 1 > 9){
            result = result + "-" + String.valueOf(calendar.get(Calendar.MONTH) + 1);
        }else{
            result = result + "-" + "0" + String.valueOf(calendar.get(Calendar.MONTH) + 1);
        }

        if(calendar.get(Calendar.DAY_OF_MONTH) > 9){
            result = result + "-" + String.valueOf(calendar.get(Calendar.DAY_OF_MONTH));
        }else{
            result = result + "-" + "0" + String.valueOf(calendar.get(Calendar.DAY_OF_MONTH));
        }

        return result;
    }

    /**
     * Formats as "HH:mm dd.MM.yyyy", time first, with every field except the year padded to two
     * digits.
     */
    public static String calendarToDatetime(Calendar calendar){
        String date_str;

        if(calendar.get(Calendar.DAY_OF_MONTH) > 9){
            date_str = String.valueOf(calendar.get(Calendar.DAY_OF_MONTH));
        }else{
            date_str = "0" + String.valueOf(calendar.get(Calendar.DAY_OF_MONTH));
        }

        if(calendar.get(Calendar.MONTH) + 1 > 9){
            date_str = date_str + "." + String.valueOf(calendar.get(Calendar.MONTH) + 1);
        }else{
            date_str = date_str + "." + "0" + String.valueOf(calendar.get(Calendar.MONTH) + 1);
        }

        date_str = date_str + "." + String.valueOf(calendar.get(Calendar.YEAR));

        String result;

        if(calendar.get(Calendar.HOUR_OF_DAY) > 9){
            result = String.valueOf(calendar.get(Calendar.HOUR_OF_DAY));
        }else{
            result = "0" + String.valueOf(calendar.get(Calendar.HOUR_OF_DAY));
        }

        if(calendar.get(Calendar.MINUTE) > 9){
            result = result + ":" + String.valueOf(calendar.get(Calendar.MINUTE));
        }else{
            result = result + ":" + "0" + String.valueOf(calendar.get(Calendar.MINUTE));
        }

        return result + " " + date_str;
    }

    /**
     * Produces the day, the month name and the year followed by a fixed suffix word; unlike
     * secondsToDateTimestrNoSecondsNoZero, the month name keeps its case.
     */
    public static String calendarToDayMonth(Calendar calendar, Context context){
        String result = String.valueOf(calendar.get(Calendar.DAY_OF_MONTH));

        result += " " +
                context.getResources().getStringArray(R.array.months_of_year_for_date)[calendar.get(Calendar.MONTH)];
        result += " " +
                String.valueOf(calendar.get(Calendar.YEAR)) + " года";

        return result;
    }

    public static String calendarToEpgString(Calendar calendar, Context context){
        String result = "";

        Log.e("EPGDATEFAIL", "Date " + calendar.toString());
        Log.e("EPGDATEFAIL", "DAY_OF_WEEK " + String.valueOf(calendar.get(Calendar.DAY_OF_WEEK)));

        // DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday, so days_of_week must list seven
        // names starting with Sunday.
        result += context.getResources().getStringArray(R.array.days_of_week)[calendar.get(Calendar.DAY_OF_WEEK) - 1];
        result += ", " + String.valueOf(calendar.get(Calendar.DAY_OF_MONTH));
        result += " " +
                context.getResources().getStringArray(R.array.months_of_year_for_date)[calendar.get(Calendar.MONTH)];
        result += " " +
                String.valueOf(calendar.get(Calendar.YEAR));

        return result;
    }



    /**
     * Records the given day and the four days after it as EPG query dates, five in all.
     */
    public static void formEPGDays(Calendar calendar){
        epgDays = new ArrayList<>();
        epgDays.add(Garbage.calendarToEpgDateParam(calendar));

        for (int i = 0; i < 4; i++) {
            calendar.add(Calendar.DAY_OF_MONTH, +1);
            epgDays.add(Garbage.calendarToEpgDateParam(calendar));
        }

        // Advances the calendar one more day, so on return it sits five days after the day it held
        // on entry; a caller passing a shared Calendar sees it shifted.
        calendar.add(Calendar.DAY_OF_MONTH, +1);
    }
}
