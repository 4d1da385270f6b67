package com.privaria.community.listener;

import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;

/**
 * Scroll listener that calls onLoadMore with an increasing page number when the list nears its
 * end. It relies on a LinearLayoutManager.
 */
public abstract class EndlessRecyclerOnScrollListener extends RecyclerView.OnScrollListener {
    private int previousTotal = 0;
    private boolean loading = true;

    int visibleItemCount;
    int totalItemCount;
    int firstVisibleItem;
    private int currentPage = 1;
    private LinearLayoutManager layoutManager;

    public EndlessRecyclerOnScrollListener(LinearLayoutManager layoutManager) {
        super();
        this.layoutManager = layoutManager;
    }

    @Override
    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        super.onScrolled(recyclerView, dx, dy);

        visibleItemCount = recyclerView.getChildCount();
        totalItemCount = layoutManager.getItemCount();
        firstVisibleItem = layoutManager.findFirstVisibleItemPosition();

        Log.d("EndlessRecyclerOnScrollListener", "totalItemCount:" + totalItemCount + "...visibleItemCount:" + visibleItemCount + "...firstVisibleItem:" + firstVisibleItem);

        if (loading) {
            // Loading is taken as finished once the item count has grown past the last recorded
            // total, so a page that brought nothing asks no more. previousTotal tracks the count
            // seen after each load.
            if (totalItemCount > previousTotal) {
                loading = false;
                previousTotal = totalItemCount;
            }
        }

        // Fires when the last item is visible, meaning the hidden count is no more than the first
        // visible index. Lists of 4 or fewer items never trigger a load.
        if (totalItemCount>4&&!loading && (totalItemCount - visibleItemCount) <= (firstVisibleItem)) {
            // End has been reached

            currentPage++;

            onLoadMore(currentPage);
            loading = true;
        }
    }

    public abstract void onLoadMore(int currentPage);

    public void resetState() {
        // previousTotal and currentPage are reset, so counting starts again from the first page.
        this.previousTotal = 0;
        this.currentPage = 1;
    }
}
