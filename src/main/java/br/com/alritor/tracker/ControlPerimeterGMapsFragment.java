/*
 * Map screen for choosing a vehicle's circular perimeter, a center plus a radius in kilometers.
 * initialize(vehicle) must be called before the fragment is shown, because onResume and the save
 * button use the vehicle. onActivityCreated attaches a child map fragment. onResume picks the
 * center and draws any existing circle, and map clicks open a dialog with the tapped point.
 * setPerimeter stores a new center and radius and redraws, and the save button writes both back to
 * the vehicle.
 */
package br.com.alritor.tracker;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import br.com.alritor.dao.DB;
import br.com.alritor.dao.TrackingHistory;
import br.com.alritor.dao.TrackingHistoryDao;
import br.com.alritor.dao.Vehicle;
import br.com.alritor.tracker.utils.ImageUtils;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

public class ControlPerimeterGMapsFragment extends TrackerFragment {
    private static final int DEFAULT_ZOOM_LEVEL = 15;
    private SupportMapFragment mapFragment;
    private Vehicle vehicle;

    /**
     * perimeterCenter and perimeterRadius start from the vehicle's stored values and are replaced
     * by setPerimeter; save requires both to be non-null.
     */
    private LatLng perimeterCenter;
    private Integer perimeterRadius;
    private GoogleMap map;

    public ControlPerimeterGMapsFragment() {
        super(R.string.title_control_perimeter);
    }

    /**
     * Returns this, so it can be chained right after the constructor. The center is set only when
     * both stored coordinates are present.
     */
    public ControlPerimeterGMapsFragment initialize(Vehicle vehicle) {
        this.vehicle = vehicle;
        this.perimeterRadius = vehicle.getThresholdRadius();
        if (vehicle.getThresholdCenterLatitude() != null && vehicle.getThresholdCenterLongitude() != null) {
            this.perimeterCenter = new LatLng(vehicle.getThresholdCenterLatitude(), vehicle.getThresholdCenterLongitude());
        }
        return this;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        FragmentManager fm = getChildFragmentManager();
        mapFragment = (SupportMapFragment) fm.findFragmentById(R.id.map_control_perimeter);
        // Reuses a map fragment that already exists in the child manager, for example after the
        // fragment is recreated, and creates a new one only when none is found.
        if (mapFragment == null) {
            mapFragment = SupportMapFragment.newInstance();
            fm.beginTransaction().replace(R.id.map_control_perimeter, mapFragment).addToBackStack("map").commit();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_control_perimeter_maps, container, false);

        Button btnSave = (Button) view.findViewById(R.id.btn_save);
        btnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // A missing center or radius shows a toast and keeps the screen open. A
                    // failure while updating shows an error dialog and navigates back.
                    if (perimeterCenter != null && perimeterRadius != null) {
                        vehicle.setThresholdCenterLatitude(perimeterCenter.latitude);
                        vehicle.setThresholdCenterLongitude(perimeterCenter.longitude);
                        vehicle.setThresholdRadius(perimeterRadius);
                        DB.Vehicles.update(vehicle);
                        showSuccessMessageAndNavigateBack();
                    } else {
                        showLongToast(R.string.has_invalid_fields);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    showMessageDialogAndNavigateBack(R.string.save_error);
                }
            }
        });

        Button btnCancel = (Button) view.findViewById(R.id.btn_cancel);
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                navigateBack();
            }
        });

        return view;
    }


    @Override
    public void onResume() {
        super.onResume();

        // Falls back in order: the vehicle's stored center, then the latest tracking history
        // point, then the device's last known location. If all three are null, the camera is left
        // where it is.
        if (perimeterCenter == null) {
            perimeterCenter = getLastKnownTrackerLocation();
        }
        if (perimeterCenter == null) {
            perimeterCenter = getLastKnownAndroidLocation();
        }

        map = mapFragment.getMap();

        if (perimeterCenter != null) {
            map.animateCamera(CameraUpdateFactory.newLatLngZoom(perimeterCenter, DEFAULT_ZOOM_LEVEL));
            // A circle is drawn only for a positive radius; otherwise the camera just centers at
            // the default zoom.
            if (perimeterRadius != null && perimeterRadius > 0) {
                setPerimeter(perimeterCenter, perimeterRadius);
            }
        }

        map.setOnMapClickListener(new GoogleMap.OnMapClickListener() {

            @Override
            public void onMapClick(LatLng point) {
                // The tapped coordinate is handed to the dialog together with this fragment.
                Dialog dialog = new DialogBuilder(ControlPerimeterGMapsFragment.this, ControlPerimeterGMapsFragment.this, point);
                dialog.show();
            }
        });
    }

    private LatLng getLastKnownAndroidLocation() {
        LatLng center = null;
        try {
            Criteria criteria = new Criteria();
            LocationManager locationManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
            // With enabledOnly set to false, the chosen provider may be disabled, and its last
            // known location may then be null. Any exception yields a null center.
            String provider = locationManager.getBestProvider(criteria, false);
            Location location = locationManager.getLastKnownLocation(provider);
            if (location != null) {
                center = new LatLng(location.getLatitude(), location.getLongitude());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return center;
    }

    private LatLng getLastKnownTrackerLocation() {
        LatLng center = null;
        try {
            // Reads the vehicle's newest history row and returns null when there is none.
            TrackingHistory history = DB.TrackingHistories.queryBuilder()
                    .where(TrackingHistoryDao.Properties.VehicleId.eq(vehicle.getId()))
                    .orderDesc(TrackingHistoryDao.Properties.Date)
                    .limit(1)
                    .unique();
            if (history != null) {
                center = new LatLng(history.getLatitude(), history.getLongitude());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return center;
    }

    /**
     * The radius is in kilometers. map.clear() removes the previous marker and circle, so only one
     * perimeter is shown at a time, and the camera is then zoomed to fit the new circle.
     */
    public void setPerimeter(LatLng center, Integer radiusKm) {
        perimeterCenter = center;
        perimeterRadius = radiusKm;
        map.clear();
        map.addMarker(createMarker(center));
        Circle circle = map.addCircle(createCircle(center, radiusKm));
        int zoomLevel = getZoomLevel(circle);
        map.animateCamera(CameraUpdateFactory.newLatLngZoom(perimeterCenter, zoomLevel));
    }

    /**
     * The circle's radius is in meters, and each doubling of the radius lowers the zoom by one.
     * For 1000 m: scale = 2, 16 − log2(2) = 15, minus 1 gives 14. For 4000 m the result is 12.
     */
    public int getZoomLevel(Circle circle) {
        int zoomLevel = DEFAULT_ZOOM_LEVEL;
        if (circle != null) {
            double radius = circle.getRadius();
            double scale = radius / 500;
            zoomLevel = (int) Math.round(16 - Math.log(scale) / Math.log(2)) - 1;
        }
        return zoomLevel;
    }

    private CircleOptions createCircle(LatLng center, int radiusKm) {
        return new CircleOptions()
                .center(center)
                .radius(radiusKm * 1000)
                .strokeColor(Color.RED);
    }

    private MarkerOptions createMarker(LatLng center) {
        Bitmap marker = BitmapFactory.decodeResource(getResources(), R.drawable.marker_perimeter);
        // The marker bitmap is decoded from resources and passed through ImageUtils.mutiplyColor
        // with dark gray before use.
        marker = ImageUtils.mutiplyColor(marker, Color.DKGRAY);
        return new MarkerOptions()
                .position(center)
                .icon(BitmapDescriptorFactory.fromBitmap(marker));
    }
}
