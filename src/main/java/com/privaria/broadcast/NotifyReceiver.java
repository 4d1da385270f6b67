/*
 * Carries Serializable arguments from sendNotification to a callback through a broadcast limited
 * to this app's package. Each send carries a random token that is generated once per class load,
 * and onReceive drops any intent whose token differs, so only senders in the same process reach
 * the callback.
 */
package com.privaria.broadcast;

import android.content.Context;
import android.content.Intent;
import android.os.Build;

import java.io.Serializable;
import java.util.UUID;

public class NotifyReceiver extends BaseReceiver {
    public interface Callback2{
        public void run(Object... params);
    }

    /**
     * No-op default, so a broadcast that arrives before setCallback is called is silently
     * consumed.
     */
    private Callback2 callback = new Callback2() {
        @Override
        public void run(Object... params) {

        }
    };

    public NotifyReceiver() {
        super();
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        Object objs[];
        if (!TOKEN.equals(intent.getStringExtra(KEY_TOKEN))) {
            return;
        }
        // A negative count is clamped to 0, which gives an empty argument array.
        int count = Math.max(intent.getIntExtra(KEY_PARAM, 0), 0);
        objs = new Object[count];
        for (int i=0; i<count; i++){
            objs[i]= intent.getSerializableExtra(KEY_PARAM+i);
        }
        switch (action) {
            case ACTION:
                callback.run(objs);
                break;
            default:
                break;
        }
    }

    @Override
    String[] getActions() {
        return new String[]{
                ACTION
        };
    }

    @Override
    public void register(Context context) {
        // On API 33 and later the receiver is registered as not exported, so other apps cannot
        // deliver broadcasts to it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(this, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            super.register(context);
        }
    }

    /*ACTION BELOW*/
    final static String ACTION = "ACTION_NOTITY";
    final static String KEY_PARAM = "KEY_PARAM";
    final static String KEY_TOKEN = "KEY_TOKEN";
    private static final String TOKEN = UUID.randomUUID().toString();

    /**
     * Example: sendNotification(ctx, "a", 5) puts KEY_PARAM=2, KEY_PARAM0="a" and KEY_PARAM1=5.
     * Each argument must be Serializable or null, otherwise the cast throws ClassCastException.
     */
    public static void sendNotification(Context context, Object... objs){
        Intent intent = new Intent(ACTION);
        intent.setPackage(context.getPackageName());
        intent.putExtra(KEY_PARAM, objs.length);
        intent.putExtra(KEY_TOKEN, TOKEN);
        for (int i=0; i<objs.length; i++){
            intent.putExtra(KEY_PARAM+i, (Serializable) objs[i]);
        }
        context.sendBroadcast(intent);
    }

    public void setCallback(Callback2 callback) {
        this.callback = callback;
    }
}
