package com.privaria.widget;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.FrameLayout;

/**
 * A page of the main screen. VPaiMainView switches pages with onDeactivate/onActivate and hands
 * each page the events of its activity.
 */
public abstract class IPagerView extends FrameLayout {

    public IPagerView(Context context) {
        super(context);
    }

    public IPagerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public IPagerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public abstract boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu);

    public abstract boolean onOptionsItemSelected(MenuItem item);

    public abstract void onActivate();

    public abstract void onDeactivate();

    public abstract void refresh();

    public abstract void onActivityPause();

    public abstract void onAcitvityResume();

    public abstract void onActivityDestroy();

    public abstract void onActivityStart();

    public abstract void onActivityStop();

    /** @return true when the page consumed the back press */
    public abstract boolean onBackPressed();

    public abstract void onActivityResult(int requestCode, int resultCode, Intent data);
}
