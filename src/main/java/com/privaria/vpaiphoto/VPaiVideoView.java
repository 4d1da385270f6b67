/*
 * Plays a spherical video from local storage, a connected camera's storage, the cloud or a
 * community post, and surrounds it with a title bar, control bar, display-mode and filter panels,
 * and share, download and delete actions. loadFile or loadPost inflates the layout, works out the
 * URI and title, builds the players and then binds the views. On the spherical path, playback
 * starts only when the renderer's prepare-media callback supplies a decode surface and calls
 * startVideo. Progress ticks, duration, buffering, auto-hide and delete replies all pass through
 * one Handler, so UI updates stay on its thread. Display and interaction choices are kept in the
 * Config singleton and in preferences, and the renderer re-reads them whenever its surface
 * appears.
 */
package com.privaria.vpaiphoto;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v7.widget.LinearLayoutManager;
import android.text.Html;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.qantik.astro.R;
import com.pelvevan.stereoplayerlib.PanoStereoVideoPlayer;
import com.pelvevan.vpaicloud.community.request.StereoProcessReq;
import com.pelvevan.vpaicloud.community.respond.Post;
import com.pelvevan.vpaicloud.storage.CloudGalleryManager;
import com.pelvevan.vpailib.vpaiinterface.IGestureListener;
import com.pelvevan.vpailib.vpaiinterface.IOnPrepareMediaCallback;
import com.pelvevan.vpailib.vpaiinterface.SphericalMediaPlayer;
import com.privaria.AppConfig;
import com.privaria.Config;
import com.privaria.VPaiApplication;
import com.privaria.VrPlayer.VrMediaPlayer;
import com.privaria.broadcast.NotifyReceiver;
import com.privaria.camera.FilterPickView;
import com.privaria.camera.RemoteCameraConnectManager;
import com.privaria.camera.adapter.BeautyAdapter;
import com.privaria.camera.adapter.FilterAdapter;
import com.privaria.camera.animation.BarAnimation;
import com.privaria.camera.animation.FadeAnimation;
import com.privaria.cloud.CloudConfig;
import com.privaria.cloud.CloudService;
import com.privaria.community.views.ProgressWheel;
import com.privaria.community.views.dialog.FuncPopupWindow;
import com.privaria.device.DeviceMessage;
import com.privaria.device.VPaiDevice;
import com.privaria.gallery.EditVideoActivity;
import com.privaria.gallery.FileInfo;
import com.privaria.gallery.GalleryUtil;
import com.privaria.gallery.OrientationController;
import com.privaria.gallery.SharePopupWindow;
import com.privaria.gallery.SquareProgressBar;
import com.privaria.util.CaptureImage;
import com.privaria.util.DownloadTask;
import com.privaria.util.HttpDownloadManager;
import com.privaria.util.SocialShareUtil;
import com.privaria.util.Util;
import com.privaria.widget.DisplayModeSwitcher;
import com.privaria.widget.HorizontalImageText;
import com.privaria.widget.VPaiDialog;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * The view is its own listener for MediaPlayer prepared, buffering, info and error events, for
 * button clicks and seek bar drags, for renderer gestures such as taps and projection changes, and
 * for device message replies, so each of these callbacks works on the shared state fields below.
 */
