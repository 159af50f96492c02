/*
 * Runs the home screen: it shows a greeting or a login/register prompt, animates its header and
 * two button rows in on each resume, and animates them out before opening any destination. Every
 * show method ends in launch, which passes the destination to MainActivity as intent extras.
 * onCreate also starts a background version check and stores any Facebook app link as a pending
 * action. Pending actions (the link, or a sign-out message set by onActivityResult) run once at
 * the end of the next entrance animation, and onResume clears both afterwards.
 */
package au.com.obrotra;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewPropertyAnimator;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.TextView;

import au.com.obrotra.api.JsonAPI;
import au.com.obrotra.api.SelvetoAPI;
import au.com.obrotra.dialog.MessageDialog;
import au.com.obrotra.frag.AccountEditFragment;
import au.com.obrotra.frag.BaseFragment;
import au.com.obrotra.frag.FindRetailerFragment;
import au.com.obrotra.frag.LoginFragment;
import au.com.obrotra.frag.PlantInfoFragment;
import au.com.obrotra.frag.ProblemSolverFragment;
import au.com.obrotra.frag.ShoppingListFragment;
import au.com.obrotra.frag.WebFragment;
import au.com.obrotra.frag.WhatToGrowFragment;

import com.facebook.AppLinkData;
import com.google.gson.Gson;
import com.selveto.gcm.GCMService;

import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;

import org.apache.commons.io.IOUtils;

