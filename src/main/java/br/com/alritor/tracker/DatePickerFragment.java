/*
 * Builds the dialog from the listener given to the constructor, so picking a date calls that
 * listener directly and nothing passes through this fragment.
 */
package br.com.alritor.tracker;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import java.util.Calendar;

/**
 * A dialog that opens a DatePickerDialog on the current date and hands the date picked to the
 * listener it was given (month zero-based, as DatePickerDialog reports it).
 */
public class DatePickerFragment extends DialogFragment {

	private DatePickerDialog.OnDateSetListener listener;

	public DatePickerFragment(DatePickerDialog.OnDateSetListener listener) {
		this.listener = listener;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Calendar c = Calendar.getInstance(); //gets the current date

		// Today's year, month and day are preselected. Calendar.MONTH and DatePickerDialog both
		// count January as 0, so no shift is applied.
		return new DatePickerDialog(getActivity(), listener,
				c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
	}
}
