/*
 * Shows the user's skill list from the server and lets them open, change or delete skills before
 * going on to album upload. onCreate wires the swipe list, its menu and the confirm button only
 * when the network is available. onResume then runs CatListLoadTask, which rebuilds catList and a
 * new adapter from the reply. A row tap or the change swipe action opens the screen for that row's
 * skill id. The delete swipe action asks first, and only after that does CatDeleteTask post to the
 * id's delete URL and, on success, set the row's state to 0. The confirm button moves on to
 * AlbumUploadActivity, asking first when any skill has state 1.
 */
package com.calnedor.services.activity.roleCategory;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.calnedor.services.R;
import com.calnedor.services.activity.register.AlbumUploadActivity;
import com.calnedor.services.adapter.CatListAdapter;
import com.calnedor.services.apps.Applications;
import com.calnedor.services.model.ItemStats;
import com.calnedor.services.utils.ImageUtils;
import com.calnedor.services.utils.dialog.LoadingDialog;
import com.calnedor.services.utils.swipMenuListView.SwipeMenu;
import com.calnedor.services.utils.swipMenuListView.SwipeMenuCreator;
import com.calnedor.services.utils.swipMenuListView.SwipeMenuItem;
import com.calnedor.services.utils.swipMenuListView.SwipeMenuListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.http.client.ClientHttpRequestFactory;
import org.springframework.http.converter.FormHttpMessageConverter;
import org.springframework.http.converter.json.MappingJackson2HttpMessageConverter;
import org.springframework.web.client.RestClientException;
import org.springframework.web.client.RestTemplate;

/**
 * （主）技能列表
 * 
 */
