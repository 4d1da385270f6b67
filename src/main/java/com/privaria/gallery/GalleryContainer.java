/*
 * Hosts a local gallery pane and a cloud gallery pane in one pager page and shows one of them at a
 * time. Menu and back-press events go to whichever pane is visible, while most lifecycle events
 * reach only the local pane. The cloud pane gets its data through a RemoteFileList retriever
 * defined here and attached in initData. The retriever logs in to the cloud when needed, fetches
 * the listing, converts each entry into a FileInfo, caches the result in mOssFileList and reports
 * back to the cloud pane; deletes follow the same login-then-request path.
 */
package com.privaria.gallery;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import com.qantik.astro.R;
import com.pelvevan.vpaicloud.community.request.CloudGalleryReq;
import com.pelvevan.vpaicloud.storage.CloudGalleryManager;
import com.privaria.VPaiMainView;
import com.privaria.cloud.CloudConfig;
import com.privaria.common.util.FileMediaType;
import com.privaria.device.DeviceMessage;
import com.privaria.util.Util;
import com.privaria.widget.IPagerView;

import java.util.ArrayList;
import java.util.List;

public class GalleryContainer extends IPagerView {

    public static final String TAG = "Vpai_GalleryContainer";
    public GalleryView mLocalGallery;
    public RemoteGalleryView mOssGallery;
    private VPaiMainView mParentView;
    /**
     * Built with no arguments, so it is bound to the looper of the thread that constructs this
     * view; it is passed to every cloud login call below.
     */
    private Handler mHandler = new Handler();

    public GalleryContainer(Context context) {
        super(context);
        initView();
    }

    public GalleryContainer(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView();
    }

    public GalleryContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    /**
     * Inflates the layout into this view itself and looks up both panes by id, so the casts depend
     * on the layout declaring those view types.
     */
    private void initView() {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);

        inflater.inflate(R.layout.gallery_container, this);

        mLocalGallery = (GalleryView) findViewById(R.id.local_files_view);

        mOssGallery = (RemoteGalleryView) findViewById(R.id.oss_files_view);
        mOssGallery.setCloudGallery(true);
        mOssGallery.setBottomBarShareMode(true);

