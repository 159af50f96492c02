/*
 * Points the GCM library's broadcast receiver at GCMService, which then handles every incoming GCM
 * intent.
 */
package com.selveto.gcm;

import android.content.Context;

import com.google.android.gcm.GCMBroadcastReceiver;

public class GCMReceiver extends GCMBroadcastReceiver {
    @Override
    protected String getGCMIntentServiceClassName(Context context) {
        return GCMService.class.getName();
    }
}
