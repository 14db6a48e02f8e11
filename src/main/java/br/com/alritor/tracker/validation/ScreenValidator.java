/*
 * Keeps, for each EditText, an ordered list of validators and optionally a text mask, and reports
 * or displays which fields hold invalid input. Validators go through addValidator, which attaches
 * one watcher per field. That watcher re-runs the field's list on every change and shows the first
 * failing error. isValid, isAllValid and getFirstInvalidField run the same lists on demand. Masks
 * are stored by view id in a separate map and applied by another watcher, which feeds the user's
 * edits into an AbstractTextFormat and writes its formatted output back into the field.
 */
package br.com.alritor.tracker.validation;

import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.EditText;

import br.com.alritor.tracker.TrackerFragment;
import br.com.alritor.tracker.validation.textFormat.AbstractTextFormat;
import br.com.alritor.tracker.validation.textFormat.DateMask;
import br.com.alritor.tracker.validation.textFormat.PhoneNumberMask;
import br.com.alritor.trackerlib.formatter.DateFormatter;

import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Pattern;

public class ScreenValidator<T extends TrackerFragment> {
    private static String TAG = ScreenValidator.class.getSimpleName();

//Consts

    public static final String PHONE_REGEX = "^\\(\\d{2}\\) *?\\d{4,5}-\\d{4}$";
    public static final String PHONE_MSG = "(XX)[9]9999-9999";
    private static final String EMAIL_REGEX = "^[_A-Za-z0-9-\\+]+(\\.[_A-Za-z0-9-]+)*@[A-Za-z0-9-]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$";

//Variables

    private LinkedHashMap<EditText, ArrayList<ViewValidator>> screenValidators = new LinkedHashMap<>();
    /**
     * Keyed by view id, not by the EditText, so views sharing an id share one entry, and putMask
     * for the second replaces the first's mask.
     */
    private HashMap<Integer,AbstractTextFormat> masks = new HashMap<>();

//Constructors

    public ScreenValidator(TrackerFragment screen) {
    }

//Methods

