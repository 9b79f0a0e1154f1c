/*
 * Builds URL-encoded query strings from key/value pairs and joins them into one string, used for
 * request URLs and form bodies. create encodes one pair through Uri.Builder and returns null for a
 * null value. append treats a null on either side as absent, so callers can chain optional
 * parameters without checks. Joining mutates and returns the first Query, extending its stored
 * string with "&" and the second one's text.
 */
package com.soldevex.loyalty.tools.httprequest.query;

import android.net.Uri;

import com.soldevex.loyalty.tools.DateUtils;
import com.soldevex.loyalty.tools.cache.CacheManager;

import java.util.HashMap;

public class Query {

    private final String key;
    private final String value;
    /**
     * Keyed copy of the joined pairs; a repeated key overwrites its entry here, while the query
     * string keeps both pairs.
     */
    private final HashMap<String, String> queries = new HashMap<>();

    private String query;

    private Query(String key, String value, String query) {
        this.key = key;
        this.value = value;
        queries.put(key, value);
        this.query = query;
    }

    private Query addQuery(Query query) {
        if (query != null) {
            queries.put(query.getKey(), query.getValue());
            this.query = this.toString() + "&" + query.toString();
        }
        return this;
    }

    public static Query append(Query query1, Query query2) {
        if (query1 == null) {
            return query2;
        }

        if (query2 == null) {
            return query1;
        }

        return query1.addQuery(query2);
    }

    //this returns just one parameter
    public static Query create(String key, String value) {
        if (value == null) {
            return null;
        }

        Uri.Builder builder = new Uri.Builder();
        builder.appendQueryParameter(key, value);
        // Example: create("k", "a b") stores "k=a%20b" as the encoded text.
        return new Query(key, value, builder.build().getEncodedQuery());
    }

    public static Query create(String key, int value) {
        return create(key, Integer.toString(value));
    }

    /**
     * The raw value is what goes into value and the map, while the encoded text carries the
     * DateUtils.format result.
     */
    public static Query date(String key, String value) {
        Uri.Builder builder = new Uri.Builder();
        builder.appendQueryParameter(key, DateUtils.format(value));
        return new Query(key, value, builder.build().getEncodedQuery());
    }

    private String getKey() {
        return key;
    }

    private String getValue() {
        return value;
    }

    /**
     * A null cached token makes this return null, which append then drops.
     */
    public static Query requireAuthorization() {
        return Query.create("accessToken", CacheManager.getAccessToken());
    }

    public static Query requireAuthorizationForKyc() {
        return Query.create("accessToken", CacheManager.getKycAccessToken());
    }

    public String getQuery() {
        return query;
    }

    @Override
    public String toString() {
        return query;
    }

}
