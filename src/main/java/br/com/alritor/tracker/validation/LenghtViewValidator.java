/*
 * Length rule for a text field: non-empty text must have exactly the configured number of
 * characters. With 4, "1234" passes, "123" fails, and "" passes. getError builds its message from
 * the same number.
 */
package br.com.alritor.tracker.validation;

import android.text.TextUtils;
import android.widget.EditText;

public class LenghtViewValidator extends ViewValidator {
	private int length;

	public LenghtViewValidator(int length) {
		this.length = length;
	}

	@Override
	public boolean isValid(EditText editText) {
		String text = editText.getText().toString();

		// Empty text passes, so the field stays optional unless it is also required.
		if (TextUtils.isEmpty(text))
			return true;

		return text.length() == this.length;
	}

	@Override
	public CharSequence getError() {
		// Formats with the configured length, for example "Deve ter 4 caracteres".
		return String.format("Deve ter %d caracteres", this.length);
	}
}
