/*
 * Sends real broadcasts to the receiver and checks that the Util flag alone decides whether
 * SMSService is started, both at boot and after the service is destroyed. Each check reads the
 * shadow's queue of started services.
 */
package qa.ctrl.sms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The receiver as the manifest registers it, reached through broadcasts. */
@RunWith(RobolectricTestRunner.class)
public class RebootReceiverTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Sends the broadcast, idles so the receiver runs, then takes the next started-service intent
     * or null; taking it empties that entry for the next call.
     */
    private Intent broadcastAndTakeStartedService(Intent broadcast) {
        app.sendBroadcast(broadcast);
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(app).getNextStartedService();
    }

    @Test
    public void bootStartsServiceOnlyWhenFlagIsSet() {
        Intent boot = new Intent(Intent.ACTION_BOOT_COMPLETED);
        // With the flag not yet set, the first boot must start nothing.
        assertNull(broadcastAndTakeStartedService(boot));

        Util.setRequestingSMSServiceToBeRunning(app, true);
        assertEquals(SMSService.class.getName(), broadcastAndTakeStartedService(boot).getComponent().getClassName());
    }

    @Test
    public void destroyedServiceIsRestartedOnlyWhenFlagIsSet() {
        Util.setRequestingSMSServiceToBeRunning(app, true);
        // Creating and destroying the service is enough: its destroy sends the broadcast, and the
        // idle lets the receiver answer with a new start.
        Robolectric.buildService(SMSService.class).create().destroy();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(SMSService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

        // Stop clears the flag first: the destroyed service's broadcast then starts nothing.
        Util.setRequestingSMSServiceToBeRunning(app, false);
        Robolectric.buildService(SMSService.class).create().destroy();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(app).getNextStartedService());
    }
}
