// Stand-in for ijkplayer's IjkTrackInfo (not served by any registry here): compile-only.
package tv.danmaku.ijk.media.player.misc;

public class IjkTrackInfo {
    /**
     * Never set, so the getters give 0 and null.
     */
    private int trackType;
    private String language;

    public int getTrackType() {
        return trackType;
    }

    public String getLanguage() {
        return language;
    }
}
