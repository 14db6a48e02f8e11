/*
 * Builds a screen for choosing a vehicle and a time window, then opens
 * TrackingHistoryGMapsFragment with that choice. onCreateView wires up two spinners, two radio
 * buttons that swap a period panel and a date panel, a date picker and two 24-hour time pickers.
 * The spinner listeners write the vehicle and datePeriod fields, which the view button reads
 * later. The view button builds a list of strings from whichever panel is visible and passes it
 * with a flag: true for a relative period, false for a date with start and end hours. A back stack
 * listener, registered in onCreateView and removed in onDestroyView, keeps the visible panel in
 * step with the checked radio button.
 */
package br.com.alritor.tracker;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;

import br.com.alritor.dao.DB;
import br.com.alritor.dao.Vehicle;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class TrackingHistoryFragment extends TrackerFragment {
    /**
     * The vehicle sent to the map; it starts as the constructor argument and is replaced when the
     * spinner selects a different one.
     */
    private Vehicle vehicle;
    /**
     * Position picked in the period spinner: 0, 1 or 2 map to 7, 15 or 30 days back; the spinner
     * listener sets it and the view button reads it.
     */
    private int datePeriod;
    /**
     * Held so that onDestroyView can remove the same listener instance that onCreateView added.
     */
    private FragmentManager.OnBackStackChangedListener backStackListener;

    /**
     * The title resource goes to the superclass; the vehicle is used in onCreateView to preselect
     * the spinner entry.
     */
    public TrackingHistoryFragment(Vehicle _vehicle) {
        super(R.string.title_tracking_history);
        vehicle = _vehicle;
    }

    /**
     * Shows the panel matching the checked radio button and hides the other; if neither is
     * checked, visibility is left as it was.
     */
    private void refresh(View view) {
        RadioButton radio_btn_period = (RadioButton) view.findViewById(R.id.radio_btn_period);
        RadioButton radio_btn_date = (RadioButton) view.findViewById(R.id.radio_btn_date);

        LinearLayout linear_layout_period = (LinearLayout) view.findViewById(R.id.linear_layout_period);
        LinearLayout linear_layout_date = (LinearLayout) view.findViewById(R.id.linear_layout_date);
        if (radio_btn_period.isChecked()) {
            linear_layout_date.setVisibility(View.GONE);
            linear_layout_period.setVisibility(View.VISIBLE);
        }

        if (radio_btn_date.isChecked()) {
            linear_layout_date.setVisibility(View.VISIBLE);
            linear_layout_period.setVisibility(View.GONE);
        }
    }

    @Override
    public void onDestroyView() {
        // Unregisters the listener added in onCreateView; without this the fragment manager would
        // keep calling refresh with a destroyed view, and each new view would add another
        // listener.
        getActivity().getSupportFragmentManager().removeOnBackStackChangedListener(backStackListener);
        super.onDestroyView();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_tracking_history, container, false);

        // Runs refresh whenever the back stack changes, so coming back from the map shows the
        // panel for the checked radio button. onDestroyView removes it with its view.
        getActivity().getSupportFragmentManager().addOnBackStackChangedListener(
                backStackListener = new FragmentManager.OnBackStackChangedListener() {
                    public void onBackStackChanged() {
                        refresh(view);
                    }
                });

        final Spinner spn_vehicle = (Spinner) view.findViewById(R.id.spn_vehicle);
        final Spinner spn_period = (Spinner) view.findViewById(R.id.spn_period);

        // Copies all stored vehicles into a list for the spinner adapter.
        ArrayList<Vehicle> vehicleList = new ArrayList<>(DB.Vehicles.loadAll());

        ArrayAdapter<CharSequence> adapterPeriod;
        adapterPeriod= ArrayAdapter.createFromResource(getActivity(),
                R.array.period_array, android.R.layout.simple_spinner_item);

        AdapterVehicle adapter = new AdapterVehicle(getActivity(), R.layout.spinner_dropdown_item, vehicleList);

        adapterPeriod.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        spn_vehicle.setAdapter(adapter);
        spn_period.setAdapter(adapterPeriod);

        spn_vehicle.setOnItemSelectedListener(
                new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view,
                                               int position, long id) {
                        // Only replaces vehicle when the selection differs by equals, so selecting
                        // the same entry again keeps the current object.
                        if (!parent.getSelectedItem().equals(vehicle)) {
                            vehicle = (Vehicle) parent.getSelectedItem();
                        }
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {

                    }
                }
        );

        // Runs after the listener is set, so the preselection also passes through onItemSelected.
        spn_vehicle.setSelection(GMapsFragment.getIndex(spn_vehicle, vehicle));

        spn_period.setOnItemSelectedListener(
                new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view,
                                               int position, long id) {
                        // For an ArrayAdapter the item id is the position, so this stores 0, 1 or
                        // 2 in the order of period_array.
                        datePeriod = (int) parent.getSelectedItemId();
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {

                    }
                }
        );

        final LinearLayout linear_layout_period = (LinearLayout) view.findViewById(R.id.linear_layout_period);
        final LinearLayout linear_layout_date = (LinearLayout) view.findViewById(R.id.linear_layout_date);

        RadioButton radio_btn_period = (RadioButton) view.findViewById(R.id.radio_btn_period);
        radio_btn_period.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                linear_layout_date.setVisibility(View.GONE);
                linear_layout_period.setVisibility(View.VISIBLE);
            }
        });

        final TextView txt_date = (TextView) view.findViewById(R.id.txt_edit_date);
        // Shared by the date picker's starting values and the label, so reopening the picker
        // starts at the last chosen day.
        final Calendar myCalendar = Calendar.getInstance();

        final DatePickerDialog.OnDateSetListener date = new DatePickerDialog.OnDateSetListener() {

            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear,
                          int dayOfMonth) {
                // DatePicker months count from 0 like Calendar.MONTH, so monthOfYear needs no
                // adjustment.
                myCalendar.set(Calendar.YEAR, year);
                myCalendar.set(Calendar.MONTH, monthOfYear);
                myCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                updateLabel();
            }

            private void updateLabel() {
                // Two-digit day, month and year separated by slashes; in date mode the map screen
                // receives this text unchanged.
                String myFormat = "dd/MM/yy";
                SimpleDateFormat sdf = new SimpleDateFormat(myFormat, Locale.ENGLISH);

                txt_date.setText(sdf.format(myCalendar.getTime()));
            }
        };

        txt_date.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                new DatePickerDialog(getActivity(), date, myCalendar
                        .get(Calendar.YEAR), myCalendar.get(Calendar.MONTH),
                        myCalendar.get(Calendar.DAY_OF_MONTH)).show();
            }
        });

        final TextView txt_start_hour = (TextView) view.findViewById(R.id.txt_edit_start_history);

        txt_start_hour.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each dialog opens at the current time rather than at the time already shown in
                // the field.
                Calendar mcurrentTime = Calendar.getInstance();
                int hour = mcurrentTime.get(Calendar.HOUR_OF_DAY);
                int minute = mcurrentTime.get(Calendar.MINUTE);

                TimePickerDialog mTimePicker;
                mTimePicker = new TimePickerDialog(getActivity(), new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePicker timePicker, int selectedHour, int selectedMinute) {
                        txt_start_hour.setText(padding_str(selectedHour) + ":" + padding_str(selectedMinute));
                    }

                    // Pads to two digits: 7 becomes "07" and 12 stays "12", so hour 9 and minute 5
                    // give "09:05".
                    private String padding_str(int c) {
                        if (c < 10)
                            return ("0" + String.valueOf(c));
                        else
                            return String.valueOf(c);
                    }
                }, hour, minute, true);//Yes 24 hour time
                mTimePicker.setTitle("Selecione a hora");
                mTimePicker.show();

            }
        });

        final TextView txt_end_hour = (TextView) view.findViewById(R.id.txt_edit_end_history);

        txt_end_hour.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Calendar mcurrentTime = Calendar.getInstance();
                int hour = mcurrentTime.get(Calendar.HOUR_OF_DAY);
                int minute = mcurrentTime.get(Calendar.MINUTE);

                TimePickerDialog mTimePicker;
                mTimePicker = new TimePickerDialog(getActivity(), new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePicker timePicker, int selectedHour, int selectedMinute) {
                        txt_end_hour.setText(padding_str(selectedHour) + ":" + padding_str(selectedMinute));
                    }

                    private String padding_str(int c) {
                        if (c < 10)
                            return ("0" + String.valueOf(c));
                        else
                            return String.valueOf(c);
                    }
                }, hour, minute, true);//Yes 24 hour time
                mTimePicker.setTitle("Selecione a hora");
                mTimePicker.show();

            }
        });

        RadioButton radio_btn_date = (RadioButton) view.findViewById(R.id.radio_btn_date);
        radio_btn_date.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                linear_layout_date.setVisibility(View.VISIBLE);
                linear_layout_period.setVisibility(View.GONE);

            }
        });

        // The date panel is the default; setChecked keeps the radio button in step so that refresh
        // shows the same panel.
        linear_layout_date.setVisibility(View.VISIBLE);
        linear_layout_period.setVisibility(View.GONE);
        radio_btn_date.setChecked(true);

        Button btnCancel = (Button) view.findViewById(R.id.btn_cancel_history);
        btnCancel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                navigateBack();
            }
        });

        Button btn_view = (Button) view.findViewById(R.id.btn_view);
        btn_view.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                ArrayList<String> dateList = new ArrayList<>();
                // The visible panel, not the radio state, decides which mode is sent.
                if(linear_layout_period.getVisibility() == View.VISIBLE){
                    SimpleDateFormat format = new SimpleDateFormat("dd/MM/yy HH:mm");
                    Date today;
                    Date newPeriod;
                    try {
                        Calendar c = Calendar.getInstance();
                        today = c.getTime();
                        newPeriod = new Date();
                        // Any position outside 0 to 2 leaves newPeriod at the current time, so
                        // both strings would be nearly equal.
                        switch (datePeriod) {
                            case 0: // One week days
                                // Example: with position 0 and the time now 14:05, newDate is
                                // 14:05 seven days earlier, and the list becomes [that start,
                                // now].
                                c.add(Calendar.DATE, -7);
                                newPeriod = c.getTime();
                                break;
                            case 1: // 15 days
                                c.add(Calendar.DATE, -15);
                                newPeriod = c.getTime();
                                break;
                            case 2: // One month days
                                c.add(Calendar.DATE, -30);
                                newPeriod = c.getTime();
                                break;
                        }

                        String todayDate = format.format(today);
                        String newDate = format.format(newPeriod);

                        // The order is start then end; the map receives two full "dd/MM/yy HH:mm"
                        // strings and the flag true.
                        dateList.add(newDate);
                        dateList.add(todayDate);

                        navigate(new TrackingHistoryGMapsFragment(vehicle, dateList,true));

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }else {
                    // Parses only hours and minutes, so the comparison below orders times within
                    // one day and ignores txt_date.
                    SimpleDateFormat formatterDate = new SimpleDateFormat("HH:mm");

                    // All three fields must be non-empty; otherwise a toast is shown and nothing
                    // navigates.
                    if (txt_date.getText().toString().length() != 0 && txt_start_hour.getText().toString().length() != 0
                            && txt_end_hour.getText().toString().length() != 0) {

                        try {
                            Date initialDate = formatterDate.parse(txt_start_hour.getText().toString());
                            Date finalDate = formatterDate.parse(txt_end_hour.getText().toString());

                            // A start of 18:00 with an end of 09:30 fails here with a toast; equal
                            // times pass because after is strict.
                            if (initialDate.after(finalDate)) {
                                showLongToast(R.string.testing_time);
                            }else {

                                // Three strings in the order date, start hour, end hour, sent with
                                // the flag false.
                                dateList.add(txt_date.getText().toString());
                                dateList.add(txt_start_hour.getText().toString());
                                dateList.add(txt_end_hour.getText().toString());

                                navigate(new TrackingHistoryGMapsFragment(vehicle, dateList,false));

                            }
                        } catch (ParseException e) {
                            e.printStackTrace();
                        }
                    }else
                        showLongToast(R.string.testing_time_null);

                }
            }
        });

        // Syncs the panels with the radio state on first creation, as the back stack listener does
        // on later changes.
        refresh(view);
        return view;
    }


}
