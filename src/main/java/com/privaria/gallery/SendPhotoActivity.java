/*
 * Receives one or several images shared into the app through a send intent, shows them in a grid
 * with a caption box and a live character counter, and passes them on for sharing. handleIntent
 * runs first in onCreate and fills mFileList through processUri, which keeps only existing picture
 * files outside the app's data directory or http(s) links; the grid, the send buttons and the
 * Facebook upload all read that list. Regular shares hand the list, caption and a share type to
 * SendActivity, and any result coming back from it finishes this screen. In Facebook mode the
 * first picture is uploaded directly under a progress dialog; a first failure leaves the dialog
 * open, a successful login result schedules one delayed retry through mHandler, and a second
 * failure closes the screen.
 */
package com.privaria.gallery;

import android.annotation.TargetApi;
import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.Theme;
import com.facebook.CallbackManager;
import com.facebook.internal.CallbackManagerImpl;
import com.facebook.login.LoginManager;
import com.qantik.astro.R;
import com.privaria.Config;
import com.privaria.VPaiApplication;
import com.privaria.common.util.FileMediaType;
import com.privaria.util.SocialShareUtil;
import com.privaria.util.isEmojiUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public class SendPhotoActivity extends Activity {

	private final static String TAG = SendPhotoActivity.class.getSimpleName();

	/**
	 * Filled only by handleIntent through processUri before the adapter is built; a multiple share
	 * stops adding once it holds six entries.
	 */
	private ArrayList<FileInfo> mFileList = new ArrayList<FileInfo>();

	private CallbackManager mFacebookCallbackManager;

	private TextView mNunberTextView;
	private EditText mEditText;

	/**
	 * Read from the intent extras keyed by the constants below; they decide which controls are
	 * shown and which upload path the send menu item takes.
	 */
	private boolean mShareOnly;
	private boolean mIsShare2Weixin;
	private boolean mIsShare2Facebook;
	/**
	 * Created by the first doUpload2Facebook call and cleared after a second failure, so non-null
	 * means a Facebook upload has been started and may be retried.
	 */
	private MaterialDialog mShareDialog;
	
	public static final String SHARE_ONLY_KEY = "share_only_key";
	public static final String SHARE_2_WEIXIN = "share_weixin_key";
	public static final String SHARE_2_FACEBOOK = "share_facebook_key";
	
	/**
	 * Message code for the delayed retry posted after a successful Facebook login.
	 */
	private static final int MSG_UPLOAD_RETRY = 1000;

	@TargetApi(18)
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_send_photo);
		
		Config.getInstance().applyOrientation(this);

		// Must run before the adapter and listeners are set up, since they read mFileList and the
		// mode flags it fills.
		handleIntent(getIntent());

		updateActionbar(null);

		GridView gridView = (GridView) findViewById(R.id.send_photo_gridview);
		gridView.setAdapter(new FileGridListAdapter(this, mFileList,
				mShareOnly));

		// A single picture is laid out in one column instead of the layout's default.
		if (mFileList.size() == 1) {
			gridView.setNumColumns(1);
		}

		mNunberTextView = (TextView) findViewById(R.id.send_photo_text_num);
		mEditText = (EditText) findViewById(R.id.send_photo_edittext);

		mEditText.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {

				String strNew = s.toString();

				// Index of the character just before the cursor; the check c > 0 skips index 0, so
				// the first character is never examined.
				int c = mEditText.getSelectionStart() - 1;
				if (c > 0) {
					char word = s.charAt(c);
					// When isEmojiUtil.isEmojiCharacter returns false for that character, it is
					// deleted from the editable, which fires this watcher again.
					boolean is = isEmojiUtil.isEmojiCharacter(word);
					if (!is) {
						mEditText.getText().delete(c, c + 1);
					}
				}

				if (strNew.isEmpty()) {
					mEditText.setHint(R.string.hint_send_video);
				} else {
					mEditText.setHint("");
				}

				// Remaining count out of 120; e.g. a 5-character caption shows 115 followed by the
				// hint text.
				mNunberTextView.setText((120 - s.length())
						+ SendPhotoActivity.this.getString(R.string.msg_input_character_hint));

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start,
					int count, int after) {
			
			}

			@Override
			public void afterTextChanged(Editable s) {
				
			}
		});

		mEditText.requestFocus();

		ImageView pengyouquanView = (ImageView) findViewById(R.id.check_pengyouquan);

		pengyouquanView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Share type 2; the friend button sends 1 and the send menu item sends 0, all
				// through SendActivity.
				doUploadAndShare(2);
			}
		});

		ImageView friendView = (ImageView) findViewById(R.id.check_friend);
		friendView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				doUploadAndShare(1);
			}
		});
		
		if (!mIsShare2Weixin) {
			findViewById(R.id.share_to_weixin_link).setVisibility(View.GONE);
		}
		
		// Registering the callback manager lets onActivityResult forward login results to the
		// Facebook SDK.
		if (mIsShare2Facebook) {
			updateActionbar(getString(R.string.share_to)+" Facebook");
			
			mFacebookCallbackManager = CallbackManager.Factory.create();
			LoginManager.getInstance().registerCallback(mFacebookCallbackManager, null);
		}
	}

	/**
	 * Replaces the action bar title with a centred white TextView; a null title falls back to the
	 * send title string. In Facebook mode it runs twice, and each call builds a new custom view.
	 */
	private void updateActionbar(String title) {
		ActionBar actionBar = getActionBar();
		if (actionBar != null) {
			actionBar.setBackgroundDrawable(getResources().getDrawable(R.drawable.action_bar));
			actionBar.setDisplayHomeAsUpEnabled(true);
			// setHomeAsUpIndicator is only available from API 18 on.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
				actionBar.setHomeAsUpIndicator(R.drawable.btn_back);
			}
			
			actionBar.setTitle(null);
			actionBar.setDisplayShowTitleEnabled(true);
			
			actionBar.setDisplayShowHomeEnabled(false);
			
			TextView customTitleView = new TextView(this);
			if (title != null) {
				customTitleView.setText(title);
			} else {
				customTitleView.setText(R.string.send_title);
			}
			customTitleView.setTextColor(Color.WHITE);
			customTitleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.title_size));
			
			ActionBar.LayoutParams params = new ActionBar.LayoutParams(ActionBar.LayoutParams.WRAP_CONTENT, ActionBar.LayoutParams.WRAP_CONTENT, Gravity.CENTER);
			
			actionBar.setCustomView(customTitleView, params);
			actionBar.setDisplayShowCustomEnabled(true);
			
		}
	}

	/**
	 * Forwards the trimmed caption, share-only flag, share type and the whole file list to
	 * SendActivity with request code 0; onActivityResult finishes this activity when it returns.
	 */
	public void doUploadAndShare(int type) {

		Intent intent = new Intent(SendPhotoActivity.this, SendActivity.class);
		intent.putExtra("Type", 0);
		intent.putExtra("ShareMsg", mEditText.getText().toString().trim());
		intent.putExtra("ShareOnly", mShareOnly);
		intent.putExtra("ShareType", type);
		intent.putExtra("FileList", mFileList);
		startActivityForResult(intent, 0);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		Log.i(TAG, "onCreateOptionsMenu");
		// The send menu is inflated only outside Weixin mode, so send_ok can only be chosen there.
		if (!mIsShare2Weixin) {
			getMenuInflater().inflate(R.menu.send_photo, menu);
		}
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		if (item.getItemId() == R.id.send_ok) {
			if (mIsShare2Facebook) {
				doUpload2Facebook();
			} else {
				doUploadAndShare(0);
			}
		} else if (item.getItemId() == android.R.id.home) {
			onBackPressed();
		}
		return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.d(TAG, "onActivityResult "+requestCode+", "+resultCode);
		// Only a successful Facebook login result is forwarded; every other result, including the
		// return from SendActivity, ends this screen.
		if (requestCode == CallbackManagerImpl.RequestCodeOffset.Login.toRequestCode() && resultCode == Activity.RESULT_OK) {
			mFacebookCallbackManager.onActivityResult(requestCode, resultCode, data);
			
			// Removing pending messages first keeps at most one retry queued; the retry then runs
			// 2000 ms later.
			mHandler.removeMessages(MSG_UPLOAD_RETRY);
			mHandler.sendEmptyMessageDelayed(MSG_UPLOAD_RETRY, 2000);
		} else {
			finish();
		}
	}

	
	/**
	 * Runs the Facebook retry only when mShareDialog exists, that is after an upload attempt has
	 * started; once a second failure nulls the dialog, a late message does nothing.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_UPLOAD_RETRY:
				if (mShareDialog != null) {
					doUpload2Facebook();
				}
				break;

			default:
				break;
			}
		}
	};
	
	/**
	 * Reads the mode flags, then fills mFileList from EXTRA_STREAM, one URI for ACTION_SEND or a
	 * list for ACTION_SEND_MULTIPLE; a missing stream or any other action finishes the activity
	 * and returns false.
	 */
	private boolean handleIntent(Intent intent) {
		boolean isFileExit = true;

		mShareOnly = intent.getBooleanExtra(SHARE_ONLY_KEY, false);
		mIsShare2Weixin = intent.getBooleanExtra(SHARE_2_WEIXIN, false);
		mIsShare2Facebook = intent.getBooleanExtra(SHARE_2_FACEBOOK, false);

		String action = intent.getAction();
		if (action.equals(Intent.ACTION_SEND)) {
			mFileList.clear();
			Uri uri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
			Log.i(TAG, "uri = " + uri);
			if (uri == null) {

				finish();
				isFileExit = false;

			} else {
				processUri(uri);
			}
		} else if (action.equals(Intent.ACTION_SEND_MULTIPLE)) {

			mFileList.clear();
			ArrayList<Uri> uris = intent
					.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
			if (uris == null) {
				Log.e(TAG, "can not get uris");
				finish();
				isFileExit = false;
			} else {
				for (Uri uri : uris) {
					processUri(uri);

					// Stops after six accepted pictures with a toast; URIs rejected by processUri
					// do not count toward the six.
					if (mFileList.size() == 6) {
						VPaiApplication.showToast(R.string.msg_input_photo_limit_count6);
						break;
					}
				}
			}
		} else {
			Log.e(TAG, "wrong action, finish");
			finish();
			isFileExit = false;
		}

		return isFileExit;
	}

	/**
	 * Turns a file or http/https URI into a FileInfo and appends it only when getMediaType reports
	 * type 1; URIs with any other scheme are ignored.
	 */
	private void processUri(Uri uri) {

		if (uri.getScheme().compareTo("file") == 0) {
			String mFileName = uri.toString();
			mFileName = mFileName.replace("file://", "");
			Log.i(TAG, "mFileName = " + mFileName);
			File f = new File(mFileName);
			// Files that are missing or lie inside the app's own data directory are refused.
			if (f.exists() && !isInAppDataDir(f)) {
				FileInfo fi = new FileInfo(f.getName(), false);
				fi.size = fileSizeMsg(f.getPath());
				fi.lsize = f.length();
				fi.modifytime = f.lastModified();
				fi.isDirectory = false;
				// The parent directory is stored with a trailing separator.
				fi.path = f.getParent() + "/";
				fi.fileType = FileMediaType.getMediaType(f.getName());

				Log.i(TAG, "fi = " + fi.toString());

				// only pictures are accepted
				if (fi.fileType == 1) {
					mFileList.add(fi);
				}
			}
		} else if (uri.getScheme().compareTo("http") == 0
				|| uri.getScheme().compareTo("https") == 0) {
			String str = uri.toString();
			String[] arr = str.split("/");
			String name = arr[arr.length - 1];

			FileInfo fi = new FileInfo(name, false);
			fi.fileType = FileMediaType.getMediaType(fi.name);
			fi.url = str;

			Log.i(TAG, "fi = " + fi.toString());
			if (fi.fileType == 1) {
				mFileList.add(fi);
			}
		}

	}

	/**
	 * Compares canonical paths, so symlinks and .. segments are resolved before the check.
	 * Appending the separator keeps a sibling such as /x/apple from matching a data directory
	 * /x/app. If a path cannot be resolved it answers true, so the file is treated as inside and
	 * rejected.
	 */
	private boolean isInAppDataDir(File f) {
		try {
			String dataDir = new File(getApplicationInfo().dataDir).getCanonicalPath();
			String path = f.getCanonicalPath();
			return path.equals(dataDir) || path.startsWith(dataDir + File.separator);
		} catch (IOException e) {
			Log.e(TAG, "can not resolve path: " + f.getPath());
			return true;
		}
	}

	/**
	 * Formats a file's length truncated, not rounded, to one decimal in B, KB, MB or GB using
	 * steps of 1024; a path that is not a regular file gives an empty string.
	 */
	private String fileSizeMsg(String path) {
		String filesize = "";
		File file = new File(path);
		if (file.isFile()) {
			long size = file.length();
			if (size >= 1024 * 1024 * 1024) {
				int index = 0;
				String longstr = String.valueOf(size
						/ (float) (1024 * 1024 * 1024));
				// The position of '.' in the float text sets the cut, and appending "000" makes
				// the string long enough for index + 2 characters. Example: 1536 bytes gives 1.5,
				// cut to "1.5", so "1.5KB"; 3,000,000 bytes gives 2.861023 MB, cut to "2.8MB".
				index = longstr.indexOf(".");
				String substr = (size / (float) (1024 * 1024 * 1024))
						+ "000";
				substr = substr.substring(0, index + 2);
				filesize = substr + "GB";
			} else if (size >= 1024 * 1024) {
				int index = 0;
				String longstr = String.valueOf(size / (float) (1024 * 1024));
				index = longstr.indexOf(".");
				String substr = (size / (float) (1024 * 1024)) + "000";
				substr = substr.substring(0, index + 2);
				filesize = substr + "MB";
			} else if (size >= 1024) {
				int index = 0;
				String longstr = String.valueOf(size / (float) (1024));
				index = longstr.indexOf(".");
				String substr = (size / (float) (1024)) + "000";
				substr = substr.substring(0, index + 2);
				filesize = substr + "KB";
			} else if (size < 1024) {
				filesize = String.valueOf(size) + "B";
			}
		}
		return filesize;
	}
	
	/**
	 * Uploads only the first file with the trimmed caption. firstRetry is true when no dialog
	 * exists yet, meaning this is the first attempt; the callbacks use that captured value to
	 * choose between keeping the dialog open and giving up.
	 */
	private void doUpload2Facebook() {
		FileInfo fi = mFileList.get(0);
		File file = new File(fi.getFullPath());
		final Uri fileUri = Uri.fromFile(file);
		final boolean firstRetry = (mShareDialog == null);

		if (mShareDialog == null) {
			MaterialDialog.Builder builder = new MaterialDialog.Builder(SendPhotoActivity.this);
			builder.title(getString(R.string.share_to)+" Facebook");
			builder.theme(Theme.DARK);
			// Non-cancelable, so after a first failure the dialog stays until a login result
			// triggers the retry or the activity finishes.
			builder.cancelable(false);
			builder.progress(true, 100, true);
			mShareDialog = builder.build();
		} 
		
		mShareDialog.show();
		final ProgressBar bar = mShareDialog.getProgressBar();
		// The progress bar stays hidden until the first onProgress report.
		bar.setVisibility(View.GONE);
		
		SocialShareUtil.uploadPhoto2Facebook(
				fileUri, 
				mEditText.getText().toString().trim(),
				this, 
				new SocialShareUtil.OnFacebookUploadCallback() {
			
			@Override
			public void onSuccess() {
				Log.d(TAG, "onSuccess");
				mShareDialog.dismiss();
				VPaiApplication.showToast(R.string.share_successful);
				finish();
			}
			
			@Override
			public void onProgress(long current, long max) {
				Log.d(TAG, "onProgress, current: "+current+", max: "+max);
				if (mShareDialog != null) {
					bar.setVisibility(View.VISIBLE);
					// Percentage by integer division, e.g. 512 of 2048 bytes gives 25; at 100 the
					// text switches to the waiting message.
					int p = (int) (current * 100 / max);
					String progress = getString(R.string.upload)+": "+p+"%";
					mShareDialog.setContent(progress);
					if (p == 100) {
						mShareDialog.setContent(getString(R.string.upload_ok_waiting));
					}
					mShareDialog.show();
				}
			}
			
			@Override
			public void onFailure(int errcode, String err) {
				Log.d(TAG, "onFailure, errCode: "+errcode+", err: "+err);
				String errmsg = getString(R.string.err_retry);
				// Codes -1 to -4 map to specific messages; on the first attempt -2 and -3 ask for
				// Facebook login or publish permission instead of reporting a login error.
				switch (errcode) {
				case -2:
					errmsg = getString((firstRetry) ? R.string.livestream_login_facebook : R.string.login_error);
					break;
				case -3:
					errmsg = getString((firstRetry) ? R.string.fb_request_publish_permission : R.string.login_error);
					break;
				case -4:
					errmsg = getString(R.string.err_network);
					break;
				case -1:
					errmsg = getString(R.string.not_install_facebook);
					break;
				default:
					break;
				}
				// A first failure keeps the dialog showing the message so a later login can retry;
				// a second failure tears it down, clears mShareDialog and closes the screen.
				if (firstRetry) {
					mShareDialog.setContent(errmsg);
				} else {
					mShareDialog.dismiss();
					mShareDialog = null;
					VPaiApplication.toast.show(getString(R.string.share_failed)+"\n"+errmsg);
					finish();
				}
			}
		});
	}

}
