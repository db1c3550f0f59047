/*
 * Composes JPEG frames read from a VideoCommunicator and preview frames from the phone camera into
 * one fixed-size bitmap, draws it scaled onto the view and hands each composed frame to an MP4
 * encoder. A background decode loop and the camera preview callbacks fill bitmaps held in reused
 * FrameBean holders, which cycle between free and ready queues. A 50 ms timer invalidates the
 * view. onDraw then takes ready frames, lays them out by display mode and phone rotation, stamps
 * the time and returns the beans to their pools. setCameraSurfaceView and a size change must both
 * happen before start(), and stopPlayback ends both loops and frees the camera.
 */
package com.velnorel.endoscope.player;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import com.velnorel.bkdevices.BKVideoCommunicator;
import com.velnorel.deviceshub.base.VideoCommunicator;
import com.velnorel.endoscope.player.encoder.EncodeBitmapAndMux2Mp4;
import com.velnorel.ijkvideoview.widget.media.render.MultiFunctionRender;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.io.BufferedOutputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.TimeUnit;

import tv.danmaku.ijk.media.player_gx.IMediaPlayer;

public class JPGDrawerView extends View {
    /**
     * The device source. While it is non-null, isPlaying() reports true. start() copies it into a
     * local for the decode loop, so replacing it later does not reach a loop that is already
     * running.
     */
    private VideoCommunicator videoCommunicator;
    /**
     * Canvas over screenShowingBitmap: every layout helper called from onDraw draws into it rather
     * than into the view's canvas.
     */
    private Canvas bitmapCanvas;
    /**
     * The composed frame, 1280x720 or 720x1280 depending on phone rotation at the last size
     * change. The view shows it, and both the encoder and capture() read it.
     */
    private Bitmap screenShowingBitmap;
    /**
     * View size from onSizeChanged, used only to scale the composed bitmap onto the view.
     */
    private int mTotalWidth;
    private int mTotalHeight;
    private Paint mBitPaint;
    /**
     * Shared by all draw helpers and drawToScreen. Each one resets it before use, so their calls
     * must not overlap.
     */
    Matrix matrix = new Matrix();

    private Paint mTextPaint;
    private Camera mCamera;
    /**
     * Reset by start() and read and set by the decode thread, so onPrepared fires once per start.
     */
    private volatile boolean isPreparedCallback = false;
    private IMediaPlayer.OnPreparedListener onPreparedListener;

    /**
     * Receives every composed frame from onDraw. Recording is controlled through startRecord,
     * restartMuxer and stopRecord.
     */
    private final EncodeBitmapAndMux2Mp4 encodeBitmapAndMux2Mp4 = new EncodeBitmapAndMux2Mp4();

    /*
     * 0: 设备
     * 1: 手机
     * 2: 设备全屏，手机画中画
     * 3: 设备半屏， 手机半屏
     */
    private int displayMode = 0;
    private boolean displayTime = true;

    /**
     * When set, every layout helper flips its frame horizontally.
     */
    private boolean isMirror;

    private SurfaceView surfaceView;
    private SurfaceHolder.Callback surfaceCallback;

    /**
     * decodeTask runs the JPEG read loop and refreshTask is the redraw timer. Each is disposed
     * before it is replaced.
     */
    private Disposable decodeTask;
    private Disposable refreshTask;

    /**
     * Also chooses the composed bitmap's orientation, but only when onSizeChanged runs.
     */
    private int phoneRotation = 0;//手机屏幕旋转方向，0或者90

    /**
     * Frames cycle in two loops. The decoder takes free beans from decodeFrame and moves decoded
     * ones to devicesCanvasFrame. The camera takes free beans from phoneCameraFrame and moves
     * converted ones to phoneCanvasFrame. onDraw returns consumed beans to the free queue. With
     * two beans per loop, an empty free queue means the new frame is dropped.
     */
    private final ConcurrentLinkedQueue<FrameBean> devicesCanvasFrame = new ConcurrentLinkedQueue<>();
    private final ConcurrentLinkedQueue<FrameBean> phoneCanvasFrame = new ConcurrentLinkedQueue<>();
    private final ConcurrentLinkedQueue<FrameBean> decodeFrame = new ConcurrentLinkedQueue<>();
    private final ConcurrentLinkedQueue<FrameBean> phoneCameraFrame = new ConcurrentLinkedQueue<>();