public class HomeActivity extends BaseActivity
{
    /**
     * Opens the app link's target in a web fragment; set only in onCreate and run at the end of
     * the first entrance animation.
     */
    private Runnable onFacebookLink;
    /**
     * Set when the launched screen returns RESULT_OK; dropped unshown if a link action is pending
     * on the same resume, because only one action can run.
     */
    private Runnable onForcedLogout;
    private TextView txtUsername;
    private TextView txtLoginRegister;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_home);

        // Holds this activity only weakly, so a response that arrives after the activity is gone
        // or finishing shows nothing.
        new VersionEnforcerTask(this).execute();

        prefs = getSharedPreferences(getPackageName(), MODE_PRIVATE);

        // The link is not opened straight away; it waits until the buttons have animated in, then
        // goes through the normal launch path.
        AppLinkData appLinkData = AppLinkData.createFromActivity(this);
        if (appLinkData != null)
        {
            onFacebookLink = () -> launch(WebFragment.class, null, appLinkData.getTargetUri().toString());
        }


        txtUsername = (TextView) findViewById(R.id.txt_username);
        txtLoginRegister = (TextView) findViewById(R.id.txt_login_register);

        // Pixel distance a pressed button is pushed down.
        buttonOffset = getResources().getDimensionPixelOffset(R.dimen.button_offset_dy);
        initButtons(R.id.buttons_row1);
        initButtons(R.id.buttons_row2);

    }

    /**
     * Read from a dimension resource in onCreate and used only by onButtonTouch.
     */
    private int buttonOffset;

    /**
     * Only direct children of the row get the listener; views nested deeper get no press effect.
     */
    private void initButtons(int rowid)
    {
        ViewGroup buttonRow = (ViewGroup) findViewById(rowid);
        for (int i = 0; i < buttonRow.getChildCount(); i++)
        {
            View childAt = buttonRow.getChildAt(i);
            childAt.setOnTouchListener(this::onButtonTouch);
        }
    }

    /**
     * Always returns false so the touch is not consumed and the button's own onClick (one of the
     * show methods) still fires; this only adds the pushed-in look.
     */
    private boolean onButtonTouch(View view, MotionEvent ev)
    {
        switch (ev.getAction())
        {
            case MotionEvent.ACTION_DOWN:
                view.setTranslationY(buttonOffset);
                view.setActivated(true);
                return false;
            // CANCEL is handled like UP so a gesture that leaves the button still restores its
            // position and state.
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                view.setTranslationY(0);
                view.setActivated(false);
                return false;
        }

        return false;
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        final SelvetoAPI.User userInfo = getUserInfo();
        // The greeting needs both the login flag and stored user info; if either is missing the
        // login/register prompt is shown instead.
        if (isLoggedIn() && userInfo != null)
        {
            // Push registration is repeated on every resume while logged in.
            GCMService.registerForGCM(this);
            txtUsername.setText(getString(R.string.welcome, userInfo.firstname));

            txtUsername.setVisibility(View.VISIBLE);
            txtLoginRegister.setVisibility(View.GONE);

        }
        else
        {
            txtUsername.setVisibility(View.GONE);
            txtLoginRegister.setVisibility(View.VISIBLE);

        }
        // If both pending actions are set, the link action wins and the sign-out message is lost,
        // since both are cleared right after.
        animate(true, onFacebookLink == null ? onForcedLogout : onFacebookLink);
        onForcedLogout = null;
        onFacebookLink = null;
    }

    /**
     * On the way in, the rows start half a screen height lower and the header half a screen
     * higher; on the way out they move back to those offsets. Only the last row carries the end
     * callback, which works because all three use the same duration and no delay.
     */
    private void animate(boolean in, Runnable onEnd)
    {
        animate(in, R.id.buttons_row1, 0, 0.5f, 0, null);
        animate(in, R.id.header, 0, -0.5f, 0.00f, null);
        animate(in, R.id.buttons_row2, 0, 0.5f, 0, onEnd);
    }

    /**
     * With in=true the view is first placed at the offset and made fully transparent, then
     * animated to rest. With in=false it moves from where it is to the offset while fading out.
     * Offsets are fractions of screen size: pixFracY -0.5 on a 1920-pixel-tall screen gives y =
     * -960. Start delay is delayFrac × ANIM_TIME.
     */
    @Override
    protected ViewPropertyAnimator animate(boolean in, int id, float pixFracX, float pixFracY, float delayFrac, final Runnable end)
    {
        final View v = findViewById(id);
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        float x = pixFracX * metrics.widthPixels;
        float y = pixFracY * metrics.heightPixels;
        if (in)
        {
            v.setTranslationX(x);
            v.setTranslationY(y);
            v.setAlpha(0.0f);
        }

        final ViewPropertyAnimator animator = v.animate()
                .translationX(in ? 0 : x)
                .translationY(in ? 0 : y)
                .alpha(in ? 1.0f : 0.0f)
                .setStartDelay((int) (ANIM_TIME * delayFrac))
                .setDuration(ANIM_TIME)
                .setInterpolator(in ? new DecelerateInterpolator() : new AccelerateInterpolator());

        // View.animate() returns the same animator every time for a given view, so the listener
        // removes itself. Without that, later animations of this view would run end again. The
        // runnable is posted to the view rather than run inside the animator callback.
        if (end != null)
        {
            System.err.println("ADDING RUNNABLE LISTENER");
            animator.setListener(new AnimatorListenerAdapter()
            {
                @Override
                public void onAnimationEnd(Animator animation)
                {
                    animator.setListener(null);
                    System.err.println("TRIGGERING RUNNABLE LISTENER");
                    v.post(end);
                }
            });
        }
        return animator;
    }

    public void showProblemSolver(View view)
    {
        launch(ProblemSolverFragment.class);
    }

    public void showLogin(View view)
    {
        launch(LoginFragment.class);
    }

    /**
     * The choice depends on login state at the moment of the tap.
     */
    public void showMyAccount(View view)
    {
        launch(isLoggedIn() ? AccountEditFragment.class : LoginFragment.class);

    }

    public void showShoppingList(View view)
    {
        launch(ShoppingListFragment.class);
    }

    public void showRetailers(View view)
    {
        launch(FindRetailerFragment.class);
    }

    public void showPlantInfo(View view)
    {
        launch(PlantInfoFragment.class);
    }

    public void showWhatToGrow(View view)
    {
        launch(WhatToGrowFragment.class);
    }

    /**
     * The tracker and forum are passed as navigation ids, not fragment classes, so MainActivity
     * decides how to load them.
     */
    public void showGardenTracker(View view)
    {
        launch(R.id.nav_item_garden_tracker);
    }

    private void launch(Class<? extends BaseFragment> fragmentClass)
    {
        launch(fragmentClass, null, null);
    }

    private void launch(int navId)
    {
        launch(null, navId, null);
    }

    /**
     * Only one destination extra is set, and a fragment class takes precedence over navId. The
     * activity starts only when the exit animation ends, with the system transition turned off
     * because the views have already animated out.
     */
    private void launch(Class<? extends BaseFragment> fragmentClass, Integer navId, final Serializable params)
    {
        final Intent intent = new Intent(this, MainActivity.class);
        if (fragmentClass != null)
        {
            intent.putExtra("frag_class", fragmentClass.getName());
        }
        else if (navId != null)
        {
            intent.putExtra("nav_id", navId);
        }
        if (params != null)
        {
            intent.putExtra("params", params);
        }
        animate(false, () -> {
            startActivityForResult(intent, 0);
            overridePendingTransition(0, 0);
        });
    }

    public void showGardenForum(View view)
    {
        launch(R.id.nav_item_garden_forum);
    }

    /**
     * The return transition is also turned off because onResume animates the views back in. A
     * RESULT_OK result queues the signed-in-elsewhere message for the next onResume.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        overridePendingTransition(0, 0);
        if (resultCode == RESULT_OK)
        {
            onForcedLogout = ()-> MessageDialog.show(this, "You are currently signed in on another device. Please sign in again on this device.", getString(R.string.app_name));
        }
    }

    /**
     * Reads the user agent, fallback store URI and activity reference in the constructor, on the
     * UI thread, so doInBackground touches no activity state.
     */
    private static class VersionEnforcerTask extends AsyncTask<Void, Void, VersionResponse>
    {
        private String userAgent;
        private Uri playStoreUri;
        private WeakReference<HomeActivity> activityRef;

        VersionEnforcerTask(HomeActivity activity)
        {
            this.userAgent = JsonAPI.getUserAgent(activity);
            // Fallback target when the response gives no URL: the store listing for this package.
            this.playStoreUri = Uri.parse("market://details?id=" + activity.getPackageName());
            this.activityRef = new WeakReference<>(activity);
        }

        @Override
        protected VersionResponse doInBackground(Void... voids)
        {
            try
            {
                // The base URL can be overridden by a system property; "version" is appended
                // directly, so the base must end with a slash. A non-200 body is read from the
                // error stream and parsed the same way.
                HttpURLConnection conn = (HttpURLConnection) new URL(System.getProperty("garden.api", "https://mobileapi.gardenco.example/api/") + "version").openConnection();
                conn.addRequestProperty("User-Agent", userAgent);
                conn.setUseCaches(false);
                String data = IOUtils.toString(conn.getResponseCode() == 200 ? conn.getInputStream() : conn.getErrorStream());
                // Any network or parsing failure is printed and returns null, which onPostExecute
                // treats as no update.
                return new Gson().fromJson(data, VersionResponse.class);
            } catch (Exception e)
            {
                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPostExecute(VersionResponse versionResponse)
        {
            final HomeActivity activity = activityRef.get();
            // The dialog appears only if there is a parsed response flagged hasNewVersion and the
            // activity still exists and is not finishing.
            if (versionResponse != null && versionResponse.hasNewVersion && activity != null && !activity.isFinishing())
            {
                String title = activity.getString(R.string.app_full_name);
                // An empty or missing url or message falls back to the store URI and a default
                // text built from the app's full name.
                Uri uri = TextUtils.isEmpty(versionResponse.url) ? playStoreUri : Uri.parse(versionResponse.url);
                String message = TextUtils.isEmpty(versionResponse.message) ? "A new version of the " + title + " App is available" : versionResponse.message;
                AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                        .setTitle(title)
                        .setMessage(message)
                        .setNegativeButton("Later", null)
                        .setPositiveButton("Update", (dialog, which) -> {
                                    // Update opens the chosen URI with ACTION_VIEW; Later only
                                    // closes the dialog.
                                    activity.startActivity(new Intent(Intent.ACTION_VIEW, uri));
                                }
                        );
                builder.create().show();
            }
        }
    }

    /**
     * The Gson target. Field names must match the JSON keys, and missing keys leave false or null,
     * which means no dialog.
     */
    private class VersionResponse
    {
        boolean hasNewVersion;
        String message;
        String url;
    }
}
