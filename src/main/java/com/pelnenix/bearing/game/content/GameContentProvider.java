/*
 * Exposes the game tables (achievements, categories, game info, rule actions, player progress,
 * player and player actions) under one content provider authority, backed by a static
 * GameDatabaseHelper created in onCreate. Each operation first checks the calling package, maps
 * the URI to a table through the static UriMatcher, then runs the statement either through
 * SQLiteInstrumentation or directly on the database holder. Successful writes notify observers on
 * the caller's URI, and query cursors register on that same URI so they hear about those writes.
 * onCreate must run before any operation, since every method reads the static helper.
 */
package com.pelnenix.bearing.game.content;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.pelnenix.bearing.client.util.contentproviderutil.SecureContentProvider;
import com.pelnenix.bearing.client.util.db.database.SQLiteDatabaseHolder;
import com.pelnenix.bearing.game.db.GameDatabaseHelper;
import com.pelnenix.util.CCLogger;
import com.newrelic.agent.android.instrumentation.Instrumented;
import com.newrelic.agent.android.instrumentation.SQLiteInstrumentation;

import java.util.ConcurrentModificationException;

@Instrumented
public class GameContentProvider extends SecureContentProvider {

    private static final String TAG = GameContentProvider.class.getSimpleName();

    /**
     * Shared by every instance and null until onCreate assigns it; all operations dereference it.
     */
    private static GameDatabaseHelper database;
    /**
     * Codes follow a pattern: 1xx for a table's collection path, 2xx for that path plus a numeric
     * id, 3xx for the update path, with the last digit naming the table; getTableName maps each
     * code back to its table.
     */
    private static final UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        uriMatcher.addURI("com.pelnenix.appy5IfcJo2wk.game.provider", getBasePath("achievements"), 100);
        uriMatcher.addURI("com.pelnenix.appy5IfcJo2wk.game.provider", getItemBasePath("achievements"), 200);

        uriMatcher.addURI("com.pelnenix.appy5IfcJo2wk.game.provider", getBasePath("categories"), 101);
        uriMatcher.addURI("com.pelnenix.appy5IfcJo2wk.game.provider", getItemBasePath("categories"), 201);

        uriMatcher.addURI("com.pelnenix.appy5IfcJo2wk.game.provider", getBasePath("game_info"), 102);
        uriMatcher.addURI("com.pelnenix.appy5IfcJo2wk.game.provider", getItemBasePath("game_info"), 202);

        uriMatcher.addURI("com.pelnenix.appy5IfcJo2wk.game.provider", getBasePath("rule_actions"), 103);
        uriMatcher.addURI("com.pelnenix.appy5IfcJo2wk.game.provider", getItemBasePath("rule_actions"), 203);

        uriMatcher.addURI("com.pelnenix.appy5IfcJo2wk.game.provider", getBasePath("player_progress"), 104);
        uriMatcher.addURI("com.pelnenix.appy5IfcJo2wk.game.provider", getItemBasePath("player_progress"), 204);
        // Only player_progress and player get update paths; they resolve to the same table as the
        // collection path, but getType reports a distinct type for them.
        uriMatcher.addURI("com.pelnenix.appy5IfcJo2wk.game.provider", getUpdateBasePath("player_progress"), 304);

        uriMatcher.addURI("com.pelnenix.appy5IfcJo2wk.game.provider", getBasePath("player"), 105);
        uriMatcher.addURI("com.pelnenix.appy5IfcJo2wk.game.provider", getItemBasePath("player"), 205);
        uriMatcher.addURI("com.pelnenix.appy5IfcJo2wk.game.provider", getUpdateBasePath("player"), 305);

