/*
 * Lets the user set up a live stream from the camera to YouTube, Facebook or Weibo, chosen by the
 * "type" extra of the launching intent, and hands the broadcast details back to the caller as the
 * activity result. onCreate styles the screen for the platform, initView builds the resolution and
 * privacy pickers and the dialogs, and initData shows or starts the platform login. Pressing start
 * runs doStartLiveStream, which creates a broadcast on the platform, then tells the static
 * sCameraControlView to push video to the returned ingest URL and waits for its status callback or
 * device reply. The mCanceled flag, set by the progress dialog's Cancel button, is read at several
 * asynchronous steps so that a cancel stops the device stream and, once a broadcast id is known,
 * the remote broadcast.
 */
package com.privaria.camera;

import android.Manifest;
import android.accounts.AccountManager;
import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.weibolive.api.CreateLiveApi;
import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.HttpMethod;
import com.facebook.Profile;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
import com.google.api.client.googleapis.json.GoogleJsonError;
import com.google.api.client.googleapis.json.GoogleJsonResponseException;
import com.qantik.astro.R;
import com.sina.weibo.sdk.auth.AccessTokenKeeper;
import com.sina.weibo.sdk.auth.sso.SsoHandler;
import com.sina.weibo.sdk.exception.WeiboException;
import com.sina.weibo.sdk.net.RequestListener;
import com.pelvevan.vpailib.vpaiinterface.EventData;
import com.pelvevan.vpailib.vpaiinterface.YouTubeApi;
import com.privaria.Config;
import com.privaria.VPaiApplication;
import com.privaria.cloud.CloudConfig;
import com.privaria.cloud.LiveLoginManager;
import com.privaria.community.event.Marker;
import com.privaria.device.DeviceMessage;
import com.privaria.device.VPaiDevice;
import com.privaria.facebook.FacebookSDKWrapper;
import com.privaria.util.Util;
import com.privaria.util.weibo.WBManager;
import com.privaria.util.weibo.WBUserInfo;
import com.privaria.weibo.WeiboSDKWrapper;
import com.privaria.widget.VPaiDialog;

import org.greenrobot.eventbus.EventBus;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One click listener serves the start button and the account, resolution and privacy rows;
 * initView registers this activity on each of them.
 */
public class CreateLiveStreamActivity extends Activity implements View.OnClickListener {

	private static final String TAG = "Vpai_CreateLiveStreamActivity";

	/**
	 * Handler message that re-reads the Facebook login state 2000 ms after a Facebook activity
	 * result, once the SDK has handled it.
	 */
	private static final int MSG_LOGIN_STATUS_DELAY = 101;
	/**
	 * Platform codes read from the "type" extra; a missing extra gives 0, YouTube. RTMP and OTHERS
	 * have no case in this class and fall to the default branches, which do nothing.
	 */
	public static final int LIVE_PLATFORM_YOUTUBE = 0;
	public static final int LIVE_PLATFORM_FACEBOOK = 1;
	public static final int LIVE_PLATFORM_RTMP = 2;
	public static final int LIVE_PLATFORM_OTHERS = 3 ;
	public static final int LIVE_PLATFORM_WEIBO = 4;

	/**
	 * Delay of 30 * 1000 = 30000 ms after which MSG_CMD_STOP_LIVE_TIMEOUT closes the
	 * reset-to-preview dialog if the device has not replied.
	 */
	private static final int MSG_TIMEOUT = 30 * 1000;
	private static final int MSG_CMD_STOP_LIVE_TIMEOUT = 100;
	/**
	 * Shares the value 100 with MSG_CMD_STOP_LIVE_TIMEOUT, but one is a Handler message code and
	 * the other a permission request code, so they never meet.
	 */
	private static final int REQUEST_CODE_YT_LIVE_PERMISSION = 100;

	/**
	 * Static handoff from the launching screen. sCameraControlView is dereferenced without a check
	 * on every start and stop, so it has to be set before this activity is started.
	 */
	public static VPaiDevice sVPaiDevice;
	public static CameraControlView sCameraControlView;
	private VPaiDevice mVPaiDevice;

	private ImageView mLiveStreamPlatformLogo;
	private TextView mLiveStreamUserNameTxt;
	private TextView mLiveStreamUserEmailTxt;
	private EditText mLiveStreamTitleEdit;
	private TextView mLiveStreamResolutionTxt;
	private Dialog mLiveStreamResolutionDialog;
	private TextListAdapter mResotionListAdapter;
	private TextView mLiveStreamPrivacyTxt;
	private Dialog mLiveStreamPrivacyDialog;
	private TextListAdapter mPrivacyListAdapter;
	private Button mLiveStreamStartBtn;
	private ProgressDialog mLiveStreamProgressDialog;

	/**
	 * Id of the broadcast being created. It is cleared at the start of each attempt and set once
	 * the platform returns an id, and the Cancel button ends a remote broadcast only when it is
	 * non-null.
	 */
	private String mLiveStreamBroadcastId = null ;
	private String mLiveStreamBroadcastTitle = null;
	/**
	 * Start time in wall-clock milliseconds, returned to the caller. YouTube uses now + 5000;
	 * Facebook and Weibo use the moment creation succeeded.
	 */
	private long mLiveStreamScheduledTimeMs = 0;
	private View mLiveStreamAccountView ;
	private	View mLiveStreamResolutionView ;
	private	View mLiveStreamPrivacytView ;
	/**
	 * Set by the progress dialog's Cancel button and cleared at each start. Tasks and SDK
	 * callbacks read it to drop or undo their next step.
	 */
	private boolean mCanceled = false;
	/**
	 * Keeps the Google account picker from opening twice: it is set when the picker opens and
	 * cleared when its result arrives.
	 */
	private boolean mAutoLogin = false;

	/**
	 * Set only in onCreate and read by every platform switch that follows.
	 */
	private int mLivePlatformType = LIVE_PLATFORM_YOUTUBE;

	/**
	 * Permission that checkFBLivePermission looks for in the access token before a Facebook live
	 * video may be created.
	 */
	private static final String FB_LIVE_PERMISSION = "publish_actions";
	private CallbackManager mFBCallbackManager;
	private AlertDialog mEnableLiveFeaturesDialog;

