/*
 * Debug screen with three actions. One button sends an ACTIVATE_TRACKER command to a fixed number
 * and password and logs the callbacks. Another inserts a sample vehicle with one alert number
 * inside a single DB transaction and appends it to the list. Tapping a listed vehicle deletes its
 * alert numbers and the vehicle in one transaction and drops it from the list. The list adapter is
 * the state that both the insert and the delete paths update.
 */
package br.com.alritor.tracker;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import br.com.alritor.dao.AlertNumber;
import br.com.alritor.dao.DB;
import br.com.alritor.dao.Vehicle;
import br.com.alritor.trackerlib.Command;
import br.com.alritor.trackerlib.CommandCallback;
import br.com.alritor.trackerlib.CommandManager;

import java.util.Date;
import java.util.UUID;

public class DebugFragment extends Fragment {
	VehicleAdapter vehiclesAdapter;

	public static DebugFragment newInstance() {
		DebugFragment fragment = new DebugFragment();
		Bundle args = new Bundle();
		fragment.setArguments(args);
		return fragment;
	}

	public DebugFragment() {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_debug, container, false);

		Button testMessageButton = (Button)view.findViewById(R.id.test_message_button);
		testMessageButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {

				CommandManager.sendCommand(
						"04100000000",
						Command.ACTIVATE_TRACKER,
						"1234",
						new CommandCallback(Command.ACTIVATE_TRACKER) {
							@Override
							public boolean onResponse() {
								Log.d("Callback", "test.");
								return true;
							}

							@Override
							public void onMessageDelivered() {
								Log.d("Callback", "Message Sent");
							}
						}
				);
			}
		});

		// The list is filled once from DB.Vehicles.loadAll() when the view is created; later
		// changes reach it only through vehiclesAdapter.add and remove.
		vehiclesAdapter = new VehicleAdapter(TrackerApplication.getAppContext(), R.layout.item_vehicle, DB.Vehicles.loadAll());
		ListView listViewVehicles = (ListView)view.findViewById(R.id.list_vehicles);
		listViewVehicles.setAdapter(vehiclesAdapter);

		Button testVehicleButton = (Button)view.findViewById(R.id.test_vehicle_button);
		testVehicleButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				try {
					final Vehicle v = new Vehicle();
					v.setPhoneNumber("04100000000");
					// A random UUID name keeps each test vehicle distinguishable in the list,
					// since every other field is the same.
					v.setName(UUID.randomUUID().toString());
					v.setIcon(VehicleIcon.BOAT.getId());
					v.setColor(VehicleColor.BLACK.getColorIndex());
					v.setTrackerPassword("1234");
					v.setRechargeDate(new Date());
					v.setRechargeExpiration(new Date());
					v.setAntiJamming(true);
					v.setAutoTesting(true);
					v.setAutoTracking(true);
					v.setFirmwareVersion("2");

					DB.runOnTx(new Runnable() {
						@Override
						public void run() {
							DB.Vehicles.insert(v);
							// The vehicle is inserted before the AlertNumber is built because the
							// alert number takes v.getId() as its vehicle reference.
							AlertNumber a = new AlertNumber(null, 1, "bla", v.getId());
							DB.AlertNumbers.insert(a);
							v.addAlertNumbers(a);
						}
					});

					// Reached only if runOnTx returned without throwing; any exception skips the
					// adapter update and is logged.
					vehiclesAdapter.add(v);
				} catch (Exception e) {
					Log.e("Vehicles", Log.getStackTraceString(e));
				}
			}
		});

		listViewVehicles.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
				try {
					final Vehicle v = (Vehicle)adapterView.getItemAtPosition(position);
					DB.runOnTx(new Runnable() {
						@Override
						public void run() {
							// Alert numbers are deleted before the vehicle they point to, child
							// rows first.
							for(AlertNumber a : v.getAlertNumbers()) {
								DB.AlertNumbers.delete(a);
							}
							DB.Vehicles.delete(v);
							vehiclesAdapter.remove(v);
						}
					});
				} catch (Exception e) {
					Log.e("Vehicles", Log.getStackTraceString(e));
				}
			}
		});

		return view;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}

	@Override
	public void onDetach() {
		super.onDetach();
	}
}
