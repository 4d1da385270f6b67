/*
 * Shows the files of one folder, starting at the camera folder, in a sticky-header grid, and lets
 * the user open, multi-select, delete and share them. A FileScanner lists a folder and hands the
 * result to mHandler, which refills mFileList in place so the adapter built on that list sees the
 * new data, and which clears any selection. Selection is kept in two places that must move
 * together: the selected flag on each FileInfo and the mSelectFileList collection. Deletion runs
 * on a DeleteThread that reaches the UI only through mHandler. The host must forward lifecycle,
 * menu, back and result calls, and must call setParentView before the bottom bar is shown or
 * hidden.
 */
package com.privaria.gallery;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.share.Sharer;
import com.qantik.astro.R;
import com.tonicartos.widget.stickygridheaders.StickyGridHeadersGridView;
import com.pelvevan.vpailib.database.FilterData;
import com.pelvevan.vpailib.vpaiinterface.YouTubeApi;
import com.privaria.Config;
import com.privaria.VPaiApplication;
import com.privaria.VPaiMainView;
import com.privaria.cloud.CloudConfig;
import com.privaria.common.ThumbnailCacheManager;
import com.privaria.common.util.FileMediaType;
import com.privaria.util.SocialShareUtil;
import com.privaria.widget.VPaiDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The view is its own click, item-click and long-click listener, so grid taps and selection-bar
 * buttons all land in methods of this class.
 */
