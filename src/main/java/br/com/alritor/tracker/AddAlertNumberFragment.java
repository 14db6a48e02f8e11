/*
 * Lets the user set the phone number stored in one alert slot of a vehicle, and confirms the
 * change with the tracker before saving it. initialize must run before the view is built, because
 * onCreateView and refreshVisualState read alertNumber and position. Saving takes two steps:
 * CHANGE_PHONE_NUMBER is sent first, and the add-number command follows only after the reply
 * CHANGE_PHONE_NUMBER_STARTED. On PHONE_CHANGED the number is written to the database and the
 * nested success screen opens. That screen reports back through a navigating-back listener: true
 * moves this screen on to the next slot, and any other value leaves this screen. One progress
 * dialog spans both steps and is dismissed on every outcome.
 */
package br.com.alritor.tracker;

import android.app.Dialog;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import br.com.alritor.dao.AlertNumber;
import br.com.alritor.dao.DB;
import br.com.alritor.dao.Vehicle;
import br.com.alritor.tracker.communication.CommunicationHelper;
import br.com.alritor.trackerlib.Command;
import br.com.alritor.trackerlib.CustomCommand;

import java.util.HashMap;

public class AddAlertNumberFragment extends TrackerFragment {

    private TextView tvAddNumberLabel;
    private EditText etAlertNumber;

    private Vehicle vehicle;
    private AlertNumber alertNumber;
    private int position;
    /**
     * Maps each slot position to the vehicle's stored alert number, built once in initialize. It
     * is used only to find the number stored at position + 1 after a save; if two records share a
     * position, the later one wins.
     */
    private HashMap<Integer, AlertNumber> numbers;

    public AddAlertNumberFragment() {
        super(R.string.title_register_number);
    }

    /**
     * Requires a non-null alertNumber, since its position is read at once. Returns this so it can
     * be chained after the constructor.
     */
    AddAlertNumberFragment initialize(Vehicle vehicle, AlertNumber alertNumber) {
        this.vehicle = vehicle;
        this.alertNumber = alertNumber;
        this.position = alertNumber.getPosition();
        numbers = new HashMap<>();
        for (AlertNumber number : vehicle.getAlertNumbers()) {
            numbers.put(number.getPosition(), number);
        }

        return this;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_add_alert_number, container, false);

        tvAddNumberLabel = (TextView) view.findViewById(R.id.tv_add_number_label);
        etAlertNumber = (EditText) view.findViewById(R.id.et_alert_number);
        // The required and phone rules registered here are what save checks through isValid before
        // anything is sent.
        getScreenValidator().setRequired(etAlertNumber);
        getScreenValidator().setPhoneValidation(etAlertNumber, true);

        // Prefills only when the slot already has a number, so an empty slot starts with a blank
        // field.
        if (!TextUtils.isEmpty(alertNumber.getPhoneNumber())) {
            setTextToAnEditTest(etAlertNumber, alertNumber.getPhoneNumber());
        }

