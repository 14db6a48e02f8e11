/*
 * Validates that a dd/MM/yyyy date in a field falls before a reference date from an IGetString
 * callback, or on that date too when includeToday is set. A blank target or reference passes, and
 * an unparseable one fails after clearing the field's error.
 */
package br.com.alritor.tracker.validation;

import android.text.TextUtils;
import android.widget.EditText;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;

public class PastDateViewValidator extends ViewValidator {
	private IGetString reference;
	private boolean includeToday;

	public PastDateViewValidator(IGetString reference, boolean includeToday) {
		this.reference = reference;
		this.includeToday = includeToday;
	}

	@Override
	public boolean isValid(EditText editText) {
		String target = editText.getText().toString().trim();

        // empty target is valid
        if (TextUtils.isEmpty(target))
            return true;
		
		String ref = reference.GetString().trim();

        if (TextUtils.isEmpty(ref))
            return true;
		
		// A new lenient formatter is built per call, and parse reads only the leading dd/MM/yyyy
		// part of each string.
		DateFormat df = new SimpleDateFormat("dd/MM/yyyy");
        Calendar cTarget = Calendar.getInstance();
		try {
			cTarget.setTime(df.parse(target));
		} 
		catch (ParseException e) {
			e.printStackTrace();
			editText.setError(null);
			return false;
		}

        Calendar cMax = Calendar.getInstance();
		try {
			cMax.setTime(df.parse(ref));
		} 
		catch (ParseException e) {
			e.printStackTrace();
			editText.setError(null);
			return false;
		}
		
		// Both dates parse to midnight, so the same calendar day compares equal: it passes with
		// includeToday and fails without it.
		if (includeToday) {
			return cTarget.getTimeInMillis() <= cMax.getTimeInMillis();
		}
		
		return (cTarget.getTimeInMillis() < cMax.getTimeInMillis());	
	}

	@Override
	public CharSequence getError() {
		return "Data futura";
	}

    public interface IGetString {
        public String GetString();
    }
}
