/*
 * Binds each user in the list to a row with a round avatar and four text fields. Rows are inflated
 * once and reused as convertView. Each bind sets the image and every text field again, so a
 * recycled view shows only the current user's data.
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
import com.calnedor.services.model.LinkItemModel;
import com.calnedor.services.utils.CircleTransform;
import com.squareup.picasso.Picasso;

import java.util.List;

public class BookingUserListAdapter extends BaseAdapter {

	private List<LinkItemModel> users;
	private Context context;
	private LayoutInflater inflater;
	
	public BookingUserListAdapter(Context context, List<LinkItemModel> users){
		inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);		
		this.context = context;
		this.users = users;
	}
	
	@Override
	public int getCount() {
		return users.size();
	}

	@Override
	public Object getItem(int arg0) {
		return users.get(arg0);
	}

	@Override
	public long getItemId(int arg0) {
		// The position doubles as the id.
		return arg0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		if (convertView == null) {
		    // Inflated without a parent; later calls reuse the same view for other users.
		    convertView = inflater.inflate(R.layout.booking_user_list_item, null);
		}
		
		ImageView characterImg = (ImageView)(convertView.findViewById(R.id.booking_user_list_item_character));

		String imgUrl = users.get(position).getAvatarUrl();
		// A null, empty or "--" URL counts as no avatar. A real URL that fails to load falls back
		// to the same default image through error().
		if(imgUrl != null && !imgUrl.isEmpty() && !imgUrl.equals("--")){
			// Both branches apply CircleTransform, so the default image is cropped the same way as
			// a loaded avatar.
			Picasso.with(context)
		    .load(imgUrl)
		    .error(R.mipmap.default_h)
		    .transform(new CircleTransform())
		    .into(characterImg);
		}else{
			// No usable avatar URL, show the default one
			Picasso.with(context)
		    .load(R.mipmap.default_h)
		    .transform(new CircleTransform())
		    .into(characterImg);
		}
		
		TextView nickName = (TextView)(convertView.findViewById(R.id.booking_user_list_item_name));
		// Each text is read from the user at this position on every bind.
		nickName.setText(users.get(position).getNickname());
		
		TextView age = (TextView)(convertView.findViewById(R.id.booking_list_item_time));
		age.setText(users.get(position).getLabel());
		
		TextView sex = (TextView)(convertView.findViewById(R.id.booking_list_item_year));
		sex.setText(users.get(position).getWorkYearsText());
		
		TextView idCard = (TextView)(convertView.findViewById(R.id.booking_list_item_card));
		idCard.setText(users.get(position).getSkillName());
		
		return convertView;
			
	}

}
