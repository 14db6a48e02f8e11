/*
 * Formats up to eleven digits as a phone number, with a two-digit area code in parentheses and a
 * hyphen before the last four digits. Each accepted digit is recorded in a history of states, and
 * delete restores the previous one.
 */
package br.com.alritor.tracker.validation.textFormat;

import android.text.TextUtils;
import android.util.Pair;
import android.view.KeyEvent;

import java.util.Stack;

public class PhoneNumberMask extends AbstractTextFormat {
    /**
     * Holds a (raw text, formatted text) pair pushed after every accepted digit. Delete pops one
     * and restores the one below, so removing a digit also undoes any separators it added.
     */
    Stack<Pair<String,String>> _states = new Stack<>();
    public PhoneNumberMask() {
        super();
    }

    @Override
    public boolean validate() {
        if (getFormattedText() == "")
            return false;
        for (char c : getText().toCharArray())
            if (!Character.isDigit(c))
                return false;

        return true;
    }

    @Override
    public boolean accept(int key) {
        String digit = ToNumber(key);
        if(!TextUtils.isEmpty(digit)){
            // Branches on the length the formatted text would reach. Digit one opens "(", digit
            // two closes the area code with ") ", and the fifth local digit is preceded by "-":
            // "(12) 1234" plus 5 gives "(12) 1234-5".
            if(getFormattedText().length() + 1 == 1)
                setFormattedText("(" + digit);
            else if(getFormattedText().length() + 1 == 3)
                setFormattedText(getFormattedText() + digit + ") ");
            else if(getFormattedText().length() + 1 == 10)
                setFormattedText(getFormattedText() + "-" + digit);
            else if((getFormattedText().length() + 1 > 1 && getFormattedText().length() + 1 <4)
                    || (getFormattedText().length() + 1 > 4 && getFormattedText().length() + 1 <10)
                    || (getFormattedText().length() + 1 > 10 && getFormattedText().length() + 1 <15))
                setFormattedText(getFormattedText() + digit);
            else if(getFormattedText().length() + 1 == 15){
                // A ninth local digit moves the hyphen one place right: "(12) 1234-5678" plus 9
                // becomes "(12) 12345-6789". Any digit past that is rejected.
                String tmpP = getFormattedText().replace("-","");
                setFormattedText(tmpP.substring(0,10) + "-" + tmpP.substring(10) + digit);
            }else return false;
            setText(getText() + digit);
            _states.add(new Pair<String,String>(getText(), getFormattedText()));
            return true;
        }
        // Delete with no history, and any key other than a digit, returns false without change.
        if(key == KeyEvent.KEYCODE_DEL && _states.size() > 0){
            _states.pop();
            if(_states.size()>0){
                setText(_states.peek().first);
                setFormattedText(_states.peek().second);
            }else{
                setText("");
                setFormattedText("");
            }
            return true;
        }
        return false;
    }

    @Override
    public void clear() {
        // The history must be emptied too, or a later delete would restore text from before the
        // clear.
        _states.clear();
        super.clear();
    }
}
