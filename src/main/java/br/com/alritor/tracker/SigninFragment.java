/*
 * The password field gets its rules from the screen validator when the view is built. On click,
 * all rules are checked together. Only input that passes is handed to a User made for the check,
 * which either opens MainFragment or clears the field and warns.
 */
package br.com.alritor.tracker;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import br.com.alritor.dao.User;

/**
 * Asks for the app password on start when one is stored. A right password opens MainFragment
 * without a back stack entry, so Back does not return here.
 */
public class SigninFragment extends TrackerFragment {
    private EditText password;

    public SigninFragment() {
        super(false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_signin, container, false);
        password = (EditText) view.findViewById(R.id.password);
        // Required rejects empty or blank input, and the length rule then demands exactly 4
        // characters. The length rule alone would let empty text through.
        getScreenValidator().setRequired(password);
        getScreenValidator().setSpecificLength(password, 4);

        Button btnSignin = (Button) view.findViewById(R.id.btn_signin);
        btnSignin.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                if (getScreenValidator().isAllValid(true)) {
                    // A User holding only the typed password; validateByPassword decides whether
                    // it matches.
                    User user = new User(null, password.getText().toString(), null, null);
                    if (user.validateByPassword()) {
                        navigate(new MainFragment(), false);
                    } else {
                        // On a wrong password the field is emptied and an error dialog shown, and
                        // the screen stays open for another try.
                        password.getText().clear();
                        new DialogBuilder(SigninFragment.this, R.string.msg_login_error, R.drawable.dialog_exclam).show();
                    }
                }
            }
        });
        return view;
    }
}
