/*
 * Shows a post's first attachment in a VPaiPhotoView, handing it the URL and a Handler tied to the
 * main looper. The activity's lifecycle is passed on to the view: onResume2 and onPause2 on resume
 * and pause, releasePlayer on destroy. The post extra must carry at least one attachment.
 */
package com.privaria.community;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.view.Window;

import com.qantik.astro.R;
import com.pelvevan.vpaicloud.community.respond.Post;
import com.privaria.Config;
import com.privaria.util.UIUtils;
import com.privaria.vpaiphoto.VPaiPhotoView;

/**
 * Full-screen 360° view of a community post's photo: the first attachment of the post passed in
 * the "post" extra.
 */
public class PhotoSpaceActivity extends Activity implements VPaiPhotoView.ProjectModeListener {

	private VPaiPhotoView photoView;
	private Handler handler = new Handler();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		UIUtils.fullScreen(this);
		// Applied before setContentView so the layout is built in the configured orientation.
		Config.getInstance().applyOrientation(this);
		setContentView(R.layout.activity_photo_space);

		Post post = (Post) getIntent().getSerializableExtra("post");
		photoView = (VPaiPhotoView) findViewById(R.id.photo_space_view);
		photoView.setImageUrl(post.atts[0].url, handler);
		photoView.setProjectModeChangeListener(this);
	}

	/**
	 * Projection mode changes are not acted on here.
	 */
	@Override
	public void showSphericalMediaPlayerMode(int currMode) {
	}

	@Override
	protected void onResume() {
		super.onResume();
		photoView.onResume2();
	}

	@Override
	protected void onPause() {
		super.onPause();
		photoView.onPause2();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		photoView.releasePlayer();
	}
}
