/*
 * Wraps a native face detection and beautification library reached through JNI and OpenCV. The
 * static initializer loads OpenCV and the facedetectjni library. create copies the bundled assets
 * into the app's external files directory and passes that path to the native initializer, and
 * destroy releases the native side. Facebeauty_Bitmap turns a Bitmap into an OpenCV Mat, gets
 * packed face data from native code and decodes it with GetFaceData. It can run the native filter
 * on an enlarged box around each face and draw labelled boxes, and it returns a new bitmap
 * together with the decoded faces.
 */
package com.privaria.viafacedetectlib;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.support.annotation.Nullable;
import android.util.Log;

import org.opencv.android.Utils;
import org.opencv.android.OpenCVLoader;
import org.opencv.core.Mat;

public class DigitDetector {

    private static final String TAG = "viafacedetectlib.DigitDetector";
    /**
     * Copies the assets to external storage and initialises OpenCV.
     * @param context
     * @return always true
     */

    public boolean create(Context context,int detect_flag,String caffe_model_names) {
        // Copying runs first so that the directory handed to OpenCVInit already holds the asset
        // files.
        String dataPath = context.getExternalFilesDir("").getPath()+"/";
        AssetCopyer.copyAllAssets(context.getApplicationContext(),dataPath);
        Log.i(TAG,"assets copyed.");
        OpenCVInit(dataPath,caffe_model_names);
        return true;
    }

    /* Releases the native detector */
    public void destroy() {
        OpenCVDeInit();
    }


    private native void OpenCVInit(String data_path, String model_names);
    private native void OpenCVDeInit();

    /* A native method that init caffemodel */
    private native int caffeInit(String model_dir_str,int num_thread);
    /* A native method that init facedatabase */
    private native int SetIdentifyFace( String path,long matPtr);
    /* A native method that detects faces and returns their packed data */
    private native int[] GetFaceCount(int threshProb,long mat_in,int detect_flags);
    /**
     * Receives the Mat's native address, row bounds (vertical), column bounds (horizontal) and the
     * settings object; Facebeauty_Bitmap converts that same Mat afterwards, so the filter's effect
     * comes back through it.
     */
    private native void SetFaceFilter(
            long mat_in,
            int vertical_start,
            int vertical_end,
            int horizontal_start,
            int horizontal_end,
            Facebeauty_paras facebeauty_paras);

    private native void copyDataToMat(long matPtr_src,long matPtr_dst,int width,int height,int type,boolean upToDown);


    public enum DataType {BITMAP,GRAYIMAGE_POINTER,ARGB_POINTER};

    static {
        // A failed OpenCV load is only logged; loadLibrary still runs and throws
        // UnsatisfiedLinkError if facedetectjni is absent, which fails class initialization.
        if (!OpenCVLoader.initDebug()) {
            Log.i("opencv","opecv init fail");
        } else {
            Log.i("opencv","opecv init successful");
        }
        System.loadLibrary("facedetectjni");
    }

    /**
     * Settings object passed whole to SetFaceFilter; on the Java side only bFilter, mark_in_pic
     * and detect_flags are read. As a non-static inner class it is created from a detector
     * instance, as detector.new Facebeauty_paras().
     */
    public class Facebeauty_paras{

        private boolean bFilter = true;

        private boolean mark_in_pic=false;
        private int detect_flags=0;
        private double sigmaColor = 0.1;
        private double sigmaSpace = 16.0;
        private double adjustWeight = 1.0;
        private int brightBase = 160;
        private boolean bSketch = false;
        private int sketch_type = 0;

        public Facebeauty_paras() {

        }

        public boolean isbSketch() {
            return bSketch;
        }

        public void setbSketch(boolean bSketch) {
            this.bSketch = bSketch;
        }

        public boolean isbFilter() {
            return bFilter;
        }

        public void setbFilter(boolean bFilter) {
            this.bFilter = bFilter;
        }

        public boolean isMark_in_pic() {
            return mark_in_pic;
        }

        public void setMark_in_pic(boolean mark_in_pic) {
            this.mark_in_pic = mark_in_pic;
        }

        public int getDetect_flags() {
            return detect_flags;
        }

        public void setDetect_flags(int detect_flags) {
            this.detect_flags = detect_flags;
        }

        public double getSigmaColor() {
            return sigmaColor;
        }

        public void setSigmaColor(double sigmaColor) {
            this.sigmaColor = sigmaColor;
        }

        public double getSigmaSpace() {
            return sigmaSpace;
        }

