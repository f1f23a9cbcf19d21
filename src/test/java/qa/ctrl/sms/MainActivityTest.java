/*
 * Drives MainActivity under Robolectric and checks its effects through the application's shadow:
 * the Util flag, the queues of started and stopped service intents, the recorded permission
 * request and the text of the log view. Each test opens a fresh, fully set-up activity, so its
 * buttons are wired and its receiver is registered before any click.
 */
package qa.ctrl.sms;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();

    private MainActivity open() {
        return Robolectric.setupActivity(MainActivity.class);
    }

    /**
     * Removes the next started-service intent from the shadow's queue and returns its class name,
     * or null when none is queued; a second call moves past the first entry.
     */
    private String nextStartedService() {
        Intent started = shadowOf(app).getNextStartedService();
        return started == null ? null : started.getComponent().getClassName();
    }

    @Test
    public void startWithPermissionSetsFlagAndStartsService() {
        // Granted before opening, so the click takes the direct path without asking.
        shadowOf(app).grantPermissions(Manifest.permission.SEND_SMS);
        MainActivity activity = open();

        activity.findViewById(R.id.start).performClick();

        assertTrue(Util.requestingSMSServiceToBeRunning(app));
        assertEquals(SMSService.class.getName(), nextStartedService());
    }

    @Test
    public void startWithoutPermissionAsksAndStartsOnlyOnceGranted() {
        // No grant here, so the click must take the asking path.
        MainActivity activity = open();

        activity.findViewById(R.id.start).performClick();

        PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        assertEquals(AppConstants.SEND_SMS_REQUEST, asked.requestCode);
        assertArrayEquals(new String[]{Manifest.permission.SEND_SMS}, asked.requestedPermissions);
        assertNull(nextStartedService());

        // A denial must start nothing and leave the flag false.
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED});
        assertNull(nextStartedService());
        assertFalse(Util.requestingSMSServiceToBeRunning(app));

        // The grant must come first: onRequestPermissionsResult calls startSMSService, which
        // checks the permission again and would ask a second time instead of starting.
        shadowOf(app).grantPermissions(Manifest.permission.SEND_SMS);
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(SMSService.class.getName(), nextStartedService());
        assertTrue(Util.requestingSMSServiceToBeRunning(app));
    }

    @Test
    public void stopClearsFlagAndStopsService() {
        // Set beforehand so the assertion shows Stop clearing the flag, not a flag that was never
        // set.
        Util.setRequestingSMSServiceToBeRunning(app, true);
        MainActivity activity = open();

        activity.findViewById(R.id.stop).performClick();

        assertFalse(Util.requestingSMSServiceToBeRunning(app));
        assertEquals(SMSService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void loggedMessagesAppearOnScreen() {
        MainActivity activity = open();

        // open() has run onStart, so the receiver is registered. Local broadcasts are delivered
        // only when the main looper runs, hence the idle before the text is read.
        Util.broadcastForLogging(app, "Starting service");
        Util.broadcastForLogging(app, "Total requests: 2");
        shadowOf(Looper.getMainLooper()).idle();

        TextView log = activity.findViewById(R.id.log);
        assertEquals("Starting service\nTotal requests: 2\n", log.getText().toString());
    }
}
