/*
 * Delegates field validation to a LenghtViewValidator built with 4, supplies no error text, and
 * offers isEquals to compare two password strings with compareTo.
 */
package br.com.alritor.tracker.validation;

import android.widget.EditText;

public class PasswordValidator extends ViewValidator {
	
	public PasswordValidator() {
		
	}
	
	@Override
	public boolean isValid(EditText editText) {
        LenghtViewValidator validator = new LenghtViewValidator(4);
        return validator.isValid(editText);
	}
	
	@Override
	public CharSequence getError() {
		return null;
	}

    public static boolean isEquals(String newPassword, String confirmPassword) {
        return newPassword.compareTo(confirmPassword) == 0;
    }
}
