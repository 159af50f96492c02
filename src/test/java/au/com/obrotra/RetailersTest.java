/*
 * Tests the retailer finder that MainActivity shows with FindRetailerFragment, searching by
 * postcode or by device location and showing results on a map tab and a list tab. The helpers look
 * only at visible views: shown walks the decor view depth first and skips any view that is not
 * shown, so a field on the hidden tab is never found. search types a postcode, presses the
 * keyboard's search action and polls until the count names that postcode. map reaches the
 * GoogleMap through getMapAsync.
 */
package au.com.obrotra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;

import au.com.obrotra.frag.FindRetailerFragment;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLocationManager;

@RunWith(RobolectricTestRunner.class)
public class RetailersTest
{
    /**
     * The intent data expected from tapping Harbour Garden Centre's address: its coordinates, then
     * a query holding its URL-encoded address with the name in parentheses.
     */
    private static final String HARBOUR_GEO = "geo:-33.8599,151.209?q=9%20George%20St%2C%20The%20Rocks%20NSW%202000%20(Harbour%20Garden%20Centre)";

    @Test
    public void openingSearchesTheSignedInUsersPostcodeAndOtherwiseWaits()
    {
        // Opened while signed out, both inputs appear, but after settling no count is shown
        // because no search has run.
        MainActivity main = openRetailers();
        assertTrue(shown(main, R.id.edit_postcode) != null && shown(main, R.id.btn_location) != null);
        AppTestSupport.settle();
        assertNull(shown(main, R.id.txt_num_retailers));

        // Signed in, opened from home: the user's postcode is searched and shows in the field.
        AppTestSupport.signIn("Rhea");
        HomeActivity home = AppTestSupport.startHome();
        ((ViewGroup) home.findViewById(R.id.buttons_row2)).getChildAt(1).performClick();
        AppTestSupport.settle();
        MainActivity signedIn = AppTestSupport.followStarted(home, MainActivity.class);
        AppTestSupport.waitFor(() -> shown(signedIn, R.id.map) != null);
        // The server puts Rhea at postcode 2000, which has four retailers.
        assertEquals("4 retailers near 2000", count(signedIn));
        assertEquals("2000", postcode(signedIn));
    }

    @Test
    public void aPostcodeSearchShowsTheMapThenTheListAndTheTabsKeepThePostcode()
    {
        MainActivity main = openRetailers();
        search(main, "3000");
        assertEquals("2 retailers near 3000", count(main));
        assertEquals("3000", postcode(main));

        // Switching tabs keeps both the count and the postcode in the field. The list shows each
        // retailer's name, address and phone, in the asserted order.
        click(main, R.id.tab_list);
        List<String> shown = AppTestSupport.shownTexts(main.findViewById(R.id.content));
        assertEquals("2 retailers near 3000", count(main));
        assertEquals("3000", postcode(main));
        assertTrue(shown.toString(), shown.containsAll(List.of("Carlton Garden Centre", "210 Lygon St, Carlton VIC 3053", "(03) 9347 5512",
                "Riverside Hardware & Garden", "77 Swan St, Richmond VIC 3121", "(03) 9428 0341")));
        assertTrue(shown.indexOf("Carlton Garden Centre") < shown.indexOf("Riverside Hardware & Garden"));

        // A search from the list tab stays there, and its Map tab carries the new postcode over.
        search(main, "2150");
        assertEquals("4 retailers near 2150", count(main));
        // tab_map being shown means the list tab is still in front.
        assertTrue(shown(main, R.id.tab_map) != null);
        click(main, R.id.tab_map);
        assertTrue(shown(main, R.id.map) != null);
        assertEquals("2150", postcode(main));
        assertEquals("4 retailers near 2150", count(main));
    }

    @Test
    public void noMatchGivesTheZeroCountOnBothTabsAndAServerErrorGivesItsMessage()
    {
        MainActivity main = openRetailers();
        // An empty postcode shows an error dialog instead of running a search, so no count
        // appears.
        type(main, "");
        AppTestSupport.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        Dialog error = ShadowDialog.getLatestDialog();
        assertTrue(AppTestSupport.shownTexts(error.getWindow().getDecorView()).contains("Please enter a postcode"));
        assertNull(shown(main, R.id.txt_num_retailers));
        error.findViewById(R.id.btn_ok).performClick();
        AppTestSupport.settle();
        assertFalse(error.isShowing());

        // Postcode 7000 has no retailers. The count reads zero and the map has no markers, yet the
        // map tab still shows the map.
        search(main, "7000");
        assertEquals("0 retailers near 7000", count(main));
        assertTrue(markers(main).isEmpty());
        click(main, R.id.tab_list);
        assertEquals("0 retailers near 7000", count(main));
        assertEquals("7000", postcode(main));
        click(main, R.id.tab_map);
        assertTrue(shown(main, R.id.map) != null);
    }

    @Test
    public void theLocationButtonSearchesNearTheDevice()
    {
        MainActivity main = openRetailers();
        LocationManager manager = (LocationManager) main.getSystemService(Context.LOCATION_SERVICE);
        ShadowLocationManager locations = shadowOf(manager);
        // With GPS enabled, getBestProvider limited to enabled providers can return it, and the
        // fix is made for that provider.
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        click(main, R.id.btn_location);

        Location here = new Location(manager.getBestProvider(new Criteria(), true));
        here.setLatitude(-27.47);
        here.setLongitude(153.03);
        here.setTime(System.currentTimeMillis());
        locations.simulateLocation(here);
        AppTestSupport.waitFor(() -> shown(main, R.id.map) != null);
        // A single result gives the singular "retailer", and "near you" replaces the postcode.
        assertEquals("1 retailer near you", count(main));
        assertEquals("Brisbane Garden World", markers(main).get(0).getTitle());
    }

