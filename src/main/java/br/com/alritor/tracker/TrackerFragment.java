/*
 * Base class for the app's screens. It assumes the host is an ActionBarWithMenuActivity and casts
 * getActivity() to that type for the action bar, the menu and the keyboard. Navigation replaces
 * the fragment in R.id.container and names each back stack entry after the class that navigated
 * away, and navigateBackward matches against those names. The dialog and toast helpers post
 * through runOnUiThread, which drops the work when there is no activity, so worker threads from
 * runOnThread can call them. The title id is kept in a field and also in the arguments under
 * "title", and onDetach reads that value back from another fragment.
 */
package br.com.alritor.tracker;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.Toast;

import br.com.alritor.dao.BlockingCommand;
import br.com.alritor.dao.Vehicle;
import br.com.alritor.tracker.communication.CommunicationHelper;
import br.com.alritor.tracker.validation.ScreenValidator;
import br.com.alritor.trackerlib.controller.BlockingCommandController;
import br.com.alritor.trackerlib.formatter.DateFormatter;

import java.util.Date;

public class TrackerFragment extends Fragment {
	static String TAG = "TrackerFragment";
	/**
	 * A fresh, empty bundle. The other constructors build their own local bundles, so this one
	 * never holds arguments.
	 */
	Bundle b = new Bundle();
	/**
	 * A value of 0 means no title: getTitle falls back to app_name, and setLayoutActionBar uses
	 * the main bar layout.
	 */
	int title;	
	/**
	 * Consulted only when title is 0, to decide whether the main action bar is hidden.
	 */
	boolean showActionBarMain = true;	
	private CommunicationHelper _communicationHelper;
	private ScreenValidator _screenValidator;
	/**
	 * Notified only when navigateBack actually pops a back stack entry.
	 */
	private NavigatingBackListener listener;

	/*
	 * Notified when the fragment navigates back through the back stack
	 */
	interface NavigatingBackListener {
		public void onNavigatingBack(Boolean result);
	}
	
	public TrackerFragment() {
		// Reads from the empty field bundle, so title is 0 here.
		title = b.getInt("title");
	}

	public TrackerFragment(int title) {
		this.title = title;
		Bundle b = new Bundle();
		b.putInt("title", this.title);
		setArguments(b);
	}

	public TrackerFragment(boolean showActionBarMain) {		
		this.showActionBarMain = showActionBarMain;		
		Bundle b = new Bundle();
		// title is still 0 here, so the stored "title" is 0 and this screen uses the main action
		// bar layout.
		b.putInt("title", this.title);
		setArguments(b);
	}

	public int getTitle() {
		return (title == 0) ? R.string.app_name : title;
	}

	protected void setMenuItemsVisibility(boolean visible, int... items) {
		ActionBarWithMenuActivity activity = (ActionBarWithMenuActivity) getActivity();				
		if (activity != null){
			activity.setMenuItemsVisibility(visible, items);
		}
	}

	protected void navigateBack(Boolean result) {
		// When there are entries, the listener gets the result before the pop is requested. When
		// the stack is empty, MainFragment replaces this screen and is pushed under this class's
		// name, because navigate(fragment) adds it to the back stack.
		if (getFragmentManager().getBackStackEntryCount() > 0) {
			if (listener != null)
				listener.onNavigatingBack(result);
			getFragmentManager().popBackStack();
		} else
			navigate(new MainFragment());
	}

	protected void navigateBack() {
		navigateBack(null);
	}

	protected void navigateBackward(Class<?> clazz) {
		String name = clazz.getSimpleName();
		// Searches from the top of the stack down. Entries are named after the fragment that
		// navigated away, so popping the newest matching entry inclusively brings that fragment
		// back. For example, if A navigates to B and B calls navigateBackward(A.class), the entry
		// "A" is popped and A is shown again.
		for (int index = getFragmentManager().getBackStackEntryCount() - 1; index >= 0; index--) {
			FragmentManager.BackStackEntry backEntry = getFragmentManager().getBackStackEntryAt(
					index);
			if (backEntry.getName().equalsIgnoreCase(name)) {
				getFragmentManager().popBackStack(backEntry.getName(),
						FragmentManager.POP_BACK_STACK_INCLUSIVE);
				break;
			}
		}
	}

