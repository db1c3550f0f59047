package com.velnorel.endoscope.player.encoder;

import android.graphics.Bitmap;
import android.media.Image;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaMuxer;

import java.nio.ByteBuffer;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Encodes the bitmaps handed to setFrameData to H.264 with MediaCodec and writes them with
 * MediaMuxer to MP4 files, on one worker thread per recording. Each file gets its own codec run,
 * so every file starts with a key frame at time 0.
 */
public class EncodeBitmapAndMux2Mp4 {

    public interface EncodeStatusCallback {
        /** The file that was closed because restartMuxer switched to a new one. */
        void onRestartMuxer(String newFilePath);

        void onFinish(String filePath);

        void onEncodingProcessNotFinishErro();

        void onEncoderErro(String message);
    }

    // JPGDrawerView passes no bit rate on, so the encoder uses 2 Mbit/s.
    private static final int BIT_RATE = 2048 * 1024;
    // Frames waiting for the worker beyond this many are dropped instead of piling up in memory.
    private static final int MAX_QUEUED_FRAMES = 5;
    private static final Object STOP = new Object();

    private final LinkedBlockingQueue<Object> queue = new LinkedBlockingQueue<>();
    private Thread worker;
    private volatile boolean encoding;
    private int width;
    private int height;

    private static class Frame {
        final int[] argb;
        final long timeUs;

        Frame(int[] argb, long timeUs) {
            this.argb = argb;
            this.timeUs = timeUs;
        }
    }

    /**
     * Reports onEncodingProcessNotFinishErro while an earlier recording is still running or
     * finishing its file.
     */
    public synchronized void startEncode(final int width, final int height, final int frameRate, final String path, final EncodeStatusCallback callback) {
        if (worker != null && worker.isAlive()) {
            callback.onEncodingProcessNotFinishErro();
            return;
        }
        this.width = width;
        this.height = height;
        queue.clear();
        encoding = true;
        worker = new Thread(new Runnable() {
            @Override
            public void run() {
                String file = path;
                try {
                    while (file != null) {
                        String next = encodeFile(file, width, height, frameRate);
                        if (next != null) {
                            callback.onRestartMuxer(file);
                        } else {
                            callback.onFinish(file);
                        }
                        file = next;
                    }
                } catch (Exception e) {
                    encoding = false;
                    callback.onEncoderErro(e.getMessage());
                }
            }
        }, "EncodeBitmapAndMux2Mp4");
        worker.start();
    }

    /**
     * Queues a copy of the bitmap's pixels, stamped with the time it arrived. Bitmaps of another
     * size than the recording (the view was just rotated) are skipped. JPGDrawerView always passes
     * false and the flag has no effect here.
     */
    public void setFrameData(Bitmap bitmap, boolean flag) {
        if (!encoding || queue.size() >= MAX_QUEUED_FRAMES
                || bitmap.getWidth() != width || bitmap.getHeight() != height) {
            return;
        }
        int[] argb = new int[width * height];
        bitmap.getPixels(argb, 0, width, 0, 0, width, height);
        queue.offer(new Frame(argb, System.nanoTime() / 1000));
    }

    /** Closes the current file once the frames queued before this call are in it, and goes on into path. */
    public void restartMuxer(String path) {
        if (encoding) {
            queue.offer(path);
        }
    }

    public void stopEncode() {
        if (encoding) {
            encoding = false;
            queue.offer(STOP);
        }
    }

