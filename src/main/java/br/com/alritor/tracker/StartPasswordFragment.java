/*
 * First-run screen for setting the app password. Both fields are required and must be exactly 4
 * characters, and the confirm field is also matched against the first. On save, a User row is
 * written with the password and created and accessed times, the FRAGMENT_PASSWORD flag is
 * committed, the menu item title is updated, and a success dialog built with a new MainFragment is
 * shown. A mismatch shows an error dialog and keeps the screen.
 */
package br.com.alritor.tracker;

import android.app.Dialog;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import br.com.alritor.dao.User;
import br.com.alritor.tracker.validation.EqualityViewValidator;

import java.util.Date;

public class StartPasswordFragment extends TrackerFragment {
    private EditText password;
    private EditText confirmPasswd;

    public StartPasswordFragment() {
        super(false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_register_password, container, false);
        password = (EditText) view.findViewById(R.id.password);
        getScreenValidator().setRequired(password);
        getScreenValidator().setSpecificLength(password, 4);

        confirmPasswd = (EditText) view.findViewById(R.id.confirm_password);
        getScreenValidator().setRequired(confirmPasswd);
        getScreenValidator().setSpecificLength(confirmPasswd, 4);
        // The callback reads the first field when validation runs, not when registered, so later
        // edits to it are compared.
        getScreenValidator().setEqualityValidation(confirmPasswd, new EqualityViewValidator.IGetString() {
            @Override
            public String GetString() {
                return password.getText().toString();
            }
        });

        Button btn_save = (Button) view.findViewById(R.id.btn_save_password);
        btn_save.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                if (getScreenValidator().isAllValid(true)) {
                    // Exact, case-sensitive match of the two fields; any difference goes to the
                    // msg_password_error dialog.
                    if (password.getText().toString().compareTo(confirmPasswd.getText().toString()) == 0) {
                        User u = new User();
                        u.setPassword(password.getText().toString());
                        u.setCreated(new Date());
                        u.setAccessed(new Date());
                        u.save();
                        // Stored only after u.save() has been called, and written synchronously by
                        // commit().
                        PreferenceManager.getDefaultSharedPreferences(getActivity()).edit()
                                .putBoolean("FRAGMENT_PASSWORD", true).commit();

                        Dialog saveDialog = new DialogBuilder(StartPasswordFragment.this,
                                R.string.save_password_app_success, R.drawable.dialog_alert, new MainFragment());

                        // The checks above guarantee the typed password is 4 characters, so this
                        // normally selects the alter-password title.
                        if (u.getPassword().isEmpty())
                            alterTitleItem(R.id.action_alter_password, R.string.menu_title_register_password);
                        else
                            alterTitleItem(R.id.action_alter_password, R.string.menu_title_alter_password);

                        // Shown last, after the menu title has been updated.
                        saveDialog.show();

                    } else {
                        Dialog passwordDialog = new DialogBuilder(StartPasswordFragment.this,
                                R.string.msg_password_error, R.drawable.dialog_exclam);
                        passwordDialog.show();
                    }
                }
            }
        });
        return view;
    }
}