    @Test
    public void theMapFitsAMarkerPerRetailerAndAMarkersPopupOpensTheMapAndDialsLikeAListRow()
    {
        MainActivity main = openRetailers();
        search(main, "2000");
        List<Marker> markers = markers(main);
        List<String> titles = new ArrayList<>();
        // The bounds start inverted, so the first marker sets all four and each later marker can
        // only widen them.
        double south = 90, north = -90, west = 180, east = -180;
        for (Marker marker : markers)
        {
            titles.add(marker.getTitle());
            LatLng at = marker.getPosition();
            south = Math.min(south, at.latitude);
            north = Math.max(north, at.latitude);
            west = Math.min(west, at.longitude);
            east = Math.max(east, at.longitude);
        }
        assertEquals(List.of("Harbour Garden Centre", "Greenleaf Nursery", "Northside Nursery", "Parramatta Garden Supplies"), titles);
        LatLng target = map(main).getCameraPosition().target;
        // The camera must sit at the centre of the markers' box. For example, latitudes -33.80 and
        // -33.90 give a target latitude of -33.85.
        assertEquals((south + north) / 2, target.latitude, 1e-6);
        assertEquals((west + east) / 2, target.longitude, 1e-6);

        // The click must report true. The popup it opens is read back as the application's latest
        // popup window.
        assertTrue(map(main).performMarkerClick(markers.get(0)));
        AppTestSupport.settle();
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        // The texts come in view order: name, close button, address, phone.
        assertEquals(List.of("Harbour Garden Centre", "Close", "9 George St, The Rocks NSW 2000", "(02) 9251 7720"),
                AppTestSupport.shownTexts(popup.getContentView()));
        // tapped again while its popup shows, the camera moves and the popup stays
        assertTrue(map(main).performMarkerClick(markers.get(0)));
        AppTestSupport.settle();
        assertTrue(popup.isShowing());
        // The address opens the map intent and the phone dials, in the same way as the list row
        // further down.
        popup.getContentView().findViewById(R.id.address).performClick();
        assertEquals(HARBOUR_GEO, started(main).getData().toString());
        popup.getContentView().findViewById(R.id.phone).performClick();
        assertDials(started(main));
        popup.getContentView().findViewById(R.id.btn_close).performClick();
        assertFalse(popup.isShowing());

        click(main, R.id.tab_list);
        // shown returns the first match in tree order, which is the top row, Harbour Garden
        // Centre's.
        shown(main, R.id.address).performClick();
        assertEquals(HARBOUR_GEO, started(main).getData().toString());
        shown(main, R.id.phone).performClick();
        assertDials(started(main));
    }

    private static void assertDials(Intent intent)
    {
        // getSchemeSpecificPart gives the number decoded, with its spaces and brackets as typed.
        assertEquals("tel", intent.getData().getScheme());
        assertEquals("(02) 9251 7720", intent.getData().getSchemeSpecificPart());
    }

    /** Opens retailers as HomeActivity does. */
    private static MainActivity openRetailers()
    {
        return AppTestSupport.startMain(FindRetailerFragment.class);
    }

    /** Types a postcode into the shown tab's field and presses the keyboard's search action. */
    private static void type(MainActivity main, String postcode)
    {
        EditText edit = (EditText) shown(main, R.id.edit_postcode);
        edit.setText(postcode);
        // Calling onEditorAction with the search action runs the field's editor action listener,
        // as the keyboard would.
        edit.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
    }

    private static void search(MainActivity main, String postcode)
    {
        type(main, postcode);
        // Matching the ending stops the previous count from passing. For example, "2 retailers
        // near 3000" does not end with "near 2150". main.isEnabled() must also be true before the
        // final settle.
        AppTestSupport.waitFor(() -> count(main) != null && count(main).endsWith("near " + postcode) && main.isEnabled());
        AppTestSupport.settle();
    }

    private static String count(MainActivity main)
    {
        View view = shown(main, R.id.txt_num_retailers);
        // Null when the count view, or any of its ancestors, is hidden.
        return view == null ? null : ((TextView) view).getText().toString();
    }

    private static String postcode(MainActivity main)
    {
        return ((TextView) shown(main, R.id.edit_postcode)).getText().toString();
    }

    private static void click(MainActivity main, int id)
    {
        shown(main, id).performClick();
        AppTestSupport.settle();
    }

    private static GoogleMap map(MainActivity main)
    {
        // A one-element array lets the callback store the map. The map is returned straight after
        // getMapAsync, so the result is null unless the callback has already run.
        GoogleMap[] map = new GoogleMap[1];
        ((MapView) shown(main, R.id.map)).getMapAsync(m -> map[0] = m);
        return map[0];
    }

    private static List<Marker> markers(MainActivity main)
    {
        return map(main).getMarkers();
    }

    private static Intent started(MainActivity main)
    {
        // getNextStartedActivity consumes the recorded intent, so each call returns the next one.
        // Every start this test expects is an ACTION_VIEW.
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        return intent;
    }

    /** The first shown view with the id on the screen, or null. */
    private static View shown(MainActivity main, int id)
    {
        return find(main.getWindow().getDecorView(), id);
    }

    private static View find(View view, int id)
    {
        // isShown is false when this view or any of its ancestors is not visible, so a hidden
        // subtree is skipped whole.
        if (!view.isShown())
        {
            return null;
        }
        if (view.getId() == id)
        {
            return view;
        }
        if (view instanceof ViewGroup)
        {
            // Children are searched in order, and the first match wins.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
            {
                View found = find(((ViewGroup) view).getChildAt(i), id);
                if (found != null)
                {
                    return found;
                }
            }
        }
        return null;
    }
}
