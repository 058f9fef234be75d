// Stand-in for JPush's JPushInterface (cn.jpush.android.api), written from this app's calls.
package cn.jpush.android.api;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import cn.jpush.android.service.JPushMessageReceiver;

/**
 * Local push client without a server. Push runs from init (or resumePush) on, in memory only, and
 * setAlias is answered by a broadcast to the app's own JPushMessageReceiver, as the real service
 * does after its server call.
 */
public final class JPushInterface {

    private static final String TAG = "JPushInterface";

    private static boolean debug;
    private static boolean running;

    private JPushInterface() {
    }

    public static void setDebugMode(boolean debugMode) {
        debug = debugMode;
    }

    public static void init(Context context) {
        running = true;
        if (debug) {
            Log.d(TAG, "init " + context.getPackageName());
        }
    }

    public static boolean isPushStopped(Context context) {
        return !running;
    }

    public static void resumePush(Context context) {
        running = true;
        if (debug) {
            Log.d(TAG, "resumePush");
        }
    }

    /** Reports the alias as set, for {@code sequence}, through onAliasOperatorResult. */
    public static void setAlias(Context context, int sequence, String alias) {
        if (debug) {
            Log.d(TAG, "setAlias " + sequence + " " + alias);
        }
        Intent result = new Intent(JPushMessageReceiver.ACTION_RECEIVE_MESSAGE)
                .setPackage(context.getPackageName())
                .putExtra(JPushMessageReceiver.EXTRA_OPERATION, JPushMessageReceiver.OPERATION_ALIAS)
                .putExtra(JPushMessageReceiver.EXTRA_SEQUENCE, sequence)
                .putExtra(JPushMessageReceiver.EXTRA_ALIAS, alias)
                .putExtra(JPushMessageReceiver.EXTRA_ERROR_CODE, 0);
        context.sendBroadcast(result);
    }
}
