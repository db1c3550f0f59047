// Stand-in for the maker's video background-music picker library, which is not served: the four
// calls ControlActivity makes. Its settings live in the preferences file "bgm_picker": the
// boolean "bgm_mode" (off unless set) and the string "bgm_path", the music file to use. Nothing
// in the app writes them; without a music file playBGM and coverVideoBGM report failure.
package com.guanxukeji.videobackgroundmusicpicker;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.media.MediaPlayer;

import java.nio.ByteBuffer;

public class BGMPicker {

    public interface CoverBGMCallback {
        void onResult(boolean success, String message);

        void onCancel();
    }

    private static MediaPlayer player;

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("bgm_picker", Context.MODE_PRIVATE);
    }

    public static boolean isOpenBGMMode(Context context) {
        return prefs(context).getBoolean("bgm_mode", false);
    }

    /** Plays the music file in a loop; false when none is set or it cannot be played. */
    public static synchronized boolean playBGM(Context context) {
        String music = prefs(context).getString("bgm_path", null);
        if (music == null) {
            return false;
        }
        stopBGMPlaying(context);
        player = new MediaPlayer();
        try {
            player.setDataSource(music);
            player.setLooping(true);
            player.prepare();
            player.start();
            return true;
        } catch (Exception e) {
            stopBGMPlaying(context);
            return false;
        }
    }

    public static synchronized void stopBGMPlaying(Context context) {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    /**
     * Writes out with the video's track of video and the music's first audio track under it, cut
     * at the video's length, on a worker thread; onResult gets true and out, or false and why.
     */
    public static void coverVideoBGM(Context context, final String video, final String out, final CoverBGMCallback callback) {
        final String music = prefs(context).getString("bgm_path", null);
        if (music == null) {
            callback.onResult(false, "no background music set");
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                MediaExtractor videoExtractor = new MediaExtractor();
                MediaExtractor musicExtractor = new MediaExtractor();
                MediaMuxer muxer = null;
                try {
                    videoExtractor.setDataSource(video);
                    musicExtractor.setDataSource(music);
                    MediaFormat videoFormat = selectTrack(videoExtractor, "video/");
                    MediaFormat musicFormat = selectTrack(musicExtractor, "audio/");
                    muxer = new MediaMuxer(out, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
                    int videoTrack = muxer.addTrack(videoFormat);
                    int musicTrack = muxer.addTrack(musicFormat);
                    muxer.start();
                    long end = copySamples(videoExtractor, muxer, videoTrack, Long.MAX_VALUE);
                    copySamples(musicExtractor, muxer, musicTrack, end);
                    muxer.stop();
                    callback.onResult(true, out);
                } catch (Exception e) {
                    callback.onResult(false, e.getMessage());
                } finally {
                    videoExtractor.release();
                    musicExtractor.release();
                    if (muxer != null) {
                        muxer.release();
                    }
                }
            }
        }).start();
    }

    private static MediaFormat selectTrack(MediaExtractor extractor, String mimePrefix) {
        for (int i = 0; i < extractor.getTrackCount(); i++) {
            MediaFormat format = extractor.getTrackFormat(i);
            if (format.getString(MediaFormat.KEY_MIME).startsWith(mimePrefix)) {
                extractor.selectTrack(i);
                return format;
            }
        }
        throw new IllegalArgumentException("no " + mimePrefix + " track");
    }

    /** Copies samples up to untilUs and returns the time of the last one copied. */
    private static long copySamples(MediaExtractor extractor, MediaMuxer muxer, int track, long untilUs) {
        ByteBuffer buffer = ByteBuffer.allocate(1024 * 1024);
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        long last = 0;
        while (extractor.getSampleTime() >= 0 && extractor.getSampleTime() <= untilUs) {
            // MediaExtractor's sync flag has the same value as MediaCodec's key frame flag.
            info.set(0, extractor.readSampleData(buffer, 0), extractor.getSampleTime(), extractor.getSampleFlags());
            muxer.writeSampleData(track, buffer, info);
            last = info.presentationTimeUs;
            extractor.advance();
        }
        return last;
    }
}
