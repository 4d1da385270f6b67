/*
 * Shows a photo inside a spherical media player view, loaded either from a URL through Picasso,
 * with this view acting as the Picasso Target, or from a local file. setImageUrl or setImageFile
 * must come first: they store the source and a Handler and register the player callbacks, and when
 * the player reports it is prepared the view posts loadLocalFile or reloadImage to that Handler.
 * Download progress drives the progress wheel and percent text, a failed download shows a tappable
 * reload layout, and photoLoadStatus records the outcome. onPause2 and onResume2 decide whether
 * prepare events and finished downloads are applied.
 */
package com.privaria.vpaiphoto;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.TextureView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.qantik.astro.R;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;
import com.pelvevan.vpailib.database.FilterData;
import com.pelvevan.vpailib.vpaiinterface.IGestureListener;
import com.pelvevan.vpailib.vpaiinterface.ILoadImageListener;
import com.pelvevan.vpailib.vpaiinterface.IOnPrepareMediaCallback;
import com.pelvevan.vpailib.vpaiinterface.ISaveFileListener;
import com.pelvevan.vpailib.vpaiinterface.SphericalMediaPlayer;
import com.pelvevan.vpailib.vpaiinterface.Utils;
import com.privaria.Config;
import com.privaria.VPaiApplication;
import com.privaria.community.views.ProgressWheel;
import com.privaria.util.Util;
import com.privaria.vpaiphoto.image.ImageLoader2;

import java.io.File;
import java.util.List;

public class VPaiPhotoView extends FrameLayout implements Target, IGestureListener {
    private static final String TAG = "Vpai_" + VPaiPhotoView.class
            .getSimpleName();
    private int loadAttempts;
    private RelativeLayout reloadLayout;
    private TextView percentText;
    private ProgressWheel progressWheel;
    private SphericalMediaPlayer mediaPlayer;
    private Handler handler;
    private String imageUrl;
    private File imageFile;
    private ProjectModeListener projectModeListener;
    /**
     * Set by onPause2 and cleared by onResume2; while true, prepare callbacks are dropped and
     * finished downloads are not shown.
     */
    private boolean paused = false;
    /**
     * Makes the first onResume2 skip the reload, leaving the initial load to the prepare callback.
     */
    private boolean firstResume = true;
    /**
     * Cleared only by disableBitmapMode; it decides whether loadLocalFile restores stored filter
     * values and decodes the file here, or hands a path to the player.
     */
    private boolean bitmapMode = true;
    public enum PhotoLoadStatus{
        STATUS_OK,STATUS_FAIL,STATUS_LOAD,STATUS_NO_NET
    }
    /**
     * Starts as STATUS_LOAD and changes only in the Picasso callbacks, so local-file loads never
     * update it.
     */
    public PhotoLoadStatus photoLoadStatus=PhotoLoadStatus.STATUS_LOAD;
    private OnClickListener clickListener;

    public VPaiPhotoView(Context context) {
        super(context);
        initViews();
    }

