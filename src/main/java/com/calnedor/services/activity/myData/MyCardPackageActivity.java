/*
 * Loads a list of cards from the server on every resume, groups it by the first pinyin letter of
 * each shop name, and offers a letter sidebar, a text search and swipe-to-delete. onCreate wires
 * the views only when the network is up. onResume then starts LoadMyCardsTask (flag true) or
 * LoadShopCardsTask. The load result fills allCards and cardNames side by side, buildSectionList
 * stamps sort keys, the items are sorted into displayedCards, and a fresh CardPackListAdapter is
 * installed. Deleting depends on the swipe handler storing selectedPosition before DeleteCardTask
 * reads it, and search or detail results reach MyCardSearchResultActivity through the static
 * Applications.sortItems.
 */
package com.calnedor.services.activity.myData;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.calnedor.services.R;
import com.calnedor.services.adapter.CardPackListAdapter;
import com.calnedor.services.activity.register.RegisterActivity;
import com.calnedor.services.apps.Applications;
import com.calnedor.services.model.EuropMainListModel;
import com.calnedor.services.model.SortListModel.CharacterParser;
import com.calnedor.services.model.SortListModel.SideBar;
import com.calnedor.services.model.SortListModel.SortItem;
import com.calnedor.services.model.SortListModel.SortItemComparator;
import com.calnedor.services.utils.ImageUtils;
import com.calnedor.services.utils.dialog.LoadingDialog;
import com.calnedor.services.utils.swipMenuListView.SwipeMenu;
import com.calnedor.services.utils.swipMenuListView.SwipeMenuCreator;
import com.calnedor.services.utils.swipMenuListView.SwipeMenuItem;
import com.calnedor.services.utils.swipMenuListView.SwipeMenuListView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.http.client.ClientHttpRequestFactory;
import org.springframework.http.converter.FormHttpMessageConverter;
import org.springframework.http.converter.json.MappingJackson2HttpMessageConverter;
import org.springframework.web.client.RestClientException;
import org.springframework.web.client.RestTemplate;

/**
 * Lists cards with a letter sidebar and swipe-to-delete. With "flag" true it shows the user's own
 * cards; otherwise it shows the cards of shop Applications.bookingItemId. A tap either returns the card
 * to the caller or opens its detail.
 */
