/*
 * Feeds a list view with news rows, showing only a leading window of the backing list that grows
 * by a page per loadMore call. visibleCount is the only paging state, and getCount reports it as
 * the row count. News appended with addNews stays hidden until loadMore widens the window, and
 * isFullyShown reports whether the whole list is shown. Each row shows an image, a status icon, a
 * title and a time.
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
import com.calnedor.services.model.MyNewsListModel;
import com.squareup.picasso.Picasso;

import java.util.List;

public class MyNewsListAdapter extends BaseAdapter {

	private List<MyNewsListModel> news;
	private Context context;
	private LayoutInflater inflater;
	/**
	 * Number of leading news items exposed as rows; the constructor and loadMore keep it no larger
	 * than news.size().
	 */
	private int visibleCount;
	private int pageSize;
	
	public MyNewsListAdapter(Context context, List<MyNewsListModel> news, int visibleCount, int pageSize){
		inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);		
		this.context = context;
		this.news = news;
		// Clamped so a short first batch, for example 2 items with visibleCount 10, gives 2 rows.
		this.visibleCount = Math.min(visibleCount, news.size());
		this.pageSize = pageSize;
	}
	
	public List<MyNewsListModel> getNews() {
		return news;
	}

	/**
	 * The window is left alone; the appended items show only after loadMore.
	 */
	public void addNews(List<MyNewsListModel> moreNews) {
		this.news.addAll(moreNews);
		this.notifyDataSetChanged();
	}
	
	/**
	 * True when all items were already shown or this call shows the rest. With 7 items, 3 shown
	 * and a page of 3, calls return false (6 shown), then true (7 shown), then true again without
	 * a refresh.
	 */
	public boolean loadMore() {
		boolean allShown = false;
		if (visibleCount == news.size()) {
			allShown = true;
		} else {
			visibleCount = Math.min(visibleCount + pageSize, news.size());
			this.notifyDataSetChanged();
			allShown = isFullyShown();
		}

		return allShown;
	}

	public boolean isFullyShown() {
		return visibleCount == news.size();
	}
	
	@Override
	public int getCount() {
		
		// An empty list gives 0 rows; otherwise the window size, not the list size, is the row
		// count.
		return news.size() == 0 ? 0 : visibleCount;
	}

	@Override
	public Object getItem(int arg0) {
		
		return news.get(arg0);
	}

	@Override
	public long getItemId(int arg0) {
		// The position doubles as the id.
		return arg0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		if (convertView == null) {
		    // Inflated once without a parent and then reused for other positions.
		    convertView = inflater.inflate(R.layout.my_news_list_item, null);
		}
		
		ImageView newsImg = (ImageView)(convertView.findViewById(R.id.my_news_list_item_img));
		
		// The image comes from the item's getCurl value on every bind.
		Picasso.with(context)
		.load(news.get(position).getCurl())
		.into(newsImg);
		
		ImageView statusImg = (ImageView)(convertView.findViewById(R.id.my_news_item_status_img));
		// The status icon shows only when the status is exactly 0; both branches set
		// visibility, so a recycled row does not keep another item's state.
		if(news.get(position).getStatus() == 0)
			statusImg.setVisibility(View.VISIBLE);
		else
			statusImg.setVisibility(View.GONE);
		
		TextView contents = (TextView)(convertView.findViewById(R.id.my_news_list_item_contents));
		contents.setText(news.get(position).getTitle());
		
		TextView date = (TextView)(convertView.findViewById(R.id.my_news_list_item_date));
		date.setText(news.get(position).getTime());
		
		return convertView;
			
	}

}
