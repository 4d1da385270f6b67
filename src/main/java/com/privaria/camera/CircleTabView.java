/*
 * Renders a single horizontal row of dot images, one per entry in tabData, and highlights the one
 * matching the index passed to tabSelect. tabSelect rewrites tabData in place and asks the adapter
 * to rebind every row. Only the two-argument constructor attaches the adapter and layout manager;
 * the one-argument constructor leaves both unset.
 */
package com.privaria.camera;

import android.content.Context;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.qantik.astro.R;
import com.privaria.AppConfig;

public class CircleTabView extends RecyclerView implements TabController.ITabChange {
    private TabAdapter tabAdapter = new TabAdapter();
    private static final int SELECTED_RES = R.drawable.shape_dot_yellow;
    private static final int UNSELECTED_RES = R.drawable.shape_dot_gray;
    /**
     * Drawable ids, one per dot; its length of two sets how many dots exist, and the starting
     * values show index 1 as selected.
     */
    private final int[] tabData = {R.drawable.shape_dot_gray, R.drawable.shape_dot_yellow};

    public CircleTabView(Context context) {
        super(context);
    }

    public CircleTabView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        setAdapter(tabAdapter);
        // One span laid out horizontally puts all dots in a single row.
        setLayoutManager(new StaggeredGridLayoutManager(1,HORIZONTAL));
    }

    @Override
    public void tabSelect(int index) {
        // For example, tabSelect(0) gives {yellow, gray}; an index outside 0..1 turns every dot
        // gray.
        for (int i = 0; i < tabData.length; i++) {
           if (i == index) {
               tabData[i] = SELECTED_RES;
           }else {
               tabData[i] = UNSELECTED_RES;
           }
        }
        tabAdapter.notifyDataSetChanged();
    }

    private class TabAdapter extends RecyclerView.Adapter<Item> {

        @Override
        public CircleTabView.Item onCreateViewHolder(ViewGroup parent, int viewType) {
            // Inflating with a null parent means the item layout's own layout_ parameters are not
            // applied.
            return new CircleTabView.Item(LayoutInflater.from(parent.getContext()).inflate(R.layout.vh_camera_vp_tab, null));
        }

        @Override
        public void onBindViewHolder(CircleTabView.Item holder, int position) {
            holder.iv_tab.setImageResource(tabData[position]);
        }

        @Override
        public int getItemCount() {
            // tabs are only shown when the app flag is set
            return !AppConfig.isDebug ? 0 : tabData.length;
        }
    }

    private class Item extends RecyclerView.ViewHolder {
        ImageView iv_tab;
        Item(View itemView) {
            super(itemView);
            iv_tab = (ImageView) itemView.findViewById(R.id.iv_tab);
        }
    }

}