public class VPaiVideoView extends RelativeLayout implements
		MediaPlayer.OnBufferingUpdateListener, MediaPlayer.OnErrorListener, MediaPlayer.OnInfoListener,
		MediaPlayer.OnPreparedListener, View.OnClickListener, SeekBar.OnSeekBarChangeListener,
		IGestureListener, DeviceMessage.DeviceMessageCallback {
	
	/**
	 * The constructors only pass through to RelativeLayout. No child views exist until loadFile or
	 * loadPost inflates the layout, so most methods must not be called before one of them has run.
	 */
	public VPaiVideoView(Context context) {
		super(context);
	}

	public VPaiVideoView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public VPaiVideoView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	protected View controlsBar;
	private View titleBar;
	private View systemBar;
	protected View modePanel;
	protected View pickerPanel;
	private SeekBar progressSeekBar;
	private TextView durationText;
	private TextView positionText;
	private ImageView playButton;
	private ImageView downloadButton;
	private ImageView deleteButton;
	private ImageView shareButton;
	private View reloadView;
	private Activity activity;

	protected ImageView settingButton;
	protected ImageView filterSettingButton;
	private HorizontalImageText touchModeView;
	private HorizontalImageText motionModeView;
	/**
	 * Holds three display-mode toggles. Index 0 (PLAY_DISPLAY_MODE_INDEX_PANORAM) changes the
	 * projection, index 1 (PLAY_DISPLAY_MODE_INDEX_VR) switches display code 102, and index 2
	 * switches display code 103 and has no named constant.
	 */
	private HorizontalImageText[] displayModeViews = new HorizontalImageText[3];
	protected DisplayModeSwitcher displayModeSwitcher;
	private GridView beautyGrid;
	private BeautyAdapter beautyAdapter;
	private RelativeLayout beautyPicker;
	private FilterPickView filterPickView;
	private FilterAdapter filterAdapter;
	private ProgressBar progressBar;

	private AlertDialog deleteDialog;
	private SquareProgressBar downloadProgressBar;
	private TextView downloadProgressText;
	private SharePopupWindow sharePopup;

	private ImageView functionButton;
	private FuncPopupWindow moreMenu;
	private ProgressWheel loadingWheel;
	private TextView percentText;

	private PanoStereoVideoPlayer panoPlayer;
	/**
	 * Decides, in every playback method, whether panoPlayer or the vrPlayer/sphericalPlayer pair
	 * is used. loadFile and loadPost set it to false before the players are built.
	 */
	private boolean usingPanoPlayer;

	private VPaiPhotoView.ProjectModeListener projectModeListener;

	private View rootView;

	/**
	 * Name used for remote and post items and sent in the camera delete request. The local branch
	 * of loadFile does not assign it.
	 */
	private String fileName;
	/**
	 * Bare name of a local video file. shareFile rebuilds the full path from it, and switchPano3D
	 * renames it together with fileInfo.path.
	 */
	private String localFileName;
	private FileInfo fileInfo;
	/**
	 * Source flags. isRemote is true when the URI scheme is not file, isCloud comes from the
	 * caller and is always true for posts, and isPost hides the title and system bars in
	 * initViews.
	 */
	private boolean isRemote  = false;
	private boolean isCloud = false;
	private boolean isPost = false;
	public boolean inVrMode = false; // vr效果开关是否开
	private String displayTitle = "";
	/**
	 * Byte size used by the free-space check before a download and passed on by shareFile.
	 */
	private long fileSize = 0;
	/**
	 * Highest loading percentage shown so far. The buffering handler only raises it, and it drops
	 * back to 0 on a load error, when buffering ends, or when startVideo runs again.
	 */
	private int processedPercent = 0;
	/**
	 * Seek bar position at the last buffering check. The next check uses it to measure how far
	 * playback moved in between.
	 */
	private int lastPlayProgress = 0;
	/**
	 * Set to 1 when fewer than 500 ms of the video remain. In that state a pause request rewinds
	 * to 0 instead of pausing, and updatePlayButton shows the play icon.
	 */
	private int playEndFlag = 0;
	/**
	 * Set once a duration is known. Before that, buffering updates are dropped, and a stopped
	 * player does not pin the seek bar to its end.
	 */
	private boolean prepared = false;
	private Uri videoUri;
	/**
	 * Decode surface taken from sphericalPlayer in onPrepareMedia. It stays null until the
	 * renderer asks for media, and while it is null startVideo leaves vrPlayer's surface unset.
	 */
	private Surface videoSurface = null;
	private VrMediaPlayer vrPlayer;

	private SphericalMediaPlayer sphericalPlayer;

	private NotifyReceiver eventHelper = new NotifyReceiver();
	private OrientationController orientationController = new OrientationController();

	/**
	 * Handler message codes. MSG_POSITION is a 1 s progress tick that re-posts itself.
	 * MSG_BUFFERING carries a buffered percentage in arg1, or -1 for a load error.
	 */
	private static final int MSG_POSITION = 0x110;
	private static final int MSG_DURATION = 0x111;
	private static final int MSG_DELETE_FILE_GET_RSP = 0x115;
	private static final int MSG_DELETE_TIMEOUT = 0x114;
	private static final int MSG_DISAPPEAR_NAVI = 0x116;
	private static final int MSG_BUFFERING = 0x117;

	private BarAnimation titleBarAnim;
	private BarAnimation systemBarAnim;
	private BarAnimation controlsBarAnim;
	private FadeAnimation fadeInModePanel;
	private FadeAnimation fadeOutModePanel;
	private FadeAnimation fadeInPickPanel;
	private FadeAnimation fadeOutPickPanel;

	/**
	 * False only while a camera-side delete is waiting for its reply, so the 20 s timeout reports
	 * failure only if no reply has cleared it.
	 */
	private boolean deleteReady = true;

	public VPaiPhotoView.PhotoLoadStatus loadStatus = VPaiPhotoView.PhotoLoadStatus.STATUS_LOAD;


	/**
	 * Entry point for a FileInfo; a null file returns before anything is inflated. Cloud and
	 * remote-storage files play from file.url and local files from their full path as a file URI.
	 * After that, the URI scheme, not the flags, decides isRemote.
	 */
	public void loadFile(final FileInfo file, boolean isCloud, boolean isRemoteStorage) {
		if(file == null){
			return;
		}
		rootView = ((LayoutInflater) getContext()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(
				R.layout.vpai_video_view, this);
		// Receives cloud delete results. Code 0 closes the screen, shows success and broadcasts
		// the removed name; code 2 hides the spinner and shows failure; other codes are ignored.
		// The receiver stays registered until onDestroy.
		eventHelper.register(getContext());
		eventHelper.setCallback(new NotifyReceiver.Callback2() {
			@Override
			public void run(Object... objs) {
				int ret = (Integer) objs[0];
				if(ret == 0) {
					finishActivity();
					VPaiApplication.showToast(R.string.tip_delete_success);
					NotifyReceiver.sendNotification(getContext(),
							0, fileInfo.name);
				} else if(ret == 2) {
					progressBar.setVisibility(View.INVISIBLE);
					VPaiApplication.showToast(R.string.tip_delete_fail);
				}
			}
		});

		if (isCloud) {
			videoUri = Uri.parse(file.url);
		} else if (isRemoteStorage) {
			videoUri = Uri.parse(file.url);
		} else {
			String fullPath = file.getFullPath();
			videoUri = Uri.fromFile(new File(fullPath));
			
		}
		Log.i("VPaiVideoView", "mIntentUri = "+ videoUri);

		if (videoUri == null) {
			finishActivity();
			return;
		}else{	
			fileInfo = file;
		Log.d("VPaiVideoView", "fileinfo:" + fileInfo.toString());	

		this.isCloud= isCloud;
		
		// Fallback title format for when the file name yields no date. Locale.US keeps the
		// formatted digits ASCII whatever the device locale.
		SimpleDateFormat spf = new SimpleDateFormat("yyyy/MM/dd HH:mm",Locale.US);
		usingPanoPlayer = false;
		// For a file URI, the path is recovered by stripping the scheme prefix, and the title
		// comes from the file name or, failing that, from the modification time.
		if (videoUri.getScheme().compareTo("file") == 0) { // 本地文件
			isRemote = false;
			String videoPath = videoUri.toString().replace("file://", "");
			File vFile = new File(videoPath);
			localFileName = vFile.getName();
			displayTitle = GalleryUtil.name2DateString(vFile.getName());
			if (displayTitle == null) {
				displayTitle = spf.format(new Date(file.modifytime));
			}
			fileSize = file.lsize;
			fileInfo.name = fileName;
			fileInfo.path = videoPath;
		} else { // 服务器文件
			isRemote = true;
			fileName = file.name;
			displayTitle = GalleryUtil.name2DateString(fileName);
			// If the name gives no title, a remote item falls back first to its modification time
			// when that is positive, and otherwise to the raw name.
			if (displayTitle == null) {
				long createTime = file.modifytime;
				if (createTime > 0) {
					displayTitle = spf.format(new Date(createTime));
				} else if (fileName != null) {
					displayTitle = fileName;
				}
			}
			fileInfo.url = videoUri.toString();
			fileInfo.name = fileName;
		}
		// A title containing a space becomes two HTML lines for Html.fromHtml in initViews; for
		// example "A B" becomes "A<br/><small>B</small>". Only the first two space-separated
		// pieces are kept.
		String[] splitR = displayTitle.split(" ");
		if(splitR.length > 1){
			displayTitle = splitR[0] + "<br/><small>" + splitR[1] + "</small>";
		} 
		// Both branches end with the size taken from fileInfo.lsize.
		fileSize = fileInfo.lsize;

		// The players must exist before initViews, which applies the saved interactive mode to
		// them and wires the mode switcher to sphericalPlayer.
		initPanoPlayer();
		initSphericalPlayer();
		initViews();

		// The video transfer item stays in the menu only when 3D is supported, the item comes from
		// the cloud and it is not already a 3D video.
		if (Config.getInstance().isSupport3D()) {
			if (!isCloud || fileInfo.is3DVideo()) {
				moreMenu.hideVideoTransfer();
			}
		} else {
			moreMenu.hideVideoTransfer();
		}

		// Pano-player path: hides the spherical renderer and the download button, turns on stereo
		// when the saved display code is 102, and loads the video immediately because this player
		// does not wait for a decode surface.
		if (usingPanoPlayer) {
			moreMenu.hideVideoTransfer();
			rootView.findViewById(R.id.vpai_video_spherical_media_player)
					.setVisibility(View.GONE);
			panoPlayer.setVisibility(View.VISIBLE);
			applyDisplayMode(4);
			rootView.findViewById(R.id.vpai_video_id_download).setVisibility(
					View.GONE);

			int reqCode = Config.getInstance().getRequestCode();
			boolean hasStereoMode = (reqCode == 102);

			if (videoUri != null) {
				if (hasStereoMode) {
					panoPlayer.toggleStereoMode();
				}
				if (isRemote) {
					startVideo(Uri.parse(fileInfo.getFullPath()));
				} else {
					startVideo(Uri.parse(fileInfo.path));
				}
			}
		} else {
			// Spherical path: nothing is started here. Playback begins when sphericalPlayer calls
			// onPrepareMedia with a surface.
			rootView.findViewById(R.id.vpai_video_pano_stereo_player)
					.setVisibility(View.GONE);
			sphericalPlayer.setVisibility(View.VISIBLE);
		}
		}
	}

	/**
	 * Performs the same setup as loadFile for a community post. The first attachment supplies the
	 * URI and the size, so atts must hold at least one entry, and the item is treated as a remote
	 * cloud file under a generated name.
	 */
	public void loadPost(Post post) {
		if(post == null){
			return;
		}
		rootView = ((LayoutInflater) getContext()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(
				R.layout.vpai_video_view, this);
		eventHelper.register(getContext());
		eventHelper.setCallback(new NotifyReceiver.Callback2() {
			@Override
			public void run(Object... objs) {
				int ret = (Integer) objs[0];
				if(ret == 0) {
					finishActivity();
					VPaiApplication.showToast(R.string.tip_delete_success);
					NotifyReceiver.sendNotification(getContext(),
							0, fileInfo.name);
				} else if(ret == 2) {
					progressBar.setVisibility(View.INVISIBLE);
					VPaiApplication.showToast(R.string.tip_delete_fail);
				}
			}
		});
		
		videoUri = Uri.parse(post.atts[0].url);
		Log.i("VPaiVideoView", "mIntentUri = "+ videoUri);

		if (videoUri == null) {
			finishActivity();
			return;
		}else{	
			fileInfo = new FileInfo();
		
		isCloud= true;
		
		SimpleDateFormat spf = new SimpleDateFormat("yyyy/MM/dd HH:mm",Locale.US);
		usingPanoPlayer = false;
			isRemote = true;
			isPost = true;
			Date date = new Date();
			// The name is built from the current time rather than from the post, so loads made at
			// different times get different names.
			fileName = "V" + new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss").format(date) + ".mp4";
			displayTitle = GalleryUtil.name2DateString(fileName);
			if (displayTitle == null) {
				// createtime is treated as seconds; appending three zeros scales it to
				// milliseconds, so "12" becomes 12000.
				long createTime = Long.valueOf(post.createtime + "000");
				if (createTime > 0) {
					displayTitle = spf.format(new Date(createTime));
				} else if (fileName != null) {
					displayTitle = fileName;
				}
			}
			fileInfo.url = videoUri.toString();
			fileInfo.name = fileName;

		String[] splitR = displayTitle.split(" ");
		if(splitR.length > 1){
			displayTitle = splitR[0] + "<br/><small>" + splitR[1] + "</small>";
		} 
		fileSize = post.atts[0].size;
		
			Log.d("VPaiVideoView", "fileinfo:" + fileInfo.toString());
		
		initPanoPlayer();
		initSphericalPlayer();
		initViews();

		if (usingPanoPlayer) {
			rootView.findViewById(R.id.vpai_video_spherical_media_player).setVisibility(View.GONE);
			panoPlayer.setVisibility(View.VISIBLE);
			applyDisplayMode(4);
			rootView.findViewById(R.id.vpai_video_id_download).setVisibility(View.GONE);

			int reqCode = Config.getInstance().getRequestCode();
			boolean hasStereoMode = (reqCode == 102);

			if (videoUri != null) {
				if (hasStereoMode) {
					panoPlayer.toggleStereoMode();
				}
				if (isRemote) {
					startVideo(Uri.parse(fileInfo.getFullPath()));
				} else {
					startVideo(Uri.parse(fileInfo.path));
				}
			}
		} else {
			rootView.findViewById(R.id.vpai_video_pano_stereo_player).setVisibility(View.GONE);
			sphericalPlayer.setVisibility(View.VISIBLE);
			// Unlike loadFile, this spherical path forces the panorama projection after initViews
			// has restored the saved one.
			applyDisplayMode(0);
		}
		}
	}
	
	
	/**
	 * Receives the camera's reply text. Only a deletefiles action is acted on, and its result code
	 * is passed to the handler so the UI work runs on the handler's thread.
	 */
	@Override
	public void onMessageResult(String msgResult) {
		DeviceMessage.DeviceMessageResult result = DeviceMessage
				.parse(msgResult);
		if (result == null) {
			return;
		}
		if(result.action.equals("deletefiles")){
			Log.d("VPaiVideoView", "onDeleteFileResponse() ret=" + result.ret);
			Message msg = new Message();
			msg.what = MSG_DELETE_FILE_GET_RSP ;
			msg.arg1 = result.ret;
			handler.sendMessage(msg);
		}
	}

	private void initPanoPlayer() {
		// Wires panoPlayer's callbacks into the same handler and views as the MediaPlayer path.
		// setDuration does the same job as onPrepared.
		panoPlayer = (PanoStereoVideoPlayer) rootView
				.findViewById(R.id.vpai_video_pano_stereo_player);
		panoPlayer.setCallback(new PanoStereoVideoPlayer.PlayerCallback() {
			@Override
			public void onLoadResult(int result) {
			}

			@Override
			public void setDuration(int totalMsec) {
				if (totalMsec > 0) {
					Message msg = handler.obtainMessage(MSG_DURATION,
							totalMsec, 0);
					handler.sendMessage(msg);
				}
				scheduleHide(6000);
				handler.sendEmptyMessageDelayed(MSG_POSITION, 1000);
				prepared = true;
			}

			@Override
			public void onPositionChanged(int curMsec) {
				// Reads position and duration from the player and ignores curMsec. Within 500 ms
				// of the end playEndFlag is set, and a position past the duration is clamped to
				// it.
				int curmillis = (int) panoPlayer.getCurrentPosition();
				int duration = (int) panoPlayer.getDuration();
				if (duration != 0 && (duration - curmillis) < 500) {
					playEndFlag = 1;
				} else {
					playEndFlag = 0;
				}
				if (duration > 0
						&& (duration - curmillis) <= 0) {
					curmillis = duration;
				}
				positionText.setText(formatTime(curmillis));
				progressSeekBar.setProgress(curmillis);
				// Once playback has stopped after preparation, the bar is pinned to its maximum,
				// the play icon is shown and the tick stops.
				if (panoPlayer.isPlaying()) {
					playButton.setImageResource(R.drawable.btn_pause);
				} else {
					if (prepared) {
						long maxMsec = progressSeekBar.getMax();
						progressSeekBar.setProgress((int) maxMsec);
						positionText.setText(formatTime(maxMsec));
					}
					playButton.setImageResource(R.drawable.btn_play);
					handler.removeMessages(MSG_POSITION);
					Log.d("VPaiVideoView", "updateProgress() play stop");
				}
			}

			@Override
			public void onPaused() {
				playEndFlag = 1;
				if (prepared) {
					long maxMsec = progressSeekBar.getMax();
					progressSeekBar.setProgress((int) maxMsec);
					positionText.setText(formatTime(maxMsec));
				}
				playButton.setImageResource(R.drawable.btn_play);
				handler.removeMessages(MSG_POSITION);
			}

			@Override
			public void onCompletion() {
				toggleBars();
			}

			@Override
			public void onPlaying() {
				// Starting playback leaves VR: a selected VR toggle is cleared and exitVr runs,
				// then the saved display code is reset to 101.
				if(displayModeViews[PLAY_DISPLAY_MODE_INDEX_VR].isSelected()){
					displayModeViews[PLAY_DISPLAY_MODE_INDEX_VR].setSelect(false);
					exitVr();
				}
				Config.getInstance().setRequestCode(101);
			}
		});
	}

	/**
	 * Replaces the bars and their slide animations. initViews reassigns both bars from the
	 * inflated layout, so a call made before loadFile or loadPost is overwritten.
	 */
	public void setBars(View title, View system){
		titleBar = title;
		systemBar = system;
		titleBarAnim = new BarAnimation(titleBar, R.anim.bar_top_in, R.anim.bar_top_out);
		systemBarAnim = new BarAnimation(systemBar, R.anim.bar_bottom_in, R.anim.bar_bottom_out);
	}
	
	/**
	 * Binds every control from the inflated layout and restores saved choices. These are the
	 * filter and beauty selections kept in Config, the display-mode toggles taken from the saved
	 * display code, the interactive mode from preferences, and the projection from Config's page
	 * index.
	 */
	private void initViews() {
		setKeepScreenOn(true);
		
		((TextView) rootView.findViewById(R.id.vpai_video_file_title))
				.setText(Html.fromHtml(displayTitle));
		rootView.findViewById(R.id.vpai_video_back_text)
				.setOnClickListener(this);
		titleBar = rootView.findViewById(R.id.vpai_video_video_title_layout);
		titleBar.setOnTouchListener(VPaiApplication.touchBlocker);
		systemBar = rootView.findViewById(R.id.vpai_video_id_player_system_bar);
		systemBar.setOnTouchListener(VPaiApplication.touchBlocker);

		titleBarAnim = new BarAnimation(titleBar, R.anim.bar_top_in,
				R.anim.bar_top_out);
		systemBarAnim = new BarAnimation(systemBar, R.anim.bar_bottom_in,
				R.anim.bar_bottom_out);

		// Panel fades last 300 ms. isAnimating checks them, so button taps made during a fade are
		// ignored.
		fadeInModePanel = new FadeAnimation(0.0f, 1.0f);
		fadeInModePanel.setDuration(300);
		fadeOutModePanel = new FadeAnimation(1.0f, 0.0f);
		fadeOutModePanel.setDuration(300);

		fadeInPickPanel = new FadeAnimation(0.0f, 1.0f);
		fadeInPickPanel.setDuration(300);
		fadeOutPickPanel = new FadeAnimation(1.0f, 0.0f);
		fadeOutPickPanel.setDuration(300);

		modePanel = rootView.findViewById(R.id.player_mode_view);
		reloadView = rootView
				.findViewById(R.id.vpai_video_view_reload);
		// Reload retries startVideo with the stored location: the full remote path for remote
		// items, the local path otherwise.
		reloadView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				reloadView.setVisibility(View.INVISIBLE);
				if (isRemote) {
					startVideo(Uri.parse(fileInfo.getFullPath()));
				} else {
					startVideo(Uri.parse(fileInfo.path));
				}
			}
		});

		loadingWheel = (ProgressWheel) findViewById(R.id.progress_wheel);
		percentText = (TextView) findViewById(R.id.percent_tv);
		// The loading wheel and the percentage label start visible only for cloud items.
		loadingWheel.setVisibility(isCloud ? View.VISIBLE: View.INVISIBLE);
		percentText.setText("0%");
		percentText.setVisibility(isCloud ? View.VISIBLE: View.INVISIBLE);

		// The filter and beauty selections are reset to their first entries on every load.
		Config.getInstance().setScrollPosition(0);
		Config.getInstance().setSelectedIndex(0);
		pickerPanel = rootView.findViewById(R.id.picker_back);
		filterPickView = ((FilterPickView) rootView
				.findViewById(R.id.picker_view));
		filterPickView.setLayoutManager(new LinearLayoutManager(getContext(),
				LinearLayoutManager.HORIZONTAL, false));
		filterAdapter = new FilterAdapter(filterPickView, getContext(), this);
		filterPickView.setAdapter(filterAdapter);
		filterAdapter.remove(1);
		filterAdapter
				.setOnItemClickListener(new FilterAdapter.OnItemClickListener() {
					@Override
					public void onItemClick(View view, int position) {
						// Position 2, tested as position + 1 == 3, opens the beauty grid; any
						// other filter closes it. Both pickers are then re-highlighted with the
						// pair stored in Config.
						if (position + 1 == 3) {
							beautyPicker.setVisibility(View.VISIBLE);
						} else {
							beautyPicker.setVisibility(View.GONE);
						}
						Config.getInstance().setScrollPosition(position);
						filterAdapter.setSelected(Config.getInstance()
								.getScrollPosition(), Config.getInstance()
								.getSelectedIndex());
						beautyAdapter.onSelect(Config.getInstance()
								.getSelectedIndex());
					}
				});

		beautyPicker = (RelativeLayout) rootView
				.findViewById(R.id.beauty_picker);
		beautyGrid = (GridView) rootView.findViewById(R.id.beauty_view);
		beautyAdapter = new BeautyAdapter(getContext());
		beautyGrid.setAdapter(beautyAdapter);
		beautyGrid.setNumColumns(5);
		beautyGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int pos,
					long id) {
				// Choosing a beauty cell stores its index, then re-highlights both pickers with
				// the combined selection.
				Config.getInstance().setSelectedIndex(pos);
				filterAdapter.setSelected(Config.getInstance()
						.getScrollPosition(), Config.getInstance()
						.getSelectedIndex());
				beautyAdapter.onSelect(Config.getInstance().getSelectedIndex());
			}
		});

		filterSettingButton = (ImageView) rootView
				.findViewById(R.id.vpai_video_id_filter_setting);
		filterSettingButton.setOnClickListener(this);

		// Filters are offered only for local files.
		if(isRemote) {
			filterSettingButton.setVisibility(View.GONE);
		}

		if(isPost) {
			systemBar.setVisibility(View.INVISIBLE);
			titleBar.setVisibility(View.GONE);
		}
		
		controlsBar = rootView.findViewById(R.id.vpai_video_video_controls_bar);
		controlsBar.setOnTouchListener(VPaiApplication.touchBlocker);
		controlsBarAnim = new BarAnimation(controlsBar, R.anim.bar_bottom_in, R.anim.bar_bottom_out);
		
		durationText = (TextView) rootView
				.findViewById(R.id.vpai_video_video_duration);
		positionText = (TextView) rootView
				.findViewById(R.id.vpai_video_video_time);

		progressSeekBar = (SeekBar) rootView
				.findViewById(R.id.vpai_video_player_seekbar);
		progressSeekBar.setOnSeekBarChangeListener(this);
		progressSeekBar.setMax(0);
		progressSeekBar.setProgress(0);

		playButton = (ImageView) rootView
				.findViewById(R.id.vpai_video_video_play);
		playButton.setOnClickListener(this);

		downloadButton = (ImageView) rootView
				.findViewById(R.id.vpai_video_id_download);
		// For local files the download button shows the share icon, and clicking it opens the
		// share menu instead of downloading.
		if (!isRemote) {
			downloadButton.setImageDrawable(this.getResources().getDrawable(
					R.drawable.btn_share));
		}
		downloadButton.setOnClickListener(this);

		deleteButton = (ImageView) rootView
				.findViewById(R.id.vpai_video_id_delete);
		deleteButton.setOnClickListener(this);

		shareButton = (ImageView) rootView
				.findViewById(R.id.vpai_video_id_share);
		shareButton.setOnClickListener(this);
		if(isCloud) {
			shareButton.setVisibility(View.VISIBLE);
		}

		downloadProgressBar = (SquareProgressBar) rootView
				.findViewById(R.id.vpai_video_download_progressbar);
		downloadProgressText = (TextView) rootView
				.findViewById(R.id.vpai_video_download_progress);

		progressBar = (ProgressBar) rootView
				.findViewById(R.id.vpai_video_progressbar);

		sharePopup = new SharePopupWindow((Activity) getContext(), this);
		// Closing the share popup restarts the 6 s auto-hide, which only takes effect in VR mode.
		sharePopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
			@Override
			public void onDismiss() {
				scheduleHide(6000);
			}
		});

		settingButton = (ImageView) rootView
				.findViewById(R.id.vpai_video_id_player_setting);
		settingButton.setOnClickListener(this);

		modePanel.setVisibility(GONE);
		displayModeViews[PLAY_DISPLAY_MODE_INDEX_PANORAM] = (HorizontalImageText) rootView
				.findViewById(R.id.displaymode_panorama);
		displayModeViews[PLAY_DISPLAY_MODE_INDEX_PANORAM]
				.setOnClickListener(this);
		displayModeViews[PLAY_DISPLAY_MODE_INDEX_VR] = (HorizontalImageText) rootView
				.findViewById(R.id.displaymode_vr);
		displayModeViews[PLAY_DISPLAY_MODE_INDEX_VR].setOnClickListener(this);
		displayModeViews[2] = (HorizontalImageText) findViewById(R.id.displaymode_vr180);
		displayModeViews[2].setOnClickListener(this);
		
		// Toggle states come from the saved display code: 102 selects the VR toggle and 103
		// selects the index 2 toggle.
		displayModeViews[PLAY_DISPLAY_MODE_INDEX_PANORAM].setSelect(true);
		int reqCode = Config.getInstance().getRequestCode();
		displayModeViews[PLAY_DISPLAY_MODE_INDEX_VR].setSelect(reqCode == 102);
		displayModeViews[2].setSelect(reqCode == 103);
		
		// A 3D file name swaps the VR toggle out for the index 2 toggle.
		if(fileInfo.path != null && Config.getInstance().is3DFileName(fileInfo.path)) {
			displayModeViews[2].setVisibility(View.VISIBLE);
			displayModeViews[PLAY_DISPLAY_MODE_INDEX_VR].setVisibility(View.GONE);
		}
		
		if(usingPanoPlayer) {
			displayModeViews[PLAY_DISPLAY_MODE_INDEX_PANORAM]
					.setVisibility(View.GONE);
			rootView.findViewById(R.id.split_line).setVisibility(View.GONE);
			filterSettingButton.setVisibility(View.GONE);
		}

		touchModeView = (HorizontalImageText) rootView
				.findViewById(R.id.interactivemode_touch);
		touchModeView.setOnClickListener(this);
		motionModeView = (HorizontalImageText) rootView
				.findViewById(R.id.interactivemode_motion);
		motionModeView.setOnClickListener(this);

		// Saved mode 2 means touch only, or both inputs while VR code 102 is active. Mode 1 means
		// motion only, and 3 or any other value means both; the default is 3. setInteractiveMode
		// writes the result back.
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
		int interactiveMode = prefs.getInt("player_interactive_mode", 3);
		boolean touchEnable, motionEnable;
		if (interactiveMode == 2) {
			touchEnable = true;
			motionEnable = false;
			if (reqCode == 102) {
				touchEnable = true;
				motionEnable = true;
			}
		} else if (interactiveMode == 1) {
			touchEnable = false;
			motionEnable = true;
		} else {
			touchEnable = true;
			motionEnable = true;
		}
		touchModeView.setSelect(touchEnable);
		motionModeView.setSelect(motionEnable);
		setInteractiveMode(touchEnable, motionEnable);

		displayModeSwitcher = (DisplayModeSwitcher) rootView
				.findViewById(R.id.vpai_video_displsy_mode_switcher);
		displayModeSwitcher
				.setOnDisplayModeSwitchListener(new DisplayModeSwitcher.DisplayModeSwitchListener() {
					@Override
					public void onDisplayModeSelected(int mode) {
						// Switcher modes 1, 2 and 3 map to projections 0, 2 and 1, the same
						// indices that applyDisplayMode takes.
						switch (mode) {
						case 1:
							sphericalPlayer
									.setProjectionMode(0);
							applyDisplayMode(0);
							break;
						case 2:
							sphericalPlayer
									.setProjectionMode(2);
							applyDisplayMode(2);
							break;
						case 3:
							sphericalPlayer
									.setProjectionMode(1);
							applyDisplayMode(1);
							break;
						default:
							break;
						}
					}
				});
		displayModeSwitcher.setOtherParentView(displayModeViews[0]);

		// Restores the projection index from Config, and re-enters VR when the saved display code
		// is 102.
		int projection = Config.getInstance().getPageIndex();
		applyDisplayMode(projection);

		if (reqCode == 102) {
			enterVr();
		}

		functionButton = (ImageView) rootView
				.findViewById(R.id.vpai_video_function);
		functionButton.setOnClickListener(this);
		moreMenu = new FuncPopupWindow((Activity) getContext(), false);
		moreMenu
				.setOnDismissListener(new PopupWindow.OnDismissListener() {
					@Override
					public void onDismiss() {
						scheduleHide(6000);
					}
				});
		// The more menu starts without its download, delete and report items.
		moreMenu.hideDownloadDeleteReport();

		// The menu label depends on the current file name: a 3D name with 180 support offers the
		// conversion back to panorama, and anything else offers conversion to 3D.
		if (fileInfo.path != null) {
			if(Config.getInstance().is3DFileName(fileInfo.path) &&
					Config.getInstance().isSupport180()) {
				moreMenu.setVr180Text(getContext().getString(R.string.threeD_to_pano));
			} else {
				moreMenu.setVr180Text(getContext().getString(R.string.pano_to_3d));
			}
		}

		// The pano/3D switch is offered only for local files when 180 support is on.
		if(Config.getInstance().isSupport180() && !isRemote){
			moreMenu.showVr180();
		}
		moreMenu.setListener(new FuncPopupWindow.FuncListener() {
			@Override
			public void deleteFun() {
			}

			@Override
			public void downloadFun() {
			}

			@Override
			public void transferFun() {
				moreMenu.dismiss();
				// Conversion is requested only for cloud items on setups that support 3D; in every
				// other case a toast gives the reason.
				if (Config.getInstance().isSupport3D()) {
					if (isCloud) {
						loadingWheel.setVisibility(View.VISIBLE);
						startStereoProcess();
					} else {
						VPaiApplication.showToast(R.string.upload_first);
					}
				} else {
					VPaiApplication.showToast(R.string.can_not_transfer);
				}
			}

			@Override
			public void reportFun() {
			}

			@Override
			public void cutFunc() {
				// Toggles playback, cancels auto-hide and captures the frame. captureFinished
				// toggles playback again and restores the input modes.
				togglePlayback();
				scheduleHide(0);
				captureScreenshot();
			}

			@Override
			public void vr180() {
				switchPano3D();
			}
		});
	}
	
	/**
	 * Switches a local file between its plain and 3D name forms by renaming it on disk, and
	 * updates the display state and menu label to match; the label decides the direction. For
	 * example, a path ending "clip.mp4" becomes "clip_V3D.mp4", and the reverse drops the last
	 * eight characters and appends ".mp4".
	 */
	private void switchPano3D() {
		int newPeOpt = 101;
		moreMenu.dismiss();
		// Interaction is set to touch only first. Selecting code 103 below turns motion back on.
		setInteractiveMode(true, false);
		String menuItem = moreMenu.getVr180Text();
		File lastFile = new File(fileInfo.path);
		int curPeOpt = Config.getInstance().getRequestCode();
		if(menuItem.equals(getContext().getString(R.string.pano_to_3d))) { // 转为3D效果
			moreMenu.setVr180Text(getContext().getString(R.string.threeD_to_pano));
			fileInfo.path = fileInfo.path.substring(0, (fileInfo.path.length() - 4)) + "_V3D.mp4";
			if(localFileName != null) {
				localFileName = localFileName.substring(0, (localFileName.length() - 4)) + "_V3D.mp4";
			}
			displayModeViews[PLAY_DISPLAY_MODE_INDEX_VR].setVisibility(View.GONE);
			displayModeViews[2].setVisibility(View.VISIBLE);
			
			// If the 103 toggle is already on, it is turned off and VR is left, keeping code 101.
			// Otherwise code 103 is selected with the panorama projection and VR is entered.
			if(displayModeViews[2].isSelected()){
				displayModeViews[2].setSelect(false);
				exitVr();
			} else {
				newPeOpt = 103;
				displayModeViews[2].setSelect(true);
				displayModeViews[PLAY_DISPLAY_MODE_INDEX_VR].setSelect(false);
				motionModeView.setSelect(true);
				setInteractiveMode(touchModeView.isSelected(), true);
				sphericalPlayer.setProjectionMode(0);
				applyDisplayMode(0);
				if (!inVrMode) {
					enterVr();
				}
			}
		}else{ // 转为全景效果
			moreMenu.setVr180Text(getContext().getString(R.string.pano_to_3d));
			fileInfo.path = fileInfo.path.substring(0, (fileInfo.path.length() - 8)) + ".mp4";
			if(localFileName != null) {
				localFileName = localFileName.substring(0, (localFileName.length() - 8)) + ".mp4";
			}
			displayModeViews[PLAY_DISPLAY_MODE_INDEX_VR].setVisibility(View.VISIBLE);
			displayModeViews[2].setVisibility(View.GONE);
			
			if(displayModeViews[PLAY_DISPLAY_MODE_INDEX_VR].isSelected()){
				displayModeViews[PLAY_DISPLAY_MODE_INDEX_VR].setSelect(false);
				exitVr();
			} else {
				// Returning to the plain form keeps the current display code, unless the VR toggle
				// was on; in that case VR is left and code 101 applies.
				newPeOpt = curPeOpt;
			}
		}
		// The URI is rebuilt from the new path, so later restarts and local deletes use the new
		// name. The rename is skipped when the old file does not exist.
		videoUri = Uri.parse("file://" + fileInfo.path);

		sphericalPlayer.setDisplayMode(newPeOpt);
		Config.getInstance().setRequestCode(newPeOpt);
		File newFile = new File(fileInfo.path);
		if(lastFile.exists()) {
			lastFile.renameTo(newFile);
		}
		VPaiApplication.showToast(R.string.transferred_pano_3D);
	}
	
	/**
	 * Asks the cloud to convert the current cloud video to stereo. The user id gets a login-type
	 * prefix (WX:, FB: or LI:), and no request is sent when the id is null.
	 */
	private void startStereoProcess() {
		CloudConfig.LoginUser curUser = CloudConfig.curUser();
		String uuid = curUser.unionid;
		if(uuid == null) {
			Log.e("VPaiVideoView", "invalid user uuid: " + uuid);
			return;
		}
		if (curUser.isWXLogin()) {
			uuid = "WX:" + curUser.unionid;
		} else if (curUser.isFBLogin()) {
			uuid = "FB:" + curUser.unionid;
		} else if (curUser.isLINELogin()) {
			uuid = "LI:" + curUser.unionid;
		}
		StereoProcessReq req = new StereoProcessReq();
		req.uuid = uuid;
		req.videoUrl = fileInfo.url;
		req.thumbUrl = fileInfo.thumbnailUrl;
		
		Log.d("VPaiVideoView", "StereoProcessReq: uuid: " + uuid + ", videoUrl: " + req.videoUrl + ", thumbUrl: " + req.thumbUrl);
		CloudGalleryManager.getInstance().startStereoProcess(req, new CloudGalleryManager.GalleryOpCallback() {
			@Override
			public void onSuccess() {
				Log.d("VPaiVideoView", "startStereoProcess onSuccess");
				// On success, a 1 s timer that ticks every 500 ms hides the wheel and shows the
				// in-progress toast on each tick.
				new CountDownTimer(1000, 500) {
					@Override
					public void onTick(long millisUntilFinished) {
						loadingWheel.setVisibility(View.GONE);
						VPaiApplication.showToast(R.string.transferring);
					}

					@Override
					public void onFinish() {
					}
				}.start();
			}
			@Override
			public void onFailure(int errorCode) {
				loadingWheel.setVisibility(View.GONE);
				// Error code 1001 gets the server-busy message, and every other code gets the
				// general failure message.
				if(errorCode == 1001) {
					VPaiApplication.showToast(R.string.err_server_busy);
				} else {
					VPaiApplication.showToast(R.string.transfer_failed);
				}
				Log.d("VPaiVideoView", "startStereoProcess onFailure");
			}
		});
	}

	/**
	 * Creates vrPlayer with this view as its prepared listener and hooks into the renderer's
	 * surface lifecycle. The renderer re-reads all display state from Config each time its surface
	 * appears, so the setters in this class must keep Config up to date.
	 */
	private void initSphericalPlayer() {
		vrPlayer = new VrMediaPlayer();
		vrPlayer.setPreparedListener(this);
		sphericalPlayer = (SphericalMediaPlayer) rootView
				.findViewById(R.id.vpai_video_spherical_media_player);
		sphericalPlayer
				.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
					@Override
					public void onSurfaceTextureAvailable(SurfaceTexture surface,
							int width, int height) {
						sphericalPlayer.surfaceAvailable(surface, width, height,
								0);
						sphericalPlayer.setInteractiveMode(Config
								.getInstance().getRetryCount());
						
						// A non-zero filter position is raised by one before it is passed as the
						// video mode; for example, position 1 becomes 2, while 0 stays 0.
						int musicType = Config.getInstance().getScrollPosition();
						if(musicType != 0) {
							musicType ++;
						}
						sphericalPlayer.setVideoMode(musicType, Config.getInstance().getSelectedIndex());

						sphericalPlayer.setProjectionMode(Config
								.getInstance().getPageIndex());
						sphericalPlayer.setDisplayMode(Config
								.getInstance().getRequestCode());
					}

					@Override
					public void onSurfaceTextureSizeChanged(SurfaceTexture surface,
							int width, int height) {
						Log.d("VPaiVideoView", "onSurfaceTextureSizeChanged()");
						sphericalPlayer.updatePending(width, height);
					}

					@Override
					public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
						sphericalPlayer.releaseResources();
						// Returning false tells TextureView not to release the texture itself; the
						// renderer's releaseResources runs just before.
						return false;
					}

					@Override
					public void onSurfaceTextureUpdated(SurfaceTexture surface) {
					}
				});
		// Spherical playback actually starts here: the renderer's decode surface is handed to
		// vrPlayer, and startVideo runs with the stored URI.
		sphericalPlayer.setOnPrepareMediaCallback(new IOnPrepareMediaCallback() {
			@Override
			public void onPrepareMedia() {
				videoSurface = sphericalPlayer.getVideoDecodeSurface();
				vrPlayer.setSurface(videoSurface);
				if (videoUri != null) {
					startVideo(videoUri);
				}
			}
		});
		sphericalPlayer.setOnGestureListener(this);
		sphericalPlayer
				.setProjectionMode(Config.getInstance().getPageIndex());
	}

	private final static int PLAY_DISPLAY_MODE_INDEX_PANORAM = 0;
	private final static int PLAY_DISPLAY_MODE_INDEX_VR = 1;

	/**
	 * Sets the projection toggle's icons and label and the switcher mode for an index, then stores
	 * the index in Config. Index 0 is panorama (switcher 0), 2 is crystal ball (switcher 1) and 1
	 * is asteroid (switcher 2). Other indices, such as the 4 used with panoPlayer, change no view
	 * but are still stored.
	 */
	private void applyDisplayMode(int index) {
		if (index == 0) {
			displayModeViews[PLAY_DISPLAY_MODE_INDEX_PANORAM].changeView(
					R.drawable.panorama_normal, R.drawable.panorama_selected,
					R.string.str_panorama);
			displayModeSwitcher.setCurrentMode(0);
		} else if (index == 2) {
			displayModeViews[PLAY_DISPLAY_MODE_INDEX_PANORAM].changeView(
					R.drawable.fisheye_normal, R.drawable.crystalball_ing,
					R.string.str_crystalball);
			displayModeSwitcher.setCurrentMode(1);
		} else if (index == 1) {
			displayModeViews[PLAY_DISPLAY_MODE_INDEX_PANORAM].changeView(
					R.drawable.asteroid_normal, R.drawable.asteroid_selected,
					R.string.str_asteroid);
			displayModeSwitcher.setCurrentMode(2);
		}
		Config.getInstance().setPageIndex(index);
	}

	/**
	 * Passes a filter choice to the renderer; the call is ignored before the renderer exists.
	 */
	public void setVideoMode(int index, int selIndex) {
		if(sphericalPlayer != null) {
			sphericalPlayer.setVideoMode(index, selIndex);
		}
	}

	/**
	 * Maps the two switches to a mode code (3 for both, 2 for touch only, 1 for motion only),
	 * stores it in Config and applies it to whichever player is active. With both false nothing
	 * changes, but the currently stored code is still written to preferences with a synchronous
	 * commit.
	 */
	private void setInteractiveMode(boolean touch, boolean motion) {
		if (touch && motion) {
			Config.getInstance().setRetryCount(3);
			if (usingPanoPlayer) {
				panoPlayer.setTouchTrackingEnabled(true);
				panoPlayer.setPureTouchTracking(false);
			} else {
				sphericalPlayer.setInteractiveMode(3);
			}
		} else if (touch) {
			Config.getInstance().setRetryCount(2);
			if (usingPanoPlayer) {
				panoPlayer.setTouchTrackingEnabled(true);
				panoPlayer.setPureTouchTracking(true);
			} else {
				sphericalPlayer.setInteractiveMode(2);
			}
		} else if (motion) {
			Config.getInstance().setRetryCount(1);
			if (usingPanoPlayer) {
				panoPlayer.setTouchTrackingEnabled(false);
				panoPlayer.setPureTouchTracking(false);
			} else {
				sphericalPlayer.setInteractiveMode(1);
			}
		}
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(getContext());
		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt("player_interactive_mode", Config
				.getInstance().getRetryCount());
		editor.commit();
	}

	/**
	 * A null URI is ignored. On the spherical path the same player opens local and remote
	 * locations, and remote items first show the wheel through a 0% buffering message. Listeners
	 * are attached after prepare, and the surface is set only if the renderer has already supplied
	 * one.
	 */
	public void startVideo(Uri videoUri) {
		if (videoUri != null) {
			Log.d("VPaiVideoView", "VideoView startVideo url = " +  videoUri.toString());
			if (usingPanoPlayer) {
				panoPlayer.loadVideo(videoUri);
			} else {
				Log.d("VPaiVideoView", "... openRemoteFile>> Buffering ()... " + videoUri);
				vrPlayer.openRemoteFile(videoUri.toString());
				processedPercent = 0;
				if (isRemote) {
					if (!Util.isNetworkAvailable(getContext())) {
						VPaiApplication.showToast(R.string.error_network_not_available);
					}
					handler.sendMessage(handler.obtainMessage(MSG_BUFFERING, 0, 0));
				}
				vrPlayer.prepare();
				vrPlayer.getPlayer().setOnBufferingUpdateListener(this);
				vrPlayer.getPlayer().setOnErrorListener(this);
				vrPlayer.getPlayer().setOnVideoSizeChangedListener(
						new MediaPlayer.OnVideoSizeChangedListener() {
							@Override
							public void onVideoSizeChanged(MediaPlayer mp,
									int w, int h) {
								Log.d("VPaiVideoView", "onVideoSizeChanged() width=" + w + ", height=" + h);
								sphericalPlayer.setVideoSize(w, h);
							}
						});
				if (videoSurface != null) {
					vrPlayer.setSurface(videoSurface);
				}
			}
		}
	}

	@Override
	public void onClick(MotionEvent e) {
		toggleBars();
	}

	/**
	 * Cycles the projection without the switcher popup: index 0 goes to 1, 1 goes to 2, and 2 or
	 * any other value goes to 0.
	 */
	private void resetProjection() {
		int index = Config.getInstance().getPageIndex();
		int projection = 0;
		if (index == 0) {
			projection = 1;
		} else if (index == 1) {
			projection = 2;
		} else if (index == 2) {
			projection = 0;
		}
		sphericalPlayer.setProjectionMode(projection);
		applyDisplayMode(projection);
	}

	/**
	 * Central click dispatcher. Most bar buttons are ignored while isAnimating reports a bar or
	 * panel animation in progress.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.displaymode_panorama:
			// The projection button does nothing while the index 2 toggle is on.
			// AppConfig.isAutoUpdate chooses between the switcher popup and a direct cycle.
			if (!displayModeViews[2].isSelected()) {
				if (AppConfig.isAutoUpdate) {
					displayModeViews[PLAY_DISPLAY_MODE_INDEX_PANORAM]
							.setVisibility(View.INVISIBLE);
					displayModeSwitcher.showSwitcher();
				} else {
					resetProjection();
				}
			}
			break;
		case R.id.displaymode_vr: {
			int mode;
			// Turning VR off only clears the toggle and sends code 101, without calling exitVr.
			// Turning it on clears the 103 toggle, forces motion tracking and enters VR.
			if(displayModeViews[PLAY_DISPLAY_MODE_INDEX_VR].isSelected()){
				mode = 101;
				displayModeViews[PLAY_DISPLAY_MODE_INDEX_VR].setSelect(false);
			} else {
				mode = 102;
				displayModeViews[PLAY_DISPLAY_MODE_INDEX_VR].setSelect(true);
				displayModeViews[2].setSelect(false);
				motionModeView.setSelect(true);
				setInteractiveMode(touchModeView.isSelected(), true);
				if (!inVrMode) {
					enterVr();
				}
			}
			if (usingPanoPlayer) {
				panoPlayer.toggleStereoMode();
			} else {
				sphericalPlayer.setDisplayMode(mode);
			}
			Config.getInstance().setRequestCode(mode);
			break;
		}
		case R.id.displaymode_vr180:
			int mode;
			// Unlike the VR button, turning code 103 off also calls exitVr. Turning it on forces
			// the panorama projection before entering VR.
			if(displayModeViews[2].isSelected()){
				mode = 101;
				displayModeViews[2].setSelect(false);
				exitVr();
			} else {
				mode = 103;
				displayModeViews[2].setSelect(true);
				displayModeViews[PLAY_DISPLAY_MODE_INDEX_VR].setSelect(false);
				motionModeView.setSelect(true);
				setInteractiveMode(touchModeView.isSelected(), true);
				sphericalPlayer.setProjectionMode(0);
				applyDisplayMode(0);
				if (!inVrMode) {
					enterVr();
				}
			}
			if (usingPanoPlayer) {
				panoPlayer.toggleStereoMode();
			} else {
				sphericalPlayer.setDisplayMode(mode);
			}
			Config.getInstance().setRequestCode(mode);
			break;
		case R.id.interactivemode_touch:
			// Touch can be switched off only while motion is on, so at least one input always
			// stays active.
			if (!touchModeView.isSelected() || motionModeView.isSelected()) {
				touchModeView.setSelect(!touchModeView.isSelected());
				setInteractiveMode(touchModeView.isSelected(),
						motionModeView.isSelected());
			}
			break;
		case R.id.interactivemode_motion:
			// toggleInteractive leaves motion on when it is the only input or when VR code 102 is
			// active.
			if (toggleInteractive()) {
			}
			break;
		case R.id.share_to_facebook:
			// Every sharing target except share_to_others needs a network; the weixin and
			// vpaicloud targets also need a cloud login. The number passed to shareFile selects
			// the target.
			if (!Util.isNetworkAvailable(getContext())) {
				VPaiApplication.showToast(R.string.error_network_not_available);
				break;
			}
			shareFile(1);
			break;
		case R.id.share_to_youtube:
			if (!Util.isNetworkAvailable(getContext())) {
				VPaiApplication.showToast(R.string.error_network_not_available);
				break;
			}
			shareFile(2);
			break;
		case R.id.share_to_weixin: {
			if (!Util.isNetworkAvailable(getContext())) {
				VPaiApplication.showToast(R.string.error_network_not_available);
				break;
			}
			CloudConfig.LoginUser user = CloudConfig.curUser();
			if(user == null || !user.isCloudLogin()) {
				VPaiApplication.showToast(R.string.msg_err_not_login_cloud);
				break;
			}
			shareFile(5);
			break;
		}
		case R.id.share_to_vpaicloud:{
			if (!Util.isNetworkAvailable(getContext())) {
				VPaiApplication.showToast(R.string.error_network_not_available);
				break;
			}
			CloudConfig.LoginUser user = CloudConfig.curUser();
			if(user == null || !user.isCloudLogin()) {
				VPaiApplication.showToast(R.string.msg_err_not_login_cloud);
				break;
			}
			shareFile(3);
			break;
		}
		case R.id.share_to_others:
			shareFile(4);
			break;
		case R.id.vpai_video_function:
			if (!isAnimating()) {
				moreMenu.showAsDropDown(titleBar, 0, 0, Gravity.RIGHT);
				scheduleHide(0);
			}
			break;
		case R.id.vpai_video_back_text:
			if (inVrMode) {
				exitVr();
			} else {
				finishActivity();
			}
			break;
		case R.id.vpai_video_video_play:
			if (!isAnimating()) {
				togglePlayback();
				scheduleHide(6000);
			}
			break;
		case R.id.vpai_video_id_share: { // 云端内容 分享
			// Cloud sharing needs an attached activity, and the single item is passed as a
			// one-element list.
			if(isCloud && activity != null) {
				if (!Util.isNetworkAvailable(activity)) {
					VPaiApplication.showToast(R.string.error_network_not_available);
					break;
				}
				List<FileInfo> path = new ArrayList<FileInfo>();
				path.add(fileInfo);
				SocialShareUtil.instance().share2VPaiActivity(activity, (ArrayList<FileInfo>)path, true);
			}
			break;
		}
		case R.id.vpai_video_id_download:
			// Remote items are paused and downloaded after a free-space check that keeps
			// 300,000,000 bytes spare. With 1,000,000,000 bytes free, an 800,000,000-byte file is
			// refused because it is larger than 700,000,000. Local items open the share menu
			// instead.
			if (isAnimating()) {
			} else if (isRemote) {
				pausePlayback();
				long lf = Util.getAvailableSpace(Config.cameraDir);
				if (fileSize > (lf - 300000000L)) {
					VPaiApplication.showToast(R.string.download_low_storage);
				} else {
					downloadFile2();
				}
			} else {
				showShareMenu(videoUri.toString());
			}
			break;
		case R.id.vpai_video_id_player_setting:
			if (isAnimating()) {
			} else {
				toggleControls(modePanel);
			}
			break;
		case R.id.vpai_video_id_filter_setting:
			if (isAnimating()) {
			} else {
				toggleControls(pickerPanel);
			}
			break;
		case R.id.vpai_video_id_delete:
			if (isAnimating()) {
			} else {
				showDeleteDialog();
			}
			break;
		}
	}

	/**
	 * Captures the renderer's current frame. Interaction is set to touch only while capturing, and
	 * the previous touch and motion choices are restored when capture finishes.
	 */
	private void captureScreenshot() {
		final boolean lastTouch = touchModeView.isSelected();
		final boolean lastMotion = motionModeView.isSelected();
		setInteractiveMode(true, false);
		moreMenu.dismiss();
		new CaptureImage((Activity)getContext(), new CaptureImage.ICaptureListener() {
			@Override
			public void captureError() {
			}
			@Override
			public void onCapturing() {
			}
			@Override
			public void captureFinished() {
				togglePlayback();
				scheduleHide(6000);
				setInteractiveMode(lastTouch, lastMotion);
			}
		}).capture(sphericalPlayer);
	}
	
	/**
	 * Returns true when the motion switch was left unchanged, and false after it was toggled and
	 * the mode reapplied.
	 */
	private boolean toggleInteractive() {
		// motion stays on when it is the only mode or the player is in VR mode
		if ((motionModeView.isSelected() && !touchModeView.isSelected())
				|| (motionModeView.isSelected() && sphericalPlayer
				.getDisplayMode() == 102)) {
			return true;
		}

		motionModeView.setSelect(!motionModeView.isSelected());
		setInteractiveMode(touchModeView.isSelected(),
				motionModeView.isSelected());
		return false;
	}

	/**
	 * Builds a new FileInfo of type 2 from localFileName and fileSize and derives the path from
	 * it, so it depends on the name set for local files. Type 4 hands the file URI to the system
	 * share helper; any other type opens EditVideoActivity with the info, URI and type.
	 */
	private void shareFile(int type) {
		FileInfo info = new FileInfo();
		info.fileType = 2;
		info.name = localFileName;
		info.lsize = fileSize;
		String path = info.getFullPath();
		File file = new File(path);
		if(type == 4){
			SocialShareUtil.instance().shareVideo2Others((Activity)(getContext()), Uri.fromFile(file));
		}else{
			Intent intent = new Intent(getContext(), EditVideoActivity.class);
			intent.putExtra("FileInfo", info);
			intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
			intent.putExtra("share_type", type);
			getContext().startActivity(intent);
		}
		sharePopup.dismiss();
	}

	/**
	 * Acts only while playing. Within 500 ms of the end it rewinds to 0 and restarts the tick;
	 * otherwise it pauses and stops the tick.
	 */
	private void pausePlayback() {
		MediaPlayer player = vrPlayer.getPlayer();
		if (player != null && player.isPlaying()) {
			if (playEndFlag == 1) {
				player.seekTo(0);
				playEndFlag = 0;
				handler.removeMessages(MSG_POSITION);
				handler.sendEmptyMessage(MSG_POSITION);
			} else {
				vrPlayer.onPause();
				updatePlayButton();
				handler.removeMessages(MSG_POSITION);
			}
		}
	}

	/**
	 * Pano path: pauses if playing, otherwise reloads from the stored location. Spherical path: if
	 * playing near the end, rewinds to 0 and keeps playing; if playing elsewhere, pauses and stops
	 * the tick; if not playing, resumes and restarts the tick.
	 */
	public void togglePlayback() {
		if (usingPanoPlayer) {
			if (panoPlayer.isPlaying()) {
				panoPlayer.togglePlayPause();
				updatePlayButton();
			} else {
				if (isRemote) {
					startVideo(Uri.parse(fileInfo.getFullPath()));
				} else {
					startVideo(Uri.parse(fileInfo.path));
				}
			}
		} else {
			MediaPlayer player = vrPlayer.getPlayer();
			if (player != null && vrPlayer.isPlaying()) {
				if (playEndFlag == 1) {
					player.seekTo(0);
					playEndFlag = 0;
					handler.removeMessages(MSG_POSITION);
					handler.sendEmptyMessage(MSG_POSITION);
				} else {
					vrPlayer.onPause();
					updatePlayButton();
					handler.removeMessages(MSG_POSITION);
				}
			} else {
				vrPlayer.onResume();
				updatePlayButton();
				handler.sendEmptyMessage(MSG_POSITION);
			}
		}
	}

	/**
	 * Cancels the bar animations and any pending auto-hide while inVrMode is still true, because
	 * scheduleHide acts only in VR. It then restores Config's orientation, closes the panels,
	 * shows all bars and drops any VR or 103 selection back to code 101.
	 */
	public void exitVr() {
		titleBarAnim.cancel();
		systemBarAnim.cancel();
		scheduleHide(0);
		inVrMode = false;
		orientationController.exitVR();
		if (activity != null) {
			Config.getInstance().applyOrientation(activity);
		}
		toggleControls(null);
		titleBar.setVisibility(View.VISIBLE);
		systemBar.setVisibility(View.VISIBLE);
		controlsBar.setVisibility(View.VISIBLE);

		if (displayModeViews[PLAY_DISPLAY_MODE_INDEX_VR].isSelected() 
				|| displayModeViews[2].isSelected()) {
			displayModeViews[PLAY_DISPLAY_MODE_INDEX_VR].setSelect(false);
			displayModeViews[2].setSelect(false);
			sphericalPlayer.setDisplayMode(101);
			Config.getInstance().setRequestCode(
					101);
		}
	}

	/**
	 * inVrMode is set before scheduleHide so that the 3 s auto-hide is actually queued. The screen
	 * locks to sensor landscape only when an activity is attached.
	 */
	private void enterVr() {
		inVrMode = true;
		orientationController.enterVR();
		if (activity != null) {
			activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
		}
		toggleControls(null);
		scheduleHide(3000);
	}

	/**
	 * Bound to the looper of the thread that constructs the view, normally the UI thread, so view
	 * changes requested from callbacks run there.
	 */
	protected final Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_POSITION:
				// Removing the pending tick before re-posting keeps a single tick queued even when
				// MSG_POSITION is sent from several places.
				handler.removeMessages(MSG_POSITION);
				handler.sendEmptyMessageDelayed(MSG_POSITION, 1000);
				updateProgress2();
				break;
			case MSG_DURATION:
				progressSeekBar.setMax(msg.arg1);
				durationText.setText(formatTime(msg.arg1));
				break;
			case MSG_DELETE_TIMEOUT: {
				// Failure is reported only if no reply has already set deleteReady back to true.
				if (!deleteReady) {
					progressBar.setVisibility(View.INVISIBLE);
					VPaiApplication.showToast(R.string.tip_delete_fail);
					deleteReady = true;
				}
				break;
			}
			case MSG_DELETE_FILE_GET_RSP: {
				progressBar.setVisibility(View.INVISIBLE);
				deleteReady = true;
				// onMessageResult puts the device's result code in arg1.
				int ret = msg.arg1;
				if (ret == 0) {
					VPaiApplication.showToast(R.string.tip_delete_success);
					finishActivity();
				} else {
					VPaiApplication.showToast(R.string.tip_delete_fail);
				}
				break;
			}
			case MSG_DISAPPEAR_NAVI:
				// Auto-hide acts only in VR; outside VR the bars stay until they are tapped.
				if (inVrMode) {
					toggleControls(null);
					titleBarAnim.startOut();
					systemBarAnim.startOut();
					controlsBarAnim.startOut();
				}
				break;
			case MSG_BUFFERING:
				// Applies only to remote items. An arg1 of -1 comes from onError, and it resets
				// the wheel and shows the reload view.
				if (isRemote) {
					if (msg.arg1 == -1) {
						processedPercent = 0;
						loadingWheel.setVisibility(View.INVISIBLE);
						percentText.setVisibility(View.INVISIBLE);
						percentText.setText("0%");
						reloadView.setVisibility(View.VISIBLE);
						VPaiApplication.showToast(R.string.load_err_retry);
						break;
					}
					reloadView.setVisibility(View.INVISIBLE);
					// curProgress is playback as a whole percentage of the bar, with +1 guarding
					// against a zero maximum: 30000 of 60000 gives 3000000 / 60001 = 49.
					int curProgress = progressSeekBar.getProgress()
							* 100
							/ (progressSeekBar.getMax() + 1);
					int playSpan = progressSeekBar.getProgress()
							- lastPlayProgress;
					Log.d("VPaiVideoView", "-----MSG_BUFFERING---------play:"
							+ curProgress + ", msg.arg1:" + msg.arg1
							+ ", playSpan: " + playSpan);
					// The wheel shows while buffering is below 100 and either playback has not
					// moved between 1 and 1999 ms since the last check, or buffering is no more
					// than 8 points ahead of playback. Otherwise the wheel is hidden and pending
					// buffering messages are dropped.
					if (msg.arg1 < 100
							&& (!(Math.abs(playSpan) > 0 && Math.abs(playSpan) < 2000) || curProgress >= msg.arg1 - 8)) {
						loadingWheel.setVisibility(View.VISIBLE);
						percentText.setVisibility(View.VISIBLE);

						lastPlayProgress = progressSeekBar.getProgress();
						// At playback 0, arg1 is scaled so that 8% buffered reads 100 and 4 reads
						// 50. Later the value is arg1 + 92 - curProgress, so 55 buffered at 49
						// gives 98. It is capped at 100 and shown only if it is higher than
						// before, and 100 shows an empty label.
						int progress = curProgress == 0 ? (msg.arg1 * 100)
								/ 8 : msg.arg1 + 92 - curProgress;
						progress = Math.min(progress, 100);
						Log.d("VPaiVideoView",
								"-----MSG_BUFFERING--------- "
										+ "mProcessed:" + processedPercent
										+ " >> progress:" + progress);
						if (progress > processedPercent && progress <= 100) {
							if (progress >= 100) {
								percentText.setText("");
							} else {
								percentText.setText(progress + "%");
							}
							processedPercent = progress;
						}
					} else {
						handler.removeMessages(msg.what);
						processedPercent = 0;
						loadingWheel.setVisibility(View.INVISIBLE);
						percentText.setVisibility(View.INVISIBLE);
						percentText.setText("");
						lastPlayProgress = progressSeekBar.getProgress();
					}
				}
				break;
			default:
				break;
			}
		}
	};

	/**
	 * Acts only in VR: cancels any pending hide and, for a positive timeout, queues a new one, so
	 * a timeout of 0 only cancels.
	 */
	private void scheduleHide(int timeout) {
		if (inVrMode) {
			handler.removeMessages(MSG_DISAPPEAR_NAVI);
			if (timeout > 0) {
				handler.sendEmptyMessageDelayed(MSG_DISAPPEAR_NAVI, timeout);
			}
		}
	}

	/**
	 * Opening one panel closes the other and cancels auto-hide, while closing a panel restarts the
	 * 6 s hide; with null, both panels close. Returns true when an open panel was closed, and
	 * false when a panel was opened or nothing was open.
	 */
	private boolean toggleControls(View view) {
		boolean isAnim = true;
		if (view == modePanel) {
			if (modePanel.getVisibility() == View.VISIBLE) {
				fadeModePanel(View.INVISIBLE);
			} else {
				fadePickPanel(View.INVISIBLE);
				fadeModePanel(View.VISIBLE);
				isAnim = false;
			}
			scheduleHide(isAnim ? 6000 : 0);
		} else if (view == pickerPanel) {
			if (pickerPanel.getVisibility() == View.VISIBLE) {
				fadePickPanel(View.INVISIBLE);
			} else {
				fadeModePanel(View.INVISIBLE);
				fadePickPanel(View.VISIBLE);
				isAnim = false;
			}
			scheduleHide(isAnim ? 6000 : 0);
		} else {
			if (modePanel.getVisibility() != View.VISIBLE
					&& pickerPanel.getVisibility() != View.VISIBLE) {
				isAnim = false;
			}
			scheduleHide(6000);
			fadeModePanel(View.INVISIBLE);
			fadePickPanel(View.INVISIBLE);
		}
		return isAnim;
	}

	private void fadeModePanel(int visible) {
		if (visible == View.VISIBLE) {
			fadeInModePanel.start(modePanel);
		} else {
			// Closing the mode panel also closes the switcher popup.
			displayModeSwitcher.closePopup();
			fadeOutModePanel.start(modePanel);
		}
	}

	private void fadePickPanel(int visible) {
		if (visible == View.VISIBLE) {
			fadeInPickPanel.start(pickerPanel);
			// While the picker is open for a local file, the function button is hidden; closing
			// the picker always shows it again.
			if(!isRemote) {
				functionButton.setVisibility(View.INVISIBLE);
			}
		} else {
			fadeOutPickPanel.start(pickerPanel);
			functionButton.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * True while a panel or the more menu is on screen; toggleBars then leaves the bars as they
	 * are.
	 */
	public boolean getAnimDisabled() {
		return modePanel.getVisibility() == View.VISIBLE
				|| pickerPanel.getVisibility() == View.VISIBLE
				|| moreMenu.isShowing();
	}

	public boolean isAnimating() {
		return titleBarAnim.bAnimating()
				|| systemBarAnim.bAnimating()
				|| fadeInPickPanel.bAnimating() || fadeInModePanel.bAnimating()
				|| fadeOutPickPanel.bAnimating()
				|| fadeOutModePanel.bAnimating()
				|| controlsBarAnim.bAnimating();
	}

	/**
	 * Spherical-path counterpart of setDuration. It clears the initial buffering message,
	 * publishes a positive duration, starts the 1 s tick and marks the view prepared.
	 */
	@Override
	public void onPrepared(MediaPlayer mp) {
		Log.d("VPaiVideoView", "... onPrepared >> Buffering (100)...");
		handler.removeMessages(MSG_BUFFERING);
		if (vrPlayer != null) {
			int totalMsec = vrPlayer.getPlayer().getDuration();
			Log.d("VPaiVideoView", "---onPrepared()->getDuration() duration="+totalMsec);
			if (totalMsec > 0) {
				Message msg = handler.obtainMessage(MSG_DURATION, totalMsec, 0);
				handler.sendMessage(msg);
			}
			scheduleHide(6000);
			handler.sendEmptyMessageDelayed(MSG_POSITION, 1000);
			prepared = true;
		}
	}

	public void setProjectModeChangeListener(VPaiPhotoView.ProjectModeListener listener) {
		this.projectModeListener = listener;
	}

	/**
	 * Handles a projection change from the renderer: updates the toggle and Config, closes the
	 * switcher, and forwards 0, 1 or 2, or -1 for any other value. A listener must already be set
	 * through setProjectModeChangeListener.
	 */
	@Override
	public void onProjectModeChange(int projectMode) {
		applyDisplayMode(projectMode);
		Log.d("VPaiVideoView", "onProjectModeChange: " + projectMode);
		if (displayModeSwitcher != null) {
			displayModeSwitcher.closePopup();
		}
		if(projectMode == 0){
			projectModeListener.showSphericalMediaPlayerMode(0);
		}else if(projectMode == 1){
			projectModeListener.showSphericalMediaPlayerMode(1);
		}else if(projectMode ==2){
			projectModeListener.showSphericalMediaPlayerMode(2);
		}else{
			projectModeListener.showSphericalMediaPlayerMode(-1);
		}
	}

	@Override
	public boolean onInfo(MediaPlayer mp, int what, int extra) {
		return false;
	}

	@Override
	public void onBufferingUpdate(MediaPlayer mp, int bufferingProgress) {
		Log.d("VPaiVideoView", "... Buffering (" + bufferingProgress  + ")..." + prepared);
		// Updates are forwarded only after preparation; earlier ones are dropped.
		if(prepared){
			this.handler.sendMessage(this.handler.obtainMessage(MSG_BUFFERING, bufferingProgress, 0));
		}
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		Log.d("VPaiVideoView", "... Buffering onError (" + what  + ")..." + extra);
		// Only an unknown error carrying the system extra counts as a load failure: pending
		// buffering messages are cleared and -1 is sent. Returning false lets MediaPlayer continue
		// to its completion handling.
		if(what == MediaPlayer.MEDIA_ERROR_UNKNOWN && extra == MediaPlayer.MEDIA_ERROR_SYSTEM){
			this.handler.removeMessages(MSG_BUFFERING);
			this.handler.sendMessage(this.handler.obtainMessage(MSG_BUFFERING, -1, what));
		}
		return false;
	}

	/**
	 * A tap first closes an open panel. Only when no panel is open and the more menu is not
	 * showing do the three bars slide together.
	 */
	private void toggleBars() {
		if (toggleControls(null) || getAnimDisabled()) {
			// do nothing.
		} else {
			titleBarAnim.startToggle();
			systemBarAnim.startToggle();
			controlsBarAnim.startToggle();
		}
	}

	/**
	 * Resumes orientation tracking and playback without checking the previous state, then restarts
	 * the tick.
	 */
	public void onResume3() {
		Log.d("VPaiVideoView", "onResume()");
		orientationController.onResume();
		if(vrPlayer != null){
			vrPlayer.onResume();
			updatePlayButton();
			handler.sendEmptyMessage(MSG_POSITION);
		}
	}

	/**
	 * Pauses orientation tracking, then applies the same near-end rewind or pause rule as
	 * pausePlayback.
	 */
	public void onPause3() {
		Log.d("VPaiVideoView", "onPause()");
		orientationController.onPause();
		MediaPlayer player = vrPlayer.getPlayer();
		if (player != null && player.isPlaying()) {
			Log.d("VPaiVideoView", "onPause() playing to pause");
			if (playEndFlag == 1) {
				player.seekTo(0);
				playEndFlag = 0;
				handler.removeMessages(MSG_POSITION);
				handler.sendEmptyMessage(MSG_POSITION);
			} else {
				vrPlayer.onPause();
				updatePlayButton();
				handler.removeMessages(MSG_POSITION);
			}
		}
	}

	/**
	 * Unregisters the delete-result receiver and releases all three players, which assumes
	 * loadFile or loadPost has built them.
	 */
	public void onDestroy() {
		orientationController.onDestroy();
		eventHelper.unregister(getContext());
		vrPlayer.onDestroy();
		sphericalPlayer.onDestroy();
		panoPlayer.reset();
	}

	/**
	 * On the spherical path, the pause icon shows only while playing and not within the last 500
	 * ms.
	 */
	private void updatePlayButton() {
		if (usingPanoPlayer) {
			if (panoPlayer.isPlayRequested()) {
				playButton.setImageResource(R.drawable.btn_play);
			} else {
				playButton.setImageResource(R.drawable.btn_pause);
			}
		} else {
			if (vrPlayer.getPlayer() != null && vrPlayer.isPlaying()
					&& playEndFlag == 0) {
				playButton.setImageResource(R.drawable.btn_pause);
			} else {
				playButton.setImageResource(R.drawable.btn_play);
			}
		}
	}

	/**
	 * Converts milliseconds to mm:ss, or h:mm:ss when an hour or more; for example, 3725000 gives
	 * "1:02:05" and 125000 gives "02:05".
	 */
	private String formatTime(long msec) {
		String timeStr = "";
		int position = (int) msec / 1000;
		int sec = position % 60;
		int mins = position / 60 % 60;
		int hour = position / 3600;
		if (hour > 0) {
			timeStr = String.format("%d:%02d:%02d", hour, mins, sec)
					.toString();
		} else {
			timeStr = String.format("%02d:%02d", mins, sec).toString();
		}
		return timeStr;
	}

	/**
	 * Body of the spherical-path tick. The end flag needs a duration over 500 ms with under 500 ms
	 * left, so 9600 ms into a 10000 ms video sets it. A position past the end is clamped. If the
	 * player is found stopped after preparation, the bar jumps to the end, vrPlayer resumes unless
	 * at the end, and the tick stops; if nothing is animating, togglePlayback and the 6 s hide
	 * follow.
	 */
	private void updateProgress2() {
		if (vrPlayer.getPlayer() != null) {
			long dur = vrPlayer.getDuration();
			long pos = vrPlayer.getCurrentPosition();
			if (dur != 0 && dur > 500 && (dur - pos) < 500) {
				playEndFlag = 1;
			} else {
				playEndFlag = 0;
			}
			if (dur > 0 && (dur - pos) <= 0) {
				pos = dur;
			}
			positionText.setText(formatTime(pos));
			progressSeekBar.setProgress((int) pos);
			if (vrPlayer.isPlaying()) {
				playButton.setImageResource(R.drawable.btn_pause);
			} else {
				if (prepared) {
					long maxMsec = progressSeekBar.getMax();
					progressSeekBar.setProgress((int) maxMsec);
					positionText.setText(formatTime(maxMsec));
					if (playEndFlag == 0) {
						vrPlayer.onResume();
					}
				}
				playButton.setImageResource(R.drawable.btn_play);
				handler.removeMessages(MSG_POSITION);
				Log.d("VPaiVideoView", "updateProgress() play stop");
				if (!isAnimating()) {
					togglePlayback();
					scheduleHide(6000);
				}
			}
		}
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress,
			boolean fromUser) {

	}

	/**
	 * Stops the tick and pauses vrPlayer while dragging, so the ticker does not overwrite the
	 * thumb position.
	 */
	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
		if (usingPanoPlayer) {
			panoPlayer.startPlayback();
		} else {
			vrPlayer.onPause();
		}
		handler.removeMessages(MSG_POSITION);
		vrPlayer.onPause();
		updatePlayButton();
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		// Seeks the active player to the dropped position in milliseconds; the spherical player
		// then resumes, while panoPlayer is paused.
		int seekPos = seekBar.getProgress();
		if (usingPanoPlayer) {
			panoPlayer.seekTo(seekPos);
			panoPlayer.pausePlayback();
		} else {
			if (vrPlayer.getPlayer() != null) {
				vrPlayer.getPlayer().seekTo(seekPos);
				vrPlayer.onResume();
			}
		}
		updatePlayButton();
		// After a seek the ticker restarts (onStartTrackingTouch stopped it); for a remote file a
		// buffering check is posted 500 ms later.
		if (prepared) {
			handler.sendEmptyMessage(MSG_POSITION);
			if (isRemote) handler.sendMessageDelayed(handler.obtainMessage(MSG_BUFFERING, 0, 0), 500);
		}
	}

	/**
	 * Cloud items call showShareItem with 4 and false, and other items with 31 and true. The popup
	 * height is capped at the controls bar's top edge on screen, and the popup is placed above the
	 * bar by the player bar height plus the controls bar's height.
	 */
	public void showShareMenu(String path) {
		if (isCloud) {
			sharePopup.showShareItem(4, false);
		} else {
			sharePopup.showShareItem(31, true);
		}
		toggleControls(null);
		scheduleHide(0);

		int shareMenuHeight = sharePopup.getContentView().getMeasuredHeight();
		int[] location = new int[2];
		controlsBar.getLocationOnScreen(location);
		if (shareMenuHeight > location[1]) {
			sharePopup.setHeight(location[1]);
		}
		sharePopup.showAtLocation(controlsBar, Gravity.BOTTOM, 0,
				(int) getResources().getDimension(R.dimen.player_bar_height)
						+ controlsBar.getHeight());
	}

	/**
	 * Cancels any running task for the same URL first. If the file is already present, only a
	 * toast is shown; otherwise a new task is registered with its FileInfo and queued, reporting
	 * through downloadListener.
	 */
	public void downloadFile2() {
		Log.d("VPaiVideoView", "downloadFile() url=" + fileInfo.url  + ", name="+ fileInfo.name + ",lsize=" + fileInfo.lsize);
		DownloadTask task = HttpDownloadManager.instance().getDownloadTask(
				fileInfo.url);
		if (task != null) {
			HttpDownloadManager.instance().cancelDownload(task);
		}
		if(Util.isFileExist(fileInfo.getFullPath())){
			Log.d("VPaiVideoView", "downloadFile() getFullPath = " + fileInfo.getFullPath());
			VPaiApplication.showToast(R.string.already_downloaded);
		}else{
			task = new DownloadTask(fileInfo.name, fileInfo.url, downloadListener);
			HttpDownloadManager.instance().getDownloadInfos().put(task, fileInfo);
			HttpDownloadManager.instance().requestDownload(task);
		}
	}

	/**
	 * Every callback posts to the handler so that the views change on its thread. Progress is read
	 * from the task rather than from the percent argument.
	 */
	private HttpDownloadManager.OnDownloadListener downloadListener = new HttpDownloadManager.OnDownloadListener() {
		@Override
		public void onDownloadStart(DownloadTask task) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					downloadProgressBar.setVisibility(View.VISIBLE);
					downloadProgressText.setVisibility(View.VISIBLE);
					downloadProgressBar.setProgress(0);
					int progress = 0;
					String value = "" + progress + "%";
					downloadProgressText.setText(value);
				}
			});
		}

		@Override
		public void onDownloadEnd(DownloadTask task, final boolean result) {
			handler.post(new Runnable() {
						@Override
						public void run() {
							downloadProgressBar
									.setVisibility(View.GONE);
							downloadProgressText
									.setVisibility(View.GONE);
							VPaiApplication
									.showToast(result ? R.string.download_success
											: R.string.download_error);

						}
					});
		}

		@Override
		public void onDownloadProgress(final DownloadTask task, int percent) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					downloadProgressBar.setVisibility(View.VISIBLE);
					downloadProgressText.setVisibility(View.VISIBLE);
					int progress = task.getProgress();
					downloadProgressBar.setProgress(progress);
					String value = getContext().getString(
							R.string.download_progress)
							+ ": " + progress + "%";
					downloadProgressText.setText(value);
				}
			});
		}
	};

	/**
	 * Does nothing while the dialog is already showing. On confirm, a cloud item is deleted
	 * through CloudService with the reply arriving at the receiver set at load time, a camera item
	 * through requestDeleteRemote after stopping playback, and a local item by deleting the file
	 * directly.
	 */
	private void showDeleteDialog() {
		if (deleteDialog != null && deleteDialog.isShowing()) {

		} else {
			scheduleHide(0);
			VPaiDialog.Builder builder = new VPaiDialog.Builder(getContext());
			builder.setTitle(R.string.delete_dlg_title);
			builder.setMessage(R.string.delete_dlg_msg);
			builder.setPositiveButton(R.string.ok,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							handler.post(new Runnable() {
								@Override
								public void run() {
									progressBar.setVisibility(View.VISIBLE);
									if (isCloud) {
										CloudService.startDeleteFile(getContext(), fileInfo);
									} else if (isRemote){
										if (vrPlayer != null) {
											vrPlayer.stop();
										}
										deleteReady = false;
										requestDeleteRemote();
									} else {
										String filePath = videoUri.toString().replace("file://", "");
										File file = new File(filePath);
										if (deleteFile(file)) {
											VPaiApplication.showToast(R.string.tip_delete_success);
											progressBar.setVisibility(View.INVISIBLE);
											finishActivity();
										} else {
											progressBar.setVisibility(View.INVISIBLE);
											VPaiApplication.showToast(R.string.tip_delete_fail);
										}
									}
								}
							});
							deleteDialog.dismiss();
						}
					});

			builder.setNegativeButton(R.string.cancel,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							deleteDialog.dismiss();
						}
					});
			builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialogInterface) {
					scheduleHide(6000);
				}
			});
			deleteDialog = builder.create();
			deleteDialog.show();
		}
	}
	
	/**
	 * A missing file counts as deleted and returns true; an exception returns false.
	 */
	private boolean deleteFile(File file) {
		boolean result = true;
		try {
			if (file.exists()) {
				result = file.delete();
			}
		} catch (Exception e) {
			e.printStackTrace();
			result = false;
		}
		return result;
	}
	
	/**
	 * Sends the request only when a camera is connected, with the reply arriving in
	 * onMessageResult, and then arms a 20 s timeout. Without a camera, nothing is sent and no
	 * timeout is set.
	 */
	private void requestDeleteRemote() {
		VPaiDevice device = RemoteCameraConnectManager.curDevice();
		if(device != null){
			device.ctrlPortConn.requestDeleteRemoteFile(fileName, this);
			handler.removeMessages(MSG_DELETE_TIMEOUT) ;
			handler.sendEmptyMessageDelayed(MSG_DELETE_TIMEOUT, 20000) ;
		}
	}

	public SphericalMediaPlayer getMediaPlayer() {
		return sphericalPlayer;
	}

	/**
	 * Required for finishing the screen, for VR orientation and for the cloud share button; it
	 * also starts the orientation controller for that activity.
	 */
	public void setActivity(Activity activity) {
		this.activity = activity;
		orientationController.onCreate(this.activity);
	}
	
	private void finishActivity () {
		if(activity != null) {
			activity.finish();
		}
	}

}
