/*
 * Required rule for a text field: the text is trimmed and must then be non-empty, so "  " fails
 * and " a " passes. getError always returns the same fixed message.
 */
package br.com.alritor.tracker.validation;

import android.text.TextUtils;
import android.widget.EditText;

public class RequiredViewValidator extends ViewValidator {

	@Override
	public boolean isValid(EditText editText) {
		// Blank text, spaces only included, counts as empty.
		return !TextUtils.isEmpty(editText.getText().toString().trim());
	}

	@Override
	public CharSequence getError() {
		return "Campo obrigatório";
	}
}
