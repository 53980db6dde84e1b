/*
 * Retrofit GET on tags that sends timestamp, location, country-only flag and country code as
 * queries, and returns an RxJava Observable of an untyped map.
 */
package com.alsavex.common.library.tags;

import java.util.Map;

import retrofit2.http.GET;
import retrofit2.http.Query;

import rx.Observable;

public interface TagsApi {
    @GET("tags")
    Observable<Map<String, Object>> fetchTags(
            @Query("ts") long ts,
            @Query("geo") String locationInfo,
            @Query("countryonly") int fetchCountryTagsOnly,
            @Query("countrycode") String isoCountryCode);
}