        // Emptying the cache matters even when reset is false, because requestRemoteFileList only
        // skips the network while the cache holds entries.
        mLocalGallery.setOnUploadCallback(new GalleryView.OnUploadData() {
            @Override
            public void onUploadData(List<FileInfo> ossFileList) {
                // force the cloud list to be fetched again after an upload
                mOssFileList.clear();
            }
        });
    }

    /**
     * Attaches the retriever to the cloud pane; until this runs, the pane has no way to request
     * the remote list.
     */
    public void initData() {
        mLocalGallery.initData();
        mOssGallery.setFileListRetriever(mGetFileList);
    }

    public void setParentView(VPaiMainView parent) {
        mParentView = parent;
        mLocalGallery.setParentView(parent);
        mOssGallery.setParentView(parent);
    }

    public void showLocalGallery() {
        mLocalGallery.setVisibility(VISIBLE);
        mOssGallery.setVisibility(GONE);
        // Selection mode is dropped on the pane being hidden, so it is not still selecting when
        // shown again.
        mOssGallery.quitSelectionMode();
    }

    public void showOssGallery() {
        mLocalGallery.setVisibility(GONE);
        mLocalGallery.quitSelectionMode();
        mOssGallery.setVisibility(VISIBLE);
        mOssGallery.onResume();
    }

    @Override
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu) {
        // showLocalGallery and showOssGallery keep exactly one pane visible, so the else branch
        // always means the cloud pane.
        if (mLocalGallery.getVisibility() == View.VISIBLE) {
            return mLocalGallery.onCreateOptionsMenu(inflater, menu);
        } else {
            return mOssGallery.onCreateOptionsMenu(inflater, menu);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (mLocalGallery.getVisibility() == View.VISIBLE) {
            return mLocalGallery.onOptionsItemSelected(item);
        } else {
            return mOssGallery.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onActivate() {
        Log.i(TAG, "onActivate()");
        mLocalGallery.onActivate();
        // Passes true when the page activates; deactivation, start, stop and destroy below reach
        // only the local pane.
        mOssGallery.getFileList(true);
    }

    @Override
    public void onDeactivate() {
        Log.i(TAG, "onDeactivate()");
        mLocalGallery.onDeactivate();
    }

    @Override
    public void onActivityPause() {
        Log.i(TAG, "onActivityPause()");
        mLocalGallery.onActivityPause();
        mOssGallery.onActivityPause();
    }

    @Override
    public void onAcitvityResume() {
        Log.i(TAG, "onAcitvityResume()");
        mLocalGallery.onAcitvityResume();
        mOssGallery.onResume();
    }

    @Override
    public void onActivityStart() {
        Log.i(TAG, "onActivityStart()");
        mLocalGallery.onActivityStart();
    }

    @Override
    public void onActivityStop() {
        Log.i(TAG, "onActivityStop()");
        mLocalGallery.onActivityStop();
    }

    @Override
    public void onActivityDestroy() {
        Log.i(TAG, "onActivityDestroy()");
        mLocalGallery.onActivityDestroy();
    }

    /**
     * The local pane decides for itself; on the cloud pane a back press only leaves selection
     * mode, and false lets the caller handle it.
     */
    @Override
    public boolean onBackPressed() {
        Log.i(TAG, "onBackPressed()");
        if (mLocalGallery.getVisibility() == View.VISIBLE) {
            return mLocalGallery.onBackPressed();
        } else if (mOssGallery.isInSelectionMode()) {
            mOssGallery.quitSelectionMode();
            return true;
        } else {
            return false;
        }
    }

    @Override
    public void refresh() {
        mLocalGallery.refresh();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        mLocalGallery.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Cache of the last successful cloud listing. Empty means not fetched yet, cleared after an
     * upload, or an empty listing from the server; in every such case the next non-reset request
     * fetches again.
     */
    private List<FileInfo> mOssFileList = new ArrayList<FileInfo>();

    private RemoteGalleryView.RemoteFileList mGetFileList = new RemoteGalleryView.RemoteFileList() {

        @Override
        public boolean requestRemoteFileList(boolean reset) {
            // Example: with reset false and 5 cached entries this returns false and sends nothing.
            // With reset true the old entries stay until onSuccess replaces them.
            if (!reset && !mOssFileList.isEmpty()) {
                return false;
            }
            CloudGalleryManager.GalleryListCallback fetchListCallback = new CloudGalleryManager.GalleryListCallback() {

                @Override
                public void onSuccess(List cloudGalleryList) {
                    mOssFileList.clear();
                    final List<CloudGalleryReq> cloudgalleryList = cloudGalleryList;
                    Log.d(TAG,
                            "got cloud gallery size: "
                                    + (cloudgalleryList == null ? 0 : cloudgalleryList.size()));
                    for (CloudGalleryReq req : cloudgalleryList) {
                        // The display name is the last path segment: "a/b/x.mp4" gives "x.mp4".
                        final String[] file = req.filePath.split("/");
                        FileInfo info = new FileInfo(file[file.length - 1], false);

                        info.url = req.url;
                        // The modify time is parsed from the file name rather than taken from the
                        // server entry.
                        info.modifytime = FileScanner.name2Date(info.name);
                        // Size is kept twice: as formatted text for display and as the raw number.
                        info.size = GalleryUtil.fileSizeMsg(req.size);
                        info.lsize = req.size;

                        info.fileType = FileMediaType.getMediaType(info.name);

                        info.thumbnailUrl = req.thumbUrl;

                        // Marks the entry as downloaded when a local file already exists at its
                        // full path.
                        if (Util.isFileExist(info.getFullPath())) {
                            info.downloaded = true;
                        }
                        Log.d(TAG, "cloud gallery: " + info.toString());
                        mOssFileList.add(info);

                    }
                    // Code 0 means success with the whole list. Fetch failures pass the server
                    // error code and null, and a failed login passes -1.
                    mOssGallery.onRemoteFileListChange(0, mOssFileList);
                }

                @Override
                public void onFailure(int errCode) {
                    mOssGallery.onRemoteFileListChange(errCode, null);
                }
            };

            CloudConfig.LoginResultCallback loginCallback = new CloudConfig.LoginResultCallback() {

                @Override
                public void onSuccess() {
                    String uuid = CloudConfig.curUser().getPrefixUUID();
                    CloudGalleryManager.getInstance().fetchCloudGalleryList(uuid,
                            fetchListCallback);
                }

                @Override
                public void onFailure() {
                    mOssGallery.onRemoteFileListChange(-1, null);
                }
            };
            // When already logged in, the fetch starts at once. Otherwise loginCallback fetches
            // after login, reading the prefix UUID again at that point. Returning true only means
            // a request was started.
            String uuid = CloudConfig.curUser().getPrefixUUID();
            if (CloudConfig.curUser().isCloudLogin()) {
                CloudGalleryManager.getInstance().fetchCloudGalleryList(uuid, fetchListCallback);
            } else {
                CloudConfig.curUser().login(mHandler, loginCallback);
            }
            return true;
        }

        @Override
        public boolean deleteFile(final List<FileInfo> fileList, DeviceMessage.DeviceMessageCallback callback) {
            CloudConfig.LoginResultCallback loginCallback = new CloudConfig.LoginResultCallback() {

                @Override
                public void onSuccess() {
                    // Deletion reads userid, not the prefix UUID used for listing.
                    String uuid = CloudConfig.curUser().userid;
                    deleteFileInternal(uuid, fileList);
                }

                @Override
                public void onFailure() {
                    // without a cloud login nothing was deleted
                    mOssGallery.onDeleteFileResponse(-1);
                }
            };
            // Both branches return true when a request starts. The outcome arrives later through
            // onDeleteFileResponse.
            if (CloudConfig.curUser().isCloudLogin()) {
                String uuid = CloudConfig.curUser().userid;
                return deleteFileInternal(uuid, fileList);
            } else {
                CloudConfig.curUser().login(mHandler, loginCallback);
                return true;
            }
        }

        // Converts every FileInfo into a request and sends them all in one delete call. The cloud
        // pane only ever receives 0 or -1, so the server error code is not passed on.
        private boolean deleteFileInternal(final String uuid, final List<FileInfo> fileList) {
            List<CloudGalleryReq> list = new ArrayList<CloudGalleryReq>();
            for (FileInfo finfo : fileList) {
                list.add(finfo.toCloudGalleryReq());
            }
            CloudGalleryManager.GalleryOpCallback deleteCallback = new CloudGalleryManager.GalleryOpCallback() {

                @Override
                public void onSuccess() {
                    mOssGallery.onDeleteFileResponse(0);
                }

                @Override
                public void onFailure(int errCode) {
                    mOssGallery.onDeleteFileResponse(-1);
                }
            };
            CloudGalleryManager.getInstance().deleteCloudGallery(list, deleteCallback);
            return true;
        }
    };

    /**
     * Splits the name on dots and appends "_thumb.jpg" to the first piece: "clip.mp4" gives
     * "clip_thumb.jpg", "a.b.mp4" gives "a_thumb.jpg", and a name without a dot gives null. Each
     * piece is also logged at verbose level.
     */
    public static String getThumbName(String name) {
        String[] n = name.split("\\.");
        for (int i = 0; i < n.length; i++) {
            Log.v(TAG, "n is " + n[i]);
        }
        if (n.length < 2) {
            return null;
        }
        return (n[0] + "_thumb.jpg");
    }
}
