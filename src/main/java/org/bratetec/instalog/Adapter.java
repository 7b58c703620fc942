/*
 * Shows each name as a one-line list row with its icon drawn before the text; icons needs at least
 * as many entries as names.
 */
package org.bratetec.instalog;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

/**
 * Lists each profile's name beside its icon. names[i] goes with icons[i].
 */
public class Adapter extends ArrayAdapter<String> {

	private final int[] icons;

	public Adapter(Context context, String[] names, int[] icons) {
		super(context, android.R.layout.simple_list_item_1, names);
		this.icons = icons;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		TextView row = (TextView) super.getView(position, convertView, parent);
		// Set on every call, so a recycled row never keeps the icon of its previous position; 0
		// leaves the other sides empty.
		row.setCompoundDrawablesWithIntrinsicBounds(icons[position], 0, 0, 0);
		row.setCompoundDrawablePadding(16);
		return row;
	}
}