public class MainCatListActivity extends Activity implements
		AdapterView.OnItemClickListener {

	/**
	 * Stays null when onCreate finds no network, which onResume checks before loading.
	 */
	private SwipeMenuListView listView;

	/**
	 * Rebuilt from the server on each load. In each ItemStats, id holds the skill id, label the
	 * name and state the state.
	 */
	private List<ItemStats> catList;
	/**
	 * Replaced by a new adapter after each load or successful delete rather than updated in place.
	 */
	private CatListAdapter adapter;
	/**
	 * The "info" extra from the launching intent: "no" adds the change and delete swipe actions,
	 * and "info" sets the confirm button's text.
	 */
	private String info;

	/**
	 * 修改技能删除弹出框
	 */
	private void showDeleteDialog(int inx) {
		// Copied into a final local so the anonymous listener can read it.
		final int index = inx;
		android.app.AlertDialog.Builder builder = new AlertDialog.Builder(this);
		android.app.AlertDialog alert_dialog;
		builder.setMessage(getString(R.string.dialog_delete_item))
				.setCancelable(false)
				.setNegativeButton(getString(R.string.ok),
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {

								String url = null;
								// The delete URL is picked by the row's skill id 1 to 6, as
								// openCatActivity picks the screen, so cases 0 to 5 match ids 1 to 6.
								switch (catList.get(index).getId() - 1) {
								case 0:
									url = getString(R.string.url_delete_skill_op);
									break;
								case 1:
									url = getString(R.string.url_delete_skill_total);
									break;
								case 2:
									url = getString(R.string.url_delete_skill_oversea);
									break;
								case 3:
									url = getString(R.string.url_delet_skill_city);
									break;
								case 4:
									url = getString(R.string.url_delete_skill_driver);
									break;
								case 5:
									url = getString(R.string.url_delete_skill_museum);
									break;
								}

								// The network is checked when the user confirms, not when the
								// dialog opens; without it no request is sent and the row is left
								// unchanged.
								if (!Applications
										.isNetworkAvailable(MainCatListActivity.this)) {
									Toast.makeText(
											MainCatListActivity.this,
											getString(R.string.confirm_network),
											Toast.LENGTH_LONG).show();
								} else {
									// The task keeps the list position so that a successful reply
									// updates the same catList entry.
									CatDeleteTask cdt = new CatDeleteTask(index);
									cdt.execute(url);
								}
							}
						})
				.setPositiveButton(R.string.cancel,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.cancel();
							}
						});
		alert_dialog = builder.create();
		alert_dialog.setTitle(getString(R.string.delete));
		alert_dialog.show();
	}

	/**
	 * Reads the row through the list view's adapter, then passes the skill's state and "view" as
	 * false to the opened screen, with a left slide animation.
	 */
	private void openCatActivity(int position) {
		ItemStats item = (ItemStats) listView.getItemAtPosition(position);
		Intent intent = null;
		// id holds the skill id from the server. Ids 1 to 6 each open their own skill screen.
		switch (item.getId()) {
		case 1:
			intent = new Intent(MainCatListActivity.this, CatOPActivity.class);
			break;
		case 2:
			intent = new Intent(MainCatListActivity.this,
					CatTotalActivity.class);
			break;
		case 3:
			intent = new Intent(MainCatListActivity.this,
					CatOverseaActivity.class);
			break;
		case 4:
			intent = new Intent(MainCatListActivity.this, CatCityActivity.class);
			break;
		case 5:
			intent = new Intent(MainCatListActivity.this,
					CatDriverActivity.class);
			break;
		case 6:
			intent = new Intent(MainCatListActivity.this,
					CatMuseumActivity.class);
			break;
		}

		intent.putExtra("state", item.getState());
		intent.putExtra("view", false);
		startActivity(intent);
		overridePendingTransition(R.anim.trans_left_in, R.anim.trans_left_out);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Applications.instance.addActivity(this);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_main_cat_list);
		LinearLayout title = (LinearLayout) findViewById(R.id.main_cat_list_title_layout);
		Applications.instance.setupTitleLayout(title);
		if (!Applications.isNetworkAvailable(MainCatListActivity.this)) {
			Toast.makeText(this, getString(R.string.confirm_network),
					Toast.LENGTH_LONG).show();
		} else {
			this.info = this.getIntent().getStringExtra("info");

			this.listView = (SwipeMenuListView) findViewById(R.id.cat_list);
			this.adapter = new CatListAdapter(this, new ArrayList<ItemStats>());
			listView.setAdapter(adapter);
			this.listView.setOnItemClickListener(this);

			// The creator adds the change item and then the delete item only when info is "no".
			// With any other value, rows get no swipe actions. The order of adding fixes the
			// indexes 0 and 1 handled in onMenuItemClick.
			SwipeMenuCreator creator = new SwipeMenuCreator() {

				@SuppressLint("ResourceAsColor")
				@Override
				public void create(SwipeMenu menu) {
					// create "open" item
					if (info.equals("no")) {
						SwipeMenuItem openItem = new SwipeMenuItem(
								MainCatListActivity.this);
						// set item background
						openItem.setBackground(new ColorDrawable(Color.rgb(201,
								202, 202)));
						// set item width
						openItem.setWidth(ImageUtils.dipToPx(
								MainCatListActivity.this, 70));
						// set item title
						openItem.setTitle(R.string.change);
						// set item title color
						openItem.setTitleColor(Color.WHITE);
						// set item title font size
						openItem.setTitleSize(15);
						// add to menu
						menu.addMenuItem(openItem);

						// create "delete" item
						SwipeMenuItem deleteItem = new SwipeMenuItem(
								MainCatListActivity.this);
						// set item background
						deleteItem.setBackground(new ColorDrawable(Color.rgb(0,
								159, 232)));
						// set item width
						deleteItem.setWidth(ImageUtils.dipToPx(
								MainCatListActivity.this, 70));
						deleteItem.setTitle(R.string.delete);
						deleteItem.setTitleColor(Color.WHITE);
						// set item title font size
						deleteItem.setTitleSize(15);
						// add to menu
						menu.addMenuItem(deleteItem);
					}
				}
			};
			// set creator
			listView.setMenuCreator(creator);

			// Index 0 is the change item and index 1 the delete item, as the creator added them.
			// Position indexes catList, which is the list the current adapter was built from.
			listView.setOnMenuItemClickListener(new SwipeMenuListView.OnMenuItemClickListener() {
				@Override
				public boolean onMenuItemClick(int position, SwipeMenu menu,
						int index) {
					ItemStats item = catList.get(position);
					if (info.equals("no")) {
						switch (index) {
						case 0:
							// 修改方法
							openCatActivity(position);
							break;
						case 1:
							// 删除方法
							showDeleteDialog(position);
							break;
						}
					}

					return false;
				}
			});

			// Any skill with state 1 brings up a confirmation dialog first; otherwise the user
			// goes straight on. Both paths set Applications.loginTarget to 15, pass "scc" true and
			// "cat" 0 to AlbumUploadActivity, and finish this screen.
			final Button sure = (Button) findViewById(R.id.main_cat_confirm_btn);
			sure.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					boolean flag = false;
					for (int i = 0; i < catList.size(); i++) {
						if (catList.get(i).getState() == 1) {
							// 存在状态为1的技能时，提交前弹出确认框
							flag = true;
						}
					}
					if (flag) {
						android.app.AlertDialog.Builder builder = new AlertDialog.Builder(
								MainCatListActivity.this);
						android.app.AlertDialog alertDialog;
						// Only the confirming button is set and the dialog is not cancelable, so
						// it closes only by going on to AlbumUploadActivity.
						builder.setMessage(
								getString(R.string.dialog_confirm_cat_content))
								.setCancelable(false)
								.setNegativeButton(
										getString(R.string.determine),
										new DialogInterface.OnClickListener() {

											@Override
											public void onClick(
													DialogInterface dialog,
													int which) {
												Intent intent = new Intent(
														MainCatListActivity.this,
														AlbumUploadActivity.class);
												Applications.loginTarget = 15;
												intent.putExtra("scc", true);
												intent.putExtra("cat", 0);
												startActivity(intent);
												MainCatListActivity.this
														.finish();
												overridePendingTransition(
														R.anim.trans_left_in,
														R.anim.trans_left_out);
											}
										});
						alertDialog = builder.create();
						alertDialog
								.setTitle(getString(R.string.dialog_confirm_title));
						alertDialog.show();
					} else {
						Intent intent = new Intent(MainCatListActivity.this,
								AlbumUploadActivity.class);
						Applications.loginTarget = 15;
						intent.putExtra("scc", true);
						intent.putExtra("cat", 0);
						startActivity(intent);
						MainCatListActivity.this.finish();
						overridePendingTransition(R.anim.trans_left_in,
								R.anim.trans_left_out);
					}
				}
			});
			// The text is the confirm string for info "info" and the list-success string for any
			// other value.
			if (info.equals("info")) {
				sure.setText(getString(R.string.confirm));
			} else {
				sure.setText(getString(R.string.cat_role_list_success));
			}

		}

		// The back button is wired whether or not the network was available.
		ImageView back_btn = (ImageView) findViewById(R.id.cat_list_back);
		back_btn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				finish();
				overridePendingTransition(R.anim.trans_right_in,
						R.anim.trans_right_out);
			}
		});

	}

	/**
	 * {@link android.widget.AdapterView.OnItemClickListener}
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// A plain row tap opens the skill screen the same way the change swipe action does,
		// whatever the value of info.
		openCatActivity(position);
	}

	/**
	 * 删除技能
	 * 
	 */
	class CatDeleteTask extends AsyncTask<String, Void, Map> {

		private int inx;
		LoadingDialog progressDialog;

		public CatDeleteTask(int index) {
			inx = index;
		}

		@SuppressWarnings("unchecked")
		@Override
		protected Map doInBackground(String... params) {
			// params[0] is the URL string picked from the skill id in showDeleteDialog.
			String url = Applications.buildUrl(params[0], new String[0]);

			Map<String, Object> loginData = new HashMap<String, Object>();
			Applications.instance.addCommonParams(loginData);
			loginData.put("uid", Applications.preferenceStore.get("uid"));

			ClientHttpRequestFactory rf = Applications.createRequestFactory();
			RestTemplate template = new RestTemplate(rf);
			template.getMessageConverters().add(
					new MappingJackson2HttpMessageConverter());
			template.getMessageConverters().add(new FormHttpMessageConverter());

			// A failed request becomes null, which handleResponse reports with a short network
			// toast.
			try {
				return template.postForObject(url, loginData, Map.class);
			} catch (RestClientException e) {
				return null;
			}
		}

		@Override
		protected void onPostExecute(Map result) {
			handleResponse(result);
		}

		@Override
		protected void onPreExecute() {
			progressDialog = new LoadingDialog(MainCatListActivity.this);
			progressDialog.show();
		}

		/**
		 * Dismisses the loading dialog first. On "SUCCESS", the row stays in the list with state 0
		 * instead of being removed. On any other code, err_code_desc is shown and catList is left
		 * as it was.
		 */
		protected void handleResponse(Map result) {
			progressDialog.dismiss();
			if (result == null) {
				Toast.makeText(MainCatListActivity.this,
						getString(R.string.confirm_network), Toast.LENGTH_SHORT).show();
				return;
			}
			if (result.get("return_code").toString().equals("SUCCESS")) {
				// 删除成功，更新本地状态并刷新列表
				catList.get(inx).setState(0);
				adapter = new CatListAdapter(MainCatListActivity.this, catList);
				listView.setAdapter(adapter);
			} else {
				Toast.makeText(MainCatListActivity.this,
						(String) result.get("err_code_desc"), Toast.LENGTH_SHORT).show();
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (!Applications.isNetworkAvailable(MainCatListActivity.this)) {
			Toast.makeText(this, getString(R.string.confirm_network),
					Toast.LENGTH_LONG).show();
		} else if (listView != null) {
			CatListLoadTask task = new CatListLoadTask();
			task.execute();
		}
	}

	/**
	 * Loads the user's skills by uid. Unlike the delete task it shows no loading dialog, and
	 * prepareRequest runs on the worker thread before the URL is built.
	 */
	class CatListLoadTask extends AsyncTask<String, Void, Map> {

		@SuppressWarnings("unchecked")
		@Override
		protected Map doInBackground(String... params) {
			Applications.instance.prepareRequest();
			String url = Applications.buildUrl(getString(R.string.url_get_skill_list), new String[0]);

			Map<String, Object> requestData = new HashMap<String, Object>();
			Applications.instance.addCommonParams(requestData);
			requestData.put("uid", Applications.preferenceStore.get("uid"));

			ClientHttpRequestFactory rf = Applications.createRequestFactory();
			RestTemplate template = new RestTemplate(rf);
			template.getMessageConverters().add(
					new MappingJackson2HttpMessageConverter());
			template.getMessageConverters().add(new FormHttpMessageConverter());

			try {
				// A RestClientException becomes null, handled as a network failure in
				// handleResponse.
				return template.postForObject(url, requestData, Map.class);
			} catch (RestClientException e) {
				return null;
			}
		}

		@Override
		protected void onPostExecute(Map result) {
			handleResponse(result);
		}

		@SuppressWarnings("unchecked")
		protected void handleResponse(Map result) {
			// Without a reply, only a toast is shown and the current list stays on screen.
			if (result == null) {
				Toast.makeText(MainCatListActivity.this,
						getString(R.string.confirm_network), Toast.LENGTH_LONG).show();
				return;
			}
			if (result.get("return_code").toString().equals("SUCCESS")) {

				int tid = (Integer) result.get("tid");
				// A new list replaces the old one. The id and state values are cast to Integer and
				// the name to String as they come from the decoded JSON.
				catList = new ArrayList<ItemStats>();
				List<Map> catResult = (List<Map>)result.get("data");
				ItemStats item = null;
				// Copies each entry's id, name and state onto id, label and state, in server
				// order. Delete and swipe positions depend on that order.
				for (int i = 0; i < catResult.size(); i++) {
					item = new ItemStats();
					item.setId((Integer) catResult.get(i).get("id"));
					item.setLabel(((String) catResult.get(i).get("name")));
					item.setState((Integer) catResult.get(i).get("state"));
					catList.add(item);
				}
				adapter = new CatListAdapter(MainCatListActivity.this, catList);
				listView.setAdapter(adapter);
			} else {
				Toast.makeText(MainCatListActivity.this,
						result.get("err_code_desc").toString(), Toast.LENGTH_LONG).show();
				CatListAdapter emptyAdapter = new CatListAdapter(MainCatListActivity.this,
						new ArrayList<ItemStats>());
				listView.setAdapter(emptyAdapter);
			}
		}
	}
}
