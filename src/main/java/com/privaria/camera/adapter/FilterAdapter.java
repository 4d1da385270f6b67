/*
 * Backs a list of twelve filters, each shown as a preview image from filtePreview with a name from
 * filterChoices at the same index. Clicks go to an OnItemClickListener, which must be set before
 * any item is clicked because it is called without a null check. setSelected records the
 * highlighted index and rebinds all rows. It then forwards the choice to whichever of
 * CameraControlView or VPaiVideoView was given to the constructor.
 */
package com.privaria.camera.adapter;

import android.content.Context;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.qantik.astro.R;
import com.privaria.camera.CameraControlView;
import com.privaria.camera.FilterPickView;
import com.privaria.vpaiphoto.VPaiVideoView;

import java.util.ArrayList;
import java.util.List;

public class FilterAdapter extends RecyclerView.Adapter<FilterAdapter.ViewHolder> {
    
    private OnItemClickListener onItemClickListener;

    private CameraControlView mCameraControlView;

    private VPaiVideoView videoView;
    private FilterPickView mFilterPicker;

    /**
     * String resource ids of filter names; filtePreview holds drawable ids in the same order, so
     * both lists must keep the same length and alignment.
     */
    private List<Integer> filterChoices = new ArrayList<>();
    private List<Integer> filtePreview = new ArrayList<>();
    private Context context;
    /**
     * The row drawn with the "on" background; it starts at 0, the first entry.
     */
    int mSelectedIdx;

    public FilterAdapter(FilterPickView view, Context ctx) {
        mFilterPicker = view;
        context = ctx;
        initData();
    }

    public FilterAdapter(FilterPickView view, Context cameraContext, VPaiVideoView vpaiView) {
        mFilterPicker = view;
        context = cameraContext;
        videoView = vpaiView;
        initData();
    }

    public FilterAdapter(FilterPickView view, CameraControlView cameraControlView) {
        this.mFilterPicker = view;
        this.mCameraControlView = cameraControlView;
        initData();
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.onItemClickListener = listener;
    }

    /**
     * from is passed on unchanged to each target view.
     */
    public void setSelected(int selectedItem, int from) {
        mSelectedIdx = selectedItem;
        notifyDataSetChanged();
        if (mCameraControlView != null) {
            // Index 0 is passed as is, while any other index is raised by one, so list item 3
            // reaches setFilterMode as 4.
            if (selectedItem > 0)
                selectedItem ++;
            mCameraControlView.setFilterMode(selectedItem, from);
        } 
        if (videoView != null) {
            // selectedItem may already have been raised above, so when both targets are set, item
            // 3 reaches setVideoMode as 5; with only the video view set it arrives as 4.
            if (selectedItem > 0)
                selectedItem ++;
            videoView.setVideoMode(selectedItem, from);

        }
    }

    @Override
    public int getItemCount() {
        return filterChoices.size();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflates with the picker's context rather than the context field, which the
        // CameraControlView constructor never assigns.
        View view = RelativeLayout.inflate(mFilterPicker.getContext(), R.layout.listview_filter_mode,
                null);
        return new FilterAdapter.ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, final int position) {
        if (mSelectedIdx != position) {
            holder.filterItem.setBackgroundResource(R.drawable.filter_mode_bg_off);
        } else {
            holder.filterItem.setBackgroundResource(R.drawable.filter_mode_bg_on);
        }

        holder.filterItem
                .setImageResource(filtePreview.get(position));
        // Every name label gets the same semi-transparent black backing, whether or not its row is
        // selected.
        holder.textItem.setBackgroundColor(Color.parseColor("#9F000000"));
        holder.textItem.setText(filterChoices.get(position));
        // A new listener is attached on each bind and captures this bind's position, so a click
        // reports the position the row was last bound at.
        holder.itemView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                onItemClickListener.onItemClick(view, position);
            }
        });
    }

    public interface OnItemClickListener {
        public void onItemClick(View view, int position);
    }

    public void remove(int position) {
        filterChoices.remove(1);
        filtePreview.remove(1);
        notifyItemRemoved(position);
    }

    /**
     * Twelve entries go into each list. Several filters share the generic filter_preview drawable,
     * so only list order, not the image, ties a name to its preview.
     */
    private void initData() {
        filterChoices.add(R.string.filter_original);
        filterChoices.add(R.string.filter_beauty);
        filterChoices.add(R.string.filter_skeleton);
        filterChoices.add(R.string.filter_bilat);
        filterChoices.add(R.string.filter_inkwell);
        filterChoices.add(R.string.filter_hefe);
        filterChoices.add(R.string.filter_hudson);
        filterChoices.add(R.string.filter_rise);
        filterChoices.add(R.string.filter_sierra);
        filterChoices.add(R.string.filter_sutro);
        filterChoices.add(R.string.filter_walden);
        filterChoices.add(R.string.filter_xProll);

        filtePreview.add(R.drawable.filter_preview);
        filtePreview.add(R.drawable.filter_preview);
        filtePreview.add(R.drawable.filter_sketch);
        filtePreview.add(R.drawable.filter_preview);
        filtePreview.add(R.drawable.filter_inkwell);
        filtePreview.add(R.drawable.filter_hefe);
        filtePreview.add(R.drawable.filter_hudson);
        filtePreview.add(R.drawable.filter_rise);
        filtePreview.add(R.drawable.filter_sierra);
        filtePreview.add(R.drawable.filter_sutro);
        filtePreview.add(R.drawable.filter_walden);
        filtePreview.add(R.drawable.filter_xproll);
    }

    class ViewHolder extends RecyclerView.ViewHolder {
        public ViewHolder(View v) {
            super(v);

            filterItem = (ImageView) v.findViewById(R.id.filter_mode_image);
            textItem = (TextView) v.findViewById(R.id.filter_mode_name);
        }

        ImageView filterItem;
        TextView textItem;
    }
}
