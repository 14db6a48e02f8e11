/*
 * Background task that shows a vehicle's latest recorded position on a Google map. doInBackground
 * queries the newest TrackingHistory row for the vehicle, copies it into the caller's Location,
 * builds a color-tinted marker icon and an address title, and posts every view or map change to
 * the UI thread through fragment.runOnUiThread. Without history it clears the map, shows a toast
 * and hides the history button. The result is always null, and the Location given to the
 * constructor is used instead of the execute parameters.
 */
package br.com.alritor.tracker;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.AsyncTask;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import br.com.alritor.dao.DB;
import br.com.alritor.dao.TrackingHistory;
import br.com.alritor.dao.TrackingHistoryDao;
import br.com.alritor.dao.Vehicle;
import br.com.alritor.tracker.utils.ImageUtils;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class LoadMapAsync extends AsyncTask<Location, Integer, GoogleMap> {
	private ProgressBar mapSpinner;
	private Vehicle vehicle;
	private View view;
	private Button btn_history;
	private Location location;
	private GoogleMap map;
	private TrackerFragment fragment;

	public LoadMapAsync(ProgressBar mapSpinner, Location location, Vehicle vehicle, View view, GoogleMap map, TrackerFragment fragment) {
		this.mapSpinner = mapSpinner;
		this.location = location;
		this.vehicle = vehicle;
		this.view = view;
		this.map = map;
		this.fragment = fragment;
	}

	@Override
	protected GoogleMap doInBackground(Location... params) {
		try {
			// Only a lookup here; the button's visibility is changed solely in the posted
			// runnables.
			btn_history = (Button) view.findViewById(R.id.btn_history);
			TrackingHistory history = 
					DB.TrackingHistories.queryBuilder().where(TrackingHistoryDao.Properties.VehicleId.eq(vehicle.getId())).orderDesc(TrackingHistoryDao.Properties.Date).limit(1).unique();
			if(history!=null){
				fragment.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						btn_history.setVisibility(View.VISIBLE);
					}
				});
				// Writes into the Location object passed to the constructor, so whoever holds that
				// object sees the latest coordinates, time and speed afterwards.
				location.setLatitude(history.getLatitude());
				location.setLongitude(history.getLongitude());
				location.setTime(history.getDate().getTime());
				location.setSpeed(history.getSpeed());

				final LatLng coordinate = new LatLng(location.getLatitude(), location.getLongitude());
				final CameraUpdate yourLocation = CameraUpdateFactory.newLatLngZoom(coordinate, 15);				

				fragment.runOnUiThread(new Runnable() {

					@Override
					public void run() {
						map.animateCamera(yourLocation);
					}
				});

				// Runs the geocoder on this background thread.
				final String title = getTitle(location);
				int colorRes = fragment.getResources().getColor(VehicleColor.parse(vehicle.getColor()).getColorId());
				int vehicleRes = VehicleIcon.parse(vehicle.getIcon()).getMarkerResId();
				Bitmap vehicleImage = BitmapFactory.decodeResource(fragment.getResources(), vehicleRes);
				Bitmap markerImage =  BitmapFactory.decodeResource(fragment.getResources(),R.drawable.marker4);		
				// Both the pin and the vehicle picture are tinted with the vehicle's color before
				// addBitmap combines them into one icon.
				markerImage = ImageUtils.mutiplyColor(markerImage, colorRes);
				vehicleImage = ImageUtils.mutiplyColor(vehicleImage, colorRes);

				final Bitmap icon = ImageUtils.addBitmap(markerImage, vehicleImage);
				fragment.runOnUiThread(new Runnable() {

					@Override
					public void run() {

						map.setInfoWindowAdapter(new GoogleMap.InfoWindowAdapter() {

							@Override
							public View getInfoWindow(Marker marker) {
								// Returning null keeps the default info window frame, with
								// getInfoContents supplying the body.
								return null;
							}

							@Override
							public View getInfoContents(Marker marker) {
								View v = fragment.getLayoutInflater(null).inflate(R.layout.info_window, null);
								TextView text = (TextView) v.findViewById(R.id.text);
								text.setText(title);
								return v;
							}
						});
						// Cleared first so the map holds only this vehicle's marker.
						map.clear();

						map.addMarker(new MarkerOptions()
						.position(coordinate)				
						.title(title)
						.icon(BitmapDescriptorFactory.fromBitmap(icon))).showInfoWindow();

						mapSpinner.setVisibility(View.GONE);								
					}
				});
			}else{
				fragment.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						map.clear();		
						fragment.showLongToast(R.string.null_history);
						btn_history.setVisibility(View.GONE);
						mapSpinner.setVisibility(View.GONE);
					}
				});
			}
		} catch (Exception e) {
			e.printStackTrace();
		}


		return null;
	}

	/**
	 * Builds the multi-line marker title: the first address line from the geocoder or, on any
	 * failure including an empty result list, the raw latitude and longitude plus an internet
	 * error toast. Date, time and speed from the Location follow.
	 */
	private String getTitle(Location location) {
		Geocoder gc = new Geocoder(fragment.getActivity(), Locale.getDefault());
		String title;
		try{
			List<Address> addrresses = gc.getFromLocation(
					location.getLatitude(),
					location.getLongitude(),
					1);
			title = String.format("Endere\u00e7o: %s", addrresses.get(0).getAddressLine(0));
		}catch (Exception e){
			title = String.format( "Latitude: " + location.getLatitude() + "\nLongitude: " + location.getLongitude());
			try {
				fragment.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						fragment.showLongToast(R.string.internet_error);
					}
				});
			}catch (Exception er){
				er.printStackTrace();
			}
		}

		SimpleDateFormat formatterDate = new SimpleDateFormat("dd/MM/yyyy");			
		// Default-locale DecimalFormat with at most three fraction digits, so a speed of 12.3456
		// prints as 12.346 where the locale uses a dot.
		NumberFormat formatterNumber = new DecimalFormat(); 
		String dateString = formatterDate.format(new Date(location.getTime()));
		SimpleDateFormat formatterTime = new SimpleDateFormat("HH:mm");
		String timeString = formatterTime.format(new Date(location.getTime()));

		title += "\nData: "+ dateString;
		title += "\nHora: "+ timeString;
		title += "\nVelocidade: "+formatterNumber.format(location.getSpeed())+" Km/h";
		return title;
	}

}
