/*
 * Exercises the app's push messaging under Robolectric, from GCM registration through to the
 * dialogs and notifications that incoming messages produce. deliver imitates the push service: it
 * broadcasts a GCM intent, takes the service intent that the broadcast starts, and runs GCMService
 * on it directly, because Robolectric records started services instead of running them. The
 * registration tests poll the server for the device row. The message tests read the latest alert
 * dialog or the first posted notification. One test swaps the garden.api system property and
 * restores it before the registration is retried.
 */
package au.com.obrotra;

import static au.com.obrotra.AppTestSupport.settle;
import static au.com.obrotra.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog;

import android.app.AlertDialog;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import au.com.obrotra.frag.PlotDetailFragment;

import com.google.android.gcm.GCMRegistrar;
import com.google.gson.JsonObject;
import com.selveto.gcm.GCMService;

import java.io.IOException;
import java.net.ServerSocket;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PushTest
{
    private final Application app = RuntimeEnvironment.getApplication();

    /** Broadcasts a GCM intent as the push service does, then runs the app's service on the intent that starts it. */
    private void deliver(String action, String key, String value, String payload)
    {
        // Cleared first so that the next started service is the one this broadcast starts, and not
        // a leftover such as the REGISTER intent from starting home.
        shadowOf(app).clearStartedServices();
        app.sendBroadcast(new Intent(action).addCategory(app.getPackageName()).putExtra(key, value).putExtra("payload", payload));
        // Runs the pending broadcast so that its receiver has started the service before it is
        // read.
        settle();
        Intent started = shadowOf(app).getNextStartedService();
        // The service is built with, and handed, the same intent that started it, so
        // onHandleIntent runs on the test thread.
        Robolectric.buildService(GCMService.class, started).create().get().onHandleIntent(started);
        // Lets anything the handler posted, such as a dialog or a notification, appear before the
        // caller asserts.
        settle();
    }

    private void push(String message, String payload)
    {
        deliver("com.google.android.c2dm.intent.RECEIVE", "message", message, payload);
    }

    private HomeActivity openNotification()
    {
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Unwraps the first notification's PendingIntent to the intent it would send, so a
        // notification must already be posted.
        Intent intent = shadowOf(shadowOf(manager).getAllNotifications().get(0).contentIntent).getSavedIntent();
        assertEquals(HomeActivity.class.getName(), intent.getComponent().getClassName());
        // Starting home with that intent plays the tap on the notification.
        return AppTestSupport.startHome(intent);
    }

    private static String shownMessage()
    {
        // Callers must have a dialog showing, and this reads the message of the newest one.
        return shadowOf(getLatestAlertDialog()).getMessage().toString();
    }

    @Test
    public void signedInHomeRegistersAndTheTokenReachesTheServer()
    {
        AppTestSupport.signIn("Ivy");
        AppTestSupport.startHome();
        // Starting home while signed in must start a REGISTER service intent that carries the
        // app's sender id.
        Intent register = shadowOf(app).getNextStartedService();
        assertEquals("com.google.android.c2dm.intent.REGISTER", register.getAction());
        assertEquals("482913056", register.getStringExtra("sender"));

        deliver("com.google.android.c2dm.intent.REGISTRATION", "registration_id", "token-ivy", null);
        String device = GCMService.getUniqueDeviceId(app);
        // Polled because sending the token to the server finishes on another thread. Both the
        // registrar's flag and a device row with this token and this device's id must appear.
        waitFor(() -> GCMRegistrar.isRegisteredOnServer(app) && AppTestSupport.SERVER.state("devices").stream()
                .anyMatch(d -> d.get("token").getAsString().equals("token-ivy") && d.get("deviceId").getAsString().equals(device)));
    }

    private static boolean registering(Thread thread)
    {
        // A thread counts as registering while any of its stack frames is in registerWithServer.
        return Arrays.stream(thread.getStackTrace()).anyMatch(frame -> frame.getMethodName().equals("registerWithServer"));
    }

    @Test
    public void aRegistrationTheServerRefusedIsTriedAgainOnTheNextStart() throws IOException
    {
        AppTestSupport.signIn("Rowan");
        AppTestSupport.startHome();
        // Saved so that the finally block can put it back.
        String server = System.getProperty("garden.api");
        // Port 0 picks a free port. Closing the socket at once leaves nothing listening there, so
        // the registration attempt is refused.
        try (ServerSocket closed = new ServerSocket(0))
        {
            System.setProperty("garden.api", "http://127.0.0.1:" + closed.getLocalPort() + "/api/");
        }
        Thread task;
        try
        {
            deliver("com.google.android.c2dm.intent.REGISTRATION", "registration_id", "token-rowan", null);
            // The first attempt is refused; the wait before the next one is cut short, and the registration gives up.
            waitFor(() -> Thread.getAllStackTraces().keySet().stream()
                    .anyMatch(t -> registering(t) && t.getState() == Thread.State.TIMED_WAITING));
            task = Thread.getAllStackTraces().keySet().stream().filter(PushTest::registering).findFirst().get();
        }
        finally
        {
            // Restored before the task is interrupted, so that the next start sends its
            // registration to the test server.
            System.setProperty("garden.api", server);
        }
        task.interrupt();
        // Waits until the thread has left RegisterTask, so the registrar's flag is read only after
        // the task has ended.
        waitFor(() -> Arrays.stream(task.getStackTrace()).noneMatch(frame -> frame.getClassName().endsWith("RegisterTask")));
        assertFalse(GCMRegistrar.isRegisteredOnServer(app));

        // The next start retries with the saved token-rowan, and the retry must reach the server.
        AppTestSupport.startHome();
        waitFor(() -> GCMRegistrar.isRegisteredOnServer(app) && AppTestSupport.SERVER.state("devices").stream()
                .anyMatch(d -> d.get("token").getAsString().equals("token-rowan")));
    }

    @Test
    public void messagesShowTheirDialogsInTheOpenActivity()
    {
        HomeActivity home = AppTestSupport.startHome();
        // Type 1 shows just the message. Type 2 also carries a url, which the positive button
        // opens from home.
        push("Frost tonight", "{\"type\":1}");
        assertEquals("Frost tonight", shownMessage());
        push("New seeds in store", "{\"type\":2,\"url\":\"https://www.garden.example/news\"}");
        assertEquals("New seeds in store", shownMessage());
        getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
        assertEquals("https://www.garden.example/news", shadowOf(home).getNextStartedActivity().getDataString());
    }

    @Test
    public void withNoActivityOpenAMessageBecomesANotificationThatOpensIt()
    {
        // The activity is set up, paused and stopped, so no activity is in front when the message
        // arrives.
        Robolectric.buildActivity(HomeActivity.class).setup().pause().stop();
        push("Frost tonight", "{\"type\":1}");
        assertNull(getLatestAlertDialog());
        openNotification();
        assertEquals("Frost tonight", shownMessage());
    }

    @Test
    public void aPlotMessageOpensThePlotAndShowsTheNotificationsText()
    {
        JsonObject plot = new JsonObject();
        plot.addProperty("name", "Back bed");
        // The plot is made through the API as the signed-in user. The server is then seeded with a
        // notification for it, and that notification's id goes into the detail path.
        int plotId = AppTestSupport.call("POST", "plots", AppTestSupport.signIn("Basil").accessToken, plot).get("id").getAsInt();
        int id = AppTestSupport.SERVER.addNotification(plotId, "Time to water the back bed");

        AppTestSupport.startHome();
        push("Your plot needs you", "{\"type\":3,\"plotId\":" + plotId + ",\"detail\":\"/api/notifications/" + id + "\"}");
        // Even with home open, a type 3 message shows no dialog and becomes a notification.
        assertNull(getLatestAlertDialog());
        MainActivity main = AppTestSupport.followStarted(openNotification(), MainActivity.class);
        // Polled because the plot screen and the notification's text arrive asynchronously.
        waitFor(() -> AppTestSupport.content(main) instanceof PlotDetailFragment && getLatestAlertDialog() != null);
        assertTrue(AppTestSupport.shownTexts(AppTestSupport.content(main).getView()).contains("Back bed"));
        assertEquals("Time to water the back bed", shownMessage());
    }
}
