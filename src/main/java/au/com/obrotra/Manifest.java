/*
 * Holds this package's custom permission names as constants, nested like the platform's
 * Manifest.permission.
 */
package au.com.obrotra;

/**
 * Top-level Manifest defines custom permissions
 */
public final class Manifest
{
    public static final class permission
    {
        public static final String C2D_MESSAGE = "au.com.obrotra.permission.C2D_MESSAGE";
        public static final String MAPS_RECEIVE = "au.com.obrotra.permission.MAPS_RECEIVE";
    }
}
