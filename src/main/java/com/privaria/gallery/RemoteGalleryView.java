/*
 * Shows the files held on a remote device in a grid with sticky headers, and lets the user pull to
 * refresh, open, multi-select, download, share or delete them. A list request goes out through the
 * RemoteFileList set by setFileListRetriever. Results come back through onMessageResult or
 * onRemoteFileListChange as SCAN_FINISHED. They are handed to a FileScanner whose onResultList
 * posts SCAN_FINISHED_END, and only that message replaces mFileList. All UI changes funnel through
 * mHandler, which shares mFileList, mSelectFileList, mSelectMode and mFileStatus with the click
 * handlers. Download progress flows back through a static listener that init rebinds to the view
 * after each list load.
 */
package com.privaria.gallery;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.qantik.astro.R;
import com.tonicartos.widget.stickygridheaders.StickyGridHeadersGridView;
import com.privaria.Config;
import com.privaria.VPaiApplication;
import com.privaria.VPaiMainView;
import com.privaria.camera.RemoteCameraConnectManager;
import com.privaria.cloud.CloudConfig;
import com.privaria.common.util.FileMediaType;
import com.privaria.community.event.PublicEvent;
import com.privaria.device.DeviceMessage;
import com.privaria.util.DownloadTask;
import com.privaria.util.HttpDownloadManager;
import com.privaria.util.SocialShareUtil;
import com.privaria.util.Util;
import com.privaria.widget.VPaiDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A self-contained gallery panel that is its own refresh, click, grid-item and device-message
 * listener, so one instance receives every user and device event it reacts to.
 */