	// Bundle
	public static final String KEY_BROADCAST_ID = "broadcast_id";
	public static final String KEY_BROADCAST_TITLE = "broadcast_title";
	public static final String KEY_BROADCAST_TYPE = "broadcast_publish_type";
	public static final String KEY_BROADCAST_PUBLISH_TIME = "broadcast_publish_time";
	public static final String KEY_BROADCAST_WATCH_URL = "broadcast_watch_url";
	/**
	 * Both back press and a successful start return RESULT_OK, so the caller tells them apart by
	 * this extra: false on back, true on success.
	 */
	public static final String KEY_BROADCAST_LIVING= "broadcast_living" ;
	private ProgressDialog mStatusProgressDialog;
	private CreateLiveApi mCreateApi;
	private SsoHandler mSsoHandler;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_create_livestream);
		Config.getInstance().applyOrientation(this);

		mVPaiDevice = sVPaiDevice;

		mLiveStreamPlatformLogo = (ImageView) findViewById(R.id.livestream_platform_logo);
		// With no extras bundle or no "type" key the YouTube default stays.
		Bundle bundle=	getIntent().getExtras();
		if (bundle != null )
			mLivePlatformType = bundle.getInt("type",0);

		// initView must run first: the switch below dereferences mLiveStreamStartBtn, which
		// initView binds.
		initView();
		switch (mLivePlatformType) {
			case LIVE_PLATFORM_YOUTUBE:
				mLiveStreamStartBtn.setBackgroundResource(R.drawable.red_btn_bg);
				mLiveStreamStartBtn.setTextColor(0xFFFFFFFF);

				setActionBarMidtitleAndUpIndicator(getString(R.string.create_youtube_live), R.drawable.btn_back);

				mLiveStreamPlatformLogo.setImageResource(R.drawable.youtube_live_logo);
				mLiveStreamPlatformLogo.setBackgroundColor(0xffdf3126);
				((ImageView) this.findViewById(R.id.img_user_header)).setImageDrawable(getResources().getDrawable(R.drawable.youtube));

				break;

			case LIVE_PLATFORM_FACEBOOK:
				mLiveStreamStartBtn.setBackgroundResource(R.drawable.blue_btn_bg);
				mLiveStreamStartBtn.setTextColor(0xFFFFFFFF);

				setActionBarMidtitleAndUpIndicator(getString(R.string.livestream_facebook), R.drawable.btn_back);

				mLiveStreamPlatformLogo.setImageResource(R.drawable.fb_live_logo);
				mLiveStreamPlatformLogo.setBackgroundColor(0xff385798);
				((ImageView) this.findViewById(R.id.img_user_header)).setImageDrawable(getResources().getDrawable(R.drawable.facebook));

				break;

			case LIVE_PLATFORM_WEIBO:
				mLiveStreamStartBtn.setBackgroundResource(R.drawable.yellow_btn_bg);
				mLiveStreamStartBtn.setTextColor(0xFF000000);

				setActionBarMidtitleAndUpIndicator(getString(R.string.livestream_weibo), R.drawable.btn_back);

				mLiveStreamPlatformLogo.setImageResource(R.drawable.wb_live_logo);
				mLiveStreamPlatformLogo.setBackgroundColor(0xffffde00);
				((ImageView) this.findViewById(R.id.img_user_header)).setImageDrawable(getResources().getDrawable(R.drawable.weibo));

				// stop the user from clicking the account view
				this.findViewById(R.id.view_livestream_account).setEnabled(false);
				break;

			default:
				break;
		}

		// Runs after the views are bound because it writes the login state into the account text
		// views.
		initData();
	}
	@Override
	public void onClick(View v) {
		Log.d(TAG, "onclick id: " + v.getId());
		int id = v.getId();
		switch (id) {
			case R.id.view_livestream_resolution:
				//vpai default is the 720
				doShowResolutionDialog();
				break;

			case R.id.btn_start_livestream:
				doStartLiveStream();
				break;

			case R.id.view_livestream_account:
				// YouTube opens the account picker, and mAutoLogin still stops a second one.
				// Facebook logs in only when the cloud user is not already logged in. The Weibo
				// row is disabled in onCreate.
				if (mLivePlatformType == LIVE_PLATFORM_YOUTUBE) {
					doLoginYouTube();
				} else if (mLivePlatformType == LIVE_PLATFORM_FACEBOOK && !CloudConfig.curUser().isFBLogin()) {
					doFacebookLiveLogin();
				}
				break;

			case R.id.view_livestream_privacy:
				//default privacy is public
				doShowPrivacyDialog();
				break;

			default:
				break;
		}
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (mLivePlatformType)
		{
			case LIVE_PLATFORM_YOUTUBE:
				Log.d(TAG, "onActivityResult LIVE_PLATFORM_YOUTUBE");
				// Only the account picker result is handled. Other request codes, such as
				// REQUEST_YOUTUBE_AUTHORIZATION from CreateLiveEventTask, pass through with no
				// action, so the user presses start again after granting consent.
				if (requestCode == YouTubeApi.REQUEST_LOGIN_YOUTUBE) {
					// Cleared on any picker result, including a cancel, so that the next tap on
					// the account row can open the picker again.
					mAutoLogin = false;

					if (resultCode == RESULT_OK && data != null) {
						String name = data.getExtras().getString(AccountManager.KEY_ACCOUNT_NAME);
						Log.d(TAG, "accountName:" + name);
						YouTubeApi.saveGoogleAccount(name);
						// The labels are filled from what YouTubeApi reports after saving, not
						// from the raw extra, so a save that stores nothing leaves them unchanged.
						if (YouTubeApi.getLoginAccountName() != null) {
							mLiveStreamUserEmailTxt.setText(YouTubeApi.getLoginAccountName());
							mLiveStreamUserNameTxt.setText(YouTubeApi.getLoginAccountNickname());
							mLiveStreamUserEmailTxt.setVisibility(View.VISIBLE);
						}
					}
				}
				break;
			case LIVE_PLATFORM_FACEBOOK:
				Log.d(TAG, "onActivityResult LIVE_PLATFORM_FACEBOOK");
				// The SDK callback runs first. The status is then re-read after 2000 ms, and
				// removeMessages keeps repeated results from queuing more than one refresh.
				mFBCallbackManager.onActivityResult(requestCode, resultCode, data);
				mHandler.removeMessages(MSG_LOGIN_STATUS_DELAY);
				mHandler.sendEmptyMessageDelayed(MSG_LOGIN_STATUS_DELAY, 2000);
				break;
			case LIVE_PLATFORM_WEIBO:
				if (mSsoHandler != null)
					mSsoHandler.authorizeCallBack(requestCode, resultCode, data);
				break ;
			default:
				break;
		}

	}
	@Override
	protected void onResume()
	{
		super.onResume();
		Log.d(TAG, "onResume");
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		if (id == android.R.id.home) {
			onBackPressed();
		}

		return true;
	}

	@Override
	public void onBackPressed() {
		Intent intent = getIntent();
		intent.putExtra(KEY_BROADCAST_LIVING, false);
		setResult(RESULT_OK, intent);
		this.finish();
	}

	private void initView()
	{
		mLiveStreamUserNameTxt = (TextView)findViewById(R.id.txt_livestream_user_name);
		mLiveStreamUserEmailTxt = (TextView)findViewById(R.id.txt_livestream_user_email);
		mLiveStreamTitleEdit = (EditText)findViewById(R.id.edit_livestream_title);
		mLiveStreamResolutionTxt = (TextView)findViewById(R.id.txt_livestream_resolution);
		mLiveStreamPrivacyTxt = (TextView)findViewById(R.id.txt_livestream_privacy);
		mLiveStreamStartBtn = (Button)findViewById(R.id.btn_start_livestream);
		mLiveStreamStartBtn.setOnClickListener(this);

		mLiveStreamAccountView = findViewById(R.id.view_livestream_account);
		mLiveStreamAccountView.setOnClickListener(this);
		mLiveStreamResolutionView = findViewById(R.id.view_livestream_resolution) ;
		mLiveStreamResolutionView.setOnClickListener(this) ;
		mLiveStreamPrivacytView = findViewById(R.id.view_livestream_privacy) ;
		mLiveStreamPrivacytView.setOnClickListener(this) ;

		ListView resolutionListView = new ListView(this);
		List<TextField> resolutionList = new ArrayList<TextField>();

		// Each entry carries the value sent to the platform, the label shown, and the width and
		// height sent to the camera: 720p sends 1440 by 720 and 1080p sends 1920 by 960, both 2:1
		// frames.
		resolutionList.add(new TextField("720p", "720p", 1440, 720));
		resolutionList.add(new TextField("1080p", "1080p", 1920, 960));

		// The first entry starts as the selection, and its label fills the summary text until the
		// user picks another.
		mResotionListAdapter = new TextListAdapter(resolutionList, this, resolutionList.get(0));
		mLiveStreamResolutionTxt.setText(resolutionList.get(0).description);

		resolutionListView.setAdapter(mResotionListAdapter);
		resolutionListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(android.widget.AdapterView<?> parent, View view, int position, long id) {
				// Picking an entry makes it the adapter's current item, which redraws the check
				// marks, then updates the summary and closes the dialog.
				TextField tf = (TextField) mResotionListAdapter.getItem(position);

				mResotionListAdapter.setCurrent(tf);
				mLiveStreamResolutionTxt.setText(tf.description);
				mLiveStreamResolutionDialog.dismiss();
			}
		});

		VPaiDialog.Builder builder = new VPaiDialog.Builder(this);

		builder.setTitle(R.string.video_resolution);
		builder.setView(resolutionListView);
		mLiveStreamResolutionDialog = builder.create();

		ListView privacyListView = new ListView(this);
		List<TextField> privacyList = new ArrayList<TextField>();

		// Privacy values are "public" and "private". YouTube receives the value as it is, Weibo
		// maps it to a flag, and the Facebook request ignores it.
		privacyList.add(new TextField("public", getString(R.string.livestream_privacy_public)));
		privacyList.add(new TextField("private", getString(R.string.livestream_privacy_private)));

		mPrivacyListAdapter = new TextListAdapter(privacyList, this, privacyList.get(0));
		mLiveStreamPrivacyTxt.setText(privacyList.get(0).description);

		privacyListView.setAdapter(mPrivacyListAdapter);
		privacyListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(android.widget.AdapterView<?> parent, View view, int position, long id) {
				TextField tf = (TextField) mPrivacyListAdapter.getItem(position);

				mPrivacyListAdapter.setCurrent(tf);
				mLiveStreamPrivacyTxt.setText(tf.description);
				mLiveStreamPrivacyDialog.dismiss();
			}
		});

		builder = new VPaiDialog.Builder(this);

		builder.setTitle(R.string.livestream_privacy);
		builder.setView(privacyListView);
		mLiveStreamPrivacyDialog = builder.create();

		// One progress dialog is shared by creating, preparing and stopping on all platforms. Back
		// cannot cancel it; only its Cancel button can.
		mLiveStreamProgressDialog = new ProgressDialog(this);
		mLiveStreamProgressDialog.setIndeterminate(true);
		mLiveStreamProgressDialog.setTitle(null);
		mLiveStreamProgressDialog.setCancelable(false);
		// cancelling the creation stops the live stream at once
		mLiveStreamProgressDialog.setButton(DialogInterface.BUTTON_POSITIVE,
				getString(R.string.cancel),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The flag is set before any stop request, so tasks and callbacks still in
						// flight see it and skip their next step.
						mCanceled = true;
						// With no broadcast id yet, no platform call is made; the device stream is
						// stopped in either case, with a null id when none exists.
						if (mLiveStreamBroadcastId != null) {

							switch (mLivePlatformType) {
								case LIVE_PLATFORM_YOUTUBE:
									new StopLiveStreamEventAsyncTask().execute(mLiveStreamBroadcastId);
									break;

								case LIVE_PLATFORM_FACEBOOK:
									FacebookSDKWrapper.stopLiveStream(mLiveStreamBroadcastId, null);
									break;

								case LIVE_PLATFORM_WEIBO:
									WeiboSDKWrapper.stopLiveStream(mLiveStreamBroadcastId, CreateLiveStreamActivity.this, null);
									break;

								default:
									break;
							}
						}


						sCameraControlView.stopLiveStream(mLiveStreamBroadcastId,
								new DeviceMessage.DeviceMessageCallback() {
									@Override
									public void onMessageResult(String message) {
									}
								});
					}
				});
		// Second dialog, shown while the device returns to preview after a YouTube broadcast fails
		// to go live. The device reply or MSG_CMD_STOP_LIVE_TIMEOUT closes it, whichever comes
		// first.
		mStatusProgressDialog = new ProgressDialog(this);
		mStatusProgressDialog.setIndeterminate(true);
		mStatusProgressDialog.setTitle(null);
		mStatusProgressDialog.setCancelable(false);

		// Shown when YouTube reports live streaming not enabled or blocked. OK opens the YouTube
		// features page in a viewer activity, and Cancel only closes the dialog.
		builder = new VPaiDialog.Builder(this);
		builder.setTitle(null);
		builder.setCancelable(false);
		builder.setMessage(getString(R.string.enable_live_stream));
		builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();

				Uri uri = Uri.parse("https://www.youtube.com/features");
				Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(intent);
			}
		});
		mEnableLiveFeaturesDialog = builder.create();

		// When Util.isArLanguage is false, the privacy label is pinned to the parent's left and
		// kept left of the value text; otherwise the layout's own rules stay.
		if (!Util.isArLanguage(this)) {
			TextView prompt = (TextView) findViewById(R.id.id_livestream_privacy);
			RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) prompt.getLayoutParams();

			lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			lp.addRule(RelativeLayout.LEFT_OF, R.id.txt_livestream_privacy);

			prompt.setLayoutParams(lp);
		}
	}

	/**
	 * Only GET_ACCOUNTS is requested. doStartLiveStream stops after making the request, so once
	 * the permission is granted another press of start is needed to create the event.
	 */
	private void requestYouTubeLivePermission() {
		String[] requestPermissions = new String[] {
			Manifest.permission.GET_ACCOUNTS,
		};

		ActivityCompat.requestPermissions(this, requestPermissions, REQUEST_CODE_YT_LIVE_PERMISSION);
	}

	private boolean hasYouTubeLivePermissions() {
		return ContextCompat.checkSelfPermission(this, Manifest.permission.GET_ACCOUNTS) ==
			PackageManager.PERMISSION_GRANTED;
	}

	/**
	 * Fills the account row from the current login state and, where no login exists, starts the
	 * platform's login. Weibo's init does nothing here.
	 */
	private void initData() {
		switch (mLivePlatformType) {
			case LIVE_PLATFORM_YOUTUBE:
				if (YouTubeApi.checkLogin()) {
					mLiveStreamUserEmailTxt.setText(YouTubeApi.getLoginAccountName());
					mLiveStreamUserNameTxt.setText(YouTubeApi.getLoginAccountNickname());
					mLiveStreamUserEmailTxt.setVisibility(View.VISIBLE);
				} else {
					mLiveStreamUserNameTxt.setText(getString(R.string.livestream_err_not_login));
					mLiveStreamUserEmailTxt.setText(null);
					mLiveStreamUserEmailTxt.setVisibility(View.GONE);
				}

				// When not logged in, the picker opens 500 ms later through mHandler. mAutoLogin
				// is set as it opens, so taps on the account row open no second picker until its
				// result arrives.
				if (!YouTubeApi.checkLogin()) {
					mHandler.postDelayed(new Runnable() {
						@Override
						public void run() {
							mAutoLogin = true;
							YouTubeApi.showLoginGoogleUi(CreateLiveStreamActivity.this);
							EventBus.getDefault().post(new Marker());
						}
					}, 500);
				}
				break;

			case LIVE_PLATFORM_FACEBOOK:
				initFacebookLive();

				break;

			case LIVE_PLATFORM_WEIBO:
				initWeiboLive();
				break;

			default:
				break;
		}
	}
		private void setActionBarMidtitleAndUpIndicator(String title, int res) {
			// Swaps the action bar title for a centred white TextView of the title_size dimension.
			// The back icon is set only on API 18 and later, where setHomeAsUpIndicator exists;
			// older versions keep the default up arrow.
			ActionBar actionbar = getActionBar();

			if (actionbar != null) {
				actionbar.setDisplayHomeAsUpEnabled(true);

				if (Build.VERSION.SDK_INT >= 18) {
					actionbar.setHomeAsUpIndicator(res);
				}

				actionbar.setTitle(null);
				actionbar.setDisplayShowTitleEnabled(true);
				actionbar.setDisplayShowHomeEnabled(false);

				TextView tv = new TextView(this);

				tv.setText(title);
				tv.setTextColor(0xFFFFFFFF);
				tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.title_size));

				actionbar.setCustomView(tv, new ActionBar.LayoutParams(
						ViewGroup.LayoutParams.WRAP_CONTENT,
						ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
				actionbar.setDisplayShowCustomEnabled(true);
			}
	}

	private void doLoginYouTube() {
		// Opens the picker only while none is pending; onActivityResult clears the flag again.
		if (!mAutoLogin) {
			mAutoLogin = true;
			YouTubeApi.showLoginGoogleUi(this);
			EventBus.getDefault().post(new Marker());
		}
	}

	private void doFacebookLiveLogin() {
		// Delegates the login to LiveLoginManager. On login it stores in the default shared
		// preferences whether the cloud user is an isWXLogin or isLINELogin user, then refreshes
		// the account row; on logout it only refreshes.
		LiveLoginManager.getManager(CreateLiveStreamActivity.this,mHandler).doFacebookLiveLogin(new LiveLoginManager.LiveLoginCallback() {

			@Override
			public void onLiveLoginResponse(Object resultData) {
				if(CloudConfig.curUser().isWXLogin() || CloudConfig.curUser().isLINELogin()){
					final SharedPreferences.Editor weixinLoginAndfacebookLiveLogin = PreferenceManager.getDefaultSharedPreferences(CreateLiveStreamActivity.this).edit();
					weixinLoginAndfacebookLiveLogin.putBoolean("isWeiXinLoginAndFacebookLiveLogin", true);
					weixinLoginAndfacebookLiveLogin.commit();
				}else{
					final SharedPreferences.Editor weixinLoginAndfacebookLiveLogin = PreferenceManager.getDefaultSharedPreferences(CreateLiveStreamActivity.this).edit();
					weixinLoginAndfacebookLiveLogin.putBoolean("isWeiXinLoginAndFacebookLiveLogin", false);
					weixinLoginAndfacebookLiveLogin.commit();
				}
				refreshFacebookLiveStatus();
			}

			@Override
			public void onLiveLogoutResponse() {
				refreshFacebookLiveStatus();
			}
		});
	}

	private void doShowPrivacyDialog() {
		if (!mLiveStreamPrivacyDialog.isShowing()) {
			mLiveStreamPrivacyDialog.show();
		}
	}

	private void doShowResolutionDialog() {
		if (!mLiveStreamResolutionDialog.isShowing()) {
			mLiveStreamResolutionDialog.show();
		}
	}

	private void doStartLiveStream() {
		// Clears any earlier cancel, then checks what each platform needs in order and, at the
		// first missing item, asks for it and stops. YouTube checks permission, then login, then
		// title; Facebook checks title, then login, then publish permission; Weibo checks title,
		// then authorization, and continues by itself once authorized.
		mCanceled = false;
		switch(mLivePlatformType){
			case LIVE_PLATFORM_YOUTUBE:
				if (!hasYouTubeLivePermissions()) {
					requestYouTubeLivePermission();
				} else if (!YouTubeApi.checkLogin()) {
					YouTubeApi.showLoginGoogleUi(this);
					EventBus.getDefault().post(new Marker());
				} else {
					String streamTitle = mLiveStreamTitleEdit.getText().toString();
					// The picker values go to the platform, not the labels: "720p" or "1080p", and
					// "public" or "private".
					String streamResolution = mResotionListAdapter.getCurrent().value;
					String streamPrivacy = mPrivacyListAdapter.getCurrent().value;

					// A title of only whitespace is rejected, but the untrimmed text is what gets
					// sent.
					if (streamTitle.trim().isEmpty()) {
						VPaiApplication.showToast(R.string.live_err_title_not_empty);
					} else {
						new CreateLiveEventTask().execute(streamTitle, streamResolution, streamPrivacy);
					}
				}
				break;
			case LIVE_PLATFORM_FACEBOOK:
				String title = mLiveStreamTitleEdit.getText().toString();
				if (title.trim().isEmpty()) {
					showMsg2Ui(getString(R.string.live_err_title_not_empty));
				} else if (!isFBLogined()) {
					Log.d(TAG, "request login permision on Facebook");
					requestFBLogin();
				} else if (!checkFBLivePermission()) {
					Log.d(TAG, "request live publish_action permission on Facebook");
					requestFBLivePermission();
				} else {
					createFBLiveAsync(title);
				}
				break;
			case LIVE_PLATFORM_WEIBO:
				final String streamTitle = mLiveStreamTitleEdit.getText().toString();
				if (streamTitle.trim().isEmpty()) {
					showMsg2Ui(getString(R.string.live_err_title_not_empty));
				} else if (WBManager.getInstance(this).checkIsAuthorizeWB()) {
					createWBLiveAsync(streamTitle);
				} else {
					WBManager.getInstance(this).authorizeWB(new WBManager.WBRequestCallback() {
						@Override
						public void WBRequestOk() {
							Log.d(TAG, "WBRequestOk: ");
						}

						@Override
						public void WBRequestWBUserInfoOk(WBUserInfo wbUserInfo) {
							EventBus.getDefault().post(new Marker());
							// The user info comes on the request's thread; the watchdog needs a looper.
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									createWBLiveAsync(streamTitle);
								}
							});
						}

						@Override
						public void WBRequestCancel() {
							Log.d(TAG, "WBRequestCancel: ");
						}

						@Override
						public void WBRequestFail() {
							Log.d(TAG, "WBRequestFail: ");
						}
					});
				}

				break;
			default:
				break;
		}

	}

	private boolean refreshFacebookLiveStatus() {

		boolean fbLog= CloudConfig.curUser().isFBLogin();
		String fbName = null;
		if  (fbLog) {
			if (Profile.getCurrentProfile() != null)
				fbName = Profile.getCurrentProfile().getName();
		}
		if (fbLog && !TextUtils.isEmpty(fbName)) {
			mLiveStreamUserNameTxt.setText(null);
			mLiveStreamUserNameTxt.setVisibility(View.GONE);

			mLiveStreamUserEmailTxt.setText(fbName);
			mLiveStreamUserEmailTxt.setVisibility(View.VISIBLE);
		} else {
			mLiveStreamUserEmailTxt.setText(null);
			mLiveStreamUserEmailTxt.setVisibility(View.GONE);

			mLiveStreamUserNameTxt.setText(R.string.livestream_err_not_login);
			mLiveStreamUserNameTxt.setVisibility(View.VISIBLE);
		}

		return fbLog;
	}

	private void initFacebookLive() {
		// The callback manager made here is the one onActivityResult forwards Facebook results to.
		// initFacebookLive runs from onCreate for Facebook only, so that forwarding needs this
		// platform.
		mFBCallbackManager = CallbackManager.Factory.create();

		LoginManager.getInstance().registerCallback(mFBCallbackManager,
				new FacebookCallback<LoginResult>() {

			@Override
			public void onSuccess(LoginResult loginResult) {
				Log.d(TAG, "onSuccess");
				AccessToken accessToken = loginResult.getAccessToken();
				Log.d(TAG, "onSuccess DeniedPermissions:" + loginResult.getRecentlyDeniedPermissions());
				Log.d(TAG, "onSuccess RecentlyGrantedPermissions:" + loginResult.getRecentlyGrantedPermissions());
				Log.d(TAG, "getPermissions=" + accessToken.getPermissions());
				refreshFacebookLiveStatus();
				EventBus.getDefault().post(new Marker());

			}

			@Override
			public void onCancel() {

				Log.d(TAG, "onCancel");
				// A cancel with a valid token but no publish_actions means the publish permission
				// request was turned down.
				if (isFBLogined() && !checkFBLivePermission()) {
					showMsg2Ui("Facebook livestream is testing. It is not public for users");
				}
			}

			@Override
			public void onError(FacebookException exception) {
				Log.d(TAG, "onError" + exception.getMessage());
				showMsg2Ui(getString(R.string.livestream_failed, exception.getMessage()));
			}
		});

		// Login starts at once only when the cloud user is not logged in to Facebook.
		if (!refreshFacebookLiveStatus()) {
			doFacebookLiveLogin();
		}
	}

	private void initWeiboLive()
	{

	}

	private boolean isFBLogined() {
		// Goes by the SDK's current token alone: it must exist, be unexpired and carry a user id.
		// Unlike refreshFacebookLiveStatus, the cloud user flag is not consulted.
		AccessToken token = AccessToken.getCurrentAccessToken();

		return token != null && !token.isExpired() && token.getUserId() != null ;
	}

	private boolean checkFBLivePermission() {
		// Scans the granted permissions of the current token for publish_actions, ignoring case. A
		// null or expired token, or a null permission set, gives false.
		AccessToken token = AccessToken.getCurrentAccessToken();

		if (token == null || token.isExpired()) {
			Log.d(TAG, "token " + token);

			return false;
		} else {
			Set<String> permissions = token.getPermissions();

			Log.d(TAG, "permissions: " + permissions);

			if (permissions != null) {
				Iterator<String> it = permissions.iterator();

				while (it.hasNext()) {
					if (it.next().equalsIgnoreCase(FB_LIVE_PERMISSION)) {
						return  true;
					}
				}
			}

			return false;
		}
	}

	private void requestFBLogin() {
		// Read and publish permissions are asked for in separate login calls. Each reply comes
		// back through onActivityResult to the callback registered in initFacebookLive.
		String[] permissions = {"public_profile"};

		LoginManager.getInstance().logInWithReadPermissions(this, Arrays.asList(permissions));
	}

	private void requestFBLivePermission() {
		String[] permissions = {FB_LIVE_PERMISSION};

		LoginManager.getInstance().logInWithPublishPermissions(this, Arrays.asList(permissions));
	}

	/**
	 * Made during construction on the main thread, so its messages and runnables run on the UI
	 * thread. showMsg2Ui and the task callbacks post here to touch views from other threads.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case MSG_CMD_STOP_LIVE_TIMEOUT:
					// Timeout path: if the device never confirms the reset to preview, the status
					// dialog is closed anyway.
					if (mStatusProgressDialog.isShowing())
						mStatusProgressDialog.dismiss();
					break ;
				case MSG_LOGIN_STATUS_DELAY:
					if (mLivePlatformType == LIVE_PLATFORM_FACEBOOK) {
						refreshFacebookLiveStatus();
					}
					break;
				default:
					break ;
			}
		}
	};

	/**
	 * Picker entry. value is sent to the platform, description is shown and decides which row is
	 * checked, and width and height are the camera stream size, left at 0 for privacy entries.
	 */
	public class TextField {
		String value;
		String description;
		int width;
		int height;

		public TextField() {
		}

		/**
		 * Two-argument form for entries that carry no stream size.
		 */
		public TextField(String v, String d) {
			this(v, d, 0, 0);
		}

		public TextField(String v, String d, int w, int h) {
			value = v;
			description = d;
			width = w;
			height = h;
		}
	}

	public class TextViewHolder {
		TextView txt;
		CheckBox check;
	}

	/**
	 * Single-choice list whose selection lives in the adapter, not the ListView. Rows are checked
	 * by comparing descriptions, so two entries with the same label would both show as checked.
	 */
	public class TextListAdapter extends BaseAdapter {
		private Context mContext;
		private LayoutInflater mInflater;
		private List<TextField> mList;
		private TextField mCurrent;

		/**
		 * current must be non-null, because getView reads mCurrent.description for every row.
		 */
		TextListAdapter(List<TextField> list, Context context, TextField current) {
			mList = list;
			mContext = context;
			mCurrent = current;
			mInflater = LayoutInflater.from(mContext);
		}

		public void setCurrent(TextField cur) {
			mCurrent = cur;
			notifyDataSetChanged();
		}

		public TextField getCurrent() {
			return mCurrent;
		}

		@Override
		public int getCount() {
			return mList.size();
		}

		@Override
		public Object getItem(int position) {
			return mList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			TextField tf = mList.get(position);

			// Recycled rows keep their holder in the view tag, so findViewById runs only when a
			// row is first inflated.
			if (convertView == null){
				convertView = mInflater.inflate(R.layout.text_list_item, null);
			}

			TextViewHolder txtHolder =(TextViewHolder)convertView.getTag();

			if (txtHolder == null) {
				txtHolder = new TextViewHolder();
				txtHolder.txt = (TextView) convertView.findViewById(R.id.txt);

				txtHolder.check = (CheckBox) convertView.findViewById(R.id.checkbox);
				convertView.setTag(txtHolder);
			}

			txtHolder.txt.setText(tf.description);

			if (tf.description.equals(mCurrent.description)) {
				txtHolder.check.setChecked(true);
			} else {
				txtHolder.check.setChecked(false);
			}

			return convertView;
		}
	}

	/**
	 * YouTube creation. onPreExecute shows progress, doInBackground creates the event and lists
	 * events, and onPostExecute sorts the outcome and on success starts the camera stream. When
	 * the camera reports status 1, StartLiveEventTask and then UpdateLiveEventTask take over.
	 */
	private class CreateLiveEventTask extends AsyncTask<String, Void, List<EventData>> {
		/**
		 * Outcome flags are written in doInBackground and read in onPostExecute in this order:
		 * recovery intent, live not enabled, insufficient permissions, unknown error, then
		 * success.
		 */
		private String liveBroastId;
		private Intent userRecoverableAuthIOExceptionIntent;
		private boolean isUnknownException = false;
		private boolean isNeedLivePermission = false;
        private boolean insufficientLivePermissions = false;

		@Override
		protected void onPreExecute() {
			// Cleared so that a cancel during creation does not end a broadcast from an earlier
			// attempt.
			mLiveStreamBroadcastId = null;

			if (!isFinishing()) {
				mLiveStreamProgressDialog.setMessage(getString(R.string.livestream_creating));
				mLiveStreamProgressDialog.show();
			}
		}

		@Override
		protected List<EventData> doInBackground(String... params) {
			String streamTitle = params[0];
			String streamResolution = params[1];
			String streamPrivacy = params[2];
			mLiveStreamBroadcastTitle = streamTitle;

			try {
				Log.d(TAG, "CreateLiveEventTask streamTitle:" + streamTitle + ", streamResolution:" + streamResolution + ", streamPrivacy:" + streamPrivacy);
				// Scheduled 5000 ms ahead: at a clock of 1,000,000 ms the event is set for
				// 1,005,000. The same value goes to the device and into the result.
				mLiveStreamScheduledTimeMs = System.currentTimeMillis() + 5000 ;
				liveBroastId = YouTubeApi.createLiveEvent(streamTitle, streamResolution, streamPrivacy,mLiveStreamScheduledTimeMs);
				// createLiveEvent returns only the id, so the upcoming and active events are
				// listed and searched by that id for the ingest address.
				return YouTubeApi.getUpcomingAndActiveEvents();
			} catch (final UserRecoverableAuthIOException e) {
				e.printStackTrace();

				// The consent intent is kept, and onPostExecute launches it from the UI thread.
				userRecoverableAuthIOExceptionIntent = e.getIntent();
				Log.d(TAG, "CreateLiveEventTask UserRecoverableAuthIOException: " + e.getMessage() + ", intent:" + e.getIntent());
			} catch (final GoogleJsonResponseException e) {
				e.printStackTrace();
				Log.e(TAG, "GoogleJsonResponseException: ", e);
				// Counts as unknown by default; only the reason of the first error in the details
				// can reclassify it.
				isUnknownException = true;
				if (e != null) {
					GoogleJsonError error = e.getDetails();
					//Organizes the error information of the Error from Google JSON.
					if (error != null && error.getErrors() != null && error.getErrors().size() > 0) {
						// Gets the error list
						GoogleJsonError.ErrorInfo errorInfo = error.getErrors().get(0);
						if (errorInfo != null) {
							String errorKey = errorInfo.getReason();
							if (errorKey != null) {
								// Both reasons lead to the dialog that points the user to enabling
								// live streaming.
								if (errorKey.equalsIgnoreCase("liveStreamingNotEnabled")||
										errorKey.equalsIgnoreCase("livePermissionBlocked")) {
									isNeedLivePermission = true;
									isUnknownException = false;
								} else if (errorKey.equalsIgnoreCase("insufficientLivePermissions")) {
									insufficientLivePermissions = true;
									isUnknownException = false;
								}
							}
						}
					}
				}
			} catch (IOException e) {
				isUnknownException = true;
				Log.d(TAG, "CreateLiveEventTask IOException: ", e);
				e.printStackTrace();
			} catch (Exception e) {
				isUnknownException = true;
				e.printStackTrace();
				Log.d(TAG, "CreateLiveEventTask Exception: ", e);
			}

			// Every error path returns null; a list comes back only on success.
			return null;
		}

		@Override
		protected void onPostExecute(List<EventData> eventList) {
			// After a cancel the whole result is ignored; the Cancel button has already dismissed
			// the dialog.
			if (!mCanceled) {
				if (userRecoverableAuthIOExceptionIntent != null) {
					mLiveStreamProgressDialog.dismiss();
					startActivityForResult(userRecoverableAuthIOExceptionIntent, YouTubeApi.REQUEST_YOUTUBE_AUTHORIZATION);
				} else if (isNeedLivePermission) {
					mLiveStreamProgressDialog.dismiss();

					if (!isFinishing() && !mEnableLiveFeaturesDialog.isShowing()) {
						mEnableLiveFeaturesDialog.show();
					}
                } else if (insufficientLivePermissions) {
                    mLiveStreamProgressDialog.dismiss();
                    VPaiApplication.toast.show(getString(R.string.livestream_failed, "insufficientLivePermissions"), Toast.LENGTH_LONG);
				} else if (isUnknownException) {
					mLiveStreamProgressDialog.dismiss();
					VPaiApplication.toast.show(R.string.livestream_create_failed, Toast.LENGTH_LONG);
				} else {
					TextField tf = mResotionListAdapter.getCurrent();
					String streamUrl = null;

					// A null liveBroastId or no matching event leaves streamUrl null, and the
					// failure toast shows the id.
					if (eventList != null) {
						for (EventData eventData : eventList) {
							if (liveBroastId != null && liveBroastId.equals(eventData.getId())) {
								streamUrl = eventData.getIngestionAddress();
								Log.d(TAG, "id: " + liveBroastId);

								break;
							}
						}
					}

					if (streamUrl == null) {
						mLiveStreamProgressDialog.dismiss();
						VPaiApplication.toast.show(getString(R.string.livestream_failed, liveBroastId), Toast.LENGTH_LONG);
					} else if (!mCanceled) {
						mLiveStreamProgressDialog.setMessage(getString(R.string.livestream_preparing));
						// Stops any stream already running on the device before the new one
						// starts.
						sCameraControlView.stopLiveStream(null, null);
						// This listener replaces any earlier one. Status 1 posts
						// StartLiveEventTask to mHandler because an AsyncTask has to be executed
						// from the UI thread.
						sCameraControlView.setOnLiveStreamStatusCallback(new CameraControlView.OnLiveStreamStatusCallback() {
							@Override
							public void onLiveStreamStatusChanged(int status) {
								Log.d(TAG, "onLiveStreamStatusChanged status: " + status);

								// 1: the camera is streaming
								if (status == 1) {
									mHandler.post(new Runnable() {
										@Override
										public void run() {
											new StartLiveEventTask().execute(liveBroastId);
										}
									});
								}
							}
						});
						// The stream size comes from the chosen resolution entry; for 1080p the
						// device gets 1920 by 960.
						sCameraControlView.startLiveStream(streamUrl, liveBroastId, tf.width, tf.height,mLiveStreamBroadcastTitle,mLiveStreamScheduledTimeMs,
								new DeviceMessage.DeviceMessageCallback() {
									@Override
									public void onMessageResult(String message) {
										try {
											// A reply without "ret" counts as -1, a failure. ret 0
											// only means the command was accepted, and the flow
											// keeps waiting for the status callback.
											int ret = new JSONObject(message).optInt("ret", -1);

											if (ret != 0) {
												mLiveStreamProgressDialog.dismiss();
												VPaiApplication.toast.show(
														getString(R.string.livestream_failed, "" + ret), Toast.LENGTH_LONG);
											}
										} catch (JSONException e) {
											Log.w(TAG, "startLiveStream onMessage bad json: message = " + message);

											sCameraControlView.stopLiveStream(null, null);
											mLiveStreamProgressDialog.dismiss();
											VPaiApplication.toast.show(
													getString(R.string.livestream_failed, e.getMessage()), Toast.LENGTH_LONG);
										}
									}
								});
					}
				}
			}
		}
	}

	/**
	 * Polls the broadcast until its life status is "live", the user cancels, or CHECK_TIMEOUT runs
	 * out, then finishes with the result or returns the device to preview.
	 */
	private class UpdateLiveEventTask extends AsyncTask<String, String, Boolean> {
		private String broadcastId = null;
		private String watchUrl = null;
		private long mStartTime = 0;
		/**
		 * 2 * 60 * 1000 = 120000 ms.
		 */
		private long CHECK_TIMEOUT = 2 * 60 * 1000;

		@Override
		protected void onPreExecute() {
			mLiveStreamProgressDialog.setMessage(getString(R.string.livestream_upcoming));
			// The start time is taken on the UI thread before polling, using elapsedRealtime so
			// that wall-clock changes cannot stretch or cut the timeout.
			mStartTime = SystemClock.elapsedRealtime();
		}

		@Override
		protected void onProgressUpdate(String... values) {
			mLiveStreamProgressDialog.setMessage(values[0]);
		}

		@Override
		protected Boolean doInBackground(String... params) {
			broadcastId = params[0];

			boolean active = false;
			long waitTime = 0;

			// poll until the broadcast is live, cancelled or timed out
			do {
				// waitTime is measured before each request, so the last poll can begin just under
				// 120000 ms and finish after it.
				waitTime = SystemClock.elapsedRealtime() - mStartTime;
				try {
					EventData eventData = YouTubeApi.getLiveBroadcastData(broadcastId);

					// A poll that throws or returns no data is skipped and polling goes on.
					if (eventData != null && eventData.getLifeStatus().equalsIgnoreCase("live")) {
						active = true;
						watchUrl = eventData.getWatchUri();

						break;
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			} while (!mCanceled && waitTime < CHECK_TIMEOUT);

			return active;
		}

		@Override
		protected void onPostExecute(Boolean b) {
			mLiveStreamProgressDialog.dismiss();
			// Recorded for every outcome, so the Cancel button can end this broadcast later.
			mLiveStreamBroadcastId = broadcastId;

			// A cancel during polling stops only the device stream here; ending the broadcast on
			// YouTube happens through the Cancel button.
			if (mCanceled) {
				mStatusProgressDialog.dismiss();

				sCameraControlView.stopLiveStream(null, null);
			} else if (b) {
				VPaiApplication.showToast(R.string.livestream_successfully);

				// Unlike the Facebook and Weibo paths, no KEY_BROADCAST_TYPE is added to this
				// result.
				Intent intent = getIntent();
				intent.putExtra(KEY_BROADCAST_ID, mLiveStreamBroadcastId);
				intent.putExtra(KEY_BROADCAST_TITLE, mLiveStreamBroadcastTitle);
				intent.putExtra(KEY_BROADCAST_PUBLISH_TIME, mLiveStreamScheduledTimeMs);
				intent.putExtra(KEY_BROADCAST_WATCH_URL, watchUrl);
				intent.putExtra(KEY_BROADCAST_LIVING, true);

				setResult(RESULT_OK, intent);
				finish();
			} else {
				// Timed out without going live: the device is told to stop. Its reply, posted to
				// the UI thread, removes the pending timeout and closes the status dialog;
				// otherwise the timeout closes it after MSG_TIMEOUT.
				sCameraControlView.stopLiveStream(mLiveStreamBroadcastId, new DeviceMessage.DeviceMessageCallback() {
					@Override
					public void onMessageResult(String message) {
						mHandler.post(new Runnable() {
							@Override
							public void run() {
								mHandler.removeMessages(MSG_CMD_STOP_LIVE_TIMEOUT);
								if (mStatusProgressDialog.isShowing())
									mStatusProgressDialog.dismiss();
							}
						});
					}
				});
				VPaiApplication.toast.show(getString(R.string.livestream_failed, ""));
				mStatusProgressDialog.setMessage(getString(R.string.reset_to_preview));
				// The status dialog is shown only while the window has focus.
				if (!mStatusProgressDialog.isShowing() && hasWindowFocus())
					mStatusProgressDialog.show();
				mHandler.removeMessages(MSG_CMD_STOP_LIVE_TIMEOUT);
				mHandler.sendEmptyMessageDelayed(MSG_CMD_STOP_LIVE_TIMEOUT,MSG_TIMEOUT);
			}
		}
	}

	private class StartLiveEventTask extends AsyncTask<String, Void, Void> {
		String broadcastId = null;

		@Override
		protected void onPreExecute() {
			mLiveStreamProgressDialog.setMessage(getString(R.string.livestream_upcoming));
		}

		@Override
		protected Void doInBackground(String... params) {
			broadcastId = params[0];

			// A failed start is only logged, so the chain always goes on; if the broadcast never
			// goes live, polling gives up after 120000 ms.
			try {
				YouTubeApi.startEvent(broadcastId);
			} catch (Exception e) {
				e.printStackTrace();
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// This is a chain of steps: start the event, then poll until it is live. A cancel
			// between the steps ends the event and stops the device stream instead.
			if (!mCanceled) {
				mLiveStreamBroadcastId = broadcastId;
				new UpdateLiveEventTask().execute(broadcastId);
			} else {
				new StopLiveStreamEventAsyncTask().execute(broadcastId);
				sCameraControlView.stopLiveStream(null, null);
			}
		}
	}

	/********************** facebook  area **************************************/
	private void createFBLiveAsync(final String title) {
		// The chosen resolution sets only the device stream size; the Facebook request carries
		// none.
		TextField tf = mResotionListAdapter.getCurrent();
		final int width = tf.width;
		final int height = tf.height;

		// Creates the live video as LIVE_NOW with privacy EVERYONE whatever the privacy picker
		// shows, as a spherical REGULAR stream, with save_vod set.
		Bundle params = new Bundle();
		params.putString("title", title);
		params.putString("description", title);
		params.putString("privacy", "{\"value\":\"EVERYONE\"}");
		params.putBoolean("save_vod", true);
		params.putString("status", "LIVE_NOW");
		params.putString("stream_type", "REGULAR");
		params.putBoolean("is_spherical", true);

		AccessToken accessToken = AccessToken.getCurrentAccessToken();
		// The current token is dereferenced directly; doStartLiveStream calls this only after
		// isFBLogined and checkFBLivePermission both pass.
		String userId = accessToken.getUserId();

		showFBLiveTip2Ui(getString(R.string.livestream_creating));
		mLiveStreamBroadcastId = null;

		GraphRequest createRequest = new GraphRequest(
			AccessToken.getCurrentAccessToken(),
			"/" + userId + "/live_videos",
			params,
			HttpMethod.POST,
			new GraphRequest.Callback() {
				public void onCompleted(GraphResponse response) {
					Log.d(TAG, "start GraphResponse error: " + response.getError());

					// mLiveStreamBroadcastId was cleared just before the request and nothing sets
					// it before this point, so on a cancel no Facebook stop is sent from here.
					if (mCanceled) {
						if (mLiveStreamBroadcastId != null) {
							FacebookSDKWrapper.stopLiveStream(mLiveStreamBroadcastId, null);
						}
					} else {
						JSONObject jsonOb = response.getJSONObject();

						if (jsonOb == null) {
							closeFBLiveTip();
							showMsg2Ui(getString(R.string.livestream_create_failed));
						} else {
							// A null fallback makes a missing key yield null, so the check below
							// catches an absent id or stream_url.
							final String streamId = jsonOb.optString("id", null);
							final String streamUrl = jsonOb.optString("stream_url", null);

							if (streamId == null || streamUrl == null) {
								Log.e(TAG, "streamId=" + streamId + ", hasStreamUrl=" + (streamUrl != null));

								closeFBLiveTip();
								showFBLiveTip2Ui(getString(R.string.livestream_failed, "no livestream url found"));
							} else {
								Log.d(TAG, "GraphRequest onCompleted: streamId: " + streamId);
								// save the living time
								mLiveStreamScheduledTimeMs = System.currentTimeMillis() ;
								mLiveStreamBroadcastId = streamId;
								mLiveStreamBroadcastTitle = title ;
								showFBLiveTip2Ui(getString(R.string.livestream_preparing));
								sCameraControlView.stopLiveStream(null, null);
								// Either this status callback or the device reply below can finish
								// with the result. Status 0 is ignored, 1 succeeds and any other
								// value is shown as a failure code.
								sCameraControlView.setOnLiveStreamStatusCallback(new CameraControlView.OnLiveStreamStatusCallback() {
									@Override
									public void onLiveStreamStatusChanged(int status) {
										Log.d(TAG, "onLiveStreamStatusChanged status: " + status);
										closeFBLiveTip();
										if (status == 1) {
											VPaiApplication.toast.show(R.string.livestream_successfully, Toast.LENGTH_LONG);

											Intent intent = getIntent();
											intent.putExtra(KEY_BROADCAST_ID, mLiveStreamBroadcastId);
											intent.putExtra(KEY_BROADCAST_TITLE, mLiveStreamBroadcastTitle);
											intent.putExtra(KEY_BROADCAST_PUBLISH_TIME, mLiveStreamScheduledTimeMs);
											intent.putExtra(KEY_BROADCAST_WATCH_URL, streamUrl);
											intent.putExtra(KEY_BROADCAST_LIVING, true);
											intent.putExtra(KEY_BROADCAST_TYPE,LIVE_PLATFORM_FACEBOOK);

											setResult(RESULT_OK, intent);
											finish();
										}
										else if (status != 0) {
											mLiveStreamProgressDialog.dismiss();
											VPaiApplication.toast.show(
													getString(R.string.livestream_failed, status + ""), Toast.LENGTH_LONG);
										}
									}
								});
								sCameraControlView.startLiveStream(streamUrl, streamId, width, height,mLiveStreamBroadcastTitle,mLiveStreamScheduledTimeMs,
									new DeviceMessage.DeviceMessageCallback() {
										@Override
										public void onMessageResult(String message) {
											// A cancel that arrives while the device was starting
											// ends the Facebook live video and stops the device
											// stream.
											closeFBLiveTip();
											if (mCanceled) {
												if (mLiveStreamBroadcastId != null) {
													FacebookSDKWrapper.stopLiveStream(mLiveStreamBroadcastId, null);
												}
												sCameraControlView.stopLiveStream(mLiveStreamBroadcastId,
												new DeviceMessage.DeviceMessageCallback() {
													@Override
													public void onMessageResult(String message) {
													}
												});
											} else {
												try {
													// A missing "ret" counts as -1. ret 0 finishes at
													// once with the result, without waiting for status
													// 1.
													int ret = new JSONObject(message).optInt("ret", -1);

													if (ret != 0) {
														mLiveStreamProgressDialog.dismiss();
														VPaiApplication.toast.show(
																getString(R.string.livestream_failed, "" + ret), Toast.LENGTH_LONG);
													} else {
														VPaiApplication.toast.show(R.string.livestream_successfully, Toast.LENGTH_LONG);


														Intent intent = getIntent();
														intent.putExtra(KEY_BROADCAST_ID, mLiveStreamBroadcastId);
														intent.putExtra(KEY_BROADCAST_TITLE, mLiveStreamBroadcastTitle);
														intent.putExtra(KEY_BROADCAST_PUBLISH_TIME, mLiveStreamScheduledTimeMs);
														intent.putExtra(KEY_BROADCAST_WATCH_URL, streamUrl);
														intent.putExtra(KEY_BROADCAST_LIVING, true);
														intent.putExtra(KEY_BROADCAST_TYPE,LIVE_PLATFORM_FACEBOOK);

														setResult(RESULT_OK, intent);
														finish();
													}
												} catch (JSONException e) {
													Log.w(TAG, "startLiveStream onMessage bad json: message = " + e.getMessage());

													mLiveStreamProgressDialog.dismiss();
													VPaiApplication.toast.show(
															getString(R.string.livestream_failed, e.getMessage()), Toast.LENGTH_LONG);
												}
											}
										}
									});
							}
						}
					}
				}
			});

		createRequest.executeAsync();
	}

	private void createWBLiveAsync(final String title) {
		// One-minute watchdog that shows a timeout message unless a status callback, a device
		// reply or an error cancels it first. Its 500 ms ticks do nothing. It needs a Looper,
		// which is why the authorization path runs this method on the UI thread.
		final CountDownTimer timer = new CountDownTimer(1 * 60 * 1000, 500) {
			@Override
			public void onTick(long millisUntilFinished) {
			}

			@Override
			public void onFinish() {
				showFBLiveTip2Ui(getString(R.string.livestream_out_of_time));
			}
		};

		timer.start();

		TextField tf = mResotionListAdapter.getCurrent();
		final int height = tf.height;
		final int width = tf.width;

		// Uses the Weibo access token stored by AccessTokenKeeper. The application context goes to
		// the API, and the activity is set separately.
		mCreateApi = new CreateLiveApi(this.getApplicationContext(), "YOUR_WEIBO_APP_KEY", AccessTokenKeeper.readAccessToken(this));
		mCreateApi.setActivity(this);
		mCreateApi.setTitle(title);
		mCreateApi.setDescription(title);
		// The size is sent as decimal strings: for 720p, width "1440" and height "720".
		mCreateApi.setHeight("" + height);
		mCreateApi.setWidth("" + width);
		mCreateApi.setLiveType("1");
		// "public" maps to "0"; any other privacy value maps to "1".
		if ("public".equals(mPrivacyListAdapter.getCurrent().value)){
			mCreateApi.setPrivate("0");
		}else {
			mCreateApi.setPrivate("1");
		}

		// Clears the id so that a cancel before the reply makes no Weibo stop call.
		showFBLiveTip2Ui(getString(R.string.livestream_creating));
		mLiveStreamBroadcastId = null;
		mCreateApi.createLive(new RequestListener() {
			@Override
			public void onComplete(String value) {
				Log.d(TAG, "createLive onComplete");
				if (mCanceled) {
					if (mLiveStreamBroadcastId != null) {
						WeiboSDKWrapper.stopLiveStream(mLiveStreamBroadcastId, CreateLiveStreamActivity.this, null);
					}
				} else{
					try {
						JSONObject jsonObject = new JSONObject(value);
						// A body with an "error" key ends the attempt here with a failure message
						// left in the progress dialog.
						if (jsonObject.has("error")) {
							showFBLiveTip2Ui(getString(R.string.livestream_failed, "no livestream url found"));
							return;
						}
						// The returned id, room_id and url go into the global Config fields, which
						// the device start and the result intent then read. A missing id or
						// room_id becomes a single space.
						Config.serverDomain = jsonObject.optString("id", " ");
						Config.serverDomainBackup = jsonObject.optString("room_id", " ");
						Config.serverUrl = jsonObject.optString("url");

					} catch (Exception e) {
						Log.d(TAG, e.getMessage());
						showFBLiveTip2Ui(getString(R.string.livestream_failed, e.getMessage()));
						return;
					}
					// save the living time
					mLiveStreamScheduledTimeMs = System.currentTimeMillis() ;
					// The Weibo broadcast id is the returned "id" value.
					mLiveStreamBroadcastId = Config.serverDomain;
					mLiveStreamBroadcastTitle = title ;
					showFBLiveTip2Ui(getString(R.string.livestream_preparing));
					sCameraControlView.stopLiveStream(null, null);
					sCameraControlView.setOnLiveStreamStatusCallback(new CameraControlView.OnLiveStreamStatusCallback() {
						@Override
						public void onLiveStreamStatusChanged(int status) {
							// Any status cancels the watchdog. Status 1 finishes with the result,
							// and values other than 0 and 1 are shown as a failure code.
							timer.cancel();
							Log.d(TAG, "onLiveStreamStatusChanged status: " + status);
							closeFBLiveTip();
							if (status == 1) {
								VPaiApplication.toast.show(R.string.livestream_successfully, Toast.LENGTH_LONG);

								Intent intent = getIntent();
								intent.putExtra(KEY_BROADCAST_ID, mLiveStreamBroadcastId);
								intent.putExtra(KEY_BROADCAST_TITLE, mLiveStreamBroadcastTitle);
								intent.putExtra(KEY_BROADCAST_PUBLISH_TIME, mLiveStreamScheduledTimeMs);
								intent.putExtra(KEY_BROADCAST_WATCH_URL, Config.serverUrl);
								intent.putExtra(KEY_BROADCAST_LIVING, true);
								intent.putExtra(KEY_BROADCAST_TYPE,LIVE_PLATFORM_WEIBO);

								setResult(RESULT_OK, intent);
								finish();
							}
							else if (status != 0) {
								mLiveStreamProgressDialog.dismiss();
								VPaiApplication.toast.show(
										getString(R.string.livestream_failed, status + ""), Toast.LENGTH_LONG);
							}
						}
					});
					sCameraControlView.startLiveStream(Config.serverUrl, Config.serverDomain, width, height,mLiveStreamBroadcastTitle,mLiveStreamScheduledTimeMs,
						new DeviceMessage.DeviceMessageCallback() {
							@Override
							public void onMessageResult(String message) {
								// A device reply also cancels the watchdog. On a cancel it ends
								// the Weibo stream and the device stream; otherwise ret 0 finishes
								// with the result, with no success toast on this path.
								timer.cancel();
								closeFBLiveTip();
								if (mCanceled) {
									if (mLiveStreamBroadcastId != null) {
										WeiboSDKWrapper.stopLiveStream(mLiveStreamBroadcastId, CreateLiveStreamActivity.this, null);
									}
									sCameraControlView.stopLiveStream(mLiveStreamBroadcastId,
											new DeviceMessage.DeviceMessageCallback() {
												@Override
												public void onMessageResult(String message) {
												}
											});
								} else {
									try {
										int ret = new JSONObject(message).optInt("ret", -1);

										if (ret != 0) {
											mLiveStreamProgressDialog.dismiss();
											VPaiApplication.toast.show(
													getString(R.string.livestream_failed, "" + ret), Toast.LENGTH_LONG);
										} else {
											Intent intent = getIntent();
											intent.putExtra(KEY_BROADCAST_ID, mLiveStreamBroadcastId);
											intent.putExtra(KEY_BROADCAST_TITLE, mLiveStreamBroadcastTitle);
											intent.putExtra(KEY_BROADCAST_PUBLISH_TIME, mLiveStreamScheduledTimeMs);
											intent.putExtra(KEY_BROADCAST_WATCH_URL, Config.serverUrl);
											intent.putExtra(KEY_BROADCAST_LIVING, true);
											intent.putExtra(KEY_BROADCAST_TYPE,LIVE_PLATFORM_WEIBO);

											setResult(RESULT_OK, intent);
											finish();
										}
									} catch (JSONException e) {
										Log.w(TAG, "startLiveStream onMessage bad json: message = " + e.getMessage());

										mLiveStreamProgressDialog.dismiss();
										VPaiApplication.toast.show(
												getString(R.string.livestream_failed, e.getMessage()), Toast.LENGTH_LONG);
									}
								}
							}
						});
				}

			}

			@Override
			public void onWeiboException(WeiboException e) {
				timer.cancel();
				showFBLiveTip2Ui(getString(R.string.livestream_create_failed));
				Log.d(TAG, e.getMessage());
				Log.d(TAG, e.getStackTrace().toString());
				e.printStackTrace();
			}
		});


	}

	/**
	 * Used by both the Facebook and Weibo flows. It moves to the UI thread because SDK callbacks
	 * may arrive on other threads, reuses the one progress dialog, and does nothing once the
	 * activity is finishing.
	 */
	private void showFBLiveTip2Ui(final String msg) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (!isFinishing()) {
					mLiveStreamProgressDialog.setMessage(msg);

					if (!mLiveStreamProgressDialog.isShowing()) {
						mLiveStreamProgressDialog.show();
					}
				}
			}
		});
	}

	/**
	 * Closes the shared progress dialog from any thread, skipped when the activity is finishing or
	 * the dialog is not showing.
	 */
	private void closeFBLiveTip() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (!isFinishing() && mLiveStreamProgressDialog.isShowing()) {
					mLiveStreamProgressDialog.dismiss();
				}
			}
		});
	}

	/**
	 * Posts through mHandler so a toast can be requested from any thread.
	 */
	private void showMsg2Ui(final String msg) {
		mHandler.post(new Runnable() {
			@Override
			public void run() {

				VPaiApplication.toast.show(msg);
			}
		});
	}
	/********************** facebook end **************************************/

	private class StopLiveStreamEventAsyncTask extends AsyncTask<String, Void, Void> {
		/**
		 * isOk marks a clean end. errCode starts at -1 and only the generic catch sets -2, and
		 * onPostExecute reports -1 as stopped.
		 */
		String broadcastId = null;
		boolean isOk = false;
		int errCode=-1;

		@Override
		protected void onPreExecute() {
			// The stopping message is shown only while the activity is not finishing.
			if (!isFinishing()) {
				mLiveStreamProgressDialog.setMessage(getResources().getString(R.string.livestream_stopping_youtube));
				if (!mLiveStreamProgressDialog.isShowing())
					mLiveStreamProgressDialog.show();
			}
		}

		@Override
		protected Void doInBackground(String... params) {
			broadcastId = params[0];


			try {
				YouTubeApi.endEvent(broadcastId);
				isOk=true ;
			}catch (GoogleJsonResponseException e){
				if(e!=null) {
					String ss = e.getMessage();
					Log.d(TAG, "GoogleJsonResponseException:" + ss);
					// A broadcast that has already ended reports redundantTransition. errCode is
					// already -1 from its initializer, so every GoogleJsonResponseException is
					// reported as stopped.
					if (ss!=null && ss.contains("redundantTransition")) {
						errCode = -1;// treated as stopped
					}
				}
			}
			catch (Exception e) {
				errCode=-2;
				e.printStackTrace();
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			if (mLiveStreamProgressDialog.isShowing()) {
				mLiveStreamProgressDialog.dismiss();
			}
			// Success or errCode -1 shows the stopped toast; -2 shows the error toast with the
			// code.
			if (isOk || errCode==-1) {
				VPaiApplication.showToast(R.string.livestream_stopped);
			} else {
				VPaiApplication.toast.show(getResources().getString(R.string.livestream_stopped_err, errCode + ""));
			}
		}
	}
}
