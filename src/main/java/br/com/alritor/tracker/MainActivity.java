/*
 * Startup activity that picks the first screen to place in the container. On create, if the
 * advertising flag in default shared preferences is unset, it shows the publicity fragment and
 * does nothing else. Otherwise it offers to uninstall a conflicting installed package, shows the
 * license once per version code, and then chooses a screen from the password flag and the
 * launching intent's extras. The options menu replaces the screen and adds it to the back stack,
 * so Back returns to the previous one. This class only reads the advertising and password flags
 * and only writes the license flag.
 */
package br.com.alritor.tracker;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.MenuItem;
import android.widget.TextView;

import br.com.alritor.dao.DB;
import br.com.alritor.dao.User;
import br.com.alritor.dao.Vehicle;
import br.com.alritor.trackerlib.INotificationHelper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

public class MainActivity extends ActionBarWithMenuActivity {
	private static final String TAG = MainActivity.class.getSimpleName();

	/**
	 * Packages checked for interference, in this order: the first one found installed is the one
	 * offered for uninstall, and one entry is skipped by the check.
	 */
	private static String[] applicationIds = { "br.com.alritor.tracker",
			"br.com.alritor.tracker.paid",
			"br.com.flexitron.tracker",
			"br.com.flexitron.tracker.paid",
			"br.com.localizeSeuCarro.tracker",
			"br.com.localizeSeuCarro.tracker.paid"
	};

	private Activity mActivity;
	/**
	 * Combined with the version code to form the license key, so each new version code asks again;
	 * version code 12 gives the key "eula_12".
	 */
	private String EULA_PREFIX = "eula_";
	/**
	 * Preference key whose true value lets showMessagePassword route by extras instead of opening
	 * the password screen.
	 */
	final String fragmentPassword = "FRAGMENT_PASSWORD";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Every create routes to its start screen below, so no saved screen is handed back to the
		// framework: the screens get their vehicle and listeners from whoever opens them, which a
		// rebuild after rotation or process restore cannot give them.
		super.onCreate(null);
		setContentView(R.layout.activity_startup);

		mActivity = this;

