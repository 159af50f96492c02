/*
 * Robolectric tests of the home screen and of the main screen it opens. The tests tap home
 * buttons, sliding-menu items and help dialogs, and check which screen each opens, signed in or
 * out. They also cover the version-check dialog and app links. The shared test server's newest
 * version is cleared after each test, so a later test sees no update.
 */
package au.com.obrotra;

import static au.com.obrotra.AppTestSupport.content;
import static au.com.obrotra.AppTestSupport.settle;
import static au.com.obrotra.AppTestSupport.startHome;
import static au.com.obrotra.AppTestSupport.startMain;
import static au.com.obrotra.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.TextView;

import au.com.obrotra.frag.AccountEditFragment;
import au.com.obrotra.frag.FindRetailerFragment;
import au.com.obrotra.frag.GardenForumLandingFragment;
import au.com.obrotra.frag.LoginFragment;
import au.com.obrotra.frag.MyGardenFragment;
import au.com.obrotra.frag.NotLoggedInFragment;
import au.com.obrotra.frag.PlantInfoFragment;
import au.com.obrotra.frag.ProblemSolverFragment;
import au.com.obrotra.frag.ShoppingListFragment;
import au.com.obrotra.frag.WebFragment;
import au.com.obrotra.frag.WhatToGrowFragment;
import au.com.obrotra.frag.WhatToGrowResultsFragment;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/**
 * SCREENS[i] pairs with home button i (row 1 holds indexes 0 to 3, row 2 holds 4 to 7) and with
 * menu list i + 1, because menu list 0 is Home.
 */
@RunWith(RobolectricTestRunner.class)
public class HomeTest
{
    /** Signed out: the screens of the home buttons, and of the menu's items after Home. */
    private static final Class<?>[] SCREENS = {WhatToGrowFragment.class, PlantInfoFragment.class, ProblemSolverFragment.class,
            GardenForumLandingFragment.class, NotLoggedInFragment.class, FindRetailerFragment.class, ShoppingListFragment.class,
            LoginFragment.class};

    /**
     * SERVER is static and outlives each test, so a version set by one test would reach the next
     * test's version check.
     */
    @After
    public void forgetNewestVersion()
    {
        AppTestSupport.SERVER.setNewestVersion(null, null, null);
    }

    /** Waits for a new content that is the screen, or whose parent screen (its target) is. */
    private static void waitForScreen(MainActivity main, Fragment before, Class<?> screen)
    {
        // When before is null, the first test only needs some content; because && stops on a
        // missing content, getTargetFragment is never called on null.
        waitFor(() -> content(main) != before && (screen.isInstance(content(main)) || screen.isInstance(content(main).getTargetFragment())));
    }

    /**
     * Home starts MainActivity instead of switching screens itself, so the wait runs on the
     * activity built from the recorded start intent.
     */
    private static void tap(HomeActivity home, int row, int index, Class<?> screen)
    {
        ((ViewGroup) home.findViewById(row)).getChildAt(index).performClick();
        settle();
        waitForScreen(AppTestSupport.followStarted(home, MainActivity.class), null, screen);
    }

    @Test
    public void eachHomeButtonOpensItsScreen()
    {
        HomeActivity home = startHome();
        // Opening home signed out starts no service.
        assertNull(shadowOf(home.getApplication()).getNextStartedService());
        for (int i = 0; i < 8; i++)
        {
            // Buttons are read row by row; for example i = 5 gives row 2, child 1, and waits for
            // SCREENS[5], FindRetailerFragment.
            tap(home, i < 4 ? R.id.buttons_row1 : R.id.buttons_row2, i % 4, SCREENS[i]);
        }
    }

    @Test
    public void signedInHomeWelcomesTheUserAndOpensTheirScreens()
    {
        AppTestSupport.signIn("Rosa");
        HomeActivity home = startHome();
        assertEquals("[Garden Guide Australia, Welcome Rosa]", AppTestSupport.shownTexts(home.findViewById(R.id.header)).toString());
        // Signed in, row 2's first button opens MyGardenFragment instead of SCREENS[4],
        // NotLoggedInFragment.
        tap(home, R.id.buttons_row2, 0, MyGardenFragment.class);
        // Signed in, row 2's last button opens AccountEditFragment instead of LoginFragment.
        tap(home, R.id.buttons_row2, 3, AccountEditFragment.class);
    }

    @Test
    public void theMenuTogglesAndEachItemOpensItsScreen()
    {
        MainActivity main = startMain(ShoppingListFragment.class);
        // The menu button is the header's first child, and each click flips the sliding menu
        // between shown and hidden.
        View menuButton = ((ViewGroup) main.findViewById(R.id.header)).getChildAt(0);
        menuButton.performClick();
        assertTrue(main.slidingMenu.isMenuShowing());
        menuButton.performClick();
        assertFalse(main.slidingMenu.isMenuShowing());

        ViewGroup lists = main.findViewById(R.id.nav_lists);
        // Lists run from 8 down to 0, so Home (list 0), which finishes MainActivity, is tapped
        // last; for example, i = 1 taps list 1 and expects SCREENS[0], WhatToGrowFragment.
        for (int i = SCREENS.length; i >= 0; i--)
        {
            menuButton.performClick();
            // Taken before the tap so the wait needs a new content, not the one already shown.
            Fragment before = content(main);
            ExpandableListView list = (ExpandableListView) lists.getChildAt(i);
            // Each list's first item at position 0 is tapped.
            list.performItemClick(list.getChildAt(0), 0, 0);
            settle();
            if (i > 0)
            {
                waitForScreen(main, before, SCREENS[i - 1]);
                // Choosing an item also closes the menu that was opened for it.
                assertFalse(main.slidingMenu.isMenuShowing());
            }
        }
        assertTrue(main.isFinishing());
    }

