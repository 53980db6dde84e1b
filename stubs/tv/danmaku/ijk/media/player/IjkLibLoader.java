// Stand-in for ijkplayer's IjkLibLoader (not served by any registry here): only the type.
package tv.danmaku.ijk.media.player;

public interface IjkLibLoader {
}
