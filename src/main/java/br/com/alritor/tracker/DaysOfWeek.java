/*
 * Compound view holding one toggle button per weekday, taken from a nested linear layout, that
 * converts between the buttons' checked states and an integer bit mask. Button i, WeekDays
 * constant i and WeekDaysInPortuguese constant i stand for the same day, so the child order in the
 * layout must follow the enum order.
 */
package br.com.alritor.tracker;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ToggleButton;

import java.util.ArrayList;
import java.util.List;

public class DaysOfWeek extends RelativeLayout {
	private List<ToggleButton> buttonDaysOfWeek = new ArrayList<ToggleButton>();
	public DaysOfWeek(Context context) {
		super(context);
		initialize();
	}
	public DaysOfWeek(Context context, AttributeSet attrs){
	    super(context, attrs);
	    initialize();
	}
	public DaysOfWeek(Context context, AttributeSet attrs, int defStyle) {
	    super(context, attrs, defStyle);
	    initialize();
	}
	
	/**
	 * Inflates straight into this view, then keeps the linear layout's children in order; the
	 * other methods index seven buttons, so fewer children makes them throw.
	 */
	public void initialize() {
		LayoutInflater.from(getContext()).inflate(R.layout.days_of_week, this, true);
		LinearLayout linear = (LinearLayout)findViewById(R.id.linear_days_of_week);
		for(int i = 0; i < linear.getChildCount(); i++){
			buttonDaysOfWeek.add(i,(ToggleButton)linear.getChildAt(i));
		}
	}
	
	/**
	 * ORs together the WeekDays value of every checked button.
	 */
	public int getDaysofWeek(){
		int days = 0;
		for(int i = 0; i< 7; i++){
			if(buttonDaysOfWeek.get(i).isChecked()){
				days |= WeekDays.values()[i].getValue();
			}
		}
		return days;
	}
	/**
	 * Only turns buttons on; a day whose bits are clear in days keeps its current state.
	 */
	public void setDays(int days){
		for(int i = 0; i< 7; i++){
			if((WeekDays.values()[i].getValue()&days)==WeekDays.values()[i].getValue()){
				buttonDaysOfWeek.get(i).setChecked(true);
			}
		}
	}
	public void setOnAllDays(){
		for(int i = 0; i< 7; i++){
			buttonDaysOfWeek.get(i).setChecked(true);
		}
	}
	public void setOffAllDays(){
		for(int i = 0; i< 7; i++){
			buttonDaysOfWeek.get(i).setChecked(false);
		}
	}
	/**
	 * Works from the mask alone. Example: if days holds only the first and third WeekDays values,
	 * the loop builds ", Dom, Ter" and replaceFirst removes just the first comma, returning " Dom,
	 * Ter" with its leading space.
	 */
	public static String getStringDaysofWeek(int days){
		String days_string = "";
		for(int i = 0; i < 7; i++){
			if((WeekDays.values()[i].getValue()&days)==WeekDays.values()[i].getValue()){
				days_string += ", "+WeekDaysInPortuguese.values()[i];
			}
		}
		return days_string.replaceFirst(",","");
	}
	
	public enum WeekDaysInPortuguese{
		Dom(1), Seg(2), Ter(4), Qua(8), Qui(16), Sex(32), Sab(64);
		WeekDaysInPortuguese(int value) {
			this.value = value;
		}
		private int value;
	}
}
