/*
 * Holds one gallery photo or video, both as a local file under Config.cameraDir and as a remote or
 * shared item. The UI mutates it in place as it is selected or downloaded. Its methods derive the
 * local path, detect video and 3D video from name or URL suffixes, build a cloud gallery request,
 * manage a thumbnail file named after the server file name, and generate new random file names.
 * Call setServerFileName before createThumbnail, and createThumbnail before deleteThumbnail or
 * getThumbnailSize unless thumbnailPath is assigned directly, since each step needs the field the
 * earlier one sets.
 */
package com.privaria.gallery;

import android.util.Log;

import com.pelvevan.vpaicloud.community.request.CloudGalleryReq;
import com.pelvevan.vpaicloud.storage.Share;
import com.privaria.AppConfig;
import com.privaria.Config;
import com.privaria.cloud.CloudConfig;
import com.privaria.util.BitmapUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Random;

public class FileInfo implements Serializable, Cloneable {

    private static final String TAG = FileInfo.class.getSimpleName();
    public String name;    // file's name
    public String path;
    public String thumbnailPath;
    /**
     * The display text for the size. The adapter fills it lazily from lsize when it is null or
     * empty.
     */
    public String size;
    public String sduration;

    public boolean selected;
    /**
     * The adapter treats 2 as a video, showing the video badge and using the cached thumbnail.
     */
    public int fileType = 0;//photo or video
    public boolean isDirectory;
    public long modifytime;
    public long lsize = 0;

    public int width;
    public int height;
    public int duration;

    public boolean downloading = false;

    /**
     * A percentage from 0 to 100. The adapter shows a waiting message while it is 0 and
     * downloading is set.
     */
    public int downloadProgress = 0;
    public int sub = 0;

    public String url = null;
    public String thumbnailUrl = null;
    public String shareUrl;
    public String serverFileName;
    public String serverThumbnailFileName;

    public boolean downloaded = false;

    /**
     * The key used to group grid cells under sticky headers. Records sharing it share one header.
     */
    public int headerId;
    public FileInfo() {

    }

    public FileInfo(String name, boolean isDirectory) {
        this.name = name;
        this.isDirectory = isDirectory;
        this.selected = false;
    }

    /**
     * The uuid is set only for the three login kinds, with the prefixes WX:, FB: or LI:; otherwise
     * it keeps the request's default. The URL falls back to shareUrl when url is null, and the
     * file type is 2 for video and 1 otherwise.
     */
    public CloudGalleryReq toCloudGalleryReq() {
        CloudConfig.LoginUser user = CloudConfig.curUser();
        CloudGalleryReq req = new CloudGalleryReq();
        if(user.isWXLogin()) {
            req.uuid = "WX:" + user.unionid;
        } else if(user.isFBLogin()) {
            req.uuid = "FB:" + user.unionid;
        } else if(user.isLINELogin()) {
            req.uuid = "LI:" + user.unionid;
        }
        req.url = url==null?shareUrl:url;
        req.thumbUrl = thumbnailUrl;
        req.filePath = serverFileName;
        req.fileType = (isVideo()?2:1);
        req.width = width;
        req.height = height;
        req.size = lsize;
        req.duration = duration;
        req.endpoint = null;
        req.bucket = null;
        return req;
    }

    public boolean isVideo() {
        // Only the first non-null field among url, shareUrl, name and path is checked. For
        // example, url "a.jpg" with name "b.mp4" gives false.
        if(url != null) {
            return url.contains(".mp4");
        } else if(shareUrl != null) {
            return shareUrl.contains(".mp4");
        } else if(name != null) {
            return name.contains(".mp4");
        } else if(path != null) {
            return path.contains(".mp4");
        }
        return false;
    }

    public String getUrl() {
        // Falls back to the local camera path when there is no remote URL.
        return url != null? url : getFullPath();
    }

    public String getFullPath() {
        // Built from Config.cameraDir and name only. The path field is not used.
        return Config.cameraDir + "/" + name;
    }

    public int getHeaderId() {
        return this.headerId;
    }

    public void setHeaderId(int headerId) {
        this.headerId = headerId;
    }

