/*
 * Contract for one field check and the error shown when it fails.
 */
package br.com.alritor.tracker.validation;

import android.widget.EditText;

public abstract class ViewValidator {

    public abstract boolean isValid(EditText editText);

    public abstract CharSequence getError();
}