        public void setSigmaSpace(double sigmaSpace) {
            this.sigmaSpace = sigmaSpace;
        }

        public double getAdjustWeight() {
            return adjustWeight;
        }

        public void setAdjustWeight(double adjustWeight) {
            this.adjustWeight = adjustWeight;
        }

        public int getBrightBase() {
            return brightBase;
        }

        public void setBrightBase(int brightBase) {
            this.brightBase = brightBase;
        }

        public int getSketch_type() {
            return sketch_type;
        }

        public void setSketch_type(int sketch_type) {
            this.sketch_type = sketch_type;
        }
    }


    /**
     * Result of Facebeauty_Bitmap; when no face is found, face_datas is null and bitmap_filter is
     * the caller's own bitmap.
     */
    public class ImageInfo {
        public Bitmap bitmap_filter;
        public FaceDataStr[] face_datas;
    }

    public ImageInfo Facebeauty_Bitmap(Bitmap bitmap_filter,
                                       Facebeauty_paras facebeauty_paras) {

        int detect_flags=facebeauty_paras.getDetect_flags();

        Mat mat = new Mat();
        // bitmapToMat yields an RGBA Mat of the bitmap's size, so face coordinates and the iwidth
        // and iheight bounds share one pixel grid.
        Utils.bitmapToMat(bitmap_filter, mat);

        int iwidth =  bitmap_filter.getWidth();
        int iheight = bitmap_filter.getHeight();

        // do detect facedata
           FaceDataStr[] face_datas=GetFaceData(0,mat,detect_flags);

        if(face_datas != null)
        {
            // do filter
            if(facebeauty_paras.isbFilter())
            {
                for(FaceDataStr face_data :face_datas)
                {

                    // Faces with zero or negative size are skipped for both filtering and drawing.
                    if(face_data.width>0 && face_data.height>0)
                    {
                        int wight= face_data.getWidth();
                        // The filtered box widens the face by 10% of its width on each side and by
                        // 20% of its height above and below, clamped to the image. Example: x=50,
                        // width 100, image width 160 gives start 40, length 120, end clamped to
                        // 160; y=10, height 100 gives start -10 raised to 0 and end 140.
                        int tmp=(int)(face_data.getX() - wight*0.1f);
                        int horizontal_start= (tmp < 0 )? 0:tmp;
                        tmp=(int)(wight*1.2f);
                        int horizontal_end = ((horizontal_start + tmp) < iwidth)?(horizontal_start + tmp):iwidth;

                        int height= face_data.getHeight();
                        tmp=(int)(face_data.getY() - height*0.2f);
                        int vertical_start= (tmp < 0 )? 0:tmp;
                        tmp=(int)(height*1.4f);
                        int vertical_end = ((vertical_start + tmp) < iheight)?(vertical_start + tmp):iheight;

                        SetFaceFilter(
                                mat.getNativeObjAddr(),
                                vertical_start,
                                vertical_end,
                                horizontal_start,
                                horizontal_end,
                                facebeauty_paras);
                    }
                }
            }


            // convert to bitmap
            Bitmap bitmap_ = Bitmap.createBitmap(iwidth, iheight, Bitmap.Config.ARGB_8888);
            // The input bitmap is recycled once faces are found, so the caller must not use it
            // after this call.
            if(!bitmap_filter.isRecycled())
            {
                bitmap_filter.recycle();
            }

            // matToBitmap needs a bitmap of the Mat's size, which holds because bitmap_ was
            // created with the input's width and height.
            Utils.matToBitmap(mat, bitmap_);

            Canvas canvas = new Canvas(bitmap_);
            Paint paint = new Paint();

            paint.setStrokeWidth(1);
            paint.setStrokeCap(Paint.Cap.ROUND);
            paint.setAntiAlias(true);

            // mark the data of face on picture
            if(facebeauty_paras.isMark_in_pic()) {
                for (FaceDataStr face_data : face_datas) {
                    if(face_data.width>0 && face_data.height>0)
                    {
                        int horizontal_start = face_data.getX();
                        int vertical_start = face_data.getY();
                        int horizontal_end = horizontal_start + face_data.getWidth();
                        // The drawn box is the raw face box made 10% taller, with the right and
                        // bottom edges clamped to the image.
                        int vertical_end = vertical_start + (int) (face_data.getHeight() * 1.1f);

                        if (horizontal_end >= iwidth) {
                            horizontal_end = iwidth;
                        }
                        if (vertical_end >= iheight) {
                            vertical_end = iheight;
                        }

                        RectF r = new RectF(horizontal_start, vertical_start, horizontal_end, vertical_end);
                        paint.setColor(Color.CYAN);
                        paint.setStyle(Paint.Style.STROKE);
                        canvas.drawRoundRect(r, 5, 5, paint);


                        StringBuilder stringBuilder = new StringBuilder();

                        // bit 0: gender detection enabled
                        if (0 != (detect_flags & 1)) {
                            if (0 == (face_data.getGender())) {
                                stringBuilder.append(" Female");
                                paint.setColor(Color.RED);
                            } else {
                                stringBuilder.append(" Male");
                                paint.setColor(Color.YELLOW);
                            }
                        }
                        // bit 1: age detection enabled
                        if (0 != (detect_flags & 2)) {
                            // Age is a class code from 0 to 3; any other value appends only a
                            // space.
                            switch (face_data.getAge()) {
                                case 0: {
                                    stringBuilder.append(" child");
                                }
                                break;
                                case 1: {
                                    stringBuilder.append(" youth");
                                }
                                break;
                                case 2: {
                                    stringBuilder.append(" adult");
                                }
                                break;
                                case 3: {
                                    stringBuilder.append(" elder");
                                }
                                break;
                                default: {
                                    stringBuilder.append(" ");
                                }
                                break;
                            }
                        }

                        paint.setStyle(Paint.Style.FILL);
                        // Text size is width/16 with a floor of 12: width 320 gives 20, while
                        // width 100 gives 6, which is raised to 12.
                        int text_size = (face_data.getWidth() >> 4);
                        text_size = (text_size < 12 ? 12 : text_size);
                        paint.setTextSize(text_size);
                        paint.setTextAlign(Paint.Align.LEFT);
                        // drawText takes y as the text baseline, so the label sits just above the
                        // top edge of the box.
                        canvas.drawText(stringBuilder.toString(), horizontal_start, vertical_start, paint);


                    }
                }
            }

            // release the mat data
            mat.release();

            ImageInfo info = new ImageInfo();
            info.bitmap_filter=bitmap_;
            info.face_datas=face_datas;
            return info;

        }else {
            // No faces: the Mat is released and the input bitmap is returned as is, not recycled.
            mat.release();
            ImageInfo info = new ImageInfo();
            info.bitmap_filter=bitmap_filter;
            info.face_datas=null;
            return info;
        }
    }

