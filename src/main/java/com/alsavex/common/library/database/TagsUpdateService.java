/*
 * Handles one intent at a time on the IntentService worker thread, either for a single media id or
 * for every stored video document. For each video it takes the file's modification time in seconds
 * and a location from file metadata or from the stored coordinates. When no location is found it
 * uses a country code from the SIM or the device locale instead. It then sends these to the tags
 * backend through a shared Retrofit stub. The network call runs on the io scheduler and the result
 * comes back on the main thread. A successful response is merged with the needsUpdate state and
 * written to TagsStore, and a failure marks the media dirty.
 */
package com.alsavex.common.library.database;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.media.MediaMetadataRetriever;
import android.telephony.TelephonyManager;

import com.alsavex.common.library.CommonApplicationDelegate;
import com.alsavex.common.library.FileUtils;
import com.alsavex.common.library.JsonMapper;
import com.alsavex.common.library.Logger;
import com.alsavex.common.library.ssl.SslSocketFactoryProvider;
import com.alsavex.common.library.tags.TagsApi;
import com.alsavex.common.library.widgets.ResourceProperties;

import java.io.File;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

import okhttp3.OkHttpClient;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava.RxJavaCallAdapterFactory;
import retrofit2.converter.jackson.JacksonConverterFactory;

import rx.Observable;
import rx.SingleSubscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class TagsUpdateService extends IntentService {
    private static final String TAG = "TagsUpdateService";
    public static final String TAGS_UPDATE_MEDIA_ID = "TAGS_UPDATE_MEDIA_ID";
    public static final String TAGS_UPDATE_UPDATE_ALL_VIDEOS = "TAGS_UPDATE_UPDATE_ALL_VIDEOS";

    /**
     * Built once when the class loads and shared by all service instances.
     */
    private static TagsApi sTagsBackendServiceStub = initTagsBackendServiceStub();

    private TagsStore mTagsStore = null;

    public TagsUpdateService() {
        super("TagsUpdateService");
        mTagsStore = TagsStore.getInstance(CommonApplicationDelegate.getContext());
    }

    private static TagsApi initTagsBackendServiceStub() {
        Properties properties = ResourceProperties.getProperties();
        String awsHost = properties.getProperty("AWS_HOST");
        Boolean tl_service_use_Https = Boolean.parseBoolean(properties.getProperty("TL_SERVICE_USE_HTTPS"));
        String port = properties.getProperty("TL_SERVICE_PORT");
        String protocol = tl_service_use_Https ? "https://" : "http://";
        String host = !port.isEmpty() ? awsHost + ":" + port : awsHost;

        OkHttpClient.Builder httpClientBuilder = new OkHttpClient.Builder().
                sslSocketFactory(SslSocketFactoryProvider.getInstance().getSocketFactory());
        OkHttpClient okHttpClient = httpClientBuilder.build();

        Retrofit retrofit = new Retrofit.Builder().client(okHttpClient).baseUrl(protocol + host)
                .addCallAdapterFactory(RxJavaCallAdapterFactory.create())
                .addConverterFactory(JacksonConverterFactory.create(JsonMapper.getMapper()))
                .build();

        return retrofit.create(TagsApi.class);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent is ignored. The all-videos flag takes priority over any media id extra.
        if(intent != null) {
            boolean updateAllVideos = intent.getBooleanExtra(TAGS_UPDATE_UPDATE_ALL_VIDEOS, false);

            if(updateAllVideos) {
                updateAllVideos();
            } else {
                String mediaId = intent.getStringExtra(TAGS_UPDATE_MEDIA_ID);
                updateVideo(mediaId);
            }
        }
    }

    private void updateAllVideos() {
        // Each call returns once its request is subscribed, so requests for many videos can be in
        // flight at once.
        for(String docId : VideoInfoStore.getInstance(this).getAllVideoDocids()) {
            updateVideo(docId);
        }
    }

    private void updateVideo(String docId) {
        VideoInfo videoInfo = VideoInfoStore.getInstance(this).getVideoInfo(docId);

        if(videoInfo == null) {
            Logger.logException(TAG, new Exception("Video info null during tag request"));
            return;
        }

        String path = videoInfo.getFilePath();
        File videoFile = new File(path);
        // lastModified returns milliseconds, and integer division truncates to seconds. A missing
        // file gives 0, so the timestamp sent is 0.
        long creationTimestamp = videoFile.lastModified() / 1000; // Convert to seconds

        Location location =  loadLocationData(videoInfo);

        boolean countryCodeQuery = false;
        String countryCode = null;

        // The country-code path is used only when no location could be found.
        if(location == null) {
            countryCodeQuery = true;
            countryCode = getCountryCode();
            Logger.logVerbose(TAG, "No location for " + docId + " path " + path + ", using countryCode: " + countryCode);
        }

        queryTLService(docId, creationTimestamp, location, countryCodeQuery, countryCode);
    }

    /**
     * Uses the SIM country first and falls back to the configured locale's country. The result is
     * lowercased with Locale.ENGLISH, so "US" becomes "us", and it can still be empty.
     */
    String getCountryCode() {
        TelephonyManager telephonyManager = ((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE));
        String countryCode = telephonyManager.getSimCountryIso();
        if (countryCode.isEmpty()) {
            countryCode = getResources().getConfiguration().locale.getCountry();
        }
        countryCode = countryCode.toLowerCase(Locale.ENGLISH);

        return countryCode;
    }

    /**
     * Returns null when the file is missing, when neither source has coordinates, or when reading
     * fails. Any exception is logged, and the retriever is released in every case.
     */
    Location loadLocationData(VideoInfo videoInfo) {
        Location location = null;
        String videoPath = videoInfo.getFilePath();

        if(FileUtils.fileExists(videoPath)) {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();

            try {
                retriever.setDataSource(videoPath);
                String locationStr = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_LOCATION);

                if(locationStr != null) {
                    location = convertToLocation(locationStr);
                } else {
                    // As fallback we grab the location from the video info store.
                    if(videoInfo.getLatitude() != 0 && videoInfo.getLongitude() != 0) {
                        location = new Location("Video");
                        location.setLatitude(videoInfo.getLatitude());
                        location.setLongitude(videoInfo.getLongitude());
                    }
                }

            } catch(Exception e) {
                Logger.logErrorWithThrowable(TAG, "Error in getting location from video", e);
            } finally {
                try {
                    retriever.release();
                } catch (java.io.IOException e) {
                    Logger.logErrorWithThrowable(TAG, "Error releasing MediaMetadataRetriever", e);
                }
            }
        }
        return location;
    }

    // Splits a "<latitude><longitude>" string at the last '+' or '-' sign
    Location convertToLocation(String locationStr) {
        Location location = null;
        int indexPlus = locationStr.lastIndexOf('+');
        int indexMinus = locationStr.lastIndexOf('-');
        int index = Math.max(indexPlus, indexMinus);

        if(index == -1) {
            Logger.logException(TAG, new Exception("+ or - is not found " + locationStr));
        } else if (index == 0) {
            Logger.logException(TAG, new Exception("+ or - is only found at the beginning " + locationStr));
        } else {
            double latitude, longitude;
            try {
                latitude = Double.parseDouble(locationStr.substring(0, index));
                longitude = Double.parseDouble(locationStr.substring(index));
            } catch (Exception e) {
                Logger.logException(TAG, e);
                // A parse failure returns null, so the caller treats the video as having no
                // location.
                return location;
            }

            Logger.logVerbose(TAG, "locationStr = " +locationStr+ ", latitude = " + latitude + ", longitude = " + longitude);

            location = new Location("Video");
            location.setLatitude(latitude);
            location.setLongitude(longitude);
        }
        return location;
    }

    /**
     * Sends the location as "lat,lon", or null, and sends the country-code flag as 1 or 0. The
     * method returns right away and the result is handled in the callbacks.
     */
    void queryTLService(final String mediaId, long timestamp, Location location, final boolean countryCodeQuery, String countryCode) {
        String locationString = null;
        if (location != null) {
            locationString = Double.toString(location.getLatitude()) + "," + Double.toString(location.getLongitude());
        }

        Observable<Map<String, Object>> observable = sTagsBackendServiceStub.fetchTags(timestamp, locationString, (countryCodeQuery ? 1 : 0), countryCode);
        // toSingle requires the observable to emit exactly one map. No emission or more than one
        // is reported through onError.
        observable.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).toSingle()
		.subscribe(new SingleSubscriber<Map<String, Object>>() {
            @Override
            public void onSuccess(Map<String, Object> jsonMap) {
                Logger.logDebug(TAG, "Got response " + jsonMap);

                Tags responseTags = Tags.createEmptyTags();
                // Any non-null "tainted" value in the response marks the tags as still needing an
                // update.
                if (jsonMap.get("tainted") != null) {
                    responseTags.setNeedsUpdate(true);
                } else {
                    responseTags.setNeedsUpdate(false);
                }

                // Entries from the converted Tags replace any response entries with the same key
                // before the merged map is stored.
                jsonMap.putAll(mTagsStore.jsonMapFromTags(responseTags));
                mTagsStore.updateTags(mediaId, jsonMap);
            }

            @Override
            public void onError(Throwable t) {
                Logger.logErrorWithThrowable(TAG, "Tags backend error", t);
                // Nothing is stored for the media on failure; it is only marked dirty.
                mTagsStore.markDirty(mediaId);
            }
        });
    }
}
