/*
 * Models one archive video entry and fills it from a JSON object. Both constructors first reset
 * every string to empty, every date to null and every timestamp and history value to zero. The
 * JSON constructor then overwrites only the keys that are present and not JSON null. Date strings
 * are read as fixed UTC+3 local time, and their epoch milliseconds are copied into the matching
 * long timestamps, so callers can compare long values without the Date fields. The media block
 * supplies image paths, the video path and ad roll links, and the history block is normalized to
 * seconds.
 */
package ru.pelvitra.zvezdatv.common.Data;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class ArchiveItem implements Serializable {
    public String object_uid;
    public String uid;
    public String key;
    public String url;
    public String title;
    public String parent_title;
    /**
     * Parsed creation date, which stays null when the JSON key is absent or null, as do the other
     * Date fields.
     */
    public Date date_create;
    public Date date_update;
    public Date date_published;
    public Date date_end;
    /**
     * Epoch milliseconds of date_published, or 0 when that date is missing; timestampEnd mirrors
     * date_end the same way.
     */
    public long timestampStart;
    public long timestampEnd;
    /**
     * Neither constructor fills tags or topics, so both stay null and readers must check before
     * iterating.
     */
    public ArrayList<String> tags;
    public ArrayList<String> topics;
    public String anons;
    public String text;
    public String age;
    public String progtype;
    public String genre;
    public String studio;
    public String country;
    public String year;
    public String copyright;
    public String video_path;
    public String image_16x9;
    public String image_16x7;
    public String image_4x3;
    public String broadcast_url;
    /**
     * Set only when the JSON has it; otherwise it keeps Java's default of 0.
     */
    public int broadcast_status;
    public Date broadcast_date_begin;
    public Date broadcast_date_end;
    /**
     * Epoch milliseconds of the broadcast window, or 0 when the matching date is missing.
     */
    public long broadcastStartTimestamp;
    public long broadcastEndTimestamp;
    /**
     * Playback position and total length, in seconds after the JSON constructor's millisecond
     * check, and 0 when absent.
     */
    public long history_time, history_duration;
    public String pauseroll, preroll, broadcast_preroll;

    /**
     * Produces an empty item with non-null strings, so display code can read any text field
     * without null checks.
     */
    public ArchiveItem() {
        this.object_uid = "";
        this.uid = "";
        this.key = "";
        this.url = "";
        this.title = "";
        this.parent_title = "";
        this.date_create = null;
        this.date_update = null;
        this.date_published = null;
        this.date_end = null;
        this.timestampStart = 0;
        this.timestampEnd = 0;
        this.tags = null;
        this.topics = null;
        this.anons = "";
        this.text = "";
        this.age = "";
        this.progtype = "";
        this.genre = "";
        this.studio = "";
        this.country = "";
        this.year = "";
        this.copyright = "";
        this.video_path = "";
        this.image_16x9 = "";
        this.image_16x7 = "";
        this.image_4x3 = "";
        this.broadcast_url = "";
        this.broadcast_date_begin = null;
        this.broadcast_date_end = null;
        this.broadcastStartTimestamp = 0;
        this.broadcastEndTimestamp = 0;
        history_time = 0;
        history_duration = 0;
        preroll = pauseroll = broadcast_preroll = "";
    }

    /**
     * Throws JSONException when a present key has the wrong type or a required nested media object
     * is missing, and ParseException when a date string does not match the pattern. In either case
     * no partly built item reaches the caller.
     */
    public ArchiveItem(JSONObject object) throws JSONException, ParseException {
        // Defaults are set before parsing, so every key the JSON lacks keeps the same value as in
        // the empty constructor.
        this.object_uid = "";
        this.uid = "";
        this.key = "";
        this.url = "";
        this.title = "";
        this.parent_title = "";
        this.date_create = null;
        this.date_update = null;
        this.date_published = null;
        this.date_end = null;
        this.timestampStart = 0;
        this.timestampEnd = 0;
        this.tags = null;
        this.topics = null;
        this.anons = "";
        this.text = "";
        this.age = "";
        this.progtype = "";
        this.genre = "";
        this.studio = "";
        this.country = "";
        this.year = "";
        this.copyright = "";
        this.video_path = "";
        this.image_16x9 = "";
        this.image_16x7 = "";
        this.image_4x3 = "";
        this.broadcast_url = "";
        this.broadcast_date_begin = null;
        this.broadcast_date_end = null;
        this.broadcastStartTimestamp = 0;
        this.broadcastEndTimestamp = 0;
        history_time = 0;
        history_duration = 0;
        preroll = pauseroll = broadcast_preroll = "";

        // Each optional string is copied only when the key exists, and the isNull check keeps the
        // empty default when the value is JSON null.
        if(object.has("object_uid") && !object.isNull("object_uid"))
            this.object_uid = object.getString("object_uid");
        if(object.has("uid") && !object.isNull("uid"))
            this.uid = object.getString("uid");
        if(object.has("key") && !object.isNull("key"))
            this.key = object.getString("key");
        if(object.has("url") && !object.isNull("url"))
            this.url = object.getString("url");
        if(object.has("title") && !object.isNull("title"))
            this.title = object.getString("title");
        if(object.has("parent_title") && !object.isNull("parent_title"))
            this.parent_title = object.getString("parent_title");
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


        // The server time carries no zone, so the fixed offset +0300 is appended for the Z pattern
        // to read. A value of 12:00:00 thus becomes 09:00:00 UTC whatever the device's time zone.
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
        if(object.has("date_published") && !object.isNull("date_published")) {
            String date = object.getString("date_published");
            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ssZ", Locale.ENGLISH);
            this.date_published = formatter.parse(date + "+0300");
            // timestampStart is derived here, so it is nonzero only when date_published was
            // present and parsed.
            timestampStart = this.date_published.getTime();
        }
        if(object.has("date_end") && !object.isNull("date_end")) {
            String date = object.getString("date_end");
            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ssZ", Locale.ENGLISH);
            this.date_end = formatter.parse(date + "+0300");
            timestampEnd = this.date_end.getTime();
        }
        if(object.has("anons") && !object.isNull("anons"))
            this.anons = object.getString("anons");
        if(object.has("text") && !object.isNull("text"))
            this.text = object.getString("text");
        // Once media is present, the images.main_images path for each ratio is required. A missing
        // level makes getJSONObject throw and aborts the whole constructor.
        if(object.has("media") && !object.isNull("media"))
            this.image_16x9 = object.getJSONObject("media").getJSONObject("images").getJSONObject("main_images").getJSONObject("16x9").getString("path");
        if(object.has("media") && !object.isNull("media"))
            this.image_16x7 = object.getJSONObject("media").getJSONObject("images").getJSONObject("main_images").getJSONObject("16x7").getString("path");
        if(object.has("media") && !object.isNull("media"))
            this.image_4x3 = object.getJSONObject("media").getJSONObject("images").getJSONObject("main_images").getJSONObject("4x3").getString("path");
        if(object.has("media") && !object.isNull("media")) {
            // The video object and its path are required whenever media exists. Preroll and
            // pauseroll are optional and stay empty when absent or null.
            this.video_path = object.getJSONObject("media").getJSONObject("video").getString("path");
            if(object.getJSONObject("media").getJSONObject("video").has("preroll") && !object.getJSONObject("media").getJSONObject("video").isNull("preroll"))
                preroll = object.getJSONObject("media").getJSONObject("video").getString("preroll");
            if(object.getJSONObject("media").getJSONObject("video").has("pauseroll") && !object.getJSONObject("media").getJSONObject("video").isNull("pauseroll"))
                pauseroll = object.getJSONObject("media").getJSONObject("video").getString("pauseroll");
        }

        if(object.has("broadcast_status") && !object.isNull("broadcast_status"))
            this.broadcast_status = object.getInt("broadcast_status");
        if(object.has("broadcast_url") && !object.isNull("broadcast_url"))
            this.broadcast_url = object.getString("broadcast_url");
        if(object.has("broadcast_preroll") && !object.isNull("broadcast_preroll"))
            this.broadcast_preroll = object.getString("broadcast_preroll");

        // Broadcast dates follow the same UTC+3 rule as the other dates and also fill the long
        // timestamps.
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

        // Durations longer than a day are assumed to be in milliseconds
        boolean isMillis = false;
        // Only the duration decides the unit. A duration of 7200000 exceeds the limit, so it
        // becomes 7200 seconds and a later time of 1800000 becomes 1800. A duration of 5400 stays
        // as is, and so does the time.
        if(object.has("duration") && !object.isNull("duration")) {
            history_duration = object.getLong("duration");
            // The limit is 86400, one day in seconds. A millisecond duration under 86.4 seconds
            // does not pass it and stays unchanged.
            if(history_duration > 24*60*60) {
                history_duration /= 1000;
                isMillis = true;
            }
        }
        // The time must be read after the duration, because its scaling depends on the isMillis
        // flag set above. Integer division drops any leftover milliseconds.
        if(object.has("time") && !object.isNull("time")) {
            history_time = object.getLong("time");
            if(isMillis)
                history_time /= 1000;
        }
    }
}
