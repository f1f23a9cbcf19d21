/*
 * Restarts SMSService when a broadcast arrives, but only if the saved preference says the service
 * should be running; otherwise it just logs.
 */
package qa.ctrl.sms;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

public class RebootReceiver extends BroadcastReceiver {
    private static final String PACKAGE_NAME = SMSService.class.getPackage().getName();
    private final String TAG = PACKAGE_NAME + BroadcastReceiver.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.i(TAG, "REBOOTED or Service Destroyed");
        if (!Util.requestingSMSServiceToBeRunning(context)) {
            Log.i(TAG, "Not Tracking");
        } else {
            Log.i(TAG, "Tracking");
            Intent serviceIntent = new Intent(context, SMSService.class);
            Log.i(TAG, "Starting service");

            // On Android O and later the service must be started with startForegroundService and
            // then has to call startForeground promptly, which SMSService does in onCreate.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(serviceIntent);
            } else {
                context.startService(serviceIntent);
            }
        }
    }
}
