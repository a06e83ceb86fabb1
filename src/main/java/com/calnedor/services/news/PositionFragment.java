/*
 * Shows a city page with a header image, an HTML intro and three featured entries filled from a
 * server reply, and routes taps to search or detail screens. onCreateView binds the views and
 * starts CityTask when a city id argument is given, otherwise FirstPageTask; both post common
 * parameters through RestTemplate and set the same fields, including cityId, cityName and the
 * three entry ids. Layout taps open a search screen with those fields. Image taps store a category
 * under "cat" and run DetailTask, whose buildListModel reads that stored value back. Scroll
 * changes shift the header image for a parallax effect.
 */
package com.calnedor.services.news;

import android.content.Intent;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.text.Html;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.calnedor.services.R;
import com.calnedor.services.activity.LunchActivity;
import com.calnedor.services.activity.europ.EuropListItemActivity;
import com.calnedor.services.activity.europ.EuropSearchResultActivity;
import com.calnedor.services.apps.Applications;
import com.calnedor.services.model.EuropMainListModel;
import com.calnedor.services.utils.LocationTracker;
import com.calnedor.services.utils.dialog.LoadingDialog;
import com.squareup.picasso.Picasso;

import java.util.HashMap;
import java.util.Map;

import org.springframework.http.client.ClientHttpRequestFactory;
import org.springframework.http.converter.FormHttpMessageConverter;
import org.springframework.http.converter.json.MappingJackson2HttpMessageConverter;
import org.springframework.web.client.RestClientException;
import org.springframework.web.client.RestTemplate;

/**
 * 选址
 * */
public class PositionFragment extends Fragment implements View.OnClickListener, ViewTreeObserver.OnScrollChangedListener {

	private TextView titleText;
	private TextView headerContentsText;
	private TextView spotTitleText;
	private TextView restTitleText;
	private TextView shopTitleText;

	private ImageView headerImage;
	private ImageView spotImage;
	private ImageView restImage;
	private ImageView shopImage;

	private LinearLayout museumLayout;
	private LinearLayout restLayout;
	private LinearLayout shopLayout;

	/**
	 * Server ids of the featured shop, spot and rest entries. A reply sets each to -1 when there
	 * is no entry, and each stays 0 until a reply arrives, so the image taps in onClick run
	 * DetailTask only for positive ids.
	 */
	private int shopId;
	private int spotId;
	private int guideFlag;
	private int restId;
	private String restCategory;

	private Handler handler;
	private DrawerLayout drawerLayout;
	/**
	 * Last clipped top offset of the header image seen by onScrollChanged, kept so that a callback
	 * with an unchanged offset skips moving the image.
	 */
	private int lastScrollY = 0;
	private ScrollView scrollView;
	private LocationTracker locationHelper;
	/**
	 * Taken from the "cid" argument, then replaced by the "cid" of each successful page reply; it
	 * and cityName are passed on to the search screen.
	 */
	private String cityId;
	private String cityName;

	private static String shopType = "shop";
	private static String restType = "rest";
	private static String ticketType = "ticket";
	private double longitude;
	private double latitude;

