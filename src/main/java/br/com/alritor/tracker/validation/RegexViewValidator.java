/*
 * Validates a field against a regular expression that must match the whole text. Empty text
 * passes, and the supplied message is returned as the error.
 */
package br.com.alritor.tracker.validation;

import android.text.TextUtils;
import android.widget.EditText;

import java.util.regex.Pattern;

public class RegexViewValidator extends ViewValidator {
	private String regex;
	private String errMsg;
	
	public RegexViewValidator(String regex, String errMsg) {
		this.regex = regex;
		this.errMsg = errMsg;
	}
	
	@Override
	public boolean isValid(EditText editText) {
		String text = editText.getText().toString();

        if (TextUtils.isEmpty(text))
            return true;

		// Pattern.matches compiles the regex on every call.
		return Pattern.matches(this.regex, text);
	}
	
	@Override
	public CharSequence getError() {
		return this.errMsg;
	}
}
