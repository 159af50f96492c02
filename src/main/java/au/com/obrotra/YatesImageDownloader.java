/*
 * Turns image URIs that are site-relative paths or host names without a scheme into http URLs
 * under a fixed host and fetches them from the network; any other unrecognised URI goes to the
 * base class.
 */
package au.com.obrotra;

import android.content.Context;
import android.util.Log;

import com.nostra13.universalimageloader.core.download.BaseImageDownloader;

import java.io.IOException;
import java.io.InputStream;

public class YatesImageDownloader extends BaseImageDownloader
{
    /**
     * @param context Application context
     */
    YatesImageDownloader(Context context)
    {
        super(context);
    }

    @Override
    protected InputStream getStreamFromOtherSource(String imageUri, Object extra) throws IOException
    {
        Log.e(getClass().getName(), imageUri);
        if (imageUri.startsWith("/"))
        {
            imageUri = "http://www.gardenco.example" + imageUri;
            return getStreamFromNetwork(imageUri, extra);
        }
        else if (imageUri.startsWith("www.gardenco.example"))
        {
            imageUri = "http://" + imageUri;
            return getStreamFromNetwork(imageUri, extra);
        }
        else
        {
            return super.getStreamFromOtherSource(imageUri, extra);
        }
    }
}
