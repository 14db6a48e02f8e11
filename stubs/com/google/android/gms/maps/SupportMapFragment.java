// Stand-in for the Google Maps Android API used by this app: a support Fragment that holds one
// GoogleMap, usable at once through getMap(), and shows the map's plain view.
package com.google.android.gms.maps;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class SupportMapFragment extends Fragment {
    private final GoogleMap map = new GoogleMap();

    public static SupportMapFragment newInstance() {
        return new SupportMapFragment();
    }

    /**
     * Never null here; the Maps API returns null until the view is ready.
     */
    public GoogleMap getMap() {
        return map;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return map.createView(getActivity());
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        map.destroyView();
    }
}
