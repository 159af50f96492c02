/*
 * Shows retailer search results as pins on a Google map and opens a popup with one retailer's
 * name, address and phone when a pin is tapped. The map arrives asynchronously, so initMarkers
 * only builds markers once both the map and a visible view exist, and onResponse or the first
 * camera change retries it. Tapping a pin animates the camera, and onCameraChange then fills and
 * reopens the popup for clickedMarker. The popup's address and phone rows launch map and dialer
 * intents for the retailer found through retailerByMarkerId. Closing the popup clears
 * clickedMarker through onDismiss.
 */
package au.com.obrotra.frag;

import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;

import au.com.obrotra.BaseActivity;
import au.com.obrotra.R;
import au.com.obrotra.api.RedAntAPI;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.HashMap;

public class FindRetailerResultsMapFragment extends FindRetailerBaseFragment implements GoogleMap.OnCameraChangeListener, View.OnClickListener, PopupWindow.OnDismissListener {

    /**
     * The hosting fragment must forward each lifecycle callback to this MapView, which the
     * overrides below do.
     */
    private MapView mapView;
    private GoogleMap map;
    /**
     * The marker whose popup is showing or about to be shown. It is set on tap, read after the
     * camera finishes moving, and cleared on dismiss.
     */
    private Marker clickedMarker;
    /**
     * Links a map marker's id to its retailer. It is filled as markers are added and read whenever
     * the popup is filled or a popup row is tapped.
     */
    private HashMap<String, RedAntAPI.Retailer> retailerByMarkerId = new HashMap<>();
    /**
     * Supplies the marker icon bitmap, and its height is used when positioning the camera below
     * the popup.
     */
    private BitmapDrawable pin;
    private PopupWindow popup;
    /**
     * Popup size in pixels. It is used to centre the popup horizontally and to leave room for it
     * above a tapped pin.
     */
    private int popupWidth, popupHeight;
    private TextView txtName, txtAddress, txtPhone, txtNumRetailers;
    private boolean inited;

    @Override
    public void onResume() {
        super.onResume();
        mapView.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        mapView.onPause();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        mapView.onLowMemory();
    }

    /**
     * The map saves its state into the same bundle before the base class saves its own.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        mapView.onSaveInstanceState(savedInstanceState);
        super.onSaveInstanceState(savedInstanceState);
    }

    /**
     * Dismisses the popup so its window does not outlive the fragment's view.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        popup.dismiss();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mapView.onDestroy();
    }

    public FindRetailerResultsMapFragment() {
        super(R.layout.frag_find_retailer_results_map);
    }

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        mapView = (MapView) view.findViewById(R.id.map);
        // MapView needs onCreate with the saved state before getMapAsync or any other use.
        mapView.onCreate(savedInstanceState);
        super.onViewCreated(view, savedInstanceState);

        inited = false;
        // map stays null until this callback runs, which is why initMarkers checks it. Installing
        // the camera listener here lets the map's first camera change build the markers.
        mapView.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {
                map = googleMap;
                map.setOnCameraChangeListener(FindRetailerResultsMapFragment.this);
            }
        });

        // The cast needs the resource to load as a BitmapDrawable, since its Bitmap is used for
        // the marker icon.
        pin = (BitmapDrawable) getResources().getDrawable(R.drawable.droppin_yates);
        initPopup();

        ((EditText) view.findViewById(R.id.edit_postcode)).setOnEditorActionListener(parentFrag);

        view.findViewById(R.id.btn_location).setOnClickListener(parentFrag);
        view.findViewById(R.id.tab_list).setOnClickListener(parentFrag);
        txtNumRetailers = (TextView) view.findViewById(R.id.txt_num_retailers);

        RedAntAPI.Retailer[] retailers = getArgs();
        int numRetailers = retailers == null ? 0 : retailers.length;
        // The count chooses the plural form and is also the first format argument, with the search
        // location as the second. For example, 3 results picks the plural form for 3 and prints 3.
        txtNumRetailers.setText(getResources().getQuantityString(R.plurals.num_retailers, numRetailers, numRetailers, parentFrag.getSearchLocation()));
    }

    /**
     * Builds the popup once per view, along with the text views it fills, and registers this
     * fragment for its clicks and its dismissal.
     */
    private void initPopup() {
        Resources res = getResources();
        popupWidth = res.getDimensionPixelSize(R.dimen.map_popup_width);
        popupHeight = res.getDimensionPixelSize(R.dimen.map_popup_height);

        View popupView = View.inflate(getActivity(), R.layout.map_popup, null);
        popup = new PopupWindow(popupView, popupWidth, popupHeight);
        // Touches outside only dismiss a PopupWindow that has a background, so a transparent one
        // is set to keep the popup's layout looking unchanged.
        popup.setOutsideTouchable(true);
        popup.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        popup.setOnDismissListener(this);

        popupView.findViewById(R.id.btn_close).setOnClickListener(this);
        txtName = (TextView) popupView.findViewById(R.id.name);
        txtAddress = (TextView) popupView.findViewById(R.id.address);
        txtAddress.setOnClickListener(this);
        txtPhone = (TextView) popupView.findViewById(R.id.phone);
        txtPhone.setOnClickListener(this);
    }

