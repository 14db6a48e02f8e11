/*
 * Changes the password held by a vehicle's tracker in two exchanges driven by one form. The screen
 * validator requires the current, new and confirmation fields to be 4 characters long, and the
 * confirmation must match the new password. Saving sends CHANGE_PASSWORD to the vehicle's phone
 * number, authenticated with the typed current password. A CHANGE_PASSWORD reply then triggers a
 * second command carrying the new password. Only a PASSWORD_CHANGED answer to that second command
 * writes the new password to the vehicle record. initialize must be called before the view is
 * created or saved, because both steps read the vehicle it sets.
 */
package br.com.alritor.tracker;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import br.com.alritor.dao.DB;
import br.com.alritor.dao.Vehicle;
import br.com.alritor.tracker.communication.CommunicationHelper;
import br.com.alritor.tracker.validation.EqualityViewValidator;
import br.com.alritor.trackerlib.Command;
import br.com.alritor.trackerlib.CustomCommand;

public class AlterPasswordTrackerFragment extends TrackerFragment {

    /**
     * Set only by initialize; save and sendNewPasswordCommand dereference it, so it must not be
     * null by then.
     */
    private Vehicle vehicle;

    private EditText etPassword;
    private EditText etNewPassword;
    private EditText etNewPasswordConfirm;

    /**
     * Snapshot of the stored password taken in initialize; the send path reads the form fields and
     * the vehicle instead.
     */
    private String currPassword;

    public AlterPasswordTrackerFragment() {
        // The title resource is handed to TrackerFragment.
        super(R.string.title_alter_tracker_password);
    }

    /**
     * Returns this, so it can be chained onto the constructor when the fragment is created.
     */
    AlterPasswordTrackerFragment initialize(Vehicle vehicle) {
        this.vehicle = vehicle;
        // String.valueOf turns a null stored password into the text "null" rather than throwing.
        this.currPassword = String.valueOf(vehicle.getTrackerPassword());
        return this;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View fragmentView = inflater.inflate(R.layout.fragment_alter_password_tracker, container, false);

        this.etPassword = (EditText)fragmentView.findViewById(R.id.et_password);
        // Each of the three fields is registered as required, with a length of 4.
        getScreenValidator().setRequired(etPassword);
        getScreenValidator().setSpecificLength(etPassword, 4);

        this.etNewPassword = (EditText)fragmentView.findViewById(R.id.et_new_password);
        getScreenValidator().setRequired(etNewPassword);
        getScreenValidator().setSpecificLength(etNewPassword, 4);

        this.etNewPasswordConfirm = (EditText)fragmentView.findViewById(R.id.et_new_password_confirm);
        getScreenValidator().setRequired(etNewPasswordConfirm);
        getScreenValidator().setSpecificLength(etNewPasswordConfirm, 4);
        // The expected value is read from etNewPassword at validation time, so editing the new
        // password after typing the confirmation is still caught.
        getScreenValidator().setEqualityValidation(etNewPasswordConfirm, new EqualityViewValidator.IGetString() {
            public String GetString() { return etNewPassword.getText().toString(); }
        });

        Button btn_save = (Button)fragmentView.findViewById(R.id.btn_save);
        btn_save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                save();
            }
        });

        Button btn_cancel = (Button)fragmentView.findViewById(R.id.btn_cancel);
        btn_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                navigateBack();
            }
        });

        return fragmentView;
    }

    private void save() {

        if (!getScreenValidator().isAllValid(true)) {
            showLongToast(R.string.has_invalid_fields);
            // Nothing is sent while any field fails; focus moves to the first failing field so the
            // user can correct it.
            getScreenValidator().getFirstInvalidField().requestFocus();

        } else {

            final Command firstCmd = Command.CHANGE_PASSWORD;
            // One dialog is opened here and handed to the second step, so it is closed by
            // whichever step ends the flow.
            final Dialog diag = showProgressDialog(firstCmd.getStringId());

            // The tracker checks the password the user typed, not the one stored on the vehicle.
            final String password = etPassword.getText().toString();

            final CommunicationHelper.AsyncCommand async = getCommunicationHelper().sendCommandAsync(vehicle.getPhoneNumber(), password, firstCmd);
            async.addOnCompletedListener(new CommunicationHelper.AsyncCommand.TaskCompletionListener() {

                @Override
                public void onCompleted(CommunicationHelper.AsyncCommand.AsyncCommandResult result) {
                    switch (result.getResponse()) {

                        case INVALID_PASSWORD:
                            // A wrong current password ends the flow here and the second command
                            // is never sent.
                            diagDismissSafe(diag);
                            showInvalidPasswordMessage();
                            break;

                        // The stored password is updated only when the tracker answers
                        // PASSWORD_CHANGED to the second command.
                        case CHANGE_PASSWORD:
                            // The new password is read from the field when the reply arrives, not
                            // when save was pressed.
                            final String newPassword = etNewPassword.getText().toString();
                            final CustomCommand cmd = CustomCommand.buildNewPasswordCommand(newPassword);
                            sendNewPasswordCommand(diag, cmd, newPassword);
                            break;

                        default:
                            diagDismissSafe(diag);
                            showMessageDialogSafe("Erro de comunicação ao requisitar mudança: Mensagem recebida é inválida.");
                    }
                }

                @Override
                public void onTimeout() {
                    diagDismissSafe(diag);
                    // Passes whether the command was delivered, so the message can tell an
                    // undelivered command from an unanswered one.
                    showTimeoutMessage(async.getDelivered());
                }
            });
        }
    }

    /**
     * The progress dialog is passed in so that it stays open across both steps. It is closed by
     * the reply or on timeout.
     */
    private void sendNewPasswordCommand(final Dialog diag, CustomCommand cmd, final String newPassword) {
        // This overload takes the vehicle itself rather than a phone number and password.
        final CommunicationHelper.AsyncCommand async = getCommunicationHelper().sendCommandAsync(vehicle, cmd);
        async.addOnCompletedListener(new CommunicationHelper.AsyncCommand.TaskCompletionListener() {

            @Override
            public void onCompleted(CommunicationHelper.AsyncCommand.AsyncCommandResult result) {
                switch (result.getResponse()) {
                    case PASSWORD_CHANGED:
                        // The record is written only when the password actually differs from the
                        // stored one.
                        if (!newPassword.equals(vehicle.getTrackerPassword())) {
                            vehicle.setTrackerPassword(newPassword);
                            DB.Vehicles.insertOrReplace(vehicle);
                        }
                        diagDismissSafe(diag);
                        showMessageAndNavigateBack(R.string.alter_password_tracker_success);
                        break;

                    default:
                        diagDismissSafe(diag);
                        showMessageDialogSafe("Erro de comunicação ao alterar a senha: Mensagem recebida é inválida.");
                }
            }

            @Override
            public void onTimeout() {
                diagDismissSafe(diag);
                // Unlike a timeout on the first step, a timeout here also leaves the screen.
                showTimeoutMessageDialogAndNavigateBack(async.getDelivered());
            }
        });
    }
}
