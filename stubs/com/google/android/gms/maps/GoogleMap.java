// Stand-in for the Google Maps Android API used by this app. It keeps the map's state (camera
// target, markers, open info window, listeners; circles are not drawn) and shows it in a plain
// view: a vertical list with each marker's title as a line of text, then the open info window's
// view. A click on the view reports the camera's current target to the OnMapClickListener. Calls
// made before the view exists show once SupportMapFragment creates it.
package com.google.android.gms.maps;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public final class GoogleMap {

    public interface OnMapClickListener {
        void onMapClick(LatLng point);
    }

    public interface InfoWindowAdapter {
        View getInfoWindow(Marker marker);

        View getInfoContents(Marker marker);
    }

    private LatLng cameraTarget = new LatLng(0, 0);
    private final List<Marker> markers = new ArrayList<>();
    private View infoWindow;
    private OnMapClickListener onMapClickListener;
    private InfoWindowAdapter infoWindowAdapter;
    private LinearLayout view;

    public void animateCamera(CameraUpdate update) {
        cameraTarget = update.target;
    }

    public void clear() {
        markers.clear();
        infoWindow = null;
        render();
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options) {
            @Override
            public void showInfoWindow() {
                openInfoWindow(this);
            }
        };
        markers.add(marker);
        render();
        return marker;
    }

    public Circle addCircle(CircleOptions options) {
        // The circle is not kept, so clear() never has one to remove.
        return new Circle(options);
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        onMapClickListener = listener;
    }

    public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
        infoWindowAdapter = adapter;
    }

    View createView(Context context) {
        view = new LinearLayout(context);
        view.setOrientation(LinearLayout.VERTICAL);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onMapClickListener != null) {
                    onMapClickListener.onMapClick(cameraTarget);
                }
            }
        });
        render();
        return view;
    }

    void destroyView() {
        view = null;
    }

    private void openInfoWindow(Marker marker) {
        infoWindow = null;
        // Unlike the Maps API, a missing adapter shows no info window rather than the default
        // title window, and the view from getInfoContents is added bare, not inside the default
        // frame.
        if (infoWindowAdapter != null) {
            infoWindow = infoWindowAdapter.getInfoWindow(marker);
            if (infoWindow == null) {
                infoWindow = infoWindowAdapter.getInfoContents(marker);
            }
        }
        render();
    }

    private void render() {
        if (view == null) {
            return;
        }
        view.removeAllViews();
        for (Marker marker : markers) {
            if (marker.getTitle() != null) {
                TextView line = new TextView(view.getContext());
                line.setText(marker.getTitle());
                view.addView(line);
            }
        }
        if (infoWindow != null) {
            // A view kept from an earlier map view must leave it first.
            if (infoWindow.getParent() != null) {
                ((ViewGroup) infoWindow.getParent()).removeView(infoWindow);
            }
            view.addView(infoWindow);
        }
    }
}