    /**
     * Decodes the int array from GetFaceCount: index 0 is the face count, index 1 the number of
     * ints per face record, and records start at index 4. Within a record, offsets 0 to 3 are x,
     * y, width and height, 5 is gender, 6 is age, and 68 (x, y) point pairs begin at offset 39.
     * Returns null when the count is 0.
     */
    @Nullable
    private FaceDataStr[] GetFaceData(int threshProb,Mat faceMat,int face_flags)
    {
        int[] m_facesData = null;
        FaceDataStr[] facedatas_update=null;
        m_facesData=GetFaceCount(threshProb,faceMat.getNativeObjAddr(),face_flags);
        int iFaceCount = m_facesData[0];
        if (iFaceCount == 0)
        {
            return null;
        }
        else {
            int bytes_size=m_facesData[1];
            // read facedata from m_facesData[]
            facedatas_update=new FaceDataStr[iFaceCount];
            for(int i=0;i<iFaceCount;i++)
            {
                facedatas_update[i]=new FaceDataStr();
            }

            int jump_bytes=4;
            for(int i=0;i<iFaceCount;i++)
            {
                // Example: with 200 ints per record, face 1 starts at 1*200+4=204, and its point 2
                // is read from indexes 247 and 248.
                int base=i*bytes_size+jump_bytes;
                // face rectangle
                facedatas_update[i].x=m_facesData[base+0];
                facedatas_update[i].y=m_facesData[base+1];
                facedatas_update[i].width=m_facesData[base+2];
                facedatas_update[i].height=m_facesData[base+3];

                // gender and age
                facedatas_update[i].gender=m_facesData[base+5];
                facedatas_update[i].age=m_facesData[base+6];

                //read face points
                facedatas_update[i].points=new int[68][2];
                // Each point row takes two consecutive ints (x, y).
                for(int pidx=0;pidx<68;pidx++)
                {
                    // The last pair read is at offsets 173 and 174, so each record must be at
                    // least 175 ints long, or one face would read the next face's data.
                    facedatas_update[i].points[pidx][0]=m_facesData[base+39+pidx*2];
                    facedatas_update[i].points[pidx][1]=m_facesData[base+39+pidx*2+1];
                }
            }

            return facedatas_update;
        }
    }

}
