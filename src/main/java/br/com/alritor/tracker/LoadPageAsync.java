/*
 * Inflates a layout resource off the UI thread and swaps it into a container, hiding the container
 * and showing the spinner meanwhile.
 */
package br.com.alritor.tracker;

import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

public class LoadPageAsync extends AsyncTask<View, Integer, View> {

	private RelativeLayout ll;
	private ProgressBar manualSpinner;
	private LayoutInflater inflater;
	private int pg;
	
	public LoadPageAsync(ProgressBar spin, RelativeLayout ll, LayoutInflater inflater, int pg) {
		this.manualSpinner = spin;
		this.ll = ll;
		this.inflater = inflater;
		this.pg = pg;
	}
	
	@Override
	protected void onPreExecute() {		
		ll.setVisibility(View.INVISIBLE);
		manualSpinner.setVisibility(View.VISIBLE);		
		ll.removeAllViews();
	}
	
	@Override
	protected View doInBackground(View... params) {
		// No parent is given, so the root element's XML layout attributes are not applied.
		return inflater.inflate(pg, null, false);
	}
	
	
	protected void onPostExecute(View result) {	
		// Cleared again in case another task added a page since onPreExecute.
		ll.removeAllViews();
		ll.addView(result);
		ll.setVisibility(View.VISIBLE);
		manualSpinner.setVisibility(View.GONE);
	}
}
