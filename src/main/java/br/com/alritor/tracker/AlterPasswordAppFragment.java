/*
 * Changes or removes the app password. When the disable checkbox is checked, only the current
 * password is checked, and the stored password is then deleted. Otherwise the validator's rules
 * must all pass, the new password and its confirmation must match, and the current password must
 * check out before the new password is written. Each success updates the title of the
 * alter-password menu item and shows a dialog that leads to MainFragment. Each failure clears the
 * fields concerned and shows an alert.
 */
package br.com.alritor.tracker;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import br.com.alritor.dao.User;
import br.com.alritor.tracker.validation.EqualityViewValidator;
import br.com.alritor.tracker.validation.PasswordValidator;

public class AlterPasswordAppFragment extends TrackerFragment {

    private EditText password;
    private EditText newPassword;
    private EditText confirmNewPassword;
    private TextView txtNewPassword;
    private TextView txtConfirmNewPassword;
    private Button btnCancel;
    private Button btnSave;
    private CheckBox cbDesabledPassword;

    public AlterPasswordAppFragment(){
        super(R.string.title_alter_password);
    }

    private void initializeComponents(View view){

        this.password = (EditText) view.findViewById(R.id.password);
        getScreenValidator().setRequired(this.password);
        // The specific-length rule with 4 applies to all three fields. It is checked only in the
        // change branch of alterPassword, through isAllValid.
        getScreenValidator().setSpecificLength(this.password, 4);

        this.newPassword = (EditText) view.findViewById(R.id.new_password);
        getScreenValidator().setRequired(this.newPassword);
        getScreenValidator().setSpecificLength(this.newPassword, 4);

        this.confirmNewPassword = (EditText) view.findViewById(R.id.confirm_new_password);
        getScreenValidator().setRequired(this.confirmNewPassword);
        getScreenValidator().setSpecificLength(this.confirmNewPassword, 4);

        // The callback reads the new-password field each time validation runs, so the confirmation
        // is compared with whatever is typed there at that moment.
        getScreenValidator().setEqualityValidation(this.confirmNewPassword, new EqualityViewValidator.IGetString() {
            @Override
            public String GetString() {
                return newPassword.getText().toString();
            }
        });

        this.txtNewPassword = (TextView) view.findViewById(R.id.txt_new_password);
        this.txtConfirmNewPassword = (TextView) view.findViewById(R.id.txt_confirm_new_password);

        this.btnCancel = (Button) view.findViewById(R.id.btn_cancel);
        this.btnSave = (Button) view.findViewById(R.id.btn_save);

        this.cbDesabledPassword = (CheckBox) view.findViewById(R.id.cb_desabled_password);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_alter_password_app, container, false);

        initializeComponents(view);

        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                navigateBack();
            }
        });

        // Checking the box only hides the new-password fields and their labels. Their rules are
        // not checked then, because alterPassword skips isAllValid in that branch.
        cbDesabledPassword.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                if(isChecked){
                    newPassword.setVisibility(View.GONE);
                    confirmNewPassword.setVisibility(View.GONE);
                    txtConfirmNewPassword.setVisibility(View.GONE);
                    txtNewPassword.setVisibility(View.GONE);
                }else{
                    newPassword.setVisibility(View.VISIBLE);
                    confirmNewPassword.setVisibility(View.VISIBLE);
                    txtConfirmNewPassword.setVisibility(View.VISIBLE);
                    txtNewPassword.setVisibility(View.VISIBLE);
                }
            }
        });

        btnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                alterPassword();
            }
        });

        return view;
    }

    private void alterPassword() {
        // Disable branch: no validator rule runs here, so only whether the current password
        // matches decides the outcome.
        if(cbDesabledPassword.isChecked()){
            // The User is built from the typed current password alone. validateByPassword decides
            // whether it matches the stored one.
            User user = new User(null, this.password.getText().toString(), null, null);
            if(user.validateByPassword()){
                user.deleteByPassword();
                DialogBuilder dialog = new DialogBuilder(this, R.string.off_password_app_success, R.drawable.dialog_alert, new MainFragment());
                // No password is stored any more, so the menu item now offers to register one.
                this.alterTitleItem(R.id.action_alter_password, R.string.menu_title_register_password);
                dialog.show();
            }else{
                this.password.getText().clear();
                this.alert(R.string.msg_login_error, R.drawable.dialog_exclam);
            }
        }else{
            // If any rule fails, this method does nothing else.
            if (getScreenValidator().isAllValid(true)) {
                // On a mismatch, both new-password fields are cleared, but the current password is
                // kept.
                if(PasswordValidator.isEquals(this.newPassword.getText().toString(), this.confirmNewPassword.getText().toString())){
                    User user = new User(null, this.password.getText().toString(), null, null);
                    if(user.validateByPassword()){
                        user.updatePassword(this.newPassword.getText().toString());

                        // The menu title is chosen from the password stored after the update: an
                        // empty password offers to register one, and any other offers to change
                        // it.
                        if (user.getPassword().isEmpty()) {
                            this.alterTitleItem(R.id.action_alter_password, R.string.menu_title_register_password);
                        } else {
                            this.alterTitleItem(R.id.action_alter_password, R.string.menu_title_alter_password);
                        }

                        DialogBuilder dialog = new DialogBuilder(this, R.string.alter_password_app_success, R.drawable.dialog_alert, new MainFragment());
                        dialog.show();
                    }else{
                        // A wrong current password clears only that field, so the new password
                        // entries survive for another attempt.
                        this.password.getText().clear();
                        this.alert(R.string.msg_login_error, R.drawable.dialog_exclam);
                    }
                }else{
                    this.newPassword.getText().clear();
                    this.confirmNewPassword.getText().clear();
                    this.alert(R.string.msg_password_error, R.drawable.dialog_exclam);
                }
            }
        }
    }

    /**
     * Unlike the success dialogs, this dialog is built without a fragment to go to next.
     */
    private void alert(int msg, int icon){
        DialogBuilder dialog = new DialogBuilder(this, msg, icon);
        dialog.show();
    }

}
