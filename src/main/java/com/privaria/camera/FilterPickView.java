/*
 * A plain RecyclerView subclass whose one- and two-argument constructors delegate down to the
 * three-argument one, passing null attributes and style 0.
 */
package com.privaria.camera;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

public class FilterPickView extends RecyclerView {
    public FilterPickView(Context context) {
        this(context, null);
    }

    public FilterPickView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FilterPickView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
