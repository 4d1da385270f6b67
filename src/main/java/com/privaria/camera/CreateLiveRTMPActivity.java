/*
 * Collects an RTMP URL and a 720p or 1080p choice, stores both in the default SharedPreferences,
 * and asks the shared CameraControlView to start an RTMP stream with them. The caller must assign
 * the static sVPaiDevice and sCameraControlView before launching the activity. While the stream is
 * being created a non-cancelable progress dialog is shown. A status callback of 1 returns the
 * broadcast details in the result intent with broadcast_living true, while status 3, a non-zero
 * ret or unparseable JSON dismisses the dialog with a failure toast. Leaving through back returns
 * RESULT_OK with broadcast_living false.
 */
package com.privaria.camera;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.qantik.astro.R;
import com.privaria.Config;
import com.privaria.VPaiApplication;
import com.privaria.device.DeviceMessage;
import com.privaria.device.VPaiDevice;
import com.privaria.widget.ScaleSeekBar;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class CreateLiveRTMPActivity extends Activity implements ScaleSeekBar.ResponseOnTouch {
    private static final String TAG = "Vpai_LiveRTMPActivity";
    /**
     * Index 0 is 720p at 1440x720 and index 1 is 1080p at 1920x960; mResolutionIndex selects from
     * it.
     */
    List<TextField> mResolutionDataList = new ArrayList<TextField>();
    public static VPaiDevice sVPaiDevice;
    /**
     * Used without a null check in the cancel button and in doStartLiveStream, so it must be set
     * before either runs.
     */
    public static CameraControlView sCameraControlView;
    private ViewGroup mLayoutResolution;
    private ImageView mBtnResolution;
    private VPaiDevice mVPaiDevice;
    private Button mLiveStreamStartBtn;
    private TextView mLiveResolutionTxt;
    private EditText mLiveURLEdit;
    private ProgressDialog mLiveStreamProgressDialog;
    /**
     * Filled in by doStartLiveStream and copied into the result intent when the stream reports
     * status 1.
     */
    private String mLiveStreamBroadcastId = null;
    private String mLiveStreamBroadcastTitle = null;
    private long mLiveStreamScheduledTimeMs = 0;
    private ScaleSeekBar mSeekBar;
    private String mLiveURL;
    private int mResolutionIndex;
    private SharedPreferences mSharedPreferences;

    class TextField {
        public TextField(String v, String d, int w, int h) {
            value = v;
            description = d;
            width = w;
            height = h;
        }

        String value;
        String description;
        int width;
        int height;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_create_livertmp);
        Config.getInstance().init(this);

        setActionBarMidtitleAndUpIndicator(getString(R.string.livestream_rtmp),
                R.drawable.btn_back);

        mVPaiDevice = sVPaiDevice;

        mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        mLiveURL = mSharedPreferences.getString("sp_key_rtmp_url", "");
        // The preference stores 720 or 1080; a missing key defaults to 720 and gives index 0, and
        // any stored value other than 720 gives index 1.
        mResolutionIndex = mSharedPreferences.getInt("sp_key_rtmp_resolution", 720) == 720 ? 0 : 1;

        mLiveURLEdit = (EditText) findViewById(R.id.edit_livestream_title);
        if (mLiveURL.length() > 0) {
            mLiveURLEdit.setText(mLiveURL);
            mLiveURLEdit.setSelection(mLiveURL.length());
        }

        mSeekBar = (ScaleSeekBar) findViewById(R.id.rtmp_resolution_seekbar);
        mSeekBar.setResponseOnTouch(this);
        // The null labels pad both ends, so 720P sits at position 1 and 1080P at position 2, which
        // is why progress is index plus one; onTouchResponse snaps a touch on either padded end
        // back inward.
        ArrayList<String> strlist1 = new ArrayList<>();
        strlist1.add(null);
        strlist1.add("720P");
        strlist1.add("1080P");
        strlist1.add(null);
        mSeekBar.initData(strlist1);
        mSeekBar.setProgress(mResolutionIndex + 1);

        mLiveResolutionTxt = (TextView) findViewById(R.id.txt_livestream_resolution);
        mResolutionDataList.add(new TextField("720p", "720p", 1440, 720));
        mResolutionDataList.add(new TextField("1080p", "1080p", 1920, 960));
        mLiveResolutionTxt.setText(mResolutionDataList.get(mResolutionIndex).description);

        mBtnResolution = (ImageView) findViewById(R.id.btn_rtmp_resolution);
        mLayoutResolution = (ViewGroup) findViewById(R.id.layout_livestream_resolution);
        // Tapping the resolution row toggles the seek bar between visible and gone and swaps the
        // arrow drawable to match.
        mLayoutResolution.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mSeekBar.getVisibility() == View.VISIBLE) {
                    mSeekBar.setVisibility(View.GONE);
                    mBtnResolution.setBackgroundResource(R.drawable.btn_rtmp_resolution);
                } else {
                    mSeekBar.setVisibility(View.VISIBLE);
                    mBtnResolution.setBackgroundResource(R.drawable.btn_rtmp_resolution_close);
                }
            }
        });

        mLiveStreamStartBtn = (Button) findViewById(R.id.btn_start_livestream);
        mLiveStreamStartBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doStartLiveStream();
            }
        });

        mLiveStreamProgressDialog = new ProgressDialog(this);
        mLiveStreamProgressDialog.setIndeterminate(true);
        mLiveStreamProgressDialog.setTitle(null);
        // Not cancelable by back or outside touch; the positive button is the only way to dismiss
        // it by hand.
        mLiveStreamProgressDialog.setCancelable(false);
        mLiveStreamProgressDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string
                .cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Requests a stop for the current broadcast id, which is RTMP_LIVE once a start
                // has been attempted, and ignores the reply.
                sCameraControlView.stopLiveStream(mLiveStreamBroadcastId, new DeviceMessage
                        .DeviceMessageCallback() {
                    @Override
                    public void onMessageResult(String result) {
                    }
                });
                dialog.dismiss();
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // app icon in action bar clicked; go home
            onBackPressed();
        }
        // Returns true for every item, so all menu selections are reported as handled.
        return true;
    }

    @Override
    public void onBackPressed() {
        // The launching intent is reused as the result, so any extras the caller passed come back
        // with it.
        Intent intent = getIntent();
        intent.putExtra("broadcast_living", false);
        setResult(Activity.RESULT_OK, intent);
        finish();
    }

    @SuppressLint("NewApi")
    private void setActionBarMidtitleAndUpIndicator(String strTitle, int iconId) {
        ActionBar ab = getActionBar();
        if (ab != null) {
            ab.setDisplayHomeAsUpEnabled(true);
            // setHomeAsUpIndicator exists only from API 18, so older devices keep the default up
            // arrow.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                ab.setHomeAsUpIndicator(iconId);
            }

            // set custom title manually
            ab.setTitle(null);
            ab.setDisplayShowTitleEnabled(true);
            ab.setDisplayShowHomeEnabled(false);

            TextView textView = new TextView(this);
            textView.setText(strTitle);
            textView.setTextColor(Color.WHITE);
            // getDimension already returns pixels, so the size is set in px to avoid scaling it a
            // second time.
            textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.title_size));
            ActionBar.LayoutParams params = new ActionBar.LayoutParams(ActionBar
                    .LayoutParams.WRAP_CONTENT, ActionBar.LayoutParams.WRAP_CONTENT, Gravity
                    .CENTER);
            ab.setCustomView(textView, params);
            ab.setDisplayShowCustomEnabled(true);
        }
    }



    private void doStartLiveStream() {
        String title = mLiveURLEdit.getText().toString();
        // A blank or whitespace-only URL returns silently without showing the dialog or saving
        // anything.
        if (title.trim().isEmpty()) {
            return;
        }

        // On the UI thread runOnUiThread runs the block at once, so the dialog is up before the
        // calls below.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mLiveStreamProgressDialog.setMessage(getString(R.string.livestream_creating));
                if (!mLiveStreamProgressDialog.isShowing()) {
                    mLiveStreamProgressDialog.show();
                }
            }
        });

        SharedPreferences.Editor editor = mSharedPreferences.edit();
        editor.putString("sp_key_rtmp_url", title);
        // commit writes synchronously, so the URL is kept even if the start below fails.
        editor.commit();

        // Any stream already running is stopped first, with no id and no callback.
        sCameraControlView.stopLiveStream(null, null);
        // Replaces any earlier status callback; status 1 means live and finishes with the
        // broadcast extras, status 3 means failure and sends a stop tagged rtmp, and other values
        // are only logged.
        sCameraControlView.setOnLiveStreamStatusCallback(new CameraControlView.OnLiveStreamStatusCallback() {
            @Override
            public void onLiveStreamStatusChanged(int status) {
                Log.d(TAG, "onLiveStreamStatusChanged status: " + status);
                if (status == 1) {
                    mLiveStreamProgressDialog.dismiss();
                    VPaiApplication.toast.show(getString(R.string.livestream_successfully), Toast
                            .LENGTH_LONG);
                    Intent intent = getIntent();
                    intent.putExtra("broadcast_id", mLiveStreamBroadcastId);
                    intent.putExtra("broadcast_title", mLiveStreamBroadcastTitle);
                    intent.putExtra("broadcast_publish_type", 2);
                    intent.putExtra("broadcast_publish_time", mLiveStreamScheduledTimeMs);
                    intent.putExtra("broadcast_living", true);
                    setResult(Activity.RESULT_OK, intent);
                    finish();
                } else if (status == 3) {
                    mLiveStreamProgressDialog.dismiss();
                    VPaiApplication.toast.show(getString(R.string
                            .livestream_failed, "" + status), Toast.LENGTH_LONG);
                    sCameraControlView.stopLiveStream("rtmp", null);
                }
            }
        });

        // Resolution and broadcast fields are captured before startLiveStream, so the status
        // callback and cancel button see these values.
        TextField res = mResolutionDataList.get(mResolutionIndex);
        mLiveStreamBroadcastTitle = title;
        mLiveStreamBroadcastId = "RTMP_LIVE";
        mLiveStreamScheduledTimeMs = System.currentTimeMillis();
        // The URL text is passed as the title, followed by the fixed id, the chosen width and
        // height, the RTMP type and the start time.
        sCameraControlView.startLiveStream(title,
                mLiveStreamBroadcastId, res.width, res.height, "RTMP",
                mLiveStreamScheduledTimeMs, new DeviceMessage.DeviceMessageCallback() {
                    @Override
                    public void onMessageResult(String message) {
                        try {
                            JSONObject json = new JSONObject(message);
                            // A missing ret defaults to -1 and counts as failure; ret 0 keeps the
                            // dialog open until the status callback reports 1 or 3.
                            int ret = json.optInt("ret", -1);
                            if (ret != 0) {
                                mLiveStreamProgressDialog.dismiss();
                                VPaiApplication.toast.show(getString(R.string
                                        .livestream_failed, "" + ret), Toast.LENGTH_LONG);
                            }
                        } catch (JSONException e) {
                            Log.w(TAG, "startLiveStream onMessage bad json: " + "message = " + message);
                            mLiveStreamProgressDialog.dismiss();
                            VPaiApplication.toast.show(getString(R.string
                                    .livestream_failed, e.getMessage()), Toast.LENGTH_LONG);
                        }
                    }
                });
    }

    /**
     * Maps a seek bar position to a resolution index: 0 snaps to 1 and picks 720p, the maximum
     * snaps to one below it and picks 1080p, 1 gives 720p and 2 gives 1080p, and any other value
     * keeps the current index. For example, a touch at 0 with 1080p selected moves the thumb to 1,
     * sets index 0 and saves 720.
     */
    @Override
    public void onTouchResponse(int val) {
        int newIndex =  mResolutionIndex;
        if (val == 0) {
            mSeekBar.setProgress(1);
            newIndex = 0;
        } else if (val == mSeekBar.getMaxProgress()) {
            mSeekBar.setProgress(mSeekBar.getMaxProgress() - 1);
            newIndex = 1;
        } else {
            if (val == 1) {
                newIndex = 0;
            } else  if (val == 2) {
                newIndex = 1;
            }
        }
        Log.d(TAG, "## onTouchResponse, val: " + val + ", index:" + mResolutionIndex + " >> " + newIndex);

        // Only a real change updates the label and rewrites the preference, stored as 720 or 1080
        // to match the format read in onCreate.
        if (newIndex != mResolutionIndex) {
            mResolutionIndex = newIndex;
            mLiveResolutionTxt.setText(mResolutionDataList.get(mResolutionIndex).description);

            SharedPreferences.Editor editor = mSharedPreferences.edit();
            editor.putInt("sp_key_rtmp_resolution", mResolutionIndex == 0 ? 720 : 1080);
            editor.commit();
        }
    }
}
