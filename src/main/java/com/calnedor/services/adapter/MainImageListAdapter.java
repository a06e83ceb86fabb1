/*
 * Shows a list of banner rows, each with an image sized to the screen width and a shadowed title
 * and English subtitle in the app typeface. Rows are inflated once and reused. Every bind reads
 * the screen width from Applications and sets every view again, so recycled rows carry nothing
 * over.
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
import com.calnedor.services.apps.Applications;
import com.calnedor.services.model.MainImageListModel;
import com.squareup.picasso.Picasso;

import java.util.List;

public class MainImageListAdapter extends BaseAdapter {

	private Context context;
	private LayoutInflater inflater;
	private List<MainImageListModel> images;
	
	public MainImageListAdapter(Context context, List<MainImageListModel> models){
		
		inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);		
		this.context = context;
		images = models;
	}

	@Override
	public int getCount() {
		return images.size();
	}

	@Override
	public Object getItem(int arg0) {
		return images.get(arg0);
	}

	@Override
	public long getItemId(int arg0) {
		return arg0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		if (convertView == null) {
		    convertView = inflater.inflate(R.layout.first_list_item, null);
		}
		
		ImageView img = (ImageView)(convertView.findViewById(R.id.first_list_item_img));
		
		int width=Applications.instance.getScreenWidth();
    	// The height is 0.533 of the screen width, truncated; a 1080 px wide screen gives 575 px.
    	int height=(int)(Applications.instance.getScreenWidth()*0.533);
		
		Picasso.with(context)
		.load(images.get(position).getImageUrl())
		.resize(width, height)
		.into(img);
		
		TextView title = (TextView)(convertView.findViewById(R.id.first_list_item_name));
		// A shadow of radius 8 with no offset, drawn in the black colour resource, surrounds the
		// text evenly.
		title.setShadowLayer(8f, 0, 0, context.getResources().getColor(R.color.black));
		// The shared typeface from Applications is applied to the title on every bind.
		title.setTypeface(Applications.typeface);
		title.setText(images.get(position).getTitle());
		
		TextView subtitle = (TextView)(convertView.findViewById(R.id.first_list_item_en_name));
		subtitle.setShadowLayer(8f, 0, 0, context.getResources().getColor(R.color.black));
		subtitle.setTypeface(Applications.typeface);
		subtitle.setText(images.get(position).getEnglishName());
		
		return convertView;
	}

}
