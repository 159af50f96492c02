package android.support.customtabs;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;

/**
 * Stand-in for the Custom Tabs support library, which is not served: the page opens through a
 * plain ACTION_VIEW intent, and the toolbar options are ignored.
 */
public class CustomTabsIntent {

    public final Intent intent = new Intent(Intent.ACTION_VIEW);

    public void launchUrl(Context context, Uri url) {
        intent.setData(url);
        context.startActivity(intent);
    }

    /**
     * Setters add no intent extras here, unlike the library's.
     */
    public static class Builder {

        public Builder setShowTitle(boolean showTitle) {
            return this;
        }

        public Builder setToolbarColor(int color) {
            return this;
        }

        public Builder setCloseButtonIcon(Bitmap icon) {
            return this;
        }

        public CustomTabsIntent build() {
            return new CustomTabsIntent();
        }
    }
}
