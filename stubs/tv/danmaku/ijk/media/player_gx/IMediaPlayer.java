// Stand-in for ijkplayer's IMediaPlayer (player_gx build), which is not served: only the prepared
// listener that JPGDrawerView and ControlActivity use.
package tv.danmaku.ijk.media.player_gx;

public interface IMediaPlayer {

    interface OnPreparedListener {
        void onPrepared(IMediaPlayer mp);
    }
}
