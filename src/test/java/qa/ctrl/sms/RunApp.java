/*
 * Plays the phone in one long test, as a loop of 100 ms steps that moves work between
 * Robolectric's queues and a live service. Start only queues a service intent, so step builds the
 * service from it, and the stop that Stop queues destroys it. Each SMS the service hands to
 * SmsManager is taken from the shadow and answered through its own sent PendingIntent, and new log
 * text is echoed with a [screen] prefix.
 */
package qa.ctrl.sms;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.telephony.SmsManager;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowSmsManager;

/**
 * The app's start (README): Robolectric as the phone. Opens MainActivity, grants SEND_SMS, taps
 * Start, runs the service that Start asks for, answers each SMS with RESULT_OK as the radio would,
 * prints the screen's log, and taps Stop after -Drun.seconds (default 60).
 * Run with the stand-in API up: node stubs/sms-api.js, then mvn -B test -Dtest=RunApp.
 */
@RunWith(RobolectricTestRunner.class)
public class RunApp {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Null whenever no service runs; a start intent taken while one is live is dropped, so at most
     * one runs.
     */
    private ServiceController<SMSService> service;
    /**
     * Length of the log text already printed, so each step prints only the new tail.
     */
    private int printed;

    @Test
    public void run() throws Exception {
        // The real API is reached with PATCH as well, so the JVM needs the same handler as the
        // tests.
        FakeSmsApi.usePatchCapableHttp();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(app).grantPermissions(Manifest.permission.SEND_SMS);
        activity.findViewById(R.id.start).performClick();

        // For example, -Drun.seconds=5 gives a loop of 5000 ms.
        long end = System.currentTimeMillis() + 1000L * Integer.getInteger("run.seconds", 60);
        while (System.currentTimeMillis() < end) {
            step(activity);
        }
        activity.findViewById(R.id.stop).performClick();
        // One more step after Stop, so the queued stop destroys the service and its last log lines
        // are printed.
        step(activity);
    }

    /** What the phone does in 100 ms: starts and stops the service, plays the radio, shows the log. */
    private void step(MainActivity activity) throws Exception {
        Intent started = shadowOf(app).getNextStartedService();
        if (started != null && service == null) {
            // startCommand(0, 1) passes flags 0 and start id 1, running onStartCommand after
            // create as the system would.
            service = Robolectric.buildService(SMSService.class, started).create().startCommand(0, 1);
        }
        if (shadowOf(app).getNextStoppedService() != null && service != null) {
            service.destroy();
            service = null;
        }
        ShadowSmsManager radio = shadowOf(SmsManager.getDefault());
        ShadowSmsManager.TextSmsParams sms = radio.getLastSentTextMessageParams();
        if (sms != null) {
            // Cleared before answering, so each message is answered only once.
            radio.clearLastSentTextMessageParams();
            System.out.println("[radio] SMS to " + sms.getDestinationAddress() + ": " + sms.getText());
            sms.getSentIntent().send(app, Activity.RESULT_OK, null);
        }
        shadowOf(Looper.getMainLooper()).idle();
        String log = ((TextView) activity.findViewById(R.id.log)).getText().toString();
        // The pattern matches the start of every non-empty line, so "a\nb\n" prints as "[screen]
        // a" and "[screen] b" and the empty end gets no prefix.
        System.out.print(log.substring(printed).replaceAll("(?m)^(?=.)", "[screen] "));
        printed = log.length();
        Thread.sleep(100);
    }
}
