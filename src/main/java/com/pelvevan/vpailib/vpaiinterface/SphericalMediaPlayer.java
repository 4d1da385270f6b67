/*
 * Shows spherical photos and videos in a TextureView, with the drawing done by a RenderThread that
 * the constructor creates and starts. Most public setters store the choice in a field and post an
 * android Message to that thread. The message carries an integer code plus args or a Bundle, so
 * the work runs on the render thread in the order it was posted. Touch events go to the render
 * thread's gesture detectors. In the motion interaction modes, a rotation-vector sensor listener
 * forwards readings to that thread too. The host calls surfaceAvailable once a surface exists,
 * onResume and onPause with the lifecycle, and releaseResources and onDestroy at teardown.
 */
package com.pelvevan.vpailib.vpaiinterface;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Choreographer;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;

import com.pelvevan.vpailib.render.RenderThread;

public class SphericalMediaPlayer extends TextureView{
    private static final String TAG = "Vpai_" + SphericalMediaPlayer.class.getSimpleName();
    private static final String RENDER_THREAD_NAME = "360RenderThread";

    /// projection mode
    public static final int MODE_PANORAMA = 0;
    public static final int MODE_PLANET = 1;
    public static final int MODE_FISHEYE = 2;
    /**
     * Set by setProjectionMode and initProjectionMode, and returned by getProjectionMode.
     */
    private int mProjectionMode = MODE_PANORAMA;

    /// display mode
    public static final int DISPLAY_MODE_NORMAL = 101;
    public static final int DISPLAY_MODE_VR = 102;
    public static final int DISPLAY_MODE_VR180 = 103;
    /**
     * Kept so setDisplayMode can skip a repeat of the current mode.
     */
    private int mDisplayMode = DISPLAY_MODE_NORMAL;

    /// interactive mode
    public static final int INTERACTIVE_MODE_MOTION = 1;
    public static final int INTERACTIVE_MODE_TOUCH = 2;
    public static final int INTERACTIVE_MODE_MOTION_WITH_TOUCH = 3;
    /**
     * Starts as motion with touch, which is sent to the render thread in the constructor, but the
     * sensor is only registered later by onResume or setInteractiveMode.
     */
    private int mInteractiveMode = INTERACTIVE_MODE_MOTION_WITH_TOUCH;

    //// media Type
    public static final int MEDIA_TYPE_VIDEO = 0;
    public static final int MEDIA_TYPE_PHOTO = 1;
    public static final int MEDIA_TYPE_UNKNOWN = -1;
    /**
     * Stays unknown until surfaceAvailable or asVideo sets it, and each change is also pushed to
     * the render thread.
     */
    private int mMediaType = MEDIA_TYPE_UNKNOWN;

    //filter
    public static final int FILTER_ORIGINAL = 0;
    public static final int FILTER_FACE_BEAUTY = 1;
    public static final int FILTER_SKETCH = 2;
    public static final int FILTER_BILAT = 3;
    public static final int FILTER_INKWELL = 4;
    public static final int FILTER_HEFE = 5;
    public static final int FILTER_HUDSON = 6;
    public static final int FILTER_RISE = 7;
    public static final int FILTER_SIERRA = 8;
    public static final int FILTER_SUTRO = 9;
    public static final int FILTER_WALDEN = 10;
    public static final int FILTER_XPROLL = 11;

    //beautyLevel
    public static final int BEAUTY_LEVEL_ONE = 0;
    public static final int BEAUTY_LEVEL_TWO = 1;
    public static final int BEAUTY_LEVEL_THREE = 2;
    public static final int BEAUTY_LEVEL_FOUR = 3;
    public static final int BEAUTY_LEVEL_FIVE = 4;

    /**
     * These keys name the Bundle entries in messages posted by asPhoto, setVideoMode, setLogoMode
     * and save.
     */
    public static final String BEAUTY_LEVEL = "beautyLevel";
    public static final String FILTER_FOLD = "filterFold";
    public static final String FILE_FILTER_MODE = "filterMode";

    public static final String FILE_PATH = "filePath";

    ///logo type;
    public static final int LOGO_TYPE_TOPBOTTOM = 0;
    public static final int LOGO_TYPE_TOP = 1;
    public static final int LOGO_TYPE_BOTTOM = 2;
    /**
     * Guards registerSensor and unregisterSensor, so repeated calls register or send nothing
     * extra.
     */
    private boolean mSensorRegistered = false;
    private static final boolean DEBUG_ORIENTATION = true;

