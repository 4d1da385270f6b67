/*
 * A RelativeLayout that inflates share_controls into itself and fills that layout's GridView from
 * mIconId. Every constructor ends in initview, so the grid is set up whether the view comes from
 * XML or from code. The adapter reports one cell per icon and returns the drawable resource id as
 * both the item and its id.
 */
package com.privaria.gallery;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.RelativeLayout;

import com.qantik.astro.R;

import java.util.ArrayList;
import java.util.List;

public class ShareView extends RelativeLayout  {
	private static final String TAG = "Vpai_PhoneFilesView";
	
	private GridView mGridView;
	
	private List<ShareItem> mShareList = new ArrayList<ShareItem>();
	
	/**
	 * Four icons; because the grid gets one column per icon, they sit in a single row.
	 */
	private int[] mIconId = {R.drawable.qq, R.drawable.weibo, R.drawable.wechat, R.drawable.twitter};
	private int[] mTitleId = {R.string.quit_title};
	
	
	
	private final class ShareItem {
		public int iconId;
		public int titleId;
		public ShareItem(int iconId, int titleId) {
			this.iconId = iconId;
			this.titleId = titleId;
		}
	}

	private final class GridListAdapter extends BaseAdapter {
		
		@Override
		public int getCount() {
			// The count comes from mIconId, not from mShareList or mTitleId.
			return mIconId.length;
		}

		@Override
		public Object getItem(int position) {
			return mIconId[position];
		}

		@Override
		public long getItemId(int position) {
			return mIconId[position];
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {				
			return null;
		}
		
	}
	
	public ShareView(Context context, AttributeSet attrs, int defStyle,
			int defStyleRes) {
		super(context, attrs, defStyle, defStyleRes);
		initview();
	}

	public ShareView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initview();
	}

	public ShareView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initview();
	}

	public ShareView(Context context) {
		super(context);
		initview();
	}
	
    public void initview(){
    	
    	// Inflating with this as the root attaches the layout's views as children, so findViewById
    	// below finds the grid among them.
    	LayoutInflater mInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);  
   	 	mInflater.inflate(R.layout.share_controls, this);
    	
    	mGridView = (GridView) findViewById(R.id.gridview);
    	
    	mGridView.setNumColumns(mIconId.length);
    	GridListAdapter adapter = new GridListAdapter();
    	mGridView.setAdapter(adapter);
    }

	
}