    public void setServerFileName(String serverFileName) {
        this.serverFileName = serverFileName;
        int dotIdx = serverFileName.lastIndexOf(".");
        // Inserts _thumb before the last dot, so "clip.v1.mp4" becomes "clip.v1_thumb.mp4". A name
        // with no dot makes lastIndexOf return -1 and substring throw
        // StringIndexOutOfBoundsException.
        serverThumbnailFileName = serverFileName.substring(0, dotIdx) + "_thumb" + serverFileName.substring(dotIdx);
    }

    public void createThumbnail() {
        // The thumbnail goes beside the local file, named serverThumbnailFileName. If
        // setServerFileName has not run, that name is null and the File constructor throws
        // NullPointerException.
        File thumb = new File(new File(getFullPath()).getParentFile(), serverThumbnailFileName);
        thumbnailPath = thumb.getAbsolutePath();
        try {
            // thumbnailPath is already set even if generation fails. A missing source file is only
            // logged, so later calls see a path that may not exist.
            BitmapUtil.ratioAndGenThumb(getFullPath(), thumbnailPath, 960f, 480f, false);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
    }

    public void deleteThumbnail() {
        File thumbFile = new File(thumbnailPath);
        if(thumbFile.exists()) {
            thumbFile.delete();
        }
    }

    public long getThumbnailSize() {
        File thumbFile = new File(thumbnailPath);
        // Returns 0 when the thumbnail file does not exist, rather than failing.
        return thumbFile.exists() ? thumbFile.length():0;
    }

    public static String newRandFileName4Photo() {
        Random rand = new Random();
        Date date = new Date();
        // The name is "P", a yyyy_MM_dd_HH_mm_ss timestamp, a dash, then a random long in octal
        // and ".jpg". Long.toOctalString treats the value as unsigned, so there is never a minus
        // sign and there are up to 22 digits.
        return "P"+new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss").format(date) + "-" + Long.toOctalString(rand.nextLong()) + ".jpg";
    }

    public static String newRandFileName4Video() {
        Random rand = new Random();
        Date date = new Date();
        // Same format as the photo name, but with a "V" prefix and ".mp4".
        return "V"+new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss").format(date) + "-" + Long.toOctalString(rand.nextLong()) + ".mp4";
    }

    public static String newRandFileName4EditVideo() {
        Random rand = new Random();
        Date date = new Date();
        // Same format again, with an "E" prefix and ".mp4".
        return "E"+new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss").format(date) + "-" + Long.toOctalString(rand.nextLong()) + ".mp4";
    }

    public String getSharePageUrl() {
        return Share.generateSharePageUrl(shareUrl, AppConfig.appTag);
    }

    @Override
    public String toString() {
        return "FileInfo{" +
                "name='" + name + '\'' +
                ", path='" + path + '\'' +
                ", thumbnailPath='" + thumbnailPath + '\'' +
                ", size='" + size + '\'' +
                ", sduration='" + sduration + '\'' +
                ", selected=" + selected +
                ", fileType=" + fileType +
                ", isDirectory=" + isDirectory +
                ", modifytime=" + modifytime +
                ", lsize=" + lsize +
                ", width=" + width +
                ", height=" + height +
                ", duration=" + duration +
                ", downloading=" + downloading +
                ", downloadProgress=" + downloadProgress +
                ", sub=" + sub +
                ", url='" + url + '\'' +
                ", thumbnailUrl='" + thumbnailUrl + '\'' +
                ", shareUrl='" + shareUrl + '\'' +
                ", serverFileName='" + serverFileName + '\'' +
                ", serverThumbnailFileName='" + serverThumbnailFileName + '\'' +
                ", downloaded=" + downloaded +
                ", headerId=" + headerId +
                '}';
    }

    @Override
    protected Object clone() {
        Object object = null;
        try {
            // A shallow field-by-field copy: string fields of the clone refer to the same objects.
            // Returns null if cloning throws.
            object = super.clone();
        } catch (CloneNotSupportedException e) {
            Log.e(TAG, "throw CloneNotSupportedException: " + e.getMessage());
        }
        return object;
    }

    public boolean is3DVideo() {
        // True when either name or url ends with the exact suffix _3D.mp4, which is
        // case-sensitive.
        if((this.name != null && this.name.endsWith("_3D.mp4")) || (this.url != null && this.url.endsWith("_3D.mp4")))
            return true;
        else
            return false;
    }
}