	protected void navigate(TrackerFragment fragment) {
		navigate(fragment, true);
	}

	protected void navigate(TrackerFragment fragment, String backStackName) {
		FragmentTransaction tx = getActivity().getSupportFragmentManager()
				.beginTransaction();
		if (backStackName != null) {
			tx.addToBackStack(backStackName);
		}
		// Without a back stack name, the replaced fragment cannot be returned to with the back
		// button.
		tx.replace(R.id.container, fragment)
				.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
				.commit();
	}

	protected void navigate(TrackerFragment fragment, boolean addToBackStack) {
		// The entry is named after the calling fragment's class, not the new fragment's class.
		navigate(fragment, addToBackStack ? getClass().getSimpleName() : null);
	}

	protected void hideActionBar(boolean hide) {
		ActionBarWithMenuActivity parent = (ActionBarWithMenuActivity) getActivity();
		parent.hideActionBar(hide);
	}

	protected void setLayoutActionBar() {
		ActionBarWithMenuActivity parent = (ActionBarWithMenuActivity) getActivity();
		// A title of 0 selects the main layout, whose visibility follows showActionBarMain. Any
		// other title uses the titled layout. invalidateOptionsMenu rebuilds the menu for the new
		// layout.
		if (title == 0) {
			parent.setLayout(R.layout.action_bar_main); // change the layout of ActionBar.
			hideActionBar(!showActionBarMain);			
		} else
			parent.setLayout(R.layout.action_bar, title);
		parent.invalidateOptionsMenu();
	}

	protected void setLayoutActionBar(int title) {
		ActionBarWithMenuActivity parent = (ActionBarWithMenuActivity) getActivity();
		// Unlike the no-argument version, this neither changes the bar's visibility nor rebuilds
		// the menu.
		parent.setLayout(R.layout.action_bar, title);
	}

	protected void alterTitleItem(int item, int title) {
		// invoke the relative method to change the MenuItem title of ActionBar.
		ActionBarWithMenuActivity parent = (ActionBarWithMenuActivity) getActivity();
		if (parent != null)
			parent.alterTitleItem(item, title);
	}

