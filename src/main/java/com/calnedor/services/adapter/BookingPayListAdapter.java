/*
 * Shows a fixed array of payment icons as single-choice rows, each with a radio button and an
 * image. setSelectedPosition stores the choice and refreshes, and getView checks only the row
 * whose position equals it. Until the first call the int field is 0, so the first row starts
 * checked.
 */
package com.calnedor.services.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RadioButton;

import com.calnedor.services.R;
import com.squareup.picasso.Picasso;

public class BookingPayListAdapter extends BaseAdapter {
		
	private LayoutInflater inflater;
	private int[] icons;
	private Context context;
	private int selectedPosition;
	
	public BookingPayListAdapter(Context context, int[] icons){
		inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);		
		this.context = context;
		this.icons = icons;

	}
	
	public void setSelectedPosition(int position){
		
		selectedPosition = position;
		
		notifyDataSetChanged();
	}
	
	@Override
	public int getCount() {
		return icons.length;
	}

	@Override
	public Object getItem(int arg0) {
		// Returns the int icon entry autoboxed as an Integer.
		return icons[arg0];
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		ViewHolder holder;
	  
	    if (convertView == null) {
	    	
	      holder = new ViewHolder();
	      convertView = inflater.inflate(R.layout.booking_pay_list_item, parent, false);
	      holder.radio = (RadioButton)convertView.findViewById(R.id.pay_list_item_radio);
	      holder.image = (ImageView)convertView.findViewById(R.id.pay_list_item_img);
	      // The holder is kept as the view's tag, so a recycled row skips the findViewById
	      // lookups.
	      convertView.setTag(holder);
	    } else {
	      
	      holder = (ViewHolder)convertView.getTag();
	    }
	    
	    // Set on every bind, so a recycled view drops the checked state of the row it showed
	    // before.
	    holder.radio.setChecked(position == selectedPosition);
		// Overwritten with the current position on each bind, so the radio's tag matches the row a
		// recycled view now shows.
		holder.radio.setTag(position);
		
		// The icons entries are passed to Picasso as resource ids.
		Picasso.with(context).load(icons[position]).into(holder.image);

	    return convertView;
	  }
	 
	private class ViewHolder{
		RadioButton radio;
		ImageView image;
	}

}
