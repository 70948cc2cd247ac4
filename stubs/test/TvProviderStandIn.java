/*
 * Stand-in for the Android TV home screen's TV provider (a host program, authority
 * android.media.tv), for the tests and the TV start command under Robolectric, which register it
 * with Robolectric.setupContentProvider(TvProviderStandIn.class, TvContract.AUTHORITY). It keeps
 * channels and preview programs in memory and answers only the calls the home-screen sync makes:
 * insert, query (preview programs by ?channel=), update and delete by row id.
 */
package stubs.test;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.media.tv.TvContract;
import android.net.Uri;

import java.util.LinkedHashMap;
import java.util.Map;

public class TvProviderStandIn extends ContentProvider {
    private final Map<String, Map<Long, ContentValues>> tables = new LinkedHashMap<>();
    private long nextId = 1;

    @Override
    public boolean onCreate() {
        return true;
    }

    private Map<Long, ContentValues> table(Uri uri) {
        return tables.computeIfAbsent(uri.getPathSegments().get(0), k -> new LinkedHashMap<>());
    }

    private static Long rowId(Uri uri) {
        return uri.getPathSegments().size() > 1 ? ContentUris.parseId(uri) : null;
    }

    @Override
    public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        MatrixCursor cursor = new MatrixCursor(projection);
        String channel = uri.getQueryParameter("channel");
        for (Map.Entry<Long, ContentValues> row : table(uri).entrySet()) {
            if (channel != null && !channel.equals(row.getValue().getAsString(TvContract.PreviewPrograms.COLUMN_CHANNEL_ID))) continue;
            if (rowId(uri) != null && !rowId(uri).equals(row.getKey())) continue;
            Object[] values = new Object[projection.length];
            for (int i = 0; i < projection.length; i++) {
                values[i] = "_id".equals(projection[i]) ? row.getKey() : row.getValue().get(projection[i]);
            }
            cursor.addRow(values);
        }
        return cursor;
    }

    @Override
    public synchronized Uri insert(Uri uri, ContentValues values) {
        long id = nextId++;
        table(uri).put(id, new ContentValues(values));
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public synchronized int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        ContentValues row = table(uri).get(rowId(uri));
        if (row == null) return 0;
        row.putAll(values);
        return 1;
    }

    @Override
    public synchronized int delete(Uri uri, String selection, String[] selectionArgs) {
        if (uri.getPathSegments().get(0).equals("channel")) {
            String channel = String.valueOf(rowId(uri));
            tables.computeIfAbsent("preview_program", k -> new LinkedHashMap<>()).values()
                    .removeIf(p -> channel.equals(p.getAsString(TvContract.PreviewPrograms.COLUMN_CHANNEL_ID)));
        }
        return table(uri).remove(rowId(uri)) != null ? 1 : 0;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
