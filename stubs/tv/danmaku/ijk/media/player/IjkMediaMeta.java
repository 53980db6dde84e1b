// Stand-in for ijkplayer's IjkMediaMeta (not served by any registry here): compile-only, since the native player that produces
// the meta bundles is absent (IjkMediaPlayer.readMediaMeta throws).
package tv.danmaku.ijk.media.player;

import android.os.Bundle;

import java.util.ArrayList;

public class IjkMediaMeta {
    public String mFormat;
    public long mDurationUS;
    public String mTitle;
    public ArrayList<IjkStreamMeta> mStreams = new ArrayList<>();
    public IjkStreamMeta mVideoStream;
    public IjkStreamMeta mAudioStream;

    public static IjkMediaMeta parse(Bundle mediaMeta) {
        return new IjkMediaMeta();
    }

    public static class IjkStreamMeta {
        public int mWidth;
        public int mHeight;
        public int mRotate;
        public String mCodecName;
    }
}
