/*
 * Shows a connected device's files in a RemoteGalleryView and passes file-list and delete requests
 * on to the device's control port connection. The device is handed over through the static
 * sVPaiDevice field. onCreate copies it, registers this activity as the connection listener, and
 * registers the gallery view for device responses. onDestroy undoes both registrations. Back
 * leaves selection mode before it finishes, and the activity closes itself when the connection
 * goes away.
 */
package com.privaria.gallery;

import android.app.ActionBar;
import android.app.Activity;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.TextView;

import com.qantik.astro.R;
import com.privaria.Config;
import com.privaria.device.CtrlPortConn;
import com.privaria.device.DeviceInfo;
import com.privaria.device.DeviceMessage;
import com.privaria.device.VPaiDevice;

import java.util.List;

public class RemoteFileActivity extends Activity implements CtrlPortConn.ConnectionListener{

    private static final String TAG = "Vpai_RemoteFileActivity";

    private RemoteGalleryView mRemoteGalleryView;

    /**
     * Must hold a device with a non-null ctrlPortConn before the activity is created, because
     * onCreate dereferences both without checking.
     */
    public static VPaiDevice sVPaiDevice;
    private VPaiDevice mVPaiDevice;
    
    /**
     * Each method returns true only when a control connection exists. That reports the request was
     * sent, not that it succeeded. The status argument is ignored.
     */
    private RemoteGalleryView.RemoteFileList mGetFileList = new RemoteGalleryView.RemoteFileList() {

        @Override
        public boolean requestRemoteFileList(boolean status) {
            boolean result = false;
            if (mVPaiDevice.ctrlPortConn != null) {
                // Passes no callback, so this request is tracked by nothing here.
                mVPaiDevice.ctrlPortConn.requestGetFileList(null);
                result = true;
            }
            return result;
        }

        @Override
        public boolean deleteFile(List<FileInfo> fileinfo, DeviceMessage.DeviceMessageCallback data) {
            boolean result = false;
            if (mVPaiDevice.ctrlPortConn != null) {
                mVPaiDevice.ctrlPortConn.requestDeleteRemoteFiles(fileinfo, data);
                result = true;
            }
            return result;
        }
    };
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mVPaiDevice = sVPaiDevice;
        // Registered first, so connection events reach onCtrlPortConnection while the view is
        // still being set up.
        mVPaiDevice.ctrlPortConn.registerCallback(this);

        setContentView(R.layout.activity_remotefiles);
        Config.getInstance().applyOrientation(this);
        mRemoteGalleryView = (RemoteGalleryView) findViewById(R.id.remote_files_view);
        mRemoteGalleryView.setFileListRetriever(mGetFileList);
        mRemoteGalleryView.setBottomBarShareMode(false);
        mRemoteGalleryView.setCloudGallery(false);
        // The gallery view receives the device's responses directly.
        mVPaiDevice.ctrlPortConn.registerDeviceResponseCallback(mRemoteGalleryView);

        updateActionBar();
    }

    private void updateActionBar() {
        // Action bar styling is applied only on API 14 and above, and the custom back indicator
        // only on API 18 and above.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH){
            ActionBar actionbar = getActionBar();
            if (actionbar != null) {
                actionbar.setBackgroundDrawable(getResources().getDrawable(R.drawable.action_bar));
                actionbar.setDisplayHomeAsUpEnabled(true);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                    actionbar.setHomeAsUpIndicator(R.drawable.btn_back);
                }
                actionbar.setTitle(null);
                actionbar.setDisplayShowTitleEnabled(true);
                actionbar.setDisplayShowHomeEnabled(false);
                TextView myTitleText = new TextView(this);
                myTitleText.setText(R.string.camera_gallery);
                myTitleText.setTextColor(Color.WHITE);
                myTitleText.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.title_size));
                ActionBar.LayoutParams layout = new ActionBar.LayoutParams(ActionBar.LayoutParams.WRAP_CONTENT,
                        ActionBar.LayoutParams.WRAP_CONTENT, Gravity.CENTER);
                actionbar.setCustomView(myTitleText, layout);
                actionbar.setDisplayShowCustomEnabled(true);
            }
        }
    }

    @Override
    public void onResume(){
        super.onResume();
        mRemoteGalleryView.onResume();
    }

    @Override
    public void onPause() {
        // The gallery view is paused before the framework's onPause runs.
        mRemoteGalleryView.onActivityPause();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Null-checked because the connection can be cleared while the activity is alive, a case
        // onCtrlPortConnection also handles.
        if (mVPaiDevice.ctrlPortConn != null) {
            mVPaiDevice.ctrlPortConn.unregisterCallback(this);
            mVPaiDevice.ctrlPortConn.unregisterDeviceResponseCallback(mRemoteGalleryView);
        }
    }

    @Override
    public void onBackPressed() {
    	Log.i(TAG, "onBackPressed()");

        // The first back press only leaves selection mode. The activity finishes only when no
        // selection is active.
        if(!mRemoteGalleryView.isInSelectionMode()){
            finish();
        }else {
            mRemoteGalleryView.quitSelectionMode();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater mMenuInflater = getMenuInflater();
        return mRemoteGalleryView.onCreateOptionsMenu(mMenuInflater, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The gallery view handles every item first. Home then finishes the activity whatever the
        // view returned.
        boolean result = mRemoteGalleryView.onOptionsItemSelected(item);
        if (item.getItemId() == android.R.id.home)
            finish();
        return result;
    }

    /**
     * Called when the ctrl port connection status changes
     *
     * @param ctrlPortConn CtrlPortConn instance
     * @param deviceInfo DeviceInfo instance if connect, null when disconnected
     */
    @Override
    public void onCtrlPortConnection(CtrlPortConn ctrlPortConn, DeviceInfo deviceInfo) {
        // Finishes when the device has no connection, or when its own connection reports a null
        // deviceInfo, meaning it disconnected. A disconnect from a different connection object is
        // ignored.
        if (mVPaiDevice.ctrlPortConn == null ||
            (mVPaiDevice.ctrlPortConn == ctrlPortConn && deviceInfo == null)) {
            finish();
        }
    }

    /**
     * Device info changes are not used here.
     */
    @Override
    public void onDeviceInfoChanged(DeviceInfo deviceInfo) {
    }
}
