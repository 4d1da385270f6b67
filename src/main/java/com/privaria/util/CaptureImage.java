/*
 * Saves a frame from a SphericalMediaPlayer as an image file in Config.dcimDir and runs a progress
 * dialog around the save. The constructor builds the non-cancelable dialog once. capture shows it
 * with both buttons greyed out and unclickable, then grabs and writes the bitmap on a
 * ThreadManager pool thread. On success the UI thread asks the media scanner to index the file,
 * shows its path and enables the buttons; on failure it shows a toast, calls captureError and
 * dismisses the dialog. mFile is shared between the worker and the open button's handler.
 */
package com.privaria.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.qantik.astro.R;
import com.pelvevan.vpailib.vpaiinterface.SphericalMediaPlayer;
import com.privaria.Config;
import com.privaria.VPaiApplication;
import com.privaria.community.views.ProgressWheel;
import com.privaria.widget.VPaiDialog;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class CaptureImage {
    private Activity mActivity;
    private View mProgressView;
    private ProgressWheel mProgressWheel;
    private TextView mProgressMessage;
    private AlertDialog mCaptureDialog;
    /**
     * Set by the latest capture; the open button builds its view intent from it, so the buttons
     * stay disabled until the write has finished.
     */
    private File mFile;
    /**
     * May be null, so each use checks it first.
     */
    private ICaptureListener mListener;

    /**
     * Inflates the progress layout and creates the dialog once, so every capture on this instance
     * reuses the same dialog.
     */
    public CaptureImage(Activity activity, ICaptureListener listener) {
        mActivity = activity;
        mListener = listener;
        mProgressView = LayoutInflater.from(activity).inflate(
                R.layout.succinct_progress_content, null);
        mProgressWheel = (ProgressWheel) mProgressView.findViewById(R.id.progress_wheel);
        mProgressMessage = (TextView) mProgressView.findViewById(R.id.progress_message);

        VPaiDialog.Builder dialogBuilder = new VPaiDialog.Builder(mActivity);
        // OK reports captureFinished and then dismisses the dialog.
        dialogBuilder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (mListener != null) {
                    mListener.captureFinished();
                }
                mCaptureDialog.dismiss();
            }
        });
        dialogBuilder.setNegativeButton(R.string.open,
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog,
                            int which) {
                        // 指定要打开的文件的类型，编程实现对文件的直接操作呢！
                        // 这些意图Intent.ACTION_View可以由各种应用实现哦。
                        Uri uri = Uri.fromFile(mFile);
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setDataAndType(uri, "image/*");
                        mActivity.startActivity(intent);
                    }
                });
        dialogBuilder.setView(mProgressView);
        dialogBuilder.setTitle(R.string.screen_shot);
        // Back presses and taps outside do not close the dialog while the save is running.
        dialogBuilder.setCancelable(false);
        mCaptureDialog = dialogBuilder.create();
    }

    /**
     * Must run on the UI thread because it shows the dialog and changes views directly; the file
     * work is moved to a pool thread.
     */
    public void capture(final SphericalMediaPlayer mSphericalMediaPlayer) {
        mProgressMessage.setText(mActivity.getString(R.string.capturing_image));
        mCaptureDialog.show();
        // getButton returns the buttons only after show has built the dialog's views, which fixes
        // this order.
        final Button okButton = mCaptureDialog.getButton(AlertDialog.BUTTON_POSITIVE);
        final Button openButton = mCaptureDialog.getButton(AlertDialog.BUTTON_NEGATIVE);
        okButton.setTextColor(mActivity.getResources().getColor(R.color.grey));
        // Disabled until the file is written, so neither OK nor open can act before the save ends.
        okButton.setClickable(false);
        openButton.setTextColor(mActivity.getResources().getColor(R.color.grey));
        openButton.setClickable(false);

        final Runnable saveImageRunable = new Runnable() {

            @Override
            public void run() {
                Bitmap bitmap = mSphericalMediaPlayer.getBitmap();
                Date date = new Date();
                SimpleDateFormat format = new SimpleDateFormat(
                        "yyyyMMddHHmmss");
                // The name is "vpai" followed by yyyyMMddHHmmss and ".jpg", so two captures within
                // one second get the same name.
                final String name = "vpai" + format.format(date) + ".jpg";
                mFile = new File(Config.dcimDir, name);
                FileOutputStream fos;
                try {
                    fos = new FileOutputStream(mFile);
                    // PNG is lossless, so the quality value 100 has no effect on it.
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
                    fos.flush();
                    fos.close();
                    // View updates must happen on the UI thread, so the result is posted back with
                    // runOnUiThread.
                    mActivity.runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            if (mListener != null) {
                                mListener.onCapturing();
                            }

                            Uri uri = Uri.fromFile(new File(Config.dcimDir, name));
                            Intent intent = new Intent(
                                    Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri);
                            // Asks the media scanner to add the new file to the media store so
                            // that galleries list it.
                            mActivity.sendBroadcast(intent);
                            mProgressMessage.setText(mActivity
                                    .getString(R.string.screen_shot_finished)
                                    + Config.dcimDir + "/" + name);
                            // Hides the wheel, then turns both buttons white and makes them
                            // clickable again.
                            mProgressWheel.setVisibility(View.GONE);
                            okButton.setTextColor(mActivity.getResources().getColor(
                                    R.color.white));
                            okButton.setClickable(true);
                            openButton.setTextColor(mActivity.getResources()
                                    .getColor(R.color.white));
                            openButton.setClickable(true);
                        }
                    });
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            VPaiApplication.showToast(R.string.photo_activity_cut_pic_fail);
                            if (mListener != null) {
                                mListener.captureError();
                            }
                            mCaptureDialog.dismiss();
                        }
                    });
                } catch (IOException e) {
                    e.printStackTrace();
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            VPaiApplication.showToast(R.string.photo_activity_cut_pic_fail);
                            if (mListener != null) {
                                mListener.captureError();
                            }
                            mCaptureDialog.dismiss();
                        }
                    });
                } catch (OutOfMemoryError e) {
                    e.printStackTrace();
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            VPaiApplication.showToast(R.string.photo_activity_cut_pic_fail);
                            if (mListener != null) {
                                mListener.captureError();
                            }
                            mCaptureDialog.dismiss();
                        }
                    });
                }
            }
        };
        // Runs the save on ThreadManager's normal pool, so capture returns at once with the dialog
        // showing.
        ThreadManager.getNormalPool().execute(saveImageRunable);
    }

    /**
     * Callbacks run on the UI thread: onCapturing once the file is saved and before the buttons
     * are enabled, captureError on failure, and captureFinished when OK is pressed.
     */
    public interface ICaptureListener {
        public void onCapturing();

        public void captureError();

        public void captureFinished();
    }
}
