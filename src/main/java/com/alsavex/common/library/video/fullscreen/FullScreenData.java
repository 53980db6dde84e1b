/*
 * Parcelable state for full-screen playback: a list of media ids, an optional list of file paths,
 * the index of the current item and the playing position within it. A non-empty path list takes
 * precedence, because hasMediaPaths decides whether size, the current-item getters and
 * getCurrentVideoInfo use paths or ids. The activity saves this object across recreation and
 * returns it as its result, updating the position before each write.
 */
package com.alsavex.common.library.video.fullscreen;

import android.os.Parcel;
import android.os.Parcelable;

import com.alsavex.common.library.Logger;
import com.alsavex.common.library.database.DataUtility;
import com.alsavex.common.library.database.VideoInfo;
import com.alsavex.common.library.database.VideoInfoStore;

import java.util.ArrayList;
import java.util.List;

public class FullScreenData implements Parcelable {


    /**
     * Starts as an empty list because the parcel constructor reads into it in place.
     */
    private List<String> mMediaIds = new ArrayList<>();
    private List<String> mMediaPaths;
    private int mCurrentIndex;
    private long mCurrentPlayingPosition;

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<FullScreenData> CREATOR
            = new Parcelable.Creator<FullScreenData>() {
        public FullScreenData createFromParcel(Parcel in) {
            return new FullScreenData(in);
        }

        public FullScreenData[] newArray(int size) {
            return new FullScreenData[size];
        }
    };

    /**
     * Stores the given list objects themselves, not copies; a null list becomes empty, so
     * hasMediaPaths works for either form.
     */
    public FullScreenData(List<String> mediaIds, List<String> mediaPaths, int currentIndex, long currentPlayingPosition) {
        if(mediaIds != null) {
            this.mMediaIds = mediaIds;
        }
        mMediaPaths = new ArrayList<>();
        if (mediaPaths != null) {
            this.mMediaPaths = mediaPaths;
        }
        this.mCurrentIndex = currentIndex;
        this.mCurrentPlayingPosition = currentPlayingPosition;
    }


    /**
     * Reads fields in exactly the order writeToParcel writes them (ids, paths, index, position); a
     * change on one side needs the same change on the other.
     */
    protected FullScreenData(Parcel in) {
        in.readStringList(mMediaIds);
        mMediaPaths = new ArrayList<>();
        in.readStringList(mMediaPaths);
        mCurrentIndex = in.readInt();
        mCurrentPlayingPosition = in.readLong();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeStringList(mMediaIds);
        dest.writeStringList(mMediaPaths);
        dest.writeInt(mCurrentIndex);
        dest.writeLong(mCurrentPlayingPosition);
    }

    public long getCurrentPlayingPosition() {
        return mCurrentPlayingPosition;
    }

    public void setCurrentPlayingPosition(long currentPlayingPosition) {
        this.mCurrentPlayingPosition = currentPlayingPosition;
    }

    /**
     * Meant for the id form; an index outside the list makes List.get throw.
     */
    public String getCurrentMediaId() {
        Logger.check(TAG, !hasMediaPaths(), "getCurrentMediaId wrongly called");
        return mMediaIds.get(mCurrentIndex);
    }

    public String getCurrentMediaPath() {
        Logger.check(TAG, hasMediaPaths(), "getCurrentMediaPath wrongly called");
        return mMediaPaths.get(mCurrentIndex);
    }

    public void setCurrentIndex(int index) {
        this.mCurrentIndex = index;
    }

    public int getCurrentIndex() {
        return mCurrentIndex;
    }

    public List<String> getMediaIds() {
        return mMediaIds;
    }

    public List<String> getMediaPaths() {
        return mMediaPaths;
    }

    public boolean hasMediaPaths() {
        return mMediaPaths.size() > 0;
    }

    /**
     * Counts the list in use: ids [a, b, c] with no paths gives 3, while any non-empty path list
     * gives the path count whatever the ids hold.
     */
    public int size() {
        return hasMediaPaths() ? mMediaPaths.size() : mMediaIds.size();
    }

    /**
     * Paths are loaded from the file through DataUtility; ids are looked up in the VideoInfoStore
     * instance.
     */
    public VideoInfo getCurrentVideoInfo() {
        VideoInfo videoInfo;
        if (hasMediaPaths()) {
            videoInfo = DataUtility.loadVideoInfo(getCurrentMediaPath(), true);
        } else {
            String id = getCurrentMediaId();
            VideoInfoStore videoInfoStore = VideoInfoStore.getInstance(null);
            videoInfo = videoInfoStore.getVideoInfo(id);
        }
        return videoInfo;
    }

    public static final String TAG = FullScreenData.class.getSimpleName();
}
