/*
 * Loads, downsamples, compresses and saves bitmaps as JPEG files. The ratio methods read the image
 * bounds first, then decode with an integer sample size taken from the longer side.
 * compressAndGenImage lowers the JPEG quality in steps of 10 until the output fits a kilobyte
 * limit, and the variants that take a source path can delete that file afterwards.
 */
package com.privaria.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class BitmapUtil {


	/**
	 * Full-size decode in RGB_565, two bytes per pixel, which is half the memory of ARGB_8888; it
	 * returns null when the file cannot be decoded.
	 */
	public static Bitmap getBitmap(String path) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = false;
		options.inPurgeable = true;
		options.inInputShareable = true;
		options.inSampleSize = 1;
		options.inPreferredConfig = Bitmap.Config.RGB_565;

		return BitmapFactory.decodeFile(path, options);
	}

	/**
	 * Writes the bitmap as a quality-100 JPEG, replacing any file already at path; a failure while
	 * closing is ignored.
	 */
	public static void storeImage(Bitmap bitmap, String path) throws FileNotFoundException {
		File imageFile = new File(path);
		FileOutputStream fos = new FileOutputStream(imageFile);
		try {
			if (null != fos) {
				bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
			}
		} finally {
			try {
				fos.close();
			} catch (IOException e) {
			}
		}

	}

	/**
	 * The sample size is the longer side divided by its target and truncated, e.g. a 4000×3000
	 * image with pixelW 1000 gives 4, for a 1000×750 decode. Square images and images within their
	 * target decode at full size.
	 */
	public static Bitmap ratio(String srcFilePath, float pixelW, float pixelH) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;// 只读边,不读内容
		options.inPreferredConfig = Bitmap.Config.RGB_565;
		// Bounds-only pass that fills outWidth and outHeight without allocating pixels.
		BitmapFactory.decodeFile(srcFilePath, options);
		options.inJustDecodeBounds = false;
		int w = options.outWidth;
		int h = options.outHeight;
		int be = 1;// be=1表示不缩放
		if (w > h && w > pixelW) {// 如果宽度大的话根据宽度固定大小缩放
			be = (int) (options.outWidth / pixelW);
		} else if (w < h && h > pixelH) {// 如果高度高的话根据高度固定大小缩放
			be = (int) (options.outHeight / pixelH);
		}
		if (be <= 0)
			be = 1;
		options.inSampleSize = be;// 设置缩放比例


		return BitmapFactory.decodeFile(srcFilePath, options);
	}

	/**
	 * Re-encodes the bitmap to JPEG in memory, then decodes it again with the same sample-size
	 * rule as the path variant, giving a new bitmap.
	 */
	public static Bitmap ratio(Bitmap bitmap, float pixelW, float pixelH) {

		ByteArrayOutputStream os = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.JPEG, 100, os);
		// Output over 1024 whole kilobytes is redone at quality 50 before decoding.
		if (os.toByteArray().length / 1024 > 1024) {// 判断如果图片大于1M,进行压缩避免在生成图片（BitmapFactory.decodeStream）时溢出
			os.reset();
			bitmap.compress(Bitmap.CompressFormat.JPEG, 50, os);
		}
		ByteArrayInputStream is = new ByteArrayInputStream(os.toByteArray());
		BitmapFactory.Options newOpts = new BitmapFactory.Options();
		newOpts.inJustDecodeBounds = true;
		newOpts.inPreferredConfig = Bitmap.Config.RGB_565;
		BitmapFactory.decodeStream(is, null, newOpts);
		newOpts.inJustDecodeBounds = false;
		int w = newOpts.outWidth;
		int h = newOpts.outHeight;
		int be = 1;// be=1表示不缩放
		if (w > h && w > pixelW) {// 如果宽度大的话根据宽度固定大小缩放
			be = (int) (newOpts.outWidth / pixelW);
		} else if (w < h && h > pixelH) {// 如果高度高的话根据高度固定大小缩放
			be = (int) (newOpts.outHeight / pixelH);
		}
		if (be <= 0)
			be = 1;
		newOpts.inSampleSize = be;// 设置缩放比例

		// A fresh stream is needed because the bounds pass has already consumed the first one.
		return BitmapFactory.decodeStream(new ByteArrayInputStream(os.toByteArray()), null, newOpts);
	}

	/**
	 * Starts at quality 100 and drops by 10 while the output exceeds maxSize whole kilobytes. For
	 * example, with maxSize 200, outputs of 350 KB at quality 100 and 180 KB at quality 90 make it
	 * stop at 90.
	 */
	public static void compressAndGenImage(Bitmap bitmap, String outPath, int maxSize) throws IOException {
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		int quality = 100;
		bitmap.compress(Bitmap.CompressFormat.JPEG, quality, os);

		// 循环判断如果压缩后图片是否大于maxSize(kb),大于继续压缩
		while (os.toByteArray().length / 1024 > maxSize) {
			os.reset();
			quality -= 10;
			bitmap.compress(Bitmap.CompressFormat.JPEG, quality, os);
		}

		FileOutputStream fos = new FileOutputStream(outPath);
		fos.write(os.toByteArray());
		fos.flush();
		fos.close();
	}
	

	/**
	 * Decodes the source at full size, writes the compressed copy, then deletes the source only
	 * when delsrc is true; an IOException while writing skips the delete.
	 */
	public static void compressAndGenImage(String srcPath, String outPath, int maxSize, boolean delsrc) throws IOException {
		Bitmap bitmap = getBitmap(srcPath);
		compressAndGenImage(bitmap, outPath, maxSize);
		if(delsrc){
			File file = new File(srcPath);
			if(file.exists()){
				file.delete();
			}
		}
		
		
	}

	/**
	 * 比率压缩文件大小,并生成文件
	 * 
	 * @param bitmap
	 * @param outPath
	 * @throws FileNotFoundException
	 */
	public static void ratioAndGenThumb(Bitmap bitmap, String outPath, float ratioW, float ratioH) throws FileNotFoundException {
		storeImage(ratio(bitmap, ratioW, ratioH), outPath);
	}



	/**
	 * Deletes the source by the same delsrc rule, after the downsampled JPEG has been stored.
	 */
	public static void ratioAndGenThumb(String srcPath, String outPath, float ratioW, float ratioH, boolean delsrc) throws FileNotFoundException {
		storeImage(ratio(srcPath, ratioW, ratioH), outPath);
		if(delsrc){
			File file = new File(srcPath);
			if(file.exists()){
				file.delete();
			}
		}
		
	}




}
