package au.com.obrotra;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.TextView;

import au.com.obrotra.api.SelvetoAPI;
import au.com.obrotra.standin.GardenApiStandIn;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

import org.apache.commons.io.IOUtils;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/**
 * Shared setup of the app's tests: one stand-in server for the run, the garden.api setting pointing at it, and
 * the steps that drive the app as a user would.
 */
public final class AppTestSupport
{
    /**
     * One server serves the whole run. Its state carries from test to test, which is why accounts
     * get unique emails.
     */
    public static final GardenApiStandIn SERVER = GardenApiStandIn.start();

    static
    {
        // Set when this class is first loaded. That must happen before the app's API classes read
        // garden.api.
        System.setProperty("garden.api", SERVER.baseUrl());
    }

    private AppTestSupport()
    {
    }

    /** Runs the main looper, with its clock, until the condition holds; background requests finish meanwhile. */
    public static void waitFor(BooleanSupplier condition)
    {
        // Ten seconds of real time, not looper time.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean())
        {
            if (System.currentTimeMillis() > end)
            {
                throw new AssertionError("timed out");
            }
            // Each round moves the looper's clock by 100 ms, so delayed work on the main thread
            // runs as well.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            // A real sleep gives background threads time to finish their requests.
            SystemClock.sleep(10);
        }
    }

    /** Holds the requests queued after this on AsyncTask's serial executor until the latch is counted down. */
    public static CountDownLatch holdRequests()
    {
        CountDownLatch held = new CountDownLatch(1);
        // AsyncTask.execute uses the serial executor, so this blocking task holds up every task
        // queued after it. Work on other executors is not held.
        AsyncTask.execute(() ->
        {
            try
            {
                held.await();
            }
            catch (InterruptedException e)
            {
                // Restores the interrupt flag so the thread's owner still sees it.
                Thread.currentThread().interrupt();
            }
        });
        return held;
    }

    /** Lets animations and posted work run for a second of the looper's clock. */
    public static void settle()
    {
        // This advances looper time only, with no real wait.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    public static HomeActivity startHome()
    {
        return startHome(new Intent(Intent.ACTION_MAIN));
    }

    public static HomeActivity startHome(Intent intent)
    {
        // setup takes the activity through create, start and resume.
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, intent).setup().get();
        settle();
        return home;
    }

    /** Starts the main screen the way HomeActivity does, with a fragment class. */
    public static MainActivity startMain(Class<? extends Fragment> fragmentClass)
    {
        Intent intent = new Intent().putExtra("frag_class", fragmentClass.getName());
        return startMain(intent);
    }

    /** Starts the main screen the way HomeActivity does, with a nav id. */
    public static MainActivity startMain(int navId)
    {
        return startMain(new Intent().putExtra("nav_id", navId));
    }

    public static MainActivity startMain(Intent intent)
    {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        settle();
        return controller.get();
    }

    /** The activity that the given one started last, built and resumed, or null. */
    @SuppressWarnings("unchecked")
    public static <A extends BaseActivity> A followStarted(BaseActivity from, Class<A> type)
    {
        // getNextStartedActivity consumes the intent it returns, so each started activity is
        // followed only once.
        Intent next = shadowOf(from).getNextStartedActivity();
        if (next == null)
        {
            return null;
        }
        A activity = Robolectric.buildActivity(type, next).setup().get();
        settle();
        return activity;
    }

    public static Fragment content(MainActivity activity)
    {
        // R.id.content is the app's own container, not android.R.id.content.
        return activity.getSupportFragmentManager().findFragmentById(R.id.content);
    }

    /** The text of every shown TextView under the view, in layout order. */
    public static List<String> shownTexts(View view)
    {
        List<String> texts = new ArrayList<>();
        collect(view, texts);
        return texts;
    }