    public VPaiPhotoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public VPaiPhotoView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }
    public SphericalMediaPlayer getMediaPlayer(){
        return mediaPlayer;
    }
    private void initViews() {

        setKeepScreenOn(true);
        LayoutInflater layoutInflater = (LayoutInflater) getContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Inflating with this view as root attaches the layout's children directly to this
        // FrameLayout, so the findViewById calls below search inside it.
        View view = layoutInflater.inflate(R.layout.vpai_photo_view, this);

        progressWheel = (ProgressWheel) view.findViewById(R.id.progress_wheel);
        percentText = (TextView) view.findViewById(R.id.percent_tv);
        reloadLayout = (RelativeLayout) view
                .findViewById(R.id.rl_vpai_photo_view_reload);
        mediaPlayer = (SphericalMediaPlayer) view
                .findViewById(R.id.vpai_photo_view_spherical_media_player);

        // Tapping the reload layout retries the URL download; the layout becomes visible only in
        // onBitmapFailed.
        reloadLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                reloadImage();
            }
        });

    }

    /**
     * Must run before the player fires its surface and prepare events, since the callbacks are
     * registered here; loadImage2 later needs a non-null handler.
     */
    public void setImageUrl(String url, Handler handler) {
        Log.d(TAG, "VPaiPhotoView:url:" + url);
        this.imageUrl = url;
        this.handler = handler;
        initPlayerCallbacks();
    }

    /**
     * Hides the progress indicators because a local file shows no download progress; file must be
     * non-null, since its path is logged first.
     */
    public void setImageFile(File file, Handler handler) {
        Log.d(TAG, "VPaiPhotoView:file:" + file.getAbsolutePath().toString());
        this.imageFile = file;
        this.handler = handler;
        percentText.setVisibility(GONE);
        progressWheel.setVisibility(GONE);
        initPlayerCallbacks();
    }

    /**
     * Each call registers fresh anonymous listeners that read the current fields, replacing any
     * set earlier.
     */
    private void initPlayerCallbacks() {
        // TextureView surface listener
        mediaPlayer
                .setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
                    @Override
                    public void onSurfaceTextureAvailable(SurfaceTexture surface,
                                                          int width, int height) {
                        Log.d(TAG, "onSurfaceTextureAvailable()");
                        // The player gets the surface first and is then configured with
                        // interactive, projection and display modes read from the shared Config
                        // singleton, in that order.
                        mediaPlayer.surfaceAvailable(surface, width, height, 1);
                        mediaPlayer.setInteractiveMode(Config.getInstance()
                                .getRetryCount());
                        mediaPlayer.setProjectionMode(Config.getInstance()
                                .getPageIndex());
                        mediaPlayer.setDisplayMode(Config.getInstance()
                                .getRequestCode());
                    }

                    @Override
                    public void onSurfaceTextureSizeChanged(
                            SurfaceTexture surface, int width, int height) {
                        Log.d(TAG, "onSurfaceTextureSizeChanged()");
                        mediaPlayer.updatePending(width, height);
                    }

                    @Override
                    public boolean onSurfaceTextureDestroyed(
                            SurfaceTexture surface) {
                        Log.d(TAG, "onSurfaceTextureDestroyed()");
                        mediaPlayer.releaseResources();
                        // Returning false means TextureView does not release the SurfaceTexture
                        // itself after this callback.
                        return false;
                    }

                    @Override
                    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
                    }
                });

        // On prepare callback
        mediaPlayer.setOnPrepareMediaCallback(new IOnPrepareMediaCallback() {

            @Override
            public void onPrepareMedia() {
                Log.d(TAG, "onPrepareMedia()");
                // A prepare event that arrives while paused or before any handler is set is
                // dropped; only onResume2 starts a later load, and only for a URL.
                if (handler == null || paused) {
                    return;
                }
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // A local file takes priority when both a file and a URL have been set.
                        if (imageFile != null) {
                            loadLocalFile();
                        } else {
                            reloadImage();
                        }
                    }
                });
            }
        });

        // Gesture
        mediaPlayer.setOnGestureListener(this);

        // save listener
        mediaPlayer.setSaveFileListener(new ISaveFileListener() {
            // Save and image-load events are forwarded only as bare message codes; nothing is sent
            // while no handler is set.
            @Override
            public void endSave(int status, int errorCode) {
                if (handler != null) {
                    handler.sendEmptyMessage(279);
                }
            }

            @Override
            public void startSave() {
                if (handler != null) {
                    handler.sendEmptyMessage(288);
                }
            }
        });

        // Load image
        mediaPlayer.setImageListener(new ILoadImageListener() {
            @Override
            public void startLoadImage() {
                if (handler != null) {
                    handler.sendEmptyMessage(291);
                }
            }

            @Override
            public void endLoadImage() {
                if (handler != null) {
                    handler.sendEmptyMessage(290);
                }
            }
        });
    }

    /**
     * Only replaces the file; unlike setImageFile it registers no callbacks and sets no handler.
     */
    public void setFile(File file) {
        this.imageFile = file;
    }

    /**
     * Builds a lookup name from Config.originalDir and the file's name and queries FilterData with
     * it; in bitmap mode the first two results become Config's scroll position and selected index,
     * or both reset to 0 when the query returns nothing.
     */
    private void loadLocalFile() {
        String logo_name = "";
        FilterData mFilterData = FilterData.getInstance(getContext());

        String mFilePath = imageFile.getPath();
        logo_name = Config.originalDir + "/" + imageFile.getName();
        // Names that Config treats as 3D lose their last eight characters and get .jpg appended,
        // so both the lookup and the existence check below use that .jpg name.
        if (Config.getInstance().is3DFileName(logo_name)) {
            logo_name = logo_name.substring(0,
                    logo_name.length() - 8) + ".jpg";
        }

        List<Integer> mFilterInfo = mFilterData.query(logo_name);
        if (bitmapMode) {
            // A non-empty result is read at indexes 0 and 1, so a stored entry is expected to hold
            // at least two values.
            if (mFilterInfo.size() > 0) {
                Config.getInstance().setScrollPosition(mFilterInfo.get(0));
                Config.getInstance().setSelectedIndex(mFilterInfo.get(1));
            } else {
                Config.getInstance().setScrollPosition(0);
                Config.getInstance().setSelectedIndex(0);
            }
        }

        File f = new File(logo_name);
        // Outside bitmap mode the name under originalDir is loaded when that file exists;
        // otherwise, and always in bitmap mode, the selected file's own path is used.
        if (!bitmapMode && f.exists()) {
            loadImage2(logo_name, bitmapMode);
        } else {
            loadImage2(mFilePath, bitmapMode);
        }
    }

    public void reloadImage() {
        reloadLayout.setVisibility(GONE);
        percentText.setVisibility(VISIBLE);
        progressWheel.setVisibility(VISIBLE);
        if (!TextUtils.isEmpty(imageUrl)) {
            ImageLoader2.loadWithProgress(imageUrl, this, getContext(), progressWheel,
                    percentText);
        }
    }

    public void loadImage2(String path, boolean local) {
        // Removing before sending leaves at most one pending 289 message in the queue.
        handler.removeMessages(289);
        handler.sendEmptyMessage(289);

        // In local mode the file is decoded here and the Config scroll position and index are
        // applied after the bitmap; otherwise the path and both values go to the player in one
        // call.
        if (local) {
            Log.d(TAG, "--------loadImage() mFilePath=" + path);
            if (path != null) {
                Bitmap bmp = Utils.makeBitmap(-1, Integer.MAX_VALUE, path);
                // A decode failure is only logged: nothing new is handed to the player and
                // photoLoadStatus is left unchanged.
                if (bmp == null) {
                    Log.d(TAG, "--------loadImage() bitmap == null");
                } else {
                    mediaPlayer.asPhoto(bmp);
                    mediaPlayer.setLogoMode(
                            Config.getInstance().getScrollPosition(),
                            Config.getInstance().getSelectedIndex());
                }
            }
        } else {
            mediaPlayer.asPhoto(path, Config
                    .getInstance().getScrollPosition(), Config.getInstance()
                    .getSelectedIndex());
        }
    }

    @Override
    public void onClick(MotionEvent motionEvent) {
        if(clickListener != null) {
            clickListener.onClick(this);
        }
    }

    @Override
    public void onProjectModeChange(int nMode) {
        // Modes 0, 1 and 2 are passed on unchanged and any other value becomes -1; a listener must
        // be set before the player reports a mode change.
        if (nMode == 0) {
            projectModeListener.showSphericalMediaPlayerMode(0);
        } else if (nMode == 1) {
            projectModeListener.showSphericalMediaPlayerMode(1);
        } else if (nMode == 2) {
            projectModeListener.showSphericalMediaPlayerMode(2);
        } else {
            projectModeListener.showSphericalMediaPlayerMode(-1);
        }

    }

    @Override
    public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
        percentText.setVisibility(GONE);
        progressWheel.setVisibility(GONE);
        loadAttempts = 0;
        if (!paused) {
            if (bitmap.isRecycled()) {
                Log.e(TAG,"onBitmapLoaded:bitmap.isRecycled");
                photoLoadStatus = PhotoLoadStatus.STATUS_FAIL;
            }else {
                Log.d(TAG, "onBitmapLoaded:" + bitmap);
                mediaPlayer.asPhoto(bitmap);
                photoLoadStatus = PhotoLoadStatus.STATUS_OK;
            }

        }
    }

    @Override
    public void onBitmapFailed(Drawable drawable) {
        reloadLayout.setVisibility(VISIBLE);
        percentText.setVisibility(GONE);
        progressWheel.setVisibility(GONE);

        if (Util.isNetworkAvailable(getContext())) {
            photoLoadStatus = PhotoLoadStatus.STATUS_FAIL;
        } else {
            VPaiApplication.showToast(R.string.error_network_not_available);
            photoLoadStatus = PhotoLoadStatus.STATUS_NO_NET;
        }
    }

    @Override
    public void onPrepareLoad(Drawable drawable) {
        photoLoadStatus = PhotoLoadStatus.STATUS_LOAD;
    }


    public void setProjectModeChangeListener(ProjectModeListener listener) {
        projectModeListener = listener;
    }

    public void releasePlayer() {
        if (mediaPlayer != null) {
            mediaPlayer.onDestroy();
        }
    }

    /**
     * Every resume after the first downloads a URL-backed image again, so a URL load is retried
     * after a pause; a file-backed view is not reloaded.
     */
    public void onResume2() {
        Log.d(TAG, "onResume()");
        paused = false;

        if (!firstResume && imageFile==null) {
            reloadImage();
        }
        firstResume = false;
    }

    /**
     * Has effect only on loadLocalFile calls made after it, since the flag is read there each
     * time.
     */
    public void disableBitmapMode() {
        bitmapMode = false;
    }
    public void onPause2() {
        Log.d(TAG, "onPause()");
        paused = true;
    }
    public PhotoLoadStatus getPhotoLoadStatus(){
        return photoLoadStatus;
    }

    /**
     * The listener is called from onClick when the player reports a click gesture, with this view
     * as the argument.
     */
    public void setOnMotionClickListener(OnClickListener listener) {
        clickListener = listener;
    }

    public interface ProjectModeListener {
        void showSphericalMediaPlayerMode(int mode);
    }
}
