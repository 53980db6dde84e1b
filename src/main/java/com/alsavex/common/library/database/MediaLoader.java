package com.alsavex.common.library.database;

import android.content.Context;

import com.alsavex.common.library.CommonApplicationDelegate;
import com.alsavex.common.library.Logger;
import com.alsavex.common.library.Payloads;

import org.greenrobot.eventbus.EventBus;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * Loads the media at start: MediaStore into the stores (CURSOR), then the stores into memory (COUCHBASE_DB).
 * Progress goes out as sticky events; ProgressHolder tells that the media is loaded.
 */
public class MediaLoader {
    private static final String TAG = MediaLoader.class.getSimpleName();

    /* Emits each phase when done, then completes; never errors. Works off the main thread. */
    public static Observable<DataUtility.DataType> loadMediaObservable() {
        return Observable.create(new Observable.OnSubscribe<DataUtility.DataType>() {
            @Override
            public void call(Subscriber<? super DataUtility.DataType> subscriber) {
                Context context = CommonApplicationDelegate.getContext();
                ProgressListener listener = new ProgressListener();
                try {
                    DataUtility.storeMediaStoreVideos(context, false, listener);
                    subscriber.onNext(DataUtility.DataType.CURSOR);

                    VideoInfoStore.getInstance(context).prefetchData(listener);
                    subscriber.onNext(DataUtility.DataType.COUCHBASE_DB);
                } catch (Throwable e) {
                    Logger.logErrorWithThrowable(TAG, "Loading media failed", e);
                }
                EventBus.getDefault().postSticky(new Payloads.ProgressHolder());
                subscriber.onCompleted();
            }
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread());
    }

    /* Full rescan of the MediaStore, on the calling thread. */
    public static void loadAllMediaFromMediaStore() {
        DataUtility.storeMediaStoreVideos(CommonApplicationDelegate.getContext(), true, null);
    }

    /* Posts the progress of the current phase. */
    private static class ProgressListener implements DataUtility.DataUpdateListener {
        private int total;
        private DataUtility.DataType type;

        @Override
        public void notifyTotalMediaCount(int total, DataUtility.DataType type) {
            this.total = total;
            this.type = type;
            EventBus.getDefault().postSticky(new Payloads.TypedIndex(total, type));
        }

        @Override
        public void notifyCurrentMediaCount(int current) {
            EventBus.getDefault().postSticky(new Payloads.DataRequest(current, total, type));
        }
    }
}
