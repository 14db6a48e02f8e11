/*
 * Recycles row views. A newly inflated row gets a ViewHolder tag that holds its two TextViews, and
 * a row passed back as convertView reuses that tag instead of searching the view tree again.
 */
package br.com.alritor.tracker;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import br.com.alritor.dao.Vehicle;

import java.util.List;

/**
 * Rows of the debug screen: each vehicle's name and phone number.
 */
public class VehicleAdapter extends ArrayAdapter<Vehicle> {
	/**
	 * The row layout to inflate, which must contain vehicle_name and vehicle_phone_number.
	 */
	private final int layoutResourceId;

	public VehicleAdapter(Context context, int layoutResourceId, List<Vehicle> listVehicle) {
		super(context, layoutResourceId, listVehicle);
		this.layoutResourceId = layoutResourceId;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View rowView = convertView;

		//Manter o viewHolder como rápido
		if (rowView == null) {
			rowView = LayoutInflater.from(getContext()).inflate(layoutResourceId, parent, false);

			// The tag is set only on newly inflated rows, so a recycled row must come from this
			// adapter for the cast below to hold.
			rowView.setTag(new ViewHolder(rowView));
		}

		Vehicle vehicle = getItem(position);
		ViewHolder holder = (ViewHolder) rowView.getTag();

		holder.txtName.setText(vehicle.getName());
		holder.txtPhoneNumber.setText(vehicle.getPhoneNumber());

		return rowView;
	}

	static class ViewHolder {
		private final TextView txtName;
		private final TextView txtPhoneNumber;

		public ViewHolder(View view) {
			this.txtName = (TextView) view.findViewById(R.id.vehicle_name);
			this.txtPhoneNumber = (TextView) view.findViewById(R.id.vehicle_phone_number);
		}
	}
}