public class RemoteGalleryView extends RelativeLayout implements SwipeRefreshLayout.OnRefreshListener,
        View.OnClickListener, AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener, DeviceMessage.DeviceMessageCallback{
    private final static String TAG = "Vpai_RemoteGalleryView";

    /**
     * Supplied by the owner through setFileListRetriever; without one, a refresh only arms the
     * timeout check and a confirmed delete has nothing to call.
     */
    public interface RemoteFileList {
        /**
         * The boolean resetSession is passed straight from getFileList, which pull-to-refresh and
         * onResume both call with true.
         */
        boolean requestRemoteFileList(boolean resetSession);

        /**
         * A true return means the delete request was accepted; doDeleteFile then marks the view
         * busy and arms a timeout, and the result is expected back through the given callback's
         * onMessageResult.
         */
        boolean deleteFile(List<FileInfo> selectFiles, DeviceMessage.DeviceMessageCallback callback);
    }

    /**
     * Handler message codes; SCAN_FINISHED carries a raw list for the scanner, while
     * SCAN_FINISHED_END carries the list that actually replaces the grid contents.
     */
    private final static int SCAN_FINISHED = 998;
    private final static int SHOW_PROGRESSBAR = 999;
    private final static int DISMISS_PROGRESSBAR = 1000;
    private final static int DOWNLOAD_FILE_IN_DIR = 1001;
    public final static int SCAN_FINISHED_END = 1002;
    private final static int MSG_NOFILE_OR_ERROR = 1004;
    private final static int MSG_CHECK_REMOTEFILE_TIMEOUT = 1005;
    private final static int MSG_START_DLETE_FILE = 1006;
    private final static int MSG_DELETE_FILE_FINISH = 1007;
    private final static int MSG_DELETE_FILE_FINISH_TIMEOUT = 1008;

    /**
     * Milliseconds before the view shows "can not get file" if no list has arrived.
     */
    private final static int CHECK_REMOTEFILE_TIMEOUT = 30 * 1000;
    /**
     * Base delete timeout in milliseconds; doDeleteFile scales it by the number of files.
     */
    private final static int DELETE_FILE_TIMEOUT = 20 * 1000;

    /**
     * Values for mFileStatus; any value other than STATUS_IDLE blocks delete, download/share and
     * select-all with a "file in use" toast.
     */
    private final static int STATUS_IDLE = 1;
    private final static int STATUS_DELTEING = 2;
    private final static int STATUS_DOWNLOADING = 3;
    private final static int STATUS_SHAREING = 4;

    /**
     * Static, so one listener object is shared by every instance; init rebinds it to whichever
     * view last finished a list load, and its fields stay null until then.
     */
    private static final RemoteOnDownloadListener mOnDownloadListener = new RemoteOnDownloadListener();

    private int mFileStatus = STATUS_IDLE;

    private StickyGridHeadersGridView mGridView;
    public FileGridListAdapter mGridViewFileAdapter;
    /**
     * The list passed to the grid adapter at construction; later edits to it are always followed
     * by notifyDataSetChanged so the grid redraws.
     */
    private List<FileInfo> mFileList = new ArrayList<FileInfo>();
    /**
     * Holds the same FileInfo objects as mFileList, kept in step with each item's selected flag by
     * the click handlers.
     */
    private List<FileInfo> mSelectFileList = new ArrayList<FileInfo>();
    /**
     * Maps each download task to the FileInfo it was started for; fetched lazily from
     * HttpDownloadManager on first need.
     */
    private Map<DownloadTask, FileInfo> mDownloadInfos = null;


    private VPaiMainView mVPaiMainView;
    private int mType;
    private String mCurrentPath = "";
    private boolean mSelectMode = false;
    private SwipeRefreshLayout swipeRefreshLayout;
    private FileScanner mFileScanner;

    private View mFooterView;
    private TextView mNoFile;
    private ProgressBar mProgressBar;
    private AlertDialog mDeleteDialog;

    private View mBarView;

    private SharePopupWindow mSharePopupWindow;

    /**
     * Index 0 is the download-or-share button, 1 select-all, 2 delete, as wired in initview.
     */
    private ImageView[] mImageView = new ImageView[3];

    private boolean mBottomBarShareMode;

    /**
     * Starts true so the first menu is the no-file variant until a non-empty list is loaded.
     */
    private boolean mNoFileListData = true;
    private boolean mCloudGallery = false;
    /**
     * Set by SCAN_FINISHED and cleared by MSG_NOFILE_OR_ERROR; the list timeout only shows its
     * error while this is false.
     */
    private boolean mGetRemouteFileFinish;

    private RemoteFileList mFileListHandler;
    public RemoteGalleryView(Context context) {
        super(context);
        initview();
    }

    public RemoteGalleryView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initview();
    }

    public RemoteGalleryView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initview();
    }


    /**
     * Pull-to-refresh always asks for a fresh session; the spinner is stopped later by the result
     * or error message.
     */
    @Override
    public void onRefresh() {
        getFileList(true);
    }

    /**
     * Device replies are JSON; a "filelist" reply with ret 0 has its "list" array parsed and
     * queued as SCAN_FINISHED, a non-zero ret shows the no-file state, and "deletefiles" is routed
     * to the delete result path.
     */
    @Override
    public void onMessageResult(String jsonText) {
        DeviceMessage.DeviceMessageResult result = DeviceMessage.parse(jsonText);
        if (result != null) {
            if (result.action.equals("filelist")) {
                if (result.ret == 0) {
                    Log.d(TAG, "onFileListMessage():" + jsonText);
                    try {
                        JSONObject jsonObject = new JSONObject(jsonText);
                        JSONArray jsonArray = jsonObject.getJSONArray("list");
                        // Any JSON or parse failure is only printed, so a malformed list leaves
                        // the spinner running until the timeout check.
                        ArrayList<FileInfo> list = FileScanner.readJSONArray(jsonArray, false);
                        // Dropping a pending SCAN_FINISHED first means only the newest list is
                        // processed if replies arrive in a burst.
                        mHandler.removeMessages(SCAN_FINISHED);
                        Message msg = mHandler.obtainMessage(SCAN_FINISHED, (Object) list);
                        mHandler.sendMessage(msg);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    mHandler.removeMessages(MSG_NOFILE_OR_ERROR);
                    mHandler.sendEmptyMessage(MSG_NOFILE_OR_ERROR);
                }
            } else if (result.action.equals("deletefiles")) {
                onDeleteFileResponse(result.ret);
            }
        }
    }

    /**
     * Second entry point for list results, used when the list arrives already parsed; ret 0 queues
     * SCAN_FINISHED, anything else the error state, and the refresh spinner is stopped directly
     * here.
     */
    public void onRemoteFileListChange(int ret, List<FileInfo> list) {
        Log.d(TAG, "onRemoteFileListChange() ret=" + ret);
        if (ret == 0) {
            mHandler.removeMessages(SCAN_FINISHED);
            Message msg = mHandler.obtainMessage(SCAN_FINISHED, (Object) list);
            mHandler.sendMessage(msg);
        } else {
            mHandler.removeMessages(MSG_NOFILE_OR_ERROR);
            mHandler.sendEmptyMessage(MSG_NOFILE_OR_ERROR);
        }

        swipeRefreshLayout.setRefreshing(false);
    }

    /**
     * Clears the busy state first so buttons work again, then cancels the pending delete timeout
     * and any older finish message so exactly one result reaches the handler, carrying ret in
     * arg1.
     */
    public void onDeleteFileResponse(int ret) {
        Log.d(TAG,"onDeleteFileResponse() ret="+ret);
        mFileStatus = STATUS_IDLE;
        mHandler.removeMessages(MSG_DELETE_FILE_FINISH_TIMEOUT);
        mHandler.removeMessages(MSG_DELETE_FILE_FINISH);
        Message msg = new Message();
        msg.arg1 = ret;
        msg.what = MSG_DELETE_FILE_FINISH;
        mHandler.sendMessage(msg);
    }

    public void setFileListRetriever(RemoteFileList l) {
        mFileListHandler = l;
    }

    /**
     * Built with the no-argument constructor, so it runs on the looper of the thread that creates
     * the view. Device and download callbacks post here, so the UI is touched only on that thread.
     */
    final Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {

            switch (msg.what) {

                // Marks the list as received and cancels the timeout. The raw list is given to the
                // scanner; mFileList is not changed here and is only replaced when the scanner's
                // onResultList posts SCAN_FINISHED_END.
                case SCAN_FINISHED:
                    mHandler.removeMessages(SCAN_FINISHED);
                    mHandler.removeMessages(MSG_CHECK_REMOTEFILE_TIMEOUT);
                    mGetRemouteFileFinish = true;
                    List<FileInfo> mFiles = (List<FileInfo>) msg.obj;
                    mFileScanner.generateHeaderId(mFiles);
                    Log.d(TAG, "SCAN_FINISHED size=" +mFiles.size());
                    mNoFile.setVisibility(View.GONE);
                    break;

                // Sent once from initview: shows the spinner and caches the download map so
                // download state can be drawn from the start.
                case SHOW_PROGRESSBAR:
                    mNoFile.setVisibility(View.GONE);
                    mDownloadInfos = HttpDownloadManager.instance().getDownloadInfos();
                    mGridViewFileAdapter.notifyDataSetChanged();
                    mProgressBar.setVisibility(View.VISIBLE);
                    break;

                case DISMISS_PROGRESSBAR:
                    mProgressBar.setVisibility(View.INVISIBLE);
                    break;
                // The only place mFileList is replaced. It also sets mNoFileListData, which
                // chooses the options menu, and copies live download state onto the new entries.
                // It then rebinds the shared listener to this view and resets any selection, since
                // the old FileInfo objects are gone.
                case SCAN_FINISHED_END:
                    mHandler.removeMessages(SCAN_FINISHED_END);
                    mProgressBar.setVisibility(View.INVISIBLE);
                    // a pull-to-refresh ends with the list it asked for
                    swipeRefreshLayout.setRefreshing(false);
                    @SuppressWarnings("unchecked")
                    List<FileInfo> tmpList = (List<FileInfo>) msg.obj;
                    mFileList.clear();
                    mFileList.addAll(tmpList);
                    // An empty list keeps the no-file menu; e.g. a reply with zero entries sets
                    // mNoFileListData true and shows the no_file text.
                    if(mFileList.size() > 0){
                        mNoFile.setVisibility(View.GONE);
                        mNoFileListData = false;
                    }
                    else{
                        mNoFileListData = true;
                        mNoFile.setVisibility(View.VISIBLE);
                        mNoFile.setText(getContext().getString(R.string.no_file));
                    }
                    Log.d(TAG, "SCAN_FINISHED_END size=" +mFileList.size());
                    refreshFileList();
                    mOnDownloadListener.init(mHandler, mDownloadInfos, mGridViewFileAdapter, RemoteGalleryView.this);
                    mSelectMode = false;
                    mSelectFileList.clear();
                    cleanListSeleted();
                    setSelectMode(mSelectMode);
                    mGridViewFileAdapter.notifyDataSetChanged();

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                        ((Activity) getContext()).invalidateOptionsMenu();
                    }
                    break;
                // Error or empty reply: the grid is emptied and mGetRemouteFileFinish reset, so a
                // later timeout check can still report failure.
                case MSG_NOFILE_OR_ERROR:

                    mHandler.removeMessages(MSG_NOFILE_OR_ERROR);

                    mFileList.clear();
                    mGridViewFileAdapter.notifyDataSetChanged();
                    mGetRemouteFileFinish = false;

                    mProgressBar.setVisibility(View.INVISIBLE);
                    swipeRefreshLayout.setRefreshing(false);
                    mNoFile.setVisibility(View.VISIBLE);
                    mNoFile.setText(getContext().getString(R.string.no_file));

                    break;

                // Fires CHECK_REMOTEFILE_TIMEOUT after getFileList when no retriever is set, and
                // shows the error text only if no SCAN_FINISHED arrived in the meantime.
                case MSG_CHECK_REMOTEFILE_TIMEOUT:
                    mHandler.removeMessages(MSG_CHECK_REMOTEFILE_TIMEOUT);

                    if(!mGetRemouteFileFinish) {
                        mProgressBar.setVisibility(View.INVISIBLE);
                        mNoFile.setVisibility(View.VISIBLE);
                        mNoFile.setText(getContext().getString(R.string.can_not_get_file));
                    }
                    break;
                // Result of a delete, with ret in arg1. Select mode is left either way, but the
                // selected entries are removed from the grid only when ret is 0. mFileStatus was
                // already reset by onDeleteFileResponse.
                case MSG_DELETE_FILE_FINISH:
                    mProgressBar.setVisibility(View.INVISIBLE);
                    if (msg.arg1 == 0) {
                        VPaiApplication.showToast(R.string.tip_delete_success);
                    } else {
                        VPaiApplication.showToast(R.string.tip_delete_fail);
                    }
                    mSelectMode = false;
                    setVisibilityBottomBar(mSelectMode);
                    if (msg.arg1 == 0) {
                        // Removal relies on equals of the FileInfo objects, which are the same
                        // instances held by mFileList.
                        mFileList.removeAll(mSelectFileList);
                    }
                    mGridViewFileAdapter.notifyDataSetChanged();
                    mSelectFileList.clear();
                    cleanListSeleted();
                    setSelectMode(mSelectMode);
                    ((Activity) getContext()).invalidateOptionsMenu();
                    mProgressBar.setVisibility(View.INVISIBLE);
                    break;
                case MSG_START_DLETE_FILE:
                    mProgressBar.setVisibility(View.VISIBLE);
                    break;
                // Reached only if no reply cancelled it. The view becomes usable again and failure
                // is reported, but the selection and select mode are left as they were.
                case MSG_DELETE_FILE_FINISH_TIMEOUT:
                    mFileStatus = STATUS_IDLE;
                    mProgressBar.setVisibility(View.INVISIBLE);
                    VPaiApplication.showToast(R.string.tip_delete_fail);
                    break;
                default:
                    break;
            }
        }

    };

    /**
     * Removes the first entry whose name matches and stops iterating at once, so the list is never
     * changed under an active iterator; the grid is redrawn only if something was removed.
     */
    public void removeCloudFile(String name){
        boolean needRefresh = false;
        for (FileInfo fileInfo: mFileList){
            if(fileInfo.name.equals(name)){
                needRefresh = true;
                mFileList.remove(fileInfo);
                break;
            }
        }
        if(needRefresh){
            mGridViewFileAdapter.notifyDataSetChanged();
        }
    }
    public void setParentView(VPaiMainView view) {
        this.mVPaiMainView = view;
    }

    /**
     * Switches the first bottom-bar button between share and download; the flag also decides which
     * branch onClick takes for that button.
     */
    public void setBottomBarShareMode(boolean shareMode){
        mBottomBarShareMode = shareMode;
        if(mBottomBarShareMode){
            mImageView[0].setImageResource(R.drawable.btn_share);

        }else {
            mImageView[0].setImageResource(R.drawable.btn_download);
        }
    }

    /**
     * Builds the whole panel once from the constructors: inflates the layout, wires the
     * pull-to-refresh and the grid, and prepares the reusable delete dialog and the scanner. It
     * then shows the spinner and registers with EventBus.
     */
    public void initview() {
        LayoutInflater layoutInflater = (LayoutInflater) getContext().getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);

        layoutInflater.inflate(R.layout.remotefiles_layout, this);
        mNoFile = (TextView) findViewById(R.id.remote_no_file);

        //下拉刷新
        swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.remote_file_SwipeRefreshLayout);
        //设置监听器
        swipeRefreshLayout.setOnRefreshListener(this);
        //设置下拉刷新的按钮的颜色
        swipeRefreshLayout.setColorSchemeResources(android.R.color.holo_blue_bright, android.R.color.holo_green_light,
                android.R.color.holo_orange_light, android.R.color.holo_red_light);
        // Pull distance needed before a refresh is triggered.
        swipeRefreshLayout.setDistanceToTriggerSync(300);
        swipeRefreshLayout.setSize(SwipeRefreshLayout.DEFAULT);
        mGridView = (StickyGridHeadersGridView) findViewById(R.id.remote_file_gridview);
        // The last argument marks the adapter as showing remote files.
        mGridViewFileAdapter = new FileGridListAdapter(getContext(), mFileList, true);
        mGridView.setAdapter(mGridViewFileAdapter);
        mGridView.setOnItemClickListener(this);
        mGridView.setOnItemLongClickListener(this);

        RelativeLayout.LayoutParams footerParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                GalleryUtil.dip2px(getContext(), 45.0F));
        // A 45 dp tall spacer view built with its own layout params.
        mFooterView = new View(getContext());
        mFooterView.setLayoutParams(footerParams);

        mProgressBar = (ProgressBar) findViewById(R.id.remote_file_progressbar);

        VPaiDialog.Builder builder = new VPaiDialog.Builder(getContext());
        builder.setTitle(getContext().getString(R.string.delete_dlg_title));
        builder.setMessage(getContext().getString(R.string.delete_dlg_msg));
        // The delete dialog is created once and reused; confirming it dismisses the dialog before
        // the delete request is made.
        builder.setPositiveButton(getContext().getString(R.string.delete),
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        doDeleteFile();
                    }
                }
        );
        builder.setNegativeButton(getContext().getString(R.string.cancle_file),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }
        );
        mDeleteDialog = builder.create();

        // Only onResultList matters here; it forwards the processed list to the handler as
        // SCAN_FINISHED_END, dropping any older pending one.
        mFileScanner = new FileScanner() {
            @Override
            public void onResult(int status, String path, ArrayList<FileInfo> datalist) {

            }

            @Override
            public void onResultList(List<FileInfo> fileInfoList) {
                RemoteGalleryView.this.mHandler.removeMessages(SCAN_FINISHED_END);
                Message msg = RemoteGalleryView.this.mHandler.obtainMessage(SCAN_FINISHED_END, (Object) fileInfoList);
                RemoteGalleryView.this.mHandler.sendMessage(msg);

            }
        };

        mBarView = findViewById(R.id.id_bottom_bar);
        mImageView[0] = (ImageView) findViewById(R.id.id_download_or_share);
        mImageView[0].setOnClickListener(this);

        mImageView[1] = (ImageView) findViewById(R.id.id_selected);
        mImageView[1].setOnClickListener(this);

        mImageView[2] = (ImageView) findViewById(R.id.id_delete);
        mImageView[2].setOnClickListener(this);

        mHandler.sendEmptyMessage(SHOW_PROGRESSBAR);
        Log.d(TAG, "initview: ");
        mSharePopupWindow = new SharePopupWindow((Activity) getContext(), this);

        // Registered here and again on attach if needed; onDetachedFromWindow unregisters.
        EventBus.getDefault().register(this);
    }
    /**
     * With a retriever the request is sent and the result comes back asynchronously. Without one,
     * only the 30-second check is armed, and it will show the "can not get file" text unless a
     * list arrives first.
     */
    public void getFileList(boolean reset) {
        if(mFileListHandler != null) {
            mFileListHandler.requestRemoteFileList(reset);
        } else {
            mHandler.removeMessages(MSG_CHECK_REMOTEFILE_TIMEOUT);
            mHandler.sendEmptyMessageDelayed(MSG_CHECK_REMOTEFILE_TIMEOUT, CHECK_REMOTEFILE_TIMEOUT);
        }
    }

    /**
     * Redraws current entries immediately, then requests a fresh list with a reset session.
     */
    public void onResume() {
        mGridViewFileAdapter.notifyDataSetChanged();
        getFileList(true);
    }

    /**
     * Leaving the screen drops any selection so the bottom bar and checkmarks do not persist when
     * the user returns.
     */
    public void onActivityPause() {
        mSelectMode = false;
        mSelectFileList.clear();
        cleanListSeleted();
        setSelectMode(mSelectMode);
    }

    /**
     * Called by the host activity; the menu depends on whether the last load found files. With
     * files, the select item's title and the bottom bar follow mSelectMode.
     */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu) {
        Log.i(TAG, "onCreateOptionsMenu");
        if(mNoFileListData){
            inflater.inflate(R.menu.phone_files_nofile, menu);
        } else {
            inflater.inflate(R.menu.phone_files, menu);
            menu.findItem(R.id.multiple).setTitle(mSelectMode ? R.string.menu_unselect : R.string.menu_select);
            setVisibilityBottomBar(mSelectMode);
        }
        return true;
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        int id = item.getItemId();

        // Toggling select mode always starts from an empty selection, and the menu is rebuilt so
        // the item title flips.
        if (id == R.id.multiple) {
            mSelectMode = !mSelectMode;
            setVisibilityBottomBar(mSelectMode);
            mSelectFileList.clear();
            cleanListSeleted();
            setSelectMode(mSelectMode);
            ((Activity) getContext()).invalidateOptionsMenu();

        } else if (id == android.R.id.home) {
            quitSelectionMode();
        } else {
            handled = false;
        }

        return handled;
    }

    public boolean isInSelectionMode() {
        return mSelectMode;
    }

    /**
     * Shared exit path for select mode; unlike the toggle it does not hide the bottom bar itself.
     */
    public void quitSelectionMode() {
        mSelectMode = false;
        mSelectFileList.clear();
        cleanListSeleted();
        setSelectMode(mSelectMode);
        ((Activity) getContext()).invalidateOptionsMenu();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {

            // Delete needs at least one selected file and an idle view; the actual request waits
            // for the confirmation dialog.
            case R.id.id_delete:
                if (mSelectFileList.size() == 0) {
                    VPaiApplication.showToast(R.string.error_select_more_one_file);
                } else {
                    if(mFileStatus == STATUS_IDLE) {
                        mDeleteDialog.show();
                    } else {
                        VPaiApplication.showToast(R.string.file_using);
                    }
                }
                break;
            case R.id.id_download_or_share:
                if(mFileStatus != STATUS_IDLE) {
                    VPaiApplication.showToast(R.string.file_using);
                    break;
                }
                if (mSelectFileList.size() == 0) {
                    VPaiApplication.showToast(R.string.error_select_more_one_file);
                } else {
                   // Download branch. Every selected file is started only if the total size fits
                   // the free space on Config.cameraDir minus a 300,000,000-byte reserve. E.g.
                   // 1,000,000,000 bytes free leaves 700,000,000 usable, so an 800,000,000-byte
                   // selection is refused with a low-storage toast.
                   if(!mBottomBarShareMode){
                       long totalFileSize = 0;
                       for (FileInfo fileInfo : mSelectFileList) {
                           totalFileSize += fileInfo.lsize;
                       }
                       if(totalFileSize > Util.getAvailableSpace(Config.cameraDir) - 300000000L) {
                           VPaiApplication.showToast(R.string.download_low_storage);
                       }else {
                           for (FileInfo f : mSelectFileList) {
                               downloadFile(f);
                           }
                       }
                       // Select mode is left after the attempt whether or not downloads started.
                       mSelectMode = !mSelectMode;
                       setVisibilityBottomBar(mSelectMode);
                       mSelectFileList.clear();
                       cleanListSeleted();
                       setSelectMode(mSelectMode);
                       ((Activity) getContext()).invalidateOptionsMenu();

                   }else{
                       // Share mode accepts exactly one file and needs a network; a successful
                       // share also closes the popup and leaves select mode.
                       if(mSelectFileList.size() != 1){
                           VPaiApplication.showToast(R.string.err_select_one_file);
                       }else{

                           if(!Util.isNetworkAvailable(getContext())){
                               VPaiApplication.showToast(R.string.error_network_not_available);
                           }else{
                               SocialShareUtil.instance().share2VPaiActivity((Activity) getContext(),  (ArrayList<FileInfo>) mSelectFileList, mCloudGallery);
                               dismissFuncPopwidow();
                           }
                       }
                   }
                }
                break;
            case R.id.id_selected:
                if(mFileStatus != STATUS_IDLE) {
                    VPaiApplication.showToast(R.string.file_using);
                    break;
                }
                // Select-all toggles. isSelectAll compares only list sizes, so the button selects
                // everything unless the selected count already equals the file count.
                if (!isSelectAll()) {
                    mSelectFileList.clear();
                    for (FileInfo fileInfo : mFileList) {
                        fileInfo.selected = true;
                        mSelectFileList.add(fileInfo);
                    }
                    mImageView[1].setImageDrawable(getContext().getResources().getDrawable(R.drawable.select_all_pressed));
                } else {
                    mSelectFileList.clear();
                    for (FileInfo fileInfo : mFileList) {
                        fileInfo.selected = false;
                    }
                    mImageView[1].setImageDrawable(getContext().getResources().getDrawable(R.drawable.select_all_normal));
                }
                mGridViewFileAdapter.notifyDataSetChanged();
                break;
            // Facebook sharing sends only the first selected file.
            case R.id.share_to_facebook:
                if(!Util.isNetworkAvailable(getContext())){
                    VPaiApplication.showToast(R.string.error_network_not_available);
                }else{
                    if (mSelectFileList.size() == 0) {
                        VPaiApplication.showToast(R.string.error_select_more_one_file);
                    } else {
                        FileInfo mFileInfo = mSelectFileList.get(0);
                        SocialShareUtil.instance().shareLink2Facebook((Activity) getContext(),mFileInfo, mCloudGallery);
                        dismissFuncPopwidow();
                    }
                }
                break;
            // This branch allows exactly one file and a cloud-logged-in user; it shares through
            // the cloud path with the final flag set to true.
            case R.id.share_to_weixin:
                if(!Util.isNetworkAvailable(getContext())){
                    VPaiApplication.showToast(R.string.error_network_not_available);
                }else{
                    if (mSelectFileList.size() == 0) {
                        VPaiApplication.showToast(R.string.error_select_more_one_file);
                    } else {
                        if (mSelectFileList.size() >= 2) {
                            VPaiApplication.showToast(R.string.msg_input_photo_limit_count1);
                        } else {
                            CloudConfig.LoginUser loginUser = CloudConfig.curUser();
                            if (loginUser != null && loginUser.isCloudLogin()) {
                                SocialShareUtil.instance().share2VPaiCloud((Activity) getContext(), mSelectFileList, mCloudGallery, true);
                                dismissFuncPopwidow();
                            } else {
                                VPaiApplication.showToast(R.string.msg_err_not_login_cloud);
                            }
                        }
                    }
                }
                break;
            // Any non-empty selection is accepted here, passed to the cloud share with the final
            // flag false.
            case R.id.share_to_vpaicloud:
                if(!Util.isNetworkAvailable(getContext())){
                    VPaiApplication.showToast(R.string.error_network_not_available);
                }else{
                    if (mSelectFileList.size() == 0) {
                        VPaiApplication.showToast(R.string.error_select_more_one_file);
                    } else {
                        SocialShareUtil.instance().share2VPaiCloud((Activity) getContext(), mSelectFileList, mCloudGallery, false);
                        dismissFuncPopwidow();
                    }
                }
                break;
            case R.id.share_to_others:
                if(!Util.isNetworkAvailable(getContext())){
                    VPaiApplication.showToast(R.string.error_network_not_available);
                }else{
                    if (mSelectFileList.size() == 0) {
                        VPaiApplication.showToast(R.string.error_select_more_one_file);
                    } else {
                        SocialShareUtil.instance().share2Others((Activity) getContext(), mSelectFileList, mCloudGallery);
                        dismissFuncPopwidow();
                    }
                }
                break;

        }
    }

    /**
     * Called while in select mode, so toggling mSelectMode leaves it, clearing the selection and
     * restoring the navigation bar.
     */
    private void dismissFuncPopwidow() {
        mSharePopupWindow.dismiss();
        mSelectMode = !mSelectMode;
        setVisibilityBottomBar(mSelectMode);
        mSelectFileList.clear();
        cleanListSeleted();
        setSelectMode(mSelectMode);
        ((Activity) getContext()).invalidateOptionsMenu();
    }

    /**
     * Builds an ACTION_SEND_MULTIPLE intent for SendPhotoActivity carrying one parsed URI per file
     * url, plus a share_only_key flag; launch failures are only printed.
     */
    private void shareFiles(List<FileInfo> mSelectFileList) {
        Intent intent = new Intent();
        intent.setClass(getContext(), SendPhotoActivity.class);
        intent.setType(FileMediaType.getOpenMIMEType(1));
        intent.setAction(Intent.ACTION_SEND_MULTIPLE);
        ArrayList<Uri> uris = new ArrayList<>();
        for (FileInfo photoInfo : mSelectFileList) {

            Uri uri = Uri.parse(photoInfo.url);
            uris.add(uri);
        }

        intent.putExtra(Intent.EXTRA_STREAM, uris);
        intent.putExtra("share_only_key", true);
        try {
            getContext().startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }



    /**
     * Restarts cleanly. Any existing task for the same url is cancelled and its entry reset. A
     * file already present at its full path is just marked downloaded; otherwise a new task is
     * registered in the map before it is requested, so progress callbacks can find its FileInfo.
     */
    private void downloadFile(FileInfo fileInfo) {
        if (mDownloadInfos == null) {
            mDownloadInfos = HttpDownloadManager.instance().getDownloadInfos();
        }
        DownloadTask downloadTask = HttpDownloadManager.instance().getDownloadTask(fileInfo.url);
        if (downloadTask != null) {
            HttpDownloadManager.instance().cancelDownload(downloadTask);
            FileInfo info = mDownloadInfos.get(downloadTask);
            if (info != null) {
                info.downloading = false;
                info.downloadProgress = 0;
                mGridViewFileAdapter.notifyDataSetChanged();
            }
        }

        if (Util.isFileExist(fileInfo.getFullPath())) {
            fileInfo.downloadProgress = 0;
            fileInfo.downloading = false;
            fileInfo.downloaded = true;
            mGridViewFileAdapter.notifyDataSetChanged();
        } else {
            Log.d(TAG, "downloadFile()");
            DownloadTask task = new DownloadTask(fileInfo.name, fileInfo.url, mOnDownloadListener);
            // The map entry must exist before requestDownload, because the listener callbacks look
            // the FileInfo up by task.
            mDownloadInfos.put(task, fileInfo);
            fileInfo.downloading = true;
            fileInfo.downloaded = false;
            fileInfo.downloadProgress = task.getProgress();
            mGridViewFileAdapter.notifyDataSetChanged();
            HttpDownloadManager.instance().requestDownload(task);
        }
    }

    /**
     * fileType 1 opens the photo viewer and 2 the video viewer, each with the remote url and size
     * as extras. Any other type falls back to a generic ACTION_VIEW intent. Every intent carries
     * the cloud-gallery flag.
     */
    private void openFile(FileInfo info) {
        Log.d(TAG, "openfile: " + info.toString());
        Intent intent = new Intent();
	    if (info.fileType == 1) {
            intent = new Intent(getContext(), PhotoActivity.class);
            intent.putExtra("key_remote", true);
            intent.putExtra("key_photo_current", info.name);
			intent.putExtra("key_url_string", info.url);
	        intent.putExtra("key_file_size", info.lsize);
			int mediatype = FileMediaType.getMediaType(info.name);
       	    intent.setDataAndType(Uri.parse(info.url), FileMediaType.getOpenMIMEType(mediatype));
			intent.putExtra("key_fileinfo", info);
        } else if (info.fileType == 2) {
            intent = new Intent(getContext(), VideoActivity.class);
			String filePath = info.url;
            int mediatype = FileMediaType.getMediaType(info.name);
            intent.setDataAndType(Uri.parse(filePath), FileMediaType.getOpenMIMEType(mediatype));
	        intent.putExtra("key_file_time", info.modifytime);
            intent.putExtra("key_remote", true);
            intent.putExtra("key_file_name", info.name);
	        intent.putExtra("key_file_size", info.lsize);
            intent.putExtra("fileinfo", info);
            // The video viewer is told whether to play the file as stereo, based on
            // info.is3DVideo().
            if (info.is3DVideo()) {
                intent.putExtra("key_is_stereo", true);
            } else {
                intent.putExtra("key_is_stereo", false);
            }
            Log.d(TAG, "VideoActivity.KEY_FILE_SIZE=" + info.lsize);
        } else {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setAction(android.content.Intent.ACTION_VIEW);
            int mediatype = FileMediaType.getMediaType(info.getFullPath());
            intent.setDataAndType(Uri.parse("") , FileMediaType.getOpenMIMEType(mediatype));
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }
        // A launch failure, such as no activity matching the intent, is caught and printed so the
        // tap does nothing instead of crashing.
        try {
            intent.putExtra(CLOUD_GALLERY_KEY, mCloudGallery);
            getContext().startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Posted to the handler so it runs after the dialog closes. The view is marked busy only if
     * the retriever accepts the request.
     */
    private void doDeleteFile() {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if(mFileListHandler.deleteFile(mSelectFileList, RemoteGalleryView.this)) {
                   mFileStatus = STATUS_DELTEING;
                   mHandler.removeMessages(MSG_START_DLETE_FILE);
                   mHandler.sendEmptyMessage(MSG_START_DLETE_FILE);
                   mHandler.removeMessages(MSG_DELETE_FILE_FINISH_TIMEOUT);
                   // Allows 2,000 ms per file but never less than 20,000 ms; e.g. 5 files give
                   // max(10000, 20000) = 20000, while 15 files give max(30000, 20000) = 30000.
                   int timeout = Math.max(mSelectFileList.size() * (DELETE_FILE_TIMEOUT /10), DELETE_FILE_TIMEOUT);
                   mHandler.sendEmptyMessageDelayed(MSG_DELETE_FILE_FINISH_TIMEOUT, timeout);
                }
            }
        });
    }
    /**
     * Clears the selected flag on every entry; callers clear mSelectFileList separately.
     */
    private void cleanListSeleted() {
        int size = mFileList.size();
        for (FileInfo fileInfo : mFileList) {
            fileInfo.selected = false;
        }
    }

    /**
     * Size-only comparison, valid because mSelectFileList only ever holds entries of mFileList.
     */
    private boolean isSelectAll() {
        return mFileList.size() == mSelectFileList.size();
    }

    private void setSelectMode(boolean selectMode) {
        mGridViewFileAdapter.setSelectMode(selectMode);
    }

    /**
     * Outside select mode a tap cancels a running download after confirmation, or opens the file;
     * directories are ignored. In select mode the tap toggles the item.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        FileInfo fileInfo = (FileInfo) mGridViewFileAdapter.getItem(position);
        Log.d(TAG, "onItemClick position=" + position);
        if (!mSelectMode) {
            if (!fileInfo.isDirectory) {
                if(fileInfo.downloading) {
                    cancelDownload(fileInfo);
                } else {
                    openFile(fileInfo);
                }
            }

        } else {
            // The menu is rebuilt only when the all-selected state flips. E.g. with 3 files and 2
            // selected, tapping the third makes both sizes 3, so isSelectAll turns true and the
            // menu refreshes.
            boolean selectAll = isSelectAll();
            if (mSelectFileList.contains(fileInfo)) {
                fileInfo.selected = false;
                mSelectFileList.remove(fileInfo);
                mGridViewFileAdapter.notifyDataSetChanged();
            } else {
                fileInfo.selected = true;
                mSelectFileList.add(fileInfo);
                mGridViewFileAdapter.notifyDataSetChanged();
            }
            if (selectAll != isSelectAll()) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                    ((Activity) getContext()).invalidateOptionsMenu();
                }
            }
        }
    }

    /**
     * A long press toggles select mode and, when entering, selects the pressed item alone.
     * Returning true consumes the press so no ordinary click follows.
     */
    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        FileInfo fileInfo = (FileInfo) mGridViewFileAdapter.getItem(position);
        if (mSelectMode) {
            mSelectMode = false;
            mSelectFileList.clear();
            cleanListSeleted();
            setSelectMode(mSelectMode);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                ((Activity) getContext()).invalidateOptionsMenu();
            }
        } else {
            mSelectMode = true;
            mSelectFileList.clear();
            cleanListSeleted();
            fileInfo.selected = true;
            mSelectFileList.add(fileInfo);

            setSelectMode(mSelectMode);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                ((Activity) getContext()).invalidateOptionsMenu();
            }
        }
        return true;
    }
    /**
     * The bottom bar and the parent's navigation bar are shown alternately; the parent is optional
     * and skipped if setParentView was never called.
     */
    public void setVisibilityBottomBar(boolean visibility) {
        if (visibility) {
            mBarView.setVisibility(View.VISIBLE);

            if (mVPaiMainView != null) {
                mVPaiMainView.setNaviBarVisibility(View.GONE);
            }
        } else {
            mBarView.setVisibility(View.GONE);
            if (mVPaiMainView != null) {
                mVPaiMainView.setNaviBarVisibility(View.VISIBLE);
            }
        }
    }
    /**
     * Matches by name and returns the first entry found, or null for a null argument or no match.
     * This lets download callbacks reach the entry now shown even after the list was replaced.
     */
    public FileInfo findInFileList(FileInfo info) {

        if (info != null) {
            for (FileInfo f : mFileList) {
                if (f.name.equals(info.name)) {
                    return f;
                }
            }
        }
        return null;
    }

    /**
     * After a reload the grid holds new FileInfo objects. Each running task's state is copied onto
     * the entry with the same name, and the task's listener is pointed back at the shared listener
     * so progress keeps reaching the grid.
     */
    public void refreshFileList() {
        if (mDownloadInfos == null) {
            mDownloadInfos = HttpDownloadManager.instance().getDownloadInfos();
        }
        List<DownloadTask> allTasks = HttpDownloadManager.instance().getAllDownloadTask();
        for (DownloadTask task : allTasks) {
            FileInfo info = mDownloadInfos.get(task);
            if (info != null && (info == null || (info.name != null))) {
                for (FileInfo f : mFileList) {
                    if (f != null && ((f == null || (f.name != null)))) {
                        if (info.name.equals(f.name)) {
                            f.downloading = info.downloading;
                            f.downloadProgress = info.downloadProgress;
                            task.setListener(mOnDownloadListener);
                            Log.d(TAG, "downloading " + f.name);

                        }
                    }
                }
            }
        }
    }

    public void setCloudGallery(boolean cloudGallery){
        mCloudGallery = cloudGallery;
    }

	/**
	 * Receives download events from HttpDownloadManager and posts each one to the view's handler.
	 * The UI is updated on that thread, against the current list entry found by name.
	 */
	private static class  RemoteOnDownloadListener implements HttpDownloadManager.OnDownloadListener {

        private Map<DownloadTask, FileInfo> mDownloadInfos;
        private FileGridListAdapter mListViewFileAdapter;
        private RemoteGalleryView mThisView;
        private Handler mHandler;

        /**
         * Called on every SCAN_FINISHED_END, so the listener always reports to the most recently
         * loaded view and map.
         */
        public void init(Handler handler, Map<DownloadTask, FileInfo> infos, FileGridListAdapter adapter, RemoteGalleryView thisView) {
            mDownloadInfos = infos;
            mListViewFileAdapter = adapter;
            mHandler = handler;
            mThisView = thisView;
        }

        /**
         * Marks the matching entry as downloading and seeds its progress from the task.
         */
        @Override
        public void onDownloadStart(final DownloadTask task) {
            Log.i(TAG, "onDownloadStart()");
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (mDownloadInfos != null) {
                        FileInfo info = mDownloadInfos.get(task);
                        FileInfo fileInfo = mThisView.findInFileList(info);
                        if (fileInfo != null) {
                            fileInfo.downloading = true;
                            fileInfo.downloaded = false;
                            fileInfo.downloadProgress = task.getProgress();
                            if (mListViewFileAdapter != null) {
                                mListViewFileAdapter.notifyDataSetChanged();
                            }
                        }
                    }
                }
            });
        }

        /**
         * Clears the downloading state and records success in downloaded. The task is then passed
         * to cancelDownload, and RemoteCameraConnectManager, if its instance exists, refreshes its
         * downloading list.
         */
        @Override
        public void onDownloadEnd(final DownloadTask task, final boolean succeed) {
            Log.i(TAG, "onDownloadEnd:succeed = " +succeed);
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (mDownloadInfos != null) {
                        FileInfo info = mDownloadInfos.get(task);
                        FileInfo fileInfo = mThisView.findInFileList(info);
                        if (fileInfo != null) {
                            fileInfo.downloading = false;
                            fileInfo.downloadProgress = 0;
                            fileInfo.downloaded = succeed;
                            if (mListViewFileAdapter != null) {
                                mListViewFileAdapter.notifyDataSetChanged();
                            }
                        }
                        HttpDownloadManager.instance().cancelDownload(task);

                        if (RemoteCameraConnectManager.instance() != null) {
                            RemoteCameraConnectManager.instance().refreshDownloadingFileList();
                        }
                    }
                }
            });
        }

        /**
         * Updates only the visible entry found by name; tasks with no map entry or no matching
         * file are ignored.
         */
        @Override
        public void onDownloadProgress(final DownloadTask task, final int progress) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (mDownloadInfos != null) {
                        FileInfo fileInfo = mDownloadInfos.get(task);
                        fileInfo = mThisView.findInFileList(fileInfo);
                        if (fileInfo != null) {
                            fileInfo.downloading = true;
                            fileInfo.downloadProgress = progress;
                            Log.i(TAG, "onDownloadProgress:progress = " + progress);
                            if (mListViewFileAdapter != null) {
                                mListViewFileAdapter.notifyDataSetChanged();
                            }
                        }
                    }
                }
            });
        }
    }


    /**
     * Asks before cancelling. On confirmation the task is looked up again by url, since it may
     * have finished while the dialog was open, and its map entry is reset to not downloading. The
     * negative button only closes the dialog.
     */
    private void cancelDownload(final FileInfo info) {
        VPaiDialog.Builder builder = new VPaiDialog.Builder(getContext());
        builder.setTitle(R.string.download_cancel);
        builder.setMessage(getContext().getString(R.string.download_cancel_msg, info.name));

        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                DownloadTask downloadTask = HttpDownloadManager.instance().getDownloadTask(info.url);
                if (downloadTask != null) {
                    HttpDownloadManager.instance().cancelDownload(downloadTask);
                    FileInfo info = mDownloadInfos.get(downloadTask);
                    if (info != null) {
                        info.downloading = false;
                        info.downloadProgress = 0;
                        mGridViewFileAdapter.notifyDataSetChanged();
                    }
                }
            }
        });

        builder.setNegativeButton(R.string.cancel,
                new android.content.DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });
        builder.create();
        builder.show();
    }
    /**
     * Re-registers after a detach and reattach; the isRegistered check avoids a second
     * registration alongside the one made in initview.
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    /**
     * Unregisters before the view goes away so EventBus stops holding a reference to it.
     */
    @Override
    protected void onDetachedFromWindow() {
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
        super.onDetachedFromWindow();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void EventOnPublicEvent(PublicEvent event) {
    }

    /**
     * Extra name under which openFile passes mCloudGallery to the viewer activities.
     */
    public static final String CLOUD_GALLERY_KEY = "cloud_gallery_key";
}
