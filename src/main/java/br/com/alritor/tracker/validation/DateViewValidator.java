/*
 * Accepts an empty field, or text of at least ten characters that DateFormatter.tryParse turns
 * into a non-null value. Its error reports the expected dd/mm/yyyy pattern.
 */
package br.com.alritor.tracker.validation;

import android.text.TextUtils;
import android.widget.EditText;

import br.com.alritor.trackerlib.formatter.DateFormatter;

public class DateViewValidator extends ViewValidator {

    public DateViewValidator() {

    }
    
    @Override
    public boolean isValid(EditText editText) {
        String text = editText.getText().toString();

        if (TextUtils.isEmpty(text))
            return true;

        if (text.length() < 10)
            return false;

        if (DateFormatter.tryParse(text) == null)
            return false;

        return true;
    }

    @Override
    public CharSequence getError() {
        return "dd/mm/yyyy";
    }

}