    /**
     * Mutable holder, so the bitmap inside can be swapped when sizes change while the bean keeps
     * circulating. frame is volatile because it is written on worker threads and read in onDraw.
     */
    private static class FrameBean{
       volatile Bitmap frame;
    }

    public JPGDrawerView(Context context) {
        super(context);
        init();
    }

    public JPGDrawerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public JPGDrawerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public JPGDrawerView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    /**
     * Filtering smooths the scaled bitmaps. The text size is in composed-bitmap pixels, so the
     * time stamp scales with the view like the frames do.
     */
    private void init() {
        mBitPaint = new Paint();
        mBitPaint.setFilterBitmap(true);
        mBitPaint.setDither(true);
        mTextPaint = new Paint();
        mTextPaint.setColor(Color.WHITE);
        mTextPaint.setTextSize(25);
    }

    public void setCameraSurfaceView(SurfaceView surfaceView){
        this.surfaceView = surfaceView;
    }

    /**
     * Opens camera 0, picks the preview size and format, and registers a callback that converts
     * each preview frame into a pooled bitmap. surfaceView must already be set.
     */
    private void initCamera(){
        mCamera = Camera.open(0);
        // The callback is kept so stopPlayback can remove it. Attaching the preview on surface
        // creation covers a surface that appears after start().
        surfaceView.getHolder().addCallback(surfaceCallback = new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                try {
                    mCamera.setPreviewDisplay(surfaceView.getHolder());
                } catch (IOException e) {
                    throw new RuntimeException(e);
                }
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {

            }
        });
        Camera.Parameters parameters = mCamera.getParameters();
        List<Camera.Size> supportedPreviewSizes = parameters.getSupportedPreviewSizes();
        // Sizes are tried in this order and only as exact matches. If none is supported, the
        // camera keeps its current preview size.
        if(containsSize(supportedPreviewSizes, 640, 360)){
            parameters.setPreviewSize(640, 360);
        }else if(containsSize(supportedPreviewSizes, 854, 480)){
            parameters.setPreviewSize(854, 480);
        }else if(containsSize(supportedPreviewSizes, 640, 480)){
            parameters.setPreviewSize(640, 480);
        }
        List<Integer> supportedPreviewFormats = parameters.getSupportedPreviewFormats();
        if (supportedPreviewFormats.contains(ImageFormat.NV21)){
            parameters.setPreviewFormat(ImageFormat.NV21);
        }
        mCamera.setParameters(parameters);
        // Bytes for one frame at the chosen size and format. For example, 640x360 NV21 at 12 bits
        // per pixel gives 640*360*12/8 = 345600.
        int bufferSize = parameters.getPreviewSize().width * parameters.getPreviewSize().height * (ImageFormat.getBitsPerPixel(parameters.getPreviewFormat())) / 8 ;
        mCamera.addCallbackBuffer(new byte[bufferSize]);
        final NV21ToBitmap nv21ToBitmap = new NV21ToBitmap(getContext());
        // Each preview frame starts a short task on the computation scheduler, so the conversion
        // does not run on the camera callback thread.
        mCamera.setPreviewCallback(new Camera.PreviewCallback() {
            @Override
            public void onPreviewFrame(byte[] data, final Camera camera) {
                Observable.create(new ObservableOnSubscribe<Object>() {
                    @Override
                    public void subscribe(ObservableEmitter<Object> e) throws Exception {
                        // No free bean means both are still waiting to be drawn, so this frame is
                        // dropped rather than queued.
                        FrameBean frameBean = phoneCameraFrame.poll();
                        if(frameBean == null) return;
                        Camera.Size previewSize = camera.getParameters().getPreviewSize();
                        // The bitmap is reused while the preview size is unchanged. Otherwise the
                        // old one is recycled and a bitmap of the new size is allocated.
                        if(frameBean.frame == null || frameBean.frame.getWidth() != previewSize.width || frameBean.frame.getHeight() != previewSize.height){
                            if(frameBean.frame != null)
                                frameBean.frame.recycle();
                            frameBean.frame = Bitmap.createBitmap(previewSize.width, previewSize.height, Bitmap.Config.ARGB_8888);
                        }
                        nv21ToBitmap.nv21ToBitmap(data, previewSize.width, previewSize.height, frameBean.frame);
                        phoneCanvasFrame.offer(frameBean);
                    }
                }).subscribeOn(Schedulers.computation())
                        .subscribe();
            }
        });

    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Any touch on the view requests one autofocus pass with no completion callback, then
        // dispatches normally.
        if (mCamera!= null){
            mCamera.autoFocus(null);
        }
        return super.dispatchTouchEvent(ev);
    }

    /**
     * Only an exact width and height match counts.
     */
    private static boolean containsSize(List<Camera.Size> camSizes, int width, int height){
        for (Camera.Size camSize: camSizes){
            if (camSize.width == width && camSize.height == height){
                return true;
            }
        }
        return false;
    }

    private static boolean containsWidth(List<Camera.Size> camSizes, int width){
        for (Camera.Size camSize: camSizes){
            if (camSize.width == width){
                return true;
            }
        }
        return false;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        FrameBean canvasFrameBean = devicesCanvasFrame.peek();
        FrameBean phoneCanvasFrameBean = phoneCanvasFrame.peek();
        // Nothing new is composed until both sources have a frame. Until then the view redraws the
        // last composed bitmap, so the image holds still instead of blanking.
        if (canvasFrameBean == null || phoneCanvasFrameBean == null){
            drawToScreen(canvas);
            return;
        }

        // Called only when a new frame is about to be composed.
        if(beforeDrawCallback != null) {
            beforeDrawCallback.beforeDrawFrame();
        }
        // In mode 0 the phone frame stays queued, and in mode 1 the device frame does. That
        // source's pool stays occupied, and its later frames are dropped until the mode changes.
        if (displayMode == 0){
            FrameBean frameBean = devicesCanvasFrame.poll();
            if (phoneRotation == 90){
                // Letterboxing leaves bands above and below, so the canvas is cleared to black
                // first.
                bitmapCanvas.drawColor(Color.BLACK);
                drawToVerticalCenter(frameBean.frame, bitmapCanvas, 0);
            } else {
                drawTo(frameBean.frame, bitmapCanvas, 0);
            }
            decodeFrame.offer(frameBean);
        }else if (displayMode == 1){
            phoneCanvasFrame.poll();
            if (phoneRotation == 90){
                drawToVertical(phoneCanvasFrameBean.frame, bitmapCanvas, phoneRotation);
            } else {
                drawTo(phoneCanvasFrameBean.frame, bitmapCanvas, phoneRotation);
            }
            phoneCameraFrame.offer(phoneCanvasFrameBean);
        }else if (displayMode == 2){
            if (phoneRotation == 90){
                drawToVertical(phoneCanvasFrameBean.frame, bitmapCanvas, phoneRotation);
                drawToRightBottom(canvasFrameBean.frame, bitmapCanvas);
            }else {
                drawTo(canvasFrameBean.frame, bitmapCanvas, 0);
                drawToRightTop(phoneCanvasFrameBean.frame, bitmapCanvas);
            }
            // The drawn device frame is released only when a newer one is waiting. The last device
            // image therefore stays on screen when the camera delivers frames faster than the
            // decoder.
            if(devicesCanvasFrame.size() > 1){
                FrameBean frameBean = devicesCanvasFrame.poll();
                decodeFrame.offer(frameBean);
            }
            phoneCanvasFrame.poll();
            phoneCameraFrame.offer(phoneCanvasFrameBean);
        }else if (displayMode == 3){
            if (phoneRotation == 90){
                drawToBottom(phoneCanvasFrameBean.frame, bitmapCanvas, phoneRotation);
                drawToTop(canvasFrameBean.frame, bitmapCanvas, 0);
            }else {
                drawToLeft(canvasFrameBean.frame, bitmapCanvas, 0);
                drawToRight(phoneCanvasFrameBean.frame, bitmapCanvas, 0);
            }
            if(devicesCanvasFrame.size() > 1){
                FrameBean frameBean = devicesCanvasFrame.poll();
                decodeFrame.offer(frameBean);
            }
            phoneCanvasFrame.poll();
            phoneCameraFrame.offer(phoneCanvasFrameBean);
        }
        if (displayTime) {
            drawTime(bitmapCanvas);
        }
        drawToScreen(canvas);
        // Each composed frame is passed on right after drawToScreen has shown it.
        encodeBitmapAndMux2Mp4.setFrameData(screenShowingBitmap, false);
    }

    /**
     * Stretches the composed bitmap to the view size on each axis, then zooms by magnification
     * about the view centre. For example, 1280x720 on a 1920x1080 view scales by 1.5 both ways;
     * magnification 2 doubles that about (960, 540), which crops the edges.
     */
    private void drawToScreen(Canvas canvas){
        float heightScale;
        float widthScale;
        matrix.reset();
        heightScale = mTotalHeight * 1.0f / screenShowingBitmap.getHeight();
        widthScale = mTotalWidth * 1.0f / screenShowingBitmap.getWidth();
        matrix.postScale(widthScale, heightScale);
        matrix.postScale(magnification, magnification, mTotalWidth / 2f, mTotalHeight / 2f);
        canvas.drawBitmap(screenShowingBitmap, matrix, mBitPaint);
    }

    /**
     * Fills the left half. With a 1280x720 canvas and a 640x360 frame, widthScale = 1280/640/2 = 1
     * and heightScale = 720/360 = 2, so the frame becomes 640x720. Mirroring pivots on the frame
     * centre, so it does not move the frame before scaling.
     */
    public void drawToLeft(Bitmap frame, Canvas canvas, int rotation){
        float heightScale;
        float widthScale;
        matrix.reset();
        widthScale = canvas.getWidth() * 1.0f / frame.getWidth() / 2;
        heightScale = canvas.getHeight() * 1.0f / frame.getHeight();
        int mirror = isMirror ? -1 : 1;
        matrix.postRotate(rotation, frame.getWidth() / 2.0f, frame.getHeight() / 2.0f);
        matrix.postScale(mirror, 1, frame.getWidth() / 2f, frame.getHeight() / 2f);
        matrix.postScale(widthScale, heightScale);
        matrix.postTranslate(0, 0);
        canvas.drawBitmap(frame, matrix, mBitPaint);
    }

    /**
     * Same scaling as drawToLeft, shifted right by half the canvas width, for example 640 on a
     * 1280-wide canvas.
     */
    public void drawToRight(Bitmap frame, Canvas canvas, int rotation){
        float heightScale;
        float widthScale;
        matrix.reset();
        widthScale = canvas.getWidth() * 1.0f / frame.getWidth() / 2;
        heightScale = canvas.getHeight() * 1.0f / frame.getHeight();
        int mirror = isMirror ? -1 : 1;
        matrix.postRotate(rotation, frame.getWidth() / 2.0f, frame.getHeight() / 2.0f);
        matrix.postScale(mirror, 1, frame.getWidth() / 2f, frame.getHeight() / 2f);
        matrix.postScale(widthScale, heightScale);
        matrix.postTranslate(canvas.getWidth() / 2, 0);
        canvas.drawBitmap(frame, matrix, mBitPaint);
    }

    /**
     * Fills the top half. A 1280x720 frame on a 720x1280 canvas gives widthScale 720/1280 = 0.5625
     * and heightScale 1280/720/2 ≈ 0.889, a 720x640 area at the origin.
     */
    public void drawToTop(Bitmap frame, Canvas canvas, int rotation){
        float heightScale;
        float widthScale;
        matrix.reset();
        widthScale = canvas.getWidth() * 1.0f / frame.getWidth();
        heightScale = canvas.getHeight() * 1.0f / frame.getHeight() / 2;
        int mirror = isMirror ? -1 : 1;
        matrix.postRotate(rotation, frame.getWidth() / 2.0f, frame.getHeight() / 2.0f);
        matrix.postScale(mirror, 1, frame.getWidth() / 2f, frame.getHeight() / 2f);
        matrix.postScale(widthScale, heightScale);
        matrix.postTranslate(0, 0);
        canvas.drawBitmap(frame, matrix, mBitPaint);
    }

    /**
     * Puts a rotated frame in the bottom half. A 640x360 frame is centred in a 720x1280 canvas and
     * rotated 90 about the centre into a 360x640 shape. Scaling by 720/360 = 2 and 1280/640/2 = 1
     * makes it 720x640 spanning y 320 to 960; it is mirrored about the centre, then moved down
     * 1280/4 = 320 to span y 640 to 1280.
     */
    public void drawToBottom(Bitmap frame, Canvas canvas, int rotation){
        float heightScale;
        float widthScale;
        matrix.reset();
        widthScale = canvas.getWidth() * 1.0f / frame.getHeight();
        heightScale = canvas.getHeight() * 1.0f / frame.getWidth() / 2;
        int mirror = isMirror ? -1 : 1;
        matrix.postTranslate((canvas.getWidth() - frame.getWidth()) / 2.0f, (canvas.getHeight() - frame.getHeight()) / 2.0f);
        matrix.postRotate(rotation, canvas.getWidth() / 2.0f, canvas.getHeight() / 2.0f);
        matrix.postScale(widthScale, heightScale, canvas.getWidth() / 2f, canvas.getHeight() / 2f);
        matrix.postScale(mirror, 1, canvas.getWidth() / 2f, canvas.getHeight() / 2f);
        matrix.postTranslate(0, canvas.getHeight() / 4);
        canvas.drawBitmap(frame, matrix, mBitPaint);
    }

    /**
     * Fits the frame to the canvas width with one uniform scale and centres it vertically. A
     * 1280x720 frame on a 720x1280 canvas scales by 0.5625 to 720x405 and is offset by
     * (1280-405)/2 = 437.5.
     */
    public void drawToVerticalCenter(Bitmap frame, Canvas canvas, int rotation){
        float heightScale;
        float widthScale;
        matrix.reset();
        heightScale = widthScale = canvas.getWidth() * 1.0f / frame.getWidth();
        int mirror = isMirror ? -1 : 1;
        matrix.postRotate(rotation, frame.getWidth() / 2.0f, frame.getHeight() / 2.0f);
        matrix.postScale(mirror, 1, frame.getWidth() / 2.0f, frame.getHeight() / 2.0f);
        matrix.postScale(widthScale, heightScale);
        matrix.postTranslate(0, (canvas.getHeight() - frame.getHeight() * heightScale) / 2.0f);
        canvas.drawBitmap(frame, matrix, mBitPaint);
    }

    /**
     * Stretches the frame over the whole canvas without keeping its aspect ratio.
     */
    public void drawTo(Bitmap frame, Canvas canvas, int rotation){
        float heightScale;
        float widthScale;
        matrix.reset();
        widthScale = canvas.getWidth() * 1.0f / frame.getWidth();
        heightScale = canvas.getHeight() * 1.0f / frame.getHeight();
        int mirror = isMirror ? -1 : 1;
        matrix.postRotate(rotation, frame.getWidth() / 2.0f, frame.getHeight() / 2.0f);
        matrix.postScale(mirror, 1, frame.getWidth() / 2.0f, frame.getHeight() / 2.0f);
        matrix.postScale(widthScale, heightScale);
        matrix.postTranslate(0, 0);
        canvas.drawBitmap(frame, matrix, mBitPaint);
    }

    /**
     * Fills a portrait canvas with a rotated landscape frame at one uniform scale. A 640x360 frame
     * is centred in 720x1280 at (40, 460), rotated 90 about (360, 640) into 360x640, then scaled
     * by 1280/640 = 2 to exactly 720x1280.
     */
    public void drawToVertical(Bitmap frame, Canvas canvas, int rotation){
        float heightScale;
        float widthScale;
        matrix.reset();
        widthScale = canvas.getWidth();
        heightScale = frame.getHeight();

        heightScale = canvas.getHeight() * 1.0f / frame.getWidth();
        widthScale = heightScale;
        int mirror = isMirror ? -1 : 1;
        matrix.postTranslate((canvas.getWidth() - frame.getWidth()) / 2.0f, (canvas.getHeight() - frame.getHeight()) / 2.0f);
        matrix.postRotate(rotation, canvas.getWidth() / 2.0f, canvas.getHeight() / 2.0f);
        matrix.postScale(widthScale, heightScale, canvas.getWidth() / 2f, canvas.getHeight() / 2f);
        matrix.postScale(mirror, 1, canvas.getWidth() / 2f, canvas.getHeight() / 2f);
        canvas.drawBitmap(frame, matrix, mBitPaint);
    }

    /**
     * Picture-in-picture in the top-right corner at one third of the canvas width. A 640x360 frame
     * on a 1280-wide canvas scales by 1280/640/3 ≈ 0.667 to about 427x240, placed at x = 1280*2/3
     * ≈ 853.
     */
    public void drawToRightTop(Bitmap frame, Canvas canvas){
        float heightScale;
        float widthScale;
        matrix.reset();
        widthScale = canvas.getWidth() * 1.0f / frame.getWidth() / 3;
        heightScale = widthScale;
        int mirror = isMirror ? -1 : 1;
        matrix.postScale(mirror, 1, frame.getWidth() / 2f, frame.getHeight() / 2f);
        matrix.postScale(widthScale, heightScale);
        matrix.postTranslate(canvas.getWidth() * 2.0f / 3, 0);
        canvas.drawBitmap(frame, matrix, mBitPaint);
    }

    /**
     * Fits the frame to 4/5 of the canvas width, starting at x = width/5 and resting on the bottom
     * edge. A 1280x720 frame on a 720x1280 canvas scales by 720*4/1280/5 = 0.45 to 576x324 at
     * (144, 956).
     */
    public void drawToRightBottom(Bitmap frame, Canvas canvas){
        float heightScale;
        float widthScale;
        matrix.reset();
        widthScale = canvas.getWidth() * 4.0f / frame.getWidth() / 5;
        heightScale = widthScale;
        int mirror = isMirror ? -1 : 1;
        matrix.postScale(mirror, 1, frame.getWidth() / 2f, frame.getHeight() / 2f);
        matrix.postScale(widthScale, heightScale);
        matrix.postTranslate(canvas.getWidth() * 1.0f / 5, canvas.getHeight() - frame.getHeight() * heightScale);
        canvas.drawBitmap(frame, matrix, mBitPaint);
    }

    /**
     * Calendar months start at 0, hence the +1. The text baseline sits at 10% of the width and 5%
     * of the height, for example (128, 36) on a 1280x720 canvas.
     */
    public void drawTime(Canvas canvas){
        Calendar now = Calendar.getInstance();
        int year = now.get(Calendar.YEAR);
        int month = now.get(Calendar.MONTH) + 1;
        int day = now.get(Calendar.DAY_OF_MONTH);
        int hour = now.get(Calendar.HOUR_OF_DAY);
        int minute = now.get(Calendar.MINUTE);
        int second = now.get(Calendar.SECOND);
        String nowTime = String.format("%d-%02d-%02d %02d:%02d:%02d", year, month, day, hour, minute, second);
        canvas.drawText(nowTime, canvas.getWidth() * 0.1f, canvas.getHeight() * 0.05f, mTextPaint);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        mTotalWidth = w;
        mTotalHeight = h;
        // The previous composed bitmap is recycled before it is replaced, and bitmapCanvas is
        // rebuilt to draw into the new one.
        if(screenShowingBitmap != null){
            screenShowingBitmap.recycle();
        }
        // The composed size is fixed, independent of w and h. Its shape is decided here from
        // phoneRotation, so a rotation set after the last size change does not reshape it.
        if (phoneRotation == 90){
            screenShowingBitmap = Bitmap.createBitmap(720, 1280, Bitmap.Config.ARGB_8888);
        }else {
            screenShowingBitmap = Bitmap.createBitmap(1280, 720, Bitmap.Config.ARGB_8888);
        }
        bitmapCanvas = new Canvas(screenShowingBitmap);
    }

    public void stopRecord(){
        encodeBitmapAndMux2Mp4.stopEncode();
    }

    /**
     * True once a communicator is set, whether or not frames are arriving.
     */
    public boolean isPlaying() {
        return videoCommunicator != null;
    }

    public void setMirror(boolean mirror) {
        isMirror = mirror;
    }

    /**
     * The composed-frame size, or 0 before the first size change.
     */
    public int getmVideoWidth() {
        return screenShowingBitmap != null ? screenShowingBitmap.getWidth() : 0;
    }

    public int getmVideoHeight() {
        return screenShowingBitmap != null ? screenShowingBitmap.getHeight() : 0;
    }

    /**
     * Reports "no video" through the callback when no communicator is set. Otherwise it passes
     * width, height, frame rate, path and callback to the encoder.
     */
    public void startRecord(int width, int height,int frameRate, int lBitRate, String path, EncodeBitmapAndMux2Mp4.EncodeStatusCallback callback) {
        if(!isPlaying()){
            if (callback != null){
                callback.onEncoderErro("no video");
            }
            return;
        }
        encodeBitmapAndMux2Mp4.startEncode(width, height, frameRate, path, callback);
    }

    /**
     * Does nothing when no communicator is set; otherwise it hands the path to the encoder's
     * restartMuxer.
     */
    public void restartMuxer(String path){
        if(!isPlaying()){
            return;
        }
        encodeBitmapAndMux2Mp4.restartMuxer(path);
    }

    public void setDisplayMode(int displayMode) {
        this.displayMode = displayMode;
    }

    public void setDisplayTime(boolean displayTime) {
        this.displayTime = displayTime;
    }

    /**
     * Same check and encoder call as startRecord.
     */
    public void startRecordScreen(int width, int height,int frameRate, int lBitRate, String path, EncodeBitmapAndMux2Mp4.EncodeStatusCallback callback) {
        if(!isPlaying()){
            if (callback != null){
                callback.onEncoderErro("no video");
            }
            return;
        }
        encodeBitmapAndMux2Mp4.startEncode(width, height, frameRate, path, callback);
    }

    public void setOnPreparedListener(IMediaPlayer.OnPreparedListener onPreparedListener) {
        this.onPreparedListener = onPreparedListener;
    }

    /**
     * Replacing the communicator with a different one, including null, disconnects the old one.
     * Passing the same instance again leaves it connected.
     */
    public void setVideoCommunicator(VideoCommunicator videoCommunicator) {
        if (this.videoCommunicator != null && this.videoCommunicator != videoCommunicator) {
            this.videoCommunicator.disconnect();
        }
        this.videoCommunicator = videoCommunicator;
    }

    private MultiFunctionRender.BeforeDrawCallback beforeDrawCallback;

    public void setBeforeDrawCallBack(MultiFunctionRender.BeforeDrawCallback callback) {
        this.beforeDrawCallback = callback;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
    }

    /**
     * The order matters: first the camera, which needs the surface view, then the timer, then
     * queues reset to two empty beans each, then the decode loop. With no communicator, the method
     * returns once the camera and timer are running, and onDraw keeps showing the last composed
     * bitmap.
     */
    public void start() {
        initCamera();
        // Attaches the preview now, in case the surface already exists and its creation callback
        // will not fire again.
        if(surfaceView.getHolder() != null){
            try {
                mCamera.setPreviewDisplay(surfaceView.getHolder());
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }
        mCamera.startPreview();
        if(refreshTask != null){
            refreshTask.dispose();
        }
        // interval emits on the computation scheduler, hence postInvalidate rather than
        // invalidate. A 50 ms period asks for about 20 redraws per second.
        refreshTask = Observable.interval(50, TimeUnit.MILLISECONDS).subscribe(new Consumer<Long>() {
            @Override
            public void accept(Long aLong) throws Exception {
                postInvalidate();
            }
        });
        // Clearing and refilling the pools drops any frames left from a previous run. The empty
        // beans get bitmaps on first use.
        isPreparedCallback = false;
        devicesCanvasFrame.clear();
        phoneCanvasFrame.clear();
        decodeFrame.clear();
        phoneCameraFrame.clear();
        decodeFrame.add(new FrameBean());
        decodeFrame.add(new FrameBean());
        phoneCameraFrame.add(new FrameBean());
        phoneCameraFrame.add(new FrameBean());
        if(decodeTask != null){
            decodeTask.dispose();
        }
        VideoCommunicator finalVideoCommunicator = videoCommunicator;
        if (finalVideoCommunicator == null) return;
        finalVideoCommunicator.connect();
        // One buffer, sized to the communicator's largest frame, is reused for every read. Each
        // decode therefore finishes before the next read overwrites it.
        byte[] jpgBytes = new byte[finalVideoCommunicator.maxFrameSize()];
        ByteBuffer jpgBuffer = ByteBuffer.wrap(jpgBytes);
        decodeTask = Observable.create(new ObservableOnSubscribe<Object>() {
            BitmapFactory.Options decodeOption = new BitmapFactory.Options();
            @Override
            public void subscribe(ObservableEmitter<Object> e) throws Exception {
                // Runs until decodeTask is disposed; the check happens only between reads.
                while(!e.isDisposed()){
                    ((Buffer) jpgBuffer).clear();
                    int count = finalVideoCommunicator.read(jpgBuffer, jpgBytes.length);
                    // A negative count means no frame is ready yet, so the loop waits 1 ms and
                    // retries.
                    if (count < 0){
                        try {
                            Thread.sleep(1);
                        } catch (Exception e1) {
                            e1.printStackTrace();
                        }
                        continue;
                    }
                    if (!isPreparedCallback && onPreparedListener != null){
                        // The flag is set before the post, so the listener is called once, on the
                        // main thread.
                        isPreparedCallback = true;
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                onPreparedListener.onPrepared(null);
                            }
                        });
                    }
                    if (finalVideoCommunicator instanceof BKVideoCommunicator){
                        ((BKVideoCommunicator) finalVideoCommunicator).getLastFrameStartRecTime();
                    }
                    // Without a free bean, the frame just read is dropped.
                    FrameBean frameBean = decodeFrame.poll();
                    if (frameBean == null) continue;
                    // Passing the bean's bitmap as inBitmap lets the decoder reuse it; on the
                    // first pass it is null and the decoder allocates. inMutable keeps the decoded
                    // bitmap reusable for the next decode.
                    decodeOption.inBitmap = frameBean.frame;
                    decodeOption.inMutable = true;
                    try {
                        frameBean.frame = BitmapFactory.decodeByteArray(jpgBytes, 0, count, decodeOption);
                        // A null result goes back to the free pool, so the pool keeps both beans.
                        if(frameBean.frame != null){
                            devicesCanvasFrame.offer(frameBean);
                        }else{
                            decodeFrame.offer(frameBean);
                        }
                    } catch (Exception e1) {
                        e1.printStackTrace();
                        // A frame larger than the reused bitmap can't be decoded into it, so the
                        // bean goes back empty and the next decode allocates.
                        frameBean.frame = null;
                        decodeFrame.offer(frameBean);
                    }
                }
            }
        }).subscribeOn(Schedulers.newThread()).subscribe();
    }

    public void setPhoneRotation(int rotation){
        this.phoneRotation = rotation;
    }

    public void setKeepVideoRatio(boolean isKeep){

    }

    public void setRender(int render){

    }

    /**
     * Zoom about the view centre, applied in drawToScreen; 1 shows the whole composed frame.
     */
    private float magnification = 1.0f;

    public void setMagnification(float magnification){
        this.magnification = magnification;
    }

    public void setUsingMediaCodec(boolean using){

    }

    public void stopPlayback() {
        // The camera is released here; start() opens it again.
        if(decodeTask != null){
            // Disposing lets the decode loop exit after its current read returns.
            decodeTask.dispose();
        }
        if (videoCommunicator != null){
            videoCommunicator.disconnect();
        }
        // The surface callback is removed along with the camera, so a later surface creation does
        // not touch the released camera. start() adds a fresh one.
        if(mCamera != null){
            mCamera.stopPreview();
            mCamera.release();
            mCamera = null;
            surfaceView.getHolder().removeCallback(surfaceCallback);
        }
        // Once the timer stops, the last composed frame stays on screen until something else
        // redraws the view.
        if(refreshTask != null) {
            refreshTask.dispose();
        }
    }

    /**
     * Does nothing if the composed bitmap is missing or recycled. The scaled copy is made on the
     * calling thread, so later composing does not change it. JPEG compression at quality 90 and
     * the file write run on a new thread.
     */
    public void capture(final String picFileName, int w, int h) {
        if(screenShowingBitmap == null || screenShowingBitmap.isRecycled()) return;
        final Bitmap captureBitmap = Bitmap.createScaledBitmap(screenShowingBitmap, w, h,true);
        new Thread(new Runnable() {
            @Override
            public void run() {
                BufferedOutputStream bos = null;
                try {
                    bos = new BufferedOutputStream(new FileOutputStream(picFileName));
                    captureBitmap.compress(Bitmap.CompressFormat.JPEG, 90, bos);
                    captureBitmap.recycle();
                } catch (FileNotFoundException e){
                    e.printStackTrace();
                } finally {
                    try {
                        if (bos != null){
                            bos.close();
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }).start();
    }

    /**
     * Frees only the camera; the decode loop and timer are stopped by stopPlayback.
     */
    public void release() {
        if(mCamera != null){
            mCamera.release();
            mCamera = null;
        }
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
    }
}