    public SphericalMediaPlayer(Context context) {
        this(context, null);
    }

    public SphericalMediaPlayer(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * The context must be an Activity, because it is cast to read the display rotation, so any
     * other Context throws ClassCastException. The render thread is given the rotation and
     * interaction mode before start() is called.
     */
    public SphericalMediaPlayer(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        int displayRotation = ((Activity) context).getWindowManager().getDefaultDisplay().getRotation();
        renderThread = new RenderThread(RENDER_THREAD_NAME, this);
        renderThread.setDisplayRotation(displayRotation);
        renderThread.setInteractionMode(mInteractiveMode);
        renderThread.start();
        setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                // The scale detector sees every event first, and the gesture detector's result
                // alone decides whether the event is consumed.
                renderThread.getScaleGestureDetector().onTouchEvent(event);
                return renderThread.getGestureDetector().onTouchEvent(event);
            }
        });
    }

    /**
     * The media type is stored and handed to the render thread before the surface message is
     * posted, so it is already set when code 1 arrives with the surface and its size.
     */
    public void surfaceAvailable(SurfaceTexture surface, int width, int height,int mediaType){
        Log.d(TAG, "surfaceAvailable()" );
        if(renderThread == null){
            Log.d(TAG, "surfaceAvailable() renderThread == null return" );
            return;
        }
        mMediaType = mediaType;
        renderThread.setVideoType(mMediaType);

        Message msg = Message.obtain();
        msg.what = 1;
        msg.obj = surface;
        msg.arg1 = width;
        msg.arg2 = height;
        renderThread.sendMessage(msg);
    }

    /**
     * The current display rotation is re-read on each call and pushed to the render thread, and
     * then message code 17 carries the new size.
     */
    public void updatePending(int width,int height){
        int displayRotation = ((Activity) getContext()).getWindowManager().getDefaultDisplay().getRotation();
        renderThread.setDisplayRotation(displayRotation);
        if(renderThread != null){
            Message msg = Message.obtain();
            msg.what = 17;
            msg.arg1 = width;
            msg.arg2 = height;
            renderThread.sendMessage(msg);
        }
    }
    private Activity mActivity;

    public void setActivity(Activity activity){
        mActivity = activity;
    }

    /**
     * arg1 carries the flag as 1 or 0, and arg2 is one of the LOGO_TYPE constants.
     */
    public void setLogoEnabled(boolean enable,int type){
        if(renderThread != null){
            Message msg = Message.obtain();
            msg.what = 19;
            msg.arg1 = enable ? 1 : 0;
            msg.arg2 = type;
            renderThread.sendMessage(msg);
        }
    }
    /**
     * Posts the decoded bitmap itself as msg.obj with code 18. A null bitmap or a missing thread
     * does nothing.
     */
    public void asPhoto(Bitmap bitmap){
        if(renderThread == null || bitmap == null){
            return;
        }
        Log.d(TAG, "asPhoto() " );

        Message msg = Message.obtain();
        msg.what = 18;
        msg.obj = bitmap;
        renderThread.sendMessage(msg);
    }
    /**
     * The path, filter and beauty level are sent in a Bundle with code 25, for the render thread
     * to load from the path.
     */
    public void asPhoto(String path,int filterMode,int beautyLevel){
        if(renderThread == null || path == null){
            return;
        }
        Log.d(TAG, "asPhoto() ___" );

        Message msg = Message.obtain();
        Bundle bundle = new Bundle();
        bundle.putString(FILE_PATH,path);
        bundle.putInt(FILE_FILTER_MODE,filterMode);
        bundle.putInt(BEAUTY_LEVEL,beautyLevel);

        msg.setData(bundle);
        msg.what = 25;
        renderThread.sendMessage(msg);
    }
    /**
     * Unlike surfaceAvailable, this only updates the type and posts no message.
     */
    public void asVideo(){
        mMediaType = MEDIA_TYPE_VIDEO;
        renderThread.setVideoType(mMediaType);
    }
    public int getMediaType(){
        return mMediaType;
    }

    /**
     * The mode is stored only when a render thread exists. Any mode that includes motion registers
     * the sensor, and any other mode unregisters it. Both calls do nothing when already in that
     * state.
     */
    public void setInteractiveMode(int interactiveMode) {
        if(renderThread != null){
            mInteractiveMode = interactiveMode;
            renderThread.setInteractionMode(mInteractiveMode);
            if(mInteractiveMode == INTERACTIVE_MODE_MOTION_WITH_TOUCH
                    || mInteractiveMode == INTERACTIVE_MODE_MOTION){
                registerSensor();
            }else{
                unregisterSensor();
            }
        }
    }
    public int getInteractiveMode() {
        return mInteractiveMode;
    }
    public int getDisplayMode(){
        return mDisplayMode;
    }
    public int getProjectionMode(){
        return mProjectionMode;
    }

    /**
     * A value equal to the current mode is ignored, so no message is posted for repeats.
     */
    public void setDisplayMode(int displayMode) {
        if(renderThread != null && mDisplayMode != displayMode){
            mDisplayMode = displayMode;
            Message motion_msg = Message.obtain();
            motion_msg.what = 9;
            motion_msg.arg1 = mDisplayMode;
            renderThread.sendMessage(motion_msg);
        }
    }

    /**
     * Posts code 16 on every call, even when the mode has not changed.
     */
    public void setProjectionMode(int projectionMode) {
        if(renderThread != null){
            mProjectionMode = projectionMode;
            Message motion_msg = Message.obtain();
            motion_msg.what = 16;
            motion_msg.arg1 = projectionMode;
            renderThread.sendMessage(motion_msg);
        }
    }
    /**
     * Records the mode like setProjectionMode but posts a separate code, 32.
     */
    public void initProjectionMode(int projectionMode) {
        if(renderThread != null){
            mProjectionMode = projectionMode;
            Message motion_msg = Message.obtain();
            motion_msg.what = 32;
            motion_msg.arg1 = projectionMode;
            renderThread.sendMessage(motion_msg);
        }
    }
    /**
     * Filter mode and beauty level go in a Bundle under the shared keys, posted with code 22.
     */
    public void setVideoMode(int filterMode,int beautyLevel) {
        if(renderThread != null){
            Message msg = Message.obtain();
            msg.what = 22;
            Bundle bundle = new Bundle();
            bundle.putInt(FILE_FILTER_MODE,filterMode);
            bundle.putInt(BEAUTY_LEVEL,beautyLevel);
            msg.setData(bundle);
            renderThread.sendMessage(msg);
        }
    }
    public void setVideoSize(int width,int height){
        if(renderThread != null){
            renderThread.setVideoSize(width,height);
        }
    }
    /**
     * The logo resource is carried under the FILE_FILTER_MODE key and the type under BEAUTY_LEVEL.
     * A receiver must read them from those keys.
     */
    public void setLogoMode(int logoResource,int type) {
        if(renderThread != null){
            Message msg = Message.obtain();
            msg.what = 33;
            Bundle bundle = new Bundle();
            bundle.putInt(FILE_FILTER_MODE,logoResource);
            bundle.putInt(BEAUTY_LEVEL,type);
            msg.setData(bundle);
            renderThread.sendMessage(msg);
        }
    }
    /**
     * The two offsets are passed straight to the render thread's setSurfaceSize.
     */
    public void setRenderOffset(int horizontalOffset,int verticalOffset) {
        if(renderThread != null){
            renderThread.setSurfaceSize(horizontalOffset,verticalOffset);
        }
    }

    /**
     * Returns null while there is no render thread, so callers must check before using it as a
     * decoder output.
     */
    public Surface getVideoDecodeSurface() {
        if (renderThread == null) {
            return null;
        }
        return renderThread.getVideoDecodeSurface2();
    }

    public void playWhenReady() {
        readyToPlay = true;
    }

    public void setOnPrepareMediaCallback(IOnPrepareMediaCallback onPrepareMediaCallback) {
        renderThread.setOnPrepareMediaCallback(onPrepareMediaCallback);
    }

    public void setOnGestureListener(IGestureListener gestureListener) {
        renderThread.setGestureListener(gestureListener);
    }
    public void setSaveFileListener(ISaveFileListener saveFileListener){
        renderThread.setSaveFileListener(saveFileListener);
    }

    public void setImageListener(ILoadImageListener imageListener){
        renderThread.setLoadImageListener(imageListener);
    }

    /**
     * Posts code 3 first. The sensor is then registered only in a motion mode.
     */
    public void onResume() {
        Message msg = Message.obtain();
        msg.what = 3;
        renderThread.sendMessage(msg);
        if(mInteractiveMode == INTERACTIVE_MODE_MOTION_WITH_TOUCH
                || mInteractiveMode == INTERACTIVE_MODE_MOTION){
            registerSensor();
        }
    }

    /**
     * Posts code 21, then releases the sensor in motion modes, mirroring onResume.
     */
    public void onPause() {
        Message msg = Message.obtain();
        msg.what = 21;
        renderThread.sendMessage(msg);
        if(mInteractiveMode == INTERACTIVE_MODE_MOTION_WITH_TOUCH
                || mInteractiveMode == INTERACTIVE_MODE_MOTION){
            unregisterSensor();
        }
    }

    /**
     * The render thread is marked as having a destroyed texture before its frame callback is
     * removed and command 4 is sent. Choreographer.getInstance() returns the calling thread's
     * instance, so the removal only affects a callback posted on this thread.
     */
    public void releaseResources() {
        renderThread.setTextureDestroyed(true);
        Choreographer.getInstance().removeFrameCallback(renderThread.frameCallback);
        renderThread.sendCommand(4);
    }

    private RenderThread renderThread;

    /**
     * Sensor readings are passed unchanged to the render thread. Accuracy changes are ignored.
     */
    private SensorEventListener sensorListener = new SensorEventListener() {
        @Override
        public void onSensorChanged(SensorEvent sensorEvent) {
            if (renderThread == null) {
                return;
            }
            renderThread.onSensorChanged(sensorEvent);
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int i) {
        }
    };

    private boolean readyToPlay;

    /**
     * If the device has no rotation-vector sensor, this logs an error and returns without setting
     * the flag, so a later call tries again. On success, code 8 with arg1 1 tells the render
     * thread that motion input is on.
     */
    public void registerSensor() {
        if(mSensorRegistered){
            return;
        }
        if (renderThread == null) {
            return;
        }
        Context context = getContext();
        SensorManager sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        Sensor rotationVector = sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);
        if (rotationVector == null) {
            Log.e(TAG, "TYPE_ROTATION_VECTOR sensor not support!");
            return;
        }
        sensorManager.registerListener(sensorListener, rotationVector, SensorManager.SENSOR_DELAY_GAME);
        Message motion_msg = Message.obtain();
        motion_msg.what = 8;
        motion_msg.arg1 = 1;
        renderThread.sendMessage(motion_msg);
        mSensorRegistered = true;
    }

    /**
     * Unregisters from SensorManager, sends code 8 with arg1 -1, and then clears the flag.
     */
    public void unregisterSensor() {

        if (!mSensorRegistered) {
            return;
        }
        if (renderThread == null) {
            return;
        }

        Context context = getContext();
        SensorManager sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        sensorManager.unregisterListener(sensorListener);
        Message motion_msg = Message.obtain();
        motion_msg.what = 8;
        motion_msg.arg1 = -1;
        renderThread.sendMessage(motion_msg);
        mSensorRegistered = false;
    }

    /**
     * Only unregisters from SensorManager. It posts no message and leaves mSensorRegistered as it
     * is.
     */
    public void onDestroy() {
        if (mSensorRegistered) {
            Context context = getContext();
            SensorManager sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
            sensorManager.unregisterListener(sensorListener);
        }

    }
    /**
     * className is the resource type passed to getIdentifier. The lookup uses the app's own
     * package and returns 0 when no resource matches.
     */
    public static int getIdByName(Context context, String className, String resName) {
        String packageName = context.getPackageName();

        int id = context.getResources().getIdentifier(resName, className, packageName);
        Log.d(TAG,"packageName=" + packageName+",className=" + className+",resName=" + resName+",id=" + id);

        return id;
    }
    /**
     * The target path and the name prefix go in a Bundle with code 24, and the render thread does
     * the writing.
     */
    public void save(String path,String filterNamePrefix){
        if(renderThread != null){
            Message msg = Message.obtain();
            msg.what = 24;

            Bundle bundle = new Bundle();
            bundle.putString(FILE_PATH,path);
            bundle.putString(FILTER_FOLD,filterNamePrefix);
            msg.setData(bundle);
            renderThread.sendMessage(msg);
        }
    }

}
