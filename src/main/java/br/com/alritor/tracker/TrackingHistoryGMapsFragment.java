/*
 * onActivityCreated finds or adds the map child fragment, then showHistory does the work. It
 * parses the range, queries the vehicle's TrackingHistory rows inside it oldest first, and clears
 * the map. It then adds one marker per row titled with time and speed and moves the camera to the
 * last one. A range that fails to parse leaves the map as it was, while an empty result clears it
 * and shows a toast.
 */
package br.com.alritor.tracker;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import br.com.alritor.dao.DB;
import br.com.alritor.dao.TrackingHistory;
import br.com.alritor.dao.TrackingHistoryDao;
import br.com.alritor.dao.Vehicle;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Shows the vehicle's stored positions in a range as markers, the camera on the newest one.
 * In period mode the list holds start and end as "dd/MM/yy HH:mm"; in date mode it holds the day
 * "dd/MM/yy", the start "HH:mm" and the end "HH:mm". Both ends are whole minutes and included.
 */
public class TrackingHistoryGMapsFragment extends TrackerFragment {
    private static final int DEFAULT_ZOOM_LEVEL = 15;
    /**
     * Milliseconds in one minute, 60,000, used to make the end minute inclusive.
     */
    private static final long ONE_MINUTE = 60 * 1000;
    private Vehicle vehicle;
    /**
     * Its layout depends on period, as described in the class comment.
     */
    private ArrayList<String> dateList;
    private boolean period;
    private SupportMapFragment mapFragment;

    public TrackingHistoryGMapsFragment(Vehicle vehicle, ArrayList<String> dateList, boolean period) {
        super(R.string.title_tracking_history);
        this.vehicle = vehicle;
        this.dateList = dateList;
        this.period = period;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_tracking_history_maps, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        FragmentManager fm = getChildFragmentManager();
        mapFragment = (SupportMapFragment) fm.findFragmentById(R.id.map_tracking_history);
        if (mapFragment == null) {
            mapFragment = SupportMapFragment.newInstance();
            fm.beginTransaction().replace(R.id.map_tracking_history, mapFragment).commit();
        }

        showHistory(mapFragment.getMap());
    }

    private void showHistory(GoogleMap map) {
        // One pattern serves both modes, because date mode joins the day and a time with a space.
        // Day "dd/MM/yy" with times "08:00" and "09:30" becomes "dd/MM/yy 08:00" and "dd/MM/yy
        // 09:30". Parsing uses the default time zone.
        SimpleDateFormat format = new SimpleDateFormat("dd/MM/yy HH:mm");
        Date start;
        Date end;
        try {
            if (period) {
                start = format.parse(dateList.get(0));
                end = format.parse(dateList.get(1));
            } else {
                start = format.parse(dateList.get(0) + " " + dateList.get(1));
                end = format.parse(dateList.get(0) + " " + dateList.get(2));
            }
        } catch (ParseException e) {
            // Returns before map.clear(), so markers from an earlier call stay on the map.
            e.printStackTrace();
            return;
        }
        // The end minute is included whole: everything before the next minute.
        Date endExclusive = new Date(end.getTime() + ONE_MINUTE);

        // With end 09:30, rows from start up to 09:30:59.999 match, and start is inclusive through
        // ge. Rows are sorted oldest first so the last marker is the newest.
        List<TrackingHistory> histories = DB.TrackingHistories.queryBuilder()
                .where(TrackingHistoryDao.Properties.VehicleId.eq(vehicle.getId()),
                        TrackingHistoryDao.Properties.Date.ge(start),
                        TrackingHistoryDao.Properties.Date.lt(endExclusive))
                .orderAsc(TrackingHistoryDao.Properties.Date)
                .list();

        // The map is cleared before the empty check, so an empty range removes old markers as well
        // as showing the toast.
        map.clear();
        if (histories.isEmpty()) {
            showLongToast(R.string.null_history);
            return;
        }

        SimpleDateFormat formatterDate = new SimpleDateFormat("dd/MM/yyyy HH:mm");
        // A default DecimalFormat uses the default locale, with grouping and up to three fraction
        // digits; a speed of 42.5 is written as "42.5".
        NumberFormat formatterNumber = new DecimalFormat();
        LatLng newest = null;
        for (TrackingHistory history : histories) {
            // Overwritten each pass, so after the loop it holds the newest row's position. It is
            // never null there, because the list was checked to be non-empty.
            newest = new LatLng(history.getLatitude(), history.getLongitude());
            map.addMarker(new MarkerOptions()
                    .position(newest)
                    .title(formatterDate.format(history.getDate()) + " - "
                            + formatterNumber.format(history.getSpeed()) + " Km/h"));
        }
        // Animates to the newest position at zoom 15.
        map.animateCamera(CameraUpdateFactory.newLatLngZoom(newest, DEFAULT_ZOOM_LEVEL));
    }
}
