/*
 * Feeds a paged list of entries whose rows all use one of two layouts, chosen by the adapter-wide
 * type string. With "shop", a row shows an image, an optional style image, a title and an intro;
 * with any other type it shows an image and a title. getCount reports only the first visibleCount
 * items. That count starts at the requested value capped by the list size and grows by pageSize on
 * each loadMore. Images load through Picasso, with a default drawable when the URL is null or
 * loading fails.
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
import com.calnedor.services.model.EuropMainListModel;
import com.squareup.picasso.Picasso;

import java.util.List;

/**
 * 欧洲主列表数据适配器
 */
public class EuropMainAdapter extends BaseAdapter {
	private LayoutInflater inflater;

	private List<EuropMainListModel> items;

	private Context ctx;

	/**
	 * Number of leading items reported by getCount. The constructor and loadMore keep it no larger
	 * than items.size().
	 */
	private int visibleCount;

	private String type;

	private static String SHOP_TYPE = "shop";

	private int pageSize;

	public EuropMainAdapter(Context ctx, List<EuropMainListModel> items, String type, int visibleCount, int pageSize) {
		inflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		this.ctx = ctx;
		this.items = items;
		this.type = type;
		// Capped at the list size, e.g. a request of 20 with 8 items gives 8, so isAllShown is
		// true at once.
		this.visibleCount = Math.min(visibleCount, items.size());
		this.pageSize = pageSize;
	}

	public List<EuropMainListModel> getItems() {
		return this.items;
	}

	/**
	 * Appends to the shared list without changing visibleCount, so new rows appear only after a
	 * later loadMore.
	 */
	public void addItems(List<EuropMainListModel> items) {
		this.items.addAll(items);
		this.notifyDataSetChanged();
	}

	/**
	 * Returns true once nothing is left to show. Example with 25 items, visibleCount 10 and
	 * pageSize 10: the first call gives 20 and returns false, the next gives 25 and returns true,
	 * and later calls return true without notifying.
	 */
	public boolean loadMore() {
		if (visibleCount == items.size()) {
			return true;
		}

		visibleCount = Math.min(visibleCount + pageSize, items.size());
		this.notifyDataSetChanged();

		return isAllShown();
	}

	public boolean isAllShown() {
		return visibleCount == items.size();
	}

	@Override
	public int getCount() {
		if (items.size() == 0) {
			return 0;
		}

		return visibleCount;
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public int getViewTypeCount() {
		return 2;
	}

	@Override
	public int getItemViewType(int position) {

		// The type ignores position, so every row has the same view type: 0 for "shop", 1
		// otherwise. A null type throws here.
		return type.equals(SHOP_TYPE) ? 0 : 1;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		int itemType = getItemViewType(position);
		// Inflation happens only for a fresh row. A recycled convertView already holds this type's
		// layout, because the list recycles rows by view type.
		if (convertView == null) {
			switch (itemType) {
				case 0:
					convertView = inflater.inflate(R.layout.europ_main_list_item_shop, null);
					break;
				case 1:
					convertView = inflater.inflate(R.layout.europ_main_list_item, null);
					break;
			}
		}

		if (itemType == 0) {
			// A new holder is built on each call and never stored with setTag, so the lookups
			// below run on every bind.
			ShopViewHolder shopViewHolder = new ShopViewHolder();
			shopViewHolder.shopImageView = (ImageView) convertView.findViewById(R.id.europ_list_item_shop_img);
			if (items.get(position).getImageUrl() == null) {
				Picasso.with(ctx).load(R.mipmap.default_h).into(shopViewHolder.shopImageView);
			} else {
				Picasso.with(ctx).load(items.get(position).getImageUrl()).error(R.mipmap.default_h).into(shopViewHolder.shopImageView);
			}

			shopViewHolder.styleImageView = (ImageView) convertView.findViewById(R.id.europ_list_item_shop_style_img);
			// Cancelling any pending load and clearing the drawable keeps a recycled row from
			// showing the previous entry's style image when this entry has none.
			Picasso.with(ctx).cancelRequest(shopViewHolder.styleImageView);
			shopViewHolder.styleImageView.setImageDrawable(null);

			shopViewHolder.titleView = (TextView) convertView.findViewById(R.id.europ_list_item_shop_title);
			shopViewHolder.titleView.setText(items.get(position).getName());

			// getCategory() must be a decimal integer string, or parseInt throws
			// NumberFormatException. A non-zero value loads the style image from getCategoryImageUrl().
			if (!(items.get(position).getCategory() == null)) {
				int category = Integer.parseInt(items.get(position).getCategory());
				if (category != 0) {
					Picasso.with(ctx).load(items.get(position).getCategoryImageUrl()).into(shopViewHolder.styleImageView);
				}

			}

			shopViewHolder.contentsView = (TextView) convertView.findViewById(R.id.europ_list_item_shop_contents);
			shopViewHolder.contentsView.setText(items.get(position).getIntro());
		} else if (itemType == 1) {
			ViewHolder holder = new ViewHolder();
			holder.imageView = (ImageView) convertView.findViewById(R.id.main_list_item_img);

			// Same null-URL handling as the shop layout, but with the default_m drawable.
			if (items.get(position).getImageUrl() == null) {
				Picasso.with(ctx).load(R.mipmap.default_m).into(holder.imageView);
			} else {
				Picasso.with(ctx).load(items.get(position).getImageUrl()).error(R.mipmap.default_m).into(holder.imageView);
			}

			holder.titleView = (TextView) convertView.findViewById(R.id.main_list_item_title);
			holder.titleView.setText(items.get(position).getName());
		}

		return convertView;
	}

	static final class ViewHolder {
		ImageView imageView;

		TextView titleView;
	}

	static final class ShopViewHolder {
		ImageView shopImageView;

		ImageView styleImageView;

		TextView titleView;

		TextView contentsView;
	}
}
