/*
 * Maps one guide entry from JSON with capitalized keys onto public fields, keeping each default
 * when a key is absent or null. Start and stop times are parsed as UTC, while the last-update time
 * is read in the device's default zone.
 */
package ru.pelvitra.zvezdatv.common.Data;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class Program {
    public String _id = "";
    public String channel_name = "";
    public Date timeStart = null;
    /**
     * Age rating kept when the JSON has no Parental_R.
     */
    public String parental_r = "12+";
    public String genre = "";
    public String description = "";
    public Date lastUpdate = null;
    public String provider = "";
    public String title = "";
    public Date timeStop = null;
    public String channel_id = "";
    public int __v = 0;

    public Program(){
    }

    public Program(JSONObject data) throws JSONException, ParseException {
        if (!data.isNull("_id") && data.has("_id")) { _id = data.getString("_id"); }
        if (!data.isNull("Channel_Name") && data.has("Channel_Name")) { channel_name = data.getString("Channel_Name"); }
        if (!data.isNull("TimeStart") && data.has("TimeStart")) {
            // Appending "GMT" lets the z letter in the pattern read a zone after the literal Z, so
            // "...T10:00:00.000Z" becomes "...T10:00:00.000ZGMT" and parses as 10:00 UTC rather
            // than local time.
            String string_date = data.getString("TimeStart") + "GMT";
            DateFormat df_item = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'z", Locale.ENGLISH);
            timeStart = df_item.parse(string_date);
        }
        if (!data.isNull("LastUpdate") && data.has("LastUpdate")) {
            String string_date = data.getString("LastUpdate");
            // There is no zone suffix and no setTimeZone here, so this value is read in the
            // device's default time zone.
            DateFormat df_item = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.ENGLISH);
            lastUpdate = df_item.parse(string_date);
        }
        if (!data.isNull("TimeStop") && data.has("TimeStop")) {
            // Same UTC handling as TimeStart; EPG.keepAllProgramsFromDate reads this field without
            // a null check.
            String string_date = data.getString("TimeStop") + "GMT";
            DateFormat df_item = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'z", Locale.ENGLISH);
            timeStop = df_item.parse(string_date);
        }
        if (!data.isNull("Parental_R") && data.has("Parental_R")) { parental_r = data.getString("Parental_R"); }
        if (!data.isNull("Genre") && data.has("Genre")) { genre = data.getString("Genre"); }
        if (!data.isNull("Description") && data.has("Description")) { description = data.getString("Description"); }
        if (!data.isNull("Provider") && data.has("Provider")) { provider = data.getString("Provider"); }
        if (!data.isNull("Title") && data.has("Title")) { title = data.getString("Title"); }
        if (!data.isNull("Channel_ID") && data.has("Channel_ID")) { channel_id = data.getString("Channel_ID"); }
        if (!data.isNull("__v") && data.has("__v")) { __v = data.getInt("__v"); }

    }

}
