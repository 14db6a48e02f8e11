/*
 * Has one button. Clicking it stores the flag in the default shared preferences and then calls
 * three MainActivity methods in a fixed order. The hosting activity must be MainActivity, or the
 * cast in the click handler throws ClassCastException.
 */
package br.com.alritor.tracker;

import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

/**
 * Publicity screen shown while "FRAGMENT_ADVERTISING" is not true. Continuing stores the flag and
 * runs the start steps that MainActivity.onCreate skipped.
 */
public class ShowPublicityFragment extends TrackerFragment {

    public ShowPublicityFragment() {
        super(false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_show_publicity, container, false);

        Button btnContinue = (Button) view.findViewById(R.id.btn_continue);
        btnContinue.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // commit() writes synchronously, so the flag is saved before the following start
                // steps run.
                PreferenceManager.getDefaultSharedPreferences(getActivity()).edit()
                        .putBoolean("FRAGMENT_ADVERTISING", true).commit();

                MainActivity activity = (MainActivity) getActivity();
                activity.checkFlavorInterference();
                activity.showLicense();
                // Receives the intent that launched the activity, the same one MainActivity was
                // started with.
                activity.showMessagePassword(getActivity().getIntent());
            }
        });
        return view;
    }
}
