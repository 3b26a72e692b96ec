/*
 * Drives GameContentProvider through the application's ContentResolver under Robolectric, checking
 * insert, query, update, delete, bulkInsert and getType on the tables that GameDatabaseHelper
 * creates. The helpers build rows of oid and name, a row with a column those tables lack, and a
 * row count for a selection. Change notifications are checked with ChangeObserver, and the last
 * test switches the provider's calling package to check that other packages are refused.
 */
package com.pelnenix.bearing.game.content;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;

import com.pelnenix.bearing.client.ApplicationDelegate;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class GameContentProviderTest {

    private ContentResolver resolver;

    @Before
    public void setUp() {
        resolver = ApplicationDelegate.getContext().getContentResolver();
    }

    private static ContentValues row(String oid, String name) {
        ContentValues values = new ContentValues();
        values.put("oid", oid);
        values.put("name", name);
        return values;
    }

    /**
     * score is not one of the _id, oid and name columns of the game tables, so any insert of this
     * row fails.
     */
    private static ContentValues unknownColumn() {
        ContentValues values = new ContentValues();
        values.put("score", 3);
        return values;
    }

    private int count(String table, String selection, String... selectionArgs) {
        try (Cursor cursor = resolver.query(GameContentProvider.getUri(table), null, selection, selectionArgs, null)) {
            return cursor.getCount();
        }
    }

    private static class ChangeObserver extends ContentObserver {
        boolean changed;

        ChangeObserver() {
            // With no Handler, onChange is called directly rather than posted, so the flag can be
            // read right after the change.
            super(null);
        }

        @Override
        public void onChange(boolean selfChange) {
            changed = true;
        }
    }

    @Test
    public void insertAnswersTheRowUriOrEmpty() {
        Uri players = GameContentProvider.getUri("player");
        // The row URIs end in 1 and 2, the _id values AUTOINCREMENT gives the first two rows of an
        // empty table.
        assertEquals("content://com.pelnenix.appy5IfcJo2wk.game.provider/game/player/1", resolver.insert(players, row("p1", "Ann")).toString());
        assertEquals("content://com.pelnenix.appy5IfcJo2wk.game.provider/game/player/2", resolver.insert(players, row("p2", "Bob")).toString());

        // The failing insert is expected to answer Uri.EMPTY rather than null.
        assertEquals(Uri.EMPTY, resolver.insert(players, unknownColumn()));
    }

    @Test
    public void queryAnswersTheSelectedRowsAndHearsLaterChanges() {
        Uri achievements = GameContentProvider.getUri("achievements");
        resolver.insert(achievements, row("a1", "First"));
        resolver.insert(achievements, row("a2", "Second"));

        Cursor cursor = resolver.query(achievements, null, "oid = ?", new String[] { "a2" }, null);
        assertEquals(1, cursor.getCount());
        cursor.moveToFirst();
        assertEquals("Second", cursor.getString(cursor.getColumnIndexOrThrow("name")));

        ChangeObserver observer = new ChangeObserver();
        // The observer can only hear the insert below if the query gave the cursor a notification
        // URI that the insert notifies.
        cursor.registerContentObserver(observer);
        resolver.insert(achievements, row("a3", "Third"));
        assertTrue(observer.changed);
        cursor.close();
    }

    @Test
    public void updateThroughTheTableAndUpdateUris() {
        resolver.insert(GameContentProvider.getUri("player"), row("p1", "Ann"));
        resolver.insert(GameContentProvider.getUri("player_progress"), row("p1", "level 1"));
        ChangeObserver observer = new ChangeObserver();
        // With notifyForDescendants false, only a notification on the update URI itself sets the
        // flag.
        resolver.registerContentObserver(GameContentProvider.getUpdateUri("player"), false, observer);

        assertEquals(1, resolver.update(GameContentProvider.getUpdateUri("player"), row("p1", "Anna"), "oid = ?", new String[] { "p1" }));
        assertTrue(observer.changed);
        // No selection is given here, so the single player_progress row is the whole table being
        // updated.
        assertEquals(1, resolver.update(GameContentProvider.getUpdateUri("player_progress"), row("p1", "level 2"), null, null));
        // The plain table URI updates too; its selection finds the name Anna set two lines above.
        assertEquals(1, resolver.update(GameContentProvider.getUri("player"), row("p1", "Ann B"), "name = ?", new String[] { "Anna" }));

        assertEquals(1, count("player", "name = ?", "Ann B"));
        assertEquals(1, count("player_progress", "name = ?", "level 2"));
    }

    @Test
    public void deleteAnswersTheCountAndZeroOnFailure() {
        Uri categories = GameContentProvider.getUri("categories");
        resolver.insert(categories, row("c1", "Sports"));
        resolver.insert(categories, row("c2", "Music"));

        assertEquals(1, resolver.delete(categories, "oid = ?", new String[] { "c1" }));
        assertEquals(0, count("categories", "oid = ?", "c1"));

        // Clearing the log first means any entry under the provider's tag comes from the failing
        // delete below.
        ShadowLog.clear();
        // nosuch is no column, so the delete fails in SQLite; the provider is expected to log it
        // and answer 0 rather than throw.
        assertEquals(0, resolver.delete(categories, "nosuch = 1", null));
        assertFalse(ShadowLog.getLogsForTag("GameContentProvider").isEmpty());
        // One row, c2, remains, so the failed delete removed nothing.
        assertEquals(1, count("categories", null));
    }

    @Test
    public void bulkInsertIsOneTransaction() {
        Uri categories = GameContentProvider.getUri("categories");
        assertEquals(3, resolver.bulkInsert(categories, new ContentValues[] { row("c1", "A"), row("c2", "B"), row("c3", "C") }));
        assertEquals(3, count("categories", null));

        ContentValues[] batch = { row("c4", "D"), row("c5", "E"), unknownColumn() };
        // The third row fails; the count staying at 3 shows that c4 and c5 were rolled back with
        // it, the whole batch being one transaction.
        assertThrows(RuntimeException.class, () -> resolver.bulkInsert(categories, batch));
        assertEquals(3, count("categories", null));
    }

    @Test
    public void getTypeAnswersOnlyTheUpdateUris() {
        assertEquals("playerUpdateType", resolver.getType(GameContentProvider.getUpdateUri("player")));
        assertEquals("playerProgressUpdateType", resolver.getType(GameContentProvider.getUpdateUri("player_progress")));
        assertNull(resolver.getType(GameContentProvider.getUri("player")));
    }

    @Test
    public void otherPackagesAreRefusedAndUnknownUrisThrow() {
        Uri players = GameContentProvider.getUri("player");
        resolver.insert(players, row("p1", "Ann"));
        GameContentProvider provider = (GameContentProvider) resolver
                .acquireContentProviderClient("com.pelnenix.appy5IfcJo2wk.game.provider").getLocalContentProvider();
        // The shadow makes the provider see this package as the caller on the calls below.
        shadowOf(provider).setCallingPackage("com.example.other");

        assertNull(resolver.query(players, null, null, null, null));
        assertNull(resolver.insert(players, row("p2", "Bob")));
        assertEquals(0, resolver.update(players, row("p1", "Eve"), null, null));
        assertEquals(0, resolver.delete(players, null, null));
        assertEquals(0, resolver.bulkInsert(players, new ContentValues[] { row("p3", "Cy") }));

        // A null calling package is accepted again, so the counts below can read the table.
        shadowOf(provider).setCallingPackage(null);
        assertEquals(1, count("player", "name = ?", "Ann"));
        // Ann is unchanged and still the only row, so the refused update, delete and inserts wrote
        // nothing.
        assertEquals(1, count("player", null));

        Uri unknown = Uri.parse("content://com.pelnenix.appy5IfcJo2wk.game.provider/game/scores/");
        // The scores path names no table the provider serves, and such a URI is expected to throw
        // IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> resolver.query(unknown, null, null, null, null));
    }
}