    private <T extends ViewValidator> void addValidator(final EditText editText, T validator) {
        // A field keeps at most one validator per class: a new one that is an instance of an
        // existing one's class replaces it and moves to the end of the list. Removing inside the
        // loop works only because the method returns at once.
        if (screenValidators.containsKey(editText)) {
            ArrayList<ViewValidator> validators = screenValidators.get(editText);
            for (ViewValidator vv : validators) {
                if (vv.getClass().isInstance(validator)) {
                    validators.remove(vv);
                    validators.add(validator);
                    return;
                }
            }
            validators.add(validator);
            return;
        }
        // Only the first validator for a field creates this watcher. Later additions go into the
        // same list, which the watcher reads fresh on each change.
        TextWatcher tw = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                ArrayList<ViewValidator> validators = screenValidators.get(editText);
                for (ViewValidator v : validators) {
                    // Stops at the first failure, so a field shows one error at a time, in the
                    // order its validators were added.
                    if (!v.isValid(editText)) {
                        editText.setError(v.getError());
                        return;
                    }
                }
                editText.setError(null);
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        };
        editText.addTextChangedListener(tw);
        ArrayList<ViewValidator> list = new ArrayList<>();
        list.add(validator);
        screenValidators.put(editText, list);
    }

    public boolean isValid(EditText editText) {
        return isValid(editText, false);
    }

    public boolean isValid(EditText editText, boolean showError) {
        // Fields with no validators count as valid.
        if (screenValidators.containsKey(editText)) {
            ArrayList<ViewValidator> validators = screenValidators.get(editText);
            for (ViewValidator v : validators) {
                if(!v.isValid(editText)) {
                    Log.d(TAG, String.format("%s - Invalid value [%s]", v.getClass().getSimpleName(), editText.getText().toString()));
                    if (showError)
                        editText.setError(v.getError());
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * With showAllErrors false, returns at the first failing field without setting any error. With
     * true, checks every field and sets the first failing error on each invalid one.
     */
    public boolean isAllValid(boolean showAllErrors) {
        boolean valid = true;
        for (Map.Entry<EditText, ArrayList<ViewValidator>> entry : screenValidators.entrySet()) {
            EditText key = entry.getKey();
            for (ViewValidator v : entry.getValue()) {
                if (!v.isValid(key)) {
                    Log.d(TAG, String.format("%s - Invalid value [%s]", v.getClass().getSimpleName(), key.getText().toString()));
                    valid = false;
                    if (showAllErrors)
                        key.setError(v.getError());
                    else
                        return false;
                    // As the watcher does, a field shows its first failure only.
                    break;
                }
            }
        }
        return valid;
    }

    /**
     * Shows the error on the returned field by default; returns null when every field passes.
     */
    public EditText getFirstInvalidField() {
        return getFirstInvalidField(true);
    }

    public EditText getFirstInvalidField(boolean showError) {
        for (Map.Entry<EditText, ArrayList<ViewValidator>> entry : screenValidators.entrySet()) {
            EditText key = entry.getKey();
            for (ViewValidator v : entry.getValue()) {
                if (!v.isValid(key)){
                    if (showError)
                        key.setError(v.getError());
                    return key;
                }
            }
        }
        return null;
    }

    public void setRequired(EditText editText) {
        addValidator(editText, new RequiredViewValidator());
    }

    public void setPhoneValidation(EditText editText, boolean withMask) {
        addValidator(editText, new RegexViewValidator(PHONE_REGEX, PHONE_MSG));
        if (withMask)
            setPhoneMask(editText);
    }

    public void setSpecificLength(EditText editText, int length) {
        addValidator(editText, new LenghtViewValidator(length));
    }

    public void setFutureDateValidation(EditText target, final FutureDateViewValidator.IGetString getter) {
        addValidator(target, new FutureDateViewValidator(getter));
    }

    /**
     * The reference date is formatted from a new calendar each time the validator asks for it, so
     * it is today at validation time, not at registration.
     */
    public void setPastDateValidation(EditText target, final boolean includeToday) {
        addValidator(target, new PastDateViewValidator(new PastDateViewValidator.IGetString() {
            @Override
            public String GetString() {
                return DateFormatter.format(new GregorianCalendar());
            }
        }, includeToday));
    }

    public void setDateValidation(EditText editText) {
        addValidator(editText, new DateViewValidator());
    }

    /**
     * The mask adds its own text watcher alongside the validator's.
     */
    public void setDateValidation(EditText editText, boolean withMask) {
        setDateValidation(editText);
        if (withMask)
            setDateMask(editText);
    }

    public void setDateMask(final EditText editText){
        putMask(editText, new DateMask());
    }

    private void putMask(final EditText editText, AbstractTextFormat mask){
        if(masks.containsKey(editText.getId()))
            masks.remove(editText.getId());
        masks.put(editText.getId(),mask);
        editText.addTextChangedListener(new TextWatcher() {
            // Formatted text last written back. setText below fires onTextChanged again, and this
            // check makes that nested call do nothing, because the text now equals it.
            String _lastValidatedText = "";
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // Only a cursor away from the end is remembered; a cursor at the end is put back
                // at the end of the new text.
                Integer cursorPos = null;
                if(editText.getSelectionStart() != editText.getText().toString().length()){
                    cursorPos = editText.getSelectionStart();
                }
                if (!editText.getText().toString().equals(_lastValidatedText)) {
                    AbstractTextFormat formatter = masks.get(editText.getId());
                    // Typing at the end extends the formatted text, so only the new suffix is fed:
                    // formatted "12/0" and field "12/05" feed "5". Empty formatted text is a
                    // prefix of anything, so the first edit feeds everything.
                    if (editText.getText().toString().startsWith(formatter.getFormattedText())) {
                        String input =  editText.getText().toString().replaceAll("^" + Pattern.quote(formatter.getFormattedText()), "");
                        formatter.accept(input);
                    } else if (formatter.getFormattedText().startsWith(editText.getText().toString())) {
                        while (formatter.getFormattedText().length() > editText.getText().toString().length())
                            formatter.accept(KeyEvent.KEYCODE_DEL);
                    } else {
                        // Any other edit rebuilds from scratch; accept(String) stops at the first
                        // character the mask rejects.
                        formatter.clear();
                        formatter.accept(editText.getText().toString());
                    }
                    _lastValidatedText = formatter.getFormattedText();
                    editText.setText(formatter.getFormattedText());
                    // A remembered cursor is kept only if it still fits in the reformatted text.
                    editText.setSelection(cursorPos != null && cursorPos <= editText.getText().toString().length()
                            ? cursorPos
                            : editText.getText().toString().length());
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });
    }

    public void setPhoneMask(final EditText editText){
        putMask(editText, new PhoneNumberMask());
    }

    /**
     * Returns the mask's raw characters without separators; a mask must have been set for this
     * field's id first.
     */
    public String getUnmaskedText(EditText editText){
       return masks.get(editText.getId()).getText();
    }

    public void setEqualityValidation(EditText target, EqualityViewValidator.IGetString getter) {
        addValidator(target, new EqualityViewValidator(getter));
    }
    /**
     * Compares against a fixed string captured at registration.
     */
    public void setEqualityValidation(EditText target, final String reference) {
        setEqualityValidation(target, new EqualityViewValidator.IGetString() {
            @Override
            public String GetString() {
                return reference;
        }});
    }
}
