/*
 * Screen for the four alert-number slots of one vehicle, at positions 1 to 4. onCreateView indexes
 * the vehicle's alert numbers by position into a map. refreshVisualState draws the four slot views
 * from that map and wires their buttons. Register and update open AddAlertNumberFragment. Delete
 * asks for confirmation, then sends two commands to the tracker. Only after the tracker confirms
 * is the number removed from the vehicle, the map and the database, and the slots redrawn.
 */
package br.com.alritor.tracker;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import br.com.alritor.dao.AlertNumber;
import br.com.alritor.dao.DB;
import br.com.alritor.dao.Vehicle;
import br.com.alritor.tracker.communication.CommunicationHelper;
import br.com.alritor.trackerlib.Command;
import br.com.alritor.trackerlib.CustomCommand;

import java.util.HashMap;

public class RegisterAlertNumberFragment extends TrackerFragment {

	private View alertNumber1;
	private View alertNumber2;
	private View alertNumber3;
	private View alertNumber4;

	private Vehicle vehicle;
	/**
	 * Position to number. Positions must be 1 to 4, because position minus 1 indexes the four slot
	 * views; if two numbers share a position, the later one is kept.
	 */
	private HashMap<Integer, AlertNumber> numbers;

	public RegisterAlertNumberFragment(Vehicle vehicle) {
		super(R.string.title_alert_number);
		this.vehicle = vehicle;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_register_alert_number, container, false);

		// Rebuilt on every view creation, so coming back from AddAlertNumberFragment shows the
		// vehicle's current list.
		numbers = new HashMap<Integer, AlertNumber>();
		for(AlertNumber number : vehicle.getAlertNumbers()) {
			numbers.put(number.getPosition(), number);
		}

		alertNumber1 = view.findViewById(R.id.alert_number_1);
		alertNumber2 = view.findViewById(R.id.alert_number_2);
		alertNumber3 = view.findViewById(R.id.alert_number_3);
		alertNumber4 = view.findViewById(R.id.alert_number_4);

		refreshVisualState();

