/*
 * Formats up to eight digits as groups of two, two and four separated by slashes. The display is
 * built one key at a time and cut back one digit at a time.
 */
package br.com.alritor.tracker.validation.textFormat;

import android.text.TextUtils;
import android.view.KeyEvent;

public class DateMask extends AbstractTextFormat {

    public DateMask() {
        super();
    }

    @Override
    public boolean validate() {
        // Empty input is invalid; otherwise every raw character must be a digit.
        if (getFormattedText().isEmpty())
            return false;

        for (char c : getText().toCharArray())
            if (!Character.isDigit(c))
                return false;

        return true;
    }

    @Override
    public boolean accept(int key) {
        String digit = ToNumber(key);
        switch (key){
            // '/' is ignored, the mask inserts it itself
            case 47:
                return true;
        default:
            break;
        }
        if(!TextUtils.isEmpty(digit)){
            // Eight raw digits fill the mask; further digits are rejected.
            if(getText().length() >= 8)
                return false;

            // Formatted lengths 2 and 5 get a slash before the next digit: "12" plus 0 gives
            // "12/0", and "12/05" plus 2 gives "12/05/2".
            if(getFormattedText().length() > 0 && getFormattedText().length() < 6 && getFormattedText().length()%3 == 2)
                setFormattedText(getFormattedText() + "/");

            setFormattedText(getFormattedText() + digit);
            setText(getText() + digit);
        }
        else{
            // Delete on empty text changes nothing but still returns true; any other key is
            // rejected.
            if(key == KeyEvent.KEYCODE_DEL){
                if(getFormattedText().length() > 0){
                    // A digit right after a slash goes with it: "12/3" becomes "12".
                    if(getFormattedText().length() - 1 > 0 && getFormattedText().length() - 1 < 7 && getFormattedText().length()%3 == 1)
                        setFormattedText(getFormattedText().substring(0, getFormattedText().length() - 2));
                    else
                        setFormattedText(getFormattedText().substring(0, getFormattedText().length() - 1));

                    // The raw text loses exactly one digit either way, since slashes never enter
                    // it.
                    setText(getText().substring(0, getText().length() - 1));
                }
            }else
                return false;
        }
        return true;
    }
}
