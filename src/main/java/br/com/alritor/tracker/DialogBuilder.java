/*
 * Dialog subclass whose constructors each build a complete dialog. With the question image the
 * dialog_question layout is used and both Yes and No only dismiss. With any other image the
 * dialog_alert layout shows an OK button, which in one variant also swaps the given fragment into
 * R.id.container. A separate constructor shows a radius picker and hands the chosen radius and a
 * center to a ControlPerimeterGMapsFragment.
 */
package br.com.alritor.tracker;

import android.app.Dialog;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;

public class DialogBuilder extends Dialog{
	 Fragment context;	
	/**
	 * Uses the default dialog style and sets no content view.
	 */
	public DialogBuilder(Fragment context) {
		super(context.getActivity());		
		this.context = context;
	}
	public DialogBuilder (final Fragment context, int texto, int image, final Fragment fragment) {
		super(context.getActivity(), R.style.dialog);
		
		this.context = context;
		
		// The layout is chosen by comparing the image resource id, so passing
		// R.drawable.dialog_question is what selects the yes/no form.
		if(image == R.drawable.dialog_question){
			setContentView(R.layout.dialog_question);
			Button btnYes = (Button) findViewById(R.id.btn_yes);
			btnYes.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					dismiss();
				}
			});
			Button btnNo = (Button) findViewById(R.id.btn_no);
			btnNo.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					dismiss();
				}
			});
		}else{
		setContentView(R.layout.dialog_alert);
		Button btnOk = (Button)findViewById(R.id.dialogButtonOK);
		btnOk.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				dismiss();
				// Dismisses first, then replaces the container with the target fragment and
				// records the transaction on the back stack as "main", so Back returns to the
				// previous fragment.
				context.getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.container, fragment).addToBackStack("main").commit();  
				}
			});
		}
		
		// Both layouts must contain R.id.text and R.id.image, since these lookups run after either
		// branch.
		TextView text = (TextView) findViewById(R.id.text);
		text.setText(texto);
		 
		ImageView img = (ImageView) findViewById(R.id.image);
		img.setImageResource(image);
		  
	}
	
	public DialogBuilder (final Fragment context, int texto, int image) {
		super(context.getActivity(), R.style.dialog);
		
		this.context = context;

		if(image == R.drawable.dialog_question){
			setContentView(R.layout.dialog_question);
			Button btnYes = (Button) findViewById(R.id.btn_yes);
			btnYes.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					dismiss();
				}
			});
			Button btnNo = (Button) findViewById(R.id.btn_no);
			btnNo.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					dismiss();
				}
			});
		}else{
			setContentView(R.layout.dialog_alert);
			Button btnOk = (Button)findViewById(R.id.dialogButtonOK);
			btnOk.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					dismiss();
				}
			});
			}
		
		TextView text = (TextView) findViewById(R.id.text);
		text.setText(texto);
		 
		ImageView img = (ImageView) findViewById(R.id.image);
		img.setImageResource(image);
		  
	}
	public DialogBuilder (final Fragment context, final ControlPerimeterGMapsFragment fragment, final LatLng center) {
		super(context.getActivity());
		
		this.context = context;
		
		setContentView(R.layout.dialog_perimeter_control);
		final RadioGroup rg = (RadioGroup) findViewById(R.id.rg_raio);
		
		Button btnSelect = (Button) findViewById(R.id.btn_select);
		btnSelect.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				int radioId = rg.getCheckedRadioButtonId();
				View rd = findViewById(radioId);
				// Each radio button's tag must hold an integer string; a button tagged "500"
				// yields raio 500. With no radio checked the id is -1, findViewById returns null
				// and this line throws.
				int raio = Integer.valueOf(rd.getTag().toString());
				fragment.setPerimeter(center,raio);
				dismiss();
			}
		});	
		
		setTitle("Defina o Raio");
	}
}
