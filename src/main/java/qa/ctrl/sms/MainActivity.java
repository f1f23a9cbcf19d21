/*
 * Gives the user Start and Stop buttons for SMSService and a text view that collects log lines
 * while the activity is visible. Start checks SEND_SMS and either asks for it, resuming through
 * onRequestPermissionsResult, or sets the Util flag to true and starts the service in the
 * foreground. Stop sets the flag to false before stopping the service. The log receiver is
 * registered in onStart and unregistered in onStop, so lines broadcast while the screen is hidden
 * never reach the view.
 */
package qa.ctrl.sms;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

/**
 * Starts and stops SMSService, and shows the log that it broadcasts while the screen is shown.
 */
public class MainActivity extends Activity {

    private TextView logView;
    /**
     * Appends each broadcast's EXTRA_MESSAGE followed by a newline, so the two messages "Starting
     * service" and "Total requests: 2" become "Starting service\nTotal requests: 2\n".
     */
    private final BroadcastReceiver logReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            logView.append(intent.getStringExtra(Util.EXTRA_MESSAGE) + "\n");
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        logView = findViewById(R.id.log);
        findViewById(R.id.start).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startSMSService();
            }
        });
        findViewById(R.id.stop).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The flag is cleared before stopService because a destroyed service is restarted
                // while the flag is still set, as RebootReceiverTest shows; in the other order the
                // service would come back.
                Util.setRequestingSMSServiceToBeRunning(MainActivity.this, false);
                stopService(new Intent(MainActivity.this, SMSService.class));
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Paired with the unregister in onStop; registering twice without unregistering would
        // append each line twice.
        LocalBroadcastManager.getInstance(this)
                .registerReceiver(logReceiver, new IntentFilter(Util.ACTION_BROADCAST));
    }

    @Override
    protected void onStop() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(logReceiver);
        super.onStop();
    }

    /**
     * Asks for SEND_SMS first when it is missing; the start then goes on once it is granted.
     */
    private void startSMSService() {
        // Without the permission the method asks and returns, so neither the flag nor the service
        // changes until a grant arrives.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.SEND_SMS)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.SEND_SMS},
                    AppConstants.SEND_SMS_REQUEST);
            return;
        }
        // The flag is set first; it is what lets a boot broadcast start the service again later.
        Util.setRequestingSMSServiceToBeRunning(this, true);
        ContextCompat.startForegroundService(this, new Intent(this, SMSService.class));
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only a grant for this request code restarts the attempt. A denial, or a cancelled dialog
        // with an empty result array, leaves the flag and the service untouched.
        if (requestCode == AppConstants.SEND_SMS_REQUEST && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            startSMSService();
        }
    }
}
