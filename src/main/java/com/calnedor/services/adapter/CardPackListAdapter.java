/*
 * Lists card packs with a card number and a shop name per row, and maps letters to positions
 * through SectionIndexer. Sections are numbered by the character code of a sort key's first
 * letter, and no sections array is given. getPositionForSection scans the list in order and
 * returns the first match. removeCardPack changes the shared list and refreshes the view.
 */
package com.calnedor.services.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.calnedor.services.R;
import com.calnedor.services.model.SortListModel.SortItem;

import java.util.List;

// For A-Z index bar
public class CardPackListAdapter extends BaseAdapter implements SectionIndexer {

	private List<SortItem> cardPacks;
	private Context context;
	private LayoutInflater inflater;
	
	public CardPackListAdapter(Context context, List<SortItem> cardPacks){
		
		inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);		
		this.context = context;
		this.cardPacks = cardPacks;
	}
	
	/**
	 * List.remove(Object) drops the first equal element; the view is refreshed even when nothing
	 * matched.
	 */
	public void removeCardPack(SortItem obj) {
		this.cardPacks.remove(obj);
		this.notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return cardPacks.size();
	}

	@Override
	public Object getItem(int arg0) {
		return cardPacks.get(arg0);
	}

	@Override
	public long getItemId(int arg0) {
		return arg0;
	}
	
	@Override
	public int getPositionForSection(int section) {
		// Linear scan where the first match wins. With keys "apple", "Avocado" and "berry",
		// section 'A' (65) gives 0 and 'B' (66) gives 2, and an unknown letter gives -1. Each key
		// read must be non-empty, since charAt(0) is taken.
		for (int i = 0; i < getCount(); i++) {
			String sortKey = cardPacks.get(i).getSortKey();
			// Upper-casing puts lower-case keys in the capital-letter section.
			char firstChar = sortKey.toUpperCase().charAt(0);
			if (firstChar == section) {
				return i;
			}
		}
		return -1;
	}

	@Override
	public int getSectionForPosition(int position) {
		
		// The first character's code is the section number; for example, a key starting with 'B'
		// gives 66.
		return cardPacks.get(position).getSortKey().charAt(0);
	}
	
	@Override
	public Object[] getSections() {
		return null;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		CardPackViewHolder holder;
		
		if (convertView == null) {
					
		    holder = new CardPackViewHolder();
			convertView = inflater.inflate(R.layout.card_pack_list_item, null);
					
			holder.cardText = (TextView)(convertView.findViewById(R.id.card_pack_list_item_card));
			holder.shopText = (TextView)(convertView.findViewById(R.id.card_pack_list_item_shop));
					
			// The holder is kept as the tag, so recycled rows reuse the two looked-up TextViews.
			convertView.setTag(holder);	
					
		} else {
					
		    holder = (CardPackViewHolder)convertView.getTag();	
					
		}
		
		// Both texts are set on every bind, so a recycled row shows nothing of its previous pack.
		holder.cardText.setText(cardPacks.get(position).getCardNumber());
		holder.shopText.setText(cardPacks.get(position).getShopName());
		
		return convertView;
			
	}
	
	static final class CardPackViewHolder {
		
		TextView cardText;
		TextView shopText;
		
	}

}
