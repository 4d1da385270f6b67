/*
 * Lets the user pick an audio file from the results of a media directory scan, plays a preview
 * when a row is tapped, and returns the chosen file as the result's data URI. Scanner callbacks
 * post messages to mHandler. mHandler appends each found path to mMusicFileList, the list shared
 * with the adapter, and switches the progress menu item on or off. A tap highlights the row,
 * records mMixAudioFile and calls playOrPauseMusic. The OK button returns RESULT_OK with that
 * file, and Cancel finishes without setting a result. The player is released in onPause, and the
 * scanner is detached in onDestroy.
 */
package com.privaria.gallery;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ListView;
import android.widget.TextView;

import com.qantik.astro.R;
import com.pelvevan.vpailib.vpaiinterface.MediaDirScanner;
import com.privaria.Config;
import com.privaria.VPaiApplication;

import java.io.IOException;
import java.util.ArrayList;

public class MusicScanerActivity extends Activity{
	private static final String TAG = "CarSvc_MusicScanerActivity";
	private static final int MSG_ADD_NEW_PATH = 1, MSG_START_LOADING = 2, MSG_STOP_LOADING = 3;
	
	private ListView mListView;
	private MusicItemAdaper mMusicItemAdaper;
	private ArrayList<AudioFile> mMusicFileList = new ArrayList<AudioFile>(); 
	private MediaPlayer mMusicPlayer;
	/**
	 * The file tapped most recently. OK returns this file, and it stays set even while playback is
	 * paused.
	 */
	private AudioFile mMixAudioFile = null;
	/**
	 * The file that is actually playing, or null when nothing plays. A second tap on the same file
	 * is detected by comparing against it.
	 */
	private AudioFile mCurrentPlayAudioFile = null;

	private MenuItem mProgressMenu = null;
	/**
	 * Kept so that onCreateOptionsMenu, which can run after scanning has started, shows the
	 * current state.
	 */
	private boolean mMusicLoading = false;
	
