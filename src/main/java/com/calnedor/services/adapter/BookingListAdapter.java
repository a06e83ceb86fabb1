/*
 * Feeds a list view with booking rows, showing only a leading window of the backing list that
 * grows by a fixed page each time loadMore is called. visibleCount is the single piece of paging
 * state, and getCount reports it as the row count. Bookings appended with addBookings stay hidden
 * until loadMore widens the window. isFullyShown tells the caller when nothing is left to reveal.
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
import com.calnedor.services.model.RankedItemModel;
import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.Picasso;

import java.util.List;

public class BookingListAdapter extends BaseAdapter {

	private List<RankedItemModel> bookings;
	private Context context;
	private LayoutInflater inflater;
	/**
	 * Number of leading bookings exposed as rows; the constructor, loadMore and removeBooking each
	 * keep it no larger than bookings.size().
	 */
	private int visibleCount;
	/**
	 * Step added to visibleCount on each loadMore call.
	 */
	private int pageSize;
	
	public BookingListAdapter(Context context, List<RankedItemModel> bookings, int visibleCount, int pageSize){
		inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);		
		this.context = context;
		this.bookings = bookings;
		// Clamped so a short first batch yields only the rows that exist; for example, 3 bookings
		// with visibleCount 10 give 3 rows.
		this.visibleCount = Math.min(visibleCount, bookings.size());
		this.pageSize = pageSize;
	}
	
	public List<RankedItemModel> getBookings() {
		return bookings;
	}

	public void removeBooking(RankedItemModel obj) {
		// visibleCount is clamped to the shorter list that isFullyShown compares against, so
		// a booking beyond the window slides in to keep the same number of rows shown.
		if (this.bookings.remove(obj)) {
			visibleCount = Math.min(visibleCount, bookings.size());
		}
		this.notifyDataSetChanged();
	}

	public void addBookings(List<RankedItemModel> moreBookings) {
		this.bookings.addAll(moreBookings);
		this.notifyDataSetChanged();
	}
	
	/**
	 * Returns true when everything was already shown or this call reveals the rest. With 25
	 * bookings, 10 shown and a page of 10, the first call shows 20 and returns false. The second
	 * shows 25 and returns true, and a third returns true without notifying.
	 */
	public boolean loadMore() {
		boolean allShown = false;
		if (visibleCount == bookings.size()) {
			allShown = true;
		} else {
			visibleCount = Math.min(visibleCount + pageSize, bookings.size());
			this.notifyDataSetChanged();
			allShown = isFullyShown();
		}

		return allShown;
	}

	public boolean isFullyShown() {
		return visibleCount == bookings.size();
	}
	
	@Override
	public int getCount() {
		
		// An empty list gives 0 rows whatever visibleCount holds; otherwise the window size, not
		// the list size, is the row count.
		return bookings.size() == 0 ? 0 : visibleCount;
	}

	@Override
	public Object getItem(int arg0) {
		
		return bookings.get(arg0);
	}

	@Override
	public long getItemId(int arg0) {
		// The position doubles as the id, so a removal shifts the ids of every later row.
		return arg0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		if (convertView == null) {
		    // Inflated without a parent and then reused as convertView for later rows, so every
		    // view below is set again on each call.
		    convertView = inflater.inflate(R.layout.booking_list_item, null);
		}
		
		ImageView catImg = (ImageView)(convertView.findViewById(R.id.booking_list_item_catimg));

		// NO_CACHE skips both reading and writing Picasso's memory cache, so each bind fetches the
		// image again.
		Picasso.with(context)
		.load(bookings.get(position).getImageUrl())
		.memoryPolicy(MemoryPolicy.NO_CACHE)
		.into(catImg);
		
		TextView contents = (TextView)(convertView.findViewById(R.id.booking_list_item_contents));
		contents.setText(bookings.get(position).getTitle());
		
		TextView date = (TextView)(convertView.findViewById(R.id.booking_list_item_time));
		date.setText(bookings.get(position).getTime());
		
		TextView status = (TextView)(convertView.findViewById(R.id.booking_list_item_status));
		status.setText(bookings.get(position).getStatusName());
		
		return convertView;
			
	}

}
