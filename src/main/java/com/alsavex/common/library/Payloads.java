/*
 * Groups small holder classes whose constructors only store their arguments in fields; none of
 * them validates or copies its input. Most fields are public and mutable. NameHolder's docid is
 * final, and VideoHolder, VideoPosition and TagHolder keep package-private fields that outside
 * code can read only through their getters. The classes with no fields carry no data and can be
 * told apart only by their type.
 */
package com.alsavex.common.library;

import android.content.Context;

import com.alsavex.common.library.database.DataUtility;
import com.alsavex.common.library.database.Tags;
import com.alsavex.common.library.database.VideoInfo;
import com.alsavex.common.library.video.VideoCardView;
import com.alsavex.common.library.widgets.BottomBarHelper;

import java.util.List;

public class Payloads {
    /**
     * Stores currentCount and totalCount as given; nothing checks that currentCount stays within
     * totalCount.
     */
    public static class DataRequest {
        public int currentCount;
        public int totalCount;
        public DataUtility.DataType dataType;

        public DataRequest(int currentCount, int totalCount, DataUtility.DataType dataType) {
            this.currentCount = currentCount;
            this.totalCount = totalCount;
            this.dataType = dataType;
        }
    }

    public static class CardHolder {
        public VideoCardView card;

        public CardHolder(VideoCardView card) {
            this.card = card;
        }
    }

    /**
     * startTime is stored exactly as passed; no unit is applied or converted here.
     */
    public static class VideoContext {
        public Context context;
        public VideoInfo video;
        public long startTime;

        public VideoContext(Context context, VideoInfo video, long startTime) {
            this.context = context;
            this.video = video;
            this.startTime = startTime;
        }
    }

    /**
     * docid is final, so it cannot be reassigned after construction. TitleHolder has the same
     * shape but a mutable field.
     */
    public static class NameHolder {
        final public String docid;

        public NameHolder(String docid) {
            this.docid = docid;
        }
    }

    /**
     * The field is package-private, so code outside this package reads it only through getVideo.
     */
    public static class VideoHolder {
        VideoInfo video;

        public VideoHolder(VideoInfo video) {
            this.video = video;
        }

        public VideoInfo getVideo() {
            return video;
        }
    }

    /**
     * Pairs a video with a position, both readable through getters only.
     */
    public static class VideoPosition {
        VideoInfo video;
        long position;

        public VideoPosition(VideoInfo video, long position) {
            this.video = video;
            this.position = position;
        }

        public long getPosition() {
            return position;
        }

        public VideoInfo getVideo() {
            return video;
        }
    }

    /**
     * Wraps a single TypedTag, exposed through getTag.
     */
    public static class TagHolder {
        Tags.TypedTag tag;

        public TagHolder(Tags.TypedTag tag) {
            this.tag = tag;
        }

        public Tags.TypedTag getTag() {
            return tag;
        }
    }

    public static class TitleHolder {
        public String docid;

        public TitleHolder(String docid) {
            this.docid = docid;
        }
    }

    /**
     * Carries no data; only its type matters.
     */
    public static class DividerHolder {
    }

    /**
     * Bundles a context, a file path and a dismissible flag, each stored as passed.
     */
    public static class ShareParams {
        public Context context;
        public String filePath;
        public boolean dismissible;

        public ShareParams(Context context, String filePath, boolean dismissible) {
            this.context = context;
            this.filePath = filePath;
            this.dismissible = dismissible;
        }
    }

    public static class HeaderHolder {
    }

    public static class RefreshTask {
    }

    /**
     * Keeps the caller's list reference rather than a copy, so later changes to that list are seen
     * through this holder.
     */
    public static class VideoListHolder {
        public List<VideoInfo> videos;

        public VideoListHolder(List<VideoInfo> videos) {
            this.videos = videos;
        }
    }

    public static class ProgressHolder {
    }

    public static class EmptyStateHolder {
    }

    public static class ContextHolder {
        public Context context;

        public ContextHolder(Context context) {
            this.context = context;
        }
    }

    /**
     * Same as DataRequest, but without a current count.
     */
    public static class TypedIndex {
        public int totalCount;
        public DataUtility.DataType dataType;

        public TypedIndex(int totalCount, DataUtility.DataType dataType) {
            this.totalCount = totalCount;
            this.dataType = dataType;
        }
    }

    /**
     * The constructor parameter tab is stored in the field popupType.
     */
    public static class PopupHolder {
        public Context context;
        public BottomBarHelper.MasterTab popupType;

        public PopupHolder(Context context, BottomBarHelper.MasterTab tab) {
            this.context = context;
            this.popupType = tab;
        }
    }
}
