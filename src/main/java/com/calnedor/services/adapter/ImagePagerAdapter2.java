/*
 * Pages through a list of image URIs. Each page is a zoomable TouchImageView created when the
 * pager asks for it and removed when the pager discards it. The view itself serves as the page
 * key, which isViewFromObject compares by identity.
 */
package com.calnedor.services.adapter;

import android.content.Context;
import android.net.Uri;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.calnedor.services.utils.OpenImage.TouchImageView;
import com.squareup.picasso.Picasso;

import java.util.List;

public class ImagePagerAdapter2 extends PagerAdapter {

	private List<Uri> uris;
	private Context context;
	
	public ImagePagerAdapter2(Context context, List<Uri> uris){
		
		this.context = context;
		this.uris = uris;
	}
	
	
	@Override
	public int getCount() {
		
		// The page count follows the list's current size.
		return uris.size();
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		
		TouchImageView image = new TouchImageView(context);
		LinearLayout.LayoutParams linearLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
		image.setLayoutParams(linearLayoutParams);
		// CENTER_INSIDE shrinks large images to fit the page and leaves smaller ones at their own
		// size.
		image.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
		
		Picasso.with(context)
		.load(uris.get(position))
		.into(image);
		
		// The view is added to the container here and returned as the key that destroyItem later
		// removes.
		container.addView(image, 0);
		
		return image;
	}
	
	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		
		// The key is the view that instantiateItem added, so it can be removed directly.
		container.removeView((View) object);
	}

	@Override
	public boolean isViewFromObject(View arg0, Object arg1) {
		return (arg0 == ((View) arg1));
	}

}
