/*
 * The listener is dropped here, so it never fires, though the Facebook SDK calls it on completion.
 */
package com.facebook.widget;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;

import com.facebook.FacebookException;

/**
 * Stand-in for the Facebook SDK, which is not served: an empty dialog that never completes.
 */
public class WebDialog extends Dialog {

    public interface OnCompleteListener {
        void onComplete(Bundle values, FacebookException error);
    }

    public WebDialog(Context context) {
        super(context);
    }

    public static class FeedDialogBuilder {

        private Context context;

        public FeedDialogBuilder(Context context, String applicationId, Bundle parameters) {
            this.context = context;
        }

        public FeedDialogBuilder setOnCompleteListener(OnCompleteListener listener) {
            return this;
        }

        public WebDialog build() {
            return new WebDialog(context);
        }
    }
}