    /** Home's version dialog once the check, before ours on the serial executor, has answered: its message and what Update opens. */
    private static String versionCheck()
    {
        // Cleared so a dialog left from an earlier call is not read as this check's answer.
        ShadowAlertDialog.reset();
        HomeActivity home = startHome();
        AtomicBoolean done = new AtomicBoolean();
        // Queued after home's own check on the same executor, so done only turns true once that
        // check has run.
        AsyncTask.execute(() -> done.set(true));
        waitFor(done::get);
        settle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // No dialog means the server's version gave no update offer.
        if (dialog == null)
        {
            return null;
        }
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
        return shadowOf(dialog).getMessage() + " > " + shadowOf(home).getNextStartedActivity().getDataString();
    }

    @Test
    public void aNewerVersionOffersTheUpdate()
    {
        AppTestSupport.SERVER.setNewestVersion("1.0", "https://www.garden.example/app", "Old news");
        // Version "1.0" brings no dialog, while "1.1" and "2" below do.
        assertNull(versionCheck());
        AppTestSupport.SERVER.setNewestVersion("1.1", "https://www.garden.example/app", "Version 1.1 is out");
        assertEquals("Version 1.1 is out > https://www.garden.example/app", versionCheck());
        // With no link and no message, the dialog falls back to a default text and a market link
        // for the app's package.
        AppTestSupport.SERVER.setNewestVersion("2", null, null);
        assertEquals("A new version of the Garden Guide Australia App is available > market://details?id=au.com.obrotra", versionCheck());

        // none once the user has left home before the check answers
        ShadowAlertDialog.reset();
        // The latch holds server answers until countDown, so back is pressed while the check is
        // still waiting.
        CountDownLatch held = AppTestSupport.holdRequests();
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
        home.onBackPressed();
        held.countDown();
        AtomicBoolean done = new AtomicBoolean();
        AsyncTask.execute(() -> done.set(true));
        waitFor(done::get);
        settle();
        assertTrue(home.isFinishing());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void anAppLinkOpensItsTargetInTheWebScreen()
    {
        Bundle appLink = new Bundle();
        appLink.putString("target_url", "https://www.garden.example/offers");
        // The link's extras carry the real target in al_applink_data, which differs from the
        // intent's own URI.
        HomeActivity home = startHome(new Intent(Intent.ACTION_VIEW, Uri.parse("https://garden.example/link")).putExtra("al_applink_data", appLink));
        MainActivity main = AppTestSupport.followStarted(home, MainActivity.class);
        assertTrue(content(main) instanceof WebFragment);
        // The web screen loads target_url, not the link's URI.
        assertEquals("https://www.garden.example/offers", shadowOf((WebView) main.findViewById(R.id.web)).getLastLoadedUrl());
    }

    @Test
    public void helpShowsOncePerScreenUntilDontShowIsTicked()
    {
        // Opening the screen shows its help dialog at once.
        MainActivity main = startMain(WhatToGrowFragment.class);
        Dialog help = ShadowDialog.getLatestDialog();
        help.findViewById(R.id.btn_close).performClick();
        ((EditText) main.findViewById(R.id.edit_name)).setText("sweet");
        AppTestSupport.click(main, R.id.btn_search_by_name);
        waitFor(() -> content(main) instanceof WhatToGrowResultsFragment);
        main.onBackPressed();
        waitFor(() -> content(main) instanceof WhatToGrowFragment);
        settle();
        // The same latest dialog means returning from the results shows no new help.
        assertSame(help, ShadowDialog.getLatestDialog());

        startMain(WhatToGrowFragment.class);
        // A fresh MainActivity shows the help again, since it was closed without ticking
        // don't-show.
        help = ShadowDialog.getLatestDialog();
        help.findViewById(R.id.chk_dont_show).performClick();
        help.findViewById(R.id.btn_ok).performClick();
        startMain(WhatToGrowFragment.class);
        // No newer dialog appears once don't-show was ticked before OK.
        assertSame(help, ShadowDialog.getLatestDialog());
    }

    @Test
    public void theTwoButtonHelpRunsItsActionOnOkOnly()
    {
        AppTestSupport.signIn("Fern");
        // One pass cancels the help and one confirms it, each starting from a fresh MainActivity.
        for (int button : new int[] {R.id.btn_cancel, R.id.btn_ok_with_cancel})
        {
            MainActivity main = startMain(R.id.nav_item_garden_tracker);
            waitFor(() -> content(main) instanceof MyGardenFragment);
            Dialog help = ShadowDialog.getLatestDialog();
            assertEquals("Yes, create a new plot", ((TextView) help.findViewById(R.id.btn_ok_with_cancel)).getText().toString());
            // This help shows the two-button layout, so the single OK button stays hidden.
            assertFalse(help.findViewById(R.id.btn_ok).isShown());
            help.findViewById(button).performClick();
            settle();
            assertFalse(help.isShowing());
            // Only OK runs the action, which opens a dialog with a plot-name field; after Cancel,
            // the latest dialog has no such field.
            assertEquals(button == R.id.btn_ok_with_cancel, ShadowDialog.getLatestDialog().findViewById(R.id.edit_plot_name) != null);
        }
    }
}