	protected void hideKeyboard(){
		ActionBarWithMenuActivity parent = (ActionBarWithMenuActivity) getActivity();
		parent.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);		
	}

	/**
	 * Created lazily, once per view: onDestroyView drops it, so the fields of a destroyed view are
	 * not checked again. Synchronized so that two first calls cannot create two validators.
	 */
	public synchronized ScreenValidator getScreenValidator() {
		if (_screenValidator == null)
			_screenValidator = new ScreenValidator(this);

		return _screenValidator;
	}	

	@Override
	public synchronized void onDestroyView() {
		super.onDestroyView();
		_screenValidator = null;
	}

	protected void hideAppBarMenu(boolean hide) {
		ActionBarWithMenuActivity parent = (ActionBarWithMenuActivity) getActivity();
		if (parent != null)
			parent.hideAppBarMenu(hide);
	}

	@Override
	public void onStart() {
		super.onStart();
		// Runs on every start: it resets the bar for this screen and clears the communication
		// helper's generic callbacks, creating the helper first if needed.
		setLayoutActionBar();
		getCommunicationHelper().removeGenericCallbacks();
	}

	@Override
	public void onResume() {
		super.onResume();
		// The bar is set again on resume, and every screen is forced into portrait orientation.
		setLayoutActionBar();				
		getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);		
	}

	@Override
	public void onDetach() {
		super.onDetach();
		int backStackCount = getFragmentManager().getBackStackEntryCount();
		// Takes the fragment at the index equal to the back stack count and shows its title in the
		// bar. A missing title, or a title of 0, leaves the bar as it is.
		Fragment fragment = getFragmentManager().getFragments().get(backStackCount);
		if (fragment != null && fragment.getArguments() != null) {
			int new_title = fragment.getArguments().getInt("title");
			if (new_title != 0) {
				setLayoutActionBar(new_title);
			}
		}
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onStop() {
		super.onStop();
	}
	
	//Form Dialogs

	protected void showLongToast(final String message) {
		runOnUiThread(new Runnable() {
			public void run() {
				// The toast uses the application context, but it still appears only while this
				// fragment has an activity, because runOnUiThread drops the work otherwise.
				Toast.makeText(TrackerApplication.getAppContext(), message, Toast.LENGTH_LONG).show();				
			}
		});
	}	

	protected void showLongToast(int stringResId) {
		showLongToast(getString(stringResId));
	}

	protected AlertDialog showMessageDialog(String message) {
		// Must be called on the UI thread. It returns the dialog so that callers such as
		// showMessageDialogAndNavigateBack can attach listeners to it.
		return new AlertDialog.Builder(getActivity())
		.setTitle(getTitle())
		.setMessage(message)
		.setPositiveButton(android.R.string.ok,
				new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		}).setIcon(R.drawable.dialog_exclam)
		.show();
	}

	protected void showConfirmationDialog(final String message, 				  
			final DialogInterface.OnClickListener yes,
			final DialogInterface.OnClickListener no) {		
		runOnUiThread(new Runnable() {
			public void run() {
				new AlertDialog.Builder(getActivity())
				.setTitle(getTitle())
				.setMessage(message)
				.setPositiveButton(R.string.yes, yes)
				.setNegativeButton(R.string.no, no)
				.setIcon(R.drawable.dialog_question).show();
			}
		});
	}	

	protected void showConfirmationDialog(int stringResId, 
			DialogInterface.OnClickListener yes,
			DialogInterface.OnClickListener no) {
		showConfirmationDialog(getString(stringResId), yes, no);
	}	

	//show the paid version for persuade the user to upgrade the program for the paid version	
	protected void showObtainPaidVersionDialog(int id) {
		final String message = getString(id);
		runOnUiThread(new Runnable() {
			public void run() {
				new AlertDialog.Builder(getActivity())
				.setTitle(getTitle())
				.setMessage(message)
				.setPositiveButton(R.string.open_store, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						// Opens the store page through an ACTION_VIEW intent on a market URI.
						startActivity(
								new Intent(Intent.ACTION_VIEW, 
										Uri.parse("market://details?id=com.example.tracker.paid")));							
					}
				})
				.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();						
					}
				})
				.setIcon(R.drawable.dialog_exclam).show();
			}
		});
	}

	protected AlertDialog showMessageDialog(int stringResId) {
		return showMessageDialog(getString(stringResId));
	}

	public ProgressDialog showProgressDialog(String message) {
		// An indeterminate dialog that the caller must dismiss itself. From a worker thread,
		// diagDismissSafe does this.
		return ProgressDialog.show(getActivity(), "Aguarde...", message, true);
	}

	protected ProgressDialog showProgressDialog(int stringId) {
		return showProgressDialog(getString(stringId));
	}

	protected void showMessageDialogSafe(final String text) {
		runOnUiThread(new Runnable() {
			public void run() {
				showMessageDialog(text);
			}
		});
	}

	protected void showMessageDialogSafe(int stringResId) {
		showMessageDialogSafe(getString(stringResId));
	}

	public void diagDismissSafe(final DialogInterface diag) {
		runOnUiThread(new Runnable(){
			public void run(){
				// The dismiss is posted to the UI thread, so this can be called from any thread.
				diag.dismiss();
			}
		});
	}

	protected void showTimeoutMessageDialogAndNavigateBack(boolean received) {
		// received only decides which message is shown. The screen goes back after the dialog
		// closes.
		if (received) // Returns the correct message if device has submitted the answer and who knows if it is not received
			showMessageDialogAndNavigateBack(R.string.message_timeout_received);
		else
			showMessageDialogAndNavigateBack(R.string.message_timeout_not_received);
	}

	protected void showMessageDialogAndNavigateBack(int stringResId) {
		showMessageDialogAndNavigateBack(getString(stringResId));
	}

	protected void showMessageDialogAndNavigateBack(final String message) {
		runOnUiThread(new Runnable() {
			public void run() {
				// The dismiss listener runs on any kind of dismissal, whether by OK or by the back
				// key, so going back always follows.
				showMessageDialog(message).setOnDismissListener(
						new DialogInterface.OnDismissListener() {
							public void onDismiss(DialogInterface dialogInterface) {
								navigateBack();
							}
						});
			}
		});
	}

	protected void showTimeoutMessage(final boolean received) {
		runOnUiThread(new Runnable() {
			public void run() {
				if (received)
					 // Returns the correct message if device has submitted the answer and who knows if it is not received
					showMessageDialog(R.string.message_timeout_received);
				else
					showMessageDialog(R.string.message_timeout_not_received);
			}
		});
	}

	protected void showInvalidPasswordMessage() {
		runOnUiThread(new Runnable() {
			public void run() {      
				// Already on the UI thread here, so showMessageDialogSafe shows the dialog at once.
				showMessageDialogSafe(R.string.invalid_password);
			}
		});
	}

	protected void showMessageAndNavigateBack(final int message) {
		runOnUiThread(new Runnable() {
			public void run() {
				// This already runs on the UI thread, so the nested post runs at once and the
				// toast is queued before navigateBack.
				showLongToast(message);
				navigateBack();
			}
		});
	}

	protected void showSuccessMessageAndNavigateBack() {
		showMessageAndNavigateBack(R.string.save_success);
	}
	//End Forms Dialogs

	protected synchronized CommunicationHelper getCommunicationHelper() {
		// Created lazily and, unlike the screen validator, kept for the fragment's whole life
		// rather than dropped in onDestroyView.
		if (_communicationHelper == null)
			_communicationHelper = new CommunicationHelper(this);
		return _communicationHelper;
	}

	public void runOnUiThread(Runnable runnable){
		Activity activity = this.getActivity();
		// When the fragment is detached, the runnable is silently dropped.
		if(activity != null)
			activity.runOnUiThread(runnable);
	}

	public void runOnThread(Runnable runnable){		
		// Starts a new thread on every call. Any UI work it does has to go back through
		// runOnUiThread.
		new Thread(runnable).start();
	}

	public void setOnNavigatingBackListener(NavigatingBackListener listener) {
		this.listener = listener;
	}

	public void setTextToAnEditTest(final EditText editText, final String text){
		// Posting to the view's queue lets worker threads set the text.
		editText.post(new Runnable() {					
			@Override
			public void run() {
				editText.setText(text);
			}					
		});
	}
	
	public boolean checkAndNotifyIfCantSendCommand(Vehicle vehicle){
		
		// Returns false and shows a wait message while the vehicle has a blocking command that has
		// not yet expired. It returns true when there is no such command.
		BlockingCommand bc = BlockingCommandController.getBlockingCommand(vehicle);
		if(bc != null){
			Date now = DateFormatter.getNowDate();
			// Whole seconds left until expiry, rounded down by the division. For example, 12,500
			// ms gives 12 seconds. 800 ms gives 0, so the command is allowed, and an expired
			// command gives a negative value, which is also allowed.
			int seconds = Math.round((bc.getExpirationDateTime().getTime() - now.getTime()) / 1000);
			
			if(seconds > 0){
				String msg = String.format("Aguarde a finalização do comando %s por aproximadamente %d segundos", 
						bc.getCommand(), seconds);
				showMessageDialogSafe(msg);
				return false;
			}
		}
		
		return true;
	}
	
	//Abre uma popup pedindo para a atualização da versão pro do aplicativo
	public void showFreeVersionPopup(){
		// Only picks the message, then defers to showObtainPaidVersionDialog.
		int id = R.string.get_paid_version_dialog;
		showObtainPaidVersionDialog(id);
	}	
}
