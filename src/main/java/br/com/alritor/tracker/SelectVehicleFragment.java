/*
 * Lets the user pick a vehicle type from a grid of image buttons and shows the choice as a preview
 * image tinted with the vehicle's color. onCreateView tags each button with its drawable id,
 * records which button belongs to which VehicleIcon, and then selects the button for the icon
 * given to the constructor. Each click runs selectVehicle, which marks that button as selected,
 * copies its image into the preview and turns its tag back into the current icon. Save hands the
 * last chosen icon to the listener and then goes back. Cancel goes back without calling the
 * listener.
 */
package br.com.alritor.tracker;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

import br.com.alritor.tracker.utils.ColorUtils;

import java.util.HashMap;

public class SelectVehicleFragment extends TrackerFragment {

	/**
	 * Called by save with the icon held at that moment, which is the last button selected, or the
	 * constructor's icon if nothing was clicked.
	 */
	public interface OnVehicleTypeSelectedListener {
		public void onVehicleTypeSelected(VehicleIcon newIcon);
	}	
	
	private VehicleIcon icon;
	private VehicleColor color;
	private LinearLayout linearLayout;
	
	private OnVehicleTypeSelectedListener listener;
	/**
	 * Filled by mapView during onCreateView and read only to find the button that matches the
	 * starting icon.
	 */
	private HashMap<VehicleIcon, View> iconToViewMappings = new HashMap<VehicleIcon, View>();
	
	/**
	 * The color stays fixed and is used only to tint the preview image. The icon is only the
	 * starting choice, and each button click replaces it.
	 */
	public SelectVehicleFragment(VehicleColor color, VehicleIcon icon) {
		super(R.string.title_register_vehicle);
		this.icon = icon;
		this.color = color;		
	}
	
	public void setOnVehicleTypeSelectedListener(OnVehicleTypeSelectedListener listener) {
		this.listener = listener;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, final ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_select_vehicle, container, false);
		
		linearLayout = (LinearLayout)view.findViewById(R.id.linear_layout);
		
		mapView(view, R.id.btn_car, R.drawable.select_vehicle_btn_car, VehicleIcon.CAR);		
		mapView(view, R.id.btn_motorcycle, R.drawable.select_vehicle_btn_motorcycle, VehicleIcon.MOTORCYCLE);
		mapView(view, R.id.btn_truck, R.drawable.select_vehicle_btn_truck, VehicleIcon.TRUCK);
		mapView(view, R.id.btn_tractor, R.drawable.select_vehicle_btn_tractor, VehicleIcon.TRACTOR);
		mapView(view, R.id.btn_boat, R.drawable.select_vehicle_btn_boat, VehicleIcon.BOAT);
		mapView(view, R.id.btn_jet_ski, R.drawable.select_vehicle_btn_jet_ski, VehicleIcon.JETSKI);
		
		// This call has to come after the mapView calls, because the map is empty until they run.
		selectVehicle(view, iconToViewMappings.get(icon));
				
		Button btn_save = (Button) view.findViewById(R.id.btn_save);
		btn_save.setOnClickListener(new View.OnClickListener() {                
			public void onClick(View view) {
				save();
				SelectVehicleFragment.this.navigateBack();
			}
		});	
		
		Button btn_cancel = (Button) view.findViewById(R.id.btn_cancel);
		btn_cancel.setOnClickListener(new View.OnClickListener() {                
			public void onClick(View view) {
				SelectVehicleFragment.this.navigateBack();
			}
		});	
		
		hideKeyboard();
		
		return view;
	}
	
	private void mapView(final View root, int viewId, int tag, VehicleIcon vehicleIcon) {
		
		View.OnClickListener listener = new View.OnClickListener() {	
			public void onClick(View view) {
				selectVehicle(root, view);
			}
		};		
		
		ImageButton btn = (ImageButton) root.findViewById(viewId);
		btn.setOnClickListener(listener);
		btn.setTag(tag);		
		iconToViewMappings.put(vehicleIcon, btn);
	}
	
	private void save() {
		if (listener != null) {
			listener.onVehicleTypeSelected(icon);
		}
	}
	
	public void selectVehicle(View root, View view) {
		// Assumes two levels of layout: every child of linearLayout is cast to a LinearLayout row,
		// and each row holds the buttons. A single pass marks only the clicked button as selected,
		// which also clears the one selected before.
		for (int i = 0; i < linearLayout.getChildCount(); i++) {
			LinearLayout linear = (LinearLayout)linearLayout.getChildAt(i);
			for (int j = 0; j < linear.getChildCount(); j++) {
				View imageButton = linear.getChildAt(j);
				imageButton.setSelected(imageButton == view);
			}
		}
		
		ImageView imgVehicleIcon = (ImageView) root.findViewById(R.id.img_vehicle_icon);		
		// The preview gets a new drawable built from the button's constant state instead of
		// sharing the button's own drawable object.
		imgVehicleIcon.setImageDrawable(((ImageButton)view).getDrawable().getConstantState().newDrawable());		
		Object tag = view.getTag();
		if (tag != null) {		
			// mapView stored the drawable resource id as the tag. The tag is turned back into an
			// int here, so the icon only changes when a tag is present.
			int resId = Integer.valueOf(tag.toString());		
			this.icon = VehicleIcon.getVehicleIconFromResId(resId);
			int vehicleColorId = this.color.getColorId();
			int color = ColorUtils.parseColor(vehicleColorId);
			ColorUtils.changeImageViewColor(imgVehicleIcon, color);			
		}		
	}	
}
