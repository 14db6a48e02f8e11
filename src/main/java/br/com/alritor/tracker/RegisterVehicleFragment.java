/*
 * Runs the screen that registers a new tracker-equipped vehicle or edits a saved one, in two
 * steps. In the first step the phone number and tracker password are checked by sending a version
 * request to the device. The reply decides whether the anti-jamming controls are shown, and the
 * vehicle is then stored. The second step edits the name, icon, colour, recharge dates and auto
 * flags, with links to the schedule, alert, perimeter and password screens. Save copies every
 * field into the shared vehicle, persists it, and sends an anti-jamming command to the device only
 * when that setting changed. initialize must run before the view is built.
 */
package br.com.alritor.tracker;

import android.app.DatePickerDialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ToggleButton;

import br.com.alritor.dao.AlertNumber;
import br.com.alritor.dao.DB;
import br.com.alritor.dao.Vehicle;
import br.com.alritor.dao.VehicleDao;
import br.com.alritor.tracker.communication.CommunicationHelper;
import br.com.alritor.tracker.communication.CommunicationHelper.AsyncCommand;
import br.com.alritor.tracker.utils.ColorUtils;
import br.com.alritor.tracker.validation.FutureDateViewValidator;
import br.com.alritor.trackerlib.Command;
import br.com.alritor.trackerlib.formatter.DateFormatter;
import br.com.alritor.trackerlib.formatter.PhoneNumberFormatter;
import br.com.alritor.trackerlib.parser.EntityRS;
import br.com.alritor.trackerlib.parser.EntityRV;

import java.util.ArrayList;

/**
 * Holds the vehicle being edited together with the picker choices and pending device requests, so
 * they survive when its view is torn down and rebuilt on return from a picker or sub-screen.
 */
public class RegisterVehicleFragment extends TrackerFragment {

    /**
     * Passes the screen title string resource to the base fragment.
     */
    public RegisterVehicleFragment() {
        super(R.string.title_register_vehicle);
    }

    /**
     * Shared by every listener and device callback, which all mutate this one object in place. It
     * is null until initialize is called, and onCreateView treats null as a reason to leave the
     * screen.
     */
    private Vehicle currentVehicle;
    /**
     * Alert numbers read back from the device. It stays null unless requestAlertNumbers fills it,
     * and while it is null saveVehicle leaves the stored alert numbers untouched.
     */
    private ArrayList<AlertNumber> alerts;
    /**
     * The icon and colour chosen in the pickers. They are kept apart from currentVehicle until
     * Save, so Cancel discards them.
     */
    private int selectedIconId;
    private int selectedColorIndex;
    /**
     * The last version request and trigger-alert request. Each is kept so that a repeat click can
     * cancel the pending one before starting another.
     */
    private CommunicationHelper.AsyncCommand revisionRequestTask, alertRequestTask;

    /**
     * Must be called before the fragment is shown. A null vehicle starts a new registration, and a
     * new Vehicle has no id, so isNewVehicle is true. The vehicle's icon and colour seed the
     * picker selections. Returns this so it can be chained onto the constructor.
     */
    public RegisterVehicleFragment initialize(Vehicle vehicle) {
        if (vehicle == null) {
            currentVehicle = new Vehicle();
        } else {
            currentVehicle = vehicle;
        }

        selectedIconId = currentVehicle.getIcon();
        selectedColorIndex = currentVehicle.getColor();

        return this;
    }

    private View firstStep, secondStep, antiJammingActivation;
    private EditText etDeviceName, etPhoneNumber, etTrackerPassword, etRechargeDate, etRechargeExpirationDate;
    private Button btnValidateTrackerPassword, btnCancel, btnSave, btnAlterPasswordTracker, btnAutoTesting, btnAutoTracking;
    private ToggleButton tbAutoTesting, tbAutoTracking;
    private CheckBox cbAntiJamming;
    private ImageButton btnRechargeDate, btnRechargeExpirationDate;
    private ImageView imgVehicleIcon;

