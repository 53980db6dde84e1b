/*
 * Plain serializable record for one video: identifiers, file path, size, dates, location,
 * duration, media type and playback settings, which VideoInfoStore turns into JSON with Gson when
 * it saves the record and back again when it reads it. Each of the three dates exists twice, as a
 * deprecated field and as a millis field. The millis setters write both fields, and the fix
 * methods move a leftover deprecated value into the millis field and then clear it.
 * ReverseDateTakenComparator sorts records newest first by the value that getDateTakenMillis
 * returns.
 */
package com.alsavex.common.library.database;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.Comparator;

/**
 * Holds the stored information about a video, such as its location, dates, size and playback settings.
 */
public class VideoInfo implements Serializable {

    public int id;

    /**
     * Store key without any suffix; VideoInfoStore appends "_videoinfo" to it to form the database
     * document id and keys its cache by it.
     */
    public String docid;

    /**
     * Both stay -1 until they are set or deserialized.
     */
    public int width = -1;
    public int height = -1;

    // Path of the source file.
    public String filePath;

    /**
     * There are no accessors here, but Gson still writes and reads private fields, so fileName and
     * mimeType travel with the stored record.
     */
    private String fileName;

    private String mimeType;
    public String title;

    /**
     * Package-private and not transient, so Gson writes these deprecated values alongside the
     * millis fields while they are non-null.
     */
    @Deprecated // Superseded by dateTakenMillis.
    Long dateTaken;

    @Deprecated // Superseded by dateAddedMillis.
    Long dateAdded;

    @Deprecated // Superseded by dateModifiedMillis.
    Long dateModified;

    public Long dateTakenMillis;

    public Long dateAddedMillis;

    public Long dateModifiedMillis;

    public int duration;

    public double latitude;
    public double longitude;

    /**
     * The short keys "r", "s" and "a" are the names used in JSON by both Gson and Jackson, so
     * stored data depends on these keys rather than on the field names.
     */
    @JsonProperty("r")
    @SerializedName("r")
    public int rotate = 0; // Rotation in degrees.

    @JsonProperty("s")
    @SerializedName("s")
    public long startPositionMs = 0; // Start position in this video.

    @JsonProperty("a")
    @SerializedName("a")
    public int selectedAudioTrack = -1; // Index of selected audio track from file.

    /**
     * Items stored in this field must match {@link VideoInfoStore.MediaType}
     */
    public String type = VideoInfoStore.MediaType.ALL.toString();

    public VideoInfo() {
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getDocid() {
        return docid;
    }

    public void setDocid(String docid) {
        this.docid = docid;
    }

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    // Prefers the deprecated field while it is still set.
    public Long getDateTakenMillis() {
        // Example: dateTaken=5 and dateTakenMillis=7 returns 5; once fixDateTakenMillis clears
        // dateTaken, it returns 7.
        if (dateTaken == null) {
            return dateTakenMillis;
        }
        return dateTaken;
    }

    public void setDateTakenMillis(Long dateTakenMillis) {
        // Writing both fields keeps the getter consistent; passing null clears both.
        this.dateTakenMillis = dateTakenMillis;
        dateTaken = dateTakenMillis;
    }

    public void setDateAddedMillis(Long dateAddedMillis) {
        this.dateAddedMillis = dateAddedMillis;
        this.dateAdded = dateAddedMillis;
    }

    public void setDateModifiedMillis(Long dateModifiedMillis) {
        this.dateModifiedMillis = dateModifiedMillis;
        this.dateModified = dateModifiedMillis;
    }

    public int getDuration() {
        return duration;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    /**
     * Returns true only when a deprecated value was present, so the caller knows the record
     * changed. Example: dateTaken=100 and dateTakenMillis=null gives millis 100 and dateTaken
     * null; if millis already held 200, it stays 200 and the 100 is dropped.
     */
    public boolean fixDateTakenMillis() {
        if (dateTaken == null) {
            return false;
        }
        if (dateTakenMillis == null) {
            dateTakenMillis = dateTaken;
        }
        dateTaken = null;
        return true;
    }

    /**
     * Same migration for the added date; fixDateModifiedMillis below does it for the modified
     * date.
     */
    public boolean fixDateAddedMillis() {
        if (dateAdded == null) {
            return false;
        }
        if (dateAddedMillis == null) {
            dateAddedMillis = dateAdded;
        }
        dateAdded = null;
        return true;
    }

    public boolean fixDateModifiedMillis() {
        if (dateModified == null) {
            return false;
        }
        if (dateModifiedMillis == null) {
            dateModifiedMillis = dateModified;
        }
        dateModified = null;
        return true;
    }

    @Override
    public String toString() {
        // Leaves out rotate, startPositionMs, selectedAudioTrack and the deprecated dates.
        return "VideoInfo{"
                + "id=" + id
                + ", docid='" + docid + '\''
                + ", filePath='" + filePath + '\''
                + ", fileName='" + fileName + '\''
                + ", mimeType='" + mimeType + '\''
                + ", title='" + title + '\''
                + ", width=" + width
                + ", height=" + height
                + ", dateTakenMillis=" + dateTakenMillis
                + ", dateAddedMillis=" + dateAddedMillis
                + ", dateModifiedMillis=" + dateModifiedMillis
                + ", duration=" + duration
                + ", latitude=" + latitude
                + ", longitude=" + longitude
                + ", type='" + type + '\''
                + '}';
    }

    public static class ReverseDateTakenComparator implements Comparator<VideoInfo> {
        @Override
        public int compare(VideoInfo info, VideoInfo other) {
            // Descending by date taken: for dates 10 and 20, compare returns 1, which puts the
            // later record first; equal dates give 0.
            return info.getDateTakenMillis() < other.getDateTakenMillis() ? 1 : (info.getDateTakenMillis() > other
                    .getDateTakenMillis() ? -1 : 0);
        }
    }
}
