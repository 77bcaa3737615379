/*
 * Binds a list of VINLookup.VINDetail entries to rows that show each entry's VIN, make and year.
 * Rows are inflated from vin_list_item once and then recycled, with a ViewHolder kept in each
 * row's tag so the three text views are looked up only when a row is first built.
 */
package com.zenvitor.scanner;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.zenvitor.scanner.vin.VINLookup;

import java.util.ArrayList;
import java.util.List;

public class VINAdapter extends ArrayAdapter {
	
	private final Context context;
	private final ArrayList<VINLookup.VINDetail> vinList;
    /**
     * Caches a row's three text views and is stored as that row view's tag.
     */
    static class ViewHolder {
        TextView vin;
        TextView make;
        TextView year;
    }
	
    @SuppressWarnings("unchecked")
	public VINAdapter(Context context, int resource, int textViewResourceId, List<VINLookup.VINDetail> objects) {
		super(context, resource, textViewResourceId, objects);
		this.context = context;
		// The cast requires callers to pass an ArrayList; any other List type throws
		// ClassCastException here. The same list also backs the ArrayAdapter, so both read the
		// same entries.
		this.vinList = (ArrayList<VINLookup.VINDetail>)objects;
	}
    
    @Override
    public View getView(int position, View view, ViewGroup parent) 
    {
 
         ViewHolder holder;
         // A null view means there is no recycled row to reuse. Otherwise the holder is taken from
         // the row's tag.
         if (view == null) {
              holder = new ViewHolder();
              LayoutInflater vi = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
              view = vi.inflate(R.layout.vin_list_item, null);
              holder.vin = (TextView)view.findViewById(R.id.vehicle_vin);
              holder.make = (TextView)view.findViewById(R.id.vehicle_make);
              holder.year = (TextView)view.findViewById(R.id.vehicle_year);
              view.setTag(holder);
         } else {
              holder = (ViewHolder) view.getTag();
         }
 
         // The position indexes vinList directly, which matches the adapter's own list because
         // both share one list.
         VINLookup.VINDetail item = vinList.get(position);
         holder.vin.setText(item.vin);
         holder.make.setText(item.make);
         holder.year.setText(item.year);
         return view;
    }
}