    /**
     * Looks up every view used by the other methods. It has to run before refreshVisualState or
     * the anti-jamming helpers touch these fields, which would otherwise be null.
     */
    private void initializeComponents(View layout) {
        etDeviceName = (EditText) layout.findViewById(R.id.et_device_name);
        btnValidateTrackerPassword = (Button) layout.findViewById(R.id.btn_validate_tracker_password);
        cbAntiJamming = (CheckBox) layout.findViewById(R.id.cb_anti_jamming);
        imgVehicleIcon = (ImageView) layout.findViewById(R.id.img_vehicle_icon);

        firstStep = layout.findViewById(R.id.first_step_register_vehicle);
        secondStep = layout.findViewById(R.id.second_step_register_vehicle);

        etPhoneNumber = (EditText) layout.findViewById(R.id.et_phone_number);
        etTrackerPassword = (EditText) layout.findViewById(R.id.et_tracker_password);
        btnAlterPasswordTracker = (Button) layout.findViewById(R.id.btn_alter_password_tracker);
        antiJammingActivation = layout.findViewById(R.id.anti_jamming_activation);

        etRechargeDate = (EditText) layout.findViewById(R.id.et_recharge_date);
        btnRechargeDate = (ImageButton) layout.findViewById(R.id.btn_recharge_date);

        etRechargeExpirationDate = (EditText) layout.findViewById(R.id.et_recharge_expiration);
        btnRechargeExpirationDate = (ImageButton) layout.findViewById(R.id.btn_recharge_expiration);

        btnCancel = (Button) layout.findViewById(R.id.btn_cancel_vehicle);
        btnSave = (Button) layout.findViewById(R.id.btn_save_vehicle);
        tbAutoTracking = (ToggleButton) layout.findViewById(R.id.ckbAutoTracking);
        tbAutoTesting = (ToggleButton) layout.findViewById(R.id.tb_auto_testing);
        btnAutoTracking = (Button) layout.findViewById(R.id.btn_auto_tracking);
        btnAutoTesting = (Button) layout.findViewById(R.id.btn_auto_testing);
    }

    /**
     * The vehicle's auto flags when this screen was last paused. Only a change to them by another
     * screen (the schedule screens) is shown again on resume, so the choices not yet saved here
     * are kept when the user comes back from a picker or from another app.
     */
    private boolean pausedAutoTesting, pausedAutoTracking;

