/*
 * Checks through the ContentResolver that HttpRetryContentProvider keeps each event's rows apart
 * by the event oid in the URI. The insert helper stores an oid and data under an event URI, and
 * rows lists an event's rows as oid=data, sorted by oid so that the lists compare in a fixed
 * order.
 */
package com.pelnenix.bearing.net.httpclient;

import static org.junit.Assert.assertEquals;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.pelnenix.bearing.client.ApplicationDelegate;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class HttpRetryContentProviderTest {

    private final ContentResolver resolver = ApplicationDelegate.getContext().getContentResolver();

    private Uri insert(Uri eventUri, String oid, String data) {
        ContentValues values = new ContentValues();
        values.put("oid", oid);
        values.put("data", data);
        return resolver.insert(eventUri, values);
    }

    private List<String> rows(Uri eventUri) {
        List<String> rows = new ArrayList<>();
        try (Cursor cursor = resolver.query(eventUri, new String[] { "oid", "data" }, null, null, "oid")) {
            while (cursor.moveToNext()) {
                rows.add(cursor.getString(0) + "=" + cursor.getString(1));
            }
        }
        return rows;
    }

    @Test
    public void keepsEachEventsRetriesApart() {
        Uri e1 = HttpRetryContentProvider.getUri("e1").build();
        Uri e2 = HttpRetryContentProvider.getUri("e2").build();

        assertEquals("content://com.pelnenix.appy5IfcJo2wk.httpretry.provider/e1/httpRetry/r1", insert(e1, "r1", "GET /a").toString());
        insert(e1, "r2", "GET /b");
        insert(e2, "r3", "GET /c");
        // e2's r3 does not appear among e1's rows.
        assertEquals(List.of("r1=GET /a", "r2=GET /b"), rows(e1));

        ContentValues change = new ContentValues();
        change.put("data", "POST /a");
        // The row URI e1/httpRetry/r1 limits the update to r1 within e1, so with no selection
        // given only that row changes.
        assertEquals(1, resolver.update(HttpRetryContentProvider.getUri("e1").appendPath("r1").build(), change, null, null));
        assertEquals(List.of("r1=POST /a", "r2=GET /b"), rows(e1));

        // r3 exists but belongs to e2, so deleting it through e1 finds nothing and answers 0.
        assertEquals(0, resolver.delete(HttpRetryContentProvider.getUri("e1").appendPath("r3").build(), null, null));
        assertEquals(1, resolver.delete(HttpRetryContentProvider.getUri("e1").appendPath("r2").build(), null, null));
        assertEquals(List.of("r1=POST /a"), rows(e1));
        assertEquals(List.of("r3=GET /c"), rows(e2));
    }
}
