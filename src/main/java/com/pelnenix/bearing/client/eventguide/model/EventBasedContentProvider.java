/*
 * Keeps one table of rows per subclass, each row tagged with the event oid from the URI's first
 * path segment. Subclasses name the table and its oid column, and onCreate builds the helper that
 * every later call opens the database through. Query, update and delete join the event, and for a
 * row URI the row oid, to the caller's selection, while insert stamps the event itself. Writes
 * that change rows notify the URI they were called with.
 */
package com.pelnenix.bearing.client.eventguide.model;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Serves one table of event data over URIs of the form content://authority/eventOid/path, and
 * content://authority/eventOid/path/oid for a single row. Every call stays inside the URI's event.
 */
public abstract class EventBasedContentProvider extends ContentProvider {

    private SQLiteOpenHelper openHelper;

    public static Uri.Builder getUri(String authority, String eventOid, String path) {
        return new Uri.Builder().scheme(ContentResolver.SCHEME_CONTENT).authority(authority).appendPath(eventOid).appendPath(path);
    }

    public abstract String getOidColumn();

    public abstract String getTableName();

    @Override
    public boolean onCreate() {
        // The table lives in a database of its own, created on first use.
        openHelper = new SQLiteOpenHelper(getContext(), getTableName() + ".db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE " + getTableName() + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, event_oid TEXT, "
                        + getOidColumn() + " TEXT, data TEXT)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        return true;
    }

    @Nullable
    @Override
    public Cursor query(@NonNull Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Cursor cursor = openHelper.getReadableDatabase().query(getTableName(), projection, getEventSelection(uri, selection),
                getEventSelectionArgs(uri, selectionArgs), null, null, sortOrder);
        // Android registers a cursor's notification URI for descendants too, so a cursor over an
        // event URI also hears notifications sent to that event's row URIs.
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Nullable
    @Override
    public String getType(@NonNull Uri uri) {
        return null;
    }

    /**
     * @return The event's URI with the new row's oid appended, or null if the insert failed
     */
    @Nullable
    @Override
    public Uri insert(@NonNull Uri uri, ContentValues values) {
        // The copy leaves the caller's values unchanged, and any event_oid they hold is replaced
        // by the URI's event.
        ContentValues eventValues = new ContentValues(values);
        eventValues.put("event_oid", uri.getPathSegments().get(0));

        // SQLiteDatabase.insert answers -1 rather than throwing when the row can't be written.
        if (openHelper.getWritableDatabase().insert(getTableName(), null, eventValues) < 0) {
            return null;
        }

        notifyChange(uri);
        // The answered URI ends in the oid value taken from the values, not in the _id that insert
        // returned: inserting oid r1 through .../e1/httpRetry answers .../e1/httpRetry/r1.
        return uri.buildUpon().appendPath(eventValues.getAsString(getOidColumn())).build();
    }

    @Override
    public int delete(@NonNull Uri uri, String selection, String[] selectionArgs) {
        int rowsDeleted = openHelper.getWritableDatabase().delete(getTableName(), getEventSelection(uri, selection),
                getEventSelectionArgs(uri, selectionArgs));
        if (rowsDeleted > 0) {
            notifyChange(uri);
        }
        return rowsDeleted;
    }

    @Override
    public int update(@NonNull Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int rowsUpdated = openHelper.getWritableDatabase().update(getTableName(), values, getEventSelection(uri, selection),
                getEventSelectionArgs(uri, selectionArgs));
        if (rowsUpdated > 0) {
            notifyChange(uri);
        }
        return rowsUpdated;
    }

    /**
     * The event's oid, and a row's oid when the URI names one, come before the caller's selection.
     */
    private String getEventSelection(Uri uri, String selection) {
        String eventSelection = "event_oid = ?";
        // Segments are event oid, path, then row oid, so .../e1/httpRetry/r1 adds the row
        // condition and .../e1/httpRetry does not.
        if (uri.getPathSegments().size() > 2) {
            eventSelection += " AND " + getOidColumn() + " = ?";
        }
        // The brackets keep an OR in the caller's selection from escaping the event condition; a
        // null or empty selection adds nothing.
        return TextUtils.isEmpty(selection) ? eventSelection : eventSelection + " AND (" + selection + ")";
    }

    private String[] getEventSelectionArgs(Uri uri, String[] selectionArgs) {
        List<String> pathSegments = uri.getPathSegments();
        List<String> args = new ArrayList<>();
        // Arguments follow the placeholder order of getEventSelection: for .../e1/httpRetry/r1
        // with no caller arguments this gives {e1, r1}.
        args.add(pathSegments.get(0));
        if (pathSegments.size() > 2) {
            args.add(pathSegments.get(2));
        }
        if (selectionArgs != null) {
            args.addAll(Arrays.asList(selectionArgs));
        }
        return args.toArray(new String[0]);
    }

    private void notifyChange(Uri uri) {
        getContext().getContentResolver().notifyChange(uri, null);
    }
}
