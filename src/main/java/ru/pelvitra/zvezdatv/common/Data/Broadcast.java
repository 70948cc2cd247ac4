/*
 * Models one live broadcast and fills it from a JSON object, in the same way as the archive item
 * but without publish dates, history, preroll or pauseroll. The JSON constructor first resets
 * every field to empty, null or zero. It then copies only the keys that are present and not JSON
 * null. Image paths come from one of two layouts of the media images object, chosen by whether it
 * has a storage_strategy key. Dates are read as fixed UTC+3 time, and the broadcast window is also
 * kept as epoch milliseconds.
 */
package ru.pelvitra.zvezdatv.common.Data;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class Broadcast {
    public String uid;
    public String object_uid;
    public String key;
    public String url;
    public String title;
    public Date date_create;
    public Date date_update;
    public String broadcast_url;
    /**
     * Keeps Java's default of 0 unless the JSON supplies it.
     */
    public int broadcast_status;
    public Date broadcast_date_begin;
    public Date broadcast_date_end;
    /**
     * Epoch milliseconds of broadcast_date_begin and broadcast_date_end, which are 0 when the date
     * is missing, so a zero means that end of the window is unknown.
     */
    public long broadcastStartTimestamp;
    public long broadcastEndTimestamp;
    public String age;
    public String progtype;
    public String genre;
    public String studio;
    public String country;
    public String year;
    public String copyright;
    public String video_path;
    public String anons;
    public String text;
    public String image_16x9;
    public String image_16x7;
    public String image_4x3;
    public String broadcast_preroll;

    /**
     * Builds an empty broadcast whose strings are empty rather than null.
     */
    public Broadcast() {
        this.uid = "";
        this.object_uid = "";
        this.key = "";
        this.url = "";
        this.title = "";
        this.date_create = null;
        this.date_update = null;
        this.broadcast_url = "";

        this.broadcast_date_begin = null;
        this.broadcast_date_end = null;
        this.broadcastStartTimestamp = 0;
        this.broadcastEndTimestamp = 0;

        this.age = "";
        this.progtype = "";
        this.genre = "";
        this.studio = "";
        this.country = "";
        this.year = "";
        this.copyright = "";

        this.video_path = "";
        this.anons = "";
        this.text = "";
        this.image_16x9 = "";
        this.image_16x7 = "";
        this.image_4x3 = "";
        broadcast_preroll = "";
    }

    /**
     * Throws JSONException for a wrong-typed value or a missing required media level, and
     * ParseException for a malformed date, so a caller gets either a fully parsed object or none.
     */
    public Broadcast(JSONObject object) throws JSONException, ParseException {
        this.uid = "";
        this.object_uid = "";
        this.key = "";
        this.url = "";
        this.title = "";
        this.date_create = null;
        this.date_update = null;
        this.broadcast_url = "";

        this.broadcast_date_begin = null;
        this.broadcast_date_end = null;
        this.broadcastStartTimestamp = 0;
        this.broadcastEndTimestamp = 0;

        this.age = "";
        this.progtype = "";
        this.genre = "";
        this.studio = "";
        this.country = "";
        this.year = "";
        this.copyright = "";

        this.video_path = "";
        this.anons = "";
        this.text = "";
        this.image_16x9 = "";
        this.image_16x7 = "";
        this.image_4x3 = "";
        broadcast_preroll = "";

        // Each plain string key is copied only when present and not JSON null; otherwise the empty
        // default set above stays.
        if(object.has("uid") && !object.isNull("uid"))
            this.uid = object.getString("uid");
        if(object.has("object_uid") && !object.isNull("object_uid"))
            this.object_uid = object.getString("object_uid");
        if(object.has("key") && !object.isNull("key"))
            this.key = object.getString("key");
        if(object.has("url") && !object.isNull("url"))
            this.url = object.getString("url");
        if(object.has("title") && !object.isNull("title"))
            this.title = object.getString("title");
        if(object.has("anons") && !object.isNull("anons"))
            this.anons = object.getString("anons");
        if(object.has("text") && !object.isNull("text"))
            this.text = object.getString("text");
        if(object.has("age") && !object.isNull("age"))
            this.age = object.getString("age");
        if(object.has("progtype") && !object.isNull("progtype"))
            this.progtype = object.getString("progtype");
        if(object.has("genre") && !object.isNull("genre"))
            this.genre = object.getString("genre");
        if(object.has("studio") && !object.isNull("studio"))
            this.studio = object.getString("studio");
        if(object.has("country") && !object.isNull("country"))
            this.country = object.getString("country");
        if(object.has("copyright") && !object.isNull("copyright"))
            this.copyright = object.getString("copyright");
        if(object.has("year") && !object.isNull("year"))
            this.year = object.getString("year");
        // With media present, images must exist. If it has storage_strategy, the path comes from
        // storage_strategy.main_image.<ratio>, otherwise from main_images.<ratio>, and a missing
        // level throws.
        if(object.has("media") && !object.isNull("media")) {
            if(object.getJSONObject("media").getJSONObject("images").has("storage_strategy"))
                this.image_16x9 = object.getJSONObject("media").getJSONObject("images").getJSONObject("storage_strategy").getJSONObject("main_image").getJSONObject("16x9").getString("path");
            else
                this.image_16x9 = object.getJSONObject("media").getJSONObject("images").getJSONObject("main_images").getJSONObject("16x9").getString("path");
        }
        // The same layout test is repeated for each ratio, so all three images come from the same
        // branch.
        if(object.has("media") && !object.isNull("media")) {
            if(object.getJSONObject("media").getJSONObject("images").has("storage_strategy"))
                this.image_16x7 = object.getJSONObject("media").getJSONObject("images").getJSONObject("storage_strategy").getJSONObject("main_image").getJSONObject("16x7").getString("path");
            else
                this.image_16x7 = object.getJSONObject("media").getJSONObject("images").getJSONObject("main_images").getJSONObject("16x7").getString("path");
        }
        // The video path is required whenever media is present, and only broadcast_preroll is read
        // as an ad link, further below.
        if(object.has("media") && !object.isNull("media")) {
            this.video_path = object.getJSONObject("media").getJSONObject("video").getString("path");
            if(object.getJSONObject("media").getJSONObject("images").has("storage_strategy"))
                this.image_4x3 = object.getJSONObject("media").getJSONObject("images").getJSONObject("storage_strategy").getJSONObject("main_image").getJSONObject("4x3").getString("path");
            else
                this.image_4x3 = object.getJSONObject("media").getJSONObject("images").getJSONObject("main_images").getJSONObject("4x3").getString("path");
        }

        // Creation and update dates have no zone in the JSON, so +0300 is appended, and 18:30:00
        // is read as 15:30:00 UTC on any device.
        if(object.has("date_create") && !object.isNull("date_create")) {
            String date = object.getString("date_create");
            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ssZ", Locale.ENGLISH);
            this.date_create = formatter.parse(date + "+0300");
        }
        if(object.has("date_update") && !object.isNull("date_update")) {
            String date = object.getString("date_update");
            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ssZ", Locale.ENGLISH);
            this.date_update = formatter.parse(date + "+0300");
        }
        if(object.has("broadcast_status") && !object.isNull("broadcast_status"))
            this.broadcast_status = object.getInt("broadcast_status");
        if(object.has("broadcast_url") && !object.isNull("broadcast_url"))
            this.broadcast_url = object.getString("broadcast_url");
        if(object.has("broadcast_preroll") && !object.isNull("broadcast_preroll"))
            this.broadcast_preroll = object.getString("broadcast_preroll");

        // The begin and end dates also set the long timestamps, each independently. A begin
        // without an end yields a nonzero start and a zero end.
        if(object.has("broadcast_date_begin") && !object.isNull("broadcast_date_begin")) {
            String date = object.getString("broadcast_date_begin");
            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ssZ", Locale.ENGLISH);
            this.broadcast_date_begin = formatter.parse(date + "+0300");
            broadcastStartTimestamp = this.broadcast_date_begin.getTime();
        }
        if(object.has("broadcast_date_end") && !object.isNull("broadcast_date_end")) {
            String date = object.getString("broadcast_date_end");
            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ssZ", Locale.ENGLISH);
            this.broadcast_date_end = formatter.parse(date + "+0300");
            broadcastEndTimestamp = this.broadcast_date_end.getTime();
        }
    }
}
