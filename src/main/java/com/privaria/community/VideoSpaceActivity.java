package com.privaria.community;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.view.Window;
import android.widget.MediaController;
import android.widget.VideoView;

import com.qantik.astro.R;
import com.pelvevan.vpaicloud.community.respond.Post;
import com.privaria.Config;
import com.privaria.util.UIUtils;

/**
 * Full-screen player of a community post's video: the first attachment of the post passed in the
 * "post" extra.
 */
public class VideoSpaceActivity extends Activity {

	private VideoView videoView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		UIUtils.fullScreen(this);
		Config.getInstance().applyOrientation(this);
		setContentView(R.layout.activity_video_space);

		Post post = (Post) getIntent().getSerializableExtra("post");
		videoView = (VideoView) findViewById(R.id.video_space_view);
		videoView.setMediaController(new MediaController(this));
		videoView.setVideoURI(Uri.parse(post.atts[0].url));
		videoView.start();
	}

	@Override
	protected void onPause() {
		super.onPause();
		videoView.pause();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		videoView.stopPlayback();
	}
}
