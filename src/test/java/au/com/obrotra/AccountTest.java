/*
 * Drives the account screens the way a user would: sign-in, sign-up, My Account, log-out and a
 * refused token, each checked against the users the test server keeps. Most tests start
 * HomeActivity through this class's own startHome, open MainActivity with open, and return with
 * backHome. Both helpers drive the home screen's lifecycle through the homeController field, so
 * startHome must run first. Dialog text is read with dialogMessage, and views are found by their
 * shown text with findText.
 */
package au.com.obrotra;

import static au.com.obrotra.AppTestSupport.content;
import static au.com.obrotra.AppTestSupport.settle;
import static au.com.obrotra.AppTestSupport.shownTexts;
import static au.com.obrotra.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.Spinner;
import android.widget.TextView;

import au.com.obrotra.frag.AccountEditCompleteFragment;
import au.com.obrotra.frag.AccountEditFragment;
import au.com.obrotra.frag.LoginFragment;
import au.com.obrotra.frag.NotLoggedInFragment;
import au.com.obrotra.frag.SignUpCompleteFragment;
import au.com.obrotra.frag.SignUpFragment;

import com.google.gson.JsonObject;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class AccountTest
{
    /**
     * Reading AppTestSupport.SERVER makes Java initialise AppTestSupport, whose static block
     * starts the server and sets the garden.api property.
     */
    static
    {
        // The stand-in and the garden.api setting first, before the app's API classes read it.
        AppTestSupport.SERVER.baseUrl();
    }

    /**
     * Set by startHome and used by open and backHome to pause, stop, restart and resume the home
     * screen around each visit to the main screen. JUnit makes a new test instance for each test,
     * so each test gets its own.
     */
    private ActivityController<HomeActivity> homeController;

    @Test
    public void signInFromTheHomePrompt()
    {
        // Registered on the server only; the app holds no token, so home starts signed out.
        AppTestSupport.Account account = AppTestSupport.register("Rosa");
        HomeActivity home = startHome();
        MainActivity main = open(home, home.findViewById(R.id.txt_login_register));
        assertTrue(content(main) instanceof LoginFragment);

        // A wrong password must show the not-recognised dialog and leave the login screen open and
        // signed out.
        logIn(main, account.email, "wrong");
        assertTrue(dialogMessage().contains("not recognised"));
        assertFalse(main.isFinishing() || main.isLoggedIn());
        // The error dialog is closed before the retry, so the latest dialog is no longer this one.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_ok).performClick();

        // The test expects the email to be matched without regard to case. Locale.ROOT keeps the
        // upper-casing the same on any default locale.
        logIn(main, account.email.toUpperCase(Locale.ROOT), account.password);
        backHome(main);
        assertEquals("Welcome Rosa", ((TextView) home.findViewById(R.id.txt_username)).getText().toString());
        assertFalse(home.findViewById(R.id.txt_login_register).isShown());
    }

    /** The device's geocoder, which finds the addresses a test gives it. */
    @Implements(Geocoder.class)
    public static class DeviceGeocoder
    {
        /**
         * Static, so a test sets it before the app asks and every Geocoder instance sees it. Only
         * the sign-up test sets it.
         */
        static List<Address> addresses;

        /**
         * Answers with the list the test set, whatever the coordinates and maxResults, so the
         * fix's coordinates do not choose the postcode.
         */
        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults)
        {
            return addresses;
        }
    }

    @Test
    @Config(shadows = DeviceGeocoder.class)
    public void signUpFindsThePostcodeAndShowsTheMadePassword()
    {
        HomeActivity home = startHome();
        MainActivity main = open(home, home.findViewById(R.id.txt_login_register));
        clickText(main, "Sign up");
        assertTrue(content(main) instanceof SignUpFragment);

        // The GPS provider is enabled before the location button is tapped. The fix is only
        // simulated after the tap, so it reaches whatever listener the tap registered.
        LocationManager lm = (LocationManager) main.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Address address = new Address(Locale.ROOT);
        address.setPostalCode("3121");
        DeviceGeocoder.addresses = Collections.singletonList(address);
        AppTestSupport.click(main, R.id.btn_location);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(-37.82);
        here.setLongitude(145.0);
        shadowOf(lm).simulateLocation(here);
        EditText postcode = main.findViewById(R.id.edit_postcode);
        // The postcode comes from DeviceGeocoder's address, so "3121" proves the fix went through
        // the geocoder.
        waitFor(() -> postcode.getText().toString().equals("3121"));

        // nanoTime keeps the email new on the shared server, so the already-exists refusal tested
        // below cannot hit this sign-up.
        String email = "ivy" + System.nanoTime() + "@garden.example";
        fillSignUp(main, "Ivy", email);
        AppTestSupport.click(main, R.id.chk_terms);
        AppTestSupport.click(main, R.id.btn_register);
        waitFor(() -> content(main) instanceof SignUpCompleteFragment);
        // The server's record of the new user holds the postcode sent and the password the server
        // made. The completion screen must show that password with the email.
        JsonObject made = AppTestSupport.SERVER.state("users").stream()
                .filter(u -> email.equals(u.get("email").getAsString())).findFirst().get();
        assertEquals("3121", made.get("postcode").getAsString());
        assertTrue(shownTexts(content(main).getView()).containsAll(Arrays.asList(email, made.get("password").getAsString())));

        // Signed in: the account screen, from the menu of the same screen, shows the new account.
        navigate(main, "My Account");
        waitFor(() -> content(main) instanceof AccountEditFragment);
        waitFor(() -> shownTexts(content(main).getView()).containsAll(Arrays.asList("Ivy", email)));
    }

    @Test
    public void signUpNeedsTheTermsAndANewEmail()
    {
        AppTestSupport.Account taken = AppTestSupport.register("Sage");
        MainActivity main = AppTestSupport.startMain(SignUpFragment.class);
        fillSignUp(main, "Sage", taken.email);
        // Counted before the click, so the next assertion proves the refused sign-up sent no new
        // user.
        int users = AppTestSupport.SERVER.state("users").size();
        AppTestSupport.click(main, R.id.btn_register);
        // The terms box is still unticked, so the refusal is about the terms even though the email
        // is also taken.
        assertTrue(dialogMessage().contains("terms"));
        assertEquals(users, AppTestSupport.SERVER.state("users").size());
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_ok).performClick();

        AppTestSupport.click(main, R.id.chk_terms);
        AppTestSupport.click(main, R.id.btn_register);
        // Waits, as logIn does, for the activity to report itself enabled before the reply's
        // dialog is read.
        waitFor(main::isEnabled);
        assertTrue(dialogMessage().contains("already exists"));
        assertTrue(content(main) instanceof SignUpFragment);
        assertFalse(main.isLoggedIn());
    }

    @Test
    public void myAccountShowsAndSavesTheServersDetails()
    {
        AppTestSupport.Account account = AppTestSupport.signIn("Fern");
        HomeActivity home = startHome();
        // The latch blocks AsyncTask's serial executor, so the request for the user's details,
        // made when My Account opens, waits behind it.
        CountDownLatch held = AppTestSupport.holdRequests();
        MainActivity main = open(home, findText(home.findViewById(android.R.id.content), "My Account"));
        assertTrue(content(main) instanceof AccountEditFragment);
        // a save before the user's details have come does nothing
        AppTestSupport.click(main, R.id.btn_save);
        // Released only after the early save, so that save ran before any details had arrived.
        held.countDown();
        waitFor(() -> ((EditText) main.findViewById(R.id.edit_email)).getText().length() > 0);
        assertEquals(account.email, ((EditText) main.findViewById(R.id.edit_email)).getText().toString());
        // "2000" and "Temperate" are the postcode and climate AppTestSupport.register sends.
        assertEquals("2000", ((EditText) main.findViewById(R.id.edit_postcode)).getText().toString());
        Spinner climate = main.findViewById(R.id.spin_climate);
        assertEquals("Temperate", climate.getSelectedItem());

        type(main, R.id.edit_postcode, "4000");
        // Item 0 of the climate spinner is expected to be saved as "Cool", as checked below.
        climate.setSelection(0);
        AppTestSupport.click(main, R.id.chk_alert_todo);
        AppTestSupport.click(main, R.id.btn_save);
        waitFor(() -> content(main) instanceof AccountEditCompleteFragment);

        // Read back from the server with the account's own token, not from the app's screen.
        JsonObject me = AppTestSupport.call("GET", "me", account.accessToken, null);
        assertEquals("4000", me.get("postcode").getAsString());
        assertEquals("Cool", me.get("climate").getAsString());
        assertTrue(me.getAsJsonObject("options").get("toDoAlerts").getAsBoolean());
        assertFalse(me.getAsJsonObject("options").get("frostAndDroughtAlerts").getAsBoolean());
    }

    @Test
    public void myAccountFromTheMenuShowsARefusedSave()
    {
        AppTestSupport.Account account = AppTestSupport.signIn("Iris");
        MainActivity main = AppTestSupport.startMain(R.id.nav_item_my_account);
        waitFor(() -> content(main) instanceof AccountEditFragment);
        assertEquals(account.email, ((EditText) main.findViewById(R.id.edit_email)).getText().toString());

        // The address has no "@", so the save should be refused.
        type(main, R.id.edit_email, "iris at home");
        AppTestSupport.click(main, R.id.btn_save);
        waitFor(main::isEnabled);
        assertTrue(dialogMessage().contains("valid email"));
        assertTrue(content(main) instanceof AccountEditFragment);
        // The server still holds the old email, so nothing was saved.
        assertEquals(account.email, AppTestSupport.call("GET", "me", account.accessToken, null).get("email").getAsString());
    }

    @Test
    public void logOutAfterConfirmingShowsThePromptAgain()
    {
        AppTestSupport.signIn("Basil");
        HomeActivity home = startHome();
        MainActivity main = open(home, findText(home.findViewById(android.R.id.content), "My Account"));
        waitFor(() -> ((EditText) main.findViewById(R.id.edit_email)).getText().length() > 0);

        AppTestSupport.click(main, R.id.btn_logout);
        // Cancel must leave the app signed in with the main screen open.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_cancel).performClick();
        settle();
        // True only while the main screen is not finishing and is still signed in.
        assertFalse(main.isFinishing() || !main.isLoggedIn());

        AppTestSupport.click(main, R.id.btn_logout);
        assertTrue(dialogMessage().contains("Logout"));
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_ok).performClick();
        backHome(main);
        assertTrue(home.findViewById(R.id.txt_login_register).isShown());
        assertFalse(home.findViewById(R.id.txt_username).isShown());
        assertFalse(home.isLoggedIn());
        // A sign-out of the user's own gives no "another device" message.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void gardenTrackerSignedOutOffersSignInAndSignUp()
    {
        HomeActivity home = startHome();
        MainActivity main = open(home, findText(home.findViewById(android.R.id.content), "Garden Tracker"));
        assertTrue(content(main) instanceof NotLoggedInFragment);
        // The first two shown texts must be this array's strings, in order.
        String[] mustLogIn = main.getResources().getStringArray(R.array.must_log_in_my_garden);
        assertEquals(Arrays.asList(mustLogIn), shownTexts(content(main).getView()).subList(0, 2));

        clickText(main, "Sign in");
        assertTrue(content(main) instanceof LoginFragment);
        // Back returns from the login screen to the signed-out prompt, where Sign up is then
        // tapped.
        main.onBackPressed();
        settle();
        clickText(main, "Sign up");
        assertTrue(content(main) instanceof SignUpFragment);
    }

    @Test
    public void refusedTokenSignsOutAndHomeSaysSo() throws Exception
    {
        AppTestSupport.Account account = AppTestSupport.signIn("Holly");
        // Signing in elsewhere gives the account a new token, so the app's token is refused.
        HttpURLConnection conn = (HttpURLConnection) new URL(AppTestSupport.SERVER.baseUrl() + "me").openConnection();
        conn.setRequestProperty("YATESAPP-EMAIL", account.email);
        conn.setRequestProperty("YATESAPP-PASSWORD", account.password);
        assertEquals(200, conn.getResponseCode());

        HomeActivity home = startHome();
        // Home still shows the user, because the old token and user are in the preferences. The
        // refusal only comes when My Account asks the server.
        assertTrue(home.findViewById(R.id.txt_username).isShown());
        MainActivity main = open(home, findText(home.findViewById(android.R.id.content), "My Account"));
        backHome(main);
        assertFalse(home.isLoggedIn());
        assertTrue(home.findViewById(R.id.txt_login_register).isShown());
        assertTrue(dialogMessage().contains("signed in on another device"));
    }

    /**
     * Unlike AppTestSupport.startHome, keeps the controller for open and backHome.
     */
    private HomeActivity startHome()
    {
        homeController = Robolectric.buildActivity(HomeActivity.class, new Intent(Intent.ACTION_MAIN)).setup();
        settle();
        return homeController.get();
    }

    /** Taps a home view that opens the main screen, and follows it there. */
    private MainActivity open(HomeActivity home, View button)
    {
        button.performClick();
        settle();
        homeController.pause();
        MainActivity main = AppTestSupport.followStarted(home, MainActivity.class);
        homeController.stop();
        return main;
    }

    /** Waits for the main screen to finish and returns to home with its result. */
    private void backHome(MainActivity main)
    {
        waitFor(main::isFinishing);
        Intent request = new Intent(main.getIntent());
        homeController.restart().start();
        shadowOf(homeController.get()).receiveResult(request, shadowOf(main).getResultCode(), shadowOf(main).getResultIntent());
        homeController.resume();
        settle();
    }

    /**
     * The terms box is left unticked; each test ticks it itself.
     */
    private static void fillSignUp(MainActivity main, String firstName, String email)
    {
        type(main, R.id.edit_first_name, firstName);
        type(main, R.id.edit_last_name, "Green");
        type(main, R.id.edit_email, email);
    }

    /**
     * Returns only once the activity reports itself enabled, so a dialog or finish that follows
     * can be checked.
     */
    private void logIn(MainActivity main, String email, String password)
    {
        type(main, R.id.edit_email, email);
        type(main, R.id.edit_password, password);
        AppTestSupport.click(main, R.id.btn_login);
        waitFor(main::isEnabled);
    }

    private static void type(BaseActivity activity, int id, String text)
    {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /**
     * Waits until the latest dialog is showing. It reads the view with id txt_message, so that
     * dialog's layout must have one.
     */
    private static String dialogMessage()
    {
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.txt_message)).getText().toString();
    }

    /** Opens the sliding menu and taps one of its items. */
    private static void navigate(MainActivity main, String item)
    {
        findText(main.findViewById(R.id.header), "Menu").performClick();
        View row = findText(main.findViewById(R.id.nav_lists), item);
        while (!(row.getParent() instanceof ExpandableListView))
        {
            row = (View) row.getParent();
        }
        ExpandableListView list = (ExpandableListView) row.getParent();
        list.performItemClick(row, list.getPositionForView(row), row.getId());
        settle();
    }

    private static void clickText(MainActivity main, String text)
    {
        findText(content(main).getView(), text).performClick();
        settle();
    }

    /**
     * Depth-first and in child order. It returns the first shown TextView whose whole text equals
     * the given one. A miss inside a subtree returns null so the search goes on. The
     * AssertionError is raised only when the search began at the root view; a search begun lower
     * down returns null.
     */
    private static View findText(View view, String text)
    {
        if (view.isShown() && view instanceof TextView && text.equals(((TextView) view).getText().toString()))
        {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
        {
            View found = findText(((ViewGroup) view).getChildAt(i), text);
            if (found != null)
            {
                return found;
            }
        }
        return view == view.getRootView() ? fail(text) : null;
    }

    /**
     * Declared to return View so it can sit in findText's conditional expression, but it always
     * throws.
     */
    private static View fail(String text)
    {
        throw new AssertionError("no view showing " + text);
    }
}
