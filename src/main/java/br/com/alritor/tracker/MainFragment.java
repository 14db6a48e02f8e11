/*
 * Runs the main vehicle control screen. The user picks a vehicle in a spinner and uses buttons to
 * switch tracking, the electronic fence, perimeter control, blocking and combined block-and-track;
 * these send asynchronous commands through the communication helper. A typical toggle first asks
 * for confirmation and marks a per-feature progress bar pending. It then sends the command, and on
 * a matching response writes the new flag into the responding vehicle's stored TrackerStatus.
 * Buttons are updated only when the command's phone number matches the selected vehicle. Pending
 * bar states are kept per vehicle in maps, and a generic callback on the selected vehicle clears
 * bars on incoming responses and reloads the vehicle list.
 */
package br.com.alritor.tracker;

import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.Spinner;

import br.com.alritor.dao.DB;
import br.com.alritor.dao.TrackerStatus;
import br.com.alritor.dao.TrackerStatusDao;
import br.com.alritor.dao.Vehicle;
import br.com.alritor.tracker.communication.CommunicationHelper;
import br.com.alritor.tracker.communication.CommunicationHelper.AsyncCommand;
import br.com.alritor.tracker.communication.CommunicationHelper.AsyncCommand.TaskCompletionListener;
import br.com.alritor.trackerlib.Command;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * The view fields below are assigned only in onCreateView, and only when at least one vehicle is
 * stored. updateButtons and updateSpinners check isVisible before touching them; the click and
 * dialog handlers run only from views that exist.
 */
public class MainFragment extends TrackerFragment {

    /**
     * Each bar is tied to one command family by the code: raSpinner to tracking commands,
     * peSpinner to perimeter control, ceSpinner to the fence, bvSpinner to blocking, and
     * bvlSpinner to block-and-track and to the block prompt in onStart.
     */
    private ProgressBar raSpinner;
    private ProgressBar peSpinner;
    private ProgressBar ceSpinner;
    private ProgressBar bvSpinner;
    private ProgressBar bvlSpinner;

    /**
     * Per-vehicle pending flags, one map per bar. setSpinnerStatus writes them and updateSpinners
     * reads the entry for selectedVehicle. A command started on one vehicle therefore keeps its
     * bar when the user switches away and back. A missing key counts as not pending.
     */
    private Map<Vehicle, Boolean> raSpinnerStatuses = new HashMap<Vehicle, Boolean>();
    private Map<Vehicle, Boolean> ceSpinnerStatuses = new HashMap<Vehicle, Boolean>();
    private Map<Vehicle, Boolean> peSpinnerStatuses = new HashMap<Vehicle, Boolean>();
    private Map<Vehicle, Boolean> bvSpinnerStatuses = new HashMap<Vehicle, Boolean>();
    private Map<Vehicle, Boolean> bvlSpinnerStatuses = new HashMap<Vehicle, Boolean>();

    /**
     * Vehicle picker; its selection listener drives selectedVehicle, selectedVehicleStatus and the
     * callback registration.
     */
    private Spinner spn_vehicle;
    private ImageButton btnEnablePerimeterControl;
    private ImageButton btnBlockVehicle;
    private ImageButton btnBlockLocateVehicle;
    private ImageButton btnEnabledFence;
    private ImageButton btnEnabledTracker;

    /**
     * Set by initialize or by the spinner listener. Read by isExpected to decide whether a
     * command's reply may touch the buttons, and by every handler that sends commands.
     */
    private Vehicle selectedVehicle;

    /**
     * One-shot prompt flags set by initialize. onStart clears each one before acting on it, so a
     * later start does not prompt again.
     */
    private boolean showBlockMessage;
    private boolean showDeactivateFenceMessage;

    /**
     * Stays null until a generic callback in addCallbacks builds it. onCreateView attaches its own
     * local adapter, not this field.
     */
    private AdapterVehicle adapter;

    /**
     * Source for updateButtons. It starts as an empty TrackerStatus and is replaced through
     * getTrackerStatus when the spinner reports a selection.
     */
    private TrackerStatus selectedVehicleStatus = new TrackerStatus();

    public MainFragment() {
        super(true);
    }

    /**
     * Stores the vehicle and the prompt flags that onStart consumes. If the fragment is attached,
     * it then empties the back stack by repeating popBackStackImmediate until that returns false.
     * Returns this so it can be chained after construction.
     */
    public MainFragment initialize(final Vehicle vehicle, final boolean showBlockMessage, final boolean showDeactivateFenceMessage) {
        this.selectedVehicle = vehicle;
        this.showBlockMessage = showBlockMessage;
        this.showDeactivateFenceMessage = showDeactivateFenceMessage;
        while(getActivity() != null && getActivity().getSupportFragmentManager().popBackStackImmediate());
        return this;
    }

