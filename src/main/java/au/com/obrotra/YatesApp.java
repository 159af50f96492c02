/*
 * Sets up the application at startup. It installs an HTTP response cache and configures the global
 * image loader with placeholders, memory and disk caching, and density-aware decoding. It also
 * keeps a weak reference to whichever BaseActivity registered most recently, so getCurrentActivity
 * returns null when none is registered or that activity has been collected.
 */
package au.com.obrotra;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.net.http.HttpResponseCache;
import android.support.multidex.MultiDexApplication;
import android.util.DisplayMetrics;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.io.File;
import java.lang.ref.WeakReference;

public class YatesApp extends MultiDexApplication
{
    @Override
    public void onCreate()
    {
        System.err.println(new Uri.Builder()
                .appendQueryParameter("test","value")
                .appendQueryParameter("other","otherval").build());
        super.onCreate();
        try
        {
            // 1024 × 1024 × 25 = 26,214,400 bytes. If installation fails, only caching is lost and
            // startup continues.
            HttpResponseCache.install(new File(getCacheDir(), "http"), 1024 * 1024 * 25);
        }
        catch (Exception e)
        {
            System.err.println("Not caching: " + e);
        }

        final BitmapFactory.Options decodingOptions = new BitmapFactory.Options();
        // Images are decoded as if drawn for 160 dpi and scaled to the screen density, so on a 480
        // dpi screen a 100-pixel image decodes to 300 pixels.
        decodingOptions.inDensity = DisplayMetrics.DENSITY_DEFAULT;
        decodingOptions.inTargetDensity = decodingOptions.inScreenDensity = getResources().getDisplayMetrics().densityDpi;

        DisplayImageOptions options = new DisplayImageOptions.Builder()
                .bitmapConfig(Bitmap.Config.RGB_565)
                .cacheInMemory(true)
                .imageScaleType(ImageScaleType.IN_SAMPLE_INT)
                .cacheOnDisk(true)
                .resetViewBeforeLoading(true)
                .showImageOnLoading(R.drawable.image_placeholder)
                .showImageForEmptyUri(R.drawable.image_placeholder)
                .showImageOnFail(R.drawable.image_placeholder)
                .decodingOptions(decodingOptions)
                .build();
        ImageLoaderConfiguration imageLoaderConfiguration = new ImageLoaderConfiguration.Builder(this)
                .defaultDisplayImageOptions(options)
                .imageDownloader(new YatesImageDownloader(this))
                .writeDebugLogs()
                .build();

        ImageLoader.getInstance().init(imageLoaderConfiguration);
    }

    private static WeakReference<BaseActivity> currentActivity = null;

    public static void registerCurrentActivity(BaseActivity activity)
    {
        // The most recent registration replaces any earlier one.
        currentActivity = new WeakReference<>(activity);
    }

    public static void unregisterCurrentActivity(BaseActivity activity)
    {
        // Clears only if this activity is still the registered one, so a late call from an older
        // activity keeps a newer registration.
        if (currentActivity != null && currentActivity.get() == activity)
        {
            currentActivity = null;
        }
    }

    public static BaseActivity getCurrentActivity()
    {
        return currentActivity == null ? null : currentActivity.get();
    }
}
