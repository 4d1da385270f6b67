/*
 * Binds a list of FileInfo records to grid cells and date headers in a sticky-header grid. It
 * shows either remote thumbnails loaded by URL or local files loaded from disk. getView fills each
 * recycled cell with the thumbnail, video and 3D badges, download state, time and size text, and
 * selection styling. getHeaderId and getHeaderView group cells by each record's headerId and label
 * them with its modification date. Changing select mode or the highlighted position rebinds the
 * whole grid, and thumbnail-cache callbacks rebind when a relevant thumbnail is ready.
 */
package com.privaria.gallery;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.qantik.astro.R;
import com.tonicartos.widget.stickygridheaders.StickyGridHeadersSimpleAdapter;
import com.pelvevan.vpailib.database.FilterData;
import com.privaria.Config;
import com.privaria.common.ThumbnailCacheManager;
import com.privaria.util.Util;
import com.privaria.util.VPaiPicasso;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class FileGridListAdapter extends BaseAdapter implements StickyGridHeadersSimpleAdapter, ThumbnailCacheManager.ThumbnailCacheListener {

    public static final int UNSELECT = 0;
    public static final int COLOR_SELECTED = 0xffc71585;
    public static final int COLOR_UNSELECT = 0xffffffff;
    private static final String TAG = "Vpai_FileGridListAdapter";
    private boolean mSelectMode = false;
    private Context mContext;
    private LayoutInflater mInflater;
    /**
     * The date pattern for header titles. Cell times use a separate pattern built in getView.
     */
    private SimpleDateFormat mSdf = new SimpleDateFormat("yyyy-MM-dd");
    private List<FileInfo> mFileInfos = null;
    /**
     * The highlighted row, or -1 for none. Rows other than this one get their text colours reset
     * when bound.
     */
    private int mCurrentPosition = -1;

    /**
     * Chooses between network loading by URL and local loading from Config.cameraDir for every
     * cell.
     */
    private boolean mRemote;
    private int mGridItemHeight;

    public FileGridListAdapter(Context context, List<FileInfo> mFileInfos, boolean istnail) {
        mContext = context;
        mInflater = LayoutInflater.from(mContext);
        this.mFileInfos = mFileInfos;
        mRemote = istnail;

        // The context is cast to Activity, so the adapter needs an Activity context to read the
        // screen width.
        int h, w = ((Activity)mContext).getWindowManager().getDefaultDisplay().getWidth();
        if (mFileInfos.size()==1)
        {
            // The cell height is fixed once from the item count at construction. For example, on a
            // 1080 px screen at a density of 3, one file gives 540 + 30 = 570 px and several files
            // give 360 + 60 = 420 px.
            h = w / 2 + dip2px(10);
        }
        else
        {
            h = w / 3 + dip2px(20);
        }
        mGridItemHeight = h;
    }

    public void setSelectMode(boolean selected) {
        mSelectMode = selected;
        // Entering or leaving select mode also clears the highlighted row.
        mCurrentPosition = -1;
        this.notifyDataSetChanged();
    }

    public void setCurrentPosition(int position) {
        mCurrentPosition = position;
        this.notifyDataSetChanged();
    }


    public int getCount() {
        return mFileInfos == null ? 0 : mFileInfos.size();
    }

    public Object getItem(int position) {
        return mFileInfos == null ? null : mFileInfos.get(position);
    }

    public long getItemId(int position) {
        return position;
    }

    /**
     * Every field of a recycled cell is set on each bind, so no state from the previous row it
     * showed survives. Each branch below sets visibility and text both ways for this reason.
     */
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder = null;
        FileInfo info = mFileInfos.get(position);
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.grid_item, null);
            // Width -1 fills the column. Every cell gets the same fixed height computed in the
            // constructor.
            convertView.setLayoutParams(new AbsListView.LayoutParams(-1, mGridItemHeight));
            viewHolder = new ViewHolder();
            viewHolder.container = convertView.findViewById(R.id.item_container);
            viewHolder.date_text = (TextView) convertView.findViewById(R.id.item_date);
            viewHolder.size_text = (TextView) convertView.findViewById(R.id.item_size);
            viewHolder.progress_text = (TextView) convertView.findViewById(R.id.download_progress);
            viewHolder.thumbImageView = (ImageView) convertView.findViewById(R.id.item_img);
            viewHolder.videoTypeView = (ImageView) convertView.findViewById(R.id.item_type);
            viewHolder.checkbox = (CheckBox) convertView.findViewById(R.id.select_box);
            viewHolder.f_progressbar = (SquareProgressBar) convertView.findViewById(R.id.download_progressbar);
            viewHolder.is3dvideo_view = (ImageView) convertView.findViewById(R.id.imv_3d_video);
            viewHolder.isVr180File = (ImageView) convertView.findViewById(R.id.vr180_file);
            // The holder is stored as the tag so later binds skip the findViewById lookups.
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        viewHolder.container.setBackgroundResource(R.drawable.press_selector);
        if (mRemote) {
            String thumbnailUrl = info.thumbnailUrl;
            if (thumbnailUrl == null) {
                // Uses the full-size URL when the record has no thumbnail URL.
                thumbnailUrl = info.url;
            }
            Log.d(TAG, " thumbnailUrl=" + thumbnailUrl);

            // Requests a 320x320 center-cropped image, showing download_loading while it loads and
            // if it fails.
            VPaiPicasso.networkPicasso(mContext).load(thumbnailUrl).resize(320, 320).centerCrop()
					        .placeholder(R.drawable.download_loading).error(R.drawable.download_loading).into(viewHolder.thumbImageView);

        } else {
            String path = "";
            // Local videos use the thumbnail cache; when it returns null the image is cleared
            // until onThumbnailCacheDone triggers a rebind.
            if (info.fileType == 2)
            {
                path = info.getFullPath();
                Log.d(TAG, " getView() video Path=" + path);
                Bitmap bitmap = ThumbnailCacheManager.instance().getThumbnail(path, path, 3);
                // Cancels any load still pending on this recycled ImageView, so it cannot later
                // replace the cached video thumbnail.
                VPaiPicasso.localPicasso(mContext).cancelRequest(viewHolder.thumbImageView);
                viewHolder.thumbImageView.setImageBitmap(bitmap);
            }
            else
            {
                // Photos are loaded through a file URI of the local path.
                path = "file://" + info.getFullPath();
                VPaiPicasso.localPicasso(mContext).load(path).resize(320, 320).centerCrop().into(viewHolder.thumbImageView);
            }
        }

        if (info.fileType == 2) {
            viewHolder.videoTypeView.setVisibility(View.VISIBLE);
            if (info.is3DVideo()) {
                viewHolder.is3dvideo_view.setVisibility(View.VISIBLE);
            } else {
                viewHolder.is3dvideo_view.setVisibility(View.GONE);
            }
        } else {
            viewHolder.videoTypeView.setVisibility(View.GONE);
            viewHolder.is3dvideo_view.setVisibility(View.GONE);
        }

        // The VR180 badge depends on the file path test in Config, separately from the 3D video
        // badge above.
        if (Config.getInstance().is3DFileName(info.getFullPath())) {
            viewHolder.isVr180File.setVisibility(View.VISIBLE);
        } else {
            viewHolder.isVr180File.setVisibility(View.GONE);
        }
        if(mRemote) {
            // The record is mutated here: a remote item whose file exists locally is marked
            // downloaded and keeps that flag afterwards.
            if (Util.isFileExist(info.getFullPath()))
                info.downloaded = true;

        }
        // There are three display states. While downloading, the progress bar shows with a wait
        // message at 0 or a percentage above it. When finished, a completion text shows. Otherwise
        // both views are hidden.
        if (info.downloading) {
            viewHolder.f_progressbar.setVisibility(View.VISIBLE);
            viewHolder.f_progressbar.setProgress(info.downloadProgress);
            viewHolder.progress_text.setVisibility(View.VISIBLE);

            if (info.downloadProgress == 0) {
                viewHolder.progress_text.setText(R.string.wait_for_download);
            } else {
                viewHolder.progress_text.setText(info.downloadProgress + "%");
            }
        } else {
            if (info.downloaded) {
                viewHolder.f_progressbar.setVisibility(View.INVISIBLE);
                viewHolder.progress_text.setVisibility(View.VISIBLE);
                viewHolder.progress_text.setText(R.string.download_completed);
            } else {
                viewHolder.progress_text.setVisibility(View.INVISIBLE);
                viewHolder.f_progressbar.setVisibility(View.INVISIBLE);
                viewHolder.progress_text.setText("");
            }
        }

        // Tries to derive the time text from the file name. When that yields null, it falls back
        // to the HH:mm:ss time of modifytime.
        String timetext = GalleryUtil.name2TimeString(info.name);
        if (timetext == null) {
            long time = info.modifytime;
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            sdf.applyPattern("HH:mm:ss");
            Date date = new Date(time);
            timetext = sdf.format(date);
        }
        viewHolder.date_text.setText(timetext);
        // Formats the size from lsize once and caches it in the record, so later binds reuse it.
        if (info.size == null || (info.size != null && info.size.isEmpty())) {
            info.size = GalleryUtil.fileSizeMsg(info.lsize);
        }
        viewHolder.size_text.setText(info.size);

        if (mCurrentPosition != position) {
            viewHolder.size_text.setTextColor(0xffa3a3a3);
            viewHolder.date_text.setTextColor(0xffffffff);
        }
        // In select mode the checkbox mirrors the record's selected flag, and selected rows turn
        // both texts golden.
        if (mSelectMode) {
            viewHolder.checkbox.setVisibility(View.VISIBLE);
            viewHolder.checkbox.setChecked(info.selected);
            if (info.selected) {
                viewHolder.size_text.setTextColor(mContext.getResources().getColor(R.color.golden_pressed));
                viewHolder.date_text.setTextColor(mContext.getResources().getColor(R.color.golden_pressed));
            } else {
                viewHolder.size_text.setTextColor(0xffa3a3a3);
                viewHolder.date_text.setTextColor(0xffffffff);
            }
        } else {
            viewHolder.checkbox.setVisibility(View.GONE);
        }
        return convertView;
    }

    /**
     * Returns a file URI for the copy under Original when that file exists and the FilterData
     * query for it returns no entries. Otherwise it returns the given path unchanged.
     */
    private String getPath(FileInfo info, String path) {
        synchronized (mContext) {
            String originalPath = Config.appDataDir + "/Original/" + info.name;
            Log.d(TAG, "getView: " + originalPath);
            List<Integer> list = FilterData.getInstance(mContext).query(originalPath);
            File file = new File(originalPath);
            if (list.size() == 0 && file.exists()) {
                path = "file://" + originalPath;
            }
        }
        return path;
    }

    private int dip2px(float dpValue) {
        final float scale = mContext.getResources().getDisplayMetrics().density;
        return (int) (dpValue * scale + 0.5f);
    }

    /**
     * Caches the child views of a cell.
     */
    private class ViewHolder {
        private TextView date_text;
        private TextView size_text;
        private TextView progress_text;
        private ImageView thumbImageView;
        private ImageView videoTypeView;
        private CheckBox checkbox;
        private View container;
        private SquareProgressBar f_progressbar;
        private ImageView is3dvideo_view;
        private ImageView isVr180File;
    }

    @Override
    public void onThumbnailCacheDone(String path, String key, int type, Bitmap bitmap) {
        // Remote mode rebinds for every cache result of type 1 or 2. Local mode rebinds for type 3
        // only when the path matches a listed file, and stops at the first match.
        if(mRemote && (type == 1 || type == 2)){
            Log.d(TAG, "onThumbnailCacheDone()->notifyDataSetChanged()  mRemote bitmap has changed ");
            notifyDataSetChanged();
        } else if(!mRemote && type == 3) {
            for(FileInfo info : mFileInfos) {
                if(path.equals(info.getFullPath())) {
                    Log.d(TAG, "onThumbnailCacheDone() new bitmap="+path );
                    notifyDataSetChanged();
                    break;
                }
            }
        }
    }

    @Override
    public long getHeaderId(int position) {
        FileInfo info = mFileInfos.get(position);
        // Consecutive cells with the same headerId share one sticky header.
        return info.getHeaderId();
    }

    @Override
    public View getHeaderView(int position, View convertView, ViewGroup parent) {
        FileInfo info = mFileInfos.get(position);
        HeaderViewHolder headholder;
        if(convertView==null)
        {
            Log.d(TAG,"getHeaderView() convertView == null position = "+position);
            convertView = mInflater.inflate(R.layout.list_header, null);
            headholder = new HeaderViewHolder();
            headholder.mTitleview = (TextView) convertView.findViewById(R.id.title_date);
            convertView.setTag(headholder);
        }
        else
        {
            headholder = (HeaderViewHolder) convertView.getTag();
        }
        // The header title is the yyyy-MM-dd date of the first record of the group at this
        // position.
        Date date = new Date(info.modifytime);
        headholder.mTitleview.setText(mSdf.format(date));
        return convertView;
    }

    private class HeaderViewHolder {
        TextView mTitleview;
    }
}
