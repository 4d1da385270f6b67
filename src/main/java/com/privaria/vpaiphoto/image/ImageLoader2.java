/*
 * Loads images through one shared Picasso instance whose downloader reports per-URL percentages,
 * and saves remote images to the camera directory with OkHttp. loadWithProgress records a
 * ProgressWheel and TextView for each URL in static maps. The progress listener later looks them
 * up to show the latest percentage on the handler's thread. Percentages persist in a map across
 * calls, so a view rebound to an already loaded URL starts hidden. downloadImage streams a
 * response body to a timestamped file on a worker pool and reports the outcome through a
 * DownloadListener.
 */
package com.privaria.vpaiphoto.image;

import android.content.Context;
import android.os.Handler;
import android.support.annotation.IntRange;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;
import com.privaria.Config;
import com.privaria.community.views.ProgressWheel;
import com.privaria.util.ThreadManager;
import com.privaria.util.VPaiPicasso;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class ImageLoader2 {
    private final static String tag = ImageLoader2.class.getSimpleName();

    /**
     * Built once by createPicasso and shared by every load; only the listener passed on that first
     * build is wired into its downloader.
     */
    private static Picasso picasso;
    /**
     * Guarded together with progressTexts by locking this map, so a progress callback never sees a
     * wheel from one registration paired with a text view from another.
     */
    private final static WeakHashMap<String,ProgressWheel> progressWheels = new WeakHashMap<>();
    private final static WeakHashMap<String,TextView> progressTexts = new WeakHashMap<>();
    /**
     * Last shown percentage per URL; 0 means registered but not started, and 100 means finished,
     * which makes loadWithProgress hide the views on later binds.
     */
    private final static ConcurrentHashMap<String,Integer> percentages = new ConcurrentHashMap<>();
    /**
     * Created at class initialisation, so every posted Runnable runs on the looper of the thread
     * that first touched this class.
     */
    private final static Handler handler = new Handler();
    private static PicassoDownloader.ProgressListener progressListener;
    private static LoadCallback loadCallback;

    private final static String downloadDir = Config.cameraDir ;

    /**
     * A new client and downloader are built on every call, but once picasso exists they are never
     * attached to anything.
     */
    private static Picasso createPicasso(Context context,  PicassoDownloader.ProgressListener progressListener){
        OkHttpClient okHttpClient = HttpClientProvider.getClient(context);
        PicassoDownloader picassoDownloader = new PicassoDownloader(okHttpClient,progressListener);
        if(picasso == null){
            Picasso.Builder builder = new Picasso.Builder(context);
            builder.memoryCache(new VPaiPicasso.MemDiskCache(context));
            builder.downloader(picassoDownloader);
            picasso = builder.build();
        }
        return picasso;
    }

    /**
     * Lazily creates the single listener instance; both load methods call this before
     * createPicasso so the downloader gets a non-null listener.
     */
    private static PicassoDownloader.ProgressListener getProgressListener(){
        if(progressListener == null){
            progressListener = new PicassoDownloader.ProgressListener() {
                @Override
                public void onProgress(@IntRange(from = 0, to = 100) final int percent, final String url) {
                    // Values of 0 or below and above 100 are dropped, so a download reporting 0
                    // never touches the views or the cache.
                    if(percent <= 100 && percent >= 1){
                        final ProgressWheel wheel;
                        final TextView textView;
                        synchronized (progressWheels) {
                            wheel = progressWheels.get(url);
                            textView = progressTexts.get(url);
                        }
                        if(textView != null && wheel != null){
                            // The cached value is read here, before posting, so the comparison
                            // below uses the percentage at callback time, not at run time; it
                            // unboxes, so it relies on loadWithProgress having stored an entry for
                            // this URL.
                            final int cached = percentages.get(url);
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    Log.i(tag,"当前下载的百分比是=="+percent+"   url::"+url);
                                    // A lower percentage than cached means the URL is being
                                    // fetched again. For example, with cached 100 and a new report
                                    // of 30, the views are shown again with a fixed "99.11%" and
                                    // the cache stays at 100.
                                    if(cached > percent){
                                        //当前进度比之前的进度小，则不理之前的缓存
                                        Log.i(tag,"注意：：图片被下载了两次!!!!!!  "+url);
                                        if(cached == 100){
                                            Log.i(tag,"由于上下滑动太快，导致Picasoo重复下载！！！ 本次进度"+percent);
                                            if(wheel.getVisibility() == View.GONE){
                                                wheel.setVisibility(View.VISIBLE);
                                            }
                                            if(textView.getVisibility() == View.GONE){
                                                textView.setVisibility(View.VISIBLE);
                                            }
                                            textView.setText("99.11%");
                                        }else if(cached == 101){
                                            Log.i(tag,"现在已经成功显示出来了，不需要再下载了");
                                            textView.setVisibility(View.GONE);
                                            wheel.setVisibility(View.GONE);
                                        }
                                    }else{
                                        // Normal forward progress: for cached 40 and a report of
                                        // 55, the views are made visible, 55 is stored and "55%"
                                        // is shown.
                                        if(cached == 100){
                                            Log.i(tag,"奇怪，以前不是成功了么？");
                                        }
                                        if(wheel.getVisibility() == View.GONE){
                                            wheel.setVisibility(View.VISIBLE);
                                        }
                                        if(textView.getVisibility() == View.GONE){
                                            textView.setVisibility(View.VISIBLE);
                                        }

                                        percentages.put(url,percent);
                                        if(percent == 100){
                                            //把导致此onProgress被调用一致的图片的缓存进度都该为100
                                            percentages.put(url,100);
                                            textView.setText("100%");
                                        }else{
                                            textView.setText(percent + "%");
                                        }
                                    }

                                }
                            });
                        }
                    }
                }
                @Override
                public void onComplete() {
                    // Completion is forwarded to whatever callback was last given to
                    // setLoadCallback, if one was.
                    if (loadCallback != null) {
                        loadCallback.onComplete();
                    }
                }
            };
        }
        return progressListener ;
    }

    /**
     * The wheel and textView are dereferenced without checks, so they must be non-null whenever
     * url is non-empty and target is non-null.
     */
    public static void loadWithProgress(final String url, Target target, Context context, ProgressWheel wheel, final TextView textView) {

        if(!TextUtils.isEmpty(url) && target != null){
            if(progressListener ==null){
                getProgressListener();
            }
            if(picasso == null){
                picasso = createPicasso(context,progressListener);
            }
            // Setting these only when they differ avoids re-applying the same wheel settings when
            // a view is bound repeatedly.
            if (wheel.getCircleRadius() != 500) {
                wheel.setCircleRadius(500);
            }

            if (wheel.getSpinSpeed() != 0.2f) {
                wheel.setSpinSpeed(0.2f);
            }
            // The first bind of a URL seeds 0, so the progress listener can later unbox its cached
            // value; later binds restore the views from the stored state instead.
            if(percentages.get(url) == null){
                percentages.put(url,0);
                Log.i(tag,"当前图片未下载");
            }
            else if(percentages.get(url) >= 100){
                wheel.setVisibility(View.GONE);
                textView.setVisibility(View.GONE);
                Log.i(tag,"当前图片下载已经完成:"+String.valueOf(percentages.get(url)));
            }
            else{
                wheel.setVisibility(View.VISIBLE);
                textView.setVisibility(View.VISIBLE);
                textView.setText(percentages.get(url)+"%");
                Log.i(tag,"当前图片正在下载:"+String.valueOf(percentages.get(url))+"%");
            }
            // Registering after the state check means a later bind of the same URL replaces the
            // earlier views, so progress updates follow the most recent wheel and text.
            synchronized (progressWheels) {
                progressWheels.put(url,wheel);
                progressTexts.put(url,textView);
            }
            picasso.load(url).into(target);

        }
    }

    /**
     * Unlike loadWithProgress, only null is rejected, so an empty url still reaches Picasso, and
     * no views are registered for progress.
     */
    public static void loadImage(String url, Target target, Context context){
        if(url != null && target != null){
            if(progressListener ==null){
                getProgressListener();
            }
            if(picasso == null){
                picasso = createPicasso(context,progressListener);
            }
            picasso.load(url).into(target);
        }
    }

    /**
     * Runs asynchronously; the listener is told the outcome either through the handler or, when
     * closing the stream fails, directly on the pool thread.
     */
    public static void downloadImage(Context context, final String url, final DownloadListener listener){
        OkHttpClient okHttpClient = HttpClientProvider.getClient(context);
        Request request = new Request.Builder().url(url).build();
        okHttpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call,final  IOException e) {
                Log.i(tag,"downloadImage:"+e.toString());
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onError(e);
                    }
                });
            }
            @Override
            public void onResponse(Call call, final Response response) {
                // The body is read on a ThreadManager pool thread rather than on OkHttp's callback
                // thread.
                Runnable runnable = new Runnable() {
                    @Override
                    public void run() {
                        int byteLen;
                        InputStream is = null;
                        FileOutputStream fos = null;
                        try{
                            Log.i(tag,"downloadImage:onResponse");
                            is = response.body().byteStream();
                            // A non-2xx status is turned into an IOException, so it reaches the
                            // same catch block and onError path as a failed write.
                            if (!response.isSuccessful()) {
                                throw new IOException("Unexpected code " + response.code());
                            }
                            Date date = new Date();
                            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss");
                            // The name has one-second resolution, so two downloads finishing in
                            // the same second write to the same path, and FileOutputStream
                            // overwrites the earlier file.
                            String fileName = "P" + simpleDateFormat.format(date) +".jpg";
                            String filePath = downloadDir+"/"+fileName;
                            Log.e(tag, "downloadImage : FilePath : " + filePath);
                            File file = new File(filePath);
                            // mkdirs creates any missing levels of the directory; its result is
                            // not checked, so a failure only shows up when the FileOutputStream is
                            // opened.
                            if(!file.getParentFile().exists()){
                                file.getParentFile().mkdirs();
                            }
                            // Copies in 2048-byte chunks until read returns -1 at end of stream.
                            byte[] buf = new byte[2048];
                            fos = new FileOutputStream(file);
                            while((byteLen = is.read(buf)) != -1){
                                fos.write(buf, 0, byteLen);
                            }
                            fos.flush();
                            if (is != null) {
                                is.close();
                            }
                            if (fos != null) {
                                fos.close();
                            }
                            // Posting 0 after the file is written is the only success signal this
                            // method sends.
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    //下载完成后将进度置为0
                                    listener.onProgress(0);
                                }
                            });
                        }catch (final Exception e){
                            e.printStackTrace();
                            Log.i(tag,"downloadImage:onResponse"+e.getMessage());
                            // This error callback is posted through the handler, like onFailure.
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    listener.onError(e);
                                }
                            });

                        }finally {
                            // The stream may already be closed by the success path; this close
                            // also covers the exception path.
                            if(is != null){
                                try {
                                    is.close();
                                    Log.i(tag,"downloadImage:onResponse is.close();");
                                } catch (IOException e) {
                                    e.printStackTrace();
                                    // Unlike the other error reports, this one calls onError on
                                    // the pool thread without going through the handler.
                                    listener.onError(e);
                                }
                            }
                        }
                    }
                };
                ThreadManager.getNormalPool().execute(runnable);
            }
        });
    }

    /**
     * Holds a single static callback, so each call replaces the previous one and null stops
     * completion forwarding.
     */
    public static void setLoadCallback(LoadCallback callback){
        loadCallback = callback;
    }

    /**
     * In this class onProgress is only called with 0, after the file has been fully written, and
     * onError receives both network and file errors.
     */
    public static interface DownloadListener{
        void onProgress(int percent);
        void onError(Exception e);

    }

    /**
     * Invoked from the shared progress listener's onComplete, on whatever thread the downloader
     * reports from.
     */
    public static interface LoadCallback{
        void onComplete();
    }
}
