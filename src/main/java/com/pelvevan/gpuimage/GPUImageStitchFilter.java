/*
 * Builds a warped grid mesh that stitches two views of one input texture into a single output
 * image and draws it as an OpenGL ES 2.0 filter. When initialised, it parses a stitch
 * configuration XML from a raw resource into per-view lookup tables (translation, sphere chop,
 * sphere, chop). For each grid vertex, spaced 10 output pixels apart, it chains those tables to
 * map the output pixel back to a normalized source texture coordinate plus a blend weight. Both
 * views' texture coordinates are computed in parallel on a thread pool. They are then copied,
 * together with vertices and triangle indices, into direct buffers. onInit must complete before
 * onDraw draws anything, since mIsInitialized gates drawing.
 */
package com.pelvevan.gpuimage;

import android.content.Context;
import android.opengl.GLES20;
import android.opengl.Matrix;
import android.util.Log;

import java.io.InputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class GPUImageStitchFilter extends GPUImageFilter {


	/**
	 * Passes both 3-component texture coordinates through unchanged, since the third component
	 * carries the view's blend weight, and transforms the position by the single MVP matrix.
	 */
	public static final String STITCH_VERTEX_SHADER =
			"uniform mat4 u_MVPMatrix; \n" +
			"attribute vec4 a_Position; \n" +
					"attribute vec3 a_TexCoordinate; \n" +
					"attribute vec3 a_TexCoordinate2; \n" +
					"varying vec3 v_TexCoordinate; \n" +
					"varying vec3 v_TexCoordinate2; \n" +
					"void main() \n" +
					"{\n" +
						"  v_TexCoordinate = a_TexCoordinate; \n" +
						"  v_TexCoordinate2 = a_TexCoordinate2; \n" +
					"  gl_Position = u_MVPMatrix * a_Position; \n" +
					"}\n";

	/**
	 * Samples the same texture twice, at the xy of each coordinate set, and weights each sample by
	 * that set's z. Where a view has no source pixel, all three of its components are zero, so it
	 * adds nothing to the sum.
	 */
	public static final String STITCH_FRAGMENT_SHADER =
			"uniform sampler2D u_Texture; \n" +
			"varying highp vec3 v_TexCoordinate; \n" +
					"varying highp vec3 v_TexCoordinate2; \n" +
					"void main() \n" +
					"{\n" +
						"  highp vec2 tc0 = v_TexCoordinate.xy; \n" +
						"  highp vec2 tc1 = v_TexCoordinate2.xy; \n" +
							"  highp vec4 t0 = texture2D(u_Texture, tc0);" +
							"  highp vec4 t1 = texture2D(u_Texture, tc1);" +
							"  gl_FragColor = t0*v_TexCoordinate.z+ t1*v_TexCoordinate2.z ; \n" +
					"}\n";



	/**
	 * Double coordinate pair used for chop centres and for per-view translation offsets.
	 */
	private class Point
	{
		double mX;
		double mY;
		public Point(double x,double y)
		{
			mX = x;
			mY = y;
		}

		public double getX() {
			return mX;
		}

		public double getY() {
			return mY;

		}
	}
	private class Size
	{
		int mWidth;
		int mHeight;
		public Size(int width,int height)
		{
			mWidth = width;
			mHeight = height;
		}
		public int GetWidth()
		{
			return mWidth;
		}
		public int GetHeight()
		{
			return mHeight;
		}
	}
	/**
	 * Fixed four-slot vector. The lookup tables put (x, y, weight) in the first three slots, and a
	 * weight of -1 marks an output pixel with no source pixel.
	 */
	private class Scalar
	{
		public double[] mVal = new double[4];
		public Scalar()
		{
			mVal[0]=0.0;
			mVal[1]=0.0;
			mVal[2]=0.0;
			mVal[3]=0.0;
		}
		public Scalar(double val0)
		{
			mVal[0]=val0;
			mVal[1]=0.0;
			mVal[2]=0.0;
			mVal[3]=0.0;
		}
		public Scalar(double val0,double val1)
		{
			mVal[0]=val0;
			mVal[1]=val1;
			mVal[2]=0.0;
			mVal[3]=0.0;
		}
		public Scalar(double val0,double val1,double val2)
		{
			mVal[0]=val0;
			mVal[1]=val1;
			mVal[2]=val2;
			mVal[3]=0.0;
		}
		public Scalar(double val0,double val1,double val2,double val3)
		{
			mVal[0]=val0;
			mVal[1]=val1;
			mVal[2]=val2;
			mVal[3]=val3;
		}
	}

	/**
	 * The view-index constants pick the slot in the overlap and translation arrays: 0 for the left
	 * view, 1 for the right.
	 */
	private class TableVector {
		public int mPosX;
		public int mPosY;
		public int mGradient;
		public static final int FisheyeViewDirLeft = 0;
		public static final int FisheyeViewDirRight = 1;
		public static final int FisheyeViewDirCount = 2;

		public TableVector(int px , int py , int g)
		{
			mPosX = px;
			mPosY = py;
			mGradient = g;
		}
	}

	/**
	 * Per-row horizontal span [start, end] of one overlap region, indexed by output row y. A row
	 * counts as overlap only when end > start, so rows never set (both zero) are never blended.
	 */
	private class ImageOverlapArea {
		private static final int Ascending = 1;
		private static final int Descending = 2;
		private Scalar [] mRow;
		private int[]	mRange;
		private int mHeight;

		/**
		 * One extra row is added here. XmlParser passes srcHeight+1, which gives srcHeight+2 rows,
		 * so any Row Number or y beyond that throws ArrayIndexOutOfBoundsException.
		 */
		public ImageOverlapArea(int height) {
			mHeight = height + 1;
			mRow = new Scalar[mHeight];
			for ( int i = 0 ; i < mHeight; i++)
			{
				mRow[i] = new Scalar();
			}
			mRange = new  int[mHeight];
		}

		/**
		 * Span width after truncating both ends to int. Every setter recomputes it, so IsValid
		 * always agrees with the stored row.
		 */
		private void updateRange(int i) {
			mRange[i] = (int)mRow[i].mVal[1] - (int)mRow[i].mVal[0];
		}

		public int GetHeight()
		{
			return mHeight;
		}

		public void SetRow(int i, int x0, int x1)
		{
			mRow[i].mVal[0] = x0;
			mRow[i].mVal[1] = x1;
			updateRange(i);
		}

		public void setRowStart(int i, int v) {
			mRow[i].mVal[0] = v;
			updateRange(i);
		}

		public void setRowEnd(int i, int v) {
			mRow[i].mVal[1] = v;
			updateRange(i);
		}

		public Scalar GetRow(int i)
		{
			return mRow[i];
		}

		public boolean IsValid(int index) {
			return mRange[index] > 0;
		}

		/**
		 * Both endpoints are inclusive: start 100, end 200 accepts x from 100 to 200. The row
		 * index i is the output y.
		 */
		public boolean IsOverlapPoint(int i , int x)
		{
			int x1 = (int)mRow[i].mVal[0];
			int x2 = (int)mRow[i].mVal[1];
			return (IsValid(i) && x1<=x && x<=x2)?true:false;
		}
		/**
		 * Linear position of x within the row's [start, end] span. For example, with start 100 and
		 * end 200, x = 125 gives 0.25 ascending and 0.75 descending. Callers only reach this after
		 * IsOverlapPoint, which includes both ends and only rows whose end is above the start.
		 */
		public double GetBlendingFactor(int i , int x, int dir)
		{
			double start = mRow[i].mVal[0];
			double end = mRow[i].mVal[1];
			double d = (x - start) / (end - start);
			if ( dir == Descending ) {
				d = 1.0 - d;
			}
			return d;
		}
	}

	/**
	 * Maps an output pixel (x, y) of one view to a source column plus a 0..255 weight. The row
	 * passes through unchanged; only x is shifted, by the stitch offset and the views' horizontal
	 * translations.
	 */
	private class TranslationTable {

		private int mSrcWidth;
		private int mSrcHeight;
		private int mDstWidth;
		private int mDstHeight;
		private int mStitchOffset;

		private Size mSrcImageSize;
		private Size mDstImageSize;

		private ImageOverlapArea[] mOverlapArea;

		private Point[] mTranslationCoordinate;

		/**
		 * vc sizes the overlap array, but only slots 0 and 1 are filled, so vc below 2 throws. tc
		 * is indexed by view number.
		 */
		public TranslationTable(int vc, int width, int height , int dwidth , int dheight , int so , ImageOverlapArea area0 , ImageOverlapArea area1, Point[] tc)
		{
			mSrcWidth = width;
			mSrcHeight = height;
			mDstWidth = dwidth;
			mDstHeight = dheight;
			mStitchOffset = so;

			mOverlapArea = new ImageOverlapArea[vc];
			mOverlapArea[0] = area0;
			mOverlapArea[1] = area1;

			mTranslationCoordinate = tc;

			mSrcImageSize = new Size(mSrcWidth, mSrcHeight);
			mDstImageSize = new Size(mDstWidth, mDstHeight);
		}

		public Size GetSrcImageSize()
		{
			return mSrcImageSize;
		}

		public Size GetDstImageSize() {
			return mDstImageSize;
		}

		public int GetDstImageWidth() {
			return mDstWidth;
		}

		public int GetDstImageHeight() {
			return mDstHeight;
		}

		public Scalar GetValue(int vi, int x, int y) {
			Scalar scalarResult = new Scalar(-1.0);
			Scalar scalarA = new Scalar(0.0);
			Scalar scalarB = new Scalar(0.0);

			// The left view fades out across the left overlap area (descending) and, at its
			// wrapped position, fades in across the right area (ascending). View 1 fades in across
			// the left area and out across the right. At a pixel both views cover, the two weights
			// roughly add up to 255. Overlap rows are tested with the output x, not the shifted
			// source column, so Row Start and End are output-image columns.
			if (vi == TableVector.FisheyeViewDirLeft) {

				int x1 = mStitchOffset + x;
				if (0 <= x1 && x1 < mSrcWidth) {
					scalarResult.mVal[0] = x1;
					scalarResult.mVal[1] = y;
					scalarResult.mVal[2] = 255;
					if (mOverlapArea[TableVector.FisheyeViewDirLeft].IsOverlapPoint(y , x)) {
						double factor = mOverlapArea[TableVector.FisheyeViewDirLeft].GetBlendingFactor(y , x , ImageOverlapArea.Descending);
						// The factor is scaled to 0..255 and truncated, e.g. 0.75 gives 191.
						scalarResult.mVal[2] = (int) (255 * factor);
					}
				} else {
					// Fallback when the first column leaves [0, srcWidth): shift further by both
					// views' translation x. For example, offset 100, srcWidth 1000 and
					// translations -600 and -300 with x = 950 give x1 = 1050, out of range, then
					// x2 = 150, in range.
					int x2 = mStitchOffset + x + (int)mTranslationCoordinate[TableVector.FisheyeViewDirLeft].getX() + (int)mTranslationCoordinate[TableVector.FisheyeViewDirRight].getX();
					if (0 <= x2 && x2 < mSrcWidth) {
						scalarResult.mVal[0] = x2;
						scalarResult.mVal[1] = y;
						scalarResult.mVal[2] = 255;
						if (mOverlapArea[TableVector.FisheyeViewDirRight].IsOverlapPoint(y , x)) {
							double factor = mOverlapArea[TableVector.FisheyeViewDirRight].GetBlendingFactor(y , x , ImageOverlapArea.Ascending);
							scalarResult.mVal[2] = (int) (255 * factor);
						}
					} else {
						scalarResult.mVal[0] = -1f;
						scalarResult.mVal[1] = -1f;
						scalarResult.mVal[2] = -1f;
					}
				}
			} else {
				// View 1 is shifted by view 0's translation x and has no wrapped fallback. Outside
				// the source it returns -1 in all three slots.
				int x1 = mStitchOffset + x + (int)mTranslationCoordinate[TableVector.FisheyeViewDirLeft].getX();
				if (0 <= x1 && x1 < mSrcWidth) {
					scalarResult.mVal[0] = x1;
					scalarResult.mVal[1] = y;
					scalarResult.mVal[2] = 255;
					if (mOverlapArea[TableVector.FisheyeViewDirLeft].IsOverlapPoint(y , x)) {
						double factor = mOverlapArea[TableVector.FisheyeViewDirLeft].GetBlendingFactor(y , x , ImageOverlapArea.Ascending);
						scalarResult.mVal[2] = (int) (255 * factor);
					} else if (mOverlapArea[TableVector.FisheyeViewDirRight].IsOverlapPoint(y , x)) {
						double factor = mOverlapArea[TableVector.FisheyeViewDirRight].GetBlendingFactor(y , x , ImageOverlapArea.Descending);
						scalarResult.mVal[2] = (int) (255 * factor);
					}
				} else {
					scalarResult.mVal[0] = -1f;
					scalarResult.mVal[1] = -1f;
					scalarResult.mVal[2] = -1f;
				}
			}
			return scalarResult;
		}
	}

	/**
	 * Centres the destination rectangle inside the source by adding half the size difference on
	 * each axis. For example, source 1000x800 and destination 900x600 give margins 50 and 100.
	 * Integer division drops a half pixel on odd differences. There is no range check, so -1
	 * inputs come out shifted by the margins.
	 */
	private class SphereChopTable {
		private int mSrcWidth;
		private int mSrcHeight;
		private int mDstWidth;
		private int mDstHeight;
		private int mLeftMargin;
		private int mTopMargin;

		public SphereChopTable(int srcWidth, int srcHeight ,int dstWidth, int dstHeight) {
			mSrcWidth = srcWidth;
			mSrcHeight = srcHeight;
			mDstWidth = dstWidth;
			mDstHeight = dstHeight;

			mLeftMargin = (mSrcWidth - mDstWidth) / 2;
			mTopMargin = (mSrcHeight - mDstHeight) / 2;
		}

		Size GetDstImageSize() {
			return new Size(mDstWidth , mDstHeight);
		}

		Scalar GetValue(int x , int y) {
			int x0 = x + mLeftMargin;
			int y0 = y + mTopMargin;
			return new Scalar(x0 , y0 , 255);
		}
	}

	/**
	 * Treats (x, y) as a point on an image whose width spans longitude -π..π and whose height
	 * spans latitude -π/2..π/2. It converts the point to a unit vector with y as the view axis.
	 * The angle from that axis, scaled by sw over the field of view in radians, becomes a radial
	 * distance. The direction around the axis sets where that distance points from the centre.
	 */
	private class SphereTable {
		private int mSrcWidth;
		private int mSrcHeight;
		private int mDstWidth;
		private int mDstHeight;
		private int mFov;

		public SphereTable(int srcWidth, int srcHeight ,int dstWidth, int dstHeight, int fov) {
			mSrcWidth = srcWidth;
			mSrcHeight = srcHeight;
			mDstWidth = dstWidth;
			mDstHeight = dstHeight;
			mFov = fov;
		}

		Size GetDstImageSize() {
			return new Size(mDstWidth , mDstHeight);
		}

		Scalar GetValue(int x , int y) {
			double [] vertex = new double[3];
			double [] src = new double[3];
			// Fov is given in degrees. With 180, a point 90° off the axis lands sw/2 from the
			// centre.
			double fovRad = mFov * (Math.PI/ 180);
			double sw = mSrcWidth;
			double sh = mSrcHeight;
			double longitude = ((x / sw) - 0.5) * 2 * Math.PI;
			double latitude = ((y / sh) - 0.5) * Math.PI;
			src[0] = Math.cos(latitude) * Math.sin(longitude);
			src[1] = Math.cos(latitude) * Math.cos(longitude);
			src[2] = Math.sin(latitude);
			double latRadius = Math.atan2(src[2], src[0]);
			double lonRadius = Math.atan2(Math.sqrt(src[0] * src[0] + src[2] * src[2]), src[1]) * sw / fovRad;
			// Both axes are centred on 0.5 * sw. Example: x = sw/2 and y = sh/2 give src = (0, 1,
			// 0), a radius of 0, and a vertex at (0.5sw, 0.5sw).
			vertex[0] = 0.5 * sw + Math.sin(latRadius) * lonRadius;
			vertex[1] = 0.5 * sw + Math.cos(latRadius) * lonRadius;
			// Bounds are strict, so column or row 0 is rejected. vertex[0] is checked against
			// width and vertex[1] against height, then they are returned in swapped order.
			if ((int)vertex[0] > 0 && (int)vertex[0] < mSrcWidth && (int)vertex[1] > 0 && (int)vertex[1] < mSrcHeight) {
				return new Scalar((int)vertex[1],(int)vertex[0],255);
			} else {
				return new Scalar(-1 , -1 , -1);
			}
		}
	}

	/**
	 * Crops a square of side 2*radius centred on mCenter out of the source and keeps only pixels
	 * inside its inscribed circle. Inputs (x, y) are coordinates within that square.
	 */
	private class ChopTable {
		int mSrcWidth;
		int mSrcHeight;
		int mDstWidth;
		int mDstHeight;
		Point mCenter;
		int mRadius;

		public ChopTable(int srcWidth, int srcHeight , int dstWidth, int dstHeight, Point centre, int radius) {
			mSrcWidth = srcWidth;
			mSrcHeight = srcHeight;
			mDstWidth = dstWidth;
			mDstHeight = dstHeight;
			mCenter = centre;
			mRadius = radius;
		}


		public Size GetSrcImageSize() {
			return new Size(mSrcWidth, mSrcHeight);
		}

		public Size GetDstImageSize() {
			return new Size(mDstWidth, mDstHeight);
		}

		public int GetmRadius()
		{
			return mRadius;
		}

		/**
		 * Example: centre (960, 540), radius 500. Input (500, 500) gives cX = 960, cY = 540, r =
		 * 0, so it returns (960, 540, 255). Input (0, 0) gives cX = 460, cY = 40, which is in
		 * bounds, but r ≈ 707 ≥ 500, so it returns -1. The strict < excludes the circle's edge.
		 */
		public Scalar GetValue(int x, int y) {
			int cX, cY;
			cX = (int)mCenter.getX() + x - mRadius;
			cY = (int)mCenter.getY() + y - mRadius;
			// The bounds check comes first, so circle points off the source edge also return -1.
			if (0 <= cX && cX < mSrcWidth && 0 <= cY && cY < mSrcHeight) {
				Point p = new Point(x, y);
				Point c = new Point(p.getX() - mRadius, p.getY() - mRadius);
				double r = Math.sqrt(c.getX() * c.getX() + c.getY() * c.getY());
				if ( r < mRadius ) {
					return new Scalar(cX , cY , 255);
				}
			}
			return new Scalar(-1f, -1f, -1f);
		}

	}

	/**
	 * Holds the parsed tables and chains them for each output pixel: translation, then sphere
	 * chop, sphere and chop, each feeding its x and y into the next.
	 */
	private class XmlParser {

		private InputStream mStitchCfgIS;
		private ChopTable [] mChopTable;
		private SphereChopTable [] mSphereChopTable;
		private SphereTable [] mSphereTable;
		private TranslationTable mTranslationTable;

		public XmlParser(InputStream in) {
			mStitchCfgIS = in;
		}

		/**
		 * Expects a root with ViewCount and Chop/ChopView, Sphere/SphereView and
		 * SphereChop/SphereChopView children, each carrying a View index that picks the array
		 * slot. It also expects one Translation element whose TranslationView children hold
		 * offsets and OverlapArea/Row spans. Any exception is logged and stops parsing where it
		 * happened, and the method still returns true.
		 */
		public boolean startParing()
		{
			try {
				DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
				DocumentBuilder db = dbf.newDocumentBuilder();
				Document doc = db.parse(mStitchCfgIS);

				Element rootElement = doc.getDocumentElement();
				// ViewCount sizes every per-view array. View attributes must lie in
				// 0..ViewCount-1, or the store throws and parsing stops.
				int viewCount = Integer.parseInt(rootElement.getAttribute("ViewCount"));



				mChopTable = new ChopTable[viewCount];
				mSphereTable = new SphereTable[viewCount];
				mSphereChopTable = new SphereChopTable[viewCount];
				{
					// getElementsByTagName searches all descendants, so views are found at any
					// depth. A repeated View number overwrites the earlier one; the last in
					// document order wins.
					NodeList nodes = rootElement.getElementsByTagName("Chop");
					for ( int i = 0 ; i < nodes.getLength() ; i++)
					{
						Element chopElement = (Element) nodes.item(i);
						{
							NodeList chopViews = chopElement.getElementsByTagName("ChopView");
							for ( int j = 0 ; j < chopViews.getLength() ; j++)
							{
								Element chopViewElement = (Element) chopViews.item(j);
								int srcWidth = Integer.parseInt(chopViewElement.getAttribute("SrcWidth"));
								int srcHeight = Integer.parseInt(chopViewElement.getAttribute("SrcHeight"));
								int dstWidth = Integer.parseInt(chopViewElement.getAttribute("DstWidth"));
								int dstHeight = Integer.parseInt(chopViewElement.getAttribute("DstHeight"));
								int centreX = Integer.parseInt(chopViewElement.getAttribute("Centrex"));
								int centreY = Integer.parseInt(chopViewElement.getAttribute("Centrey"));
								int radius = Integer.parseInt(chopViewElement.getAttribute("Radius"));
								int view = Integer.parseInt(chopViewElement.getAttribute("View"));
								Point centre = new Point(centreX , centreY);
								ChopTable chopTable = new ChopTable(srcWidth, srcHeight, dstWidth, dstHeight, centre, radius);
								mChopTable[view] = chopTable;
							}
						}
					}
				}

				{
					NodeList nodes = rootElement.getElementsByTagName("Sphere");
					for ( int i = 0 ; i < nodes.getLength() ; i++)
					{
						Element sphereElement = (Element) nodes.item(i);
						{
							NodeList sphereViews = sphereElement.getElementsByTagName("SphereView");
							for ( int j = 0 ; j < sphereViews.getLength() ; j++)
							{
								Element sphereViewElement = (Element) sphereViews.item(j);
								int srcWidth = Integer.parseInt(sphereViewElement.getAttribute("SrcWidth"));
								int srcHeight = Integer.parseInt(sphereViewElement.getAttribute("SrcHeight"));
								int dstWidth = Integer.parseInt(sphereViewElement.getAttribute("DstWidth"));
								int dstHeight = Integer.parseInt(sphereViewElement.getAttribute("DstHeight"));
								int fov = Integer.parseInt(sphereViewElement.getAttribute("Fov"));
								int view = Integer.parseInt(sphereViewElement.getAttribute("View"));
								SphereTable sphereTable = new SphereTable(srcWidth, srcHeight, dstWidth, dstHeight, fov);
								mSphereTable[view] = sphereTable;
							}
						}
					}
				}

				{
					NodeList nodes = rootElement.getElementsByTagName("SphereChop");
					for ( int i = 0 ; i < nodes.getLength() ; i++)
					{
						Element sphereChopElement = (Element) nodes.item(i);
						{
							NodeList sphereChopViews = sphereChopElement.getElementsByTagName("SphereChopView");
							for ( int j = 0 ; j < sphereChopViews.getLength() ; j++)
							{
								Element sphereChopViewElement = (Element) sphereChopViews.item(j);
								int srcWidth = Integer.parseInt(sphereChopViewElement.getAttribute("SrcWidth"));
								int srcHeight = Integer.parseInt(sphereChopViewElement.getAttribute("SrcHeight"));
								int dstWidth = Integer.parseInt(sphereChopViewElement.getAttribute("DstWidth"));
								int dstHeight = Integer.parseInt(sphereChopViewElement.getAttribute("DstHeight"));
								int view = Integer.parseInt(sphereChopViewElement.getAttribute("View"));
								SphereChopTable sphereChopTable = new SphereChopTable(srcWidth, srcHeight, dstWidth, dstHeight);
								mSphereChopTable[view] = sphereChopTable;
							}
						}
					}
				}

				{
					ImageOverlapArea [] overlapArea = new ImageOverlapArea[viewCount];
					Point [] translationCoordinate = new Point[viewCount];
					int srcWidth;
					int srcHeight;
					int dstWidth;
					int dstHeight;
					int stitchOffset;
					NodeList nodes = rootElement.getElementsByTagName("Translation");
					{
						// Only the first Translation element is read. If there is none, item(0) is
						// null and the next line throws into the catch below.
						Element translationElement = (Element) nodes.item(0);
						srcWidth = Integer.parseInt(translationElement.getAttribute("SrcWidth"));
						srcHeight = Integer.parseInt(translationElement.getAttribute("SrcHeight"));
						dstWidth = Integer.parseInt(translationElement.getAttribute("DstWidth"));
						dstHeight = Integer.parseInt(translationElement.getAttribute("DstHeight"));
						stitchOffset = Integer.parseInt(translationElement.getAttribute("StitchOffset"));

						{
							NodeList translationViews = translationElement.getElementsByTagName("TranslationView");
							for ( int j = 0 ; j < translationViews.getLength() ; j++)
							{
								Element translationViewElement = (Element) translationViews.item(j);
								int view = Integer.parseInt(translationViewElement.getAttribute("View"));
								int translationCoordinateX = Integer.parseInt(translationViewElement.getAttribute("TranslationCoordinatex"));
								int translationCoordinateY = Integer.parseInt(translationViewElement.getAttribute("TranslationCoordinatey"));
								translationCoordinate[view] = new Point(translationCoordinateX,translationCoordinateY);


								// Overlap rows are sized from the source height. Each Row's Number
								// is its row index, and rows not listed stay empty, meaning no
								// overlap.
								overlapArea[view] = new ImageOverlapArea(srcHeight+1);

								{
									NodeList overlapAreas = translationViewElement.getElementsByTagName("OverlapArea");
									for ( int k = 0 ; k < overlapAreas.getLength() ; k++)
									{
										Element overlapAreaElement = (Element) overlapAreas.item(k);
										{
											NodeList rows = overlapAreaElement.getElementsByTagName("Row");
											for ( int l = 0 ; l < rows.getLength() ; l++)
											{
												Element rowElement = (Element) rows.item(l);
												int number = Integer.parseInt(rowElement.getAttribute("Number"));
												int start = Integer.parseInt(rowElement.getAttribute("Start"));
												int end = Integer.parseInt(rowElement.getAttribute("End"));
												overlapArea[view].SetRow(number,start,end);
											}
										}
									}
								}
							}
						}
					}

					// Only overlap areas 0 and 1 are passed on. The translation array goes as a
					// whole, indexed by view.
					mTranslationTable = new TranslationTable(viewCount,srcWidth, srcHeight, dstWidth, dstHeight, stitchOffset,overlapArea[0],overlapArea[1],translationCoordinate);
				}

				mStitchCfgIS.close();
			} catch (Exception e) {
				Log.d("xml parser",e.toString());
			}
			return true;
		}

		/**
		 * Writes into target instead of returning, so callers can reuse one Scalar in a loop. It
		 * runs on several worker threads at once, only reading the tables. Chop output is
		 * normalized by the chop table's source size to 0..1 texture space. The weight is divided
		 * by 256, so 255 becomes about 0.996. If the sphere or chop step misses, all three
		 * components are set to zero.
		 */
		public void GetTextureCoordinate(int view, int x,int y ,Scalar target) {
			Size size = mChopTable[view].GetSrcImageSize();
			Scalar translation = mTranslationTable.GetValue(view, x, y);
			Scalar sphereChop = mSphereChopTable[view].GetValue((int)translation.mVal[0], (int)translation.mVal[1]);

			Scalar sphere = mSphereTable[view].GetValue((int)sphereChop.mVal[0], (int)sphereChop.mVal[1]);

			Scalar chop = mChopTable[view].GetValue((int)sphere.mVal[0], (int)sphere.mVal[1]);

			if (sphere.mVal[2] < 0 || chop.mVal[2] < 0 ) {
				target.mVal[0]=0;
				target.mVal[1]=0;
				target.mVal[2]=0;
			} else {
				target.mVal[0] = chop.mVal[0] / size.GetWidth();
				target.mVal[1] = chop.mVal[1] / size.GetHeight();
				target.mVal[2] = translation.mVal[2] / 256;
			}
		}

		/**
		 * Same chain as GetTextureCoordinate, but returns only the weight, or 0 when the sphere or
		 * chop step misses.
		 */
		public double GetAlpha(int vi, int x,int y) {
			Scalar translation = mTranslationTable.GetValue(vi, x, y);
			Scalar sphereChop = mSphereChopTable[vi].GetValue((int)translation.mVal[0], (int)translation.mVal[1]);
			Scalar sphere = mSphereTable[vi].GetValue((int)sphereChop.mVal[0], (int)sphereChop.mVal[1]);
			Scalar chop = mChopTable[vi].GetValue((int)sphere.mVal[0], (int)sphere.mVal[1]);

			if (sphere.mVal[2] < 0 || chop.mVal[2] < 0 ) {
				return 0;
			}
			return translation.mVal[2] / 256;
		}

		public int GetDestImageWidth() {
			return mTranslationTable.GetDstImageWidth();
		}

		public int GetDestImageHeight() {
			return mTranslationTable.GetDstImageHeight();
		}

	}

	/**
	 * Builds a grid over the output image with a vertex every 10 pixels in each direction plus a
	 * closing row and column. It also builds the per-view texture coordinates and triangle indices
	 * that go with that grid.
	 */
	private class StitchObject {
		private final float Depth = -20.0f;
		private final int gapWidth = 10;
		private final int gapHeight = 10;

		private int mWidth;
		private int mHeight;
		private int mWidthPointNum;
		private int mHeightPointNum;

		private XmlParser xmlParser;

		/**
		 * Parsing happens here. The grid size comes from the translation table's destination size:
		 * 1920x960 gives 192 by 96 cells, which is 193 by 97 vertices.
		 */
		public StitchObject(InputStream in)
		{
			xmlParser = new XmlParser(in);
			xmlParser.startParing();

			mWidth = xmlParser.GetDestImageWidth();
			mHeight = xmlParser.GetDestImageHeight();

			mWidthPointNum = mWidth / gapWidth;
			mHeightPointNum = mHeight / gapHeight;
		}

		/**
		 * Two zeroed arrays, one per view, holding three floats (s, t, weight) per vertex in the
		 * same row-major order as GenerateVertex.
		 */
		public float[][] GetTexCoordsBuffers() {
			return new float[][] {
					new float [(mWidthPointNum + 1) * (mHeightPointNum + 1) * 3],
					new float [(mWidthPointNum + 1) * (mHeightPointNum + 1) * 3] };
		}

		public void GenerateTexCoords(int threadIndex , int threadNumber , float [][] texCoordsBuffers) {
			// First half of the threads fills view 0, second half fills view 1
			int halfThreadNumber = threadNumber/2;

			// Example: 8 threads give a half of 4, and thread 5 becomes view 1 with half index 1.
			// With 96 cell rows it fills rows 24 up to 48 exclusive. Each thread writes a disjoint
			// slice starting at its first row's offset, so no locking is needed.
			int viewIndex = ( threadIndex < halfThreadNumber )?0:1;
			int halfThreadIndex = ( threadIndex >= halfThreadNumber )?threadIndex - halfThreadNumber:threadIndex;

			float[] ptextureCoordinate = texCoordsBuffers[viewIndex];
			int heightStart = mHeightPointNum * halfThreadIndex / halfThreadNumber;
			int heightEnd = (halfThreadIndex + 1) * mHeightPointNum / halfThreadNumber;
			// The last thread of each view also takes the closing vertex row, e.g. rows 72 up to
			// 97.
			if ( halfThreadIndex == halfThreadNumber-1) heightEnd++;

			int counter = (mWidthPointNum + 1) * heightStart * 3;
			Scalar texture = new Scalar(0.0);
			for (int i = heightStart; i < heightEnd; i++) {
				for (int j = 0; j <= mWidthPointNum; j++) {
					// When the width is not a multiple of 10, the last column snaps to the exact
					// width: width 1925 gives 192 cells, and column 192 sits at 1925, making the
					// final cell 15 pixels wide.
					int x = (j == mWidthPointNum && j*gapWidth < mWidth) ? mWidth : j*gapWidth;
					int y = (i == mHeightPointNum && i*gapHeight < mHeight) ? mHeight : i*gapHeight;
					xmlParser.GetTextureCoordinate(viewIndex, x , y , texture);
					ptextureCoordinate[counter++] = (float)texture.mVal[0];
					ptextureCoordinate[counter++] = (float)texture.mVal[1];
					ptextureCoordinate[counter++] = (float)texture.mVal[2];
				}
			}
		}

		public int GetWidth() {
			return mWidth;
		}

		public int GetHeight() {
			return mHeight;
		}

		/**
		 * Two triangles of three indices per cell: 192 by 96 cells give 110592 indices.
		 */
		public int GetIndiceNumber() {
			return mWidthPointNum*mHeightPointNum*3*2;
		}

		/**
		 * Vertices are in output pixel units at constant z Depth, in the same row-major order as
		 * the texture coordinates, so vertex k pairs with texture entry k.
		 */
		public float[] GenerateVertex()
		{
			float[]  pvetrixCoordinate = new float[(mWidthPointNum+1) * (mHeightPointNum+1) * 3];

			int counter = 0;

			for (int i = 0; i <= mHeightPointNum; i++) {
				for (int j = 0; j <= mWidthPointNum; j++ ) {
					pvetrixCoordinate[counter++] = ( j == mWidthPointNum && j*gapWidth < mWidth)?mWidth:j*gapWidth;
					pvetrixCoordinate[counter++] = ( i == mHeightPointNum && i*gapHeight < mHeight)?mHeight:i*gapHeight;
					pvetrixCoordinate[counter++] = Depth;
				}
			}

			return pvetrixCoordinate;
		}

		/**
		 * Indices are cast to short, and onDraw reads them as unsigned shorts, so up to 65535
		 * vertices are addressable. The 193 by 97 example has 18721.
		 */
		public short[] GenerateIndices() {
			short[] pindicesBuffer = new short [mWidthPointNum*mHeightPointNum*3*2];
			int indiceCounter = 0;
			int gapW = mWidthPointNum+1;
			for ( int i = 0 ; i < mHeightPointNum ; i++ ) {
				for ( int j = 0 ; j < mWidthPointNum ; j++ ) {
					// Cell (i, j) yields triangles (top-left, next-row-left, top-right) and
					// (top-right, next-row-left, next-row-right), where the next row is i+1.
					pindicesBuffer[indiceCounter++] = (short)(i*gapW+j);
					pindicesBuffer[indiceCounter++] = (short)((i+1)*gapW+j);
					pindicesBuffer[indiceCounter++] = (short)(i*gapW+j+1);
					pindicesBuffer[indiceCounter++] = (short)(i*gapW+j+1);
					pindicesBuffer[indiceCounter++] = (short)((i+1)*gapW+j);
					pindicesBuffer[indiceCounter++] = (short)((i+1)*gapW+j+1);
				}
			}
			return pindicesBuffer;
		}

		public void DestoryObject() {

		}
	}

	private InputStream mStitchCfgIS;

	/**
	 * One task per thread slot. All tasks share one buffers array and read the outer mStitchObj,
	 * which must be assigned before they run.
	 */
	private class CalculateTexCoord implements Runnable {

		private final int mIndex;
		private final int mTotal;
		private final float [][] mTexCoordBuffers;

		public CalculateTexCoord(int i , int total, float[][] texCoordsBuffers)
		{
			mIndex = i;
			mTotal = total;
			mTexCoordBuffers = texCoordsBuffers;
		}

		@Override
		public void run() {
			mStitchObj.GenerateTexCoords(mIndex,mTotal,mTexCoordBuffers);
		}
	}

	/**
	 * The thread count is the processor count rounded up to even, so the views split evenly: 3
	 * cores give 4 threads, 2 per view. The call blocks until all tasks finish. If interrupted,
	 * the InterruptedException is caught and the buffers are returned as they stand.
	 */
	public float[][] GenerateTexCoords()
	{
		int totalCount = Runtime.getRuntime().availableProcessors();
		// The threads are split evenly between the two views
		if ( totalCount % 2 != 0 ) totalCount++;
		float [][] texCoordsBuffers = mStitchObj.GetTexCoordsBuffers();
		ExecutorService executor = Executors.newFixedThreadPool(totalCount);
		for ( int i = 0 ; i < totalCount ; i++ ) {
			executor.execute(new CalculateTexCoord(i,totalCount,texCoordsBuffers) );
		}
		executor.shutdown();
		try {
			executor.awaitTermination(Integer.MAX_VALUE, TimeUnit.SECONDS);
		} catch (InterruptedException e) {
		}
		return texCoordsBuffers;
	}

	/**
	 * mStitchObj is assigned first because the worker tasks in GenerateTexCoords read it. Data
	 * goes into direct native-order buffers, as GL client-side attribute pointers require, and
	 * each position is reset to 0 so GL reads from the start.
	 */
	private void GenerateObject() {
		mStitchObj = new StitchObject(mStitchCfgIS);
		mWidth = mStitchObj.GetWidth();
		mHeight = mStitchObj.GetHeight();
		{
			float pvetrixCoordinate[] = mStitchObj.GenerateVertex();
			// 4 bytes per float.
			mGLVertexBuffer = ByteBuffer
					.allocateDirect(pvetrixCoordinate.length * 4)
					.order(ByteOrder.nativeOrder())
					.asFloatBuffer();
			mGLVertexBuffer.put(pvetrixCoordinate).position(0);
		}

		{
			float [][] ptextureCoordinate = GenerateTexCoords();
			for ( int i = 0 ; i < 2 ; i++ ) {
				mGLTextureBuffer[i] = ByteBuffer
						.allocateDirect(ptextureCoordinate[i].length * 4)
						.order(ByteOrder.nativeOrder())
						.asFloatBuffer();
				mGLTextureBuffer[i].put(ptextureCoordinate[i]).position(0);
			}
		}

		{
			short[] pindicesBuffer = mStitchObj.GenerateIndices();
			// 2 bytes per short.
			mGLIndicesBuffer = ByteBuffer
					.allocateDirect(pindicesBuffer.length * 2)
					.order(ByteOrder.nativeOrder())
					.asShortBuffer();
			mGLIndicesBuffer.put(pindicesBuffer).position(0);
			indiceNum = mStitchObj.GetIndiceNumber();
		}
	}

	private FloatBuffer mGLVertexBuffer;
	/**
	 * Slot 0 feeds a_TexCoordinate (view 0) and slot 1 feeds a_TexCoordinate2 (view 1).
	 */
	private FloatBuffer[]  mGLTextureBuffer = new FloatBuffer[2];
	private ShortBuffer mGLIndicesBuffer;
	private int indiceNum;
	private int mPositionId;
	private int mTexCoord1Id;
	private int mTexCoord2Id;
	private int mMVPMatrixId;
	private FloatBuffer mTransformMatrix;

	/**
	 * The look-at is an identity view: eye at the origin looking down -z with y up. orthoM maps x
	 * 0..w and y 0..h, near 1 and far 1000, so grid vertices at z -20 fall inside and one unit
	 * equals one output pixel. Grid row y = 0 lands at the bottom of the viewport. mWidth and
	 * mHeight must already be set.
	 */
	private void InitTransformMatrix() {
		float depth = -2;
		float w = mWidth;
		float h = mHeight;

		float mvMatrix[] = new float[16];

		float projMatrix[] = new float[16];

		float mvpMatrix[] = new float[16];

		Matrix.setLookAtM(mvMatrix, 0, 0, 0, 0f, 0, 0, depth, 0, 1, 0);

		Matrix.orthoM(projMatrix, 0, 0, w, 0, h, 1f, 1000f);

		Matrix.multiplyMM(mvpMatrix, 0, projMatrix, 0, mvMatrix, 0);

		mTransformMatrix = ByteBuffer
				.allocateDirect(mvpMatrix.length * 4)
				.order(ByteOrder.nativeOrder()).asFloatBuffer();
		mTransformMatrix.put(mvpMatrix).position(0);

	}

	private StitchObject mStitchObj;
	private int mWidth;
	private int mHeight;
	private boolean mIsInitialized = false;

	private final String mVertexShader;
	private final String mFragmentShader;

	/**
	 * Needs a current GL context. Locations are looked up by the names in the shader strings, so
	 * renaming one side requires renaming the other.
	 */
	private void InitProgram()
	{
		mGLProgId =	OpenGlUtils.loadProgram(mVertexShader, mFragmentShader);
		mMVPMatrixId = GLES20.glGetUniformLocation(mGLProgId, "u_MVPMatrix");
		mGLUniformTexture = GLES20.glGetUniformLocation(mGLProgId, "u_Texture");
		mPositionId = GLES20.glGetAttribLocation(mGLProgId, "a_Position");
		mTexCoord1Id = GLES20.glGetAttribLocation(mGLProgId, "a_TexCoordinate");
		mTexCoord2Id = GLES20.glGetAttribLocation(mGLProgId, "a_TexCoordinate2");
	}

	/**
	 * Opens the configuration stream here, but it is read only in onInit.
	 */
	public GPUImageStitchFilter(Context context) {
		mStitchCfgIS = context.getResources().openRawResource(R.raw.stitch);
		mVertexShader = STITCH_VERTEX_SHADER;
		mFragmentShader = STITCH_FRAGMENT_SHADER;
	}

	/**
	 * GenerateObject sets mWidth and mHeight, which InitTransformMatrix uses. The flag is set only
	 * after all three steps complete.
	 */
	@Override
	public void onInit() {
		GenerateObject();

		InitTransformMatrix();

		InitProgram();

		mIsInitialized = true;
	}

	/**
	 * The incoming vertex and texture-coordinate buffers are not used; this filter draws its own
	 * mesh with its own matrix.
	 */
	@Override
	public void onDraw(final int textureTarget, final int textureId,
					   final FloatBuffer vetrixCoordinate, final FloatBuffer textureCoordinate) {

		if (mIsInitialized) {

			GLES20.glUseProgram(mGLProgId);

			// Each attribute is three tightly packed floats (stride 0), matching the three values
			// per vertex written by GenerateVertex and GenerateTexCoords.
			GLES20.glVertexAttribPointer(mPositionId, 3, GLES20.GL_FLOAT, false,
					0, mGLVertexBuffer);
			GLES20.glEnableVertexAttribArray(mPositionId);


			GLES20.glVertexAttribPointer(mTexCoord1Id, 3, GLES20.GL_FLOAT, false,
					0, mGLTextureBuffer[0]);
			GLES20.glEnableVertexAttribArray(mTexCoord1Id);

			GLES20.glVertexAttribPointer(mTexCoord2Id, 3, GLES20.GL_FLOAT, false,
					0, mGLTextureBuffer[1]);
			GLES20.glEnableVertexAttribArray(mTexCoord2Id);

			GLES20.glUniformMatrix4fv(mMVPMatrixId, 1, false, mTransformMatrix);


			// With no texture id, the sampler uniform is not set and whatever is bound to unit 0
			// is sampled.
			if (textureId != OpenGlUtils.NO_TEXTURE) {
				GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
				GLES20.glBindTexture(textureTarget, textureId);
				GLES20.glUniform1i(mGLUniformTexture, 0);
			}

			GLES20.glFrontFace(GLES20.GL_CW);

			// The 192 by 96 example draws 36864 triangles from the client-side index buffer.
			GLES20.glDrawElements(GLES20.GL_TRIANGLES, indiceNum,
					GLES20.GL_UNSIGNED_SHORT, mGLIndicesBuffer);
			// The three attribute arrays are disabled so they do not stay enabled for later GL
			// calls.
			GLES20.glDisableVertexAttribArray(mPositionId);
			GLES20.glDisableVertexAttribArray(mTexCoord1Id);
			GLES20.glDisableVertexAttribArray(mTexCoord2Id);
			GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
		}
	}
}