		return view;
	}

	/**
	 * Posted to the UI thread because it is also called from the delete command's completion
	 * callback.
	 */
	private void refreshVisualState() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {

				populateNumbers(alertNumber1, alertNumber2, alertNumber3, alertNumber4);

				setVisualState(alertNumber1, alertNumber2, alertNumber3, alertNumber4);

				assignRegisterClickListener(alertNumber1, alertNumber2, alertNumber3, alertNumber4);

				assignUpdateClickListener(alertNumber1, alertNumber2, alertNumber3, alertNumber4);

				assignDeleteClickListener(alertNumber1, alertNumber2, alertNumber3, alertNumber4);
			}

		});
	}

	/**
	 * Slot i shows position i+1. For example, with map keys {1, 3}, slots 1 and 3 show the update
	 * view, while slots 2 and 4 show the add view with their text cleared.
	 */
	private void setVisualState(View... numberView) {
		for(int i = 0; i < numberView.length; i++) {
			int position = i+1;
			TextView txtNumberIndex = (TextView) numberView[i].findViewById(R.id.txt_number_index);

			txtNumberIndex.setText(String.valueOf(position));

			View addView = numberView[i].findViewById(R.id.alert_number_add_view);
			View updateView = numberView[i].findViewById(R.id.alert_number_update_view);
			if (numbers.containsKey(position)) {
				addView.setVisibility(View.GONE);
				updateView.setVisibility(View.VISIBLE);
			} else {
				addView.setVisibility(View.VISIBLE);
				updateView.setVisibility(View.GONE);

				EditText etAlertNumber = (EditText) numberView[i].findViewById(R.id.et_alert_number);
				setTextToAnEditTest(etAlertNumber, null);
			}
		}
	}

	/**
	 * Only filled slots get the phone mask and their stored number; empty slots are cleared in
	 * setVisualState.
	 */
	private void populateNumbers(View... numberView) {
		for (Integer position : numbers.keySet()) {
			int index = (position-1);
			EditText etAlertNumber = (EditText) numberView[index].findViewById(R.id.et_alert_number);
			getScreenValidator().setPhoneMask(etAlertNumber);

			setTextToAnEditTest(etAlertNumber, numbers.get(position).getPhoneNumber());
		}
	}

	private void assignUpdateClickListener(View... numberView) {
		for (final Integer position : numbers.keySet()) {
			int index = (position-1);
			ImageButton btnUpdate = (ImageButton) numberView[index].findViewById(R.id.btn_update_number);

			btnUpdate.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					AlertNumber number = numbers.get(position);
					navigate(new AddAlertNumberFragment().initialize(vehicle, number));
				}
			});
		}
	}

	/**
	 * Each listener captures the number held at wiring time; a slot emptied by a delete keeps its
	 * old listener but is hidden.
	 */
	private void assignDeleteClickListener(View... numberView) {
		for (Integer position : numbers.keySet()) {
			int index = (position-1);
			final AlertNumber number = numbers.get(position);
			ImageButton btnDelete = (ImageButton) numberView[index].findViewById(R.id.btn_delete_number);

			btnDelete.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					showConfirmationDialog(R.string.delete_confirmation,
							new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							diagDismissSafe(dialog);
							startDeletingNumberOnTracker(number);
						}
					}, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							diagDismissSafe(dialog);
						}
					});
				}
			});
		}
	}

	/**
	 * Deleting takes two commands. The second is sent only after a CHANGE_PHONE_NUMBER_STARTED
	 * reply. The same progress dialog stays up until another reply, the second step or a timeout
	 * closes it.
	 */
	private void startDeletingNumberOnTracker(final AlertNumber number) {
		// The first command's string id labels the progress dialog shown for both steps.
		final Command firstCmd = Command.CHANGE_PHONE_NUMBER;
		final Dialog diag = showProgressDialog(firstCmd.getStringId());
		final CommunicationHelper.AsyncCommand async = getCommunicationHelper().sendCommandAsync(vehicle, firstCmd);

		async.addOnCompletedListener(new CommunicationHelper.AsyncCommand.TaskCompletionListener() {
			@Override
			public void onCompleted(CommunicationHelper.AsyncCommand.AsyncCommandResult result) {
				switch (result.getResponse()) {
				// Any reply other than CHANGE_PHONE_NUMBER_STARTED closes the dialog and reports
				// an invalid message, so nothing is deleted.
				case CHANGE_PHONE_NUMBER_STARTED:
					deleteNumberOnTracker(number, diag);
					break;
				default:
					diagDismissSafe(diag);
					showMessageDialogSafe("Erro de comunicação ao requisitar mudança: Mensagem recebida é inválida.");
				}
			}

			@Override
			public void onTimeout() {
				diagDismissSafe(diag);
				// Whether the command was delivered chooses between the two timeout messages.
				if (async.getDelivered()) {
					showMessageDialogSafe(R.string.message_timeout_received);
				} else {
					showMessageDialogSafe(R.string.message_timeout_not_received);
				}
			}
		});
	}

	private void deleteNumberOnTracker(final AlertNumber number, final Dialog diag) {
		// The delete command is built from the slot position of the number, not from its phone
		// value.
		CustomCommand secondCmd = CustomCommand.buildDeletePhoneNumberCommand(number.getPosition());
		final CommunicationHelper.AsyncCommand async = getCommunicationHelper().sendCommandAsync(vehicle, secondCmd);

		async.addOnCompletedListener(new CommunicationHelper.AsyncCommand.TaskCompletionListener() {
			@Override
			public void onCompleted(CommunicationHelper.AsyncCommand.AsyncCommandResult result) {
				switch (result.getResponse()) {
				case PHONE_DELETED:
					try {
						// The local delete happens only after PHONE_DELETED. If it throws, an
						// internal error is shown and the screen navigates back.
						deleteNumberOnDb(number, number.getPosition());
						refreshVisualState();
						diagDismissSafe(diag);
					} catch (Exception e) {
						diagDismissSafe(diag);
						showMessageDialogAndNavigateBack(R.string.internal_error);
					}
					break;
				default:
					diagDismissSafe(diag);
					showMessageDialogSafe("Erro de comunicação ao apagar número: Mensagem recebida é inválida.");
				}
			}

			@Override
			public void onTimeout() {
				diagDismissSafe(diag);
				if (async.getDelivered()) {
					showMessageDialogSafe(R.string.message_timeout_received);
				} else {
					showMessageDialogSafe(R.string.message_timeout_not_received);
				}
			}
		});
	}


	/**
	 * Removing the position from the map makes the next refresh show the add view for that slot.
	 */
	private void deleteNumberOnDb(AlertNumber number, Integer position) {
		vehicle.getAlertNumbers().remove(number);

		numbers.remove(position);

		DB.AlertNumbers.delete(number);
	}

	/**
	 * Wired for all four slots whatever their state. The new AlertNumber carries only its position
	 * into AddAlertNumberFragment.
	 */
	private void assignRegisterClickListener(View... numberView) {
		for (int i = 0; i < numberView.length; i++) {
			final int position = i + 1;
			ImageButton btnRegister = (ImageButton) numberView[i].findViewById(R.id.btn_register_number);

			btnRegister.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					AlertNumber number = new AlertNumber();
					number.setPosition(position);

					navigate(new AddAlertNumberFragment().initialize(vehicle, number));
				}
			});
		}
	}
}