    /**
     * Records a pending flag in the map of the bar passed in, matching the bar by reference
     * against the five fields; a null vehicle records nothing. The bars are redrawn only when
     * vehicle is the same object as selectedVehicle, so a reply for another vehicle changes stored
     * state without redrawing. With both null, null == null still triggers a redraw.
     */
    private void setSpinnerStatus(final Vehicle vehicle, final ProgressBar spinner, final Boolean status) {
        if (vehicle != null) {
            if (spinner == raSpinner) raSpinnerStatuses.put(vehicle, status);
            else if (spinner == ceSpinner) ceSpinnerStatuses.put(vehicle, status);
            else if (spinner == peSpinner) peSpinnerStatuses.put(vehicle, status);
            else if (spinner == bvSpinner) bvSpinnerStatuses.put(vehicle, status);
            else if (spinner == bvlSpinner) bvlSpinnerStatuses.put(vehicle, status);
        }
        if (selectedVehicle == vehicle) {
            updateSpinners();
        }
    }

    /**
     * Shortcut for the selected vehicle, used by the handlers that run on the current screen.
     */
    private void setSpinnerStatus(final ProgressBar spinner, final Boolean status) {
        setSpinnerStatus(selectedVehicle, spinner, status);
    }

    /**
     * Copies the five flags of selectedVehicleStatus onto the buttons' selected state. It does
     * nothing when the fragment is not visible, since the buttons may not have been created.
     */
    private void updateButtons() {
        if (isVisible()) {
            btnEnabledTracker.setSelected(selectedVehicleStatus.getTrackingEnabled());
            btnEnabledFence.setSelected(selectedVehicleStatus.getFenceEnabled());
            btnEnablePerimeterControl.setSelected(selectedVehicleStatus.getPerimeterEnabled());
            btnBlockVehicle.setSelected(selectedVehicleStatus.getVehicleBlocked());
            btnBlockLocateVehicle.setSelected(selectedVehicleStatus.getBlockLocateEnabled());
        }
    }

