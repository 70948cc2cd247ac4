/*
 * Parses one notification record from a JSON object into public fields, keeping each default when
 * its key is absent or null.
 */
package ru.pelvitra.zvezdatv.common.Data;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class ContentNotification {
    public boolean is_sent = false;

    public String item_uid = "";
    public Date date_event;
    public String type = "";

    public ContentNotification(){

    }

    public ContentNotification(JSONObject data) throws JSONException, ParseException {
        if (data.has("item_uid") && !data.isNull("item_uid")) { item_uid = data.getString("item_uid"); }
        if (data.has("type") && !data.isNull("type")) { type = data.getString("type"); }
        // is_sent becomes true only for the integer 1; any other number leaves it false.
        if (data.has("is_sent") && !data.isNull("is_sent")) { is_sent = (data.getInt("is_sent") == 1); }
        // No zone is set, so the text is read in the device's default time zone; a non-matching
        // string throws ParseException.
        if (data.has("date_event") && !data.isNull("date_event")) { date_event = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH).parse(data.getString("date_event")); }

    }
}
