/*
 * Runs the cloud account page. It inflates a layout and wires click handlers for Facebook, WeChat
 * and LINE sign-in, for the YouTube, Weibo and Facebook live-stream accounts, and for a logo
 * switch, logout, About and FAQ. It keeps the labels in step with login state. Login results
 * arrive through the Facebook SDK callback, the WeChat listener, activity results routed by
 * request code, and EventBus Marker events. The SDK and network callbacks post their work to
 * mHandler, which then runs refreshLoginStatus, refreshFacebookLiveStatus or
 * refreshLoginStatusForCommunity to redraw the UI and register the user with the community server.
 * State is shared through CloudConfig.curUser(), CommunityUserStore and the default
 * SharedPreferences. init must be given the hosting activity before any click that starts an
 * activity through mActivityContext.
 */
package com.privaria.cloud;

import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.Profile;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.linecorp.linesdk.auth.LineLoginApi;
import com.qantik.astro.R;
import com.squareup.picasso.Picasso;
import com.pelvevan.vpaicloud.community.CommunityClient;
import com.pelvevan.vpaicloud.community.callback.CommunityHttpCallback;
import com.pelvevan.vpaicloud.community.request.LoginReq;
import com.pelvevan.vpaicloud.community.respond.UserCenterInfo;
import com.pelvevan.vpailib.vpaiinterface.Utils;
import com.pelvevan.vpailib.vpaiinterface.YouTubeApi;
import com.privaria.AboutActivity;
import com.privaria.AppConfig;
import com.privaria.FaqActivity;
import com.privaria.VPaiApplication;
import com.privaria.community.UserCenterActivity;
import com.privaria.community.event.Marker;
import com.privaria.community.session.CommunityUserStore;
import com.privaria.util.line.LINEManager;
import com.privaria.util.weibo.WBManager;
import com.privaria.util.weibo.WBUserInfo;
import com.privaria.util.weixin.WXLoginHepler;
import com.privaria.widget.IPagerView;
import com.privaria.widget.TabPageView;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.Arrays;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONObject;

/**
 * 云视窗
 * 
 */
public class CloudView extends IPagerView implements View.OnClickListener{
	
	private static final String TAG = "Vpai_CloudView";
	
	/**
	 * Set only by init. It is cast to Activity to launch Facebook and LINE login, the browser,
	 * About and FAQ, so it is null until init runs.
	 */
	private Context mActivityContext; /* 保存activity的context */
	/**
	 * Created in initViews and registered with the Facebook LoginManager. onActivityResult hands
	 * it every request code other than YouTube and LINE, which is how mFacebookCallback gets
	 * called.
	 */
	private CallbackManager mFacebookCallbackManager;
	
	// Youtube, 微博
	private View mYouTuboLiveLoginView; // 点击youtube登入
	private View mYouTuboLiveListView; // 点击youtube直播列表
	private View mWeiboLiveLoginView;  // 点击微博登入
	private TextView mYouTuboListAccountTxt; // 显示YouTube账户
	private TextView mYouTuboLiveLoginTxt; // 显示登入状态
	private TextView mWeiBoListAccountTxt; // 显示微博账户
	private TextView mWeiBoLiveLoginTxt; // 显示微博状态

	// Facebook
	private View mFacebookLiveLoginView; 
	private TextView mFacebookListAccountTxt; 
	private TextView mFacebookLiveLoginTxt;
	/**
	 * True when Facebook was signed in only for live streaming while the main account is WeChat or
	 * LINE. It is persisted under a preference key of the same name. While it is set, Facebook
	 * login results leave the current user untouched and doLogout keeps the Facebook session.
	 */
	private boolean mIsWeiXinLoginAndFacebookLiveLogin;

	private WXLoginHepler mWXLoginHepler;

	// login entries
	private TabPageView mFBLogin;
	private TabPageView mWXLogin;
	private TabPageView mLINELogin;

	/**
	 * Shown when WeChat login starts. Only onActivityPause and onAcitvityResume dismiss it.
	 */
	private ProgressDialog mLoginProgressDialog;
	private AlertDialog mLogoutDlg;
	/**
	 * Set once the Google account picker has been launched, so repeated taps do not open it again.
	 * It is cleared in onActivityResult for the YouTube request code.
	 */
	private boolean doYouTubeLogin = false; // 本地保存是否有提示用户登入YouTube
	
