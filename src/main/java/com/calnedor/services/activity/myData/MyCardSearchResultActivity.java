/*
 * Shows one card's shop name, area, number, address, hours and phone above a list of cards taken
 * from the static Applications.sortItems, which the card package screen fills just before starting
 * this one. The first card is shown on open and tapping a row shows that card instead; offline,
 * the views are not set up and only back works.
 */
package com.calnedor.services.activity.myData;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.calnedor.services.R;
import com.calnedor.services.adapter.CardSearchListAdapter;
import com.calnedor.services.apps.Applications;
import com.calnedor.services.model.SortListModel.SortItem;

import java.util.List;

public class MyCardSearchResultActivity extends Activity implements
		View.OnClickListener, AdapterView.OnItemClickListener {

	private ListView resultListView;
	private CardSearchListAdapter resultAdapter;
	private List<SortItem> results;

	private TextView shopNameView, addrView, cardNumView, shopAddrView,
			timeView, phoneView;

	/**
	 * num indexes results. The time row joins t1 and t2, so "A" and "B" give "A - B", and a
	 * null part shows as the text "null".
	 */
	private void showCard(int num) {
		shopNameView.setText(results.get(num).getShopName());
		addrView.setText(results.get(num).getArea());
		cardNumView.setText(results.get(num).getCardNumber());
		shopAddrView.setText(results.get(num).getAddress());

		String operateTime = results.get(num).getT1() + " - "
				+ results.get(num).getT2();

		timeView.setText(operateTime);
		phoneView.setText(results.get(num).getPhone());
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.card_search_back:
			finish();
			overridePendingTransition(R.anim.trans_right_in,
					R.anim.trans_right_out);
			break;

		default:
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Applications.instance.addActivity(MyCardSearchResultActivity.this);

		requestWindowFeature(android.view.Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_my_card_search_result);

		LinearLayout hTitleLayout = (LinearLayout) findViewById(R.id.card_search_title_layout);

		Applications.instance.setupTitleLayout(hTitleLayout);

		// Read once at creation; it holds either the filtered search matches or the single card
		// tapped on the previous screen.
		results = Applications.sortItems;

		if (!Applications.isNetworkAvailable(MyCardSearchResultActivity.this)) {
			Toast.makeText(MyCardSearchResultActivity.this,
					getString(R.string.confirm_network), Toast.LENGTH_LONG)
					.show();
		} else {
			shopNameView = (TextView) findViewById(R.id.card_search_shop_name);
			addrView = (TextView) findViewById(R.id.card_search_addr);
			cardNumView = (TextView) findViewById(R.id.card_search_card_num);
			shopAddrView = (TextView) findViewById(R.id.card_search_shop_addr);
			timeView = (TextView) findViewById(R.id.card_search_time);
			phoneView = (TextView) findViewById(R.id.card_search_shop_phone);

			// An empty search result leaves the detail views showing their layout text.
			if (results.size() > 0) {
				showCard(0);
			}

			resultListView = (ListView) findViewById(R.id.card_search_result_list);
			// The adapter is built on results itself, so a tapped row's position is also its index
			// into results for showCard.
			resultAdapter = new CardSearchListAdapter(
					MyCardSearchResultActivity.this, results);
			resultListView.setAdapter(resultAdapter);
			resultListView.setOnItemClickListener(this);
		}

		ImageView mayCardBack = (ImageView) findViewById(R.id.card_search_back);
		mayCardBack.setOnClickListener(this);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		showCard(position);
	}
}
