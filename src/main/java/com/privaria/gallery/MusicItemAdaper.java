/*
 * Shows a list of AudioFile rows, each with its name minus the extension, and highlights the row
 * whose absolute path equals the current path. setCurrent changes that path and redraws the list.
 * setShowMore turns on a mode in which position 1 is drawn as a browser entry and later rows are
 * indented.
 */
package com.privaria.gallery;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.qantik.astro.R;

import java.util.List;

public class MusicItemAdaper extends BaseAdapter{
	private Context mContext;
	private List<AudioFile> mList;
	private LayoutInflater mInflater;
	/**
	 * Absolute path of the highlighted row. It starts empty, so no real file path matches until
	 * setCurrent is called.
	 */
	private String mCurrent;
	private boolean mShowMore = false;
	
	public MusicItemAdaper(List<AudioFile> list, Context context){
		mList = list;
		mContext = context;
		mCurrent = "";
		mInflater = LayoutInflater.from(mContext);
	}
	
	/**
	 * notifyDataSetChanged makes getView rebind every visible row, which recolors rows against the
	 * new path.
	 */
	public void setCurrent(String path){
		mCurrent = path;
		notifyDataSetChanged();
	}
	
	/**
	 * Does not notify the list, so the value takes effect only when rows are next built or
	 * rebound.
	 */
	public void setShowMore(boolean showMore){
		mShowMore = showMore;
	}
	
	@Override
	public int getCount() {
		return mList.size();
	}

	@Override
	public Object getItem(int position) {
		return mList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		AudioFile mAudioFile = mList.get(position);
		if(convertView == null){
			convertView = mInflater.inflate(R.layout.music_item, null);
		}
		// The holder is cached as the row view's tag, so a recycled convertView skips the
		// findViewById lookups.
		ViewHolder viewholder = (ViewHolder) convertView.getTag();
		if (viewholder == null) {
			viewholder = new ViewHolder();
			viewholder.mMusicName = (TextView) convertView.findViewById(R.id.music_name);
			viewholder.mSelectView = convertView.findViewById(R.id.music_select);
			viewholder.mMusicBrowser = convertView.findViewById(R.id.music_browser);
			viewholder.mMusicContainer = convertView.findViewById(R.id.music_container);
			// Runs only when a row view gets its first holder, so it depends on the mode at that
			// moment.
			if(!mShowMore)
				convertView.findViewById(R.id.music_flag).setVisibility(View.VISIBLE);
			convertView.setTag(viewholder);
		}
		// In show-more mode, position 1 shows only the browser view and none of its file data.
		if(mShowMore && position == 1){
			viewholder.mMusicBrowser.setVisibility(View.VISIBLE);
			viewholder.mMusicContainer.setVisibility(View.GONE);
		}else{
			viewholder.mMusicBrowser.setVisibility(View.GONE);
			viewholder.mMusicContainer.setVisibility(View.VISIBLE);
			String name = mAudioFile.getName();
			// For example, "song.mp3" gives lastIndexOf('.') = 4 and shows "song". A name with no
			// dot gives -1, substring throws, and the catch shows the full name.
			try {
				viewholder.mMusicName.setText(name.substring(0,name.lastIndexOf('.')));
			} catch (Exception e) {
				viewholder.mMusicName.setText(name);
			}
			// The row is selected only if its absolute path string equals mCurrent exactly.
			boolean ischeck = mAudioFile.getAbsolutePath().equals(mCurrent);
			if(mShowMore && position > 1){
				viewholder.mMusicName.setPadding(50, 0, 0, 0);
			}
			if(ischeck){
				viewholder.mSelectView.setVisibility(View.VISIBLE);
				viewholder.mMusicName.setTextColor(mContext.getResources().getColor(R.color.golden_pressed));
			}else{
				viewholder.mSelectView.setVisibility(View.INVISIBLE);
				viewholder.mMusicName.setTextColor(0xffffffff);
			}
		}
		return convertView;
	}
	
	private class ViewHolder {
        TextView mMusicName;
        View mSelectView;
        View mMusicBrowser;
        View mMusicContainer;
    }
}
