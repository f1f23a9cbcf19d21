/*
 * Runs SMSService against FakeSmsApi, with Robolectric's SmsManager shadow playing the radio. Each
 * test waits with idleUntil for the service to fetch, send or patch, then checks what reached the
 * fake API and the shadow. The flow checked is: fetch with the token and a to[$regex]=974 filter,
 * send each request to a plus-prefixed number, wait for the sent PendingIntent, PATCH the outcome,
 * and go on to the next request even when the patch fails or a request cannot be sent. The field
 * service holds the single controller so @After can destroy it.
 */
package qa.ctrl.sms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static qa.ctrl.sms.FakeSmsApi.idleUntil;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.telephony.SmsManager;

import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowService;
import org.robolectric.shadows.ShadowSmsManager;

@RunWith(RobolectricTestRunner.class)
public class SMSServiceTest {

    /**
     * Must equal the id the service posts its notification under; the tests look the notification
     * up by it.
     */
    private static final int NOTIFICATION_ID = 887392923;
    /**
     * The two %s slots take the _id and the to number; every request carries the message "Hello".
     */
    private static final String REQUEST =
            "{\"_id\":\"%s\",\"to\":\"%s\",\"message\":\"Hello\",\"createdAt\":\"2026-12-01T10:00:00Z\"}";

    private final Application app = RuntimeEnvironment.getApplication();
    private ServiceController<SMSService> service;

    private SMSService startService() {
        // Only create runs, with no startCommand; the tests show that this is enough for the
        // service to begin fetching.
        service = Robolectric.buildService(SMSService.class, new Intent(app, SMSService.class)).create();
        return service.get();
    }

    @Before
    public void clearRadio() {
        // The default SmsManager outlives a test.
        radio().clearLastSentTextMessageParams();
    }

    @After
    public void stopService() {
        // Null when a test never started the service.
        if (service != null) {
            service.destroy();
        }
    }

    private static String answer(String... requests) {
        // Two requests a and b give {"total":2,"data":[a,b]}; no arguments give
        // {"total":0,"data":[]}, the same body FakeSmsApi returns once its queue is empty.
        return "{\"total\":" + requests.length + ",\"data\":[" + String.join(",", requests) + "]}";
    }

    private static ShadowSmsManager radio() {
        return shadowOf(SmsManager.getDefault());
    }

    /** Plays the radio: the send's own PendingIntent delivers the SMS_SENT result. */
    private void sentResult(int resultCode) throws Exception {
        // A send must already have happened; its own PendingIntent is fired with the given result
        // code, as the radio would after transmitting.
        radio().getLastSentTextMessageParams().getSentIntent().send(app, resultCode, null);
    }

