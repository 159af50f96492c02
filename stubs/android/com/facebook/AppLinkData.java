package com.facebook;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;

/**
 * Stand-in for the Facebook SDK, which is not served: reads the App Links data of the launching
 * intent (the "al_applink_data" bundle extra and its "target_url").
 */
public class AppLinkData {

    private final Uri targetUri;

    private AppLinkData(Uri targetUri) {
        this.targetUri = targetUri;
    }

    /** Returns null when the intent carries no App Links target. */
    public static AppLinkData createFromActivity(Activity activity) {
        Bundle data = activity.getIntent().getBundleExtra("al_applink_data");
        String target = data == null ? null : data.getString("target_url");
        return target == null ? null : new AppLinkData(Uri.parse(target));
    }

    public Uri getTargetUri() {
        return targetUri;
    }
}