    /**
     * A bar is VISIBLE only when its map holds true for selectedVehicle, and GONE otherwise, which
     * frees its layout space. For example, after a fence command on vehicle A, switching to B
     * hides the fence bar, and switching back to A shows it again.
     */
    private void updateSpinners() {
        if (isVisible()) {
            raSpinner.setVisibility(raSpinnerStatuses.containsKey(selectedVehicle) && raSpinnerStatuses.get(selectedVehicle) ? View.VISIBLE : View.GONE);
            ceSpinner.setVisibility(ceSpinnerStatuses.containsKey(selectedVehicle) && ceSpinnerStatuses.get(selectedVehicle) ? View.VISIBLE : View.GONE);
            peSpinner.setVisibility(peSpinnerStatuses.containsKey(selectedVehicle) && peSpinnerStatuses.get(selectedVehicle) ? View.VISIBLE : View.GONE);
            bvSpinner.setVisibility(bvSpinnerStatuses.containsKey(selectedVehicle) && bvSpinnerStatuses.get(selectedVehicle) ? View.VISIBLE : View.GONE);
            bvlSpinner.setVisibility(bvlSpinnerStatuses.containsKey(selectedVehicle) && bvlSpinnerStatuses.get(selectedVehicle) ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Click path: the current button state decides between activating and deactivating.
     */
    private void toggleFence() {
        toggleFence(false);
    }

    /**
     * Asks for confirmation, then sends the fence command. With forceDeactivate true, the dialog
     * text and the command are the deactivate variants whatever the button shows. The command,
     * stored flag and toast are computed when the user confirms, reading the button at that
     * moment, not when the dialog opened.
     */
    private void toggleFence(final boolean forceDeactivate) {
        showConfirmationDialog(
                !forceDeactivate && !btnEnabledFence.isSelected() ? "Tem certeza que deseja ativar a cerca eletrônica no veículo " + selectedVehicle.getName() + "?" : "Tem certeza que deseja desativar a cerca eletrônica no veículo " + selectedVehicle.getName() + "?",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Nothing below runs unless this check returns true; on false the screen
                        // state is left untouched.
                        if (checkAndNotifyIfCantSendCommand(selectedVehicle)) {

                            // Marked pending before sending. The bar stays up until a fence reply,
                            // a timeout or a fence reply seen by the generic callback clears it.
                            setSpinnerStatus(ceSpinner, true);

                            // A selected fence button, or a forced call, picks
                            // DEACTIVATE_ELECTRONIC_FENCE; an unselected button without forcing
                            // picks ACTIVATE_ELECTRONIC_FENCE.
                            Command cmd = forceDeactivate ||
                                    btnEnabledFence.isSelected() ? Command.DEACTIVATE_ELECTRONIC_FENCE : Command.ACTIVATE_ELECTRONIC_FENCE;

                            // The fence state stored on success: true only when activating.
                            final boolean fenceEnabled = !forceDeactivate &&
                                    !btnEnabledFence.isSelected();

                            // Uses the same test as the stored flag, so the toast always names the
                            // action actually sent.
                            final int messageResId = !forceDeactivate &&
                                    !btnEnabledFence.isSelected() ? R.string.activate_eletronic_fence : R.string.deactivate_eletronic_fence;

                            // The returned handle carries the target phone number that isExpected
                            // compares, and the delivered flag passed on timeout.
                            final CommunicationHelper.AsyncCommand async = getCommunicationHelper().sendCommandAsync(selectedVehicle, cmd);

                            async.addOnCompletedListener(new TaskCompletionListener() {
                                @Override
                                public void onCompleted(final AsyncCommand.AsyncCommandResult result) {
                                    // Only fence replies change state; any other reply skips the
                                    // switch and reaches the log line below.
                                    switch(result.getResponse()){
                                        case DEACTIVATE_ELECTRONIC_FENCE:
                                        case ACTIVATE_ELECTRONIC_FENCE:

                                            // The status is found through the vehicle that owns
                                            // the replying phone number, not selectedVehicle. The
                                            // store stays correct even if the user picked another
                                            // vehicle while waiting.
                                            TrackerStatus status = getTrackerStatus(getVehicle(result));
                                            status.setFenceEnabled(fenceEnabled);
                                            saveStatus(status);

                                            // Buttons and bars change only when the command
                                            // targeted the still-selected vehicle; the UI work is
                                            // posted through runOnUiThread.
                                            if (isExpected(async)) {
                                                runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        setSpinnerStatus(ceSpinner, false);
                                                        btnEnabledFence.setSelected(fenceEnabled);
                                                        showLongToast(messageResId);
                                                    }
                                                });
                                            }

                                            break;
                                    }

                                    // Logs every reply, fence or not.
                                    Log.i(TAG, result.getResponse().toString());
                                }

                                @Override
                                public void onTimeout() {
                                    // A timeout leaves the stored status as it was. It only clears
                                    // the bar, when the vehicle is still selected, and passes
                                    // whether the command was delivered to the timeout message.
                                    if (isExpected(async)) {
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                setSpinnerStatus(ceSpinner, false);
                                                showTimeoutMessage(async.getDelivered());
                                            }
                                        });
                                    }
                                }
                            });
                        }
                    }
                },
                new DialogInterface.OnClickListener() {
                    // Cancelling sends nothing; no bar was shown before confirmation.
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
    }

    /**
     * When no vehicle is stored, it navigates to the add-vehicle screen and returns a null view,
     * leaving every view field null. Otherwise it inflates the layout and wires the spinner, bars
     * and buttons. Loading the status and registering callbacks are left to the spinner listener
     * set at the end.
     */
    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Copied into a new ArrayList so the adapter gets its own list.
        final ArrayList<Vehicle> vehicles = new ArrayList<Vehicle>(DB.Vehicles.loadAll());

        View rootView = null;

        if (vehicles.size() == 0) {
            navigate(new AddVehicleTrackerFragment());
        } else {
            rootView = inflater.inflate(R.layout.fragment_main, container, false);
            hideActionBar(false);
            hideKeyboard();

            // Bar ids are not in field order: progressBar2 is the fence bar and progressBar3 the
            // perimeter bar.
            spn_vehicle = (Spinner) rootView.findViewById(R.id.spn_vehicle);
            raSpinner = (ProgressBar) rootView.findViewById(R.id.progressBar1);
            ceSpinner = (ProgressBar) rootView.findViewById(R.id.progressBar2);
            peSpinner = (ProgressBar) rootView.findViewById(R.id.progressBar3);
            bvSpinner = (ProgressBar) rootView.findViewById(R.id.progressBar4);
            bvlSpinner = (ProgressBar) rootView.findViewById(R.id.progressBar5);

            // Local adapter, separate from the adapter field, which the callbacks in addCallbacks
            // fill later.
            AdapterVehicle adapter = new AdapterVehicle(getActivity(), R.layout.spinner_dropdown_item, vehicles);

            spn_vehicle.setAdapter(adapter);

            // Preselects the vehicle passed to initialize. Without one, the spinner keeps its
            // default position and its listener picks that item.
            if (selectedVehicle != null) {
                spn_vehicle.setSelection(adapter.getPosition(selectedVehicle));
            }

            // Refreshes the adapter and redraws the spinner after the selection change.
            adapter.notifyDataSetChanged();
            spn_vehicle.invalidate();

            btnEnabledTracker = (ImageButton) rootView.findViewById(R.id.btn_enable_tracker);
            btnEnabledTracker.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Tracking is switched directly, without a confirmation dialog.
                    toggleTracking();
                }
            });

            btnEnabledFence= (ImageButton) rootView.findViewById(R.id.btn_enable_cerca);
            btnEnabledFence.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    toggleFence();
                }
            });

            btnEnablePerimeterControl = (ImageButton) rootView.findViewById(R.id.btn_enable_control_perimeter);
            btnEnablePerimeterControl.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Perimeter control acts only when ApplicationType.isPaid() is true; otherwise
                    // a free-version popup is shown.
                    if (ApplicationType.isPaid()) {
                        if (selectedVehicle != null) {
                            final Double lat = selectedVehicle.getThresholdCenterLatitude();
                            final Double lng = selectedVehicle.getThresholdCenterLongitude();
                            final Integer perimeterRadiusKm = selectedVehicle.getThresholdRadius();

                            // A perimeter needs a center latitude, longitude and radius. If any of
                            // the three is null, the user is offered the map screen to register
                            // one instead of toggling.
                            if (lat == null || lng == null || perimeterRadiusKm == null) {
                                showConfirmationDialog(R.string.register_perimeter,
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialogInterface, int i) {
                                                // Opens the perimeter map for the current vehicle,
                                                // initialized with it.
                                                navigate(new ControlPerimeterGMapsFragment().initialize(selectedVehicle));
                                            }
                                        },
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialogInterface, int i) {
                                            }
                                        });
                            } else {
                                // All three values are present, so the toggle proceeds;
                                // togglePerimeterControl repeats the send check itself.
                                togglePerimeterControl(selectedVehicle);
                            }
                        }
                    } else {
                        showFreeVersionPopup();
                    }
                }
            });

            // Toggles blocking. The dialog text is chosen from the button when clicked, and the
            // command, stored flag and toast when confirmed. A selected button gives
            // UNBLOCK_VEHICLE and the unblocked message.
            btnBlockVehicle = (ImageButton) rootView.findViewById(R.id.btn_block_vehicle);
            btnBlockVehicle.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showConfirmationDialog(
                            btnBlockVehicle.isSelected() ? "Tem certeza que deseja desbloquear o veículo " + selectedVehicle.getName() + "?" : "Tem certeza que deseja bloquear o veículo " + selectedVehicle.getName() + "?",
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Same send check as the other toggles; on false no bar is
                                    // shown and nothing is sent.
                                    if (checkAndNotifyIfCantSendCommand(selectedVehicle)) {

                                        setSpinnerStatus(bvSpinner, true);

                                        Command cmd = btnBlockVehicle.isSelected() ? Command.UNBLOCK_VEHICLE : Command.BLOCK_VEHICLE;
                                        // The blocked state stored on success is the opposite
                                        // of the state shown when confirming.
                                        final boolean blocked = !btnBlockVehicle.isSelected();
                                        // Uses the same button test as the command, so the toast
                                        // matches what was sent.
                                        final int messageResId = btnBlockVehicle.isSelected() ? R.string.vehicle_unblocked : R.string.vehicle_blocked;

                                        final CommunicationHelper.AsyncCommand async = getCommunicationHelper().sendCommandAsync(selectedVehicle, cmd);

                                        async.addOnCompletedListener(new TaskCompletionListener() {
                                            @Override
                                            public void onCompleted(final AsyncCommand.AsyncCommandResult result) {
                                                // Plain block and unblock replies are accepted here,
                                                // but block-and-track replies are not.
                                                switch (result.getResponse()) {
                                                    case UNBLOCK_VEHICLE:
                                                    case BLOCK_VEHICLE:

                                                        TrackerStatus status = getTrackerStatus(getVehicle(result));
                                                        status.setVehicleBlocked(blocked);
                                                        saveStatus(status);

                                                        if (isExpected(async)) {
                                                            runOnUiThread(new Runnable() {
                                                                @Override
                                                                public void run() {
                                                                    setSpinnerStatus(bvSpinner, false);
                                                                    // A block change also clears the block-and-track
                                                                    // bar. Its button is resynced from the stored
                                                                    // status, whose block-and-track flag this command
                                                                    // does not change.
                                                                    btnBlockVehicle.setSelected(blocked);
                                                                    setSpinnerStatus(bvlSpinner, false);
                                                                    btnBlockLocateVehicle.setSelected(status.getBlockLocateEnabled());

                                                                    showLongToast(messageResId);
                                                                }
                                                            });
                                                        }

                                                        break;
                                                    // Other replies are marked unhandled and logged. The
                                                    // bar stays until a matching reply, the generic
                                                    // callback or a timeout clears it.
                                                    default:
                                                        result.setHandled(false);
                                                        Log.i(TAG, result.getResponse().toString());
                                                        break;
                                                }
                                            }

                                            // Timeout clears only the block bar, and only for the
                                            // still-selected vehicle; stored state is untouched.
                                            public void onTimeout() {
                                                if (isExpected(async)) {
                                                    runOnUiThread(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            setSpinnerStatus(bvSpinner, false);
                                                            showTimeoutMessage(async.getDelivered());
                                                        }
                                                    });
                                                }
                                            }
                                        });
                                    }
                                }
                            },
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            });
                }
            });

            btnBlockLocateVehicle = (ImageButton) rootView.findViewById(R.id.btn_block_locate_vehicle);
            // Combined block-and-track toggle. A selected button gives
            // UNBLOCK_AND_DEACTIVATE_TRACKER, otherwise BLOCK_AND_ACTIVATE_TRACKER.
            btnBlockLocateVehicle.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    showConfirmationDialog(
                            btnBlockLocateVehicle.isSelected() ?
                                    "Tem certeza que deseja desbloquear o veículo " + selectedVehicle.getName() + "?" :
                                    "Tem certeza que deseja bloquear o veículo " + selectedVehicle.getName() + "?",
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    if (checkAndNotifyIfCantSendCommand(selectedVehicle)) {

                                        setSpinnerStatus(bvlSpinner, true);

                                        Command cmd = btnBlockLocateVehicle.isSelected() ? Command.UNBLOCK_AND_DEACTIVATE_TRACKER : Command.BLOCK_AND_ACTIVATE_TRACKER;
                                        // The same value drives all three flags, so block-locate,
                                        // tracking and blocked always end up equal after this
                                        // command.
                                        final boolean blockLocateEnabled = !btnBlockLocateVehicle.isSelected();
                                        final int messageResId = btnBlockLocateVehicle.isSelected() ? R.string.unblock_and_deactivate_tracker : R.string.block_and_activate_tracker;

                                        final CommunicationHelper.AsyncCommand async = getCommunicationHelper().sendCommandAsync(selectedVehicle, cmd);

                                        async.addOnCompletedListener(new TaskCompletionListener() {
                                            @Override
                                            public void onCompleted(final AsyncCommand.AsyncCommandResult result) {
                                                // Plain block and unblock replies also settle this
                                                // command, besides the two combined replies.
                                                switch (result.getResponse()) {
                                                    case UNBLOCK_VEHICLE:
                                                    case BLOCK_VEHICLE:
                                                    case BLOCK_AND_ACTIVATE_TRACKER:
                                                    case UNBLOCK_AND_DEACTIVATE_TRACKER:

                                                        // Status comes from the replying vehicle, and all
                                                        // three flags are saved together.
                                                        TrackerStatus status = getTrackerStatus(getVehicle(result));
                                                        status.setBlockLocateEnabled(blockLocateEnabled);
                                                        status.setTrackingEnabled(blockLocateEnabled);
                                                        status.setVehicleBlocked(blockLocateEnabled);
                                                        saveStatus(status);

                                                        if (isExpected(async)) {
                                                            runOnUiThread(new Runnable() {
                                                                @Override
                                                                public void run() {
                                                                    setSpinnerStatus(bvlSpinner, false);

                                                                    // The three buttons get the same value that was just
                                                                    // stored.
                                                                    btnBlockLocateVehicle.setSelected(blockLocateEnabled);

                                                                    btnEnabledTracker.setSelected(blockLocateEnabled);
                                                                    btnBlockVehicle.setSelected(blockLocateEnabled);

                                                                    showLongToast(messageResId);
                                                                }
                                                            });
                                                        }

                                                        break;
                                                    default:
                                                        result.setHandled(false);
                                                        Log.i(TAG, result.getResponse().toString());
                                                        break;
                                                }
                                            }

                                            public void onTimeout() {
                                                if (isExpected(async)) {
                                                    runOnUiThread(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            // Timeout clears only the block-and-track bar; the
                                                            // buttons keep their previous state.
                                                            setSpinnerStatus(bvlSpinner, false);
                                                            showTimeoutMessage(async.getDelivered());
                                                        }
                                                    });
                                                }
                                            }
                                        });
                                    }
                                }
                            },
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            });
                }
            });

            // Opens the last-position map for the selected vehicle, passing the tag main to
            // navigate.
            ImageButton btn_view_last_position = (ImageButton) rootView.findViewById(R.id.btn_view_last_position);
            btn_view_last_position.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    GMapsFragment gMapsFragment = new GMapsFragment(selectedVehicle);
                    navigate(gMapsFragment, "main");
                }
            });

            // Fires when the spinner reports a selection, including the one set above. It loads
            // the chosen vehicle's status, which is a fresh unsaved one if none is stored, redraws
            // buttons and bars, and moves the generic callbacks to the new vehicle.
            spn_vehicle.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    selectedVehicle = (Vehicle) parent.getSelectedItem();
                    selectedVehicleStatus = getTrackerStatus(selectedVehicle);
                    updateButtons();
                    updateSpinners();
                    // Drops the callbacks of the previous vehicle before registering for the new
                    // one.
                    removeCallbacks();
                    addCallbacks();
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {}
            });

            // Draws the bars for a preselected vehicle before the spinner listener first runs.
            updateSpinners();
        }

        return rootView;
    }

    /**
     * Resolves the replying vehicle from the result's phone number; it can differ from
     * selectedVehicle.
     */
    private Vehicle getVehicle(final AsyncCommand.AsyncCommandResult result) {
        return Vehicle.loadByPhoneNumber(result.getPhoneNumber());
    }

    /**
     * Returns the stored status whose vehicle id matches, or a new one bound to the vehicle with a
     * creation time of now. A new object is not written until saveStatus. A vehicle with no stored
     * row therefore gets a fresh default status on each call.
     */
    private TrackerStatus getTrackerStatus(final Vehicle vehicle) {

        // unique() yields the single matching row or null when there is none.
        TrackerStatus status = DB.TrackerStatus.queryBuilder().where(TrackerStatusDao.Properties.VehicleId.eq(vehicle.getId())).unique();

        if (status == null) {
            status = new TrackerStatus();
            status.setVehicle(vehicle);
            status.setCreated(new Date());
        }

        return status;
    }

    /**
     * Runs the prompts requested through initialize, block first, then fence deactivation. It then
     * registers callbacks when a vehicle is set.
     */
    @Override
    public void onStart() {
        super.onStart();

        if (showBlockMessage) {
            // Cleared before the dialog opens, so returning to this fragment does not prompt
            // again.
            showBlockMessage = false;
            showConfirmationDialog("Tem certeza que deseja bloquear o veículo " + selectedVehicle.getName() + "?",
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (checkAndNotifyIfCantSendCommand(selectedVehicle)) {

                                // This prompt uses the block-and-track bar, not the plain block
                                // bar.
                                setSpinnerStatus(bvlSpinner, true);

                                // A plain block is sent, yet a successful reply below sets
                                // block-and-track, tracking and blocked all to true.
                                Command cmd = Command.BLOCK_VEHICLE;

                                final CommunicationHelper.AsyncCommand async = getCommunicationHelper().sendCommandAsync(selectedVehicle, cmd);

                                async.addOnCompletedListener(new TaskCompletionListener() {
                                    @Override
                                    public void onCompleted(final AsyncCommand.AsyncCommandResult result) {
                                        switch (result.getResponse()) {

                                            // Only a BLOCK_VEHICLE reply is handled; anything else
                                            // is marked unhandled and logged.
                                            case BLOCK_VEHICLE:

                                                TrackerStatus status = getTrackerStatus(getVehicle(result));
                                                status.setBlockLocateEnabled(true);
                                                status.setTrackingEnabled(true);
                                                status.setVehicleBlocked(true);
                                                saveStatus(status);

                                                if (isExpected(async)) {
                                                    runOnUiThread(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            setSpinnerStatus(bvlSpinner, false);

                                                            // All three buttons are shown on, matching the three
                                                            // flags just saved.
                                                            btnEnabledTracker.setSelected(true);
                                                            btnBlockVehicle.setSelected(true);
                                                            btnBlockLocateVehicle.setSelected(true);

                                                            showLongToast(R.string.block_and_activate_tracker);
                                                        }
                                                    });
                                                }

                                                break;
                                            default:
                                                result.setHandled(false);
                                                Log.i(TAG, result.getResponse().toString());
                                                break;
                                        }
                                    }

                                    public void onTimeout() {
                                        if (isExpected(async)) {
                                            runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    setSpinnerStatus(bvlSpinner, false);

                                                    // Stays false after a timeout, as it was set before
                                                    // the dialog opened.
                                                    showBlockMessage = false;

                                                    showTimeoutMessage(async.getDelivered());
                                                }
                                            });
                                        }
                                    }
                                });
                            }
                        }
                    },
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Declining also keeps the flag false.
                            showBlockMessage = false;
                        }
                    });
        }

        // Requests fence deactivation whatever the button shows, through the forced path of
        // toggleFence.
        if (showDeactivateFenceMessage) {
            showDeactivateFenceMessage = false;
            toggleFence(true);
        }

        // Registers callbacks for the preselected vehicle; the spinner listener registers again
        // when its selection arrives.
        if (selectedVehicle != null) {
            addCallbacks();
        }
    }

    @Override
    public void onDestroy() {
        // Unregisters generic callbacks, the same call removeCallbacks makes, before the parent
        // teardown runs.
        getCommunicationHelper().removeGenericCallbacks();
        super.onDestroy();
    }

    /**
     * Registers one listener per entry in commands for selectedVehicle. The array holds only
     * ANY_COMMAND, so a single listener sees replies of any kind. removeCallbacks runs first, so
     * calls from onStart and the spinner listener replace the registration instead of adding
     * another.
     */
    private void addCallbacks() {

        Command[] commands = new Command[] {
                Command.ANY_COMMAND
        };

        removeCallbacks();

        for (final Command command : commands) {
            final CommunicationHelper.AsyncCommand async = getCommunicationHelper().addCallbackAsync(selectedVehicle, command);

            async.addOnCompletedListener(new TaskCompletionListener() {
                @Override
                public void onCompleted(final AsyncCommand.AsyncCommandResult result) {

                    // Resolved before posting, so the runnable clears bars for the replying
                    // vehicle rather than the selected one.
                    final Vehicle vehicleFrom = getVehicle(result);

                    // Leaves the result marked unhandled, whereas toggleTracking marks its own
                    // tracking replies handled.
                    result.setHandled(false);

                    Log.d("Callback", "Received Callback: " + result.getResponse().toString());

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                            // Clears the bars each kind of reply settles, for the replying
                            // vehicle. Block-and-track replies also clear the tracking and
                            // perimeter bars. Tracker replies clear the perimeter bar too, since
                            // enabling perimeter control waits on an ACTIVATE_TRACKER reply.
                            switch (result.getResponse()) {
                                case DEACTIVATE_ELECTRONIC_FENCE:
                                case ACTIVATE_ELECTRONIC_FENCE:
                                    setSpinnerStatus(vehicleFrom, ceSpinner, false);
                                    break;
                                case UNBLOCK_VEHICLE:
                                case BLOCK_VEHICLE:
                                    setSpinnerStatus(vehicleFrom, bvSpinner, false);
                                    break;
                                case UNBLOCK_AND_DEACTIVATE_TRACKER:
                                case BLOCK_AND_ACTIVATE_TRACKER:
                                    setSpinnerStatus(vehicleFrom, bvlSpinner, false);
                                    setSpinnerStatus(vehicleFrom, bvSpinner, false);
                                    setSpinnerStatus(vehicleFrom, raSpinner, false);
                                    setSpinnerStatus(vehicleFrom, peSpinner, false);
                                    break;
                                case ACTIVATE_TRACKER:
                                case DEACTIVATE_TRACKER:
                                    setSpinnerStatus(vehicleFrom, raSpinner, false);
                                    setSpinnerStatus(vehicleFrom, peSpinner, false);
                                    break;
                            }

                            // Only while visible: reloads all vehicles into the adapter field,
                            // creating it on first use. It then reattaches it and restores the
                            // selected vehicle's position.
                            if (isVisible()) {
                                if (adapter != null) {
                                    adapter.refreshAdapter(new ArrayList<Vehicle>(DB.Vehicles.loadAll()));
                                } else {
                                    adapter = new AdapterVehicle(getActivity(), R.layout.spinner_dropdown_item, new ArrayList<Vehicle>(DB.Vehicles.loadAll()));
                                }
                                spn_vehicle.setAdapter(adapter);

                                if (selectedVehicle != null) {
                                    spn_vehicle.setSelection(adapter.getPosition(selectedVehicle));
                                }

                                spn_vehicle.invalidate();
                            }

                        }
                    });

                    Log.i(TAG, result.getResponse().toString());
                }

                @Override
                public void onTimeout() {
                    // On timeout, the list is reloaded and the selection restored the same way,
                    // but without the visibility check.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (adapter != null) {
                                adapter.refreshAdapter(new ArrayList<Vehicle>(DB.Vehicles.loadAll()));
                            } else {
                                adapter = new AdapterVehicle(getActivity(), R.layout.spinner_dropdown_item, new ArrayList<Vehicle>(DB.Vehicles.loadAll()));
                            }
                            spn_vehicle.setAdapter(adapter);

                            if (selectedVehicle != null) {
                                spn_vehicle.setSelection(adapter.getPosition(selectedVehicle));
                            }

                            spn_vehicle.invalidate();
                        }
                    });
                }
            });

        }
    }

    /**
     * Also called before every registration in addCallbacks and when the spinner selection
     * changes.
     */
    public void removeCallbacks() {
        getCommunicationHelper().removeGenericCallbacks();
    }

    /**
     * Turning perimeter control off is local only: the flag is saved false and the button cleared
     * without sending a command, and if tracking is on the user may also stop it. Turning it on
     * sends ACTIVATE_TRACKER through toggleTracking and saves the perimeter flag only when that
     * reply arrives. If tracking is off, the user must confirm first.
     */
    private void togglePerimeterControl(final Vehicle vehicle) {

        if (checkAndNotifyIfCantSendCommand(vehicle)) {

            if (btnEnablePerimeterControl.isSelected()) {

                TrackerStatus status = getTrackerStatus(vehicle);
                status.setPerimeterEnabled(false);
                saveStatus(status);

                btnEnablePerimeterControl.setSelected(false);

                if (btnEnabledTracker.isSelected()) {
                    showConfirmationDialog(R.string.msg_perimeter_control_disabled, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // With the tracker button selected, a forcedState of false makes
                            // toggleTracking send DEACTIVATE_TRACKER.
                            toggleTracking(vehicle, false);
                            dialog.dismiss();
                        }
                    }, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                }

            } else {

                // Shown before branching. It is cleared by the ACTIVATE_TRACKER reply, a timeout,
                // a tracker reply seen by the generic callback, or the decline button below.
                setSpinnerStatus(peSpinner, true);

                if (btnEnabledTracker.isSelected()) {
                    // A forced activation sends ACTIVATE_TRACKER even though tracking already
                    // shows on. This second listener adds the perimeter update on top of the one
                    // toggleTracking attaches.
                    final CommunicationHelper.AsyncCommand command = toggleTracking(vehicle, true);

                    command.addOnCompletedListener(new TaskCompletionListener() {
                        @Override
                        public void onCompleted(final AsyncCommand.AsyncCommandResult result) {
                            switch (result.getResponse()) {
                                // Only an ACTIVATE_TRACKER reply enables the perimeter; a
                                // DEACTIVATE_TRACKER reply leaves it off.
                                case ACTIVATE_TRACKER:

                                    TrackerStatus status = getTrackerStatus(getVehicle(result));
                                    status.setPerimeterEnabled(true);
                                    saveStatus(status);

                                    if (isExpected(command)) {
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                setSpinnerStatus(peSpinner, false);
                                                btnEnablePerimeterControl.setSelected(true);
                                                showLongToast(R.string.activate_perimeter_control);
                                            }
                                        });
                                    }

                                    break;
                            }
                        }

                        @Override
                        public void onTimeout() {
                            if (isExpected(command)) {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        setSpinnerStatus(peSpinner, false);
                                    }
                                });
                            }
                        }
                    });

                } else {
                    // Tracking is off, and perimeter control needs it on, so the user is asked
                    // before tracking is started.
                    showConfirmationDialog(R.string.msg_perimeter_control_enable, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            // The button is not selected here, so this sends ACTIVATE_TRACKER just
                            // as an unforced toggle would.
                            final CommunicationHelper.AsyncCommand command = toggleTracking(vehicle, true);

                            command.addOnCompletedListener(new TaskCompletionListener() {
                                @Override
                                public void onCompleted(final AsyncCommand.AsyncCommandResult result) {
                                    switch (result.getResponse()) {
                                        case ACTIVATE_TRACKER:

                                            TrackerStatus status = getTrackerStatus(getVehicle(result));
                                            status.setPerimeterEnabled(true);
                                            saveStatus(status);

                                            if (isExpected(command)) {
                                                runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        setSpinnerStatus(peSpinner, false);
                                                        btnEnablePerimeterControl.setSelected(true);
                                                        showLongToast(R.string.activate_perimeter_control);
                                                    }
                                                });
                                            }

                                            break;
                                    }
                                }

                                @Override
                                public void onTimeout() {
                                    if (isExpected(command)) {
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                setSpinnerStatus(peSpinner, false);
                                            }
                                        });
                                    }
                                }
                            });
                        }
                    }, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Declining leaves tracking and perimeter control off, shows the
                            // perimeter notice and clears the bar.
                            diagDismissSafe(dialog);
                            showLongToast(R.string.alert_perimeter);
                            setSpinnerStatus(peSpinner, false);
                        }
                    });
                }
            }
        }
    }

    /**
     * Click path: switches tracking for the selected vehicle with no forced state.
     */
    private CommunicationHelper.AsyncCommand toggleTracking() {
        return toggleTracking(selectedVehicle, null);
    }

    /**
     * True when selectedVehicle's phone number contains the command's number as a substring, so a
     * stored number with extra leading digits, such as a country code, still matches. Handlers use
     * it to skip UI changes after the user switched vehicles; completion handlers still save the
     * status.
     */
    private boolean isExpected(AsyncCommand asyncCommand) {
        return selectedVehicle.getPhoneNumber().contains(asyncCommand.getPhoneNumber());
    }

    /**
     * Picks the tracking command from the button state and forcedState. null toggles; true always
     * sends ACTIVATE_TRACKER; false only deactivates when the button is selected. For example,
     * selected=true and forcedState=null gives DEACTIVATE_TRACKER with trackingEnabled=false,
     * selected=true and forcedState=true gives ACTIVATE_TRACKER with trackingEnabled=true, and
     * selected=false gives ACTIVATE_TRACKER whatever forcedState is. Returns null when
     * checkAndNotifyIfCantSendCommand refuses the send.
     */
    private CommunicationHelper.AsyncCommand toggleTracking(final Vehicle vehicle, final Boolean forcedState) {

        // Stays null when the send check fails, and that null is what callers receive.
        CommunicationHelper.AsyncCommand async = null;

        if (checkAndNotifyIfCantSendCommand(vehicle)) {

            // Captured before any change, so a timeout can restore the button, including after the
            // forced case below deselects it.
            final boolean previousState = btnEnabledTracker.isSelected();

            // The bar is marked before the command is chosen, so it is visible for the whole send.
            setSpinnerStatus(raSpinner, true);

            // The same condition picks the command, the stored flag and the toast; when it holds,
            // tracking is switched off.
            Command cmd = btnEnabledTracker.isSelected() && (forcedState == null || !forcedState) ? Command.DEACTIVATE_TRACKER : Command.ACTIVATE_TRACKER;
            final boolean trackingEnabled = !(btnEnabledTracker.isSelected() && (forcedState == null || !forcedState));
            final int messageResId = btnEnabledTracker.isSelected() && (forcedState == null || !forcedState) ? R.string.tracker_deactivate : R.string.tracker_activate;

            // For a forced activation the button shows off while the command is pending. The reply
            // sets it on, and a timeout restores previousState.
            if (forcedState != null && forcedState) {
                btnEnabledTracker.setSelected(false);
            }

            async = getCommunicationHelper().sendCommandAsync(vehicle, cmd);

            // A final copy for the anonymous listener, because async is assigned twice and cannot
            // be captured.
            final CommunicationHelper.AsyncCommand command = async;

            async.addOnCompletedListener(new TaskCompletionListener() {
                @Override
                public void onCompleted(final AsyncCommand.AsyncCommandResult result) {
                    switch(result.getResponse()){
                        case ACTIVATE_TRACKER:
                        case DEACTIVATE_TRACKER:

                            // Saved for the replying vehicle. The block-and-track flag is not
                            // changed, but its bar is cleared and its button resynced from this
                            // status.
                            TrackerStatus status = getTrackerStatus(getVehicle(result));
                            status.setTrackingEnabled(trackingEnabled);
                            saveStatus(status);

                            if (isExpected(command)) {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {

                                        setSpinnerStatus(raSpinner, false);
                                        btnEnabledTracker.setSelected(trackingEnabled);

                                        setSpinnerStatus(bvlSpinner, false);
                                        btnBlockLocateVehicle.setSelected(status.getBlockLocateEnabled());

                                        showLongToast(messageResId);
                                    }
                                });
                            }

                            // Marked handled after processing; the generic callback marks results
                            // unhandled instead.
                            result.setHandled(true);

                            break;
                    }
                }

                @Override
                public void onTimeout() {
                    // A timeout changes no stored flag; the button goes back to its state before
                    // the call.
                    if (isExpected(command)) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                setSpinnerStatus(raSpinner, false);
                                btnEnabledTracker.setSelected(previousState);
                                showTimeoutMessage(command.getDelivered());
                            }
                        });
                    }
                }
            });
        }

        return async;
    }

    /**
     * insertOrReplace writes a new row or overwrites the row with the same key, so it covers both
     * stored statuses and ones freshly built by getTrackerStatus.
     */
    private void saveStatus(TrackerStatus status) {
        DB.TrackerStatus.insertOrReplace(status);
    }
}
