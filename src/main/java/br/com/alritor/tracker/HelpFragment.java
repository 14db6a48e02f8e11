/*
 * Help screen with three buttons, each loading one help layout into the inside_content container
 * through a new LoadPageAsync, which swaps the page while showing the spinner. The
 * register-vehicle page is loaded as soon as the view is created.
 */
package br.com.alritor.tracker;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

public class HelpFragment extends TrackerFragment{

	private Button btn_register;
	private Button btn_commands;
	private Button btn_tracking;
	private RelativeLayout ll;
	private LayoutInflater infl;
	private ProgressBar manualSpinner;
	private LoadPageAsync pageAsync;
	private TrackerFragment track;
	private int page;
	private View view;


	public HelpFragment() {
		super(R.string.title_help);
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		view = inflater.inflate(R.layout.fragment_help, container, false);
		infl = inflater;
		track = this;
		manualSpinner = (ProgressBar) view.findViewById(R.id.progressBarManual);

		btn_register = (Button) view.findViewById(R.id.register_vehicle_help_button);
		btn_commands = (Button) view.findViewById(R.id.send_commands_help_button);
		btn_tracking = (Button) view.findViewById(R.id.tracking_help_button);

		// The listeners read the fields ll and infl when clicked, not when created, so assigning
		// ll further down is enough.
		btn_register.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				page = R.layout.fragment_register_vehicle_help;
				// A new task is made per click because an AsyncTask instance can be executed only
				// once.
				pageAsync = new LoadPageAsync(manualSpinner, ll, infl, page);
				pageAsync.execute();
			}
		});

		btn_commands.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				page = R.layout.fragment_major_commands_help;
				pageAsync = new LoadPageAsync(manualSpinner, ll, infl, page);
				pageAsync.execute();
			}
		});

		btn_tracking.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				page = R.layout.fragment_tracking_history_help;
				pageAsync = new LoadPageAsync(manualSpinner, ll, infl, page);
				pageAsync.execute();
			}
		});

		super.onCreate(savedInstanceState);
		// ll must be set before the initial load, since LoadPageAsync uses it in onPreExecute,
		// which runs during execute.
		ll = (RelativeLayout) view.findViewById(R.id.inside_content);
		page = R.layout.fragment_register_vehicle_help;
		pageAsync = new LoadPageAsync(manualSpinner, ll, infl, page);
		pageAsync.execute();
		return view;
	}

}
