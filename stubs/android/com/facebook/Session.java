package com.facebook;

import android.app.Activity;
import android.support.v4.app.Fragment;

/**
 * Stand-in for the Facebook SDK, which is not served: there is never an active session, and
 * opening one does nothing, so the callback is not called.
 */
public class Session {

    public interface StatusCallback {
        void call(Session session, SessionState state, Exception exception);
    }

    public static Session getActiveSession() {
        return null;
    }

    /**
     * Opens nothing, unlike the SDK's.
     */
    public static Session openActiveSession(Activity activity, Fragment fragment, boolean allowLoginUI, StatusCallback callback) {
        return null;
    }

    public boolean isClosed() {
        return true;
    }
}
