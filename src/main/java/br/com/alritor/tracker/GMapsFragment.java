/*
 * Builds a view whose history button swaps in TrackingHistoryFragment for the same vehicle. Once
 * the activity exists, the map child fragment is found or added, and its map is handed, with the
 * progress bar, the view and this fragment, to LoadMapAsync, which is started with execute.
 * getIndex is a static helper for spinners whose items are Vehicle objects.
 */
package br.com.alritor.tracker;

import android.location.Location;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;

import br.com.alritor.dao.Vehicle;

import com.google.android.gms.maps.SupportMapFragment;

/**
 * Shows the vehicle's latest recorded position on a map (through LoadMapAsync) and opens the
 * tracking history of that vehicle.
 */
public class GMapsFragment extends TrackerFragment {
    private Vehicle vehicle;
    private SupportMapFragment mapFragment;

    public GMapsFragment(Vehicle vehicle) {
        super(R.string.title_tracking_history);
        this.vehicle = vehicle;
    }

    /**
     * Position of the vehicle in the spinner's adapter, compared by id, or 0 when it is not there.
     */
    public static int getIndex(Spinner spinner, Vehicle vehicle) {
        // Every adapter item must be a Vehicle with a non-null id. With item ids 3, 5 and 9, a
        // vehicle with id 5 gives 1, while id 4 gives 0, the same result as a match on the first
        // item.
        SpinnerAdapter adapter = spinner.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            Vehicle item = (Vehicle) adapter.getItem(i);
            if (item.getId().equals(vehicle.getId())) {
                return i;
            }
        }
        return 0;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_maps, container, false);

        Button btnHistory = (Button) view.findViewById(R.id.btn_history);
        btnHistory.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passes the vehicle this fragment was built with, so the history screen shows the
                // same one.
                navigate(new TrackingHistoryFragment(vehicle));
            }
        });

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The map fragment survives in the child manager when this view is created again.
        FragmentManager fm = getChildFragmentManager();
        mapFragment = (SupportMapFragment) fm.findFragmentById(R.id.map);
        if (mapFragment == null) {
            mapFragment = SupportMapFragment.newInstance();
            // The map fragment is added only on the first creation, into the R.id.map container of
            // this fragment's layout.
            fm.beginTransaction().replace(R.id.map, mapFragment).commit();
        }

        View view = getView();
        ProgressBar progressBar = (ProgressBar) view.findViewById(R.id.progress_bar_map);
        // The map reference is fetched right after the transaction is committed and is handed to
        // LoadMapAsync together with the vehicle.
        new LoadMapAsync(progressBar, new Location(""), vehicle, view, mapFragment.getMap(), this).execute();
    }
}
