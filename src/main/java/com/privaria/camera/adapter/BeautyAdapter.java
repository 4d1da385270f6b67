/*
 * Feeds a grid of five beauty levels, labelled "1" to "5", and highlights the one at index
 * mSelected. onSelect stores the chosen index and asks for a rebind. getView then paints that cell
 * golden with black text, and every other cell gets white text on a transparent background.
 */
package com.privaria.camera.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.qantik.astro.R;
import com.privaria.camera.CameraControlView;

import java.util.ArrayList;
import java.util.List;

public class BeautyAdapter extends BaseAdapter {
	private List<String> levels = new ArrayList<String>();
	/**
	 * Index of the highlighted cell; it starts at 0, so the first level is highlighted until
	 * onSelect is called.
	 */
	private int mSelected;
	private CameraControlView cameraControlView;
    private Context context;

	public BeautyAdapter(CameraControlView cameraControlView) {
		this.cameraControlView = cameraControlView;
        context = this.cameraControlView.getContext();
		initData();
	}

	public BeautyAdapter(Context context) {
        this.context = context;
		initData();
	}

	private void initData() {
		// The loop runs for i = 1 to 5, so getCount is 5 and position p shows the label p + 1.
		for (int i = 1; i < 6; i++) {
			levels.add(i + "");
		}
	}

	public void onSelect(int index) {
		mSelected = index;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return levels.size();
	}

	@Override
	public Object getItem(int position) {
		return levels.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
        View layout = null;
		ViewHolder holder = null;
		// Reuses a recycled cell and its tagged holder when one is supplied, so findViewById runs
		// only once per inflated cell.
		if (convertView == null) {
            layout = LinearLayout.inflate(context, R.layout.gridview_beauty_mode, null);
            holder = new ViewHolder(layout);
            layout.setTag(holder);
		} else {
            layout = convertView;
            holder = (ViewHolder) layout.getTag();
		}
		holder.beautyLevel.setText(levels.get(position));
        if(position == mSelected) {
			holder.beautyLevel.setTextColor(Color.BLACK);
			holder.beautyLevel.setBackgroundColor(context.getResources().getColor(R.color.golden));
		} else {
            holder.beautyLevel.setTextColor(Color.WHITE);
            // The alpha byte 00 makes this colour fully transparent, so unselected cells show
            // whatever lies behind them.
            holder.beautyLevel.setBackgroundColor(Color.parseColor("#00D2B067"));
        }		
		return layout;
	}
	
	class ViewHolder {
		TextView beautyLevel;
		public ViewHolder(View view) {
			beautyLevel = (TextView) view.findViewById(R.id.beauty_level);
		}
	}
}
