/*
 * Base for broadcast receivers whose IntentFilter is built once from the actions a subclass lists;
 * the receiver then registers and unregisters itself on a given Context.
 */
package com.privaria.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;

public abstract class BaseReceiver extends BroadcastReceiver {
    protected IntentFilter filter;

    /**
     * getActions is called here, before subclass fields are initialised, so implementations may
     * return only constants or static data.
     */
    public BaseReceiver() {
        filter = new IntentFilter();
        for(String action:getActions()){
            filter.addAction(action);
        }
    }

    abstract String[] getActions();

    public void register(Context context)
    {
        context.registerReceiver(this, filter);
    }

    public void unregister(Context context)
    {
        // A null context is skipped.
        if(context !=null)
            context.unregisterReceiver(this);
    }
}
