/*
 * Registers the device for GCM push messages, reports its token to the app's backend, and turns
 * incoming messages into either an in-app display or a status-bar notification. registerForGCM
 * starts the flow: a device without a registration id asks GCM for one and receives it in
 * onRegistered, while a device already holding an id posts it only if the registrar's
 * registered-on-server flag is false. Both routes run RegisterTask, which posts off the main
 * thread with retries and stores the outcome in that flag. The sender id and API URL come from
 * meta-data declared on this service in the manifest.
 */
package com.selveto.gcm;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.telephony.TelephonyManager;
import android.util.Log;

import au.com.obrotra.BaseActivity;
import au.com.obrotra.HomeActivity;
import au.com.obrotra.YatesApp;
import au.com.obrotra.api.JsonAPI;
import au.com.obrotra.frag.PlotNotificationFragment;

import com.google.android.gcm.GCMBaseIntentService;
import com.google.android.gcm.GCMRegistrar;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

import org.apache.commons.io.IOUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class GCMService extends GCMBaseIntentService {

    private static final String TAG = "GCMService";

    private static final Random random = new Random();
    /**
     * With 5 attempts there are at most 4 sleeps between them.
     */
    private static final int MAX_ATTEMPTS = 5;
    /**
     * Base delay before the first retry; a random 0 to 999 ms is added once per registerWithServer
     * call.
     */
    private static final int BACKOFF_MILLI_SECONDS = 2000;

    public static void registerForGCM(Activity context) {
        GCMRegistrar.checkDevice(context);
        GCMRegistrar.checkManifest(context);
        final String regId = GCMRegistrar.getRegistrationId(context);
        // An empty id means GCM has no registration yet; the id arrives later through
        // onRegistered.
        if (regId.equals("")) {
            try {
                GCMRegistrar.register(context, getMetaData(context, "gcm_sender_id"));
            } catch (Throwable e) {
                e.printStackTrace();
            }
        } else {
            // Skips the post when the flag RegisterTask sets says the backend already has this id.
            if (!GCMRegistrar.isRegisteredOnServer(context)) {
                new RegisterTask(context, regId, getUniqueDeviceId(context)).execute();
            }
        }
    }

    public static void unregisterForGCM(Context context) {
        if (GCMRegistrar.isRegistered(context)) {
            // Clearing the flag first means the next registration posts its token to the backend
            // again.
            GCMRegistrar.setRegisteredOnServer(context, false);
            GCMRegistrar.unregister(context);
        }
    }

    private static String getMetaData(Context context, String key) {
        try {
            // Reads the meta-data entries declared on the GCMService component, not those on the
            // application.
            ComponentName cn = new ComponentName(context, GCMService.class);
            ServiceInfo serviceInfo = context.getPackageManager().getServiceInfo(cn, PackageManager.GET_META_DATA);
            System.err.println("GCM MD=" + serviceInfo.metaData.keySet());
            for (String k : serviceInfo.metaData.keySet()) {
                System.err.println("GCM\t" + k + "=" + serviceInfo.metaData.get(k));
            }
            // A missing key, like a failed package lookup, yields null.
            if (serviceInfo.metaData.containsKey(key)) {
                return serviceInfo.metaData.get(key).toString();
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Method called on device registered
     **/
    @Override
    protected void onRegistered(Context context, String registrationId) {
        Log.i(TAG, "Device registered: regId = " + registrationId);
        // A fresh id has never been posted, so it is sent right away on a background thread.
        new RegisterTask(context, registrationId, getUniqueDeviceId(context)).execute();
    }

    private static class RegisterTask extends AsyncTask<Void, Void, Void> {

        /**
         * Held for the whole post, which with retries can take tens of seconds.
         */
        private Context context;
        private String regId;
        private String deviceId;

        private RegisterTask(Context context, String regId, String deviceId) {
            this.context = context;
            this.regId = regId;
            this.deviceId = deviceId;
            System.err.println("GCM REG ID: " + regId);
            System.err.println("GCM DEV ID: " + deviceId);
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                // The server flag follows the result, so a failed registration is tried again on
                // the next start.
                boolean registered = registerWithServer(context, regId, deviceId);
                System.err.println("GCM REG? " + registered);
                GCMRegistrar.setRegisteredOnServer(context, registered);
            } catch (Exception e) {
                e.printStackTrace();
                // On any unexpected failure GCM unregistration is requested, so a later
                // registerForGCM asks GCM for a new id.
                GCMRegistrar.unregister(context);
            }
            return null;
        }
    }

    @Override
    protected String[] getSenderIds(Context context) {
        // GCM gets a single sender id, the same meta-data value registerForGCM uses.
        return new String[]{getMetaData(context, "gcm_sender_id")};
    }

    /**
     * Method called on device unregistered
     */
    @Override
    protected void onUnregistered(Context context, String registrationId) {
    }

    /**
     * Method called on Receiving a new message
     */
    @Override
    protected void onMessage(Context context, Intent intent) {
        Log.i(TAG, "Received message");
        Bundle b = intent.getExtras();
        final String msg = b.getString("message");
        final String payload = b.getString("payload");

        // With an activity on screen every type except 3 is shown in-app with the full extras;
        // otherwise a notification is posted. A payload that is not valid JSON is logged and the
        // message dropped.
        BaseActivity ca = YatesApp.getCurrentActivity();
        try {
            JSONObject p = new JSONObject(payload);
            // optInt yields 0 when type is absent or not numeric.
            final int type = p.optInt("type");
            if (ca != null && type != 3) { // type 3 always goes to a plot notification
                ca.showPushMessage(b);
            } else {
                generateNotification(context, msg, payload, type);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Method called on receiving a deleted message
     */
    @Override
    protected void onDeletedMessages(Context context, int total) {
        Log.i(TAG, "Received deleted messages notification");
    }

    /**
     * Method called on Error
     */
    @Override
    public void onError(Context context, String errorId) {
        Log.i(TAG, "Received error: " + errorId);
    }

    @Override
    protected boolean onRecoverableError(Context context, String errorId) {
        Log.i(TAG, "Received recoverable error: " + errorId);
        return super.onRecoverableError(context, errorId);
    }

    /**
     * Issues a notification to inform the user that server has sent a message.
     */
    private static void generateNotification(Context context, String message, String payload, int type) {
        ApplicationInfo appInfo = context.getApplicationInfo();
        int icon = appInfo.icon;
        CharSequence appName = appInfo.loadLabel(context.getPackageManager());
        long when = System.currentTimeMillis();
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // NEW_TASK is needed to start an activity from a service context; CLEAR_TOP closes any
        // activities above an existing HomeActivity.
        Intent notificationIntent = new Intent(context, HomeActivity.class).putExtra("message", message).putExtra("payload", payload)
                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        if (type == 3)
            notificationIntent.putExtra("frag_class", PlotNotificationFragment.class.getName());
        // The message's hash is the request code, so different texts get separate PendingIntents,
        // while FLAG_UPDATE_CURRENT refreshes the extras of one that already matches.
        PendingIntent intent = PendingIntent.getActivity(context, message.hashCode(), notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        Notification notification = new NotificationCompat.Builder(context).setSmallIcon(icon).setContentText(message).setContentTitle(appName)
                .setWhen(when).setContentIntent(intent).build();
        notification.flags |= Notification.FLAG_AUTO_CANCEL;
        // The fixed id 0 makes each new notification replace the one still shown, and auto-cancel
        // removes it when tapped.
        notificationManager.notify(0, notification);
    }

    private static boolean registerWithServer(Context context, String regId, String deviceId) {

        Map<String, String> params = new HashMap<String, String>();
        params.put("token", regId);

        // Delays double after each failure: with a random part of 500 the sleeps are 2500, 5000,
        // 10000 and 20000 ms, 37.5 s in all before giving up.
        long backoff = BACKOFF_MILLI_SECONDS + random.nextInt(1000);
        // A garden.api system property, with "devices" appended, takes precedence over the api_url
        // meta-data.
        String apiUrl = System.getProperty("garden.api") != null ? System.getProperty("garden.api") + "devices" : getMetaData(context, "api_url");

        for (int i = 1; i <= MAX_ATTEMPTS; i++) {
            try {
                post(context, apiUrl, deviceId, regId);
                // Sets the flag here as well; RegisterTask then sets it again from the returned
                // true.
                GCMRegistrar.setRegisteredOnServer(context, true);
                return true;
            } catch (Exception e) {
                e.printStackTrace();
                // retry on any error
                if (i == MAX_ATTEMPTS) {
                    // give up after the last attempt
                    break;
                }
                try {
                    Thread.sleep(backoff);
                } catch (InterruptedException e1) {
                    // Interrupted - exit.
                    Thread.currentThread().interrupt();
                    // An interrupt ends the retries at once and restores the thread's interrupt
                    // status for the caller.
                    return false;
                }
                // increase backoff exponentially
                backoff *= 2;
            }
        }
        return false;
    }

    private static void post(Context context, String endpoint, String deviceId, String regId) throws IOException, JSONException {
        URL url;
        try {
            url = new URL(endpoint);
        } catch (MalformedURLException e) {
            // Unchecked here, but registerWithServer catches every Exception, so a bad URL counts
            // as one more failed attempt.
            throw new IllegalArgumentException("invalid url: " + endpoint);
        }
        JSONObject j = new JSONObject();
        j.put("token", regId);
        String jstr = j.toString();
        System.err.println("GCM PAYLOAD: " + jstr);
        // getBytes uses the platform default charset, UTF-8 on Android, which matches the
        // Content-Type header.
        final byte[] body = jstr.getBytes();
        // Create the connection
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) url.openConnection();
            conn.setRequestProperty("User-Agent", JsonAPI.getUserAgent(context));
            conn.setDoOutput(true);
            conn.setUseCaches(false);
            // Fixed-length streaming needs the exact byte count, which is why the body is encoded
            // before connecting.
            conn.setFixedLengthStreamingMode(body.length);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("YATESAPP-DEVICE-ID", deviceId);
            conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            OutputStream out = conn.getOutputStream();
            out.write(body);
            out.flush();
            int status = conn.getResponseCode();
            // Only 200 counts as success; any other status, even another 2xx, is logged with the
            // error body and thrown as IOException so the caller retries.
            if (status != 200) {
                System.err.println("GCM RESPONSE MESSAGE: " + status + " " + conn.getResponseMessage());
                System.err.println("GCM RESPONSE CONTENT: " + IOUtils.toString(conn.getErrorStream()));
                throw new IOException("Post failed with error code " + status);
            }
        } finally {
            if (conn != null) {
                // Runs after success and failure alike.
                conn.disconnect();
            }
        }
    }

    /**
     * Hashes the Wi-Fi MAC, the telephony device id and ANDROID_ID into a name-based (MD5, version
     * 3) UUID, so the same inputs always give the same id. The list's string form, such as "[mac,
     * imei, androidId]", is what gets hashed, with any null written as "null".
     */
    public static String getUniqueDeviceId(Context context) {
        ArrayList<String> lst = new ArrayList<String>();
        WifiManager mgr = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        WifiInfo wi = mgr.getConnectionInfo();
        lst.add(wi == null ? null : wi.getMacAddress());
        TelephonyManager tMgr = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // getDeviceId needs the READ_PHONE_STATE permission.
        lst.add(tMgr.getDeviceId());
        String deviceId = android.provider.Settings.Secure.getString(context.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
        lst.add(deviceId);
        return UUID.nameUUIDFromBytes(lst.toString().getBytes()).toString();
    }

}