	/**
	 * Created in a field initializer, so it is bound to the thread that builds the activity. The
	 * list and the adapter are changed only here, whatever thread the scanner calls back on.
	 */
	private Handler mHandler = new Handler(){
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case MSG_ADD_NEW_PATH:
				String str = (String)msg.obj;
				mMusicFileList.add(new AudioFile(str));
				mMusicItemAdaper.notifyDataSetChanged();
				break;
			case MSG_START_LOADING:
				mMusicLoading = true;
				setLoadingState(mMusicLoading);
				break;
			case MSG_STOP_LOADING:
				mMusicLoading = false;
				setLoadingState(mMusicLoading);
				break;	
			default:
				break;
			}
		};
	};
	private MediaDirScanner.Callback mMediaScannerCallback = new MediaDirScanner.Callback() {

		@Override
		public void onNewMediaFolder() {
			Log.i(TAG, "onNewMediaFolder");
		}

		@Override
		public void onNewMediaFile(String str, int id) {
			Log.i(TAG, "onNewMediaFile:str = " + str + " ,id = " + id);
			// obtainMessage stores the path in msg.obj, which the MSG_ADD_NEW_PATH case casts back
			// to String.
			Message msg = mHandler.obtainMessage(MSG_ADD_NEW_PATH, str);
			mHandler.sendMessage(msg);
		}

		@Override
		public void onScanFinished() {
			Log.i(TAG, "onScanFinished");
			mHandler.sendEmptyMessage(MSG_STOP_LOADING);
		}

		@Override
		public void onScanStart() {
			Log.i(TAG, "onScanStart");
			mHandler.sendEmptyMessage(MSG_START_LOADING);
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_music_scaner);
		Config.getInstance().applyOrientation(this);
		ActionBar actionBar = getActionBar();
		if(actionBar != null){
			actionBar.setBackgroundDrawable(getResources().getDrawable(R.drawable.action_bar));
			setActionBarMidtitleAndUpIndicator(getString(R.string.music_scaner), R.drawable.btn_back);
		}
		mListView = (ListView) findViewById(R.id.music_scan_listview);
		mMusicItemAdaper = new MusicItemAdaper(mMusicFileList, this);
		// An empty path matches no row, so nothing is highlighted at first.
		mMusicItemAdaper.setCurrent("");
		mListView.setAdapter(mMusicItemAdaper);
		
		mListView.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				AudioFile currentMusicFile = (AudioFile) mMusicItemAdaper.getItem(position);
				mMusicItemAdaper.setCurrent(currentMusicFile.getAbsolutePath());
				mMixAudioFile = currentMusicFile;
				playOrPauseMusic(mMixAudioFile);
			}
		});
		findViewById(R.id.music_scan_ok).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mMixAudioFile == null) {
					VPaiApplication.showToast(R.string.no_select_music);
				} else {
					Intent intent = new Intent();
					intent.setData(Uri.fromFile(mMixAudioFile));
					setResult(Activity.RESULT_OK, intent);
					finish();
				}
			}
		});
		findViewById(R.id.music_scan_cancel).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		// Starts only after the adapter is attached, so the first results already have a list to
		// appear in.
		MediaDirScanner.startMediaDirScanReq(mMediaScannerCallback);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Unregisters before destroying the scanner, so no more messages are posted to a finished
		// activity.
		MediaDirScanner.unregisterCallback(mMediaScannerCallback);
		MediaDirScanner.onDestroy();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// Frees the player when the activity leaves the foreground. Clearing mCurrentPlayAudioFile
		// means the next tap on the same file starts it again instead of pausing it.
		if (mMusicPlayer != null) {
			mMusicPlayer.stop();
			mMusicPlayer.release();
			mMusicPlayer = null;
			mCurrentPlayAudioFile = null;
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.music_scan, menu);
		mProgressMenu = menu.findItem(R.id.refresh_loading);
		// Replays loading state that may have arrived before the menu existed.
		setLoadingState(mMusicLoading);
		return true;
	}
	
	@Override 
	public boolean onOptionsItemSelected(MenuItem item){
		if(item.getItemId() == android.R.id.home)
			onBackPressed();
		return true;
	}
	
	private void setLoadingState(boolean isLoading) {
		// mProgressMenu stays null until the menu is created. Until then, only mMusicLoading
		// records the state.
		if (mProgressMenu != null) {
			if (isLoading) {
				mProgressMenu
						.setActionView(R.layout.actionbar_indeterminate_progress);
				mProgressMenu.setVisible(true);
			} else {
				mProgressMenu.setVisible(false);
				mProgressMenu.setActionView(null);
			}
		}
	}

	private void setActionBarMidtitleAndUpIndicator(String title, int id) {
		ActionBar actionbar = getActionBar();
		if (actionbar != null) {
			actionbar.setDisplayHomeAsUpEnabled(true);
			// setHomeAsUpIndicator is available only from API 18.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
				actionbar.setHomeAsUpIndicator(id);
			}
			// Hides the built-in title text and shows a centered white TextView as the custom view
			// instead.
			actionbar.setTitle(null);
			actionbar.setDisplayShowTitleEnabled(true);
			actionbar.setDisplayShowHomeEnabled(false);
			TextView myTitleText = new TextView(this);
			myTitleText.setText(title);
			myTitleText.setTextColor(Color.WHITE);
			myTitleText.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources()
					.getDimension(R.dimen.title_size));
			ActionBar.LayoutParams layout = new ActionBar.LayoutParams(
					ActionBar.LayoutParams.WRAP_CONTENT,
					ActionBar.LayoutParams.WRAP_CONTENT, Gravity.CENTER);
			actionbar.setCustomView(myTitleText, layout);
			actionbar.setDisplayShowCustomEnabled(true);
		}
	}
	
	private void playOrPauseMusic(final AudioFile audioFile) {
		// A null file pauses any playback and clears the playing marker without touching
		// mMixAudioFile.
		if (audioFile == null) {
			if (mMusicPlayer != null) {
				mMusicPlayer.pause();
				mCurrentPlayAudioFile = null;
			}
			return;
		}
		if (mMusicPlayer == null) {
			mMusicPlayer = new MediaPlayer();
			// Listeners are attached once, when the player is created. onPrepared starts
			// mMixAudioFile, which is the file tapped last.
			mMusicPlayer.setOnPreparedListener(new OnPreparedListener() {
				@Override
				public void onPrepared(MediaPlayer mp) {
					mMusicPlayer.start();
					mCurrentPlayAudioFile = mMixAudioFile;
				}
			});
			mMusicPlayer.setOnCompletionListener(new OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer mp) {
					mCurrentPlayAudioFile = null;
				}
			});
		} else {
			// Tapping the playing file again pauses it. For example, tap A and it plays, tap A
			// again and it pauses with the marker cleared, tap A a third time and it is reset and
			// prepared again from the start.
			if (mCurrentPlayAudioFile != null
					&& mCurrentPlayAudioFile.getAbsolutePath().equals(
							audioFile.getAbsolutePath())) {
				mMusicPlayer.pause();
				mCurrentPlayAudioFile = null;
				return;
			}
			// reset returns the player to the idle state, which setDataSource requires.
			mMusicPlayer.reset();
		}
		try {
			mMusicPlayer.setDataSource(audioFile.getAbsolutePath());
			// Returns without waiting. Playback begins in onPrepared once preparation finishes.
			mMusicPlayer.prepareAsync();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (SecurityException e) {
			e.printStackTrace();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