    @Override
    public void onCameraChange(CameraPosition position) {
        initMarkers();
        // Turns on the my-location layer again on every camera change once the map exists.
        map.setMyLocationEnabled(true);

        if (clickedMarker != null) {
            // Dismissing the popup clears clickedMarker, which this move still shows.
            Marker marker = clickedMarker;
            popup.dismiss();
            clickedMarker = marker;
            int[] xy = new int[2];
            mapView.getLocationOnScreen(xy);
            RedAntAPI.Retailer ret = retailerByMarkerId.get(clickedMarker.getId());

            txtName.setText(ret.name);
            txtAddress.setText(ret.address);
            txtPhone.setText(ret.phone);

            // Anchored below the map view and shifted up by its full height, the popup's top lines
            // up with the map's top. It is centred horizontally; for example, a 1080 px map and a
            // 600 px popup give an x offset of 240.
            popup.showAsDropDown(mapView, (mapView.getWidth() - popupWidth) / 2, -mapView.getHeight());
        }
    }

    public void initMarkers() {
        // Guarded so markers and the click listener are installed once per set of results.
        // onResponse clears inited to force a rebuild. Until the map is ready its first camera
        // change does this instead.
        if (!inited && isVisible() && map != null) {
            inited = true;
            MapsInitializer.initialize(getActivity());
            map.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
                @Override
                public boolean onMarkerClick(Marker marker) {
                    // shift the camera so the popup fits above the marker
                    Projection proj = map.getProjection();
                    // Adding H/2 − popupHeight − pinHeight to the marker's y and centring the
                    // camera there leaves the marker's anchor popupHeight + pinHeight from the
                    // top. For example, with H=1000, popup 300 and pin 60, the shift is 140 and
                    // the pin lands at y=360, just under the popup.
                    Point markerPoint = proj.toScreenLocation(marker.getPosition());
                    markerPoint.y += mapView.getHeight() / 2 - popupHeight - pin.getIntrinsicHeight();
                    map.animateCamera(CameraUpdateFactory.newLatLng(proj.fromScreenLocation(markerPoint)), 200, null);
                    // Recorded so the camera change caused by the animation above opens the popup
                    // for this marker.
                    clickedMarker = marker;
                    // Returning true consumes the tap, so the map does not show its own info
                    // window or move its camera.
                    return true;
                }
            });

            BitmapDescriptor bmpDesc = BitmapDescriptorFactory.fromBitmap(pin.getBitmap());

            // Stays true while no retailer has been added. LatLngBounds.Builder.build throws on an
            // empty builder, so the camera is only fitted when at least one marker exists.
            boolean first = true;
            LatLngBounds.Builder bldr = new LatLngBounds.Builder();
            map.clear();
            RedAntAPI.Retailer[] retailers = getArgs();
            if (retailers != null) {
                for (RedAntAPI.Retailer ret : retailers) {
                    LatLng latLng = new LatLng(ret.lat, ret.lng);
                    bldr.include(latLng);
                    MarkerOptions mOpts = new MarkerOptions().position(latLng).title(ret.name).snippet(ret.address).icon(bmpDesc);
                    Marker marker = map.addMarker(mOpts);
                    retailerByMarkerId.put(marker.getId(), ret);
                    first = false;
                }
            }
            if (!first) {
                // The padding around the fitted bounds is twice the corner radius dimension, in
                // pixels.
                int extraPadding = getResources().getDimensionPixelSize(R.dimen.paper_corner_radius) * 2;
                map.moveCamera(CameraUpdateFactory.newLatLngBounds(bldr.build(), extraPadding));
            }
        }
    }

    /**
     * Any exception from a popup row, such as no app handling the intent, is printed and the tap
     * is otherwise ignored.
     */
    @Override
    public void onClick(View view) {
        try {
            RedAntAPI.Retailer ret;
            switch (view.getId()) {
                case R.id.address:
                    ret = retailerByMarkerId.get(clickedMarker.getId());

                    // Produces a geo URI such as geo:-33.8,151.2?q=1%20Main%20St%20(Shop), with
                    // the label in parentheses after the address. encodedOpaquePart keeps the %20
                    // escapes from being encoded a second time.
                    String geoUrl = ret.lat + "," + ret.lng;
                    String query = "?q=" + Uri.encode(ret.address) + "%20(" + Uri.encode(ret.name) + ")";
                    Uri mapUri = new Uri.Builder().scheme("geo").encodedOpaquePart(geoUrl + query).build();

                    startActivity(new Intent(Intent.ACTION_VIEW, mapUri));
                    break;
                case R.id.phone:
                    ret = retailerByMarkerId.get(clickedMarker.getId());
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.fromParts("tel", ret.phone, null)));
                    break;
                case R.id.btn_close:
                    popup.dismiss();
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs for every dismissal, whether from the close button, an outside touch, onDestroyView or
     * onCameraChange.
     */
    @Override
    public void onDismiss() {
        clickedMarker = null;
    }

    /**
     * Stores the new results and clears inited so markers are rebuilt now, or at the next camera
     * change if the map or view is not ready yet.
     */
    @Override
    public void onResponse(BaseActivity activity, RedAntAPI.Retailer[] retailers, Throwable err) {
        setArgs(retailers);
        inited = false;
        initMarkers();
        // txtNumRetailers is null until onViewCreated has run, so the count is then set from the
        // arguments there instead.
        if (txtNumRetailers != null) {
            int numRetailers = retailers == null ? 0 : retailers.length;
            txtNumRetailers.setText(getResources().getQuantityString(R.plurals.num_retailers, numRetailers, numRetailers, parentFrag.getSearchLocation()));
        }
    }

}
