/*
 * Holds a channel's guide data. setEPG reads the window bounds and status from one JSON object,
 * setPrograms fills the program list from an array, and keepAllProgramsFromDate drops programs
 * that ended before a given moment. Each setter works on its own, so callers choose the order.
 */
package ru.pelvitra.zvezdatv.common.Data;

import android.util.Log;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EPG {
    public ArrayList<Program> programs = new ArrayList<>();
    public Date now = null;
    public Date start = null;
    public Date end = null;
    public int status = 0;

    /**
     * "now", "start" and "end" must be ISO text with milliseconds and a trailing literal Z. Each
     * formatter is pinned to UTC, so "...T21:00:00.000Z" is read as 21:00 UTC, not local time.
     * Absent or null keys keep their previous values.
     */
    public void setEPG(JSONObject data) throws JSONException, ParseException {
        if (!data.isNull("now") && data.has("now")) {
            String string_date = data.getString("now");
            DateFormat df_item = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.ENGLISH);
            df_item.setTimeZone(TimeZone.getTimeZone("UTC"));
            now = df_item.parse(string_date);
        }
        if (!data.isNull("start") && data.has("start")) {
            String string_date = data.getString("start");
            DateFormat df_item = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.ENGLISH);
            df_item.setTimeZone(TimeZone.getTimeZone("UTC"));
            start = df_item.parse(string_date);
            Log.e("TIMEZONE", start.toLocaleString());
        }
        if (!data.isNull("end") && data.has("end")) {
            String string_date = data.getString("end");
            DateFormat df_item = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.ENGLISH);
            df_item.setTimeZone(TimeZone.getTimeZone("UTC"));
            end = df_item.parse(string_date);
        }
        if (!data.isNull("status") && data.has("status")) {
            status = data.getInt("status");
        }
    }
    public void setPrograms(JSONArray data) throws JSONException, ParseException {
        // The new list is assigned before parsing, so if one element throws, programs keeps only
        // the entries parsed before it.
        programs = new ArrayList<>();
        for (int i = 0; i < data.length(); i++){
            programs.add(new Program(data.getJSONObject(i)));
        }
    }
    public void keepAllProgramsFromDate(long date) {
        Log.e("TIMEZONE1", String.valueOf(date));
        if (programs != null && !programs.isEmpty()) {
            Log.e("TIMEZONE2", String.valueOf(programs.get(0).timeStop.getTime()));
            Log.e("TIMEZONE3", String.valueOf(new Date(date)));
            // Removes only from the front and stops at the first program ending at or after date,
            // so it trims correctly only when programs are ordered by time; each timeStop it
            // inspects must be non-null.
            while(!programs.isEmpty() && programs.get(0).timeStop.getTime() < date){
                programs.remove(0);
            }
        }
    }
}
