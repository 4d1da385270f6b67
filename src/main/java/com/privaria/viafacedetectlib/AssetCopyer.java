/*
 * Mirrors the app's bundled assets into a directory on the file system, copying only entries whose
 * name is not already present at the destination. copyAllAssets starts the recursion at the asset
 * root. copyAssetsToDst treats an asset path that lists children as a directory, creates the
 * matching directory and recurses into each missing child. Any other path is opened as a file and
 * streamed across in 1024-byte chunks.
 */
package com.privaria.viafacedetectlib;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

public class AssetCopyer {
    private static String TAG = "AssetCopyer";

    public static void copyAllAssets(Context context, String dst)
    {

        // The empty source path stands for the root of the assets.
        copyAssetsToDst(context, "", dst);
    }


    private static void copyAssetsToDst(Context context ,String srcPath, String dstPath){
        try {
            String fileNames[] = context.getAssets().list(srcPath);

            // AssetManager.list returns an empty array for a plain file, and that is what
            // separates the directory branch from the file branch.
            if (fileNames.length > 0) {
                File file = new File(dstPath);
                if (!file.exists())
                {
                    file.mkdirs();
                }
                String dstFiles[] = file.list();

                // Only names are compared: an existing file or directory with the same name is
                // skipped whole, so changed assets, or new files inside a folder copied earlier,
                // are not copied again.
                for (String fileName : fileNames) {
                    boolean b_match = false;
                    for(String dst  : dstFiles)
                    {
                       if(fileName.equals(dst))
                       {
                           b_match = true;
                           break;
                       }
                    }
                    if(!b_match)
                    {
                        Log.i(TAG,"No match file ,so should do copy.");
                        // At the root the child path is the bare name, so no leading slash reaches
                        // AssetManager.
                        if (srcPath != "") {
                            copyAssetsToDst(context, srcPath+ "/" + fileName, dstPath + "/" + fileName);
                        } else {
                            copyAssetsToDst(context, fileName, dstPath + "/" + fileName);
                        }
                    }
                }
            } else {
                InputStream assetIn = context.getAssets().open(srcPath);
                FileOutputStream fileOutputStream = new FileOutputStream(new File(dstPath));
                byte[] buffer = new byte[1024];
                int lenght = 0;
                while ((lenght = assetIn.read(buffer)) != -1) {
                    fileOutputStream.write(buffer, 0, lenght);
                }
                fileOutputStream.flush();
                assetIn.close();
                fileOutputStream.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Remove a partially written file so that a later copy is not skipped by name.
            File partial = new File(dstPath);
            if (partial.isFile()) {
                partial.delete();
            }
        }

    }
}
