/*
 * Full-screen activity that plays one file in a VPaiVideoView. It reads the FileInfo from the
 * extra "fileinfo" and the flags "cloud_gallery_key" and "key_remote", both false when absent.
 * Pause, resume and destroy are forwarded to the view. Back first leaves VR mode, and a later back
 * press closes the activity.
 */
package com.privaria.gallery;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;

import com.qantik.astro.R;
import com.privaria.Config;
import com.privaria.util.UIUtils;
import com.privaria.vpaiphoto.VPaiPhotoView;
import com.privaria.vpaiphoto.VPaiVideoView;

public class VideoActivity extends Activity {
	
	public static final String TAG = "Vpai_VPaiVideoActivity";
	
	private VPaiVideoView videoView;


	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// requestWindowFeature has to come before setContentView, or the framework throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		UIUtils.fullScreen(this);
		Config.getInstance().applyOrientation(this);
		
		setContentView(R.layout.activity_vpai_video);
		
		Intent intent = getIntent();
		FileInfo fileInfo = (FileInfo)intent.getSerializableExtra("fileinfo");
		boolean cloud = intent.getBooleanExtra("cloud_gallery_key", false);
		boolean keyremote = intent.getBooleanExtra("key_remote", false);
		videoView = (VPaiVideoView)findViewById(R.id.VPaiVideoView);
		videoView.loadFile(fileInfo, cloud, keyremote);
		videoView.setActivity(this);
		videoView.setProjectModeChangeListener(new VPaiPhotoView.ProjectModeListener() {
			
			@Override
			public void showSphericalMediaPlayerMode(int currMode) {
								
			}
		});

		
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		videoView.onPause3();
		
	}
	
	@Override
	protected void onResume() {
		super.onResume();	
		videoView.onResume3();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		videoView.onDestroy();

	}
	
	public void onBackPressed() {
		if(videoView.inVrMode){
			videoView.exitVr();
		}else{
		finish();
		}
	}
	
}
