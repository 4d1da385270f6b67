/*
 * A contract for starting a download of a gallery file with a fragment manager, and for stopping
 * it.
 */
package com.privaria.widget;

import android.support.v4.app.FragmentManager;

import com.privaria.gallery.FileInfo;

public interface IDownload
{
    void startDownload(FileInfo item, FragmentManager fragmentManager);

    void stopDownload();
}
