/*
 * Runs as a foreground service that pulls pending SMS jobs from an HTTP API and sends them one at
 * a time from the device. onCreate starts a loop: fetchSMSRequests loads up to ten jobs into
 * smsRequests, and handleSMSRequests schedules a send for the head job. sendSMS hands that job to
 * SmsManager, and the sent-result broadcast (or a thrown exception) leads to
 * updateSMSStatusAndProceed, which drops the head job, PATCHes its status and calls
 * handleSMSRequests again. An empty list triggers a new fetch, and an empty server result waits
 * fifteen seconds before fetching again. onDestroy shuts the executor down, which ends the loop.
 */
package qa.ctrl.sms;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.telephony.SmsManager;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;

import java.net.URI;
import java.net.URL;
import java.text.DateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SMSService extends Service {

    private static final String TAG = "tag_" + SMSService.class.getSimpleName();
    private static final String CHANNEL_ID = "channel_01";
    /**
     * One id is used for startForeground and for every later notify call, so each update replaces
     * the single ongoing notification.
     */
    private static final int NOTIFICATION_ID = 887392923;
    /**
     * Action of the private broadcast that the sent PendingIntent fires and smsSentReceiver
     * listens for; both sides must use this same string.
     */
    private final String SMS_SENT_ACTION = "SMS_SENT";
    private final IBinder mBinder = new LocalBinder();
    /**
     * 1 * 60 * 1000 = 60,000 ms, so each HTTP attempt gets one minute.
     */
    private final int VOLLEY_REQUEST_TIMEOUT = 1 * 60 * 1000;
    /**
     * Zero retries means each fetch or status update is attempted once; its error listener decides
     * what happens next.
     */
    private final int VOLLEY_RETRY_COUNT = 0;
    /**
     * Held from onCreate until onDestroy; it stays null if acquisition threw.
     */
    private PowerManager.WakeLock wakeLock = null;
    private NotificationManager mNotificationManager;
    private BroadcastReceiver smsSentReceiver;
    private RequestQueue requestQueue;
    /**
     * Jobs from the last fetch; index 0 is the job in progress, and updateSMSStatusAndProceed
     * removes it once its outcome is known.
     */
    private JSONArray smsRequests;
    /**
     * A single thread, so the delayed fetch and send tasks run one after another; shutting it down
     * in onDestroy is what stops new tasks.
     */
    private ScheduledExecutorService scheduledExecutorService;

    private void broadcastForLogging(String message) {
        Util.broadcastForLogging(getApplicationContext(), message);
    }

    public SMSService() {

    }

    @Override
    public void onCreate() {
        Log.i(TAG, "onCreate");

        // The channel must exist before startForeground posts a notification that names it.
        mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Android O requires a Notification Channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = getString(R.string.app_name);
            // Create the channel for the notification
            NotificationChannel mChannel = new NotificationChannel(CHANNEL_ID, name, NotificationManager.IMPORTANCE_DEFAULT);
            // Set the Notification Channel for the Notification Manager.
            mNotificationManager.createNotificationChannel(mChannel);
        }
        startForeground(NOTIFICATION_ID, getNotification());

        Log.i(TAG, "Starting foreground service");
        broadcastForLogging("Starting service");
        // Called again with the same id, so the posted notification is replaced.
        startForeground(NOTIFICATION_ID, getNotification());
        // A partial wake lock keeps the CPU running with the screen off, so scheduled sends and
        // fetches still fire.
        acquireWakeLock();
        // Receives the outcome of each sendTextMessage, turns the result code into a log message
        // and a reason string, then advances the loop through updateSMSStatusAndProceed.
        smsSentReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {

                String message;
                boolean result = false;
                String reasonContent = "";
                // Only RESULT_OK counts as sent; every other code, including ones not listed here,
                // is a failure with a reason such as RESULT_ERROR_RADIO_OFF.
                switch (getResultCode()) {
                    case Activity.RESULT_OK:
                        message = "SMS sent";
                        result = true;
                        break;
                    case SmsManager.RESULT_ERROR_GENERIC_FAILURE:
                        message = "Failed sending SMS";
                        reasonContent += "RESULT_ERROR_GENERIC_FAILURE";
                        // The generic-failure case also records the errorCode and noDefault
                        // extras; a missing errorCode is logged as an empty string.
                        String extraInfo = intent.getStringExtra("errorCode");
                        if (extraInfo == null) {
                            extraInfo = "";
                        }
                        reasonContent += "\n\t  extraInfo : " + extraInfo;
                        reasonContent += "\n\t  noDefault : " + intent.getBooleanExtra("noDefault", false);
                        break;
                    case SmsManager.RESULT_ERROR_NO_SERVICE:
                        message = "Failed sending SMS";
                        reasonContent += "RESULT_ERROR_NO_SERVICE";
                        break;
                    case SmsManager.RESULT_ERROR_NULL_PDU:
                        message = "Failed sending SMS";
                        reasonContent += "RESULT_ERROR_NULL_PDU";
                        break;
                    case SmsManager.RESULT_ERROR_RADIO_OFF:
                        message = "Failed sending SMS";
                        reasonContent += "RESULT_ERROR_RADIO_OFF";
                        break;
                    case SmsManager.RESULT_ERROR_SHORT_CODE_NEVER_ALLOWED:
                        message = "Failed sending SMS";
                        reasonContent += "RESULT_ERROR_SHORT_CODE_NEVER_ALLOWED";
                        break;
                    case SmsManager.RESULT_ERROR_SHORT_CODE_NOT_ALLOWED:
                        message = "Failed sending SMS";
                        reasonContent += "RESULT_ERROR_SHORT_CODE_NOT_ALLOWED";
                        break;
                    default:
                        message = "Failed sending SMS";
                        reasonContent += "UNKNOWN";
                        break;
                }

                // For radio off the message becomes "Failed sending SMS", a newline and tab, then
                // RESULT_ERROR_RADIO_OFF; on success reasonContent stays empty and nothing is
                // appended.
                if (!result) {
                    message += "\n\t " + reasonContent;
                }

                Log.i(TAG, message);
                broadcastForLogging(message);
                updateSMSStatusAndProceed(result, reasonContent);
            }
        };

        // Not exported, so only this app can deliver to it, matching the sent intent, which is
        // addressed to this package.
        ContextCompat.registerReceiver(this, smsSentReceiver, new IntentFilter(SMS_SENT_ACTION),
                ContextCompat.RECEIVER_NOT_EXPORTED);

        //initializing Executor Service
        scheduledExecutorService = Executors.newSingleThreadScheduledExecutor();
        // Instantiate the RequestQueue.
        requestQueue = Volley.newRequestQueue(getApplicationContext());

        //fetching SMS Requests
        fetchSMSRequestsAfterDelay(2);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.i(TAG, "Service onStartCommand");
        // START_REDELIVER_INTENT asks the system to recreate the service after killing it and
        // redeliver the last start intent; the new onCreate restarts the fetch loop.
        return START_REDELIVER_INTENT;
    }

    @Override
    public IBinder onBind(Intent intent) {
        Log.i(TAG, "Service onBind()");
        // Binding clients receive a LocalBinder whose getService returns this instance.
        return mBinder;
    }

    @Override
    public void onRebind(Intent intent) {
        Log.i(TAG, "Service onRebind()");
        super.onRebind(intent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind when a client binds again.
        Log.i(TAG, "Service onUnbind");
        // All clients have unbound with unbindService()
        return true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.i(TAG, "Service onDestroy");
        broadcastForLogging("Stopping service");
        // Balances the acquire done in onCreate.
        releaseWakeLock();
        // Cancels pending sends and fetches; the isShutdown checks then stop new ones from being
        // scheduled.
        scheduledExecutorService.shutdownNow();
        // Stops the queue's dispatcher threads; onCreate makes a new queue.
        requestQueue.stop();
        // Announces the stop with a broadcast whose action is qa.ctrl.sms.
        Intent broadcastIntent = new Intent("qa.ctrl.sms");
        sendBroadcast(broadcastIntent);
        // Balances the registration in onCreate, so the receiver does not outlive the service.
        unregisterReceiver(smsSentReceiver);
    }

    // Returns the notification
    private Notification getNotification(String header) {
        // Builds the ongoing notification with a fixed title, header as its body text and a tap
        // action that opens MainActivity.
        CharSequence text = "SMS Gateway Running";
        final Intent notificationIntent = new Intent(this, MainActivity.class);
        final PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this)
                .setContentIntent(pendingIntent)
                .setContentTitle(text)
                .setContentText(header)
                .setOngoing(true)
                .setPriority(Notification.PRIORITY_HIGH)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setTicker(text)
                .setWhen(System.currentTimeMillis());

        // Set the Channel ID for Android O.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The id matches the channel created in onCreate; on O and later a notification is
            // posted to that channel.
            builder.setChannelId(CHANNEL_ID); // Channel ID
        }
        return builder.build();
    }

    private Notification getNotification() {
        // The default body is the current date and time in the locale's format, showing when
        // onCreate ran.
        return getNotification(DateFormat.getDateTimeInstance().format(new Date()));
    }

    private void sendSMS(String phoneNumber, String message) {
        // Sends one text and returns at once; the outcome arrives later at smsSentReceiver, unless
        // the send throws, in which case the catch reports the failure directly.
        Log.i(TAG, "sendSMS : " + phoneNumber);
        // Note: Number should be in the format: "+" [country code] [phone number including area code]
        if (!phoneNumber.contains("+")) {
            // Adds a leading plus only when none appears anywhere in the number, e.g. 12345
            // becomes +12345, while a number already containing + is left as is.
            phoneNumber = "+" + phoneNumber;
        }
        broadcastForLogging("Sending SMS to : " + phoneNumber);
        // Swaps the ongoing notification's text for the current recipient.
        mNotificationManager.notify(NOTIFICATION_ID, getNotification("To : " + phoneNumber));
        try {
            Intent sentIntent = new Intent(SMS_SENT_ACTION);
            // Addressing the intent to this package keeps the sent result inside the app and lets
            // the not-exported receiver get it.
            sentIntent.setPackage(getPackageName());
            // Create the sentPendingIntent parameter
            PendingIntent sentPendingIntent = PendingIntent.getBroadcast(getApplicationContext(), 0, sentIntent, 0);
            SmsManager sms = SmsManager.getDefault();
            sms.sendTextMessage(phoneNumber, "+000 00000000", message, sentPendingIntent, null);
        } catch (Exception e) {
            // Covers failures thrown before sending starts, such as an empty number or text, where
            // no sent broadcast follows, so the job is reported as failed here to keep the loop
            // moving.
            String errorMessage = e.getMessage() != null ? e.getMessage() : "Unknown Error";
            Log.e(TAG, errorMessage);
            broadcastForLogging(errorMessage);
            mNotificationManager.notify(NOTIFICATION_ID, getNotification(errorMessage));
            updateSMSStatusAndProceed(false, errorMessage);
        }

    }

    /**
     * Records the outcome of the head job and removes it from smsRequests before the PATCH is
     * queued, so whichever listener fires, the next handleSMSRequests call works on the following
     * job.
     */
    private void updateSMSStatusAndProceed(final boolean result, final String reasonContent) {
        try {
            final JSONObject smsRequest = smsRequests.getJSONObject(0);
            // Remove processed SMS request from the list.
            smsRequests.remove(0);

            broadcastForLogging("Going to update SMS request status");
            // The job's _id is appended to the API base URL from resources, giving base/id.
            String apiEndPoint = getString(R.string.url_sms_api) + "/" + smsRequest.getString("_id");
            JSONObject requestBody = new JSONObject();
            // Success gives a body of sent true plus $inc attemptCount 1; a no-service failure
            // also adds $push failureReasons RESULT_ERROR_NO_SERVICE. The fetch query asks only
            // for jobs whose attemptCount is not 10 or more.
            requestBody.put("sent", result);

            JSONObject incObj = new JSONObject();
            incObj.put("attemptCount", 1);

            requestBody.put("$inc", incObj);

            if (!result) {
                JSONObject reasonObj = new JSONObject();
                reasonObj.put("failureReasons", reasonContent);

                requestBody.put("$push", reasonObj);
            }

            // Add the status update request to the RequestQueue.
            JsonObjectRequest jsObjRequest = new JsonObjectRequest(Request.Method.PATCH, apiEndPoint, requestBody,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            broadcastForLogging("Updated SMS request status");
                            Log.i(TAG, "Response: " + response.toString());
                            //Going to handle next sms request
                            handleSMSRequests();
                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    broadcastForLogging("Error: " + error.toString());
                    error.printStackTrace();
                    //Going to handle next sms request
                    handleSMSRequests();
                }
            }
            ) {
                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    Map<String, String> params = new HashMap<>();
                    // Each request carries the API token from resources as its Authorization
                    // header.
                    params.put("Authorization", getString(R.string.sms_api_token));
                    return params;
                }
            };

            // No caching, no server-error retry and zero retries, so each update goes out exactly
            // once per call.
            jsObjRequest.setShouldRetryServerErrors(false);
            jsObjRequest.setShouldCache(false);
            jsObjRequest.setRetryPolicy(new DefaultRetryPolicy(VOLLEY_REQUEST_TIMEOUT,
                    VOLLEY_RETRY_COUNT, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
            requestQueue.add(jsObjRequest);
        } catch (JSONException ex) {
            // Reached, for example, when smsRequests is already empty; handleSMSRequests then
            // starts a new fetch.
            ex.printStackTrace();
            //Going to handle next sms request
            handleSMSRequests();
        }
    }

    private void handleSMSRequests() {
        // Advances the loop: an empty list fetches at once, otherwise the head job is sent two
        // seconds later on the executor thread and stays in the list until its status update
        // removes it.
        broadcastForLogging("handleSMSRequests: " + smsRequests.length() + " sms requests");
        if (smsRequests.length() == 0) {
            fetchSMSRequests();
        } else {
            try {
                final JSONObject smsRequest = smsRequests.getJSONObject(0);

                // Scheduling on an executor that onDestroy has shut down would throw
                // RejectedExecutionException, so the loop stops here instead.
                if (scheduledExecutorService.isShutdown()) {
                    broadcastForLogging("Terminated; ignoring further requests");
                } else {
                    scheduledExecutorService.schedule(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // A missing to or message field throws into the catch below.
                                sendSMS(smsRequest.getString("to"), smsRequest.getString("message"));
                            } catch (JSONException e) {
                                e.printStackTrace();
                                // Reported failed and removed, so the loop goes on to the next one.
                                updateSMSStatusAndProceed(false, e.getMessage());
                            }
                        }
                    }, 2, TimeUnit.SECONDS);
                }

            } catch (JSONException ex) {
                // If the head entry is not a JSON object, nothing is scheduled, so no further send
                // or fetch starts from this call.
                broadcastForLogging(ex.getMessage());
                ex.printStackTrace();
            }
        }
    }

    private void fetchSMSRequestsAfterDelay(int seconds) {
        // Schedules a single fetch after the given number of seconds: 2 at start-up, 15 after an
        // empty or failed fetch.
        if (scheduledExecutorService.isShutdown()) {
            broadcastForLogging("Terminated; ignoring further fetches");
        } else {
            scheduledExecutorService.schedule(new Runnable() {
                @Override
                public void run() {
                    fetchSMSRequests();
                }
            }, seconds, TimeUnit.SECONDS);
        }
    }

    private void fetchSMSRequests() {
        broadcastForLogging("Going to fetch SMS requests");
        try {

            // Asks for jobs whose to field matches the regex 974, that are not yet sent and whose
            // attemptCount is not 10 or more, returning only createdAt, to and message, newest
            // first, ten at most.
            String apiEndPoint = getString(R.string.url_sms_api) + "?to[$regex]=974" +
                    "&to[$options]=1&" +
                    "sent[$ne]=true&attemptCount[$not][$gte]=10&" +
                    "$select[createdAt]=1&$select[to]=1&$select[message]=1&" +
                    "=&$sort[createdAt]=-1&$limit=10";

            //encoding url
            URL url = new URL(apiEndPoint);
            // The multi-argument URI constructor percent-encodes illegal characters, e.g. a space
            // becomes %20.
            URI uri = new URI(url.getProtocol(), url.getUserInfo(), url.getHost(), url.getPort(), url.getPath(), url.getQuery(), url.getRef());
            // Add the fetch request to the RequestQueue.
            JsonObjectRequest jsObjRequest = new JsonObjectRequest(Request.Method.GET, uri.toURL().toString(), null,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {

                            try {
                                // total is the server's count of matching jobs, while data holds
                                // at most the ten returned; zero means nothing to do, so the next
                                // fetch waits fifteen seconds.
                                int totalRequests = response.getInt("total");
                                broadcastForLogging("Total requests: " + totalRequests);
                                Log.i(TAG, response.toString());
                                if (totalRequests == 0) {
                                    // Schedule a task to fetch SMS requests in fixed seconds
                                    fetchSMSRequestsAfterDelay(15);
                                } else {
                                    // Keeping sms requests globally
                                    smsRequests = response.getJSONArray("data");
                                    // Logs the newest job's creation time; an empty data array or
                                    // a missing createdAt throws here into the catch below, which
                                    // schedules nothing.
                                    broadcastForLogging(smsRequests.getJSONObject(0).getString("createdAt"));
                                    //going to handle the next sms request
                                    handleSMSRequests();
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // Network errors and timeouts repeat the whole fetch after fifteen seconds
                    // rather than through Volley's retry.
                    broadcastForLogging("Error: " + error.toString());
                    error.printStackTrace();
                    // Schedule a task to fetch SMS requests in fixed seconds
                    fetchSMSRequestsAfterDelay(15);
                }
            }
            ) {
                /** Passing some request headers* */
                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    Map<String, String> params = new HashMap<>();
                    params.put("Authorization", getString(R.string.sms_api_token));
                    return params;
                }
            };

            // Same single-attempt policy as the status update.
            jsObjRequest.setShouldRetryServerErrors(false);
            jsObjRequest.setShouldCache(false);
            jsObjRequest.setRetryPolicy(new DefaultRetryPolicy(VOLLEY_REQUEST_TIMEOUT,
                    VOLLEY_RETRY_COUNT, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
            requestQueue.add(jsObjRequest);
        } catch (Exception e) {
            // Catches URL or URI syntax errors while building the address; no request is queued
            // and no further fetch is scheduled.
            broadcastForLogging(e.getMessage());
            e.printStackTrace();
        }
    }

    private void acquireWakeLock() {
        // Creates a partial wake lock tagged with TAG and acquires it with no timeout, so it stays
        // held until releaseWakeLock runs.
        Log.i(TAG, "Acquiring PartialWakeLock");
        try {
            Context context = getApplicationContext();

            // Reference to PowerManager
            PowerManager pm = (PowerManager) context.getSystemService(POWER_SERVICE);

            // Partial WakeLock
            wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TAG);
            wakeLock.acquire();

            if (wakeLock != null && wakeLock.isHeld()) {
                Log.i(TAG, "WakeLock Acquired");
            } else {
                Log.i(TAG, "WakeLock Not Acquired");
            }

        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }

    private void releaseWakeLock() {
        // Releasing a lock that is not held throws, so the isHeld check makes a repeated call, or
        // one after a failed acquire, do nothing.
        if (wakeLock != null && wakeLock.isHeld()) {
            Log.i(TAG, "Releasing WakeLock");
            wakeLock.release();
            Log.i(TAG, "Released WakeLock");
        }
    }

    /**
     * Gives a client in the same process that binds to the service direct access to the service
     * object.
     */
    public class LocalBinder extends Binder {
        SMSService getService() {
            // Return this instance of SMSService so clients can call its methods
            return SMSService.this;
        }
    }
}