@SuppressLint("NewApi")
public class GalleryView extends RelativeLayout implements View.OnClickListener,
       AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {

    /**
     * Message codes that mHandler switches on; background work posts these instead of touching
     * views directly.
     */
    public final static int DISMISS_PROGRESS_DIALOG = 1000;
    public final static int SHOW_PROGRESS_DIALOG = 999;
    public final static int SCAN_FINISHED_END = 998;
    public final static int SCAN_FINISHED = 997;
    public final static int REFRESH_PAHT = 1001;

    private static final String TAG = "Vpai_PhoneFilesView";
    /**
     * Both the folder shown at start-up and the one rescanned on resume, whatever folder the user
     * last browsed.
     */
    private static final String CAMERA_PATH = Config.cameraDir;

    private TextView mNoFile;
    private StickyGridHeadersGridView mGridView;
    OnUploadData mOnUploadCallback;

    /**
     * Built on mFileList itself, so mFileList must be refilled in place and never reassigned, or
     * the grid would keep showing the old list.
     */
    public FileGridListAdapter mGridViewFileAdapter;
    private List<FileInfo> mFileList = new ArrayList<FileInfo>();
    /**
     * Holds the same FileInfo objects as mFileList; every add or remove here is paired with
     * setting that object's selected flag.
     */
    private List<FileInfo> mSelectFileList = new ArrayList<FileInfo>();

    private Context mContext;
    private FileScanner mFileScanner;
    /**
     * Updated by the scanner's onResult to the folder it just listed; refresh, the ".." entry and
     * the post-delete rescan all read it.
     */
    private String mCurrentPath = CAMERA_PATH;
    private boolean mSelectMode = false;
    private ProgressDialog mProgressDialog;
    private AlertDialog mDeleteDialog;
    private View mFooterView;

    private View mSelectedBarView;
    private ImageView mSelectView;

    /**
     * Created on the thread that builds the view, so every message below runs there and may touch
     * views.
     */
    final Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case SCAN_FINISHED_END:
                    List<FileInfo> list = (List<FileInfo>) msg.obj;
                    // clear then addAll keeps the adapter's list object; a scan result with no
                    // entries shows the no-file text instead of an empty grid.
                    mFileList.clear();
                    mFileList.addAll(list);
                    if (mFileList.size() > 0) {
                        mNoFile.setVisibility(View.GONE);
                    } else {
                        mNoFile.setVisibility(View.VISIBLE);
                        mNoFile.setText(getContext().getString(R.string.no_file));
                    }
                    Log.d(TAG, "SCAN_FINISHED_END size=" + mFileList.size());
                    mGridViewFileAdapter.notifyDataSetChanged();

                    // The FileInfo objects in any old selection are no longer listed, so select
                    // mode is left after every scan.
                    mSelectMode = false;
                    mSelectFileList.clear();
                    cleanListSeleted();
                    setSelectMode(mSelectMode);
                    // Rebuilding the options menu lets onCreateOptionsMenu set the select item's
                    // title from the new mSelectMode.
                    if (android.os.Build.VERSION.SDK_INT >= 14) {
                        ((Activity) getContext()).invalidateOptionsMenu();
                    }
                    break;
                case SHOW_PROGRESS_DIALOG:
                    mProgressDialog.show();
                    break;
                case DISMISS_PROGRESS_DIALOG:
                    mProgressDialog.dismiss();
                    break;
                case REFRESH_PAHT:
                    // Sent with a delay by onActivate, so a burst of activations ends in a single
                    // rescan of the current folder.
                    refresh();
                    break;

                default:
                    break;
            }
        }
    };

    /**
     * Needs the activity's results, which arrive through onActivityResult below.
     */
    private CallbackManager mFacebookCallbackManager = CallbackManager.Factory.create();
    private FacebookCallback mFacebookCallback = new FacebookCallback<Sharer.Result>() {

        @Override
        public void onSuccess(Sharer.Result result) {
            Log.d(TAG, "facebook onSuccess");
            VPaiApplication.showToast(R.string.fb_share_success);
        }

        @Override
        public void onCancel() {
            Log.d(TAG, "facebook onCancel");
            VPaiApplication.showToast(R.string.share_canceled);
        }

        @Override
        public void onError(FacebookException e) {
            Log.d(TAG, "facebook onError: " + e.toString());
            VPaiApplication.showToast(R.string.share_error);
        }
    };
    /**
     * When a share needs publish permission, the user is told and the permission request is
     * started on the hosting activity.
     */
    private SocialShareUtil.MyFacebookShareCallback mMyFacebookShareCallback = new SocialShareUtil.MyFacebookShareCallback() {

        @Override
        public void onNeedPublishPermission() {
            VPaiApplication.showToast(R.string.fb_request_publish_permission);
            SocialShareUtil.instance().requestFacebookPublishPermission((Activity) getContext());
        }
    };


    /**
     * Each constructor ends in initView, which builds the whole view and starts the first scan.
     */
    public GalleryView(Context context) {
        super(context);
        initView(context);
    }

    public GalleryView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);

    }

    public GalleryView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView(context);
    }

    /**
     * The title of the multiple item follows mSelectMode: the unselect title while selecting, the
     * select title otherwise.
     */
    public boolean onCreateOptionsMenu(MenuInflater menuInflater, Menu menu) {
        menuInflater.inflate(R.menu.phone_files, menu);
        menu.findItem(R.id.multiple).setTitle(mSelectMode ? R.string.menu_unselect : R.string.menu_select);
        return true;
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        final int itemId = item.getItemId();
        if (itemId == R.id.multiple) {
            // Flips select mode; the selection is cleared on both entry and exit so each selecting
            // session starts empty, and the bottom bar shows only while selecting.
            mSelectMode = mSelectMode ? false: true;
            item.setTitle(mSelectMode ? R.string.menu_unselect : R.string.menu_select);
            mSelectFileList.clear();
            cleanListSeleted();
            setSelectMode(mSelectMode);
            setVisibilityBottomBar(mSelectMode);
            if (android.os.Build.VERSION.SDK_INT >= 14) {
                ((Activity) getContext()).invalidateOptionsMenu();
            }
            return true;
        } else {
            return false;
        }
    }

    /**
     * Removing the pending message first restarts the 500 ms wait, so activating twice within that
     * window refreshes once.
     */
    public void onActivate() {
        Log.i(TAG, "onActivate()");
        mHandler.removeMessages(REFRESH_PAHT);
        mHandler.sendEmptyMessageDelayed(REFRESH_PAHT, 500);
    }

    /**
     * Leaves select mode and clears the selection; the bottom bar is not touched here.
     */
    public void onDeactivate() {
        Log.i(TAG, "onDeactivate()");
        mSelectMode = false;
        mSelectFileList.clear();
        cleanListSeleted();
        setSelectMode(mSelectMode);
        if (android.os.Build.VERSION.SDK_INT >= 14) {
            ((Activity) getContext()).invalidateOptionsMenu();
        }
    }

    /**
     * Hides the selection bar, which also shows the parent's navigation bar again, and closes the
     * share popup.
     */
    public void onActivityPause() {
        Log.i(TAG, "onActivityPause()");
        setVisibilityBottomBar(false);
        mSharePopupWindow.dismiss();
    }

    /**
     * Rescans the camera folder rather than mCurrentPath, so a browsed subfolder is replaced by
     * the camera folder on resume.
     */
    public void onAcitvityResume() {
        Log.i(TAG, "onAcitvityResume()___GalleryView");
        runFileList(CAMERA_PATH, 1);
    }

    public void onActivityStart() {
        Log.i(TAG, "onActivityStart()");
    }

    /**
     * Same reset as onDeactivate: selection cleared and menu rebuilt.
     */
    public void onActivityStop() {
        Log.i(TAG, "onActivityStop()");
        mSelectMode = false;
        mSelectFileList.clear();
        cleanListSeleted();
        setSelectMode(mSelectMode);
        if (android.os.Build.VERSION.SDK_INT >= 14) {
            ((Activity) getContext()).invalidateOptionsMenu();
        }
    }

    /**
     * Undoes the registration made in initView, so the cache stops calling into this adapter.
     */
    public void onActivityDestroy() {
        Log.i(TAG, "onActivityDestroy()");
        ThumbnailCacheManager.instance().removeThumbnailCacheListener(mGridViewFileAdapter);
        setVisibilityBottomBar(false);
    }

    /**
     * Order matters: an open sub-view is closed first; only when none is open does back leave
     * select mode. Returns false when neither applied, so the host can handle back itself.
     */
    public boolean onBackPressed() {
        Log.i(TAG, "onBackPressed()");
        boolean handled = false;
        if(isSharing){
            isSharing = false;
        }
        if (mCurPhoneFilesView != null) {
            mCurPhoneFilesView.setVisibility(View.GONE);
            setCurPhoneFilesView(null);
            if (android.os.Build.VERSION.SDK_INT >= 14) {
                ((Activity) getContext()).invalidateOptionsMenu();
            }
            handled = true;
        } else {
            if (mSelectMode) {
                quitSelectionMode();
                handled = true;
            }
        }
        return handled;
    }

    /**
     * Full exit from select mode: flags, list, adapter mode, bottom bar and menu are all reset
     * together.
     */
    public void quitSelectionMode() {
        mSelectMode = false;
        mSelectFileList.clear();
        cleanListSeleted();
        setSelectMode(mSelectMode);
        setVisibilityBottomBar(false);
        if (android.os.Build.VERSION.SDK_INT >= 14) {
            ((Activity) getContext()).invalidateOptionsMenu();
        }
    }

    /**
     * Rescans the folder last listed, using the start-scan state.
     */
    public void refresh() {
        runFileList(mCurrentPath);
    }

    /**
     * Passes activity results to the share callback manager so share outcomes can be delivered.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        mFacebookCallbackManager.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Builds the layout, wires the listeners, prepares the delete dialogs and the share popup,
     * then starts the first scan of the camera folder.
     */
    private void initView(Context context) {
        mContext = context;
        LayoutInflater inflater = (LayoutInflater) getContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Inflating with this view as root attaches the layout's children here, which is why
        // findViewById on this view finds the grid and the bar.
        final View contentView = inflater.inflate(
                R.layout.phone_list, this);

        mNoFile = (TextView)contentView.findViewById(R.id.phone_no_file);

        mGridView = (StickyGridHeadersGridView) this.findViewById(R.id.gridview);

        mGridViewFileAdapter = new FileGridListAdapter(getContext(), mFileList, false);
        mGridView.setAdapter(mGridViewFileAdapter);
        mGridView.setOnItemClickListener(this);
        mGridView.setOnItemLongClickListener(this);

        // Registers the adapter with the shared thumbnail cache; onActivityDestroy removes it.
        ThumbnailCacheManager.instance().addThumbnailCacheListener(mGridViewFileAdapter);

        mSelectedBarView = findViewById(R.id.id_selected_bar);
        findViewById(R.id.id_share).setOnClickListener(this);
        mSelectView = (ImageView) mSelectedBarView.findViewById(R.id.id_select);
        mSelectView.setOnClickListener(this);
        findViewById(R.id.id_delete).setOnClickListener(this);

        // Shown and dismissed by DeleteThread through mHandler; it cannot be cancelled by the
        // user.
        mProgressDialog = new ProgressDialog(getContext());
        mProgressDialog.setMessage(getContext().getString(
                R.string.deleting_files));
        mProgressDialog.setCancelable(false);

        VPaiDialog.Builder builder = new VPaiDialog.Builder(mContext);
        builder.setTitle(mContext.getString(R.string.delete_dlg_title));
        builder.setMessage(mContext.getString(R.string.delete_dlg_msg));
        builder.setPositiveButton(mContext.getString(R.string.delete),
                new android.content.DialogInterface.OnClickListener() {

                    // The selection is copied before the thread starts because the lines below
                    // clear mSelectFileList straight away, while the thread still walks its own
                    // list.
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        List<FileInfo> deleteList = new ArrayList<FileInfo>();
                        deleteList.addAll(mSelectFileList);
                        mDeleteThread = new DeleteThread(deleteList);
                        mDeleteThread.start();

                        // Select mode is left at once, before the deletion finishes; the bottom
                        // bar is hidden later by the thread's result callback.
                        mSelectMode = false;
                        mSelectFileList.clear();
                        cleanListSeleted();
                        setSelectMode(mSelectMode);
                    }
                });
        builder.setNegativeButton(mContext.getString(R.string.cancle_file),
                new android.content.DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });

        mDeleteDialog = builder.create();

        // Starts the first scan; its result arrives later through SCAN_FINISHED_END.
        runFileList(CAMERA_PATH, 1);

        // A full-width view 45 dp high, converted to pixels for this screen.
        LayoutParams layoutParams = new LayoutParams(
                LayoutParams.MATCH_PARENT, GalleryUtil.dip2px(mContext, 45));
        mFooterView = new View(mContext);
        mFooterView.setLayoutParams(layoutParams);

        // The popup gets this view, whose onClick handles the share_to_ ids.
        mSharePopupWindow = new SharePopupWindow((Activity)getContext(), this);
    }

    /**
     * Always uses scan state 1, so the folder is actually scanned.
     */
    private boolean runFileList(String filePath) {
        return runFileList(filePath, 1);
    }

    /**
     * Returns false and does nothing for a null or empty path; otherwise returns true, and starts
     * a scan only when scanState is 1. For example, the ".." entry at "/" yields a null parent, so
     * nothing happens.
     */
    private boolean runFileList(String path, int scanState) {
        if (!TextUtils.isEmpty(path)) {
            Log.d(TAG, "runFileList, path=" + path);
            // Created once and reused; later calls only start new scans on the same scanner.
            if (mFileScanner == null) {
                mFileScanner = new FileScanner() {

                    @Override
                    public void onResult(int fileType, String path,
                            ArrayList<FileInfo> list) {
                        // Records which folder was listed before header ids are generated for the
                        // grouping.
                        mCurrentPath = path;
                        mFileScanner.generateHeaderId(list);
                    }

                    @Override
                    public void onResultList(List<FileInfo> list) {
                        // Drops a result still queued from an earlier scan, so only the newest
                        // list is handed to the UI thread.
                        mHandler.removeMessages(SCAN_FINISHED_END);
                        Message msg = new Message();
                        msg.what = SCAN_FINISHED_END;
                        msg.obj = list;
                        mHandler.sendMessage(msg);

                    }

                };
            }

            if (scanState == 1) {
                mFileScanner.startScanner(path, false);
            }
            return true;
        }
        return false;
    }

    /**
     * Chooses the viewer by file type: images and videos go to this app's own activities with the
     * FileInfo attached, any other type to whatever app handles its MIME type.
     */
    private void openFile(FileInfo file) {
        Intent intent = null;
        java.io.File realFile = new java.io.File(file.getFullPath());

        // fileType 1 is an image, 2 a video
        if (file.fileType == 1) {
            intent = new Intent(getContext(), PhotoActivity.class);
            // The photo viewer gets the folder and the file name, so it can page through the other
            // photos of the same folder.
            intent.putExtra("key_photo_path", mCurrentPath);
            intent.putExtra("key_photo_current", file.name);
            intent.putExtra("key_file_size", file.lsize);
            intent.setDataAndType(Uri.fromFile(realFile),
                    FileMediaType.getOpenMIMEType(file.fileType));
            intent.putExtra("fileinfo", file);
        } else if (file.fileType == 2) {
            intent = new Intent(getContext(), VideoActivity.class);
            intent.setDataAndType(Uri.fromFile(realFile),
                    FileMediaType.getOpenMIMEType(file.fileType));
            intent.putExtra("key_file_size", file.lsize);
            intent.putExtra("fileinfo", file);
            // Tells the video viewer whether to play in stereo.
            if (file.is3DVideo()) {
                intent.putExtra("key_is_stereo", true);
            } else {
                intent.putExtra("key_is_stereo", false);
            }
        } else {
            // A system viewer may run in its own task and needs read permission on the file URI.
            intent = new Intent();
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setAction(android.content.Intent.ACTION_VIEW);
            intent.setDataAndType(Uri.fromFile(realFile),
                    FileMediaType.getOpenMIMEType(file.fileType));
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }
        // A failed launch, such as no app for the type, is printed and ignored, leaving the grid
        // as it was.
        try {
            getContext().startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The sub-view currently on top of the grid, or null; onBackPressed closes it before anything
     * else.
     */
    private View mCurPhoneFilesView = null;

    /**
     * The menu is rebuilt only when a view is set; clearing it in onBackPressed rebuilds the menu
     * there.
     */
    public void setCurPhoneFilesView(View curView) {
        mCurPhoneFilesView = curView;
        if (mCurPhoneFilesView != null) {
            if (android.os.Build.VERSION.SDK_INT >= 14) {
                ((Activity) getContext()).invalidateOptionsMenu();
            }
        }
    }

    /**
     * Resets the flag on every listed file; callers clear mSelectFileList alongside so the two
     * stay in step.
     */
    private void cleanListSeleted() {
        for (FileInfo file : mFileList) {
            file.selected = false;
        }
    }

    private void setSelectMode(boolean mode) {
        mGridViewFileAdapter.setSelectMode(mode);
    }

    /**
     * True only when the list has files and all are selected: with 5 files, 5 selected gives true,
     * 4 gives false; an empty list always gives false.
     */
    private boolean isSelectAll() {
        return mFileList.size() != 0 && mFileList.size() == mSelectFileList.size() ? true: false;
    }

    private DeleteThread mDeleteThread;

    /**
     * Deletes a snapshot of the selection off the UI thread and reports back through mHandler:
     * progress dialog, result toast and, on success, a rescan.
     */
    private class DeleteThread extends Thread {

        private List<FileInfo> mDeleteList;
        private boolean mCancel = false;

        public DeleteThread(List<FileInfo> list) {
            mDeleteList = list;
        }

        public void run() {
            // Any show request still queued is dropped before a new one is sent, so the dialog is
            // shown once.
            mHandler.removeMessages(SHOW_PROGRESS_DIALOG);
            mHandler.sendEmptyMessage(SHOW_PROGRESS_DIALOG);

            boolean success = true;
            for (FileInfo item : mDeleteList) {
                if (mCancel) {
                    success = false;
                    break;
                }

                // The parent-folder entry is never deleted.
                if (item.name.equals("..")) {
                    continue;
                }

                String path = item.getFullPath();
                File file = new File(path);
                Log.d(TAG, "Delete path=" + path);

                // A folder is removed with its contents; once it is gone, the file check below
                // finds nothing and is skipped.
                if (file.exists() && file.isDirectory()) {
                    if (!delDir(file)) {
                        success = false;
                        // The first failure stops the loop, so later files in the list are left in
                        // place.
                        break;
                    }
                }

                if (file.exists() && file.isFile()) {
                    if (!delFile(file)) {
                        success = false;
                        break;
                    }
                }
            }

            // The dialog is dismissed whether or not all deletions succeeded.
            mHandler.removeMessages(DISMISS_PROGRESS_DIALOG);
            mHandler.sendEmptyMessage(DISMISS_PROGRESS_DIALOG);

            final boolean result = success;
            // Result handling runs on the handler's thread; only a full success rescans the
            // folder, and the bottom bar is hidden either way.
            mHandler.post(new Runnable() {

                @Override
                public void run() {
                    if (result) {
                        VPaiApplication.showToast(R.string.tip_delete_success);
                        Log.d(TAG, "Delete successed");
                        runFileList(mCurrentPath);
                    } else {
                        VPaiApplication.showToast(R.string.tip_delete_fail);
                        Log.d(TAG, "Delete unsuccessed");
                    }
                    setVisibilityBottomBar(false);
                }
            });
        }

        public void setCancel(boolean cancel) {
            mCancel = cancel;
        }

        /**
         * Removes the file, its same-named copy in a sibling Original folder, and that copy's
         * filter record; returns the result of deleting the file itself.
         */
        private boolean delFile(File file) {

            // Held on the context object, so delFile calls from more than one thread run one at a
            // time.
            synchronized (getContext()) {
                if (mCancel) {
                    return false;
                }

                boolean ret = true;
                try {
                    if (file.exists()) {
                        Log.d(TAG, "delFile_____: " + file.getAbsolutePath());
                        // the same file name inside the sibling "Original" folder, plus its filter record, goes too
                        String[] strings = file.getAbsolutePath().split("/");
                        strings[strings.length - 2] = "Original";
                        String pathdelFile="";
                        // Starts at 1 because element 0 is the empty string before the leading
                        // slash.
                        for(int i=1 ;i!=strings.length;i++)
                        {
                            pathdelFile = pathdelFile+"/"+strings[i];
                        }
                        // A 3D photo's original is kept under its panorama name (X_V3D.jpg: X.jpg), as the viewer looks it up.
                        if (pathdelFile.endsWith("_V3D.jpg")) pathdelFile = pathdelFile.substring(0, pathdelFile.length() - 8) + ".jpg";
                        FilterData filterData = FilterData.getInstance(mContext);
                        List<Integer> mFilterids = filterData.query(pathdelFile);

                        // The record is deleted only when the query found at least one id and the
                        // first is not -1.
                        if (mFilterids.size() > 0
                                && mFilterids.get(0).intValue() != -1) {
                            filterData.delete(pathdelFile);
                        }
                        File desfile = new File(pathdelFile);
                        if (desfile.exists()) {
                            desfile.delete();
                        }
                        // Whether the Original copy or its record was removed does not affect the
                        // result; only this delete does.
                        ret = file.delete();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    ret = false;
                }
                return ret;
            }
        }

        /**
         * Depth-first delete: children first, then the folder itself. Returns false on the first
         * child that fails or when cancelled, leaving the rest; a folder that no longer exists
         * counts as success.
         */
        private boolean delDir(File dir) {
            boolean ret = true;
            try {
                if (dir.exists()) {
                    File[] files = dir.listFiles();
                    // The cancel flag is checked before each child, so a cancelled delete stops
                    // between entries.
                    for (int i = 0; i < files.length; i++) {
                        if (mCancel) {
                            return false;
                        }

                        if (files[i].exists() && files[i].isDirectory()) {
                            if (!delDir(files[i])) {
                                return false;
                            }
                        } else if (files[i].exists()) {
                            if (!files[i].delete()) {
                                return false;
                            }
                        }
                    }

                    // Checked again after the children, so a cancel arriving during the last child
                    // keeps the emptied folder.
                    if (mCancel) {
                        return false;
                    }

                    if (dir.exists()) {
                        ret = dir.delete();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                ret = false;
            }

            return ret;
        }
    }

    /**
     * Creates the camera folder and any missing parents if it is absent.
     */
    public void initData() {
        File fileDir = new File(CAMERA_PATH);
        if (!fileDir.exists()) {
            fileDir.mkdirs();
        }
    }

    /**
     * Receives a list of files; the implementation is stored by setOnUploadCallback.
     */
    public interface OnUploadData {
        void onUploadData(List<FileInfo> list);
    }

    public void setOnUploadCallback(OnUploadData onUploadCallback) {
        mOnUploadCallback = onUploadCallback;
    }

    private VPaiMainView mVPaiMainView;

    /**
     * Required before setVisibilityBottomBar runs, since that method switches the parent's
     * navigation bar.
     */
    public void setParentView(VPaiMainView parentView) {
        mVPaiMainView = parentView;

    }

    /**
     * Handles the selection-bar buttons and the share targets chosen in the popup.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.id_share:
                int imageCount = 0;
                int videoCount = 0;
                // Only types 1 and 2 are counted; files of other types neither allow nor block
                // sharing.
                for (FileInfo info : mSelectFileList) {
                    if (info.fileType == 1) {
                        imageCount += 1;
                    } else if (info.fileType == 2) {
                        videoCount += 1;
                    }
                }
                if (imageCount == 0 && videoCount == 0) {
                    VPaiApplication.showToast(R.string.error_select_more_one_file);
                    break;
                }

                // Allowed mixes: exactly one video and no images, or 1 to 6 images and no videos.
                // For example, 2 videos, or 3 images plus 1 video, are refused with a toast.
                if (imageCount == 0) {
                    if (videoCount > 1) {
                        VPaiApplication.showToast(R.string.share_file_mimetype_not_supported);
                        break;
                    }
                    mSharePopupWindow.showShareItem(SharePopupWindow.ShareItem.YOUTUBE, true);
                } else {
                    if (videoCount != 0) {
                        VPaiApplication.showToast(R.string.share_file_mimetype_not_supported);
                        break;
                    }
                    if (imageCount > 6) {
                        VPaiApplication.showToast(R.string.msg_input_photo_limit_count6);
                        break;
                    }
                    mSharePopupWindow.showShareItem(SharePopupWindow.ShareItem.YOUTUBE, false);
                }
                // Opened at the bottom of the screen, lifted by the player bar height.
                mSharePopupWindow.showAtLocation(mSelectedBarView, Gravity.BOTTOM, 0, (int)(getResources().getDimension(R.dimen.player_bar_height)));
                break;
            case R.id.id_delete:
                // Ignored while isSharing is set; with nothing selected, a toast asks for at least
                // one file.
                if (!isSharing) {
                    if (mSelectFileList.size() == 0) {
                        VPaiApplication.showToast(R.string.error_select_more_one_file);
                        break;
                    }
                    if (!mDeleteDialog.isShowing()) {
                        mDeleteDialog.show();
                    }
                }
                break;
            case R.id.id_select:
                // Toggles between all and none: if not everything is selected, every file is added
                // and flagged; otherwise the list and the flags are cleared, and the icon changes
                // to match.
                if (!isSelectAll()) {
                    mSelectFileList.clear();
                    for (FileInfo info : mFileList) {
                        info.selected = true;
                        mSelectFileList.add(info);
                    }
                    mSelectView.setImageDrawable(getResources().getDrawable(R.drawable.select_all_pressed));
                } else {
                    mSelectFileList.clear();
                    cleanListSeleted();
                    mSelectView.setImageDrawable(getResources().getDrawable(R.drawable.select_all_normal));
                }
                mGridViewFileAdapter.notifyDataSetChanged();
                break;
            // share types: 1 facebook, 2 youtube, 3 vpai cloud, 4 others, 5 weixin
            case R.id.share_to_facebook:
                // Each target hands its own share type number to showShareWindow, which picks the
                // share path from it.
                showShareWindow(1, mSelectFileList);
                break;
            case R.id.share_to_youtube:
                if (YouTubeApi.hasGoogleService(getContext())) {
                    showShareWindow(2, mSelectFileList);
                } else {
                    VPaiApplication.showToast(R.string.err_not_install_google_service);
                }
                break;
            case R.id.share_to_weixin:
                // This target takes at most one file and needs a signed-in cloud user.
                if(mSelectFileList.size()>=2){
                    VPaiApplication.showToast(R.string.msg_input_photo_limit_count1);
                    break;
                }
                CloudConfig.LoginUser user = CloudConfig.curUser();
                if (user != null && user.isCloudLogin()) {
                    showShareWindow(5, mSelectFileList);
                } else {
                    VPaiApplication.showToast(R.string.msg_err_not_login_cloud);
                }
                break;

            case R.id.share_to_vpaicloud:
                if(mSelectFileList.size()>=2){
                    VPaiApplication.showToast(R.string.msg_input_photo_limit_count1);
                    break;
                }
                user = CloudConfig.curUser();
                if (user != null && user.isCloudLogin()) {
                    showShareWindow(3, mSelectFileList);
                } else {
                    VPaiApplication.showToast(R.string.msg_err_not_login_cloud);
                }
                break;

            case R.id.share_to_others:
                showShareWindow(4, mSelectFileList);
                break;
        }
    }

    private void showShortMsg(Context context, String msg) {
        VPaiApplication.toast.show(msg);
    }

    private SharePopupWindow mSharePopupWindow;
    private boolean isSharing=false;

    /**
     * With an empty list it only shows a toast. Otherwise it shares according to the list type
     * reported by SocialShareUtil and the share type, then closes the popup and resets the
     * selection.
     */
    private void showShareWindow(int shareType, List<FileInfo> shareList) {

        if (shareList.size()==0) {
            VPaiApplication.showToast(R.string.error_select_more_one_file);
            return;
        }

        int mediaListType = SocialShareUtil.instance().getMediaListType(shareList);
        // In the type 2 branch, share type 4 goes to the generic share, and every other type opens
        // EditVideoActivity with only the first file and the share type.
        if (mediaListType == 2) {
            if (shareType == 4) {
                SocialShareUtil.instance().share2Others((Activity) getContext(), shareList, false);
            } else {
                File videoFile = new File(shareList.get(0).getFullPath());
                Intent intent = new Intent(getContext(), EditVideoActivity.class);
                intent.putExtra("FileInfo", shareList.get(0));
                intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(videoFile));
                intent.putExtra("share_type", shareType);
                getContext().startActivity(intent);
            }
        } else if (mediaListType == 1) {
            // In the type 1 branch, types 3 and 5 both go to the cloud share and differ only in
            // the last flag; any other type but 1 uses the generic share.
            if (shareType == 1) {
                SocialShareUtil.instance().sharePhoto2Facebook((Activity) getContext(), shareList);
            } else if (shareType == 3) {
                SocialShareUtil.instance().share2VPaiCloud((Activity) getContext(), shareList, false, false);
            } else if (shareType == 5) {
                SocialShareUtil.instance().share2VPaiCloud((Activity) getContext(), shareList, false, true);
            } else {
                SocialShareUtil.instance().share2Others((Activity) getContext(), shareList, false);
            }
        }

        mSharePopupWindow.dismiss();
        // Flips rather than clears select mode; since sharing starts from select mode, this
        // normally leaves it. It runs even when the list type matched neither branch.
        mSelectMode = mSelectMode ? false : true;
        setVisibilityBottomBar(mSelectMode);
        mSelectFileList.clear();
        cleanListSeleted();
        setSelectMode(mSelectMode);
        ((Activity) getContext()).invalidateOptionsMenu();
    }

    /**
     * Outside select mode a tap browses or opens; inside select mode it toggles the file's
     * selection.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        FileInfo file = (FileInfo) mGridViewFileAdapter.getItem(position);
        Log.d(TAG, "-------------ItemClickListener position=" + position);
        if (!mSelectMode) {
            if (file.name.equals("..")) {
                // getParent returns null at the root, and runFileList then does nothing.
                String path = new File(mCurrentPath).getParent();
                runFileList(path);
            } else {
                String path = file.getFullPath();
                File realFile = new File(path);
                if (realFile.isDirectory()) {
                    runFileList(path);
                } else {
                    openFile(file);
                    mGridViewFileAdapter.setCurrentPosition(position);
                }
            }
        } else {
            // Noted before the toggle so the menu is rebuilt only when the select-all state
            // changes. For example, selecting the last unselected of 5 files turns it from false
            // to true.
            boolean preSelectAll = isSelectAll();
            if (mSelectFileList.contains(file)) {
                file.selected = false;
                mSelectFileList.remove(file);
                mGridViewFileAdapter.setCurrentPosition(position);
            } else {
                file.selected = true;
                mSelectFileList.add(file);
                mGridViewFileAdapter.setCurrentPosition(position);
            }

            if (preSelectAll != isSelectAll()) {
                if (android.os.Build.VERSION.SDK_INT >= 14) {
                    ((Activity) getContext()).invalidateOptionsMenu();
                }
            }
        }
    }

    /**
     * A long press toggles select mode: entering selects just the pressed file, and leaving clears
     * everything.
     */
    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view,
            int position, long id) {
        if (mGridViewFileAdapter.getItem(position) != null) {
            FileInfo file = (FileInfo) mGridViewFileAdapter.getItem(position);

            if (!mSelectMode) {
                mSelectMode = true;
                mSelectFileList.clear();
                cleanListSeleted();
                file.selected = true;
                mSelectFileList.add(file);
                setSelectMode(mSelectMode);
                if (android.os.Build.VERSION.SDK_INT >= 14) {
                    ((Activity) getContext()).invalidateOptionsMenu();
                }
            } else {
                mSelectMode = false;
                mSelectFileList.clear();
                cleanListSeleted();
                setSelectMode(mSelectMode);
                if (android.os.Build.VERSION.SDK_INT >= 14) {
                    ((Activity) getContext()).invalidateOptionsMenu();
                }
            }
            setVisibilityBottomBar(mSelectMode);
        }
        // Returning true consumes the long press, so no item click follows it.
        return true;
    }

    /**
     * The selection bar and the parent's navigation bar are never shown together; showing one
     * hides the other.
     */
    public void setVisibilityBottomBar(boolean show) {
        if (show) {
            mSelectedBarView.setVisibility(View.VISIBLE);
            mVPaiMainView.setNaviBarVisibility(View.GONE);
        } else {
            mSelectedBarView.setVisibility(View.GONE);
            mVPaiMainView.setNaviBarVisibility(View.VISIBLE);
        }
    }
}
