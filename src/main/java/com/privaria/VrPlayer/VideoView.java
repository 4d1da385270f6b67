/*
 * Hosts a SphericalMediaPlayer from an inflated layout and hands its decode surface to a
 * VrMediaPlayer. The surface arrives through onPrepareMedia and is cleared when the texture is
 * destroyed; startVideo opens and prepares the player and attaches the surface if it is already
 * known, so the two can happen in either order. Display, projection, filter and offset settings go
 * straight to the spherical view, while lifecycle calls go to both players.
 */
package com.privaria.VrPlayer;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.net.Uri;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.TextureView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.qantik.astro.R;
import com.pelvevan.vpailib.vpaiinterface.IGestureListener;
import com.pelvevan.vpailib.vpaiinterface.IOnPrepareMediaCallback;
import com.pelvevan.vpailib.vpaiinterface.SphericalMediaPlayer;
import com.privaria.Config;
import com.privaria.device.MediaPortConn;

public class VideoView extends RelativeLayout {
    private static final String TAG = "Vpai_VideoView";
    private final VrMediaPlayer mVrMediaPlayer = new VrMediaPlayer();
    private SphericalMediaPlayer mSphericalMediaPlayer;
    private Surface mSurface = null;
    public ProgressBar mProgressBar = null;

    public VideoView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }

    public VideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public VideoView(Context context) {
        super(context);
        initView();
    }


    /**
     * Inflates into this view, so R.layout.videoview must contain the progress and spherical
     * player ids; the progress bar starts hidden.
     */
    private void initView() {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService
                (Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.videoview, this);
        mProgressBar = (ProgressBar) findViewById(R.id.progress);
        mProgressBar.setVisibility(INVISIBLE);
        initSphericalMediaPlayer();
    }

    private void initSphericalMediaPlayer() {
        mSphericalMediaPlayer = (SphericalMediaPlayer)findViewById(R.id.spherical_media_player);
        mSphericalMediaPlayer.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
            @Override
            public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height) {
                Log.d(TAG, "onSurfaceTextureAvailable()");
                // Initial modes come from the Config singleton, with the retry count passed as the
                // interactive level.
                mSphericalMediaPlayer.surfaceAvailable(surfaceTexture, width, height, 0);
                mSphericalMediaPlayer.setInteractiveMode(Config.getInstance().getRetryCount());

                int scrollPosition = Config.getInstance().getScrollPosition();
                // Scroll position 0 keeps projection mode 0; any other value is shifted up by one,
                // e.g. 2 becomes 3.
                int  projectionMode = scrollPosition == 0 ? 0 : scrollPosition + 1;
                mSphericalMediaPlayer.setVideoMode(projectionMode,Config.getInstance().getSelectedIndex());
            }

            @Override
            public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int width, int height) {
                mSphericalMediaPlayer.updatePending(width, height);
            }

            @Override
            public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
                Log.d(TAG, "onSurfaceTextureDestroyed()");
                // Detaches the decode surface from the media player; returning false tells
                // TextureView not to release the SurfaceTexture itself.
                mSphericalMediaPlayer.releaseResources();
                mSurface = null;
                mVrMediaPlayer.setSurface(null);
                return false;
            }

            @Override
            public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {

            }
        });
        mSphericalMediaPlayer.setOnPrepareMediaCallback(new IOnPrepareMediaCallback() {
            @Override
            public void onPrepareMedia() {
                Log.d(TAG, "onPrepareMedia()");
                // The decode surface exists only once the spherical player prepares media; it is
                // kept so a later startVideo can attach it too.
                mSurface = mSphericalMediaPlayer.getVideoDecodeSurface();
                mVrMediaPlayer.setSurface(mSurface);
            }
        });
    }

    public void setOnGestureListener(IGestureListener listener) {
        if (mSphericalMediaPlayer != null) {
            mSphericalMediaPlayer.setOnGestureListener(listener);
        }
    }
    /**
     * Does nothing when both arguments are null; mediaPortConn is only checked and logged, and a
     * null uri passes null to openRemoteFile.
     */
    public void startVideo(Uri uri, MediaPortConn mediaPortConn) {
        if (uri != null || mediaPortConn != null) {
            String urlString = uri == null ? null : uri.toString();
            Log.d(TAG, "VideoView startVideo url=" + urlString + ",mediaPortConn=" + mediaPortConn);

            mVrMediaPlayer.openRemoteFile(urlString);
            mVrMediaPlayer.prepare();
            if (mSurface != null) {
                mVrMediaPlayer.setSurface(mSurface);
            }
        }
    }

    public VrMediaPlayer getPlayer(){
        return mVrMediaPlayer;
    }

    /**
     * Resume reaches the media player before the view, while onPause below reaches the view first
     * and onDestroy the media player first.
     */
    public void onResume() {
        mVrMediaPlayer.onResume();
        mSphericalMediaPlayer.onResume();
    }


    public void onPause() {
        mSphericalMediaPlayer.onPause();
        mVrMediaPlayer.onPause();
    }

    public void onDestroy() {
        mVrMediaPlayer.onDestroy();
        mSphericalMediaPlayer.onDestroy();
    }

    public int getDisplayMode() {
        return  mSphericalMediaPlayer.getDisplayMode();
    }

    /**
     * The setters skip the call when the spherical player is null.
     */
    public void setDisplayMode(int mode) {
        if (mSphericalMediaPlayer != null) {
            mSphericalMediaPlayer.setDisplayMode(mode);
        }
    }

    public void setInteractiveMode(int level) {
        if (mSphericalMediaPlayer != null) {
            mSphericalMediaPlayer.setInteractiveMode(level);
        }
    }


    public void setProjectionMode(int projectionMode) {
        Log.d(TAG, "setProjectionMode() projectionMode="+projectionMode);
        if (mSphericalMediaPlayer != null) {
            mSphericalMediaPlayer.setProjectionMode(projectionMode);
        }
    }

    public void setFilterMode(int projectionMode,int filterIndex) {
        if (mSphericalMediaPlayer != null) {
            mSphericalMediaPlayer.setVideoMode(projectionMode,filterIndex);
        }
    }

    public void setRenderOffset(int x, int y) {
        if (mSphericalMediaPlayer != null) {
            mSphericalMediaPlayer.setRenderOffset(x, y);
        }
    }
}
