/*
 * Shares two helpers across the package: a boolean in the default SharedPreferences recording
 * whether the SMS service should run, false when never set, and an in-process broadcast that
 * carries log text under action qa.ctrl.sms.broadcast with extra qa.ctrl.sms.message.
 */
package qa.ctrl.sms;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

class Util {

    static final String KEY_SMS_SERVICE_TO_BE_RUNNING = "requesting_sms_service";
    private static final String PACKAGE_NAME = Util.class.getPackage().getName();
    static final String EXTRA_MESSAGE = PACKAGE_NAME + ".message";
    static final String ACTION_BROADCAST = PACKAGE_NAME + ".broadcast";

    static boolean requestingSMSServiceToBeRunning(Context context) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        return sharedPref.getBoolean(KEY_SMS_SERVICE_TO_BE_RUNNING, false);
    }

    static void setRequestingSMSServiceToBeRunning(Context context, boolean requestingSMSService) {
        // apply writes asynchronously, so the call returns before the value reaches disk, though
        // later reads in this process already see it.
        PreferenceManager.getDefaultSharedPreferences(context)
                .edit()
                .putBoolean(KEY_SMS_SERVICE_TO_BE_RUNNING, requestingSMSService)
                .apply();
    }

    static void broadcastForLogging(Context context, String message) {
        Intent intent = new Intent(ACTION_BROADCAST);
        intent.putExtra(EXTRA_MESSAGE, message);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

}
