/*
 * Binds a list of vehicles to list rows with the same recycled-row and ViewHolder pattern. Each
 * row shows the vehicle's display name, its icon tinted with its stored color, and a test-status
 * image that appears only when TestingSchedule returns a resource for that vehicle. refreshAdapter
 * replaces the list contents in place and tells the view to redraw.
 */
package br.com.alritor.tracker;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import br.com.alritor.dao.Vehicle;
import br.com.alritor.tracker.utils.ColorUtils;

import java.util.ArrayList;
import java.util.List;

public class AdapterVehicle extends BaseAdapter {
	private final ArrayList<Vehicle> listVehicle;
	private final Activity context;
	private final int layoutResourceId;
	private final LayoutInflater inflater;

	public AdapterVehicle(Activity context, int layoutResourceId,
			ArrayList<Vehicle> listVehicle) {
		this.listVehicle = listVehicle;
		this.layoutResourceId = layoutResourceId;
		this.context = context;
		this.inflater = (LayoutInflater) context
				.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public int getCount() {
		return listVehicle.size();
	}

	@Override
	public Object getItem(int position) {
		return listVehicle.get(position);
	}

	
	/**
	 * Compares by reference, so an equal but different Vehicle instance is not found; the result
	 * is -1 when no element matches.
	 */
	public int getPosition(Object item) {
		int retorno = -1;
		for (int i = 0; i < listVehicle.size(); i++) {
			Vehicle v = listVehicle.get(i);
			if (v == item) {
				retorno = i;
				break;
			}
		}
		return retorno;
	}
	
	@Override
	public long getItemId(int position) {
		return listVehicle.get(position).getId();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View rowView = convertView;
		
		//Manter o viewHolder como rápido
    	if (rowView == null) {
			rowView = context.getLayoutInflater().inflate(layoutResourceId, null);
			
			rowView.setTag(new ViewHolder(rowView));
		}
		
		Vehicle vehicle = listVehicle.get(position);
		ViewHolder holder = (ViewHolder) rowView.getTag();
		
		if (holder.txtVehicle != null) {
			// getNameNormalized falls back to the formatted phone number when the vehicle has no
			// name.
			holder.txtVehicle.setText(vehicle.getNameNormalized());
		}
		
		//Alterando a imagem do Vehicle
		if (holder.imgIcon != null) {
			// The stored icon and color ints are mapped through VehicleIcon and VehicleColor to
			// resources.
			int resIcon = VehicleIcon.parse(vehicle.getIcon()).getDrawableResId();
			holder.imgIcon.setImageResource(resIcon);
			
			int colorIcon = VehicleColor.parse(vehicle.getColor()).getColorId();
			// The color resource id is converted to an actual color value before the icon is
			// tinted with it.
			colorIcon = ColorUtils.parseColor(colorIcon);
			
			ColorUtils.changeImageViewColor(holder.imgIcon, colorIcon);
		}
		
		//Alterando a imagem do estado do teste
		if (holder.imgTest != null) {
			int resTest = TestingSchedule.getResourceStatusTest(vehicle);
			// -1 means no status image applies; GONE rather than INVISIBLE frees the space the
			// image would take.
			if (resTest != -1) {
				holder.imgTest.setVisibility(View.VISIBLE);
				holder.imgTest.setImageResource(resTest);
			} else {
				holder.imgTest.setVisibility(View.GONE);
			}
		}
		
		return rowView;
	}
	
	
    /**
     * The adapter keeps its own list object and refills it, so callers holding the adapter see the
     * new items after notifyDataSetChanged redraws the rows.
     */
    public void refreshAdapter(List<Vehicle> listVehicle) {
        this.listVehicle.clear();
        this.listVehicle.addAll(listVehicle);
        notifyDataSetChanged();
    }
	

	static class ViewHolder {
		private final ImageView imgIcon;
		private final TextView txtVehicle;
		private final ImageView imgTest;
		
		public ViewHolder(View view) {
			this.imgIcon = (ImageView) view.findViewById(R.id.icon);
			this.txtVehicle = (TextView) view.findViewById(R.id.text);
			this.imgTest = (ImageView) view.findViewById(R.id.test);
		}
	}
}