    private static void collect(View view, List<String> texts)
    {
        // isShown also checks ancestors, so a hidden parent hides every text under it.
        if (!view.isShown())
        {
            return;
        }
        // Empty texts are left out.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
        {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup)
        {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++)
            {
                collect(group.getChildAt(i), texts);
            }
        }
    }

    public static void click(BaseActivity activity, int id)
    {
        View view = activity.findViewById(id);
        if (view == null)
        {
            // Names the missing id, instead of failing later on a null view.
            throw new AssertionError("no view " + activity.getResources().getResourceEntryName(id));
        }
        view.performClick();
        settle();
    }

    /** The shown dialog's window, or null. */
    public static View dialog()
    {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // A dialog that was shown and then closed counts as none.
        return dialog != null && dialog.isShowing() ? dialog.getWindow().getDecorView() : null;
    }

    /** Clicks the view of the shown dialog. */
    public static void press(int id)
    {
        dialog().findViewById(id).performClick();
        settle();
    }

    /** Taps the row of the list (or expandable list) that shows the text, scrolling to the list's end when it is not in sight. */
    public static void tapRow(AbsListView list, String text)
    {
        // Only the rows in view are searched, and then, after one scroll to the end, the last
        // rows. Rows between the two are never searched.
        for (int tries = 0; tries < 2; tries++)
        {
            for (int i = 0; i < list.getChildCount(); i++)
            {
                View row = list.getChildAt(i);
                if (shownTexts(row).contains(text))
                {
                    int position = list.getPositionForView(row);
                    // The item id comes from the adapter, so listeners get the same id as from a
                    // real tap.
                    list.performItemClick(row, position, list.getItemIdAtPosition(position));
                    settle();
                    return;
                }
            }
            list.setSelection(list.getCount() - 1);
            settle();
        }
        throw new AssertionError("no row " + text + " in " + shownTexts(list));
    }

    /** An account made on the stand-in: its email, the password the server made, and its token. */
    public static class Account
    {
        public String email;
        public String password;
        public String accessToken;
    }

    private static int accounts;

    /** Registers a new account with the stand-in, as sign-up does. */
    public static Account register(String firstName)
    {
        JsonObject user = new JsonObject();
        Account account = new Account();
        account.email = firstName.toLowerCase() + (++accounts) + "@garden.example";
        user.addProperty("firstname", firstName);
        user.addProperty("lastname", "Gardener");
        user.addProperty("email", account.email);
        user.addProperty("postcode", "2000");
        user.addProperty("climate", "Temperate");
        JsonObject reply = call("POST", "users", null, user);
        // The server makes the password and the token and returns them in the reply.
        account.password = reply.get("password").getAsString();
        account.accessToken = reply.get("accessToken").getAsString();
        return account;
    }

    /** Registers a new account and stores it in the app's preferences as sign-in does. */
    public static Account signIn(String firstName)
    {
        Account account = register(firstName);
        String user = call("GET", "me", account.accessToken, null).toString();
        Context context = RuntimeEnvironment.getApplication();
        // The user passes through SelvetoAPI.User, so the stored text has that class's form rather
        // than the raw reply.
        context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE).edit()
                .putString("YATESAPP-ACCESSTOKEN", account.accessToken)
                .putString("user", new Gson().fromJson(user, SelvetoAPI.User.class).toString())
                .commit();
        return account;
    }

    /** One call to the stand-in outside the app, for a test's own setup; the reply's JSON object. */
    public static JsonObject call(String method, String path, String accessToken, JsonObject body)
    {
        try
        {
            HttpURLConnection conn = (HttpURLConnection) new URL(SERVER.baseUrl() + path).openConnection();
            conn.setRequestMethod(method);
            if (accessToken != null)
            {
                // Sent only when given, since register calls without a token.
                conn.setRequestProperty("YATESAPP-ACCESSTOKEN", accessToken);
            }
            if (body != null)
            {
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/json");
                try (OutputStream out = conn.getOutputStream())
                {
                    out.write(body.toString().getBytes(StandardCharsets.UTF_8));
                }
            }
            // Any status other than 200 fails the test with the method, path and code.
            if (conn.getResponseCode() != 200)
            {
                throw new AssertionError(method + " " + path + ": " + conn.getResponseCode());
            }
            return new Gson().fromJson(IOUtils.toString(conn.getInputStream(), StandardCharsets.UTF_8), JsonObject.class);
        }
        catch (IOException e)
        {
            // I/O errors fail the test too, rather than being declared.
            throw new AssertionError(e);
        }
    }
}
