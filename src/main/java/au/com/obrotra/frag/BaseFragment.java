/*
 * Base for the app's screens: a list fragment whose own layout, optional list header and footer
 * are inflated into a shared list frame. It keeps one Serializable argument of type T in the
 * arguments bundle, read and replaced through getArgs and setArgs. The default onResponse stores
 * an API reply there and shows this fragment, so a fragment can be passed straight to an API call
 * as its response handler. It also holds helpers for the activity's APIs and preferences, entrance
 * and exit animations, a run-once task after resume, analytics screen views, and sharing to
 * Facebook, Twitter and Pinterest.
 */
package au.com.obrotra.frag;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ListFragment;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewPropertyAnimator;
import android.view.animation.DecelerateInterpolator;
import android.widget.ListAdapter;
import android.widget.ListView;

import au.com.obrotra.BaseActivity;
import au.com.obrotra.MainActivity;
import au.com.obrotra.R;
import au.com.obrotra.api.JsonAPI;
import au.com.obrotra.api.RedAntAPI;
import au.com.obrotra.api.SelvetoAPI;
import au.com.obrotra.widget.SmartAdapter;

import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.widget.WebDialog;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.analytics.tracking.android.Tracker;

import java.io.Serializable;
import java.lang.reflect.Array;
import java.net.URLEncoder;