	/**
	 * Builds a fresh tracker and copies its coordinates only when both are non-null, so latitude
	 * and longitude keep their previous values, 0.0 at first, when no fix exists.
	 */
	private void initLocation() {
		// 获取地理位置管理器
		locationHelper = new LocationTracker(getActivity());
		// 判断是否为null
		if (locationHelper != null) {
			if (locationHelper.getLatitude() != null
					&& locationHelper.getLongitude() != null) {
				latitude = locationHelper.getLatitude();
				longitude = locationHelper.getLongitude();
			}
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Registers the hosting activity with the application-wide Applications instance before
		// any view work.
		Applications.instance.addActivity(getActivity());
		View v = inflater.inflate(R.layout.activity_position, container, false);

		LinearLayout titleLay = (LinearLayout) v
				.findViewById(R.id.pos_title_layout);
		Applications.instance.setupTitleLayout(titleLay);

		Bundle bundle = getArguments();// 获取由Activity传递过来的参数
		handler = new Handler();

		if (bundle != null) {
			cityId = bundle.getString("cid");
		}

		// Without a network none of the views below are looked up and no task runs. The fields
		// stay null, the scroll listener and click handlers are never attached, and locationHelper
		// is left null, which onDestroy checks.
		if (!Applications.isNetworkAvailable(getActivity())) {
			Toast.makeText(getActivity(), getString(R.string.confirm_network), Toast.LENGTH_LONG)
					.show();

		} else {
			scrollView = (ScrollView) v.findViewById(R.id.position_scroll);
			scrollView.getViewTreeObserver().addOnScrollChangedListener(this);

			museumLayout = (LinearLayout) v.findViewById(R.id.museum_layout);
			museumLayout.setOnClickListener(this);

			restLayout = (LinearLayout) v.findViewById(R.id.rest_lay);
			restLayout.setOnClickListener(this);

			shopLayout = (LinearLayout) v.findViewById(R.id.shop_lay);
			shopLayout.setOnClickListener(this);

			titleText = (TextView) v.findViewById(R.id.pos_title_txt);
			headerContentsText = (TextView) v
					.findViewById(R.id.pos_list_header_contents_txt);

			spotTitleText = (TextView) v.findViewById(R.id.pos_title1);
			restTitleText = (TextView) v.findViewById(R.id.pos_title2);
			shopTitleText = (TextView) v.findViewById(R.id.pos_title3);

			headerImage = (ImageView) v.findViewById(R.id.pos_list_header_img);
			spotImage = (ImageView) v.findViewById(R.id.pos_image1);
			spotImage.setOnClickListener(this);
			restImage = (ImageView) v.findViewById(R.id.pos_image2);
			restImage.setOnClickListener(this);
			shopImage = (ImageView) v.findViewById(R.id.pos_image3);
			shopImage.setOnClickListener(this);

			// A non-empty city id asks for that city's data, while a null or empty one falls back
			// to the default first page; both tasks fill the view the same way.
			if (cityId != null && !cityId.isEmpty()) {
				new CityTask().execute();
			} else {
				new FirstPageTask().execute();
			}

			TextView icon = (TextView) v
					.findViewById(R.id.position_drawer_icon);
			icon.setOnClickListener(this);
			// Reads the drawer held statically by LunchActivity; the drawer icon tap calls
			// openDrawer on it, so that static field must be set by the time of the tap.
			drawerLayout = LunchActivity.drawerLayout;

			initLocation();

		}
		return v;
	}

	/**
	 * Only request code 10 is handled. It rereads the existing tracker's coordinates with the same
	 * both-non-null rule as initLocation, and resultCode and the intent are ignored.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode,
			Intent returnedIntent) {
		if(requestCode==10){
			if (locationHelper != null) {
				if (locationHelper.getLongitude() != null
						&& locationHelper.getLatitude() != null) {
					latitude = locationHelper.getLatitude();
					longitude = locationHelper.getLongitude();
				}
			}
		}
	}

	/**
	 * Each of the three layouts opens the search screen with one category value (400, 200 or 100)
	 * and the current city. Each image opens a detail screen through DetailTask for its entry id
	 * with 300, 200 or 100. That value is written under "cat" in preferenceStore before the task
	 * starts, because buildListModel reads it from there.
	 */
	@Override
	public void onClick(View v) {
		Intent intent;
		switch (v.getId()) {
		case R.id.position_drawer_icon:
			drawerLayout.openDrawer(Gravity.START);
			break;
		case R.id.museum_layout:
			// Sets the application-wide search mode to 2 before the search screen starts; all
			// three layout cases use the same value.
			Applications.searchType = 2;

			Applications.preferenceStore.put("cat", 400);
			intent = new Intent(getActivity(),
					EuropSearchResultActivity.class);
			// cityId and cityName are still null here if no page reply has arrived yet and no
			// "cid" argument was passed.
			intent.putExtra("cid", cityId);
			intent.putExtra("cname", cityName);
			intent.putExtra("isbooking", true);// true表示为提单页
			startActivity(intent);
			getActivity()
					.overridePendingTransition(R.anim.trans_left_in,
							R.anim.trans_left_out);
			break;
		case R.id.pos_image1:
			// Skips both the -1 of a missing entry and the 0 left before any reply.
			if (spotId > 0) {
				Applications.preferenceStore.put("cat", 300);
				new DetailTask().execute(spotId, 300);
			}
			break;
		case R.id.rest_lay:
			Applications.searchType = 2;

			Applications.preferenceStore.put("cat", 200);
			intent = new Intent(getActivity(),
					EuropSearchResultActivity.class);
			intent.putExtra("cid", cityId);
			intent.putExtra("cname", cityName);
			intent.putExtra("isbooking", true);
			startActivity(intent);
			getActivity()
					.overridePendingTransition(R.anim.trans_left_in,
							R.anim.trans_left_out);
			break;
		case R.id.pos_image2:
			if (restId > 0) {
				Applications.preferenceStore.put("cat", 200);
				new DetailTask().execute(restId, 200);
			}
			break;
		case R.id.shop_lay:
			Applications.searchType = 2;
			Applications.preferenceStore.put("cat", 100);
			intent = new Intent(getActivity(),
					EuropSearchResultActivity.class);
			intent.putExtra("cid", cityId);
			intent.putExtra("cname", cityName);
			intent.putExtra("isbooking", true);
			startActivity(intent);
			getActivity()
					.overridePendingTransition(R.anim.trans_left_in,
							R.anim.trans_left_out);
			break;
		case R.id.pos_image3:
			if (shopId > 0) {
				Applications.preferenceStore.put("cat", 100);
				new DetailTask().execute(shopId, 100);
			}
			break;
		}
	}

	/**
	 * Gives the header image a parallax offset. getLocalVisibleRect reports how far the image's
	 * top is clipped, and the image is moved down by half of that. For example, with 300 pixels
	 * clipped, frame.top is 300 and setY places the image at 150, so it seems to move at about
	 * half the scroll speed.
	 */
	@Override
	public void onScrollChanged() {
		Rect frame = new Rect();
		headerImage.getLocalVisibleRect(frame);
		if (lastScrollY == frame.top)
			return;
		lastScrollY = frame.top;
		headerImage.setY((float) (frame.top / 2.0));
	}

	/**
	 * Loads the default first page. onPreExecute shows a loading dialog on the UI thread,
	 * doInBackground posts the request off it, and onPostExecute hands the reply, or null on
	 * failure, to showFirstPage.
	 */
	class FirstPageTask extends AsyncTask<Integer, Integer, Map> {
		LoadingDialog loadingDialog;

		@Override
		protected Map doInBackground(Integer... params) {
			return requestFirstPage(params);
		}

		@Override
		protected void onPostExecute(Map map) {
			showFirstPage(map);
		}

		@Override
		protected void onPreExecute() {
			loadingDialog = new LoadingDialog(getActivity());
			loadingDialog.show();
		}

		/**
		 * Posts only the common parameters; params from execute are ignored, since execute is
		 * called with none.
		 */
		protected Map requestFirstPage(Integer... params) {
			String url = Applications.buildUrl(
					getString(R.string.url_get_first_page_data), new String[] {});
			Map<String, Object> requestParam = new HashMap<String, Object>();
			Applications.instance.addCommonParams(requestParam);
			// Each call builds its own RestTemplate. It adds a Jackson JSON converter so the reply
			// body can be read into a Map, and a form converter.
			ClientHttpRequestFactory requestFactory = Applications.createRequestFactory();
			RestTemplate template = new RestTemplate(requestFactory);
			template.getMessageConverters().add(
					new MappingJackson2HttpMessageConverter());
			template.getMessageConverters().add(
					new FormHttpMessageConverter());
			Map response = null;
			// A RestClientException is swallowed and leaves response null, which showFirstPage
			// treats as nothing to show.
			try {
				response = template.postForObject(url, requestParam, Map.class);
			} catch (RestClientException e) {

			}
			return response;
		}

		/**
		 * Dismisses the dialog first so that it closes on every path, including the early returns.
		 */
		protected void showFirstPage(Map response) {
			loadingDialog.dismiss();
			// A fragment left while the task ran has no activity to show the reply in.
			if (response == null || getActivity() == null) {
				return;
			}
			// Only a return_code whose string form is "SUCCESS" fills the page; any other code
			// shows err_code_desc in a short toast.
			if (response.get("return_code").toString().equals("SUCCESS")) {
				Map data = (Map) response.get("data");
				if (data == null)
					return;

				// The reply's cid replaces cityId, so later search taps use the city the server
				// returned even when no argument was given.
				cityName = (String) data.get("city");
				titleText.setText(cityName);
				cityId = (String) data.get("cid");
				String en = (String) data.get("cityEn");
				String imageUrl = (String) data.get("url");
				Picasso.with(getActivity()).load(imageUrl).into(headerImage);
				String intro = (String) data.get("intro");
				// Builds styled text: the city name enlarged twice in the accent color followed by
				// position_contents, then the English name in parentheses in the same color, then
				// position_contents, a comma and position_contents again, then the intro in black.
				String html = "<font color='#01d6b8'><big><big>" + cityName
						+ getString(R.string.position_contents) + "</big></big></font>"
						+ "<font color='#01d6b8'>" + "(" + en + ")</font>"
						+ getString(R.string.position_contents) + ","
						+ getString(R.string.position_contents) + "<font color='black'>"
						+ intro + "</font>";
				headerContentsText.setText(Html.fromHtml(html));

				// Each entry map must be present, and its id must unbox as an Integer. An id of -1
				// shows the default image and clears the title; for rest it also clears
				// restCategory.
				Map rest = (Map) data.get("rest");
				restId = (int) rest.get("id");
				if (restId == -1) {
					restCategory = null;
					restTitleText.setText("");
					Picasso.with(getActivity()).load(R.mipmap.default_m).into(
							restImage);
				} else {
					restCategory = (String) rest.get("cat");
					restTitleText.setText((String) rest.get("name"));
					Picasso.with(getActivity()).load((String) rest.get("image"))
							.into(restImage);
				}

				Map shop = (Map) data.get("shop");
				shopId = (int) shop.get("id");
				// Unlike rest and spot, a missing shop entry still shows the reply's name next to
				// the default image.
				if (shopId == -1) {
					shopTitleText.setText((String) shop.get("name"));
					Picasso.with(getActivity()).load(R.mipmap.default_m)
							.into(shopImage);
				} else {
					shopTitleText.setText((String) shop.get("name"));
					Picasso.with(getActivity()).load((String) shop.get("image"))
							.into(shopImage);
				}

				// guideFlag is reset to 0 for a missing spot. Otherwise it is read from the
				// entry's "dcs" value, which must unbox as an Integer.
				Map ss = (Map) data.get("ss");
				spotId = (int) ss.get("id");
				if (spotId == -1) {
					guideFlag = 0;
					spotTitleText.setText("");
					Picasso.with(getActivity()).load(R.mipmap.default_m)
							.into(spotImage);
				} else {
					guideFlag = (int) ss.get("dcs");
					spotTitleText.setText((String) ss.get("name"));
					Picasso.with(getActivity()).load((String) ss.get("image"))
							.into(spotImage);
				}

			} else {
				Toast.makeText(getActivity(),
						(String) response.get("err_code_desc"),
						Toast.LENGTH_SHORT).show();
			}
		}
	}

	/**
	 * Same flow as FirstPageTask, but requestCity also sends the current cityId as "cid", and
	 * showCity fills the same fields.
	 */
	class CityTask extends AsyncTask<Integer, Integer, Map> {
		LoadingDialog loadingDialog;

		@Override
		protected Map doInBackground(Integer... params) {
			return requestCity(params);
		}

		@Override
		protected void onPostExecute(Map map) {
			showCity(map);
		}

		@Override
		protected void onPreExecute() {
			loadingDialog = new LoadingDialog(getActivity());
			loadingDialog.show();
		}

		protected Map requestCity(Integer... params) {
			String url = Applications.buildUrl(
					getString(R.string.url_get_select_city_data), new String[] {});
			Map<String, Object> requestParam = new HashMap<>();
			Applications.instance.addCommonParams(requestParam);
			// Reads cityId on the background thread; onCreateView set it from the arguments before
			// calling execute.
			requestParam.put("cid", cityId);
			ClientHttpRequestFactory requestFactory = Applications.createRequestFactory();
			RestTemplate template = new RestTemplate(requestFactory);
			template.getMessageConverters().add(
					new MappingJackson2HttpMessageConverter());
			template.getMessageConverters().add(
					new FormHttpMessageConverter());
			Map response = null;
			try {
				response = template.postForObject(url, requestParam, Map.class);
			} catch (RestClientException e) {

			}
			return response;
		}

		protected void showCity(Map response) {
			loadingDialog.dismiss();
			// A fragment left while the task ran has no activity to show the reply in.
			if (response == null || getActivity() == null) {
				return;
			}
			if (response.get("return_code").toString().equals("SUCCESS")) {
				Map data = (Map) response.get("data");
				if (data == null)
					return;

				cityName = (String) data.get("city");
				titleText.setText(cityName);
				cityId = (String) data.get("cid");
				String en = (String) data.get("cityEn");
				String imageUrl = (String) data.get("url");
				Picasso.with(getActivity()).load(imageUrl).into(headerImage);
				String intro = (String) data.get("intro");
				String html = "<font color='#01d6b8'><big><big>" + cityName
						+ getString(R.string.position_contents) +"</big></big></font>"
						+ "<font color='#01d6b8'>" + "(" + en + ")</font>"
						+ getString(R.string.position_contents) + "," 
						+ getString(R.string.position_contents) + "<font color='black'>" + intro + "</font>";
				headerContentsText.setText(Html.fromHtml(html));

				Map rest = (Map) data.get("rest");
				restId = (int) rest.get("id");
				if (restId == -1) {
					restCategory = null;
					restTitleText.setText("");
					Picasso.with(getActivity()).load(R.mipmap.default_m).into(
							restImage);
				} else {
					restCategory = (String) rest.get("cat");
					restTitleText.setText((String) rest.get("name"));
					Picasso.with(getActivity()).load((String) rest.get("image"))
							.into(restImage);
				}

				Map shop = (Map) data.get("shop");
				shopId = (int) shop.get("id");
				if (shopId == -1) {
					shopTitleText.setText((String) shop.get("name"));
					Picasso.with(getActivity()).load(R.mipmap.default_m).into(
							shopImage);
				} else {
					shopTitleText.setText((String) shop.get("name"));
					Picasso.with(getActivity()).load((String) shop.get("image"))
							.into(shopImage);
				}

				Map ss = (Map) data.get("ss");
				spotId = (int) ss.get("id");
				if (spotId == -1) {
					guideFlag = 0;
					spotTitleText.setText("");
					Picasso.with(getActivity()).load(R.mipmap.default_m).into(
							spotImage);
				} else {
					guideFlag = (int) ss.get("dcs");
					spotTitleText.setText((String) ss.get("name"));
					Picasso.with(getActivity()).load((String) ss.get("image"))
							.into(spotImage);
				}

			} else {
				Toast.makeText(getActivity(),
						(String) response.get("err_code_desc"),
						Toast.LENGTH_SHORT).show();
			}
		}
	}

	/**
	 * Fetches one entry's details. execute takes the entry id first and the category value second,
	 * and showDetail turns a successful reply into a model for the item screen.
	 */
	class DetailTask extends AsyncTask<Integer, Integer, Map> {
		LoadingDialog loadingDialog;

		@Override
		protected Map doInBackground(Integer... params) {
			return requestDetail(params);
		}

		@Override
		protected void onPostExecute(Map map) {
			showDetail(map);
		}

		@Override
		protected void onPreExecute() {
			loadingDialog = new LoadingDialog(getActivity());
			loadingDialog.show();
		}

		protected Map requestDetail(Integer... params) {
			String url = Applications.buildUrl(
					getString(R.string.url_myschedule_get_item_detail_data),
					new String[] {});
			Map<String, Object> paramsMap = new HashMap<String, Object>();
			Applications.instance.addCommonParams(paramsMap);
			// The uid stored in preferenceStore is sent as it is. The id is sent as a string,
			// while the category stays an Integer.
			paramsMap.put("uid", Applications.preferenceStore.get("uid"));
			paramsMap.put("sid", String.valueOf(params[0]));
			paramsMap.put("cat", params[1]);


			ClientHttpRequestFactory requestFactory = Applications.createRequestFactory();
			RestTemplate template = new RestTemplate(requestFactory);
			template.getMessageConverters().add(new MappingJackson2HttpMessageConverter());
			template.getMessageConverters().add(new FormHttpMessageConverter());

			Map response = null;
			try {
				response = template.postForObject(url, paramsMap, Map.class);
			} catch (RestClientException e) {

			}
			return response;
		}

		/**
		 * A successful reply without data shows error_data, whereas the page tasks return silently
		 * in that case.
		 */
		protected void showDetail(Map response) {
			loadingDialog.dismiss();
			// A fragment left while the task ran has no activity to open the detail from.
			if (response == null || getActivity() == null) {
				return;
			}
			if (response.get("return_code").toString().equals("SUCCESS")) {
				Map data = (Map) response.get("data");
				if (data == null) {
					Toast.makeText(getActivity(),
							getString(R.string.error_data), Toast.LENGTH_SHORT)
							.show();
					return;
				}

				// buildListModel reads "cat" from preferenceStore rather than the value passed to
				// execute, so the onClick case must store it first; in onClick the two values
				// match for every tap.
				EuropMainListModel m = buildListModel(data);

				// 重新写入当前类别
				int cat = (Integer) Applications.preferenceStore.get("cat");
				if (cat == 200) {
					Applications.preferenceStore.put("cat", 200);
				} else if (cat == 100) {
					Applications.preferenceStore.put("cat", 100);
				} else if (cat == 400) {
					Applications.preferenceStore.put("cat", 400);
				}
				Intent intent = new Intent(getActivity(),
						EuropListItemActivity.class);
				// Sets the application-wide keepSearchResult flag before the item screen starts;
				// the model goes in as the "model" extra.
				Applications.keepSearchResult = true;
				intent.putExtra("model", m);
				startActivity(intent);

			} else {
				Toast.makeText(getActivity(),
						(String) response.get("err_code_desc"),
						Toast.LENGTH_SHORT).show();
			}
		}
	}

	/**
	 * Copies the common fields, then adds extras chosen by the stored "cat" value. 200 adds
	 * category text and image, 100 adds t1 and t2, and 400 adds the ticket and service prices. Any
	 * other value, such as 300 from the spot image, gets only the common fields.
	 */
	private EuropMainListModel buildListModel(Map data) {
		// Unboxes the stored value, so "cat" must hold an Integer when this runs.
		int cat = (Integer) Applications.preferenceStore.get("cat");

		EuropMainListModel m = new EuropMainListModel();
		m.setId((int) data.get("id"));
		m.setLocation((String) data.get("area"));
		m.setName((String) data.get("name"));
		m.setEnglishName((String) data.get("nameEn"));
		m.setIntro((String) data.get("intro"));
		m.setImageUrl((String) data.get("url"));
		m.setDetailImageUrl((String) data.get("hurl"));
		m.setPhone((String) data.get("phone"));
		m.setAddress((String) data.get("addr"));
		if (cat == 200) {
			m.setCategory((String) data.get("cat"));
			m.setCategoryImageUrl((String) data.get("catUrl"));
		}
		if (cat == 100) {
			m.setT1((String) data.get("t1"));
			m.setT2((String) data.get("t2"));
		}
		if (cat == 400) {
			// Each price is read through toString and Float.parseFloat, so a reply value of 12.5
			// becomes 12.5F. Text that is not a number makes parseFloat throw
			// NumberFormatException.
			String adultTicket = data.get("a1").toString();
			if (adultTicket == null) {
				m.setAdultTicketPrice(0.0F);
			} else {
				m.setAdultTicketPrice(Float.parseFloat(adultTicket));
			}

			String adultService = data.get("a12").toString();
			if (adultService == null) {
				m.setAdultTicketPrice(0.0F);
			} else {
				m.setAdultServicePrice(Float.parseFloat(adultService));
			}

			String childTicket = data.get("a2").toString();
			if (childTicket == null) {
				m.setChildTicketPrice(0.0F);
			} else {
				m.setChildTicketPrice(Float.parseFloat(childTicket));
			}

			String childService = data.get("a22").toString();
			if (childService == null) {
				m.setAdultTicketPrice(0.0F);
			} else {
				m.setChildServicePrice(Float.parseFloat(childService));
			}

		}

		return m;
	}

	/**
	 * Tracking is stopped only here, so a tracker made in onCreateView keeps running until the
	 * fragment itself is destroyed, not just when its view goes away.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		// 无网络时未创建定位
		if (locationHelper != null) {
			locationHelper.stopTracking();
		}
	}
}