		// When the publicity fragment was just committed, the interference check, the license
		// dialog and the routing are all skipped on this create.
		if(!showAdvertising()){
			// Both dialogs are shown before the routed fragment is committed, so they appear above
			// whatever screen routing places.
			checkFlavorInterference();
			showLicense();

			showMessagePassword(getIntent());
		}
	}
	
	/**
	 * Returns null when the lookup throws; the exception is only printed and is not passed up.
	 */
	private PackageInfo getPackageInfo() {
		PackageInfo pi = null;
		try {
			pi = mActivity.getPackageManager().getPackageInfo(
					mActivity.getPackageName(),
					PackageManager.GET_ACTIVITIES);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return pi;
	}

	/**
	 * Reads the eula.txt asset as UTF-8 and adds a newline after each line. Every literal "{app}"
	 * becomes the app name. If reading fails partway, the text read so far is returned, which may
	 * be empty.
	 */
	private String getEULA() {
		StringBuilder s = new StringBuilder();
		BufferedReader input = null;
		final String appName = getResources().getString(R.string.app_name);

		try {
			input = new BufferedReader(new InputStreamReader(mActivity.getAssets().open("eula.txt"), "UTF-8"));

			String mLine = input.readLine();
			while (mLine != null) {
				s.append(mLine+"\n");
				mLine = input.readLine();
			}

		} catch (IOException e) {
			Log.e(TAG, "Ocorreu um erro ao ler o arquivo de EULA");
		} finally {
			if (input != null) {
				try {
					input.close();
				} catch (IOException e) {
					Log.e(TAG, "Ocorreu um erro ao ler o arquivo de EULA");
				}
			}
		}

		return s.toString().replaceAll("\\{app\\}", appName);
	}

	/**
	 * The key includes the version code, so accepting once covers only this version code. The
	 * dialog cannot be cancelled, so only Agree or Disagree closes it. Disagree finishes the
	 * activity without saving, so the license shows again on the next start.
	 */
	public void showLicense() {
		PackageInfo versionInfo = getPackageInfo();

		final String eulaKey = EULA_PREFIX + versionInfo.versionCode;
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mActivity);
		boolean hasBeenShown = prefs.getBoolean(eulaKey, false);

		if (hasBeenShown == false) {

			String title = mActivity.getString(R.string.app_name) + " "
					+ versionInfo.versionName;
			String message = getEULA();

			AlertDialog.Builder builder = new AlertDialog.Builder(mActivity)
					.setTitle(title)
					.setMessage(message)
					.setCancelable(false)
					.setPositiveButton(R.string.agree,
							new Dialog.OnClickListener() {
								public void onClick(DialogInterface dialogInterface, int i) {
									SharedPreferences.Editor editor = prefs.edit();
									editor.putBoolean(eulaKey, true);
									// commit() writes synchronously, so the accepted flag is
									// stored before the dialog closes; its boolean result is
									// ignored.
									editor.commit();

									dialogInterface.dismiss();
								}
							}

							).setNegativeButton(R.string.disagree, new Dialog.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									mActivity.finish();
								}
							});

			Dialog dialog = builder.create();
			// The message view is looked up only after show(), once the dialog content exists. Its
			// size of 13 is in scaled pixels.
			dialog.show();

			((TextView)dialog.findViewById(android.R.id.message)).setTextSize(13);
		}
	}

	// Offers to uninstall another installed flavor of the app that would interfere with this one
	public void checkFlavorInterference() {
		// Stays null unless some lookup succeeds, because getPackageInfo throws for a package that
		// is not installed rather than returning null.
		PackageInfo p = null;
		for(String applicationId : applicationIds) {
			// The comparison ignores case; a match here is never looked up, so that package never
			// triggers the prompt.
			if(!applicationId.equalsIgnoreCase("br.com.flexitron.tracker")) {
				try {
					p = getPackageManager().getPackageInfo(applicationId, 0);
					if(p != null) {
						break;
					}
				} catch (PackageManager.NameNotFoundException e) {
					Log.i(TAG, "Aplicativo não instalado: " + applicationId);
				}
			}
		}

		if(p != null) {
			final String packageName = p.packageName;

			Log.w(TAG, "Aplicativo interferindo: " + packageName);

			// onCreate already runs on the UI thread, so the dialog is posted and shown right
			// away.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					new AlertDialog.Builder(MainActivity.this)
					.setTitle(getTitle())
					.setMessage(R.string.flavor_interference)
					.setPositiveButton(R.string.uninstall,
							new Dialog.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									// ACTION_DELETE with a package: URI asks the system to
									// uninstall that package; the user still confirms in the
									// system screen.
									startActivity(new Intent(Intent.ACTION_DELETE, Uri.fromParts("package", packageName, null)));
								}
							}
							).setNegativeButton(R.string.cancel, new Dialog.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();
								}
							}).setIcon(R.drawable.dialog_exclam).show();
				}
			});

		}

	}

	
	/**
	 * Returns true only when the flag is unset and the publicity fragment was committed. No
	 * back-stack entry is added, so Back leaves the activity.
	 */
	public Boolean showAdvertising(){
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mActivity);
		boolean hasBeenShown = prefs.getBoolean("FRAGMENT_ADVERTISING", false);
		
		boolean showPublicity=false;
		if (hasBeenShown == false) {
			getSupportFragmentManager()
			.beginTransaction()
			.replace(R.id.container, new ShowPublicityFragment())
			.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_CLOSE)
			.commit();
			
			showPublicity=true;
		}
		
		return showPublicity;
		
	}
	
	
	/**
	 * An unset password flag opens StartPasswordFragment and ignores every extra. Otherwise the
	 * extras keys are tested in a fixed order and the first match wins. For example, an intent
	 * carrying both the credits key and the alert key opens RegisterVehicleFragment.
	 */
	public void showMessagePassword(Intent intent) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mActivity);
		boolean hasBeenShown = prefs.getBoolean(fragmentPassword, false);
		if (hasBeenShown == false) {
			getSupportFragmentManager()
			.beginTransaction()
			.replace(R.id.container, new StartPasswordFragment())
			.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_CLOSE)
			.commit();
		}
		else {
			Bundle extras = intent.getExtras();
			if (extras !=null && extras.containsKey(INotificationHelper.EXTRAS_CREDITS_VEHICLE)){
				long vehicleId = extras.getLong(INotificationHelper.EXTRAS_CREDITS_VEHICLE);
				Vehicle vehicle = DB.Vehicles.load(vehicleId);
				getSupportFragmentManager()
				.beginTransaction()
				.replace(R.id.container, new RegisterVehicleFragment().initialize(vehicle))
				.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_CLOSE)
				.commit();
			}
			else if (extras !=null && extras.containsKey(INotificationHelper.EXTRAS_ALERT_VEHICLE_ID_INT)){
				// The alert vehicle id is stored as an int, unlike the other vehicle keys, so it
				// is read with getInt and widened to long for the load below.
				int vehicleId = extras.getInt(INotificationHelper.EXTRAS_ALERT_VEHICLE_ID_INT);
				// Both confirmation flags default to false when the notification did not set them.
				boolean showBlockMessage = extras.getBoolean(INotificationHelper.EXTRAS_CONFIRM_BLOCK, false);
				boolean showDeactivateFenceMessage = extras.getBoolean(INotificationHelper.EXTRAS_CONFIRM_DEACTIVATE_FENCE, false);
				Vehicle vehicle = DB.Vehicles.load((long) vehicleId);
				getSupportFragmentManager()
				.beginTransaction()
				.replace(R.id.container, new MainFragment().initialize(vehicle, showBlockMessage, showDeactivateFenceMessage))
				.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_CLOSE)
				.commit();
			}else if (extras !=null && extras.containsKey(INotificationHelper.EXTRAS_AUTO_TEST_SCHEDULE_VEHICLE_ID_LONG)){
				long vehicleId = extras.getLong(INotificationHelper.EXTRAS_AUTO_TEST_SCHEDULE_VEHICLE_ID_LONG);
				Vehicle vehicle = DB.Vehicles.load(vehicleId);
				getSupportFragmentManager()
				.beginTransaction()
				.replace(R.id.container, new AutoTestingScheduleFragment(vehicle))
				.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_CLOSE)
				.commit();
				
			}else if (extras !=null && extras.containsKey(INotificationHelper.EXTRAS_AUTO_TRACKING_SCHEDULE_VEHICLE_ID_LONG)){
				long vehicleId = extras.getLong(INotificationHelper.EXTRAS_AUTO_TRACKING_SCHEDULE_VEHICLE_ID_LONG);
				Vehicle vehicle = DB.Vehicles.load(vehicleId);
				getSupportFragmentManager()
				.beginTransaction()
				.replace(R.id.container, new MainFragment().initialize(vehicle, false, false))
				.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_CLOSE)
				.commit();
			}
			else if (extras!= null) {
				// Extras are present but carry none of the known keys, so MainFragment opens
				// without a vehicle.
				getSupportFragmentManager().beginTransaction().replace(R.id.container, new MainFragment()).setTransition(FragmentTransaction.TRANSIT_FRAGMENT_CLOSE).commit();
			}
			else {

				// No extras at all: a stored user leads to sign-in first, and otherwise
				// MainFragment opens directly.
				if (User.isInserted()) {
					getSupportFragmentManager().beginTransaction().replace(R.id.container, new SigninFragment()).setTransition(FragmentTransaction.TRANSIT_FRAGMENT_CLOSE).commit();
				}
				else {
					getSupportFragmentManager().beginTransaction().replace(R.id.container, new MainFragment()).setTransition(FragmentTransaction.TRANSIT_FRAGMENT_CLOSE).commit();
				}
			}
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Each handled item replaces the screen and adds a back-stack entry. Unknown ids only
		// reach the superclass, whose result is returned in every case.
		switch(item.getItemId()) {
		case R.id.action_register_vehicle:
			getSupportFragmentManager()
			.beginTransaction()
			.replace(R.id.container, new AddVehicleTrackerFragment())
			.addToBackStack("main")
			.commit();
			break;
		case R.id.action_alter_password:
			if (User.isInserted()) {
				getSupportFragmentManager()
				.beginTransaction()
				.replace(R.id.container, new AlterPasswordAppFragment())
				.addToBackStack("main")
				.commit();
			} else {
				getSupportFragmentManager()
				.beginTransaction()
				.replace(R.id.container, new RegisterPasswordByMenuFragment())
				.addToBackStack("main")
				.commit();
			}
			break;
		case R.id.action_help:
			getSupportFragmentManager()
					.beginTransaction()
					.replace(R.id.container, new HelpFragment())
					.addToBackStack("help")
					.commit();
			break;
		}
		return super.onOptionsItemSelected(item);
	}
}
