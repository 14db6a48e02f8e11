/*
 * Binds a list of automatic tracking schedules to list rows. getView inflates a row layout only
 * when no recycled view is given and caches its child views in a ViewHolder stored as the row's
 * tag. Each row shows the schedule's time window, built from begin and end times held as minutes
 * since midnight, and its weekdays as text from DaysOfWeek.
 */
package br.com.alritor.tracker;

import android.app.Activity;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import br.com.alritor.dao.AutoTrackingSchedule;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;

public class AdapterTrackingSchedule extends BaseAdapter{
	private final ArrayList<AutoTrackingSchedule> listAutoTrackingSchedules;
	private final Activity context;
	private final int layoutResourceId;
	private final LayoutInflater inflater;

	public AdapterTrackingSchedule(Activity context, int layoutResourceId,
			ArrayList<AutoTrackingSchedule> listAutoTrackingSchedules) {
		this.listAutoTrackingSchedules = listAutoTrackingSchedules;
		this.layoutResourceId = layoutResourceId;
		this.context = context;
		this.inflater = (LayoutInflater) context
				.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public int getCount() {
		return listAutoTrackingSchedules.size();
	}

	@Override
	public Object getItem(int position) {
		return listAutoTrackingSchedules.get(position);
	}

	@Override
	public long getItemId(int position) {
		return listAutoTrackingSchedules.get(position).getId();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View rowView = convertView;
		
		//Manter o viewHolder como rápido
    	if (rowView == null) {
			// A new row is built only when no recycled view exists; attaching the ViewHolder as
			// its tag lets later reuse skip the findViewById lookups.
			rowView = context.getLayoutInflater().inflate(layoutResourceId, null);

			rowView.setTag(new ViewHolder(rowView));
    	}
		
		AutoTrackingSchedule autoTrackingSchedule = listAutoTrackingSchedules.get(position);
		ViewHolder holder = (ViewHolder) rowView.getTag();
		
		// Holder fields are null when the row layout lacks that view id, so each one is checked
		// before use.
		if (holder.txtHours != null) {
			String hours;
			if (autoTrackingSchedule.getBeginTime() <= 0 && autoTrackingSchedule.getEndTime() >= 1425) {
				hours = "O dia todo";
			} else {
			
				// Minutes since midnight are split into hour and minute, so 570 becomes hour 9 and
				// minute 30; only the time of day is formatted, so the zero date fields do not
				// matter.
				Calendar calBegin = new GregorianCalendar(0, 0, 0, autoTrackingSchedule.getBeginTime() / 60, autoTrackingSchedule.getBeginTime() % 60);
				Calendar calEnd   = new GregorianCalendar(0, 0, 0, autoTrackingSchedule.getEndTime() / 60, autoTrackingSchedule.getEndTime() % 60);
				
				String begin = String.valueOf(DateFormat.format("kk:mm", calBegin.getTime()));
				String end = String.valueOf(DateFormat.format("kk:mm", calEnd.getTime()));
				
				// Each end is replaced on its own, so begin 0 with end 600 shows the start-of-day
				// phrase followed by the formatted 10:00.
				if (autoTrackingSchedule.getBeginTime() <= 0) {
					begin = "In\u00edcio do dia";
				}
				
				// 1425 minutes is 23:45, so any end time at or past that point is shown as end of
				// day.
				if (autoTrackingSchedule.getEndTime() >= 1425) {
					end = "Fim do dia";
				}

				hours = begin + " - " + end;
			}
	
			holder.txtHours.setText(hours);
		}
		
		if (holder.txtDays != null) {
			holder.txtDays.setText(DaysOfWeek.getStringDaysofWeek(autoTrackingSchedule.getWeekdays()));
		}
		return rowView;
	}
	
	static class ViewHolder {
		private final ImageView imgIcon;
		private final TextView txtHours;
		private final TextView txtDays;
		
		public ViewHolder(View view) {
			this.imgIcon = (ImageView) view.findViewById(R.id.icon);
			this.txtHours = (TextView) view.findViewById(R.id.textHours);
			this.txtDays = (TextView) view.findViewById(R.id.textDays);
		}
	}
}
