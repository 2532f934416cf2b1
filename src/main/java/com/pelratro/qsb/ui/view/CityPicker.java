/*
 * Two side-by-side wheels, province and city. Picking a province refills the city wheel from the
 * parsed city table, and the chosen city is read back by indexing that table with both wheel
 * values. Any change on either wheel is reported to the listener as a selection.
 */
package com.pelratro.qsb.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.NumberPicker;

import com.pelratro.qsb.R;

/**
 * 省、市两个滚轮的城市选择控件；省市表在 R.array.citypicker_provinces / citypicker_cities
 * （每个省一行，城市以逗号分隔）
 */
public class CityPicker extends LinearLayout {

	public interface OnSelectingListener {
		/**
		 * @param selected true 表示用户选定了一个城市
		 */
		void selected(boolean selected);
	}

	private NumberPicker province;
	private NumberPicker city;
	private String[][] cities;
	private OnSelectingListener listener;

	public CityPicker(Context context) {
		this(context, null);
	}

	public CityPicker(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(HORIZONTAL);
		// Row i belongs to province i, so both arrays must have equal length and the same order; a
		// row "a,b,c" splits into three cities.
		String[] rows = getResources().getStringArray(R.array.citypicker_cities);
		cities = new String[rows.length][];
		for (int i = 0; i < rows.length; i++) {
			cities[i] = rows[i].split(",");
		}
		province = addPicker(getResources().getStringArray(R.array.citypicker_provinces));
		// The city wheel starts on the first province's cities, matching the province wheel's
		// initial value 0.
		city = addPicker(cities[0]);
		province.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {

			@Override
			public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
				showCities(cities[newVal]);
				selected();
			}
		});
		city.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {

			@Override
			public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
				selected();
			}
		});
	}

	private NumberPicker addPicker(String[] values) {
		NumberPicker picker = new NumberPicker(getContext());
		// Blocks the wheel's text field from taking focus, so typing into it is not offered.
		picker.setDescendantFocusability(FOCUS_BLOCK_DESCENDANTS);
		// Zero width with weight 1 gives each wheel half of the row.
		addView(picker, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
		picker.setMaxValue(values.length - 1);
		picker.setDisplayedValues(values);
		return picker;
	}

	private void showCities(String[] values) {
		// The old names are dropped and the value reset to 0 before the range changes, so the
		// wheel never holds a displayed list shorter than its range between steps.
		city.setDisplayedValues(null);
		city.setValue(0);
		city.setMaxValue(values.length - 1);
		city.setDisplayedValues(values);
	}

	private void selected() {
		if (listener != null) {
			listener.selected(true);
		}
	}

	public void setOnSelectingListener(OnSelectingListener listener) {
		this.listener = listener;
	}

	/**
	 * 当前选中的城市
	 */
	public String getCity_string() {
		// Valid because showCities keeps the city wheel's range equal to the current province's
		// row.
		return cities[province.getValue()][city.getValue()];
	}
}
