/*
 * Validates that a field's text exactly equals the string its IGetString callback returns when
 * isValid runs, so the reference value is read fresh on each check.
 */
package br.com.alritor.tracker.validation;

import android.widget.EditText;

public class EqualityViewValidator extends ViewValidator {
	private IGetString reference;

	public EqualityViewValidator(IGetString reference) {
		this.reference = reference;
	}

	@Override
	public boolean isValid(EditText editText) {
		String targetStr = editText.getText().toString();

		return targetStr.equals(reference.GetString());
	}

	@Override
	public CharSequence getError() {
		return "Não confere";
	}

    public interface IGetString {
        public String GetString();
    }
}
