package com.privaria.community;

import android.app.Activity;
import android.os.Bundle;
import android.view.Window;

import com.qantik.astro.R;
import com.pelvevan.vpaicloud.community.respond.Post;
import com.privaria.Config;
import com.privaria.util.UIUtils;
import com.privaria.vpaiphoto.VPaiPhotoView;
import com.privaria.vpaiphoto.VPaiVideoView;

/**
 * Full-screen 360° player of a community post's video: the first attachment of the post passed in
 * the "post" extra, played by VPaiVideoView.loadPost.
 */
public class VideoSpaceActivity extends Activity {

	private VPaiVideoView videoView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		UIUtils.fullScreen(this);
		Config.getInstance().applyOrientation(this);
		setContentView(R.layout.activity_video_space);

		Post post = (Post) getIntent().getSerializableExtra("post");
		videoView = (VPaiVideoView) findViewById(R.id.video_space_view);
		// The player shows the first attachment of this post.
		videoView.loadPost(post);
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
		// The player's playback and rendering follow the activity's pause, resume and destroy.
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

	/**
	 * Back first leaves VR mode; only a second press closes the player.
	 */
	@Override
	public void onBackPressed() {
		if (videoView.inVrMode) {
			videoView.exitVr();
		} else {
			finish();
		}
	}
}