public abstract class BaseFragment<T extends Serializable> extends ListFragment implements
        JsonAPI.ResponseHandler<T> {

    /**
     * Base duration in milliseconds for animate; start delays are given as fractions of it.
     */
    protected static final int ANIM_TIME = 400;

    private int layoutId;
    private Handler handler;
    private Runnable onShow;
    private int headerLayoutId;
    private int footerLayoutId;
    private Runnable fbRunnable;

    protected BaseFragment(int layoutId) {
        this(layoutId, 0, 0);
    }

    protected BaseFragment(int layoutId, int headerLayoutId) {
        this(layoutId, headerLayoutId, 0);
    }

    protected BaseFragment(int layoutId, int headerLayoutId, int footerLayoutId) {
        this.layoutId = layoutId;
        this.headerLayoutId = headerLayoutId;
        this.footerLayoutId = footerLayoutId;
        this.handler = new Handler();
        // Creating the arguments bundle here means it exists before the fragment is attached.
        // Later setArgs calls then only change that bundle and never call setArguments again.
        setArgs(null);
    }

    public T getArgs() {
        Bundle args = getArguments();
        T params = null;
        if (args != null) {
            Object value = args.getSerializable("params");
            // When the stored array's component type is a supertype of the class setArgs recorded,
            // a new array of that class is built and filled element by element. For example, an
            // Object[3] recorded as Retailer becomes a Retailer[3], so the unchecked cast to T
            // yields the array type callers expect. An array already of the recorded type also
            // passes the check and is simply copied.
            if (value != null && value.getClass().isArray()) {
                Class componentType = value.getClass().getComponentType();
                Class argClass = (Class) args.getSerializable("params_array_class");
                if (argClass != null && componentType.isAssignableFrom(argClass)) {
                    int size = Array.getLength(value);
                    Object result = Array.newInstance(argClass, size);
                    for (int i = 0; i < size; i++) {
                        Array.set(result, i, Array.get(value, i));
                    }
                    value = result;
                }
            }
            // The cast is unchecked, so a value of the wrong type fails only where the caller uses
            // it as T.
            params = (T) value;
        }
        return params;
    }

    /**
     * Null clears the argument. Arrays also record their component type under a second key for
     * getArgs; other values remove that key so a stale class is not applied. Returns this for
     * chaining.
     */
    public BaseFragment<T> setArgs(T params) {
        Bundle args = getArguments();
        if (args == null) {
            args = new Bundle();
            setArguments(args);
        }
        args.putSerializable("params", params);
        if (params != null && params.getClass().isArray()) {
            args.putSerializable("params_array_class", params.getClass().getComponentType());
        } else {
            args.remove("params_array_class");
        }
        return this;
    }

    protected RedAntAPI redant() {
        return getBaseActivity().getRedAntAPI();
    }

    protected SelvetoAPI selveto() {
        return getBaseActivity().getSelvetoAPI();
    }

    protected SharedPreferences prefs() {
        return getBaseActivity().getPrefs();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup view = (ViewGroup) inflater.inflate(R.layout.frag_base_list, container, false);
        ListView lv = (ListView) view.findViewById(android.R.id.list);
        // With scrolling allowed, the subclass layout goes into the holder with id
        // android.R.id.empty rather than android.R.id.content.
        ViewGroup contentHolder = (ViewGroup) view.findViewById(isScrollingAllowed() ? android.R.id.empty : android.R.id.content);
        setListAdapter(null);
        if (layoutId != 0) {
            inflater.inflate(layoutId, contentHolder);
        }
        if (headerLayoutId != 0) {
            // Header and footer are added as non-selectable rows before onViewCreated sets the
            // adapter.
            lv.addHeaderView(inflater.inflate(headerLayoutId, lv, false), null, false);
        }
        if (footerLayoutId != 0) {
            lv.addFooterView(inflater.inflate(footerLayoutId, lv, false), null, false);
        }
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The adapter comes from the subclass hook, which returns null by default and leaves the
        // list without an adapter.
        setListAdapter(createListAdapter(getBaseActivity()));
    }

    protected BaseActivity getBaseActivity() {
        return (BaseActivity) getActivity();
    }

    protected MainActivity getMainActivity() {
        return (MainActivity) getActivity();
    }

    public void runOnShow(Runnable runnable) {
        this.onShow = runnable;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (onShow != null) {
            // Posted rather than run directly, so it runs after onResume returns. Clearing it
            // means it runs only on the first resume after runOnShow.
            handler.post(onShow);
            onShow = null;
        }
        // Each resume sets the banner from the subclass answer, which is false by default.
        getBaseActivity().setPlantFileBannerVisible(shouldShowPlantFileBanner());
        animateIn();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Tracker tracker = EasyTracker.getInstance(getActivity());
        // Reports a screen view named after the concrete fragment class.
        tracker.set("&cd", getClass().getName());
        tracker.send(MapBuilder.createAppView().build());
    }

    /**
     * Animate a view by a fraction of the size of the screen.
     *
     * @param animIn   Whether we are animating in.
     * @param id       The view to animate.
     * @param x        The offset as a fraction of the screen width.
     * @param y        The offset as a fraction of the screen height.
     * @param scaleX   The x scale away from the resting state.
     * @param scaleY   The y scale away from the resting state.
     * @param delay    The start delay as a fraction of ANIM_TIME.
     * @return The animator, or null if the view wasn't found.
     */
    protected ViewPropertyAnimator animate(boolean animIn, int id, float x, float y, float scaleX, float scaleY,
                                        float delay) {
        // Example: x = 0.5 on a 1080-pixel-wide screen gives w = 540, and delay = 0.5 gives a 200
        // ms start delay. Animating in, the view is first moved, scaled and made transparent, then
        // animates to its resting state. Animating out, it animates from where it is to that
        // offset, that scale and zero alpha. getView() must be non-null.
        DisplayMetrics dm = getResources().getDisplayMetrics();
        float w = x * dm.widthPixels;
        float h = y * dm.heightPixels;
        View view = getView().findViewById(id);
        if (view == null) {
            return null;
        }
        if (animIn) {
            view.setTranslationX(w);
            view.setTranslationY(h);
            view.setScaleX(scaleX);
            view.setScaleY(scaleY);
            view.setAlpha(0);
        }
        return view.animate()
                .translationX(animIn ? 0 : w)
                .translationY(animIn ? 0 : h)
                .scaleX(animIn ? 1 : scaleX)
                .scaleY(animIn ? 1 : scaleY)
                .alpha(animIn ? 1 : 0)
                .setStartDelay((int) (delay * ANIM_TIME))
                .setDuration(ANIM_TIME)
                .setInterpolator(new DecelerateInterpolator());
    }

    @Override
    public void onResponse(BaseActivity activity, T response, Throwable error) {
        // The response is stored even when the call failed. The fragment is shown only when
        // handleError does not take the error.
        setArgs(response);
        if (!handleError(activity, error)) {
            activity.showFragment(activity.getWindow().getDecorView(), this);
        }
    }

    protected ListAdapter createListAdapter(BaseActivity activity) {
        return null;
    }

    /**
     * Create a list adapter to display an array of items of a particular class.
     */
    protected <X> SmartAdapter<X> createListAdapter(BaseActivity activity, X[] items, int layout, Object ... map) {
        return createListAdapter(activity, items, new int[] { layout }, map);
    }

    protected <X> SmartAdapter<X> createListAdapter(BaseActivity activity, X[] items, int[] layoutIds, Object ... map) {
        return SmartAdapter.create(activity, items, layoutIds, map);
    }

    /**
     * Delegates to the activity. Callers in these files go on only when this returns false.
     */
    protected boolean handleError(BaseActivity activity, Throwable error) {
        return activity.handleError(error);
    }

    public void onGetItemView(View view, Object item) {
    }

    public ViewPropertyAnimator animateIn() {
        // By default, do nothing.
        return null;
    }

    public ViewPropertyAnimator animateOut() {
        // By default, do nothing.
        return null;
    }

    public boolean shouldShowPlantFileBanner() {
        return false;
    }

    public boolean isScrollingAllowed() {
        return true;
    }

    /**
     * Hook for showing a tab; does nothing by default.
     */
    public void showTab(int tabId) {
    }

    protected void postToFacebook(String message, String description, String link) {
        // Kept in a field so the session callback can run it after login. It clears the field
        // first, so it runs at most once even if the callback fires again.
        fbRunnable = () -> {
            fbRunnable = null;

            Bundle params = new Bundle();
            params.putString("link", link);
            params.putString("description", description);
            params.putString("name", message);

            WebDialog.FeedDialogBuilder builder = new WebDialog.FeedDialogBuilder(
                    getActivity(),
                    getString(R.string.fb_api_key),
                    params);
            // Completion errors are only printed; nothing is shown to the user.
            builder.setOnCompleteListener((values, error) -> {
                if (error != null) {
                    error.printStackTrace();
                }
            });

            WebDialog dialog = builder.build();
            dialog.setCanceledOnTouchOutside(false);
            dialog.show();
        };

        // Open a session first if there is no usable one.
        Session session = Session.getActiveSession();
        // With no session, or a closed one, a new session is opened and the post runs from the
        // callback once the state is opened. A login that never opens never posts.
        if (session == null || session.isClosed()) {
            Session.openActiveSession(getActivity(), this, true, new Session.StatusCallback() {
                @Override
                public void call(Session session, SessionState state, Exception exception) {
                    if (state.isOpened() && fbRunnable != null) {
                        fbRunnable.run();
                    }
                }
            });
        } else {
            // Just keep going.
            fbRunnable.run();
        }
    }

    protected void postToTwitter(String message, String description, String link) {
        // The link and description are URL-encoded into the tweet intent's query and opened by
        // whatever app handles the view intent.
        Uri uri = Uri.parse("https://twitter.com/intent/tweet?url=" + URLEncoder.encode(link) + "&text=" + URLEncoder.encode(description));
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        startActivity(intent);
    }

    protected void postToPinterest(String message, String description, String link) {
        // Same as the tweet intent, with the link and description URL-encoded into the pin-create
        // query.
        Uri uri = Uri.parse("https://pinterest.com/pin/create/button/"
                + "?url=" + URLEncoder.encode(link)
                + "&description=" + URLEncoder.encode(description));
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        startActivity(intent);
    }

}