    @Test
    public void sendsFetchedRequestWithPlusAndPatchesItSent() throws Exception {
        try (FakeSmsApi api = new FakeSmsApi(answer(String.format(REQUEST, "a1", "97455501234")))) {
            startService();
            idleUntil(() -> radio().getLastSentTextMessageParams() != null);

            // The stored number "97455501234" has no plus and the service adds one; the next test
            // shows a number already starting with "+" kept as is.
            assertEquals("+97455501234", radio().getLastSentTextMessageParams().getDestinationAddress());
            assertEquals("Hello", radio().getLastSentTextMessageParams().getText());
            Notification shown = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                    .getNotification(NOTIFICATION_ID);
            assertEquals("To : +97455501234", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
            // The query is split on "&" so parameter order does not matter; only the to filter is
            // checked.
            assertTrue(Arrays.asList(api.queries.get(0).split("&")).contains("to[$regex]=974"));
            assertEquals(app.getString(R.string.sms_api_token), api.tokens.get(0));

            // RESULT_OK must lead to sent true with one attempt counted.
            sentResult(Activity.RESULT_OK);
            idleUntil(() -> !api.patches.isEmpty());
            assertEquals("/a1 {\"sent\":true,\"$inc\":{\"attemptCount\":1}}", api.patches.get(0));
        }
    }

    @Test
    public void failedSendIsPatchedWithItsReason() throws Exception {
        try (FakeSmsApi api = new FakeSmsApi(answer(String.format(REQUEST, "a2", "+97455501235")))) {
            startService();
            idleUntil(() -> radio().getLastSentTextMessageParams() != null);
            assertEquals("+97455501235", radio().getLastSentTextMessageParams().getDestinationAddress());

            // The failure code's constant name is what lands in failureReasons.
            sentResult(SmsManager.RESULT_ERROR_NO_SERVICE);
            idleUntil(() -> !api.patches.isEmpty());
            assertEquals("/a2 {\"sent\":false,\"$inc\":{\"attemptCount\":1},"
                    + "\"$push\":{\"failureReasons\":\"RESULT_ERROR_NO_SERVICE\"}}", api.patches.get(0));
        }
    }

    @Test
    public void failedPatchStillGoesOnToTheNextRequest() throws Exception {
        try (FakeSmsApi api = new FakeSmsApi(answer(String.format(REQUEST, "c1", "97455501238"),
                String.format(REQUEST, "c2", "97455501239")))) {
            // Every PATCH now answers 500, so the service has to go on despite a failed report.
            api.patchStatus = 500;
            startService();
            idleUntil(() -> radio().getLastSentTextMessageParams() != null);
            sentResult(Activity.RESULT_OK);
            // Cleared so the next wait sees only the second request's send.
            radio().clearLastSentTextMessageParams();

            idleUntil(() -> radio().getLastSentTextMessageParams() != null);
            assertEquals("+97455501239", radio().getLastSentTextMessageParams().getDestinationAddress());
            // The PATCH for c1 was still made before c2 was sent.
            assertTrue(api.patches.get(0).startsWith("/c1 "));
        }
    }

    @Test
    public void requestWithoutMessageIsReportedFailedAndTheNextIsSent() throws Exception {
        String noMessage = "{\"_id\":\"b1\",\"to\":\"97455501236\",\"createdAt\":\"2026-12-01T10:00:00Z\"}";
        try (FakeSmsApi api = new FakeSmsApi(answer(noMessage, String.format(REQUEST, "b2", "97455501237")))) {
            startService();
            idleUntil(() -> radio().getLastSentTextMessageParams() != null);

            // Exactly one PATCH by the time b2 is sent: b1's failure is reported without any send,
            // and b2's result has not been given yet.
            assertEquals(1, api.patches.size());
            assertTrue(api.patches.get(0), api.patches.get(0).startsWith("/b1 {\"sent\":false,"));
            assertEquals("+97455501237", radio().getLastSentTextMessageParams().getDestinationAddress());
        }
    }

    @Test
    public void emptyAnswerSendsNothingAndWaitsBeforeFetchingAgain() throws Exception {
        try (FakeSmsApi api = new FakeSmsApi()) {
            startService();
            idleUntil(() -> !api.queries.isEmpty());
            // A refetch within these 3 s would push queries past one, so the test proves the
            // service waits after an empty answer.
            Thread.sleep(3000);
            shadowOf(Looper.getMainLooper()).idle();

            assertEquals(1, api.queries.size());
            assertNull(radio().getLastSentTextMessageParams());
        }
    }

    /** Refuses a foreground notification whose channel doesn't exist yet, as Android 8.0 and later do. */
    @Implements(Service.class)
    public static class ShadowChannelCheckingService extends ShadowService {
        @Override
        @Implementation
        protected void startForeground(int id, Notification notification) throws Exception {
            // Looks the channel up by the notification's own channel id; null means the channel
            // was not created before startForeground.
            NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication()
                    .getSystemService(Context.NOTIFICATION_SERVICE);
            if (manager.getNotificationChannel(notification.getChannelId()) == null) {
                throw new IllegalStateException("Bad notification for startForeground");
            }
            // The recording shadow is reached only when the channel exists, so a recorded
            // foreground notification proves the channel came first.
            super.startForeground(id, notification);
        }
    }

    @Test
    @Config(shadows = ShadowChannelCheckingService.class)
    public void foregroundNotificationOpensMainActivity() {
        SMSService sms = startService();

        assertEquals(NOTIFICATION_ID, shadowOf(sms).getLastForegroundNotificationId());
        Notification notification = shadowOf(sms).getLastForegroundNotification();
        assertEquals("SMS Gateway Running", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        // The content intent's saved Intent names the activity it opens.
        Intent opened = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());
    }

    @Test
    public void bindingGivesTheServiceItself() {
        SMSService sms = startService();

        // onBind is called directly; the cast requires the returned binder to be an
        // SMSService.LocalBinder.
        SMSService.LocalBinder binder = (SMSService.LocalBinder) sms.onBind(new Intent(app, SMSService.class));
        assertSame(sms, binder.getService());
    }
}