	// Logo style switch
	private RelativeLayout mLogoStyle;
	private Switch mSwitchLogo;
	/**
	 * Mirrors the switch state and Utils.mLogoEnabled. It is loaded from LOGO_STATUS, default
	 * true, in initLogoSwitch.
	 */
	private boolean mLogoon = true;
	public static final String LOGO_STATUS = "logoStatus";
	private SharedPreferences mPreferences;

	// user information
	private View mLoginInfoView;
	private View mLoginListView;
	private TextView mUsernameTxt;
	private TextView mUserStatus;
	private CircleImageView mUserHeader;
	
	private View mLogoutView;
	/**
	 * Request code for the LINE login activity. onActivityResult uses it to route the result to
	 * LINEManager.
	 */
	public static final int LINE_REQUEST_CODE = 1;

	/**
	 * Created with the no-argument constructor, so it posts to the looper of the thread that built
	 * this view. Login callbacks post their UI refreshes here.
	 */
	Handler mHandler; 

	public CloudView(Context context) {
		super(context);
		// Every constructor runs the same setup, so all views and listeners are wired once
		// construction returns.
		initViews();
	}

	public CloudView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initViews();
	}

	public CloudView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initViews();
	}

	@Override
	public boolean onCreateOptionsMenu(MenuInflater menuInflater, Menu menu) {
		return false;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem) {
		return false;
	}

	@Override
	public boolean onBackPressed() {
		return false;
	}

	@Override
	public void onActivate() {
		Log.d(TAG, "onActivate");
		updateLiveStatus();
	}

	@Override
	public void onDeactivate() {
		Log.d(TAG, "onDeactivate");
	}

	@Override
	public void refresh() {
	}

	@Override
	public void onActivityPause() {
		Log.d(TAG, "onActivityPause");
		// Clears the WeChat progress dialog when the activity leaves the foreground, since no
		// login callback dismisses it.
		if(mLoginProgressDialog.isShowing()){
			mLoginProgressDialog.dismiss();
		}
	}

	@Override
	public void onAcitvityResume() {
		Log.d(TAG, "onAcitvityResume");
		// Re-reads the YouTube, Weibo and Facebook labels on return, then drops any WeChat
		// progress dialog still showing.
		updateLiveStatus();
		if(mLoginProgressDialog.isShowing()){
			mLoginProgressDialog.dismiss();
		}
	}

	@Override
	public void onActivityDestroy() {
		Log.d(TAG, "onActivityDestroy");
		// Balances the register call in initViews, so EventBus stops delivering Marker events to
		// this view.
		EventBus.getDefault().unregister(this);
	}

	@Override
	public void onActivityStart() {
		Log.d(TAG, "onActivityStart");
	}

	@Override
	public void onActivityStop() {
		Log.d(TAG, "onActivityStop");
	}

	/**
	 * 处理{@link android.app.Activity#onActivityResult(int, int, Intent)
	 * onActivityResult(int, int, Intent)}回调
	 * 
	 * @param requestCode
	 * @param resultCode
	 * @param data
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Results are routed by request code: the YouTube account picker, the LINE login
		// (LINE_REQUEST_CODE), and every other code to the Facebook callback manager.
		Log.d(TAG, "requestCode:" + requestCode+", resultCode:"+resultCode);
		if (requestCode == YouTubeApi.REQUEST_LOGIN_YOUTUBE) {
			if (resultCode == Activity.RESULT_OK && data != null) {
				// The picker returns the chosen Google account name in the
				// AccountManager.KEY_ACCOUNT_NAME extra. The labels change only if YouTubeApi
				// reports a login account after saving it.
				String accountName = data.getExtras().getString(
						AccountManager.KEY_ACCOUNT_NAME);
				Log.d(TAG, "accountName:" + accountName);
				YouTubeApi.saveGoogleAccount(accountName);
				if (YouTubeApi.getLoginAccountName() != null) {
					mYouTuboListAccountTxt.setText(YouTubeApi
							.getLoginAccountName());
					mYouTuboLiveLoginTxt.setText(getResources().getString(
							R.string.livestream_logout));
				}
			}
			// Reset for every YouTube result, including a cancel, so the next tap can open the
			// picker again.
			doYouTubeLogin = false; // 重置值

		}else if(requestCode == LINE_REQUEST_CODE){
			// LINEManager reads the login result. On success the login UI refresh and the
			// community registration are posted to mHandler.
			LINEManager.getInstance(mActivityContext,mIsWeiXinLoginAndFacebookLiveLogin).setUserInfo(data,new LINEManager.LINEListerner() {
				@Override
				public void onSuccess() {
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							refreshLoginStatus();
							refreshLoginStatusForCommunity();
						}
					});
				}

			});
		} else {
			mFacebookCallbackManager.onActivityResult(requestCode, resultCode,
					data);
		}
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.view_cloud_live_login:
			doYouTuboLiveLogin();
			break;

		case R.id.view_cloud_live_login_weibo:
			doWeiBoLiveLogin();
			break;

		case R.id.view_cloud_live_login_facebook:
			doFacebookLiveLogin();
			break;

		case R.id.view_cloud_live_list:
			doCloudLiveList();
			break;
			
		case R.id.choose_logo_style:
			doChangeLogo();
			break;
		case R.id.logout_button:
			doLogout();
			break;
		case R.id.view_login_info:
			doLookUserInfo();
		default:
			break;
		}
	}
	
	/**
	 * Toggles the watermark setting: it flips the switch, inverts mLogoon, commits it under
	 * LOGO_STATUS and copies it to Utils.mLogoEnabled. For example, with mLogoon true the switch
	 * is unchecked and false is stored.
	 */
	private void doChangeLogo(){
		if(mLogoon){
			mSwitchLogo.setChecked(false);
		}else{
			mSwitchLogo.setChecked(true);
		}
		mLogoon = !mLogoon;
		SharedPreferences.Editor editor = mPreferences.edit();
		editor.putBoolean(LOGO_STATUS , mLogoon);
		editor.commit();
		Utils.mLogoEnabled = mLogoon;
	}
	
	/**
	 * Acts only for a community-logged-in user. It opens UserCenterActivity for that user, filled
	 * with the CommunityUserStore id, avatar URL and nickname under the extra key lookeduser.
	 * getContext() must be an Activity here.
	 */
	private void doLookUserInfo(){
		if(CloudConfig.curUser().isCommunityLogin()){
			final Activity activity = (Activity)getContext();
			final Intent intent = new Intent(activity, UserCenterActivity.class);
			final UserCenterInfo userInfo = new UserCenterInfo();
			userInfo.lookedUserId = CommunityUserStore.getInstance(getContext()).userId;
			userInfo.lookedUserHeadImg = CommunityUserStore.getInstance(getContext()).imageUrl;
			userInfo.lookedUserName = CommunityUserStore.getInstance(getContext()).nickname;
			intent.putExtra("lookeduser", userInfo);
			activity.startActivity(intent);
		}
	}
	/**
	 * Clears the main account and the community session, then returns the panel to the login list.
	 */
	private void doLogout(){
		CloudConfig.curUser().reset();
		CommunityUserStore.getInstance(getContext()).clear();
		mLoginListView.setVisibility(View.VISIBLE);
		mUsernameTxt.setText("");
		mUserStatus.setText("");
		mUserHeader.setImageDrawable(null);
		mLoginInfoView.setVisibility(View.GONE);
		
		mLogoutView.setVisibility(View.GONE);
		// The Facebook SDK session is ended only when Facebook is not a live-only session beside
		// WeChat or LINE. A live-only session stays signed in.
		if(!mIsWeiXinLoginAndFacebookLiveLogin) {
			LoginManager.getInstance().logOut();
			mFacebookListAccountTxt.setText(getContext().getString(R.string.livestream_no_account));
			mFacebookLiveLoginTxt.setText(getContext().getString(R.string.livestream_login_facebook));
		}
		
		// The live-only flag is cleared in memory and in preferences in every case, so the next
		// Facebook login decides it afresh.
		mIsWeiXinLoginAndFacebookLiveLogin = false;
		SharedPreferences.Editor prefEditor = PreferenceManager.getDefaultSharedPreferences(getContext()).edit();
		prefEditor.putBoolean("mIsWeiXinLoginAndFacebookLiveLogin", false);
		prefEditor.commit();
	}
	
	private void doCloudLiveList() {
		// Needs Google services. With a YouTube login it opens the live events page. Without one
		// it shows a toast and opens the account picker, at most once until a result arrives.
		if (YouTubeApi.hasGoogleService(getContext())) {
			if (YouTubeApi.checkLogin()) {
				final Uri uri = Uri.parse("https://www.youtube.com/my_live_events");
				final Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				((Activity) mActivityContext).startActivity(intent);
			} else {
				VPaiApplication.showToast(R.string.must_login_youtube);
				if (doYouTubeLogin == false) {
					YouTubeApi.showLoginGoogleUi((Activity) mActivityContext);
					doYouTubeLogin = true;
				}
			}
		} else {
			VPaiApplication.showToast(R.string.err_not_install_google_service);
		}
	}
	
	private void doYouTuboLiveLogin() {
		// LiveLoginManager handles the login or logout decision. A login response here only opens
		// the Google account picker, guarded by doYouTubeLogin, and the labels are set later in
		// onActivityResult.
		LiveLoginManager.getManager(getContext(), mHandler).doYouTuboLiveLogin(new LiveLoginManager.LiveLoginCallback() {
			@Override
			public void onLiveLoginResponse(Object obj) {
				if (doYouTubeLogin == false) {
					YouTubeApi.showLoginGoogleUi((Activity) getContext());
					doYouTubeLogin = true;
					Log.d(TAG, "doYouTuboLiveLogin() doYouTubeLogin="+doYouTubeLogin);
				}
			}
			@Override
			public void onLiveLogoutResponse() {
				mYouTuboListAccountTxt.setText(getResources().getString(R.string.livestream_no_account));
				mYouTuboLiveLoginTxt.setText(getResources().getString(R.string.livestream_login));
			}
		});
	}
	
	private void doWeiBoLiveLogin() {
		LiveLoginManager.getManager(getContext(), mHandler).doWeiBoLiveLogin(new LiveLoginManager.LiveLoginCallback() {
			@Override
			public void onLiveLoginResponse(Object obj) {
				// A non-null response is cast to WBUserInfo. An empty name leaves the account
				// label blank, but the button still switches to logout.
				if(obj != null) {
					WBUserInfo wb =  (WBUserInfo) obj;
					if (!TextUtils.isEmpty(wb.name)) {
						mWeiBoListAccountTxt.setText(wb.name);
					} else {
						mWeiBoListAccountTxt.setText("");
					}
					mWeiBoLiveLoginTxt.setText(getContext().getString(R.string.livestream_logout_weibo));
				}
			}

			@Override
			public void onLiveLogoutResponse() {
				mWeiBoListAccountTxt.setText(getResources().getString(R.string.livestream_no_account));
				mWeiBoLiveLoginTxt.setText(getResources().getString(R.string.livestream_login_weibo));
			}
		});
	}

	private void doFacebookLiveLogin() {
		LiveLoginManager.getManager(getContext(), mHandler).doFacebookLiveLogin(new LiveLoginManager.LiveLoginCallback() {
			@Override
			public void onLiveLoginResponse(Object obj) {
				// Records whether this Facebook session is a live-only add-on to a WeChat or LINE
				// main login. The flag is persisted so that initViews restores it.
				if(CloudConfig.curUser().isWXLogin() || CloudConfig.curUser().isLINELogin()) {
					mIsWeiXinLoginAndFacebookLiveLogin = true;
					SharedPreferences.Editor prefEditor = PreferenceManager.getDefaultSharedPreferences(getContext()).edit();
					prefEditor.putBoolean("mIsWeiXinLoginAndFacebookLiveLogin", true);
					prefEditor.commit();
				} else {
					mIsWeiXinLoginAndFacebookLiveLogin = false;
					SharedPreferences.Editor prefEditor = PreferenceManager.getDefaultSharedPreferences(getContext()).edit();
					prefEditor.putBoolean("mIsWeiXinLoginAndFacebookLiveLogin", false);
					prefEditor.commit();
				}
			}

			@Override
			public void onLiveLogoutResponse() {
				// For a live-only session only the Facebook labels reset. If Facebook is the main
				// login, dropping it logs out the whole account through doLogout.
				if(mIsWeiXinLoginAndFacebookLiveLogin) {
					mFacebookListAccountTxt.setText(getContext().getString(R.string.livestream_no_account));
					mFacebookLiveLoginTxt.setText(getContext().getString(R.string.livestream_login_facebook));
				} else if(CloudConfig.curUser().isFBLogin()) {
					doLogout();
				}
			}
		});
	}
	
	private void refreshFacebookLiveStatus() {
		// With Facebook as the main login, the labels show the cached profile name. If no current
		// Profile exists yet, the labels are left as they are.
		if (CloudConfig.curUser().isFBLogin()) {
			if (Profile.getCurrentProfile() != null) {
				final String username = Profile.getCurrentProfile().getName();
				if (!TextUtils.isEmpty(username)) {
					mFacebookListAccountTxt.setText(username);
				} else {
					mFacebookListAccountTxt.setText("");
				}
				mFacebookLiveLoginTxt.setText(getContext().getString(R.string.livestream_logout_facebook));
			}
		} else {
			mFacebookListAccountTxt.setText(getContext().getString(R.string.livestream_no_account));
			mFacebookLiveLoginTxt.setText(getContext().getString(R.string.livestream_login_facebook));
		}
	}

	/**
	 * 保存activity的context.
	 * 
	 * @param context
	 */
	public void init(Context context) {
		mActivityContext = context;
	}


	private void initViews() {
		// Registered here and unregistered in onActivityDestroy. Marker events are delivered to
		// eventOnLoginLiveEvent.
		EventBus.getDefault().register(this);
		// Restores the live-only Facebook flag before the refreshes at the end of this method read
		// it.
		mIsWeiXinLoginAndFacebookLiveLogin = PreferenceManager.getDefaultSharedPreferences(getContext()).getBoolean("mIsWeiXinLoginAndFacebookLiveLogin", false);
		final LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(
				Context.LAYOUT_INFLATER_SERVICE);

		// Inflates the layout into this view, so every findViewById below depends on its ids.
		inflater.inflate(R.layout.cloud_view, this);
		mPreferences = PreferenceManager.getDefaultSharedPreferences(getContext());
		mHandler = new Handler();
		mFacebookCallbackManager = CallbackManager.Factory.create();
		// Facebook login results reach mFacebookCallback only through onActivityResult forwarding
		// them to this manager.
		LoginManager.getInstance().registerCallback(mFacebookCallbackManager,
				mFacebookCallback);

		mWXLoginHepler = new WXLoginHepler(getContext(), mWXLoginListener);
		mLoginProgressDialog = new ProgressDialog(getContext());
		
		mLoginInfoView = findViewById(R.id.view_login_info);
		mLoginInfoView.setOnClickListener(this);
		mLoginListView = findViewById(R.id.view_login_list);
		mUsernameTxt = (TextView) findViewById(R.id.txtview_user_name);
		mUserStatus = (TextView) findViewById(R.id.txtview_user_status);
		mUserHeader = (CircleImageView)findViewById(R.id.imgview_user_header);

		// YouTube
		mYouTuboLiveLoginView = findViewById(R.id.view_cloud_live_login);
		mYouTuboLiveLoginView.setOnClickListener(this);
		mYouTuboLiveListView = findViewById(R.id.view_cloud_live_list);
		mYouTuboLiveListView.setOnClickListener(this);
		mYouTuboListAccountTxt = (TextView) findViewById(R.id.txt_cloud_live_account);
		mYouTuboLiveLoginTxt = (TextView) findViewById(R.id.txt_cloud_live_login);
		
		//WeiBo
		mWeiboLiveLoginView = findViewById(R.id.view_cloud_live_login_weibo);
		mWeiboLiveLoginView.setOnClickListener(this);
		// The Weibo entry is shown only when AppConfig.isOverseas is set.
		if(!AppConfig.isOverseas) {
			mWeiboLiveLoginView.setVisibility(View.GONE);
		}
		mWeiBoListAccountTxt = (TextView) findViewById(R.id.txt_cloud_live_account_weibo);
		mWeiBoLiveLoginTxt = (TextView) findViewById(R.id.txt_cloud_live_login_weibo);
		
		//facebook
		mFacebookLiveLoginView = findViewById(R.id.view_cloud_live_login_facebook);
		mFacebookLiveLoginView.setOnClickListener(this);
		mFacebookListAccountTxt = (TextView)findViewById(R.id.txt_cloud_live_account_facebook);
		mFacebookLiveLoginTxt = (TextView)findViewById(R.id.txt_cloud_live_login_facebook);
		
		// logo switch
		initLogoSwitch();

		//logout button
		mLogoutView = findViewById(R.id.logout_button);
		mLogoutView.setOnClickListener(this);
		mFBLogin = (TabPageView) findViewById(R.id.login_fb);
		mFBLogin.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Resets the current user before asking for only the public_profile read
				// permission. After a cancel or error, the refresh therefore reflects the reset
				// user.
				CloudConfig.curUser().reset();
				String Permissions[] = { "public_profile" };
				LoginManager.getInstance().logInWithReadPermissions((Activity) mActivityContext, Arrays.asList(Permissions));
			}
		});
		mWXLogin = (TabPageView) findViewById(R.id.login_wx);
		mWXLogin.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The progress dialog stays up while WeChat is open. The activity pause and resume
				// hooks dismiss it.
				VPaiApplication.showToast(R.string.msg_cloud_open_wechat);
				mLoginProgressDialog.setMessage(getContext().getString(R.string.msg_cloud_open_wechat));
				mLoginProgressDialog.show();
				CloudConfig.curUser().reset();
				mWXLoginHepler.loginWX();
			}
		});
		
		//LINELogin
		mLINELogin = (TabPageView)findViewById(R.id.login_line);
		mLINELogin.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View view) {
				try {
					// Failures to build or start the LINE intent are only logged. A result comes
					// back through onActivityResult with LINE_REQUEST_CODE.
					Intent loginIntent = LineLoginApi.getLoginIntent(mActivityContext, "YOUR_LINE_CHANNEL_ID");
					((Activity)mActivityContext).startActivityForResult(loginIntent, LINE_REQUEST_CODE);
				} catch (Exception e) {
					Log.e("ERROR", e.toString());
				}
			}
		});
       // LINE login is visible only when AppConfig.isNoUpdate is set, and WeChat login only when
       // AppConfig.isTestServer is set.
       if(!AppConfig.isNoUpdate){
    	   mLINELogin.setVisibility(View.GONE);
       }
		if (!AppConfig.isTestServer) {
			mWXLogin.setVisibility(View.GONE);
		}
		
		View aboutView = findViewById(R.id.about_view);
		aboutView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				final Intent intent = new Intent(mActivityContext,AboutActivity.class);
				((Activity) mActivityContext).startActivity(intent);
			}
		});
		
		View faqView = findViewById(R.id.faq_view);
		faqView.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View view){
				final Intent intent = new Intent(mActivityContext,FaqActivity.class);
				((Activity) mActivityContext).startActivity(intent);
			}
		});
		
		// Initial refresh order: the main account UI, then community registration, then the
		// live-stream labels.
		refreshLoginStatus();
		refreshLoginStatusForCommunity();
		updateLiveStatus();
	}

	FacebookCallback<LoginResult> mFacebookCallback = new FacebookCallback<LoginResult>() {
		@Override
		public void onSuccess(final LoginResult loginResult) {
			Log.d(TAG, "FacebookCallback onSuccess:" + loginResult);
			final AccessToken accessToken = loginResult.getAccessToken();
			Log.d(TAG,
					"getPermissions=" + (accessToken == null ? null : accessToken.getPermissions()));

			// If the SDK already has a cached Profile it is used directly. Otherwise a Graph "me"
			// request fetches the fields needed to build one.
			Profile profile = Profile.getCurrentProfile();
			if (profile != null) {
				Log.d(TAG, "FacebookCallback profile: id=" + profile.getId()
						+ ", name=" + profile.getName());
				final CloudConfig.LoginUser user = CloudConfig.curUser();
				// For a live-only session the WeChat or LINE user is kept. Otherwise the user
				// becomes the Facebook profile: empty openid, the Facebook id as unionid, and a
				// 150x150 picture URL.
				if(!mIsWeiXinLoginAndFacebookLiveLogin) {
					user.reset();
					user.openid = "";
					user.nickname = profile.getName();
					user.unionid = profile.getId();
					user.imageurl = profile.getProfilePictureUri(150, 150)
							.toString();
					user.save();
				}
				// Posts the login, Facebook live and community refreshes to mHandler instead of
				// running them in this callback.
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						refreshLoginStatus();
						refreshFacebookLiveStatus();
						refreshLoginStatusForCommunity();
					}
				});
			} else {
				Log.d(TAG, "FacebookCallback profile is null, will send GraphRequest to get profile");
				Log.d(TAG, "FacebookCallback onSuccess, but get null profile");
				// The callback runs after executeAsync below and receives only the fields listed
				// in the parameters.
				GraphRequest request = GraphRequest.newMeRequest(loginResult.getAccessToken(), new GraphRequest.GraphJSONObjectCallback() {
					@Override
					public void onCompleted(JSONObject object, GraphResponse response) {
						if (object != null) {
							String id = object.optString("id", null);
							String firstName = object.optString("first_name", null);
							String middleName = object.optString("middle_name", null);
							String lastName = object.optString("last_name", null);
							String name = object.optString("name", null);
							String linkUri = object.optString("link", null);

							// Both id and name are needed to build a Profile. If either is
							// missing, or the response has no object, control falls through to the
							// error toast.
							if (id != null && name != null) {

								// "link" is absent unless the user_link permission was granted
								 Profile profile1 = new Profile(id, firstName, middleName, lastName,name, linkUri == null ? null : Uri.parse(linkUri));
								// Stores the rebuilt profile as current, so
								// refreshFacebookLiveStatus can read the name from
								// Profile.getCurrentProfile().
								Profile.setCurrentProfile(profile1);

								final CloudConfig.LoginUser user = CloudConfig.curUser();
								if(!mIsWeiXinLoginAndFacebookLiveLogin) {
									user.reset();
									user.openid = "";
									user.nickname = profile1.getName();
									user.unionid = profile1.getId();
									user.imageurl = profile1.getProfilePictureUri(150, 150).toString();
									user.save();
								}
								mHandler.post(new Runnable() {
									@Override
									public void run() {
										refreshLoginStatus();
										refreshFacebookLiveStatus();
										refreshLoginStatusForCommunity();
									}
								});
								// Returning here skips the error toast posted below.
								return;
							}
						}

						mHandler.post(new Runnable() {
							@Override
							public void run() {
								VPaiApplication.showToast(R.string.login_error);
								refreshLoginStatus();
								refreshFacebookLiveStatus();
								refreshLoginStatusForCommunity();
							}
						});
					}
				});
				Bundle parameters = new Bundle();
				parameters.putString("fields", "id,first_name,middle_name,last_name,name,link");
				request.setParameters(parameters);
				request.executeAsync();
			}
		}

		@Override
		public void onCancel() {
			// A cancelled login still refreshes, so the panel reflects the user reset made when
			// the Facebook button was tapped.
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					VPaiApplication.showToast(R.string.login_cancel);
					refreshLoginStatus();
					refreshLoginStatusForCommunity();
				}
			});
		}

		@Override
		public void onError(final FacebookException exception) {
			Log.d(TAG,
					"FacebookCallback onError:"
							+ (exception == null ? null : exception
									.getMessage()));
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					VPaiApplication.showToast(R.string.login_error);
					refreshLoginStatus();
					refreshLoginStatusForCommunity();
				}
			});
		}
	};

	private WXLoginHepler.WXLoginListener mWXLoginListener=new WXLoginHepler.WXLoginListener(){

		@Override
		public void onWXLoginError(int errno) {
			// WeChat errors are only logged and followed by a refresh. No error message is shown.
			Log.d(TAG, "onWXLoginError errno: " + errno);
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					refreshLoginStatus();
					refreshLoginStatusForCommunity();
				}
			});
		}

		@Override
		public void onWXLoginSuccess() {
			Log.d(TAG,"onWXLoginSuccess");
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					refreshLoginStatus();
					refreshLoginStatusForCommunity();
				}
			});
		}
	};

	/**
	 * Lets the owner set the Weibo account label directly, outside updateLiveStatus.
	 */
	public void setWBName(String name) {
		mWeiBoListAccountTxt.setText(name);
	}

	private void updateLiveStatus() {
		// YouTube counts as logged in only when Google services are present and YouTubeApi has a
		// saved login.
		if (YouTubeApi.hasGoogleService(getContext()) && YouTubeApi.checkLogin()) {
			mYouTuboListAccountTxt.setText(YouTubeApi.getLoginAccountName());
			mYouTuboLiveLoginTxt.setText(getResources().getString(R.string.livestream_logout));
		} else {
			mYouTuboListAccountTxt.setText(getResources().getString(R.string.livestream_no_account));
			mYouTuboLiveLoginTxt.setText(getResources().getString(R.string.livestream_login));
		}

		// Weibo counts as logged in when WBManager reports an authorization. An empty stored name
		// leaves the account label blank.
		if (WBManager.getInstance(getContext()).checkIsAuthorizeWB() == true) {
			if (!TextUtils.isEmpty(WBManager.getInstance(getContext()).getWBUserInfo().name)) {
				mWeiBoListAccountTxt.setText(WBManager.getInstance(getContext()).getWBUserInfo().name);
			} else {
				mWeiBoListAccountTxt.setText("");
			}
			mWeiBoLiveLoginTxt.setText(getResources().getString(R.string.livestream_logout_weibo));
		} else {
			mWeiBoListAccountTxt.setText(getResources().getString(R.string.livestream_no_account));
			mWeiBoLiveLoginTxt.setText(getResources().getString(R.string.livestream_login_weibo));
		}
		
		//check the status of facebook.
		refreshFacebookLiveStatus();
	}
	
	private void initLogoSwitch(){
		mLogoStyle = (RelativeLayout) findViewById(R.id.choose_logo_style);
		mLogoStyle.setOnClickListener(this);
		mSwitchLogo = (Switch) findViewById(R.id.logo_switch);
		// Defaults to true, so the logo stays on until the user turns it off.
		mLogoon = mPreferences.getBoolean(LOGO_STATUS, true);
		if(mLogoon){
			mSwitchLogo.setChecked(true);
		}else{
			mSwitchLogo.setChecked(false);
		}
		Utils.mLogoEnabled = mLogoon;
		
	}

	private void refreshLoginStatus() {
		final CloudConfig.LoginUser user = CloudConfig.curUser();
		final String headerUri = user.imageurl;
		final String nickname = user.nickname;
		// For a logged-in user, the cached nickname and avatar show at once, in grey and offline.
		// user.login then runs, turns the name white and the status online on success, and saves
		// the user in both outcomes.
		if (user.isCommunityLogin()) {
			mUsernameTxt.setTextColor(getResources().getColor(R.color.grey));
			mUsernameTxt.setText(nickname);
			mUserStatus.setText(getResources().getString(R.string.cloud_offline));
			// A null or blank avatar URL shows me_normal. Otherwise Picasso loads it at 150x150,
			// center-cropped, with me_selected as the placeholder.
			if(headerUri == null || headerUri.trim().length() == 0){
				mUserHeader.setImageResource(R.drawable.me_normal);
			}else{
				Picasso.with(getContext()).load(headerUri).resize(150, 150).centerCrop().placeholder(R.drawable.me_selected).into(mUserHeader);
			}
			mLoginListView.setVisibility(View.GONE);
			mLoginInfoView.setVisibility(View.VISIBLE);
			
			// The logout button appears only when AppConfig.isOssEnabled is set.
			if(AppConfig.isOssEnabled){
				mLogoutView.setVisibility(View.VISIBLE);
			}
			Log.v(TAG, "refresh login status");
			user.login(mHandler, new CloudConfig.LoginResultCallback() {

				@Override
				public void onSuccess() {
					Log.d(TAG, "login to cloud successfully");
					user.save();
					mUsernameTxt.setTextColor(getResources().getColor(R.color.white));
					mUserStatus.setText(getResources().getString(R.string.cloud_online));
				}

				@Override
				public void onFailure() {
					Log.d(TAG, "failed to login to cloud");
					user.save();
					mUserStatus.setText(getResources().getString(R.string.cloud_offline));
				}
			});
		} else {
			mLoginListView.setVisibility(View.VISIBLE);
			mUsernameTxt.setText("");
			mUserStatus.setText(getResources().getString(R.string.cloud_offline));
			mUserHeader.setImageDrawable(null);
			mLoginInfoView.setVisibility(View.GONE);
			mLogoutView.setVisibility(View.GONE);
		}
	}
	
	private void refreshLoginStatusForCommunity() {
		final CloudConfig.LoginUser user = CloudConfig.curUser();
		final boolean wxLogined = user.isWXLogin();
		final boolean fbLogined = user.isFBLogin();
		final boolean LINELogined = user.isLINELogin();
		final String headerUri = user.imageurl;
		final String nickname = user.nickname;
		Log.w(TAG, "wxLoined:" + wxLogined + "....fbLoined:" + fbLogined+"...LINELogined:"+LINELogined);
		
		if (fbLogined || wxLogined || LINELogined) {
			final CommunityClient client = CommunityClient.getClient();
			final LoginReq req = new LoginReq();
			req.author = nickname;
			req.authorimg = headerUri;
			// Each later check overrides the earlier ones, so LINE (2) wins over Facebook (1),
			// which wins over WeChat (0). For example, WeChat and Facebook both logged in gives
			// plateId 1.
			req.plateId = 3;

			if (wxLogined == true) {
				req.plateId = 0; // 微信
			}

			if (fbLogined == true) {
				req.plateId = 1; // facebook
			}
			
			if(LINELogined == true){
				req.plateId = 2; // line
			}
			
			req.unionid = user.unionid;
			
			client.requestLogin(req, new CommunityHttpCallback() {
				@Override
				public void onCommunityHttpCallback(int error, int scripResult, List list) {
					// Only error 0 stores the session, the request plus the returned scripResult,
					// in CommunityUserStore. Failures change nothing.
					if (error == 0) {
						  CommunityUserStore.getInstance(getContext()).saveLogin(req,scripResult);
					}
				}

			});
		} 
	}
	
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void eventOnLoginLiveEvent(Marker msg) {
		if (msg != null) {
			updateLiveStatus();
		}
	}
}
