/*
 * Feeds a list view with bill rows, showing only a leading window of the backing list that
 * loadMore widens by one page per call. visibleCount is the only paging state, and getCount
 * reports it as the row count. Bills appended with addBills stay hidden until loadMore reveals
 * them. isFullyShown tells the caller whether the window already covers the whole list.
 */
package com.calnedor.services.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.calnedor.services.R;
import com.calnedor.services.model.MyBillModel;
import com.squareup.picasso.Picasso;

import java.util.List;

public class MyBillListAdapter extends BaseAdapter {

	private List<MyBillModel> bills;
	private Context context;
	private LayoutInflater inflater;
	/**
	 * Number of leading bills exposed as rows; kept no larger than bills.size() by the constructor
	 * and loadMore.
	 */
	private int visibleCount;
	private int pageSize;
	
	public MyBillListAdapter(Context context, List<MyBillModel> bills, int visibleCount, int pageSize){
		inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);		
		this.context = context;
		this.bills = bills;
		// Clamped so a first batch shorter than the window, say 4 bills with visibleCount 15,
		// yields 4 rows.
		this.visibleCount = Math.min(visibleCount, bills.size());
		this.pageSize = pageSize;
	}
	
	public List<MyBillModel> getBills() {
		return bills;
	}

	/**
	 * The window is not widened here; the new bills show only after loadMore.
	 */
	public void addBills(List<MyBillModel> moreBills) {
		this.bills.addAll(moreBills);
		this.notifyDataSetChanged();
	}

	/**
	 * True when everything is already shown or this call reveals the rest. With 12 bills, 5 shown
	 * and a page of 5, calls return false (10 shown), then true (12 shown), then true again with
	 * no refresh.
	 */
	public boolean loadMore() {
		boolean allShown = false;
		if (visibleCount == bills.size()) {
			allShown = true;
		} else {
			visibleCount = Math.min(visibleCount + pageSize, bills.size());
			this.notifyDataSetChanged();
			allShown = isFullyShown();
		}

		return allShown;
	}

	public boolean isFullyShown() {
		return visibleCount == bills.size();
	}
	
	@Override
	public int getCount() {
		
		// An empty list gives 0 rows; otherwise the window size, not the list size, is the row
		// count.
		return bills.size() == 0 ? 0 : visibleCount;
	}

	@Override
	public Object getItem(int arg0) {
		return bills.get(arg0);
	}

	@Override
	public long getItemId(int arg0) {
		// The position doubles as the id.
		return arg0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		if (convertView == null) {
		    // Inflated once without a parent and then reused, so every field below is set again on
		    // each bind.
		    convertView = inflater.inflate(R.layout.my_bill_list_item, null);
		}
		
		TextView skill = (TextView)(convertView.findViewById(R.id.my_bill_item_skill));
		skill.setText(bills.get(position).getBillTitle());
		
		TextView bookingTime = (TextView)(convertView.findViewById(R.id.my_bill_item_booking_time));
		bookingTime.setText(bills.get(position).getAmount());
		
		TextView bookingState = (TextView)(convertView.findViewById(R.id.my_bill_item_booking_state));
		bookingState.setText(bills.get(position).getStatus());
		
		ImageView stateImg = (ImageView)(convertView.findViewById(R.id.my_bill_item_state_img));
		// The state image is loaded into the row on every bind, replacing what a recycled view
		// showed.
		Picasso.with(context)
		.load(bills.get(position).getImageUrl())
		.into(stateImg);
		
		TextView bookingPrice = (TextView)(convertView.findViewById(R.id.my_bill_item_booking_price));
		bookingPrice.setText(bills.get(position).getDate());
		
		return convertView;
			
	}

}
