/*
 * Handles a broadcast by logging its action and then calling ServerService.resume, which restarts
 * the foreground service only while serving is still wanted.
 */
package org.cyvilio.server;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

// Resumes the service on the received broadcast if serving is still wanted
public class BootReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.i("CyviLioServer", "resume after " + intent.getAction());
        ServerService.resume(context);
    }
}