        Button btnSave = (Button) view.findViewById(R.id.btn_save);
        btnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                save();
            }
        });

        Button btnCancel = (Button) view.findViewById(R.id.btn_cancel);
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                navigateBack();
            }
        });

        // The label depends on position, so it is set here and set again whenever the screen moves
        // on to another slot.
        refreshVisualState();

        return view;
    }

    /**
     * Fills the message format with the ordinal word for the current position, so the label
     * changes with each slot; for example, position 2 puts the word that Ordinal gives for 2 into
     * the message.
     */
    private void refreshVisualState() {
        String ordinal = Ordinal.getByNumber(position).getWord();

        String format = getString(R.string.add_number_message);
        String label = String.format(format, ordinal);

        tvAddNumberLabel.setText(label);
    }

    private void save() {
        // An invalid field sends nothing: the user gets a toast, and focus returns to the field.
        if (!getScreenValidator().isValid(etAlertNumber, true)) {
            showLongToast(R.string.has_invalid_fields);
            etAlertNumber.requestFocus();
        } else {
            final String newNumber = getScreenValidator().getUnmaskedText(etAlertNumber);
            final Command firstCmd = Command.CHANGE_PHONE_NUMBER;
            // The second command is built now from the current position and unmasked number, but
            // it is sent only once the tracker has acknowledged the first.
            final CustomCommand secondCmd = CustomCommand.buildAddPhoneNumberCommand(position, newNumber);
            final Dialog diag = showProgressDialog(secondCmd.getStringId());
            // First step: ask the tracker to start a phone change. The reply is handled in the
            // listener below.
            final CommunicationHelper.AsyncCommand async = getCommunicationHelper().sendCommandAsync(vehicle, firstCmd);
            async.addOnCompletedListener(new CommunicationHelper.AsyncCommand.TaskCompletionListener() {
                @Override
                public void onCompleted(CommunicationHelper.AsyncCommand.AsyncCommandResult result) {
                    switch (result.getResponse()) {
                        // Only this reply moves on to the second step. The dialog stays open and
                        // is handed over, so the second step can dismiss it.
                        case CHANGE_PHONE_NUMBER_STARTED:
                            sendNewNumberCommand(secondCmd, diag);
                            break;
                        default:
                            diagDismissSafe(diag);
                            showMessageDialogSafe("Erro de comunicação ao requisitar mudança: Mensagem recebida é inválida.");
                    }
                }

                @Override
                public void onTimeout() {
                    diagDismissSafe(diag);
                    // A timeout in the first step shows a message that depends on whether the
                    // command was delivered, then leaves the screen.
                    showTimeoutMessageDialogAndNavigateBack(async.getDelivered());
                }
            });
        }
    }

    /**
     * Second step: sends the add-number command. Only a PHONE_CHANGED reply saves the number to
     * the database and shows the success screen.
     */
    private void sendNewNumberCommand(CustomCommand cmd, final Dialog diag) {
        final CommunicationHelper.AsyncCommand async = getCommunicationHelper().sendCommandAsync(vehicle, cmd);
        async.addOnCompletedListener(new CommunicationHelper.AsyncCommand.TaskCompletionListener() {
            @Override
            public void onCompleted(CommunicationHelper.AsyncCommand.AsyncCommandResult result) {
                switch (result.getResponse()) {
                    case PHONE_CHANGED:
                        try {
                            // The database write comes before the dialog is dismissed. If it
                            // throws, the catch below dismisses the dialog and shows the save
                            // error instead of the success screen.
                            saveToDb();
                            diagDismissSafe(diag);
                            // At position 4 no next number is offered. At any other position, for
                            // example 2, the success screen offers slot 3.
                            boolean suggestNextNumber = position != 4;
                            // Null when the vehicle has no stored number at the next slot. The
                            // success screen then shows no existing number.
                            final AlertNumber existingNextNumber = numbers.get(position + 1);
                            TrackerFragment fragment = new AddAlertNumberSuccessFragment(suggestNextNumber, existingNextNumber);
                            fragment.setOnNavigatingBackListener(new NavigatingBackListener() {
                                @Override
                                public void onNavigatingBack(Boolean result) {
                                    // The Boolean may be null. Only an explicit true moves on to
                                    // the next slot.
                                    if (result != null && result) {
                                        if (existingNextNumber == null) {
                                            // A fresh AlertNumber has no id, so the next saveToDb
                                            // adds it to the vehicle. Incrementing the position
                                            // moves, for example, from slot 2 to slot 3.
                                            alertNumber = new AlertNumber();
                                            position++;
                                        } else {
                                            // Reusing the stored record means the next save
                                            // replaces that record rather than adding a second one
                                            // at the same position.
                                            alertNumber = existingNextNumber;
                                            position = existingNextNumber.getPosition();
                                        }
                                        refreshVisualState();
                                    } else {
                                        // Any answer other than true leaves this editing screen.
                                        navigateBack();
                                    }
                                }
                            });
                            navigate(fragment);
                        } catch (Exception e) {
                            e.printStackTrace();
                            diagDismissSafe(diag);
                            showMessageDialogAndNavigateBack(R.string.save_error);
                        }
                        break;
                    default:
                        diagDismissSafe(diag);
                        showMessageDialogSafe("Erro de comunicação ao alternar número: Mensagem recebida é inválida.");
                }
            }

            @Override
            public void onTimeout() {
                diagDismissSafe(diag);
                // Unlike the first step, a timeout here only shows a message and keeps the screen
                // open.
                if (async.getDelivered()) {
                    showMessageDialogSafe(R.string.message_timeout_received);
                } else {
                    showMessageDialogSafe(R.string.message_timeout_not_received);
                }
            }
        });
    }

    /**
     * Inside one database transaction, copies the unmasked field text, the vehicle and the current
     * position into alertNumber. A record without an id is first added to the vehicle's list, and
     * then insertOrReplace writes the record.
     */
    private void saveToDb() {
        DB.runOnTx(new Runnable() {
            @Override
            public void run() {
                String phoneNumber = getScreenValidator().getUnmaskedText(etAlertNumber);
                alertNumber.setPhoneNumber(phoneNumber);
                alertNumber.setVehicle(vehicle);
                alertNumber.setPosition(position);

                if (alertNumber.getId() == null) {
                    vehicle.addAlertNumbers(alertNumber);
                }

                DB.AlertNumbers.insertOrReplace(alertNumber);
            }
        });
    }

    /**
     * Result screen after a number is saved. suggestNextNumber chooses between the yes/no buttons
     * and a single back button, and existingNextNumber, when present, shows the number that would
     * be replaced next.
     */
    public static class AddAlertNumberSuccessFragment extends TrackerFragment {

        private boolean suggestNextNumber;
        private AlertNumber existingNextNumber;

        private TextView tvAddNextNumberSuggestion;
        private View viewExistentNumber;
        private TextView tvExistingNumber;
        private View viewYesNo;
        private View viewBack;

        public AddAlertNumberSuccessFragment(boolean suggestNextNumber, AlertNumber existingNextNumber) {
            this.suggestNextNumber = suggestNextNumber;
            this.existingNextNumber = existingNextNumber;
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View view = inflater.inflate(R.layout.fragment_add_alert_number_success, container, false);

            tvAddNextNumberSuggestion = (TextView) view.findViewById(R.id.tv_add_next_number_suggestion);
            viewExistentNumber = view.findViewById(R.id.view_existent_number);
            tvExistingNumber = (TextView) view.findViewById(R.id.tv_existing_number);
            viewYesNo = view.findViewById(R.id.view_yes_no);
            viewBack = view.findViewById(R.id.view_back);

            if (suggestNextNumber) {

                tvAddNextNumberSuggestion.setVisibility(View.VISIBLE);
                viewYesNo.setVisibility(View.VISIBLE);
                viewBack.setVisibility(View.GONE);

                if (existingNextNumber == null) {
                    viewExistentNumber.setVisibility(View.GONE);
                } else {
                    viewExistentNumber.setVisibility(View.VISIBLE);
                    tvExistingNumber.setText(existingNextNumber.getPhoneNumber());
                }

                Button btn_yes = (Button) view.findViewById(R.id.btn_number_success_yes);
                btn_yes.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Yes returns true to the listener set in sendNewNumberCommand, which
                        // moves the editing screen on to the next slot.
                        navigateBack(true);
                    }
                });

                Button btn_no = (Button) view.findViewById(R.id.btn_number_success_no);
                btn_no.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // No skips the editing screen and goes back to
                        // RegisterAlertNumberFragment.
                        navigateBackward(RegisterAlertNumberFragment.class);
                    }
                });
            } else {
                tvAddNextNumberSuggestion.setVisibility(View.GONE);
                viewYesNo.setVisibility(View.GONE);
                viewBack.setVisibility(View.VISIBLE);
                viewExistentNumber.setVisibility(View.GONE);

                Button btn_number_success_back = (Button) view.findViewById(R.id.btn_number_success_back);
                btn_number_success_back.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        navigateBackward(RegisterAlertNumberFragment.class);
                    }
                });
            }

            return view;
        }
    }
}