    @Override
    public void onPause() {
        super.onPause();
        // Records the flags only when a vehicle exists, since onResume compares against these
        // values.
        if (currentVehicle != null) {
            pausedAutoTesting = currentVehicle.getAutoTesting();
            pausedAutoTracking = currentVehicle.getAutoTracking();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        if (currentVehicle != null && (currentVehicle.getAutoTesting() != pausedAutoTesting
                || currentVehicle.getAutoTracking() != pausedAutoTracking))
            refreshVisualState();
    }

    /**
     * Builds the form, fills it from currentVehicle, registers every validator and click handler,
     * and finally sets the toggles from the vehicle. It returns null when it redirects to the
     * schedule screen instead.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        Bundle b = getArguments();

        View view;

        // When the arguments ask for the testing schedule, the flag is cleared first so the next
        // time this view is built the form is shown rather than redirecting again. No layout is
        // inflated on this path.
        if (b.getBoolean("TestingSchedule", false)) {
            b.putBoolean("TestingSchedule", false);
            navigate(new AutoTestingScheduleFragment(currentVehicle));
            view = null;
        }else {

            view = inflater.inflate(R.layout.fragment_register_vehicle, container, false);

            setMenuItemsVisibility(false);

            initializeComponents(view);

            // The view is still returned on this path although navigation moves away from it.
            if (currentVehicle == null) {
                navigate(new MainFragment().initialize(null, false, false));
            } else {

                // A saved vehicle already knows its firmware support, so the anti-jamming controls
                // are set now. A new vehicle learns it only from the version reply in
                // requestRevisionVersion.
                if (!isNewVehicle()) {
                    if (currentVehicle.hasAntiJammingSupport())
                        configureViewForAntiJammingCompatibility();
                    else
                        configureViewForAntiJammingIncompatibility();
                }

                // Picks which step and buttons are visible, based on whether the vehicle has an id
                // yet.
                refreshVisualState();

                // First-step check. Both fields must pass validation. The number is then compared
                // unmasked against stored vehicles, so the same device cannot be registered twice.
                // A previous pending version request is cancelled before a new one is sent.
                btnValidateTrackerPassword.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        if (getScreenValidator().isValid(etPhoneNumber) &&
                                getScreenValidator().isValid(etTrackerPassword)) {

                            String deviceNumber = getScreenValidator().getUnmaskedText(etPhoneNumber);
                            String password = etTrackerPassword.getText().toString();

                            // unique() expects at most one match, which is why registration
                            // refuses duplicates here.
                            Vehicle existent = DB.Vehicles.queryBuilder().where(VehicleDao.Properties.PhoneNumber.eq(deviceNumber)).unique();
                            if (existent != null)
                                showMessageDialogSafe(R.string.vehicle_already_exist);
                            else {
                                if (revisionRequestTask != null)
                                    revisionRequestTask.cancel();

                                revisionRequestTask = requestRevisionVersion(deviceNumber, password);
                            }
                        } else {
                            showLongToast(R.string.has_invalid_fields);
                            getScreenValidator().getFirstInvalidField().requestFocus();
                        }
                    }
                });

                // The phone number is always required and phone-validated. The password length
                // rule of exactly four characters applies only when registering, because the
                // password field is hidden for a saved vehicle.
                getScreenValidator().setRequired(etPhoneNumber);
                getScreenValidator().setPhoneValidation(etPhoneNumber, true);
                if (!isNewVehicle())
                    etPhoneNumber.setText(currentVehicle.getPhoneNumber());

                if (isNewVehicle()) {
                    getScreenValidator().setRequired(etTrackerPassword);
                    getScreenValidator().setSpecificLength(etTrackerPassword, 4);
                }

                btnAlterPasswordTracker.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        navigate(new AlterPasswordTrackerFragment().initialize(currentVehicle));
                    }
                });

                if (!isNewVehicle())
                    etDeviceName.setText(currentVehicle.getName());

                Button btnSelectCar = (Button) view.findViewById(R.id.btn_select_car);
                btnSelectCar.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The picker receives the current icon and colour for its preview. Its
                        // callback updates only selectedIconId, and the preview image is redrawn
                        // from that field when this view is built again after returning.
                        VehicleIcon icon = VehicleIcon.parse(selectedIconId);
                        VehicleColor color = VehicleColor.parse(selectedColorIndex);
                        SelectVehicleFragment picker = new SelectVehicleFragment(color, icon);
                        picker.setOnVehicleTypeSelectedListener(new SelectVehicleFragment.OnVehicleTypeSelectedListener() {
                            @Override
                            public void onVehicleTypeSelected(VehicleIcon icon) {
                                selectedIconId = icon.getId();
                            }
                        });
                        navigate(picker);
                    }
                });

                Button btn_select_color = (Button) view.findViewById(R.id.btn_select_color);

                btn_select_color.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The colour picker works the same way: only selectedColorIndex changes,
                        // and the vehicle is untouched until Save.
                        VehicleIcon icon = VehicleIcon.parse(selectedIconId);
                        VehicleColor color = VehicleColor.parse(selectedColorIndex);
                        SelectColorFragment picker = new SelectColorFragment(icon, color);
                        picker.setOnVehicleColorSelectedListener(new SelectColorFragment.OnVehicleColorSelectedListener() {
                            @Override
                            public void onVehicleColorSelected(VehicleColor color) {
                                selectedColorIndex = color.getColorIndex();
                            }
                        });
                        navigate(picker);
                    }
                });

                // Draws the preview from the selected fields rather than from the vehicle, so a
                // choice made in a picker appears when the user comes back here.
                VehicleIcon icon = VehicleIcon.parse(selectedIconId);
                VehicleColor color = VehicleColor.parse(selectedColorIndex);
                imgVehicleIcon.setImageResource(icon.getDrawableResId());
                int colorValue = ColorUtils.parseColor(color.getColorId());
                ColorUtils.changeImageViewColor(imgVehicleIcon, colorValue);

                // Both dates are optional. An empty field is left blank and validated only if
                // filled.
                if (currentVehicle.getRechargeDate() != null)
                    etRechargeDate.setText(DateFormatter.format(currentVehicle.getRechargeDate()));

                // The recharge date must not be in the future, and the expiration date is checked
                // against it.
                getScreenValidator().setDateValidation(etRechargeDate, true);
                getScreenValidator().setPastDateValidation(etRechargeDate, true);
                btnRechargeDate.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        DialogFragment newFragment = new DatePickerFragment(new DatePickerDialog.OnDateSetListener() {
                            public void onDateSet(DatePicker view, int year, int month, int day) {
                                etRechargeDate.setText(DateFormatter.format(year, month, day));
                            }
                        });
                        newFragment.show(getActivity().getSupportFragmentManager(), "datePicker");
                    }
                });

                if (currentVehicle.getRechargeExpiration() != null)
                    etRechargeExpirationDate.setText(DateFormatter.format(currentVehicle.getRechargeExpiration()));

                getScreenValidator().setDateValidation(etRechargeExpirationDate, true);
                // The callback reads the recharge date text each time validation runs, so the
                // expiration date is compared with whatever the recharge field holds at that
                // moment, not with its value when the screen opened.
                getScreenValidator().setFutureDateValidation(etRechargeExpirationDate, new FutureDateViewValidator.IGetString() {
                    @Override
                    public String GetString() {
                        return etRechargeDate.getText().toString();
                    }
                });

                btnRechargeExpirationDate.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        DialogFragment newFragment = new DatePickerFragment(new DatePickerDialog.OnDateSetListener() {
                            public void onDateSet(DatePicker view, int year, int month, int day) {
                                etRechargeExpirationDate.setText(DateFormatter.format(year, month, day));
                            }
                        });
                        newFragment.show(getActivity().getSupportFragmentManager(), "datePicker");
                    }
                });

                Button btn_alert_number = (Button) view.findViewById(R.id.btn_alert_number);
                btn_alert_number.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        navigate(new RegisterAlertNumberFragment(currentVehicle));
                    }
                });

                Button btn_perimeter_control = (Button) view.findViewById(R.id.btn_perimeter_control);
                btn_perimeter_control.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The perimeter screen and auto tracking are available only in the paid
                        // application type. The free type gets a popup instead.
                        if(ApplicationType.isPaid()) {
                        navigate(new ControlPerimeterGMapsFragment().initialize(currentVehicle));
                    }else {
                            showFreeVersionPopup();
                        }
                    }
                });

                // Opens the schedule through its own transaction with a named back-stack entry, so
                // Back returns to this form.
                btnAutoTesting.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        AutoTestingScheduleFragment fragment  = new AutoTestingScheduleFragment(currentVehicle);
                        RegisterVehicleFragment.this.getActivity().getSupportFragmentManager()
                                .beginTransaction()
                                .replace(R.id.container, fragment)
                                .addToBackStack("AutoTestingSchedule")
                                .commit();
                    }
                });

                btnAutoTracking.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if(ApplicationType.isPaid()) {
                            RegisterVehicleFragment.this.getActivity().getSupportFragmentManager()
                                    .beginTransaction()
                                    .replace(R.id.container, new AddAutoTrackingFragment(currentVehicle))
                                    .addToBackStack("AddAutoTracking")
                                    .commit();
                        }else{
                            showFreeVersionPopup();
                        }
                    }
                });

                // Free version: the toggle is forced back off. setChecked calls elsewhere,
                // including the initial state below and refreshVisualState, also reach this
                // listener; turning it off shows no popup.
                tbAutoTracking.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                        if(isChecked && !ApplicationType.isPaid()){
                            showFreeVersionPopup();
                            tbAutoTracking.setChecked(false);
                        }
                    }
                });

                btnCancel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        navigateBack();
                    }
                });

                btnSave.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Save path. Validation runs over every registered field first, and on
                        // failure focus moves to the first invalid one.
                        if (getScreenValidator().isAllValid(true)) {

                            // Captured before the vehicle is overwritten below. It is needed to
                            // detect a change and to restore the value if the device never
                            // answers.
                            final boolean jammingOldValue = currentVehicle.getAntiJamming();

                            // Must run before setAutoTesting below. It compares the toggle with
                            // the stored flag, so only a switch from on to off clears the testing
                            // schedules. Example: stored true and toggle now off clears them;
                            // stored false and toggle off does nothing.
                            if(!tbAutoTesting.isChecked() && currentVehicle.getAutoTesting()){
                                TestingSchedule.uncheckSchedules(RegisterVehicleFragment.this.getActivity(), currentVehicle.getId().intValue());
                            }

                            currentVehicle.setName(etDeviceName.getText().toString());
                            currentVehicle.setPhoneNumber(getScreenValidator().getUnmaskedText(etPhoneNumber));
                            // verifica se o anti-jamming vai ser habilitado ou desabilitado
                            currentVehicle.setAntiJamming(isAntiJammingChecked());

                            // tryParse is used because both dates may be empty.
                            currentVehicle.setRechargeDate(DateFormatter.tryParse(etRechargeDate.getText().toString()));
                            currentVehicle.setRechargeExpiration(DateFormatter.tryParse(etRechargeExpirationDate.getText().toString()));
                            currentVehicle.setIcon(selectedIconId);
                            currentVehicle.setColor(selectedColorIndex);
                            currentVehicle.setAutoTesting(tbAutoTesting.isChecked());
                            currentVehicle.setAutoTracking(tbAutoTracking.isChecked());

                            // The password is copied from the field only for a new vehicle, since
                            // the field is hidden when editing.
                            if (isNewVehicle()) {
                                currentVehicle.setTrackerPassword(etTrackerPassword.getText().toString());
                            }

                            // The anti-jamming command is sent only after a successful save, and
                            // only if the device supports it and the checkbox differs from the
                            // captured value. Otherwise success is shown at once.
                            if (!saveVehicle())
                                showMessageDialogAndNavigateBack(R.string.save_error);
                            else {
                                // somente seta o anti-jamming se ele tiver suporte em um dispositivo
                                if (currentVehicle.hasAntiJammingSupport() && jammingOldValue != isAntiJammingChecked()) {
                                    // enviar comando de ativação do anti-jamming para o dispositivo

                                    AsyncCommand jammingCommand;

                                    // The command matches the new value. Example: old false and
                                    // checkbox now checked sends ENABLE_ANTI_JAMMING.
                                    if (currentVehicle.getAntiJamming())
                                        jammingCommand = sendAntiJammingCommand(currentVehicle, Command.ENABLE_ANTI_JAMMING);
                                    else
                                        jammingCommand = sendAntiJammingCommand(currentVehicle, Command.DISABLE_ANTI_JAMMING);

                                    // A final copy so the timeout callback can ask whether the SMS
                                    // was delivered.
                                    final AsyncCommand command = jammingCommand;

                                    // Either anti-jamming reply counts as success. An
                                    // invalid-password reply shows its message, and any other
                                    // response is ignored.
                                    jammingCommand.addOnCompletedListener(new AsyncCommand.TaskCompletionListener() {
                                        @Override
                                        public void onCompleted(AsyncCommand.AsyncCommandResult result) {
                                            switch (result.getResponse()) {
                                                case ENABLE_ANTI_JAMMING:
                                                case DISABLE_ANTI_JAMMING:
                                                    showSuccessMessageAndNavigateBack();
                                                    break;
                                                case INVALID_PASSWORD:
                                                    showInvalidPasswordMessage();
                                                    break;
                                            }
                                        }

                                        @Override
                                        public void onTimeout() {
                                            // With no answer the device state is unknown, so the
                                            // stored flag goes back to its previous value and is
                                            // saved again before the timeout message is shown.
                                            currentVehicle.setAntiJamming(jammingOldValue); // restaura o valor antigo
                                            saveVehicle();
                                            showTimeoutMessageDialogAndNavigateBack(command.getDelivered());
                                        }
                                    });
                                } else
                                    showSuccessMessageAndNavigateBack();
                            }
                        } else {
                            showLongToast(R.string.has_invalid_fields);
                            getScreenValidator().getFirstInvalidField().requestFocus();
                        }
                    }
                });

                // Runs after the auto-tracking listener is attached, so on the free version a
                // stored true is switched back off here.
                tbAutoTesting.setChecked(currentVehicle.getAutoTesting());
                tbAutoTracking.setChecked(currentVehicle.getAutoTracking());
            }
        }

        return view;
    }

    /**
     * Sends a status request. When the reply carries all four alert-number entries, each non-empty
     * number becomes an AlertNumber and the vehicle is saved with them. If any entry is missing,
     * the result is marked as not handled.
     */
    private CommunicationHelper.AsyncCommand requestAlertNumbers(String deviceNumber, String password) {

        AsyncCommand asyncCommand = getCommunicationHelper().sendCommandAsync(deviceNumber, password, Command.RECEIVE_STATUS);

        asyncCommand.addOnCompletedListener(new AsyncCommand.TaskCompletionListener() {
            @Override
            public void onCompleted(AsyncCommand.AsyncCommandResult result) {
                switch (result.getResponse()) {
                    case RECEIVE_STATUS:
                    {
                        // The array order fixes each alert's position: index i maps to position i
                        // + 1.
                        final String[] entries = new String[] { EntityRS.NUMBER_N1, EntityRS.NUMBER_N2, EntityRS.NUMBER_N3, EntityRS.NUMBER_N4 };

                        if (!result.hasResponseEntry(entries)) {
                            result.setHandled(false);
                        }else {

                            alerts = new ArrayList<AlertNumber>();

                            // Example: if only N1 and N3 hold numbers after formatting, alerts
                            // gets positions 1 and 3. Empty or blank results are skipped, so
                            // positions can have gaps.
                            for (int i = 0; i < entries.length; i++) {
                                String rawNumber = result.getResponseEntry(entries[i]);
                                String number = PhoneNumberFormatter.toTrackerFormat(rawNumber);

                                if (!TextUtils.isEmpty(number)) {
                                    AlertNumber alert = new AlertNumber();
                                    alert.setPosition(i + 1);
                                    alert.setPhoneNumber(number);
                                    alerts.add(alert);
                                }
                            }

                            // saveVehicle sees the new alerts field and replaces the vehicle's
                            // alert numbers with this list.
                            saveVehicle();
                        }
                    }
                }
            }

            @Override
            public void onTimeout() {

            }
        });

        return asyncCommand;
    }

    /**
     * Validates the number and password by asking the device for its firmware version. A reply
     * decides anti-jamming support, stores the credentials and firmware on the vehicle, saves it
     * and refreshes the steps. Any response other than the version or invalid password is ignored.
     */
    private CommunicationHelper.AsyncCommand requestRevisionVersion(final String deviceNumber, final String password) {
        final AsyncCommand async = getCommunicationHelper().sendBlockingCommand(deviceNumber, password, Command.RECEIVE_VERSION);

        async.addOnCompletedListener(new AsyncCommand.TaskCompletionListener() {
            @Override
            public void onCompleted(AsyncCommand.AsyncCommandResult result) {
                switch (result.getResponse()) {
                    case RECEIVE_VERSION:
                        String fwVersion = result.getResponseEntry(EntityRV.FIRMWARE_VERSION);

                        // Only firmware strings containing "TLT" get the anti-jamming controls.
                        // Example: a version containing TLT shows them, any other version hides
                        // them.
                        if (fwVersion.contains("TLT"))
                            configureViewForAntiJammingCompatibility();
                        else
                            configureViewForAntiJammingIncompatibility();

                        // The credentials are written only after the device answered, so a wrong
                        // number or password never reaches the database through this path.
                        currentVehicle.setFirmwareVersion(fwVersion);
                        currentVehicle.setPhoneNumber(deviceNumber);
                        currentVehicle.setTrackerPassword(password);

                        // Saving gives the vehicle its stored entry. refreshVisualState then shows
                        // the second step once the vehicle reports an id.
                        saveVehicle();
                        refreshVisualState();
                        break;
                    case INVALID_PASSWORD:
                        showInvalidPasswordMessage();
                        break;
                }
            }

            @Override
            public void onTimeout() {
                // If the request was delivered but no reply came, a trigger-alert command is tried
                // next on the UI thread, cancelling any earlier one. If it was not delivered, the
                // not-received message is shown.
                if (async.getDelivered()) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (alertRequestTask != null)
                                alertRequestTask.cancel();

                            alertRequestTask = requestTriggerAlert(deviceNumber, password);
                        }
                    });
                } else
                    showMessageDialogSafe(R.string.message_timeout_not_received);
            }
        });

        return async;
    }

    /**
     * Second attempt at confirming the credentials. A trigger-alert reply saves the vehicle the
     * same way as a version reply, but with an unknown firmware and no anti-jamming support.
     */
    private CommunicationHelper.AsyncCommand requestTriggerAlert(final String deviceNumber, final String password) {
        final AsyncCommand async = getCommunicationHelper().sendBlockingCommand(deviceNumber, password, Command.ACTIVATE_TRIGGER_ALERT);

        async.addOnCompletedListener(new AsyncCommand.TaskCompletionListener() {
            @Override
            public void onCompleted(AsyncCommand.AsyncCommandResult result) {
                switch (result.getResponse()) {
                    case ACTIVATE_TRIGGER_ALERT:
                        // This text is stored as the firmware version when the real one could not
                        // be read.
                        String fwVersion = "Desconhecida";

                        configureViewForAntiJammingIncompatibility();

                        currentVehicle.setFirmwareVersion(fwVersion);
                        currentVehicle.setPhoneNumber(deviceNumber);
                        currentVehicle.setTrackerPassword(password);

                        saveVehicle();
                        refreshVisualState();
                        break;
                    case INVALID_PASSWORD:
                        showInvalidPasswordMessage();
                        break;
                }
            }

            @Override
            public void onTimeout() {
                // The two timeout messages tell a delivered-but-unanswered request apart from one
                // never delivered.
                if (async.getDelivered())
                    showMessageDialogSafe(R.string.message_timeout_received);
                else
                    showMessageDialogSafe(R.string.message_timeout_not_received);
            }
        });

        return async;
    }

    /**
     * Posted to the UI thread because device callbacks call it.
     */
    private void refreshVisualState() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Skipped when the form was never built, for example after the schedule redirect
                // in onCreateView, which leaves the view fields null.
                if (etPhoneNumber != null) {
                    etPhoneNumber.setEnabled(isNewVehicle());
                    cbAntiJamming.setChecked(currentVehicle.getAntiJamming());

                    tbAutoTesting.setChecked(currentVehicle.getAutoTesting());
                    tbAutoTracking.setChecked(currentVehicle.getAutoTracking());

                    // New vehicle: only the credential step, with the validate button and
                    // password. Saved vehicle: both steps, with the password change button in
                    // place of the password field.
                    if (isNewVehicle()) {
                        firstStep.setVisibility(View.VISIBLE);
                        secondStep.setVisibility(View.GONE);
                        btnValidateTrackerPassword.setVisibility(View.VISIBLE);
                        etTrackerPassword.setVisibility(View.VISIBLE);
                        btnAlterPasswordTracker.setVisibility(View.GONE);
                    } else {
                        firstStep.setVisibility(View.VISIBLE);
                        secondStep.setVisibility(View.VISIBLE);
                        btnValidateTrackerPassword.setVisibility(View.GONE);
                        etTrackerPassword.setVisibility(View.GONE);
                        btnAlterPasswordTracker.setVisibility(View.VISIBLE);
                    }
                }
            }
        });
    }

    /**
     * Posted to the UI thread because it is also called from device callbacks. The checkbox and
     * its activation section are shown or hidden together.
     */
    private void configureViewForAntiJammingCompatibility() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                cbAntiJamming.setVisibility(View.VISIBLE);
                antiJammingActivation.setVisibility(View.VISIBLE);
            }
        });
    }

    private void configureViewForAntiJammingIncompatibility() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                cbAntiJamming.setVisibility(View.GONE);
                antiJammingActivation.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Writes the vehicle, plus the alert list when alerts is set, then triggers the credit check.
     * Any exception is printed and turned into false, so callers only branch on the result.
     */
    private boolean saveVehicle() {
        boolean ok;

        try {
            DB.Vehicles.insertOrReplace(currentVehicle);

            // The vehicle's alert list is cleared and rebuilt from alerts, with each entry linked
            // back to the vehicle, and then written in one transaction.
            if (alerts != null) {

                currentVehicle.getAlertNumbers().clear();

                for (AlertNumber a : alerts) {
                    a.setVehicle(currentVehicle);
                    currentVehicle.addAlertNumbers(a);
                }

                DB.AlertNumbers.insertOrReplaceInTx(currentVehicle.getAlertNumbers());
            }
            CheckCreditsSchedule.checkCredits(getActivity());
            ok = true;
        } catch (Exception ex) {
            ex.printStackTrace();
            ok = false;
        }

        return ok;
    }

    /**
     * Uses the overload that takes the vehicle itself, so the stored number and password are used
     * rather than the form fields.
     */
    private AsyncCommand sendAntiJammingCommand(Vehicle vehicle, Command jammingCommand) {
        return getCommunicationHelper().sendBlockingCommand(vehicle, jammingCommand);
    }

    /**
     * A vehicle counts as new until it has a database id, so the same screen moves from
     * registration to editing once a save assigns one.
     */
    public boolean isNewVehicle() {
        return currentVehicle.getId() == null;
    }

    /**
     * False when the view was never built, so it can be called safely from the save callback.
     */
    public boolean isAntiJammingChecked() {
        return cbAntiJamming != null && cbAntiJamming.isChecked();
    }

    private static String TAG = "RegisterVehicleFragment";
}