    /** Encodes queued frames into path until a new path (returned) or STOP (null) comes. */
    private String encodeFile(String path, int width, int height, int frameRate) throws Exception {
        MediaFormat format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, width, height);
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible);
        format.setInteger(MediaFormat.KEY_BIT_RATE, BIT_RATE);
        format.setInteger(MediaFormat.KEY_FRAME_RATE, frameRate);
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1);
        MediaCodec codec = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_VIDEO_AVC);
        MediaMuxer muxer = null;
        try {
            codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            codec.start();
            muxer = new MediaMuxer(path, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
            int[] track = {-1};
            long firstUs = -1;
            long lastUs = 0;
            while (true) {
                Object item = queue.take();
                int index = codec.dequeueInputBuffer(-1);
                if (!(item instanceof Frame)) {
                    codec.queueInputBuffer(index, 0, 0, lastUs, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                    drain(codec, muxer, track, true);
                    muxer.stop();
                    return item == STOP ? null : (String) item;
                }
                Frame frame = (Frame) item;
                if (firstUs < 0) {
                    firstUs = frame.timeUs;
                }
                lastUs = frame.timeUs - firstUs;
                codec.queueInputBuffer(index, 0, writeYuv(codec, index, frame.argb, width, height), lastUs, 0);
                drain(codec, muxer, track, false);
            }
        } finally {
            codec.release();
            if (muxer != null) {
                muxer.release();
            }
        }
    }

    /** Moves encoded output to the muxer, waiting for the end of the stream when end is set. */
    private static void drain(MediaCodec codec, MediaMuxer muxer, int[] track, boolean end) {
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        while (true) {
            int index = codec.dequeueOutputBuffer(info, end ? 10000 : 0);
            if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                track[0] = muxer.addTrack(codec.getOutputFormat());
                muxer.start();
            } else if (index >= 0) {
                // Codec config data travels in the track format, not as a sample.
                if ((info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0 && info.size > 0) {
                    ByteBuffer data = codec.getOutputBuffer(index);
                    data.position(info.offset);
                    data.limit(info.offset + info.size);
                    muxer.writeSampleData(track[0], data, info);
                }
                codec.releaseOutputBuffer(index, false);
                if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                    return;
                }
            } else if (index == MediaCodec.INFO_TRY_AGAIN_LATER && !end) {
                return;
            }
        }
    }

    /**
     * Writes the frame as YUV 4:2:0 into input buffer index and returns its size. The codec's
     * Image gives the layout it wants; without one the buffer is filled as planar I420.
     */
    private static int writeYuv(MediaCodec codec, int index, int[] argb, int width, int height) {
        ByteBuffer[] buffers = new ByteBuffer[3];
        int[] offsets = new int[3];
        int[] rowStrides = new int[3];
        int[] pixelStrides = new int[3];
        Image image = codec.getInputImage(index);
        if (image != null) {
            Image.Plane[] planes = image.getPlanes();
            for (int p = 0; p < 3; p++) {
                buffers[p] = planes[p].getBuffer();
                rowStrides[p] = planes[p].getRowStride();
                pixelStrides[p] = planes[p].getPixelStride();
            }
        } else {
            ByteBuffer buffer = codec.getInputBuffer(index);
            buffers[0] = buffers[1] = buffers[2] = buffer;
            offsets[1] = width * height;
            offsets[2] = width * height * 5 / 4;
            rowStrides[0] = width;
            rowStrides[1] = rowStrides[2] = width / 2;
            pixelStrides[0] = pixelStrides[1] = pixelStrides[2] = 1;
        }
        for (int j = 0; j < height; j++) {
            for (int i = 0; i < width; i++) {
                int c = argb[j * width + i];
                int r = (c >> 16) & 0xff;
                int g = (c >> 8) & 0xff;
                int b = c & 0xff;
                buffers[0].put(offsets[0] + j * rowStrides[0] + i * pixelStrides[0], (byte) (((66 * r + 129 * g + 25 * b + 128) >> 8) + 16));
                // One U and one V sample per 2x2 block, taken from its top-left pixel.
                if ((i & 1) == 0 && (j & 1) == 0) {
                    int u = offsets[1] + j / 2 * rowStrides[1] + i / 2 * pixelStrides[1];
                    int v = offsets[2] + j / 2 * rowStrides[2] + i / 2 * pixelStrides[2];
                    buffers[1].put(u, (byte) (((-38 * r - 74 * g + 112 * b + 128) >> 8) + 128));
                    buffers[2].put(v, (byte) (((112 * r - 94 * g - 18 * b + 128) >> 8) + 128));
                }
            }
        }
        return width * height * 3 / 2;
    }
}