        uriMatcher.addURI("com.pelnenix.appy5IfcJo2wk.game.provider", getBasePath("player_actions"), 106);
        uriMatcher.addURI("com.pelnenix.appy5IfcJo2wk.game.provider", getItemBasePath("player_actions"), 206);
    }

    /**
     * The trailing slash matters: getItemBasePath("player") yields game/player/#, which matches a
     * single numeric segment after the collection path.
     */
    private static String getBasePath(String name) {
        return "game/" + name + "/";
    }

    private static String getItemBasePath(String name) {
        return getBasePath(name) + "#";
    }

    /**
     * Update paths sit under game/update/ instead, e.g. getUpdateBasePath("player") gives
     * game/update/player/, matched to code 305.
     */
    private static String getUpdateBasePath(String name) {
        return "game/update/" + name + "/";
    }

    /**
     * Builds a collection URI from a base name; insert reuses it with the resolved table name,
     * which works because each table name equals its base path name.
     */
    public static Uri getUri(String baseName) {
        return Uri.parse("content://com.pelnenix.appy5IfcJo2wk.game.provider/" + getBasePath(baseName));
    }

    public static Uri getUpdateUri(String baseName) {
        return Uri.parse("content://com.pelnenix.appy5IfcJo2wk.game.provider/" + getUpdateBasePath(baseName));
    }

    @Override
    public boolean onCreate() {
        // Stored in the static field that every operation reads.
        database = new GameDatabaseHelper(getContext());
        return false;
    }

    @Nullable
    @Override
    public Cursor query(@NonNull Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        String callingPackage = getCallingPackage();
        // Each operation returns an empty result (null or 0) for a disallowed caller before the
        // URI or database is touched.
        if (!verifyPackageIsAllowed(callingPackage, TAG, "query")) {
            return null;
        }

        // Throws IllegalArgumentException for any unmatched URI; for item URIs the id segment only
        // selects the table, and rows are chosen by the caller's selection alone.
        String tableName = getTableName(uri);

        SQLiteDatabaseHolder db = database.getWritableDatabase();
        // The cast through Object lets the holder be tested against the platform SQLiteDatabase;
        // when it is one, the call goes through SQLiteInstrumentation so the agent records it,
        // otherwise it runs on the holder directly. Every operation below uses the same split.
        Cursor cursor = !((Object) db instanceof SQLiteDatabase)
                ? db.query(tableName, projection, selection, selectionArgs, null, null, sortOrder)
                :  SQLiteInstrumentation.query((SQLiteDatabase) (Object) db, tableName, projection, selection, selectionArgs, null, null, sortOrder);

        if (cursor != null) {
            ContentResolver contentResolver = getContentResolver();
            if (contentResolver != null) {
                // Registering the URI lets this cursor's observers be told when a later write
                // calls notifyChange on it.
                cursor.setNotificationUri(contentResolver, uri);
            }
        }

        return cursor;
    }

    @Nullable
    @Override
    public String getType(@NonNull Uri uri) {
        // Only the two update paths have a type; every other URI, including unknown ones, yields
        // null instead of throwing.
        int uriType = uriMatcher.match(uri);
        String type = null;

        switch (uriType) {
            case 304:
                type = "playerProgressUpdateType";
                break;
            case 305:
                type = "playerUpdateType";
                break;
            default:
                break;
        }

        return type;
    }

    @Nullable
    @Override
    public Uri insert(@NonNull Uri uri, ContentValues values) {
        String callingPackage = getCallingPackage();
        if (!verifyPackageIsAllowed(callingPackage, TAG, "insert")) {
            return null;
        }

        String tableName = getTableName(uri);

        SQLiteDatabaseHolder db = database.getWritableDatabase();
        long id = !((Object) db instanceof SQLiteDatabase)
                ? db.insert(tableName, null, values)
                : SQLiteInstrumentation.insert((SQLiteDatabase) (Object) db, tableName, null, values);
        Uri result = Uri.EMPTY;

        // A negative id means the insert failed, so the caller gets Uri.EMPTY and no notification
        // is sent; on success, e.g. id 7 into player, the id is appended to the player collection
        // URI.
        if (id >= 0) {
            result = ContentUris.withAppendedId(getUri(tableName), id);
            notifyChange(uri);
        }

        return result;
    }

    @Override
    public int delete(@NonNull Uri uri, String selection, String[] selectionArgs) {
        String callingPackage = getCallingPackage();
        if (!verifyPackageIsAllowed(callingPackage, TAG, "delete")) {
            return 0;
        }

        String tableName = getTableName(uri);

        int rowsDeleted = 0;
        SQLiteDatabaseHolder db = database.getWritableDatabase();
        // Delete failures are logged and reported as 0 rows, whereas exceptions from update reach
        // the caller.
        try {
            rowsDeleted = !((Object) db instanceof SQLiteDatabase)
                    ? db.delete(tableName, selection, selectionArgs)
                    : SQLiteInstrumentation.delete((SQLiteDatabase) (Object) db, tableName, selection, selectionArgs);
        } catch (Exception e) {
            CCLogger.error(TAG, e.getMessage());
        }

        // Observers are notified only when at least one row actually changed.
        if (rowsDeleted > 0) {
            notifyChange(uri);
        }

        return rowsDeleted;
    }

    @Override
    public int update(@NonNull Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        String callingPackage = getCallingPackage();
        if (!verifyPackageIsAllowed(callingPackage, TAG, "update")) {
            return 0;
        }

        String tableName = getTableName(uri);

        SQLiteDatabaseHolder db = database.getWritableDatabase();
        int rowsModified = !((Object) db instanceof SQLiteDatabase)
                ? db.update(tableName, values, selection, selectionArgs)
                : SQLiteInstrumentation.update((SQLiteDatabase) (Object) db, tableName, values, selection, selectionArgs);

        if (rowsModified > 0) {
            notifyChange(uri);
        }

        return rowsModified;
    }

    @Override
    public int bulkInsert(@NonNull Uri uri, @NonNull ContentValues[] values) {
        String callingPackage = getCallingPackage();
        if (!verifyPackageIsAllowed(callingPackage, TAG, "insert")) {
            return 0;
        }

        String tableName = getTableName(uri);

        SQLiteDatabaseHolder db = database.getWritableDatabase();
        // The whole batch runs in one transaction: if insertOrThrow throws,
        // setTransactionSuccessful is never reached and endTransaction rolls every row back.
        db.beginTransaction();
        int rowsInserted = 0;
        try {
            for (ContentValues value : values) {
                long id = !((Object) db instanceof SQLiteDatabase)
                        ? db.insertOrThrow(tableName, null, value)
                        : SQLiteInstrumentation.insertOrThrow((SQLiteDatabase) (Object) db, tableName, null, value);
                if (id < 0) {
                    break;
                }
                rowsInserted++;
            }

            if (rowsInserted >= 0) {
                db.setTransactionSuccessful();
                // One notification covers the whole batch rather than one per row.
                notifyChange(uri);
            }
            return rowsInserted;
        } finally {
            // Runs after the return value is computed, committing when marked successful and
            // rolling back otherwise.
            db.endTransaction();
        }
    }

    private String getTableName(Uri uri) {
        String tableName = null;
        int uriType = uriMatcher.match(uri);

        // A table's collection, item and update codes share one case, so 104, 204 and 304 all give
        // player_progress.
        switch (uriType) {
            case 100:
            case 200:
                tableName = "achievements";
                break;
            case 101:
            case 201:
                tableName = "categories";
                break;
            case 102:
            case 202:
                tableName = "game_info";
                break;
            case 103:
            case 203:
                tableName = "rule_actions";
                break;
            case 104:
            case 204:
            case 304:
                tableName = "player_progress";
                break;
            case 105:
            case 205:
            case 305:
                tableName = "player";
                break;
            case 106:
            case 206:
                tableName = "player_actions";
                break;
            default:
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }

        return tableName;
    }

    @Nullable
    private ContentResolver getContentResolver() {
        // getContext is null before the provider is attached, so callers must cope with a null
        // resolver.
        if (getContext() == null) {
            return null;
        }
        return getContext().getContentResolver();
    }

    private void notifyChange(@NonNull Uri uri) {
        ContentResolver resolver = getContentResolver();
        if (resolver != null) {
            try {
                // A null observer means every observer registered on the URI is notified.
                resolver.notifyChange(uri, null);
            }
            catch (ConcurrentModificationException ignored) {
                // Ignored so that a failed change notification does not crash the provider.
            }
        }
    }

    @Override
    public boolean verifyPackageIsAllowed(String callingPackage, String tag, String method) {
        return super.verifyPackageIsAllowed(callingPackage, tag, method);
    }

}
