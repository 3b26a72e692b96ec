/*
 * Points the shared event-based content provider at the http_retry table, keyed by its oid column,
 * and builds per-event URIs under its own authority.
 */
package com.pelnenix.bearing.net.httpclient;

import android.net.Uri;

import androidx.annotation.NonNull;

import com.pelnenix.bearing.client.eventguide.model.EventBasedContentProvider;

final public class HttpRetryContentProvider extends EventBasedContentProvider {

    public static Uri.Builder getUri(@NonNull String eventOid) {
        return getUri("com.pelnenix.appy5IfcJo2wk.httpretry.provider", eventOid, "httpRetry");
    }

    @Override
    public String getOidColumn() {
        return "oid";
    }

    @Override
    public String getTableName() {
        return "http_retry";
    }

}
