/*
 * Binds each RecordDetail to one row of the schedule_cat_room_item layout, filling nine text
 * fields with the room, a name and two sets of first name, last name and passport values. The list
 * is used as given, with the row index serving as the item id.
 */
package com.calnedor.services.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.calnedor.services.R;
import com.calnedor.services.model.RecordDetail;

import java.util.List;

public class ScheduleCatRoomAdapter extends BaseAdapter {

	private List<RecordDetail> roomList;
	private LayoutInflater inflater;
	private Context context;

	/**
	 * Keeps the list by reference, so changes the caller makes to it show up after
	 * notifyDataSetChanged.
	 */
	public ScheduleCatRoomAdapter(Context context, List<RecordDetail> list) {
		inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.context = context;
		this.roomList = list;
	}

	@Override
	public int getCount() {
		return roomList.size();
	}

	@Override
	public Object getItem(int position) {
		return roomList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		// A recycled view is reused, and all nine text fields are set again on every bind, so no
		// value from an earlier row survives.
		View view = convertView;
		if (view == null) {
			view = inflater.inflate(R.layout.schedule_cat_room_item, parent, false);
		}
		// Each getter result is passed to setText as it is; the layout decides how a null or empty
		// value looks.
		TextView cat_room_number = (TextView)view.findViewById(R.id.schedule_cat_room_num);
		cat_room_number.setText(roomList.get(position).getRoom());
		
		TextView cat_room_name = (TextView)view.findViewById(R.id.schedule_cat_room_name);
		cat_room_name.setText(roomList.get(position).getName());
		
		TextView cat_room_first = (TextView)view.findViewById(R.id.schedule_cat_room_first);
		cat_room_first.setText(roomList.get(position).getFirstName());
		
		TextView cat_room_last = (TextView)view.findViewById(R.id.schedule_cat_room_last);
		cat_room_last.setText(roomList.get(position).getLastName());
		
		TextView cat_room_pasp = (TextView)view.findViewById(R.id.schedule_cat_room_pasp);
		cat_room_pasp.setText(roomList.get(position).getPassport());
		
		TextView cat_room_name1 = (TextView)view.findViewById(R.id.schedule_cat_room_name1);
		cat_room_name1.setText(roomList.get(position).getName1());

		TextView cat_room_last1 = (TextView)view.findViewById(R.id.schedule_cat_room_last1);
		cat_room_last1.setText(roomList.get(position).getFirstName1());
		
		TextView cat_room_first1 = (TextView)view.findViewById(R.id.schedule_cat_room_first1);
		cat_room_first1.setText(roomList.get(position).getLastName1());
		
		TextView cat_room_pasp1 = (TextView)view.findViewById(R.id.schedule_cat_room_pasp1);
		cat_room_pasp1.setText(roomList.get(position).getPassport1());
		return view;
	}

}