public class MyCardPackageActivity extends Activity implements
		android.view.View.OnClickListener, AdapterView.OnItemClickListener {

	private SwipeMenuListView cardListView;
	private CardPackListAdapter cardAdapter;
	/**
	 * allCards is in server order, while displayedCards holds the same SortItem objects in sorted
	 * order; displayedCards stays null until a load returns at least one card, which filterCards
	 * checks before use.
	 */
	private List<SortItem> displayedCards, allCards;
	private EuropMainListModel shopModel;
	private EditText searchText;
	private SideBar sideBar;
	private TextView dialogText;
	private CharacterParser pinyinHelper;
	private SortItemComparator pinyinComparator;
	/**
	 * Shop names kept parallel to allCards by index, so buildSectionList can pair name i with item
	 * i.
	 */
	private String[] cardNames;
	/**
	 * Row of the last swiped item; DeleteCardTask reads it both on its background thread and again
	 * after the reply, as an index into displayedCards.
	 */
	private int selectedPosition;
	/**
	 * True lists the user's own cards, false lists one shop's cards; read from the launching
	 * intent in onCreate and used by onResume and the add button.
	 */
	private boolean flag = false;

	/**
	 * Set to the most recently created instance in onCreate.
	 */
	public static Activity currentActivity;

	/**
	 * 设置 bar 项目列表
	 */
	private ArrayList<SortItem> buildSectionList(String[] cardNames,
			List<SortItem> templist) {
		// The items are changed in place: each gets the uppercase first letter of its name's
		// pinyin as sort key, or "#" otherwise, so a name whose pinyin starts with "b" gets "B"
		// and one starting with a digit gets "#". The result keeps input order and drops indexes
		// whose name is null, so callers sort it afterwards.
		ArrayList<SortItem> result = new ArrayList<SortItem>();

		// Index i of cardNames must belong to index i of templist, as both load methods build
		// them.
		for (int i = 0; i < cardNames.length; i++) {
			if (cardNames[i] == null) { // 如果该项为空...
				continue; // 则跳过
			}

			String pinyin = pinyinHelper.toPinyin(cardNames[i]);

			String sortString = pinyin.substring(0, 1).toUpperCase();

			if (sortString.matches("[A-Z]")) {
				templist.get(i).setSortKey(sortString.toUpperCase());
			} else {
				templist.get(i).setSortKey("#");
			}

			SortItem sectionItem = templist.get(i);
			result.add(sectionItem);
		}

		return result;
	}

	/**
	 * 根据输入框中的值过滤数据
	 * 
	 * @param filterStr
	 */
	private List<SortItem> filterCards(String filterStr) {
		// Builds a new list in displayedCards order, matching card number or shop name
		// case-insensitively; for example "12" keeps card "A1234" and shop "Shop12". When nothing
		// matches, the caller still opens the result screen with an empty list.
		List<SortItem> filteredCards = new ArrayList<SortItem>();

		if (displayedCards == null) {
			return filteredCards;
		}

		// Matches case-insensitively on card number or shop name. The search button calls
		// this only with non-empty text.
		for (int i = 0; i < displayedCards.size(); i++) {
			if (displayedCards.get(i).getCardNumber().toLowerCase()
					.contains(filterStr.toLowerCase())
					|| displayedCards.get(i).getShopName().toLowerCase()
							.contains(filterStr.toLowerCase())) {
				filteredCards.add(displayedCards.get(i));
			}
		}

		return filteredCards;
	}

	/**
	 * Must run after cardListView is found, since it registers the item click listener on it. The
	 * letter listener reads the cardAdapter field at touch time, so it always uses the adapter the
	 * last load installed.
	 */
	private void initSideBar() {
		// 实例化汉字转拼音类
		pinyinHelper = CharacterParser.getInstance();

		pinyinComparator = new SortItemComparator();
		sideBar = (SideBar) findViewById(R.id.sidebar);
		dialogText = (TextView) findViewById(R.id.dialog);
		sideBar.setTextView(dialogText);
		sideBar.setOnTouchingLetterChangedListener(new SideBar.LetterChangedListener() {
			@Override
			public void onTouchingLetterChanged(String s) {
				// 该字母首次出现的位置
				int position = cardAdapter.getPositionForSection(s.charAt(0));
				// -1 means no card has that letter as its sort key, so the list stays where it is.
				if (position != -1) {
					cardListView.setSelection(position);
				}
			}
		});

		// 列表项点击事件
		cardListView.setOnItemClickListener(this);
	}

	/**
	 * Replaces allCards and cardNames for shop mode; each map needs "cid" as an Integer for the
	 * (int) unboxing cast, plus "card" and "shop" strings. Area, phone, address and times stay
	 * unset on these items.
	 */
	private void loadShopCards(List<Map> shops) {
		allCards = new ArrayList<SortItem>();

		cardNames = new String[shops.size()];

		for (int i = 0; i < shops.size(); i++) {
			Map shop = shops.get(i);

			SortItem source = new SortItem();
			source.setId((int) shop.get("cid"));
			source.setCardNumber((String) shop.get("card"));
			source.setShopName((String) shop.get("shop"));

			allCards.add(source);

			cardNames[i] = source.getShopName();

		}
	}

	/**
	 * Same as loadShopCards but also keeps area, phone, address and the two time strings, which
	 * MyCardSearchResultActivity shows.
	 */
	private void loadDetailedCards(List<Map> cards) {
		allCards = new ArrayList<SortItem>();

		cardNames = new String[cards.size()];

		for (int i = 0; i < cards.size(); i++) {
			Map card = cards.get(i);

			SortItem source = new SortItem();
			source.setId((int) card.get("cid"));
			source.setCardNumber((String) card.get("card"));
			source.setShopName((String) card.get("shop"));
			source.setArea((String) card.get("area"));
			source.setPhone((String) card.get("phone"));
			source.setAddress((String) card.get("addr"));
			source.setT1((String) card.get("t1"));
			source.setT2((String) card.get("t2"));

			allCards.add(source);

			cardNames[i] = source.getShopName();
		}
	}

	// 删除确认弹出框
	public void confirmDelete(final int postion) {
		// The delete runs from the negative button, which carries the "ok" label, while the
		// positive button carries "cancel"; setCancelable(false) forces one of the two.
		// DeleteCardTask finds the row through selectedPosition, set by the swipe handler just
		// before this call.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(getString(R.string.dialog_delete_item))
				.setCancelable(false)
				.setNegativeButton(getString(R.string.ok),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int id) {
								// The network is checked again at confirm time; offline, nothing
								// is sent and the row stays.
								if (Applications.isNetworkAvailable(MyCardPackageActivity.this)) {
									new DeleteCardTask().execute();
								} else {
									Toast.makeText(MyCardPackageActivity.this,
											getString(R.string.confirm_network),
											Toast.LENGTH_LONG).show();
								}
							}
						})
				.setPositiveButton(R.string.cancel,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int id) {
								dialog.cancel();
							}
						});

		AlertDialog alert = builder.create();
		alert.setTitle(getString(R.string.delete));
		alert.show();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.may_card_back:
			finish();
			overridePendingTransition(R.anim.trans_right_in,
					R.anim.trans_right_out);
			break;

		case R.id.may_card_search_btn:
			// Only non-empty text is searched. Matches reach the next screen through the static
			// Applications.sortItems, which that screen reads in onCreate, and the box is cleared
			// once it has been started.
			if (searchText.getText().toString() != null
					&& !(searchText.getText().toString().isEmpty())) {
				Applications.sortItems = filterCards(searchText.getText()
						.toString());

				startActivity(new Intent(MyCardPackageActivity.this,
						MyCardSearchResultActivity.class));
				overridePendingTransition(R.anim.trans_left_in,
						R.anim.trans_left_out);

				searchText.setText("");
			}
			break;

		case R.id.may_card_search_cancel:
			// Clears the box and re-runs the sidebar setup; the list's data and adapter are left
			// as they are.
			searchText.setText("");
			initSideBar();
			break;

		case R.id.may_card_add_card:
			Intent intent = null;

			if (Applications.preferenceStore.get("usermodel") == null) {
				// Not logged in: go to registration first. loginTarget records which screen
				// started it.
				Applications.loginTarget = 15;

				intent = new Intent(MyCardPackageActivity.this,
						RegisterActivity.class);
			} else {
				intent = new Intent(MyCardPackageActivity.this,
						MyAddCardActivity.class);
				// Shop mode passes the shop model read in onResume so the add screen gets the
				// shop; own-card mode passes only flag true.
				if (!flag) {
					intent.putExtra("model", shopModel);
					intent.putExtra("flag", false);
				} else {
					intent.putExtra("flag", true);
				}
			}
			startActivity(intent);
			overridePendingTransition(R.anim.trans_left_in,
					R.anim.trans_left_out);
			break;

		default:
			break;

		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Applications.instance.addActivity(MyCardPackageActivity.this);

		requestWindowFeature(android.view.Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_my_card_package);

		currentActivity = MyCardPackageActivity.this;

		LinearLayout mayCardhTitleLayout = (LinearLayout) findViewById(R.id.may_card_title_layout);

		Applications.instance.setupTitleLayout(mayCardhTitleLayout);

		// flag decides which load task onResume starts.
		flag = getIntent().getBooleanExtra("flag", false);

		// Offline, the list, sidebar, search and add views are never set up and cardListView stays
		// null, so onResume loads nothing and only the back button works.
		if (!Applications.isNetworkAvailable(MyCardPackageActivity.this)) {
			Toast.makeText(MyCardPackageActivity.this,
					getString(R.string.confirm_network), Toast.LENGTH_LONG)
					.show();
		} else {
			allCards = new ArrayList<SortItem>();

			cardListView = (SwipeMenuListView) findViewById(R.id.may_card_list);
			// Starts empty; each load that returns cards replaces this adapter with one over
			// displayedCards.
			cardAdapter = new CardPackListAdapter(MyCardPackageActivity.this,
					allCards);
			cardListView.setAdapter(cardAdapter);

			// 初始化 bar
			initSideBar();

			SwipeMenuCreator creator = new SwipeMenuCreator() {

				@SuppressLint("ResourceAsColor")
				@Override
				public void create(SwipeMenu menu) {
					SwipeMenuItem deleteItem = new SwipeMenuItem(
							MyCardPackageActivity.this);
					deleteItem.setBackground(new ColorDrawable(Color.rgb(0, 159,
							232)));
					// The delete button is 60dp wide, converted to pixels for the screen's
					// density.
					deleteItem.setWidth(ImageUtils.dipToPx(MyCardPackageActivity.this, 60));
					deleteItem.setTitle(R.string.delete);
					deleteItem.setTitleColor(Color.WHITE);
					deleteItem.setTitleSize(20);
					menu.addMenuItem(deleteItem);
				}
			};
			cardListView.setMenuCreator(creator);

			// listen for menu item clicks
			cardListView
					.setOnMenuItemClickListener(new SwipeMenuListView.OnMenuItemClickListener() {
						@Override
						public boolean onMenuItemClick(int position, SwipeMenu menu,
								int index) {

							SortItem item = (com.calnedor.services.model.SortListModel.SortItem) cardListView
									.getItemAtPosition(position);

							// Stored before confirmDelete because the dialog and DeleteCardTask
							// take the row from this field, not from the position argument.
							selectedPosition = position;

							confirmDelete(position);

							return false;
						}
					});

			// filter cards
			searchText = (EditText) findViewById(R.id.may_card_search_txt);

			ImageView searchButton = (ImageView) findViewById(R.id.may_card_search_btn);
			searchButton.setOnClickListener(this);

			TextView searchCancel = (TextView) findViewById(R.id.may_card_search_cancel);
			searchCancel.setOnClickListener(this);

			ImageView addCardButton = (ImageView) findViewById(R.id.may_card_add_card);
			addCardButton.setOnClickListener(this);
		}

		ImageView mayCardBack = (ImageView) findViewById(R.id.may_card_back);
		mayCardBack.setOnClickListener(this);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// cardAdapter holds displayedCards after a load, so position is the row in sorted order.
		SortItem sortItem = (SortItem) cardAdapter.getItem(position);

		// Pick mode is one-shot and cleared on use. The caller gets result code 1, the card
		// number as "number" and the card id as "card_id".
		if (Applications.pickCardMode) {
			Applications.pickCardMode = false;

			Intent intent = new Intent();
			intent.putExtra("number", sortItem.getCardNumber());
			intent.putExtra("card_id", sortItem.getId());

			setResult(1, intent);
			finish();

			overridePendingTransition(R.anim.trans_right_in,
					R.anim.trans_right_out);
		} else {
			// Outside pick mode, the search result screen doubles as a detail view by receiving a
			// one-item list.
			List<SortItem> list = new ArrayList<SortItem>();
			list.add(sortItem);

			Applications.sortItems = list;

			startActivity(new Intent(MyCardPackageActivity.this,
					MyCardSearchResultActivity.class));
			overridePendingTransition(R.anim.trans_left_in,
					R.anim.trans_left_out);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();

		// 实现强制隐藏输入法键盘界面
		View focused = getCurrentFocus();
		// With no focused view there is no window token to hide the keyboard from.
		if (focused != null) {
			((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE))
					.hideSoftInputFromWindow(focused.getWindowToken(), 0);
		}

	}

	@Override
	protected void onResume() {
		super.onResume();

		// Runs on every resume once the list is set up, so coming back from the add-card screen
		// reloads the list.
		if (cardListView == null) {
			return;
		}
		if (flag) {
			new LoadMyCardsTask().execute();
		} else {
			// The shop model comes from the launching intent and is kept for the add-card button.
			shopModel = (EuropMainListModel) getIntent().getSerializableExtra(
					"model");

			new LoadShopCardsTask().execute(Applications.bookingItemId);
		}
	}

	/**
	 * Posts uid plus the common params; Jackson parses the JSON reply into a Map, and
	 * progressDialog is shown in onPreExecute and dismissed in the result handler.
	 */
	class LoadMyCardsTask extends AsyncTask<Integer, Void, Map> {

		LoadingDialog progressDialog;

		@Override
		protected Map doInBackground(Integer... params) {
			return requestMyCards(params);
		}

		private Map requestMyCards(Integer... params) {
			String url = Applications.buildUrl(getString(R.string.url_booking_get_my_card), new String[0]);
			Map myCards = null;

			Map postData = new HashMap();
			Applications.instance.addCommonParams(postData);
			postData.put("uid", Applications.preferenceStore.get("uid"));

			ClientHttpRequestFactory factory = Applications.createRequestFactory();

			RestTemplate rest = new RestTemplate(factory);

			rest.getMessageConverters().add(new MappingJackson2HttpMessageConverter());
			rest.getMessageConverters().add(new FormHttpMessageConverter());

			// A RestClientException is swallowed here, so onPostExecute receives null.
			try {
				myCards = rest.postForObject(url, postData, Map.class);
			} catch (RestClientException e) {
			}

			return myCards;
		}

		@Override
		protected void onPreExecute() {
			progressDialog = new LoadingDialog(MyCardPackageActivity.this);
			progressDialog.show();
		}

		@Override
		protected void onPostExecute(Map result) {
			onMyCardsResult(result);
		}

		protected void onMyCardsResult(Map result) {
			progressDialog.dismiss();

			// A null result leaves the list unchanged with no message, unlike LoadShopCardsTask,
			// which shows the network toast.
			if (result != null) {
				if (result.get("return_code").toString().equals("SUCCESS")) {
					List<Map> shops = (List) result.get("data");

					// An empty data list keeps the previous adapter and rows.
					if (shops.size() != 0) {
						loadDetailedCards(shops);

						// Order matters: loadDetailedCards fills cardNames and allCards,
						// buildSectionList sets the sort keys pinyinComparator sorts by, and only
						// then is a new adapter built over displayedCards.
						displayedCards = buildSectionList(cardNames, allCards);
						Collections.sort(displayedCards, pinyinComparator);
						cardAdapter = new CardPackListAdapter(
								MyCardPackageActivity.this, displayedCards);

						cardListView.setAdapter(cardAdapter);
					}

				} else {
					Toast.makeText(MyCardPackageActivity.this,
							(String) result.get("err_code_desc"),
							Toast.LENGTH_SHORT).show();
				}
			}
		}
	}

	/**
	 * Same flow as LoadMyCardsTask, but it also posts the shop id as "sid" and keeps only id, card
	 * number and shop name per card.
	 */
	class LoadShopCardsTask extends AsyncTask<Integer, Void, Map> {

		LoadingDialog progressDialog;

		@Override
		protected Map doInBackground(Integer... params) {
			return requestShopCards(params);
		}

		private Map requestShopCards(Integer... params) {
			String url = Applications.buildUrl(getString(R.string.url_booking_get_shop_card), new String[0]);
			Map shopCards = null;

			Map postData = new HashMap();
			Applications.instance.addCommonParams(postData);
			postData.put("uid", Applications.preferenceStore.get("uid"));
			// params[0] is Applications.bookingItemId, passed in from onResume.
			postData.put("sid", params[0]);

			ClientHttpRequestFactory factory = Applications.createRequestFactory();

			RestTemplate rest = new RestTemplate(factory);

			rest.getMessageConverters().add(new MappingJackson2HttpMessageConverter());
			rest.getMessageConverters().add(new FormHttpMessageConverter());

			try {
				shopCards = rest.postForObject(url, postData, Map.class);
			} catch (RestClientException e) {
			}

			return shopCards;
		}

		@Override
		protected void onPreExecute() {
			progressDialog = new LoadingDialog(MyCardPackageActivity.this);
			progressDialog.show();
		}

		@Override
		protected void onPostExecute(Map result) {
			onShopCardsResult(result);
		}

		@SuppressWarnings("unchecked")
		protected void onShopCardsResult(Map result) {
			progressDialog.dismiss();

			if (result != null) {
				if (result.get("return_code").toString().equals("SUCCESS")) {
					List<Map> shops = (List) result.get("data");

					if (shops.size() != 0) {
						loadShopCards(shops);

						displayedCards = buildSectionList(cardNames, allCards);
						Collections.sort(displayedCards, pinyinComparator);
						cardAdapter = new CardPackListAdapter(
								MyCardPackageActivity.this, displayedCards);

						cardListView.setAdapter(cardAdapter);
					}

				} else {
					Toast.makeText(MyCardPackageActivity.this,
							(String) result.get("err_code_desc"),
							Toast.LENGTH_SHORT).show();
				}
			} else {
				// Null here comes from a request that threw RestClientException.
				Toast.makeText(MyCardPackageActivity.this,
						getString(R.string.confirm_network),
						Toast.LENGTH_LONG).show();
			}
		}
	}

	/**
	 * Works on the card at selectedPosition in displayedCards rather than on any task argument.
	 */
	class DeleteCardTask extends AsyncTask<Map, Void, Map> {
		LoadingDialog progressDialog;

		@Override
		protected Map doInBackground(Map... params) {
			return requestDelete(params);
		}

		private Map requestDelete(Map... params) {
			String url = Applications.buildUrl(getString(R.string.url_booking_delete_shop_card), new String[0]);
			Map result = null;

			Map postData = new HashMap();
			Applications.instance.addCommonParams(postData);
			postData.put("uid", Applications.preferenceStore.get("uid"));
			// Sends the card's id, not its card number, as "cn"; selectedPosition is read on the
			// background thread, so it has to still point at the swiped row.
			postData.put("cn", String.valueOf(displayedCards.get(
					selectedPosition).getId()));

			ClientHttpRequestFactory factory = Applications.createRequestFactory();

			RestTemplate rest = new RestTemplate(factory);

			rest.getMessageConverters().add(new MappingJackson2HttpMessageConverter());
			rest.getMessageConverters().add(new FormHttpMessageConverter());

			try {
				result = rest.postForObject(url, postData, Map.class);
			} catch (RestClientException e) {
			}

			return result;
		}

		@Override
		protected void onPreExecute() {
			progressDialog = new LoadingDialog(MyCardPackageActivity.this);
			progressDialog.show();
		}

		@Override
		protected void onPostExecute(Map result) {
			onDeleteResult(result);
		}

		private void onDeleteResult(Map result) {
			progressDialog.dismiss();

			if (result != null) {
				if (result.get("return_code").toString().equals("SUCCESS")) {
					Toast.makeText(MyCardPackageActivity.this,
							(String) result.get("return_msg"),
							Toast.LENGTH_LONG).show();

					// The row is looked up again by selectedPosition and removed through the
					// adapter; the next resume reloads the whole list from the server.
					SortItem removedCard = displayedCards
							.get(selectedPosition);

					cardAdapter.removeCardPack(removedCard);
				} else {
					Toast.makeText(MyCardPackageActivity.this,
							(String) result.get("err_code_desc"),
							Toast.LENGTH_SHORT).show();
				}
			} else {
				Toast.makeText(MyCardPackageActivity.this,
						getString(R.string.confirm_network),
						Toast.LENGTH_LONG).show();
			}
		}
	}
}
