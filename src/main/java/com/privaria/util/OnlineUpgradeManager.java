/*
 * Checks a remote endpoint for a newer build of this app, downloads the package and offers to
 * install it, through one instance that create() builds and instance() returns. checkVersion
 * either reuses the last answer stored in default SharedPreferences, if it is under 24 hours old,
 * or sends an HTTPS request. Any answer with a higher version code than the installed one goes to
 * upgradeAPK, which shows an install dialog when a matching package is already on disk and a
 * download dialog otherwise. The download dialog starts a DownloadTask whose listener callbacks on
 * this object drive the progress dialog and then the install dialog. Dialog work is posted to
 * mHandler, and destory() sets a flag that makes later download callbacks return at once.
 */
package com.privaria.util;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.qantik.astro.R;
import com.privaria.AppConfig;
import com.privaria.Config;
import com.privaria.VPaiApplication;
import com.privaria.widget.VPaiDialog;

import java.io.File;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class OnlineUpgradeManager implements HttpDownloadManager.OnDownloadListener {
	private static final String TAG = "VPAI_OnlineUpgradeManager";
	private static final String UPGRADE_INFO_URL = AppConfig.appCheckUrl;
	private static final String UPGRADE_APK_NAME = "VPAI.apk";
	/**
	 * Not final, because the constructor replaces it with the external cache folder, or the
	 * internal one. The download task and the install click both read this folder, so they find
	 * the same file.
	 */
	private static String UPGRADE_APK_SAVE_PATH = Config.appDataDir;
	/**
	 * Keys for the last parsed server answer, which checkVersion reads back inside the 24 hour
	 * window.
	 */
	private static final String LAST_VERSION_NAME = "last_version_name";
	private static final String LAST_VERSION_CODE = "last_version_code";
	private static final String LAST_URL = "last_url";
	private static final String LAST_CHANGELOG = "last_changelog";
	private static final String LAST_CHECK_TIME = "last_check_time";
	private static final long CHECK_INTERVAL = 86400000; // 24l*3600*1000;
	/**
	 * Stays null until create() runs, so instance() returns null before then.
	 */
	private static OnlineUpgradeManager sIns = null;
	private Context mContext;
	/**
	 * Built with no arguments, so it binds to the Looper of the thread that constructs the
	 * manager. That thread needs a Looper, and every callback here posts its dialog work onto it,
	 * whatever thread calls the callback.
	 */
	private Handler mHandler = new Handler();
	/**
	 * Set when the download button starts a task and cleared in onDownloadEnd. The cancel paths in
	 * the dialogs and in destory() read it.
	 */
	private DownloadTask mUpgradeTask = null;
	private Dialog mInstallDialog;
	private VPaiDialog.Builder mInstallBuilder;
	private Dialog mDownloadDialog;
	private VPaiDialog.Builder mDownloadBuilder;
	private ProgressDialog mProgressDialog;
	private UpgradeInfo mUpgradeInfo;
	/**
	 * Set in onDownloadStart and cleared in onDownloadEnd. While it is true, checkVersion only
	 * shows the progress dialog again.
	 */
	private boolean mDownloading = false; // 是否正在下载
	private boolean mDestroyed = false;
	/**
	 * The installed versionCode, or 0 if the package lookup failed. With 0, any positive server
	 * code counts as newer.
	 */
	private int mVersionCode = 0;
	private String mCurLanguage = ""; // 当前语言

	/**
	 * 升级信息
	 */
	static class UpgradeInfo {
		String name;; // 文件名字
		String versionName; // 新版本号
		int versionCode; // 版本序号
		String url; // 下载路径
		String log; // 版本更新日志
		
		/**
		 * Missing keys do not fail the parse: optString gives "" and optInt gives 0. Only
		 * malformed JSON returns null. For example, {"latestversioncode":21} gives versionCode 21
		 * with an empty url and an empty log.
		 */
		static UpgradeInfo parseUpgradeInfo(String jsonStr) {
				UpgradeInfo info = null;
			try {
				info = new UpgradeInfo();
				JSONObject jsonObj = new JSONObject(jsonStr);
				Log.d(TAG, "apk update JSON: " + jsonStr);
				info.name = UPGRADE_APK_NAME;
				info.versionName = jsonObj.optString("latestversion");
				info.versionCode = jsonObj.optInt("latestversioncode");
				info.url = jsonObj.optString("url");
				info.log = jsonObj.optString("changelog");
			} catch (JSONException e) {
				e.printStackTrace();
				info = null;
			}
			return info;
		}

		@Override
		public String toString() {
			String s = "[";
			s += "versionName = " + versionName + ", ";
			s += "versionCode = " + versionCode + ", ";
			s += "url = " + url + ", ";
			s += "log = " + log + "]";
			return s;
		}
	}

	private OnlineUpgradeManager(Context ctx) {
		mContext = ctx;
		// Prefers external cache storage and falls back to internal cache. If both are null, the
		// static default from Config stays in place.
		File dir = mContext.getExternalCacheDir();
		if(dir == null) {
			dir = mContext.getCacheDir();
		}
		if(dir != null) {
			UPGRADE_APK_SAVE_PATH = dir.getAbsolutePath();
		}
		// Both values are computed once here, so every later request sends the version and locale
		// from creation time.
		mVersionCode = getVersionCode();
		mCurLanguage = getmCurLanguage();

		// create dialog
		mInstallBuilder = new VPaiDialog.Builder(mContext);
		mInstallBuilder.setTitle(R.string.upgrade);
		mInstallBuilder.setMessage(R.string.install_message);
		mInstallBuilder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();

				// FLAG_ACTIVITY_NEW_TASK lets startActivity work when mContext is not an Activity.
				Intent intent = new Intent("android.intent.action.VIEW");
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				final String path = UPGRADE_APK_SAVE_PATH + "/" + UPGRADE_APK_NAME;
				// Before the archive goes to the installer, its package name and signatures must
				// match the running app. A mismatched file is deleted, so the next check downloads
				// it again.
				if (!isSignedBySameKey(path)) {
					new File(path).delete();
					VPaiApplication.showToast(R.string.tip_newversion_download_fail);
					return;
				}
				intent.setDataAndType(Uri.parse("file://" + path), "application/vnd.android.package-archive");
				// A launch failure is only logged. The dialog is already dismissed by then.
				try {
					mContext.startActivity(intent);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		mInstallBuilder.setNeutralButton(R.string.cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		mInstallDialog = mInstallBuilder.create();

		VPaiDialog.Builder tipBuilder = new VPaiDialog.Builder(mContext);
		tipBuilder.setTitle(R.string.upgrade);
		tipBuilder.setMessage(R.string.lastest_version);
		tipBuilder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		// Shown by showLastestVersion. The field is declared further down the class.
		mTipDialog = tipBuilder.create();

		mDownloadBuilder = new VPaiDialog.Builder(mContext);
		mDownloadBuilder.setTitle(mContext.getString(R.string.tip_newversion_title));
		mDownloadBuilder.setMessage(mContext.getString(R.string.tip_newversion_message));
		mDownloadBuilder.setPositiveButton(mContext.getString(R.string.download_file), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				// Cancels any earlier task before starting a new one with the same file name and
				// folder.
				if (mUpgradeTask != null) {
					HttpDownloadManager.instance().cancelDownload(mUpgradeTask);
				}

				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
				String url = mUpgradeInfo.url;
				Log.i(TAG, "url = " + url);

				// This manager is the listener, so the onDownload* methods below receive this
				// task's events.
				mUpgradeTask = new DownloadTask(UPGRADE_APK_NAME, url, OnlineUpgradeManager.this, UPGRADE_APK_SAVE_PATH);
				HttpDownloadManager.instance().requestDownloadWithNoAddToList(mUpgradeTask);
			}
		});
		mDownloadBuilder.setNegativeButton(mContext.getString(R.string.cancle_file), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		mDownloadDialog = mDownloadBuilder.create();
		// download progress dialog
		mProgressDialog = new ProgressDialog(mContext, AlertDialog.THEME_HOLO_DARK);
		// The maximum is 100, so progress values from onDownloadProgress are shown on a 0 to 100
		// scale.
		mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		mProgressDialog.setMax(100);
		mProgressDialog.setTitle(mContext.getString(R.string.tip_newversion_downloading));
		mProgressDialog.setButton(DialogInterface.BUTTON_POSITIVE, mContext.getString(R.string.cancel_download), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				if (mUpgradeTask != null) {
					HttpDownloadManager.instance().cancelDownload(mUpgradeTask);
				}
			}
		});

		// This button only hides the dialog. The download goes on, and onDownloadEnd still
		// dismisses the dialog and shows the install prompt.
		mProgressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, mContext.getString(R.string.tip_newversion_download_quiet), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
	}

	/**
	 * Replaces any earlier instance without calling destory() on it.
	 */
	public static void create(Context ctx) {
		sIns = new OnlineUpgradeManager(ctx);
	}

	/**
	 * sIns is kept, so instance() still returns it and checkVersion still runs, but its download
	 * callbacks now return early.
	 */
	public static void destory() {
		if (sIns != null) {
			sIns.mDestroyed = true;
			if (sIns.mUpgradeTask != null) {
				HttpDownloadManager.instance().cancelDownload(sIns.mUpgradeTask);
			}
		}
	}

	public static OnlineUpgradeManager instance() {
		return sIns;
	}

	@Override
	public void onDownloadStart(DownloadTask item) {
		Log.i(TAG, "onDownloadStart");
		if (mDestroyed)
			return;

		mDownloading = true;
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				mProgressDialog.setProgress(0);
				mProgressDialog.show();
			}
		});
	}

	@Override
	public void onDownloadEnd(DownloadTask item, boolean result) {
		Log.i(TAG, "onDownloadEnd:succeed = " + result);
		if (mDestroyed)
			return;

		// Both fields are reset at once, outside the handler. A checkVersion call right after this
		// takes the normal path and does not reshow progress.
		mDownloading = false;
		mUpgradeTask = null;

		mHandler.post(new Runnable() {
			@Override
			public void run() {
				mProgressDialog.dismiss();
			}
		});

		// Posted after the dismiss on the same handler, so the progress dialog closes before the
		// install dialog opens. The failure toast is not posted.
		if (result) {
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					mInstallDialog.show();
				}
			});
		} else {
			VPaiApplication.showToast(R.string.tip_newversion_download_fail);
		}
	}

	@Override
	public void onDownloadProgress(DownloadTask item, final int progress) {
		Log.i(TAG, "onDownloadProgress:progress = " + progress);
		if (mDestroyed)
			return;

		mHandler.post(new Runnable() {
			@Override
			public void run() {
				mProgressDialog.setProgress(progress);
			}
		});
	}

	/**
	 * 检查软件升级。<br>
	 * 只有当服务器上<code>最新版本号 > 当前版本号</code> 的时候才触发升级。
	 * 
	 * @param isForceCheck
	 *            是否强制检查：默认一天检查一次。如果在一天内已经检查过，选择再检查，则必须指定为强制检查
	 */
	public void checkVersion(final boolean  showdialog, boolean isForceCheck) {
		// A download is already running, so the only action is to bring its progress back into
		// view.
		if (mDownloading) {
			mProgressDialog.show();
			return;
		}

		final long curTime = new Date().getTime();
		if (!isForceCheck) {
			SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(mContext);
			long lastCheckTime = pref.getLong(LAST_CHECK_TIME, 0);
			// Example: a check 3 hours ago gives lastCheckTime + 86400000 > curTime, so the stored
			// answer is used and no request is sent. With no stored time, lastCheckTime is 0 and a
			// request always goes out.
			if (curTime < lastCheckTime + CHECK_INTERVAL) {
				UpgradeInfo info = new UpgradeInfo();
				info.versionName = pref.getString(LAST_VERSION_NAME, "");
				info.versionCode = pref.getInt(LAST_VERSION_CODE, 0);
				info.url = pref.getString(LAST_URL, "");
				info.log = pref.getString(LAST_CHANGELOG, "");
				// The stored answer counts only if all four fields are non-empty and its code is
				// above the installed one. Otherwise the user sees "latest version" when
				// showdialog is set.
				if (info.versionName.equals("") || info.versionCode == 0 || info.url.equals("") || info.log.equals("") || info.versionCode <= mVersionCode) {
					if (showdialog) {
						showLastestVersion();
					}
					return;
				}
				mUpgradeInfo = info;
				upgradeAPK(info);
				return;
			}
		}

		// Parameters are joined straight onto the base URL, for example
		// version=12&language=sc&os=ANDROID&phoneid=… after it.
		final String url = UPGRADE_INFO_URL + "version=" + mVersionCode + "&" + "language=" + mCurLanguage + "&os=ANDROID&phoneid=" + Util.getPhoneid(mContext);
		HttpRequestManager.OnHttpResponseListener listener = new HttpRequestManager.OnHttpResponseListener() {
			@Override
			public void onHttpResponse(String response) {
				Log.i(TAG, "servurl: " + url + ", response:" + response);
				
				// A null response records no check time, so the next non-forced call asks the
				// server again.
				if (response == null) {
					if (showdialog) {
					showLastestVersion();}
					return;
				}
				SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(mContext);

				// 记录本次检查时间
				final SharedPreferences.Editor edit = pref.edit();
				edit.putLong(LAST_CHECK_TIME, new Date().getTime());
				edit.commit();

				UpgradeInfo info = UpgradeInfo.parseUpgradeInfo(response);
				Log.i(TAG, "info = " + info);
				if (info == null) {
					if (showdialog) 
					{
						showLastestVersion();}
					return;
				}

				// 记录本次成功解析升级信息
				SharedPreferences.Editor editor = pref.edit();

				editor.putString(LAST_VERSION_NAME, info.versionName);
				editor.putInt(LAST_VERSION_CODE, info.versionCode);
				editor.putString(LAST_URL, info.url);
				if (info.log == null) {
					info.log = mContext.getString(R.string.upgrade_log);
				}
				editor.putString(LAST_CHANGELOG, info.log);
				editor.commit();

				// Only a strictly higher code starts an upgrade. An equal code is treated as up to
				// date.
				if (info.versionCode > mVersionCode) {
					mUpgradeInfo = info;
					upgradeAPK(info);
				} else {
					if (showdialog) {
						showLastestVersion();
					}}}};
		HttpRequestManager.instance().requestHttps(url, listener);
		
	}

	// 只有当mUpgradeInfo已经解析成功，才能调用此方法
	private void upgradeAPK(final UpgradeInfo info) {
		Log.i(TAG, "upgradeAPK");
		// A package left by an earlier download is reused when it exists, reports a version at
		// least equal to the target and passes the signer check. Example: target 21 with file
		// version 21 shows install, and with file version 20 shows download.
		String apkPath = UPGRADE_APK_SAVE_PATH + "/" + UPGRADE_APK_NAME;
		File file = new File(apkPath);
		if (file.exists() && Util.getApkVersion(mContext, apkPath) >= info.versionCode && isSignedBySameKey(apkPath)) {
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						mInstallBuilder.setMessage(mContext.getString(R.string.install_message) + "\n\n"+ info.versionName + mContext.getString(R.string.msg_upgrade_loginfo) +"\n"+ info.log + "\n");
						// The dialog is rebuilt from the updated builder only when it is not on
						// screen, so a dialog already showing keeps its earlier message.
						if (!mInstallDialog.isShowing()) {
						mInstallDialog = mInstallBuilder.create();
						mInstallDialog.show();
										}
					}
				});
		} else {
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						mDownloadBuilder.setMessage(mContext.getString(R.string.tip_newversion_message) + "\n\n"+ info.versionName + mContext.getString(R.string.msg_upgrade_loginfo) +"\n"+ info.log + "\n");

						if (!mDownloadDialog.isShowing()) {
							mDownloadDialog = mDownloadBuilder.create();
							mDownloadDialog.show();
						}
					}
				});
			}
	}

	/**
	 * Returns false on any exception or missing data. Otherwise it needs the same package name and
	 * signature arrays that are equal element by element, in the same order.
	 */
	private boolean isSignedBySameKey(String apkPath) {
		try {
			PackageManager pm = mContext.getPackageManager();
			PackageInfo archive = pm.getPackageArchiveInfo(apkPath, PackageManager.GET_SIGNATURES);
			PackageInfo installed = pm.getPackageInfo(mContext.getPackageName(), PackageManager.GET_SIGNATURES);
			if (archive == null || installed == null || archive.signatures == null || installed.signatures == null
					|| archive.signatures.length == 0) {
				return false;
			}
			return mContext.getPackageName().equals(archive.packageName)
					&& Arrays.equals(archive.signatures, installed.signatures);
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * 获取当前应用版本号
	 */
	private int getVersionCode() {
		int versionCode = 0;
		try {
			PackageManager pm = mContext.getPackageManager();
			PackageInfo info = pm.getPackageInfo(mContext.getPackageName(), 0);
			versionCode = info.versionCode;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return versionCode;
	}

	/**
	 * 
	 * 功能描述: <br>
	 * 获取服务期需要升级的语言编号 <br>
	 * 
	 * @return
	 */
	private String getmCurLanguage() {
		// Only a language containing "ZH" with a country containing "CN" gives "sc". Every other
		// locale, TW and HK included, gives "en".
		String str = "en";
		Locale l = mContext.getResources().getConfiguration().locale;
		String language = l.getLanguage();
		String country = l.getCountry();
		Log.d(TAG, "language: " + language + ", country:" + country);
		if (language == null || country == null) {
			return str;
		}

		if (language.toUpperCase().contains("ZH")) {
			if (country.toUpperCase().contains("CN")) {
				str = "sc";
			} else if (country.toUpperCase().contains("TW")) {
			} else if (country.toUpperCase().contains("HK")) {
			}
		} else {
			str = "en";
		}

		return str;
	}

	private Dialog mTipDialog;

	/**
	 * 功能描述: <br>
	 * 显示当前已经是最新版本
	 */
	private void showLastestVersion() {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				mTipDialog.show();
			}
		});
	}

	private boolean hasGoogleService() {
		int fingbyGP = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(mContext);
		Log.d(TAG, "hasGoogleService available=" + fingbyGP);
		// SERVICE_VERSION_UPDATE_REQUIRED also counts as available, along with SUCCESS.
		return (fingbyGP == ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED) || (fingbyGP == ConnectionResult.SUCCESS);
	}

	private void gotoGooglePlay() {
		String url = "https://play.google.com/store/apps/details?id=";
		final String appPackageName = mContext.getPackageName();
		boolean gotogp = false;
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName));
		final List<ResolveInfo> rs = mContext.getPackageManager().queryIntentActivities(intent, 0);
		for (ResolveInfo r : rs) {
			if (r.activityInfo.applicationInfo.packageName.equals("com.android.vending")) {
				ActivityInfo a = r.activityInfo;
				ComponentName comp = new ComponentName(a.applicationInfo.packageName, a.name);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED | Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent.setComponent(comp);
				mContext.startActivity(intent);
				gotogp = true;
				break;
			}
		}

		if (!gotogp) {
			
			mContext.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url + appPackageName)));
		}
	}

}
