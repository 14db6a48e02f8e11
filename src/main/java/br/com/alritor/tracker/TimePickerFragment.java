/*
 * Acts as a helper around another EditText that shows a time. The constructor makes that field
 * non-focusable and sets its input type to time. showTimePicker opens a dialog with a 24-hour
 * TimePicker that starts at the current time. Pressing OK calls updateText, which writes the
 * chosen time into the field as hours and minutes.
 */
package br.com.alritor.tracker;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.InputType;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.widget.EditText;
import android.widget.TimePicker;

import java.util.Calendar;
import java.util.GregorianCalendar;

public class TimePickerFragment extends EditText {

	protected java.text.DateFormat timeFormat;
	private TimePicker timePicker;

	private EditText text = null;

	public TimePickerFragment(Context context, AttributeSet attrs, EditText text) {
		super(context, attrs);		

		// The target field that updateText writes into. This view only drives it.
		this.text = text;
		timeFormat = android.text.format.DateFormat.getTimeFormat(getContext());

		text.setInputType(InputType.TYPE_DATETIME_VARIATION_TIME);
		text.setFocusable(false);// not to keyboard displays over the fragment.
	}

	/**
	 * Builds a new picker on every call, so the last dialog opened is the one updateText reads
	 * from. It must run before updateText, because timePicker is null until then.
	 */
	protected void showTimePicker(String title) {		
		timePicker = new TimePicker(getContext());
		timePicker.setIs24HourView(true);

		Calendar c = Calendar.getInstance(); //gets the current time
		timePicker.setCurrentHour(c.get(Calendar.HOUR_OF_DAY));
		timePicker.setCurrentMinute(c.get(Calendar.MINUTE));

		new AlertDialog.Builder(getContext())
		.setTitle(title) //title
		.setPositiveButton("OK",new DialogInterface.OnClickListener() { //set positive button

			public void onClick(DialogInterface dialogInterface, int i) {
				updateText();
			}
		})
		.setNegativeButton("Cancel", new DialogInterface.OnClickListener() { //set negative button

			// Cancel leaves the field's current text unchanged.
			public void onClick(DialogInterface dialogInterface, int i) {
			}
		}).
		setView(timePicker). //to add the object Timepicker into AlertDialog
		show();
	}	


	public void updateText() {	

		// only the chosen hour and minute matter here.
		Calendar cal = new GregorianCalendar(0,0,0, timePicker.getCurrentHour(), timePicker.getCurrentMinute());		
		// Only the hour and minute are formatted. For example, a picker set to 9 and 5 writes
		// "09:05".
		text.setText(DateFormat.format("kk:mm", cal.getTime()));
	}
}
